/*
 * Checks camera frames against a reference bitmap, optionally after a liveness check of two
 * randomly chosen actions. The constructor prepares the reference by detecting, aligning and
 * cropping its face, picks the action order, and may switch live checking off. Each frame from
 * processProxy goes through processFrame, which prepares it the same way; while live checking is
 * on and fewer than two actions have passed, the crop goes to ML Kit and checkAction, otherwise to
 * compareFaces. actionIndex, actionRecords and resultQueue keep progress across frames; only
 * actionRecords is cleared, when an action passes.
 */
package com.AI.FaceVerify.verify;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;
import android.widget.Toast;

import androidx.camera.core.ExperimentalGetImage;
import androidx.camera.core.ImageProxy;

import com.AI.FaceVerify.R;
import com.AI.FaceVerify.graphic.FaceGraphic;
import com.AI.FaceVerify.graphic.GraphicOverlay;
import com.AI.FaceVerify.utils.AiUtil;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.face.FaceLandmark;

import convert.ImageProxyConverter;

import similarity.FaceComparer;

import detection.BitmapTransform;
import detection.DetectedFace;
import detection.FaceDetector;

import record.ActionRecord;
import record.BoundedQueue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.Vector;

/**
 * 每帧图像与底片进行人脸比对，开启活体检测时需先完成两个随机动作
 */
public class FaceVerifyProcessor {

    public FaceDetector faceDetector;
    public com.google.mlkit.vision.face.FaceDetector liveDetector;
    public FaceComparer faceComparer;
    public Context context;
    public GraphicOverlay graphicOverlay;
    public VerifyStatusCallBack verifyStatusCallBack;

    public boolean liveCheck = false;

    public Bitmap baseBitmap;

    /**
     * Holds two distinct action codes from 0 to 4, performed in order; actionIndex points at the
     * current one, and reaching 2 ends the liveness phase.
     */
    public final int[] actionOrder = new int[2];
    public int actionIndex = 0;

    // 动作记录
    public List<ActionRecord> actionRecords = new ArrayList<>();

    /**
     * Recent comparison results, constructed with a bound of 10; compareFaces counts the true
     * entries in it to decide the outcome.
     */
    public Queue<Boolean> resultQueue = new BoundedQueue<>(10);

    public FaceProcessBuilder builder;


    public FaceVerifyProcessor(FaceProcessBuilder builder) {
        this.builder = builder;
        graphicOverlay = builder.getGraphicOverlay();
        context = builder.getContext();
        liveCheck = builder.isLiveCheck();
        baseBitmap = builder.getBaseBitmap();
        verifyStatusCallBack = builder.getVerifyStatusCallBack();

        // faceDetector must exist before cropBaseFace runs, because that method uses it on the
        // reference bitmap.
        try {
            faceDetector = new FaceDetector(context.getAssets());
            faceComparer = new FaceComparer(context.getAssets());
        } catch(IOException e) {
            e.printStackTrace();
        }
        cropBaseFace();

        pickActionOrder();

        // Live checking is turned off, whatever the builder set, when the encoded package name is
        // not in the white_pkg_list string array; the rest of the setup above is kept.
        List<String> pkgRooms = Arrays.asList(context.getResources().getStringArray(R.array.white_pkg_list));
        if(!pkgRooms.contains(AiUtil.encodePackageName(context.getPackageName()))) {
            liveCheck = false;
            Toast.makeText(context, "活体检测请先发邮件申请使用：developer@mail.example", Toast.LENGTH_SHORT).show();
            Log.e("ERROR", "\n\n\n活体检测请先发邮件申请使用：developer@mail.example\n\n\n");
        }
    }

    // 外部入口
    @ExperimentalGetImage
    public void processProxy(ImageProxy imageProxy) {
        // Converts the frame to a bitmap; processFrame handles a null result by logging and
        // returning.
        processFrame(ImageProxyConverter.toBitmap(imageProxy));
    }

    // 动作命令随机产生
    public final void pickActionOrder() {
        // Two independent draws from 0 to 4 may collide; on a collision the second is moved up by
        // one modulo 5, e.g. 3 and 3 become 3 and 4, and 4 and 4 become 4 and 0, so the two
        // actions always differ.
        Random random = new Random();
        actionOrder[0] = random.nextInt(5);
        actionOrder[1] = random.nextInt(5);

        if(actionOrder[0] == actionOrder[1]) {
            actionOrder[1] = (actionOrder[1] + 1) % 5;
        }

        for(int i = 0; i < actionOrder.length; i++) {
            Log.e("AI", "------------" + actionOrder[i]);
        }
    }

