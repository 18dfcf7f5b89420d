/*
 * Drives a campaign win on the last level and checks the end sequence that follows it. The test
 * enters the hub at map 2, level 4 and starts the campaign, then ends the battle by emptying the
 * private wave spawner list and the enemy list through reflection. After that it checks that one
 * win is counted and that progress resets to map 0, level 1. Each end text must then pass from
 * held to fading out on fire before the map screen returns.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class EndingTest {
    @Test
    public void winningTheLastLevelShowsTheEndTextsThenTheHub() throws Exception {
        GameDriver.toMenu();
        final GameCanvas c = GameCanvas.getInstance();
        GameDriver.toHub(2, 4, 0);
        // hub entry 3 continues the campaign: map 2, level 4, the last one
        GameDriver.pressGame(Canvas.UP);
        GameDriver.fire();
        final BattleScreen battle = BattleScreen.getInstance();
        // Fire is pressed whenever the loading scene is current, so its story never blocks the
        // wait for the battle's state 1.
        GameDriver.waitUntil(15000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                if (c.currentScene == TransitionScene.getInstance()) {
                    GameDriver.fire();
                }
                return c.currentScene == battle && battle.state == 1;
            }
        });
        // the last wave beaten: no spawner left, no attacker on the map
        java.lang.reflect.Field f = BattleScreen.class.getDeclaredField("waveSpawners");
        f.setAccessible(true);
        ((java.util.Vector) f.get(battle)).removeAllElements();
        battle.enemies.removeAllElements();
        GameDriver.waitUntil(10000, new GameDriver.Condition() {
            public boolean holds() {
                return battle.state == 7;
            }
        });
        // The count is read just before the fire, so the later assertion sees exactly one added
        // win.
        int wins = Medal.winCount;
        GameDriver.fire();
        GameOverScene end = GameOverScene.getInstance();
        GameDriver.waitForScene(15000, end);
        assertEquals(wins + 1, Medal.winCount);
        assertEquals(0, c.currentMap);
        assertEquals(1, c.currentLevel);

        // the texts fade in and out one after another; fire hurries each
        java.lang.reflect.Field v = GameOverScene.class.getDeclaredField("view");
        v.setAccessible(true);
        FadingText text = (FadingText) v.get(end);
        int lines = 0;
        // Counts the keys roll0.1, roll0.2 and so on up to the first missing one. If roll0.1 to
        // roll0.3 exist, lines is 3 and the texts are numbered 0 to 2.
        while (c.systemInfo.getString("roll0." + (lines + 1)) != null) {
            lines++;
        }
        assertTrue(lines > 1);
        for (int i = 0; i < lines; i++) {
            // Each text is first awaited in its held state, so the fire hurries exactly that text
            // into fading out.
            GameDriver.waitUntil(3000, holds(text, i, 1));
            GameDriver.fire();
            GameDriver.waitUntil(3000, holds(text, i, 2));
        }
        GameDriver.waitForScene(15000, MapSelectScreen.getInstance());
        assertTrue(text.finished);
    }

    /** Text number index is on screen, fading in (0), held (1) or fading out (2). */
    static GameDriver.Condition holds(final FadingText text, final int index, final int state) {
        return new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return GameDriver.intField(text, "index") == index && GameDriver.intField(text, "state") == state;
            }
        };
    }
}
