/*
 * Builds a two-page approval screen: a ViewPager whose adapter makes the pending list fragment for
 * page 0 and the approved list fragment for page 1, plus a MagicIndicator tab strip bound to that
 * pager. onCreate sets the layout and optional title, then initView registers a connectivity
 * receiver, sets up the pager and only then builds the indicator, because binding needs the pager
 * to exist. Badge counts live in the static NUMS array. GetUnReadRecordNums and
 * GetUnReadRecordedNums write into it and call notifyDataSetChanged so the tab titles are rebuilt
 * with the new badges. onDestroy unregisters the receiver that initView registered.
 */
package cn.nj.suberbtechoa.approval;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.approval.fragment.Approvaled_F;
import cn.nj.suberbtechoa.approval.fragment.WaitApproval_F;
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

public class ApprovalActivity extends FragmentActivity implements OnClickListener,OnChangeMainActivityDatas{
	
	private ViewPager mViewPager;
	private List<String> mDataList;
	MagicIndicator magicIndicator;
	/**
	 * Tab captions in pager order; mDataList wraps this array, so its length decides how many tabs
	 * the indicator shows.
	 */
	private static final String[] CHANNELS = new String[] { "待审批", "已审批" };
	/**
	 * Badge text per tab, index 0 for pending and 1 for approved; "" or "0" means no badge. Being
	 * static, the values outlive one activity instance and are shared by all of them.
	 */
	private static final String[] NUMS = new String[] { "", "" };
	private CommonNavigatorAdapter commonNavigatorAdapter;
	
	 NetReceiver mReceiver = new NetReceiver();
	 IntentFilter mFilter =new IntentFilter();
	/**
	 * Updated by page selection and by tab clicks, but read only once, at the end of
	 * initMagicIndicator1, where it still holds 0 on the first build.
	 */
	private int gCurrentPos = 0; // 保存上次滑动的位置
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_approval);
		
		String title = getIntent().getStringExtra("title");
		// The layout's own title text is kept unless the extra passes the emptiness check below.
		title = TextUtils.getNotEmptyString(title);
		if (!TextUtils.isEmptyString(title)) {
			TextView txtTitle = (TextView)findViewById(R.id.txt_tips);
			txtTitle.setText(title);
		}
		
		mDataList = Arrays.asList(CHANNELS);
		initView();
	}
	
	private void initView() {
		// The receiver registered here must be matched by the unregisterReceiver call in
		// onDestroy.
		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver (mReceiver, mFilter);
		
		ImageView img_back = (ImageView)findViewById(R.id.imgBack);
		img_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The pager and its adapter are set up before initMagicIndicator1, which binds the
		// indicator to mViewPager.
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		mPagerAdapter = new SlidePagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.addOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				gCurrentPos = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});	
		initMagicIndicator1();
	}
	
	private void initMagicIndicator1() {
		magicIndicator = (MagicIndicator) findViewById(R.id.magic_indicator1);
		magicIndicator.setBackgroundColor(Color.WHITE);
		
		CommonNavigator commonNavigator = new CommonNavigator(this);
		commonNavigator.setAdjustMode(true);
		commonNavigator.setRightPadding(100);
		commonNavigator.setLeftPadding(100);
		commonNavigatorAdapter = new CommonNavigatorAdapter() {
			@Override
			public int getCount() {
				// Guards against building titles before mDataList is assigned in onCreate.
				return mDataList == null ? 0 : mDataList.size();
			}
	
			@Override
			public IPagerTitleView getTitleView(Context context, final int index) {
				// The badge text is read once per rebuild and captured by the click listener, so a
				// new count shows only after notifyDataSetChanged builds fresh title views. For
				// example, NUMS[0] = "3" gives a badge "3" on the pending tab, while "0" or ""
				// gives none.
				final String strRecordNums = NUMS[index];
				final BadgePagerTitleView badgePagerTitleView = new BadgePagerTitleView(context);
				SimplePagerTitleView simplePagerTitleView = new ColorTransitionPagerTitleView(context);
				simplePagerTitleView.setText(mDataList.get(index));
				simplePagerTitleView.setTextSize(18);
				simplePagerTitleView.setNormalColor(Color.parseColor("#444444"));
				simplePagerTitleView.setSelectedColor(getResources().getColor(R.color.syscolor));
				simplePagerTitleView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mViewPager.setCurrentItem(index);
						gCurrentPos = index;
						// A click selects the page and records it, then attaches a badge again
						// from the captured value if it is not "0" or "".
						if (strRecordNums.equalsIgnoreCase("0") || strRecordNums.equals("")) {
							return;
						}else{
							LayoutInflater inflater = LayoutInflater.from(getBaseContext());
							TextView badgeTextView = (TextView) inflater.inflate(R.layout.simple_count_badge_layout, null);
							badgeTextView.setText(strRecordNums);
							badgePagerTitleView.setBadgeView(badgeTextView);
						}
					}
				});
				badgePagerTitleView.setInnerPagerTitleView(simplePagerTitleView);
				
					// The empty branch is the no-badge case; any other text is inflated into the
					// badge layout.
					if (strRecordNums.equalsIgnoreCase("0") || strRecordNums.equals("")) {
					}else{
						LayoutInflater inflater = LayoutInflater.from(context);
						TextView badgeTextView = (TextView) inflater.inflate(R.layout.simple_count_badge_layout, null);
						badgeTextView.setText(strRecordNums);
						badgePagerTitleView.setBadgeView(badgeTextView);
					}
					// The x offset is converted from 6 dp to pixels for the current screen, while
					// the y offset of -10 is passed unscaled.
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
		};
		commonNavigator.setAdapter(commonNavigatorAdapter);
		magicIndicator.setNavigator(commonNavigator);
		commonNavigator.getTitleContainer(); 
		ViewPagerHelper.bind(magicIndicator, mViewPager);
		// Any position other than 0 selects the second tab. Because gCurrentPos is still 0 when
		// this runs from onCreate, the first tab is selected.
		if (gCurrentPos == 0) {
			magicIndicator.onPageSelected(0);
		}else{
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
		NUMS[0] = strNums;
		// 设置Badge内容后，更新commonNavigator
		commonNavigatorAdapter.notifyDataSetChanged();
		return 0;
	}

	@Override
	public int GetUnReadRecordedNums(String strNums) {
		NUMS[1] = strNums;
		// 设置Badge内容后，更新commonNavigator
		commonNavigatorAdapter.notifyDataSetChanged();
		return 0;
	}

	SlidePagerAdapter mPagerAdapter;
	public class SlidePagerAdapter extends FragmentPagerAdapter {

		public SlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			if (position == 0) {
				return new WaitApproval_F();
			}else{
				return new Approvaled_F();
			}
		}

		@Override
		public int getCount() {
			return 2;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters the receiver before the activity is torn down, pairing with registerReceiver
		// in initView.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
}
