/*
 * Shows a searchable, pull-to-refresh list of staff logs, filtered by employee name, log type
 * (daily, weekly or monthly), date and department, fetched ten rows at a time from the
 * searchJRList endpoint. Text edits, pull-to-refresh and log-type changes first pass through
 * isSearch and then call InitData, which rebuilds logData and the adapter from start "0". Loading
 * more calls GetData, which appends to the same logData. Clicking a row opens LogDetailActivity
 * and records selectIndex, so the broadcast receiver can later adjust that row's comment and reply
 * counts. The receiver is registered in initView and unregistered in onDestroy.
 */
package cn.nj.suberbtechoa.log.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.log.LogDetailActivity;
import cn.nj.suberbtechoa.log.MyWatchLogActivity;
import cn.nj.suberbtechoa.log.adapter.LogListResultAdapter2;
import cn.nj.suberbtechoa.my.PersonalDataActivity;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.utils.UIUtil;
import cn.nj.suberbtechoa.widget.SearchEditText;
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
 * 搜索人员日志界面
 *
 */
public class LogNameFragment extends Fragment
{
	/**
	 * Intent action the receiver is registered for; the same string is also passed to
	 * LogDetailActivity as the "action" extra.
	 */
	public static final String action = "lognamefragment.broadcast.action";

	/**
	 * Inflated once and cached; onCreateView returns it on later calls, so initView runs once per
	 * fragment instance.
	 */
	private View layout;

	RelativeLayout rllCnt;

	SearchEditText srchEt;
	ImageView ivSrch1;

	private ListView lv;
	SwipyRefreshLayout swipeRefreshLayout;

	RadioGroup rgLogType;
	RadioButton rbDaily;
	RadioButton rbWeekly;
	RadioButton rbMonthly;

	/**
	 * Index of the first visible row, saved before leaving the list and restored by
	 * setSelectionFromTop when InitData builds a new adapter.
	 */
	int gCurrentPosition = 0;
	/**
	 * Pixel top of the first visible child relative to the list, paired with gCurrentPosition; it
	 * is 0 when the list has no children.
	 */
	int gCurrentTop = 0;

	LogListResultAdapter2 adapter = null;
	/**
	 * Row maps shared by the list adapter, row clicks and the broadcast receiver; InitData
	 * replaces it, GetData appends to it, and refresh, type changes and isSearch clear it.
	 */
	private List<Map<String, String>> logData = null;

	String gUsrCode = "";				// 用户编码
	private String gEmployeeRoleID;		// 角色ID
	String gSrchDate = "";				// 搜索日期
	String gSrchDeptID = "";			// 所选部门ID
	private String gDeptId;


	/**
	 * Position of the last clicked row; the broadcast receiver updates the counts of this row.
	 */
	int selectIndex = 0;

	// 最近一次InitData请求的序号
	int gInitSeq = 0;
	/**
	 * Set when InitData has resent a request after a 401, so a second 401 in a row is not resent;
	 * gPageRetried plays the same role for GetData.
	 */
	boolean gTokenRetried = false;
	boolean gPageRetried = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Reusing the layout keeps views, listeners and the receiver registration from being set
		// up twice for the same instance.
		if (layout != null)
			return layout;
		else
		{
			layout = inflater.inflate(R.layout.fragment_log_by_name, container, false);

			Bundle bundle = getArguments();
			// Without arguments gEmployeeRoleID stays null, and InitData and GetData call
			// equalsIgnoreCase on it.
			if (bundle != null)
			{
				String strEmpRoleID = bundle.getString("emp_role_id");				// 角色ID

				gEmployeeRoleID = strEmpRoleID;
				gUsrCode = bundle.getString("user_code");

				gSrchDate = "";														// 默认不进行日期筛选
				gSrchDeptID = "";													// 默认不进行部门筛选
				gDeptId = bundle.getString("login_dept_id");
			}

			initView();
		}

