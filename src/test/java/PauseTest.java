/*
 * Pauses play through the right soft key or by hiding the canvas, and checks what the pause
 * freezes and releases, each test holding the canvas through Phone.hold.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class PauseTest {

    @Rule
    public TestRule hold = Phone.hold();

    @Test
    public void softKeyPausesWithBlinkingLabelsAndLeftSoftKeyResumes() {
        final GameScreen screen = Phone.play(1);
        Phone.fire();
        Phone.frames(2);
        Phone.press(GameCanvas.rightSoftKey);
        final long x = screen.ballX;
        final long time = screen.timeLeft;
        // The labels blink, so row 200 has white in only one of these two frames.
        Phone.frames(1);
        final boolean labels = Phone.rowHas(200, 0, 176, 0xffffff);
        Phone.frames(1);
        assertEquals(3, screen.state);
        assertEquals(!labels, Phone.rowHas(200, 0, 176, 0xffffff));
        assertEquals(x, screen.ballX);
        assertEquals(time, screen.timeLeft);
        // Resuming keeps the ball in flight, and the frame interval is back at the 5 that Main
        // gave the canvas.
        Phone.press(GameCanvas.leftSoftKey);
        Phone.frames(1);
        assertEquals(2, screen.state);
        assertEquals(2, screen.shotState);
        assertEquals(5, GameCanvas.getFrameInterval());
    }

    @Test
    public void hiddenCanvasPausesAndReleasesTheAimKeys() {
        final GameScreen screen = Phone.play(1);
        Phone.canvas.keyPressed(Phone.key(Canvas.LEFT));
        Phone.canvas.hideNotify();
        Phone.frames(1);
        assertEquals(3, screen.state);
        assertFalse(screen.leftPressed);
    }
}
