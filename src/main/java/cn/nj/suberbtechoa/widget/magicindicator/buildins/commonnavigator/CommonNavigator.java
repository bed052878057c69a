/*
 * Builds a tab strip from an adapter and keeps it in step with a pager. setAdapter, the padding
 * and adjust-mode setters, and the adapter's change notifications all call init, which discards
 * and rebuilds the title row and the indicator. Each layout collects the bounds of the title
 * views, hands them to the indicator, and replays the last scroll state, so the indicator can
 * place itself only after layout. Pager callbacks update the selected index, recolour the titles,
 * move the indicator and, when the row scrolls, centre the selected title.
 */
package cn.nj.suberbtechoa.widget.magicindicator.buildins.commonnavigator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import cn.nj.suberbtechoa.widget.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import cn.nj.suberbtechoa.widget.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import cn.nj.suberbtechoa.widget.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab strip built from a CommonNavigatorAdapter: a row of title views with an indicator laid over
 * them. In adjust mode the titles share the width equally; otherwise they keep their own width
 * and the row scrolls sideways, keeping the selected title in view. Left and right padding are
 * put around the row of titles.
 */
public class CommonNavigator extends FrameLayout {

    private CommonNavigatorAdapter mAdapter;
    private boolean mAdjustMode;
    private int mLeftPadding;
    private int mRightPadding;

    private HorizontalScrollView mScrollView;
    private LinearLayout mTitleContainer;
    private FrameLayout mIndicatorContainer;
    private IPagerIndicator mIndicator;
    /**
     * Rebuilt in place at each layout. The same list object is handed to the indicator every time,
     * so an indicator that keeps the reference sees the later contents.
     */
    private final List<Rect> mPositionDataList = new ArrayList<Rect>();

    /**
     * The selected tab. It survives rebuilds and is clamped by init when the new row has fewer
     * titles.
     */
    private int mCurrentIndex = 0;
    /**
     * The last scroll state seen. It is replayed to the indicator after each layout, so a rebuilt
     * or resized strip redraws the indicator in the right place.
     */
    private int mLastScrollPosition = 0;
    private float mLastScrollOffset = 0;

    /**
     * Any change the adapter reports rebuilds the whole strip. Invalidation is ignored.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            init();
        }

        @Override
        public void onInvalidated() {
        }
    };

    public CommonNavigator(Context context) {
        super(context);
    }

    public boolean isAdjustMode() {
        return mAdjustMode;
    }

    /**
     * true spreads the titles evenly over the full width (no sideways scrolling).
     */
    public void setAdjustMode(boolean adjustMode) {
        // Each of these setters rebuilds the strip, so several calls in a row rebuild several
        // times. Before an adapter is set, init returns early and only the value is stored.
        mAdjustMode = adjustMode;
        init();
    }

    public void setLeftPadding(int leftPadding) {
        mLeftPadding = leftPadding;
        init();
    }

    public void setRightPadding(int rightPadding) {
        mRightPadding = rightPadding;
        init();
    }

    public CommonNavigatorAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(CommonNavigatorAdapter adapter) {
        // Setting the same adapter again does not rebuild; its notifyDataSetChanged does that.
        if (mAdapter == adapter) {
            return;
        }
        // Unregistering the old adapter stops its later changes from rebuilding this strip.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        init();
    }

    /**
     * The row holding the title views, or null before an adapter is set.
     */
    public LinearLayout getTitleContainer() {
        return mTitleContainer;
    }

    public IPagerIndicator getPagerIndicator() {
        return mIndicator;
    }

    public IPagerTitleView getPagerTitleView(int index) {
        // Returns null before the first build and for any index outside the built row.
        if (mTitleContainer == null || index < 0 || index >= mTitleContainer.getChildCount()) {
            return null;
        }
        return (IPagerTitleView) mTitleContainer.getChildAt(index);
    }

    private int count() {
        return mTitleContainer == null ? 0 : mTitleContainer.getChildCount();
    }

