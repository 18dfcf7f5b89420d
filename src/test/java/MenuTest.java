import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 2: the main menu's items, each tried from the menu's list with key presses. */
public class MenuTest {
    /**
     * These are static so that key() can reach them without being passed them.
     */
    static MenuScreen menu;
    static InfoScreen pages;

    /** Presses a key, then checks one of the menu's fields. */
    static void key(int gameAction, String field, int expected) throws Exception {
        GameDriver.pressGame(gameAction);
        assertEquals(field, expected, GameDriver.intField(menu, field));
    }

    @Test
    public void everyItemDoesWhatTheMenuSays() throws Exception {
        GameDriver.toMenu();
        menu = MenuScreen.getInstance();
        pages = OptionsMenu.getInstance();
        GameCanvas c = GameCanvas.getInstance();
        assertEquals(1, GameDriver.intField(menu, "screenState"));

        // up from the first item wraps to the last, down wraps back; the labels slide to their places
        key(Canvas.UP, "selectedItem", 6);
        // The condition re-reads these same array objects, so it settles only if the menu moves
        // the labels inside them.
        final int[] y = (int[]) GameDriver.field(menu, "itemY"), target = (int[]) GameDriver.field(menu, "targetY");
        GameDriver.waitUntil(3000, new GameDriver.Condition() {
            public boolean holds() {
                return java.util.Arrays.equals(y, target);
            }
        });
        // Once settled, the labels sit strictly top to bottom.
        for (int i = 1; i < 7; i++) assertTrue(y[i - 1] < y[i]);
        key(Canvas.DOWN, "selectedItem", 0);

        // Continue with no progress: the sys.noData message, in its window; back returns
        key(Canvas.DOWN, "selectedItem", 1);
        // State 4 is the message window; New game's question uses the same state.
        key(Canvas.FIRE, "screenState", 4);
        assertEquals(c.systemInfo.getString("sys.noData"), pages.message);
        // This is the window's fill colour at (60, 120), which shows that the window is drawn.
        assertEquals(0x303450, GameDriver.pixel(60, 120));
        GameDriver.press(GameDriver.BACK);
        assertEquals(1, GameDriver.intField(menu, "screenState"));

        // Sound: left, right and fire toggle the flag and the menu music
        key(Canvas.DOWN, "selectedItem", 2);
        key(Canvas.DOWN, "selectedItem", 3);
        key(Canvas.FIRE, "screenState", 2);
        // Entering the page does not turn sound on; only the keys below toggle it.
        assertFalse(c.soundOn);
        GameDriver.pressGame(Canvas.RIGHT);
        assertTrue(c.soundOn);
        // the first player takes a moment: the host looks for a MIDI device
        GameDriver.waitUntil(5000, new GameDriver.Condition() {
            public boolean holds() {
                return menu.sound != null && menu.sound.playing;
            }
        });
        GameDriver.pressGame(Canvas.LEFT);
        assertFalse(c.soundOn);
        // Turning sound off drops the player to null rather than just stopping it.
        assertNull(menu.sound);
        GameDriver.fire();
        assertTrue(c.soundOn);
        GameDriver.press(GameDriver.BACK);
        assertEquals(1, GameDriver.intField(menu, "screenState"));

        // Help: pages turn with wrap, a long page scrolls down and back
        key(Canvas.DOWN, "selectedItem", 4);
        key(Canvas.FIRE, "screenState", 3);
        // Wrap checks need at least two pages.
        int last = ((String[][]) GameDriver.field(pages, "helpPages")).length - 1;
        assertTrue(last > 0);
        // Left from page 0 wraps to the last page.
        GameDriver.pressGame(Canvas.LEFT);
        assertEquals(last, GameDriver.intField(pages, "helpPage"));
        GameDriver.pressGame(Canvas.RIGHT);
        // The two rights go from the last page to page 0, then to page 1.
        GameDriver.pressGame(Canvas.RIGHT);
        assertEquals(1, GameDriver.intField(pages, "helpPage"));
        int top = GameDriver.intField(pages, "helpScrollY");
        GameDriver.pressGame(Canvas.DOWN);
        // Scrolling down lowers the offset; page 1 must be long enough for this to move.
        assertTrue(GameDriver.intField(pages, "helpScrollY") < top);
        GameDriver.pressGame(Canvas.UP);
        // One up must bring the offset back to exactly where it started.
        assertEquals(top, GameDriver.intField(pages, "helpScrollY"));
        GameDriver.press(GameDriver.BACK);
        assertEquals(1, GameDriver.intField(menu, "screenState"));

        // About: the same, on its own pages
        key(Canvas.DOWN, "selectedItem", 5);
        key(Canvas.FIRE, "screenState", 8);
        GameDriver.pressGame(Canvas.RIGHT);
        assertEquals(1, GameDriver.intField(pages, "aboutPage"));
        top = GameDriver.intField(pages, "aboutScrollY");
        GameDriver.pressGame(Canvas.DOWN);
        assertTrue(GameDriver.intField(pages, "aboutScrollY") < top);
        GameDriver.press(GameDriver.BACK);
        assertEquals(1, GameDriver.intField(menu, "screenState"));

        // Quit, first stage: the left soft key goes back
        key(Canvas.DOWN, "selectedItem", 6);
        key(Canvas.FIRE, "screenState", 7);
        // In the first stage CONFIRM only goes back; the second stage ends the MIDlet instead.
        GameDriver.press(GameDriver.CONFIRM);
        assertEquals(1, GameDriver.intField(menu, "screenState"));

        // New game with progress: the sys.haveData question; back keeps it, confirm starts over
        c.currentMap = 1;
        c.currentLevel = 2;
        // Down from 6 wraps back to 0.
        key(Canvas.DOWN, "selectedItem", 0);
        key(Canvas.FIRE, "screenState", 4);
        assertEquals(c.systemInfo.getString("sys.haveData"), pages.message);
        assertEquals(0x303450, GameDriver.pixel(60, 120));
        GameDriver.press(GameDriver.BACK);
        assertEquals(1, GameDriver.intField(menu, "screenState"));
        assertEquals(2, c.currentLevel);
        // Fire reopens the question, and confirm clears the map and level to 0 and starts the
        // transition.
        GameDriver.fire();
        GameDriver.press(GameDriver.CONFIRM);
        assertEquals(0, c.currentMap);
        assertEquals(0, c.currentLevel);
        assertSame(TransitionScene.getInstance(), c.currentScene);
    }
}