    // 进行人脸活体检测实际操作
    public final void detectFaces(Bitmap bitmap) {

        // The input is the aligned crop from processFrame and is given with rotation 0.
        InputImage image = InputImage.fromBitmap(bitmap, 0);
        // The ML Kit client is created on the first call and reused; landmark, contour and
        // classification modes are on because checkAction reads lip contours, smile and eye-open
        // probabilities and head angles.
        if(liveDetector == null) {
            FaceDetectorOptions options =
                    new FaceDetectorOptions.Builder()
                            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                            .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
                            .build();
            liveDetector = FaceDetection.getClient(options);
        }
        // Processing is asynchronous: checkAction runs only when the task succeeds, so frames
        // arriving meanwhile are also sent here until actionIndex advances; failures are only
        // printed.
        liveDetector.process(image)
                .addOnSuccessListener(faces -> checkAction(faces))
                .addOnFailureListener(e -> {
                    e.printStackTrace(); // Task failed with an exception
                });
    }

    /**
     * Judges one frame against the current action and advances actionIndex when the records
     * gathered since the last pass satisfy it. Returns early with no face or once both actions
     * have passed; only the first face is used.
     */
    public final void checkAction(List<Face> faces) {
        if(faces.size() == 0 || actionIndex > 1) {
            return;
        }
        Face face = faces.get(0);
        if(graphicOverlay != null) {
            graphicOverlay.clear();
            FaceGraphic faceGraphic = new FaceGraphic(graphicOverlay);
            graphicOverlay.add(faceGraphic);
            faceGraphic.updateFace(face);
        }

        Log.e("AI", "AngleY: " + String.format("%.2f", face.getHeadEulerAngleY()));

        // 处理嘴巴闭合和张开的判定条件
        float mouthState = -1f;
        FaceContour upperLipBottom = null, lowerLipTop = null;
        for(FaceContour contour : face.getAllContours()) {
            if(contour.getFaceContourType() == FaceContour.UPPER_LIP_BOTTOM) {
                upperLipBottom = contour;
            }
            if(contour.getFaceContourType() == FaceContour.LOWER_LIP_TOP) {
                lowerLipTop = contour;
            }
        }

        if(upperLipBottom != null && lowerLipTop != null) {
            // 取中间点计算
            float topY = upperLipBottom.getPoints().get(upperLipBottom.getPoints().size() / 2).y;
            float bottomY = lowerLipTop.getPoints().get(lowerLipTop.getPoints().size() / 2).y;
            float distance = bottomY - topY;

            if(distance < 10.0f) {
                Log.w("AI", "Close Mouse？ ---");
                mouthState = 0f;
            } else if(distance > 15.84) {
                Log.w("AI", "Open Mouse ? ---");
                mouthState = 1f;
            }
        }

        int action = actionOrder[actionIndex];
        boolean passed = false;

        // The callback gets the current action code on every frame; unlike graphicOverlay it is
        // not null-checked, so the builder must supply it.
        verifyStatusCallBack.onProcessTips(action);

        // mouthState == 0 表示闭合
        switch(action) {
            case 0: // 张嘴
                // One recorded frame with mouthState 1 is enough to pass; closed and undecided
                // frames are stored but not counted.
                actionRecords.add(new ActionRecord(action, mouthState));
                int index0 = 0;
                for(ActionRecord record : actionRecords) {
                    if(record.getAction() == 0 && record.getValue() == 1.0f) {
                        index0++;
                    }
                }
                if(index0 > 0) {
                    passed = true;
                }
                break;
            case 1: // 微笑
                actionRecords.add(new ActionRecord(action, face.getSmilingProbability()));
                int index1 = 0;
                for(ActionRecord record : actionRecords) {
                    if(record.getAction() == 1) {
                        // Passes on any smile probability above 0.8.
                        if(record.getValue() > 0.8) {
                            index1++;
                        }
                    }
                }
                if(index1 > 0) {
                    passed = true;
                }
                break;
            case 2: // 眨眼
                // 右左眼, Open Probability 低于 0.1 视为闭眼, 高于 0.88 视为睁眼
                actionRecords.add(new ActionRecord(action, face.getRightEyeOpenProbability()));
                actionRecords.add(new ActionRecord(action, face.getLeftEyeOpenProbability()));
                int index2Open = 0;
                int index2Close = 0;
                for(ActionRecord record : actionRecords) {
                    if(record.getAction() == 2) {
                        if(record.getValue() > 0.88) {
                            index2Open++;
                        } else if(record.getValue() < 0.1) {
                            index2Close++;
                        }
                    }
                }
                if(index2Open > 0 && index2Close > 0) {
                    passed = true;
                }
                break;
            case 3: // 左右转头
                // Yaw from -6 to 6 degrees is not recorded; the action passes once records on both
                // sides exist, e.g. -10 in one frame and 12 in another.
                if(face.getHeadEulerAngleY() < -6 || face.getHeadEulerAngleY() > 6) {
                    actionRecords.add(new ActionRecord(action, face.getHeadEulerAngleY()));
                }
                int index3Left = 0;
                int index3Right = 0;
                for(ActionRecord record : actionRecords) {
                    if(record.getAction() == 3) {
                        if(record.getValue() < -6) {
                            index3Left++;
                        } else if(record.getValue() > 6) {
                            index3Right++;
                        }
                    }
                }
                if(index3Right > 0 && index3Left > 0) {
                    passed = true;
                }
                break;
            case 4: // 头部左右倾斜
                // The dead band for roll is uneven, from -1 to 2 degrees; a value of 3 counts
                // toward one side and -2 toward the other, and both are needed to pass.
                if(face.getHeadEulerAngleZ() < -1 || face.getHeadEulerAngleZ() > 2) {
                    actionRecords.add(new ActionRecord(action, face.getHeadEulerAngleZ()));
                }
                int index4Up = 0, index4Down = 0;
                for(ActionRecord record : actionRecords) {
                    if(record.getAction() == 4) {
                        if(record.getValue() > 2) {//头逆时针倾斜
                            index4Up++;
                        } else if(record.getValue() < -1) {//头顺时针倾斜
                            index4Down++;
                        }
                    }
                }
                if(index4Up > 0 && index4Down > 0) {
                    passed = true;
                }
                break;
        }
        // Clearing the records keeps the next action from being judged with values gathered for
        // the one just passed; after the second pass actionIndex is 2 and processFrame switches to
        // comparison.
        if(passed) {
            actionIndex++;
            actionRecords.clear();
        }
        Log.w("AI", "\n--------------------------\n");
    }

