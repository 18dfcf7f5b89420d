import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 2, Quit: the second stage's left soft key hands the link to the host and then the MIDlet ends.
 * Headless MicroEmulator takes a platform request (it reports the URL as an info message and throws
 * nothing) and, started without --quit, answers notifyDestroyed by starting its launcher instead of
 * leaving the JVM, so the end can be checked here.
 */
public class MenuQuitTest {
    @Test
    public void confirmInTheSecondStageOpensTheLinkAndEnds() throws Exception {
        GameDriver.toQuitSecondStage();
        // The second stage shares screenState 7 with the first, so the state alone cannot tell
        // them apart.
        assertEquals(7, GameDriver.intField(MenuScreen.getInstance(), "screenState"));
        // CONFIRM is the left soft key here.
        GameDriver.press(GameDriver.CONFIRM);
        GameDriver.assertEnded();
        assertTrue(GameDriver.linkRequested());
    }
}
