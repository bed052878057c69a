/*
 * Shows rest-day adjustment settings on two tabs, working days and rest days, each held by its own
 * fragment in a two-page ViewPager. Both tapping a tab header and swiping go through
 * selectPosition, which stores the current tab in selPosition and restyles the headers. The OK
 * button asks the current tab's fragment for its selected ids and posts them, with the stored user
 * id, to the server's delete action. On a success result the fragment of the tab the ids came from
 * reloads its list. A connectivity receiver is registered in initView and unregistered in
 * onDestroy, so the two calls must stay paired.
 */
package cn.nj.suberbtechoa.qiye;

import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.qiye.fragment.GongzuoFragment;
import cn.nj.suberbtechoa.qiye.fragment.XiuxiFragment;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.NetReceiver;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 调休页面
 */
public class TiaoxiuActivity extends FragmentActivity implements
		View.OnClickListener{
	/** 选中位置  0 为 工作日   1 为休息日*/
    private int selPosition;
    
	private LinearLayout layout_gongzuo;
	private LinearLayout layout_xiuxi;
	private LinearLayout layout_left;
	private LinearLayout layout_right;
	
	private TextView tv_gongzuo;
	private TextView tv_xiuxi;
    private RelativeLayout rll_ok;
    
    private ViewPager mViewPager;
    SlidePagerAdapter mPagerAdapter;
    
    /**
     * Set by the adapter when the pager creates or restores a page. With only two pages, the
     * pager's default offscreen limit of one keeps both pages attached, so both fields are set
     * once layout has run.
     */
    private XiuxiFragment xiuxiFragment;//休息日
    private GongzuoFragment gongzuoFragment;//工作日
    
    /** 网络状态监听广播 */
	NetReceiver mReceiver = new NetReceiver();
	/** 网络状态监听器 */
	IntentFilter mFilter = new IntentFilter();
  //保存的用户ID
  	private String strUserId ;
	/**
	 * Allows a single retry after a 401. It is set before the retry and cleared on any success or
	 * on a failure that is not retried, so a later OK tap can retry again.
	 */
	private boolean deleteRetried = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which is why it comes first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_tiaoxiu);
		// 获取用户ID
		SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE); 
		sp.getString("my_user_code","");
		// Falls back to an empty string when no id is stored, and is sent as EMP_ID on every
		// delete.
		strUserId = sp.getString("my_user_id", ""); 
		
		initView();
	}

	private void initView(){
		// 监听网络变化
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		this.registerReceiver(mReceiver, mFilter);
		
        ImageView img_back = (ImageView)findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        
        rll_ok = (RelativeLayout)findViewById(R.id.rll_ok);
        rll_ok.setOnClickListener(this);
        
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
		// The support fragment manager is the one that restores the pages after recreation; the
		// override of instantiateItem handles that case.
		mPagerAdapter = new SlidePagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mPagerAdapter);
		// Swipes reach selectPosition only through onPageSelected. Header taps also call it
		// directly.
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            	selectPosition(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
                
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                
            }
        });

        layout_gongzuo = (LinearLayout)findViewById(R.id.layout_gongzuo);
        layout_xiuxi = (LinearLayout)findViewById(R.id.layout_xiuxi);
        layout_left = (LinearLayout) findViewById(R.id.layout_left);
        layout_right = (LinearLayout) findViewById(R.id.layout_right);
        tv_gongzuo = (TextView) findViewById(R.id.tv_gongzuo);
        tv_xiuxi = (TextView) findViewById(R.id.tv_xiuxi);
        
        layout_gongzuo.setOnClickListener(this);
        layout_xiuxi.setOnClickListener(this);
        tv_gongzuo.setTextColor(getResources().getColor(R.color.sc));
         
        // Matches the pager's initial page 0, so the headers are styled before any swipe.
        selectPosition(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_gongzuo:
            // selectPosition sets the same state however often it runs, so calling it here and
            // again from onPageSelected leaves one consistent result.
            mViewPager.setCurrentItem(0);
            selectPosition(0);
			break;
		case R.id.layout_xiuxi:
            mViewPager.setCurrentItem(1);
            selectPosition(1);
			break;
        case R.id.rll_ok:
        	String value = "";
			// 0 means the working-day fragment and any other value the rest-day fragment. The same
			// selPosition is passed to deleteItem so the callback refreshes the matching tab.
			if(selPosition==0){
				value = gongzuoFragment.deleteSelectItem();
			}else{
				value = xiuxiFragment.deleteSelectItem();
			}
			deleteItem(value, selPosition);
		    break;
		default:
			break;
		}
	}
    /**
     * Position 0 gives the working-day header the R.color.sc colour and shows layout_left. Any
     * other value does the same for the rest-day header and layout_right. INVISIBLE keeps the
     * hidden indicator's space, so the header row does not shift.
     */
    private void selectPosition(int position){
        selPosition = position;
        if(position==0){
            tv_gongzuo.setTextColor(getResources().getColor(R.color.sc));
            tv_xiuxi.setTextColor(getResources().getColor(R.color.table_text_secondary_color));
            tv_gongzuo.setText("工作日");
            tv_xiuxi.setText("休息日");
            layout_left.setVisibility(View.VISIBLE);
            layout_right.setVisibility(View.INVISIBLE);
        }else{
            tv_gongzuo.setTextColor(getResources().getColor(R.color.table_text_secondary_color));
            tv_xiuxi.setTextColor(getResources().getColor(R.color.sc));
            tv_gongzuo.setText("工作日");
            tv_xiuxi.setText("休息日");
            layout_right.setVisibility(View.VISIBLE);
            layout_left.setVisibility(View.INVISIBLE);
        }
        
    }
	@Override
	protected void onDestroy() {
		// 注销广播
		this.unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	
	public class SlidePagerAdapter extends FragmentPagerAdapter {
		public SlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
		    Fragment fragment;
		    if(position==0){
		        if(gongzuoFragment==null){
		            gongzuoFragment = new GongzuoFragment();
	            }
		        fragment = gongzuoFragment;
		    }else{
		        if(xiuxiFragment==null){
		            xiuxiFragment = new XiuxiFragment();
                }
		        fragment = xiuxiFragment;
		    }
			return fragment;
		}

		// After the activity is recreated the fragment manager restores the pages without calling
		// getItem, so the fields are taken from whatever instance is attached here.
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			if(position==0){
				gongzuoFragment = (GongzuoFragment) fragment;
			}else{
				xiuxiFragment = (XiuxiFragment) fragment;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Fixed at two pages, which matches selPosition only ever being 0 or 1.
			return 2;
		}
	}
	private void deleteItem(final String rarmPkIds, final int position){
    	// A new client is built on every call, including the retry made from onFailure.
    	AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/delEntAttdcSet.action";		
		RequestParams params = new RequestParams();
		params.put("EMP_ID", strUserId);
		// The string from the fragment's deleteSelectItem is sent unchanged.
		params.put("pkIds",rarmPkIds);
		client.post(url, params, new AsyncHttpResponseHandler() {
            
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				if(statusCode==401 && !deleteRetried){
					deleteRetried = true;
					// After a 401 the token is exchanged and the same ids are posted again once through
					// a new request.
					AsyncHttpUtils.ExchangeToken(TiaoxiuActivity.this);
					deleteItem(rarmPkIds, position);
				}else{
					// Reset so that the next delete request starts with its one retry available
					// again.
					deleteRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				deleteRetried = false;
				// Only a 200 body is parsed, decoded with the platform default charset. Any result
				// string other than 10000001, or a body without a result field (JSONException),
				// leaves the lists as they are.
				if (statusCode == 200) {					
					String retData = new String(responseBody);
					JSONObject obj;
					try {
						obj = new JSONObject(retData);
						String strCode = obj.getString("result");
						if (strCode.equalsIgnoreCase("10000001")) {
							// position is the tab the ids came from when OK was tapped, so that
							// tab's list is reloaded even if the user switched tabs meanwhile.
							if(position==0){
								gongzuoFragment.InitData(false);
							}else{
								xiuxiFragment.InitData(false);
							}
						} 
					} catch (JSONException e) {
						e.printStackTrace();
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
    }
}
