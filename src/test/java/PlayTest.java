/*
 * Steps play on level 1 frame by frame and checks what is drawn, how aiming, firing and bouncing
 * change the ball's fixed-point state, how scoring moves the bar, and how the last ball or the
 * clock ends the level. Positions and speeds are 16.16 fixed point: a pixel value is shifted left
 * by 16. Each test holds the canvas through Phone.hold.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class PlayTest {

    @Rule
    public TestRule hold = Phone.hold();

    @Test
    public void playShowsBackgroundStripsHudBallLauncherBarAndPanels() {
        final GameScreen screen = Phone.play(1);
        Phone.canvas.pendingClears = 1;
        Phone.frames(1);
        assertEquals(0x55aaff, Phone.pixel(88, 100)); // background, level colour 27
        assertEquals(0x0055aa, Phone.pixel(60, 5)); // top strip, colour 6
        assertEquals(0x55aa00, Phone.pixel(10, 200)); // ground strip, colour 24
        assertEquals(0xffff00, Phone.pixel(5, 5)); // HUD icon
        assertEquals(0xff8000, Phone.pixel(170, 5)); // ball icons
        assertEquals(0xff8000, Phone.pixel(88, 172)); // ball
        assertEquals(0x808080, Phone.pixel(88, 204)); // launcher
        assertEquals(0xa05020, Phone.pixel(screen.barX + 5, screen.barY + 2)); // bar
        assertEquals(0x303060, Phone.pixel(-32, -56)); // corner panels
    }

    @Test
    public void levelScreenShowsTheBestTimeAndFireStartsPlay() {
        final GameScreen screen = Phone.newGame(1);
        GameScreen.bestScores[0] = 65;
        Phone.frames(1);
        // Over two frames, "Level 1" and the best time show in both and the blinking prompt in
        // one: 2 + 2 + 1 = 5.
        final int lines = Phone.textLines();
        Phone.frames(1);
        // "Level 1", the best time and the blinking prompt
        assertEquals(5, lines + Phone.textLines());
        Phone.fire();
        Phone.frames(1);
        assertEquals(2, screen.state);
    }

    @Test
    public void aimTurnsFasterWhileHeldWithinBoundsAndShowsMarkerAndHint() {
        final GameScreen screen = Phone.play(1);
        Phone.frames(1);
        // Below row 20 the frame must show both white and the second colour, for the marker and
        // the hint.
        assertTrue(Phone.has(0xffffff, 20) && Phone.has(12582912, 20));
        Phone.canvas.keyPressed(Phone.key(Canvas.LEFT));
        long angle = screen.aimAngle;
        Phone.frames(1);
        final long firstStep = screen.aimAngle - angle;
        angle = screen.aimAngle;
        Phone.frames(1);
        // While the key is held, each frame's turn is larger than the one before.
        assertTrue(firstStep > 0 && screen.aimAngle - angle > firstStep);
        Phone.frames(100);
        // After 100 frames the angle rests at its bound, 50 << 16 = 3276800.
        assertEquals(3276800L, screen.aimAngle);
        Phone.canvas.keyReleased(Phone.key(Canvas.LEFT));
        Phone.canvas.keyPressed(Phone.key(Canvas.DOWN));
        Phone.frames(100);
        // Down raises the power to -10 << 16 = -655360; up then lowers it to -45 << 16 = -2949120.
        assertEquals(-655360L, screen.aimPower);
        Phone.canvas.keyReleased(Phone.key(Canvas.DOWN));
        Phone.canvas.keyPressed(Phone.key(Canvas.UP));
        Phone.frames(100);
        assertEquals(-2949120L, screen.aimPower);
    }

    @Test
    public void firedBallFliesUpAndComesToRestThenTheNextShotIsAimed() {
        final GameScreen screen = Phone.play(1);
        Phone.fire();
        Phone.frames(2);
        // Y grows downward, so a negative velY and a ball above floorY mean that the ball is
        // rising.
        assertTrue(screen.velY < 0L && screen.ballY < (long) screen.floorY << 16);
        Phone.framesUntil(() -> screen.shotState == 0);
        assertEquals(0L, screen.velX);
        // At rest the ball lies within 2 pixels of the floor and inside the 176-pixel width.
        assertTrue(screen.ballY >> 16 > screen.floorY - 2 && screen.ballX >> 16 > 0 && screen.ballX >> 16 < 176);
        final long angle = screen.aimAngle;
        Phone.canvas.keyPressed(Phone.key(Canvas.RIGHT));
        Phone.frames(2);
        assertTrue(screen.aimAngle < angle);
    }

    @Test
    public void ballBouncesOffWallsFloorAndBarPointsLosingSpeed() {
        final GameScreen screen = Phone.newGame(1);
        // into the right wall, head on: turned back at half speed
        screen.ballX = (long) screen.rightWall << 16;
        screen.ballY = 100L << 16;
        screen.velX = 100L << 16;
        screen.velY = 0L;
        // With a null Graphics and a step of 1, only the ball's state is checked.
        screen.moveBall(null, 1L);
        // A tolerance of 1 << 12 is 1/16 of a unit of speed.
        assertEquals(-50L << 16, screen.velX, 1L << 12);
        // into the wall at a glancing angle: almost no speed lost
        screen.velX = 20L << 16;
        screen.velY = -80L << 16;
        screen.moveBall(null, 1L);
        // With 20 across and 80 along the wall, the x speed comes back as -19.4, within 1/8.
        assertEquals(-19.4 * 65536, screen.velX, 1L << 13);
        // onto the floor, head on
        screen.ballX = 88L << 16;
        screen.ballY = (long) screen.floorY << 16;
        screen.velX = 0L;
        screen.velY = 100L << 16;
        screen.moveBall(null, 1L);
        assertEquals(-50L << 16, screen.velY, 1L << 12);
        // down onto a bar point: reflected up, keeping 0.8 of the speed
        screen.obstaclePositions[0][0] = 88L << 16;
        screen.obstaclePositions[0][1] = 100L << 16;
        screen.ballX = 88L << 16;
        screen.ballY = 85L << 16;
        screen.velY = 100L << 16;
        // Obstacle 0 sits 15 pixels straight below the ball, so the bounce goes straight up: a
        // speed of 100 becomes -80.
        screen.bounceOffObstacle(0, 8, null);
        assertEquals(-80L << 16, screen.velY, 1L << 12);
    }

    @Test
    public void ballOnTheTipScoresAndTheBarComesInFromTheOtherSide() {
        final GameScreen screen = Phone.play(1);
        assertEquals(0, screen.barSide);
        assertEquals(0, screen.barX);
        assertTrue(screen.barY >= 20 && screen.barY < screen.topLimit);
        Phone.score(screen);
        assertEquals(2, screen.ballsLeft);
        Phone.framesUntil(() -> screen.phase == 0);
        assertEquals(1, screen.barSide);
        // Coming in from the right, the bar's left edge is at 176 - barWidth.
        assertEquals(176 - screen.barWidth, screen.barX);
        assertTrue(screen.barY >= 20 && screen.barY < screen.topLimit);
    }

    @Test
    public void lastBallCompletesTheLevelKeepsTheBestTimeAndOpensTheNext() {
        final GameScreen screen = Phone.play(1);
        screen.ballsLeft = 1;
        Phone.score(screen);
        // ballsLeft was set to 1, so this score ends the level and state 4 follows.
        Phone.framesUntil(() -> screen.state == 4);
        assertEquals(9, screen.phase); // new record
        // The record is the seconds left, which is timeLeft shifted down by 16.
        assertEquals(screen.timeLeft >> 16, GameScreen.bestScores[0]);
        assertEquals(2, Main.currentLevel);
        // The first fire shows the finished level's picture; the second opens level 2.
        Phone.fire();
        Phone.frames(1);
        assertEquals(0xffffc0, Phone.pixel(88, 100)); // the finished level's picture
        Phone.fire();
        Phone.frames(2);
        assertEquals(0, screen.state);
        assertEquals(2, screen.level);
        assertEquals(8, screen.hintLength);
    }

    @Test
    public void clockCountsDownAsMinutesAndSecondsAndTimeUpRestartsTheLevel() {
        final GameScreen screen = Phone.play(1);
        // 65.5 s are left, shown as 1:05.
        screen.timeLeft = (65L << 16) + 32768L;
        Phone.frames(1);
        // digit frames have their own shades: 1, colon, 0, 5
        assertEquals(0x707070, Phone.pixel(15, 5));
        assertEquals(0xffffff, Phone.pixel(20, 5));
        assertEquals(0x606060, Phone.pixel(25, 5));
        assertEquals(0xb0b0b0, Phone.pixel(30, 5));
        // no time up while the bar moves
        screen.barOffset = screen.barOffsetMax;
        screen.phase = 1;
        screen.timeLeft = 0L;
        Phone.frames(1);
        assertEquals(2, screen.state);
        Phone.framesUntil(() -> screen.state == 8);
        Phone.fire();
        Phone.frames(1);
        assertEquals(0, screen.state);
        assertEquals(1, screen.level);
        assertEquals(60L, screen.timeLeft >> 16);
    }
}
