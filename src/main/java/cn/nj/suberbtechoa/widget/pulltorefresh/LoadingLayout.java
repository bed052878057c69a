package cn.nj.suberbtechoa.widget.pulltorefresh;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The header or footer shown while a PullToRefreshBase is pulled. PullToRefreshBase moves it
 * through its states: pulled but not far enough (pullToRefresh), far enough to trigger on release
 * (releaseToRefresh), refreshing, and back to rest (reset).
 */
public abstract class LoadingLayout extends FrameLayout {

    public LoadingLayout(Context context) {
        super(context);
    }

    /** Pulled, not yet far enough to refresh. */
    public abstract void pullToRefresh();

    /** Pulled far enough: letting go refreshes. */
    public abstract void releaseToRefresh();

    /** The refresh is running. */
    public abstract void refreshing();

    /** Back at rest. */
    public abstract void reset();

    /**
     * Height the layout takes when fully shown; a pull of this size triggers a refresh.
     */
    public int getContentSize() {
        return getHeight() > 0 ? getHeight() : getMeasuredHeight();
    }
}
