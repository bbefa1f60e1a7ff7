/*
 * Takes the angle of the line from landmarks[0] to landmarks[1] with atan2, then draws the bitmap
 * onto a new canvas of the same size, turned by minus that angle about the eyes' midpoint, with
 * bilinear filtering.
 */
package detection;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;

/**
 * Levels a face's eyes by turning the bitmap about their midpoint with a Matrix rotation.
 */
public class BitmapTransform {

    public static Bitmap align(Bitmap bitmap, Point[] landmarks) {
        Point leftEye = landmarks[0], rightEye = landmarks[1];
        // Example: eyes at (100, 130) and (140, 140) give atan2(10, 40), about 14 degrees, so the
        // picture turns by -14.
        double angle = Math.toDegrees(Math.atan2(rightEye.y - leftEye.y, rightEye.x - leftEye.x));
        Matrix matrix = new Matrix();
        matrix.setRotate((float) -angle, (leftEye.x + rightEye.x) / 2f, (leftEye.y + rightEye.y) / 2f);
        // The output keeps the input's size, so turned corners that leave the frame are cut off
        // and uncovered areas stay transparent.
        Bitmap aligned = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(aligned).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return aligned;
    }

}
