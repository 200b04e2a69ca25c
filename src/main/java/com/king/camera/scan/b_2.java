/*
 * Abstract scanning camera base that merges the camera and camera-control contracts; subclasses
 * implement the setters, each returning b_2 so calls can chain, and report analysis outcomes
 * through OnScanResultCallback.
 */
package com.king.camera.scan;

import android.view.View;

import com.king.camera.scan.analyze.Analyzer;

public abstract class b_2 implements ICamera, ICameraControl {

    /**
     * Only read here, so isNeedTouchZoom() reports true unless a subclass overrides it.
     */
    private boolean isNeedTouchZoom = true;

    protected boolean isNeedTouchZoom() {
        return isNeedTouchZoom;
    }

    public abstract b_2 bindFlashlightView(View view);

    public abstract b_2 f(boolean enabled);

    public abstract b_2 setAnalyzer(Analyzer analyzer);

    public abstract b_2 setOnScanResultCallback(OnScanResultCallback callback);

    public abstract b_2 i(boolean enabled);

    public interface OnScanResultCallback {

        /**
         * Empty default, so a callback only has to implement the result method.
         */
        default void onScanResultFailure() { }

        void onScanResultCallback(AnalyzeResult result);

    }

}
