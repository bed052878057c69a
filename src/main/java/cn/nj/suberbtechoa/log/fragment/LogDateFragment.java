/*
 * Shows per-date log counts for the daily, weekly or monthly report type, loaded from the server's
 * JRCount endpoint, and opens the search results for a tapped date. initView wires the type
 * RadioGroup, pull-to-refresh and list clicks, and each of them ends in InitData, which posts the
 * request and rebuilds logData and the adapter when the response arrives. The chosen type lives in
 * MyWatchLogActivity.watchLogType and is shared with the host activity. gCurrentPosition and
 * gCurrentTop carry the list's scroll position from a tap to the next reload.
 */
package cn.nj.suberbtechoa.log.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.log.MyWatchLogActivity;
import cn.nj.suberbtechoa.log.adapter.LogListByDateAdapter;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.UIUtil;
import cn.nj.suberbtechoa.widget.swipyrefreshlayout.SwipyRefreshLayout;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogDateFragment extends Fragment implements OnClickListener{
	SwipyRefreshLayout swipeRefreshLayout;
	LogListByDateAdapter adapterByDate = null;

	private View layout;

	RadioButton rbDaily,rbWeekly,rbMonthly;
	RadioGroup rgLogType;
	ListView lv;
	RelativeLayout rllCnt;

	private List<Map<String, String>> logData = null;

	String gUsrCode="";
	String gCurYear="";
	boolean gTokenRetried = false;
	String gEmployeeRoleID="";
	String gDeptId ="";

	int gCurrentPosition = 0;
	int gCurrentTop = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
							 Bundle savedInstanceState) {
		// The inflated view is cached, so a recreated view reuses it and initView does not run
		// again or send another request.
		if (layout != null) {
			return layout;
		} else {
			layout = inflater.inflate(R.layout.fragment_log_by_date, container,false);
			initView();
		}

		return layout;
	}

	private void initView(){
		Calendar now = Calendar.getInstance();
		gCurYear = now.get(Calendar.YEAR)+"";

		Bundle bundle = getArguments();
		String strUsrCode = "";
		if (bundle != null) {
			strUsrCode = bundle.getString("user_code");
			gUsrCode = strUsrCode;

			String strEmpRoleID = bundle.getString("emp_role_id");
			gEmployeeRoleID = strEmpRoleID;

			gDeptId = bundle.getString("login_dept_id");
		}

		rgLogType    = (RadioGroup) layout.findViewById(R.id.rg_log_type);
		// The listener reads rbDaily and its siblings only when it fires, and the check calls
		// below come after those fields are assigned.
		rgLogType.setOnCheckedChangeListener(new OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// An id that matches none of the three buttons keeps the previous type but still
				// reloads.
				if(rbDaily.getId()==checkedId){
					MyWatchLogActivity.watchLogType = "1";
				}else if(rbWeekly.getId()==checkedId){
					MyWatchLogActivity.watchLogType = "2";
				}else if(rbMonthly.getId()==checkedId){
					MyWatchLogActivity.watchLogType = "3";
				}

				InitData(gUsrCode,MyWatchLogActivity.watchLogType);
			}
		});

		rbDaily = (RadioButton) layout.findViewById(R.id.daily);
		rbWeekly = (RadioButton) layout.findViewById(R.id.weekly);
		rbMonthly = (RadioButton) layout.findViewById(R.id.monthly);

		swipeRefreshLayout = (SwipyRefreshLayout)layout.findViewById(R.id.swipe_container);
		swipeRefreshLayout.setFirstIndex(0);
		swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(int index) {
				// A refresh drops the saved scroll so the reloaded list starts at the top.
				gCurrentPosition = 0;
				gCurrentTop = 0;

				if (logData!=null){
					logData.clear();
				}

				// The request is asynchronous, so notifyDataSetChanged shows the cleared list
				// until onSuccess installs a new adapter, and the spinner stops before the
				// response arrives.
				InitData(gUsrCode,MyWatchLogActivity.watchLogType);

				if (adapterByDate!=null) {
					adapterByDate.notifyDataSetChanged();
				}

				swipeRefreshLayout.setRefreshing(false);
			}

			// Pulling from the other end loads nothing.
			@Override
			public void onLoad(int index) {
			}
		});

		rllCnt = (RelativeLayout) layout.findViewById(R.id.rll_cnt);
		lv = (ListView) layout.findViewById(R.id.listView1);
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {

				// The first visible row and its pixel offset are saved so that onSuccess can
				// restore the same scroll with setSelectionFromTop.
				gCurrentPosition = lv.getFirstVisiblePosition();
				View v = lv.getChildAt(0);
				gCurrentTop = (v == null) ? 0 : v.getTop();

				// log_time is month-day text such as "3月5日". It becomes "3-5" and is then prefixed
				// with the most recent year in which that month has begun.
				String strDate = logData.get(position).get("log_time").replace("月", "-").replace("日", "");
				// For example, with the current month April, "5-3" gets last year and "3-5" gets
				// this year.
				strDate = yearForMonthDay(strDate) + "-" + strDate;

				// The host must be MyWatchLogActivity, otherwise the cast throws; the two empty
				// strings are passed as they stand.
				MyWatchLogActivity parentActivity = (MyWatchLogActivity) getActivity();
				parentActivity.GoToSearchResult(strDate,"","",MyWatchLogActivity.watchLogType);
			}
		});

		// Checking a different button fires onCheckedChanged, which itself calls InitData.
		if(MyWatchLogActivity.watchLogType.equalsIgnoreCase("1")){
			rgLogType.check(rbDaily.getId());
		}
		else if(MyWatchLogActivity.watchLogType.equalsIgnoreCase("2")){
			rgLogType.check(rbWeekly.getId());
		}
		else if(MyWatchLogActivity.watchLogType.equalsIgnoreCase("3")){
			rgLogType.check(rbMonthly.getId());
		}

		// strUsrCode equals gUsrCode when arguments were given, otherwise it is the empty string.
		InitData(strUsrCode,MyWatchLogActivity.watchLogType);
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Calendar months start at zero, hence the +1; if the month part is not a number, the current
	 * year is kept.
	 */
	private String yearForMonthDay(String strMonthDay) {
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		try {
			int month = Integer.parseInt(strMonthDay.split("-")[0].trim());
			if (month > now.get(Calendar.MONTH) + 1) {
				year--;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return year + "";
	}

	/**
	 * type "01" and showNum "50" are fixed, and dept_id is sent only for role id "2"; a successful
	 * response replaces logData as a whole.
	 */
	private void InitData(final String parmEmpCode,final String parmReportType){
		final AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		final String url = ContentLink.URL_PATH + "/phone/JRCount.action";

		RequestParams params = new RequestParams();
		params.put("type", "01");
		params.put("emp_code", parmEmpCode);
		params.put("report_type", parmReportType);
		params.put("showNum", "50");

		if(gEmployeeRoleID.equalsIgnoreCase("2")){
			params.put("dept_id", gDeptId);
		}

		client.post(url, params,new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] responseBody, Throwable error) {
				error.printStackTrace();

				switch (statusCode) {
					// On a 401 the token is exchanged and the same request is sent again once; a
					// second 401 in a row is not resent.
					case 401:
						// Once the flag is already set, control falls through to default, which
						// clears it, so a later 401 may retry again.
						if (!gTokenRetried) {
							gTokenRetried = true;
							AsyncHttpUtils.ExchangeToken(getActivity());// 执行换取Toke请求
							InitData(parmEmpCode,parmReportType);
							break;
						}
					default:
						gTokenRetried = false;
						break;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] responseBody) {
				// Any success clears the retry flag.
				gTokenRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						final JSONObject jsonObject = new JSONObject(retData);
						// getString throws if "result" or "message" is absent; the exception is
						// only printed and the list stays as it was.
						String return_status = jsonObject.getString("result");
						jsonObject.getString("message");

						// Only this status code updates the view; any other leaves it untouched.
						if (return_status.equalsIgnoreCase("10000001")) {
							JSONArray jsonArray = jsonObject.optJSONArray("root");
							// optJSONArray returns null when "root" is missing, and the length
							// call then throws into the generic catch below.
							int iArrSize = jsonArray.length();

							// The adapter is rebuilt over this fresh list, so the list cleared by
							// a refresh is left behind.
							logData = new ArrayList<Map<String,String>>();
							if(iArrSize != 0 ){
								swipeRefreshLayout.setVisibility(View.VISIBLE);
								rllCnt.setVisibility(View.GONE);

								for (int i=0;i<iArrSize;i++) {
									JSONObject jsonItemObj = jsonArray.optJSONObject(i);

									String strNums = jsonItemObj.optString("upNum");
									String strTime = jsonItemObj.optString("date");

									Map<String, String> map = new HashMap<String, String>();
									map.put("log_nums", strNums);
									map.put("log_time", strTime);
									// Each row records the type that was requested.
									map.put("report_type", parmReportType);

									logData.add(map);
								}

								adapterByDate = new LogListByDateAdapter(getActivity(),logData);
								lv.setAdapter(adapterByDate);
								// The list is restored to the scroll saved on the last tap, or to
								// the top after a refresh.
								lv.setSelectionFromTop(gCurrentPosition, gCurrentTop);
							}
							else {
								// An empty result swaps the list for the message container.
								swipeRefreshLayout.setVisibility(View.GONE);
								rllCnt.setVisibility(View.VISIBLE);

								final TextView tvNoData = new TextView(getActivity());
								tvNoData.setTextColor(Color.BLACK);
								tvNoData.setTextSize(18);
								tvNoData.setText("没有数据!");

								RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
										LayoutParams.WRAP_CONTENT,
										LayoutParams.WRAP_CONTENT
								);
								layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

								// Each empty result replaces the "no data" TextView in rllCnt
								// instead of adding another.
								UIUtil.showNoData(rllCnt, tvNoData, layoutParams);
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
}
