package cn.nj.suberbtechoa.widget.magicindicator.buildins.commonnavigator.abs;

/**
 * A tab title of a CommonNavigator; implementations are Views. The navigator tells each title
 * when it becomes the selected one or stops being it, and how far a swipe has moved towards it
 * (onEnter) or away from it (onLeave), as a fraction from 0 to 1.
 */
public interface IPagerTitleView {

    void onSelected(int index, int totalCount);

    void onDeselected(int index, int totalCount);

    void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight);

    void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight);
}
