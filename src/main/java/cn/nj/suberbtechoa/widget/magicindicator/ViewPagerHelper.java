/*
 * Connects a MagicIndicator to a ViewPager by adding a page-change listener. The listener forwards
 * the pager's scroll, selection and scroll-state callbacks unchanged to the indicator, which
 * passes them on to its navigator.
 */
package cn.nj.suberbtechoa.widget.magicindicator;

import android.support.v4.view.ViewPager;

/**
 * Connects a MagicIndicator to a ViewPager, so the tab strip follows swipes and page changes.
 */
public class ViewPagerHelper {

    public static void bind(final MagicIndicator magicIndicator, ViewPager viewPager) {
        // addOnPageChangeListener adds to the pager's listeners and does not replace them. Binding
        // the same pair twice therefore forwards every event twice.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                magicIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                magicIndicator.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                magicIndicator.onPageScrollStateChanged(state);
            }
        });
    }
}
