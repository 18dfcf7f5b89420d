import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Short message log drawn over the battle ("no money", "can't build here", ...). Each message
 * stays for a fixed time; the newest sits on the bottom line and older ones are pushed up until
 * they leave the box.
 */
public class MessageBox {
    private int x;
    private int lines;          // visible lines
    private int y;              // top of the box
    private int width;
    private int maxQueued;      // the oldest message is dropped beyond this count
    private Font font;
    private int lineHeight;
    private int color;
    private int shadowColor;
    private long lifeTime;      // ms a message stays
    private boolean shadow;
    private int spaceY;         // gap between lines
    private Vector texts = new Vector();
    private Vector times = new Vector();

    public MessageBox(int x, int lines, int y, int width, int maxQueued, Font font, int lineHeight,
            int color, int shadowColor, long lifeTime, boolean shadow, int spaceY) {
        this.x = x;
        this.lines = lines;
        this.y = y;
        this.width = width;
        this.maxQueued = maxQueued;
        this.font = font;
        this.lineHeight = lineHeight;
        this.color = color;
        this.shadowColor = shadowColor;
        this.lifeTime = lifeTime;
        this.shadow = shadow;
        this.spaceY = spaceY;
    }

    public void show(String text) {
        // texts and times are parallel: index i in both is the same message.
        texts.addElement(text.toCharArray());
        times.addElement(new Long(System.currentTimeMillis()));
        // Beyond maxQueued the oldest message goes, so a maxQueued of 0 keeps nothing.
        if (texts.size() > maxQueued) {
            texts.removeElementAt(0);
            times.removeElementAt(0);
        }
    }

    /**
     * Drops the messages whose time is up. They are queued in the order shown, so the oldest is
     * always first.
     */
    public void update() {
        long now = System.currentTimeMillis();
        // A lifeTime of 0 clears the whole log on the next update.
        while (times.size() > 0 && now - ((Long) times.elementAt(0)).longValue() >= lifeTime) {
            texts.removeElementAt(0);
            times.removeElementAt(0);
        }
    }

    /**
     * Draws the log at its own place, or with its top-left at (px, py) when atPoint is set.
     */
    public void draw(Graphics g, boolean atPoint, int px, int py) {
        int left = atPoint ? px : x;
        int top = atPoint ? py : y;
        int rowHeight = lineHeight + spaceY;
        // Drawing starts at the bottom edge. For example, 3 lines, lineHeight 12 and spaceY 2 give
        // rows of 14 and a start 42 below top.
        int lineY = top + lines * rowHeight;
        // Walks from the newest message up; a line above the box is left out by the clip test
        // in drawWrappedText. The clip is one pixel wider on each side for the shadow.
        for (int i = texts.size() - 1; i >= 0 && lineY > top; i--) {
            char[] text = (char[]) texts.elementAt(i);
            // A wrapped message moves up by all its rows, so long texts push older ones out
            // sooner.
            lineY -= GfxUtil.countLines(text, font, 0, width) * rowHeight;
            GfxUtil.drawWrappedText(g, text, font, lineHeight, 0, width, left, lineY, spaceY,
                    left - 1, top - 1, width + 2, lines * rowHeight + 2, color, true, shadow, shadowColor);
        }
    }
}
