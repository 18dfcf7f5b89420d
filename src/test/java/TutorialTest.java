/*
 * Starts a new game and presses fire until the battle is the current scene, then waits for talk
 * 1's notice to appear. Fire opens the dialog in state 5, DOWN moves from one line to the next,
 * and repeated fire closes it, back to state 1. The test then checks the first tutorial build list
 * and the unlocked towers, and that building is only accepted on the marked cell. After the arrow
 * tower stands, talk 2 is announced.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 5: the first level's tutorial talk and its build list, played from a new game. */
public class TutorialTest {
    @Test
    public void firstTalkOpensAdvancesEndsAndItsListLimitsBuilding() throws Exception {
        GameDriver.toMenu();
        // new game, then fire on the loading screen's story text starts the battle
        final BattleScreen b = BattleScreen.getInstance();
        // At most 60 presses, 200 ms apart, so about twelve seconds of fire on the loading screen.
        for (int i = 0; i < 60 && GameCanvas.getInstance().currentScene != b; i++) {
            GameDriver.fire();
            Thread.sleep(200);
        }
        GameDriver.waitUntil(15000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                // State 4 is the notice of a pending talk; the wait also needs its x to have
                // reached 120 before fire is pressed.
                return b.state == 4 && GameDriver.intField(b, "talkNoticeX") == 120;
            }
        });
        assertEquals(1, GameDriver.intField(b, "talkId"));

        Dialog d = Dialog.getInstance();
        GameDriver.fire();
        assertEquals(5, b.state);
        assertEquals(1, d.talkId);
        assertEquals(0, d.index);
        assertTrue(d.text, d.text.startsWith("长官："));
        // Up to five DOWN presses, stopping as soon as the line index leaves 0.
        for (int i = 0; i < 5 && d.index == 0; i++) {
            GameDriver.pressGame(Canvas.DOWN);
        }
        assertEquals(1, d.index);
        assertTrue(d.text, d.text.startsWith("罗恩："));
        // Up to 60 fire presses, stopping as soon as the dialog state 5 has ended.
        for (int i = 0; i < 60 && b.state == 5; i++) {
            GameDriver.fire();
        }
        GameDriver.waitUntil(5000, new GameDriver.Condition() {
            public boolean holds() {
                return b.state == 1;
            }
        });
        int[] list = (int[]) GameDriver.field(b, "pendingBuilds");
        assertEquals(2, list[0]);
        assertTrue(GameCanvas.getInstance().isTowerUnlocked(0));
        assertFalse(GameCanvas.getInstance().isTowerUnlocked(5));

        // the start cell (4, 9) is free ground but not marked; the mark is at (3, 11)
        GameDriver.fire();
        // Fire on a cell that is not marked keeps the battle in state 1 and logs the bundle's
        // wrongPlace text.
        assertEquals(1, b.state);
        assertEquals(((ResourceBundle) GameDriver.field(b, "tutorialInfo")).getString("log.wrongPlace"), GameDriver.lastMessage(b));
        // LEFT, DOWN, DOWN move the cursor from (4, 9) to the marked cell (3, 11).
        GameDriver.pressGame(Canvas.LEFT);
        GameDriver.pressGame(Canvas.DOWN);
        GameDriver.pressGame(Canvas.DOWN);
        GameDriver.fire();
        // Fire on the marked cell opens state 2, and the next fire returns to state 1.
        assertEquals(2, b.state);
        GameDriver.fire();
        assertEquals(1, b.state);
        // once the arrow tower stands, talk 2 follows
        GameDriver.waitUntil(15000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return b.state == 4;
            }
        });
        assertEquals(2, GameDriver.intField(b, "talkId"));
    }
}
