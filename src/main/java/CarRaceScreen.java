import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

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

    public boolean blink;
    public boolean redraw = true;

    public boolean upHeld;
    public boolean downHeld;
    public boolean leftHeld;
    public boolean rightHeld;

    // Acceleration built up while a direction is held
    public long accumUp;
    public long accumDown;
    public long accumLeft;
    public long accumRight;

    // --- Race State (Fixed-point: 16.16) ---
    public long carX, carY;
    public long velX, velY;
    public int laps;
    public long timeLeft;
    public long angle;
    public long throttle;

    public int savedTick;
    public int savedMode;
    
    // --- Constants & Math Tables ---
    public static final int screenWidth = Main.screenWidth();
    public static final int screenHeight = Main.screenHeight();
    public static final int colorCount = GameCanvas.backgroundCount;
    public static final byte[] levelData = Main.loadBytes("/k30.hex", false);

    private static final int hudH = 32;
    private static final int wallMargin = 15;
    public static final int wallRight = screenWidth - wallMargin;
    
    // Quarter sine wave in 64 steps, scaled to 126.
    public static final byte[] sinTable;
    static {
        sinTable = new byte[]{0, 3, 6, 9, 12, 15, 18, 21, 24, 27, 30, 33, 36, 39, 42, 45, 48, 51, 54, 57, 59, 62, 65,
                67, 70, 73, 75, 78, 80, 82, 85, 87, 89, 91, 94, 96, 98, 100, 102, 103, 105, 107, 108, 110, 112, 113,
                114, 116, 117, 118, 119, 120, 121, 122, 123, 123, 124, 125, 125, 126, 126, 126, 126, 126};
    }

    public static final int hudBottom = screenHeight - 58;
    public static final int groundY = screenHeight - 24;
    public static final int hudTop = groundY - 14;
    public int wheelBaseY;

    public Sprite carSprite = null;
    public Sprite[] wheelSprites = new Sprite[2];
    public int wheelWidth;
    public int frontX;
    public int rearX;
    public Sprite digitFont = null;
    public static Image hudImage;
    public static Graphics hudGraphics;
    public static Image offImage;
    public static Graphics offGraphics;
    public Sprite hudBackground = null;
    public static int[] bestTimes;
    public int bestIndex;
    public Sprite levelImage;

    public static final long[][] wheelOffsets = {
        { 2, 2 },
        { 10, 2 },
        { 42, 2 }
    };

    public int[] wheelRadii = {
        8,
        8,
        4
    };
    
    public long[][] wheelPos = new long[wheelOffsets.length][2];

    public long lastTime;

    public int smokeCount;
    public long particlePhase;
    public String startText;
    public String labelLeft;
    public String timeLabel;
    public String retryText;
    public String levelPrefix;
    public String finishText;
    public String menuText;
    public String newBestText;
    public String bestPrefix;

    public CarRaceScreen() {
        reset(true);
    }

    private static final long fixedDiv(long a, long b) {
        return (a << 16) / b;
    }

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

    public final int speedLevel() {
        return 4 + (distance >> 15);
    }

    public final void crash() {
        // time ran out before all laps were done
        mode = 8;
    }

    private static final long mulFix(long a, long b) {
        return (a * b) >> 16;
    }

    public final void bounce(boolean isVertical) {
        // Keeps between half and all of the speed; glancing hits lose less.
        long velLength = isqrt(mulFix(velX, velX) + mulFix(velY, velY));
        if (velLength == 0L) {
            velLength = 1L;
        }
        long nx = fixedDiv(velX, velLength);
        long ny = fixedDiv(velY, velLength);

        long velScale = 32768L + (Math.min(
                Math.abs(nx * (isVertical ? 0L : nx) + ny * (isVertical ? ny : 0L) >> 16), 65536L) * 32768L >> 16);
        velX = (velX * velScale) >> 16;//fixed multiply
        velY = (velY * velScale) >> 16;//fixed multiply
    }

    public final void collideWheel(int wheelNum, int radius, Graphics g) {
        // Distance from car center to this wheel
        long dxFix = carX - wheelPos[wheelNum][0];
        long dyFix = carY - wheelPos[wheelNum][1];
        long distSqFix = mulFix(dxFix, dxFix) + mulFix(dyFix, dyFix);
        
        if (distSqFix <= 32L * (radius + 2) << 16) {
            dxFix = carX - wheelPos[wheelNum][0];
            dyFix = carY - wheelPos[wheelNum][1];
            distSqFix = mulFix(dxFix, dxFix) + mulFix(dyFix, dyFix);
            long dist = isqrt(distSqFix);
            // Normal direction
            long nx = fixedDiv(dxFix, dist);
            long ny = fixedDiv(dyFix, dist);

            // Reflect velocity along normal
            long dot = mulFix(velX, nx) + mulFix(velY, ny);
            long rx  = mulFix(nx, dot);
            long ry  = mulFix(ny, dot);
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
     * Returns true once the car has come to rest on the ground.
     */
    public final boolean stepCar(Graphics g, long limit) {
        long timeStepFix = 1966L;

        while (limit > 0L) {
            long step = limit > timeStepFix ? timeStepFix : limit;
            limit -= step;

            carX += (velX * step) >> 16;
            carY += (velY * step) >> 16;//fixed multiply
            
            long damping = 65536 - ((3276L * step) >> 16);
            velX = (velX * damping) >> 16;//fixed multiply
            velY = (velY * damping) >> 16;//fixed multiply
            
            velY = velY + (300L * step);// gravity
            
            for (int i = 0; i < wheelPos.length; i++) {
                collideWheel(i, wheelRadii[i], g);
            }
            
            int ix = (int) (carX >> 16);
            int iy = (int) (carY >> 16);
            if ((ix <= wallMargin && velX < 0) || (ix >= wallRight && velX > 0)) {
                bounce(true);
                velX = -velX;
            }

            if (iy >= groundY && velY > 0) {
                bounce(false);
                iy = groundY + (groundY - iy);
                velY = -velY;
                carY = iy << 16;
                
                if (state == 2) {
                    state = 3;
                    distance = 0;
                }
            }

            // Stop if velocity too small and on ground
            boolean isSpeedTooLow = Math.abs(velX) < 655360L && Math.abs(velY) < 655360L;
            if (isSpeedTooLow && (carY >> 16) > groundY - 2) {
                velX = 0L;
                velY = 0L;
                return true;
            }
        }
        
        return false;
    }

    public int distance;
    public int maxDistance;

    public final void updateState(long millis) {
        switch (state) {
            case 1:
                distance -= millis * speedLevel();
                if (distance < 0) {
                    distance = 0;
                    state = 0;
                }
                updateWheelPositions();
                break;

            case 3:
                distance += millis * speedLevel();
                if (distance > maxDistance) {
                    distance = maxDistance;
                    state = 4;
                }
                updateWheelPositions();
                break;

            case 4:
                state = 5;
                if (laps > 0) {
                    laps--;
                    drawLaps();
                }
                if (laps == 0) {
                    state = 6;
                }
                break;

            case 5:
                state = 1;
                if (facing == 0) {
                    facing = 1;
                    distance = maxDistance;
                } else {
                    facing = 0;
                    distance = maxDistance;
                }
                wheelBaseY = 20 + Main.random(hudBottom - 20);
                break;

            case 6:
                state = 7;
                break;

            case 7:
                state = 8;
                break;

            case 8:
                state = 0;
                int millisInt = (int) (timeLeft >> 16);
                if (millisInt > bestTimes[bestIndex]) {
                    bestTimes[bestIndex] = millisInt;
                    state = 9;
                }
                nextLevel();
                break;
        }

        if (facing == 0) {
            rearX = ((0 - distance) >> 16);
            frontX = rearX + 28;
        } else {
            int rightMargin = (screenWidth - wheelWidth) + (distance >> 16);
            rearX = rightMargin;
            frontX = rightMargin + wheelWidth - 28;
        }
    }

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
        downHeld = false;
        leftHeld = false;
        rightHeld = false;
        accumUp = 0;
        accumDown = 0;
        accumLeft = 0;
        accumRight = 0;

        carX = (long) screenWidth << 15;//horizontal centre of the screen, 16.16
        carY = (long) groundY << 16;
        velX = 0;
        velY = 0;

        //read current level data
        levelInd = 4 + Math.min(levelData.length - 4 - 3, (level - 1) * 3);
        laps = levelData[levelInd];
        timeLeft = 0x10000 + // 1 second extra
                (levelData[levelInd + 1] << 16) -//set amount of seconds for level
                1;//and one 16.16 step less
        smokeCount = levelData[levelInd + 2];

        angle = smokeCount == 0 ? 0 : -393216;//smoke enabled?
        throttle = -1146880;
        //trim best time index to level count
        bestIndex = Math.min(bestTimes.length - 1, level - 1);
        if (hudBackground == null) {
            carSprite = Sprite.load("/k20.hex", 0);
            wheelSprites[0] = Sprite.load("/k21.hex", 0);
            wheelSprites[1] = Sprite.load("/k21.hex", 32);
            digitFont = Sprite.load("/k22.hex", 0);
            hudBackground = Sprite.load("/k23.hex", 0);
        }
        state = 5;
        facing = 1;
        wheelWidth = wheelSprites[0].width;
        maxDistance = wheelWidth << 16;

        levelImage = null;
        System.gc();
        //One time setup of off-screen double buffer if not done already
        if (offImage == null) {
            offImage = Image.createImage(screenWidth, screenHeight);
            offGraphics = offImage.getGraphics();

            hudImage = Image.createImage(48, digitFont.height);
            hudGraphics = hudImage.getGraphics();
        }

        levelInd = 1 + (level - 1) % colorCount;
        // Render the level background into the off-screen buffer
        Sprite.baseColor = levelData[0];
        Sprite.altColor = 0;
        new Sprite(4160, levelInd).draw(offGraphics, 0, 0, 0);
        Sprite background = null;
        System.gc();

        Sprite.baseColor = levelData[1];
        background = new Sprite(4160, levelInd);
        clipTo(offGraphics, 0, 0, screenWidth, 12);
        background.draw(offGraphics, 0, 0, 0);
        clipTo(offGraphics, 0, 0, screenWidth, screenHeight);
        background = null;
        System.gc();

        Sprite.baseColor = levelData[2];
        Sprite.altColor = levelData[3];
        Sprite hudOverlay = new Sprite(5184, levelInd);
        clipTo(offGraphics, 0, screenHeight - 32, screenWidth, 32);
        hudOverlay.draw(offGraphics, 0, 0, screenHeight - 32 - 32 + 0 - (hudOverlay.height - screenHeight));
        clipTo(offGraphics, 0, 0, screenWidth, screenHeight);
        hudOverlay = null;
        System.gc();

        // Initialize HUD background overlay
        hudBackground.draw(offGraphics, 0, 1, 1);
        hudGraphics.drawImage(offImage, 49 - screenWidth, -1, 20);
        drawLaps();
        updateState(0);

        if (retryText == null) {
            startText = Main.text(9);
            labelLeft = Main.text(0);
            timeLabel = Main.text(14);
            retryText = Main.text(6);
        }
        if (bestPrefix == null) {
            levelPrefix = Main.text(5);
            finishText = Main.text(7);
            menuText = Main.text(8);
            newBestText = Main.text(11);
            bestPrefix = Main.text(10);
        }
        GameCanvas.setFrameInterval(5);
    }

    public static final void clipTo(Graphics g, int xx1, int yy1, int ww1, int hh1) {
        g.setClip(xx1, yy1, ww1, hh1);
        g.clipRect(xx1, yy1, ww1, hh1);
    }

    public static final void initBestTimes() {
        bestTimes = new int[(levelData.length - 4) / 3];
        final int len1 = bestTimes.length;
        for (int i1 = 0; i1 < len1; i1++) {
            bestTimes[i1] = 0;
        }
    }

    /**
     * Called when a key is pressed; repeatCount carries the game action.
     */
    public final void onKey(int key, int repeatCount) {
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
            case 42 /* KEY_POUND */:
                // cheat: skip to the next level
                if (Settings.cheatsEnabled) {
                    nextLevel();
                }
                break;
            default:
                switch (repeatCount) {
                    case 1:
                        upHeld = true;
                        break;

                    case 2:
                        downHeld = true;
                        break;

                    case 5:
                        leftHeld = true;
                        break;

                    case 6:
                        rightHeld = true;
                        break;

                    case 8:
                        switch (mode) {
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
                                int idx = 1 + (level - 2) % colorCount;
                                levelImage = Sprite.loadSplash(idx, 64);
                                mode = 5;
                                break;
                            case 5: // LevelPreview → Reset/Start
                                mode = 7;
                                break;

                            case 8: // Time up → restart level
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
        return key == -6;
    }

    public final boolean isRightSoft(int key) {
        return key == -7;
    }

    public final void onKeyReleased(int key, int keyRepeated) {
        if (isLeftSoft(key) || isRightSoft(key)) {
            return;
        }
        switch (keyRepeated) {
            case 1:
                upHeld = false;
                accumUp = 0;
                break;
            case 2:
                downHeld = false;
                accumDown = 0;
                break;
            case 5:
                leftHeld = false;
                accumLeft = 0;
                break;
            case 6:
                rightHeld = false;
                accumRight = 0;
                break;
        }
    }

    /**
     * Draws the current screen and advances the screen state.
     */
    public final void paint(Graphics g) {
        if (mode == 7) {
            levelImage.draw(g, 0, 0, 0);
            Main.drawText(g, startText, 10000, ((screenHeight - Main.textBox.height) >> 1) - (Settings.fontHeight >> 1));
            mode = 6;
        } else {
            if (mode != 6) {
                if (mode == 5) {
                    levelImage.draw(g, 0, 0, 0);
                } else {
                    drawRace(g);
                }
            }

            switch (mode) {
                case 0: {
                    GameCanvas.setFrameInterval(200);
                    int val = bestTimes[bestIndex];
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
                    Main.interrupted = false;
                    mode = 2;
                    break;

                case 2:
                    if (Main.interrupted) {
                        Main.interrupted = false;
                        savedMode = mode;
                        savedTick = GameCanvas.getFrameInterval();
                        mode = 3;
                        // Reset held keys and accumulated values to avoid stale movement after restore
                        downHeld = false;
                        accumDown = 0;
                        leftHeld = false;
                        accumLeft = 0;
                        upHeld = false;
                        accumUp = 0;
                        rightHeld = false;
                        accumRight = 0;
                    }
                    break;

                case 3: {
                    GameCanvas.setFrameInterval(200);
                    if (blink) {
                        String label = labelLeft;
                        String returnStr = timeLabel;
                        Main.drawText(g, label, 1, screenHeight - Settings.fontHeight - 1);
                        int returnWidth = Main.drawText(null, returnStr, 0, 0);
                        Main.drawText(g, returnStr, screenWidth - returnWidth - 1, screenHeight - Settings.fontHeight - 1);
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
                    drawCentered(g, menuText, null, false);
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
     * Handles the physics and drawing of the racing mode.
     */
    public final void drawRace(Graphics g) {
        long lastPosX;
        long currentTime1 = System.currentTimeMillis();
        lastPosX = carX;
        long lastPosY = carY;
        if (mode != 2) {
            lastTime = 0;
        }
        long dt;
        if (lastTime == 0) {
            dt = 0;
        } else {
            long timeSinceLast = currentTime1 - lastTime;
            // elapsed seconds in 16.16, capped at 0.1 s
            dt = Math.min((timeSinceLast << 16) / 1000, 6553);
        }
        lastTime = currentTime1;

        g.drawImage(offImage, 0, 0, 20);
        if (mode == 2) {
            updateState(dt);
            switch (subState) {
                // aiming phase: held keys change angle and throttle
                case 0:
                    final long ANGLE_INC = 52428;
                    final long MAX_ACCUM = 393216;
                    if (downHeld) {
                        accumDown = Math.min(accumDown + ((dt * ANGLE_INC) >> 16), MAX_ACCUM);//fixed multiply
                        angle += accumDown;
                    }
                    if (leftHeld) {
                        accumLeft = Math.min(accumLeft + ((dt * ANGLE_INC) >> 16), MAX_ACCUM);//fixed multiply
                        angle -= accumLeft;
                    }
                    if (upHeld) {
                        accumUp += ANGLE_INC;
                        throttle -= ((dt * accumUp) >> 16);//fixed multiply
                    }
                    if (rightHeld) {
                        accumRight += ANGLE_INC;
                        throttle += ((dt * accumRight) >> 16);//fixed multiply
                    }

                    // Clamps
                    angle = Math.max(angle, -3276800L);
                    angle = Math.min(angle, 3276800L);
                    throttle = Math.max(throttle, -2949120L);
                    throttle = Math.min(throttle, -655360L);
                    break;
                // launch: set the starting velocity from angle and throttle
                case 1:
                    subState = 2;
                    final long THROTTLE_SPEED = 5242L;
                    velX = (throttle * sin((int) angle) * THROTTLE_SPEED) >> 16;//fixed multiply
                    velY = (throttle * cos((int) angle) * THROTTLE_SPEED) >> 16;//fixed multiply
                    break;

                // flying phase: main simulation
                case 2:
                    if (stepCar(g, dt)) {
                        subState = 0;
                    }
                break;
            }
        }

        timeLeft -= dt;
        if (timeLeft < 0) {
            timeLeft = 0;
            if (laps > 0 && state == 0) {
                crash();
            }
        }

        final int HOR_MARGIN = 3;
        int pos = 1 + (hudBackground.width + HOR_MARGIN);
        int millis = (int)(timeLeft >> 16);

        // split the remaining seconds into minutes (tt) and seconds
        int tt = 0;
        while(millis > 59) {
            millis -= 60;
            tt++;
        }
        digitFont.draw(g, tt, pos, 1);
        pos += digitFont.frames[tt].getWidth() - 2;

        // : --> 10 in digit font image
        digitFont.draw(g, 10, pos, 1);
        pos += digitFont.frames[10].getWidth() - 2;
            
        tt = millis / 10;
        digitFont.draw(g, tt, pos, 1);
        pos += digitFont.frames[tt].getWidth() - 2;

        //second digit. Last.    
        digitFont.draw(g, millis - (tt * 10), pos, 1);

        // the aiming aid is shown only while aiming with laps left
        boolean goneOnce = mode == 2 && subState == 0 && laps > 0 && state != 4 && (laps > 1 || state != 3);
        int carXInt = (int) carX >> 16;
        int carYInt = (int) carY >> 16;
        carSprite.draw(g, 3, carXInt - 15, hudTop);
        wheelSprites[facing].draw(g, 1, rearX, wheelBaseY);
        if (carYInt + 15 >= screenHeight - hudH) {
            carSprite.draw(g, 1, carXInt - 15, carYInt - 15);
        }
        clipTo(g, 0, 0, screenWidth, screenHeight - hudH);
        carSprite.draw(g, 0, carXInt - 15, carYInt - 15);
        clipTo(g, 0, 0, screenWidth, screenHeight);
        if (goneOnce && smokeCount > 0) {
            drawSmoke(g, smokeCount, dt);
        }
        wheelSprites[facing].draw(g, 0, rearX, wheelBaseY);
        if (goneOnce) {
            carSprite.draw(g, 2, (int) (carXInt + ((throttle * sin((int) angle)) >> 22) - 2L), (int) (carYInt + ((throttle * cos((int) angle)) >> 22) - 2L));
        }
        // while falling, check whether the car landed in the target
        if (velY > 0) {
            int length = 0;
            // squared distance to the target's front point
            {
                int sdx = carXInt - frontX;
                int sdy = carYInt - wheelBaseY;
                length = sdx * sdx + sdy * sdy;
            }
            // or: did this frame's movement cross the target's top edge?
            long dx = carX - lastPosX;
            long dy = carY - lastPosY;
            long tank = (frontX - 10) << 16;
            long guitar = wheelBaseY << 16;
            long dvx = 1310720L;
            long SMOKE_LOSS = 0L;
            long MX_DIV = 65536;
            long something = -(lastPosX - tank) * dy + (lastPosY - guitar) * dx >> 16;
            long sdvx = -dvx * dy + SMOKE_LOSS * dx >> 16;
            // If denominator is zero, avoid division by zero
            if (sdvx == 0) {
                sdvx = 1;
            }
            long u = (something << 16) / sdvx;
            if (u >= 0 && u <= MX_DIV) {
                long v = (tank - lastPosX) * SMOKE_LOSS - (guitar - lastPosY) * dvx >> 16;
                long m = dx * SMOKE_LOSS - dy * dvx >> 16;
                if (m == 0) {
                    m = 1;
                }
                long r = (v << 16) / m;
                if (r >= 0 && r <= MX_DIV) {
                    length = 0;
                }
            }

            if (length < 6) {
                state = 2;
            }
        }
    }

    public final void drawLaps() {
        int x1 = screenWidth - 1;
        offGraphics.drawImage(hudImage, screenWidth - 48 - 1, 1, 20);
        for (int i1 = 0; i1 < laps; i1++) {
            x1 -= digitFont.frames[11].getWidth();
            digitFont.draw(offGraphics, 11, x1, 1);
        }
    }

    public final void drawCentered(Graphics g, String string, String string1, boolean simpleState) {
        int space = ((Settings.fontHeight + Settings.lineGap) / (string1 == null ? 2 : 1));
        int middleY = (screenHeight - Settings.fontHeight) >> 1;
        Main.drawText(g, string, 10000, middleY - space);
        if (string1 != null) {
            Main.drawText(g, string1, 10000, middleY);
        }
        if (blink) {
            Main.drawText(g, retryText, 10000, (!simpleState ? middleY + space : screenHeight - Settings.fontHeight - 1));
        }
    }

    // dotted preview of the launch path
    public final void drawSmoke(Graphics g, int amount, long deltaTime) {
        long x = carX;
        long y = carY;
        long xs = (sin((int) angle) * throttle * 5242) >> 16;
        long ys = (cos((int) angle) * throttle * 5242) >> 16;

        int interval = 10;
        particlePhase += (deltaTime << 1);
        if (particlePhase >= 0x10000) {
            particlePhase = 0;
        }
        interval += (int) ((particlePhase * 6) >> 16);
        // Amount defines how many dots to draw
        while (amount > 0) {
            x += (xs * 1966) >> 16;
            y += (ys * 1966) >> 16;
            xs = (xs * 65438L >> 16);
            ys = (ys * 65438L >> 16) + 589800L;

            if (--interval == 0) {
                interval = 6;
                amount--;
                int carYInt = (int) (y >> 16);
                if (carYInt > groundY) {//below the ground: stop
                    return;
                }
                g.setColor(12582912);
                g.fillRect((int) (x >> 16), carYInt, 2, 2);

            }
        }
    }

    public final void updateWheelPositions() {
        int i2;
        for (i2 = 0; i2 < wheelOffsets.length; i2++) {
            if (facing == 0) {
                wheelPos[i2][0] = (wheelOffsets[i2][0] << 16) - distance;
            } else {
                wheelPos[i2][0] = ((screenWidth - wheelOffsets[i2][0]) << 16) + distance;
            }
            wheelPos[i2][1] = (wheelBaseY + wheelOffsets[i2][1]) << 16;
        }
    }

    public final void exitGame() {
        GameCanvas.setFrameInterval(savedTick);
        exitCode = 3;
    }

    public final void restoreMode() {
        GameCanvas.setFrameInterval(savedTick);
        mode = savedMode;
        requestRedraw();
    }

    public final void pauseGame(boolean keyUp) {
        savedMode = mode;
        savedTick = GameCanvas.getFrameInterval();
        mode = 3;
    }

    public final int getExitCode() {
        return exitCode;
    }

    public static final void loadBestTimes(DataInputStream stream) throws IOException {
        int length = stream.readInt();
        bestTimes = new int[length];
        final int len = bestTimes.length;
        for (int i = 0; i < len; i++) {
            bestTimes[i] = stream.readInt();
        }
    }

    /** Signals the canvas that the next frame needs repainted even if no logic changed. */
    public final void requestRedraw() {
        redraw = true;
    }

    public static final void saveBestTimes(DataOutputStream stream) throws IOException {
        int len = bestTimes.length;
        stream.writeInt(len);
        for (int i = 0; i < len; i++) {
            stream.writeInt(bestTimes[i]);
        }
    }

    /**
     * Fast sine approximation using the pre-calculated table (256 steps per turn in bits 16..23).
     */
    public final int sin(int value) {
        int idx = ((value >> 16) & 0xff);
        int x = idx;
        if (x < 64) {
            return sinTable[x];
        }
        if (x < 128) {
            return sinTable[127 - x];
        }
        if (x < 192) {
            return 0 - sinTable[x - 128];
        }
        return 0 - sinTable[63 - (x - 192)];
    }

    /**
     * Fast cosine approximation.
     */
    public final int cos(int value) {
        return sin(value + (1 << 22));
    }
}
