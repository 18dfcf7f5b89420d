/*
 * Turns every piece of saved progress, from GameCanvas fields and the static Medal counters, into
 * one string so that two states can be compared in a single assertEquals. The test sets nonzero
 * progress, enters the hub, saves from the hub menu, wipes the state with resetGame and reads it
 * back with loadGame. It then quits through the hub menu, which also saves, starts a new game to
 * clear everything, and loads again to show the record still holds the earlier progress.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SaveTest {
    /** Every part of the progress that the record keeps, as one string. */
    static String progress() {
        GameCanvas c = GameCanvas.getInstance();
        StringBuffer s = new StringBuffer();
        // The order is fixed: map, level, tower bits, stars, then the skill levels; the startsWith
        // checks in the test depend on this prefix.
        s.append(c.currentMap).append(' ').append(c.currentLevel).append(' ').append(c.unlockedTowers.getBits())
                .append(' ').append(c.stars).append(" skills");
        for (int i = 0; i < c.skills.length; i++) {
            s.append(' ').append(c.skills[i].level);
        }
        s.append(" medals");
        for (int i = 0; i < c.medals.size(); i++) {
            s.append(' ').append(((Medal) c.medals.elementAt(i)).level);
        }
        s.append(" counters ").append(Medal.killCount).append(' ').append(Medal.hitCount).append(' ')
                .append(Medal.winCount).append(' ').append(Medal.coinCount).append(' ').append(Medal.stageCount);
        // Three rows of stats with two values each, so together with the five counters the string
        // has eleven counter numbers.
        for (int m = 0; m < 3; m++) {
            s.append(' ').append(Medal.stats[m][0]).append(' ').append(Medal.stats[m][1]);
        }
        for (int i = 0; i < 3; i++) {
            s.append(c.mapUnlocked[i] ? " M" : " m");
        }
        for (int i = 0; i < 4; i++) {
            s.append(c.modeUnlocked[i] ? " O" : " o");
        }
        return s.toString();
    }

    @Test
    public void theHubSavesAndTheLoadCodeGivesTheProgressBack() throws Exception {
        GameDriver.toMenu();
        GameCanvas c = GameCanvas.getInstance();
        // progress as play leaves it: map 1 level 2, tower 3 open, research (skill 9 = ice tower
        // price), medal counters and endless bests
        Medal.killCount = 150;
        // Set straight on the statics so that resetGame has nonzero values to clear and loadGame
        // has nonzero values to bring back.
        Medal.hitCount = 2;
        Medal.winCount = 1;
        Medal.coinCount = 1;
        Medal.stageCount = 3;
        Medal.stats[0][0] = 12;
        Medal.stats[2][1] = 345;
        c.skills[3].level = 2;
        c.skills[9].level = 1;
        c.unlockedTowers.setKey(3, 1);
        // Map 1, level 2 and 42 stars, as the comment above names them.
        GameDriver.toHub(1, 2, 42);
        String saved = progress();
        // The medal at index 5 is already at level 1 here, so the saved string holds a medal level
        // that is not zero.
        assertEquals(1, ((Medal) c.medals.elementAt(5)).level);

        // hub menu (back), first item: save
        GameDriver.press(GameDriver.BACK);
        GameDriver.fire();
        // The first BACK opened the hub menu, fire ran its save item, and this BACK closes the
        // menu again.
        GameDriver.press(GameDriver.BACK);
        // change everything, then read the record back with the real load code
        c.resetGame();
        // The tower bits are read after the reset, so only map, level, stars and the first five
        // skills are compared with zero.
        assertTrue(progress().startsWith("0 0 " + c.unlockedTowers.getBits() + " 0 skills 0 0 0 0 0"));
        c.loadGame();
        assertEquals(saved, progress());
        for (int i = 0; i < c.defenders.length; i++) {
            // Only defender 1 gets the skill 9 discount; with a price of 200 and eff0 of 20 it
            // becomes 200 * 80 / 100 = 160, and every other price stays unchanged.
            assertEquals(c.defenders[i].price * (i == 1 ? 100 - c.skills[9].eff0 : 100) / 100, c.defenders[i].discountedPrice);
        }

        // the menu's quit item saves too and goes to the main menu, where New game clears it all
        GameDriver.pressGame(Canvas.UP);
        GameDriver.fire();
        // CONFIRM answers the quit question; leaving through quit saves the progress again.
        GameDriver.press(GameDriver.CONFIRM);
        GameDriver.waitForScene(15000, MenuScreen.getInstance());
        // Two fire presses and a CONFIRM pick New game and accept clearing the progress.
        GameDriver.fire();
        GameDriver.fire();
        GameDriver.press(GameDriver.CONFIRM);
        GameDriver.waitUntil(5000, new GameDriver.Condition() {
            public boolean holds() {
                return GameCanvas.getInstance().currentScene == TransitionScene.getInstance();
            }
        });
        String fresh = progress();
        assertTrue(fresh, fresh.startsWith("0 0 " + c.unlockedTowers.getBits() + " 0 skills 0 0 0 0"));
        // Eleven zeros cover the five counters and the six stats; after them all three maps and
        // all four modes are locked.
        assertTrue(fresh, fresh.endsWith("counters 0 0 0 0 0 0 0 0 0 0 0 m m m o o o o"));
        assertEquals(c.defenders[1].price, c.defenders[1].discountedPrice);
        c.loadGame();
        // New game cleared only what is in memory: the record written on quit still loads back the
        // saved progress.
        assertEquals(saved, progress());
    }
}
