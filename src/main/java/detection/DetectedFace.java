/*
 * A mutable box that callers first square with makeSquare, then clip with limitTo, then turn into
 * a Rect, as the test does. Its fields are public and are changed in place.
 */
package detection;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * A face box (right and bottom exclusive) and its two eye centres, left then right.
 */
public class DetectedFace {

    public int left;
    public int top;
    public int right;
    public int bottom;
    public Point[] landmarks;

    public DetectedFace(int left, int top, int right, int bottom, Point[] landmarks) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.landmarks = landmarks;
    }

    /**
     * Widens the shorter side to match the longer one, keeping the box centred, with the half
     * rounded down; the box may then reach past the image. For example, (0, 10, 20, 50) is 20 x
     * 40, so left becomes -10 and right becomes 30. A square box falls to the else branch and
     * stays unchanged.
     */
    public void makeSquare() {
        int width = right - left;
        int height = bottom - top;
        if(width < height) {
            left -= (height - width) / 2;
            right = left + height;
        } else {
            top -= (width - height) / 2;
            bottom = top + width;
        }
    }

    /**
     * Clipping can make the box non-square again: (-10, 10, 30, 50) inside 25 x 40 becomes (0, 10,
     * 25, 40).
     */
    public void limitTo(int width, int height) {
        left = Math.max(0, left);
        top = Math.max(0, top);
        right = Math.min(width, right);
        bottom = Math.min(height, bottom);
    }

    public Rect toRect() {
        return new Rect(left, top, right, bottom);
    }

}
