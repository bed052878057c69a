package cn.nj.suberbtechoa.widget.magicindicator.buildins.commonnavigator.titles.badge;

/**
 * Where a badge goes on one axis: against an anchor line of the title, moved by offset pixels
 * (negative moves it left or up).
 */
public class BadgeRule {

    private BadgeAnchor mAnchor;
    private int mOffset;

    public BadgeRule(BadgeAnchor anchor, int offset) {
        mAnchor = anchor;
        mOffset = offset;
    }

    public BadgeAnchor getAnchor() {
        return mAnchor;
    }

    public int getOffset() {
        return mOffset;
    }
}
