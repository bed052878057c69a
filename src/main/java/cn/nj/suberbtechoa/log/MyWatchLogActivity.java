/*
 * Hosts the log-viewing screen, where one container first shows a default list. A popup filter
 * swaps in a date, department or name filter fragment, and GoToSearchResult pushes a result
 * fragment on top of it. The user code, role value and department id are read once in initView and
 * put into every fragment's arguments. gLogType_dept carries the log type of the last search to
 * the department filter. The back arrow pops the result fragment when one is stacked and otherwise
 * finishes the activity.
 */
package cn.nj.suberbtechoa.log;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.log.fragment.LogDateFragment;
import cn.nj.suberbtechoa.log.fragment.LogDefaultFragment;
import cn.nj.suberbtechoa.log.fragment.LogDeptFragment;
import cn.nj.suberbtechoa.log.fragment.LogNameFragment;
import cn.nj.suberbtechoa.log.fragment.LogResultFragment;
import cn.nj.suberbtechoa.main.fragment.MainFragment;
import cn.nj.suberbtechoa.utils.NetReceiver;

public class MyWatchLogActivity extends FragmentActivity implements View.OnClickListener {
	// 网络状态监听及过滤器
	NetReceiver mReceiver = new NetReceiver();
	/**
	 * Registered for connectivity changes in initView and unregistered in onDestroy; the two calls
	 * must stay paired.
	 */
	IntentFilter mFilter = new IntentFilter();
	
	/**
	 * Static, so it outlives this activity; onDestroy resets it to "1" so a later instance does
	 * not start from the value left by this one.
	 */
	public static String watchLogType = "1";
	
	RelativeLayout rllFilter;
	private WatchPopupMenu popupMenu;
	
	/**
	 * Initialised with the field, this is the same support manager the back arrow queries, so both
	 * work on one back stack.
	 */
	FragmentManager fragmentManager = getSupportFragmentManager();
	LogDefaultFragment defaultLogF;
	LogDateFragment dateLogF;
	LogDeptFragment deptLogF;
	LogNameFragment nameLogF;
	
	// 定义全局当前登陆者变量
	String gUsrCode = "";
	
	// 定义日报、周报全局属性
	String gLogType_dept = "1";
	
	// 定义员工角色属性值
	String gEmployeeRoleID = "";
	/**
	 * Read once in initView; together with gUsrCode and gEmployeeRoleID it goes into the arguments
	 * of every fragment created here.
	 */
	String gDeptID = "";
	
