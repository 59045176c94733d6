import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Full screen canvas of the game. It runs the frame loop on its own thread, forwards key events to the
 * current screen and draws that screen centred in a 176x208 area.
 */
public final class GameCanvas extends FullCanvas implements Runnable {


    private static int frameInterval = 25;

    /** Number of level pictures; the levels cycle through them. */
    public static final int backgroundCount = 3;

    /** Key codes of the left and right soft keys. */
    public static final int leftSoftKey = -6, rightSoftKey = -7;

    private boolean needsInit;

    private volatile Thread gameThread = null;

    public static byte[] table = null;

    private ExitScreen exitScreen;

    private GameScreen gameScreen;

    private long currentTime;

    private long previousTime;

    private int canvasWidth;

    private int canvasHeight;

    private int screen;

    private int backgroundColor;

    /**
     * Retrieves this canvas' frame interval.
     * @return frame interval in milliseconds
     * @see GameCanvas#setFrameInterval(int)
     */
    public static final int getFrameInterval() {
        return frameInterval;
    }

    public Sprite panelA;

    public Sprite panelB;

    public Sprite panelC;

    public Sprite panelD;

    public static final int LEVEL_A = lookup(30);

    public int offsetY;

    public int offsetX;

    public boolean mirroredPanels;

    public static final int LEVEL_B = lookup(29);

    public int pendingClears = 1;

    /**
     * Returns an entry of the look up table, loading the table on first use.
     * @param index table index
     * @return the table entry at the index
     */
    public static final int lookup(final int index) {
        if (table == null) {
            table = Main.loadBytes("/k30.hex", false);
        }
        return table[index];
    }

    /**
     * Creates the canvas; the given screen is opened on the first paint.
     * @param initialScreen screen to open first
     */
    public GameCanvas(final int initialScreen) {
        super();
        this.exitScreen = null;
        this.gameScreen = null;
        this.currentTime = 0L;
        this.previousTime = 0L;
        this.needsInit = true;
        this.canvasWidth = 0;
        this.canvasHeight = 0;
        this.backgroundColor = 0;
        this.pendingClears = 1;
        this.offsetX = 0;
        this.offsetY = 0;
        this.screen = initialScreen;
    }

    /** 
     * Handles the release of a key.
     * @param keyCode the key value
     * @see GameCanvas#handleKey(boolean, int)
     * @see #keyPressed(int)
     */
    protected final void keyReleased(final int keyCode) {
        this.handleKey(false, keyCode);
    }

    /** 
     * Handles the press of a key.
     * @param keyCode the key value
     * @see GameCanvas#handleKey(boolean, int)
     * @see #keyReleased(int)
     */
    protected final void keyPressed(final int keyCode) {
        this.handleKey(true, keyCode);
    }

    /**
     * Pauses the game when the canvas is hidden.
     */
    protected final void hideNotify() {
        Main.interrupted = true;
    }

    /**
     * Hands a pointer press, in play-area coordinates, to the touch state and starts a drag on the game screen.
     */
    protected final void pointerPressed(final int x, final int y) {
        Main.touch.setStart(x, y, this.offsetX, this.offsetY);
        if (this.gameScreen != null) {
            this.gameScreen.beginDrag(Main.touch.x, Main.touch.y, true);
        }
    }

    /**
     * Moves the pressed pointer, in play-area coordinates.
     */
    protected final void pointerDragged(final int x, final int y) {
        Main.touch.setStart(x, y, this.offsetX, this.offsetY);
    }

    /**
     * Hands a pointer release, in play-area coordinates, to the touch state and to the game screen as a tap.
     */
    protected final void pointerReleased(final int x, final int y) {
        Main.touch.setEnd(x, y, this.offsetX, this.offsetY);
        if (this.gameScreen != null) {
            this.gameScreen.handleTap(Main.touch.x, Main.touch.y, false);
        }
    }

    private void handleKey(final boolean pressed, final int keyCode) {
        int gameAction = 0;
        try {
            gameAction = this.getGameAction(keyCode);
        }
        catch (Exception ex) {}
        if (this.gameScreen != null) {
            if (pressed) {
                this.gameScreen.keyPressed(keyCode, gameAction);
            }
            else {
                this.gameScreen.keyReleased(keyCode, gameAction);
            }
        }
        if (this.exitScreen != null) {
            if (pressed) {
                this.exitScreen.keyPressed(keyCode, gameAction);
            }
            else {
                this.exitScreen.keyReleased(keyCode, gameAction);
            }
        }
    }

