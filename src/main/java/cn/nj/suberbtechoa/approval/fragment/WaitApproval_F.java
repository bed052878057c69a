/*
 * Shows a paged list of approval requests waiting for the current user, fetched by posting the
 * user code, employee id and optional filters to one server endpoint, and passes the server's
 * total count to the host activity. A first-page load (start "0") clears the list and bumps a
 * request counter so that late replies to an older query are dropped, while load-more appends
 * rows. Setup, pull-to-refresh and the date-range dialog all restart at page "0". Tapping a row
 * opens either an approval detail screen or a customer detail screen, chosen by the row's
 * checkType. When the broadcast on action arrives, the last opened row is removed, the count is
 * fetched again and the approved page is told by another broadcast.
 */
package cn.nj.suberbtechoa.approval.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.approval.ApprovalActivity;
import cn.nj.suberbtechoa.approval.ApprovalDetailActivity;
import cn.nj.suberbtechoa.approval.OnChangeMainActivityDatas;
import cn.nj.suberbtechoa.approval.adapter.WaitApprovalAdapter;
import cn.nj.suberbtechoa.customer.CustomerInfoDetailActivity;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.UIUtil;
import cn.nj.suberbtechoa.widget.BeDateDialog;
import cn.nj.suberbtechoa.widget.swipyrefreshlayout.SwipyRefreshLayout;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaitApproval_F extends Fragment{
	////////////////////////////广播
	public static final String action = "waitapproval.broadcast.action"; 
	/**
	 * Kept across onCreateView calls, so initView, the receiver registration and the first load
	 * run once per fragment instance.
	 */
	private View layout;
	ListView lv;
	RelativeLayout rllCnt;
	SwipyRefreshLayout swipeRefreshLayout;
	WaitApprovalAdapter adapter = null;
	/**
	 * Shared with the adapter and only cleared or filled in place, so the adapter always holds
	 * this same list; each map uses the keys written in onSuccess.
	 */
	private List<Map<String,String>> approvalData = null;
	private String gUsrCode = "";
	private String passed = "";
	private String deptId = "";
	private String empId = "";
	/**
	 * Scroll state saved when an apply row is opened, and reset to 0 on pull-to-refresh.
	 */
	int gCurrentPosition = 0;
	int gCurrentTop = 0;
	/**
	 * Empty until a range is picked, then a day start such as "yyyy-MM-dd 00:00:00"; an empty
	 * value leaves startTime out of the request.
	 */
	private String gBeginTime = "";
	private String gEndTime = "";
	public OnChangeMainActivityDatas changeData;
	private BeDateDialog bd;
	private RelativeLayout rll_date_ball;
	private String timeType = "6";
	/**
	 * Position of the last opened apply row; the broadcast receiver removes this index.
	 */
	private int selIndex;
	/**
	 * Allows one token exchange and retry per 401 on the list request; reset on success or any
	 * other failure.
	 */
	private boolean dataTokenRetried = false;
	/**
	 * Incremented by each first-page load; a reply is applied only if its captured value still
	 * matches.
	 */
	private int gRequestSeq = 0;
	/**
	 * Separate one-retry flag for count requests, so they don't use up the list request's retry.
	 */
	private boolean numTokenRetried = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (layout == null) {// 防止重复加载布局
			layout = inflater.inflate(R.layout.fragment_wait_approval, container, false);
			initView();
		}
		return layout;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host does not implement OnChangeMainActivityDatas;
		// changeData receives every total the server returns.
		changeData = (OnChangeMainActivityDatas)activity;
		
	}
	
	private void initView() {
		IntentFilter filifter = new IntentFilter(action);
		getActivity().registerReceiver(broadcastReceiver, filifter);
		// Missing preference values become empty strings and are still sent as emp_code and
		// emp_id.
		SharedPreferences sp = getActivity().getSharedPreferences("myuser", getActivity().MODE_PRIVATE);
		String strUsrCode = sp.getString("my_user_code", "");
		gUsrCode = strUsrCode;
		empId = sp.getString("my_user_id", "");
		rllCnt = (RelativeLayout)layout.findViewById(R.id.rll_cnt);
		swipeRefreshLayout = (SwipyRefreshLayout)layout.findViewById(R.id.swipe_container);
		swipeRefreshLayout.setFirstIndex(0);
		swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh(int index) {
				// Clears the saved scroll state before reloading from start "0"; InitData clears
				// the list again itself.
				gCurrentPosition = 0;
				gCurrentTop =0;
				if (approvalData != null) {
					approvalData.clear();
				}
				InitData("0", gUsrCode, empId, passed,deptId,gBeginTime,gEndTime);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// The request is asynchronous, so the spinner stops before any reply arrives.
				swipeRefreshLayout.setRefreshing(false);
				
			}

			@Override
			public void onLoad(int index) {
				// The layout's index is sent as start; since it is not "0", the current rows stay
				// and the reply is appended.
				String strIndex = "" + index;
				InitData(strIndex, gUsrCode, empId, passed, deptId,gBeginTime,gEndTime);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				swipeRefreshLayout.setRefreshing(false);
				
			}
			
		});
		lv = (ListView)layout.findViewById(R.id.listView1);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position indexes approvalData directly because no header views are added.
				// optString gives "" for a missing checkType, so any value but "apply" opens
				// customer details.
				String strApplyType = approvalData.get(position).get("approval_type");
				String strApplyId = approvalData.get(position).get("apply_id");
				String strCheckType = approvalData.get(position).get("checkType");
				if (strCheckType.equalsIgnoreCase("apply")) {
					// Saves the first visible row and its top pixel offset before leaving the
					// list.
					gCurrentPosition = lv.getFirstVisiblePosition();
					View v = lv.getChildAt(0);
			        gCurrentTop = (v == null) ? 0 : v.getTop();
			        selIndex = position;
					Intent it = new Intent(getActivity(),ApprovalDetailActivity.class);
					it.putExtra("approval_type", strApplyType);
					it.putExtra("apply_id", strApplyId);
					it.putExtra("approval_flag", "1");
					it.putExtra("type", 1);
					startActivity(it);
				}
				else {
					Intent it = new Intent(getActivity(),CustomerInfoDetailActivity.class);
					it.putExtra("type", "isApproval");
					it.putExtra("apply_id", strApplyId);
					startActivity(it);
				}
			}
			
		});
		rll_date_ball = (RelativeLayout)layout.findViewById(R.id.rll_date_ball);
		rll_date_ball.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bd = new BeDateDialog();
				bd.setFormat("yyyy-MM-dd");
				bd.setShowFormat("yyyy-MM-dd");
				bd.setSelectToday(true);
				bd.setDateSelected(new BeDateDialog.DateSelected() {
					
					@Override
					public void onSelected(String beginDate, String endDate,
							String timeType) {
						// Qualified with WaitApproval_F.this because the callback's parameter
						// shadows the field.
						WaitApproval_F.this.timeType = timeType;
						// Widens the picked days to whole days: from the start of beginDate to the
						// last second of endDate.
						gBeginTime = beginDate + " 00:00:00";
						gEndTime = endDate + " 23:59:59";
						// Start "0" makes the new range replace the list instead of adding to it.
						InitData("0", gUsrCode, empId, passed,deptId,gBeginTime,gEndTime);
					}
				});
				bd.show(((ApprovalActivity)getActivity()).getSupportFragmentManager(),
						"all");
				// Before any range is chosen, "".split(" ")[0] is "", so empty dates go back to
				// the dialog along with the current timeType.
				bd.setDate(gBeginTime.split(" ")[0],
						gEndTime.split(" ")[0],
						timeType);
				
			}
		});
		// The list and adapter must exist before the first InitData call, which clears this list
		// and later fills it.
		approvalData = new ArrayList<Map<String,String>>();
		adapter = new WaitApprovalAdapter(getActivity(),approvalData);
		lv.setAdapter(adapter);
		InitData("0", gUsrCode, empId, passed,deptId, gBeginTime, gEndTime);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * The parameters shadow the fields of the same names, so a retry reuses exactly the values of
	 * the failed call.
	 */
	private void InitData(final String parmIndex,final String parmUsrCode,final String empId,final String passed,
			final String deptId,final String parmStartTime,final String parmEndTime) {
		if ("0".equals(parmIndex)) {
			gRequestSeq++;
			if (approvalData != null) {
				approvalData.clear();
			}
			if (null != adapter) {
				adapter.notifyDataSetChanged();
			}
			// Resets the layout's paging index so the next load-more continues from the start.
			swipeRefreshLayout.index = 0;
		}
		// Captured per call so the callbacks can compare it with gRequestSeq when the reply
		// arrives.
		final int requestSeq = gRequestSeq;
		
		// Shows the list and hides the no-data area before each request; the empty case below
		// reverses this.
		swipeRefreshLayout.setVisibility(View.VISIBLE);
		rllCnt.setVisibility(View.GONE);
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH + "/phone/new/findPassApplyPage.action";
		RequestParams params = new RequestParams();
		params.put("start", parmIndex);
		// Pages hold 10 rows; pass is always sent as "0".
		params.put("limit", "10");
		params.put("emp_code", parmUsrCode);
		params.put("emp_id", empId);
		params.put("pass", "0");
		if (!passed.equalsIgnoreCase("")) {
			params.put("passed", passed);
		}
		if (!deptId.equalsIgnoreCase("")) {
			params.put("dept_id", deptId);
		}
		if (!parmStartTime.equalsIgnoreCase("")) {
			params.put("startTime", parmStartTime);
		}
		if (!parmEndTime.equalsIgnoreCase("")) {
			params.put("endTime", parmEndTime);
		}
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On 401, ExchangeToken is called and the same page is requested again once with the
				// same arguments.
				if (statusCode == 401 && !dataTokenRetried) {
					dataTokenRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					// With start "0" the retry runs the first-page branch again, so the failed
					// call's sequence number is superseded.
					InitData(parmIndex, parmUsrCode, empId, passed,deptId,parmStartTime,parmEndTime);
				} else {
					dataTokenRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				dataTokenRetried = false;
				// Only status 200 is parsed; other success codes leave the list unchanged. A
				// reply to a query that a newer first-page load replaced is dropped.
				if (statusCode == 200 && requestSeq == gRequestSeq) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						// getString throws JSONException if result, message or totalProperty is
						// missing, and then neither the count nor the rows change.
						String return_status = jsonObject.getString("result");
						jsonObject.getString("message");
						String strRecordNums = jsonObject.getString("totalProperty");
						// The total goes to the host before the result code is checked, so it
						// updates even when no rows are parsed.
						changeData.GetUnReadRecordNums(strRecordNums);
						// Rows are parsed only when result equals this value.
						if (return_status.equalsIgnoreCase("10000001")) {
							JSONArray jsonArray = jsonObject.optJSONArray("root");
								int iArrSize = jsonArray.length();
								if (iArrSize != 0) {
									swipeRefreshLayout.setVisibility(View.VISIBLE);
									rllCnt.setVisibility(View.GONE);
									for (int i = 0; i< iArrSize; i++) {
										JSONObject jsonItemObj = jsonArray.optJSONObject(i);
										String strApplyID = jsonItemObj.optString("pkId");
										String strCreateTime = jsonItemObj.optString("create_time");
										SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
										SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd HH:mm");
										try {
											// Shortens "yyyy-MM-dd HH:mm" to "MM-dd HH:mm" by
											// dropping the year; if parsing fails, the raw
											// create_time is kept.
											strCreateTime = sdf2.format(sdf.parse(strCreateTime));
										} catch (Exception e) {
											
										}
										String customerName = jsonItemObj.optString("customerName");
										String contactMan = jsonItemObj.optString("contactMan");
										String strDept = jsonItemObj.optString("dept_name");
										String strName = jsonItemObj.optString("emp_name");
										String strType = jsonItemObj.optString("apply_type");
										String strCnt = jsonItemObj.optString("apply_main");
										String leaveApplyType = jsonItemObj.optString("leaveApplyType");
										String checkType = jsonItemObj.optString("checkType");
										// Keys are renamed from the JSON names; the adapter and
										// the click handler read these keys.
										Map<String,String> map = new HashMap<String,String>();
										map.put("customer_name", customerName);
										map.put("contact_man", contactMan);
										map.put("apply_id", strApplyID);
										map.put("approval_time", strCreateTime);
										map.put("approval_dept", strDept);
										map.put("approval_name", strName);
										map.put("approval_type", strType);
										map.put("approval_content", strCnt);
										map.put("leaveApplyType", leaveApplyType);
										map.put("checkType", checkType);
										approvalData.add(map);
									}
									// One notification after the whole page has been appended.
									adapter.notifyDataSetChanged();
								}
								else if (approvalData.size() <= 0) {
									swipeRefreshLayout.setVisibility(View.GONE);
									rllCnt.setVisibility(View.VISIBLE);
									TextView tvNoData = new TextView(getActivity());
									tvNoData.setTextColor(Color.BLACK);
									tvNoData.setTextSize(18);
									tvNoData.setText("没有数据!");
									RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
									layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
									// Puts the black "no data" text centered inside rllCnt, which
									// is now shown in place of the list.
									UIUtil.showNoData(rllCnt, tvNoData, layoutParams);
								}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
		});
	}
	
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// 审批完成：刷新数量，移除所选条目并通知已审批页
			InitNum("0", gUsrCode, empId, passed,deptId,gBeginTime,gEndTime);
			// Removes the row opened last from an apply tap, which the detail screen has just
			// handled.
			approvalData.remove(selIndex);
			adapter.notifyDataSetChanged();
			// Tells the approved list to refresh, since the removed row now belongs there.
			Intent it = new Intent("approvaled_f.broadcast.action");
			getActivity().sendBroadcast(it);
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in initView.
		getActivity().unregisterReceiver(broadcastReceiver);
	}

	/**
	 * Sends the same request as InitData but only reads totalProperty; it leaves the list
	 * untouched and does no sequence check.
	 */
	private void InitNum(final String parmIndex,final String parmUsrCode,final String empId,final String passed,
			final String deptId,final String parmStartTime,final String parmEndTime) {
		
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH + "/phone/new/findPassApplyPage.action";
		RequestParams params = new RequestParams();
		params.put("start", parmIndex);
		params.put("limit", "10");
		params.put("emp_code", parmUsrCode);
		params.put("emp_id", empId);
		params.put("pass", "0");
		if (!passed.equalsIgnoreCase("")) {
			params.put("passed", passed);
		}
		if (!deptId.equalsIgnoreCase("")) {
			params.put("dept_id", deptId);
		}
		if (!parmStartTime.equalsIgnoreCase("")) {
			params.put("startTime", parmStartTime);
		}
		if (!parmEndTime.equalsIgnoreCase("")) {
			params.put("endTime", parmEndTime);
		}
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// Same single retry after a token exchange, counted by its own flag.
				if (statusCode == 401 && !numTokenRetried) {
					numTokenRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					InitNum(parmIndex, parmUsrCode, empId, passed,deptId,parmStartTime,parmEndTime);
				} else {
					numTokenRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				numTokenRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						// The values are unused, but getString still throws if result or message
						// is missing, so the count is not sent then.
						jsonObject.getString("result");
						jsonObject.getString("message");
						String strRecordNums = jsonObject.getString("totalProperty");
						changeData.GetUnReadRecordNums(strRecordNums);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
		});
	}
}
