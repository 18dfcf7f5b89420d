import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Single shared instance. load must run before draw or input, since both use view.
 */
public class GameOverScene extends Scene {
	
	private static GameOverScene instance;
	
	private int rollId;
	private FadingText view;
	
	private boolean started;
	
	// Sound
	public SoundPlayer music;
	
	public static GameOverScene getInstance() {
		if (instance == null) instance = new GameOverScene();
		return instance;
	}
	
	/**
	 * Releases the music through stopMusic before dropping view; load creates a new view.
	 */
	public void unload() {
		// Destroy components
		stopMusic();
		view.dispose();
		view = null;
	}
	
	/**
	 * Music is only created when missing, so entering again keeps one player.
	 */
	public void startMusic() {
		// Get a new instance of the background music
		if (music == null) {
			sound = music = new SoundPlayer("/sad.mid", "audio/midi", true, true);
		}
		
		// Play
		if (GameCanvas.getInstance().soundOn) {
			music.play();
		}
		
		super.startMusic();
	}
	
	public void stopMusic() {
		// Release the background music
		if (music != null) {
			music.release();
			music = null;
		}
		
		super.stopMusic();
	}
	
	public void load(Vector data) {
		started = false;
		
		rollId = ((Integer)data.elementAt(0)).intValue();
		view = new FadingText(rollId, 4000, GameCanvas.getInstance().systemInfo, true, false);
		
		startMusic();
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
		switch (rollId) {
			// Only rollId 0 moves on; any other value stays on this scene.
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
     * Sets the flag that lets update start the fade.
     */
    public void start() {
    	started = true;
    }

    public void update() {
    	if (started) {
	    	view.update();
	    	
	    	if (view.finished) {
	    		onChoice();
	    	}
    	}
    }
	
}