	LogResultFragment resultLogF;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_watch_log);
		
		initView();
	}

	private void initView() {

		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");  
		registerReceiver(mReceiver, mFilter ); 
		
		SharedPreferences sp = this.getSharedPreferences("myuser", Context.MODE_PRIVATE);
		
		// 获取当前登陆者信息
		String strUsrCode = sp.getString("my_user_code", "");
		gUsrCode = strUsrCode;
		// The level returned for codes "02" and "0201" is stored as the role id that every
		// fragment receives.
		String func_lev = MainFragment.getModuleFunLev(MyWatchLogActivity.this, "02", "0201");
		gEmployeeRoleID = func_lev;
		
		String strDeptID = sp.getString("my_employee_dept_id", "");
		gDeptID = strDeptID;
		
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only result fragments go onto the back stack, so a count above zero means a
				// result is shown. For example, date filter then result gives a count of 1: the
				// first tap pops back to the filter and the next one finishes.
				if (getSupportFragmentManager().getBackStackEntryCount() <= 0) {
					
					MyWatchLogActivity.this.finish();
				} else {
					getSupportFragmentManager().popBackStack();
				}
			}
		});
		
		rllFilter = (RelativeLayout) findViewById(R.id.rl_filter);
		rllFilter.setOnClickListener(this);
		
		String[] menuItems = {"按日期", "按部门", "按名字"};
		popupMenu = new WatchPopupMenu(this, menuItems);
		
		// 默认跳转到LogDefaultFragment
		defaultLogF = new LogDefaultFragment();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		
		// 传参到Fragment
		Bundle bundle  = new  Bundle(); 
        bundle.putString("user_code", strUsrCode); 
        bundle.putString("emp_role_id", gEmployeeRoleID);
        bundle.putString("login_dept_id", gDeptID);
        defaultLogF.setArguments(bundle);
		
		// Added without a back-stack entry, so the default list is the bottom screen and back from
		// it finishes the activity.
		transaction.add(R.id.fragments_content, defaultLogF);
		transaction.commit();
	}
	
	/**
	 * Forwards the search criteria unchanged to a new result fragment, and also keeps parmLogType
	 * so a later department filter receives it.
	 */
	public void GoToSearchResult(String parmDate, String parmDeptID, 
			String parmKeyName, String parmLogType) {
		
		// 记录日报、周报全局属性
		gLogType_dept = parmLogType;
		
		resultLogF = new LogResultFragment();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		
		// 传参到Fragment
		Bundle bundle  = new  Bundle(); 
        bundle.putString("user_code", gUsrCode);
        bundle.putString("search_date", parmDate); 
        bundle.putString("search_deptid", parmDeptID);
        bundle.putString("search_keyname", parmKeyName);
        bundle.putString("search_log_type", parmLogType);
        bundle.putString("emp_role_id", gEmployeeRoleID);
        bundle.putString("login_dept_id", gDeptID);
        resultLogF.setArguments(bundle);
		
        // Recording this replace lets the back arrow, or the pop in the filter menu, remove the
        // result again and bring back the filter it covered.
        transaction.addToBackStack(null);
		transaction.replace(R.id.fragments_content, resultLogF);
		transaction.commit();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
	    case R.id.rl_filter:
	    	popupMenu.showLocation(R.id.rl_filter);
			// The listener is set again on every tap, replacing the previous one.
			popupMenu.setOnItemClickListener(new WatchPopupMenu.OnItemClickListener()
            {
                @Override
                public void onClick(WatchPopupMenu.MENUITEM item, String str)
                {
                	// Clears every back-stack entry first, so a shown result is removed and the
                	// chosen filter replaces the fragment underneath; filter switches are not
                	// stacked, so back from a filter finishes the activity.
                	fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                	// Items are matched by their label text, so these strings must equal the
                	// entries passed in menuItems.
                	if (str.equalsIgnoreCase("按日期")) {
                		dateLogF = new LogDateFragment();
                		FragmentTransaction transaction = fragmentManager.beginTransaction();
                		
                		// 传参到Fragment
            			Bundle bundle  = new  Bundle(); 
                        bundle.putString("user_code", gUsrCode); 
                        bundle.putString("emp_role_id", gEmployeeRoleID);
                        bundle.putString("login_dept_id", gDeptID);
                        dateLogF.setArguments(bundle);
                        
                		transaction.replace(R.id.fragments_content, dateLogF);
                		transaction.commit();
                	} else if (str.equalsIgnoreCase("按部门")) {
                		deptLogF = new LogDeptFragment();
                		FragmentTransaction transaction = fragmentManager.beginTransaction();
                		
                		// 传参到Fragment
            			Bundle bundle  = new  Bundle(); 
                        bundle.putString("user_code", gUsrCode); 
                        bundle.putString("user_log_type", gLogType_dept);
                        bundle.putString("emp_role_id", gEmployeeRoleID);
                        bundle.putString("login_dept_id", gDeptID);
                        deptLogF.setArguments(bundle);
                        
                		transaction.replace(R.id.fragments_content, deptLogF);
                		transaction.commit();
                	} else if (str.equalsIgnoreCase("按名字")) {
                		nameLogF = new LogNameFragment();
                		FragmentTransaction transaction = fragmentManager.beginTransaction();
                		
                		// 传参到Fragment
            			Bundle bundle  = new  Bundle(); 
                        bundle.putString("user_code", gUsrCode); 
                        bundle.putString("emp_role_id", gEmployeeRoleID);
                        bundle.putString("login_dept_id", gDeptID);
                        nameLogF.setArguments(bundle);
                        
                		transaction.replace(R.id.fragments_content, nameLogF);
                		transaction.commit();
                	}
                }
            });

			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);  
		
		super.onDestroy();
		watchLogType = "1";
	}
}
