/*
 * Keeps one pixel offset, mCurrY, and draws value i at its index times the row height minus that
 * offset, so the chosen index changes only when settle() runs. A drag moves the offset directly. A
 * release either starts a Scroller fling or a short snap toward a whole row. computeScroll copies
 * the Scroller's position into the offset on each frame and calls afterScroll when the run ends.
 * mSnapping tells a snap, which ends in settle(), apart from a fling, which ends in another snap.
 * Row height is the inner height split into mShowCount rows, so a resize rebuilds the offset from
 * the index.
 */
package cn.nj.suberbtechoa.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

/**
 * Wheel picker showing a column of text values: the value in the middle row, between two divider
 * lines, is the chosen one. It is dragged or flung up and down, settles on a whole row, and a tap
 * on a row above or below scrolls that row to the middle.
 *
 * Values run from getMinValue() (0 unless set) to getMaxValue(); value minus getMinValue() is the
 * index into getDisplayedValues(). Once the wheel comes to rest on a different row than before,
 * OnValueChangeListener.onValueChange(picker, oldVal, newVal) is called. OnScrollListener hears the
 * scroll states SCROLL_STATE_IDLE, SCROLL_STATE_TOUCH_SCROLL and SCROLL_STATE_FLING.
 */
public class NumberPickerView extends View {

    /**
     * Rows visible at once; this also fixes the wrap-content height in onMeasure.
     */
    private static final int DEFAULT_SHOW_COUNT = 5;

    /**
     * Null counts as no values: count() is 0, nothing is drawn and touches are refused.
     */
    private String[] mDisplayedValues;
    private int mMinValue = 0;
    /** Index of the row the wheel last came to rest on. */
    private int mSelectedIndex = 0;
    /** Scroll position in pixels: index times row height puts that row in the middle. */
    private float mCurrY = 0;
    private int mShowCount = DEFAULT_SHOW_COUNT;
    /**
     * Kept so setScrollState tells the listener only about real changes.
     */
    private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;

    private OnValueChangeListener mOnValueChangeListener;
    private OnScrollListener mOnScrollListener;

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Drives both flings and snaps; its current Y becomes mCurrY in computeScroll.
     */
    private final Scroller mScroller;
    /**
     * Obtained on the first event of a gesture and recycled on up or cancel.
     */
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    /**
     * mDownY is measured against the touch slop to start a drag; mLastY is the previous position,
     * used for the per-move delta.
     */
    private float mDownY;
    private float mLastY;
    /**
     * Set once the finger has moved past the slop; a release without it counts as a tap.
     */
    private boolean mDragging;
    /**
     * True while a Scroller run toward a whole row is in flight, so afterScroll settles instead of
     * snapping again.
     */
    private boolean mSnapping;

    private int mSelectedColor = Color.parseColor("#333333");
    private int mNormalColor = Color.parseColor("#AAAAAA");
    private final float mSelectedTextSize;
    private final float mNormalTextSize;

    public NumberPickerView(Context context) {
        this(context, null);
    }

