import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2, Quit: the second stage's right soft key ends the MIDlet without the link. */
public class MenuQuitBackTest {
    @Test
    public void backInTheSecondStageEnds() throws Exception {
        GameDriver.toQuitSecondStage();
        // BACK is the right soft key; it must end the MIDlet without requesting the link.
        GameDriver.press(GameDriver.BACK);
        GameDriver.assertEnded();
        assertFalse(GameDriver.linkRequested());
    }
}
