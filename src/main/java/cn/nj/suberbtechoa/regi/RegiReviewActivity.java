/*
 * Hosts a two-tab pager of registrations, one tab for those awaiting review and one for those
 * already reviewed, with a tab bar whose titles can carry count badges. initView attaches the
 * pager adapter and a listener that tracks the selected page, then initMagicIndicator1 builds the
 * tab bar and binds it to the pager. The two OnChangeMainActivityDatas callbacks store a count for
 * their tab in NUMS and rebuild the whole tab bar so the badge shows it, reselecting the page held
 * in gCurrentPos. NUMS is static, so the counts outlive a single instance of this activity within
 * the process.
 */
package cn.nj.suberbtechoa.regi;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.approval.OnChangeMainActivityDatas;
import cn.nj.suberbtechoa.regi.fragment.RegiReviewedFragment;
import cn.nj.suberbtechoa.regi.fragment.RegiUnreviewedFragment;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.UIUtil;
import cn.nj.suberbtechoa.widget.magicindicator.MagicIndicator;
import cn.nj.suberbtechoa.widget.magicindicator.ViewPagerHelper;
import cn.nj.suberbtechoa.widget.magicindicator.buildins.commonnavigator.CommonNavigator;
import cn.nj.suberbtechoa.widget.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import cn.nj.suberbtechoa.widget.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import cn.nj.suberbtechoa.widget.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import cn.nj.suberbtechoa.widget.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import cn.nj.suberbtechoa.widget.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;
import cn.nj.suberbtechoa.widget.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;
import cn.nj.suberbtechoa.widget.magicindicator.buildins.commonnavigator.titles.badge.BadgeAnchor;
import cn.nj.suberbtechoa.widget.magicindicator.buildins.commonnavigator.titles.badge.BadgePagerTitleView;
import cn.nj.suberbtechoa.widget.magicindicator.buildins.commonnavigator.titles.badge.BadgeRule;

import java.util.Arrays;
import java.util.List;

public class RegiReviewActivity extends FragmentActivity implements View.OnClickListener, OnChangeMainActivityDatas {

