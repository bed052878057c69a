/*
 * Wraps an inner tab title in a frame and adds an optional badge view over it. Every navigator
 * callback is forwarded to the inner title, so the inner title's colours and swipe effects work
 * unchanged. After the frame lays out its children, onLayout moves the badge to the right edge and
 * top of the text, as the X and Y rules direct. When auto-cancel is on, selection removes the
 * badge.
 */
package cn.nj.suberbtechoa.widget.magicindicator.buildins.commonnavigator.titles.badge;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.nj.suberbtechoa.widget.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import cn.nj.suberbtechoa.widget.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

/**
 * Tab title with a badge (for example an unread count) over a corner of its text. The inner
 * title does the drawing and gets all the navigator's calls; the badge is placed by the X and Y
 * rules. With auto-cancel on, selecting the tab removes the badge.
 */
public class BadgePagerTitleView extends FrameLayout implements IPagerTitleView {

    /**
     * Child 0 of the frame when it is a View, so it is drawn under the badge.
     */
    private IPagerTitleView mInnerPagerTitleView;
    private View mBadgeView;
    /**
     * On by default, so selecting the tab drops the badge unless this is turned off.
     */
    private boolean mAutoCancelBadge = true;
    private BadgeRule mXBadgeRule;
    private BadgeRule mYBadgeRule;

    public BadgePagerTitleView(Context context) {
        super(context);
    }

    public IPagerTitleView getInnerPagerTitleView() {
        return mInnerPagerTitleView;
    }

    public void setInnerPagerTitleView(IPagerTitleView innerPagerTitleView) {
        // Setting the same title again does nothing. A different one replaces the old child in the
        // same place.
        if (mInnerPagerTitleView == innerPagerTitleView) {
            return;
        }
        if (mInnerPagerTitleView instanceof View) {
            removeView((View) mInnerPagerTitleView);
        }
        mInnerPagerTitleView = innerPagerTitleView;
        if (innerPagerTitleView instanceof View) {
            addView((View) innerPagerTitleView, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public View getBadgeView() {
        return mBadgeView;
    }

    /**
     * Shows the given view as the badge, replacing any earlier one; null removes the badge.
     */
    public void setBadgeView(View badgeView) {
        if (mBadgeView == badgeView) {
            return;
        }
        if (mBadgeView != null) {
            removeView(mBadgeView);
        }
        mBadgeView = badgeView;
        if (badgeView != null) {
            // A View can have only one parent, and addView throws for a view that is still
            // attached elsewhere. The view is therefore taken from its old parent first.
            if (badgeView.getParent() instanceof ViewGroup) {
                ((ViewGroup) badgeView.getParent()).removeView(badgeView);
            }
            addView(badgeView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public boolean isAutoCancelBadge() {
        return mAutoCancelBadge;
    }

    public void setAutoCancelBadge(boolean autoCancelBadge) {
        mAutoCancelBadge = autoCancelBadge;
    }

    public void setXBadgeRule(BadgeRule badgeRule) {
        mXBadgeRule = badgeRule;
        requestLayout();
    }

    public void setYBadgeRule(BadgeRule badgeRule) {
        mYBadgeRule = badgeRule;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Without a badge, or with an inner title that is not a View, the frame's own placement
        // stands.
        if (mBadgeView == null || !(mInnerPagerTitleView instanceof View)) {
            return;
        }
        View inner = (View) mInnerPagerTitleView;
        Rect content;
        // For a SimplePagerTitleView this is the box of the words in this frame's coordinates. Any
        // other title uses its whole bounds.
        if (mInnerPagerTitleView instanceof SimplePagerTitleView) {
            content = ((SimplePagerTitleView) mInnerPagerTitleView).getContentBounds();
        } else {
            content = new Rect(inner.getLeft(), inner.getTop(), inner.getRight(), inner.getBottom());
        }
        int badgeLeft = mBadgeView.getLeft();
        int badgeTop = mBadgeView.getTop();
        // A rule moves the badge only when its anchor matches its axis. Otherwise the badge keeps
        // the position the frame gave it. For example, text ending at x = 120 with an offset of −6
        // puts the badge's left edge at 114.
        if (mXBadgeRule != null && mXBadgeRule.getAnchor() == BadgeAnchor.CONTENT_RIGHT) {
            badgeLeft = content.right + mXBadgeRule.getOffset();
        }
        if (mYBadgeRule != null && mYBadgeRule.getAnchor() == BadgeAnchor.CONTENT_TOP) {
            badgeTop = content.top + mYBadgeRule.getOffset();
        }
        // The badge keeps its measured size; only its position changes.
        mBadgeView.layout(badgeLeft, badgeTop, badgeLeft + mBadgeView.getMeasuredWidth(),
                badgeTop + mBadgeView.getMeasuredHeight());
    }

    @Override
    public void onSelected(int index, int totalCount) {
        if (mInnerPagerTitleView != null) {
            mInnerPagerTitleView.onSelected(index, totalCount);
        }
        if (mAutoCancelBadge) {
            // The badge is removed, not hidden, and onDeselected does not bring it back. To show
            // it again, setBadgeView must be called.
            setBadgeView(null);
        }
    }

    @Override
    public void onDeselected(int index, int totalCount) {
        if (mInnerPagerTitleView != null) {
            mInnerPagerTitleView.onDeselected(index, totalCount);
        }
    }

    @Override
    public void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight) {
        // Swipe progress goes only to the inner title; the badge does not change during a swipe.
        if (mInnerPagerTitleView != null) {
            mInnerPagerTitleView.onLeave(index, totalCount, leavePercent, leftToRight);
        }
    }

    @Override
    public void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight) {
        if (mInnerPagerTitleView != null) {
            mInnerPagerTitleView.onEnter(index, totalCount, enterPercent, leftToRight);
        }
    }
}
