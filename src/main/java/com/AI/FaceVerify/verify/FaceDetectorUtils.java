package com.AI.FaceVerify.verify;

import android.util.Log;

import androidx.camera.core.ExperimentalGetImage;
import androidx.camera.core.ImageProxy;

public class FaceDetectorUtils {

    private FaceVerifyProcessor faceDetectorProcess;

    @ExperimentalGetImage
    public void goVerify(ImageProxy imageProxy) {

        if (faceDetectorProcess == null) {
            // Frames are dropped until setDetectorParams has created the processor.
            Log.e("AI", "没有初始化，init failed ");
            return;
        }
        faceDetectorProcess.processProxy(imageProxy);
    }

    /**
     * Each call builds a fresh processor, so the action order, action records and match history
     * all start over.
     */
    public void setDetectorParams(FaceProcessBuilder builder) {
        faceDetectorProcess = new FaceVerifyProcessor(builder);
    }

}