    // 底片
    public final void cropBaseFace() {

        // Takes the first detected face, aligns the bitmap by its landmarks, then detects again
        // because the first box belongs to the unaligned image; the new box is squared, limited to
        // the image size and cropped. If either detection finds nothing, baseBitmap is left as it
        // was at that step, original or aligned but uncropped.
        Vector<DetectedFace> faces = faceDetector.detect(baseBitmap, baseBitmap.getWidth() / 5);
        if(faces.size() == 0) {
            Log.i("AI", "底片数据不含人脸或质量不达标");
            return;
        }
        DetectedFace detectedFace = faces.get(0);
        baseBitmap = BitmapTransform.align(baseBitmap, detectedFace.landmarks);
        Vector<DetectedFace> detectFaces = faceDetector.detect(baseBitmap, baseBitmap.getWidth() / 5);

        if(detectFaces.size() == 0) {
            Log.i("AI", "检测处理人脸失效");
            return;
        }
        DetectedFace faceInfo = detectFaces.get(0);
        faceInfo.makeSquare();

        faceInfo.limitTo(baseBitmap.getWidth(), baseBitmap.getHeight());
        Rect rect1 = faceInfo.toRect();
        baseBitmap = AiUtil.cropBitmap(baseBitmap, rect1);
    }

    /**
     * 每一帧图像的处理方法
     */
    public final void processFrame(Bitmap bitmap) {

        if(bitmap == null) {
            Log.i("AI", "未检测到摄像头数据");
            return;
        }
        // Uses the same detect, align, re-detect and crop steps as cropBaseFace, so frame and
        // reference are prepared alike before comparing; a frame with no face is dropped.
        Vector<DetectedFace> faces = faceDetector.detect(bitmap, bitmap.getWidth() / 5);
        if(faces.size() == 0) {
            Log.i("AI", "实时图像数据没有检测到人脸");
            return;
        }

        DetectedFace detectedFace = faces.get(0);
        Bitmap aligned = BitmapTransform.align(bitmap, detectedFace.landmarks);
        Vector<DetectedFace> detectFaces = faceDetector.detect(aligned, aligned.getWidth() / 5);

        if(detectFaces.size() == 0) {
            Log.i("AI", "检测处理人脸失效");
            return;
        }

        DetectedFace faceInfo = detectFaces.get(0);
        faceInfo.makeSquare();
        faceInfo.limitTo(aligned.getWidth(), aligned.getHeight());
        Rect rect = faceInfo.toRect();
        Bitmap cropped = AiUtil.cropBitmap(aligned, rect);

        // With live checking, comparison starts only after both actions have passed, and until
        // then the crop is used only for action checks; without it, every prepared frame is
        // compared.
        if(liveCheck) {
            if(actionIndex > 1) {//两次判定成功之后，在进行底片比较
                compareFaces(baseBitmap, cropped);
                // This tip code is sent after every comparison once the actions are done.
                verifyStatusCallBack.onProcessTips(666);
            } else {
                detectFaces(cropped);
            }
        } else {
            compareFaces(baseBitmap, cropped);
        }
    }

