/*
 * Shows the signed-in user's own daily, weekly or monthly reports in a pull-to-refresh list, with
 * any saved draft shown as the first row. A full reload clears allLogData and calls GetDownJRData,
 * which fetches the draft and then calls InitData to append the first page of server reports.
 * Pull-up calls InitData alone for the next page. allLogData is the shared list behind the
 * adapter: it is changed in place and then notifyDataSetChanged is called. Tapping a report opens
 * a detail screen that can broadcast comment-count changes back; broadcastReceiver2 applies them
 * to the row at selectIndex. The three receivers registered in initView are unregistered in
 * onDestroy.
 */
package cn.nj.suberbtechoa.log;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.log.adapter.LogListAdapter;
import cn.nj.suberbtechoa.main.fragment.MainFragment;
import cn.nj.suberbtechoa.my.PersonalDataActivity;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.widget.swipyrefreshlayout.SwipyRefreshLayout;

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

/**
 * Implements OnClickListener for the watch-log row and the new-report row; the back arrow, radio
 * group, list and refresh layout use their own listeners.
 */
public class LogActivity extends Activity implements View.OnClickListener {
	SwipyRefreshLayout swipeRefreshLayout;
	RadioGroup rgLogType;
	RadioButton rbDaily;
	RadioButton rbWeekly;
	RadioButton rbMonthly;
	RelativeLayout rllCnt;
	// 监控网络变化
	NetReceiver mReceiver = new NetReceiver();
	/**
	 * initView gives this filter CONNECTIVITY_ACTION before registering mReceiver with it.
	 */
	IntentFilter mFilter = new IntentFilter();
	/**
	 * Created only once the lists exist in initView, so the callbacks that can run earlier check
	 * it for null.
	 */
	LogListAdapter adapter = null;
	ListView lv;
	private List<Map<String, String>> cgLogData = null; // 草稿数据
	private List<Map<String, String>> newLogData = null; // 更新条数数据
	private List<Map<String, String>> allLogData = null; // 所有数据（草稿和后台数据）

	String gUsrCode = "";
	String gLogType = "1";// 1:日报; 2:周报; 3:月报
	private int iEmployeeRoleID = 0;
	RelativeLayout rllWatchLog;
	RelativeLayout rllNew;
	private PopupMenu popupMenu;

