/*
 * Shows a paged list of submitted applications that are fetched by HTTP POST and narrowed by type,
 * status, day and applicant filters. Each filter change, the pull-down refresh and a picked date
 * reload from start 0, while pull-up appends the next page at the index the refresh layout
 * reports. InitData tags each start-0 load with a new sequence number so that responses from
 * superseded loads are dropped. A 401 failure triggers one token exchange and one resend. Tapping
 * a row opens its detail and marks it read, and a broadcast on the action string marks the same
 * row read again.
 */
package cn.nj.suberbtechoa.archives;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.nj.suberbtechoa.BaseActivity;
import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.apply.SelectLeaderActivity;
import cn.nj.suberbtechoa.archives.adapter.ArchivesApplyListAdapter;
import cn.nj.suberbtechoa.utils.AndroidUtils;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.UIUtil;
import cn.nj.suberbtechoa.widget.DateWindow;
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

public class ArchivesApplyListActivity extends BaseActivity implements OnClickListener {
	SwipyRefreshLayout swipeRefreshLayout;
	ListView lv;
	RelativeLayout rllCnt;
	TextView txtTitle;
	ArchivesApplyListAdapter adapter = null;
	/**
	 * Backs the list adapter: start-0 loads and filter changes clear it, and each successful page
	 * appends one map per JSON row.
	 */
	private List<Map<String, String>> applyData = null;
	//查询筛选条件	
	String strCreateName = "";
	/**
	 * Applicant code sent as applyerCode on every request; it is empty until a person is picked in
	 * the applicant selector.
	 */
	String strCreateCode = "";
	private String gUsrCode = "";
	/**
	 * Comma-joined codes of every application type, which is what the "all" choice sends; a
	 * specific type menu choice replaces it with a single code.
	 */
	private String gType = Dictionary.QINJIA+","+Dictionary.JIABAN+","+Dictionary.CHUCHAI+","+Dictionary.QITA+","+Dictionary.WAICHU+","+Dictionary.YINZHANG+","+Dictionary.BUKA;; // 类型
	/**
	 * Status filter sent as pass only when non-empty; the status menu sets it to "", "4" or "5".
	 */
	private String gPass = ""; // 状态
	/**
	 * Day bounds sent as startTime/endTime only when non-empty; a picked date sets both, and a
	 * type choice clears both.
	 */
	private String gBeginTime = "";
	private String gEndTime = "";
	private List<Map<String, String>> menuData;
	private PopupWindow popMenu;
	private LinearLayout llFilterApply;
	private TextView txtFilterApply;
	private ImageView imgFilterApply;
	private SimpleAdapter menuAdapter;
	private ListView popListView;
	private PopupWindow popMenu2;
	private SimpleAdapter menuAdapter2;
	private ListView popListView2;
	private List<Map<String, String>> menuData2;
	private RelativeLayout rll_date_ball;
	private TextView txt_date_ball;
	private DateWindow dateWin;
	private LinearLayout filter_person,filter_status;
	private TextView txt_filter_status,txt_filter_person;
	private ImageView img_filter_status, img_filter_person;
	
