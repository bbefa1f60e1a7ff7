// Stand-in for ML Kit face detection (not served here): a face as its detector reports it.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import java.util.List;

/**
 * Unlike ML Kit's Face, this one has no getHeadEulerAngleX.
 */
public class Face {

    private final Rect boundingBox;
    private final float headEulerAngleY, headEulerAngleZ;
    private final Float smilingProbability, leftEyeOpenProbability, rightEyeOpenProbability;
    private final Integer trackingId;
    private final List<FaceContour> contours;
    private final List<FaceLandmark> landmarks;

    public Face(Rect boundingBox, float headEulerAngleY, float headEulerAngleZ, Float smilingProbability,
                Float leftEyeOpenProbability, Float rightEyeOpenProbability, Integer trackingId,
                List<FaceContour> contours, List<FaceLandmark> landmarks) {
        this.boundingBox = boundingBox;
        this.headEulerAngleY = headEulerAngleY;
        this.headEulerAngleZ = headEulerAngleZ;
        this.smilingProbability = smilingProbability;
        this.leftEyeOpenProbability = leftEyeOpenProbability;
        this.rightEyeOpenProbability = rightEyeOpenProbability;
        this.trackingId = trackingId;
        this.contours = contours;
        this.landmarks = landmarks;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public float getHeadEulerAngleY() {
        return headEulerAngleY;
    }

    public float getHeadEulerAngleZ() {
        return headEulerAngleZ;
    }

    public Float getSmilingProbability() {
        return smilingProbability;
    }

    public Float getLeftEyeOpenProbability() {
        return leftEyeOpenProbability;
    }

    public Float getRightEyeOpenProbability() {
        return rightEyeOpenProbability;
    }

    public Integer getTrackingId() {
        return trackingId;
    }

    public List<FaceContour> getAllContours() {
        return contours;
    }

    public FaceContour getContour(int type) {
        for(FaceContour contour : contours) {
            if(contour.getFaceContourType() == type) {
                return contour;
            }
        }
        return null;
    }

    public FaceLandmark getLandmark(int type) {
        for(FaceLandmark landmark : landmarks) {
            if(landmark.getLandmarkType() == type) {
                return landmark;
            }
        }
        return null;
    }

}
