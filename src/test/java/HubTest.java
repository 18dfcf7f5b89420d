import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HubTest {
    static void waitState(final Object scene, final int state) throws Exception {
        GameDriver.waitUntil(5000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return ((Integer) field(scene, "state")).intValue() == state;
            }
        });
    }

    /** A field of the scene or of its superclasses, which the scene may keep to itself. */
    static Object field(Object o, String name) throws Exception {
        for (Class c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    static String text(String key) {
        return GameCanvas.getInstance().systemInfo.getString(key);
    }

    /** Continue from the main menu, the progress set as a win keeps it (level 1 = after the first). */
    static MapSelectScreen continueToHub(int level) throws Exception {
        GameDriver.boot();
        GameDriver.waitUntil(5000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return GameDriver.intField(SplashScreen.getInstance(), "state") == 1;
            }
        });
        GameDriver.press(GameDriver.BACK);
        GameDriver.waitForScene(15000, MenuScreen.getInstance());
        GameDriver.fire();
        GameCanvas.getInstance().currentLevel = level;
        GameDriver.pressGame(Canvas.DOWN);
        GameDriver.fire();
        GameDriver.waitForScene(10000, MapSelectScreen.getInstance());
        return MapSelectScreen.getInstance();
    }

    static void pressTimes(int gameAction, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            GameDriver.pressGame(gameAction);
        }
    }

    @Test
    public void unlockMessagesWaitForFireAndEachEntryOpens() throws Exception {
        MapSelectScreen hub = continueToHub(1);
        // the map and mode unlocks come one at a time, each waiting for fire
        for (String key : new String[] {"lock.map0", "lock.mode0"}) {
            waitState(hub, 5);
            assertEquals(text(key), field(hub, "messageText"));
            GameDriver.fire();
        }
        waitState(hub, 0);
        assertTrue(GameCanvas.getInstance().mapUnlocked[0]);
        assertTrue(GameCanvas.getInstance().modeUnlocked[0]);
        assertFalse(GameCanvas.getInstance().modeUnlocked[1]);

        // 0: the endless picker, which the back key leaves
        GameDriver.fire();
        assertEquals(1, ((Integer) field(hub, "state")).intValue());
        GameDriver.press(GameDriver.BACK);
        assertEquals(0, ((Integer) field(hub, "state")).intValue());
        // 1: achievements, 2: research, each back to the hub
        Scene[] screens = {AchievementScreen.getInstance(), ResearchScreen.getInstance()};
        for (int i = 0; i < screens.length; i++) {
            GameDriver.pressGame(Canvas.DOWN);
            GameDriver.fire();
            GameDriver.waitForScene(10000, screens[i]);
            GameDriver.press(GameDriver.BACK);
            GameDriver.waitForScene(10000, hub);
        }
        // the back key opens the system menu over the hub, and closes it again
        GameDriver.press(GameDriver.BACK);
        assertEquals(3, ((Integer) field(hub, "state")).intValue());
        GameDriver.press(GameDriver.BACK);
        waitState(hub, 0);
        // 3: the campaign at the saved level, through the loading screen and its story text
        GameDriver.pressGame(Canvas.DOWN);
        GameDriver.fire();
        final TransitionScene loading = TransitionScene.getInstance();
        waitState(loading, 2);
        assertEquals(text("e0.l1.txt"), field(loading, "text"));
        GameDriver.fire();
        GameDriver.waitForScene(10000, BattleScreen.getInstance());
        BattleScreen battle = BattleScreen.getInstance();
        assertTrue(battle.campaignMode);
        assertEquals(0, battle.mapIndex);
        assertEquals(1, battle.levelIndex);
    }
}
