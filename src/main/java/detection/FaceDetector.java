/*
 * detect marks every pixel as skin or not, then flood-fills each skin region it meets in row-major
 * order, using an explicit stack. A region is kept only if its box is at least minFaceSize in both
 * directions and dark non-skin pixels appear in both its top-left and top-right quarters. The mean
 * position of those dark pixels becomes each eye. Results come back sorted with the largest box
 * first.
 */
package detection;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import java.io.IOException;
import java.util.Comparator;
import java.util.Vector;

/**
 * Finds faces as 4-connected regions of skin colour (the RGB skin rule) with a dark eye in each
 * half of their upper part.
 */
public class FaceDetector {

    /**
     * A luminance limit on the 0..255 scale; a non-skin pixel below it counts as eye.
     */
    private static final int DARK = 80;

    public FaceDetector(AssetManager assetManager) throws IOException {
    }

    public Vector<DetectedFace> detect(Bitmap bitmap, int minFaceSize) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Pixels are classified once, so the fill and both eye searches reuse the result.
        boolean[] skin = new boolean[pixels.length];
        for(int i = 0; i < pixels.length; i++) {
            skin[i] = isSkin(pixels[i]);
        }

        Vector<DetectedFace> faces = new Vector<>();
        boolean[] seen = new boolean[pixels.length];
        // Sized to the whole picture: seen is set when a pixel is pushed, so each pixel is pushed
        // at most once and the stack cannot overflow.
        int[] stack = new int[pixels.length];
        for(int start = 0; start < pixels.length; start++) {
            if(!skin[start] || seen[start]) {
                continue;
            }
            // The box starts inverted so the first pixel sets all four edges; right and bottom are
            // exclusive, hence x + 1 and y + 1.
            int left = width, top = height, right = 0, bottom = 0;
            int size = 0;
            stack[size++] = start;
            seen[start] = true;
            while(size > 0) {
                int p = stack[--size];
                int x = p % width, y = p / width;
                left = Math.min(left, x);
                top = Math.min(top, y);
                right = Math.max(right, x + 1);
                bottom = Math.max(bottom, y + 1);
                // The left and right neighbours are blocked at row ends so a fill cannot wrap onto
                // the next row; up and down fall out of range at the top and bottom rows, and the
                // range check below drops them.
                int[] neighbours = {x > 0 ? p - 1 : -1, x < width - 1 ? p + 1 : -1, p - width, p + width};
                for(int n : neighbours) {
                    if(n >= 0 && n < pixels.length && skin[n] && !seen[n]) {
                        seen[n] = true;
                        stack[size++] = n;
                    }
                }
            }
            // A small region is skipped, but its pixels stay marked as seen, so no later start
            // refills it.
            if(right - left < minFaceSize || bottom - top < minFaceSize) {
                continue;
            }
            int middleX = (left + right) / 2, middleY = (top + bottom) / 2;
            // Each eye is searched in one top quarter, split at the box's middle; the box (60, 80,
            // 180, 240) gives middles 120 and 160, so the left area is x 60..119 and y 80..159.
            Point leftEye = darkCentre(pixels, skin, width, left, top, middleX, middleY);
            Point rightEye = darkCentre(pixels, skin, width, middleX, top, right, middleY);
            if(leftEye == null || rightEye == null) {
                continue;
            }
            faces.add(new DetectedFace(left, top, right, bottom, new Point[]{leftEye, rightEye}));
        }
        // The negated area sorts the list largest first, and Vector.sort is stable, so boxes of
        // equal area keep their scan order.
        faces.sort(Comparator.comparingInt(face -> -(face.right - face.left) * (face.bottom - face.top)));
        return faces;
    }

    private static boolean isSkin(int pixel) {
        int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
        int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        // The test's skin colour (224, 172, 140) passes: its spread is 84, r - g is 52, and red is
        // the highest channel.
        return r > 95 && g > 40 && b > 20 && max - min > 15 && Math.abs(r - g) > 15 && r > g && r > b;
    }

    /**
     * left and top are inclusive, right and bottom exclusive; the result is null when no dark
     * non-skin pixel falls in the area, and the long sums cannot overflow.
     */
    private static Point darkCentre(int[] pixels, boolean[] skin, int width, int left, int top, int right, int bottom) {
        long sumX = 0, sumY = 0, count = 0;
        for(int y = top; y < bottom; y++) {
            for(int x = left; x < right; x++) {
                int pixel = pixels[y * width + x];
                float luminance = 0.299f * Color.red(pixel) + 0.587f * Color.green(pixel) + 0.114f * Color.blue(pixel);
                if(!skin[y * width + x] && luminance < DARK) {
                    sumX += x;
                    sumY += y;
                    count++;
                }
            }
        }
        return count == 0 ? null : new Point((int) (sumX / count), (int) (sumY / count));
    }

}
