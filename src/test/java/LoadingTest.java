import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 3: the loading screen between the main menu and the first campaign level. */
public class LoadingTest {
    /**
     * Holds the scene for get and is, which the conditions call from the frame-polling loop.
     */
    static final TransitionScene[] t = new TransitionScene[1];

    static int get(String name) throws Exception {
        return GameDriver.intField(t[0], name);
    }

    static GameDriver.Condition is(final String name, final int value) {
        return new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return get(name) == value;
            }
        };
    }

    /** Holds a key down for ms. */
    static void hold(int gameAction, long ms) throws InterruptedException {
        // Pressed and released directly, without press's pauses, so the key stays down for the
        // full ms.
        GameCanvas.getInstance().keyPressed(GameDriver.key(gameAction));
        Thread.sleep(ms);
        GameCanvas.getInstance().keyReleased(GameDriver.key(gameAction));
        // A short wait so the release is seen before the next check.
        Thread.sleep(100);
    }

    @Test
    public void newGameShowsTheFirstStoryAndFireStartsTheBattle() throws Exception {
        GameDriver.toMenu();
        GameCanvas c = GameCanvas.getInstance();
        t[0] = TransitionScene.getInstance();
        GameDriver.fire();
        assertSame(t[0], c.currentScene);
        // the checker closes over the menu, then the level loads behind the spinner and the story
        GameDriver.waitUntil(2000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                // State 0 is the checker closing; stripeSize above 8 shows it has grown.
                return get("state") == 0 && get("stripeSize") > 8;
            }
        });
        GameDriver.waitUntil(15000, is("state", 2));
        // The spinner has moved while the level loaded.
        assertTrue(get("spinnerIndex") > 0);
        assertEquals(c.systemInfo.getString("e0.l0.txt"), GameDriver.field(t[0], "text"));
        assertEquals(0xD8CCA8, GameDriver.pixel(4, 200));
        assertEquals(0x6A4A2A, GameDriver.pixel(120, 310));

        // the story scrolls by itself, on with down held and back to its start with up held
        int y = get("textY");
        Thread.sleep(1000);
        assertTrue(get("textY") < y);
        y = get("textY");
        hold(Canvas.DOWN, 500);
        // Half a second of DOWN scrolls more than 12 pixels beyond the text's own drift.
        assertTrue(get("textY") < y - 12);
        hold(Canvas.UP, 1500);
        // A second and a half of UP brings the text back down below one rowHeight.
        assertTrue(get("textY") > GameConfig.rowHeight);

        // fire: the checker opens over the battle, which then is the scene
        GameDriver.fire();
        GameDriver.waitUntil(2000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                // State 3 is the checker opening over the battle.
                return get("state") == 3 && get("stripeSize") > 0;
            }
        });
        GameDriver.waitForScene(3000, BattleScreen.getInstance());
    }
}
