/*
 * Reads every pixel through each plane's row stride and pixel stride, so both padded rows and
 * interleaved chroma are handled. Each 2 x 2 block of pixels shares one U sample and one V sample.
 * Any other format gives null, and a rotation of 0 returns the bitmap without a second copy.
 */
package convert;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;

import androidx.camera.core.ImageProxy;

import java.nio.ByteBuffer;

/**
 * Turns a CameraX YUV_420_888 frame into an upright ARGB bitmap (full-range BT.601), in Java.
 */
public class ImageProxyConverter {

    public static Bitmap toBitmap(ImageProxy imageProxy) {
        if(imageProxy.getFormat() != ImageFormat.YUV_420_888) {
            return null;
        }
        int width = imageProxy.getWidth();
        int height = imageProxy.getHeight();
        ImageProxy.PlaneProxy[] planes = imageProxy.getPlanes();
        ByteBuffer yBuffer = planes[0].getBuffer();
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        // Strides are never assumed: when U and V are interleaved, a pixel stride of 2 steps over
        // the other channel's bytes.
        int yRowStride = planes[0].getRowStride(), yPixelStride = planes[0].getPixelStride();
        int uRowStride = planes[1].getRowStride(), uPixelStride = planes[1].getPixelStride();
        int vRowStride = planes[2].getRowStride(), vPixelStride = planes[2].getPixelStride();

        int[] pixels = new int[width * height];
        for(int row = 0; row < height; row++) {
            for(int col = 0; col < width; col++) {
                float y = yBuffer.get(row * yRowStride + col * yPixelStride) & 0xff;
                // row / 2 and col / 2 pick this block's chroma sample, and subtracting 128 centres
                // it on zero; for example, a byte of 0x90 reads as 144 after & 0xff, which gives u
                // = 16.
                float u = (uBuffer.get(row / 2 * uRowStride + col / 2 * uPixelStride) & 0xff) - 128;
                float v = (vBuffer.get(row / 2 * vRowStride + col / 2 * vPixelStride) & 0xff) - 128;
                int r = clamp(y + 1.402f * v);
                int g = clamp(y - 0.344136f * u - 0.714136f * v);
                int b = clamp(y + 1.772f * u);
                // Alpha is forced to 0xff, and r, g and b are already clamped to 0..255, so the
                // shifts cannot spill into a neighbouring channel.
                pixels[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);

        int rotation = imageProxy.getImageInfo().getRotationDegrees();
        if(rotation == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        // width and height are the size before rotation; for 90 or 270 degrees the result swaps
        // them, so 320 x 240 becomes 240 x 320.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    private static int clamp(float value) {
        // Rounds first, then clamps: 300.4 gives 255 and -3.6 gives 0.
        return Math.max(0, Math.min(255, Math.round(value)));
    }

}
