// Stand-in for ML Kit face detection (not served here): the points of one contour of a face.
package com.google.mlkit.vision.face;

import android.graphics.PointF;

import java.util.List;

public class FaceContour {

    /**
     * Only three types exist here; ML Kit's FaceContour defines many more.
     */
    public static final int LEFT_EYE = 1;
    public static final int UPPER_LIP_BOTTOM = 2;
    public static final int LOWER_LIP_TOP = 3;

    private final int type;
    private final List<PointF> points;

    public FaceContour(int type, List<PointF> points) {
        this.type = type;
        this.points = points;
    }

    public int getFaceContourType() {
        return type;
    }

    public List<PointF> getPoints() {
        return points;
    }

}
