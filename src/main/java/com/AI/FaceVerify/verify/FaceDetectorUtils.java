/*
 * Forwards camera frames to a FaceVerifyProcessor that setDetectorParams must create first; each
 * setDetectorParams call replaces the processor, so its action order, records and result history
 * start over.
 */
package com.AI.FaceVerify.verify;

import android.util.Log;

import androidx.camera.core.ExperimentalGetImage;
import androidx.camera.core.ImageProxy;

public class FaceDetectorUtils {

    private FaceVerifyProcessor faceVerifyProcessor;

    @ExperimentalGetImage
    public void goVerify(ImageProxy imageProxy) {

        if (faceVerifyProcessor == null) {
            Log.e("AI", "没有初始化，init failed ");
            return;
        }
        faceVerifyProcessor.processProxy(imageProxy);
    }

    public void setDetectorParams(FaceProcessBuilder builder) {
        faceVerifyProcessor = new FaceVerifyProcessor(builder);
    }

}
