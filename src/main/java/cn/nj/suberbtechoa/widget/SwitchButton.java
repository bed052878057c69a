/*
 * checked holds the real state, and fraction holds the drawn position of the thumb. Only
 * setChecked changes checked; toggle and performClick both go through it. setChecked starts
 * animateThumb, which moves fraction toward 0 or 1, and then notifies the listener. onDraw reads
 * fraction twice: blend uses it for the track colour, and it sets the thumb's x. This makes the
 * colour fade in step with the slide.
 */
package cn.nj.suberbtechoa.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * On/off switch drawn as a rounded track with a round thumb: green with the thumb on the right
 * when checked, grey with the thumb on the left when not. A tap toggles it. Every change of the
 * checked state, by tap or by setChecked, is reported to the OnCheckedChangeListener; setting the
 * state it already has reports nothing.
 */
public class SwitchButton extends View {

    private static final int CHECKED_COLOR = Color.parseColor("#4CD864");
    private static final int UNCHECKED_COLOR = Color.parseColor("#DDDDDD");

    private boolean checked;
    /** Thumb position from 0 (left, off) to 1 (right, on). */
    private float fraction;
    private ValueAnimator animator;
    private OnCheckedChangeListener onCheckedChangeListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            // Reads android:checked from the layout XML through the framework namespace, and uses
            // false when it is absent.
            checked = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "checked", false);
        }
        // The thumb starts at its end position, so the first draw shows no half-way state.
        fraction = checked ? 1f : 0f;
        // Clickable is needed for taps to reach performClick.
        setClickable(true);
    }

    @Override
    public boolean performClick() {
        // Toggling before super.performClick means any OnClickListener already sees the new state.
        toggle();
        return super.performClick();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        // Setting the current state returns here: no animation runs and no callback is made.
        if (this.checked == checked) {
            return;
        }
        this.checked = checked;
        animateThumb();
        if (onCheckedChangeListener != null) {
            // The listener is told at once, while the thumb may still be moving.
            onCheckedChangeListener.onCheckedChanged(this, checked);
        }
    }

    public void toggle() {
        setChecked(!checked);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    private void animateThumb() {
        if (animator != null) {
            // Cancelling leaves fraction where the old animation stopped. The new one starts from
            // there, so a second tap mid-slide reverses smoothly.
            animator.cancel();
        }
        float target = checked ? 1f : 0f;
        // When detached there is nothing to animate on screen, so the thumb jumps straight to its
        // end, for example when the state is set before the view is shown.
        if (!isAttachedToWindow()) {
            fraction = target;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(fraction, target);
        // The slide always takes 200 ms, even when it starts part of the way along.
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fraction = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for 50 by 30 dp unless the parent's spec dictates otherwise.
        setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        float height = bottom - top;
        // Nothing is drawn when the padding leaves no room.
        if (height <= 0 || right <= left) {
            return;
        }
        float radius = height / 2;
        rect.set(left, top, right, bottom);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(blend(UNCHECKED_COLOR, CHECKED_COLOR, fraction));
        canvas.drawRoundRect(rect, radius, radius, paint);

        // Example: a height of 60 gives radius 30 and inset 4, so the thumb radius is 26. The
        // inset is never below 1 px.
        float inset = Math.max(1f, height / 15);
        float thumbRadius = radius - inset;
        // The thumb centre runs from left + radius to right - radius. Example: left 0, right 100,
        // height 60 and fraction 0.5 give 30 + 40 * 0.5 = 50.
        float cx = left + radius + (right - left - 2 * radius) * fraction;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, top + radius, thumbRadius, paint);
    }

    private static int blend(int from, int to, float f) {
        // Each channel is interpolated linearly and truncated. Example: red at f 0.5 between 0xDD
        // (221) and 0x4C (76) is 221 - 72.5 = 148.5, which becomes 148.
        int a = (int) (Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * f);
        int r = (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * f);
        int g = (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * f);
        int b = (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * f);
        return Color.argb(a, r, g, b);
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SwitchButton view, boolean isChecked);
    }
}
