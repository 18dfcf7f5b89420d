import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Scene{

public boolean visible;
public SoundPlayer sound;
/**
 * Hook for starting music; playMusic calls it only when nothing is already playing.
 */
public void onEnter(){}
public void onExit (){}
public void playMusic(boolean b){
	 if(b){
		if(sound == null || !sound.playing)
                   onEnter();
	 }
      }

public abstract void setItems(Vector v);

public abstract void tick();

public abstract void reset();

public abstract void draw(Graphics g);

public abstract void release();

public abstract void pressEvent(KeyState key);

public abstract void releaseEvent(KeyState key);
}