    /**
     * Draws the four panel images around the play area.
     * @param graphics the graphics used to draw the panels.
     */
    public final void drawPanels(final Graphics graphics) {
        if (this.panelA.frames != null) {
            this.panelA.draw(graphics, 0, -32, -56);
            this.panelA.draw(graphics, 1, -32, -56);
            this.panelB.draw(graphics, this.mirroredPanels ? 0 : 2, 176 - 88, -56);
            this.panelB.draw(graphics, this.mirroredPanels ? 1 : 3, 176 - 88, -56);
            this.panelC.draw(graphics, this.mirroredPanels ? 0 : 4, -32, 208 - 104);
            this.panelC.draw(graphics, this.mirroredPanels ? 1 : 5, -32, 208 - 104);
            this.panelD.draw(graphics, this.mirroredPanels ? 0 : 6, 176 - 88, 208 - 104);
            this.panelD.draw(graphics, this.mirroredPanels ? 1 : 7, 176 - 88, 208 - 104);
        }
    }

    /**
     * Replaces the current screen with a new one; 0 keeps the current screen.
     * Screen 5 is handled by a GameScreen, every other screen by an ExitScreen.
     * @param newScreen number of the screen to open
     */
    protected final void setScreen(final int newScreen) {
        if (newScreen != 0) {
            this.gameScreen = null;
            this.exitScreen = null;
            System.gc();
            setFrameInterval(25);
            this.screen = newScreen;
            if (this.screen == 5) {
                this.gameScreen = new GameScreen();
            }
            else {
                this.exitScreen = new ExitScreen(this.screen);
            }
            this.currentTime = System.currentTimeMillis();
        }
    }
 
    /**
     * Sets this canvas' frame interval.
     * @param interval new frame interval in milliseconds
     * @see GameCanvas#getFrameInterval()
     */
    public static final void setFrameInterval(final int interval) {
        GameCanvas.frameInterval = interval;
    }

    /**
     * Starts the frame loop on a new thread.
     */
    public final synchronized void startThread() {
        (this.gameThread = new Thread(this)).start();
    }

    /**
     * Frame loop: runs as long as the current thread is the game thread, repaints the canvas and waits out the
     * rest of the frame interval. A gap of more than 2.5 seconds between frames pauses the game. Once the loop
     * has run and ends, the game exits.
     */
    public final void run() {
        boolean started = false;
        try {
            while (Thread.currentThread() == this.gameThread) {
                started = true;
                this.currentTime = System.currentTimeMillis();
                if (this.previousTime != 0L && this.currentTime - this.previousTime > 2500L) {
                    Main.interrupted = true;
                }
                this.previousTime = this.currentTime;
                if (this.gameThread != null) {
                    this.repaint();
                    this.serviceRepaints();
                }
                long delay = this.currentTime + getFrameInterval() - System.currentTimeMillis();
                if (delay <= 0L) {
                    delay = 2L;
                }
                synchronized (this) {
                    this.wait(delay);
                }
            }
        }
        catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        if (started) {
            Main.exit();
        }
    }

    /**
     * Stops the frame loop by clearing the game thread.
     */
    public final synchronized void stopThread() {
        this.gameThread = null;
    }

    /**
     * On the first call loads the panels and opens the initial screen. Each call then advances the current
     * screen, switches to the screen it returns, clears the canvas and redraws the panels while clears are
     * pending, and draws the screen in the centred 176x208 area.
     */
    protected final void paint(final Graphics graphics) {
        if (this.needsInit) {
            this.needsInit = false;
            this.canvasWidth = this.getWidth();
            this.canvasHeight = this.getHeight();
            this.panelA = Sprite.load("/k81.hex", 0);
            this.mirroredPanels = this.panelA.frames.length < 3;
            this.panelB = Sprite.load("/k81.hex", this.mirroredPanels ? 32 : 0);
            this.panelC = Sprite.load("/k81.hex", this.mirroredPanels ? 1024 : 0);
            this.panelD = Sprite.load("/k81.hex", this.mirroredPanels ? 1056 : 0);
            this.setScreen(this.screen);
            this.offsetX = this.canvasWidth - 176 >> 1;
            this.offsetY = this.canvasHeight - 208 >> 1;
        }
        graphics.translate(this.offsetX, this.offsetY);
        try {
            int nextScreen = 0;
            if (this.exitScreen != null) {
                ++this.exitScreen.frameCount;
            }
            if (this.exitScreen != null) {
                nextScreen = this.exitScreen.getResult();
            }
            if (this.gameScreen != null) {
                nextScreen = this.gameScreen.getResult();
            }
            this.setScreen(nextScreen);
            if (this.pendingClears > 0) {
                --this.pendingClears;
                graphics.setClip(-this.offsetX, -this.offsetY, this.canvasWidth, this.canvasHeight);
                graphics.setColor(this.backgroundColor);
                graphics.fillRect(-this.offsetX, -this.offsetY, this.canvasWidth + 128, this.canvasHeight + 128);
                this.drawPanels(graphics);
            }
            graphics.setClip(0, 0, 176, 208);
            if (this.exitScreen != null) {
                this.exitScreen.paint(graphics);
            }
            if (this.gameScreen != null) {
                this.gameScreen.paint(graphics);
            }
        } catch (Exception ex) { }
        graphics.translate(-this.offsetX, -this.offsetY);
    }
}
