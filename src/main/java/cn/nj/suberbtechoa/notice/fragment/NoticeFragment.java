/*
 * Shows the user's notices in a pull-to-refresh list that pages ten records at a time from the
 * noticeMapPage endpoint. InitData fetches the first page and replaces both noticeData and the
 * adapter, while GetData fetches a later page and appends to the same list; each resends once
 * after a token exchange on HTTP 401. Tapping a row saves the scroll spot and row index and opens
 * NoticeDetailActivity. A broadcast with the action constant then removes that saved row. initView
 * must run before any request, since the response handlers use the views it finds.
 */
package cn.nj.suberbtechoa.notice.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.main.OnChangeUnReadNums;
import cn.nj.suberbtechoa.notice.NoticeDetailActivity;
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

public class NoticeFragment extends Fragment {

	private View layout;
	OnChangeUnReadNums changeData;
	SwipyRefreshLayout swipeRefreshLayout;
	NoticeListAdapter2 adapter = null;
	/**
	 * This list is shared by the click handler (which reads ids), InitData (which replaces it),
	 * GetData (which appends) and the receiver (which removes). It stays null until the first
	 * successful first-page response.
	 */
	private List<Map<String, String>> noticeData = null;
	/**
	 * This value is sent as the unread request parameter; initView fills it with the stored user
	 * code.
	 */
	String unread = "";
	ImageView noDataImg;

	private String gUsrCode = "";
	private String gType = "";
	private String gEmpId = "";
	/**
	 * Separate flags let InitData and GetData each make one 401 retry. A success or a second
	 * failure clears the flag for the next request.
	 */
	private boolean initRetried = false;
	private boolean getRetried = false;