		return layout;

	}

	private void initView()
	{
		// 注册广播接收器
		IntentFilter filter = new IntentFilter(action);
		// Registered against the hosting activity, so onDestroy must unregister it through
		// getActivity() as well.
		getActivity().registerReceiver(broadcastReceiver, filter);

		rllCnt = (RelativeLayout) layout.findViewById(R.id.rll_cnt);

		srchEt = (SearchEditText) layout.findViewById(R.id.searchEditText1);
		srchEt.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// An empty box makes isSearch clear the list and skip the request. Each non-empty
				// edit sends a fresh InitData from start "0", and the sequence check in InitData
				// discards replies to earlier keystrokes.
				if (isSearch() && !s.toString().equalsIgnoreCase(""))
				{
					// 按输入的姓名重新查询
					InitData("0", gUsrCode, MyWatchLogActivity.watchLogType, gSrchDate, gSrchDeptID, srchEt.getText().toString());
				}
			}
		});

		ivSrch1 = (ImageView) layout.findViewById(R.id.img_search1);
		ivSrch1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Hides the soft keyboard before the search is handed to the activity.
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(srchEt.getWindowToken(), 0);

				// 非空判断
				String strInput = srchEt.getText().toString();
				if (strInput.equalsIgnoreCase(""))
				{
					ToastUtils.showToast(getActivity(), "搜索内容不能为空！");
				}
				else
				{
					((MyWatchLogActivity) getActivity()).GoToSearchResult("", "", strInput, "1");
				}
			}
		});

		lv = (ListView) layout.findViewById(R.id.listView1);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// 保存ListView当前位置
				gCurrentPosition = lv.getFirstVisiblePosition();
				View v = lv.getChildAt(0);
				gCurrentTop = (v == null) ? 0 : v.getTop();

				// position indexes logData directly, so these keys must match the ones InitData and
				// GetData put into each map.
				String strEmpImgUrl = logData.get(position).get("log_head_imgurl");			// 头像路径
				String strEmpName = logData.get(position).get("log_emp_name");				// 员工姓名
				String strEmpCode = logData.get(position).get("log_emp_code");				// 员工编码
				String strCreateTime = logData.get(position).get("log_create_time");		// 创建时间
				String strReportTitle = logData.get(position).get("log_title");				// 报告标题
				String strLogCntToday = logData.get(position).get("log_content");			// 今日计划内容
				String strLogCntTomorrow = logData.get(position).get("log_content_tomorow");// 明日计划
				String strLogCntHard = logData.get(position).get("log_content_hard");		// 困难及总结
				String strPinlunNums = logData.get(position).get("log_discuss_nums");		// 评论数量
				String strSendTime = logData.get(position).get("log_send_time");			// 发送时间
				String strLogID = logData.get(position).get("log_id");						// 日志ID

				Intent intent = new Intent();
				intent.setClass(LogNameFragment.this.getActivity(), LogDetailActivity.class);

				// The detail screen gets the current log type from the static watchLogType and the
				// row fields from the map, not from the server.
				intent.putExtra("title_type", MyWatchLogActivity.watchLogType);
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
				intent.putExtra("action", "lognamefragment.broadcast.action");

				getActivity().startActivity(intent);

				// Set after startActivity, but before any broadcast from the detail screen can
				// arrive, so the receiver sees this row.
				selectIndex = position;	// 记录点击时的列
			}
		});

		swipeRefreshLayout = (SwipyRefreshLayout) layout.findViewById(R.id.swipe_container);
		// 分页0开始，否则丢失第一页
		swipeRefreshLayout.setFirstIndex(0);
		swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh(int index)
			{
				// An empty search box turns refresh into a no-op, apart from isSearch clearing the
				// list.
				if (isSearch())
				{
					// A refresh starts from the top, so the saved scroll position is reset before
					// InitData restores it.
					gCurrentPosition = 0;
					gCurrentTop = 0;

					if (logData != null)
						logData.clear();

					// InitData is asynchronous: the notify and setRefreshing(false) below run at
					// once and show the cleared list, and the new rows appear when the reply
					// installs a new adapter.
					InitData("" + 0, gUsrCode, MyWatchLogActivity.watchLogType, gSrchDate, gSrchDeptID, srchEt.getText().toString());

					if (adapter != null)
						adapter.notifyDataSetChanged();

					swipeRefreshLayout.setRefreshing(false);
				}
			}

			@Override
			public void onLoad(int index)
			{
				if (isSearch())
				{
					// The index supplied by SwipyRefreshLayout is sent unchanged as the "start"
					// parameter, with a limit of 10.
					String strIndex = index + "";

					// GetData appends to logData, so it relies on an earlier successful InitData
					// having created the list.
					GetData(strIndex, gUsrCode, MyWatchLogActivity.watchLogType, gSrchDate, gSrchDeptID, srchEt.getText().toString());

					if (adapter != null)
						adapter.notifyDataSetChanged();

					swipeRefreshLayout.setRefreshing(false);
				}
			}
		});

		rgLogType = (RadioGroup) layout.findViewById(R.id.rg_log_type);
		rgLogType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// Defaults to "1" when checkedId matches none of the three buttons, but
				// watchLogType is then left unchanged.
				String strLogType = "1";
				if (rbDaily.getId() == checkedId)
				{
					strLogType = "1";
					// watchLogType is a static field on MyWatchLogActivity, so the chosen type
					// outlives this fragment instance and is read again at the end of initView.
					MyWatchLogActivity.watchLogType = "1";
				}
				else if (rbWeekly.getId() == checkedId)
				{
					strLogType = "2";
					MyWatchLogActivity.watchLogType = "2";
				}
				else if (rbMonthly.getId() == checkedId)
				{
					strLogType = "3";
					MyWatchLogActivity.watchLogType = "3";
				}

				if (isSearch())
				{
					if (logData != null)
						logData.clear();
					// strLogType is passed here instead of watchLogType; the two are equal except
					// in the default case above.
					InitData("0", gUsrCode, strLogType, gSrchDate, gSrchDeptID, srchEt.getText().toString());

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		});

		// The buttons must be looked up before rgLogType.check below, because check fires the
		// listener, which compares checkedId with these buttons' ids.
		rbDaily = (RadioButton) layout.findViewById(R.id.daily);
		rbWeekly = (RadioButton) layout.findViewById(R.id.weekly);
		rbMonthly = (RadioButton) layout.findViewById(R.id.monthly);

		// Selects the button for the stored type; since the listener is already set, this also
		// runs a search if the box already has text.
		if (MyWatchLogActivity.watchLogType.equalsIgnoreCase("1"))
		{
			rgLogType.check(rbDaily.getId());
		}
		else if (MyWatchLogActivity.watchLogType.equalsIgnoreCase("2"))
		{
			rgLogType.check(rbWeekly.getId());
		}
		else if (MyWatchLogActivity.watchLogType.equalsIgnoreCase("3"))
		{
			rgLogType.check(rbMonthly.getId());
		}
	}

	private void initRadioBtn()
	{
		if (MyWatchLogActivity.watchLogType.equalsIgnoreCase("1"))
		{
			rbDaily.setChecked(true);
		}
		else if (MyWatchLogActivity.watchLogType.equalsIgnoreCase("2"))
		{
			rbWeekly.setChecked(true);
		}
		else if (MyWatchLogActivity.watchLogType.equalsIgnoreCase("3"))
		{
			rbMonthly.setChecked(true);
		}

	}

	/**
	 * 初始化填充界面数据
	 *
	 * @param parmIndex
	 *            : 初始索引位置
	 * @param parmEmpCode
	 *            : 员工日志编码
	 * @param parmReportType
	 *            : 日志类型（1：日报；2：周报；3：月报）
	 * @param parmSrchDate
	 *            : 指定日期
	 * @param parmSrchDeptId
	 *            : 指定部门ID
	 * @param parmSrchKeyName
	 *            : 用户姓名
	 */

	private void InitData(final String parmIndex, final String parmEmpCode, final String parmReportType, final String parmSrchDate, final String parmSrchDeptId,
			final String parmSrchKeyName)
	{
		// Each call takes a new number. Only the reply whose seq still equals gInitSeq is applied;
		// for example, calls 1 and 2 from two keystrokes make a late reply to 1 be dropped.
		final int seq = ++gInitSeq;
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());

		String url = ContentLink.URL_PATH + "/phone/searchJRList.action";

		RequestParams params = new RequestParams();
		params.put("start", parmIndex);
		params.put("limit", "10");
		params.put("emp_code", parmEmpCode);
		params.put("report_type", parmReportType);
		if (!parmSrchDate.equalsIgnoreCase(""))
			params.put("date", parmSrchDate);

		// For role "2" the department is always the login department from the arguments, and
		// parmSrchDeptId is ignored; other roles send dept_id only when a department was chosen.
		if(gEmployeeRoleID.equalsIgnoreCase("2"))
		{
			params.put("dept_id", gDeptId);
		}
		else
		{
			// 指定部门的筛选
			if (!parmSrchDeptId.equalsIgnoreCase(""))
				params.put("dept_id", parmSrchDeptId);
		}

		if (!parmSrchKeyName.equalsIgnoreCase(""))
			params.put("emp_name", parmSrchKeyName);

		client.post(url, params, new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
			{
				// Any success clears the retry flag, even a stale one, so a later 401 may be
				// retried once again.
				gTokenRetried = false;
				// Stale replies are still parsed by nothing: the whole body is skipped unless both
				// the status and the sequence match.
				if (statusCode == 200 && seq == gInitSeq)
				{
					String retData = new String(responseBody);
					try
					{
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						// The value is discarded, but getString throws JSONException when
						// "message" is missing, which ends parsing through the catch and leaves
						// the list unchanged.
						jsonObject.getString("message");
						// Rows are built only when the result field equals this status string; any
						// other result leaves the current list and views as they are.
						if (return_status.equalsIgnoreCase("10000001"))
						{
							JSONArray jsonArray = jsonObject.optJSONArray("root");

							int iArrSize = jsonArray.length();
							// A new list replaces the old one, so earlier pages and rows from the
							// previous query are dropped rather than merged.
							logData = new ArrayList<Map<String, String>>();

							// 判断是否有数据
							if (iArrSize != 0)
							{
								swipeRefreshLayout.setVisibility(View.VISIBLE);
								rllCnt.setVisibility(View.GONE);

								// 保留本次搜索的结果
								for (int i = 0; i < iArrSize; i++)
								{
									// optString yields an empty string for missing keys, so every
									// map always holds all fifteen keys, possibly empty.
									JSONObject jsonItemObj = jsonArray.optJSONObject(i);

									String strLogID = jsonItemObj.optString("PK_ID");							//日志ID
									String strHeadImgUrl = jsonItemObj.optString("EMP_IMG");					//头像路径
									String strEmpName = jsonItemObj.optString("EMP_NAME");						//员工姓名
									String strEmpCode = jsonItemObj.optString("EMP_CODE");						//员工编码
									String strLogType = jsonItemObj.optString("REPORT_TYPE");					//日志类型
									String strCreateTime = jsonItemObj.optString("CREATE_TIME");				//创建时间
									String strSndTime = jsonItemObj.optString("SENT_TIME");						//发送时间
									String strLogTitle = jsonItemObj.optString("REPORT_TITLE");					//日志标题
									String strLogCnt = jsonItemObj.optString("REPORT_CONTENT");					//今日计划
									String strLogTomorrow = jsonItemObj.optString("REPORT_MRJH");				//明日计划
									String strLogHard = jsonItemObj.optString("REPORT_KNQZ");					//困难及总结
									String strIsDisscuss = jsonItemObj.optString("NEW_REPEAT");					//是否有新评论
									String strDisscussNums = jsonItemObj.optString("REPEAT_NUM");				//评论数量
									String strReplyNums = jsonItemObj.optString("REPLY_NUM");					//回复数量
									String strIsSeen = jsonItemObj.optString("READED");							//本条日志是否已读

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

								// The adapter receives this fragment so that it can call
								// ToPersonalPage.
								adapter = new LogListResultAdapter2(getActivity(), logData, LogNameFragment.this);
								lv.setAdapter(adapter);
								// Restores the position saved by a row click or ToPersonalPage;
								// refresh resets it to 0, 0 first.
								lv.setSelectionFromTop(gCurrentPosition, gCurrentTop); // 设置当前位置
							}
							else
							{
								// With zero rows the list is hidden and a centred "没有数据!" text
								// view is handed to UIUtil.showNoData for rllCnt; the previous
								// adapter is not replaced.
								swipeRefreshLayout.setVisibility(View.GONE);
								rllCnt.setVisibility(View.VISIBLE);

								// 动态添加TextView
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
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
			{
				// The stack trace is printed for every failure, including the one that triggers a
				// retry.
				error.printStackTrace();
				// On 401 the token is exchanged and, if no newer request was made, the same request
				// is sent again once with identical arguments; a second 401 in a row is not resent.
				if (statusCode == 401 && seq == gInitSeq && !gTokenRetried)
				{
					gTokenRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					// The retry calls InitData again, which takes a new sequence number; for
					// example, seq 5 failing with 401 resends as seq 6, which is then the latest.
					InitData(parmIndex, parmEmpCode, parmReportType, parmSrchDate, parmSrchDeptId, parmSrchKeyName);
				}
				else
				{
					// Any other failure, or a second 401, clears the flag so that the next
					// independent 401 can be retried again.
					gTokenRetried = false;
				}
			}
		});
	}

	/**
	 * 新数据添加至原数据尾部
	 *
	 * @param parmIndex
	 *            : 初始索引位置
	 * @param parmEmpCode
	 *            : 员工日志编码
	 * @param parmReportType
	 *            : 日志类型（1：日报；2：周报；3：月报）
	 * @param parmSrchDate
	 *            : 指定日期
	 * @param parmSrchDeptId
	 *            : 指定部门ID
	 * @param parmSrchKeyName
	 *            : 用户姓名
	 */
	private void GetData(final String parmIndex, final String parmEmpCode, final String parmReportType, final String parmSrchDate, final String parmSrchDeptId,
			final String parmSrchKeyName)
	{
		// Unlike InitData there is no sequence number, so every successful page reply is appended
		// when it arrives.
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());

		String url = ContentLink.URL_PATH + "/phone/searchJRList.action";

		RequestParams params = new RequestParams();
		params.put("start", parmIndex);
		params.put("limit", "10");
		params.put("emp_code", parmEmpCode);
		params.put("report_type", parmReportType);
		if (!parmSrchDate.equalsIgnoreCase(""))
			params.put("date", parmSrchDate);

		if(gEmployeeRoleID.equalsIgnoreCase("2"))
		{
			params.put("dept_id", gDeptId);
		}
		else
		{
			// 指定部门的筛选
			if (!parmSrchDeptId.equalsIgnoreCase(""))
				params.put("dept_id", parmSrchDeptId);
		}

		if (!parmSrchKeyName.equalsIgnoreCase(""))
			params.put("emp_name", parmSrchKeyName);

		client.post(url, params, new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
			{
				gPageRetried = false;
				// Only the HTTP status is checked here; a reply for an older query is still
				// appended to the current logData.
				if (statusCode == 200)
				{
					String retData = new String(responseBody);
					try
					{
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						jsonObject.getString("message");
						if (return_status.equalsIgnoreCase("10000001"))
						{
							JSONArray jsonArray = jsonObject.optJSONArray("root");

							// Zero rows append nothing and do not switch to the no-data view; the
							// list keeps what it had.
							int iArrSize = jsonArray.length();

							for (int i = 0; i < iArrSize; i++)
							{
								JSONObject jsonItemObj = jsonArray.optJSONObject(i);

								String strLogID = jsonItemObj.optString("PK_ID");							//日志ID
								String strHeadImgUrl = jsonItemObj.optString("EMP_IMG");					//头像路径
								String strEmpName = jsonItemObj.optString("EMP_NAME");						//员工姓名
								String strEmpCode = jsonItemObj.optString("EMP_CODE");						//员工编码
								String strLogType = jsonItemObj.optString("REPORT_TYPE");					//日志类型
								String strCreateTime = jsonItemObj.optString("CREATE_TIME");				//创建时间
								String strSndTime = jsonItemObj.optString("SENT_TIME");						//发送时间
								String strLogTitle = jsonItemObj.optString("REPORT_TITLE");					//日志标题
								String strLogCnt = jsonItemObj.optString("REPORT_CONTENT");					//今日计划
								String strLogTomorrow = jsonItemObj.optString("REPORT_MRJH");				//明日计划
								String strLogHard = jsonItemObj.optString("REPORT_KNQZ");					//困难及总结
								String strIsDisscuss = jsonItemObj.optString("NEW_REPEAT");					//是否有新评论
								String strDisscussNums = jsonItemObj.optString("REPEAT_NUM");				//评论数量
								String strReplyNums = jsonItemObj.optString("REPLY_NUM");					//回复数量
								String strIsSeen = jsonItemObj.optString("READED");							//本条日志是否已读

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
								// The adapter shows the new rows after the notify below only if it
								// holds this same list object.
								logData.add(map);
							}

							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
			{
				error.printStackTrace();
				// On 401 the token is exchanged and the same page request is sent again once.
				if (statusCode == 401 && !gPageRetried)
				{
					gPageRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					GetData(parmIndex, parmEmpCode, parmReportType, parmSrchDate, parmSrchDeptId, parmSrchKeyName);
				}
				else
				{
					gPageRetried = false;
				}
			}
		});

	}

	/**
	 * 判断搜索是否需要（搜索框）为空时不操作
	 *
	 * @return 搜索框非空时为true
	 */
	private boolean isSearch()
	{
		// Besides answering, this clears logData and refreshes the adapter when the box is empty,
		// so callers that get false already show an empty list.
		boolean bFlag = true;

		String strSrchEtCnt = srchEt.getText().toString();
		// Only an exactly empty string counts as empty; a box holding only spaces still searches.
		if ("".equals(strSrchEtCnt))
		{
			bFlag = false;

			if (logData != null)
			{
				logData.clear();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		return bFlag;
	}

	/**
	 * 获取日志详细界面发送的广播
	 */
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// isPJ为2时同时更新回复数量
			int isPJ = intent.getIntExtra("isPJ",0);
			boolean isDelete = intent.getBooleanExtra("isDelete",false);

			// Reads the row chosen by the last click; the counts are stored as strings and parsed
			// here.
			String strPinlunNums = logData.get(selectIndex).get("log_discuss_nums"); // 获取评论数量
			String strHuiFuNums  = logData.get(selectIndex).get("log_reply_nums"); // 获取回复数量
			// The new-comment flag is set to "1" even when the broadcast reports a deletion.
			logData.get(selectIndex).put("log_is_discuss", "1");            // 更新评论标志
			if (TextUtils.isEmptyString(strPinlunNums))
			{
				 // An empty count becomes "1" whether or not isDelete is set.
				 logData.get(selectIndex).put("log_discuss_nums", "1");
			}
			else
			{
				// For example, "3" becomes "2" on a delete and "4" otherwise.
				Integer nums = Integer.valueOf(strPinlunNums);
				if (isDelete){
					logData.get(selectIndex).put("log_discuss_nums", String.valueOf(nums - 1));  // 重置评论数量
				}else {
					logData.get(selectIndex).put("log_discuss_nums", String.valueOf(nums + 1));  // 重置评论数量
				}
			}
			// Only when isPJ is 2 is the reply count adjusted, with the same empty, delete and add
			// rules as the comment count.
			if (isPJ == 2){ //此时代表是回复
				if (TextUtils.isEmptyString(strHuiFuNums)) {
					logData.get(selectIndex).put("log_reply_nums","1");
				}else {
					int huifuNums = Integer.parseInt(strHuiFuNums);
					if (isDelete){
						logData.get(selectIndex).put("log_reply_nums",String.valueOf(huifuNums-1));  // 重置回复数量
					}else {
						logData.get(selectIndex).put("log_reply_nums",String.valueOf(huifuNums+1));  // 重置回复数量
					}
				}
			}
			// The maps are changed in place, so notifying the adapter is enough to redraw the
			// counts.
			adapter.notifyDataSetChanged();
		}

	};

	/**
	 * Called from the list adapter, which receives this fragment. It saves the scroll offset
	 * before opening the personal page.
	 */
	public void ToPersonalPage(String strEmpCode)
	{
		// Saved here because InitData later restores it with setSelectionFromTop when the adapter
		// is rebuilt.
		gCurrentPosition = lv.getFirstVisiblePosition();
		View v = lv.getChildAt(0);
		gCurrentTop = (v == null) ? 0 : v.getTop();

		Intent it1 = new Intent(getActivity(), PersonalDataActivity.class);
		it1.putExtra("personal_user_code", strEmpCode);
		startActivity(it1);
	}

	@Override
	public void onDestroy()
	{
		// Undoes the single registration made in initView; getActivity() must still return the
		// host activity at this point.
		super.onDestroy();
		// 注销广播接收
		getActivity().unregisterReceiver(broadcastReceiver);
	}
}
