/*
 * Runs one level of a ball-throwing game in which the player aims and launches a ball at a bar
 * that slides in from alternating screen sides, using 16.16 fixed-point physics with damping,
 * gravity, wall and ground bounces and collisions against three points on the bar. The host calls
 * paint each frame; it dispatches on mode, and for play it calls run, which measures elapsed time,
 * advances the bar through updateState, steps the ball with moveBall and draws the scene over a
 * background prebuilt in offImage. onKey and onKeyReleased only set flags and modes that paint and
 * run act on later. reset reads this level's ball count, time and hint length from levelData and
 * rebuilds the background. The static bestTimes must be filled by initBestTimes or loadBestTimes
 * before any instance is built, because reset reads its length.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CarRaceScreen {
    /** Set to 3 once the player quits from the pause screen. */
    public int exitCode = 0;

    // --- App State ---
    public int level = Main.currentLevel;

    public int mode;             // 0=title, 1=starting, 2=playing, 3=paused, 4=level complete, 5=next level picture, 6=reload level, 7=picture with text, 8=time up, 9=restart level
    public byte subState;        // for mode 2: 0=aiming, 1=launch, 2=flying
    public int state;            // target: 0=waiting, 1=coming in, 2=hit, 3=going out, 4=gone, 5=switch side, 6..8=level end, 9=new best time
    public int facing;           // side of the target: 0=left, 1=right

    /**
     * Flipped on each frame of the text screens so that the prompt and the pause labels flash.
     */
    public boolean blink;
    /**
     * Set true by reset and by requestRedraw.
     */
    public boolean redraw = true;

    public boolean upHeld;
    public boolean leftHeld;
    public boolean rightHeld;
    public boolean downHeld;

    // Acceleration built up while a direction is held
    public long accumUp;
    /**
     * Left and right grow with elapsed time up to a cap; up and down grow by a fixed amount each
     * frame. Releasing the key clears its value, so the next press starts slowly again.
     */
    public long accumLeft;
    public long accumRight;
    public long accumDown;

    // --- Ball State (Fixed-point: 16.16) ---
    public long ballX, ballY;
    /**
     * Pixel velocity in 16.16 per second; negative velY moves the ball up the screen.
     */
    public long velX, velY;
    public int ballsLeft;
    /**
     * Remaining seconds in 16.16, lowered by the frame's dt in run; the HUD shows timeLeft >> 16.
     */
    public long timeLeft;
    /**
     * Bits 16..23 index a 256-step turn for sin and cos, so the clamps of ±3276800 allow 50 steps
     * either side of straight up.
     */
    public long aimAngle;
    /**
     * Kept between -45 and -10 in 16.16; it is negative so that with cos positive the launch goes
     * upward, and the more negative it is, the harder the throw.
     */
    public long aimPower;

    /**
     * Frame interval and mode captured on pause, restored by restoreMode or exitGame.
     */
    public int savedTick;
    public int savedMode;
    
    // --- Constants & Math Tables ---
    public static final int screenWidth = Main.screenWidth();
    public static final int screenHeight = Main.screenHeight();
    /**
     * Number of level pictures; level numbers wrap onto pictures 1..levelCycle.
     */
    public static final int levelCycle = GameCanvas.backgroundCount;
    /**
     * Byte layout as read by reset: four colour bytes, then three bytes per level holding balls,
     * seconds and hint length.
     */
    public static final byte[] levelData = Main.loadBytes("/k30.hex", false);

    /**
     * Bottom band of the screen where the ground tile is drawn; run clips the main ball frame out
     * of it.
     */
    private static final int groundHeight = 32;
    /**
     * The ball bounces once its pixel x is at or below this margin, or at or beyond wallRight.
     */
    private static final int wallMargin = 15;
    public static final int wallRight = screenWidth - wallMargin;
    
    // Quarter sine wave in 64 steps, scaled to 126.
    public static final byte[] sinTable;
    static {
        sinTable = new byte[]{0, 3, 6, 9, 12, 15, 18, 21, 24, 27, 30, 33, 36, 39, 42, 45, 48, 51, 54, 57, 59, 62, 65,
                67, 70, 73, 75, 78, 80, 82, 85, 87, 89, 91, 94, 96, 98, 100, 102, 103, 105, 107, 108, 110, 112, 113,
                114, 116, 117, 118, 119, 120, 121, 122, 123, 123, 124, 125, 125, 126, 126, 126, 126, 126};
    }

    /**
     * Lower bound of the bar's random height: updateState picks barY from 20 +
     * Main.random(topLimit - 20).
     */
    public static final int topLimit = screenHeight - 58;
    /**
     * Rest line for the ball; moveBall mirrors any overshoot below it back above.
     */
    public static final int groundY = screenHeight - 24;
    /**
     * Fixed height at which frame 3 of ballSprite is drawn below the ball's x.
     */
    public static final int launchY = groundY - 14;
    public int barY;

    public Sprite ballSprite = null;
    /**
     * Indexed by facing; both come from the same resource at offsets 0 and 32.
     */
    public Sprite[] barSprites = new Sprite[2];
    public int barWidth;
    /**
     * Point 28 pixels in from the bar's inner end, used by run as the target for the hit test.
     */
    public int barTipX;
    public int barX;
    public Sprite digitFont = null;
    /**
     * Static and created only once, so later instances reuse the same off-screen buffers.
     */
    public static Image hudImage;
    public static Graphics hudGraphics;
    public static Image offImage;
    public static Graphics offGraphics;
    public Sprite hudIcon = null;
    /**
     * One entry per level, holding the seconds left when that level was finished; larger is
     * better, and 0 means no record.
     */
    public static int[] bestTimes;
    /**
     * Clamped so that levels beyond the table's length share its last entry.
     */
    public int bestIndex;
    public Sprite levelImage;

    /**
     * Pixel offsets of the collision points from the screen edge the bar enters from and from
     * barY; updateObstaclePositions mirrors the x offset for a right-side bar.
     */
    public static final long[][] obstacleOffsets = {
        { 2, 2 },
        { 10, 2 },
        { 42, 2 }
    };

    /**
     * Radius for each point in obstacleOffsets, in the same order.
     */
    public int[] obstacleRadii = {
        8,
        8,
        4
    };
    
    /**
     * Current 16.16 positions of the collision points, refreshed only while the bar slides in or
     * out.
     */
    public long[][] obstaclePositions = new long[obstacleOffsets.length][2];

    /**
     * Timestamp of the previous run call; 0 means no previous frame, so the next dt is 0.
     */
    public long lastTime;

    /**
     * Number of dots in the trajectory preview; 0 hides the preview.
     */
    public int hintLength;
    /**
     * 16.16 fraction that run advances by twice dt, so it wraps every half second and makes the
     * preview dots march.
     */
    public long dotPhase;
    /**
     * Loaded once through Main.text; reset uses pressKeyText and bestPrefix as markers that
     * loading is already done.
     */
    public String loadingText;
    public String labelLeft;
    public String labelRight;
    public String pressKeyText;
    public String levelPrefix;
    public String finishText;
    public String timeUpText;
    public String newBestText;
    public String bestPrefix;

    /**
     * bestTimes must already exist, since reset reads its length.
     */
    public CarRaceScreen() {
        reset(true);
    }

    /**
     * 16.16 division, for example fixedDiv(1.0, 2.0) = (65536 << 16) / 131072 = 32768, which is
     * 0.5. A zero b throws ArithmeticException.
     */
    private static final long fixedDiv(long a, long b) {
        return (a << 16) / b;
    }

    /**
     * Bitwise square root that takes and returns 16.16. Tracing isqrt(65536): r reaches 2^23 after
     * seven shifts, matches l4 = 2^23, r1 becomes 2^24, nothing else subtracts, and 2^24 >> 8
     * gives 65536, which is 1.0.
     */
    private static final long isqrt(long n) {
        long r = n;
        long r1 = 0;
        for (long l2 = 0x40000000; l2 >= 256; l2 >>= 1) {
            long l4 = r1 + l2;
            if (r >= l4) {
                r -= l4;
                r1 = l4 + l2;
            }
            r <<= 1;
        }
        return r1 >> 8;
    }

    /**
     * Rises with how far the bar has slid out: 4 plus twice the pixel offset, so 10 pixels out
     * gives 24, and the bar speeds up as it leaves.
     */
    public final int speedLevel() {
        return 4 + (barOffset >> 15);
    }

    public final void timeUp() {
        // time ran out before all balls were used
        mode = 8;
    }

    /**
     * 16.16 product, for example 2.0 × 1.5: (131072 × 98304) >> 16 = 196608, which is 3.0.
     */
    private static final long mulFix(long a, long b) {
        return (a * b) >> 16;
    }

    /**
     * Scales the speed but does not reflect it; callers negate the right component afterwards.
     */
    public final void bounce(boolean isVertical) {
        // Keeps between half and all of the speed; glancing hits lose less.
        long velLength = isqrt(mulFix(velX, velX) + mulFix(velY, velY));
        // Stops the fixedDiv calls below from dividing by zero when the ball is still.
        if (velLength == 0L) {
            velLength = 1L;
        }
        long nx = fixedDiv(velX, velLength);
        long ny = fixedDiv(velY, velLength);

        // The chosen term is the squared share of motion along the surface: ny² for a wall, nx²
        // for the ground. For example, hitting a wall dead on with velY 0 gives 0, so velScale is
        // 32768 and the speed is halved.
        long velScale = 32768L + (Math.min(
                Math.abs(nx * (isVertical ? 0L : nx) + ny * (isVertical ? ny : 0L) >> 16), 65536L) * 32768L >> 16);
        velX = (velX * velScale) >> 16;//fixed multiply
        velY = (velY * velScale) >> 16;//fixed multiply
    }

    /**
     * Turns the ball back off one point on the bar when it comes within reach; the reflection is v
     * - 2(v·n)n, followed by damping.
     */
    public final void bounceOffObstacle(int index, int radius, Graphics g) {
        // Distance from the ball's centre to this bar point
        long dxFix = ballX - obstaclePositions[index][0];
        long dyFix = ballY - obstaclePositions[index][1];
        long distSqFix = mulFix(dxFix, dxFix) + mulFix(dyFix, dyFix);
        
        // The threshold is (32 × (radius + 2)) << 16 in squared pixels: 320 for radius 8, a reach
        // of about 17.9 pixels, and 192 for radius 4, about 13.9 pixels.
        if (distSqFix <= 32L * (radius + 2) << 16) {
            long dist = isqrt(distSqFix);
            // Normal direction
            long nx = fixedDiv(dxFix, dist);
            long ny = fixedDiv(dyFix, dist);

            // Reflect velocity along normal
            long dot = mulFix(velX, nx) + mulFix(velY, ny);
            long rx  = mulFix(nx, dot);
            long ry  = mulFix(ny, dot);
            // -rx·nx equals -dot·nx², which is non-negative when dot is not positive, meaning the
            // ball is moving toward the point; a ball already leaving is not reflected again.
            if (mulFix(-rx, nx) >= 0) {
                velX = velX - rx;
                velY = velY - ry;
                velX = velX - rx;
                velY = velY - ry;
                // Damping
                velX = mulFix(velX, 52428);
                velY = mulFix(velY, 52428);
            }
        }
    }

    /**
     * Advances the simulation by limit (seconds, 16.16).
     * Returns true once the ball has come to rest on the ground.
     */
    public final boolean moveBall(Graphics g, long limit) {
        // Substep of about 0.03 s; a capped frame of 6553 is split into 1966, 1966, 1966 and 655.
        long timeStepFix = 1966L;

        while (limit > 0L) {
            long step = limit > timeStepFix ? timeStepFix : limit;
            limit -= step;

            ballX += (velX * step) >> 16;
            ballY += (velY * step) >> 16;//fixed multiply
            
            // Linear drag of about 5 % per second; a full substep gives 65536 - 98 = 65438, the
            // same factor drawTrajectory uses.
            long damping = 65536 - ((3276L * step) >> 16);
            velX = (velX * damping) >> 16;//fixed multiply
            velY = (velY * damping) >> 16;//fixed multiply
            
            // 300 pixels per second² of gravity; a full substep adds 300 × 1966 = 589800, which
            // drawTrajectory copies.
            velY = velY + (300L * step);// gravity
            
            // Collision points are checked on every substep so that a fast ball can't skip over
            // them within a frame.
            for (int i = 0; i < obstaclePositions.length; i++) {
                bounceOffObstacle(i, obstacleRadii[i], g);
            }
            
            int ix = (int) (ballX >> 16);
            int iy = (int) (ballY >> 16);
            // Requiring motion toward the wall stops the velocity flipping back and forth while
            // the ball is still past the margin; the position itself is not pulled back.
            if ((ix <= wallMargin && velX < 0) || (ix >= wallRight && velX > 0)) {
                bounce(true);
                velX = -velX;
            }

            if (iy >= groundY && velY > 0) {
                bounce(false);
                // Mirrors the overshoot, so a ball 3 pixels below groundY is put 3 pixels above
                // it. Writing the pixel back into ballY drops its fraction.
                iy = groundY + (groundY - iy);
                velY = -velY;
                ballY = iy << 16;
                
                // Landing on the bar (state 2) followed by a ground bounce starts the bar sliding
                // out from fully in.
                if (state == 2) {
                    state = 3;
                    barOffset = 0;
                }
            }

            // Stop if velocity too small and on ground
            boolean isSpeedTooLow = Math.abs(velX) < 655360L && Math.abs(velY) < 655360L;
            // Below 10 pixels per second on both axes (655360) and within a pixel of the ground
            // counts as resting.
            if (isSpeedTooLow && (ballY >> 16) > groundY - 2) {
                velX = 0L;
                velY = 0L;
                return true;
            }
        }
        
        // Also reached at once when limit is 0, as on the first frame after any mode change.
        return false;
    }

    /**
     * 16.16 distance the bar has slid toward its edge: 0 is fully in, and barOffsetMax (its width)
     * is fully off-screen.
     */
    public int barOffset;
    public int barOffsetMax;

    /**
     * Advances the bar's life cycle. run passes its 16.16 dt, which is multiplied by speedLevel to
     * move the bar. States 6 and 7 each last one call before state 8 records the time.
     */
    public final void updateState(long millis) {
        switch (state) {
            case 1:
                barOffset -= millis * speedLevel();
                if (barOffset < 0) {
                    barOffset = 0;
                    state = 0;
                }
                updateObstaclePositions();
                break;

            case 3:
                barOffset += millis * speedLevel();
                if (barOffset > barOffsetMax) {
                    barOffset = barOffsetMax;
                    state = 4;
                }
                updateObstaclePositions();
                break;

            // A finished throw uses up a ball and queues a side switch; with no balls left, the
            // level-end states 6, 7 and 8 follow instead.
            case 4:
                state = 5;
                if (ballsLeft > 0) {
                    ballsLeft--;
                    drawBallIcons();
                }
                if (ballsLeft == 0) {
                    state = 6;
                }
                break;

            // Both sides start fully out; for example, reset sets state 5 with facing 1, so its
            // updateState(0) brings the first bar in from the left.
            case 5:
                state = 1;
                if (facing == 0) {
                    facing = 1;
                    barOffset = barOffsetMax;
                } else {
                    facing = 0;
                    barOffset = barOffsetMax;
                }
                barY = 20 + Main.random(topLimit - 20);
                break;

            case 6:
                state = 7;
                break;

            case 7:
                state = 8;
                break;

            // Records a larger time left as the new best and uses state 9 so that paint shows
            // newBestText on the finish screen.
            case 8:
                state = 0;
                int seconds = (int) (timeLeft >> 16);
                if (seconds > bestTimes[bestIndex]) {
                    bestTimes[bestIndex] = seconds;
                    state = 9;
                }
                nextLevel();
                break;
        }

        // Recomputed on every call, including updateState(0) from reset, so barX and barTipX
        // always match barOffset and facing.
        if (facing == 0) {
            barX = (-barOffset >> 16);
            barTipX = barX + 28;
        } else {
            barX = (screenWidth - barWidth) + (barOffset >> 16);
            barTipX = barX + barWidth - 28;
        }
    }

    /**
     * Keeps Main.currentLevel and level in step, saves, then shows the finish screen.
     */
    public final void nextLevel() {
        Main.currentLevel++;
        level++;
        Main.saveState();
        mode = 4;
    }
    /**
     * Resets the game state and refreshes sprites/level data.
     */
    public final void reset(boolean newLevel) {
        mode = 0;
        subState = 0;
        blink = true;
        int levelInd;
        redraw = true;
        upHeld = false;
        leftHeld = false;
        rightHeld = false;
        downHeld = false;
        accumUp = 0;
        accumLeft = 0;
        accumRight = 0;
        accumDown = 0;

        ballX = screenWidth << 15;//horizontal centre of the screen, 16.16
        ballY = groundY << 16;
        velX = 0;
        velY = 0;

        //read current level data
        levelInd = 4 + Math.min(levelData.length - 4 - 3, (level - 1) * 3);
        // The index is clamped to the last triple; with ten levels (34 bytes), level 12 gives
        // min(27, 33) + 4 = 31.
        ballsLeft = levelData[levelInd];
        // One tick under seconds + 1, so a 30-second level starts at (31 × 65536 - 1) >> 16 = 30
        // on the HUD.
        timeLeft = 0x10000 + // 1 second extra
                (levelData[levelInd + 1] << 16) -//set amount of seconds for level
                1;//and one 16.16 step less
        hintLength = levelData[levelInd + 2];

        // Without a hint the aim starts straight up; with one it starts 6 steps of the 256-step
        // turn to one side. The starting power is -17.5.
        aimAngle = hintLength == 0 ? 0 : -393216;//hint shown?
        aimPower = -1146880;
        //trim best time index to level count
        bestIndex = Math.min(bestTimes.length - 1, level - 1);
        // Sprites load once per instance, with hudIcon acting as the marker.
        if (hudIcon == null) {
            ballSprite = Sprite.load("/k20.hex", 0);
            barSprites[0] = Sprite.load("/k21.hex", 0);
            barSprites[1] = Sprite.load("/k21.hex", 32);
            digitFont = Sprite.load("/k22.hex", 0);
            hudIcon = Sprite.load("/k23.hex", 0);
        }
        // Together with facing 1, this makes updateState(0) below bring the bar in from the left.
        state = 5;
        facing = 1;
        barWidth = barSprites[0].width;
        barOffsetMax = barWidth << 16;

        levelImage = null;
        // Drops the level picture before the large buffers and background sprites are allocated.
        System.gc();
        //One time setup of off-screen double buffer if not done already
        if (offImage == null) {
            offImage = Image.createImage(screenWidth, screenHeight);
            offGraphics = offImage.getGraphics();

            // Holds a copy of the background behind the ball icons, 48 pixels wide, so
            // drawBallIcons can erase old icons.
            hudImage = Image.createImage(48, digitFont.height);
            hudGraphics = hudImage.getGraphics();
        }

        // Picture number wraps over the available backgrounds: 1 + (level - 1) % levelCycle.
        levelInd = 1 + (level - 1) % levelCycle;
        // Render the level background into the off-screen buffer
        Sprite.baseColor = levelData[0];
        // Sprite.baseColor and altColor are static and read by Sprite, so they must be set before
        // each sprite below is built.
        Sprite.altColor = 0;
        new Sprite(4160, levelInd).draw(offGraphics, 0, 0, 0);
        Sprite background = null;
        System.gc();

        Sprite.baseColor = levelData[1];
        background = new Sprite(4160, levelInd);
        // The second colour pass is limited to the top 12 rows; the full-screen clip is restored
        // afterwards.
        clipTo(offGraphics, 0, 0, screenWidth, 12);
        background.draw(offGraphics, 0, 0, 0);
        clipTo(offGraphics, 0, 0, screenWidth, screenHeight);
        background = null;
        System.gc();

        Sprite.baseColor = levelData[2];
        Sprite.altColor = levelData[3];
        Sprite tile = new Sprite(5184, levelInd);
        // The ground tile is clipped to the bottom 32 rows, matching groundHeight.
        clipTo(offGraphics, 0, screenHeight - 32, screenWidth, 32);
        tile.draw(offGraphics, 0, 0, screenHeight - 64 - (tile.height - screenHeight));
        clipTo(offGraphics, 0, 0, screenWidth, screenHeight);
        tile = null;
        System.gc();

        // Draw the HUD icon
        hudIcon.draw(offGraphics, 0, 1, 1);
        // Copies the region of offImage at (screenWidth - 49, 1) into hudImage; drawBallIcons
        // pastes it back at the same spot.
        hudGraphics.drawImage(offImage, 49 - screenWidth, -1, Graphics.TOP | Graphics.LEFT);
        drawBallIcons();
        updateState(0);

        if (pressKeyText == null) {
            loadingText = Main.text(9);
            labelLeft = Main.text(0);
            labelRight = Main.text(14);
            pressKeyText = Main.text(6);
        }
        if (bestPrefix == null) {
            levelPrefix = Main.text(5);
            finishText = Main.text(7);
            timeUpText = Main.text(8);
            newBestText = Main.text(11);
            bestPrefix = Main.text(10);
        }
        GameCanvas.setFrameInterval(5);
    }

    /**
     * setClip followed by clipRect with the same rectangle leaves exactly that rectangle as the
     * clip.
     */
    public static final void clipTo(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        g.clipRect(x, y, w, h);
    }

    public static final void initBestTimes() {
        // One entry per level triple in levelData, all starting as no record.
        bestTimes = new int[(levelData.length - 4) / 3];
        for (int i = 0; i < bestTimes.length; i++) {
            bestTimes[i] = 0;
        }
    }

    /**
     * Called when a key is pressed, with its game action.
     */
    public final void onKey(int key, int action) {
        // Soft keys are ignored on the finish screen and the picture screen. The left one toggles
        // pause and resume; the right one pauses, or exits when already paused.
        if (isLeftSoft(key)) {
            if (mode != 4 && mode != 5) {
                if (mode == 3) {
                    restoreMode();
                } else {
                    pauseGame(true);
                }
            }
            return;
        } else if (isRightSoft(key)) {
            if (mode != 4 && mode != 5) {
                if (mode == 3) {
                    exitGame();
                } else {
                    pauseGame(false);
                }
            }
            return;
        }

        switch (key) {
            case Canvas.KEY_STAR:
                // cheat: skip to the next level
                if (Settings.cheatsEnabled) {
                    // Guarded by Settings.cheatsEnabled.
                    nextLevel();
                }
                break;
            default:
                switch (action) {
                    case Canvas.UP:
                        upHeld = true;
                        break;

                    case Canvas.LEFT:
                        leftHeld = true;
                        break;

                    case Canvas.RIGHT:
                        rightHeld = true;
                        break;

                    case Canvas.DOWN:
                        downHeld = true;
                        break;

                    case Canvas.FIRE:
                        switch (mode) {
                            // Mode 1 lasts one frame; paint then sets up play.
                            case 0: // Title → Start
                                mode = 1;
                                break;
                            case 2: // Aiming → launch
                                if (subState == 0) {
                                    subState = 1;
                                }
                                break;
                            case 4: // Level complete → LevelPreview
                                levelImage = null;
                                System.gc();
                                // level was already raised by nextLevel, so level - 2 selects the
                                // picture of the level just finished.
                                levelImage = Sprite.loadSplash(1 + (level - 2) % levelCycle, 64);
                                mode = 5;
                                break;
                            case 5: // LevelPreview → Reset/Start
                                // Mode 7 draws the loading text for one frame, and mode 6 then
                                // runs reset(false), so the text stays visible while loading.
                                mode = 7;
                                break;

                            case 8: // Time up → restart level
                                // Mode 9 makes paint call reset(true) without changing level, so
                                // the same level restarts.
                                mode = 9;
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    public final boolean isLeftSoft(int key) {
        return key == GameCanvas.leftSoftKey;
    }

    public final boolean isRightSoft(int key) {
        return key == GameCanvas.rightSoftKey;
    }

    public final void onKeyReleased(int key, int action) {
        if (isLeftSoft(key) || isRightSoft(key)) {
            return;
        }
        switch (action) {
            case Canvas.UP:
                upHeld = false;
                // Clearing the accumulator makes the next press start from slow adjustment again.
                accumUp = 0;
                break;
            case Canvas.LEFT:
                leftHeld = false;
                accumLeft = 0;
                break;
            case Canvas.RIGHT:
                rightHeld = false;
                accumRight = 0;
                break;
            case Canvas.DOWN:
                downHeld = false;
                accumDown = 0;
                break;
        }
    }

    /**
     * Draws the current screen and advances the screen state.
     */
    public final void paint(Graphics g) {
        if (mode == 7) {
            levelImage.draw(g, 0, 0, 0);
            Main.drawText(g, loadingText, 10000, ((screenHeight - Main.textBox.height) >> 1) - (Settings.fontHeight >> 1));
            // The reset waits until the next frame so that this frame, showing the loading text,
            // is drawn first.
            mode = 6;
        } else {
            // Mode 6 skips drawing because reset rebuilds everything; mode 5 shows only the
            // picture.
            if (mode != 6) {
                if (mode == 5) {
                    levelImage.draw(g, 0, 0, 0);
                } else {
                    run(g);
                }
            }

            switch (mode) {
                case 0: {
                    GameCanvas.setFrameInterval(200);
                    int val = bestTimes[bestIndex];
                    // For example, 75 becomes 1:15 and 65 becomes 1:05; a record of 0 shows no
                    // subtitle.
                    int timeMinInt = val / 60;
                    int timeSecInt = val - (timeMinInt * 60);
                    drawCentered(g, levelPrefix + " " + level,
                            bestTimes[bestIndex] == 0 ? null : bestPrefix + " " + timeMinInt + ":" + (timeSecInt < 10 ? "0" : "") + timeSecInt, false);
                    blink = !blink;
                    requestRedraw();
                    break;
                }

                case 1:
                    GameCanvas.setFrameInterval(5);
                    // Clears any stale interruption before play begins.
                    Main.interrupted = false;
                    mode = 2;
                    break;

                case 2:
                    // An interruption pauses play as the soft key would and clears held keys.
                    if (Main.interrupted) {
                        Main.interrupted = false;
                        savedMode = mode;
                        savedTick = GameCanvas.getFrameInterval();
                        mode = 3;
                        // Reset held keys and accumulated values to avoid stale movement after restore
                        leftHeld = false;
                        accumLeft = 0;
                        rightHeld = false;
                        accumRight = 0;
                        upHeld = false;
                        accumUp = 0;
                        downHeld = false;
                        accumDown = 0;
                    }
                    break;

                case 3: {
                    GameCanvas.setFrameInterval(200);
                    if (blink) {
                        Main.drawText(g, labelLeft, 1, screenHeight - Settings.fontHeight - 1);
                        // Called with null graphics to get the width used to right-align the
                        // label.
                        int returnWidth = Main.drawText(null, labelRight, 0, 0);
                        Main.drawText(g, labelRight, screenWidth - returnWidth - 1, screenHeight - Settings.fontHeight - 1);
                    }
                    blink = !blink;
                    requestRedraw();
                    break;
                }

                case 4:
                    GameCanvas.setFrameInterval(200);
                    drawCentered(g, finishText, state == 9 ? newBestText : null, false);
                    blink = !blink;
                    requestRedraw();
                    break;

                case 5:
                    drawCentered(g, "", null, true);
                    blink = !blink;
                    break;

                case 6:
                    reset(false);
                    break;

                case 8:
                    GameCanvas.setFrameInterval(200);
                    drawCentered(g, timeUpText, null, false);
                    blink = !blink;
                    requestRedraw();
                    break;

                case 9:
                    reset(true);
                    break;

            }
        }
    }

    /**
     * Handles the physics and drawing of play.
     */
    public final void run(Graphics g) {
        // Saves the position before this frame's movement for the hit test at the end.
        long lastPosX;
        long currentTime = System.currentTimeMillis();
        lastPosX = ballX;
        long lastPosY = ballY;
        // Outside play, including while paused, the timestamp is cleared, so the frame after
        // resuming gets dt 0 and paused time isn't counted.
        if (mode != 2) {
            lastTime = 0;
        }
        long dt;
        if (lastTime == 0) {
            dt = 0;
        } else {
            // For example, 50 ms gives (50 << 16) / 1000 = 3276, which is 0.05 s; the cap of 6553
            // limits long stalls to 0.1 s.
            long timeSinceLast = currentTime - lastTime;
            // elapsed seconds in 16.16, capped at 0.1 s
            dt = Math.min((timeSinceLast << 16) / 1000, 6553);
        }
        lastTime = currentTime;

        // The background, its colour passes and the HUD icons all come from the prebuilt offImage.
        g.drawImage(offImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (mode == 2) {
            updateState(dt);
            switch (subState) {
                // aiming phase: held keys change angle and power
                case 0:
                    // ANGLE_INC is about 0.8. Turning adds the accumulator to the angle once per
                    // frame, so holding a key turns faster and faster up to 6 steps per frame,
                    // while power changes by dt × accum.
                    final long ANGLE_INC = 52428;
                    final long MAX_ACCUM = 393216;
                    if (leftHeld) {
                        accumLeft = Math.min(accumLeft + ((dt * ANGLE_INC) >> 16), MAX_ACCUM);//fixed multiply
                        aimAngle += accumLeft;
                    }
                    if (rightHeld) {
                        accumRight = Math.min(accumRight + ((dt * ANGLE_INC) >> 16), MAX_ACCUM);//fixed multiply
                        aimAngle -= accumRight;
                    }
                    if (upHeld) {
                        accumUp += ANGLE_INC;
                        aimPower -= ((dt * accumUp) >> 16);//fixed multiply
                    }
                    if (downHeld) {
                        accumDown += ANGLE_INC;
                        aimPower += ((dt * accumDown) >> 16);//fixed multiply
                    }

                    // Clamps
                    aimAngle = Math.max(aimAngle, -3276800L);
                    // Clamps keep the angle within 50 steps of straight up and the power between
                    // -45 and -10.
                    aimAngle = Math.min(aimAngle, 3276800L);
                    aimPower = Math.max(aimPower, -2949120L);
                    aimPower = Math.min(aimPower, -655360L);
                    break;
                // launch: set the starting velocity from angle and power
                case 1:
                    subState = 2;
                    final long LAUNCH_SPEED = 5242L;
                    // With angle 0 and power -17.5, velY = -1146880 × 126 × 5242 >> 16, about -176
                    // pixels per second; the ball doesn't move until the next frame.
                    velX = (aimPower * sin((int) aimAngle) * LAUNCH_SPEED) >> 16;//fixed multiply
                    velY = (aimPower * cos((int) aimAngle) * LAUNCH_SPEED) >> 16;//fixed multiply
                    break;

                // flying phase: main simulation
                case 2:
                    if (moveBall(g, dt)) {
                        // The next throw starts wherever the ball came to rest.
                        subState = 0;
                    }
                break;
            }
        }

        // dt is 0 outside play, so the clock only runs during mode 2.
        timeLeft -= dt;
        if (timeLeft < 0) {
            timeLeft = 0;
            // Time-up waits until the bar is settled in state 0.
            if (ballsLeft > 0 && state == 0) {
                timeUp();
            }
        }

        final int HOR_MARGIN = 3;
        int pos = 1 + (hudIcon.width + HOR_MARGIN);
        int seconds = (int)(timeLeft >> 16);

        // split the remaining seconds into minutes (digit) and seconds
        int digit = 0;
        // For example, 75 s leaves digit 1 and seconds 15.
        while(seconds > 59) {
            seconds -= 60;
            digit++;
        }
        digitFont.draw(g, digit, pos, 1);
        // Each glyph advance is narrowed by 2 pixels to tighten the digits.
        pos += digitFont.frames[digit].getWidth() - 2;

        // : --> 10 in digit font image
        digitFont.draw(g, 10, pos, 1);
        pos += digitFont.frames[10].getWidth() - 2;
            
        digit = seconds / 10;
        digitFont.draw(g, digit, pos, 1);
        pos += digitFont.frames[digit].getWidth() - 2;

        //second digit. Last.    
        digitFont.draw(g, seconds - (digit * 10), pos, 1);

        // the aiming aid is shown only while aiming with balls left
        boolean showAim = mode == 2 && subState == 0 && ballsLeft > 0 && state != 4 && (ballsLeft > 1 || state != 3);
        // The cast binds before the shift, so ballX is truncated to int first; this agrees with >>
        // 16 while the value fits in an int.
        int ballPixelX = (int) ballX >> 16;
        int ballPixelY = (int) ballY >> 16;
        // Frame 3 is drawn at launchY under the ball's x, so it follows the ball sideways.
        ballSprite.draw(g, 3, ballPixelX - 15, launchY);
        barSprites[facing].draw(g, 1, barX, barY);
        // Near the ground band, frame 1 is drawn unclipped, then frame 0 is clipped to above the
        // band.
        if (ballPixelY + 15 >= screenHeight - groundHeight) {
            ballSprite.draw(g, 1, ballPixelX - 15, ballPixelY - 15);
        }
        clipTo(g, 0, 0, screenWidth, screenHeight - groundHeight);
        ballSprite.draw(g, 0, ballPixelX - 15, ballPixelY - 15);
        clipTo(g, 0, 0, screenWidth, screenHeight);
        if (showAim && hintLength > 0) {
            drawTrajectory(g, hintLength, dt);
        }
        barSprites[facing].draw(g, 0, barX, barY);
        if (showAim) {
            // The marker sits (aimPower × sin) >> 22 from the ball, about 34 pixels above it at
            // the starting aim.
            ballSprite.draw(g, 2, (int) (ballPixelX + ((aimPower * sin((int) aimAngle)) >> 22) - 2L), (int) (ballPixelY + ((aimPower * cos((int) aimAngle)) >> 22) - 2L));
        }
        // while falling, check whether the ball landed on the target
        if (velY > 0) {
            // Hit only while falling: either the ball's pixel lies within squared distance 6 of
            // the tip, or this frame's path crossed the 20-pixel segment starting 10 pixels left
            // of barTipX at barY.
            int length = 0;
            // squared distance to the target's front point
            {
                int sdx = ballPixelX - barTipX;
                int sdy = ballPixelY - barY;
                length = sdx * sdx + sdy * sdy;
            }
            // or: did this frame's movement cross the target's top edge?
            long dx = ballX - lastPosX;
            long dy = ballY - lastPosY;
            long ax = (barTipX - 10) << 16;
            long ay = barY << 16;
            // The segment is 20 pixels long (1310720) and horizontal.
            long segX = 1310720L;
            long segY = 0L;
            // u and r are the two crossing parameters in 16.16; both within 0..65536 means the
            // paths intersect. Zero denominators, meaning parallel movement, are replaced by 1.
            long numerator = -(lastPosX - ax) * dy + (lastPosY - ay) * dx >> 16;
            long denominator = -segX * dy + segY * dx >> 16;
            // If denominator is zero, avoid division by zero
            if (denominator == 0) {
                denominator = 1;
            }
            long u = (numerator << 16) / denominator;
            if (u >= 0 && u <= 65536L) {
                long v = (ax - lastPosX) * segY - (ay - lastPosY) * segX >> 16;
                long m = dx * segY - dy * segX >> 16;
                if (m == 0) {
                    m = 1;
                }
                long r = (v << 16) / m;
                if (r >= 0 && r <= 65536L) {
                    length = 0;
                }
            }

            // A hit is set whatever the current state is.
            if (length < 6) {
                state = 2;
            }
        }
    }

    public final void drawBallIcons() {
        int x = screenWidth - 1;
        // Restores the saved background strip first, so reducing ballsLeft leaves no old icons
        // behind.
        offGraphics.drawImage(hudImage, screenWidth - 48 - 1, 1, Graphics.TOP | Graphics.LEFT);
        // Icons are drawn right to left from the right edge into offImage, so they stay until the
        // next call.
        for (int i = 0; i < ballsLeft; i++) {
            x -= digitFont.frames[11].getWidth();
            digitFont.draw(offGraphics, 11, x, 1);
        }
    }

    public final void drawCentered(Graphics g, String title, String subtitle, boolean bottom) {
        // With a subtitle the lines sit a full line apart; a lone title and the prompt sit half a
        // line either side of the middle.
        int space = ((Settings.fontHeight + Settings.lineGap) / (subtitle == null ? 2 : 1));
        int middleY = (screenHeight - Settings.fontHeight) >> 1;
        Main.drawText(g, title, 10000, middleY - space);
        if (subtitle != null) {
            Main.drawText(g, subtitle, 10000, middleY);
        }
        if (blink) {
            Main.drawText(g, pressKeyText, 10000, (!bottom ? middleY + space : screenHeight - Settings.fontHeight - 1));
        }
    }

    // dotted preview of the launch path
    public final void drawTrajectory(Graphics g, int dots, long deltaTime) {
        long x = ballX;
        long y = ballY;
        // Uses the same launch formula as run, so the preview starts with the velocity the throw
        // will get.
        long xs = (sin((int) aimAngle) * aimPower * 5242) >> 16;
        long ys = (cos((int) aimAngle) * aimPower * 5242) >> 16;

        // The first dot falls after 10 to 15 substeps, depending on dotPhase; each later dot comes
        // 6 substeps (about 0.18 s) after the previous one.
        int stepsToDot = 10;
        dotPhase += (deltaTime << 1);
        if (dotPhase >= 0x10000) {
            dotPhase = 0;
        }
        stepsToDot += (int) ((dotPhase * 6) >> 16);
        // dots is how many dots to draw
        while (dots > 0) {
            // Repeats moveBall's full-substep order (move, drag of 65438, gravity of 589800) but
            // ignores walls and the bar.
            x += (xs * 1966) >> 16;
            y += (ys * 1966) >> 16;
            xs = (xs * 65438L >> 16);
            ys = (ys * 65438L >> 16) + 589800L;

            if (--stepsToDot == 0) {
                stepsToDot = 6;
                dots--;
                int dotY = (int) (y >> 16);
                // Returns early, so fewer dots than requested appear when the path reaches the
                // ground.
                if (dotY > groundY) {//below the ground: stop
                    return;
                }
                g.setColor(12582912);
                g.fillRect((int) (x >> 16), dotY, 2, 2);

            }
        }
    }

    public final void updateObstaclePositions() {
        int i;
        for (i = 0; i < obstacleOffsets.length; i++) {
            // A left bar slides left off-screen as barOffset grows; a right bar mirrors from the
            // right edge and slides right.
            if (facing == 0) {
                obstaclePositions[i][0] = (obstacleOffsets[i][0] << 16) - barOffset;
            } else {
                obstaclePositions[i][0] = ((screenWidth - obstacleOffsets[i][0]) << 16) + barOffset;
            }
            obstaclePositions[i][1] = (barY + obstacleOffsets[i][1]) << 16;
        }
    }

    public final void exitGame() {
        // exitCode 3 is read back by the host through getExitCode.
        GameCanvas.setFrameInterval(savedTick);
        exitCode = 3;
    }

    public final void restoreMode() {
        GameCanvas.setFrameInterval(savedTick);
        mode = savedMode;
        requestRedraw();
    }

    /**
     * A paused game is never paused again here, because onKey handles mode 3 separately.
     */
    public final void pauseGame(boolean keyUp) {
        savedMode = mode;
        savedTick = GameCanvas.getFrameInterval();
        mode = 3;
    }

    public final int getExitCode() {
        return exitCode;
    }

    public static final void loadBestTimes(DataInputStream stream) throws IOException {
        // The count comes from the stream, so it may differ from the level count; saveBestTimes
        // writes the same layout.
        bestTimes = new int[stream.readInt()];
        for (int i = 0; i < bestTimes.length; i++) {
            bestTimes[i] = stream.readInt();
        }
    }

    /** Signals the canvas that the next frame needs repainted even if no logic changed. */
    public final void requestRedraw() {
        redraw = true;
    }

    public static final void saveBestTimes(DataOutputStream stream) throws IOException {
        stream.writeInt(bestTimes.length);
        for (int i = 0; i < bestTimes.length; i++) {
            stream.writeInt(bestTimes[i]);
        }
    }

    /**
     * Fast sine approximation using the pre-calculated table (256 steps per turn in bits 16..23).
     */
    public final int sin(int value) {
        // Index 0..255 over a full turn. Quadrants mirror or negate the quarter table: x = 64 →
        // sinTable[63], x = 128 → 0, x = 192 → -sinTable[63]. Negative angles wrap through the
        // mask, so -6 steps gives x = 250.
        int x = ((value >> 16) & 0xff);
        if (x < 64) {
            return sinTable[x];
        }
        if (x < 128) {
            return sinTable[127 - x];
        }
        if (x < 192) {
            return -sinTable[x - 128];
        }
        return -sinTable[63 - (x - 192)];
    }

    /**
     * Fast cosine approximation.
     */
    public final int cos(int value) {
        // 1 << 22 is 64 steps, a quarter turn.
        return sin(value + (1 << 22));
    }
}
