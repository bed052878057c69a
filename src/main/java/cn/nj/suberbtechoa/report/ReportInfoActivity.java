/*
 * Shows a paged list of the people who fall in one attendance or daily-report category on a chosen
 * date. The intent's "type" picks the server action, the adapter and the row parser, and "date"
 * sets the starting day. InitData posts one page request, and on success one of the show* methods
 * appends rows to the shared list that backs the adapter. Pull-to-refresh, load-more and the date
 * picker all clear or extend that same list and then call InitData again. A 401 response triggers
 * one token exchange and a retry, and the network receiver registered in initView is unregistered
 * in onDestroy.
 */
package cn.nj.suberbtechoa.report;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.main.fragment.MainFragment;
import cn.nj.suberbtechoa.model.ReportType;
import cn.nj.suberbtechoa.report.adapter.ChidaoAzaotuiAdapter;
import cn.nj.suberbtechoa.report.adapter.QinjiaAdapter;
import cn.nj.suberbtechoa.report.adapter.WeidakaAdapter;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.widget.DateWindow;
import cn.nj.suberbtechoa.widget.DateWindow.OnDatePickedListener;
import cn.nj.suberbtechoa.widget.swipyrefreshlayout.SwipyRefreshLayout;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日报明细列表，用于早退，迟到，脱岗，未打卡，请假，出差，已交日报，未交日报明细
 */
public class ReportInfoActivity extends Activity implements OnClickListener {
	/**
	 * One flag shared by every request. It is set before the single retry after a 401 and cleared
	 * on success or on the next failure, so a second 401 does not retry again.
	 */
	private boolean initRetried = false;

