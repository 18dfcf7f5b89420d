import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Singleton that loads the lines of a talk from resources and draws them
 * as a scrolling dialog text, optionally with the speaker's portrait.
 */
public class Dialog
{
    // index of current line in dialog
    public int index;
    // index of the last line in dialog
    public int maxIndex;
    // line string to draw on screen
    public String text;
    // id of the loaded talk
    public byte talkId;
    
    // fields used to store text data
    private static Dialog instance;

    private byte talkCount;
    private String[] lines;
    private byte[] speakerIds;
    private String[][] speakers;
    private byte[] lineFlags;
    private byte currentFlag;

    private CachedImage[] portraits;
    private String talkKey;
    
    private byte speakerIndex;
    private byte speakerCount;

    private int width;
    private int height;
    private int charWidth;
    private int charsPerLine;
    private int lineHeight;
    private int lineCount;
    
    private boolean finished;
    private boolean showPortrait;
    private boolean pendingAdvance;
    
    private int blinkTimer;
    
    private int scrollTarget;
    private int scrollOffset;
    
    /**
     * Lazy singleton with no synchronization. loadTalk looks up resources through this instance,
     * so it must exist before show is called.
     */
    public static Dialog getInstance()
    {
        if (instance==null)
        {
            instance = new Dialog();
        }
        return instance;
    }

    /**
     * Set text drawing parameters: width, height, character width, line height, 
     * and whether to show the portrait of the speaker, then load the talk.
     * If reload equals <code>true</code>, start the dialog from its first line.
     * @param textId
     * @param charWidth
     * @param lineHeight
     * @param regionWidth
     * @param regionHeight
     * @param showPortrait
     * @param reload
     */
    public void show(byte textId, int charWidth, int lineHeight, int regionWidth, int regionHeight, boolean showPortrait, boolean reload)
    {
        this.talkId = textId;
        this.width = regionWidth;
        this.height = regionHeight;
        this.charWidth = charWidth;
        this.lineHeight = lineHeight;
        this.showPortrait = showPortrait;
        
        this.finished = false;
        
        // The key is "talk." plus the id as a decimal number. For example, id 3 gives "talk.3".
        this.talkKey = "talk." + textId;
        
        this.loadTalk(textId);
        
        if (reload)
        {
            begin();
        }
    }

    public boolean isFinished()
    {
        return finished;
    }

    /**
     * Load the talk with the given id. First, the speaker info is read from /talk.info, 
     * then the lines of the talk are put into memory.
     * @param textId
     */
    private void loadTalk(byte textId)
    {
        String talkPath;
        // The talk resource path comes from the id. For example, id 3 gives "/t3.talk", and a
        // negative byte gives "/t-3.talk".
        talkPath = "/t" + textId + ".talk";

        // load dialog main info: speakers info and talk count
        try
        {
            // /talk.info holds a byte with the speaker count. Each speaker then has a byte with
            // its string count, followed by that many UTF strings.
            InputStream input = instance.getClass().getResourceAsStream("/talk.info");
            DataInputStream dataInput = new DataInputStream(input);
            
            // speakers in talk
            byte speakersCount = dataInput.readByte();
            speakers = new String[speakersCount][];
            for (int i = 0; i < speakersCount; i++)
            {
                // A speaker's first string is the name that showLine prefixes to the text, and its
                // third string is the portrait image name.
                speakers[i] = new String[dataInput.readByte()];
                for (int j = 0; j < speakers[i].length; j++)
                {
                    speakers[i][j] = dataInput.readUTF();
                }
            }
            // talk count
            this.talkCount = dataInput.readByte();

            // close streams
            dataInput.close();
            input.close();
        }
        catch (Exception ex)
        {
            // A read failure is only printed. Any speakers already filled stay in the array, and
            // the rest stay null.
            ex.printStackTrace();
        }
        
        // load dialog data
        try
        {
            InputStream input = instance.getClass().getResourceAsStream(talkPath);
            DataInputStream dataInput = new DataInputStream(input);
            
            // The .talk file holds a signed byte with the line count, so it holds at most 127
            // lines. Each line is a speaker index byte, a UTF text and a flag byte.
            byte speechCount = dataInput.readByte();
            speakerIds = new byte[speechCount];
            lines = new String[speechCount];
            lineFlags = new byte[speechCount];
            for (int i = 0; i < speechCount; i++)
            {
                speakerIds[i] = dataInput.readByte();
                lines[i] = dataInput.readUTF();
                lineFlags[i] = dataInput.readByte();
            }
            
            // close streams
            dataInput.close();
            input.close();
        }
        catch (Exception ex)
        {
            // If this read fails, the arrays keep whatever was read before the failure.
            ex.printStackTrace();
        }

    }

    /**
     * Start dialog, show the first text line
     */
    public void begin()
    {
        // This needs width and charWidth from show, and a zero charWidth throws
        // ArithmeticException. For example, width 176 with charWidth 11 gives 16 characters per
        // line.
        charsPerLine = width / charWidth;
        maxIndex = lines.length - 1;
        index = 0;
        speakerCount = (byte) speakers.length;
        // A fresh array per begin means each speaker's portrait is loaded once per dialog run and
        // then reused.
        portraits = new CachedImage[speakerCount];
        clearLine();
        showLine();
    }

