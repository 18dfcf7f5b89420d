import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 15: each scene's MIDI plays while sound is on and stops when it is turned off. This machine has
 * no MIDI device: MicroEmulator's player then plays silently, so the player and its file are checked.
 */
public class MusicTest {
    /** The file the scene's player is playing, or null when none plays. */
    static String music(Scene s) throws Exception {
        return s.sound != null && s.sound.playing ? (String) HubTest.field(s.sound, "resourceName") : null;
    }

    /** Splash, sound question answered with the left soft key (sound on), main menu list. */
    static void toMenuWithSound() throws Exception {
        GameDriver.boot();
        GameDriver.waitUntil(5000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return GameDriver.intField(SplashScreen.getInstance(), "state") == 1;
            }
        });
        GameDriver.press(GameDriver.CONFIRM);
        // the first player takes a moment: the host looks for a MIDI device
        GameDriver.waitUntil(5000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return "/sound.mid".equals(music(SplashScreen.getInstance()));
            }
        });
        GameDriver.waitForScene(15000, MenuScreen.getInstance());
        GameDriver.fire();
    }

    @Test
    public void eachSceneHasItsMusicWhileSoundIsOn() throws Exception {
        toMenuWithSound();
        MenuScreen menu = MenuScreen.getInstance();
        assertEquals("/menu.mid", music(menu));
        // the sound page turns it off and on again
        HubTest.pressTimes(Canvas.DOWN, 3);
        GameDriver.fire();
        GameDriver.fire();
        assertNull(music(menu));
        GameDriver.fire();
        assertEquals("/menu.mid", music(menu));
        GameDriver.press(GameDriver.BACK);

        // Continue into the hub, then its campaign entry into the battle
        GameCanvas.getInstance().currentLevel = 1;
        HubTest.pressTimes(Canvas.UP, 2);
        GameDriver.fire();
        GameDriver.waitForScene(15000, MapSelectScreen.getInstance());
        assertNull(menu.sound);
        assertEquals("/base.mid", music(MapSelectScreen.getInstance()));
        ResearchTest.dismissMessages();
        GameDriver.pressGame(Canvas.UP);
        GameDriver.fire();
        GameDriver.waitUntil(15000, new GameDriver.Condition() {
            public boolean holds() {
                return TransitionScene.getInstance().state == 2;
            }
        });
        GameDriver.fire();
        GameDriver.waitForScene(5000, BattleScreen.getInstance());
        assertEquals("/battle.mid", music(BattleScreen.getInstance()));
    }
}
