/*
 * Holds the settings that FaceVerifyProcessor reads once in its constructor. Values are gathered
 * in the nested Builder and copied by the private constructor into final fields, so a built
 * instance never changes; later setter calls on the Builder only affect the next build().
 */
package com.AI.FaceVerify.verify;

import android.content.Context;
import android.graphics.Bitmap;

import com.AI.FaceVerify.graphic.GraphicOverlay;

public class FaceProcessBuilder {

    private final Context context;
    private final GraphicOverlay graphicOverlay;
    private final VerifyStatusCallBack verifyStatusCallBack;
    private final boolean liveCheck;
    private final Bitmap baseBitmap;

    private FaceProcessBuilder(Builder builder) {
        context = builder.context;
        graphicOverlay = builder.graphicOverlay;
        verifyStatusCallBack = builder.verifyStatusCallBack;
        liveCheck = builder.liveCheck;
        baseBitmap = builder.baseBitmap;
    }

    public Context getContext() {
        return context;
    }

    public GraphicOverlay getGraphicOverlay() {
        return graphicOverlay;
    }

    public VerifyStatusCallBack getVerifyStatusCallBack() {
        return verifyStatusCallBack;
    }

    public boolean isLiveCheck() {
        return liveCheck;
    }

    public Bitmap getBaseBitmap() {
        return baseBitmap;
    }


    public static class Builder {
        public Context context;
        public GraphicOverlay graphicOverlay;
        public VerifyStatusCallBack verifyStatusCallBack;
        /**
         * Live checking stays off unless setLiveCheck(true) is called; the other fields stay null
         * until set, and only the context is taken by the constructor.
         */
        public boolean liveCheck = false;
        public Bitmap baseBitmap;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setGraphicOverlay(GraphicOverlay graphicOverlay) {
            this.graphicOverlay = graphicOverlay;
            return this;
        }

        public Builder setVerifyStatusCallBack(VerifyStatusCallBack verifyStatusCallBack) {
            this.verifyStatusCallBack = verifyStatusCallBack;
            return this;
        }

        public Builder setLiveCheck(boolean liveCheck) {
            this.liveCheck = liveCheck;
            return this;
        }

        /**
         * FaceVerifyProcessor reads this bitmap's width in its constructor, so it must be set
         * before the processor is created.
         */
        public Builder setBaseBitmap(Bitmap bitmap) {
            this.baseBitmap = bitmap;
            return this;
        }

        /**
         * Each call makes a new instance from the Builder's current values, so one Builder can
         * produce several configurations.
         */
        public FaceProcessBuilder build() {
            return new FaceProcessBuilder(this);
        }

    }

}
