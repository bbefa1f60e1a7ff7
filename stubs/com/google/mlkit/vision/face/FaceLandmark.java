// Stand-in for ML Kit face detection (not served here): one landmark of a face.
package com.google.mlkit.vision.face;

import android.graphics.PointF;

public class FaceLandmark {

    public static final int LEFT_EAR = 1;

    private final int type;
    private final PointF position;

    public FaceLandmark(int type, PointF position) {
        this.type = type;
        this.position = position;
    }

    /**
     * Package-private here; ML Kit's getLandmarkType is public.
     */
    int getLandmarkType() {
        return type;
    }

    public PointF getPosition() {
        return position;
    }

}