    public NumberPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mScroller = new Scroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        // scaledDensity follows the user's font scale, so the text sizes below do too.
        float sd = getResources().getDisplayMetrics().scaledDensity;
        mSelectedTextSize = 18 * sd;
        mNormalTextSize = 14 * sd;
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mDividerPaint.setColor(Color.parseColor("#DDDDDD"));
        mDividerPaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
    }

    // ----- values -----

    public String[] getDisplayedValues() {
        return mDisplayedValues;
    }

    public int getMinValue() {
        return mMinValue;
    }

    public void setMinValue(int minValue) {
        mMinValue = minValue;
    }

    public int getMaxValue() {
        // With 10 values and a minimum of 1 this gives 10; with no values it equals the minimum.
        return mMinValue + (mDisplayedValues == null ? 0 : mDisplayedValues.length - 1);
    }

    /**
     * The value of the middle row: getMinValue() plus its index.
     */
    public int getValue() {
        return mMinValue + mSelectedIndex;
    }

    /**
     * Puts the row of the given value in the middle at once, without telling the listener.
     */
    public void setValue(int value) {
        // Stopping the Scroller keeps computeScroll from overwriting the offset set below.
        mScroller.forceFinished(true);
        mSnapping = false;
        // Out-of-range values go to the nearest end: with 5 values and minimum 0, a value of 7
        // gives index 4.
        mSelectedIndex = clampIndex(value - mMinValue);
        // Before the first layout itemHeight() uses its fallback; onSizeChanged then rebuilds the
        // offset from this index.
        mCurrY = mSelectedIndex * itemHeight();
        invalidate();
    }

    /**
     * Replaces the values, keeping the minimum, and puts the first one in the middle. The
     * listener is not told about this reset.
     */
    public void refreshByNewDisplayedValues(String[] display) {
        mScroller.forceFinished(true);
        mSnapping = false;
        mDisplayedValues = display;
        mSelectedIndex = 0;
        mCurrY = 0;
        // The scroll listener may hear IDLE here even though the value listener is not told.
        setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
        requestLayout();
        invalidate();
    }

    public void setOnValueChangedListener(OnValueChangeListener listener) {
        mOnValueChangeListener = listener;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    // ----- geometry -----

    private int count() {
        return mDisplayedValues == null ? 0 : mDisplayedValues.length;
    }

    private int clampIndex(int index) {
        int n = count();
        // With no values the index is always 0.
        if (n == 0) {
            return 0;
        }
        return Math.max(0, Math.min(n - 1, index));
    }

    private float itemHeight() {
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (h <= 0) {
            // Before layout the height is 0, so each row gets 2.2 times the selected text size,
            // the same factor onMeasure asks for.
            return mSelectedTextSize * 2.2f;
        }
        // For example, 500 px of inner height over 5 rows gives 100 px rows.
        return h / (float) mShowCount;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Wrap-content height is mShowCount rows of 2.2 times the selected text size, plus
        // padding; the width is 120 dp. resolveSize lets an exact or at-most spec from the parent
        // win.
        int height = resolveSize((int) (mShowCount * mSelectedTextSize * 2.2f) + getPaddingTop() + getPaddingBottom(),
                heightMeasureSpec);
        int width = resolveSize((int) (120 * density), widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Row height follows the height, so a running scroll's pixel target is dropped and the
        // offset is rebuilt from the index in the new units.
        mScroller.forceFinished(true);
        mCurrY = mSelectedIndex * itemHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float itemHeight = itemHeight();
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        // The dividers sit half a row above and below the centre and frame the middle row.
        canvas.drawLine(getPaddingLeft(), centerY - itemHeight / 2, getWidth() - getPaddingRight(),
                centerY - itemHeight / 2, mDividerPaint);
        canvas.drawLine(getPaddingLeft(), centerY + itemHeight / 2, getWidth() - getPaddingRight(),
                centerY + itemHeight / 2, mDividerPaint);
        int n = count();
        for (int i = 0; i < n; i++) {
            // Example: with 100 px rows, centre 250 and mCurrY 200, row 2 is drawn at 250 + 200 -
            // 200 = 250, in the middle.
            float rowCenter = centerY + i * itemHeight - mCurrY;
            // Rows more than one row beyond the top or bottom edge are not drawn.
            if (rowCenter < -itemHeight || rowCenter > getHeight() + itemHeight) {
                continue;
            }
            // 0 in the middle row, 1 one row or more away: size and colour fade between the two.
            float f = Math.min(1f, Math.abs(rowCenter - centerY) / itemHeight);
            mTextPaint.setTextSize(mSelectedTextSize + (mNormalTextSize - mSelectedTextSize) * f);
            // The colour switches at half a row, while the size fades smoothly.
            mTextPaint.setColor(f < 0.5f ? mSelectedColor : mNormalColor);
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            String text = mDisplayedValues[i] == null ? "" : mDisplayedValues[i];
            // Ascent is negative, so subtracting half of ascent plus descent centres the glyphs on
            // the row's centre.
            canvas.drawText(text, centerX, rowCenter - (fm.ascent + fm.descent) / 2, mTextPaint);
        }
    }

    // ----- touch and scrolling -----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on the down event means this view gets no more events of that gesture.
        if (count() == 0 || !isEnabled()) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        // Every event of the gesture is fed in, so velocity can be read on release.
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down event stops any fling or snap where it is. An interrupted snap does not
                // settle; the next release does.
                mScroller.forceFinished(true);
                mSnapping = false;
                if (mScrollState == OnScrollListener.SCROLL_STATE_FLING) {
                    setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                }
                mDownY = mLastY = event.getY();
                mDragging = false;
                if (getParent() != null) {
                    // This keeps a scrolling parent from taking over the vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE: {
                float y = event.getY();
                if (!mDragging && Math.abs(y - mDownY) > mTouchSlop) {
                    mDragging = true;
                    setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                }
                if (mDragging) {
                    float itemHeight = itemHeight();
                    // Moving the finger down lowers the offset. The offset is allowed one row of
                    // overdrag past each end: with 10 rows of 100 px it stays within -100 to 1000.
                    mCurrY = Math.max(-itemHeight, Math.min((count() - 1) * itemHeight + itemHeight, mCurrY - (y - mLastY)));
                    invalidate();
                }
                mLastY = y;
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (mDragging) {
                    // Velocity is in pixels per second, capped at the platform's maximum fling
                    // speed.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    int velocity = (int) mVelocityTracker.getYVelocity();
                    if (Math.abs(velocity) > mMinFlingVelocity) {
                        setScrollState(OnScrollListener.SCROLL_STATE_FLING);
                        int maxY = (int) ((count() - 1) * itemHeight());
                        // The velocity is negated because the offset grows as the finger moves up.
                        // The fling is bounded by the offsets of the first and last rows.
                        mScroller.fling(0, (int) mCurrY, 0, -velocity, 0, 0, 0, maxY);
                        // This leads to computeScroll on the next frame, which keeps the animation
                        // going.
                        postInvalidateOnAnimation();
                    } else {
                        snapToNearest();
                    }
                } else {
                    // A tap moves the tapped row to the middle.
                    float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
                    // Example: a tap 130 px below the centre with 100 px rows rounds to 1, so the
                    // row just below the middle one becomes the target.
                    int rows = Math.round((event.getY() - centerY) / itemHeight());
                    scrollToIndex(clampIndex(Math.round(mCurrY / itemHeight()) + rows));
                    performClick();
                }
                recycleVelocityTracker();
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture lines up like a slow release.
                snapToNearest();
                recycleVelocityTracker();
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        // Clearing this makes the next gesture start as a possible tap.
        mDragging = false;
    }

    private void snapToNearest() {
        // Example: an offset of 250 with 100 px rows rounds to index 3. Overdrag of -80 rounds to
        // -1 and is clamped to 0.
        scrollToIndex(clampIndex(Math.round(mCurrY / itemHeight())));
    }

    /**
     * Scrolls smoothly until the row of the given index is in the middle, then reports the value.
     */
    private void scrollToIndex(int index) {
        int target = (int) (index * itemHeight());
        int dy = target - (int) mCurrY;
        // When the offset is already on the row, it settles at once without starting an animation.
        if (dy == 0) {
            mCurrY = target;
            settle();
            return;
        }
        mSnapping = true;
        // The snap takes 200 ms.
        mScroller.startScroll(0, (int) mCurrY, 0, dy, 200);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            mCurrY = mScroller.getCurrY();
            invalidate();
            // On the frame where the run ends, computeScrollOffset still returns true and
            // isFinished turns true, so afterScroll runs on that frame.
            if (mScroller.isFinished()) {
                afterScroll();
            } else {
                postInvalidateOnAnimation();
            }
        } else if (mScrollState == OnScrollListener.SCROLL_STATE_FLING || mSnapping) {
            // This catches a fling or snap whose end frame was not seen above, so the wheel still
            // lines up and settles.
            afterScroll();
        }
    }

    private void afterScroll() {
        if (mSnapping) {
            mSnapping = false;
            // The exact target is used, so the index computed in settle matches the row that was
            // aimed at.
            mCurrY = mScroller.getFinalY();
            settle();
        } else {
            // A fling has run out: line up on a whole row.
            snapToNearest();
        }
    }

    private void settle() {
        invalidate();
        int newIndex = clampIndex(Math.round(mCurrY / itemHeight()));
        // The scroll listener hears IDLE before the value listener hears the change.
        setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
        if (newIndex != mSelectedIndex) {
            int oldVal = mMinValue + mSelectedIndex;
            mSelectedIndex = newIndex;
            if (mOnValueChangeListener != null) {
                // Example: with minimum 1, moving from index 2 to index 5 reports oldVal 3 and
                // newVal 6.
                mOnValueChangeListener.onValueChange(this, oldVal, mMinValue + newIndex);
            }
        }
    }

    private void setScrollState(int state) {
        if (mScrollState == state) {
            return;
        }
        mScrollState = state;
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChange(this, state);
        }
    }

    public interface OnScrollListener {
        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;
        int SCROLL_STATE_FLING = 2;

        void onScrollStateChange(NumberPickerView view, int scrollState);
    }

    public interface OnValueChangeListener {
        void onValueChange(NumberPickerView picker, int oldVal, int newVal);
    }
}
