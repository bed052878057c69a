/*
 * Shows one employee's attendance-change records for a chosen month in a paged, pull-to-refresh
 * list, headed by the name, department, avatar and date passed in the launching intent. onCreate
 * reads the intent extras, then initView reads the logged-in user from shared preferences, wires
 * the views and starts the first load. getBuKaList posts the paging and date parameters to the
 * server and appends each parsed record, as a string map, to the single list that BuKaAdapter
 * renders. A popup of the current and three previous months replaces the date and reloads from
 * index 0, and tapping any row opens KaoQingTypeListActivity for the same period.
 */
package cn.nj.suberbtechoa.kaoqing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.kaoqing.adapter.KaoQingDateAdapter;
import cn.nj.suberbtechoa.main.fragment.MainFragment;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.CalendarUtil;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.widget.datepicker.views.DatePicker;
import cn.nj.suberbtechoa.widget.swipyrefreshlayout.SwipyRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuKaListActivity extends Activity implements OnClickListener, OnItemClickListener {
	private DatePicker datepicker;
	private PopupWindow popDateMenu;
	private TextView txt_name, txt_dept, txt_date;
	private RelativeLayout layout_geren;

	private ListView lv;
	private BuKaAdapter adapter;
	private List<Map<String, String>> list;
	private Dialog progressDialog;

	private ImageView ivHead;
	/**
	 * Period bounds from the intent; sent as startSearchDate and endSearchDate on every request
	 * and forwarded unchanged on row click.
	 */
	private String gBeginTime;
	private String gEndTime;
	private ImageView iv_jt;
	private SwipyRefreshLayout swipeRefreshLayout;
	/**
	 * Value of the "isMonth" extra; it is only forwarded to the next screen, never read here.
	 */
	private String timeType;

	String gCurDate;

	String gUserId;

	String userName;
	String img;
	
	String deptname;

	/**
	 * Registered for connectivity changes in initView and unregistered in onDestroy, so the two
	 * must stay paired.
	 */
	NetReceiver mReceiver = new NetReceiver();
	IntentFilter mFilter = new IntentFilter();
	

	String gUserCode;
	String gSelfId;
	

	String gCurDeptId = "";
	private int iEmployeeRoleID = 0;
	/**
	 * Allows exactly one automatic retry after a 401; cleared on any success or on the next
	 * failure.
	 */
	private boolean buKaListRetried = false;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_buka_list);
		Intent intent = getIntent();
		gUserId = intent.getStringExtra("userId");
		gCurDate = intent.getStringExtra("date");
		userName = intent.getStringExtra("userName");
		img = intent.getStringExtra("img");
		deptname=intent.getStringExtra("deptname");
		timeType = intent.getStringExtra("isMonth");
		gBeginTime = intent.getStringExtra("beginTime");
		gEndTime = intent.getStringExtra("endTime");
		
		// Must run after the extras are read, because it puts gCurDate, userName and deptname into
		// the header and sends gUserId and the period bounds with the first request.
		initView();
	}

	private void initView() {
		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(mReceiver, mFilter);

		SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
		String strUsrCode = sp.getString("my_user_code", "");
		gUserCode = strUsrCode;

		// gSelfId is the logged-in user, sent as EMP_ID; gUserId, from the intent, is the employee
		// whose records are shown, sent as empId.
		String strUsrId = sp.getString("my_user_id", "");
		gSelfId = strUsrId;
		
		String strEnterpriseId = sp.getString("my_enterprise_id", "");
		String strDeptId = sp.getString("my_employee_dept_id", "");
		gCurDeptId = strDeptId;
		
		String strEmpRoleId = sp.getString("my_employee_role_id", "");
		
		String func_lev = MainFragment.getModuleFunLev(BuKaListActivity.this, "01", "0103");
		if (!func_lev.equalsIgnoreCase("")) {
			Integer.parseInt(func_lev);
		}
		
		// 顶部返回按钮
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);	
		img_back.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		layout_geren = (RelativeLayout) findViewById(R.id.layout_geren);
		ivHead = (ImageView) findViewById(R.id.img_head);
		txt_name = (TextView) findViewById(R.id.txt_name);
		txt_dept = (TextView) findViewById(R.id.txt_dept);
		txt_date = (TextView) findViewById(R.id.txt_date);
		// txt_date holds the selected month, and every load reads its text back as searchDate, so
		// it is the screen's date state.
		txt_date.setText(gCurDate);
		txt_name.setText(userName);
		txt_dept.setText(deptname);
		
		// Avatar path is appended to the server root; if loading fails the default employee icon
		// is shown.
		Glide.with(BuKaListActivity.this).load(ContentLink.URL_PATH + img).error(R.drawable.icon_employee).diskCacheStrategy(DiskCacheStrategy.ALL).into(ivHead);
		
		// 注册监听下拉刷新
		swipeRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipe_container);
		swipeRefreshLayout.setFirstIndex(0);
		swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(int index) {
				// Clears rows, then reloads from index 0; getBuKaList clears again for index "0",
				// so the first clear is redundant but harmless.
				if (list != null ) {
					list.clear();
				}
				getBuKaList("0", txt_date.getText().toString());
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// The spinner is stopped at once, not when the asynchronous response arrives; the
				// progress dialog covers the wait.
				swipeRefreshLayout.setRefreshing(false);
			}

			@Override
			public void onLoad(int index) {// 加载十条新数据
				// The load-more index is supplied by the refresh layout and passed straight
				// through as the request's start value.
				String strIndex = "" + index;
				getBuKaList(strIndex, txt_date.getText().toString());
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				swipeRefreshLayout.setRefreshing(false);
			}

		});
		
		iv_jt = (ImageView) findViewById(R.id.iv_jt);
		iv_jt.setBackgroundResource(R.drawable.icon_arrow_down);//默认箭头向下

		
		
		txt_date.setOnClickListener(this);
		iv_jt.setOnClickListener(this);

		lv = (ListView) findViewById(R.id.lv);
		lv.setOnItemClickListener(this);
		// This one list instance is shared with the adapter; getBuKaList mutates it in place, so
		// the adapter only needs notifyDataSetChanged, never a new list.
		list = new ArrayList<Map<String, String>>();
		adapter = new BuKaAdapter(BuKaListActivity.this, list);
		lv.setAdapter(adapter);
		
		progressDialog = new Dialog(BuKaListActivity.this, R.style.progress_dialog);
	    progressDialog.setContentView(R.layout.dialog_progress);
	    // Cancelable, so the user can close the dialog before the response arrives.
	    progressDialog.setCancelable(true);
	    progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	    TextView msg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
	    msg.setText("努力加载中");
	    
	    
	    
	    // The popup must exist before onClick can call showAsDropDown on it.
	    initFilterDatePopMenu();
		getBuKaList("0", txt_date.getText().toString());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_jt:
		case R.id.txt_date:
			// Arrow flips up and the date takes the system colour while the popup is open;
			// onDismiss restores both.
			iv_jt.setBackgroundResource(R.drawable.icon_arrow_up);
			txt_date.setTextColor(getResources().getColor(R.color.syscolor));
			popDateMenu.showAsDropDown(layout_geren, 0, 2);
			break;

		default:
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Opens the list of people with make-up punches ("6", 补卡) in the same period.
		Intent intent = new Intent(BuKaListActivity.this, KaoQingTypeListActivity.class);
		intent.putExtra("type", "6");
		intent.putExtra("searchDate", txt_date.getText().toString());
		intent.putExtra("beginTime", gBeginTime);
		intent.putExtra("endTime", gEndTime);
		intent.putExtra("isMonth", timeType);
		startActivity(intent);
	}

	
	private void initFilterDatePopMenu(){
		View contentView = View.inflate(this, R.layout.popwin_supplier_list, null);
		ListView popDateListView = (ListView) contentView
				.findViewById(R.id.popwin_supplier_list_lv);

		// This local list shadows the field of the same name and holds only month labels: offsets
		// 0, -1, -2 and -3 give the current month and the three before it.
		final List<String> list = new ArrayList<String>();
		list.add(CalendarUtil.getMonth(0));
		list.add(CalendarUtil.getMonth(-1));
		list.add(CalendarUtil.getMonth(-2));
		list.add(CalendarUtil.getMonth(-3));

		KaoQingDateAdapter adapter = new KaoQingDateAdapter(this, list);
		popDateListView.setAdapter(adapter);

		// A background drawable together with outside-touchable and focusable lets a touch outside
		// or the back key close the popup, which runs onDismiss.
		popDateMenu = new PopupWindow(contentView, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		popDateMenu.setOutsideTouchable(true);
		popDateMenu.setBackgroundDrawable(new BitmapDrawable());
		popDateMenu.setFocusable(true);
		popDateMenu.setAnimationStyle(R.style.popwin_anim_style);

		popDateMenu.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				iv_jt.setBackgroundResource(R.drawable.icon_arrow_down);
				txt_date.setTextColor(Color.parseColor("#444444"));
			}
		});

		popDateListView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				popDateMenu.dismiss();
				// The date text is set before the reload because the reload's date argument is
				// read from txt_date.
				txt_date.setText(list.get(position));
				getBuKaList("0", txt_date.getText().toString());
			}
		});
	
	
	}

	@Override
	protected void onDestroy() {
		// Unregistered before the superclass tears down the activity, matching the registration in
		// initView.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	
	/**
	 * parmIndex "0" means a fresh load: rows are cleared and the layout's index reset; any other
	 * index appends the next page of up to 10 rows. Example: opening the screen sends start=0,
	 * limit=10 and shows at most 10 rows; a later onLoad sends the layout's index and adds its
	 * rows below them.
	 */
	private void getBuKaList(String parmIndex, final String parmDate) {
		if ("0".equals(parmIndex)) {
			if (list != null) {
				list.clear();
				adapter.notifyDataSetChanged();
			}
			// Resetting the layout's counter keeps later load-more requests from continuing the
			// previous month's paging.
			swipeRefreshLayout.index = 0;
		}
		AsyncHttpUtils client = new AsyncHttpUtils(BuKaListActivity.this);
		String url = ContentLink.URL_PATH + "/phone/attdcrecord/attdcChangeDefinedPage.action";
		RequestParams params = new RequestParams();
		params.put("start", parmIndex);
		params.put("limit", "10");
		params.put("EMP_ID", gSelfId);
		params.put("empId", gUserId);
		params.put("searchDate", parmDate);//查找的时间
		params.put("startSearchDate", gBeginTime);
		params.put("endSearchDate", gEndTime);
		progressDialog.show();
		// Captured so a retry after 401 repeats the request with the same start value.
		final String finalIndex = parmIndex;
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				progressDialog.dismiss();
				// On 401 a token exchange is requested, then the same request is sent again once
				// with the same index and date.
				if (statusCode == 401 && !buKaListRetried) { // 返回401自动刷新token
					buKaListRetried = true;
					AsyncHttpUtils.ExchangeToken(BuKaListActivity.this);
					getBuKaList(finalIndex, parmDate);
				} else {
					buKaListRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Cleared on success so a later 401 can trigger a fresh retry.
				buKaListRetried = false;
				if (statusCode == 200) {
					progressDialog.dismiss();
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						// getString throws JSONException when "result" or "message" is absent; the
						// catch below swallows it and no rows are added.
						String return_status = jsonObject.getString("result");
						String message = jsonObject.getString("message");

						// Rows are added only when the result code equals this value; any other
						// code leaves the list as it is.
						if (return_status.equalsIgnoreCase("10000001")) {
							JSONArray jsonArray = jsonObject.optJSONArray("root");
							// A missing or non-array "root" is treated as an empty page.
							int iArrSize = jsonArray == null ? 0 : jsonArray.length();

							for (int i = 0; i < iArrSize; i++) {
								JSONObject jsonItemObj = jsonArray.optJSONObject(i);
								// optString returns an empty string for an absent key and the text
								// "null" for a JSON null, which is why getView also tests for
								// "null".
								String empId = jsonItemObj.optString("empId");
								String deptName = jsonItemObj.optString("deptName");
								String empName = jsonItemObj.optString("empName");
								String operatorId = jsonItemObj.optString("operatorId");
								String createTime = jsonItemObj.optString("createTime");
								String operatorName = jsonItemObj.optString("operatorName");
								String beforeTime = jsonItemObj.optString("beforeTime");
								String affterTime = jsonItemObj.optString("affterTime");
								String dateTime = jsonItemObj.optString("dateTime");
								String pkId = jsonItemObj.optString("pkId");
								String type = jsonItemObj.optString("type");
								String operatorType = jsonItemObj.optString("operatorType");

								Map<String, String> map = new HashMap<String, String>();
								map.put("empId", empId);
								map.put("deptName", deptName);
								map.put("empName", empName);
								map.put("operatorId", operatorId);
								map.put("createTime", createTime);
								map.put("operatorName", operatorName);
								map.put("beforeTime", beforeTime);
								map.put("affterTime", affterTime);
								map.put("dateTime", dateTime);
								map.put("pkId", pkId);
								map.put("type", type);
								map.put("operatorType", operatorType);
								// Appended rather than replaced, so successive pages accumulate in
								// the list.
								list.add(map);
							}
							adapter.notifyDataSetChanged();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
}
	
	/**
	 * Resource id 0 is passed to the superclass because getView inflates its own row layout and
	 * never uses the default one.
	 */
	class BuKaAdapter extends ArrayAdapter<Map<String, String>> {
		private Context context;

		public BuKaAdapter(Context context, List<Map<String, String>> list) {
			super(context, 0, list);
			this.context = context;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(R.layout.activity_buka_list_item, null);
			TextView tv_date = (TextView) view.findViewById(R.id.tv_date);
			TextView txt_type = (TextView) view.findViewById(R.id.txt_type);
			TextView txt_time0 = (TextView) view.findViewById(R.id.txt_time0);
			TextView txt_timen = (TextView) view.findViewById(R.id.txt_timen);
			TextView txt_caozuo = (TextView) view.findViewById(R.id.txt_caozuo);
			TextView txt_caozuotime = (TextView) view.findViewById(R.id.txt_caozuotime);
			RelativeLayout layout_isguanliyuan = (RelativeLayout) view.findViewById(R.id.layout_isguanliyuan);

			// Only createTime, operatorName, beforeTime, affterTime, dateTime, type and
			// operatorType are shown; the other keys stored in the map are not read here.
			Map<String, String> map = getItem(position);
			String createTime = map.get("createTime");
			String operatorName = map.get("operatorName");
			String beforeTime = map.get("beforeTime");
			String affterTime = map.get("affterTime");
			String dateTime = map.get("dateTime");
			String type = map.get("type");
			String operatorType = map.get("operatorType");

			// Type codes 0 to 3 map to on-duty, off-duty, overtime on-duty and overtime off-duty
			// labels; any other value leaves the label blank.
			String strType = "";
			if ("0".equals(type)) {
				strType = "上班";
			} else if ("1".equals(type)) {
				strType = "下班";
			} else if ("2".equals(type)) {
				strType = "加班上班";
			} else if ("3".equals(type)) {
				strType = "加班下班";
			}
			
			// Only operatorType "1" shows the layout_isguanliyuan block; every other value,
			// including empty, hides it with GONE so it takes no space.
			if ("1".equals(operatorType)) {
				layout_isguanliyuan.setVisibility(View.VISIBLE);
			} else {
				layout_isguanliyuan.setVisibility(View.GONE);
			}

			txt_type.setText(strType);
			// Each shown field turns both a missing value and the literal text "null" into an
			// empty string before display.
			if (dateTime == null || "null".equals(dateTime)) {
				dateTime = "";
			}
			tv_date.setText(dateTime);
			if (beforeTime == null || "null".equals(beforeTime)) {
				beforeTime = "";
			}
			txt_time0.setText(beforeTime);
			if (affterTime == null || "null".equals(affterTime)) {
				affterTime = "";
			}
			txt_timen.setText(affterTime);
			if (operatorName == null || "null".equals(operatorName)) {
				operatorName = "";
			}
			txt_caozuo.setText(operatorName);
			if (createTime == null || "null".equals(createTime)) {
				createTime = "";
			}
			txt_caozuotime.setText(createTime);

			return view;
		}
	}

}
