/*
 * Shows a paged list of already-processed approval items fetched over HTTP, filtered by
 * department, status and date range. onCreateView inflates the layout once and registers a refresh
 * receiver, and initView wires the filter popups, swipe refresh and row clicks before starting the
 * first loads. InitData appends server rows into approvaledData, the list instance the adapter
 * displays. Every filter change, pull-to-refresh and broadcast reloads from start "0" using the
 * shared fields gDeptId, gStatus, gBeginTime and gEndTime. Each of the three requests keeps its
 * own flag so that a 401 triggers a token exchange and a single resend.
 */
package cn.nj.suberbtechoa.approval.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.approval.ApprovalActivity;
import cn.nj.suberbtechoa.approval.ApprovalDetailActivity;
import cn.nj.suberbtechoa.approval.OnChangeMainActivityDatas;
import cn.nj.suberbtechoa.approval.adapter.ApprovaledAdapter;
import cn.nj.suberbtechoa.approval.adapter.DeptAndDateAdapter;
import cn.nj.suberbtechoa.customer.CustomerInfoDetailActivity;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.UIUtil;
import cn.nj.suberbtechoa.widget.BeDateDialog;
import cn.nj.suberbtechoa.widget.swipyrefreshlayout.SwipyRefreshLayout;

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

public class Approvaled_F extends Fragment implements View.OnClickListener {
	/**
	 * Each retry flag is true only between resending a request after a 401 and that request's next
	 * callback, so a second consecutive 401 is not resent; success or any other failure clears it.
	 */
	private boolean numRetried = false;
	private boolean dataRetried = false;
	private boolean deptRetried = false;

	private View layout;
	ListView lv;
	ApprovaledAdapter adapter = null;
	/**
	 * Created once in initView and handed to the adapter, so it must only be cleared or appended
	 * to, never reassigned, or the adapter would keep showing the old list.
	 */
	private List<Map<String, String>> approvaledData = null;
	String gSortType = "create_time";
	String gAscDesc = "";
	/**
	 * Id of the chosen status menu entry; "" means no status filter, and InitData then omits the
	 * passed parameter.
	 */
	String gStatus = "";
	/**
	 * Both are "" until the date dialog returns, then hold whole-day bounds such as "yyyy-MM-dd
	 * 00:00:00" and "yyyy-MM-dd 23:59:59".
	 */
	String gBeginTime = "";
	String gEndTime = "";
	private String gUsrCode = "";
	/**
	 * "" means all departments, matching the id of the first department menu entry.
	 */
	private String gDeptId = "";
	private String empId = "";
	private String gEnterpriseId;
	SwipyRefreshLayout swipeRefreshLayout;
	RelativeLayout rllCnt;

	/**
	 * Scroll position and top offset of the first visible row, captured just before a row opens
	 * the detail screen; pull-to-refresh resets both to 0.
	 */
	int gCurrentPosition = 0;
	int gCurrentTop = 0;

	private ListView popDeptListView;
	private PopupWindow popDeptMenu;

	private ListView popDateListView;
	private PopupWindow popDateMenu;

	private DeptAndDateAdapter menuDeptAdapter;
	private DeptAndDateAdapter menuDateAdapter;
	private List<Map<String, String>> menuDeptDept;
	private List<Map<String, String>> menuDateDept;
	private RelativeLayout rll_date_ball;

	private LinearLayout llFilterDate;
	private TextView txtFilterDate;
	private ImageView imgFilterDate;

	private LinearLayout llFilterDept;
	private TextView txtFilterDept;
	private ImageView imgFilterDept;
	private BeDateDialog bd;
	/**
	 * Range type handed to BeDateDialog.setDate and replaced by the value the dialog reports on
	 * each selection.
	 */
	private String timeType="6";
	/**
	 * Incremented by every first-page load; each request captures it, and a response is ignored
	 * once it has moved on. Example: two filters picked quickly send seq 1 then 2, and a late
	 * reply for 1 is dropped, so rows from the old filter never mix in.
	 */
	private int gRequestSeq = 0;
	public static final String action = "approvaled_f.broadcast.action";
	
