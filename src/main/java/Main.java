import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: starts the game canvas and holds what the screens share: the level reached, resources,
 * texts, the pointer and the saved state.
 */
public final class Main extends MIDlet {

    private static final String STORE = "state";

    private static final Random generator = new Random();

    private static Main midlet;

    public static GameCanvas canvas;

    /** The level being played, from 1. */
    public static int currentLevel = 1;

    /** Set when play must pause: the canvas was hidden or stalled. */
    public static volatile boolean interrupted;

    public static final Touch touch = new Touch();

    /** The box behind the loading text; its height places the text. */
    public static Sprite textBox;

    protected final void startApp() {
        if (midlet == this) {
            return;
        }
        midlet = this;
        try {
            final RecordStore store = RecordStore.openRecordStore(STORE, false);
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            currentLevel = in.readInt();
            GameScreen.readScores(in);
            store.closeRecordStore();
        } catch (Exception ex) {
            currentLevel = 1;
            GameScreen.initBestScores();
        }
        Settings.cheatsEnabled = "on".equals(this.getAppProperty("Cheats"));
        textBox = Sprite.load("/k25.hex", 0);
        canvas = new GameCanvas(5);
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startThread();
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(final boolean unconditional) {
        canvas.stopThread();
    }

    /** Ends the MIDlet. */
    public static final void exit() {
        midlet.notifyDestroyed();
    }

    /** Writes the level reached and the best times to the record store. */
    public static final void saveState() {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(currentLevel);
            GameScreen.writeScores(out);
            final byte[] record = bytes.toByteArray();
            final RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final int screenWidth() {
        return 176;
    }

    public static final int screenHeight() {
        return 208;
    }

    /**
     * Reads a resource whole.
     * @param path resource name
     * @param packed every caller passes false: the resource is read as it stands
     * @return the resource's bytes, or null when it can't be read
     */
    public static final byte[] loadBytes(final String path, final boolean packed) {
        try {
            final InputStream in = Main.class.getResourceAsStream(path);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Reads line number index (from 0) of a UTF-8 text resource.
     */
    public static final String readString(final int index, final String path) {
        try {
            final String text = new String(loadBytes(path, false), "UTF-8");
            int start = 0;
            for (int i = 0; i < index; i++) {
                start = text.indexOf('\n', start) + 1;
            }
            final int end = text.indexOf('\n', start);
            return text.substring(start, end < 0 ? text.length() : end).trim();
        } catch (IOException ex) {
            return null;
        }
    }

    /** Text number index of the game's text table. */
    public static final String text(final int index) {
        return readString(index, "/k26.hex");
    }

    /** A random number from 0 to n - 1. */
    public static final int random(final int n) {
        return generator.nextInt(n);
    }

    public static final void compactMemory() {
        System.gc();
    }

    /**
     * Draws a text with its top left corner at (x, y); x 10000 centres it in the play area.
     * @param graphics where to draw, or null to only measure the text
     * @return the text's width
     */
    public static final int drawText(final Graphics graphics, final String text, final int x, final int y) {
        final Font font = Font.getDefaultFont();
        final int width = font.stringWidth(text);
        if (graphics != null) {
            graphics.setFont(font);
            graphics.setColor(0xffffff);
            graphics.drawString(text, x == 10000 ? screenWidth() - width >> 1 : x, y, Graphics.TOP | Graphics.LEFT);
        }
        return width;
    }

    public static final void drawLeftLabel(final Graphics graphics, final String text, final int x, final int y) {
        drawText(graphics, text, x, y);
    }

    public static final void drawRightLabel(final Graphics graphics, final String text, final int x, final int y) {
        drawText(graphics, text, x, y);
    }
}
