package cn.nj.suberbtechoa.widget.pulltorefresh;

import android.view.View;

/**
 * A view that wraps a scrolling view of type T and refreshes it when it is pulled past its start
 * (header) or its end (footer).
 */
public interface IPullToRefresh<T extends View> {

    /** The wrapped scrolling view. */
    T getRefreshableView();

    void setMode(Mode mode);

    Mode getMode();

    void setOnRefreshListener(OnRefreshListener<T> listener);

    /** Shows the header as refreshing and calls the listener for a header refresh. */
    void setRefreshing();

    /** Ends a refresh: the header or footer slides away. */
    void onRefreshComplete();

    boolean isRefreshing();

    /**
     * The directions a pull may refresh from.
     */
    enum Mode {
        /** No pulling. */
        DISABLED,
        /** From the start only (the header). */
        PULL_FROM_START,
        /** From the end only (the footer). */
        PULL_FROM_END,
        /** From both ends. */
        BOTH;

        boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean permitsPullFromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    /**
     * Called when a pull is released past the trigger point, or by setRefreshing().
     */
    interface OnRefreshListener<V extends View> {
        /**
         * @param headerOrFooter true for a pull from the start (header), false from the end
         */
        void onRefresh(PullToRefreshBase<V> refreshView, boolean headerOrFooter);
    }
}