    private void clearLine()
    {
        text = null;
        lineCount = 0;
        currentFlag = 0;
    }

    private void showLine()
    {
        // index must be within lines, and each speaker id must be a valid index into speakers.
        text = lines[index];
        speakerIndex = speakerIds[index];
        String speakerName = speakers[speakerIndex][0];
        // set text flag
        currentFlag = lineFlags[index];
        // load portrait, if allowed
        if (showPortrait && portraits[speakerIndex]==null)
        {
            try
            {
                if (speakers[speakerIndex].length>2)
                {
                    portraits[speakerIndex] = CachedImage.load(speakers[speakerIndex][2], true);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        // The speaker name is joined to the text with a full-width colon (U+FF1A). For example,
        // name "Ann" and text "Hi" give "Ann：Hi", which is 6 characters long.
        text = speakerName + "\uff1a" + text;
        // lineCount is the character count divided by charsPerLine, rounded up. For example, 20
        // characters at 16 per line give 2 lines, and 32 characters also give 2.
        if (text.length() % charsPerLine == 0)
        {
            lineCount = text.length() / charsPerLine;
        }
        else
        {
            lineCount = (text.length() / charsPerLine) + 1;
        }
        // Both scroll values are reset so every new line starts unscrolled.
        scrollTarget = 0;
        scrollOffset = 0;
    }

    /**
     * Draw dialog text line
     * @param g
     * @param x
     * @param y
     * @param font
     * @param color
     * @param shadow
     * @param shadowColor
     */
    public void draw(Graphics g, int x, int y, Font font, int color, boolean shadow, int shadowColor)
    {
        if (text != null)
        {
            // The text is shifted up by scrollOffset, so the scroll animation in update moves the
            // text one lineHeight per key press.
            GfxUtil.drawWrappedText(g, text.toCharArray(), font, lineHeight, 0, charsPerLine * charWidth, x, y - scrollOffset, 0, x, y, width, height, color, true, shadow, shadowColor);
        }
    }

    /**
     * Draw portrait image (if available) at specified coordinates.
     * @param g
     * @param x
     * @param y
     */
    public void drawPortrait(Graphics g, int x, int y)
    {
        // portraits is null before begin and after release(true).
        if (showPortrait && portraits!=null && portraits[speakerIndex]!=null)
        {
            portraits[speakerIndex].draw(g, x, y, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * Update text view: scroll towards the target offset, count the idle timer.
     */
    public void update()
    {
        // scroll, if neccessary
        if (scrollOffset < scrollTarget)
        {
            // Each frame the remaining distance is halved, with at least 1 pixel per step. For
            // example, from 0 toward 16 the offsets are 8, 12, 14, 15, 16.
            int scrollDelta = (scrollTarget-scrollOffset) / 2;
            if (scrollDelta<1)
            {
                scrollDelta = 1;
            }
            scrollOffset += scrollDelta;
        }
        else if (scrollOffset > scrollTarget)
        {
            int scrollDelta = (scrollOffset-scrollTarget) / 2;
            if (scrollDelta<1)
            {
                scrollDelta = 1;
            }
            scrollOffset -= scrollDelta;
        }
        else
        {
            // idle counter
            blinkTimer--;
            // The idle counter runs only while the scroll is at rest, counting 5 down to 0 and
            // then wrapping.
            if (blinkTimer<0)
            {
                blinkTimer = 5;
            }
        }
    }

    /**
     * Update user input, jump to the next text
     * @param input
     * @param key
     * @param otherKey
     */
    public void handleInput(KeyState input, int key, int otherKey)
    {
        if ((input.isPressed(key)) || (input.isPressed(otherKey)))   // either key advances the text
        {
            // Each press scrolls one text row and uses up one of the rows counted in showLine.
            // When none remain, the dialog moves to the next line.
            scrollTarget += lineHeight;   // scroll down
            lineCount--;
            
            if (lineCount<=0)
            {
                if (index < maxIndex)   // if not finished
                {
                    index++;
                    pendingAdvance = true;  // advance to the next portion
                }
                else
                {
                    // The dialog is only flagged as finished; further presses keep scrolling the
                    // last line.
                    finished = true;
                }
            }
            // pendingAdvance is set and cleared within the same call, so it never carries over
            // between presses.
            if (pendingAdvance)
            {
                clearLine();
                showLine();
                pendingAdvance = false;
            }
        }
        
    }

    /**
     * Release used images and strings to free memory.
     */
    public void release(boolean removeImage)
    {
        if (removeImage && portraits!=null)
        {
            for (int i=0; i<portraits.length; i++)
            {
                if (portraits[i]!=null)
                {
                    portraits[i] = CachedImage.releaseImage(portraits[i]);
                }
            }
            portraits = null;
        }
        
        // This drops the loaded talk, so show must run again before begin or any more input.
        text = null;
        speakers = null;
        lines = null;
    }

}
