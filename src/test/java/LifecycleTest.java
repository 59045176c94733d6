/*
 * Starts the MIDlet afresh through Phone.start, with an in-memory or file record store and an
 * optional JAD, then checks the start-up layout, ending the program, pausing on a stalled loop,
 * the saved level surviving a restart and the cheat key. Each block holds Phone.canvas so that
 * frames are stepped by hand; waits that need the program's own loop run after the block lets it
 * go.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Tests that start the program afresh or need its own frame loop running. */
public class LifecycleTest {

    @Test
    public void startShowsLevelOneInTheCentredAreaWithPanelsAround() {
        Phone.start("--rms", "memory");
        synchronized (Phone.canvas) {
            Phone.take();
            // The 176x208 play area is centred on Phone's 240x320 screen: (240 - 176) / 2 = 32 and
            // (320 - 208) / 2 = 56.
            assertEquals(32, Phone.canvas.offsetX);
            assertEquals(56, Phone.canvas.offsetY);
            final GameScreen screen = Phone.screen();
            assertEquals(0, screen.state);
            assertEquals(1, screen.level);
            Phone.canvas.pendingClears = 1;
            Phone.frames(1);
            // The prompt blinks, so lines are counted over two frames: "Level 1" shows in both and
            // the prompt in one, 2 + 1 = 3. The memory store starts empty, so no best time is
            // read.
            final int lines = Phone.textLines();
            Phone.frames(1);
            // "Level 1" and the blinking prompt; no best time line
            assertEquals(3, lines + Phone.textLines());
            // Canvas corners (0, 0) and (239, 319), outside the play area, must show the panel
            // colour.
            assertEquals(0x303060, Phone.pixel(-32, -56));
            assertEquals(0x303060, Phone.pixel(207, 263));
        }
    }

    @Test
    public void rightSoftKeyOnThePauseScreenEndsTheProgram() {
        synchronized (Phone.canvas) {
            Phone.take();
            // The first right soft key pauses; the second, on the pause screen, ends the MIDlet.
            Phone.play(1);
            Phone.press(GameCanvas.rightSoftKey);
            Phone.press(GameCanvas.rightSoftKey);
        }
        Phone.waitFor(Phone::ended);
        // Starts a MIDlet again for the tests that follow.
        Phone.start("--rms", "memory");
    }

    @Test
    public void stalledFrameLoopPausesAndReleasesTheAimKeys() throws InterruptedException {
        final GameScreen screen;
        synchronized (Phone.canvas) {
            Phone.take();
            screen = Phone.play(1);
            Phone.canvas.keyPressed(Phone.key(Canvas.LEFT));
            // Sleeping while holding the canvas stalls the frame loop; the pause can only show
            // once the loop runs again.
            Thread.sleep(2600);
        }
        Phone.waitFor(() -> screen.state == 3);
        assertFalse(screen.leftPressed);
    }

    @Test
    public void completedLevelAndItsBestTimeAreKeptAfterARestart() {
        Phone.start("--rms", "file");
        final int best;
        synchronized (Phone.canvas) {
            Phone.take();
            final GameScreen screen = Phone.play(1);
            screen.ballsLeft = 1;
            Phone.score(screen);
            Phone.framesUntil(() -> screen.state == 4);
            best = GameScreen.bestScores[0];
        }
        Phone.start("--rms", "file");
        assertEquals(2, Phone.screen().level);
        assertEquals(best, GameScreen.bestScores[0]);
    }

    @Test
    public void starKeyCompletesTheLevelWithCheatsOn() {
        Phone.start("--rms", "memory", "--propertiesjad", "src/test/resources/cheats.jad");
        synchronized (Phone.canvas) {
            Phone.take();
            final GameScreen screen = Phone.play(1);
            Phone.press(Canvas.KEY_STAR);
            assertEquals(4, screen.state);
            Phone.fire();
            Phone.fire();
            Phone.frames(2);
            assertEquals(0, screen.state);
            assertEquals(2, screen.level);
        }
    }

    @Test
    public void starKeyDoesNothingWithCheatsOff() {
        Phone.start("--rms", "memory");
        synchronized (Phone.canvas) {
            Phone.take();
            final GameScreen screen = Phone.play(1);
            Phone.press(Canvas.KEY_STAR);
            Phone.frames(1);
            assertEquals(2, screen.state);
            assertEquals(1, screen.level);
        }
    }
}
