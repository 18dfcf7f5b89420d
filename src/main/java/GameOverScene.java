import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Single shared instance. setItems must run before draw or input, since both use view.
 */
public class GameOverScene extends Scene {
	
	private static GameOverScene instance;
	
	private int choice;
	private FadingText view;
	
	private boolean finished;
	
	// Sound
	public SoundPlayer music;
	
	public static GameOverScene getInstance() {
		if (instance == null) instance = new GameOverScene();
		return instance;
	}
	
	/**
	 * Releases the music through onExit before dropping view; setItems creates a new view.
	 */
	public void reset() {
		// Destroy components
		onExit();
		view.dispose();
		view = null;
	}
	
	/**
	 * Music is only created when missing, so entering again keeps one player.
	 */
	public void onEnter() {
		// Get a new instance of the background music
		if (music == null) {
			sound = music = new SoundPlayer("/sad.mid", "audio/midi", true, true);
		}
		
		// Play
		if (GameCanvas.getInstance().sceneStarted) {
			music.play();
		}
		
		super.onEnter();
	}
	
	public void onExit() {
		// Release the background music
		if (music != null) {
			music.release();
			music = null;
		}
		
		super.onExit();
	}
	
	public void setItems(Vector data) {
		finished = false;
		
		choice = ((Integer)data.elementAt(0)).intValue();
		view = new FadingText(choice, 4000, GameCanvas.getInstance().systemInfo, true, false);
		
		onEnter();
	}
	
	public void pressEvent(KeyState event) {
		view.handleInput(event, 2, 4);
		// Keys 2 and 4 only act once the fade is done.
		if (view.finished && (event.isPressed(2) || event.isPressed(4))) {
			onChoice();
		}
	}
	
	private void onChoice() {
		// Transition to the appropriate screen
		switch (choice) {
			// Only choice 0 moves on; any other value stays on this scene.
			case 0:
				// Back to map select
				GameCanvas.getInstance().switchScene(MapSelectScreen.getInstance(), null);
				break;
			default:
				break;
		}
	}
	
	public void releaseEvent(KeyState key) {
    	
    }

    public void draw(Graphics g) {
    	view.clearScreen(g, GameConfig.screenWidth, GameConfig.screenHeight);
    	
		g.setClip(0, 16, GameConfig.screenWidth, 128);
		view.drawFrame(g, GameConfig.screenWidth, GameConfig.screenHeight, GameConfig.screenWidth / 2, 80);
		g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		view.drawText(g, GameConfig.screenWidth, GameConfig.screenHeight, GameCanvas.getInstance().font, GameConfig.fontHeight, 6, 60);
    }

    /**
     * Sets the flag that lets release start updating the fade.
     */
    public void tick() {
    	finished = true;
    }

    public void release() {
    	if (finished) {
	    	view.update();
	    	
	    	if (view.finished) {
	    		onChoice();
	    	}
    	}
    }
	
}
