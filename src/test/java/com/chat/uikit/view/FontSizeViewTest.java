/*
 * Checks the font size slider's touch handling: a touch snaps to the nearest tick, the tick index
 * goes to the change callback, and the thumb is drawn at that tick. Each view is laid out by hand
 * to 700 by 200 and drawn onto a Canvas subclass whose drawCircle records the thumb, so no window
 * is needed.
 */
package com.chat.uikit.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import my.vipchat.app.R;

@RunWith(RobolectricTestRunner.class)
public class FontSizeViewTest {
    @Test
    public void touchSnapsTheThumbToTheNearestTickAndReportsItsIndex() {
        FontSizeView view = new FontSizeView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.padding, "35px").addAttribute(R.attr.stepCount, "7").build());
        List<Integer> reported = new ArrayList<>();
        view.setChangeCallbackListener(reported::add);
        // With 35 px padding on each side and 7 steps, the 630 px track splits into 90 px gaps, so
        // tick i sits at 35 + 90 i, ending at 665.
        view.layout(0, 0, 700, 200); // ticks at 35, 125, 215, 305, ...

        // x = 290 lies 15 px from tick 3 at 305 and 75 px from tick 2 at 215, so the thumb snaps
        // to index 3.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 290, 100, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 290, 100, 0));
        float[] thumbX = new float[1];
        view.draw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                thumbX[0] = cx;
            }
        });

        // The down and the up at the same point together produce a single report.
        assertEquals(List.of(3), reported);
        assertEquals(306f, thumbX[0], 0f); // tick 3 at 305, drawn one pixel right
    }

    @Test
    public void withoutAttributesTheDefaultPaddingHoldsTheThumbAndAFingerBeyondAnEndSelectsThatEnd() {
        FontSizeView view = new FontSizeView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        List<Integer> reported = new ArrayList<>();
        view.setChangeCallbackListener(reported::add);
        // Under Robolectric's default density one dp is one pixel, so the default padding gives
        // the same 35 px margins as the first test.
        view.layout(0, 0, 700, 200); // 35 dp padding and 7 steps: ticks at 35, 125, ... 665

        // An up event alone is enough to report. x = 800 lies past the last tick at 665 and clamps
        // to index 7; x = -100 lies before the first tick at 35 and clamps to index 0.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 800, 100, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -100, 100, 0));
        float[] thumb = new float[2];
        view.draw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                thumb[0] = cx;
                thumb[1] = radius;
            }
        });

        assertEquals(List.of(7, 0), reported);
        // Index 0 puts the thumb at tick 35, drawn one pixel right at 36, and its radius equals
        // the 35 px padding.
        assertEquals(36f, thumb[0], 0f);
        assertEquals(35f, thumb[1], 0f);
    }
}
