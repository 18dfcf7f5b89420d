/*
 * Checks that the start sequence, answered yes on the sound question, turns sound on and reaches
 * the main menu with its screenState at 0, and that fire moves it to 1. Also checks that
 * ResourceBundle reads a character whose low byte is 0x0A as text rather than as a line end.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashSoundQuestionAndLoadingLeadToTheMainMenu() throws Exception {
        GameDriver.toSoundQuestion();
        GameDriver.press(GameDriver.CONFIRM);
        assertTrue(GameCanvas.getInstance().soundOn);
        GameDriver.waitForScene(15000, MenuScreen.getInstance());
        assertEquals(0, GameDriver.intField(MenuScreen.getInstance(), "screenState"));
        GameDriver.fire();
        assertEquals(1, GameDriver.intField(MenuScreen.getInstance(), "screenState"));
    }

    @Test
    public void bundleKeepsACharacterWhoseLowByteIsTheNewlineByte() {
        ResourceBundle rb = new ResourceBundle("/lowByteNewline.info");
        // The first expected character has the low byte 0x0A; the key that follows must still
        // parse as 1.
        assertEquals("\u4e0a\u9762", rb.getString("text"));
        assertEquals(1, rb.getInt("next"));
    }
}
