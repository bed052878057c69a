/*
 * Draws a ring chart in three steps. Measuring picks a 100dp default size, onSizeChanged fits a
 * square oval into the padded area and builds the gradient for it, and onDraw paints the
 * background ring and then the percentage arc using that oval and shader. Since the oval and
 * shader are rebuilt only on a size change, onDraw relies on a layout having happened first.
 */
package cn.nj.suberbtechoa.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import cn.nj.suberbtechoa.R;

/**
 * Ring chart: a grey full ring with an arc over it for the percentage, coloured with a gradient
 * from crpv_fgColorStart to crpv_fgColorEnd. The arc starts at crpv_startAngle (default -90, the
 * top) and runs clockwise. A percent that is not a number draws no arc.
 */
public class ColorfulRingProgressView extends View {

    /**
     * Percent of the ring to fill: values over 100 draw a full circle, and values at or below 0
     * draw no arc.
     */
    private float mPercent;
    private float mStrokeWidth;
    private int mBgColor;
    private int mFgColorStart;
    private int mFgColorEnd;
    private float mStartAngle;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private LinearGradient mShader;

    public ColorfulRingProgressView(Context context) {
        this(context, null);
    }

    public ColorfulRingProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorfulRingProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColorfulRingProgressView, defStyleAttr, 0);
        mBgColor = a.getColor(R.styleable.ColorfulRingProgressView_crpv_bgColor, 0xFFE1E1E1);
        mFgColorStart = a.getColor(R.styleable.ColorfulRingProgressView_crpv_fgColorStart, 0xFF3DB3F9);
        mFgColorEnd = a.getColor(R.styleable.ColorfulRingProgressView_crpv_fgColorEnd, 0xFF1F8CE6);
        mPercent = a.getFloat(R.styleable.ColorfulRingProgressView_crpv_percent, 0);
        mStartAngle = a.getFloat(R.styleable.ColorfulRingProgressView_crpv_startAngle, -90);
        // The default stroke is 10dp, converted to pixels with the screen density.
        mStrokeWidth = a.getDimension(R.styleable.ColorfulRingProgressView_crpv_strokeWidth, 10 * density);
        a.recycle();
        mPaint.setStyle(Paint.Style.STROKE);
        // Round caps extend each arc end by half the stroke, so even a small percent shows a
        // visible dot.
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the parent's size when it is exact, 100dp when it is unspecified, and the smaller
        // of 100dp and the limit under an AT_MOST spec.
        int def = (int) (100 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(def, widthMeasureSpec), resolveSize(def, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float half = mStrokeWidth / 2;
        // The ring sits in the largest square that fits inside the padding, centred along the
        // longer side.
        float size = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom() - size) / 2;
        // Insetting by half the stroke keeps the stroked ring inside that square; for example, a
        // 200x100 view with no padding and a 10px stroke gives size 100, left 50 and an oval from
        // (55, 5) to (145, 95).
        mOval.set(left + half, top + half, left + size - half, top + size - half);
        // The gradient runs from the top of the oval to its bottom, so the colour changes with
        // height rather than along the arc.
        mShader = new LinearGradient(mOval.left, mOval.top, mOval.left, mOval.bottom,
                mFgColorStart, mFgColorEnd, Shader.TileMode.MIRROR);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setStrokeWidth(mStrokeWidth);
        // The shader is cleared first; otherwise the grey background would be drawn with the
        // gradient left over from the previous frame.
        mPaint.setShader(null);
        mPaint.setColor(mBgColor);
        canvas.drawArc(mOval, 0, 360, false, mPaint);
        if (!Float.isNaN(mPercent) && mPercent > 0) {
            mPaint.setColor(mFgColorStart);
            mPaint.setShader(mShader);
            // The sweep is percent times 3.6 degrees from mStartAngle: 25 sweeps 90 degrees, and
            // 150 is capped at 100, which sweeps 360.
            canvas.drawArc(mOval, mStartAngle, Math.min(mPercent, 100f) * 3.6f, false, mPaint);
        }
    }

    public float getPercent() {
        return mPercent;
    }

    /**
     * Sets the filled share of the ring, 0 to 100, and redraws.
     */
    public void setPercent(float percent) {
        // The value is stored without clamping and is only limited when drawn.
        mPercent = percent;
        invalidate();
    }
}
