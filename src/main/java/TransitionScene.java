/*
 * Loading scene that fades in behind a growing black checker. While waiting it shows either a
 * black screen or a background with scrolling story text above a row of ten spinner slots, then
 * fades out as the checker shrinks. load reads whether to show text and which map and level it
 * belongs to, and loads the images; unload releases them and clears the text settings. The text
 * scrolls up by itself one pixel per scrollDelay milliseconds, and keys 3 and 4 scroll it by hand
 * until a key is released.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Transition loading screen with a spinner and an optional scrolling text
 */
public class TransitionScene extends LoadingScreen
{
    private static TransitionScene instance;

    private TransitionScene() {}

    public static TransitionScene getInstance()
    {
        if (instance==null)
        {
            instance = new TransitionScene();
        }
        return instance;
    }
    
    private int mapIndex;
    private int levelIndex;
    // determine, whether we must show a text to player while loading?
    private boolean hasText;

    private CachedImage background;
    private CachedImage loadingButton;
    private CachedImage doneButton;
    private String text;
    private int textY;
    private int lineCount;
    private boolean scrollingUp;
    private boolean scrollingDown;
    // determine if we want to scroll automatically
    private boolean autoScroll;
    // delay between two automatic scroll steps
    private long scrollDelay = 200;
    // timestamp of the last scroll action
    private long lastScrollTime;
    private int spinnerIndex;
    private byte stripeSize;
    private long fadeInStart;
    private long fadeOutStart;

    public void load(Vector args)
    {
        // The arguments must be a Vector of exactly three elements: a Boolean text flag, then
        // Integer map and level indices, which are read only when the flag is true. Any other size
        // keeps the previous settings.
        if (args != null && args.size() == 3)
        {
            this.hasText = ((Boolean) args.elementAt(0)).booleanValue();
            if (this.hasText)
            {
                this.mapIndex = ((Integer) args.elementAt(1)).intValue();
                this.levelIndex = ((Integer) args.elementAt(2)).intValue();
            }
        }
        this.fadeInStart = 0L;
        this.fadeOutStart = 0L;
        this.stripeSize = 0;
        this.spinnerIndex = 0;
        
        // The buttons are loaded only when not already held, so repeated load calls reuse them.
        if (this.loadingButton == null)
        {
            this.loadingButton = CachedImage.load("buttonLoading.png", false);
        }
        if (this.doneButton == null)
        {
            this.doneButton = CachedImage.load("buttonLoadingDone.png", false);
        }
        if (this.hasText)
        {
            this.textY = GameConfig.rowHeight;
            // For example, mapIndex 2 and levelIndex 5 give the key "e2.l5.txt".
            this.text = GameCanvas.getInstance().systemInfo.getString(new StringBuffer().append("e").append(this.mapIndex).append(".l").append(this.levelIndex).append(".txt").toString());
            if (this.text != null)
            {
                // lineCount bounds how far the text may scroll up; it keeps its old value when no
                // text is found.
                this.lineCount = GfxUtil.countLines(this.text.toCharArray(), GameCanvas.getInstance().font, 0, GameConfig.screenWidth - GameConfig.padding * 2);
            }
            this.autoScroll = true;
            // This is paired with super.resume() in unload.
            super.pause();
        }
        loadBackground();
    }

    private void loadBackground()
    {
        if (this.background == null)
        {
            this.background = CachedImage.load("bgLoading.png", false);
        }
    }

    public void finishLoad()
    {
        // Hands control to the scene held in next.
        GameCanvas.getInstance().currentScene = this.next;
    }

    public void paintLoading(Graphics g)
    {
        drawChecker(g);
    }

    public void paintWaiting(Graphics g)
    {
        drawInfo(g);
        // The spinner image holds two frames side by side, so each slot is half its width. The ten
        // slots and nine 9-pixel gaps are centred: a 12-pixel frame gives 120 + 81 = 201 pixels,
        // starting at screenWidth / 2 - 100.
        int spinnerW = this.loadingButton.getImage().getWidth() / 2;
        int spinnerH = this.loadingButton.getImage().getHeight();
        int spinnerRegionW = spinnerW * 10 + 9 * 9;
        int spinnerX = GameConfig.screenWidth / 2 - spinnerRegionW / 2;
        for (int i = 0; i < 10; i++)
        {
            g.setClip(spinnerX + (spinnerW + 9) * i, GameConfig.screenHeight - 34, spinnerW, spinnerH);
            int offsetX = 0;
            // The active slot shifts the image left by one frame so the clip shows its second
            // half.
            if (this.spinnerIndex == i)
            {
                offsetX = -spinnerW;
            }
            try
            {
                this.loadingButton.draw(g, spinnerX + (spinnerW + 9) * i + offsetX, GameConfig.screenHeight - 34, 0);
            }
            catch (Exception e)
            {
                System.out.println("loading paint error");
            }
        }
    }

