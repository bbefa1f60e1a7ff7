package com.AI.FaceVerify.verify;

/**
 * The app's side of a verification: the verdict and the current action tip.
 */
public interface VerifyStatusCallBack {

    void onCompleted(boolean isMatched);

    // The liveness action asked for now (0 to 4), or 666 after a comparison.
    void onProcessTips(int actionCode);

}