	/**
	 * With gCurrentTop, holds the first visible row and its pixel offset, saved when an item tap
	 * or ToPersonalPage leaves the screen; pull-down refresh resets both to 0.
	 */
	int gCurrentPosition = 0;
	int gCurrentTop = 0;
	/**
	 * Position in allLogData of the last non-draft row opened; broadcastReceiver2 updates the
	 * counts of that row.
	 */
	int selectIndex = 0;
	/**
	 * Sent as "start" on pull-up. Reloads reset it to 0 and onLoad increments it before sending,
	 * so the first pull-up sends "1", the next "2".
	 */
	private int startIndex = 0;
	/**
	 * True only while the current reload found a draft; InitData reads it to decide what an empty
	 * page shows.
	 */
	private boolean isDraft=false;
	/**
	 * Separate 401 retry flags for the draft request and the list request, so each can be resent
	 * once independently.
	 */
	private boolean downJRRetried = false;
	private boolean initRetried = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds the content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_log);

		String title = TextUtils.getNotEmptyString(getIntent().getStringExtra(
				"title"));
		// The header keeps its layout text unless the caller passed a non-empty "title" extra.
		if (!TextUtils.isEmptyString(title)) {
			TextView txtTitle = (TextView) findViewById(R.id.txt_tips);
			txtTitle.setText(title);
		}
		initView();
	}

	private void initView() {
		// Each receiver is registered here and unregistered in onDestroy, so initView must run
		// exactly once per instance.
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver, mFilter);
		IntentFilter filter = new IntentFilter(action);
		registerReceiver(broadcastReceiver, filter);
		IntentFilter filter2 = new IntentFilter(action2);
		registerReceiver(broadcastReceiver2, filter2);

		// gUsrCode is sent as emp_code by both requests. The stored name and picture fill the
		// draft row, because the draft reply only carries an employee code.
		SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
		String strUsrCode = sp.getString("my_user_code", "");
		gUsrCode = strUsrCode;
		strUsrName = sp.getString("my_employee_name", "");
		strUsrImg = sp.getString("my_employee_pic", "");
		sp.getString("my_employee_role_id", "");

		// Stays -1 when the module function level is empty. Levels 1 or 2 show the watch-log row,
		// 3 hides it, and any other value leaves the layout's own visibility. A non-numeric level
		// makes parseInt throw.
		int iEmployeeRoleID = -1;// -1表示无权限
		String func_lev = MainFragment.getModuleFunLev(this, "02", "0201");
		if (!func_lev.equalsIgnoreCase("")) {
			iEmployeeRoleID = Integer.parseInt(func_lev);
		}
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The radio buttons are looked up just below. They are assigned before any check can fire
		// this listener, including the default check further down. That check runs before the
		// lists exist, hence the null checks inside.
		rgLogType = (RadioGroup) findViewById(R.id.rg_log_type);
		rgLogType
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (rbDaily.getId() == checkedId) {
							gLogType = "1";
						} else if (rbWeekly.getId() == checkedId) {
							gLogType = "2";
						} else if (rbMonthly.getId() == checkedId) {
							gLogType = "3";
						}
						// Paging restarts and the list is emptied before the reload, so the new
						// type's draft lands at index 0.
						startIndex = 0;
						if (allLogData != null) {
							allLogData.clear();
						}
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						GetDownJRData("0");
					}
				});
		rbDaily = (RadioButton) findViewById(R.id.daily);
		rbWeekly = (RadioButton) findViewById(R.id.weekly);
		rbMonthly = (RadioButton) findViewById(R.id.monthly);
		rllWatchLog = (RelativeLayout) findViewById(R.id.llayout_my_watch_log);
		rllWatchLog.setOnClickListener(this);
		if ((iEmployeeRoleID == 1) || (iEmployeeRoleID == 2)) {
			rllWatchLog.setVisibility(View.VISIBLE);
		} else if (iEmployeeRoleID == 3) {
			rllWatchLog.setVisibility(View.GONE);
		}

		// The tapped item's text is sent to NewLogActivity as its title.
		String[] reportTypes = { "日报", "周报", "月报" };
		popupMenu = new PopupMenu(this, reportTypes);
		rllNew = (RelativeLayout) findViewById(R.id.rl_new);
		rllNew.setOnClickListener(this);

		swipeRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipe_container);
		swipeRefreshLayout.setFirstIndex(0);
		swipeRefreshLayout
				.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh(int index) {
						startIndex = 0;
						gCurrentPosition = 0;
						gCurrentTop = 0;
						if (allLogData != null)
							allLogData.clear();
						if (adapter != null)
							adapter.notifyDataSetChanged();
						GetDownJRData("0");
						swipeRefreshLayout.setRefreshing(false);
					}

					@Override
					public void onLoad(int index) {
						startIndex++;
						InitData("" + startIndex, gUsrCode, gLogType);
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						swipeRefreshLayout.setRefreshing(false);
					}
				});

		rllCnt = (RelativeLayout) findViewById(R.id.rll_cnt);
		lv = (ListView) findViewById(R.id.listView1);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Saves the scroll position before leaving, as ToPersonalPage does.
				gCurrentPosition = lv.getFirstVisiblePosition();
				View v = lv.getChildAt(0);
				gCurrentTop = (v == null) ? 0 : v.getTop();

				// The tapped position indexes allLogData directly. This depends on the adapter's
				// rows matching the list order one to one.
				String strEmpImgUrl = allLogData.get(position).get(
						"log_head_imgurl");
				String strEmpName = allLogData.get(position).get("log_emp_name");
				String strEmpCode = allLogData.get(position).get("log_emp_code");
				String strCreateTime = allLogData.get(position).get(
						"log_create_time");
				String strReportTitle = allLogData.get(position).get("log_title");
				String strLogCntToday = allLogData.get(position).get(
						"log_content");
				String strLogCntTomorrow = allLogData.get(position).get(
						"log_content_tomorow");
				String strLogCntHard = allLogData.get(position).get(
						"log_content_hard");
				String strPinlunNums = allLogData.get(position).get(
						"log_discuss_nums");
				String strSendTime = allLogData.get(position).get("log_send_time");
				String strLogID = allLogData.get(position).get("log_id");

				// "1" marks the draft row built in GetDownJRData and "0" marks server rows. A
				// draft reopens the editor with isNew "1" and a title taken from the current
				// report type; any other row opens the detail screen.
				String cg = allLogData.get(position).get("caogao");

				if ("1".equals(cg)) {
					String value = "";
					if ("1".equals(gLogType)) {
						value = "日报";
					} else if ("2".equals(gLogType)) {
						value = "周报";
					} else if ("3".equals(gLogType)) {
						value = "月报";
					}
					Intent intent = new Intent(LogActivity.this,
							NewLogActivity.class);
					intent.putExtra("isNew", "1");
					intent.putExtra("title", value);
					startActivity(intent);
				} else {
					Intent intent = new Intent();
					intent.setClass(getBaseContext(), LogDetailActivity.class);
					intent.putExtra("title_type", gLogType);
					intent.putExtra("head_img_url", strEmpImgUrl);
					intent.putExtra("log_detail_emp_name", strEmpName);
					intent.putExtra("log_emp_code", strEmpCode);
					intent.putExtra("log_detail_create_time", strCreateTime);
					intent.putExtra("log_detail_title", strReportTitle);
					intent.putExtra("log_detail_today", strLogCntToday);
					intent.putExtra("log_detail_tomorrow", strLogCntTomorrow);
					intent.putExtra("log_detail_hard", strLogCntHard);
					intent.putExtra("log_detail_pinlun_nums", strPinlunNums);
					intent.putExtra("log_detail_send_time", strSendTime);
					intent.putExtra("log_detail_id", strLogID);
					// Gives the detail screen the update action to broadcast on. selectIndex
					// records which row broadcastReceiver2 must change.
					intent.putExtra("action", action2);
					startActivity(intent);
					selectIndex = position;
				}
			}
		});


		// gLogType starts as "1", so on first start the daily button is checked.
		if (gLogType.equalsIgnoreCase("1")) {
			rbDaily.setChecked(true);
		} else if (gLogType.equalsIgnoreCase("2")) {
			rbWeekly.setChecked(true);
		} else if (gLogType.equalsIgnoreCase("3")) {
			rbMonthly.setChecked(true);
		}

		// All three lists are created here, after the radio listener may already have run.
		cgLogData = new ArrayList<Map<String, String>>();
		newLogData = new ArrayList<Map<String, String>>();
		allLogData = new ArrayList<Map<String, String>>();
		adapter = new LogListAdapter(LogActivity.this, allLogData);
		lv.setAdapter(adapter);

		// Initial load: draft first, then the first page of reports.
		GetDownJRData("0");
	}

	/**
	 * 更新数据
	 */
	private void updateData() {
		// Same reset as pull-down refresh, except the saved scroll position is kept;
		// broadcastReceiver calls it.
		startIndex = 0;
		if (allLogData != null) {
			allLogData.clear();
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		GetDownJRData("0");

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.llayout_my_watch_log:
			intent = new Intent();
			intent.setClass(getBaseContext(), MyWatchLogActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_new:
			// The listener is set again on every tap. Whichever item is chosen, NewLogActivity
			// opens with that item's text as its title.
			popupMenu.showLocation(R.id.rl_new);
			popupMenu.setOnItemClickListener(new PopupMenu.OnItemClickListener() {
				@Override
				public void onClick(PopupMenu.MENUITEM item, String itemText) {
					if (itemText.equalsIgnoreCase("日报")) {

					} else if (itemText.equalsIgnoreCase("周报")) {

					} else if (itemText.equalsIgnoreCase("月报")) {

					}
					Intent intent = new Intent();
					intent.setClass(getBaseContext(), NewLogActivity.class);
					intent.putExtra("title", itemText);
					startActivity(intent);
				}
			});

			break;
		}
	}

	// 获取我的日志报告,首页
	private void InitData(final String parmIndex, final String parmEmpCode,
			final String parmReportType) {
		// Posts start, a limit of 10, the employee code and the report type; the reply's rows are
		// appended to whatever allLogData already holds.
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/ownJRList.action";
		com.loopj.android.http.RequestParams params = new RequestParams();
		params.put("start", parmIndex);
		params.put("limit", "10");
		params.put("emp_code", parmEmpCode);
		params.put("report_type", parmReportType);
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// Like the draft request, a 401 is resent once; a second 401 in a row stops there.
				if (statusCode == 401 && !initRetried) {
					initRetried = true;
					AsyncHttpUtils.ExchangeToken(LogActivity.this);
					// The retry uses the same start, employee code and type as the request that
					// failed.
					InitData(parmIndex, parmEmpCode, parmReportType);
				} else {
					initRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// Any successful reply ends a retry streak, so a later 401 can retry once again.
				initRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						jsonObject.getString("message");
						// Only this result code is parsed. Any other code, or a non-200 status,
						// leaves the list and views unchanged.
						if (return_status.equalsIgnoreCase("10000001")) {
							// If "root" is absent this is null, and the exception raised on it is
							// caught below, leaving the list as it was.
							JSONArray jsonArray = jsonObject
									.optJSONArray("root");
							// 记录新数据的数目
							int iArrSize = jsonArray.length();
							// A non-empty page shows the list and hides the empty placeholder. An
							// empty page keeps the list visible only when a draft is shown;
							// otherwise the placeholder replaces it.
							if (iArrSize != 0) {
								if (newLogData != null) {
									newLogData.clear();
								}
								swipeRefreshLayout.setVisibility(View.VISIBLE);
								rllCnt.setVisibility(View.GONE);

								for (int i = 0; i < iArrSize; i++) {
									JSONObject jsonItemObj = jsonArray
											.optJSONObject(i);
									String strLogID = jsonItemObj
											.optString("PK_ID");
									String strHeadImgUrl = jsonItemObj
											.optString("EMP_IMG");
									String strEmpName = jsonItemObj
											.optString("EMP_NAME");
									String strEmpCode = jsonItemObj
											.optString("EMP_CODE");
									String strLogType = jsonItemObj
											.optString("REPORT_TYPE");
									String strCreateTime = jsonItemObj
											.optString("CREATE_TIME");
									String strSndTime = jsonItemObj
											.optString("SENT_TIME");
									String strLogTitle = jsonItemObj
											.optString("REPORT_TITLE");
									String strLogCntToday = jsonItemObj
											.optString("REPORT_CONTENT");
									String strLogCntTomorrow = jsonItemObj
											.optString("REPORT_MRJH");
									String strLogCntHard = jsonItemObj
											.optString("REPORT_KNQZ");
									String strIsDisscuss = jsonItemObj
											.optString("NEW_REPEAT");
									String strDisscussNums = jsonItemObj
											.optString("REPEAT_NUM");
									String strReplyNums = jsonItemObj
											.optString("REPLY_NUM");
									String strIsSeen = jsonItemObj
											.optString("READED");
									// These keys must match those read on item click and in
									// broadcastReceiver2, including the "log_content_tomorow"
									// spelling.
									Map<String, String> map = new HashMap<String, String>();
									map.put("caogao", "0");
									map.put("log_id", strLogID);
									map.put("log_head_imgurl", strHeadImgUrl);
									map.put("log_emp_name", strEmpName);
									map.put("log_emp_code", strEmpCode);
									map.put("log_type", strLogType);
									map.put("log_create_time", strCreateTime);
									map.put("log_send_time", strSndTime);
									map.put("log_title", strLogTitle);
									map.put("log_content", strLogCntToday);
									map.put("log_content_tomorow",
											strLogCntTomorrow);
									map.put("log_content_hard", strLogCntHard);
									map.put("log_is_discuss", strIsDisscuss);
									map.put("log_discuss_nums", strDisscussNums);
									map.put("log_reply_nums", strReplyNums);
									map.put("log_is_seen", strIsSeen);
									newLogData.add(map);
								}
							
								// Appended after any draft row, so the draft stays first.
								allLogData.addAll(newLogData);
								adapter.notifyDataSetChanged();
							}else{
								if(isDraft){
									swipeRefreshLayout.setVisibility(View.VISIBLE);
									rllCnt.setVisibility(View.GONE);
								}else{
									swipeRefreshLayout.setVisibility(View.GONE);
									rllCnt.setVisibility(View.VISIBLE);
								}
								
							}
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

	@Override
	protected void onDestroy() {
		// Matches the three registrations made in initView.
		unregisterReceiver(mReceiver);
		unregisterReceiver(broadcastReceiver);
		unregisterReceiver(broadcastReceiver2);
		super.onDestroy();
	}

	/**
	 * Handles the detail screen's update broadcast for the row at selectIndex. isDelete decrements
	 * the comment count, otherwise it is incremented; an empty count becomes "1" either way. For
	 * example, "3" with isDelete gives "2", and without it gives "4". When isPJ is 2 the reply
	 * count changes the same way.
	 */
	BroadcastReceiver broadcastReceiver2 = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			int isPJ=intent.getIntExtra("isPJ", 0);
			boolean isDelete=intent.getBooleanExtra("isDelete", false);

			String strPinlunNums = allLogData.get(selectIndex).get(
					"log_discuss_nums");
			String strHuiFuNums = allLogData.get(selectIndex).get("log_reply_nums");
			

			// 更新点评数据
			allLogData.get(selectIndex).put("log_is_discuss", "1");
			if (TextUtils.isEmptyString(strPinlunNums)) {
				allLogData.get(selectIndex).put("log_discuss_nums", "1");
			} else {
				// A non-numeric count makes valueOf throw inside onReceive.
				int nums = Integer.valueOf(strPinlunNums);
				if(isDelete){
					allLogData.get(selectIndex).put("log_discuss_nums", String.valueOf(nums-1));
				}else{
					allLogData.get(selectIndex).put("log_discuss_nums", String.valueOf(nums + 1));
				}
			}
			
			
			// isPJ为2时同时更新回复数
			if(isPJ==2){
				if (TextUtils.isEmptyString(strHuiFuNums)) {
					allLogData.get(selectIndex).put("log_reply_nums", "1");
				} else {
					int huifuNums = Integer.parseInt(strHuiFuNums);
					if(isDelete){
						allLogData.get(selectIndex).put("log_reply_nums", String.valueOf(huifuNums-1));
					}else{
						allLogData.get(selectIndex).put("log_reply_nums", String.valueOf(huifuNums + 1));
					}
					
				}
			}
			
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * 跳转到个人详情页
	 * */
	public void ToPersonalPage(String strEmpCode) {
		gCurrentPosition = lv.getFirstVisiblePosition();
		View v = lv.getChildAt(0);
		gCurrentTop = (v == null) ? 0 : v.getTop();

		Intent it1 = new Intent(this, PersonalDataActivity.class);
		it1.putExtra("personal_user_code", strEmpCode);
		startActivity(it1);
	}

	// 获取草稿，完成后再加载日志列表
	private void GetDownJRData(final String parmIndex) {
		if ("0".equals(parmIndex)) {
			
		} else {

		}
		isDraft = false;
		// Posts the employee code and report type only, with no paging. Except after a second 401
		// in a row, each reply leads to InitData("0"), so the draft row always precedes the first
		// page.
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/downJR.action";
		com.loopj.android.http.RequestParams params = new RequestParams();
		params.put("emp_code", gUsrCode);
		params.put("report_type", gLogType);
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// A 401 exchanges the token and repeats the same request once; a second 401 in a
				// row stops there.
				if (statusCode == 401) {
					if (!downJRRetried) {
						downJRRetried = true;
						AsyncHttpUtils.ExchangeToken(LogActivity.this);
						GetDownJRData(parmIndex);
					} else {
						downJRRetried = false;
					}
				} else {
					// Any other failure loads the report list without a draft.
					downJRRetried = false;
					InitData("0", gUsrCode, gLogType);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						jsonObject.getString("message");
						if (return_status.equalsIgnoreCase("10000001")) {
							// A draft is present only when "root" holds an object; otherwise only
							// InitData runs.
							if (jsonObject.has("root")) {
								JSONObject jsonObject2 = jsonObject
										.optJSONObject("root");
								// The flag is cleared before each draft request and set here
								// when a draft is found, so empty pages keep the list visible
								// only while a draft is shown.
								if (cgLogData != null)
									cgLogData.clear();
								if (jsonObject2 != null) {
									isDraft=true;
									String sent_time = jsonObject2
											.optString("sent_time");
									String report_title = jsonObject2
											.optString("report_title");
									String report_content = jsonObject2
											.optString("report_content");
									String report_content_tomorrow = jsonObject2
											.optString("report_mrjh");
									String report_content_hard = jsonObject2
											.optString("report_knqz");
									String emp_code = jsonObject2
											.optString("emp_code");
									jsonObject2.optJSONArray("filepaths");
									Map<String, String> map = new HashMap<String, String>();
									map.put("caogao", "1");
									map.put("log_id", "");
									// Name and picture come from preferences read in initView.
									map.put("log_head_imgurl", strUsrImg);
									map.put("log_emp_name", strUsrName);
									map.put("log_emp_code", emp_code);
									map.put("log_type", "");
									map.put("log_create_time", sent_time);
									map.put("log_send_time", sent_time);
									// optString can return the JSON null literal as the text
									// "null", so that text and a real null both become an empty
									// string.
									if (report_title == null
											|| "null".equals(report_title)) {
										report_title = "";
									}
									map.put("log_title", report_title);
									if (report_content == null
											|| "null".equals(report_content)) {
										report_content = "";
									}
									map.put("log_content", report_content);
									if (report_content_tomorrow == null
											|| "null"
													.equals(report_content_tomorrow)) {
										report_content_tomorrow = "";
									}
									map.put("log_content_tomorow",
											report_content_tomorrow);
									if (report_content_hard == null
											|| "null".equals(report_content_hard)) {
										report_content_hard = "";
									}
									map.put("log_content_hard",
											report_content_hard);
									map.put("log_is_discuss", "");
									map.put("log_discuss_nums", "");
									map.put("log_is_seen", "");
									cgLogData.add(map);
									// allLogData was emptied before this request was sent, so the
									// draft becomes row 0.
									allLogData.addAll(cgLogData);
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Runs even when parsing threw, so a malformed draft reply still loads the
					// list.
					InitData("0", gUsrCode, gLogType);
				} else {
					InitData("0", gUsrCode, gLogType);
				}
				// A successful reply of any status ends the draft request's 401 retry streak.
				downJRRetried = false;

			}
		});
	}

	/**
	 * Any broadcast with action triggers a full reload through updateData.
	 */
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			updateData();
		}
	};

	/**
	 * Public so other screens can build intents for these two receivers; action2 is also passed to
	 * LogDetailActivity as an extra.
	 */
	public static final String action = "logactivity.broadcast.action";
	public static final String action2 = "logactivity.update.broadcast.action";
	/**
	 * Filled from preferences in initView and copied into the draft row.
	 */
	String strUsrImg;
	private String strUsrName;
}
