/*
 * Robolectric tests in which the test plays both the camera and the app. The class is itself the
 * VerifyStatusCallBack and logs every callback, in order, into heard. Helpers draw synthetic
 * faces, encode them as the YUV frames a rotated camera would hand over, and build ML Kit-style
 * faces. The tests drive the verifier with frames, step single liveness actions, and then check
 * the queue, box, detector and comparer on known inputs.
 */
package com.AI.FaceVerify.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Looper;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import com.AI.FaceVerify.graphic.GraphicOverlay;
import com.google.mlkit.common.internal.CommonComponentRegistrar;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;
import com.google.mlkit.vision.face.FaceDetection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import detection.BitmapTransform;
import detection.DetectedFace;
import detection.FaceDetector;
import record.BoundedQueue;
import similarity.FaceComparer;

@RunWith(RobolectricTestRunner.class)
public class FaceVerifyTest implements VerifyStatusCallBack {

    /**
     * Passes the detector's skin rule; other() uses a darker skin that also passes.
     */
    private static final int SKIN = Color.rgb(224, 172, 140);
    private final Context context = RuntimeEnvironment.getApplication();
    // What the callback heard: Booleans from onCompleted, Integers from onProcessTips.
    private final List<Object> heard = new ArrayList<>();

    @Override
    public void onCompleted(boolean isMatched) {
        heard.add(isMatched);
    }

    @Override
    public void onProcessTips(int actionCode) {
        heard.add(actionCode);
    }

    /**
     * Every verifier here starts from the same base picture, with this test as its callback.
     */
    private FaceProcessBuilder.Builder builder() {
        return new FaceProcessBuilder.Builder(context).setBaseBitmap(face(SKIN, 0.8f, 0.6f, 0, 0)).setVerifyStatusCallBack(this);
    }

