import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 15: each scene's MIDI plays while sound is on and stops when it is turned off. This machine has
 * no MIDI device: MicroEmulator's player then plays silently, so the player and its file are checked.
 */
public class MusicTest {
    @Test
    public void eachSceneHasItsMusicWhileSoundIsOn() throws Exception {
        GameDriver.toMenuWithSound();
        MenuScreen menu = MenuScreen.getInstance();
        // music() gives the playing file's path, or null when nothing plays.
        assertEquals("/menu.mid", GameDriver.music(menu));
        // the sound page turns it off and on again
        GameDriver.pressTimes(Canvas.DOWN, 3);
        // The first fire opens the page; the second turns sound off.
        GameDriver.fire();
        GameDriver.fire();
        assertNull(GameDriver.music(menu));
        GameDriver.fire();
        assertEquals("/menu.mid", GameDriver.music(menu));
        GameDriver.press(GameDriver.BACK);

        // Continue into the hub, then its campaign entry into the battle
        GameCanvas.getInstance().currentLevel = 1;
        // Two ups from Sound reach Continue, item 1.
        GameDriver.pressTimes(Canvas.UP, 2);
        GameDriver.fire();
        GameDriver.waitForScene(15000, MapSelectScreen.getInstance());
        // Leaving the menu releases its player.
        assertNull(menu.sound);
        assertEquals("/base.mid", GameDriver.music(MapSelectScreen.getInstance()));
        GameDriver.dismissMessages();
        GameDriver.pressGame(Canvas.UP);
        GameDriver.fire();
        // State 2 of the loading screen waits for fire.
        GameDriver.waitState(15000, TransitionScene.getInstance(), 2);
        GameDriver.fire();
        GameDriver.waitForScene(5000, BattleScreen.getInstance());
        assertEquals("/battle.mid", GameDriver.music(BattleScreen.getInstance()));
    }
}
