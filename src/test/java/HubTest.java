import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HubTest {
    @Test
    public void unlockMessagesWaitForFireAndEachEntryOpens() throws Exception {
        GameDriver.toMenu();
        // Level 1 unlocks map 0 and mode 0, so the hub opens with two queued messages.
        MapSelectScreen hub = GameDriver.continueToHub(0, 1, 0);
        // the map and mode unlocks come one at a time, each waiting for fire
        for (String key : new String[] {"lock.map0", "lock.mode0"}) {
            GameDriver.waitState(5000, hub, 5);
            assertEquals(GameDriver.text(key), GameDriver.field(hub, "messageText"));
            GameDriver.fire();
        }
        GameDriver.waitState(5000, hub, 0);
        assertTrue(GameCanvas.getInstance().mapUnlocked[0]);
        assertTrue(GameCanvas.getInstance().modeUnlocked[0]);
        assertFalse(GameCanvas.getInstance().modeUnlocked[1]);

        // 0: the endless picker, which the back key leaves
        GameDriver.fire();
        // State 1 is the picker; BACK returns to state 0, the menu.
        assertEquals(1, ((Integer) GameDriver.field(hub, "state")).intValue());
        GameDriver.press(GameDriver.BACK);
        assertEquals(0, ((Integer) GameDriver.field(hub, "state")).intValue());
        // 1: achievements, 2: research, each back to the hub
        Scene[] screens = {AchievementScreen.getInstance(), ResearchScreen.getInstance()};
        for (int i = 0; i < screens.length; i++) {
            // Each DOWN moves one entry on; the hub keeps its selection after a screen returns, so
            // entries 1 and 2 are reached in turn.
            GameDriver.pressGame(Canvas.DOWN);
            GameDriver.fire();
            GameDriver.waitForScene(10000, screens[i]);
            GameDriver.press(GameDriver.BACK);
            GameDriver.waitForScene(10000, hub);
        }
        // the back key opens the system menu over the hub, and closes it again
        GameDriver.press(GameDriver.BACK);
        // State 3 is the system menu, and BACK closes it.
        assertEquals(3, ((Integer) GameDriver.field(hub, "state")).intValue());
        GameDriver.press(GameDriver.BACK);
        GameDriver.waitState(5000, hub, 0);
        // 3: the campaign at the saved level, through the loading screen and its story text
        GameDriver.pressGame(Canvas.DOWN);
        GameDriver.fire();
        final TransitionScene loading = TransitionScene.getInstance();
        GameDriver.waitState(5000, loading, 2);
        // Level 1 of map 0 shows the story stored under e0.l1.txt.
        assertEquals(GameDriver.text("e0.l1.txt"), GameDriver.field(loading, "text"));
        GameDriver.fire();
        GameDriver.waitForScene(10000, BattleScreen.getInstance());
        BattleScreen battle = BattleScreen.getInstance();
        assertTrue(battle.campaignMode);
        assertEquals(0, battle.mapIndex);
        // The battle opens at the saved progress, map 0 level 1.
        assertEquals(1, battle.levelIndex);
    }
}
