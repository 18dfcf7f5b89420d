/*
 * Base for sliding popup screens: a menu window that slides in from the right edge, a message
 * popup, a sound on/off page, and paged, scrollable help and about pages whose texts are read from
 * systemInfo. enter makes the screen active and sets the slide target; render and update do
 * nothing until then. update halves the distance to the target on each call, and once the window
 * is back home after resetTarget it clears active and calls onFinish. The state field chooses
 * which page render draws and how handleKey treats keys. Subclasses supply the menu body through
 * renderContent and the onBack, onSelect and onConfirm actions.
 */
import javax.microedition.lcdui.Graphics;

/**
 * InfoScreen renders system menu, help, sound settings, and about pages.
 */
public abstract class InfoScreen {

	/* slide position */
	public int curX = GameConfig.screenWidth, curY = 25, targetX = GameConfig.screenWidth, targetY = 25;
	/**
	 * Current, target and home positions all start at the right screen edge, so the window is off
	 * screen until enter moves targetX inward. Home is also where update deactivates the screen.
	 */
	public int homeX = GameConfig.screenWidth, homeY = 25;
	/* menu state */
	public int selectedIndex;
	/**
	 * Number of menu rows; selectedIndex wraps between 0 and itemCount - 1 on up and down.
	 */
	public int itemCount;
	public boolean active;
	public String message;    /* notification message text */
	/* current page */
	public int state;
	/** State constants */
	public static final int STATE_MENU  = 0;
	public static final int STATE_MSG   = 1;
	public static final int STATE_HELP  = 2;
	public static final int STATE_SOUND = 3;
	public static final int STATE_ABOUT  = 4;

	/* key codes */
	private static final int KEY_CONFIRM = 0;
	/**
	 * These are indices passed to KeyState.isPressed. handleKey tests them in the order up, down,
	 * left, right, fire, confirm, back and acts on the first one pressed.
	 */
	private static final int KEY_BACK = 1;
	private static final int KEY_FIRE = 2;
	private static final int KEY_UP = 3;
	private static final int KEY_DOWN = 4;
	private static final int KEY_LEFT = 5;
	private static final int KEY_RIGHT = 6;

	/* cached graphics */
	public CachedImage systemImage; /* system.png - main menu window */
	public CachedImage windowImage; /* window.png - message popup */
	public CachedImage titleImage;  /* titleInfo.png - help/about pages */
	/**
	 * Set by showMessage; renderMessage draws the side buttons and the right button only when
	 * these are set.
	 */
	private boolean showLeftSoftKey;
	private boolean showRightSoftKey;

	/* help texts - loaded from systemInfo */
	private String[][] helpPages;
	private int helpPage;          /* 0-based page index */
	private int helpScrollY;       /* current body text y */
	private int helpScrollStart;   /* initial scroll position */
	private int helpTextHeight;    /* body text height */

	/* about texts - loaded from systemInfo */
	private String[][] aboutPages;
	/**
	 * Same meaning as the help fields above, for the about pages.
	 */
	private int aboutPage;
	private int aboutScrollY;
	private int aboutScrollStart;
	private int aboutTextHeight;

	/* scroll step sizes — precomputed to fit screen */
	private int helpScrollStep;
	private int aboutScrollStep;

	/**
	 * Scroll arrow strip; renderHelp and renderAbout cut an 11x7 up or down arrow out of it with
	 * drawClipped.
	 */
	private CachedImage upDownImage;


