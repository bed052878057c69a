/*
 * Shows one employee's attendance rows for a chosen month. The launching intent supplies the
 * employee, month and range. initView wires the header, a four-month picker popup and the rll_ok
 * menu, then getKaoqingXiangqing posts to the server and refills the shared list that
 * XiangqingAdapter draws. Picking a month reloads that same list, tapping a row opens that day's
 * detail, and the rll_ok menu forwards this screen's extras onward. A network receiver is
 * registered in initView and unregistered in onDestroy, so those two calls must stay paired.
 */
package cn.nj.suberbtechoa.kaoqing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.kaoqing.adapter.KaoQingDateAdapter;
import cn.nj.suberbtechoa.main.fragment.MainFragment;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.CalendarUtil;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.widget.PopupMenu;
import cn.nj.suberbtechoa.widget.datepicker.views.DatePicker;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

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
 * 考情详情界面
 */
public class KaoQingXiangQinActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView lv;
	/**
	 * Row maps backing adapter. getKaoqingXiangqing clears and refills this same instance;
	 * assigning a new list here would leave the adapter bound to the old one.
	 */
	private List<Map<String, String>> list;
	private XiangqingAdapter adapter;
	private RelativeLayout layout_geren;
	private RelativeLayout rll_ok;
	private ImageView ivHead;
	private ImageView iv_jt;
	private TextView txt_name, txt_dept, txt_date;
	private PopupWindow popDateMenu;
	private Dialog progressDialog;
	private DatePicker datepicker;
	String gUserId;
	String gCurDate;
	String gUserCode;
	String userName;
	String img;
	String deptname;
	private String timeType;
	private String gBeginTime;
	private String gEndTime;
	NetReceiver mReceiver = new NetReceiver();
	IntentFilter mFilter = new IntentFilter();
	String gCurDeptId = "";
	/**
	 * Function level of module 01/0103, read in initView. Values 1 or 2 add the 补签卡 entry to
	 * popMenu. It stays 0 when the level text is empty, which gives only 补签记录.
	 */
	private int iEmployeeRoleID = 0;
	private PopupMenu popMenu;
	/**
	 * Set just before the single 401 retry and cleared on any success or on a failure that is not
	 * retried. Each load therefore gets at most one token exchange and re-request, and a second
	 * 401 in a row ends the chain.
	 */
	private boolean xiangqingRetried = false;
	String[] menuStr2;

	/**
	 * Reads iEmployeeRoleID, so it must run after initView has parsed the function level. The
	 * labels double as keys: onClick matches the tapped text against 补签记录 and treats any other
	 * entry as the 补签卡 case.
	 */
	private void initFilterPopMenu() {
		if (iEmployeeRoleID == 1 || iEmployeeRoleID == 2) {
			menuStr2 = new String[] { "补签卡", "补签记录" };
			popMenu = new PopupMenu(this, menuStr2);
		} else {
			menuStr2 = new String[] { "补签记录" };
			popMenu = new PopupMenu(this, menuStr2);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_kaoqing_xiangqing_list);
		Intent intent = getIntent();
		gUserId = intent.getStringExtra("userId");
		gCurDate = intent.getStringExtra("date");
		userName = intent.getStringExtra("userName");
		img = intent.getStringExtra("img");
		deptname = intent.getStringExtra("deptname");
		timeType = intent.getStringExtra("isMonth");
		gBeginTime = intent.getStringExtra("beginTime");
		gEndTime = intent.getStringExtra("endTime");

		// A missing or empty date falls back to the current month in yyyy-MM form. That text
		// becomes txt_date's label and the searchDate of the first load.
		if (TextUtils.isEmptyString(gCurDate)) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
			gCurDate = sdf.format(new Date()); // 默认使用当前月
		}

		initView();
	}

	/**
	 * Order matters here. The function level is read before initFilterPopMenu needs it, and list,
	 * adapter and progressDialog all exist before the first getKaoqingXiangqing clears the list
	 * and shows the dialog.
	 */
	private void initView() {
		// Registered here and unregistered in onDestroy; moving either call without the other
		// breaks the pairing.
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver, mFilter);
		SharedPreferences sp = this.getSharedPreferences("myuser",
				MODE_PRIVATE);
		gUserCode = sp.getString("my_user_code", "");
		sp.getString("my_enterprise_id", "");
		gCurDeptId = sp.getString("my_employee_dept_id", "");
		sp.getString("my_employee_role_id", "");

		String func_lev = MainFragment.getModuleFunLev(KaoQingXiangQinActivity.this,
				"01", "0103");
		// An empty level leaves iEmployeeRoleID at 0; any other text is parsed as an int.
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
		rll_ok = (RelativeLayout) findViewById(R.id.rll_ok);
		rll_ok.setOnClickListener(this);
		layout_geren = (RelativeLayout) findViewById(R.id.layout_geren);
		ivHead = (ImageView) findViewById(R.id.img_head);
		txt_name = (TextView) findViewById(R.id.txt_name);
		txt_dept = (TextView) findViewById(R.id.txt_dept);
		txt_date = (TextView) findViewById(R.id.txt_date);
		txt_date.setText(gCurDate);
		txt_name.setText(userName);
		txt_dept.setText(deptname);
		// The image path from the intent is appended to the server base URL, and icon_employee is
		// shown if loading fails.
		Glide.with(this)
				.load(ContentLink.URL_PATH + img)
				.error(R.drawable.icon_employee)
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.into(ivHead);
		iv_jt = (ImageView) findViewById(R.id.iv_jt);
		// The arrow starts pointing down. onClick turns it up when the month popup opens, and the
		// popup's dismiss listener turns it back down.
		iv_jt.setBackgroundResource(R.drawable.icon_arrow_down);
		txt_date.setOnClickListener(this);
		iv_jt.setOnClickListener(this);
		lv = (ListView) findViewById(R.id.lv);
		lv.setOnItemClickListener(this);
		list = new ArrayList<Map<String, String>>();
		adapter = new XiangqingAdapter(this, list);
		lv.setAdapter(adapter);
		progressDialog = new Dialog(this, R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog_progress);
		// The dialog can be cancelled by the user, which hides it without stopping the request.
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		TextView msg = (TextView) progressDialog
				.findViewById(R.id.id_tv_loadingmsg);
		msg.setText("努力加载中");

		initFilterDatePopMenu();
		initFilterPopMenu();// 初始化补卡
		// The first load uses the label just set, that is the intent date or the current month.
		getKaoqingXiangqing(txt_date.getText().toString());
	}

	@Override
	public void onClick(View v) {
		// txt_date and iv_jt share one branch. It shows the month popup just below layout_geren
		// and highlights the label, and dismissing the popup undoes both.
		switch (v.getId()) {
		case R.id.txt_date:
		case R.id.iv_jt:
			iv_jt.setBackgroundResource(R.drawable.icon_arrow_up);
			txt_date.setTextColor(getResources().getColor(R.color.syscolor));
			popDateMenu.showAsDropDown(layout_geren, 0, 2);
			break;
		case R.id.rll_ok:// 补卡
			popMenu.showLocation(R.id.rll_ok);
			popMenu.setOnItemClickListener(new PopupMenu.OnItemClickListener() {

				@Override
				public void onClick(String str) {
					// 补签记录 forwards every extra this screen received, so BuKaListActivity sees the
					// same employee, month and range. The other entry passes only userId.
					if ("补签记录".equals(str)) {
						Intent intent = new Intent(
								KaoQingXiangQinActivity.this,
								BuKaListActivity.class);
						intent.putExtra("userId", gUserId);
						// gCurDate keeps the intent or default month. Picking another month in the
						// popup changes only txt_date, so this still sends the original month.
						intent.putExtra("date", gCurDate);
						intent.putExtra("userName", userName);
						intent.putExtra("img", img);
						intent.putExtra("deptname", deptname);
						intent.putExtra("beginTime", gBeginTime);
						intent.putExtra("endTime", gEndTime);
						intent.putExtra("isMonth", timeType);
						startActivity(intent);
					} else {
						Intent intent = new Intent(
								KaoQingXiangQinActivity.this,
								BuKaActivity.class);
						intent.putExtra("userId", gUserId);
						startActivity(intent);
					}
				}
			});
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Opens the day's punches and remarks of the tapped row.
		Intent intent = new Intent(KaoQingXiangQinActivity.this,
				KaoQingDetailActivity.class);
		// position indexes list directly because the adapter is backed by that same list. empCode
		// and reportDay come from the server row built in onSuccess.
		intent.putExtra("cur_user_code", list.get(position).get("empCode"));
		intent.putExtra("cur_date", list.get(position).get("reportDay"));
		startActivity(intent);
	}

	/**
	 * 初始化下拉列表菜单
	 */
	private void initFilterDatePopMenu() {
		final View contentView = View.inflate(this,
				R.layout.popwin_supplier_list, null);
		ListView popDateListView = (ListView) contentView
				.findViewById(R.id.popwin_supplier_list_lv);
		// This local list shadows the field list. It holds what CalendarUtil.getMonth returns for
		// offsets 0, -1, -2 and -3, and the click handler below reads it by position.
		final List<String> list = new ArrayList<String>();
		list.add(CalendarUtil.getMonth(0));
		list.add(CalendarUtil.getMonth(-1));
		list.add(CalendarUtil.getMonth(-2));
		list.add(CalendarUtil.getMonth(-3));
		KaoQingDateAdapter adapter = new KaoQingDateAdapter(this, list);
		popDateListView.setAdapter(adapter);
		popDateMenu = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// Outside-touchable, a background drawable and focus together let a touch outside or the
		// back key dismiss the popup, which fires the dismiss listener.
		popDateMenu.setOutsideTouchable(true);
		popDateMenu.setBackgroundDrawable(new BitmapDrawable());
		popDateMenu.setFocusable(true);
		popDateMenu.setAnimationStyle(R.style.popwin_anim_style);
		popDateMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				iv_jt.setBackgroundResource(R.drawable.icon_arrow_down);
				txt_date.setTextColor(Color.parseColor("#444444"));
			}
		});
		popDateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Dismissing first resets the arrow and colour. The chosen month then
						// becomes the label and the searchDate of a fresh load; gCurDate is left
						// unchanged.
						popDateMenu.dismiss();
						txt_date.setText(list.get(position));
						getKaoqingXiangqing(list.get(position));
					}
				});
	}

	@Override
	protected void onDestroy() {
		// Matches the registerReceiver call in initView.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/**
	 * 获取详情列表
	 */
	private void getKaoqingXiangqing(final String parmDate) {
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/empAttdcDefinedDetail.action";

		RequestParams params = new RequestParams();
		params.put("EMP_ID", gUserId);
		params.put("searchDate", parmDate);
		params.put("startSearchDate", gBeginTime);
		params.put("endSearchDate", gEndTime);
		// Dismissed in onFailure, or in onSuccess when the status is 200.
		progressDialog.show();
		// Rows are cleared before the post, and the adapter is told about the change at once.
		list.clear();
		adapter.notifyDataSetChanged();
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				progressDialog.dismiss();
				// On 401 the token is exchanged and the same date is requested again once. The retry
				// shows the dialog again.
				if (statusCode == 401 && !xiangqingRetried) {
					xiangqingRetried = true;
					AsyncHttpUtils.ExchangeToken(KaoQingXiangQinActivity.this);
					getKaoqingXiangqing(parmDate); // 重新加载
				} else {
					xiangqingRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// Cleared first, so a later load of another month may again retry once on a 401.
				xiangqingRetried = false;
				if (statusCode == 200) {
					progressDialog.dismiss();
					// The body is decoded with the platform default charset, which is UTF-8 on
					// Android.
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						// getString throws JSONException when result or message is absent; the
						// catch below logs it and leaves the list empty.
						String return_status = jsonObject.getString("result");
						jsonObject.getString("message");
						int iArrSize;
						// Only result code 10000001 fills rows. Any other code leaves the list as
						// it was cleared before the post.
						if (return_status.equalsIgnoreCase("10000001")) {
							// optJSONArray returns null for a missing or non-array root, which is
							// handled as zero rows.
							JSONArray jsonArray = jsonObject.optJSONArray("root");
							if (jsonArray == null) {
								iArrSize = 0;
							} else {
								iArrSize = jsonArray.length();
							}
							for (int i = 0; i < iArrSize; i++) {
								JSONObject jsonItemObj = jsonArray.optJSONObject(i);
								// optString returns "" for a missing key and the text "null" for a
								// JSON null. The adapter checks for both.
								String pkId = jsonItemObj.optString("pkId");
								String reportDay = jsonItemObj.optString("reportDay");
								String empId = jsonItemObj.optString("empId");
								String enterpriseId = jsonItemObj.optString("enterpriseId");
								String sDutyTime = jsonItemObj.optString("sDutyTime");
								String sDutyType = jsonItemObj.optString("sDutyType");
								String eDutyTime = jsonItemObj.optString("eDutyTime");
								String eDutyType = jsonItemObj.optString("eDutyType");
								String lateTime = jsonItemObj.optString("lateTime");
								String earlyTime = jsonItemObj.optString("earlyTime");
								String sExtraTime = jsonItemObj.optString("sExtraTime");
								String sExtraType = jsonItemObj.optString("sExtraType");
								String eExtraTime = jsonItemObj.optString("eExtraTime");
								String eExtraType = jsonItemObj.optString("eExtraType");
								String extraTime = jsonItemObj.optString("extraTime");
								String dutyType = jsonItemObj.optString("dutyType");
								String leaveType = jsonItemObj.optString("leaveType");
								String create_time = jsonItemObj.optString("create_time");
								String dept_id = jsonItemObj.optString("dept_id");
								String sDutySetname = jsonItemObj.optString("sDutySetname");
								String eDutySetname = jsonItemObj.optString("eDutySetname");
								String sExtraSetname = jsonItemObj.optString("sExtraSetname");
								String eExtraSetname = jsonItemObj.optString("eExtraSetname");

								Map<String, String> map = new HashMap<String, String>();
								map.put("pkId", pkId);
								map.put("reportDay", reportDay);
								map.put("empId", empId);
								// empCode is stored only for onItemClick, which passes it on as
								// cur_user_code.
								map.put("empCode", jsonItemObj.optString("empCode"));
								map.put("enterpriseId", enterpriseId);
								map.put("sDutyTime", sDutyTime);
								map.put("sDutyType", sDutyType);
								map.put("eDutyTime", eDutyTime);
								map.put("eDutyType", eDutyType);
								map.put("lateTime", lateTime);
								map.put("earlyTime", earlyTime);
								map.put("sExtraTime", sExtraTime);
								map.put("sExtraType", sExtraType);
								map.put("eExtraTime", eExtraTime);
								map.put("eExtraType", eExtraType);
								map.put("extraTime", extraTime);
								map.put("dutyType", dutyType);
								map.put("leaveType", leaveType);
								map.put("create_time", create_time);
								map.put("dept_id", dept_id);
								map.put("sDutySetname", sDutySetname);
								map.put("eDutySetname", eDutySetname);
								map.put("sExtraSetname", sExtraSetname);
								map.put("eExtraSetname", eExtraSetname);
								list.add(map);
							}
							// Notified once after the whole loop rather than once per row.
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
	 * Draws one attendance day per row map. Resource id 0 is passed to super because getView
	 * inflates its own item layout and does not use the ArrayAdapter default.
	 */
	class XiangqingAdapter extends ArrayAdapter<Map<String, String>> {
		private Context context;

		public XiangqingAdapter(Context context,
				List<Map<String, String>> objects) {
			super(context, 0, objects);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			// A new view is inflated on every call and convertView is not reused, so every visible
			// row is built from scratch.
			View view = inflater.inflate(R.layout.activity_kaoqing_xiangqing_item,
					null);

			TextView tv_date = (TextView) view.findViewById(R.id.tv_date);
			TextView txt_shangban = (TextView) view
					.findViewById(R.id.txt_shangban);
			TextView txt_address = (TextView) view
					.findViewById(R.id.txt_address);
			TextView txt_xiaban = (TextView) view.findViewById(R.id.txt_xiaban);
			TextView txt_address2 = (TextView) view
					.findViewById(R.id.txt_address2);
			TextView txt_jiabanks = (TextView) view
					.findViewById(R.id.txt_jiabanks);
			TextView txt_address3 = (TextView) view
					.findViewById(R.id.txt_address3);
			TextView txt_jiabanjs = (TextView) view
					.findViewById(R.id.txt_jiabanjs);
			TextView txt_address4 = (TextView) view
					.findViewById(R.id.txt_address4);
			RelativeLayout layout_line2 = (RelativeLayout) view
					.findViewById(R.id.layout_line2);
			RelativeLayout layout_line3 = (RelativeLayout) view
					.findViewById(R.id.layout_line3);
			RelativeLayout layout_jiaban = (RelativeLayout) view
					.findViewById(R.id.layout_jiaban);
			RelativeLayout layout_jiaban2 = (RelativeLayout) view
					.findViewById(R.id.layout_jiaban2);
			RelativeLayout layout_iswaiqing_sb = (RelativeLayout) view
					.findViewById(R.id.layout_iswaiqing_sb);
			RelativeLayout layout_iswaiqing_xb = (RelativeLayout) view
					.findViewById(R.id.layout_iswaiqing_xb);
			RelativeLayout layout_iswaiqing_jbb = (RelativeLayout) view
					.findViewById(R.id.layout_iswaiqing_jbb);
			RelativeLayout layout_iswaiqing_jbe = (RelativeLayout) view
					.findViewById(R.id.layout_iswaiqing_jbe);
			RelativeLayout layout_isbuka_sb = (RelativeLayout) view
					.findViewById(R.id.layout_isbuka_sb);
			RelativeLayout layout_isbuka_xb = (RelativeLayout) view
					.findViewById(R.id.layout_isbuka_xb);
			RelativeLayout layout_isbuka_jbb = (RelativeLayout) view
					.findViewById(R.id.layout_isbuka_jbb);
			RelativeLayout layout_isbuka_jbe = (RelativeLayout) view
					.findViewById(R.id.layout_isbuka_jbe);

			Map<String, String> map = getItem(position);
			tv_date.setText(map.get("reportDay"));

			String value;
			// A null value, an empty string and the text "null" all count as no punch and give an
			// empty label.
			if (map.get("sDutyTime") == null || "".equals(map.get("sDutyTime"))
					|| "null".equals(map.get("sDutyTime"))) {
				value = "";
			} else {
				value = map.get("sDutyTime");
			}

			if ("".equals(value)) {
				value = "";
			} else if (value.split(" ").length == 2) {
				value = value.split(" ")[1];
			}
			txt_shangban.setText(value);
			String value2;
			if (map.get("eDutyTime") == null || "".equals(map.get("eDutyTime"))
					|| "null".equals(map.get("eDutyTime"))) {
				value2 = "";
			} else {
				value2 = map.get("eDutyTime");
			}
			if ("".equals(value2)) {
				value2 = "";
			} else if (value2.split(" ").length == 2) {
				value2 = value2.split(" ")[1];
			}
			txt_xiaban.setText(value2);

			String value4;
			if (map.get("sExtraTime") == null
					|| "".equals(map.get("sExtraTime"))
					|| "null".equals(map.get("sExtraTime"))) {
				value4 = "";
			} else {
				value4 = map.get("sExtraTime");
			}
			if ("".equals(value4)) {
				value4 = "";
			} else if (value4.split(" ").length == 2) {
				value4 = value4.split(" ")[1];
			}
			txt_jiabanks.setText(value4);

			String value5;
			if (map.get("eExtraTime") == null
					|| "".equals(map.get("eExtraTime"))
					|| "null".equals(map.get("eExtraTime"))) {
				value5 = "";
			} else {
				value5 = map.get("eExtraTime");
			}
			if ("".equals(value5)) {
				value5 = "";
			} else if (value5.split(" ").length == 2) {
				value5 = value5.split(" ")[1];
			}
			txt_jiabanjs.setText(value5);

			// Each place name goes to the label beside its matching time: start and end of duty,
			// then start and end of overtime.
			txt_address.setText(TextUtils.getNotEmptyString(map.get("sDutySetname")));
			txt_address2.setText(TextUtils.getNotEmptyString(map.get("eDutySetname")));
			txt_address3.setText(TextUtils.getNotEmptyString(map.get("sExtraSetname")));
			txt_address4.setText(TextUtils.getNotEmptyString(map.get("eExtraSetname")));

			String sbType = map.get("sDutyType");
			String xbType = map.get("eDutyType");
			String sExtraType = map.get("sExtraType");
			String eExtraType = map.get("eExtraType");
			// Type code 2 swaps the place name for the iswaiqing badge. Any other code keeps the
			// place name visible.
			if ("2".equals(sbType)) {
				layout_iswaiqing_sb.setVisibility(View.VISIBLE);
				txt_address.setVisibility(View.GONE);
			} else {
				layout_iswaiqing_sb.setVisibility(View.GONE);
				txt_address.setVisibility(View.VISIBLE);
			}
			if ("2".equals(xbType)) {
				layout_iswaiqing_xb.setVisibility(View.VISIBLE);
				txt_address2.setVisibility(View.GONE);
			} else {
				layout_iswaiqing_xb.setVisibility(View.GONE);
				txt_address2.setVisibility(View.VISIBLE);
			}

			if ("2".equals(sExtraType)) {
				layout_iswaiqing_jbb.setVisibility(View.VISIBLE);
				txt_address3.setVisibility(View.GONE);
			} else {
				layout_iswaiqing_jbb.setVisibility(View.GONE);
				txt_address3.setVisibility(View.VISIBLE);
			}
			if ("2".equals(eExtraType)) {
				layout_iswaiqing_jbe.setVisibility(View.VISIBLE);
				txt_address4.setVisibility(View.GONE);
			} else {
				layout_iswaiqing_jbe.setVisibility(View.GONE);
				txt_address4.setVisibility(View.VISIBLE);
			}

			// Type code 3 shows the isbuka badge. This check is independent of the code-2 swap
			// above, so with 3 the place name stays visible too.
			if ("3".equals(sbType)) {
				layout_isbuka_sb.setVisibility(View.VISIBLE);
			} else {
				layout_isbuka_sb.setVisibility(View.GONE);
			}
			if ("3".equals(xbType)) {
				layout_isbuka_xb.setVisibility(View.VISIBLE);
			} else {
				layout_isbuka_xb.setVisibility(View.GONE);
			}
			if ("3".equals(sExtraType)) {
				layout_isbuka_jbb.setVisibility(View.VISIBLE);
			} else {
				layout_isbuka_jbb.setVisibility(View.GONE);
			}
			if ("3".equals(eExtraType)) {
				layout_isbuka_jbe.setVisibility(View.VISIBLE);
			} else {
				layout_isbuka_jbe.setVisibility(View.GONE);
			}

			// Both overtime rows and their separator lines appear only when the start and end
			// overtime labels are both non-empty. If either side is missing, all four are hidden.
			if (!"".equals(txt_jiabanks.getText().toString())
					&& !"".equals(txt_jiabanjs.getText().toString())) {
				layout_line3.setVisibility(View.VISIBLE);
				layout_jiaban2.setVisibility(View.VISIBLE);
				layout_line2.setVisibility(View.VISIBLE);
				layout_jiaban.setVisibility(View.VISIBLE);
			} else {
				layout_line2.setVisibility(View.GONE);
				layout_jiaban.setVisibility(View.GONE);
				layout_line3.setVisibility(View.GONE);
				layout_jiaban2.setVisibility(View.GONE);
			}
			return view;
		}
	}

}
