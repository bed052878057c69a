/*
 * Shows a paged list of leave-balance adjustment records fetched from the server, filtered by
 * month, department and adjustment kind. The month picker, the department popup (filled by a
 * second request) and the fixed kind popup write the shared fields selDate, gDeptId and gType,
 * then call InitData with start "0". InitData posts for one page of ten records and appends the
 * reply to applyData, the list behind TiaoZhengJiLuAdapter. The refresh layout's pull gestures
 * call it with start "0" or with the layout's paging index. gLoadSeq ties each reply to the query
 * that sent it, and a 401 reply leads to a token exchange and one resend.
 */
package cn.nj.suberbtechoa.qiye;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.kaoqing.adapter.KaoQingDeptAdapter;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.UIUtil;
import cn.nj.suberbtechoa.widget.pickview.TimePickerDialog;
import cn.nj.suberbtechoa.widget.pickview.data.Type;
import cn.nj.suberbtechoa.widget.pickview.listener.OnDateSetListener;
import cn.nj.suberbtechoa.widget.swipyrefreshlayout.SwipyRefreshLayout;
import cn.nj.suberbtechoa.widget.swipyrefreshlayout.SwipyRefreshLayout.OnRefreshListener;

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

public class TiaoZhengJiLuActivity extends FragmentActivity implements
		OnClickListener {
	// 网络变化监听
	NetReceiver mReceiver = new NetReceiver();
	/**
	 * Gets the connectivity action in initView before the receiver is registered with it.
	 */
	IntentFilter mFilter = new IntentFilter();
	ListView lv;
	TextView txtTitle;
	RelativeLayout rllCnt;
	TiaoZhengJiLuAdapter adapter = null;
	/**
	 * The same list instance is handed to the adapter in initView and never replaced, so clearing
	 * or appending here followed by notifyDataSetChanged is what updates the screen.
	 */
	private List<Map<String, String>> applyData = null;
	private String gUsrCode = "";
	int gCurrentPosition = 0;
	int gCurrentTop = 0;
	SwipyRefreshLayout swipeRefreshLayout;
	private String gUserId = "";
	/**
	 * Empty means all kinds, and the type parameter is then left out of the request; otherwise it
	 * holds "0", "1" or "2", taken from the kind menu position minus one.
	 */
	private String gType = "";
	/**
	 * Empty means all departments, and no dept_id parameter is sent.
	 */
	private String gDeptId = "";
	private SimpleAdapter menuAdapterStatus;
	private PopupWindow popMenuStatus;
	private ListView popListViewStatus;
	private List<Map<String, String>> menuDataStatus;
	private LinearLayout llFilterDept, llFilterStatus;
	private TextView txtFilterDept, txtFilterStatus;
	private ImageView imgFilterDept, imgFilterStatus;
	private PopupWindow popDeptMenu;
	private List<Map<String, String>> menuDataDept;
	private KaoQingDeptAdapter menuDeptAdapter;
	private ListView popDeptListView;
	private String gEnterpriseId;
    /**
     * Year and month of the picked month as "yyyy-MM"; only the month picker sets it.
     */
    private String selDate;
	private TextView txt_date_ball;
	private RelativeLayout rll_date_ball;
	/**
	 * Set when a resend after a 401 is under way. It is cleared by the next success or by a
	 * failure that is not resent, and every InitData call shares it.
	 */
	private boolean initRetried = false;
	private boolean initDeptRetried = false;
	/**
	 * Bumped on every fresh query; a reply belonging to an earlier query is dropped.
	 */
	private int gLoadSeq = 0;
	/**
	 * Time the month picker opens at. It starts at the current time with milliseconds dropped,
	 * then holds the last picked value.
	 */
	long gLTime = 0;
	/**
	 * format gives the two-digit month shown in the date ball; format2 gives the value sent as the
	 * date parameter.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("MM");
	private SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_tiaozheng_jilu);
		// initView only sets up views and filters; the first list request comes from onResume,
		// which runs after onCreate.
		initView();
	}

	private void initView() {
		// 启动时要进行网络检查
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(mReceiver, mFilter);

		// 获取当前时间
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String strCurTime = sdf.format(date);
		// Formatting to whole seconds and parsing back drops the milliseconds, so a time ending in
		// .789 becomes .000.
		try {
			date = sdf.parse(strCurTime);
			gLTime = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// User id and enterprise id come from the "myuser" preferences; a missing key yields "",
		// which is then sent as it is.
		SharedPreferences sp = this.getSharedPreferences("myuser",
				Context.MODE_PRIVATE);
		String strUsrCode = sp.getString("my_user_code", "");
		String strEnterpriseId = sp.getString("my_enterprise_id", "");
		gUsrCode = strUsrCode;
		gUserId = sp.getString("my_user_id", "");
		gEnterpriseId = strEnterpriseId;

		txtTitle = (TextView) findViewById(R.id.txt_tips);
		txtTitle.setText("调整记录");
		// 返回按钮
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 部门筛选
		llFilterDept = (LinearLayout) findViewById(R.id.filter_depment);
		llFilterDept.setOnClickListener(this);
		// 状态菜单筛选
		llFilterStatus = (LinearLayout) findViewById(R.id.filter_status);
		llFilterStatus.setOnClickListener(this);
		// 部门
		txtFilterDept = (TextView) findViewById(R.id.txt_filter_depment);
		imgFilterDept = (ImageView) findViewById(R.id.img_filter_depment);
		imgFilterDept.setBackgroundResource(R.drawable.icon_arrow_down);
		// 类型 状态
		txtFilterStatus = (TextView) findViewById(R.id.txt_filter_status);
		imgFilterStatus = (ImageView) findViewById(R.id.img_filter_status);
		imgFilterStatus.setBackgroundResource(R.drawable.icon_arrow_down);
		// 无数据时候的显示
		rllCnt = (RelativeLayout) findViewById(R.id.rll_cnt);
		// 刷新
		swipeRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipe_container);
		swipeRefreshLayout.setFirstIndex(0);
		swipeRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh(int index) {
				// 下拉刷新
				gCurrentPosition = 0;
				gCurrentTop = 0;
				if (applyData != null) {
					applyData.clear();
				}
				// InitData with "0" also clears the list, resets the paging index and bumps
				// gLoadSeq. The request is asynchronous, so the spinner is stopped below before
				// the reply arrives.
				InitData("0", gType, gDeptId);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				swipeRefreshLayout.setRefreshing(false);
			}

			@Override
			public void onLoad(int index) {
				// 上拉加载数据
				String strIndex = "" + index;
				// The layout's index is sent as the start. A start other than "0" keeps the rows
				// and gLoadSeq, so the reply is appended after the current rows.
				InitData(strIndex, gType, gDeptId);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				swipeRefreshLayout.setRefreshing(false);
			}
		});
		lv = (ListView) findViewById(R.id.listView1);

		Date dateNow = new Date();
		SimpleDateFormat sdf2 = new SimpleDateFormat("MM");
		txt_date_ball = (TextView) findViewById(R.id.txt_date_ball);
		// Shows the current two-digit month until a month is picked.
		txt_date_ball.setText(sdf2.format(dateNow));
		rll_date_ball = (RelativeLayout) findViewById(R.id.rll_date_ball);
		rll_date_ball.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker offers only year and month and opens at gLTime, so it reopens on the
				// last chosen month.
				TimePickerDialog mDialogHourMinute = new TimePickerDialog.Builder()
						.setType(Type.YEAR_MONTH)
						.setCurrentMillseconds(gLTime)
						.setCallBack(new OnDateSetListener() {

							@Override
							public void onDateSet(
									TimePickerDialog timePickerView,
									long millseconds) {
								gLTime = millseconds;
								Date d = new Date(millseconds);
								String text = format.format(d);
								// The displayed text keeps only the month, while selDate keeps
								// year and month for the request.
								selDate = format2.format(d);
								txt_date_ball.setText(text);
								// Reloads from the first page with the new month and the current
								// kind and department filters.
								InitData("0", gType, gDeptId);
							}
						}).build();
				mDialogHourMinute.show(getSupportFragmentManager(), "all");
			}
		});
		// The list and adapter must exist before onResume's first InitData appends rows to them.
		applyData = new ArrayList<Map<String, String>>();
		adapter = new TiaoZhengJiLuAdapter(this, applyData);
		lv.setAdapter(adapter);
		// 初始化部门菜单
		this.initFilterDeptPopMenu();
		// 初始化状态菜单
		this.initFilterStatusPopMenu();
		//初始化部门下拉列表
		InitDeptData(strEnterpriseId);
	}

	// 初始化部门菜单
	private void initFilterDeptPopMenu() {
		// The list in this popup gets its adapter only when the InitDeptData reply arrives, so
		// until then opening it shows no entries.
		View contentView = View.inflate(this,
				R.layout.popwin_supplier_list, null);
		popDeptMenu = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		popDeptMenu.setOutsideTouchable(true);
		// Setting a background drawable is what lets outside touches dismiss a PopupWindow on
		// older Android versions.
		popDeptMenu.setBackgroundDrawable(new BitmapDrawable());
		popDeptMenu.setFocusable(true);
		popDeptMenu.setAnimationStyle(R.style.popwin_anim_style);
		popDeptMenu.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() { 
				// Undoes the up arrow and highlight colour that onClick set when the popup opened,
				// however the popup was closed.
				imgFilterDept.setBackgroundResource(R.drawable.icon_arrow_down);
				txtFilterDept.setTextColor(Color.parseColor("#444444"));
			}
		});
		popDeptListView = (ListView) contentView.findViewById(R.id.popwin_supplier_list_lv);
		// Tapping the area below the list closes the popup without changing the filter.
		contentView.findViewById(R.id.popwin_supplier_list_bottom).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				popDeptMenu.dismiss();
			}
		});
		popDeptListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				popDeptMenu.dismiss();
				String strDeptName = menuDataDept.get(pos).get("dept_name");
				txtFilterDept.setText(strDeptName);
				gDeptId = menuDataDept.get(pos).get("dept_id");
				// Position 0 is the "所有部门" entry added first by InitDeptData; its "-1" id is
				// replaced by "" so no dept_id is sent.
				if(pos == 0){
					gDeptId = "";
				}
				InitData("0", gType, gDeptId);
			}
		});
	}
	//初始化状态数据
	private void initFilterStatusMenuData() {
		// Order matters: positions 1 to 3 become gType "0", "1" and "2", which the adapter shows
		// as 重置, 增加 and 减少.
		menuDataStatus = new ArrayList<Map<String, String>>();
		String[] menuStr2 = { "全部", "重置", "增加", "减少" };
		int len = menuStr2.length;
		for (int i = 0; i < len; i++) {
			Map<String, String> map2 = new HashMap<String, String>();
			map2.put("name", menuStr2[i]);
			menuDataStatus.add(map2);
		}
	}

	// 初始化状态下拉列表
	private void initFilterStatusPopMenu() {
		//初始化状态数据
		this.initFilterStatusMenuData();
		
		View contentView = View.inflate(this,R.layout.popwin_supplier_list, null);
		popMenuStatus = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		popMenuStatus.setOutsideTouchable(true);
		popMenuStatus.setBackgroundDrawable(new BitmapDrawable());
		popMenuStatus.setFocusable(true);
		popMenuStatus.setAnimationStyle(R.style.popwin_anim_style);
		popMenuStatus.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				imgFilterStatus.setBackgroundResource(R.drawable.icon_arrow_down);
				txtFilterStatus.setTextColor(Color.parseColor("#444444"));
			}
		});
		popListViewStatus = (ListView) contentView.findViewById(R.id.popwin_supplier_list_lv);
		contentView.findViewById(R.id.popwin_supplier_list_bottom).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				popMenuStatus.dismiss();
			}
		});
		menuAdapterStatus = new SimpleAdapter(this, menuDataStatus,
				R.layout.item_listview_popwin, new String[] { "name" },
				new int[] { R.id.listview_popwind_tv });
		
		// 选择状态后重新查询
		popListViewStatus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				popMenuStatus.dismiss();
				String strSelect = menuDataStatus.get(pos).get("name");
				if(pos == 0){
					gType = "";
					txtFilterStatus.setText("全部");
				}else{
					// For example, picking position 2 (增加) gives gType "1", the same code the
					// adapter's "1" branch displays as 增加.
					gType =  "" + (pos - 1);
					txtFilterStatus.setText(strSelect);
				}
				InitData("0", gType, gDeptId);
				swipeRefreshLayout.index = 0;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, including first display, and always restarts
		// from the first page with the current filters.
		InitData("0", gType, gDeptId);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 部门菜单
		case R.id.filter_depment:
			imgFilterDept.setBackgroundResource(R.drawable.icon_arrow_up);// 箭头反转
			txtFilterDept.setTextColor(getResources().getColor(R.color.syscolor));
			// Drops the popup 2 pixels below the filter bar.
			popDeptMenu.showAsDropDown(llFilterDept, 0, 2);
			break;
		// 状态菜单
		case R.id.filter_status:
			imgFilterStatus.setBackgroundResource(R.drawable.icon_arrow_up);// 箭头反转
			txtFilterStatus.setTextColor(getResources().getColor(R.color.syscolor));
			// The kind adapter is attached each time this menu opens.
			popListViewStatus.setAdapter(menuAdapterStatus);
			popMenuStatus.showAsDropDown(llFilterStatus, 0, 2);
			break;
		default:
			break;
		}
	}

	// parmIndex:查询记录的开始index type:重置，增加，减少(空为全部) deptid
	private void InitData(final String parmIndex, final String parmType,
			final String parmDeptId) {
		// A start of "0" means a fresh query: the list and the refresh layout's paging index are
		// reset and gLoadSeq is bumped, so neither the new first page nor a late reply to an
		// earlier query appends to the wrong rows.
		if ("0".equals(parmIndex)) {
			if (applyData != null) {
				applyData.clear();
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			// Resetting the layout's index makes the next pull-up continue from the start of the
			// new query.
			swipeRefreshLayout.index = 0;
			gLoadSeq++;
		}
		// Captured per request; a callback acts only while this still equals gLoadSeq, that is,
		// while no newer fresh query has started.
		final int seq = gLoadSeq;
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/empLeaveChangePage.action";
		RequestParams params = new RequestParams();
		params.put("start", parmIndex);
		// Pages hold ten records, and start is the offset value passed in.
		params.put("limit", "10");
		params.put("EMP_ID", gUserId);
		if(!"".equalsIgnoreCase(selDate)){
		   params.put("date", selDate);
		}
		// An empty type or department leaves the parameter out, so the server applies no filter
		// for it.
		if(!"".equalsIgnoreCase(parmType)){
			params.put("type", parmType);
		}
		if(!"".equalsIgnoreCase(parmDeptId)){
			params.put("dept_id", parmDeptId);
		}
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On 401 the token is exchanged and the same request is sent again once with the
				// same start, type and department.
				if (statusCode == 401 && !initRetried && seq == gLoadSeq) {
					initRetried = true;
					AsyncHttpUtils.ExchangeToken(TiaoZhengJiLuActivity.this);
					// When the start was "0", the resend clears the list and bumps gLoadSeq again,
					// so its own reply is the one accepted.
					InitData(parmIndex, parmType, parmDeptId);
				} else {
					// Cleared so that a later, separate 401 can trigger a resend again.
					initRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// Any success clears the flag, even one whose rows are then dropped as stale.
				initRetried = false;
				// Replies from an older query and non-200 replies are ignored.
				if (statusCode == 200 && seq == gLoadSeq) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_msg = jsonObject.getString("message");
						// Rows are read only for this result code; any other result leaves the
						// list unchanged.
						if (return_status.equalsIgnoreCase("10000001")) {
							JSONArray jsonArray = jsonObject.optJSONArray("root");
							int iArrSize = jsonArray.length();
							if (iArrSize == 0) {
								// An empty page shows the no-data view only when nothing is listed
								// yet; an empty later page leaves the current rows in place.
								if (applyData.size() <= 0) {
									swipeRefreshLayout.setVisibility(View.GONE);
									rllCnt.setVisibility(View.VISIBLE);
									// 手动添加提示内容
									TextView tvNoData = new TextView(
											TiaoZhengJiLuActivity.this);
									tvNoData.setTextColor(Color.BLACK);
									tvNoData.setTextSize(18);
									tvNoData.setText("没有数据!");
									LayoutParams layoutParams = new RelativeLayout.LayoutParams(
											RelativeLayout.LayoutParams.WRAP_CONTENT,
											RelativeLayout.LayoutParams.WRAP_CONTENT);
									layoutParams
											.addRule(RelativeLayout.CENTER_IN_PARENT);
									UIUtil.showNoData(rllCnt, tvNoData, layoutParams);
								}
							} else {
								swipeRefreshLayout.setVisibility(View.VISIBLE);
								rllCnt.setVisibility(View.GONE);
								// optString returns "" for a missing key, so the map values stay
								// non-null; the adapter's split of createTime depends on this.
								for (int i = 0; i < iArrSize; i++) {
									JSONObject jsonItemObj = jsonArray
											.optJSONObject(i);
									String type = jsonItemObj.optString("type");
									String empId = jsonItemObj.optString("empId");
									String deptName = jsonItemObj.optString("deptName");
									String empName = jsonItemObj.optString("empName");
									String operatorId = jsonItemObj.optString("operatorId");
									String createTime = jsonItemObj.optString("createTime");
									String operatorName = jsonItemObj.optString("operatorName");
									String beforeDays = jsonItemObj.optString("beforeDays");
									String affterDays = jsonItemObj.optString("affterDays");
									String changeDays = jsonItemObj.optString("changeDays");
									String pkId = jsonItemObj.optString("pkId");
									String leave_name = jsonItemObj.optString("leave_name");
									
									Map<String, String> map = new HashMap<String, String>();
									map.put("type", type);
									map.put("empId", empId);
									map.put("deptName", deptName);
									map.put("empName", empName);
									map.put("operatorId", operatorId);
									map.put("createTime", createTime);
									map.put("operatorName", operatorName);
									map.put("beforeDays", beforeDays);
									map.put("affterDays", affterDays);
									map.put("changeDays", changeDays);
									map.put("pkId", pkId);
									map.put("leave_name", leave_name);
									applyData.add(map);
								}
								// One notify after the whole page is added.
								adapter.notifyDataSetChanged();
							}
						}
					} catch (JSONException e) {
						// On a parse error, rows added before it stay in the list but the adapter
						// is not notified here.
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	//初始化部门
	private void InitDeptData(final String parmEmpId){
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		// Fetches the department list for the stored enterprise id; the method's parameter only
		// travels to the resend.
		String url = ContentLink.URL_PATH + "/phone/getadlist.action";
		RequestParams params = new RequestParams();
		params.put("enterpriseId", gEnterpriseId);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// Uses its own retry flag, separate from the list request's.
				if (statusCode == 401 && !initDeptRetried) {
					initDeptRetried = true;
					AsyncHttpUtils.ExchangeToken(TiaoZhengJiLuActivity.this);
					InitDeptData(parmEmpId);
				} else {
					initDeptRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				initDeptRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_msg = jsonObject.getString("message");
						if (return_status.equalsIgnoreCase("10000001")) {
							JSONArray jsonArray = jsonObject.optJSONArray("telList");
							int iArrSize = jsonArray.length();
							// Rebuilt from scratch with the "所有部门" entry first, so server
							// departments start at position 1.
							menuDataDept = new ArrayList<Map<String, String>>();
							
							Map<String, String> map2 = new HashMap<String, String>();
							map2.put("dept_id", "-1");
							map2.put("dept_name", "所有部门");
							menuDataDept.add(map2);
							
							for (int i = 0; i < iArrSize; i++) {
								JSONObject jsonItemObj = jsonArray.optJSONObject(i);
								String strDeptId = jsonItemObj.optString("deptId");
								String strDeptName = jsonItemObj.optString("deptname");
								Map<String, String> map = new HashMap<String, String>();
								map.put("dept_id", strDeptId);
								map.put("dept_name", strDeptName);
								menuDataDept.add(map);
							}
							menuDeptAdapter = new KaoQingDeptAdapter(
									TiaoZhengJiLuActivity.this, menuDataDept);
							// Each successful reply replaces the popup's adapter with one over the
							// new list.
							popDeptListView.setAdapter(menuDeptAdapter);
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
		// Matches registerReceiver in initView.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	// 调整记录的适配器
	class TiaoZhengJiLuAdapter extends ArrayAdapter<Map<String, String>> {
		private Context mContext;

		/**
		 * Resource 0 is passed because getView inflates its own row layout; the list given here is
		 * applyData, shared with the activity.
		 */
		public TiaoZhengJiLuAdapter(Context context,
				List<Map<String, String>> list) {
			super(context, 0, list);
			mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Row views found once are cached in a ViewHolder on the view's tag and reused when
			// Android recycles the view.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				convertView = inflater.inflate(
						R.layout.activity_tiaozheng_jilu_item, parent, false);
				holder = new ViewHolder();
				holder.txtNameAndDept = (TextView) convertView.findViewById(R.id.txt_name_dept);
				holder.txtTime = (TextView) convertView.findViewById(R.id.txt_time);
				holder.txtType = (TextView) convertView.findViewById(R.id.txt_type);
				holder.txtShichang = (TextView) convertView.findViewById(R.id.txt_shichang);
				holder.txtShiChangO = (TextView) convertView.findViewById(R.id.txt_shichang_o);
				holder.txtShiChangN = (TextView) convertView.findViewById(R.id.txt_shichang_n);
				holder.txtCaozuoren = (TextView) convertView.findViewById(R.id.txt_caozuoren);
				holder.layout_status = (RelativeLayout) convertView.findViewById(R.id.layout_status);
				holder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 获得数据
			Map<String, String> map = getItem(position);
			String type = map.get("type");
			String empId = map.get("empId");
			String deptName = map.get("deptName");
			String empName = map.get("empName");
			String operatorId = map.get("operatorId");
			String createTime = map.get("createTime");
			String operatorName = map.get("operatorName");
			String beforeDays = map.get("beforeDays");
			String affterDays = map.get("affterDays");
			String changeDays = map.get("changeDays");
			String pkId = map.get("pkId");
			String leave_name = map.get("leave_name");
			
			// 姓名加部门
			String strNameAndDept = empName + " " + deptName;
			// Name and department are joined with one space.
			holder.txtNameAndDept.setText(strNameAndDept);
			// 时间：显示年月+时间
			String strTime = createTime;
			// A value with exactly one space, such as a date followed by a time, is shown on two
			// lines; a value with no space or with several is shown as it is.
			if(createTime.split(" ").length == 2){
				strTime = createTime.split(" ")[0] + "\n" + createTime.split(" ")[1];
			}
			holder.txtTime.setText(strTime);
			// 类型
			holder.txtType.setText("类型: " + leave_name);
			// 时长
			holder.txtShichang.setText("调整时长: " + changeDays + "天");
			
			holder.txtShiChangO.setText("原时长: " + beforeDays + "天");
			holder.txtShiChangN.setText("新时长: " + affterDays + "天");
			// 操作人
			holder.txtCaozuoren.setText("操作人: " + operatorName);
			// 调整状态
			if ("0".equals(type)) {
				// Type "0", "1" and "2" each set their own label and background; any other value
				// sets neither.
				holder.tv_status.setText("重置");
				holder.layout_status.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_corner_8));
			} else if ("1".equals(type)) {
				holder.tv_status.setText("增加");
				holder.layout_status.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_corner_7));
			} else if ("2".equals(type)) {
				holder.tv_status.setText("减少");
				holder.layout_status.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_corner_6));
			}
			return convertView;
		}

		/**
		 * Holds the row's views so getView skips findViewById on reused rows.
		 */
		class ViewHolder {
			TextView txtNameAndDept, txtTime, txtType, txtShichang, txtShiChangO,txtShiChangN,
					txtCaozuoren;
			RelativeLayout layout_status;
			TextView tv_status;
		}
	}
}
