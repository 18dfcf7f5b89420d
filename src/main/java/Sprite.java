import javax.microedition.lcdui.Graphics;

/**
 * Sprite that lazily creates its frame player.
 */
public class Sprite
{

    // frame player
    private FrameSprite player;
    // sprite path and image, used in mode 2
    private String path;
    private CachedImage image;
    // sprite the player is copied from, used in mode 1
    private FrameSprite source;
    // player mode: 1 - copy of the source, 2 - built from path and image
    private int mode;

    /**
     * Mode 1: the player is a copy of source, built at once only when createNow is true.
     */
    public Sprite(FrameSprite source, boolean createNow)
    {
        this.source = source;
        this.mode = 1;
        if (createNow)
        {
            createPlayer();
        }
    }

    /**
     * Mode 2: the player is built from path and the loaded image.
     */
    public Sprite(String path, String file, boolean createNow)
    {
        this.image = CachedImage.load(file, createNow);
        this.path = path;
        this.mode = 2;
        if (createNow)
        {
            createPlayer();
        }
    }

    public Sprite(String path, CachedImage image, boolean createNow)
    {
        this.image = image;
        this.path = path;
        this.mode = 2;
        if (createNow)
        {
            createPlayer();
        }
    }

    private void createPlayer()
    {
        // Does nothing once a player exists, so every accessor can call it.
        if (this.player == null)
        {
            switch (this.mode)
            {
                // sprite player is a copy of the source
                case 1:
                    this.player = new FrameSprite(this.source);
                    break;
                // sprite player created from image data and path
                case 2:
                    this.player = new FrameSprite(this.path, this.image.getImage());
                    break;
            }
        }
    }

    public FrameSprite getAnimation()
    {
        // Every accessor goes through here, so a deferred player is created on first use.
        createPlayer();
        return this.player;
    }

    public void release()
    {
        if (image != null)
        {
            image = CachedImage.releaseImage(image);
        }
        destroyPlayer();
    }

    private void destroyPlayer()
    {
        if (player != null)
        {
            player.release();
            // The player is nulled, so a second release does not release it again.
            player = null;
        }
    }

    public void draw(Graphics g, int x, int y)
    {
        getAnimation().draw(g, x, y);
    }

    public void update()
    {
        getAnimation().update();
    }

    public void setMirrored(boolean value)
    {
        getAnimation().setMirrored(value);
    }

    public void setFrame(int frame)
    {
        getAnimation().setFrameIndex(frame);
    }

    public void setAction(int animation)
    {
        getAnimation().setAction(animation);
    }
    
    public boolean isActive()
    {
        return getAnimation().isPlaying();
    }

    public void setActive(boolean value)
    {
        getAnimation().setPlaying(value);
    }

    public int getFrame()
    {
        return getAnimation().getFrameIndex();
    }

    public int getAction()
    {
        return getAnimation().getAction();
    }

    public int getFrameCount()
    {
        return getAnimation().getFrameCount();
    }
}
