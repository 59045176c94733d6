/*
 * Drives the game screen with pointer events given in play-area coordinates, checking dragging to
 * aim, tapping to fire or pause, and tapping past message screens, each test holding the canvas.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class TouchTest {

    @Rule
    public TestRule hold = Phone.hold();

    private static void tap(final int x, final int y) {
        // tap adds the canvas offsets, so (x, y) lands on that play-area point.
        Phone.canvas.pointerPressed(x + Phone.canvas.offsetX, y + Phone.canvas.offsetY);
        Phone.canvas.pointerReleased(x + Phone.canvas.offsetX, y + Phone.canvas.offsetY);
    }

    @Test
    public void dragTurnsTheAimAndChangesThePowerFromWhereItBegan() {
        final GameScreen screen = Phone.play(1);
        final long angle = screen.aimAngle;
        final long power = screen.aimPower;
        // Canvas (132, 156) is play-area (100, 100); the drag to (90, 108) is 10 left and 8 down,
        // which adds 10 << 14 to the angle and 8 << 13 to the power.
        Phone.canvas.pointerPressed(132, 156);
        Phone.canvas.pointerDragged(122, 164);
        Phone.frames(1);
        assertEquals(angle + (10 << 14), screen.aimAngle);
        assertEquals(power + (8 << 13), screen.aimPower);
    }

    @Test
    public void tapNearTheBallFires() {
        final GameScreen screen = Phone.play(1);
        tap(100, 170);
        assertEquals(1, screen.shotState);
    }

    @Test
    public void twoQuickTapsPause() {
        final GameScreen screen = Phone.play(1);
        // One tap leaves play running; a second tap soon after pauses.
        tap(88, 60);
        assertEquals(2, screen.state);
        tap(88, 60);
        assertEquals(3, screen.state);
    }

    @Test
    public void tapOnAMessageScreenActsAsFire() {
        GameScreen screen = Phone.newGame(1);
        tap(88, 60);
        assertEquals(1, screen.state);
        screen = Phone.play(1);
        screen.ballsLeft = 1;
        Phone.score(screen);
        Phone.framesUntil(() -> Phone.screen().state == 4);
        tap(88, 60);
        assertEquals(5, screen.state);
    }
}
