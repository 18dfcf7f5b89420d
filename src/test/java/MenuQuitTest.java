import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 2, Quit: the second stage's left soft key hands the link to the host and then the MIDlet ends.
 * Headless MicroEmulator takes a platform request (it reports the URL as an info message and throws
 * nothing) and, started without --quit, answers notifyDestroyed by starting its launcher instead of
 * leaving the JVM, so the end can be checked here.
 */
public class MenuQuitTest {
    /** The messages the host showed. */
    static final Vector shown = new Vector();

    static void toMenu() throws Exception {
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                shown.addElement(text);
            }
        });
        ResearchTest.toMenu();
    }

    /** The MIDlet has been destroyed and its frame loop has stopped. */
    static void assertEnded() throws Exception {
        GameDriver.waitUntil(5000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                java.lang.reflect.Field f = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
                f.setAccessible(true);
                return f.getBoolean(gameMIDlet.instance) && GameCanvas.getInstance().thread == null;
            }
        });
        assertTrue(gameMIDlet.platformRequested);
    }

    static boolean requested() throws Exception {
        Thread.sleep(500);
        return shown.toString().indexOf("http://games.example/go/more") >= 0;
    }

    @Test
    public void confirmInTheSecondStageOpensTheLinkAndEnds() throws Exception {
        toMenu();
        GameDriver.pressGame(Canvas.UP);
        GameDriver.fire();
        GameDriver.press(GameDriver.BACK);
        assertEquals(7, GameDriver.intField(MenuScreen.getInstance(), "screenState"));
        GameDriver.press(GameDriver.CONFIRM);
        assertEnded();
        assertTrue(requested());
    }
}
