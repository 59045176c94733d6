import javax.microedition.lcdui.Graphics;

/**
 * A screen of the canvas other than the game screen. This program has no menu: its one such screen is 3,
 * opened when the player quits, which stops the frame loop so that the program ends.
 */
public final class ExitScreen {

    /** Frames this screen has been shown, counted by the canvas. */
    public int frameCount;

    private final int screen;

    public ExitScreen(final int screen) {
        this.screen = screen;
    }

    /**
     * Advances the screen.
     * @return the screen to open next, 0 to stay
     */
    public final int getResult() {
        if (this.screen == 3) {
            Main.canvas.stopThread();
        }
        return 0;
    }

    public final void paint(final Graphics graphics) {
    }

    public final void keyPressed(final int keyCode, final int gameAction) {
    }

    public final void keyReleased(final int keyCode, final int gameAction) {
    }
}
