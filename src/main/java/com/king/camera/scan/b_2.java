package com.king.camera.scan;

import android.view.View;

import com.king.camera.scan.analyze.Analyzer;

public abstract class b_2 implements ICamera, ICameraControl {

    /**
     * Only read here, so e() reports true unless a subclass overrides it.
     */
    private boolean a = true;

    protected boolean e() {
        return a;
    }

    public abstract b_2 d(View view);

    public abstract b_2 f(boolean enabled);

    public abstract b_2 g(Analyzer analyzer);

    public abstract b_2 h(a_2 callback);

    public abstract b_2 i(boolean enabled);

    public interface a_2{

        default void o() { }

        void m(AnalyzeResult result);

    }

}
