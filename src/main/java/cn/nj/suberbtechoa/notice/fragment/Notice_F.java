/*
 * Shows a paged list of notices fetched from the server, opens a notice's detail screen on tap,
 * and shows or hides a publish button based on a stored level value. initView reads user and
 * enterprise identifiers from SharedPreferences, wires the views and listeners, then requests the
 * first page. Pulling down calls InitData, which rebuilds noticeData and a fresh adapter from
 * start 0; loading more calls GetData, which appends to that same list. Both post start, limit 10,
 * filter type, user code and enterprise id to one endpoint, and each request kind keeps its own
 * flag so a 401 leads to one token exchange and resend.
 */
package cn.nj.suberbtechoa.notice.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.main.fragment.FragmentActivityUtil;
import cn.nj.suberbtechoa.notice.NoticeDetailActivity;
import cn.nj.suberbtechoa.notice.PublishNewNoticeActivity;
import cn.nj.suberbtechoa.notice.adapter.NoticeListAdapter2;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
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

public class Notice_F extends Fragment implements View.OnClickListener{
	
	/**
	 * Cached root view; onCreateView hands it back when the view is re-created, so views,
	 * listeners and loaded rows are kept instead of inflated and fetched again.
	 */
	private View layout;
	RelativeLayout rllCnt,rllNew;
	ListView lv;
	NoticeListAdapter2 adapter = null;
	/**
	 * Rows keyed notice_readed, notice_id, notice_type, notice_time, notice_object and
	 * notice_content. The list is replaced by InitData and appended to by GetData, and the adapter
	 * is built on it.
	 */
	private List<Map<String, String>> noticeData = null;
	private String gUsrCode = "";
	/**
	 * Filter type sent as noticeType; every assignment shown sets it to the empty string.
	 */
	private String gType = "";
	private String gEmpId = "";
	/**
	 * Level parsed from the tel_notice_lev preferences: 1 shows the publish button, 2 or 3 hides
	 * it, and any other value leaves the layout's own visibility.
	 */
	private int iEmployeeRoleID = 0;
	/**
	 * One retry flag per request kind, so a resent request that fails again with 401 is not sent a
	 * third time.
	 */
	private boolean initRetried = false;
	private boolean getRetried = false;
	private boolean initFilterMenuRetried = false;
	private PopupWindow popMenu;
	private SimpleAdapter menuAdapter;
	private ListView popListView;
	private List<Map<String, String>> menuData;
	
	SwipyRefreshLayout swipeRefreshLayout;
	
