import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 2, Quit: the second stage's right soft key ends the MIDlet without the link. */
public class MenuQuitBackTest {
    @Test
    public void backInTheSecondStageEnds() throws Exception {
        MenuQuitTest.toMenu();
        GameDriver.pressGame(Canvas.UP);
        GameDriver.fire();
        GameDriver.press(GameDriver.BACK);
        GameDriver.press(GameDriver.BACK);
        MenuQuitTest.assertEnded();
        assertFalse(MenuQuitTest.requested());
    }
}
