/*
 * Clips the usual ImageView drawing to a circle centred in the view, then strokes a ring on top.
 * The clip path is rebuilt in each onDraw from the current size, so no size callback is needed.
 * The border paint is set up once in the constructor from the XML attributes.
 */
package cn.nj.suberbtechoa.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.nj.suberbtechoa.R;

/**
 * ImageView that shows its picture cut to a circle (the largest circle that fits the view), with
 * an optional ring around it (attributes civ_border_width and civ_border_color).
 */
public class CircleImageView extends ImageView {

    private final Path clipPath = new Path();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int borderWidth;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyleAttr, 0);
        // A width of 0, the default, means no ring is drawn.
        borderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_civ_border_width, 0);
        int borderColor = a.getColor(R.styleable.CircleImageView_civ_border_color, Color.WHITE);
        a.recycle();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);
        // Only the default FIT_CENTER is replaced; any other scale type set in XML is kept.
        if (getScaleType() == ScaleType.FIT_CENTER) {
            // A round avatar looks right only when the picture fills the circle.
            setScaleType(ScaleType.CENTER_CROP);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius comes from the shorter side, so in a 200x100 view the circle is 100 across
        // and centred at (100, 50).
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        // A view with zero width or height draws nothing, not even the ring.
        if (radius <= 0) {
            return;
        }
        clipPath.reset();
        clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        // Restoring before the border removes the clip, so the ring and any later drawing on this
        // canvas are not limited to the circle.
        canvas.restoreToCount(save);
        if (borderWidth > 0) {
            // A stroke is centred on its path, so pulling the radius in by half the width keeps
            // the ring inside the view; for example, radius 50 and width 4 stroke a circle of
            // radius 48, covering 46 to 50.
            canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
        }
    }
}
