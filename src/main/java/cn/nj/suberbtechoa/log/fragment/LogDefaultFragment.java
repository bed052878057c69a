/*
 * Shows a paged list of work reports of one type (daily "1", weekly "2" or monthly "3", picked in
 * a radio group), fetched from the server's searchJRList action, and opens a detail or personal
 * page from a row. onCreateView inflates the layout once, and initView wires the listeners and
 * sends the first request. InitData replaces the whole list with page "0" and binds a new adapter,
 * while GetData appends later pages to the same logData and notifies the existing adapter.
 * startIndex holds the last page asked for and is shared by the refresh, load-more and rollback
 * paths. A broadcast sent back from the detail screen updates the counts of the row at
 * selectIndex.
 */
package cn.nj.suberbtechoa.log.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.log.LogDetailActivity;
import cn.nj.suberbtechoa.log.MyWatchLogActivity;
import cn.nj.suberbtechoa.log.adapter.LogListDefaultAdapter;
import cn.nj.suberbtechoa.my.PersonalDataActivity;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.UIUtil;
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
 * Implements OnClickListener so a view wired to this fragment with id llayout_my_watch_log opens
 * MyWatchLogActivity; InitData also hands this fragment to each new adapter.
 */
public class LogDefaultFragment extends Fragment implements View.OnClickListener
{
	RadioGroup rgLogType;
	
	RadioButton rbDaily, rbWeekly, rbMonthly;
	
	SwipyRefreshLayout swipeRefreshLayout;
	
	RelativeLayout rllCnt;
	
	ListView lv;
	
	/**
	 * Stays null until InitData gets a non-empty page; each such reply replaces it with a new
	 * instance bound to the new logData.
	 */
	LogListDefaultAdapter adapter = null;
	
	/**
	 * Cached root view, kept so the views and listeners are built, and the receiver registered,
	 * only once per fragment instance.
	 */
	private View layout;
	
	/**
	 * One map per report row, keyed by the "log_*" names; InitData swaps in a fresh list, GetData
	 * appends to it, and the click handler and receiver read it by position.
	 */
	private List<Map<String, String>> logData = null;
	
	String gUsrCode = "";
	
	/**
	 * Sent as report_type and passed to the detail page as title_type; updated by the radio group.
	 */
	String gLogType = "1"; //默认为日志
	
	/**
	 * When this is "2", every request is limited to gDeptId, whatever department the caller
	 * passes.
	 */
	String gEmployeeRoleID = "";
	
	String gDeptId = "";//本人的部门ID
	
	/**
	 * Scroll state saved before leaving for a detail or personal page and restored by
	 * setSelectionFromTop after the next InitData fill; reset to 0 on a type switch or refresh.
	 */
	int gCurrentPosition = 0;
	
	int gCurrentTop = 0;
	
	/**
	 * Position of the last clicked row; the broadcast receiver edits that row.
	 */
	int selectIndex = 0;//记录选中的index
	
	/**
	 * Page number of the last load-more request; 0 is the first page, loaded by InitData.
	 */
	private int startIndex = 0;
	/**
	 * One-shot flags that allow a single resend after a 401, one for InitData and one for GetData;
	 * each is cleared by any success or by a failure that is not resent.
	 */
	private boolean gTokenRetried = false;
	private boolean gPageRetried = false;
	
