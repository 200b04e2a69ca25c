/*
 * Draws a horizontal font-size slider with stepCount intervals, so stepCount + 1 evenly spaced
 * ticks, and a round thumb that follows the finger. The constructor reads layout attributes and
 * then builds the paints. onSizeChanged computes the tick points and places the thumb on
 * defaultPosition; onDraw needs those points, labelling the first, second and last ticks. On
 * finger release the thumb snaps to a tick, selectedIndex is updated, and the index is passed to
 * the registered ChangeCallbackListener; thumbX, tickPoints and selectedIndex are the state these
 * methods share.
 */
package com.chat.uikit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import notifications.DensityUtils;

import res.ColorIds;

import res.ResString;

import res.StyleableResources;

public class FontSizeView extends View {
    private int viewHeight,viewWidth;
    private int defaultPosition =1;//默认位置
    private int selectedIndex;
    private final int defaultTextColor = Color.rgb(33,33,33);
    /**
     * Serves both as the horizontal inset of the first and last ticks and as the thumb circle's
     * radius.
     */
    private int padding;
    private int defaultPadding;
    private int strokeWidth;
    private int defaultStrokeWidth;
    private int stepWidth;
    /**
     * Number of intervals, not ticks: 7 gives 8 tick points.
     */
    private int stepCount = 7;
    private int lineColor = Color.BLACK;//线的颜色
    private int textColor = Color.BLACK;//文字的颜色
    private int smallTextSize = 14;
    private int mediumTextSize = 16;
    private int largeTextSize = 28;
    private int thumbColor = Color.WHITE;//滑块的颜色
    private Paint linePaint;
    private Paint smallTextPaint,largeTextPaint,sizeTextPaint;//小字体，大字体，中间文字
    private float smallTextWidth,largeTextWidth,sizeLabelWidth;
    private Paint thumbPaint;
    private float centerY;//中心线的Y轴
    private float thumbX = 0;
    /**
     * Raw list of Point, filled only in onSizeChanged; every read casts each element back to
     * Point.
     */
    private final List tickPoints = new ArrayList<>();
    private FontSizeView.ChangeCallbackListener changeCallbackListener;

    public FontSizeView(Context context) {
        this(context, null);
    }

    /**
     * 查找最近的刻度, 手指点击到刻度位置则进行相关绘制
     * @param thumbX 点击x轴位置
     * @return 刻度
     */
    private Point findNearestTick(float thumbX) {
        // Returns the first tick closer than half a step and records its index in selectedIndex.
        // Example: padding 105 and width 1080 give stepWidth 870 / 7 = 124, ticks at 105, 229, 353
        // and half a step of 62; x = 300 is 53 from 353, so index 2. An x exactly 62 from both
        // neighbours matches neither, returns null and leaves selectedIndex unchanged.
        for (int i = 0; i < tickPoints.size(); i++) {
            Point tick = (Point) tickPoints.get(i);
            float diff = Math.abs(tick.x - thumbX);
            if (diff < (stepWidth / 2)) {
                selectedIndex = i;
                return tick;
            }
        }
        return null;
    }


