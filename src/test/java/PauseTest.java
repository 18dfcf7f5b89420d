import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 13: when the host hides or pauses the MIDlet the game pauses; fire or 5 resumes it. */
public class PauseTest {
    /** The paused screen: black, with the two light lines of text at the centre. */
    static void assertPausedScreen() {
        // The image matches the 240 by 320 screen the canvas paints.
        Image img = Image.createImage(240, 320);
        GameCanvas.getInstance().paint(img.getGraphics());
        int[] rgb = new int[240 * 40];
        // This reads the band of rows 140 to 179, where the centred text lies.
        img.getRGB(rgb, 0, 240, 0, 140, 240, 40);
        int light = 0;
        for (int i = 0; i < rgb.length; i++) {
            // Only the low byte, the blue channel, is tested; more than 20 such pixels count as
            // text.
            if ((rgb[i] & 0xFF) > 0x80) light++;
        }
        assertTrue(light > 20);
        // The buffer is reused here: the pixel at (5, 5) goes into rgb[0] and must be black.
        img.getRGB(rgb, 0, 1, 5, 5, 1, 1);
        assertEquals(0, rgb[0] & 0xFFFFFF);
    }

    @Test
    public void hidingOrPausingPausesAndFireOrFiveResumes() throws Exception {
        GameDriver.toMenuWithSound();
        GameCanvas c = GameCanvas.getInstance();
        MenuScreen menu = MenuScreen.getInstance();

        // another screen takes the display (hideNotify), then the game comes back paused
        gameMIDlet.display.setCurrent(new Form("call"));
        GameDriver.waitUntil(3000, new GameDriver.Condition() {
            public boolean holds() {
                // the menu music stops with it
                return GameCanvas.getInstance().paused && MenuScreen.getInstance().sound == null;
            }
        });
        gameMIDlet.display.setCurrent(c);
        // Painting before the canvas is shown again would check a stale screen.
        GameDriver.waitUntil(3000, new GameDriver.Condition() {
            public boolean holds() {
                return GameCanvas.getInstance().isShown();
            }
        });
        assertPausedScreen();
        // While paused, keys other than fire and 5 must not reach the menu.
        GameDriver.pressGame(Canvas.DOWN);
        assertTrue(c.paused);
        assertEquals(0, GameDriver.intField(menu, "selectedItem"));
        GameDriver.fire();
        assertFalse(c.paused);
        // Resuming must restart the menu music that the pause stopped.
        assertTrue(menu.sound.playing);

        // the host pauses the MIDlet (pauseApp); the 5 key resumes
        org.microemu.MIDletBridge.getMIDletAccess(gameMIDlet.instance).pauseApp();
        assertTrue(c.paused);
        assertPausedScreen();
        GameDriver.press('5');
        assertFalse(c.paused);
        // After the 5 key resumes the game, keys reach the menu again, so the selection moves to
        // 1.
        GameDriver.pressGame(Canvas.DOWN);
        assertEquals(1, GameDriver.intField(menu, "selectedItem"));

        // in a running battle the pause is left out of the battle clock
        GameDriver.pressGame(Canvas.UP);
        // The last argument is passed through unexplained.
        GameDriver.campaignFromMenu(0, 1, 0x03);
        final BattleScreen battle = BattleScreen.getInstance();
        org.microemu.MIDletBridge.getMIDletAccess(gameMIDlet.instance).pauseApp();
        // The clock is read after the pause, so any growth counted later would be paused time.
        final long before = battle.elapsedTime;
        Thread.sleep(4000);
        GameDriver.fire();
        assertFalse(battle.paused);
        GameDriver.waitUntil(3000, new GameDriver.Condition() {
            public boolean holds() {
                return battle.elapsedTime > before;
            }
        });
        // Four seconds passed while paused; growth under 2000 shows they were left out.
        assertTrue(battle.elapsedTime - before < 2000);
    }
}