    // A 240 x 320 picture of an oval face with dark eyes eyeGap half-widths apart and a mouth.
    private static Bitmap face(int skin, float eyeGap, float mouth, float tilt, int shift) {
        // The background (150, 200, 200) fails the skin rule because red is not its largest
        // channel, so only the oval forms a region.
        Bitmap bitmap = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(150, 200, 200));
        canvas.translate(shift, 0);
        // Shift and tilt move and turn the whole face about the picture's centre, (120, 160).
        canvas.rotate(tilt, 120, 160);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(skin);
        // The oval's box is x 60..180 and y 80..240, so 120 x 160; with eyeGap 0.8 the eyes sit at
        // x 96 and 144 and y 135, inside the top quarters the detector searches.
        canvas.drawOval(60, 80, 180, 240, paint);
        // This colour has a luminance of about 23, below DARK, and it is not skin.
        paint.setColor(Color.rgb(30, 20, 20));
        canvas.drawCircle(120 - 30 * eyeGap, 135, 9, paint);
        canvas.drawCircle(120 + 30 * eyeGap, 135, 9, paint);
        // The mouth, at y 195..205, lies below the oval's middle (160), so the eye search never
        // sees it.
        canvas.drawRect(120 - 30 * mouth, 195, 120 + 30 * mouth, 205, paint);
        return bitmap;
    }

    /**
     * Darker skin, eyes 39 pixels from centre and a wider mouth: a face the comparer should not
     * match.
     */
    private static Bitmap other() {
        return face(Color.rgb(150, 100, 70), 1.3f, 1.4f, 0, 0);
    }

    // The frame that a camera turned by rotation hands over: Y rows padded, U and V interleaved.
    private static ImageProxy frame(Bitmap upright, int rotation, int format) {
        Matrix matrix = new Matrix();
        // Turning the upright picture by -rotation gives the sensor image, so the converter's turn
        // by +rotation restores it.
        matrix.postRotate(-rotation);
        Bitmap sensor = Bitmap.createBitmap(upright, 0, 0, upright.getWidth(), upright.getHeight(), matrix, false);
        // Each Y row carries 8 extra bytes, so reading must use the row stride, not the width.
        int width = sensor.getWidth(), height = sensor.getHeight(), yStride = width + 8;
        byte[] y = new byte[yStride * height];
        // One interleaved chroma buffer: for each 2 x 2 block, U sits at the even column and V
        // right after it, in row row / 2.
        byte[] uv = new byte[width * height / 2];
        for(int row = 0; row < height; row++) {
            for(int col = 0; col < width; col++) {
                int pixel = sensor.getPixel(col, row);
                int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
                // Uses the forward full-range BT.601 equations, the inverse of the converter's,
                // and takes chroma from the top-left pixel of each block.
                y[row * yStride + col] = (byte) Math.round(0.299f * r + 0.587f * g + 0.114f * b);
                if(row % 2 == 0 && col % 2 == 0) {
                    uv[row / 2 * width + col] = (byte) Math.round(128 - 0.168736f * r - 0.331264f * g + 0.5f * b);
                    uv[row / 2 * width + col + 1] = (byte) Math.round(128 + 0.5f * r - 0.418688f * g - 0.081312f * b);
                }
            }
        }
        ImageProxy.PlaneProxy[] planes = {
                stub(ImageProxy.PlaneProxy.class, Map.of("getBuffer", ByteBuffer.wrap(y), "getRowStride", yStride, "getPixelStride", 1)),
                stub(ImageProxy.PlaneProxy.class, Map.of("getBuffer", ByteBuffer.wrap(uv), "getRowStride", width, "getPixelStride", 2)),
                stub(ImageProxy.PlaneProxy.class, Map.of("getBuffer", ByteBuffer.wrap(uv, 1, uv.length - 1).slice(), "getRowStride", width, "getPixelStride", 2))};
        // The format is a parameter so a test can hand over JPEG, for which the converter returns
        // null.
        return stub(ImageProxy.class, Map.of("getFormat", format, "getWidth", width, "getHeight", height, "getPlanes", planes,
                "getImageInfo", stub(ImageInfo.class, Map.of("getRotationDegrees", rotation))));
    }

    private static ImageProxy frame(Bitmap upright, int rotation) {
        return frame(upright, rotation, ImageFormat.YUV_420_888);
    }

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, Map<String, Object> answers) {
        // Answers each method by name from the map; an unlisted method returns null, and for a
        // primitive return type unboxing that null throws.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> answers.get(method.getName()));
    }

    // A face as ML Kit reports it; lipGap is the distance between the lips' middle points.
    private static Face live(float angleY, float angleZ, float smile, float eyesOpen, float lipGap) {
        // One left-eye point and two lip lines lipGap apart in y.
        List<FaceContour> contours = List.of(new FaceContour(FaceContour.LEFT_EYE, List.of(new PointF(30, 40))),
                new FaceContour(FaceContour.UPPER_LIP_BOTTOM, List.of(new PointF(40, 70), new PointF(50, 70))),
                new FaceContour(FaceContour.LOWER_LIP_TOP, List.of(new PointF(40, 70 + lipGap), new PointF(50, 70 + lipGap))));
        // The box is (10, 10, 90, 100); both eye-open probabilities get eyesOpen, the tracking id
        // is 1, and there are no landmarks.
        return new Face(new Rect(10, 10, 90, 100), angleY, angleZ, smile, eyesOpen, eyesOpen, 1, contours, List.of());
    }

    @Test
    public void framesOfTheBaseFaceMatchAndOfAnotherFaceDoNot() {
        FaceDetectorUtils utils = new FaceDetectorUtils();
        // Sent before setDetectorParams; the assertion below expects it to cause no callback.
        utils.goVerify(frame(face(SKIN, 0.8f, 0.6f, 0, 0), 0));
        utils.setDetectorParams(builder().build());
        // Blank, JPEG, turned-90, tilted-and-shifted and shifted-270 frames must give no verdict
        // yet; the next base face must give exactly one true.
        utils.goVerify(frame(Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888), 0));
        utils.goVerify(frame(face(SKIN, 0.8f, 0.6f, 0, 0), 0, ImageFormat.JPEG));
        utils.goVerify(frame(face(SKIN, 0.8f, 0.6f, 0, 0), 90));
        utils.goVerify(frame(face(SKIN, 0.8f, 0.6f, 8, 20), 0));
        utils.goVerify(frame(face(SKIN, 0.8f, 0.6f, 0, -20), 270));
        assertEquals(List.of(), heard);
        utils.goVerify(frame(face(SKIN, 0.8f, 0.6f, -5, 0), 0));
        assertEquals(List.of(true), heard);

        heard.clear();
        // Rebuilt from a fresh builder; seven frames of the other face must stay silent and the
        // eighth must report false.
        utils.setDetectorParams(builder().build());
        for(int i = 0; i < 7; i++) {
            utils.goVerify(frame(other(), 0));
        }
        assertEquals(List.of(), heard);
        utils.goVerify(frame(other(), 0));
        assertEquals(List.of(false), heard);
    }

    @Test
    public void startTurnsLiveCheckOffWithoutLicenceCropsTheBaseFaceAndDrawsTwoActions() {
        // setLiveCheck(true) must end up false and a toast must be shown; the base bitmap is
        // expected to be the oval's 120 x 160 box squared to 160 x 160.
        FaceVerifyProcessor processor = new FaceVerifyProcessor(builder().setLiveCheck(true).build());
        assertFalse(processor.liveCheck);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertEquals(160, processor.baseBitmap.getWidth());
        assertEquals(160, processor.baseBitmap.getHeight());
        assertNotEquals(processor.actionOrder[0], processor.actionOrder[1]);
        for(int action : processor.actionOrder) {
            assertTrue(action >= 0 && action < 5);
        }
    }

    @Test
    public void eachActionPassesOnItsWholeEvidenceOnly() {
        FaceVerifyProcessor processor = new FaceVerifyProcessor(builder().build());
        // For each action: a reading that is half its evidence, then the reading that completes it.
        Face[][] evidence = {
                {live(0, 0, 0.5f, 0.5f, 5), live(0, 0, 0.5f, 0.5f, 20)},
                {live(0, 0, 0.5f, 0.5f, 5), live(0, 0, 0.9f, 0.5f, 5)},
                {live(0, 0, 0.5f, 0.95f, 5), live(0, 0, 0.5f, 0.05f, 5)},
                {live(10, 0, 0.5f, 0.5f, 5), live(-10, 0, 0.5f, 0.5f, 5)},
                {live(0, 5, 0.5f, 0.5f, 5), live(0, -5, 0.5f, 0.5f, 5)}};
        // Rows by action code: 0 opens the mouth (lip gap 5 to 20), 1 smiles (0.5 to 0.9), 2
        // blinks (0.95 then 0.05), 3 turns the head (Y +10 to -10), 4 tilts it (Z +5 to -5).
        for(int action = 0; action < 5; action++) {
            heard.clear();
            processor.actionOrder[0] = action;
            processor.actionOrder[1] = (action + 1) % 5;
            processor.actionIndex = 0;
            // Two half readings must leave actionIndex at 0; the completing reading moves it to 1
            // and empties actionRecords. Each call tips the action current at that moment, so
            // heard is the action three times, then the next action.
            processor.checkAction(List.of(evidence[action][0]));
            processor.checkAction(List.of(evidence[action][0]));
            assertEquals("action " + action, 0, processor.actionIndex);
            processor.checkAction(List.of(evidence[action][1]));
            assertEquals("action " + action, 1, processor.actionIndex);
            assertTrue(processor.actionRecords.isEmpty());
            processor.checkAction(List.of(live(0, 0, 0.5f, 0.5f, 5)));
            assertEquals(List.of(action, action, action, (action + 1) % 5), heard);
        }
        // No assertion follows: printFaceDetails only has to run without throwing.
        processor.printFaceDetails(List.of(evidence[0][0]));
    }

    @Test
    public void passedActionsLeadToComparisonAndTheOverlayShowsTheFace() {
        // Initialises MlKitContext with the common and vision registrars before face detection is
        // used.
        MlKitContext.initialize(context, List.of(new CommonComponentRegistrar(), new VisionCommonRegistrar()));
        GraphicOverlay overlay = new GraphicOverlay(context, null);
        FaceVerifyProcessor processor = new FaceVerifyProcessor(builder().setGraphicOverlay(overlay).build());
        // Live check is forced on and the order fixed to smile (1) then mouth (0); each frame
        // reports one face that smiles at 0.9 and has a lip gap of 20.
        processor.liveCheck = true;
        processor.actionOrder[0] = 1;
        processor.actionOrder[1] = 0;
        FaceDetection.setFacesInView(List.of(live(0, 0, 0.9f, 0.5f, 20)));
        for(int frame = 0; frame < 4; frame++) {
            processor.processFrame(face(SKIN, 0.8f, 0.6f, 0, 0));
            // The main looper is idled only after frames 2 and 3, so work queued to it runs then;
            // the test expects tips 1 and 0, then 666, and a single true in resultQueue.
            if(frame > 1) shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of(1, 0, 666), heard);
        assertEquals(List.of(true), new ArrayList<>(processor.resultQueue));

        Bitmap drawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(drawn));
        // The box's left edge is at x 10, and a 4-pixel stroke covers x 8..12; (50, 70) is an
        // upper-lip contour point, and the inside point (50, 50) stays transparent.
        assertEquals(Color.GREEN, drawn.getPixel(10, 50));
        assertEquals(Color.GREEN, drawn.getPixel(50, 70));
        assertEquals(0, drawn.getPixel(50, 50));
    }

    @Test
    public void boundedQueueDropsItsOldest() {
        BoundedQueue<Integer> queue = new BoundedQueue<>(3);
        for(int i = 0; i < 5; i++) {
            queue.offer(i);
        }
        assertEquals(List.of(2, 3, 4), new ArrayList<>(queue));
    }

    @Test
    public void boxAtAnEdgeIsSquaredThenClamped() {
        // A 20 x 40 box at the left edge squares out to -10, then clips to a width of 25 and a
        // bottom of 40.
        DetectedFace face = new DetectedFace(0, 10, 20, 50, null);
        face.makeSquare();
        assertEquals(new Rect(-10, 10, 30, 50), face.toRect());
        face.limitTo(25, 40);
        assertEquals(new Rect(0, 10, 25, 40), face.toRect());
    }

    @Test
    public void detectorFindsFacesOfAtLeastMinSizeAndAlignLevelsTheirEyes() throws Exception {
        FaceDetector detector = new FaceDetector(null);
        // Tilted by 10 degrees, the eyes sit near (101, 131) and (148, 140), so the right eye is
        // about 8 pixels lower.
        Bitmap tilted = face(SKIN, 0.8f, 0.6f, 10, 0);
        Point[] eyes = detector.detect(tilted, 48).get(0).landmarks;
        assertTrue(eyes[0].x < 110 && eyes[1].x > 130 && eyes[1].y - eyes[0].y > 5);
        // Aligning about the eyes' midpoint and detecting again must bring them within 1 pixel of
        // level.
        eyes = detector.detect(BitmapTransform.align(tilted, eyes), 48).get(0).landmarks;
        assertTrue(Math.abs(eyes[1].y - eyes[0].y) <= 1);

        // The tilted oval is only about 121 pixels wide, under 170; a transparent bitmap has no
        // red channel, so it has no skin at all.
        assertEquals(0, detector.detect(tilted, 170).size());
        assertEquals(0, detector.detect(Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888), 48).size());
    }

    @Test
    public void comparerScoresTheSameFaceNearOneAndAnotherUnderAMatch() throws Exception {
        FaceComparer comparer = new FaceComparer(null);
        Bitmap first = face(SKIN, 0.8f, 0.6f, 0, 0);
        // Two separately drawn identical pictures give identical vectors, so the score is 1 within
        // 0.001.
        assertEquals(1f, comparer.compare(first, face(SKIN, 0.8f, 0.6f, 0, 0)), 0.001f);
        assertTrue(comparer.compare(first, other()) < 0.8f);
    }

}
