/*
 * Draws a fixed three-quarter ring in the secondaryText colour. It holds no progress value and
 * starts no animation of its own.
 */
package com.chat.base.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import res.ColorIds;

/**
 * The progress dialog's spinner (LayoutIds.progressDialog): a three-quarter ring.
 */
public class RadialProgressView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RadialProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // The 4 dp stroke is converted to pixels by density, for example 12 px at density 3.
        paint.setStrokeWidth(getResources().getDisplayMetrics().density * 4);
        paint.setColor(ContextCompat.getColor(context, ColorIds.secondaryText));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = paint.getStrokeWidth();
        // Starting at -90 degrees (twelve o'clock) and sweeping 270 degrees clockwise leaves the
        // top-left quarter open. Insetting by the full stroke width keeps the stroke, which is
        // centred on the path, inside the view.
        canvas.drawArc(inset, inset, getWidth() - inset, getHeight() - inset, -90, 270, false, paint);
    }
}
