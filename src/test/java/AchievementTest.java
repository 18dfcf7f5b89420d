/*
 * Drives the game through GameDriver to test the kill medal, medal 5. It rises one level when
 * Medal.killCount reaches its effect0Value, keeps that level when the count drops, and climbs to
 * level 5 when the count is huge. Each rise queues one message made of the lock.achieve text and a
 * Roman numeral. The test then opens the achievement screen from the hub and checks the total
 * score, the grid selection and the way back to map select.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class AchievementTest {
    @Test
    public void aMedalLevelsUpWhenItsCounterReachesTheThreshold() throws Exception {
        GameDriver.toMenu();
        GameCanvas c = GameCanvas.getInstance();
        Medal kills = (Medal) c.medals.elementAt(5);
        // One below the threshold, so entering the hub must leave the medal at level 0.
        Medal.killCount = kills.effect0Value - 1;
        GameDriver.toHub(0, 1, 0);
        assertEquals(0, kills.level);

        // the hub checks the medals every frame: reaching the threshold raises one level and
        // queues its message; the next level needs the next threshold
        Medal.killCount = kills.effect0Value;
        GameDriver.shown.removeAllElements();
        // The sleep lets hub frames run the medal check before the level is read.
        Thread.sleep(200);
        GameDriver.dismissMessages();
        assertEquals(1, kills.level);
        String prefix = c.systemInfo.getString("lock.achieve");
        assertEquals(1, GameDriver.shown.size());
        assertTrue((String) GameDriver.shown.elementAt(0), ((String) GameDriver.shown.elementAt(0)).startsWith(prefix));
        assertTrue(((String) GameDriver.shown.elementAt(0)).endsWith("I"));
        // Dropping the count again must not take away a level already earned.
        Medal.killCount = kills.effect0Value - 1;
        Thread.sleep(300);
        assertEquals(1, kills.level);
        Medal.killCount = 1000000;
        Thread.sleep(200);
        GameDriver.dismissMessages();
        assertEquals(5, kills.level);
        assertTrue(((String) GameDriver.shown.lastElement()).endsWith("V"));

        // hub entry 1: the grid, the selected medal and the total score
        GameDriver.pressGame(Canvas.DOWN);
        GameDriver.fire();
        AchievementScreen screen = AchievementScreen.getInstance();
        GameDriver.waitForScene(15000, screen);
        // Five levels of the kill medal, each worth its score, make the expected total.
        assertEquals(5 * kills.score, GameDriver.intField(screen, "totalScore"));
        GameDriver.pressGame(Canvas.DOWN);
        GameDriver.pressGame(Canvas.RIGHT);
        assertEquals(5, GameDriver.intField(screen, "selectedIndex"));
        GameDriver.pressGame(Canvas.LEFT);
        GameDriver.pressGame(Canvas.LEFT);
        assertEquals(7, GameDriver.intField(screen, "selectedIndex"));
        GameDriver.press(GameDriver.BACK);
        GameDriver.waitForScene(15000, MapSelectScreen.getInstance());
    }
}
