/*
 * Draws an animated row of one to three dots after the last line of a TextView's text, without
 * changing the text. A Runnable posted on the view's message queue advances a dot counter every
 * 500 ms and redraws. It reposts itself, so it keeps running until it is removed. Attach, detach
 * and visibility changes start or stop it, so it runs only while the view is shown. Measuring
 * reserves the width of three dots, so the layout does not shift as the count changes.
 */
package cn.nj.suberbtechoa.widget.loading;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView for a loading state: while shown it draws one to three dots after its text, adding a
 * dot every half second, so a text such as "40%" visibly keeps working. The text itself is not
 * changed.
 */
public class LoadingTextView extends TextView {

    private static final long STEP_MS = 500;
    /**
     * Number of dots to draw, from 0 to 3. At 0 nothing extra is drawn.
     */
    private int dots = 0;

    private final Runnable stepper = new Runnable() {
        @Override
        public void run() {
            // The count wraps with modulo 4: 0, 1, 2, 3, then (3 + 1) % 4 = 0. A full cycle takes
            // two seconds.
            dots = (dots + 1) % 4;
            invalidate();
            // Reposts itself, so the loop lasts until removeCallbacks takes it off the queue.
            postDelayed(this, STEP_MS);
        }
    };

    public LoadingTextView(Context context) {
        super(context);
    }

    public LoadingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Room for the dots, so the text does not move while they come and go.
        int extra = (int) getPaint().measureText("...");
        // Under an EXACTLY spec the parent fixes the width, so no room is added. Under AT_MOST the
        // widened size is capped: for example, 200 px of text plus 18 px of dots under a 210 px
        // limit gives 210.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            int width = getMeasuredWidth() + extra;
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
                width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
            }
            setMeasuredDimension(width, getMeasuredHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (dots > 0 && getLayout() != null && getLineCount() > 0) {
            int line = getLineCount() - 1;
            // Layout coordinates start at the text area, so the left compound padding and the
            // extended top padding are added. The dots then start where the last line's text ends,
            // on its baseline.
            float x = getCompoundPaddingLeft() + getLayout().getLineRight(line);
            float y = getExtendedPaddingTop() + getLayout().getLineBaseline(line);
            getPaint().setColor(getCurrentTextColor());
            // The substring of "..." has length 1 to 3, because a count of 0 never gets here.
            canvas.drawText("...".substring(0, dots), x, y, getPaint());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateStepper();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the callback before detaching keeps a queued step from running on a view that
        // is no longer in a window.
        removeCallbacks(stepper);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(android.view.View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateStepper();
    }

    private void updateStepper() {
        // Clearing any pending step first leaves at most one step queued. Without it, repeated
        // attach or visibility calls would each add a loop and the dots would advance faster.
        removeCallbacks(stepper);
        // isShown requires this view and all its ancestors to be visible and attached to a window.
        // A hidden or detached view therefore gets no new step.
        if (isShown()) {
            postDelayed(stepper, STEP_MS);
        }
    }
}
