// Stand-in for ML Kit face detection (not served here): it finds no face itself; the faces in
// view are the ones that whoever plays the camera sets with setFacesInView.
package com.google.mlkit.vision.face;

import java.util.List;

public class FaceDetection {

    private static volatile List<Face> facesInView = List.of();

    /**
     * Options are ignored; ML Kit's client applies them.
     */
    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector();
    }

    public static void setFacesInView(List<Face> faces) {
        facesInView = List.copyOf(faces);
    }

    static List<Face> getFacesInView() {
        return facesInView;
    }

}
