package cn.nj.suberbtechoa.widget.swipyrefreshlayout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ProgressBar;

/**
 * Pull-to-refresh container for one scrolling child (usually a ListView), working in two
 * directions. Pulling down while the child is at its top and letting go past the trigger distance
 * refreshes: index goes back to the first index and OnRefreshListener.onRefresh(index) is called.
 * Pulling up while the child is at its end loads more: index goes up by one and
 * OnRefreshListener.onLoad(index) is called. The index is the page number the callers send as
 * "start"; they may also reset the public field themselves.
 *
 * A spinner shows at the pulled edge while pulling and while refreshing; setRefreshing(false)
 * hides it, setRefreshing(true) shows it at the top without calling the listener. A new pull is
 * possible while the spinner still shows.
 */
public class SwipyRefreshLayout extends ViewGroup {

    /** Pull from the top: refresh. */
    public static final int DIRECTION_TOP = 0;
    /** Pull from the bottom: load more. */
    public static final int DIRECTION_BOTTOM = 1;

    /** Page number handed to the listener; see the class comment. */
    public int index = 0;
    private int firstIndex = 0;

    private OnRefreshListener listener;
    private View target;
    private final ProgressBar spinner;
    private final int spinnerSize;
    private final int triggerDistance;
    private final int touchSlop;

    private boolean refreshing;
    private boolean beingDragged;
    private int direction = DIRECTION_TOP;
    private float initialDownY;
    /** Distance the spinner has been pulled in from its edge, in pixels. */
    private float pullDistance;

    public SwipyRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        spinnerSize = (int) (40 * density);
        triggerDistance = (int) (64 * density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        int pad = (int) (6 * density);
        spinner.setPadding(pad, pad, pad, pad);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.WHITE);
        circle.setStroke(Math.max(1, (int) density), Color.parseColor("#DDDDDD"));
        spinner.setBackgroundDrawable(circle);
        spinner.setVisibility(View.GONE);
        addView(spinner);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The spinner is drawn over the child the layout file put in.
        spinner.bringToFront();
    }

    /**
     * Sets the index a refresh starts from, and the current index to it.
     */
    public void setFirstIndex(int firstIndex) {
        this.firstIndex = firstIndex;
        this.index = firstIndex;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Shows (true) or hides (false) the spinner. Neither calls the listener.
     */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (refreshing) {
            pullDistance = triggerDistance;
            direction = DIRECTION_TOP;
        } else {
            pullDistance = 0;
            direction = DIRECTION_TOP;
        }
        updateSpinner();
    }

    private View getTarget() {
        if (target == null || target.getParent() != this) {
            target = null;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != spinner) {
                    target = child;
                    break;
                }
            }
        }
        return target;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        View child = getTarget();
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED && child != null) {
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            height = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
        }
        setMeasuredDimension(width, height);
        if (child != null) {
            child.measure(
                    MeasureSpec.makeMeasureSpec(Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, height - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY));
        }
        spinner.measure(MeasureSpec.makeMeasureSpec(spinnerSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(spinnerSize, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View child = getTarget();
        if (child != null) {
            child.layout(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                    getHeight() - getPaddingBottom());
        }
        layoutSpinner();
    }

    private void layoutSpinner() {
        int left = (getWidth() - spinnerSize) / 2;
        int shown = (int) Math.min(pullDistance, triggerDistance * 1.5f);
        int top;
        if (direction == DIRECTION_TOP) {
            top = -spinnerSize + shown;
        } else {
            top = getHeight() - shown;
        }
        spinner.layout(left, top, left + spinnerSize, top + spinnerSize);
    }

    private void updateSpinner() {
        spinner.setVisibility(pullDistance > 0 ? View.VISIBLE : View.GONE);
        layoutSpinner();
        invalidate();
    }

    private boolean canChildScrollUp() {
        View child = getTarget();
        return child != null && child.canScrollVertically(-1);
    }

    private boolean canChildScrollDown() {
        View child = getTarget();
        return child != null && child.canScrollVertically(1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || getTarget() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialDownY = ev.getY();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - initialDownY;
                if (!beingDragged) {
                    if (dy > touchSlop && !canChildScrollUp()) {
                        startDrag(DIRECTION_TOP, ev.getY());
                    } else if (dy < -touchSlop && !canChildScrollDown()) {
                        startDrag(DIRECTION_BOTTOM, ev.getY());
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                break;
            default:
                break;
        }
        return beingDragged;
    }

    private void startDrag(int direction, float y) {
        // A new pull takes over from a refresh the listener has not ended yet.
        refreshing = false;
        beingDragged = true;
        this.direction = direction;
        initialDownY = y;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialDownY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dy = ev.getY() - initialDownY;
                if (!beingDragged) {
                    if (dy > touchSlop && !canChildScrollUp()) {
                        startDrag(DIRECTION_TOP, ev.getY());
                    } else if (dy < -touchSlop && !canChildScrollDown()) {
                        startDrag(DIRECTION_BOTTOM, ev.getY());
                    }
                    return true;
                }
                // Half of the finger's travel, so the pull feels heavy.
                float pulled = (direction == DIRECTION_TOP ? dy : -dy) * 0.5f;
                pullDistance = Math.max(0, pulled);
                updateSpinner();
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (beingDragged) {
                    beingDragged = false;
                    if (pullDistance >= triggerDistance) {
                        startRefresh(direction);
                    } else {
                        pullDistance = 0;
                        updateSpinner();
                    }
                }
                return false;
            }
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                pullDistance = 0;
                updateSpinner();
                return false;
            default:
                return true;
        }
    }

    /**
     * Shows the spinner at the given edge and calls the listener as a pull released past the
     * trigger distance does.
     */
    private void startRefresh(int direction) {
        this.direction = direction;
        refreshing = true;
        pullDistance = triggerDistance;
        updateSpinner();
        if (direction == DIRECTION_TOP) {
            index = firstIndex;
            if (listener != null) {
                listener.onRefresh(index);
            }
        } else {
            index++;
            if (listener != null) {
                listener.onLoad(index);
            }
        }
    }

    public interface OnRefreshListener {
        /** Pulled down from the top; index is back at the first index. */
        void onRefresh(int index);

        /** Pulled up from the bottom; index is the next page. */
        void onLoad(int index);
    }
}
