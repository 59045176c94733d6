/**
 * The pointer as the game screen reads it: whether it is down, and where, in play-area coordinates.
 */
public final class Touch {

    public boolean pressed;

    public int x;

    public int y;

    /**
     * The pointer is down at the canvas point (x, y); the play area starts at (left, top).
     */
    public final void setStart(final int x, final int y, final int left, final int top) {
        this.pressed = true;
        this.x = x - left;
        this.y = y - top;
    }

    /**
     * The pointer is released at the canvas point (x, y); the play area starts at (left, top).
     */
    public final void setEnd(final int x, final int y, final int left, final int top) {
        this.setStart(x, y, left, top);
        this.pressed = false;
    }
}
