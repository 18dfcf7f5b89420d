import javax.microedition.lcdui.Canvas;

/**
 * Boots gameMIDlet in MicroEmulator's headless host inside this JVM, once, and drives it the way the
 * host does: key presses through GameCanvas, with the game's own 50 ms frame loop doing the work.
 */
public class GameDriver {
    public static final int CONFIRM = -6, BACK = -7;

    public interface Condition {
        boolean holds() throws Exception;
    }

    private static boolean booted;

    public static synchronized GameCanvas boot() throws Exception {
        if (!booted) {
            Thread host = new Thread(new Runnable() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "gameMIDlet"});
                }
            });
            host.setDaemon(true);
            host.start();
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
        return GameCanvas.getInstance().getKeyCode(gameAction);
    }

    /** One press and release, each given a few frames. */
    public static void press(int keyCode) throws InterruptedException {
        GameCanvas canvas = GameCanvas.getInstance();
        canvas.keyPressed(keyCode);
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

    /** Reads a field of a scene that the scene keeps to itself. */
    public static int intField(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }
}
