package cn.nj.suberbtechoa.widget;

/**
 * Callback for a ruler whose selected tick value changes during sliding.
 */
public interface OnRangeRulerChangeListener {

    /**
     * 选中值跟随者滑动的过程中，连续之间
     * @param value 刻度
     */
    public abstract void onValueChanged(int value);
}
