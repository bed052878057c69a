/*
 * Shows, for each department, how many logs were submitted and how many were not, for one report
 * type (daily, weekly or monthly) and one date. onCreateView inflates the layout once, and
 * initView reads the user arguments, wires the type radio group, pull-to-refresh, list clicks and
 * the date ball, then starts the first load. Every path that reloads goes through InitData, which
 * posts to JRCount.action and either rebuilds logData with a fresh adapter or shows a "no data"
 * label. The report type is shared with other screens through the static
 * MyWatchLogActivity.watchLogType, and gDate holds the selected date.
 */
package cn.nj.suberbtechoa.log.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.log.MyWatchLogActivity;
import cn.nj.suberbtechoa.log.adapter.LogListByDeptAdapter;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.widget.datepicker.cons.DPMode;
import cn.nj.suberbtechoa.widget.datepicker.views.DatePicker;
import cn.nj.suberbtechoa.widget.swipyrefreshlayout.SwipyRefreshLayout;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogDeptFragment extends Fragment {
	private View layout;
	
	//*************日志List**********//
	ListView lv;
	
	//*************日志分类显示适配器**********//
	LogListByDeptAdapter adapterByDept = null;
	
	/**
	 * One map per department, with keys log_dept_id, log_dept, log_submited and log_unsubmit. Each
	 * successful response replaces it with a new list, and it is cleared before each reload.
	 */
	private List<Map<String, String>> logData=null;
	
	RelativeLayout rllCnt;
	/**
	 * The label currently added to rllCnt, kept so the next empty result can remove it instead of
	 * stacking a second one.
	 */
	TextView gTvNoData = null;
	/**
	 * Set to true just before a 401 retry. It is reset on any success, or on a failure that is not
	 * retried.
	 */
	boolean gTokenRetried = false;
	
	RadioGroup rgLogType;
	RadioButton rbDaily;
	RadioButton rbWeekly;
	RadioButton rbMonthly;
	
	TextView txtDateBall;
	RelativeLayout rllDateBall;
	
	PopupWindow mPopupWindowDate=null;
	View showPupWindowDate=null;
	private DatePicker datepicker;
	
	//*************swipeRefreshLayout**********//
	SwipyRefreshLayout swipeRefreshLayout;
	
	String gUsrCode = "";
	String gEmployeeRoleID = "";
	String gDeptId = "";
	/**
	 * Always in "yyyy-MM-dd" form. It starts as today in initView and is replaced by the date
	 * picker; when it is empty, InitData sends no "date" parameter.
	 */
	String gDate = "";
	
	//*************当前首项位置Y**********//
	int gCurrentPosition = 0;
	/**
	 * Pixel offset of the first visible row. It is saved on item click, zeroed on refresh, and
	 * applied with gCurrentPosition after the next successful load.
	 */
	int gCurrentTop = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Returning the cached view means initView, and its first network request, run only when
		// the view is first created.
		if (layout != null) {
			return layout;
		} else {
			layout = inflater.inflate(R.layout.fragment_log_by_deptment,
					container, false);
			initView();
			return layout;
		}
	}

	private void initView() {
		Bundle bundle = getArguments();

		// Without arguments these fields stay empty strings, so the role check in InitData fails
		// and no dept_id is sent.
		if (bundle != null) {
			// 获取用户名
			gUsrCode = bundle.getString("user_code");
			
			// 获取用户角色
			gEmployeeRoleID = bundle.getString("emp_role_id");

			// 获取用户部门
			gDeptId = bundle.getString("login_dept_id");
		}
		
		rgLogType = (RadioGroup) layout.findViewById(R.id.rg_log_type);
		// The listener reads rbDaily, rbWeekly and rbMonthly, which are assigned below. It can
		// only fire after they are set, because the first check() call comes at the end of
		// initView.
		rgLogType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// An id that matches no button still loads type "1" but leaves watchLogType
				// unchanged.
				String strLogType="1";
				if (rbDaily.getId() == checkedId) {
					strLogType="1";
					MyWatchLogActivity.watchLogType = "1";
				} else if (rbWeekly.getId() == checkedId) {
					strLogType="2";
					MyWatchLogActivity.watchLogType = "2";
				} else if (rbMonthly.getId() == checkedId) {
					strLogType="3";
					MyWatchLogActivity.watchLogType = "3";
				}
				
				// The old rows are cleared and the current adapter is notified before the
				// asynchronous request. The response later supplies a new list and adapter.
				if (logData != null) {
                	logData.clear();
                }
                InitData(gUsrCode,strLogType,gDate);
                if (adapterByDept != null) {
        			adapterByDept.notifyDataSetChanged();
        		}
			}
		});
		
		rbDaily = (RadioButton) layout.findViewById(R.id.daily);
		rbWeekly = (RadioButton) layout.findViewById(R.id.weekly);
		rbMonthly = (RadioButton) layout.findViewById(R.id.monthly);
		
		//*************实例化SwipyRefreshLayout**********//  
		swipeRefreshLayout = (SwipyRefreshLayout) layout.findViewById(R.id.swipe_container);
		swipeRefreshLayout.setFirstIndex(0);
		swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(int index) {
				
				// A manual refresh drops the saved scroll position, so the reloaded list starts at
				// the top.
				gCurrentPosition = 0;
	            gCurrentTop = 0;
				
				if (logData != null) {
    				logData.clear();
    			}
    			InitData(gUsrCode,MyWatchLogActivity.watchLogType,gDate);
    			if (adapterByDept != null) {
    				adapterByDept.notifyDataSetChanged();
    			}
    			// The spinner is stopped as soon as the request is sent, not when the response
    			// arrives.
    			swipeRefreshLayout.setRefreshing(false);
			}

			// Pulling from the load end does nothing.
			@Override
            public void onLoad(int index) {
            	
            }
		});
		
		rllCnt = (RelativeLayout) layout.findViewById(R.id.rll_cnt);
		
		//*************日志内容List**********//
		lv = (ListView) layout.findViewById(R.id.listView1);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The scroll position is saved before leaving. For example, first visible row 12
				// with top -40 is later restored by setSelectionFromTop(12, -40) after the next
				// successful load.
				gCurrentPosition = lv.getFirstVisiblePosition();  
		        View v = lv.getChildAt(0);  
		        gCurrentTop = (v == null) ? 0 : v.getTop();
				// The row's department id is passed with the current date and type; the third
				// argument is always empty here.
				String strDeptID = logData.get(position).get("log_dept_id");
				MyWatchLogActivity parentActivity = (MyWatchLogActivity) getActivity();  
				parentActivity.GoToSearchResult(gDate, strDeptID, "", MyWatchLogActivity.watchLogType);
			}
		});
		
		//*************选择的日期球**********//
		txtDateBall = (TextView) layout.findViewById(R.id.txt_date_ball);
		// The date ball shows today as "MM-dd", while gDate keeps the full "yyyy-MM-dd" form used
		// by the request.
		Date dateNow = new Date();
		SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd");
		txtDateBall.setText(sdf2.format(dateNow));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		gDate = sdf.format(dateNow);
		
		rllDateBall = (RelativeLayout) layout.findViewById(R.id.rll_date_ball);
		rllDateBall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPupupWindowDate();
			}
		});
		
		// Initialize Radio Button.
		if (MyWatchLogActivity.watchLogType.equalsIgnoreCase("1")) {
			rgLogType.check(rbDaily.getId());
		} else if (MyWatchLogActivity.watchLogType.equalsIgnoreCase("2")) {
			rgLogType.check(rbWeekly.getId());
		} else if (MyWatchLogActivity.watchLogType.equalsIgnoreCase("3")) {
			rgLogType.check(rbMonthly.getId());
		}
		
		InitData(gUsrCode,MyWatchLogActivity.watchLogType,gDate);
	}

	// 初始化获取List
	private void InitData(final String parmEmpCode,final String parmReportType,final String parmDate) {
		// The request always sends type "02", showNum "50", the employee code and the report type.
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH + "/phone/JRCount.action";
		RequestParams params = new RequestParams();
		params.put("type", "02");
		params.put("emp_code", parmEmpCode);
		params.put("report_type", parmReportType);
		params.put("showNum", "50");
		// dept_id is added only when the role id is "2".
		if (gEmployeeRoleID.equalsIgnoreCase(("2"))) {
			params.put("dept_id", gDeptId);
		}
		if (!parmDate.equalsIgnoreCase(("")))
		{
			params.put("date", parmDate);
		}
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On 401 the token is exchanged and the same request is sent again once with the
				// original arguments; a second 401 in a row is not resent.
				if (statusCode == 401 && !gTokenRetried) {
					gTokenRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					// The retry re-enters InitData with the same arguments after the token
					// exchange call.
					InitData(parmEmpCode,parmReportType,parmDate);
				} else {
					gTokenRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				gTokenRetried = false;
				// Only status 200 is parsed; any other success code leaves the list and views
				// unchanged.
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						// The message value is discarded, but getString throws when the key is
						// absent, so such a response ends in the catch below.
						jsonObject.getString("message");
						// Any result code other than "10000001" leaves the current views
						// untouched.
						if (return_status.equalsIgnoreCase("10000001")) {
							JSONArray jsonArray = jsonObject.optJSONArray("root");
							int iArrSize = jsonArray.length();
							// A fresh list and a fresh adapter are built on every successful load,
							// so earlier references to logData no longer point at the displayed
							// rows.
							logData = new ArrayList<Map<String, String>>();
							if (iArrSize != 0) {
								swipeRefreshLayout.setVisibility(View.VISIBLE);
								rllCnt.setVisibility(View.GONE);
								for (int i = 0; i < iArrSize; i++) {
									JSONObject jsonItemObj = jsonArray.optJSONObject(i);
									// optString yields "" for a missing field, so a row is still
									// added with blank values.
									String strDeptID = jsonItemObj.optString("PK_ID");
									String strDept = jsonItemObj.optString("DEPT_NAME");
									String strSubmited = jsonItemObj.optString("upNum");
									String strUnSubmit = jsonItemObj.optString("unUpNum");
									Map<String, String> map = new HashMap<String, String>();
									map.put("log_dept_id",strDeptID);
									map.put("log_dept",strDept);
									map.put("log_submited", strSubmited);
									map.put("log_unsubmit", strUnSubmit);
									logData.add(map);
								}
								adapterByDept = new LogListByDeptAdapter(getActivity(), logData);
								lv.setAdapter(adapterByDept);
								
								// This applies the position saved on item click, or 0,0 after a
								// refresh.
								lv.setSelectionFromTop(gCurrentPosition, gCurrentTop);
							} else {
								// With no rows, the list is hidden and a centred "no data" label
								// is added to rllCnt in place of the previous one.
								swipeRefreshLayout.setVisibility(View.GONE);
								rllCnt.setVisibility(View.VISIBLE);
								TextView tvNoData = new TextView(getActivity());
								tvNoData.setTextColor(Color.BLACK);
								tvNoData.setTextSize(18);
								tvNoData.setText("没有数据!");
								RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
								if (gTvNoData != null) {
									rllCnt.removeView(gTvNoData);
								}
								rllCnt.addView(tvNoData, layoutParams);
								gTvNoData = tvNoData;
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
	 * The popup fills the screen. The background drawable together with setFocusable lets the back
	 * key and outside touches dismiss it.
	 */
	public void initPopuWindowDate(View view) {
		mPopupWindowDate = new PopupWindow(view,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mPopupWindowDate.setBackgroundDrawable(new BitmapDrawable());
		// 更新popupwindow的状态
		mPopupWindowDate.update();
		mPopupWindowDate.setTouchable(true);
		mPopupWindowDate.setFocusable(true);

		mPopupWindowDate.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {

			}
		});

		view.setFocusableInTouchMode(true);
	}
	
	private void showPupupWindowDate() {
		// The popup view and date picker are built on the first tap and reused on later taps.
		if (mPopupWindowDate==null)
		{
			showPupWindowDate = LayoutInflater.from(getActivity()).inflate(
					R.layout.bottom_layout_date_2, null);
			
			initPopuWindowDate(showPupWindowDate);
			
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			// Calendar months are zero-based, so 1 is added before passing the month to the
			// picker.
			int month = cal.get(Calendar.MONTH)+1; 
			
			datepicker = (DatePicker) showPupWindowDate.findViewById(R.id.date_picker);
			datepicker.setDate(year, month);
			datepicker.setMode(DPMode.SINGLE);
			datepicker.setOnDatePickedListener(new DatePicker.OnDatePickedListener() {
				@SuppressLint("SimpleDateFormat")
				@Override
				public void onDatePicked(String date) {
					// The picked string is parsed and re-formatted so that gDate and the date ball
					// stay in their fixed formats. The popup is then closed and the list reloaded
					// with the current type.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					Date d = null;
					try {
						d = sdf.parse(date);
					} catch (ParseException e) {
						e.printStackTrace();
					}  
					gDate = sdf.format(d);
					SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd");
					txtDateBall.setText(sdf2.format(d));
					mPopupWindowDate.dismiss();
					
					if (logData != null) {
	    				logData.clear();
	    			}
	    			InitData(gUsrCode,MyWatchLogActivity.watchLogType,gDate);
	    			if (adapterByDept != null) {
	    				adapterByDept.notifyDataSetChanged();
	    			}
				}
			});
		}
		
		// Each tap shows the same popup centred over the fragment's root view.
		mPopupWindowDate.showAtLocation(layout, Gravity.CENTER,0,0);
	}	
}