    /**
     * The tab titles. Their order must match SlidePagerAdapter.getItem, where index 0 is the
     * unreviewed list.
     */
    private static final String[] CHANNELS = new String[]{"待审核", "已审核"};
    private List<String> mDataList = Arrays.asList(CHANNELS);
    MagicIndicator magicIndicator;
    private ViewPager mViewPager;
    SlidePagerAdapter mPagerAdapter;
    NetReceiver mReceiver = new NetReceiver();
    IntentFilter mFilter = new IntentFilter();
    /**
     * Badge text for each tab, indexed like CHANNELS. Because it is static, a new instance starts
     * with the last counts set in this process instead of empty ones.
     */
    private static final String[] NUMS = {"", ""};
    /**
     * The selected tab index, kept so that a rebuilt tab bar can reselect it.
     */
    private int gCurrentPos = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_approval);
        // A non-empty "title" extra replaces the header text; otherwise the layout's own text
        // stays.
        String title = TextUtils.getNotEmptyString(getIntent().getStringExtra("title"));
        if (!TextUtils.isEmptyString(title)) {
            TextView tvTitle = (TextView) findViewById(R.id.txt_tips);
            tvTitle.setText(title);
        }
        initView();
    }

    private void initView() {
        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(mReceiver, mFilter);
        ImageView img_back = (ImageView) findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mPagerAdapter = new SlidePagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Kept in step with swipes, so a later badge update restores the right tab.
                gCurrentPos = position;
            }
        });
        initMagicIndicator1();
    }

    /**
     * Called from initView and again on each count update. Each call creates a new navigator and
     * sets it on the indicator, so every title view and badge is rebuilt from NUMS.
     */
    private void initMagicIndicator1() {
        magicIndicator = (MagicIndicator) findViewById(R.id.magic_indicator1);
        magicIndicator.setBackgroundColor(Color.WHITE);
        CommonNavigator commonNavigator = new CommonNavigator(this);
        commonNavigator.setAdjustMode(true);
        commonNavigator.setRightPadding(100);
        commonNavigator.setLeftPadding(100);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return mDataList == null ? 0 : mDataList.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                // The count is read once, when the title is built. The click listener below reuses
                // this captured value, so only a rebuild shows a newer count.
                final String strRecordNums = NUMS[index];
                final BadgePagerTitleView badgePagerTitleView = new BadgePagerTitleView(context);
                SimplePagerTitleView simplePagerTitleView = new ColorTransitionPagerTitleView(context);
                simplePagerTitleView.setText(mDataList.get(index));
                simplePagerTitleView.setTextSize(18);
                simplePagerTitleView.setNormalColor(Color.parseColor("#444444"));
                simplePagerTitleView.setSelectedColor(getResources().getColor(R.color.syscolor));
                simplePagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mViewPager.setCurrentItem(index);
                        gCurrentPos = index;
                        // On a click, the badge is re-added using the same rule as at build time.
                        if (!strRecordNums.equalsIgnoreCase("0") && !strRecordNums.equals("")) {
                            TextView badgeView = (TextView) LayoutInflater.from(getBaseContext()).inflate(R.layout.simple_count_badge_layout, null);
                            badgeView.setText(strRecordNums);
                            badgePagerTitleView.setBadgeView(badgeView);
                        }
                    }
                });
                badgePagerTitleView.setInnerPagerTitleView(simplePagerTitleView);

                // A badge appears only for a count other than "0" or empty. For example, "3" shows
                // a badge reading 3, while the starting "" shows none.
                if (!strRecordNums.equalsIgnoreCase("0") && !strRecordNums.equals("")) {
                    TextView badgeView = (TextView) LayoutInflater.from(context).inflate(R.layout.simple_count_badge_layout, null);
                    badgeView.setText(strRecordNums);
                    badgePagerTitleView.setBadgeView(badgeView);
                }
                // The badge is placed 6 dp inward from the title content's right edge, and 10
                // above its top with no dp conversion.
                badgePagerTitleView.setXBadgeRule(new BadgeRule(BadgeAnchor.CONTENT_RIGHT, -UIUtil.dip2px(context, 6)));
                badgePagerTitleView.setYBadgeRule(new BadgeRule(BadgeAnchor.CONTENT_TOP, -10));
                badgePagerTitleView.setAutoCancelBadge(false);
                return badgePagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                indicator.setColors(getResources().getColor(R.color.syscolor));
                return indicator;
            }
        });
        magicIndicator.setNavigator(commonNavigator);
        LinearLayout titleContainer = commonNavigator.getTitleContainer(); // must after setNavigator
        titleContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        titleContainer.setDividerPadding(UIUtil.dip2px(this, 12));
        titleContainer.setDividerDrawable(getResources().getDrawable(R.drawable.simple_splitter));
        // Binds the pager to the indicator so that its scrolling and page changes reach the
        // indicator.
        ViewPagerHelper.bind(magicIndicator, mViewPager);
        // Tells the new indicator which tab is current; any gCurrentPos other than 0 maps to tab
        // 1.
        if (gCurrentPos == 0) {
            magicIndicator.onPageSelected(0);
        } else {
            magicIndicator.onPageSelected(1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public int GetUnReadRecordNums(String strNums) {
        // Receives the count for the awaiting-review tab, and rebuilding the bar is how the new
        // badge appears. The returned 0 carries no meaning here.
        NUMS[0] = strNums;
        initMagicIndicator1();
        return 0;
    }

    @Override
    public int GetUnReadRecordedNums(String strNums) {
        // Receives the count for the reviewed tab and rebuilds the bar the same way.
        NUMS[1] = strNums;
        initMagicIndicator1();
        return 0;
    }

    public class SlidePagerAdapter extends FragmentPagerAdapter {
        public SlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 yields the reviewed list, and getCount limits positions to
            // 0 and 1.
            if (position == 0) {
                return new RegiUnreviewedFragment();
            } else {
                return new RegiReviewedFragment();
            }
        }

        @Override
        public int getCount() {
            // Must equal the number of CHANNELS titles so that tabs and pages line up.
            return 2;
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the registerReceiver call in initView.
        this.unregisterReceiver(mReceiver);
        super.onDestroy();
    }

}
