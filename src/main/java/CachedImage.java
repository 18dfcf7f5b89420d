import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A utility class for lazy-loading, caching, and drawing images.
 */
public class CachedImage {

    /**
     * Shared across all instances and keyed by the normalized path, so every caller asking for the
     * same file gets the same object. Recreated lazily if it is ever nulled.
     */
    public static Hashtable cache = new Hashtable();
    private Image image;
    private String path;
    private boolean useImageLoader;
    /**
     * Global switch read by every draw call here and by TileMap; when true, drawing goes through
     * drawRegion so the transform argument takes effect.
     */
    public static boolean useDrawRegion;

    /**
     * Loads an image by path. Uses cache, creates if not exists.
     */
    public static CachedImage load(String path, boolean loadNow) {
        if (cache == null) cache = new Hashtable();
        // Normalizes keys so "a.png" and "/a.png" share one cache entry and resolve from the
        // resource root.
        if (!path.startsWith("/")) path = "/" + path;
        CachedImage img = (CachedImage) cache.get(path);
        if (img == null) {
            // The entry is stored even when loading failed, so a failed path is not retried here;
            // ensureLoaded retries on the next draw instead.
            cache.put(path, create(path, loadNow));
            img = (CachedImage) cache.get(path);
        }
        return img;
    }

    public static void setUseDrawRegion(boolean value) {
        useDrawRegion = value;
    }

    /**
     * Drops the whole table; load and loadCustom recreate it on the next call.
     */
    public static void clear() {
        cache = null;
    }

    /**
     * Drops only the pixel data and keeps the cached object, so the next draw reloads it from the
     * same path. Returns its argument so callers can write x = releaseImage(x). A null argument is
     * returned unchanged.
     */
    public static CachedImage releaseImage(CachedImage img) {
        if (img != null) img.image = null;
        return img;
    }

    private static CachedImage create(String path, boolean loadNow) {
        CachedImage img = new CachedImage();
        try {
            img.path = path;
            // A false value makes ensureLoaded reload through Image.createImage. When loadNow is
            // false, nothing is loaded now and the first draw loads it.
            img.useImageLoader = false;
            if (loadNow) {
                // Collects garbage first when under 50000 bytes are free, to improve the odds that
                // the decode allocation succeeds.
                if (Runtime.getRuntime().freeMemory() <= 50000L) System.gc();
                img.image = Image.createImage(path);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return img;
    }

    public static CachedImage loadCustom(String path, boolean loadNow) {
        if (cache == null) cache = new Hashtable();
        if (!path.startsWith("/")) path = "/" + path;
        CachedImage img = (CachedImage) cache.get(path);
        if (img == null) {
            cache.put(path, createCustom(path, loadNow));
            img = (CachedImage) cache.get(path);
        }
        return img;
    }

    private static CachedImage createCustom(String path, boolean loadNow) {
        CachedImage img = new CachedImage();
        try {
            img.path = path;
            // A true value makes later reloads go through ImageLoader rather than
            // Image.createImage.
            img.useImageLoader = true;
            if (loadNow) {
                if (Runtime.getRuntime().freeMemory() <= 50000L) System.gc();
                img.image = ImageLoader.loadImage(path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return img;
    }

    public void drawClipped(Graphics g, int x, int y, int anchor, int transform, int regionX, int regionY, int regionW, int regionH) {
        // The clip stays set after returning, so later drawing with this Graphics is limited to
        // the region until the caller resets it.
        g.setClip(regionX, regionY, regionW, regionH);
        draw(g, x, y, anchor, transform);
    }

    private void ensureLoaded() {
        if (image == null) {
            if (useImageLoader) {
                image = ImageLoader.loadImage(path);
            } else {
                try {
                    image = Image.createImage(path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void draw(Graphics g, int x, int y, int anchor, int transform) {
        ensureLoaded();
        if (useDrawRegion) {
            // The transform is applied only in drawRegion mode; otherwise the image is drawn
            // untransformed and the transform argument is ignored.
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
        } else {
            g.drawImage(image, x, y, anchor);
        }
    }

    public void draw(Graphics g, int x, int y, int anchor) {
        ensureLoaded();
        draw(g, x, y, anchor, 0);
    }

    public Image getImage() {
        ensureLoaded();
        return image;
    }
}