	/**
	 * Scroll position and top offset of the first visible row, saved on item click and zeroed by
	 * pull-down refresh.
	 */
	int gCurrentPosition = 0;
	int gCurrentTop = 0;
	/**
	 * Row last opened; the broadcast receiver marks this same index read.
	 */
	int selectIndex = 0;
	/**
	 * Bumped by every start-0 load; a response whose captured value no longer matches is ignored,
	 * so a late page from an older filter cannot land in the new list.
	 */
	private int gRequestSeq = 0;
	/**
	 * Set just before the 401 resend so that the resent request captures isRetry as true and
	 * cannot retry a second time.
	 */
	private boolean gTokenRetry = false;
	/**
	 * Intent action the receiver listens for to mark the opened row read.
	 */
	public static final String action = "archivesapplyactivity.broadcast.action";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_archives_apply_list);

		initView();
	}

	private void initView() {

		// The receiver is registered here and unregistered in onDestroy, so the two must stay
		// paired.
		IntentFilter filter = new IntentFilter(action);
		registerReceiver(broadcastReceiver, filter);
		// 获取用户信息
		SharedPreferences spf = getSharedPreferences("myuser",
				MODE_PRIVATE);
		// The user code stored at login is sent as emp_code on every request.
		String strUsrCode = spf.getString("my_user_code", "");
		gUsrCode = strUsrCode;
		Intent intent = this.getIntent();
		String strTitle = intent.getStringExtra("title");
		intent.getStringExtra("type");
		filter_person = (LinearLayout) findViewById(R.id.filter_person);
		filter_person.setOnClickListener(this);
		
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		txtTitle = (TextView) findViewById(R.id.txt_tips);
		txtTitle.setText(strTitle);

		llFilterApply = (LinearLayout) findViewById(R.id.filter_apply);
		llFilterApply.setOnClickListener(this);
		txtFilterApply = (TextView) findViewById(R.id.txt_filter_apply);
		imgFilterApply = (ImageView) findViewById(R.id.img_filter_apply);
		imgFilterApply.setBackgroundResource(R.drawable.icon_arrow_down);
		
		rllCnt = (RelativeLayout) findViewById(R.id.rll_cnt);
		// 初始化筛选条件信息
		filter_status = (LinearLayout) findViewById(R.id.filter_status);
		filter_status.setOnClickListener(this);
		txt_filter_status = (TextView) findViewById(R.id.txt_filter_status);
		
		img_filter_status = (ImageView) findViewById(R.id.img_filter_status);
		img_filter_person = (ImageView) findViewById(R.id.img_filter_person);
		txt_filter_person = (TextView) findViewById(R.id.txt_filter_person);
		img_filter_status.setBackgroundResource(R.drawable.icon_arrow_down);
		img_filter_person.setBackgroundResource(R.drawable.icon_arrow_down);
		
		Date dateNow = new Date();
		SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd");
		txt_date_ball = (TextView) findViewById(R.id.txt_date_ball);
		txt_date_ball.setText(sdf2.format(dateNow));
		rll_date_ball = (RelativeLayout) findViewById(R.id.rll_date_ball);
		rll_date_ball.setOnClickListener(this);

		// 启动下拉刷新
		swipeRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipe_container);
		swipeRefreshLayout.setFirstIndex(0);
		swipeRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
			// 处理下拉刷新
			@Override
			public void onRefresh(int index) {
				// Pull-down refresh clears the saved scroll position and reloads from start 0,
				// keeping the status, date and applicant filters and resetting the type to all types.
				gCurrentPosition = 0;
				gCurrentTop = 0;

				if (applyData != null) {
					applyData.clear();
				}
				txtFilterApply.setText("全部申请");
				gType = Dictionary.QINJIA+","+Dictionary.JIABAN+","+Dictionary.CHUCHAI+","+Dictionary.QITA+","+Dictionary.WAICHU+","+Dictionary.YINZHANG+","+Dictionary.BUKA;
				InitData("0", gUsrCode, gType, gPass, gBeginTime,
						gEndTime, strCreateCode);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				swipeRefreshLayout.setRefreshing(false);
			}

			// 处理上拉数据加载
			@Override
			public void onLoad(int index) {
				
				// The layout's index becomes the start parameter as text, with the current
				// filters, so the next page is appended to applyData.
				String strIndex = (index + "");
				InitData(strIndex, gUsrCode, gType, gPass, gBeginTime,
						gEndTime, strCreateCode);
				
				// InitData is asynchronous, so this notify only redraws what is already in the
				// list; the new rows are shown by notifyDataSetChanged in onSuccess.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				swipeRefreshLayout.setRefreshing(false);
			}
		});

		lv = (ListView) findViewById(R.id.listView1);
		lv.setOnItemClickListener(new OnItemClickListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The scroll position is captured before the detail screen opens; with no child
				// view the offset falls back to 0.
				gCurrentPosition = lv.getFirstVisiblePosition();
				View v = lv.getChildAt(0);
				gCurrentTop = (v == null) ? 0 : v.getTop();

				// position indexes applyData directly because the adapter is built on that same
				// list.
				String strApplyID = applyData.get(position).get("apply_id"); // id
				String strApplyType = applyData.get(position).get("apply_type"); // 类型
				Intent it = new Intent(getBaseContext(), ArchivesApplyDetailActivity.class);
				it.putExtra("apply_id", strApplyID);
				it.putExtra("apply_type", strApplyType);
				startActivity(it);
				
				// The opened row is marked read locally at once, and its index is kept for the
				// later broadcast.
				selectIndex = position;
				applyData.get(selectIndex).put("archives_readed", "1");
				adapter.notifyDataSetChanged();
			}
		});
		// Adapter and list are created before the menus and the first InitData, because InitData
		// and every menu handler touch applyData and adapter.
		applyData = new ArrayList<Map<String, String>>();
		adapter = new ArchivesApplyListAdapter(ArchivesApplyListActivity.this,
				applyData);
		lv.setAdapter(adapter);

		// 初始化下拉筛选信息
		initFilterMenuData();
		initFilterPopMenu();
		initFilterMenuData2();
		initFilterPopMenu2();
		
		// Picking a day sets both bounds from the picked string and reloads from 0 with the other
		// filters kept.
		dateWin = new DateWindow(this, null);
		dateWin.setOnDatePickedListener(new DateWindow.OnDatePickedListener() {

			@SuppressLint("SimpleDateFormat")
			@Override
			public void onDatePicked(String dateString) {
				// The start bound comes from AndroidUtils.getStartDate; the end bound is the
				// picked string parsed and re-emitted as yyyy-MM-dd, so each gets a time suffix
				// below and the range covers that whole day.
				gBeginTime = AndroidUtils.getStartDate(dateString);

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date date = null;
				try {
					date = sdf.parse(dateString);
					gEndTime = sdf.format(sdf.parse(dateString));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				gBeginTime += " 00:00:00";
				gEndTime += " 23:59:59";
				SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd");
				// The date ball shows only month and day of the picked date.
				txt_date_ball.setText(sdf2.format(date));

				InitData("0", gUsrCode, gType, gPass,
						gBeginTime, gEndTime, strCreateCode);
			}
		});

		// 刷新页面
		InitData("0", gUsrCode, gType, gPass, gBeginTime,
				gEndTime, strCreateCode);

	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	/**
	 * Routes clicks from the type, status, applicant and date controls; each filter control flips
	 * its arrow up and highlights its label until its popup dismisses or a result returns.
	 */
	@Override
	public void onClick(View v) {
		int resId = v.getId();
		switch (resId) {
		case R.id.filter_apply:
			imgFilterApply.setBackgroundResource(R.drawable.icon_arrow_up);
			txtFilterApply.setTextColor(getResources().getColor(R.color.syscolor));
			popListView.setAdapter(menuAdapter);
			popMenu.showAsDropDown(llFilterApply, 0, 2);
			break;
		case R.id.filter_status:
			txt_filter_status.setTextColor(getResources().getColor(R.color.syscolor));
			img_filter_status.setBackgroundResource(R.drawable.icon_arrow_up);

			popListView2.setAdapter(menuAdapter2);
			// The status popup is anchored under the type filter view, like the type popup and the
			// date window.
			popMenu2.showAsDropDown(llFilterApply, 0, 2);
			break;
		case R.id.filter_person:
			txt_filter_person.setTextColor(getResources().getColor(R.color.syscolor));
			img_filter_person.setBackgroundResource(R.drawable.icon_arrow_up);
			// isAll asks the selector to offer an all-people choice; the result returns to
			// onActivityResult with request code 100.
			Intent intent = new Intent(this, SelectLeaderActivity.class);
			intent.putExtra("isAll", true);
			intent.putExtra("title", "选择申请人");
			startActivityForResult(intent, 100);
			break;
		case R.id.rll_date_ball:
			dateWin.showAsDropDown(llFilterApply);
			break;
		}

	}

	@SuppressWarnings("unchecked")
	private void initFilterMenuData() {
		// Menu labels are matched by exact text in the item handler, so renaming one here requires
		// the same change there.
		menuData = new ArrayList<Map<String, String>>();
		String[] menuStr2 = { "全部申请", "请假申请", "加班申请", "补卡申请", "出差申请", "外出申请", "印章申请","其它申请"};

		int len = menuStr2.length;
		for (int i = 0; i < len; i++) {
			Map<String, String> map2 = new HashMap<String, String>();
			map2.put("name", menuStr2[i]);
			menuData.add(map2);
		}
	}

	@SuppressWarnings("deprecation")
	private void initFilterPopMenu() {
		// Rebuilds menuData, so the adapter created below binds to this fresh list rather than to
		// the one built in initView.
		initFilterMenuData();

		View contentView = View.inflate(this,
				R.layout.popwin_supplier_list, null);
		popMenu = new PopupWindow(contentView, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		popMenu.setOutsideTouchable(true);
		// A background drawable is set together with outside-touchable and focusable so that
		// touches outside the popup dismiss it.
		popMenu.setBackgroundDrawable(new BitmapDrawable());
		popMenu.setFocusable(true);
		popMenu.setAnimationStyle(R.style.popwin_anim_style);// 设置动画
		popMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
			// Restores the arrow and the grey label whenever the type popup closes, whether by a
			// choice, the bottom area or an outside touch.
			public void onDismiss() {
				imgFilterApply.setBackgroundResource(R.drawable.icon_arrow_down);
				txtFilterApply.setTextColor(Color.parseColor("#444444"));
			}
		});

		popListView = (ListView) contentView
				.findViewById(R.id.popwin_supplier_list_lv);

		contentView.findViewById(R.id.popwin_supplier_list_bottom)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						popMenu.dismiss();
					}
				});

		menuAdapter = new SimpleAdapter(ArchivesApplyListActivity.this, menuData,
				R.layout.item_listview_popwin, new String[] { "name" },
				new int[] { R.id.listview_popwind_tv });

		popListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				popMenu.dismiss();
				String strSelect = menuData.get(pos).get("name");
				txtFilterApply.setText(strSelect);

				// Maps the chosen label to its type code; "全部申请" restores the full comma-joined
				// list, and an unmatched label leaves gType unchanged.
				if (strSelect.equalsIgnoreCase("全部申请")) {
					gType = Dictionary.QINJIA+","+Dictionary.JIABAN+","+Dictionary.CHUCHAI+","+Dictionary.QITA+","+Dictionary.WAICHU+","+Dictionary.YINZHANG+","+Dictionary.BUKA;
				}else if (strSelect.equalsIgnoreCase("请假申请")) {
					gType = Dictionary.QINJIA;
				} else if (strSelect.equalsIgnoreCase("加班申请")) {
					gType = Dictionary.JIABAN;
				} else if (strSelect.equalsIgnoreCase("出差申请")) {
					gType = Dictionary.CHUCHAI;
				} else if (strSelect.equalsIgnoreCase("外出申请")) {
					gType = Dictionary.WAICHU;
				} else if (strSelect.equalsIgnoreCase("其它申请")) {
					gType = Dictionary.QITA;
				} else if (strSelect.equalsIgnoreCase("印章申请")) {
					gType = Dictionary.YINZHANG;
				} else if (strSelect.equalsIgnoreCase("补卡申请")) {
					gType = Dictionary.BUKA;
				}

				if (applyData != null) {
					applyData.clear();
				}
				// A type change also resets the status label, status and date bounds, but keeps
				// the applicant code and the date ball text.
				txt_filter_status.setText("全部状态");
				gPass = "";
				gBeginTime = "";
				gEndTime = "";
				InitData("0", gUsrCode, gType, gPass,
						gBeginTime, gEndTime, strCreateCode);

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// Resets paging so the next pull-up continues after this new first page.
				swipeRefreshLayout.index = 0;
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void initFilterMenuData2() {
		menuData2 = new ArrayList<Map<String, String>>();
		String[] menuStr2 = {"全部状态", "存档", "回执" };

		int len = menuStr2.length;
		for (int i = 0; i < len; i++) {
			Map<String, String> map2 = new HashMap<String, String>();
			map2.put("name", menuStr2[i]);
			menuData2.add(map2);
		}
	}

	@SuppressWarnings("deprecation")
	private void initFilterPopMenu2() {
		// Same popup setup as the type menu, but bound to the status list and status label.
		initFilterMenuData2();

		View contentView = View.inflate(this,
				R.layout.popwin_supplier_list, null);

		popMenu2 = new PopupWindow(contentView, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		popMenu2.setOutsideTouchable(true);
		popMenu2.setBackgroundDrawable(new BitmapDrawable());
		popMenu2.setFocusable(true);
		popMenu2.setAnimationStyle(R.style.popwin_anim_style);// 设置动画
		popMenu2.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				img_filter_status.setBackgroundResource(R.drawable.icon_arrow_down);
				txt_filter_status.setTextColor(Color.parseColor("#444444"));
			}
		});

		popListView2 = (ListView) contentView
				.findViewById(R.id.popwin_supplier_list_lv);

		contentView.findViewById(R.id.popwin_supplier_list_bottom)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						popMenu2.dismiss();
					}
				});

		menuAdapter2 = new SimpleAdapter(ArchivesApplyListActivity.this,
				menuData2, R.layout.item_listview_popwin,
				new String[] { "name" }, new int[] { R.id.listview_popwind_tv });

		popListView2.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {

				popMenu2.dismiss();
				String strSelect = menuData2.get(pos).get("name");
				txt_filter_status.setText(strSelect);

				// "全部状态" clears pass so the request omits it; "存档" and "回执" send the codes "4" and
				// "5".
				if (strSelect.equalsIgnoreCase("全部状态")) {
					gPass = "";
					txt_filter_status.setText("全部状态");
				} else if (strSelect.equalsIgnoreCase("存档")) {
					gPass = "4";
				} else if (strSelect.equalsIgnoreCase("回执")) {
					gPass = "5";
				}

				if (applyData != null) {
					applyData.clear();
				}
				
				// Status change reloads from 0 with the type, dates and applicant unchanged.
				InitData("0", gUsrCode, gType, gPass,
						gBeginTime, gEndTime, strCreateCode);

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				swipeRefreshLayout.index = 0;
			}
		});
	}

	// 读取列表信息
	@SuppressWarnings("deprecation")
	private void InitData(final String parmIndex, final String parmUsrCode,
			final String parmApplyType, final String parmPass,
			final String parmBeginTime, final String parmEndTime,
			final String parmEmpCode) {

		// Only a start-0 load starts a new sequence and empties the list; later pages reuse the
		// current sequence, so a reset made meanwhile discards their responses.
		if ("0".equals(parmIndex)) { // 第一次加载的时候
			gRequestSeq++;

			if (applyData != null) {
				applyData.clear();
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged(); // 刷新
			}
			swipeRefreshLayout.index = 0;
		}

		swipeRefreshLayout.setVisibility(View.VISIBLE);
		rllCnt.setVisibility(View.GONE);

		// Sequence and retry flag are captured per request so that the callbacks judge this
		// request and not whichever one ran last.
		final int reqSeq = gRequestSeq;
		final boolean isRetry = gTokenRetry;
		gTokenRetry = false;
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		final String url = ContentLink.URL_PATH
		+ "/phone/findSendApplyPage.action";
		final RequestParams params = new RequestParams();
		params.put("start", parmIndex);
		// Page size is fixed at ten rows per request.
		params.put("limit", "10");
		params.put("emp_code", parmUsrCode);
		params.put("applyerCode", parmEmpCode);
		
		// Empty filters are left out of the request entirely rather than sent as empty strings.
		if (!parmApplyType.equalsIgnoreCase("")) {
			params.put("apply_type", parmApplyType);
		}
		if (!parmPass.equalsIgnoreCase("")) {
			params.put("pass", parmPass);
		}

		if (!parmBeginTime.equalsIgnoreCase("")) {
			params.put("startTime", parmBeginTime);
		}
		if (!parmEndTime.equalsIgnoreCase("")) {
			params.put("endTime", parmEndTime);
		}
		// 打印系统时间
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");// 设置日期格式  
		Log.d("||||||||||||||starttime", df.format(new Date()));// new Date()为获取当前系统时间 

		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				//失败，打印错误信息
				error.printStackTrace();
				// 打印系统时间
				SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");// 设置日期格式  
				Log.d("||||||||failendtime", df.format(new Date()));// new Date()为获取当前系统时间

					// After a 401 the token is exchanged and the same request is sent again once with
					// identical arguments, so the page index and filters are kept.
					if (statusCode == 401 && !isRetry && reqSeq == gRequestSeq) {
						AsyncHttpUtils.ExchangeToken(ArchivesApplyListActivity.this);
						gTokenRetry = true;
						InitData(parmIndex, parmUsrCode,
								parmApplyType ,parmPass,
								parmBeginTime, parmEndTime, parmEmpCode);
					}
				
			}

			@SuppressLint("DefaultLocale")
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Stale response: a newer start-0 load has changed the sequence since this request
				// was sent.
				if (reqSeq != gRequestSeq) {
					return;
				}
				if (statusCode == 200) {
					// 打印系统时间
					SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");// 设置日期格式  
					Log.d("||||||||successendtime", df.format(new Date()));// new Date()为获取当前系统时间
					String retData = new String(responseBody);

					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						// Rows are read only when result equals "10000001"; any other result
						// leaves the list as it is.
						if (return_status.equalsIgnoreCase("10000001")) {
							JSONArray jsonArray = jsonObject.optJSONArray("root");

							// With the root key absent, optJSONArray returns null, so length()
							// throws, and the general catch below swallows it without changing the
							// list.
							int iArrSize = jsonArray.length();
							if (iArrSize != 0) {
								swipeRefreshLayout.setVisibility(View.VISIBLE);
								rllCnt.setVisibility(View.GONE);
								for (int i = 0; i < iArrSize; i++) {
									JSONObject jsonItemObj = jsonArray.optJSONObject(i);
									String strReaded = jsonItemObj.optString("readed");
									String strApplyID = jsonItemObj.optString("pkId");
									String strCreateTime = jsonItemObj.optString("create_time");
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
									SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd HH:mm");
									try{
										// Shortens create_time from yyyy-MM-dd HH:mm to MM-dd
										// HH:mm; if parsing fails, the raw server string is kept.
										strCreateTime = sdf2.format(sdf.parse(strCreateTime));
									}catch(Exception e){
										
									}
									String strDept = jsonItemObj.optString("dept_name");
									String strEmpCode = jsonItemObj.optString("emp_code");
									String strName = jsonItemObj.optString("emp_name");
									String strType = jsonItemObj.optString("apply_type");
									String strCnt = jsonItemObj.optString("apply_main");
									String pass = jsonItemObj.optString("pass");
									String leaveApplyType = jsonItemObj.optString("leaveApplyType");

									// The keys here are what the adapter and the item click
									// handler read, and archives_readed is what both read-marking
									// paths overwrite.
									Map<String, String> map = new HashMap<String, String>();
									map.put("archives_readed", strReaded);
									map.put("apply_id", strApplyID);
									map.put("apply_time", strCreateTime);
									map.put("apply_dept", strDept);
									map.put("apply_emp_code", strEmpCode);
									map.put("apply_name", strName);
									map.put("apply_type", strType);
									map.put("apply_content", strCnt);
									map.put("pass", pass);
									map.put("leaveApplyType", leaveApplyType);
									applyData.add(map);
								}

								adapter.notifyDataSetChanged(); // 刷新
							} else {
								// Each empty first page replaces the "no data" TextView in rllCnt
								// instead of adding another.
								if (applyData.size() <= 0) {
									swipeRefreshLayout.setVisibility(View.GONE);
									rllCnt.setVisibility(View.VISIBLE);
									TextView tvNoData = new TextView(ArchivesApplyListActivity.this);
									tvNoData.setTextColor(0xff000000);
									tvNoData.setTextSize(18);
									tvNoData.setText("没有数据!");

									LayoutParams layoutParams = new LayoutParams(
											LayoutParams.WRAP_CONTENT,
											LayoutParams.WRAP_CONTENT);
									layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

									UIUtil.showNoData(rllCnt, tvNoData, layoutParams);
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
		super.onDestroy();
		unregisterReceiver(broadcastReceiver); //销毁时反注册,否则activity会泄露 
	}
	// 接收到通知，将当前Item标记为已读
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			//更新当前的Item
			applyData.get(selectIndex).put("archives_readed","1");
			adapter.notifyDataSetChanged(); // 刷新
		}
	};
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	      
	    // Only result code 200 from the selector is handled; an empty leader_name shows the
	    // all-people label, and leader_code is sent as is.
	    if (requestCode == 100 && resultCode == 200) {
	    	img_filter_person.setBackgroundResource(R.drawable.icon_arrow_down);
	    	strCreateName = data.getStringExtra("leader_name");
			strCreateCode = data.getStringExtra("leader_code");
			if (strCreateName.equals("")) {
				txt_filter_person.setText("全部人员");
			}
			else {
				txt_filter_person.setText(strCreateName);
			}
			// Applicant change reloads from 0 with the type, status and dates kept.
			InitData("0", gUsrCode, gType, gPass, gBeginTime,
					gEndTime, strCreateCode);	          
	    }
	}
}