	/**
	 * Loads the images, stores the menu size and reads every help and about page once. Each page
	 * is a string array whose element 0 is the title and element 1 the body.
	 */
	public InfoScreen(int itemCount){
		loadImages();
		active = false;
		setItemCount(itemCount);

		/* count help pages (helpN keys) */
		int page = 0;
		// page stops at the first helpN whose array has one element or fewer, so helpPages gets
		// page - 1 entries. E.g. help1 to help3 with a title and body, and help4 short, give page
		// 4 and three pages.
		do { page++; } while (GameCanvas.getInstance().systemInfo.getStringArray("help" + page).length > 1);
		helpPages = new String[page - 1][];
		for (int i = 0; i < helpPages.length; i++){
			helpPages[i] = GameCanvas.getInstance().systemInfo.getStringArray("help" + (i + 1));
		}

		/* count about pages (aboutN keys) */
		int aboutPage2 = 0;
		// Counts the about pages the same way as the help pages.
		do { aboutPage2++; } while (GameCanvas.getInstance().systemInfo.getStringArray("about" + aboutPage2).length > 1);
		aboutPages = new String[aboutPage2 - 1][];
		for (int i = 0; i < aboutPages.length; i++){
			aboutPages[i] = GameCanvas.getInstance().systemInfo.getStringArray("about" + (i + 1));
		}

		/* body text starts below the title line */
		helpScrollStart = 22 + GameConfig.fontHeight + 2;
		helpScrollY = helpScrollStart;

		aboutScrollStart = 22 + GameConfig.fontHeight + 2;
		aboutScrollY = aboutScrollStart;

		/* scroll step = multiple of lineh, fits within visible area */
		helpScrollStep = ((GameConfig.screenHeight - helpScrollStart - 16) / GameConfig.fontHeight) * GameConfig.fontHeight;
		// The step is at least one line, so scrolling still moves on a very short screen.
		if (helpScrollStep < GameConfig.fontHeight) helpScrollStep = GameConfig.fontHeight;
		aboutScrollStep = ((GameConfig.screenHeight - aboutScrollStart - 16) / GameConfig.fontHeight) * GameConfig.fontHeight;
		if (aboutScrollStep < GameConfig.fontHeight) aboutScrollStep = GameConfig.fontHeight;
	}

	/**
	 * Always reopens at the first page, scrolled to the top, and measures that page so the scroll
	 * arrows and scroll limits match it.
	 */
	public void showHelp(){
		helpPage = 0;
		helpScrollY = helpScrollStart;
		measureHelp();
		state = STATE_HELP;
	}

	/**
	 * Unlike showHelp, this keeps the last about page and scroll position and only remeasures that
	 * page.
	 */
	public void showAbout(){
		measureAbout();
		state = STATE_ABOUT;
	}

	/**
	 * Each image is loaded only while its field is null. render, update and enter call this, so a
	 * null image is reloaded before drawing.
	 */
	private void loadImages(){
		if(systemImage == null){systemImage = CachedImage.load("/system.png", false);}
		if(windowImage == null){windowImage = CachedImage.load("/window.png", false);}
		if(titleImage == null){titleImage = CachedImage.load("/titleInfo.png", false);}
		if(upDownImage == null){upDownImage = CachedImage.load("/upDownTriHelp.png", false);}
	}

	/**
	 * Hook called when the slide-out ends in update and by resetPosition; it is empty here.
	 */
	public void onFinish(){}

	public void setItemCount(int count){this.itemCount = count;}
	
	/**
	 * Switches render to the message popup; the two flags choose which soft-key buttons it draws.
	 */
	public void showMessage(String text, boolean leftSoftKey, boolean rightSoftKey){
		state = STATE_MSG;
		this.message = text;
		this.showLeftSoftKey = leftSoftKey;
		this.showRightSoftKey = rightSoftKey;
	}
	
	/**
	 * Draws nothing while inactive. The menu window is drawn at the sliding curX/curY; the other
	 * pages use fixed layouts.
	 */
	public void render(Graphics g){
		if(!active){return;}
		loadImages();
		switch (state) {
			case STATE_MENU:
				/* main info window */
				g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				systemImage.draw(g, curX, curY, 0);
				// renderContent gets the window's vertical middle in screen coordinates, so the
				// menu body moves with the slide.
				renderContent(g, curY + systemImage.getImage().getHeight() / 2);
				GameCanvas.getInstance().drawButtonMiddle(g);
				break;
			case STATE_MSG:
				renderMessage(g);
				break;
			case STATE_SOUND:
				renderSound(g);
				break;
			case STATE_HELP:
				renderHelp(g);
				break;
		case STATE_ABOUT:
			renderAbout(g);
			break;
		}
	}
	
