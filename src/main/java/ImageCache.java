/*
 * Keeps one shared cache, created on first request, with one image slot per entry of imagePaths
 * and a lazily made 72x72 blank image. loadImage wraps Image.createImage and returns null on any
 * exception instead of throwing. unloadImage empties the slot whose path matches the given one.
 */
import javax.microedition.lcdui.Image;

// 'static' graphic caching lib
public final class ImageCache {
    private Image[] images;
    private Image blankImage;
    public String[] imagePaths = {
            "/gfx/blocks.png",
            "/gfx/chars.png",
            "/gfx/complete.png", "/gfx/completegrom.png", "/gfx/completewal.png", "/gfx/drop.png",
            "/gfx/failedbg.png", "/gfx/failgromrun.png", "/gfx/failgromsat.png", "/gfx/failwallyface.png", "/gfx/failwallyslide.png",
            "/gfx/gromeyesleft.png", "/gfx/gromeyesright.png", "/gfx/gromithead.png", "/gfx/hud.png", "/gfx/icon.png", "/gfx/lock.png", "/gfx/logos.png",
            "/gfx/pointer.png", "/gfx/splash.png", "/gfx/success.png", "/gfx/thumbdown.png", "/gfx/thumbup.png", "/gfx/title.png", "/gfx/wallace.png",
            "/gfx/winbg.png", "/gfx/wingromthumb.png", "/gfx/winwallyslide.png", "/gfx/winwandgsalute.png", "/gfx/winwandgvan.png"
    };


    // singleton
    public static ImageCache instance;
    public static ImageCache getInstance() {
        if (instance == null)
            instance = new ImageCache();
        return instance;
    }


    private ImageCache() {
        // Slots line up with imagePaths by index and start out null.
        images = new Image[imagePaths.length];
    }


    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }


    public final Image getBlankImage() {
        // Made once and reused, so every caller gets the same mutable image.
        if (blankImage == null) blankImage = Image.createImage(72, 72);
        return blankImage;
    }


    public final void unloadImage(String path) {
        try {
            // The argument is lowercased before comparing, so "/GFX/Drop.png" still matches
            // "/gfx/drop.png".
            for (int i=0; i<imagePaths.length; i++)
                if (imagePaths[i].compareTo(path.toLowerCase()) == 0)
                    if (images[i] != null) images[i] = null;
        } catch (Exception e) {
            // Any exception here, such as from a null path, becomes an Error carrying that path.
            throw new Error("Unable to load graphics (" + path + ")");
        }
    }

}
