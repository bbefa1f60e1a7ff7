/*
 * Two static helpers: one Base64-encodes a package name on a single line, the other copies the
 * part of a bitmap that lies inside a rect.
 */
package com.AI.FaceVerify.utils;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class AiUtil {

    // The form that R.array.white_pkg_list holds: Base64 of the name's UTF-8 bytes.
    public static String encodePackageName(String packageName) {
        return Base64.encodeToString(packageName.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static Bitmap cropBitmap(Bitmap bitmap, Rect rect) {
        // Throws if the rect reaches outside the bitmap or has zero width or height.
        return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
    }

}