	/**
	 * Defaults to -1 when the extra is absent. It is compared against the ReportType constants in
	 * initView, initAdapter and onSuccess.
	 */
	private int type;// 类型：早退，迟到，脱岗，未打卡，请假，出差，已交日报，未交日报
	/**
	 * Read from the intent (-1 if absent) and sent unchanged as the report_type request parameter.
	 */
	private int report_type;
	/**
	 * The server action name appended to the request URL. It is set once in initView from type.
	 */
	private String method;// 不同类型需要使用不同的方法
	private TextView tv_title;
	private TextView txt_tips;
	private RelativeLayout layout_null;// 为空时显示缺省布局，不为空时显示数据
	private ArrayAdapter<Map<String, String>> adapter;
	/**
	 * The backing rows for the adapter. The show* methods append to it, and the refresh, date-pick
	 * and start-index-0 paths clear it.
	 */
	private List<Map<String, String>> list;
	private ListView listView1;
	SwipyRefreshLayout swipeRefreshLayout;
	NetReceiver mReceiver = new NetReceiver();
	IntentFilter mFilter = new IntentFilter();
	private String gUserCode;
	/**
	 * A date in yyyy-MM-dd form. It is sent with each request, shown in the titles, and replaced
	 * when a new date is picked.
	 */
	private String gDate;
	private RelativeLayout rll_date_ball;
	private TextView tv_date;
	private DateWindow dateWin;
	int gCurrentPosition = 0;
	int gCurrentTop = 0;
	/**
	 * Function level of module "02"/"0203". It is sent only with the submitted and unsubmitted
	 * report actions.
	 */
	String func_lev = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_report_info);
		type = getIntent().getIntExtra("type", -1);
		report_type = getIntent().getIntExtra("report_type", -1);
		gDate = getIntent().getStringExtra("date");
		// Read before initView because initView ends with the first InitData call, which may send
		// it.
		func_lev = MainFragment.getModuleFunLev(this, "02", "0203");
		initView();
	}

	private void initView() {
		findViewById(R.id.imgBack).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

		// Registered here and unregistered in onDestroy, so the two calls must stay paired.
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// 注册网络监听类
		registerReceiver(mReceiver, mFilter);

		SharedPreferences pre = getSharedPreferences("myuser",
				Context.MODE_PRIVATE);

		// Falls back to an empty string when no user code is stored; the value goes out as
		// emp_code.
		String strUsrCode = pre.getString("my_user_code", "");

		gUserCode = strUsrCode;
		layout_null = (RelativeLayout) findViewById(R.id.layout_null);
		txt_tips = (TextView) findViewById(R.id.txt_tips);
		tv_title = (TextView) findViewById(R.id.tv_title);
		rll_date_ball = (RelativeLayout) findViewById(R.id.rll_date_ball);
		rll_date_ball.setOnClickListener(this);
		tv_date = (TextView) findViewById(R.id.txt_date_ball);
		// Shows the text after the first hyphen, so yyyy-MM-dd becomes MM-dd. The "date" extra
		// must be present, or substring runs on null.
		tv_date.setText(gDate.substring(gDate.indexOf("-") + 1));
		listView1 = (ListView) findViewById(R.id.listView1);
		list = new ArrayList<Map<String, String>>();
		// Needs listView1, list and type to be set first, because the adapter is built over list
		// and attached to listView1.
		initAdapter();
		swipeRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipe_container);
		swipeRefreshLayout.setFirstIndex(0);
		swipeRefreshLayout
				.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

					@Override
					public void onRefresh(int index) {
						// Refresh restarts from index 0. The notify call shows the cleared list at
						// once, while the new rows arrive later in onSuccess.
						gCurrentPosition = 0;
						gCurrentTop = 0;
						if (list != null)
							list.clear();
						InitData(method, "0", gUserCode, gDate);
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						swipeRefreshLayout.setRefreshing(false);

					}

					@Override
					public void onLoad(int index) {
						// The index supplied by the refresh layout is passed straight through as
						// the start parameter.
						String strIndex = index + "";
						InitData(method, strIndex, gUserCode, gDate);
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						// The spinner is stopped as soon as the request is sent, not when the
						// response arrives.
						swipeRefreshLayout.setRefreshing(false);
					}

				});

		dateWin = new DateWindow(this, null);
		dateWin.setOnDatePickedListener(new OnDatePickedListener() {

			@Override
			public void onDatePicked(String date) {
				gCurrentPosition = 0;
				gCurrentTop = 0;
				if (list != null)
					list.clear();
				// Reformatting keeps gDate in yyyy-MM-dd form. On a ParseException gDate keeps its
				// previous value.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date d = null;
				try {
					d = sdf.parse(date);
					gDate = sdf.format(d);
				} catch (ParseException e) {

				}

				SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd");
				tv_date.setText(sdf2.format(d));
				InitData(method, "0", gUserCode, gDate);

			}

		});

		// Maps each category to its server action and label. Leave and travel also get a 15-pixel
		// divider between rows.
		if (type == ReportType.ZAOTUI) {
			method = "reportEarlyPage.action";
			txt_tips.setText("早退");
		} else if (type == ReportType.CHIDAO) {
			method = "reportLatePage.action";
			txt_tips.setText("迟到");
		} else if (type == ReportType.TUOGANG) {
			method = "reportOwnOutPage.action";
			txt_tips.setText("脱岗");
		} else if (type == ReportType.WEIDAKA) {
			method = "reportUnCardmanPage.action";
			txt_tips.setText("未打卡");
		} else if (type == ReportType.QINJIA) {
			method = "reportLeavePage.action";
			txt_tips.setText("请假");
			listView1.setDividerHeight(15);
		} else if (type == ReportType.CHUCHAI) {
			method = "reportTravelPage.action";
			txt_tips.setText("出差");
			listView1.setDividerHeight(15);
		} else if (type == ReportType.YIJIAO) {
			method = "reportUpmanPage.action";
			txt_tips.setText("已交");
		} else if (type == ReportType.WEIJIAO) {
			method = "reportUnUpmanPage.action";
			txt_tips.setText("未交");
		}

		InitData(method, "0", gUserCode, gDate);
	}

	private void initAdapter() {
		// Early and late share one adapter, and leave and travel share one that is also given
		// type. Every other type, including TUOGANG, YIJIAO and WEIJIAO, uses WeidakaAdapter,
		// which matches the chineseName/deptName keys written by showWeidaka and showTuogang.
		if (type == ReportType.ZAOTUI || type == ReportType.CHIDAO) {
			adapter = new ChidaoAzaotuiAdapter(this, list);
			listView1.setAdapter(adapter);
		} else if (type == ReportType.QINJIA || type == ReportType.CHUCHAI) {
			adapter = new QinjiaAdapter(this, list, type);
			listView1.setAdapter(adapter);
		} else {
			adapter = new WeidakaAdapter(this, list);
			listView1.setAdapter(adapter);
		}
	}

	/**
	 * 分页请求明细数据，起始索引为0时先清空列表
	 * @param method
	 * @param parmIndex
	 * @param parmEmpCode
	 * @param parmDate
	 */
	private void InitData(final String method, final String parmIndex,
			final String parmEmpCode, final String parmDate) {

		AsyncHttpUtils client = new AsyncHttpUtils(this);
		// Every category posts to URL_PATH + "/phone/" + method with the same paging parameters.
		String url = ContentLink.URL_PATH + "/" + "phone/" + method;
		RequestParams params = new RequestParams();
		params.put("start", parmIndex);
		// The page size is fixed at 10. start is the index passed in, sent as a string.
		params.put("limit", "10");
		params.put("date", parmDate);
		params.put("emp_code", parmEmpCode);
		params.put("report_type", report_type);

		// 区分不同的人
		if (method.equals("reportUpmanPage.action")
				|| method.equals("reportUnUpmanPage.action")) {
			params.put("funcLevel", func_lev);

		}

		// For a first-page request the list is emptied and the layout's index is reset to 0, so
		// the later load-more calls count from a fresh list.
		if ("0".equals(parmIndex) && "0".equals(parmIndex)) {
			if (list != null) {
				list.clear();
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			swipeRefreshLayout.index = 0;
		}

		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				error.printStackTrace();
				// On a 401 the token is exchanged and the same request is sent again once, with the
				// same start index.
				if (statusCode == 401 && !initRetried) {
					initRetried = true;
					AsyncHttpUtils.ExchangeToken(ReportInfoActivity.this);
					InitData(method, parmIndex, parmEmpCode, parmDate);
				} else {
					// Clearing the flag here lets a 401 on a later request get its own single
					// retry.
					initRetried = false;
				}

			}

			@SuppressLint("DefaultLocale")
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// A success resets the retry flag so the next 401 can retry again.
				initRetried = false;
				String retData;
				// Any status other than 200 leaves the list and views as they are.
				if (statusCode == 200) {
					retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						// result:10000001为数据正常
						String result = jsonObject.getString("result");
						// Any other result code also leaves the list and views unchanged.
						if (result.equalsIgnoreCase("10000001")) {

							JSONArray arrayRoot = jsonObject
									.getJSONArray("root");
							// A non-empty page shows the list and dispatches on type. Any type not
							// matched by the first three branches, such as TUOGANG, goes to
							// showTuogang.
							if (arrayRoot.length() > 0) {
								listView1.setVisibility(View.VISIBLE);
								layout_null.setVisibility(View.GONE);
								tv_title.setVisibility(View.VISIBLE);

								if (ReportType.ZAOTUI == type
										|| ReportType.CHIDAO == type) {// 早退、迟到
									showZaoTui(jsonObject);
								} else if (ReportType.QINJIA == type
										|| ReportType.CHUCHAI == type) {
									// 请假、出差
									showQinJia(jsonObject);
								} else if (ReportType.WEIDAKA == type// 未打卡
										|| ReportType.YIJIAO == type// 已交日报
										|| ReportType.WEIJIAO == type// 未交日报
								) {
									showWeidaka(jsonObject);
								} else {
									showTuogang(jsonObject);
								}

							} else {
								// An empty page shows the placeholder only when nothing is loaded
								// yet, so an empty load-more page keeps the rows already shown.
								if (list == null || list.size() < 1) {
									listView1.setVisibility(View.GONE);
									layout_null.setVisibility(View.VISIBLE);
									tv_title.setVisibility(View.GONE);
								}

							}

						}

					} catch (JSONException e) {
						e.printStackTrace();
						// A parse error swaps in the placeholder even if earlier pages had loaded
						// rows. tv_title is left as it was.
						listView1.setVisibility(View.GONE);
						layout_null.setVisibility(View.VISIBLE);
					}
				}
			}

		});

	}

	/**
	 * 早退、迟到
	 * @param jsonObject
	 * @throws JSONException
	 */
	private void showZaoTui(JSONObject jsonObject) throws JSONException {
		// totalProperty is the server's total, not this page's count. The title reads as gDate, a
		// space, the label, then the total.
		String totalProperty = jsonObject.getString("totalProperty");
		tv_title.setText(gDate
				+ " "
				+ (ReportType.ZAOTUI == type ? "早退" : "迟到")
				+ "人员  合计"
				+ totalProperty + "人");
		JSONArray arrayRoot = jsonObject.getJSONArray("root");
		// Rows are appended rather than replaced, so the pages loaded so far accumulate in list.
		for (int i = 0; i < arrayRoot.length(); i++) {
			JSONObject jsonItem = arrayRoot.getJSONObject(i);
			String off_time = jsonItem.getString("OFF_TIME");
			String on_time = jsonItem.getString("ON_TIME");
			String deptName = jsonItem.getString("DEPT_NAME");
			String name = jsonItem.getString("CHINESE_NAME");

			Map<String, String> map = new HashMap<String, String>();
			// Server "null" strings become empty, so the adapter shows a blank time instead of the
			// word null.
			if ("null".equalsIgnoreCase(off_time)) {
				off_time = "";
			}
			map.put("OFF_TIME", off_time);
			if ("null".equalsIgnoreCase(on_time)) {
				on_time = "";
			}
			map.put("ON_TIME", on_time);
			map.put("DEPT_NAME", deptName);
			map.put("CHINESE_NAME", name);
			list.add(map);
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * 请假、出差
	 * @param jsonObject
	 * @throws JSONException
	 */
	private void showQinJia(JSONObject jsonObject) throws JSONException {
		String totalProperty = jsonObject.getString("totalProperty");
		tv_title.setText(gDate
				+ " "
				+ (ReportType.QINJIA == type ? "请假" : "出差")
				+ "人员  合计"
				+ totalProperty + "人");
		JSONArray arrayRoot = jsonObject.getJSONArray("root");
		for (int i = 0; i < arrayRoot.length(); i++) {
			JSONObject jsonItem = arrayRoot.getJSONObject(i);
			String s_time = jsonItem.getString("S_TIME");
			String e_time = jsonItem.getString("E_TIME");
			String apply_main = jsonItem.getString("APPLY_MAIN");
			String deptName = jsonItem.getString("DEPT_NAME");
			String name = jsonItem.getString("CHINESE_NAME");

			Map<String, String> map = new HashMap<String, String>();
			// Unlike the early/late rows, these fields are stored as received, including any
			// "null" text.
			map.put("S_TIME", s_time);
			map.put("E_TIME", e_time);
			map.put("APPLY_MAIN", apply_main);
			map.put("DEPT_NAME", deptName);
			map.put("CHINESE_NAME", name);
			list.add(map);
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * 未打卡、已交日报、未交日报
	 * @param jsonObject
	 * @throws JSONException
	 */
	private void showWeidaka(JSONObject jsonObject) throws JSONException {
		String totalProperty = jsonObject.getString("totalProperty");
		// Stays empty only for a type outside the three checked below. onSuccess calls this method
		// for exactly those three types.
		String strType = "";
		if (ReportType.WEIDAKA == type) {
			strType = "未打卡";
		} else if (ReportType.WEIJIAO == type) {
			strType = "未交日报";
		} else if (ReportType.YIJIAO == type) {
			strType = "已交日报";
		}

		tv_title.setText(gDate + " " + strType + "人员  合计" + totalProperty
				+ "人");
		JSONArray arrayRoot = jsonObject.getJSONArray("root");
		for (int i = 0; i < arrayRoot.length(); i++) {
			JSONObject jsonItem = arrayRoot.getJSONObject(i);
			// This response uses camelCase field names, unlike the upper-case names read by the
			// other parsers.
			String chineseName = jsonItem.getString("chineseName");
			String deptName = jsonItem.getString("deptName");
			Map<String, String> map = new HashMap<String, String>();
			map.put("chineseName", chineseName);
			map.put("deptName", deptName);
			list.add(map);
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 脱岗
	 * @param jsonObject
	 * @throws JSONException
	 */
	private void showTuogang(JSONObject jsonObject) throws JSONException {
		String totalProperty = jsonObject.getString("totalProperty");
		tv_title.setText(gDate + " " + "脱岗人员  合计" + totalProperty
				+ "人");
		JSONArray arrayRoot = jsonObject.getJSONArray("root");
		for (int i = 0; i < arrayRoot.length(); i++) {
			JSONObject jsonItem = arrayRoot.getJSONObject(i);
			// The upper-case response fields are stored under camelCase keys, so WeidakaAdapter
			// can read these rows the same way as the rows from showWeidaka.
			String chineseName = jsonItem.getString("CHINESE_NAME");
			String deptName = jsonItem.getString("DEPT_NAME");
			Map<String, String> map = new HashMap<String, String>();
			map.put("chineseName", chineseName);
			map.put("deptName", deptName);
			list.add(map);
		}

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

	}

	@Override
	protected void onDestroy() {

		// 注销网络监听类
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// The only view registered with this listener is the date ball. A pick then runs
		// onDatePicked, which clears the list and reloads from index 0.
		dateWin.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);

	}

}
