package cn.nj.suberbtechoa.widget.pulltorefresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Vertical pull-to-refresh frame around a scrolling view of type T. A header sits hidden above
 * the view and a footer below it. When the view is at its start and is pulled down (or at its end
 * and pulled up, with the footer enabled), the frame follows the finger at half speed and the
 * header (footer) shows whether letting go will refresh. Letting go past its height keeps it
 * shown in the refreshing state and calls OnRefreshListener.onRefresh(this, true for the header,
 * false for the footer); onRefreshComplete() hides it again. The Mode says which ends may be
 * pulled; the LoadingLayoutCreator may supply other header and footer layouts.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout implements IPullToRefresh<T> {

    /** The direction the frame is pulled in; only VERTICAL is laid out by this class. */
    public enum Orientation {
        VERTICAL, HORIZONTAL
    }

    /**
     * Makes the header (headerOrFooter true) or the footer (false).
     */
    public interface LoadingLayoutCreator {
        LoadingLayout create(Context context, boolean headerOrFooter, Orientation orientation);
    }

    private static final float FRICTION = 2.0f;
    private static final int STATE_RESET = 0;
    private static final int STATE_PULL_TO_REFRESH = 1;
    private static final int STATE_RELEASE_TO_REFRESH = 2;
    private static final int STATE_REFRESHING = 3;

    private T mRefreshableView;
    private FrameLayout mRefreshableViewWrapper;
    private LoadingLayout mHeaderLayout;
    private LoadingLayout mFooterLayout;
    private LoadingLayoutCreator mLoadingLayoutCreator;
    private Mode mMode = Mode.PULL_FROM_START;
    private boolean mFooterRefreshEnabled = true;
    private OnRefreshListener<T> mOnRefreshListener;

    private int mState = STATE_RESET;
    /** Whether the current pull or refresh is at the header (true) or the footer (false). */
    private boolean mFromStart = true;
    private boolean mIsBeingDragged;
    private float mInitialY;
    private float mLastY;
    private int mTouchSlop;
    private ValueAnimator mScrollAnimator;

    public PullToRefreshBase(Context context) {
        super(context);
        init(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);
        setClipToPadding(false);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mRefreshableView = createRefreshableView(context, attrs);
        mRefreshableViewWrapper = new FrameLayout(context);
        mRefreshableViewWrapper.addView(mRefreshableView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        super.addView(mRefreshableViewWrapper, -1, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        createLoadingLayouts();
    }

    /** Makes the wrapped scrolling view. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the wrapped view is scrolled to its start, so a pull down may begin. */
    protected abstract boolean isReadyForPullStart();

    /** Whether the wrapped view is scrolled to its end, so a pull up may begin. */
    protected abstract boolean isReadyForPullEnd();

    private void createLoadingLayouts() {
        if (mHeaderLayout != null) {
            removeView(mHeaderLayout);
        }
        if (mFooterLayout != null) {
            removeView(mFooterLayout);
        }
        Context context = getContext();
        if (mLoadingLayoutCreator != null) {
            mHeaderLayout = mLoadingLayoutCreator.create(context, true, Orientation.VERTICAL);
            mFooterLayout = mLoadingLayoutCreator.create(context, false, Orientation.VERTICAL);
        } else {
            mHeaderLayout = new PullToRefreshHeader(context);
            mFooterLayout = new PullToRefreshFooter(context, PullToRefreshFooter.Style.NORMAL);
        }
        super.addView(mHeaderLayout, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        super.addView(mFooterLayout, -1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        requestLayout();
    }

    public void setLoadingLayoutCreator(LoadingLayoutCreator creator) {
        mLoadingLayoutCreator = creator;
        createLoadingLayouts();
    }

    /**
     * The header (includeStart) and/or the footer (includeEnd).
     */
    public LoadingLayoutProxy getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
        LoadingLayoutProxy proxy = new LoadingLayoutProxy();
        if (includeStart) {
            proxy.addLayout(mHeaderLayout);
        }
        if (includeEnd) {
            proxy.addLayout(mFooterLayout);
        }
        return proxy;
    }

    @Override
    public T getRefreshableView() {
        return mRefreshableView;
    }

    @Override
    public void setMode(Mode mode) {
        mMode = mode == null ? Mode.PULL_FROM_START : mode;
    }

    @Override
    public Mode getMode() {
        return mMode;
    }

    /**
     * false stops pulls from the end, whatever the mode, until it is set true again.
     */
    public void setFooterRefreshEnabled(boolean enabled) {
        mFooterRefreshEnabled = enabled;
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    @Override
    public boolean isRefreshing() {
        return mState == STATE_REFRESHING;
    }

    @Override
    public void setRefreshing() {
        if (isRefreshing()) {
            return;
        }
        startRefreshing(true);
    }

    @Override
    public void onRefreshComplete() {
        if (mState != STATE_RESET) {
            mState = STATE_RESET;
            mIsBeingDragged = false;
            mHeaderLayout.reset();
            mFooterLayout.reset();
            smoothScrollTo(0);
        }
    }

    private boolean canPullFromStart() {
        return mMode.permitsPullFromStart() && isReadyForPullStart();
    }

    private boolean canPullFromEnd() {
        return mMode.permitsPullFromEnd() && mFooterRefreshEnabled && isReadyForPullEnd();
    }

    // ----- layout -----

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Header and footer are pushed out of sight by negative padding of their own heights.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mHeaderLayout.measure(childWidthSpec, unspecified);
        mFooterLayout.measure(childWidthSpec, unspecified);
        int top = -mHeaderLayout.getMeasuredHeight();
        int bottom = -mFooterLayout.getMeasuredHeight();
        if (getPaddingTop() != top || getPaddingBottom() != bottom) {
            setPadding(getPaddingLeft(), top, getPaddingRight(), bottom);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // ----- touch -----

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mMode == Mode.DISABLED || isRefreshing()) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            mIsBeingDragged = false;
            return false;
        }
        if (action != MotionEvent.ACTION_DOWN && mIsBeingDragged) {
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastY = mInitialY = event.getY();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                float y = event.getY();
                float dy = y - mLastY;
                if (Math.abs(dy) > mTouchSlop) {
                    if (dy >= 1f && canPullFromStart()) {
                        beginDrag(true, y);
                    } else if (dy <= -1f && canPullFromEnd()) {
                        beginDrag(false, y);
                    }
                }
                break;
            }
            default:
                break;
        }
        return mIsBeingDragged;
    }

    private void beginDrag(boolean fromStart, float y) {
        mIsBeingDragged = true;
        mFromStart = fromStart;
        mLastY = y;
        mInitialY = y;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mMode == Mode.DISABLED || isRefreshing()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (canPullFromStart() || canPullFromEnd()) {
                    mLastY = mInitialY = event.getY();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE: {
                float y = event.getY();
                if (!mIsBeingDragged) {
                    float dy = y - mInitialY;
                    if (Math.abs(dy) > mTouchSlop) {
                        if (dy > 0 && canPullFromStart()) {
                            beginDrag(true, y);
                        } else if (dy < 0 && canPullFromEnd()) {
                            beginDrag(false, y);
                        }
                    }
                    return true;
                }
                mLastY = y;
                pullEvent();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    if (mState == STATE_RELEASE_TO_REFRESH && event.getActionMasked() == MotionEvent.ACTION_UP) {
                        startRefreshing(mFromStart);
                    } else {
                        mState = STATE_RESET;
                        mHeaderLayout.reset();
                        mFooterLayout.reset();
                        smoothScrollTo(0);
                    }
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private void pullEvent() {
        int newScroll;
        LoadingLayout layout;
        if (mFromStart) {
            newScroll = Math.round(Math.min(mInitialY - mLastY, 0) / FRICTION);
            layout = mHeaderLayout;
        } else {
            newScroll = Math.round(Math.max(mInitialY - mLastY, 0) / FRICTION);
            layout = mFooterLayout;
        }
        scrollTo(0, newScroll);
        int size = layout.getContentSize();
        if (newScroll == 0) {
            return;
        }
        if (Math.abs(newScroll) < size) {
            if (mState != STATE_PULL_TO_REFRESH) {
                mState = STATE_PULL_TO_REFRESH;
                layout.pullToRefresh();
            }
        } else if (mState != STATE_RELEASE_TO_REFRESH) {
            mState = STATE_RELEASE_TO_REFRESH;
            layout.releaseToRefresh();
        }
    }

    private void startRefreshing(boolean fromStart) {
        mState = STATE_REFRESHING;
        mFromStart = fromStart;
        LoadingLayout layout = fromStart ? mHeaderLayout : mFooterLayout;
        layout.refreshing();
        int size = layout.getContentSize();
        smoothScrollTo(fromStart ? -size : size);
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this, fromStart);
        }
    }

    private void smoothScrollTo(int y) {
        if (mScrollAnimator != null) {
            mScrollAnimator.cancel();
        }
        if (getScrollY() == y) {
            return;
        }
        mScrollAnimator = ValueAnimator.ofInt(getScrollY(), y);
        mScrollAnimator.setDuration(200);
        mScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo(0, (Integer) animation.getAnimatedValue());
            }
        });
        mScrollAnimator.start();
    }
}
