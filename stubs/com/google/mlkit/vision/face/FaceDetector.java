// Stand-in for ML Kit face detection (not served here): process succeeds with the faces in view.
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public class FaceDetector {

    /**
     * Ignores the image; ML Kit's process detects faces in it.
     */
    public Task<List<Face>> process(InputImage image) {
        return Tasks.forResult(FaceDetection.getFacesInView());
    }

}
