/*
 * Abstract base for a game screen: subclasses load, start, update, draw, unload and handle key
 * events, and playMusic starts music only when sound is on and there is no player or it is not
 * playing.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Scene{

public boolean visible;
public SoundPlayer sound;
public void startMusic(){}
public void stopMusic (){}
public void playMusic(boolean soundOn){
	 if(soundOn){
		if(sound == null || !sound.playing)
                   startMusic();
	 }
      }

public abstract void load(Vector v);

public abstract void start();

public abstract void unload();

public abstract void draw(Graphics g);

public abstract void update();

public abstract void pressEvent(KeyState key);

public abstract void releaseEvent(KeyState key);
}
