/*
 * Maps steps 0 to max linearly onto a track inset from both edges by the thumb radius plus 4 dp. A
 * touch's x is rounded to the nearest step in moveTo, which calls setCurrentProgress only when the
 * step changes, so the listener hears each new step once. onDraw puts the track at 40% of the
 * inner height, draws a tick and a number for each step, and puts the thumb circle on the current
 * step.
 */
package cn.nj.suberbtechoa.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * Horizontal ruler seek bar with whole-number steps from 0 to a maximum (9 by default, attribute
 * max in the android namespace). A tick is drawn for each step and the thumb snaps to the nearest
 * one while it is dragged. The OnRangeRulerChangeListener hears every new value during the slide,
 * and also the value given to setCurrentProgress.
 */
public class RangeSeekBar extends View {

    private static final int DEFAULT_MAX = 9;

    /**
     * Never below 1, so xOf and moveTo always have a step to divide by.
     */
    private int max = DEFAULT_MAX;
    private int progress = 0;
    private OnRangeRulerChangeListener onRangeRulerChangeListener;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = getResources().getDisplayMetrics().density;
        if (attrs != null) {
            // Reads android:max from the layout, falling back to 9 and raising 0 or less to 1.
            max = Math.max(1, attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", DEFAULT_MAX));
        }
        linePaint.setColor(Color.parseColor("#BBBBBB"));
        linePaint.setStrokeWidth(2 * density);
        thumbPaint.setColor(Color.parseColor("#FF7139"));
        textPaint.setColor(Color.parseColor("#666666"));
        textPaint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Width of the device screen in pixels.
     */
    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            // If no WindowManager is returned, the resource display metrics are used instead.
            return context.getResources().getDisplayMetrics().widthPixels;
        }
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public void setOnRangeRulerChangeListener(OnRangeRulerChangeListener onRangeRulerChangeListener) {
        this.onRangeRulerChangeListener = onRangeRulerChangeListener;
    }

    /**
     * Moves the thumb to the given step (kept within 0 and the maximum) and reports it.
     */
    public void setCurrentProgress(int progress) {
        // Example with max 9: 12 becomes 9 and -3 becomes 0. The listener is called even if the
        // value did not change.
        this.progress = Math.max(0, Math.min(max, progress));
        invalidate();
        if (onRangeRulerChangeListener != null) {
            onRangeRulerChangeListener.onValueChanged(this.progress);
        }
    }

    public int getCurrentProgress() {
        return progress;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Wrap-content width is the full screen width and the height is 48 dp; resolveSize lets an
        // exact or at-most spec from the parent win.
        int width = resolveSize(getScreenWidth(getContext()), widthMeasureSpec);
        int height = resolveSize((int) (48 * density), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    private float thumbRadius() {
        return 9 * density;
    }

    private float startX() {
        // The track is inset so the thumb circle stays fully inside the view at either end.
        return getPaddingLeft() + thumbRadius() + 4 * density;
    }

    private float endX() {
        return getWidth() - getPaddingRight() - thumbRadius() - 4 * density;
    }

    private float xOf(int step) {
        // Example: startX 30, endX 930 and max 9 put step 3 at 30 + 900 × 3 / 9 = 330.
        return startX() + (endX() - startX()) * step / max;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The track sits at 40% of the inner height, leaving room below for the numbers.
        float lineY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) * 0.4f;
        canvas.drawLine(startX(), lineY, endX(), lineY, linePaint);
        float tick = 5 * density;
        for (int i = 0; i <= max; i++) {
            float x = xOf(i);
            canvas.drawLine(x, lineY - tick, x, lineY + tick, linePaint);
            // Each number's baseline is one text size plus 2 dp below the tick's lower end.
            canvas.drawText(String.valueOf(i), x, lineY + tick + textPaint.getTextSize() + 2 * density, textPaint);
        }
        // The thumb is drawn last, so it covers its tick.
        canvas.drawCircle(xOf(progress), lineY, thumbRadius(), thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // This keeps a scrolling parent from taking the horizontal drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // A press jumps the thumb straight to the finger.
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
                moveTo(event.getX());
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture keeps the last step reached.
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void moveTo(float x) {
        float span = endX() - startX();
        // A zero or negative span, before layout or in a view too narrow, means touches are
        // ignored.
        if (span <= 0) {
            return;
        }
        // Example: startX 30, span 900 and max 9 turn x = 370 into 340 / 900 × 9 = 3.4, which
        // rounds to 3.
        int step = Math.round((x - startX()) / span * max);
        step = Math.max(0, Math.min(max, step));
        // Only a new step is passed on, so the listener is not called again while the finger stays
        // within the same step.
        if (step != progress) {
            setCurrentProgress(step);
        }
    }
}