    /**
     * 初始化参数,获取画笔
     * @param context 上下文对象,获取颜色资源
     * @param attrs AttributeSet对象
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        // Defaults are set before the attributes are read so readAttribute can use them as
        // fallbacks, and the paints are built afterwards so colors and sizes from the layout take
        // effect.
        textColor = ContextCompat.getColor(context, ColorIds.fontSizeTextColor);
        defaultStrokeWidth = DensityUtils.dpToPx(2f);
        defaultPadding = DensityUtils.dpToPx(35f);
        padding = defaultPadding;
        strokeWidth = DensityUtils.dpToPx(1f);

        //自定义属性从StyleableResources中获取
        TypedArray ta = context.obtainStyledAttributes(attrs, StyleableResources.FontSizeView);
        // Only the attributes actually present in the layout are iterated, so each getter's
        // fallback value applies only if the entry cannot be read.
        int count = ta.getIndexCount();

        for(int i = 0; i < count; ++i) {
            int index = ta.getIndex(i);
            this.readAttribute(index, ta);
        }

        ta.recycle();

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(lineColor);
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        linePaint.setStrokeWidth((float)strokeWidth);

        smallTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        smallTextPaint.setColor(textColor);
        smallTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Text sizes are held in sp and converted to pixels here; the measured widths are used
        // later to center each label over its tick.
        smallTextPaint.setTextSize(DensityUtils.spToPx(smallTextSize));
        smallTextWidth = smallTextPaint.measureText("A");

        largeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        largeTextPaint.setColor(textColor);
        largeTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        largeTextPaint.setTextSize(DensityUtils.spToPx(largeTextSize));
        largeTextWidth = largeTextPaint.measureText("A");

        sizeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sizeTextPaint.setColor(textColor);
        sizeTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        sizeTextPaint.setTextSize(DensityUtils.spToPx(mediumTextSize));
        sizeLabelWidth = sizeTextPaint.measureText(context.getString(ResString.font_size_label));

        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        //设置滑块的颜色
        thumbPaint.setColor(thumbColor);
        thumbPaint.setStyle(Paint.Style.FILL);
        //使用软件层绘制, 阴影才能显示
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        //将颜色颜色设置为gray
        thumbPaint.setShadowLayer(2F, 0, 0, Color.rgb(33,33,33));

    }

    /**
     * 读取布局中的样式
     * @param attr 布局中属性
     * @param ta 属性集合
     */
    private void readAttribute(int attr, TypedArray ta) {
        if (attr == StyleableResources.FontSizeView_lineColor) {
            this.lineColor = ta.getColor(attr, this.defaultTextColor);
        } else if (attr == StyleableResources.FontSizeView_thumbColor) {
            this.thumbColor = ta.getColor(attr, Color.WHITE);
        }else if (attr == StyleableResources.FontSizeView_strokeWidth) {
            // This fallback is 2 dp, while the value set before reading is 1 dp; likewise
            // stepCount falls back to 5 here but starts at 7.
            this.strokeWidth = ta.getDimensionPixelSize(attr, this.defaultStrokeWidth);
        }else if (attr == StyleableResources.FontSizeView_padding) {
            this.padding = ta.getDimensionPixelSize(attr, this.defaultPadding);
        }else if (attr == StyleableResources.FontSizeView_stepCount) {
            this.stepCount = ta.getInteger(attr, 5);
        }else if (attr == StyleableResources.FontSizeView_textColor) {
            this.textColor = ta.getColor(attr, this.textColor);
        }else if (attr == StyleableResources.FontSizeView_smallTextSize) {
            this.smallTextSize = ta.getInteger(attr, this.smallTextSize);
        }else if (attr == StyleableResources.FontSizeView_mediumTextSize) {
            this.mediumTextSize = ta.getInteger(attr, this.mediumTextSize);
        }else if (attr == StyleableResources.FontSizeView_largeTextSize) {
            this.largeTextSize = ta.getInteger(attr, this.largeTextSize);
        }else if (attr == StyleableResources.FontSizeView_defaultPosition) {
            this.defaultPosition = ta.getInteger(attr, this.defaultPosition);
        }

    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        // All three labels sit a fixed 50 px above the center line; the "standard" label is always
        // over the second tick, so at least two ticks are needed.
        canvas.drawText("A",((Point)this.tickPoints.get(0)).x - this.smallTextWidth / 2.0F,this.viewHeight/2 - 50, smallTextPaint);
        canvas.drawText(getContext().getString(ResString.font_size_standard),((Point)this.tickPoints.get(1)).x - this.sizeLabelWidth / 2.0F,this.viewHeight/2 - 50, sizeTextPaint);
        canvas.drawText("A",((Point)this.tickPoints.get(this.tickPoints.size() - 1)).x - this.largeTextWidth / 2.0F,this.viewHeight/2 - 50, largeTextPaint);
        canvas.drawLine(((Point)this.tickPoints.get(0)).x,this.viewHeight/2, ((Point)this.tickPoints.get(this.tickPoints.size() - 1)).x, this.viewHeight/2, linePaint);
        Iterator iterator = this.tickPoints.iterator();

        while(iterator.hasNext()) {
            Point p = (Point)iterator.next();
            // Each tick is a 40 px vertical mark centered on the line, shifted 1 px right.
            canvas.drawLine((float)(p.x + 1),this.viewHeight/2 - 20,(float)(p.x + 1),this.viewHeight/2 + 20, this.linePaint);
        }

        // Clamping to [padding, width - padding] keeps the thumb circle, whose radius is padding,
        // inside the view while the finger is dragged past either edge.
        if (this.thumbX < (float)this.padding) {
            this.thumbX = (float)this.padding;
        }

        if (this.thumbX > (float)(this.viewWidth - this.padding)) {
            this.thumbX = (float)(this.viewWidth - this.padding);
        }
        //画圆
        canvas.drawCircle(this.thumbX + 1.0F,this.centerY,(float)this.padding,this.thumbPaint);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewHeight = h;
        viewWidth = w;
        centerY = h / 2;
        // Integer division drops the remainder: 870 / 7 = 124, so the last tick lands at 105 + 7 ×
        // 124 = 973 rather than 975.
        stepWidth = (w - this.padding * 2) / this.stepCount;
        this.tickPoints.clear();
        for (int i = 0; i <= this.stepCount; i++) {
            this.tickPoints.add(new Point(this.padding + this.stepWidth * i, viewHeight/2));
        }
        // defaultPosition must lie in 0..stepCount or this lookup throws; this is the only place
        // it moves the thumb.
        this.thumbX = (float)((Point)this.tickPoints.get(this.defaultPosition)).x;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // thumbX tracks the raw finger x on every event; during DOWN and MOVE only a redraw
        // follows, and onDraw clamps the position.
        this.thumbX = event.getX();
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.invalidate();
                break;
            // ACTION_UP: a finger beyond either end counts as at the end tick; snaps to the nearest
            // tick if one is within half a step, then reports selectedIndex either way.
            case MotionEvent.ACTION_UP:
                this.thumbX = Math.max(((Point)this.tickPoints.get(0)).x, Math.min(this.thumbX, ((Point)this.tickPoints.get(this.tickPoints.size() - 1)).x));
                Point nearest = this.findNearestTick(this.thumbX);
                if (nearest != null) {
                    this.thumbX = (float)((Point)this.tickPoints.get(this.selectedIndex)).x;
                    this.invalidate();
                }

                if (this.changeCallbackListener != null) {
                    this.changeCallbackListener.onFontSizeChanged(this.selectedIndex);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                this.invalidate();
        }
        // Always consumes the event so this view keeps receiving the MOVE and UP events of the
        // same gesture.
        return true;
    }

    public void setChangeCallbackListener(ChangeCallbackListener changeCallbackListener) {
        this.changeCallbackListener = changeCallbackListener;
    }

    /**
     * Notifies the listener and redraws, but thumbX only moves to this position at the next
     * onSizeChanged.
     */
    public void setDefaultPosition(int position) {
        this.defaultPosition = position;
        if (this.changeCallbackListener != null) {
            this.changeCallbackListener.onFontSizeChanged(position);
        }
        this.invalidate();
    }
    /**
     * The single-argument constructor delegates here with null attributes, so every path reads
     * styles and builds the paints.
     */
    public FontSizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initAttributes(context, attrs);
    }

    //变换回调
    public interface ChangeCallbackListener {
        /**
         * Receives a tick index from 0 to stepCount, after a release or from setDefaultPosition.
         */
        void onFontSizeChanged(int position);
    }
}