	/**
	 * The text wraps inside a 112x64 box centred on the screen and shifted 8 px below the window
	 * centre. E.g. on a 176x208 screen the box starts at x 32, y 80.
	 */
	public void renderMessage(Graphics g){
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		windowImage.draw(g, GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		int tw = 112, th = 64;
		int ox = GameConfig.screenWidth / 2 - tw / 2;
		int oy = GameConfig.screenHeight / 2 - th / 2 + 8;
		GfxUtil.drawWrappedText(g, message.toCharArray(), GameCanvas.getInstance().font, GameConfig.fontHeight,
			0,
			tw,
			ox,
			oy,
			0, ox, oy, tw, th,
			0xffffff, true, false, 0);
		if(showLeftSoftKey){
			// The instanceof test tells drawSideButtons whether this screen is an OptionsMenu.
			GameCanvas.getInstance().drawSideButtons(g, this instanceof OptionsMenu);
		}
		if(showRightSoftKey){
			GameCanvas.getInstance().drawButtonRight(g);
		}
	}
	
	public void renderSound(Graphics g){
		/* dark background */
		g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		g.setColor(0x161616);
		g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		// titleInfo.png holds three title strips stacked vertically. The clip shows one third of
		// the image at the top right, and drawing the image one third higher shows the middle
		// strip for the sound page.
		g.setClip(GameConfig.screenWidth-titleImage.getImage().getWidth(), 0, titleImage.getImage().getWidth(), titleImage.getImage().getHeight()/3);
		titleImage.draw(g, GameConfig.screenWidth, (0-titleImage.getImage().getHeight()/3), Graphics.RIGHT | Graphics.TOP);
		/* center: sound on/off text */
		StringBuffer sb = new StringBuffer();
		// The label shows one of two words depending on soundOn, between angle brackets that go
		// with left and right toggling it. Its measured width is used to centre it horizontally.
		sb.append("声音:< ");
		if(GameCanvas.getInstance().soundOn){sb.append("开");}else{sb.append("关");}
		sb.append(" >");
		int btnW = GameCanvas.getInstance().font.stringWidth(sb.toString());
		GfxUtil.drawWrappedText(g, sb.toString().toCharArray(), GameCanvas.getInstance().font, GameConfig.fontHeight,
			0, GameConfig.screenWidth - 8, GameConfig.screenWidth / 2 - btnW / 2, GameConfig.screenHeight / 2 - GameConfig.fontHeight / 2,
			0, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight,
			0xffffff, true, false, 0);
		GameCanvas.getInstance().drawButtonMiddle(g);
	}
	
	public void renderHelp(Graphics g){
		final int titleH = GameConfig.fontHeight + 2;
		/* dark background */
		g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		g.setColor(0x161616);
		g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		// Drawn at y 0, so the help page shows the top title strip.
		g.setClip(GameConfig.screenWidth-titleImage.getImage().getWidth(), 0, titleImage.getImage().getWidth(), titleImage.getImage().getHeight()/3);
		titleImage.draw(g, GameConfig.screenWidth, (0), Graphics.RIGHT | Graphics.TOP);
		/* top: centered title text */
		int y = 22;
		GfxUtil.drawWrappedText(g, helpPages[helpPage][0].toCharArray(), GameCanvas.getInstance().font, GameConfig.fontHeight,
			0, GameConfig.screenWidth - 8, GameConfig.screenWidth / 2 - GameCanvas.getInstance().font.stringWidth(helpPages[helpPage][0]) / 2, y,
			0, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight,
			0xffffff, true, false, 0);
		/* scrollable body text */
		y += titleH;
		// The body wraps at screenWidth - 32 from x 16 and starts at helpScrollY. The clip runs
		// from below the title to 16 px above the bottom, which hides lines scrolled out of that
		// band.
		GfxUtil.drawWrappedText(g, helpPages[helpPage][1].toCharArray(), GameCanvas.getInstance().font, GameConfig.fontHeight,
			0, GameConfig.screenWidth - 32, 16, helpScrollY,
			0, 0, y, GameConfig.screenWidth, GameConfig.screenHeight - y - 16,
			0xffffff, true, false, 0);
		GameCanvas.getInstance().drawButtonMiddle(g);
		/* left/right navigation arrows (centered vertically) */
		g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		MapSelectScreen.getInstance().getTriLeft().draw(g, 16, GameConfig.screenHeight / 2);
		MapSelectScreen.getInstance().getTriRight().draw(g, GameConfig.screenWidth - 16, GameConfig.screenHeight / 2);
		/* scroll indicators */
		if(helpScrollY + helpTextHeight > GameConfig.screenHeight - 16){
			// Down arrow: the bottom 7 rows of the strip. It is shown while the text bottom lies
			// below screenHeight - 16, the same test handleHelpKey uses before scrolling down.
			upDownImage.drawClipped(g, GameConfig.screenWidth/2, GameConfig.screenHeight-1, Graphics.BOTTOM | Graphics.HCENTER, 0, GameConfig.screenWidth/2-6, GameConfig.screenHeight-1-7, 11, 7);
		}
		if(helpScrollY < helpScrollStart){
			// Up arrow: the 7 rows above the down arrow. It is shown while the text is scrolled
			// past the start, matching the scroll-up test.
			upDownImage.drawClipped(g, GameConfig.screenWidth/2, GameConfig.screenHeight-1, Graphics.BOTTOM | Graphics.HCENTER, 0, GameConfig.screenWidth/2-6, GameConfig.screenHeight-1-15, 11, 7);
		}
	}

	public void renderAbout(Graphics g){
		final int titleH = GameConfig.fontHeight + 2;
		/* dark background */
		g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		g.setColor(0x161616);
		g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		g.setClip(GameConfig.screenWidth-titleImage.getImage().getWidth(), 0, titleImage.getImage().getWidth(), titleImage.getImage().getHeight()/3);
		// The about page uses the bottom third of the title strip, drawn two thirds up.
		titleImage.draw(g, GameConfig.screenWidth, (0-titleImage.getImage().getHeight()*2/3), Graphics.RIGHT | Graphics.TOP);
		/* top: centered title text */
		int y = 22;
		GfxUtil.drawWrappedText(g, aboutPages[aboutPage][0].toCharArray(), GameCanvas.getInstance().font, GameConfig.fontHeight,
			0, GameConfig.screenWidth - 8, GameConfig.screenWidth / 2 - GameCanvas.getInstance().font.stringWidth(aboutPages[aboutPage][0]) / 2, y,
			0, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight,
			0xffffff, true, false, 0);
		/* scrollable body text */
		y += titleH;
		// Same body layout and clip as the help page, driven by the about scroll fields.
		GfxUtil.drawWrappedText(g, aboutPages[aboutPage][1].toCharArray(), GameCanvas.getInstance().font, GameConfig.fontHeight,
			0, GameConfig.screenWidth - 32, 16, aboutScrollY,
			0, 0, y, GameConfig.screenWidth, GameConfig.screenHeight - y - 16,
			0xffffff, true, false, 0);
		GameCanvas.getInstance().drawButtonMiddle(g);
		/* left/right navigation arrows (centered vertically) */
		g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		MapSelectScreen.getInstance().getTriLeft().draw(g, 16, GameConfig.screenHeight / 2);
		MapSelectScreen.getInstance().getTriRight().draw(g, GameConfig.screenWidth - 16, GameConfig.screenHeight / 2);
		/* scroll indicators */
		if(aboutScrollY + aboutTextHeight > GameConfig.screenHeight - 16){
			upDownImage.drawClipped(g, GameConfig.screenWidth/2, GameConfig.screenHeight-1, Graphics.BOTTOM | Graphics.HCENTER, 0, GameConfig.screenWidth/2-6, GameConfig.screenHeight-1-7, 11, 7);
		}
		if(aboutScrollY < aboutScrollStart){
			upDownImage.drawClipped(g, GameConfig.screenWidth/2, GameConfig.screenHeight-1, Graphics.BOTTOM | Graphics.HCENTER, 0, GameConfig.screenWidth/2-6, GameConfig.screenHeight-1-15, 11, 7);
		}
	}

	/**
	 * Subclasses draw the menu rows here; the int is the y of the window's vertical middle.
	 */
	public abstract void renderContent(Graphics g, int contentH);
	
	/** Slide toward the target; deactivate once back at home. */
	public void update(){
		if(!active){return;}
		loadImages();
		// Each axis moves half the remaining distance, at least 1 px, so the slide eases out. E.g.
		// curX 176 toward 100 goes 138, 119, 110, 105, 103, 102, 101, 100.
		int dx = Math.abs(curX - targetX) / 2;
		if(dx < 1){dx = 1;}
		if(curX > targetX){curX -= dx;}
		else if(curX < targetX){curX += dx;}
		int dy = Math.abs(curY - targetY) / 2;
		if(dy < 1){dy = 1;}
		if(curY > targetY){curY -= dy;}
		else if(curY < targetY){curY += dy;}
		// The screen only finishes when the target is home, that is after resetTarget; reaching
		// the slide-in target leaves it active.
		if(curX == targetX && curY == targetY && targetX == homeX){
			active = false;
			onFinish();
		}
		// The page arrows animate only on the help and about pages.
		if(state == STATE_HELP || state == STATE_ABOUT){
			updateArrows();
		}
	}
	
	public void updateArrows(){
		/* advance the left/right page-nav arrows */
		MapSelectScreen.getInstance().getTriLeft().update();
		MapSelectScreen.getInstance().getTriRight().update();
	}

	/**
	 * Starts the slide back out; update deactivates the screen and calls onFinish when it arrives.
	 */
	public void resetTarget(){
		targetX = homeX;
		targetY = homeY;
	}

	/** Instantly restore to home position (no animation). */
	public void resetPosition(){
		// Unlike resetTarget, this does not change active; it only snaps the position home and
		// runs onFinish.
		curX = homeX;
		curY = homeY;
		targetX = homeX;
		targetY = homeY;
		onFinish();
	}

	/**
	 * Always opens on the menu with the first row selected. Only targetX changes, so the window
	 * slides in horizontally until exactly its width is visible at the right edge.
	 */
	public void enter(){
		loadImages();
		state = STATE_MENU;
		selectedIndex = 0;
		/* slide in from the right */
		targetX = GameConfig.screenWidth - systemImage.getImage().getWidth();
		active = true;
	}
	
	/**
	 * Only the first pressed key in the order up, down, left, right, fire, confirm, back is acted
	 * on here. Afterwards the help or about handler sees the same keys, so the arrow keys also
	 * page and scroll there.
	 */
	public void handleKey(KeyState keys){
		if (!active) return;
		if(keys.isPressed(KEY_UP)){
			switch (state) {
				case STATE_MENU:
					// Menu selection wraps: up from 0 goes to itemCount - 1, and down from the
					// last row goes to 0.
					selectedIndex--;
					if (selectedIndex < 0)
						selectedIndex = itemCount - 1;
					break;
			}
		}else if(keys.isPressed(KEY_DOWN)){
			switch (state) {
				case STATE_MENU:
					selectedIndex++;
					if (selectedIndex > itemCount - 1)
						selectedIndex = 0;
					break;
			}
		}else if(keys.isPressed(KEY_LEFT)){
			switch (state) {
				case STATE_SOUND:
					toggleSound();
					break;
			}
		}else if(keys.isPressed(KEY_RIGHT)){
			switch (state) {
				case STATE_SOUND:
					toggleSound();
					break;
			}
		}else if(keys.isPressed(KEY_FIRE)){
			switch (state) {
				case STATE_SOUND:
					toggleSound();
					break;
			}
			// onSelect runs for fire on every page; on the sound page it runs after the sound
			// toggle.
			onSelect();
		}else if(keys.isPressed(KEY_CONFIRM)){
			onConfirm();
		}else if(keys.isPressed(KEY_BACK)){
			switch (state) {
				case STATE_MENU:
					// On the menu, the back key is left to the subclass.
					onBack();
					break;
				default:
					// Back on any page but the menu returns to the menu.
					if(keys.isPressed(KEY_BACK)){state = STATE_MENU;}
					break;
			}
		}

		// This switch runs after the state change above, so back from help or about returns to the
		// menu without also passing the key to the page handler.
		switch (state) {
			case STATE_HELP:
				handleHelpKey(keys);
				break;
			case STATE_ABOUT:
				handleAboutKey(keys);
				break;
		}
	}
	
	/* --- shared sub-action helpers --- */
	
	private void measureHelp(){
		// The line count uses the same wrap width as renderHelp's body (screenWidth - 32), so the
		// height matches what is drawn. It must be rerun whenever helpPage changes.
		int lineh = GameConfig.fontHeight;
		helpTextHeight = lineh * GfxUtil.countLines(helpPages[helpPage][1].toCharArray(), GameCanvas.getInstance().font, 0, GameConfig.screenWidth - 32);
	}

	private void measureAbout(){
		int lineh = GameConfig.fontHeight;
		// About counterpart of measureHelp, using the same wrap width as renderAbout's body.
		aboutTextHeight = lineh * GfxUtil.countLines(aboutPages[aboutPage][1].toCharArray(), GameCanvas.getInstance().font, 0, GameConfig.screenWidth - 32);
	}

	/** LEFT/RIGHT: change page, UP: scroll up, DOWN: scroll down. */
	public void handleHelpKey(KeyState keys){
		// Paging wraps both ways and resets the scroll to the top before the new page is measured.
		if(keys.isPressed(KEY_LEFT)){
			helpPage--;
			if(helpPage < 0){helpPage = helpPages.length - 1;}
			helpScrollY = helpScrollStart;
			measureHelp();
		}else if(keys.isPressed(KEY_RIGHT)){
			helpPage++;
			if(helpPage >= helpPages.length){helpPage = 0;}
			helpScrollY = helpScrollStart;
			measureHelp();
		}else if(keys.isPressed(KEY_DOWN)){
			// Scrolls one step down only while text still runs past the bottom margin.
			if(helpScrollY + helpTextHeight > GameConfig.screenHeight - 16){
				helpScrollY -= helpScrollStep;
			}
		}else if(keys.isPressed(KEY_UP)){
			// Scrolls up only while the text is above the start. Both directions use the same
			// step, so going back up returns exactly to helpScrollStart.
			if(helpScrollY < helpScrollStart){
				helpScrollY += helpScrollStep;
			}
		}
	}

	/** LEFT/RIGHT: change page, UP: scroll up, DOWN: scroll down. */
	public void handleAboutKey(KeyState keys){
		// Same paging and scrolling rules as handleHelpKey, applied to the about fields.
		if(keys.isPressed(KEY_LEFT)){
			aboutPage--;
			if(aboutPage < 0){aboutPage = aboutPages.length - 1;}
			aboutScrollY = aboutScrollStart;
			measureAbout();
		}else if(keys.isPressed(KEY_RIGHT)){
			aboutPage++;
			if(aboutPage >= aboutPages.length){aboutPage = 0;}
			aboutScrollY = aboutScrollStart;
			measureAbout();
		}else if(keys.isPressed(KEY_DOWN)){
			if(aboutScrollY + aboutTextHeight > GameConfig.screenHeight - 16){
				aboutScrollY -= aboutScrollStep;
			}
		}else if(keys.isPressed(KEY_UP)){
			if(aboutScrollY < aboutScrollStart){
				aboutScrollY += aboutScrollStep;
			}
		}
	}

	public void toggleSound(){
		// soundOn is the sound flag shown on the sound page; turning it on calls startMusic on
		// the current scene, off calls stopMusic.
		GameCanvas.getInstance().soundOn = !GameCanvas.getInstance().soundOn;
		if(GameCanvas.getInstance().soundOn){GameCanvas.getInstance().currentScene.startMusic();}else{GameCanvas.getInstance().currentScene.stopMusic();}
	}
	
	/**
	 * Subclass actions: onBack for back on the menu, onSelect for fire on any page, onConfirm for
	 * confirm.
	 */
	public abstract void onBack();
	public abstract void onSelect();
	public abstract void onConfirm();
}
