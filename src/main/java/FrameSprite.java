import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame player for a .sprite file: a table of rectangles cut from one image and a list of
 * actions, each a sequence of frame indices with its own delay in ms and loop flag.
 * The .sprite file is big-endian: u16 frameCount, then per frame s16 x, y, w, h, offX, offY
 * (offX/offY place the rectangle's top-left relative to the point passed to draw); then u16
 * actionCount, and per action u16 delayMs, u8 loop, u16 length, length x u16 frame index.
 */
public class FrameSprite {

    /**
     * Parsed definitions keyed by the normalized path, shared by every player of the same file:
     * {short[][] frames, int[][] sequences, int[] delays, boolean[] loops}.
     */
    private static Hashtable cache = new Hashtable();
    private Image image;
    // per frame: x, y, w, h, offX, offY
    private short[][] frames;
    // per action: the frame indices it plays
    private int[][] sequences;
    // per action: the default delay in ms and loop flag
    private int[] delays;
    private boolean[] loops;
    private int action;
    private int frameIndex;
    // delay and loop flag of the running action, overridable until the next action change
    private int delay;
    private boolean looping;
    // one flag: when false nothing is drawn and nothing advances
    private boolean playing = true;
    private boolean mirrored;
    private long lastStep;

    /**
     * A copy sharing src's definition and image, playing on its own from src's state.
     */
    public FrameSprite(FrameSprite src) {
        // The arrays and image are shared, not copied. release() on either player only drops its
        // own references.
        image = src.image;
        frames = src.frames;
        sequences = src.sequences;
        delays = src.delays;
        loops = src.loops;
        action = src.action;
        frameIndex = src.frameIndex;
        delay = src.delay;
        looping = src.looping;
        playing = src.playing;
        mirrored = src.mirrored;
        // The copy waits a full delay before its first step.
        lastStep = System.currentTimeMillis();
    }

    /**
     * Loads the definition of spritePath (from the cache when already parsed) and enters action 0.
     */
    public FrameSprite(String spritePath, Image image) {
        this.image = image;
        // A leading slash makes the resource name absolute for getResourceAsStream and gives both
        // spellings one cache key.
        if (!spritePath.startsWith("/")) spritePath = "/" + spritePath;
        Object[] def = (Object[]) cache.get(spritePath);
        if (def == null) {
            try {
                InputStream input = getClass().getResourceAsStream(spritePath);
                DataInputStream dataInput = new DataInputStream(input);
                // Each frame is six signed shorts, while counts and frame indices are unsigned.
                short[][] frameTable = new short[dataInput.readUnsignedShort()][6];
                for (int i = 0; i < frameTable.length; i++) {
                    for (int j = 0; j < 6; j++) {
                        frameTable[i][j] = dataInput.readShort();
                    }
                }
                int actionCount = dataInput.readUnsignedShort();
                int[][] sequenceTable = new int[actionCount][];
                int[] delayTable = new int[actionCount];
                boolean[] loopTable = new boolean[actionCount];
                for (int i = 0; i < actionCount; i++) {
                    delayTable[i] = dataInput.readUnsignedShort();
                    loopTable[i] = dataInput.readUnsignedByte() != 0;
                    sequenceTable[i] = new int[dataInput.readUnsignedShort()];
                    for (int j = 0; j < sequenceTable[i].length; j++) {
                        sequenceTable[i][j] = dataInput.readUnsignedShort();
                    }
                }
                dataInput.close();
                input.close();
                def = new Object[] {frameTable, sequenceTable, delayTable, loopTable};
                // Only a fully read definition enters the cache.
                cache.put(spritePath, def);
            } catch (Exception e) {
                System.out.println("sprite load error: " + spritePath);
                e.printStackTrace();
            }
        }
        frames = (short[][]) def[0];
        sequences = (int[][]) def[1];
        delays = (int[]) def[2];
        loops = (boolean[]) def[3];
        // -1 so that setAction(0) is not skipped as the running action
        action = -1;
        setAction(0);
    }

    /**
     * As above, loading the image from imagePath itself.
     */
    public FrameSprite(String spritePath, String imagePath) {
        // The image is loaded after the definition. If createImage fails, image stays null.
        this(spritePath, (Image) null);
        try {
            image = Image.createImage(imagePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the current frame with its offset from (x, y); nothing while not playing. The clip is
     * left to the caller.
     */
    public void draw(Graphics g, int x, int y) {
        if (!playing) return;
        short[] f = frames[sequences[action][frameIndex]];
        if (mirrored) {
            // When mirrored, the offset is flipped around x: offX 4, width 20 and x 100 put the
            // left edge at 76 instead of 104.
            g.drawRegion(image, f[0], f[1], f[2], f[3], javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
                    x - f[4] - f[2], y + f[5], Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRegion(image, f[0], f[1], f[2], f[3], javax.microedition.lcdui.game.Sprite.TRANS_NONE,
                    x + f[4], y + f[5], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Steps at most one frame per call, once delay ms have passed; a delay of 0 steps every call.
     */
    public void update() {
        long now = System.currentTimeMillis();
        // However late a call comes, it steps one frame. Missed frames are not caught up, since
        // lastStep becomes now.
        if (playing && now - lastStep >= delay) {
            nextFrame();
            lastStep = now;
        }
    }

    /**
     * One step; at the last frame it wraps to 0 when looping and stays otherwise.
     */
    public void nextFrame() {
        // A non-looping action holds its last frame until setAction or setFrameIndex moves it.
        if (frameIndex < sequences[action].length - 1) {
            frameIndex++;
        } else if (looping) {
            frameIndex = 0;
        }
    }

    /**
     * Starts action a from its first frame with its own delay and loop flag; does nothing when a
     * is already the running action.
     */
    public void setAction(int a) {
        // To replay the running action from the start, use setFrameIndex(0) instead.
        if (a == action) return;
        action = a;
        frameIndex = 0;
        delay = delays[a];
        looping = loops[a];
        lastStep = System.currentTimeMillis();
    }

    public int getAction() {
        return action;
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    public void setFrameIndex(int index) {
        // There is no range check, so index must be below getFrameCount().
        frameIndex = index;
        lastStep = System.currentTimeMillis();
    }

    public int getFrameCount() {
        return sequences[action].length;
    }

    public void setPlaying(boolean value) {
        playing = value;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setLooping(boolean value) {
        looping = value;
    }

    public void setFrameDelay(int ms) {
        delay = ms;
    }

    public void setMirrored(boolean value) {
        mirrored = value;
    }

    /**
     * Drops the image and definition references and stops; the owner nulls it afterwards.
     */
    public void release() {
        // Only this player's references go. Other players of the same file keep the cached
        // definition.
        image = null;
        frames = null;
        sequences = null;
        delays = null;
        loops = null;
        playing = false;
    }

    /**
     * Empties the cache of parsed definitions.
     */
    public static void clearCache() {
        // Existing players keep their arrays, and the next load of each path parses its file
        // again.
        cache.clear();
    }
}
