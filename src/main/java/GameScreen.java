/*
 * Runs one level of a ball game. The player aims with keys or a drag and launches the ball, which
 * flies under gravity and friction. It bounces off the walls, the floor and three round obstacles
 * carried by a bar that slides in from alternating sides. Input arrives through keyPressed,
 * keyReleased, handleTap and beginDrag, and paint drives the screen state machine in state; during
 * play, run advances the clock, the bar's phase machine in timeStep and the ball in moveBall.
 * Positions, velocities, angles and times are 16.16 fixed point, and the static back buffer holds
 * the level picture and HUD that initGame draws once per level. bestScores must be filled by
 * initBestScores or readScores before a GameScreen is built, since initGame reads it.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

	/**
	 * rightWall mirrors the left wall at x 15, floorY is where the ball bounces and rests, and
	 * topLimit bounds the random bar height chosen in timeStep.
	 */
	public static final int screenWidth = Main.screenWidth(), screenHeight = Main.screenHeight(), rightWall = screenWidth - 15,
			launchY = screenHeight - 38, floorY = screenHeight - 24, topLimit = screenHeight - 58,
			levelCycle = GameCanvas.backgroundCount;

	// sine table for one quarter turn, scaled to 126
	public static final byte[] levelData = Main.loadBytes("/k30.hex", false), sinTable = new byte[] { 
		       0,   3,   6,   9,  12,  15,  18,  21,
		      24,  27,  30,  33,  36,  39,  42,  45,
		      48,  51,  54,  57,  59,  62,  65,  67,
		      70,  73,  75,  78,  80,  82,  85,  87,
		      89,  91,  94,  96,  98, 100, 102, 103,
		     105, 107, 108, 110, 112, 113, 114, 116,
		     117, 118, 119, 120, 121, 122, 123, 123,
		     124, 125, 125, 126, 126, 126, 126, 126 
		 };

	// obstacle points relative to the bar
	public static final long[][] obstacleOffsets = { { 2, 2 }, { 10, 2 }, { 42, 2 } };

	/**
	 * updateBuffer draws into backBuffer and shotBuffer into shotHintBuffer; initGame creates both
	 * once and keeps them across levels.
	 */
	public static Graphics updateBuffer, shotBuffer;
	public static Image backBuffer, shotHintBuffer;
	/**
	 * Best remaining time in whole seconds for each level entry; larger is better and 0 means no
	 * record.
	 */
	public static int[] bestScores;

	public Sprite sprBall;
	/**
	 * Indexed by barSide; element 1 is loaded with a frame offset of 32.
	 */
	public Sprite sprBar[];
	/**
	 * Pixel x of the catch point, 28 px in from the bar's screen-edge end; run tests the falling
	 * ball against it.
	 */
	public int barTipX;
	public int barSide;
	/**
	 * Bar cycle run by timeStep: 5 picks side and height, 1 slides in, 0 rests, 2 ball caught (set
	 * by run), 3 slides out after the next floor bounce, 4 spends a ball; 6 to 8 end the level and
	 * 9 marks a new record.
	 */
	public int phase;
	public int barWidth;
	public int barX;
	public int barY;
	public boolean downPressed;
	/**
	 * In 16.16 table steps, 256 per turn, clamped by run to ±50 steps (about ±70 degrees).
	 */
	public long aimAngle;
	/**
	 * How far the bar is hidden past its edge in 16.16 pixels, from 0 (fully shown) to
	 * barOffsetMax (fully hidden).
	 */
	public int barOffset;
	public int barOffsetMax;
	/**
	 * Obstacle centers in 16.16 screen pixels, rebuilt from obstacleOffsets while the bar slides.
	 */
	public long[][] obstaclePositions;
	// ball position and velocity, 16.16 fixed point
	public long ballX, ballY;
	public long velX, velY;
	public long downAccel, leftAccel, rightAccel, upAccel;
	/**
	 * Remaining level time in 16.16 seconds.
	 */
	public long timeLeft;
	public long dragStartAngle;
	public long dragStartForce;
	public long dotPhase;
	/**
	 * Launch strength, negative so shots go upward, clamped by run to -45..-10 in 16.16.
	 */
	public long aimPower;
	/**
	 * 0 aiming, 1 fire requested, 2 ball in flight until it rests on the floor.
	 */
	public byte shotState;
	public Sprite splashImage;
	public int ballsLeft;
	public boolean leftPressed;
	public int level = Main.currentLevel;
	/**
	 * Screen state: 0 level intro, 1 start, 2 playing, 3 paused, 4 level complete, 5 splash, 7
	 * loading text, 6 load next level, 8 time up, 9 restart level.
	 */
	public int state;
	public boolean flashState;
	public int savedDelay;
	public int savedState;
	/**
	 * Clock of the previous run frame in ms; 0 makes the next frame advance by zero time.
	 */
	public long lastFrameTime;
	public boolean dirty = true;
	public boolean rightPressed;
	public int[] obstacleSizes;
	public String leftSoftText, timeUpText, bestTimeText, levelText, loadingText, pressKeyText, rightSoftText,
			newRecordText, levelCompleteText;
	public Sprite sprHudIcon;
	public int bestLevelIndex;
	public Sprite sprDigits;
	public int dragStartX;
	public int dragStartY;
	public long lastTapTime;
	public boolean dragging;
	public int dotColor;
	/**
	 * Number of trajectory dots shown while aiming; 0 hides them.
	 */
	public int hintLength;
	public boolean upPressed;
	public int result = 0;

	public GameScreen() {
		sprBall = null;
		sprBar = new Sprite[2];
		sprDigits = null;
		sprHudIcon = null;
		lastTapTime = 0L;
		obstacleSizes = new int[] { 8, 8, 4 };
		obstaclePositions = new long[obstacleOffsets.length][2];
		initGame(true);
		resetTouch();
	}

	public final int speed() {
		// Slide speed in px/s is 4 plus twice the hidden pixels, e.g. 24 px/s with 10 px hidden,
		// so sliding in slows down and sliding out speeds up.
		return 4 + (barOffset >> 15);
	}

	// loses part of the speed on a bounce
	public final void reverseVector(boolean horizontal) {
		// The velocity is scaled by 0.5 plus half the square of the direction component along the
		// surface: ny² for a wall, nx² for the floor. A head-on hit halves the speed, while a
		// grazing one keeps nearly all of it; the caller flips the sign afterwards.
		long len = sqrt(mul(velX, velX) + mul(velY, velY));
		if (len == 0L) {
			len = 1L;
		}
		long nx = div(velX, len);
		long ny = div(velY, len);
		long factor = 32768L + (Math.min(Math.abs(nx * (horizontal ? 0L : nx) + ny * (horizontal ? ny : 0L)
				>> 16), 65536L) * 32768L >> 16);
		velX = velX * factor >> 16;
		velY = velY * factor >> 16;
	}

	public final void bounceOffObstacle(int index, int size, Graphics g) {
		long dx = ballX - obstaclePositions[index][0];
		long dy = ballY - obstaclePositions[index][1];
		// Collides when the squared distance in pixels is at most 32*(size+2): 320 (about 17.9 px)
		// for size 8, 192 for size 4.
		if (mul(dx, dx) + mul(dy, dy) <= 32L * (size + 2) << 16) {
			long len = sqrt(mul(dx, dx) + mul(dy, dy));
			long nx = div(dx, len);
			long ny = div(dy, len);
			// dot is the velocity along the outward normal; px, py is that normal part.
			long dot = mul(velX, nx) + mul(velY, ny);
			long px = mul(nx, dot);
			long py = mul(ny, dot);
			// -px*nx equals -dot*nx², so for nonzero nx this holds only when the ball is not
			// moving away from the center, which keeps a ball still inside the radius from being
			// turned back inward.
			if (mul(-px, nx) >= 0L) {
				long vx = velX - px;
				long vy = velY - py;
				// Subtracting the normal part twice reflects the velocity; 52428 then keeps 0.8 of
				// it.
				velX = vx - px;
				velY = vy - py;
				velX = mul(velX, 52428L);
				velY = mul(velY, 52428L);
			}
		}
	}

	public final int cos(int angle) {
		// Adds 64 steps, a quarter turn.
		return sin(angle + 4194304);
	}

	private static final long div(long a, long b) {
		return (a << 16) / b;
	}

	public static final void fillRect(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	public final void timeUp() {
		state = 8;
	}

	// moves the ball; true once it rests on the floor
	public final boolean moveBall(Graphics g, long d_time) {
		// Integrates in substeps of at most 1966 (about 0.03 s), keeping each position jump small;
		// a d_time of 2621 (40 ms) runs as 1966 then 655.
		while (d_time > 0L) {
			long step = d_time;
			if (step > 1966L) {
				step = 1966L;
			}
			d_time -= step;
			ballX += velX * step >> 16;
			ballY += velY * step >> 16;
			// Friction removes about 5 percent of the speed per second (3276/65536), and gravity
			// adds 300 px/s² to velY.
			long friction = 65536L - (3276L * step >> 16);
			velX = velX * friction >> 16;
			velY = velY * friction >> 16;
			velY += 300L * step;
			for (int i = 0; i < obstaclePositions.length; i++) {
				bounceOffObstacle(i, obstacleSizes[i], g);
			}
			int x = (int) (ballX >> 16);
			int y = (int) (ballY >> 16);
			// A wall reflects only a ball moving outward, so a ball still past the wall after a
			// reflection is not flipped back.
			if (x <= 15 && velX < 0L || x >= rightWall && velX > 0L) {
				reverseVector(true);
				velX = -velX;
			}
			if (y >= floorY && velY > 0L) {
				reverseVector(false);
				// Mirrors the overshoot back above the floor. With floorY 184 and y 188 the ball
				// goes to 180.
				int bounceY = floorY - (y - floorY);
				velY = -velY;
				ballY = bounceY << 16;
				// The first floor bounce after the catch starts the bar sliding out.
				if (phase == 2) {
					phase = 3;
					barOffset = 0;
				}
			}
			// At rest once both speeds are below 10 px/s and the ball is at most 1 px above the
			// floor; true lets run return to aiming.
			if (Math.abs(velX) < 655360L && Math.abs(velY) < 655360L && ballY >> 16 > floorY - 2) {
				velX = 0L;
				velY = 0L;
				return true;
			}
		}
		return false;
	}

	public final void timeStep(long d_time) {
		switch (phase) {
		case 1:
			// With d_time 2621 (40 ms) and speed 4, the offset drops by 10484, about 0.16 px.
			barOffset = (int) (barOffset - d_time * speed());
			if (barOffset < 0) {
				barOffset = 0;
				phase = 0;
			}
			updateObstaclePositions();
			break;
		case 3:
			barOffset = (int) (barOffset + d_time * speed());
			if (barOffset > barOffsetMax) {
				barOffset = barOffsetMax;
				phase = 4;
			}
			updateObstaclePositions();
			break;
		case 4:
			phase = 5;
			// Each bar that finishes sliding out spends a ball, and the last ball sends the bar to
			// the end phases.
			if (ballsLeft > 0) {
				ballsLeft--;
				drawBallIcons();
			}
			if (ballsLeft == 0) {
				phase = 6;
			}
			break;
		case 5:
			phase = 1;
			// Both branches hide the new bar fully, so only the side changes and bars alternate
			// edges.
			if (barSide == 0) {
				barSide = 1;
				barOffset = barOffsetMax;
			} else {
				barSide = 0;
				barOffset = barOffsetMax;
			}
			barY = 20 + Main.random(topLimit - 20);
			break;
		case 6:
			phase = 7;
			break;
		case 7:
			phase = 8;
			break;
		// Phases 6 and 7 delay this by two calls. The score is the whole seconds left, and it is
		// stored only when it beats the level's best; phase 9 then makes paint show the record
		// text.
		case 8: {
			phase = 0;
			int time = (int) (timeLeft >> 16);
			if (time > bestScores[bestLevelIndex]) {
				bestScores[bestLevelIndex] = time;
				phase = 9;
			}
			changeLevels();
			break;
		}
		default:
			break;
		}
		// e.g. a right bar 60 px wide with 20 px hidden gets barX screenWidth - 40.
		if (barSide == 0) {
			barX = -barOffset >> 16;
			barTipX = barX + 28;
		} else {
			barX = screenWidth - barWidth + (barOffset >> 16);
			barTipX = barX + barWidth - 28;
		}
	}

	public final void resume() {
		// Restores what pause or an interruption saved, and clears the touch points so a stale
		// drag does not aim.
		GameCanvas.setFrameInterval(savedDelay);
		state = savedState;
		resetTouch();
		markDirty();
	}

	public final void exitGame() {
		GameCanvas.setFrameInterval(savedDelay);
		result = 3;
	}

	public final void initGame(boolean nextLevel) {
		state = 0;
		shotState = 0;
		flashState = true;
		dirty = true;
		leftPressed = false;
		rightPressed = false;
		upPressed = false;
		downPressed = false;
		leftAccel = 0L;
		rightAccel = 0L;
		upAccel = 0L;
		downAccel = 0L;
		ballX = screenWidth << 15;
		ballY = floorY << 16;
		velX = 0L;
		velY = 0L;
		// levelData holds four color bytes, then three bytes per level: balls, seconds, trajectory
		// dots. With 34 bytes, level 12 asks for offset 37 but is clamped to 31, the last triple.
		int levelOffset = 4 + Math.min(levelData.length - 4 - 3, (level - 1) * 3);
		ballsLeft = levelData[levelOffset];
		// Adds one second less one unit so the display starts at the full count: 60 gives 61*65536
		// - 1, shown as 60 until the first tick.
		timeLeft = 65536L + (levelData[levelOffset + 1] << 16) - 1L;
		hintLength = levelData[levelOffset + 2];
		aimAngle = hintLength == 0 ? 0L : -393216L;
		aimPower = -1146880L;
		// Levels past the table share its last entry.
		bestLevelIndex = Math.min(bestScores.length - 1, level - 1);
		// sprHudIcon is loaded last, so it shows that all sprites exist; later calls reuse them.
		if (sprHudIcon == null) {
			sprBall = Sprite.load("/k20.hex", 0);
			sprBar[0] = Sprite.load("/k21.hex", 0);
			sprBar[1] = Sprite.load("/k21.hex", 32);
			sprDigits = Sprite.load("/k22.hex", 0);
			sprHudIcon = Sprite.load("/k23.hex", 0);
		}
		phase = 5;
		barSide = 1;
		barWidth = sprBar[0].width;
		barOffsetMax = barWidth << 16;
		splashImage = null;
		// Collecting garbage between steps frees the splash and each temporary background sprite
		// before the next one is built.
		System.gc();
		Main.compactMemory();
		if (backBuffer == null) {
			backBuffer = Image.createImage(screenWidth, screenHeight);
			shotHintBuffer = Image.createImage(48, sprDigits.frameHeight(11));
			updateBuffer = backBuffer.getGraphics();
			shotBuffer = shotHintBuffer.getGraphics();
		}
		// Pictures repeat every levelCycle levels, so level levelCycle + 1 uses picture 1 again.
		int picture = 1 + (level - 1) % levelCycle;
		// The picture is drawn full screen, then its top 12 px in another color, then a second
		// sprite fills the bottom 32 px strip.
		Sprite.baseColor = levelData[0];
		Sprite.altColor = 0;
		new Sprite(4160, picture).draw(updateBuffer, 0, 0, 0);
		System.gc();
		Sprite.baseColor = levelData[1];
		Sprite bg = new Sprite(4160, picture);
		setClipRect(updateBuffer, 0, 0, screenWidth, 12);
		bg.draw(updateBuffer, 0, 0, 0);
		setClipRect(updateBuffer, 0, 0, screenWidth, screenHeight);
		System.gc();
		Sprite.baseColor = levelData[2];
		Sprite.altColor = levelData[3];
		Sprite tile = new Sprite(5184, picture);
		setClipRect(updateBuffer, 0, screenHeight - 32, screenWidth, 32);
		tile.draw(updateBuffer, 0, 0, screenHeight - 64);
		setClipRect(updateBuffer, 0, 0, screenWidth, screenHeight);
		System.gc();
		sprHudIcon.draw(updateBuffer, 0, 1, 1);
		// Copies the background behind the ball icons before drawBallIcons draws any.
		// drawBallIcons pastes this copy back first, so a smaller count leaves no old icons. It
		// must stay after the background and HUD icon are drawn.
		shotBuffer.drawImage(backBuffer, 49 - screenWidth, -1, Graphics.TOP | Graphics.LEFT);
		drawBallIcons();
		try {
			dotColor = Integer.parseInt(Main.readString(0, "/k24.hex"));
		} catch (Exception ex) {
			dotColor = 12632256;
		}
		// Runs phase 5 at once, flipping barSide from 1 to 0, so the first bar enters from the
		// left at a random height.
		timeStep(0L);
		if (pressKeyText == null) {
			loadingText = Main.text(10);
			leftSoftText = Main.text(5);
			rightSoftText = Main.text(15);
			pressKeyText = Main.text(7);
		}
		if (this.bestTimeText == null) {
			levelText = Main.text(6);
			levelCompleteText = Main.text(8);
			timeUpText = Main.text(9);
			newRecordText = Main.text(12);
			this.bestTimeText = Main.text(11);
		}
		GameCanvas.setFrameInterval(5);
	}

	public static final void initBestScores() {
		// One slot per level triple after the four color bytes.
		bestScores = new int[(levelData.length - 4) / 3];
		for (int i = 0; i < bestScores.length; i++) {
			bestScores[i] = 0;
		}
	}

	public final void keyPressed(int keyCode, int action) {
		if (isLeftSoftKey(keyCode)) {
			// Soft keys are ignored on the level-complete and splash screens; left toggles pause,
			// and right pauses or, when already paused, exits.
			if (state != 4 && state != 5) {
				if (state == 3) {
					resume();
				} else {
					pause(true);
				}
			}
			return;
		}
		if (isRightSoftKey(keyCode)) {
			if (state != 4 && state != 5) {
				if (state == 3) {
					exitGame();
				} else {
					pause(false);
				}
			}
			return;
		}
		switch (keyCode) {
		// With cheats on, the star key skips the level.
		case Canvas.KEY_STAR:
			if (Settings.cheatsEnabled) {
				changeLevels();
			}
			break;
		default:
			switch (action) {
			case Canvas.UP:
				upPressed = true;
				break;
			case Canvas.LEFT:
				leftPressed = true;
				break;
			case Canvas.RIGHT:
				rightPressed = true;
				break;
			case Canvas.DOWN:
				downPressed = true;
				break;
			case Canvas.FIRE:
				// FIRE starts play from the intro, requests a shot only while aiming, loads the
				// splash after a level, moves the splash to loading, and restarts after time up.
				switch (state) {
				case 0:
					state = 1;
					break;
				case 2:
					if (shotState == 0) {
						shotState = 1;
					}
					break;
				case 4:
					splashImage = null;
					System.gc();
					Main.compactMemory();
					// changeLevels has already advanced level, so level - 2 picks the
					// background of the level just finished.
					splashImage = Sprite.loadSplash(1 + (level - 2) % levelCycle, 64);
					state = 5;
					break;
				case 5:
					state = 7;
					break;
				case 8:
					state = 9;
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			break;
		}
	}

	public final boolean isLeftSoftKey(int keyCode) {
		return keyCode == GameCanvas.leftSoftKey;
	}

	public final boolean isRightSoftKey(int keyCode) {
		return keyCode == GameCanvas.rightSoftKey;
	}

	public final void keyReleased(int keyCode, int action) {
		// Clearing the acceleration makes the next press start slowly.
		if (!isLeftSoftKey(keyCode) && !isRightSoftKey(keyCode)) {
			switch (action) {
			case Canvas.UP:
				upPressed = false;
				upAccel = 0L;
				break;
			case Canvas.LEFT:
				leftPressed = false;
				leftAccel = 0L;
				break;
			case Canvas.RIGHT:
				rightPressed = false;
				rightAccel = 0L;
				break;
			case Canvas.DOWN:
				downPressed = false;
				downAccel = 0L;
				break;
			default:
				break;
			}
		}
	}

	private static final long mul(long a, long b) {
		// Fixed-point 16.16 multiply.
		return a * b >> 16;
	}

	public final void paint(Graphics g) {
		// The loading text is drawn first and state becomes 6, so the next paint runs the slow
		// initGame with that text already on screen.
		if (state == 7) {
			splashImage.draw(g, 0, 0, 0);
			Main.drawText(g, loadingText, 10000, (screenHeight - Main.textBox.height >> 1) - (Settings.fontHeight >> 1));
			state = 6;
		} else {
			if (state != 6) {
				if (state == 5) {
					splashImage.draw(g, 0, 0, 0);
				} else {
					run(g);
				}
			}
			switch (state) {
			case 0: {
				GameCanvas.setFrameInterval(200);
				// e.g. a best of 75 seconds shows as 1:15.
				int best = bestScores[bestLevelIndex];
				int minutes = best / 60;
				int seconds = best - minutes * 60;
				drawMessage(g, new StringBuffer().append(levelText).append(" ").append(level).toString(),
						bestScores[bestLevelIndex] == 0 ? null
						: new StringBuffer().append(bestTimeText).append(" ").append(minutes).append(":")
						.append(seconds < 10 ? "0" : "").append(seconds).toString(), false);
				flashState = !flashState;
				markDirty();
				break;
			}
			case 1:
				// Clears any earlier interruption so it is not taken as a pause.
				GameCanvas.setFrameInterval(5);
				Main.interrupted = false;
				state = 2;
				markDirty();
				break;
			case 2:
				// An interruption pauses play and drops held keys, so aiming does not continue
				// after resume.
				if (Main.interrupted) {
					Main.interrupted = false;
					if (state != 3) {
						savedState = state;
						savedDelay = GameCanvas.getFrameInterval();
					}
					state = 3;
					leftPressed = false;
					leftAccel = 0L;
					rightPressed = false;
					rightAccel = 0L;
					upPressed = false;
					upAccel = 0L;
					downPressed = false;
					downAccel = 0L;
				}
				break;
			case 3:
				// Interval 200 with flashState toggling makes the soft key labels blink.
				GameCanvas.setFrameInterval(200);
				if (Main.interrupted) {
					Main.interrupted = false;
				}
				if (flashState) {
					Main.drawLeftLabel(g, leftSoftText, 1, screenHeight - Settings.fontHeight - 1);
					Main.drawRightLabel(g, rightSoftText, screenWidth - Main.drawText(null, rightSoftText, 0, 0) - 1,
							screenHeight - Settings.fontHeight - 1);
				}
				flashState = !flashState;
				markDirty();
				break;
			case 4:
				GameCanvas.setFrameInterval(200);
				drawMessage(g, levelCompleteText, phase == 9 ? newRecordText : null, false);
				flashState = !flashState;
				markDirty();
				break;
			case 5:
				drawMessage(g, "", null, true);
				flashState = !flashState;
				break;
			case 6:
				initGame(false);
				break;
			case 8:
				GameCanvas.setFrameInterval(200);
				drawMessage(g, timeUpText, null, false);
				flashState = !flashState;
				markDirty();
				break;
			case 9:
				initGame(true);
				break;
			default:
				break;
			}
		}
	}

	public final void run(Graphics g) {
		long cur_time = System.currentTimeMillis();
		long bx = ballX;
		long by = ballY;
		// Outside play the first frame back has d_time 0, so the clock does not jump after a pause
		// or message.
		if (state != 2) {
			lastFrameTime = 0L;
		}
		long d_time;
		if (lastFrameTime == 0L) {
			d_time = 0L;
		} else {
			// Elapsed ms as 16.16 seconds, capped at 6553 (0.1 s): 40 ms gives 2621, while 250 ms
			// is capped, so slow frames slow the game clock.
			d_time = Math.min((cur_time - lastFrameTime << 16) / 1000L, 6553L);
		}
		lastFrameTime = cur_time;
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		if (state == 2) {
			timeStep(d_time);
			switch (shotState) {
			case 0:// wait for shot
				if (leftPressed) {
					// leftAccel grows by 0.8 times the frame time, up to 6 steps, and is added to
					// aimAngle every frame, so a held key turns faster over time.
					leftAccel = Math.min(leftAccel + (d_time * 52428L >> 16), 393216L);
					aimAngle += leftAccel;
				}
				if (rightPressed) {
					rightAccel = Math.min(rightAccel + (d_time * 52428L >> 16), 393216L);
					aimAngle -= rightAccel;
				}
				if (upPressed) {
					// Grows by 0.8 each frame whatever the frame time; a more negative aimPower is
					// a stronger shot.
					upAccel += 52428L;
					aimPower -= d_time * upAccel >> 16;
				}
				if (downPressed) {
					downAccel += 52428L;
					aimPower += d_time * downAccel >> 16;
				}
				if (Main.touch.pressed && state == 2) {
					// Each pixel dragged right lowers aimAngle by 0.25 steps, and each pixel down
					// adds 0.125 to aimPower, weakening the shot.
					aimAngle = dragStartAngle + (dragStartX - Main.touch.x << 14);
					aimPower = dragStartForce + (Main.touch.y - dragStartY << 13);
				}
				aimAngle = Math.max(aimAngle, -3276800L);
				aimAngle = Math.min(aimAngle, 3276800L);
				aimPower = Math.max(aimPower, -2949120L);
				aimPower = Math.min(aimPower, -655360L);
				break;
			case 1:// shot
				shotState = 2;
				// Launch velocity in 16.16 px/s. The starting power of -17.5 at angle 0 gives a
				// velY of about -176, which is upward.
				velX = aimPower * sin((int) aimAngle) * 5242L >> 16;
				velY = aimPower * cos((int) aimAngle) * 5242L >> 16;
				break;
			case 2:
				if (moveBall(g, d_time)) {
					shotState = 0;
				}
				break;
			default:
				break;
			}
		}
		timeLeft -= d_time;
		if (timeLeft < 0L) {
			timeLeft = 0L;
			// Time up is declared only while balls remain and the bar rests in phase 0; otherwise
			// the clock just stays at zero.
			if (ballsLeft > 0 && phase == 0) {
				timeUp();
			}
		}
		// remaining time as m:ss
		int minutes = 0;
		int x = 1 + sprHudIcon.width + 3;
		int seconds = (int) (timeLeft >> 16);
		// e.g. 125 seconds draws frame 2, separator frame 10, then 0 and 5, each glyph advancing
		// by its width minus 2.
		while (seconds > 59) {
			seconds -= 60;
			minutes++;
		}
		sprDigits.draw(g, minutes, x, 1);
		x += sprDigits.frameWidth(minutes) - 2;
		sprDigits.draw(g, 10, x, 1);
		x += sprDigits.frameWidth(10) - 2;
		int tens = seconds / 10;
		sprDigits.draw(g, tens, x, 1);
		x += sprDigits.frameWidth(tens) - 2;
		sprDigits.draw(g, seconds - tens * 10, x, 1);
		int ballPixelX = (int) ballX >> 16;
		int ballPixelY = (int) ballY >> 16;
		// Aim hints hide while a ball is being spent and while the last ball's bar slides out.
		boolean showAim = state == 2 && shotState == 0 && ballsLeft > 0 && phase != 4 && (ballsLeft > 1 || phase != 3);
		// Draw order layers frame 3 at launchY, bar frame 1, the ball above the bottom strip, the
		// dots, then bar frame 0 over the ball.
		sprBall.draw(g, 3, ballPixelX - 15, launchY);
		sprBar[barSide].draw(g, 1, barX, barY);
		if (ballPixelY + 15 >= screenHeight - 32) {
			sprBall.draw(g, 1, ballPixelX - 15, ballPixelY - 15);
		}
		setClipRect(g, 0, 0, screenWidth, screenHeight - 32);
		sprBall.draw(g, 0, ballPixelX - 15, ballPixelY - 15);// ball
		setClipRect(g, 0, 0, screenWidth, screenHeight);
		if (showAim && hintLength > 0) {
			drawTrajectory(g, hintLength, d_time);
		}
		sprBar[barSide].draw(g, 0, barX, barY);
		if (showAim) {
			// The marker sits aimPower*sin/64 px from the ball; the starting power at angle 0 puts
			// it about 35 px above.
			sprBall.draw(g, 2, (int) (ballPixelX + (aimPower * sin((int) aimAngle) >> 22) - 2L),
					(int) (ballPixelY + (aimPower * cos((int) aimAngle) >> 22) - 2L));
		}
		// falling ball: check whether it hits the bar tip or crossed its segment
		if (velY > 0L) {
			// The catch test uses the squared pixel distance to the tip, or zero if this frame's
			// move from (bx, by) crossed the 20 px segment centered on the tip.
			int tipDistance = (ballPixelX - barTipX) * (ballPixelX - barTipX) + (ballPixelY - barY) * (ballPixelY - barY);
			long dx = ballX - bx;
			long dy = ballY - by;
			long ax = barTipX - 10 << 16;
			long ay = barY << 16;
			long segX = 1310720L;
			long segY = 0L;
			// The first t is the crossing's fraction along the segment and the second its fraction
			// along the move; both must lie in 0..65536.
			long numerator = -(bx - ax) * dy + (by - ay) * dx >> 16;
			long denominator = -segX * dy + segY * dx >> 16;
			// A move parallel to the segment, or no move, gives denominator 0; 1 avoids dividing by zero.
			if (denominator == 0L) {
				denominator = 1L;
			}
			long t = (numerator << 16) / denominator;
			if (t >= 0L && t <= 65536L) {
				numerator = (ax - bx) * segY - (ay - by) * segX >> 16;
				denominator = dx * segY - dy * segX >> 16;
				if (denominator == 0L) {
					denominator = 1L;
				}
				t = (numerator << 16) / denominator;
				if (t >= 0L && t <= 65536L) {
					tipDistance = 0;
				}
			}
			// Below 6 means within about 2 px, e.g. 2 across and 1 down gives 5.
			if (tipDistance < 6) {
				phase = 2;
			}
		}
	}

	public final void drawBallIcons() {
		// Pastes back the 48 px strip saved in initGame, then draws one icon per ball from the
		// right edge leftwards.
		int x = screenWidth - 1;
		updateBuffer.drawImage(shotHintBuffer, screenWidth - 48 - 1, 1, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < ballsLeft; i++) {
			x -= sprDigits.frameWidth(11);
			sprDigits.draw(updateBuffer, 11, x, 1);
		}
	}

	// UI drawing
	public final void drawMessage(Graphics g, String title, String subtitle, boolean bottom) {
		// Spacing is half a line without a subtitle and a full line with one; the title sits above
		// center, the subtitle at center.
		int h = (Settings.fontHeight + Settings.lineGap) / (subtitle == null ? 2 : 1);
		int y = screenHeight - Settings.fontHeight >> 1;
		Main.drawText(g, title, 10000, y - h);
		if (subtitle != null) {
			Main.drawText(g, subtitle, 10000, y);
		}
		if (this.flashState) {
			int promptY = y + h;
			if (bottom) {
				promptY = screenHeight - Settings.fontHeight - 1;
			}
			Main.drawText(g, pressKeyText, 10000, promptY);
		}
	}

	// dotted aiming trajectory
	public final void drawTrajectory(Graphics g, int dots, long d_time) {
		long sx = ballX;
		long sy = ballY;
		long vx = aimPower * sin((int) aimAngle) * 5242L >> 16;
		long vy = aimPower * cos((int) aimAngle) * 5242L >> 16;
		int firstGap = 10;
		// dotPhase wraps every half second, shifting the first dot by 0 to 5 steps so the dots
		// appear to flow.
		dotPhase += d_time << 1;
		if (dotPhase >= 65536L) {
			dotPhase = 0L;
		}
		int stepsToDot = firstGap + (int) (dotPhase * 6L >> 16);
		while (dots > 0) {
			sx += vx * 1966L >> 16;
			sy += vy * 1966L >> 16;
			// These match moveBall for a 1966 step: friction 65536 - (3276*1966 >> 16) =
			// 65438 and gravity 300*1966 = 589800. The dots therefore trace the ball's real path,
			// but walls and obstacles are left out.
			long damping = 65438L;
			vx = vx * damping >> 16;
			vy = (vy * damping >> 16) + 589800L;
			if (--stepsToDot == 0) {
				stepsToDot = 6;
				dots--;
				int dotY = (int) (sy >> 16);
				// Stops at the first dot below the floor.
				if (dotY > floorY) {
					return;
				}
				g.setColor(dotColor);
				fillRect(g, (int) (sx >> 16), dotY, 2, 2);
			}
		}
	}

	public final void updateObstaclePositions() {
		// Offsets count from the bar's screen-edge end: a left bar shifts them left by barOffset,
		// and a right bar mirrors them from screenWidth and shifts them right.
		for (int i = 0; i < obstacleOffsets.length; i++) {
			if (barSide == 0) {
				obstaclePositions[i][0] = (obstacleOffsets[i][0] << 16) - barOffset;
			} else { 
				obstaclePositions[i][0] = (screenWidth - obstacleOffsets[i][0] << 16) + barOffset;
			}
			obstaclePositions[i][1] = obstacleOffsets[i][1] + barY << 16;
		}
	}

	public static final void readScores(DataInputStream is) throws IOException {
		bestScores = new int[is.readInt()];
		for (int i = 0; i < bestScores.length; ++i) {
			bestScores[i] = is.readInt();
		}
	}

	public final void markDirty() {
		dirty = true;
	}

	/**
	 * Drawing uses the game's coordinates, matching the back buffer.
	 */
	public static final void setClipRect(Graphics graphics, int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}

	public final void pause(boolean fromLeftKey) {
		// A second pause keeps the first saved state and interval, so resume returns to play and
		// not to the pause screen.
		if (state != 3) {
			savedState = state;
			this.savedDelay = GameCanvas.getFrameInterval();
		}
		state = 3;
	}

	public final void resetTouch() {
		Main.touch.setStart(0, 0, 0, 0);
		Main.touch.setEnd(0, 0, 0, 0);
	}

	// table lookup, angle in 16.16 with 256 steps per turn
	public final int sin(int angle) {
		// Results lie in -126..126. The other quarters mirror the 64-entry table, so index 64
		// reads sinTable[63].
		int index = angle >> 16 & 0xff;
		if (index < 64) {
			return sinTable[index];
		}
		if (index < 128) {
			return sinTable[127 - index];
		}
		if (index < 192) {
			return -sinTable[index - 128];
		}
		// e.g. angle -6 steps gives index 250 and returns -sinTable[5], which is -15.
		return -sinTable[63 - (index - 192)];
	}

	// integer square root, result in 16.16
	private static final long sqrt(long value) {
		// Bit-by-bit root of a 16.16 value: 65536 (1.0) returns 65536, and 262144 (4.0) returns
		// 131072 (2.0).
		long rest = value;
		long root = 0L;
		for (long bit = 1073741824L; bit >= 256L; bit >>= 1) {
			long trial = root + bit;
			if (rest >= trial) {
				rest -= trial;
				root = trial + bit;
			}
			rest <<= 1;
		}
		return root >> 8;
	}

	public final boolean beginDrag(int x, int y, boolean pressed) {
		// Records the touch point and the current aim so run can aim relative to them.
		this.dragStartX = x;
		this.dragStartY = y;
		dragStartAngle = aimAngle;
		dragStartForce = aimPower;
		this.dragging = pressed;
		return false;
	}

	public final boolean handleTap(int x, int y, boolean pressed) {
		if (state != 4 && state != 5) {
			int dx = ((int) ballX >> 16) - x;
			int dy = ((int) ballY >> 16) - y;
			// A tap within 25 px of the ball acts as FIRE unless paused.
			if (state != 3 && dx * dx + dy * dy < 625) {
				keyPressed(0, Canvas.FIRE);
				return true;
			}
			if (state == 2) {
				long now = System.currentTimeMillis();
				// In play, two taps within 400 ms pause.
				if (now - lastTapTime < 400L) {
					pause(true);
				}
				lastTapTime = now;
			}
			// Outside play, lifting the finger acts as FIRE.
			if (state != 2 && !pressed) {
				keyPressed(0, Canvas.FIRE);
				return true;
			}
			if (state != 3 && pressed && !dragging) {
				return true;
			}
			return false;
		}
		keyPressed(0, Canvas.FIRE);
		return true;
	}

	public final int getResult() {
		return result;
	}

	public final void changeLevels() {
		// Advances the level before the level-complete screen, so the later initGame(false) builds
		// the next one.
		Main.currentLevel++;
		level++;
		Main.saveState();
		state = 4;
	}

	public static final void writeScores(DataOutputStream os) throws IOException {
		// Writes the count, then each score, the layout readScores reads back.
		os.writeInt(bestScores.length);
		for (int i = 0; i < bestScores.length; ++i) {
			os.writeInt(bestScores[i]);
		}
	}

}