	/**
	 * Set in onAttach; used only to pass the pending count from getUnplyUum to the host.
	 */
	public OnChangeMainActivityDatas changeData;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Returning the cached layout keeps the loaded rows and filters, and avoids registering
		// the receiver or fetching again.
		if (layout != null) {
			return layout;
		}
		// The receiver is registered once, on the first view creation, and is unregistered once
		// in onDestroy.
		IntentFilter intentFilter = new IntentFilter(action);
		getActivity().registerReceiver(updateInfobroadcastReceiver, intentFilter);
		layout = inflater.inflate(R.layout.fragment_approvaled, container, false);

		initView();
		return layout;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnChangeMainActivityDatas, or this cast throws
		// ClassCastException.
		changeData=(OnChangeMainActivityDatas) activity;
	}
	private void initView() {
		// Identifiers read here default to "" when absent and are sent with every request in this
		// class.
		SharedPreferences sp = getActivity().getSharedPreferences("myuser",
				Context.MODE_PRIVATE);
		gUsrCode = sp.getString("my_user_code", "");
		gEnterpriseId = sp.getString("my_enterprise_id", "");
		empId = sp.getString("my_user_id", "");
		
		llFilterDate = (LinearLayout) layout
				.findViewById(R.id.filter_date);
		llFilterDate.setOnClickListener(this);
		txtFilterDate = (TextView) layout
				.findViewById(R.id.txt_filter_date);
		imgFilterDate = (ImageView) layout
				.findViewById(R.id.img_filter_date);
		imgFilterDate.setBackgroundResource(R.drawable.icon_arrow_down);

		llFilterDept = (LinearLayout) layout
				.findViewById(R.id.filter_depment);
		llFilterDept.setOnClickListener(this);
		txtFilterDept = (TextView) layout
				.findViewById(R.id.txt_filter_depment);
		imgFilterDept = (ImageView) layout
				.findViewById(R.id.img_filter_depment);
		imgFilterDept.setBackgroundResource(R.drawable.icon_arrow_down);
		
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
		
		rll_date_ball = (RelativeLayout) layout.findViewById(R.id.rll_date_ball);
		rll_date_ball.setOnClickListener(this);

		rllCnt = (RelativeLayout) layout.findViewById(R.id.rll_cnt);
		swipeRefreshLayout = (SwipyRefreshLayout) layout.findViewById(R.id.swipe_container);
		swipeRefreshLayout.setFirstIndex(0);
		swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(int index) {
				gCurrentPosition = 0;
				gCurrentTop = 0;

				if (approvaledData != null) {
					approvaledData.clear();
				}

				InitData("0", gUsrCode, empId, gDeptId, gStatus, gBeginTime, gEndTime);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				swipeRefreshLayout.setRefreshing(false);
			}

			@Override
			public void onLoad(int index) {
				String strIndex = "" + index;
				InitData(strIndex, gUsrCode, empId, gDeptId, gStatus, gBeginTime, gEndTime);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				swipeRefreshLayout.setRefreshing(false);
			}
		});

		lv = (ListView) layout
				.findViewById(R.id.listView1);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// The row is looked up by its list position. Rows whose checkType is "apply" open
				// the approval detail; every other value opens the customer detail with the same
				// apply_id.
				String strApplyType = approvaledData.get(position).get("approval_type");
				String strApplyId = approvaledData.get(position).get("apply_id");
				boolean isGo = approvaledData.get(position).get("checkType").equalsIgnoreCase("apply");
				if (isGo) {
					//记录listview当前的滚动位置
					gCurrentPosition = lv.getFirstVisiblePosition();
					View v = lv.getChildAt(0);
					gCurrentTop = (v == null) ? 0 : v.getTop();

					Intent it = new Intent(getActivity(), ApprovalDetailActivity.class);
					it.putExtra("approval_type", strApplyType);
					it.putExtra("apply_id", strApplyId);
					it.putExtra("approval_flag", "2"); //标志为审批完的申请
					it.putExtra("type", 1);
					startActivity(it);
					
					// Marks the row read locally so the adapter can redraw it without a new
					// request.
					approvaledData.get(position).put("readed", "1");
					if(adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Intent it = new Intent(getActivity(), CustomerInfoDetailActivity.class);
					it.putExtra("type", "isApprovaled");
					it.putExtra("apply_id", strApplyId);
					startActivity(it);
				}
			}
		});
		approvaledData = new ArrayList<Map<String, String>>();// 申请单列表
		adapter = new ApprovaledAdapter(getActivity(), approvaledData);
		lv.setAdapter(adapter);

		// The popups must be built before InitDeptData and initDateList, because both set adapters
		// on popDeptListView and popDateListView. The department adapter arrives later, in the
		// asynchronous callback.
		initFilterDeptPopMenu();
		InitDeptData();

		initFilterDatePopMenu();
		initDateList();

		/** 获取数据列表 */
		InitData("0", gUsrCode, empId, gDeptId,gStatus, gBeginTime, gEndTime);
	}

	/**
	 * Builds the fixed status menu. Menu order is the list order, not id order, and the first
	 * entry's empty id means no status filter.
	 */
	private void initDateList() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("id", "");
		map.put("name", "全部状态");

		Map<String, String> map2 = new HashMap<String, String>();
		map2.put("id", "3");
		map2.put("name", "转发");
		
		Map<String, String> map3 = new HashMap<String, String>();
		map3.put("id", "1");
		map3.put("name", "通过");
		
		Map<String, String> map4 = new HashMap<String, String>();
		map4.put("id", "4");
		map4.put("name", "存档");
		
		Map<String, String> map5 = new HashMap<String, String>();
		map5.put("id", "5");
		map5.put("name", "回执");
		
		Map<String, String> map6 = new HashMap<String, String>();
		map6.put("id", "2");
		map6.put("name", "拒绝");

		menuDateDept = new ArrayList<Map<String, String>>();
		menuDateDept.add(map);
		menuDateDept.add(map2);
		menuDateDept.add(map3);
		menuDateDept.add(map4);
		menuDateDept.add(map5);
		menuDateDept.add(map6);
		menuDateAdapter = new DeptAndDateAdapter(getActivity(), menuDateDept, "name");
		popDateListView.setAdapter(menuDateAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	// 获取审核条数
	private void getUnplyUum(String parmEmpCode) {

		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH + "/phone/index.action";

		final String usrCode = parmEmpCode;

		RequestParams params = new RequestParams();
		params.put("emp_code", usrCode);

		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On the first 401 it exchanges the token and calls itself again with the same
				// code; the flag stops a second resend.
				if (statusCode == 401 && !numRetried) {
					numRetried = true;

					AsyncHttpUtils.ExchangeToken(getActivity());
					getUnplyUum(usrCode);
				} else {
					numRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] responseBody) {
				numRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");

						if (return_status.equalsIgnoreCase("10000001")) {
							String strUnApprovalNums = jsonObject.optString("paApply");
							changeData.GetUnReadRecordedNums(strUnApprovalNums);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Sends start=parmIndex, a fixed limit of 10 and pass=1, adding the optional filters only when
	 * they are non-empty. Example: picking the status entry with id "1" sends passed=1, while the
	 * first entry sends no passed parameter.
	 */
	private void InitData(final String parmIndex, String parmUsrCode, final String empId, final String dept_id, final String parmPassed, final String parmBeginTime, final String parmEndTime) {

		// A first-page load starts a new sequence, empties the list and resets the layout's paging
		// index, so later onLoad calls count from the new result set.
		if ("0".equals(parmIndex)) {
			gRequestSeq++;
			if(this.approvaledData != null)
				this.approvaledData.clear(); // 清空列表

			if (this.adapter != null) {
				this.adapter.notifyDataSetChanged();// 更新列表
			}

			this.swipeRefreshLayout.index = 0;
		}

		// The list is shown and the empty-state container hidden before every request; only a
		// successful empty reply with no rows can flip them back.
		swipeRefreshLayout.setVisibility(View.VISIBLE);
		rllCnt.setVisibility(View.GONE);

		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH + "/phone/new/findPassApplyPage.action";

		final String usrCode = parmUsrCode;
		// Snapshot compared in both callbacks against the current gRequestSeq to detect a newer
		// first-page load.
		final int requestSeq = gRequestSeq;

		RequestParams params = new RequestParams();
		params.put("start", parmIndex);
		params.put("limit", "10");
		params.put("pass", "1");
		params.put("emp_code", usrCode);
		params.put("emp_id", empId);
		if (!"".equals(dept_id)) {
			params.put("dept_id", dept_id);
		}
		if (!"".equals(parmPassed)) {
			params.put("passed", parmPassed);
		}

		if (!"".equals(parmBeginTime)) {
			params.put("startTime", parmBeginTime);
		}

		if (!"".equals(parmEndTime)) {
			params.put("endTime", parmEndTime);
		}

		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On 401 the token is exchanged and, unless a newer first-page load has started, the
				// same request is sent again once with identical arguments; a second 401 in a row is
				// not resent, and any other failure code only logs.
				if (statusCode == 401 && !dataRetried) {

					AsyncHttpUtils.ExchangeToken(getActivity());
					if (requestSeq == gRequestSeq) {
						dataRetried = true;
						InitData(parmIndex, usrCode , empId, dept_id, parmPassed, parmBeginTime, parmEndTime);
					}
				} else {
					dataRetried = false;
				}

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				dataRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_msg = jsonObject.getString("message");

						// Rows are added only when this is still the latest sequence and the
						// server reports success; any other result code leaves the list unchanged.
						if (requestSeq == gRequestSeq && return_status.equalsIgnoreCase("10000001")) { // 请求成功

							JSONArray jsonArray = jsonObject
									.optJSONArray("root");
							int iArrSize = jsonArray.length();
							if(iArrSize != 0) {
								swipeRefreshLayout.setVisibility(View.VISIBLE);
								rllCnt.setVisibility(View.GONE);
								for (int i = 0; i < iArrSize; i++) {
									JSONObject jsonItemObj = jsonArray.optJSONObject(i);

									String strApplyID = jsonItemObj.optString("pkId");
									String strCreateTime = jsonItemObj.optString("create_time");

									// Reformats create_time from "yyyy-MM-dd HH:mm" to "MM-dd
									// HH:mm". If parsing fails the exception is swallowed and the
									// raw string is kept.
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
									SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd HH:mm");
									try {
										strCreateTime = sdf2.format(sdf.parse(strCreateTime));
									} catch (Exception e) {
									}

									String customerName = jsonItemObj.optString("customerName");
									String contactMan = jsonItemObj.optString("contactMan");

									String strDept = jsonItemObj.optString("dept_name");
									String strName = jsonItemObj.optString("emp_name");
									String strType = jsonItemObj.optString("apply_type");

									String strCnt = jsonItemObj.optString("apply_main");

									String strApprovalStatus = jsonItemObj.optString("pass");
									String strReaded = jsonItemObj.optString("readed");
									String leaveApplyType = jsonItemObj.optString("leaveApplyType");
									String checkType = jsonItemObj.optString("checkType");

									// Keys stored here are read back by the row click handler
									// (approval_type, apply_id, checkType, readed) and by the
									// adapter.
									Map<String, String> map = new HashMap<String, String>();
									map.put("customer_name", customerName);
									map.put("contact_man", contactMan);
									map.put("apply_id", strApplyID);
									map.put("approval_time", strCreateTime);
									map.put("approval_dept", strDept); // 申请部门
									map.put("approval_name", strName); // 申请人
									map.put("approval_type", strType); // 申请类型
									map.put("approval_content", strCnt); // 申请内容
									map.put("approval_status", strApprovalStatus); // 审核状态
									map.put("readed", strReaded); //是否已读
									map.put("leaveApplyType", leaveApplyType); //请假类型
									map.put("checkType", checkType); //审批人类型

									approvaledData.add(map);

								}

								adapter.notifyDataSetChanged();
							} else {
								// An empty page shows the no-data text only when no rows are
								// loaded, so an empty later page keeps the rows already shown.
								if (approvaledData.size() <= 0) {
									swipeRefreshLayout.setVisibility(View.GONE);
									rllCnt.setVisibility(View.VISIBLE);
									TextView tvNoData = new TextView(getActivity());
									tvNoData.setTextColor(Color.BLACK);
									tvNoData.setTextSize(18);
									tvNoData.setText("没有数据!");

									RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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

	/**
	 * Full-screen dropdown; the focusable popup with a background drawable and outside touch
	 * enabled closes on a tap outside. The dismiss listener restores the arrow and text colour on
	 * every close path: bottom tap, item pick or outside tap.
	 */
	private void initFilterDeptPopMenu() {
		View contentView = View.inflate(getActivity(),
				R.layout.popwin_supplier_list, null);

		popDeptMenu = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		popDeptMenu.setOutsideTouchable(true);
		popDeptMenu.setBackgroundDrawable(new BitmapDrawable());
		popDeptMenu.setFocusable(true);
		popDeptMenu.setAnimationStyle(R.style.popwin_anim_style);

		popDeptMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				imgFilterDept.setBackgroundResource(R.drawable.icon_arrow_down);
				txtFilterDept.setTextColor(Color.parseColor("#444444"));
			}
		});
		popDeptListView = (ListView) contentView
				.findViewById(R.id.popwin_supplier_list_lv);
		contentView.findViewById(R.id.popwin_supplier_list_bottom)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						popDeptMenu.dismiss();
					}
				});
		popDeptListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {
				popDeptMenu.dismiss();
				// Choosing a department also resets the status filter to all, and its label in
				// txtFilterDate. The date range is kept, and the list reloads from the first page.
				gDeptId = menuDeptDept.get(pos).get("dept_id");
				txtFilterDept.setText(menuDeptDept.get(pos).get("dept_name"));
				txtFilterDate.setText("全部状态");
				gStatus = "";
				InitData("0", gUsrCode, empId, gDeptId, gStatus,gBeginTime, gEndTime);
			}
		});
	}

	private void initFilterDatePopMenu() {
		View contentView = View.inflate(getActivity(),R.layout.popwin_supplier_list, null);

		popDateMenu = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		popDateMenu.setOutsideTouchable(true);
		popDateMenu.setBackgroundDrawable(new BitmapDrawable());
		popDateMenu.setFocusable(true);
		popDateMenu.setAnimationStyle(R.style.popwin_anim_style);
		popDateMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				imgFilterDate.setBackgroundResource(R.drawable.icon_arrow_down);
				txtFilterDate.setTextColor(Color.parseColor("#444444"));
			}
		});
		popDateListView = (ListView) contentView
				.findViewById(R.id.popwin_supplier_list_lv);
		contentView.findViewById(R.id.popwin_supplier_list_bottom)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						popDateMenu.dismiss();
					}
				});
		popDateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {
				popDateMenu.dismiss();
				// Only the status filter changes here; department and date range stay as they were
				// before the reload.
				gStatus = menuDateDept.get(pos).get("id");
				txtFilterDate.setText("全部状态".equals(menuDateDept.get(pos).get("name"))?"全部状态":menuDateDept.get(pos).get("name"));
				InitData("0", gUsrCode, empId, gDeptId,gStatus, gBeginTime, gEndTime);
			}
		});
	}

	/**
	 * Fetches the enterprise's departments and rebuilds the menu on each success, always with an
	 * all-departments entry first whose dept_id is "".
	 */
	private void InitDeptData() {
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH + "/phone/getadlist.action";

		RequestParams params = new RequestParams();
		params.put("enterpriseId", gEnterpriseId);

		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				if (statusCode == 401 && !deptRetried) {
					deptRetried = true;

					AsyncHttpUtils.ExchangeToken(getActivity());
					InitDeptData();
				} else {
					deptRetried = false;
				}

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				deptRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_msg = jsonObject.getString("message");

						if (return_status.equalsIgnoreCase("10000001")) { // 请求成功

							JSONArray jsonArray = jsonObject
									.optJSONArray("telList");
							int iArrSize = jsonArray.length();

							// A new list and adapter replace the old ones, so menuDeptDept and the
							// adapter shown by popDeptListView stay the same list.
							menuDeptDept = new ArrayList<Map<String, String>>();
							Map<String, String> allMap = new HashMap<String, String>();
							allMap.put("dept_id", "");
							allMap.put("dept_name", "所有部门");

							menuDeptDept.add(allMap);

							for (int i = 0; i < iArrSize; i++) {
								JSONObject jsonItemObj = jsonArray
										.optJSONObject(i);

								String strDeptId = jsonItemObj
										.optString("deptId");
								String strDeptName = jsonItemObj
										.optString("deptname");

								Map<String, String> map = new HashMap<String, String>();
								map.put("dept_id", strDeptId);
								map.put("dept_name", strDeptName);

								menuDeptDept.add(map);

							}
							menuDeptAdapter = new DeptAndDateAdapter(
									getActivity(), menuDeptDept, "dept_name");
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.filter_date:
			imgFilterDate.setBackgroundResource(R.drawable.icon_arrow_up);
			txtFilterDate.setTextColor(getResources().getColor(R.color.syscolor));
			// Both filter popups drop down 2 pixels below their header row; the arrow flips up and
			// the label takes the system colour until dismissal restores them.
			popDateMenu.showAsDropDown(llFilterDate, 0, 2);
			break;
		case R.id.filter_depment:
			imgFilterDept.setBackgroundResource(R.drawable.icon_arrow_up);
			txtFilterDept.setTextColor(getResources().getColor(R.color.syscolor));
			popDeptMenu.showAsDropDown(llFilterDept, 0, 2);
			break;
		case R.id.rll_date_ball:
			bd= new BeDateDialog();
			bd.setFormat("yyyy-MM-dd");
			bd.setShowFormat("yyyy-MM-dd");
			bd.setSelectToday(true);
			// split(" ")[0] strips the time part. Before any selection both fields are "", and the
			// split still yields "".
			bd.setDate(gBeginTime.split(" ")[0], gEndTime.split(" ")[0], timeType);
			bd.setDateSelected(new BeDateDialog.DateSelected() {
				
				@Override
				public void onSelected(String beginDate, String endDate,
									   String timeType) {
					Approvaled_F.this.timeType=timeType;
					// The chosen dates are widened to cover whole days before the reload from the
					// first page.
					gBeginTime=beginDate+" 00:00:00";
					gEndTime=endDate+" 23:59:59";
					InitData("0", gUsrCode, empId, gDeptId,gStatus, gBeginTime, gEndTime);
				}
			});
			// The host must be an ApprovalActivity for this cast to succeed.
			bd.show(((ApprovalActivity) getActivity()).getSupportFragmentManager(),"all");
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the single registration made on the first onCreateView.
		getActivity().unregisterReceiver(updateInfobroadcastReceiver);
	}
	/**
	 * 接受广播，刷新已审批列表
	 * */
	BroadcastReceiver updateInfobroadcastReceiver=new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any broadcast with this fragment's action reloads the first page under the current
			// filters and refreshes the pending count shown by the host.
			gAscDesc="desc";
			gSortType="create_time";
			InitData("0", gUsrCode, empId, gDeptId,gStatus, gBeginTime, gEndTime);
			getUnplyUum(gUsrCode);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	};
}
