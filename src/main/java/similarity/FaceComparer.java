/*
 * compare scales both bitmaps to 112 x 112 and turns each into luma values minus that image's own
 * mean. It returns the cosine between the two vectors, floored at 0, so brightness and contrast
 * differences do not lower the score.
 */
package similarity;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;

/**
 * Scores two faces by the normalised correlation of their grey 112 x 112 images.
 */
public class FaceComparer {

    private static final int SIZE = 112;

    public FaceComparer(AssetManager assetManager) throws IOException {
    }

    public float compare(Bitmap a, Bitmap b) {
        float[] x = grey(a), y = grey(b);
        double dot = 0, xx = 0, yy = 0;
        for(int i = 0; i < x.length; i++) {
            dot += x[i] * y[i];
            xx += x[i] * x[i];
            yy += y[i] * y[i];
        }
        // A flat image has all-zero deviations, and this check avoids dividing by zero.
        if(xx == 0 || yy == 0) {
            return 0f;
        }
        // Inverted patterns give a negative correlation, which counts as 0, so scores stay within
        // 0..1.
        return (float) Math.max(0, dot / Math.sqrt(xx * yy));
    }

    private static float[] grey(Bitmap bitmap) {
        int[] pixels = new int[SIZE * SIZE];
        Bitmap.createScaledBitmap(bitmap, SIZE, SIZE, true).getPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE);
        float[] grey = new float[pixels.length];
        float mean = 0;
        for(int i = 0; i < pixels.length; i++) {
            grey[i] = 0.299f * Color.red(pixels[i]) + 0.587f * Color.green(pixels[i]) + 0.114f * Color.blue(pixels[i]);
            // The mean is built as a running sum of grey / count, so it is complete once the loop
            // ends.
            mean += grey[i] / pixels.length;
        }
        for(int i = 0; i < grey.length; i++) {
            grey[i] -= mean;
        }
        return grey;
    }

}