    public final void compareFaces(Bitmap base, Bitmap frame) {
        // A score above 0.8 counts as a match; the result goes into resultQueue and the time taken
        // is logged.
        long start = System.currentTimeMillis();
        float score = faceComparer.compare(base, frame);
        long end = System.currentTimeMillis();
        String str = "人脸比对结果：" + score;
        if(score > 0.8f) {
            str += "，耗时" + (end - start);
            Log.w("AI", str + '\n');
            resultQueue.offer(true);
        } else {
            str += "，耗时" + (end - start);
            Log.e("AI", str + '\n');
            resultQueue.offer(false);
        }
        // The decision counts true entries across the queue: four or more give onCompleted(true);
        // otherwise eight or more entries give onCompleted(false), e.g. 3 matches and 5 misses.
        // With fewer entries nothing is reported, and the checks run on every call, so a decision
        // can be reported on several frames.
        int matches = 0;
        for(Boolean b : resultQueue) {
            Log.e("AI", "------" + b);
            if(b) matches++;
        }
        if(matches > 3) {
            verifyStatusCallBack.onCompleted(true);
        } else if(resultQueue.size() > 7) {
            verifyStatusCallBack.onCompleted(false);
        }
    }

    // 暂时用不到的方法
    @Deprecated
    public final void ignoreFrame(Bitmap bitmap) {
    }

    /**
     * Reads each face's bounding box, head angles, left-ear landmark, two contours, and
     * classification and tracking values into locals; nothing is returned or stored.
     */
    public final void printFaceDetails(List<Face> faces) {
        for(Face face : faces) {
            Rect bounds = face.getBoundingBox();
            float rotY = face.getHeadEulerAngleY();  // Head is rotated to the right rotY degrees
            float rotZ = face.getHeadEulerAngleZ();  // Head is tilted sideways rotZ degrees

            // If landmark detection was enabled (mouth, ears, eyes, cheeks, and
            // nose available):
            FaceLandmark leftEar = face.getLandmark(FaceLandmark.LEFT_EAR);
            PointF leftEarPos = null;
            if(leftEar != null) {
                leftEarPos = leftEar.getPosition();
            }

            // If contour detection was enabled:
            List<PointF> leftEyeContour =
                    face.getContour(FaceContour.LEFT_EYE).getPoints();
            List<PointF> upperLipBottomContour =
                    face.getContour(FaceContour.UPPER_LIP_BOTTOM).getPoints();

            // If classification was enabled:
            if(face.getSmilingProbability() != null) {
                float smilingProb = face.getSmilingProbability();
            }
            if(face.getRightEyeOpenProbability() != null) {
                float rightEyeOpenProb = face.getRightEyeOpenProbability();
            }

            // If face tracking was enabled:
            if(face.getTrackingId() != null) {
                int id = face.getTrackingId();
            }

        }
    }


}