    /**
     * Builds the titles and the indicator again from the adapter.
     */
    private void init() {
        // Clears the views and all references first. With no adapter, the strip is then empty and
        // the getters return null.
        removeAllViews();
        mScrollView = null;
        mTitleContainer = null;
        mIndicatorContainer = null;
        mIndicator = null;
        if (mAdapter == null) {
            return;
        }
        Context context = getContext();
        FrameLayout content = new FrameLayout(context);
        mTitleContainer = new LinearLayout(context);
        mTitleContainer.setOrientation(LinearLayout.HORIZONTAL);
        mTitleContainer.setPadding(mLeftPadding, 0, mRightPadding, 0);
        mIndicatorContainer = new FrameLayout(context);
        // The indicator container is added before the title row, so the frame draws the indicator
        // under the titles.
        content.addView(mIndicatorContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        content.addView(mTitleContainer, new LayoutParams(mAdjustMode ? ViewGroup.LayoutParams.MATCH_PARENT
                : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (mAdjustMode) {
            addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            mScrollView = new HorizontalScrollView(context);
            mScrollView.setHorizontalScrollBarEnabled(false);
            // Fill-viewport stretches the content to at least the visible width when the titles
            // together are narrower than the strip.
            mScrollView.setFillViewport(true);
            mScrollView.addView(content, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            addView(mScrollView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        int total = mAdapter.getCount();
        for (int i = 0; i < total; i++) {
            IPagerTitleView title = mAdapter.getTitleView(context, i);
            // A title that is not a View is skipped, so the later titles move down one child
            // index. For example, if adapter index 1 is skipped, adapter title 2 becomes child 1,
            // and pager positions no longer match adapter indexes.
            if (!(title instanceof View)) {
                continue;
            }
            LinearLayout.LayoutParams lp;
            if (mAdjustMode) {
                // Zero width with weight 1 shares the row equally. For example, three titles in a
                // 360 px row with no padding each get 120 px.
                lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            } else {
                lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            mTitleContainer.addView((View) title, lp);
        }
        IPagerIndicator indicator = mAdapter.getIndicator(context);
        // A null or non-View indicator leaves mIndicator null, and the pager events then reach
        // only the titles.
        if (indicator instanceof View) {
            mIndicator = indicator;
            mIndicatorContainer.addView((View) indicator, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Keeps the selection inside the new row. For example, index 4 with 3 titles becomes 2,
        // and any index with 0 titles becomes 0.
        if (mCurrentIndex >= count()) {
            mCurrentIndex = Math.max(0, count() - 1);
        }
        applySelection();
    }

    /**
     * Marks exactly the current title as selected and every other title as deselected. This resets
     * any colour a swipe left half-way.
     */
    private void applySelection() {
        int total = count();
        for (int i = 0; i < total; i++) {
            IPagerTitleView title = getPagerTitleView(i);
            if (i == mCurrentIndex) {
                title.onSelected(i, total);
            } else {
                title.onDeselected(i, total);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A strip placed with wrap_content still spans the room it is given, and is 45dp high.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
        }
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            // For example, at density 2.0 this gives 90 px. Under an AT_MOST limit of 60 px the
            // strip gets 60 px.
            int height = (int) (45 * getResources().getDisplayMetrics().density);
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mTitleContainer == null) {
            return;
        }
        // The bounds are relative to the title row. The row and the indicator container both sit
        // at the top left of the same frame, so the indicator can use these bounds directly.
        mPositionDataList.clear();
        for (int i = 0; i < mTitleContainer.getChildCount(); i++) {
            View v = mTitleContainer.getChildAt(i);
            mPositionDataList.add(new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom()));
        }
        if (mIndicator != null) {
            mIndicator.onPositionDataProvide(mPositionDataList);
            // The pixel offset is passed as 0 because only the page and fraction are stored.
            mIndicator.onPageScrolled(mLastScrollPosition, mLastScrollOffset, 0);
        }
        scrollToCurrent();
    }

    private void scrollToCurrent() {
        // Adjust mode has no scroll view. Before the first layout the list is empty, so the index
        // check skips the scroll.
        if (mScrollView == null || mCurrentIndex >= mPositionDataList.size()) {
            return;
        }
        Rect r = mPositionDataList.get(mCurrentIndex);
        // Centres the title in the strip. For example, a title spanning 300 to 500 in a 360 px
        // strip gives 400 − 180 = 220. A title near the start gives a negative target, which is
        // clamped to 0.
        int target = r.centerX() - getWidth() / 2;
        mScrollView.smoothScrollTo(Math.max(0, target), 0);
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mLastScrollPosition = position;
        mLastScrollOffset = positionOffset;
        int total = count();
        // An offset above 0 means the pager is between position and position + 1. With an offset
        // of 0.3, the title at position gets onLeave(0.3) and the next title gets onEnter(0.3).
        // For the last title the next lookup returns null and is skipped. The direction flag is
        // always passed as true.
        if (total > 0 && positionOffset > 0) {
            IPagerTitleView leaving = getPagerTitleView(position);
            IPagerTitleView entering = getPagerTitleView(position + 1);
            if (leaving != null) {
                leaving.onLeave(position, total, positionOffset, true);
            }
            if (entering != null) {
                entering.onEnter(position + 1, total, positionOffset, true);
            }
        }
        if (mIndicator != null) {
            mIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    public void onPageSelected(int position) {
        // The scroll replay state is reset to the settled page, so the next layout places the
        // indicator under it.
        mCurrentIndex = position;
        mLastScrollPosition = position;
        mLastScrollOffset = 0;
        applySelection();
        if (mIndicator != null) {
            mIndicator.onPageSelected(position);
            // Moves the indicator straight onto the selected page with no offset.
            mIndicator.onPageScrolled(position, 0, 0);
        }
        scrollToCurrent();
    }

    public void onPageScrollStateChanged(int state) {
        if (mIndicator != null) {
            mIndicator.onPageScrollStateChanged(state);
        }
        // ViewPager reports the idle state as 0.
        if (state == 0) {
            // The pager has settled: show the final state of the selected page.
            applySelection();
        }
    }
}
