import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;

/**
 * Runs the MIDlet in MicroEmulator in-process, on a 240x320 screen. While a test holds the canvas, its frame
 * loop waits, and the test steps frames by hand, each as if 0.1 s had passed.
 */
final class Phone {

    static GameCanvas canvas;

    static Image image;

    static {
        start("--rms", "memory");
    }

    private Phone() {
    }

    /** Ends the running MIDlet, if any, and starts Main afresh with the given emulator options. */
    static void start(final String... options) {
        if (canvas != null && !ended()) {
            canvas.stopThread();
            waitFor(Phone::ended);
        }
        final String[] args = new String[options.length + 6];
        System.arraycopy(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320"}, 0, args, 0, 5);
        System.arraycopy(options, 0, args, 5, options.length);
        args[args.length - 1] = "Main";
        final GameCanvas old = canvas;
        org.microemu.app.Headless.main(args);
        waitFor(() -> Main.canvas != old && Main.canvas.isShown() && screenOf(Main.canvas) != null);
        canvas = Main.canvas;
        image = Image.createImage(canvas.getWidth(), canvas.getHeight());
    }

    /** Wraps each test so that it holds the canvas: the frame loop waits until the test ends. */
    static TestRule hold() {
        return (base, description) -> new Statement() {
            public void evaluate() throws Throwable {
                synchronized (canvas) {
                    take();
                    base.evaluate();
                }
            }
        };
    }

    /** Called first while holding the canvas: lets a frame under way end and clears a pause it asked for. */
    static void take() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            throw new AssertionError(ex);
        }
        Main.interrupted = false;
    }

    /** Opens a new game screen on the given level, with no best times. */
    static GameScreen newGame(final int level) {
        Main.currentLevel = level;
        GameScreen.initBestScores();
        canvas.setScreen(5);
        return screen();
    }

    /** Whether the running MIDlet has ended. */
    static boolean ended() {
        return org.microemu.MIDletBridge.getMIDletContext((MIDlet) read(Main.class, "midlet", null)) == null;
    }

    static GameScreen screen() {
        return screenOf(canvas);
    }

    private static GameScreen screenOf(final GameCanvas gameCanvas) {
        return (GameScreen) read(GameCanvas.class, "gameScreen", gameCanvas);
    }

    /** The value of a private field. */
    private static Object read(final Class<?> owner, final String name, final Object target) {
        try {
            final Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    /** Paints n frames into image. */
    static void frames(final int n) {
        for (int i = 0; i < n; i++) {
            final GameScreen screen = screen();
            if (screen != null) {
                screen.lastFrameTime -= 100;
            }
            canvas.paint(image.getGraphics());
        }
    }

    /** Paints frames until the condition holds; fails after 3000. */
    static void framesUntil(final Condition condition) {
        for (int i = 0; !condition.holds(); i++) {
            if (i == 3000) {
                throw new AssertionError("not reached in 3000 frames");
            }
            frames(1);
        }
    }

    static void press(final int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    static int key(final int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    static void fire() {
        press(key(Canvas.FIRE));
    }

    /** The colour of a pixel of the last frame, in play-area coordinates. */
    static int pixel(final int x, final int y) {
        final int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x + canvas.offsetX, y + canvas.offsetY, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** Whether a row of the play area, between x0 and x1, has a pixel of the given colour in the last frame. */
    static boolean rowHas(final int y, final int x0, final int x1, final int colour) {
        for (int x = x0; x < x1; x++) {
            if (pixel(x, y) == colour) {
                return true;
            }
        }
        return false;
    }

    /** Whether the play area below y0 has a pixel of the given colour in the last frame. */
    static boolean has(final int colour, final int y0) {
        for (int y = y0; y < 208; y++) {
            if (rowHas(y, 0, 176, colour)) {
                return true;
            }
        }
        return false;
    }

    /** The number of lines of white text in the middle of the play area in the last frame. */
    static int textLines() {
        int lines = 0;
        boolean inLine = false;
        for (int y = 20; y < 176; y++) {
            final boolean white = rowHas(y, 20, 156, 0xffffff);
            if (white && !inLine) {
                lines++;
            }
            inLine = white;
        }
        return lines;
    }

    /** Starts play on a new game screen and waits until the bar is in. */
    static GameScreen play(final int level) {
        final GameScreen screen = newGame(level);
        fire();
        framesUntil(() -> screen.state == 2 && screen.phase == 0);
        return screen;
    }

    /** Drops the ball onto the bar's tip and paints until the bar has gone out and its ball is taken. */
    static void score(final GameScreen screen) {
        screen.shotState = 2;
        screen.ballX = (long) screen.barTipX << 16;
        screen.ballY = (long) (screen.barY - 20) << 16;
        screen.velX = 0L;
        screen.velY = 0L;
        framesUntil(() -> screen.phase == 2);
        framesUntil(() -> screen.phase < 2 || screen.phase > 4);
    }

    static void waitFor(final Condition condition) {
        for (int i = 0; !condition.holds(); i++) {
            if (i == 100) {
                throw new AssertionError("not reached in 5 s");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    interface Condition {
        boolean holds();
    }
}