	/**
	 * These hold the first visible row and its pixel offset, saved on item click and restored by
	 * InitData after it rebuilds the adapter. A manual refresh sets both to zero.
	 */
	int gCurrentPosition = 0;
	int gCurrentTop = 0;
	ListView lv;
	/**
	 * The receiver listens for this intent action; it is public so senders can build a matching
	 * intent.
	 */
	public static final String action = "notice.broadcast.action";

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		layout = inflater.inflate(R.layout.notice_fragment, container, false);
		// The host activity must implement OnChangeUnReadNums, or this cast throws
		// ClassCastException.
		changeData = (OnChangeUnReadNums)getActivity();
		initView();
		return layout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This undoes the registerReceiver call in initView, which registered on the activity
		// rather than on the fragment.
		getActivity().unregisterReceiver(broadcastReceiver); 
	}
	

	private void initView() {
		IntentFilter filter = new IntentFilter(action);
		getActivity().registerReceiver(broadcastReceiver, filter);
		
		// The enterprise id and user code come from the private "myuser" preferences. A missing
		// key yields an empty string, which is still sent to the server.
		SharedPreferences sp = getActivity().getSharedPreferences("myuser", Context.MODE_PRIVATE);
		unread = sp.getString("my_user_code", "");
		
		String strEnterpriseId = sp.getString("my_enterprise_id", "");
		gEmpId = strEnterpriseId;
		String strUsrCode = sp.getString("my_user_code", "");
		gUsrCode = strUsrCode;
		
		noDataImg = (ImageView)layout.findViewById(R.id.no_data_img);
		swipeRefreshLayout = (SwipyRefreshLayout) layout.findViewById(R.id.swipe_container);
		swipeRefreshLayout.setFirstIndex(0);
		swipeRefreshLayout
				.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh(int index) {
						// A refresh starts over from the top: the saved scroll spot is dropped and
						// the old rows are cleared at once, so the list stays empty until the
						// response rebuilds it.
						gCurrentPosition = 0;
						gCurrentTop = 0;
						if (noticeData != null) {
							noticeData.clear();
						}
						InitData("0", gType, gUsrCode, gEmpId, strInput,unread);
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						// The spinner is stopped here, in the same call that starts the request,
						// not in the response handler.
						swipeRefreshLayout.setRefreshing(false);
					}

					@Override
					public void onLoad(int index) {

						// The index handed in by the refresh layout is sent as the start parameter
						// of the page request.
						String strIndex = "" + index;
						GetData(strIndex, gType, gUsrCode, gEmpId, strInput,unread);

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						swipeRefreshLayout.setRefreshing(false);
					}
				});

		lv = (ListView) layout.findViewById(R.id.listView1);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Saves the first visible position and the top pixel offset of the first child (0
				// if there is none), so that InitData can restore the scroll with
				// setSelectionFromTop.
				gCurrentPosition = lv.getFirstVisiblePosition();
				View v = lv.getChildAt(0);
				gCurrentTop = (v == null) ? 0 : v.getTop();
				
				// The tapped index is kept for the broadcast receiver, which later removes the row
				// at this index.
				mPosition = position;
				String strID = noticeData.get(position).get("notice_id");

				Intent intent = new Intent();
				intent.setClass(getActivity(), NoticeDetailActivity.class);
				intent.putExtra("apply_id", strID);
				startActivity(intent);
			}
		});
		
		// The first page loads as soon as the view is built, with empty type and search filters.
		InitData("0", gType, gUsrCode, gEmpId, strInput,unread);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	//筛选条件参数
	String strInput = "";

	int mPosition = 0;
	
	private void InitData(final String parmIndex, final String parmNoticeType,
			final String parmUsrCode, final String parmEmpId,String searchName,String unread) {
		
		if("0".equals(parmIndex)){
			swipeRefreshLayout.index = 0;
		}
		
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH+"/phone/noticeMapPage.action";
		
		RequestParams params = new RequestParams();
		params.put("start", parmIndex);
		// Each page asks for ten records. start arrives as a string, for example "0" for the first
		// page.
		params.put("limit", "10");
		params.put("noticeType", parmNoticeType);
		params.put("userCode", parmUsrCode);
		params.put("enterpriseId", parmEmpId);
		params.put("searchName", searchName);
		params.put("unread", unread);
		
		client.post(url, params,new AsyncHttpResponseHandler() {
							public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
								initRetried = false;
								if (statusCode == 200) {
									String retData = new String(responseBody);
									try {
										String return_status = "";
										JSONObject jsonObject = new JSONObject(retData);
										return_status = jsonObject.getString("result");
										// Only this result value counts as success; any other
										// value shows the no-data image, as an empty list does.
										if (return_status.equalsIgnoreCase("10000001")) {
											JSONArray jsonArray = jsonObject
													.optJSONArray("root");
											int iArrSize = jsonArray.length();

											// A fresh list replaces the old one, so rows that
											// GetData appended before this response are dropped.
											// An empty page shows the placeholder instead of the
											// list.
											noticeData = new ArrayList<Map<String, String>>();
											if(iArrSize==0){
												swipeRefreshLayout.setVisibility(View.GONE);
												noDataImg.setVisibility(View.VISIBLE);
											}else{
												swipeRefreshLayout.setVisibility(View.VISIBLE);
												noDataImg.setVisibility(View.GONE);
												for (int i = 0; i < iArrSize; i++) {
													
													JSONObject jsonItemObj = jsonArray.optJSONObject(i);
													String strReaded = jsonItemObj.optString("READED");
													String strPkID = jsonItemObj.optString("PK_ID");
													String strNoticeType = jsonItemObj.optString("NOTICE_TYPE");
													String strCreateTime = jsonItemObj.optString("CREATE_TIME");
													String strNoticeObj = jsonItemObj.optString("DEPTNAMES");
													String strNoticeCnt = jsonItemObj.optString("NOTICE_CONTENT");
													// optString gives the text "null" for a JSON null,
													// so that text is blanked here; the other fields
													// keep it as it is.
													if(strNoticeCnt.equalsIgnoreCase("null"))
														strNoticeCnt = "";
										
													Map<String, String> map = new HashMap<String, String>();
													map.put("notice_readed", strReaded);
													map.put("notice_id", strPkID);
													map.put("notice_type", strNoticeType);
													map.put("notice_time", strCreateTime);
													map.put("notice_object", strNoticeObj);
													map.put("notice_content", strNoticeCnt);
													noticeData.add(map);
												}
												// A new adapter is built on each first-page
												// response, and then the scroll spot saved on click
												// is restored. For example, position 12 with top -40
												// brings back the view the user tapped from.
												adapter = new NoticeListAdapter2(getActivity(), noticeData);
												lv.setAdapter(adapter);
												lv.setSelectionFromTop(gCurrentPosition, gCurrentTop);
											}
										}else{
											swipeRefreshLayout.setVisibility(View.GONE);
											noDataImg.setVisibility(View.VISIBLE);
										}
									} catch (JSONException e) {
										swipeRefreshLayout.setVisibility(View.GONE);
										noDataImg.setVisibility(View.VISIBLE);
										e.printStackTrace();
									} catch (Exception e) {
										swipeRefreshLayout.setVisibility(View.GONE);
										noDataImg.setVisibility(View.VISIBLE);
										e.printStackTrace();
									}
								}
							}
			
							@Override
							public void onFailure(int statusCode,
									Header[] headers, byte[] responseBody,
									Throwable error) {
								error.printStackTrace();
								if(statusCode == 401 && !initRetried){									
									initRetried = true;
									// On 401 the same request is sent again once with unchanged
									// arguments after ExchangeToken.
									AsyncHttpUtils.ExchangeToken(getActivity());
									InitData(parmIndex, parmNoticeType, parmUsrCode, parmEmpId, strInput, unread);
								} else {
									// Any other failure, or a second 401, clears the flag so the
									// next request can retry again; the screen is left as it was.
									initRetried = false;
								}
							}
						});
	}

	private void GetData(final String parmIndex, final String parmNoticeType,
			final String parmUsrCode, final String parmEmpId,String searchName,String unread) {
		
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH+"/phone/noticeMapPage.action";
		
		RequestParams params = new RequestParams();
		params.put("start", parmIndex);
		params.put("limit", "10");
		params.put("noticeType", parmNoticeType);
		params.put("userCode", parmUsrCode);
		params.put("enterpriseId", parmEmpId);
		params.put("searchName", searchName);
		params.put("unread", unread);
		
		client.post(url, params,new AsyncHttpResponseHandler() {
							public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
								getRetried = false;
								if (statusCode == 200) {
									String retData = new String(responseBody);
									try {
										String return_status = "";
										String return_msg = "";
										JSONObject jsonObject = new JSONObject(retData);
										return_status = jsonObject.getString("result");
										// getString throws if "message" is absent, and the catch
										// below then drops the whole page without changing the
										// list.
										return_msg = jsonObject.getString("message");
										// Other result values are ignored here, which leaves the
										// list and the placeholder unchanged.
										if (return_status.equalsIgnoreCase("10000001")) {
											JSONArray jsonArray = jsonObject
													.optJSONArray("root");
											int iArrSize = jsonArray.length();
											for (int i = 0; i < iArrSize; i++) {
												
												JSONObject jsonItemObj = jsonArray.optJSONObject(i);
												String strReaded = jsonItemObj.optString("READED");
												String strPkID = jsonItemObj.optString("PK_ID");
												String strNoticeType = jsonItemObj.optString("NOTICE_TYPE");
												String strCreateTime = jsonItemObj.optString("CREATE_TIME");
												String strNoticeObj = jsonItemObj.optString("DEPTNAMES");
												String strNoticeCnt = jsonItemObj.optString("NOTICE_CONTENT");
												if(strNoticeCnt.equalsIgnoreCase("null"))
													strNoticeCnt = "";
									
												Map<String, String> map = new HashMap<String, String>();
												map.put("notice_readed", strReaded);
												map.put("notice_id", strPkID);
												map.put("notice_type", strNoticeType);
												map.put("notice_time", strCreateTime);
												map.put("notice_object", strNoticeObj);
												map.put("notice_content", strNoticeCnt);
												// Rows are appended to the list the current adapter
												// holds, so notifyDataSetChanged alone is enough to
												// show them.
												noticeData.add(map);
											}
											if (adapter != null) {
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
							public void onFailure(int statusCode,
									Header[] headers, byte[] responseBody,
									Throwable error) {
								error.printStackTrace();
								if(statusCode == 401 && !getRetried){									
									getRetried = true;
									AsyncHttpUtils.ExchangeToken(getActivity());
									
									// The request is resent once with the same arguments after the
									// token exchange; getRetried blocks a second resend.
									GetData(parmIndex, parmNoticeType, parmUsrCode, parmEmpId, searchName, unread);
								} else {
									getRetried = false;
								}
							}
						});
	}
	/**
	 * On each matching broadcast, the row at the index saved by the last item click is removed
	 * from noticeData, and the placeholder replaces the list once no rows remain. This relies on
	 * noticeData and adapter having been set by a first-page load.
	 */
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            changeData.setUnReadRecordNums(0, null);
            noticeData.remove(mPosition);
            if(noticeData.size()==0){
            	swipeRefreshLayout.setVisibility(View.GONE);
				noDataImg.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();
        }
    };
    
    
}
