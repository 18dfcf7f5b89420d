import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 2, More games: the platform request goes to the host, which takes it, so the MIDlet ends. */
public class MenuMoreGamesTest {
    @Test
    public void moreGamesHandsTheLinkToTheHostAndEnds() throws Exception {
        GameDriver.toMenuWatchingHost();
        // Two downs from item 0 select item 2, More games.
        GameDriver.pressGame(Canvas.DOWN);
        GameDriver.pressGame(Canvas.DOWN);
        GameDriver.fire();
        GameDriver.assertEnded();
        // Ending alone is not enough; the host must also have taken the link.
        assertTrue(GameDriver.linkRequested());
    }
}
