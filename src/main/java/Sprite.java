import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture cut into frames. A sprite resource holds the number of frames, each frame's width and height
 * (one unsigned byte each), then a PNG image with the frames side by side from the left.
 * Flags: 32 mirrors each frame left-right, 1024 top-bottom, 4096 recolours the picture with baseColor
 * (light pixels) and altColor (dark pixels).
 */
public final class Sprite {

    /** Colour bytes for recoloured pictures: two bits each of red, green and blue. */
    public static int baseColor, altColor;

    public Image[] frames;

    /** Size of the first frame. */
    public int width, height;

    /**
     * Loads level picture number index.
     */
    public Sprite(final int flags, final int index) {
        this(flags, "/k" + index + ".hex");
    }

    private Sprite(final int flags, final String path) {
        final byte[] data = Main.loadBytes(path, false);
        final int count = data[0] & 0xff;
        final int start = 1 + count * 2;
        Image picture = Image.createImage(data, start, data.length - start);
        if ((flags & 4096) != 0) {
            picture = recolour(picture);
        }
        // MIDP transforms: 2 mirrors left-right, 1 top-bottom, 3 both
        final int transform = ((flags & 32) != 0 ? 2 : 0) | ((flags & 1024) != 0 ? 1 : 0);
        this.frames = new Image[count];
        for (int i = 0, x = 0; i < count; i++) {
            final int w = data[1 + i * 2] & 0xff;
            this.frames[i] = Image.createImage(picture, x, 0, w, data[2 + i * 2] & 0xff, transform);
            x += w;
        }
        this.width = this.frames[0].getWidth();
        this.height = this.frames[0].getHeight();
    }

    public static final Sprite load(final String path, final int flags) {
        return new Sprite(flags, path);
    }

    /**
     * Loads level picture number index, to be shown whole between levels.
     */
    public static final Sprite loadSplash(final int index, final int flags) {
        return new Sprite(flags, index);
    }

    private static int rgb(final int colour) {
        return ((colour >> 4 & 3) * 85) << 16 | ((colour >> 2 & 3) * 85) << 8 | (colour & 3) * 85;
    }

    private static Image recolour(final Image picture) {
        final int w = picture.getWidth();
        final int h = picture.getHeight();
        final int[] pixels = new int[w * h];
        picture.getRGB(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] >>> 24 != 0) {
                pixels[i] = 0xff000000 | rgb((pixels[i] >> 8 & 0xff) >= 128 ? baseColor : altColor);
            }
        }
        return Image.createRGBImage(pixels, w, h, true);
    }

    public final void draw(final Graphics graphics, final int frame, final int x, final int y) {
        graphics.drawImage(this.frames[frame], x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final int frameWidth(final int frame) {
        return this.frames[frame].getWidth();
    }

    public final int frameHeight(final int frame) {
        return this.frames[frame].getHeight();
    }
}