	/**
	 * Filter for the receiver registered in initView; the same string goes into the "action" extra
	 * of the detail Intent.
	 */
	public static final  String action = "logdefaultfragment.broadcast.action";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Returning the cached view skips a second inflate and a second initView, which would
		// register the receiver again.
		if(layout != null)
		{
			return layout;
		}
		else
		{
			layout=inflater.inflate(R.layout.fragment_log_by_default, container, false);
	        
			initView();
			
			return layout;
		}
		
	}
	
	private void initView()
	{
		
		// Registered on the host activity and unregistered in onDestroy; this stays paired only
		// because initView runs once per instance.
		IntentFilter filter = new IntentFilter(action);
		getActivity().registerReceiver(broadcastReceiver, filter);
		
		// Without arguments the user, role and department fields keep their empty-string defaults.
		Bundle bundle = getArguments();//从activity传过来的Bundle
		
		if(bundle != null)
		{
			String strUsrCode = bundle.getString("user_code");
			gUsrCode = strUsrCode;
			String strEmpRoleID = bundle.getString("emp_role_id");
			gEmployeeRoleID = strEmpRoleID;
			gDeptId = bundle.getString("login_dept_id");
		}
		
		rgLogType = (RadioGroup) layout.findViewById(R.id.rg_log_type);
		// The callback reads rbDaily, rbWeekly and rbMonthly, which are assigned a few lines
		// below; this works because it only runs on a later check change.
		rgLogType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				String strLogType = "1";
				
				// Maps the checked button to a type code, e.g. weekly gives "2", and copies it to
				// MyWatchLogActivity.watchLogType; an unmatched id requests type "1" but leaves
				// gLogType unchanged.
				if(rbDaily.getId() == checkedId)
				{
					strLogType = "1";
					gLogType = "1";
					MyWatchLogActivity.watchLogType = "1";
				}
				else if(rbWeekly.getId() == checkedId)
				{
					strLogType = "2";
					gLogType = "2";
					MyWatchLogActivity.watchLogType = "2";
				}
				else if(rbMonthly.getId() == checkedId)
				{
					strLogType = "3";
					gLogType = "3";
					MyWatchLogActivity.watchLogType = "3";
				}
				// Switching the type reloads from page "0" and resets paging and the saved
				// scroll offset.
				startIndex = 0;
				gCurrentPosition = 0;
				gCurrentTop = 0;
				InitData("0", gUsrCode, strLogType, "", "", "");
			}
		});
		
		rbDaily = (RadioButton) layout.findViewById(R.id.daily);
		rbWeekly = (RadioButton) layout.findViewById(R.id.weekly);
		rbMonthly = (RadioButton) layout.findViewById(R.id.monthly);
		
		swipeRefreshLayout = (SwipyRefreshLayout)layout.findViewById(R.id.swipe_container);
		swipeRefreshLayout.setFirstIndex(0);
		swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener()
		{	
			@Override
			public void onRefresh(int index)
			{
				// Pull-to-refresh resets paging and scroll and reloads page "0"; InitData builds a
				// new list, so the clear only empties the current rows until the reply arrives.
				startIndex = 0;
				gCurrentPosition = 0;
				gCurrentTop = 0;
				if(logData != null)
				{
					logData.clear();
				}
				InitData("0", gUsrCode, gLogType, "", "", "");
				
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				// Called at once, not on reply, since the request is asynchronous.
				swipeRefreshLayout.setRefreshing(false);
				
			}

			@Override
			public void onLoad(int index)
			{
				// "start" is sent as a page number, not a row offset, so each load-more asks for
				// the next page of 10. The counter is advanced before the reply arrives and is rolled
				// back if the request fails, but not if the page comes back empty.
				startIndex = startIndex + 1;
				// The notify below runs before the reply arrives; the new rows are shown by the
				// notify in GetData's onSuccess.
				GetData("" + startIndex, gUsrCode, gLogType, "", "", "");
				
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				
				swipeRefreshLayout.setRefreshing(false);
			}
			
		});
		
		rllCnt = (RelativeLayout) layout.findViewById(R.id.rll_cnt);
		
		lv = (ListView) layout.findViewById(R.id.listView1);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				// Saves the first visible position and that row's top offset, which is zero or
				// below when the row is partly scrolled off, so InitData can restore them.
				gCurrentPosition = lv.getFirstVisiblePosition();
				View v = lv.getChildAt(0);
				gCurrentTop = (v == null) ? 0 : v.getTop();//这里top为负数
				
				// Reads the clicked row by position and passes it on under different names, e.g.
				// the map key "log_content" becomes the extra "log_detail_today".
				String strEmpImgUrl = logData.get(position).get("log_head_imgurl");
				String strEmpName = logData.get(position).get("log_emp_name");
				String strEmpCode = logData.get(position).get("log_emp_code");
				String strCreateTime = logData.get(position).get("log_create_time");
				String strReportTitle = logData.get(position).get("log_title");
				String strLogCntToday = logData.get(position).get("log_content");
				String strLogCntTomorrow = logData.get(position).get("log_content_tomorow");
				String strLogCntHard = logData.get(position).get("log_content_hard");
				String strPinlunNums = logData.get(position).get("log_discuss_nums");
				String strSendTime = logData.get(position).get("log_send_time");
				String strLogID = logData.get(position).get("log_id");
				
				Intent intent = new Intent();
				intent.setClass(getActivity(), LogDetailActivity.class);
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
				
				intent.putExtra("action", action);
				
				startActivity(intent);
				
				// Recorded so a broadcast coming back from the detail page updates this row.
				selectIndex = position;
			}
		});
		
		InitData("0", gUsrCode, gLogType, "", "", "");
		
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Unregisters from the same activity used for registration in initView.
		getActivity().unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void onClick(View v)
	{
		// Only llayout_my_watch_log is handled; clicks from other ids do nothing.
		switch(v.getId())
		{
			case R.id.llayout_my_watch_log:
				Intent intent = new Intent();
				intent.setClass(getActivity(), MyWatchLogActivity.class);
				startActivity(intent);
				break;
		}
		
	}
	
	/**
	 * Posts page parmIndex with 10 rows per page, the user code and type; date and emp_name are
	 * added only when non-empty. On result "10000001" the whole list is rebuilt from "root", or
	 * the no-data message is shown when it is empty. Callers here pass "" for date, department and
	 * keyword.
	 */
	private void InitData(final String parmIndex, final String parmEmpCode, final String parmReportType, final String parmSrchDate, final String parmSrchDeptId, final String parmSrchKeyName)
	{
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH + "/phone/searchJRList.action";
		
		RequestParams params = new RequestParams();
		
		params.put("start", parmIndex);// 页码
		
		params.put("limit", "10");// 每页条数
		
		params.put("emp_code", parmEmpCode);// 人员ID
		
		params.put("report_type", parmReportType);// 日志类型
		
		if(!parmSrchDate.equalsIgnoreCase(""))
		{
			params.put("date", parmSrchDate);// 搜索日期
		}
		
		
		// Role "2" always sends its own department; other roles send a department only when one is
		// given.
		if(gEmployeeRoleID.equalsIgnoreCase("2"))
		{
			params.put("dept_id", gDeptId);// 部门ID
		}
		else
		{
			if(!parmSrchDeptId.equalsIgnoreCase(""))
			{
				params.put("dept_id", parmSrchDeptId);// 部门ID
			}
		}
		
		if(!parmSrchKeyName.equalsIgnoreCase(""))
		{
			params.put("emp_name", parmSrchKeyName);// 关键字
		}
		
		client.post(url, params, new AsyncHttpResponseHandler()
		{
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e)
			{
				// Resending reuses the same final arguments, so a retried first page still asks
				// for page parmIndex.
				e.printStackTrace();
				if (statusCode == 401 && !gTokenRetried)
				{
					// On 401 the token is exchanged and the same request is sent again once with
					// identical arguments; a second 401 in a row is not resent.
					gTokenRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					InitData(parmIndex,parmEmpCode,parmReportType,parmSrchDate,parmSrchDeptId,parmSrchKeyName);
				}
				else
				{
					// Resetting the flag lets a later request retry once after its own 401.
					gTokenRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response)
			{
				gTokenRetried = false;
				if (statusCode == 200)
				{
					// Decodes the body with the platform default charset.
					String retData = new String(response);
					try
					{
						JSONObject jsonObject = new JSONObject(retData);
						
						// getString throws JSONException when "result" or "message" is missing;
						// the catch only logs it, and any other result code leaves the list and
						// views as they were.
						String return_status = jsonObject.getString("result");
						jsonObject.getString("message");
						
						if (return_status.equalsIgnoreCase("10000001"))
						{
							// optJSONArray gives null when "root" is missing or not an array; the
							// length call then throws, and the generic catch only logs it.
							JSONArray jsonArray = jsonObject.optJSONArray("root");
							
							int iArrSize = jsonArray.length();
							// A fresh list replaces logData on each accepted reply, so rows from
							// earlier pages are dropped.
							logData = new ArrayList<Map<String, String>>();
							
							if(iArrSize != 0)
							{
								swipeRefreshLayout.setVisibility(View.VISIBLE);
								rllCnt.setVisibility(View.GONE);
								for(int i = 0; i < iArrSize; ++i)
								{
									// optString returns "" for missing keys, so absent fields
									// become empty strings in the row map.
									JSONObject jsonItemObj = jsonArray.optJSONObject(i);
									
									String strLogID = jsonItemObj.optString("PK_ID");
									String strHeadImgUrl = jsonItemObj.optString("EMP_IMG");
									String strEmpName = jsonItemObj.optString("EMP_NAME");
									String strEmpCode = jsonItemObj.optString("EMP_CODE");//员工编号
									String strLogType = jsonItemObj.optString("REPORT_TYPE");
									String strCreateTime = jsonItemObj.optString("CREATE_TIME");
									String strSndTime = jsonItemObj.optString("SENT_TIME");
									String strLogTitle = jsonItemObj.optString("REPORT_TITLE");
									String strLogCnt = jsonItemObj.optString("REPORT_CONTENT");
									String strLogTomorrow = jsonItemObj.optString("REPORT_MRJH");
									String strLogHard = jsonItemObj.optString("REPORT_KNQZ");
									String strIsDisscuss = jsonItemObj.optString("NEW_REPEAT");
									String strDisscussNums = jsonItemObj.optString("REPEAT_NUM");
									String strReplyNums = jsonItemObj.optString("REPLY_NUM");
									String strIsSeen = jsonItemObj.optString("READED");
									
									Map<String, String> map = new HashMap<String, String>();
									map.put("log_id", strLogID);
									map.put("log_head_imgurl", strHeadImgUrl);
									map.put("log_emp_name", strEmpName);
									map.put("log_emp_code", strEmpCode);
									map.put("log_type", strLogType);
									map.put("log_create_time", strCreateTime);
									map.put("log_send_time", strSndTime);
									map.put("log_title", strLogTitle);
									map.put("log_content", strLogCnt);
									map.put("log_content_tomorow", strLogTomorrow);
									map.put("log_content_hard", strLogHard);
									map.put("log_is_discuss", strIsDisscuss);
									map.put("log_discuss_nums", strDisscussNums);
									map.put("log_reply_nums", strReplyNums);
									map.put("log_is_seen", strIsSeen);
									
									logData.add(map);
								}
								
								// A new adapter is bound per reply and the saved scroll is
								// reapplied, e.g. position 5 with top -30 shows row 5 shifted 30
								// pixels above the list's top edge.
								adapter = new LogListDefaultAdapter(getActivity(), logData, LogDefaultFragment.this);
						        lv.setAdapter(adapter);
						        lv.setSelectionFromTop(gCurrentPosition, gCurrentTop);
							}
							else
							{
								// An empty page hides the list and shows the no-data container in
								// its place.
								swipeRefreshLayout.setVisibility(View.GONE);
								rllCnt.setVisibility(View.VISIBLE);
								
								// Every empty reply replaces the "no data" TextView in rllCnt
								// instead of adding another.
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
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					catch (Exception e) 
					{
						e.printStackTrace();
					}
					
				}
			}

		});
		
	}
	
	/**
	 * Sends the same request as InitData but appends the page's rows to the existing logData and
	 * notifies the adapter. Failures undo the page advance through rollBackPage: a failure that is
	 * not resent, a result code other than "10000001", or a parse error. A success with a status
	 * other than 200 changes nothing.
	 */
	private void GetData(final String parmIndex, final String parmEmpCode, final String parmReportType, final String parmSrchDate, final String parmSrchDeptId, final String parmSrchKeyName)
	{
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH + "/phone/searchJRList.action";
		
		RequestParams params = new RequestParams();
		
		params.put("start", parmIndex);// 页码
		
		params.put("limit", "10");// 每页条数
		
		params.put("emp_code", parmEmpCode);// 人员ID
		
		params.put("report_type", parmReportType);// 日志类型
		
		if(!parmSrchDate.equalsIgnoreCase(""))
		{
			params.put("date", parmSrchDate);// 搜索日期
		}
		
		if(gEmployeeRoleID.equalsIgnoreCase("2"))
		{
			params.put("dept_id", gDeptId);// 部门ID
		}
		else
		{
			if(!parmSrchDeptId.equalsIgnoreCase(""))
			{
				params.put("dept_id", parmSrchDeptId);// 部门ID
			}
		}
		
		if(!parmSrchKeyName.equalsIgnoreCase(""))
		{
			params.put("emp_name", parmSrchKeyName);// 关键字
		}
		
		client.post(url, params, new AsyncHttpResponseHandler()
		{
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e)
			{
				e.printStackTrace();
				if (statusCode == 401 && !gPageRetried)
				{
					// The resend uses the same page string, so startIndex is not advanced a second
					// time.
					gPageRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					GetData(parmIndex,parmEmpCode,parmReportType,parmSrchDate,parmSrchDeptId,parmSrchKeyName);
				}
				else
				{
					gPageRetried = false;
					// Not resent: the page counter is stepped back so the next load-more asks for
					// this page again.
					rollBackPage(parmIndex);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response)
			{
				gPageRetried = false;
				if (statusCode == 200)
				{
					String retData = new String(response);
					try
					{
						JSONObject jsonObject = new JSONObject(retData);
						
						String return_status = jsonObject.getString("result");
						jsonObject.getString("message");
						
						if (return_status.equalsIgnoreCase("10000001"))
						{
							JSONArray jsonArray = jsonObject.optJSONArray("root");
							
							int iArrSize = jsonArray.length();
							
							for(int i = 0; i < iArrSize; ++i)
							{
								JSONObject jsonItemObj = jsonArray.optJSONObject(i);
								
								String strLogID = jsonItemObj.optString("PK_ID");
								String strHeadImgUrl = jsonItemObj.optString("EMP_IMG");
								String strEmpName = jsonItemObj.optString("EMP_NAME");
								String strEmpCode = jsonItemObj.optString("EMP_CODE");
								String strLogType = jsonItemObj.optString("REPORT_TYPE");
								String strCreateTime = jsonItemObj.optString("CREATE_TIME");
								String strSndTime = jsonItemObj.optString("SENT_TIME");
								String strLogTitle = jsonItemObj.optString("REPORT_TITLE");
								String strLogCnt = jsonItemObj.optString("REPORT_CONTENT");
								String strLogTomorrow = jsonItemObj.optString("REPORT_MRJH");
								String strLogHard = jsonItemObj.optString("REPORT_KNQZ");
								String strIsDisscuss = jsonItemObj.optString("NEW_REPEAT");
								String strDisscussNums = jsonItemObj.optString("REPEAT_NUM");
								String strReplyNums = jsonItemObj.optString("REPLY_NUM");
								String strIsSeen = jsonItemObj.optString("READED");
								
								Map<String, String> map = new HashMap<String, String>();
								map.put("log_id", strLogID);
								map.put("log_head_imgurl", strHeadImgUrl);
								map.put("log_emp_name", strEmpName);
								map.put("log_emp_code", strEmpCode);
								map.put("log_type", strLogType);
								map.put("log_create_time", strCreateTime);
								map.put("log_send_time", strSndTime);
								map.put("log_title", strLogTitle);
								map.put("log_content", strLogCnt);
								map.put("log_content_tomorow", strLogTomorrow);
								map.put("log_content_hard", strLogHard);
								map.put("log_is_discuss", strIsDisscuss);
								map.put("log_discuss_nums", strDisscussNums);
								map.put("log_reply_nums", strReplyNums);
								map.put("log_is_seen", strIsSeen);
								
								// Appends to the list the current adapter was built with, since
								// both were last set together in InitData.
								logData.add(map);
							}
							
							// The adapter is null only when no non-empty first page has arrived
							// yet.
							if(adapter != null)
							{
								 adapter.notifyDataSetChanged();
							}
						}
						else
						{
							rollBackPage(parmIndex);
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						rollBackPage(parmIndex);
					}
					catch (Exception e) 
					{
						e.printStackTrace();
						rollBackPage(parmIndex);
					}
					
				}
			}

		});
		
	}
	
	/**
	 * Steps startIndex back only when it still equals the failed page. For example, a failed
	 * request for "3" with startIndex 3 gives 2, but if a load-more for "4" has already been sent,
	 * startIndex stays 4.
	 */
	private void rollBackPage(String parmIndex)
	{
		if(startIndex == Integer.parseInt(parmIndex))
		{
			startIndex = startIndex - 1;
		}
	}
	
	/**
	 * Public entry point that saves the scroll state like a row click, then opens the personal
	 * data page for the given employee code.
	 */
	public void ToPersonalPage(String strEmpCode)
	{
		gCurrentPosition = lv.getFirstVisiblePosition();
		View v = lv.getChildAt(0);
		gCurrentTop = (v == null) ? 0 : v.getTop();//这里top为负数
		
		Intent it1 = new Intent(getActivity(), PersonalDataActivity.class);
		it1.putExtra("personal_user_code", strEmpCode);
		startActivity(it1);
	}
	
	/**
	 * Updates the row at selectIndex from the detail page's result: it always marks it as
	 * discussed and adjusts the discussion count, and adjusts the reply count only when isPJ is 2.
	 */
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	int isPJ = intent.getIntExtra("isPJ",0);
        	boolean isDelete = intent.getBooleanExtra("isDelete", false);
        	
        	String strPinlunNums = logData.get(selectIndex).get("log_discuss_nums");
        	String strHuiFuNums = logData.get(selectIndex).get("log_reply_nums");
        	
        	logData.get(selectIndex).put("log_is_discuss", "1");
        	// An empty count becomes "1" even when isDelete is set; otherwise it moves by one,
        	// e.g. "4" with isDelete gives "3", and without it gives "5".
        	if(TextUtils.isEmptyString(strPinlunNums))
        	{
        		logData.get(selectIndex).put("log_discuss_nums", "1");
        	}
        	else
        	{
        		int iPingLunNums = Integer.valueOf(strPinlunNums).intValue();
        		if(isDelete)
        		{
        			logData.get(selectIndex).put("log_discuss_nums", String.valueOf(iPingLunNums - 1));
        		}
        		else
        		{
        			logData.get(selectIndex).put("log_discuss_nums", String.valueOf(iPingLunNums + 1));
        		}
        		
        	}
        	if(isPJ == 2)
        	{
        		// The reply count follows the same rule: empty becomes "1", otherwise it goes up
        		// or down by one depending on isDelete.
        		if(TextUtils.isEmptyString(strHuiFuNums))
        		{
        			logData.get(selectIndex).put("log_reply_nums", "1");
        		}
        		else
        		{
        			int iHuiFuNums = Integer.parseInt(strHuiFuNums);
        			if(isDelete)
        			{
        				logData.get(selectIndex).put("log_reply_nums", String.valueOf(iHuiFuNums - 1));
        			}
        			else
        			{
        				logData.get(selectIndex).put("log_reply_nums", String.valueOf(iHuiFuNums + 1));
        			}
        		}
        	}
			// Redraws the list so the changed counts appear at once.
			adapter.notifyDataSetChanged();
        }
	};
}