	/**
	 * Scroll state captured on item click and reapplied with setSelectionFromTop after a full
	 * reload that returns rows, so returning from a detail screen keeps the place in the list.
	 */
	int gCurrentPosition = 0;
	int gCurrentTop = 0;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (layout != null) {
            return layout;
        } else {
		layout = inflater.inflate(R.layout.main_notice_f, container, false);
		initView();
		return layout;
		}
	
	}
	
	/**
	 * Must run after layout is inflated because every findViewById goes through it; it ends by
	 * starting the two initial network requests.
	 */
	private void initView() {
		SharedPreferences sp = FragmentActivityUtil.mainActivity.getSharedPreferences("myuser",Context.MODE_PRIVATE);// 与上下文联系起来
		String strEnterpriseId = sp.getString("my_enterprise_id", "");// 从本地获取企业ID
		gEmpId = strEnterpriseId;
		String strUsrCode = sp.getString("my_user_code", "");// 从本地获取用户ID
		gUsrCode = strUsrCode;
		sp.getString("my_employee_role_id", "");//从本地获取员工角色ID
		//从本地获取功能等级ID
		String FuncLevel = FragmentActivityUtil.mainActivity.getSharedPreferences("tel_notice_lev",
				Context.MODE_PRIVATE).getString("noticeLevel", "");
		// 判断SharedPreferences中是否有这些数据，如果有就赋给iEmployeeRoleID
		if (!FuncLevel.equalsIgnoreCase("")) {
			// Only reached for a non-empty value; for example a stored "2" gives iEmployeeRoleID
			// 2, which hides the publish button below.
			iEmployeeRoleID = Integer.parseInt(FuncLevel);
		}

		
		rllCnt = (RelativeLayout) layout.findViewById(R.id.rll_cnt);
		rllNew = (RelativeLayout) layout.findViewById(R.id.rl_new);
		rllNew.setOnClickListener(this);// 新建通知
		if (iEmployeeRoleID == 1) {// 权限等级:
			rllNew.setVisibility(View.VISIBLE);// 新建
		} else if (iEmployeeRoleID == 2 || iEmployeeRoleID == 3) {
			rllNew.setVisibility(View.GONE);// 新建
		}
		
		//下拉刷新组件初始化
		swipeRefreshLayout = (SwipyRefreshLayout)layout.findViewById(R.id.swipe_container);
		swipeRefreshLayout.setFirstIndex(0);
		swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(int index) {
				// A pull-down starts over: the saved scroll is zeroed so the reload shows the top,
				// rows are cleared, and the filter is reset before page "0" is requested.
				gCurrentPosition = 0;
				gCurrentTop = 0;
				if(noticeData != null){
					noticeData.clear();
				}
				gType = "";
				InitData("0",gType,gUsrCode,gEmpId);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// The request is asynchronous, so the spinner is stopped here without waiting for
				// the response; the list is refreshed later in the response handler.
				swipeRefreshLayout.setRefreshing(false);
			}
			@Override
			public void onLoad(int index) {
				// The index supplied by the layout is sent unchanged as the start parameter; for
				// example an index of 10 is posted as "10".
				String strIndex = ""+index;
				GetData(strIndex,gType,gUsrCode,gEmpId);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				swipeRefreshLayout.setRefreshing(false);
			}
		});

		lv = (ListView) layout.findViewById(R.id.listView1);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// Saves the first visible row and its pixel offset before leaving, so a later
				// InitData can scroll back to the same spot.
				gCurrentPosition = lv.getFirstVisiblePosition();
				View v = lv.getChildAt(0);
				gCurrentTop = (v == null) ? 0 : v.getTop();
				// position indexes noticeData directly because the adapter is built on this same list.
				String strID = noticeData.get(position).get("notice_id");
				Intent intent = new Intent();
				intent.setClass(FragmentActivityUtil.mainActivity, NoticeDetailActivity.class);
				// The detail screen receives the notice's PK_ID under the key apply_id.
				intent.putExtra("apply_id", strID);				
				startActivity(intent);
			}
		});
		
		//初始化过滤类型数据
		initFilterMenuData(strUsrCode);
		// Initial load with start "0" and the current, empty, filter type.
		InitData("0",gType,gUsrCode,gEmpId);
	}

	@Override
	public void onResume() {
		super.onResume();
	
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_new://点击新建后跳转到“发布通知”界面
			Intent i = new Intent(FragmentActivityUtil.mainActivity, PublishNewNoticeActivity.class);
			startActivity(i);
			break;
		}

	}
	
	/**
	 * Full reload of one page; on success it replaces noticeData and sets a new adapter on the
	 * list, while an empty result shows the no-data view instead.
	 */
	private void InitData(final String parmIndex,final String parmNoticeType,final String parmUsrCode,final String parmEmpId){
		
		// When the first page is requested, the layout's index field is reset to 0 as well.
		if("0".equals(parmIndex)){
			swipeRefreshLayout.index = 0;
		}

		AsyncHttpUtils client = new AsyncHttpUtils(FragmentActivityUtil.mainActivity);
		String url = ContentLink.URL_PATH + "/phone/noticeMapPage.action";
		RequestParams params = new RequestParams();
		params.put("start", parmIndex);
		params.put("limit", "10");
		params.put("noticeType", parmNoticeType);
		params.put("userCode", parmUsrCode);
		params.put("enterpriseId", parmEmpId);

		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// Any response that reaches onSuccess clears the flag, so a later 401 may again be
				// retried once.
				initRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody); 
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						// Rows are only read when result equals this success code; any other
						// result leaves the current list and views untouched.
						if (return_status.equalsIgnoreCase("10000001") == true) {
							//通知列表
							JSONArray jsonArray = jsonObject.optJSONArray("root");
							int iArrSize = jsonArray.length();
							// A new list rather than a cleared one, and a new adapter is created
							// on it below, so click positions and adapter rows refer to the same
							// list.
							noticeData = new ArrayList<Map<String,String>>();	
							if(iArrSize != 0){
								swipeRefreshLayout.setVisibility(View.VISIBLE);
								rllCnt.setVisibility(View.GONE);
								for(int i=0;i<iArrSize;i++){									
									JSONObject jsonItemObj = jsonArray.optJSONObject(i);
									String strReaded = jsonItemObj.optString("READED");//是否已读
									String strPkID = jsonItemObj.optString("PK_ID");//id
									String strNoticeType = jsonItemObj.optString("NOTICE_TYPE");//类型
									String strCreateTime = jsonItemObj.optString("CREATE_TIME");//时间
									String strNoticeObj = jsonItemObj.optString("DEPTNAMES");//对象
									String strNoticeCnt = jsonItemObj.optString("NOTICE_CONTENT");//内容
									// org.json's optString turns a JSON null into the text "null",
									// which is shown as empty content instead.
									if(strNoticeCnt.equalsIgnoreCase("null")){
										strNoticeCnt = "";
									}
									
									Map<String, String> map = new HashMap<String, String>();
									map.put("notice_readed",strReaded);//是否已读
									map.put("notice_id",strPkID);//id
									map.put("notice_type",strNoticeType);//类型
									map.put("notice_time",strCreateTime);//时间
									map.put("notice_object",strNoticeObj);//对象
									map.put("notice_content",strNoticeCnt);//内容
									noticeData.add(map);
								}
								adapter = new NoticeListAdapter2(FragmentActivityUtil.mainActivity,noticeData);
								lv.setAdapter(adapter);
								lv.setSelectionFromTop(gCurrentPosition, gCurrentTop);
							} else {
								// No rows: the list container is hidden and a centered black
								// "没有数据!" label is added to rllCnt.
								swipeRefreshLayout.setVisibility( View.GONE);
								rllCnt.setVisibility(View.VISIBLE);
								TextView tvNoData = new TextView(FragmentActivityUtil.mainActivity);
								tvNoData.setTextColor(Color.BLACK);
								tvNoData.setTextSize(18.0f);
								tvNoData.setText("没有数据!");
								RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
								layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
								rllCnt.addView(tvNoData, layoutParams); 
							}
						}
					} catch (JSONException e) {
						// Malformed JSON or a missing field is only printed; the screen keeps
						// whatever it showed before.
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On 401 the token is exchanged and the same request is sent again once with the
				// same arguments; a second 401 in a row is not resent.
				if (statusCode == 401 && !initRetried) {
					initRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					InitData(parmIndex, parmNoticeType, parmUsrCode, parmEmpId);
				} else {
					initRetried = false;
				}
			}
		});
		
		
	}
	
	/**
	 * Loads a further page with the same parameters as InitData and appends its rows to the
	 * existing noticeData, so InitData must have created the list first.
	 */
	private void GetData(final String parmIndex,final String parmNoticeType,final String parmUsrCode,final String parmEmpId){

		AsyncHttpUtils client = new AsyncHttpUtils(FragmentActivityUtil.mainActivity);
		String url = ContentLink.URL_PATH + "/phone/noticeMapPage.action";
		RequestParams params = new RequestParams();
		params.put("start", parmIndex);
		params.put("limit", "10");
		params.put("noticeType", parmNoticeType);
		params.put("userCode", parmUsrCode);
		params.put("enterpriseId", parmEmpId);
		
		client.post(url, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				getRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody); 
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						// Reading message makes a response without that field throw JSONException,
						// which skips the rows of this page.
						jsonObject.getString("message");
						if (return_status.equalsIgnoreCase("10000001") == true) {
							JSONArray jsonArray = jsonObject.optJSONArray("root");
							// optJSONArray gives null when root is absent; calling length on it
							// throws, and the general catch below prints it.
							int iArrSize = jsonArray.length();
							
							for(int i=0;i<iArrSize;i++){									
								JSONObject jsonItemObj = jsonArray.optJSONObject(i);
								String strReaded = jsonItemObj.optString("READED");//是否已读
								String strPkID = jsonItemObj.optString("PK_ID");//id
								String strNoticeType = jsonItemObj.optString("NOTICE_TYPE");//类型
								String strCreateTime = jsonItemObj.optString("CREATE_TIME");//时间
								String strNoticeObj = jsonItemObj.optString("DEPTNAMES");//对象
								String strNoticeCnt = jsonItemObj.optString("NOTICE_CONTENT");//内容
								if(strNoticeCnt.equalsIgnoreCase("null")){
									strNoticeCnt = "";
								}
								
								Map<String, String> map = new HashMap<String, String>();
								map.put("notice_readed",strReaded);//是否已读
								map.put("notice_id",strPkID);//id
								map.put("notice_type",strNoticeType);//类型
								map.put("notice_time",strCreateTime);//时间
								map.put("notice_object",strNoticeObj);//对象
								map.put("notice_content",strNoticeCnt);//内容
								noticeData.add(map);
							}
							// The adapter already holds noticeData, so a notify is enough to show
							// the appended rows without re-creating it.
							if(adapter != null){
								adapter.notifyDataSetChanged();
							}
							
						} 
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// Same one-retry rule as InitData, tracked with getRetried so retries of the two
				// requests don't affect each other.
				if (statusCode == 401 && !getRetried) {
					getRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					GetData(parmIndex, parmNoticeType, parmUsrCode, parmEmpId);
				} else {
					getRetried = false;
				}
			}
		});
		
		
	}
	
	
	/**
	 * Resets menuData to an empty list and posts the user code to the count endpoint; on success
	 * only the retry flag is cleared, and menuData is not filled here.
	 */
	private void initFilterMenuData(final String userCode) {
		menuData = new ArrayList<Map<String, String>>();

		AsyncHttpUtils client = new AsyncHttpUtils(FragmentActivityUtil.mainActivity);
		String url = ContentLink.URL_PATH + "/phone/noticeCount.action";
		RequestParams params = new RequestParams();
		params.put("userCode", userCode);

		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				initFilterMenuRetried = false;
				if (statusCode == 200) {
					new String(responseBody); 
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// A 401 exchanges the token and calls this method again with the same user code,
				// once per run of failures.
				if (statusCode == 401 && !initFilterMenuRetried) {
					initFilterMenuRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					initFilterMenuData(userCode);
				} else {
					initFilterMenuRetried = false;
				}
			}
		});		
		
		
		
	}

}
