import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Boots gameMIDlet in MicroEmulator's headless host inside this JVM, once, and drives it the way the
 * host does: key presses through GameCanvas, with the game's own 50 ms frame loop doing the work.
 */
public class GameDriver {
    /**
     * The host's soft key codes: -6 is the left soft key, which answers the sound question with
     * sound on; -7 is used as back.
     */
    public static final int CONFIRM = -6, BACK = -7;

    public interface Condition {
        boolean holds() throws Exception;
    }

    private static boolean booted;

    /**
     * Synchronized with booted, so only one host is ever started per JVM; later calls just return
     * the canvas.
     */
    public static synchronized GameCanvas boot() throws Exception {
        if (!booted) {
            // The host's main runs for the MIDlet's life, so it gets its own thread; as a daemon
            // it cannot keep the JVM alive after the tests.
            Thread host = new Thread(new Runnable() {
                public void run() {
                    // An in-memory record store, so no saved progress carries between JVM runs;
                    // the system class loader, so the tests and the game share the same classes
                    // and their static fields.
                    org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "gameMIDlet"});
                }
            });
            host.setDaemon(true);
            host.start();
            // Set before waiting, so a timeout does not lead a later call to start a second host.
            booted = true;
            waitUntil(20000, new Condition() {
                public boolean holds() {
                    return gameMIDlet.display != null && gameMIDlet.display.getCurrent() instanceof GameCanvas;
                }
            });
        }
        return GameCanvas.getInstance();
    }

    public static int key(int gameAction) {
        // Key codes come from the canvas, so they match whatever the host maps to each game
        // action.
        return GameCanvas.getInstance().getKeyCode(gameAction);
    }

    /** One press and release, each given a few frames. */
    public static void press(int keyCode) throws InterruptedException {
        GameCanvas canvas = GameCanvas.getInstance();
        canvas.keyPressed(keyCode);
        // 150 ms is three 50 ms frames, enough for the loop to see the key down before it is
        // released.
        Thread.sleep(150);
        canvas.keyReleased(keyCode);
        Thread.sleep(150);
    }

    public static void pressGame(int gameAction) throws InterruptedException {
        press(key(gameAction));
    }

    public static void fire() throws InterruptedException {
        pressGame(Canvas.FIRE);
    }

    public static void waitUntil(long ms, Condition c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before the deadline, so one that holds at once never times out,
        // even with a zero wait.
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + ms + " ms");
            }
            Thread.sleep(50);
        }
    }

    public static void waitForScene(long ms, final Scene scene) throws Exception {
        waitUntil(ms, new Condition() {
            public boolean holds() {
                return GameCanvas.getInstance().currentScene == scene;
            }
        });
    }

    /** A field of the object or of its superclasses, which it may keep to itself. */
    public static Object field(Object o, String name) throws Exception {
        // Walks up from the runtime class; only the class without a superclass rethrows, so a
        // missing name fails as NoSuchFieldException.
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

    /** Reads a number field of a scene that the scene keeps to itself. */
    public static int intField(Object o, String name) throws Exception {
        // Any Number field reads as int; a long is truncated.
        return ((Number) field(o, name)).intValue();
    }

    /** Waits until the object's state field has the given value. */
    public static void waitState(long ms, final Object scene, final int state) throws Exception {
        waitUntil(ms, new Condition() {
            public boolean holds() throws Exception {
                return intField(scene, "state") == state;
            }
        });
    }

    public static void pressTimes(int gameAction, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            pressGame(gameAction);
        }
    }

    /** A text of the game's system info. */
    public static String text(String key) {
        return GameCanvas.getInstance().systemInfo.getString(key);
    }

    /** The colour the canvas paints at (x, y) now. */
    public static int pixel(int x, int y) {
        // A 240 by 320 image; paint runs here on the calling thread, apart from the frame loop.
        Image img = Image.createImage(240, 320);
        GameCanvas.getInstance().paint(img.getGraphics());
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off, so results compare with plain 0xRRGGBB values.
        return rgb[0] & 0xFFFFFF;
    }

    /** Boots, then waits for the splash's sound question. */
    public static void toSoundQuestion() throws Exception {
        boot();
        waitUntil(5000, new Condition() {
            public boolean holds() throws Exception {
                // State 1 of the splash is the sound question.
                return intField(SplashScreen.getInstance(), "state") == 1;
            }
        });
    }

    /** Splash with sound off, then past the title into the main menu's list. */
    public static void toMenu() throws Exception {
        toSoundQuestion();
        // BACK answers the sound question with sound off.
        press(BACK);
        waitForScene(15000, MenuScreen.getInstance());
        fire();
    }

    /** The file the scene's player is playing, or null when none plays. */
    public static String music(Scene s) throws Exception {
        // resourceName is private to the player, hence the reflective read.
        return s.sound != null && s.sound.playing ? (String) field(s.sound, "resourceName") : null;
    }

    /** Splash, sound question answered with the left soft key (sound on), main menu list. */
    public static void toMenuWithSound() throws Exception {
        toSoundQuestion();
        press(CONFIRM);
        // the first player takes a moment: the host looks for a MIDI device
        waitUntil(5000, new Condition() {
            public boolean holds() throws Exception {
                return "/sound.mid".equals(music(SplashScreen.getInstance()));
            }
        });
        waitForScene(15000, MenuScreen.getInstance());
        fire();
    }

    /** The messages the host showed, once toMenuWatchingHost has run. */
    static final Vector hostMessages = new Vector();

    /** toMenu, with the host's messages kept in hostMessages. */
    public static void toMenuWatchingHost() throws Exception {
        // Each call adds one more listener; every host message arrives as text.
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                hostMessages.addElement(text);
            }
        });
        toMenu();
    }

    /** toMenuWatchingHost, then Quit's second stage from the main menu's list. */
    public static void toQuitSecondStage() throws Exception {
        toMenuWatchingHost();
        pressGame(Canvas.UP);
        fire();
        press(BACK);
    }

    /** The MIDlet has been destroyed and its frame loop has stopped. */
    public static void assertEnded() throws Exception {
        waitUntil(5000, new Condition() {
            public boolean holds() throws Exception {
                java.lang.reflect.Field f = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
                f.setAccessible(true);
                // destroyed is private to the MIDlet base class; the loop has stopped once the
                // canvas drops its thread.
                return f.getBoolean(gameMIDlet.instance) && GameCanvas.getInstance().thread == null;
            }
        });
        assertTrue(gameMIDlet.exitRequested);
    }

    /** The host was handed the More games link. */
    public static boolean linkRequested() throws Exception {
        // Gives the host time to report the request before the messages are read.
        Thread.sleep(500);
        return hostMessages.toString().indexOf("http://games.example/go/more") >= 0;
    }

    /** From the main menu's list, Continue into the hub with the given progress (level 1 = after the first). */
    public static MapSelectScreen continueToHub(int map, int level, int points) throws Exception {
        GameCanvas c = GameCanvas.getInstance();
        // Progress is written straight into the canvas before Continue, so the hub opens as if
        // saved there.
        c.currentMap = map;
        c.currentLevel = level;
        c.stars = points;
        // DOWN from the first item selects Continue.
        pressGame(Canvas.DOWN);
        fire();
        waitForScene(15000, MapSelectScreen.getInstance());
        return MapSelectScreen.getInstance();
    }

    /** continueToHub, then past the hub's queued messages. */
    public static void toHub(int map, int level, int points) throws Exception {
        continueToHub(map, level, points);
        dismissMessages();
    }

    /** The hub messages seen by dismissMessages, in order. */
    static final Vector shown = new Vector();

    /** Fire through the hub's queued messages until it rests in its menu. */
    public static void dismissMessages() throws Exception {
        MapSelectScreen hub = MapSelectScreen.getInstance();
        long end = System.currentTimeMillis() + 30000;
        int quiet = 0;
        // Done only after ten polls in a row, about half a second, see state 0, since the next
        // message can appear a few frames after the last fire.
        while (quiet < 10) {
            assertTrue("hub never settled", System.currentTimeMillis() < end);
            int state = intField(hub, "state");
            quiet = state == 0 ? quiet + 1 : 0;
            if (state == 5) {
                // State 5 shows a message; its text is recorded before fire dismisses it.
                shown.addElement(field(hub, "messageText"));
                fire();
            }
            Thread.sleep(50);
        }
    }

    /**
     * Main menu, Continue with the given progress (map, level and the tower unlock bits it would
     * have left), the hub's campaign entry, the story, fire.
     */
    public static void enterCampaign(int map, int level, long towers) throws Exception {
        toMenu();
        campaignFromMenu(map, level, towers);
    }

    /** enterCampaign from the main menu's list, its first item selected. */
    public static void campaignFromMenu(int map, int level, long towers) throws Exception {
        // Set before the hub opens, so the battle's build panel offers these towers.
        GameCanvas.getInstance().unlockedTowers.setBits(towers);
        toHub(map, level, 0);
        pressGame(Canvas.UP);
        fire();
        // State 2 of the loading scene is the story text, which waits for fire.
        waitState(10000, TransitionScene.getInstance(), 2);
        fire();
        BattleScreen battle = BattleScreen.getInstance();
        waitState(10000, battle, 1);
        assertTrue(battle.campaignMode);
        assertEquals(map, battle.mapIndex);
        assertEquals(level, battle.levelIndex);
    }

    /** Moves the battle's cursor to the cell. */
    public static void moveTo(int col, int row) throws Exception {
        BattleScreen battle = BattleScreen.getInstance();
        // One press per step, rereading the cursor each time, so the loop works from any start
        // cell.
        while (intField(battle, "cursorCol") != col) {
            pressGame(intField(battle, "cursorCol") < col ? Canvas.RIGHT : Canvas.LEFT);
        }
        while (intField(battle, "cursorRow") != row) {
            pressGame(intField(battle, "cursorRow") < row ? Canvas.DOWN : Canvas.UP);
        }
    }

    /** Builds the build panel's n-th tower on the cell and returns it. */
    public static Building build(int col, int row, int n) throws Exception {
        BattleScreen battle = BattleScreen.getInstance();
        moveTo(col, row);
        fire();
        assertEquals(2, battle.state);
        pressTimes(Canvas.DOWN, n);
        fire();
        assertEquals(1, battle.state);
        // A new building is appended, so the last one is the tower just built.
        return (Building) battle.buildingList.get(battle.buildingList.size() - 1);
    }

    /** The newest line of the battle's message log. */
    public static String lastMessage(BattleScreen b) throws Exception {
        Vector texts = (Vector) field(b.messageBox, "texts");
        // Each log line is kept as a char array.
        return texts.isEmpty() ? null : new String((char[]) texts.lastElement());
    }
}
