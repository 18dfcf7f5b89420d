/*
 * Wraps a MMAPI Player for one classpath resource: load() creates it and registers this object as
 * its listener, play() realizes, prefetches and starts it, and release() closes it. The playing
 * flag follows play, stop and release, and a looping player is restarted when its media ends.
 * Media and I/O errors are printed and swallowed, so a failed load leaves player null and later
 * calls do nothing.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SoundPlayer implements PlayerListener{
    private Player     player;
    private String     resourceName;
    private String     mimeType;
    private boolean    looping;
    public boolean playing;
 

    public SoundPlayer(String resName,String mime,boolean autoload , boolean loop){
        
        mimeType = mime;
        resourceName = resName;
        looping = loop;
        
        
       // With autoload false, load() must be called before play() has any effect.
       if(autoload) load(); 


}
    public void load(){
        try {
            player = Manager.createPlayer (getClass().getResourceAsStream(resourceName), mimeType);
            player.addPlayerListener( this) ;
        } catch (IOException ioe) {
            System.out.println(resourceName+" load error");
        } catch (MediaException me) {
            System.out.println("can't create Audio");
        }
    }

    public void playerUpdate(Player play, String event, Object eventData) {
			if(looping)	
				if (event == PlayerListener.END_OF_MEDIA) {
            try {
                play.start();
            } catch (Exception e) {
               System.out.println("Music Update error");
	    }
        }
    }
    public void stop(){
		if(player != null){

	try {
	        player.stop();
		playing = false;
	 } catch (MediaException me) {
            System.out.println("can't stop Audio");
        }
		}
    }
    public void play(){
        if (player != null) {
            try {
                player.realize();
                player.prefetch();
		player.stop();
                player.start();
		playing = true;
            } catch (MediaException me) {
             System.out.println("Can't play Audio");
	   }
      }
    }
   public void release(){
	if(player != null){
			stop();

	player.close();
	// Nulling the player makes later play, stop and release calls do nothing until load() runs
	// again.
	player = null;
	playing = false;
	}

    }
    
}