    public void paintDone(Graphics g)
    {
        drawInfo(g);

        // The clip is reset to the full screen because drawInfo's text drawing may leave a
        // narrower one.
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        this.doneButton.draw(g, GameConfig.screenWidth / 2, GameConfig.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
    }

    private void drawInfo(Graphics g)
    {
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        // With text, the background is drawn and the text is clipped to the padded column from
        // rowHeight down maxHeight pixels. Without text, only the black fill remains.
        if (this.hasText)
        {
            this.background.draw(g, 0, 0, 0);
            if (this.text != null)
            {
                GfxUtil.drawWrappedText(g, this.text.toCharArray(), GameCanvas.getInstance().font, GameConfig.fontHeight, 0, GameConfig.screenWidth -
                    (GameConfig.padding << 1), GameConfig.padding, this.textY, 0, GameConfig.padding, GameConfig.rowHeight, GameConfig.screenWidth -
                    (GameConfig.padding << 1), GameConfig.maxHeight, 0, true, false, 0);
            }
        }
        else
        {
            g.setColor(0);
            g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        }
    }

    public void paintFinished(Graphics g)
    {
        drawChecker(g);
    }

    private void drawChecker(Graphics g)
    {
        int x;
        int y;
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.setColor(0);
        for (x = 0; x < GameConfig.screenWidth; x += 32)
        {
            for (y = 0; y < GameConfig.screenHeight; y += 32)
            {
                // Cells alternate the corner their square grows from, top-left for odd cells and
                // bottom-right for even ones. At stripeSize 32 every 32-pixel cell is fully black.
                if ((x / 32 + y / 32) % 2 == 1)
                {
                    g.fillRect(x, y, this.stripeSize, this.stripeSize);
                }
                else
                {
                    g.fillRect(x + (32 - this.stripeSize), y + (32 - this.stripeSize), this.stripeSize, this.stripeSize);
                }
            }
        }
    }

    public boolean isReadyToLoad()
    {
        // The first call starts the fade clock. Over 800 ms stripeSize grows from 0 to 32; for
        // example, 400 ms gives 400 * 32 / 800 = 16.
        if (this.fadeInStart == 0)
        {
            this.fadeInStart = System.currentTimeMillis();
        }
        long elapsedTime = System.currentTimeMillis() - this.fadeInStart;
        if (elapsedTime >= 800)
        {
            return true;
        }
        this.stripeSize = (byte) (elapsedTime * 32 / 800);
        return false;
    }

    public void loadData()
    {
        // Each call moves the active spinner slot one place, wrapping from 9 back to 0.
        this.spinnerIndex++;
        if (this.spinnerIndex > 9)
        {
            this.spinnerIndex = 0;
        }
        updateScroll();
    }

    private void updateScroll()
    {
        // autoscroll
        if (this.autoScroll)
        {
            // The limit puts the last line at rowHeight. With rowHeight 40, six lines and
            // fontHeight 12, the text stops at 40 - 5 * 12 = -20.
            if (this.textY > GameConfig.rowHeight - (this.lineCount - 1) * GameConfig.fontHeight)
            {
                if (System.currentTimeMillis() - this.lastScrollTime >= this.scrollDelay)
                {
                    this.textY -= 1;
                    this.lastScrollTime = System.currentTimeMillis();
                }
            }
        }
        // manual scroll down
        if (this.scrollingDown)
        {
            // A manual scroll down moves 4 pixels per call and stops 4 pixels below rowHeight.
            if (this.textY <= GameConfig.rowHeight + 4)
            {
                this.textY += 4;
                if (this.textY > GameConfig.rowHeight + 4)
                {
                    this.textY = GameConfig.rowHeight + 4;
                }
            }
        }
        // manual scroll up
        if (this.scrollingUp)
        {
            if (this.textY > GameConfig.rowHeight - (this.lineCount - 1) * GameConfig.fontHeight)
            {
                // A manual scroll up moves 4 pixels per call and is clamped to the same limit as
                // auto scroll.
                this.textY -= 4;
                if (this.textY < GameConfig.rowHeight - (this.lineCount - 1) * GameConfig.fontHeight)
                {
                    this.textY = GameConfig.rowHeight - (this.lineCount - 1) * GameConfig.fontHeight;
                }
            }
        }
    }

    public boolean isLoaded()
    {
        // Scrolling is stepped here as well as in loadData.
        updateScroll();
        // This never reports loaded by itself. Leaving goes through key 2 in pressEvent while
        // state is 2.
        return false;
    }

    public boolean isFinished()
    {
        if (this.fadeOutStart == 0)
        {
            this.fadeOutStart = System.currentTimeMillis();
        }
        long elapsedTime = System.currentTimeMillis() - this.fadeOutStart;
        if (elapsedTime >= 800)
        {
            return true;
        }
        // The reverse of the fade in: stripeSize shrinks from 32 to 0 over 800 ms. For example,
        // 200 ms gives 600 * 32 / 800 = 24.
        this.stripeSize = (byte) ((800L - elapsedTime) * 32 / 800);
        return false;
    }

    public void unload()
    {
        this.loadingButton = CachedImage.releaseImage(this.loadingButton);
        if (this.background != null)
        {
            this.background = CachedImage.releaseImage(this.background);
        }
        if (this.doneButton != null)
        {
            this.doneButton = CachedImage.releaseImage(this.doneButton);
        }
        // These fields are reset so the next load without text starts clean.
        this.hasText = false;
        this.mapIndex = 0;
        this.levelIndex = 0;
        super.resume();
    }

    public void pressEvent(KeyState input)
    {
        if (this.hasText)
        {
            // Holding a scroll key turns auto scroll off until releaseEvent turns it back on.
            if (input.isPressed(3))
            {
                this.scrollingDown = true;
                this.autoScroll = false;
            }
            else if (input.isPressed(4))
            {
                this.scrollingUp = true;
                this.autoScroll = false;
            }
            else if (input.isPressed(2))
            {
                if (this.state == 2)
                {
                    loadAndFinish();
                    next.start();
                }
            }
        }
    }

    public void releaseEvent(KeyState input)
    {
        // Any non-empty release stops both manual directions and resumes auto scroll.
        if (!input.isEmpty())
        {
            this.scrollingDown = false;
            this.scrollingUp = false;
            this.autoScroll = true;
        }

    }

    public void start()
    {
    }
}
