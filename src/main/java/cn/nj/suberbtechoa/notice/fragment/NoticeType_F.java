/*
 * Shows a list of notice types with a count for each, and switches the same ListView to a paged
 * list of matching notices when the user searches. initFilterMenuData loads the types into
 * adapter. InitData loads the first ten matching notices into a new adapter2, and GetData appends
 * later pages to that list. adapterType records which list is on screen, which decides what a tap,
 * a pull-to-refresh or a cleared search does. Each request retries once after a 401 with a token
 * exchange. gLoadSeq is raised by every type load and first-page load, and InitData applies a
 * reply only if no newer load has started since.
 */
package cn.nj.suberbtechoa.notice.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.EzvizApplication;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.main.fragment.FragmentActivityUtil;
import cn.nj.suberbtechoa.notice.NoticeActivity;
import cn.nj.suberbtechoa.notice.NoticeDetailActivity;
import cn.nj.suberbtechoa.notice.PublishNewNoticeActivity;
import cn.nj.suberbtechoa.notice.adapter.NoticeListAdapter;
import cn.nj.suberbtechoa.notice.adapter.NoticeListAdapter2;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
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
 * 主页-通知-公告类型
 */
public class NoticeType_F extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener{
	/**
	 * Type-list adapter, rebuilt on every successful type load; adapter2 is the notice-list
	 * adapter, rebuilt by each first-page load and notified after page appends.
	 */
	private NoticeListAdapter adapter;
	private NoticeListAdapter2 adapter2;
	private View layout;
	SwipyRefreshLayout swipeRefreshLayout;
	/**
	 * rllCnt holds the no-data message, shown in place of swipeRefreshLayout when a search returns
	 * nothing; rllNew is the publish-new-notice button.
	 */
	RelativeLayout rllCnt,rllNew;
	
    /**
     * After each successful load the Real field points at the same list object as its non-Real
     * counterpart, so clearing one empties the other.
     */
    private List<Map<String, String>> noticeTypeDataReal = null;             //公告类型,真实数据集合
    private List<Map<String, String>> noticeDetailDataReal = null;     //公告详情，真实数据集合

    private List<Map<String, String>> noticeTypeData = null;             //公告类型设置数据集合
    private List<Map<String, String>> noticeDetailData = null;     //公告详情设置数据集合

    private String gUsrCode = "";
    private String gType = "";
	private String gEmpId = "";
	/**
	 * One retry flag per request method: set while a 401 retry is pending, and cleared by the next
	 * success or non-401 failure so later requests may retry again.
	 */
	private boolean initFilterMenuRetried = false;
	private boolean initRetried = false;
	private boolean getRetried = false;
	private int gLoadSeq = 0;    // 只显示最近一次列表请求的返回
	
	SearchEditText srchEt;      //搜索编辑框
	String strInput = "";      //搜索输入内容
	String unread = "";     //未读
	
	/**
	 * A value of 1 shows the publish button and 2 or 3 hide it; 0 (no stored level) or any other
	 * value leaves the layout's default visibility.
	 */
	private int iEmployeeRoleID = 0;    //角色ID
	
	/**
	 * Scroll position restored after each first-page load; the refresh handler resets both values
	 * to 0, so a refresh returns to the top.
	 */
	int gCurrentPosition = 0;
	int gCurrentTop = 0;
	
	int adapterType = 0;   //0-公告类型列表，1-公告详情列表
	
	ListView lv;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {

	    // The inflated view is kept in the field, so when the view is recreated the same layout
	    // comes back and initView does not run again, which keeps the listeners and lists.
	    if (layout != null) {
	        return layout;
	    }
	    
	    layout = inflater.inflate(R.layout.main_notice_f,container, false);
	    initView();
	    
	    return layout;
	}
	
	private void initView(){
		// The enterprise id and user code are read once here and sent with every request; a
		// missing key gives an empty string.
		SharedPreferences sp = FragmentActivityUtil.mainActivity.getSharedPreferences("myuser", Context.MODE_PRIVATE);
		String strEnterpriseId = sp.getString("my_enterprise_id", "");
		gEmpId = strEnterpriseId;
		
		String strUsrCode =sp.getString("my_user_code", "");
		gUsrCode = strUsrCode;
		
		sp.getString("my_employee_role_id", "");
		
		//获取角色ID
		SharedPreferences  mySharePreference_roleId = FragmentActivityUtil.mainActivity.getSharedPreferences("tel_notice_lev", Context.MODE_PRIVATE);
		// An empty noticeLevel leaves the role at 0; a non-numeric value makes parseInt throw out
		// of initView.
		String FuncLevel = mySharePreference_roleId.getString("noticeLevel", "");
		if(!FuncLevel.equalsIgnoreCase("")){
			iEmployeeRoleID = Integer.parseInt(FuncLevel);
		}
		
		rllCnt = (RelativeLayout) layout.findViewById(R.id.rll_cnt);
		
		rllNew = (RelativeLayout) layout.findViewById(R.id.rl_new);
		rllNew.setOnClickListener(this);
		if(iEmployeeRoleID == 1){
			//显示发布新公告
			rllNew.setVisibility(View.VISIBLE);
		}else if(iEmployeeRoleID == 2 || iEmployeeRoleID == 3){
			//隐藏发布新公告
			rllNew.setVisibility(View.GONE);
		}
		
		srchEt = (SearchEditText) layout.findViewById(R.id.searchEditText1);
    	// The keyboard's search action hides the keyboard, switches to notice mode and loads the
    	// first page (start 0) for the typed text; returning true marks only that action as
    	// handled.
    	srchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {  //绑定事件
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean bflag = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    //当用户下次搜索的时候列表是重新请求的
                	adapterType = 1;
                	
                	InputMethodManager imm = (InputMethodManager) 
                			FragmentActivityUtil.mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);  
                	imm.hideSoftInputFromWindow(srchEt.getWindowToken(), 0);
                	
                	strInput = srchEt.getText().toString();
                	InitData("0", gType, gUsrCode, gEmpId, strInput, unread);
                    bflag = true;
                }
                return bflag;
            }
        });
    	
    	srchEt.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			//强制可以连续输入搜索内容
    			srchEt.setFocusable(true);
    		}
    	});
		
    	srchEt.addTextChangedListener(new TextWatcher() {
    		//当搜索内容被清空之后，自动还原adater
    		@Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	// Text that is empty after trimming returns to type mode, reloads the types and
		    	// sets EzvizApplication.isReq; any other text switches to notice mode and searches
		    	// as the user types.
		    	if(s.toString().trim().equals("")){
				adapterType = 0;
				initFilterMenuData(strUsrCode);
				EzvizApplication.isReq = true;
		    	}else{
				adapterType = 1;
				strInput = s.toString();
		    		// When the shared isReq flag is false, this change sends no request and only
		    		// sets the flag back, so one change is skipped: with the flag false, typing a
		    		// then ab searches only for ab.
		    		if(EzvizApplication.isReq){
					InitData("0", gType, gUsrCode, gEmpId, strInput, unread);
		    		}else{
		    			EzvizApplication.isReq = true;
		    		}
		    	}
		    }
     
		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count,
		                    int after) {
     
		    }
     
		    @Override
		    public void afterTextChanged(Editable s) {
     
		    }
    	});
		
		swipeRefreshLayout = (SwipyRefreshLayout) layout.findViewById(R.id.swipe_container);
		swipeRefreshLayout.setFirstIndex(0);
		swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {  
    		public void onRefresh(int index) {
    			gCurrentPosition = 0;
    			gCurrentTop = 0;    			
    			// Both lists are emptied and both adapters notified before the reload, so the old
    			// rows disappear at once; the current mode then picks which reload to send.
    			if (noticeTypeDataReal != null) noticeTypeDataReal.clear();
    			if (noticeDetailDataReal != null) noticeDetailDataReal.clear();
    			if (adapter != null) adapter.notifyDataSetChanged();
    			if (adapter2 != null) adapter2.notifyDataSetChanged();
    			if(adapterType == 0){
    				initFilterMenuData(strUsrCode);
    			}else{
    				InitData("0", gType, gUsrCode, gEmpId, strInput, unread);
    			}

    			// The spinner stops as soon as the request is sent, not when its reply arrives.
    			swipeRefreshLayout.setRefreshing(false);
    		}
    		
    		// The index supplied by the layout is sent as the start of the next page; the notify
    		// here runs before that reply, which GetData handles.
    		public void onLoad(int index) {			
    			String strIndex = index + "";
    			GetData(strIndex, gType, gUsrCode, gEmpId, strInput, unread);
    			if (adapter != null) {adapter.notifyDataSetChanged();}
    			swipeRefreshLayout.setRefreshing(false);
    		}
    	});
		
		lv = (ListView) layout.findViewById(R.id.listView1);
		lv.setOnItemClickListener(this);
	}
	
	//当从通知详情页返回时调用resume
	@Override
	public void onResume() {
		super.onResume();
		// Reloads the types; clearing the search box then goes through the TextWatcher's
		// empty-text branch, which sets type mode and starts another type load.
		initFilterMenuData(gUsrCode);
		srchEt.setText("");
	}
		
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
	        long id) {
		// The mode picks the source list, so position indexes noticeTypeData in type mode and
		// noticeDetailDataReal in notice mode.
		if(adapterType ==0){
			//转到某个公告类型列表
            Intent intent = new Intent(getActivity(),
                    NoticeActivity.class);
            // The code and name built in initFilterMenuData go to NoticeActivity; a row with code
            // 02 opens it with type 02 and the name mapped to that code.
            String type = noticeTypeData.get(position).get("code");
            String name = noticeTypeData.get(position).get("name");
            intent.putExtra("type", type);
            intent.putExtra("name", name);

            getActivity().startActivity(intent);
		}else{
			//显示公告详情
			String strID = noticeDetailDataReal.get(position).get("notice_id");
			
			Intent intent = new Intent();
	        intent.setClass(FragmentActivityUtil.mainActivity, NoticeDetailActivity.class);
	        // The notice's PK_ID is passed under the key apply_id.
	        intent.putExtra("apply_id", strID);
	        startActivity(intent);
		}
	}

	@Override
    public void onClick(View v) {
		switch(v.getId()) {

		case R.id.rl_new:
		    //发布新公告
	        Intent i = new Intent(FragmentActivityUtil.mainActivity,
	                PublishNewNoticeActivity.class);
	        startActivity(i);
	        break;
        default:
	        break;
		}
    }
	
	// 获取过滤菜单数据
		private void initFilterMenuData(final String userCode) {
			// A type load drops any search reply still on its way.
			gLoadSeq++;
			AsyncHttpUtils client = new AsyncHttpUtils(FragmentActivityUtil.mainActivity);
			// Asks the server for notice counts per type for this user; the reply replaces the
			// type list.
			final String url = ContentLink.URL_PATH + "/phone/noticeCount.action";

	    	RequestParams params = new RequestParams();
	        params.put("userCode", userCode);

	        client.post(url, params, new AsyncHttpResponseHandler() {
	          @Override
	          public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		        	error.printStackTrace();
		        	// A 401 refreshes the token and sends the same request again once. Other
		        	// failures are only logged.
		        	if(statusCode==401 && !initFilterMenuRetried){
		        		initFilterMenuRetried = true;
		        		//令牌过期，RefreshToken
		        		AsyncHttpUtils.ExchangeToken(getActivity());
		        		initFilterMenuData(userCode);
		        	} else {
		        		initFilterMenuRetried = false;
		        	}
	          }

	          @Override
	          public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		          	 initFilterMenuRetried = false;
		          	 // Only a 200 reply carrying the expected result code is used; any other
		          	 // status or code, and any parse error (the catch discards it silently),
		          	 // leaves the current list as it was.
		          	 if(statusCode == 200){
		        		 String retData = new String(responseBody);
		        		 
		        		 try {
		        			JSONObject jsonObject = new JSONObject(retData);
		        			 if (jsonObject.getString("result").equalsIgnoreCase("10000001")) {
		        				 JSONArray jsonArray = jsonObject.optJSONArray("root");
		        				 int iArrSize = jsonArray.length();                         
		        				 // An empty root array returns before any view is touched, so the
		        				 // previous list and visibility stay.
		        				 if (iArrSize == 0) return;
		        				 
		        				 swipeRefreshLayout.setVisibility(View.VISIBLE); 
		        				 rllCnt.setVisibility(View.GONE);
		        				 
		        				 noticeTypeData = new ArrayList<Map<String, String>>();
		        				 for (int i = 0; i < iArrSize; i++) {
		        					JSONObject jsonItemObj = jsonArray.optJSONObject(i);
		        					Map<String, String> map2 = new HashMap<String, String>();
		        					String typeCode = jsonItemObj.optString("type");
		        					String typeName = "";
		        					String typeContent = "";
		        					// Codes 01 to 05 get a fixed name and tagline; any other code
		        					// is still listed, with empty name and content, and its count
		        					// comes from noticeCount.
		        					if(typeCode.equals("01")){
		        						typeName = "全员公告";
		        						typeContent = "随时随地了解公司动态";
		        					}else if(typeCode.equals("02")){
		        						typeName = "会议通知";
		        						typeContent = "快速了解公司会议日程";
		        					}else if(typeCode.equals("03")){
		        						typeName = "人事通告";
		        						typeContent = "随时随地了解公司人事动态";
		        					}else if(typeCode.equals("04")){
		        						typeName = "行政公告";
		        						typeContent = "随时随地了解公司行政动态";
		        					}else if(typeCode.equals("05")){
		        						typeName = "其它公告";
		        						typeContent = "快速了解需要处理的事务";
		        					}
		        					map2.put("content", typeContent);
		        					map2.put("count", jsonItemObj.optString("noticeCount"));
		        					map2.put("name", typeName);
		        					map2.put("code", typeCode);
		        					noticeTypeData.add(map2);
		        				 }		
		        				 
		        				 // Old lists are cleared and adapter2 notified first; the new
		        				 // adapter is built over the old, now empty noticeTypeDataReal
		        				 // (null on the first load) and only then given the new list
		        				 // through setList, after which noticeTypeDataReal and
		        				 // noticeTypeData are one object.
		        				 if (noticeTypeDataReal != null) noticeTypeDataReal.clear();
		        				 if (noticeDetailDataReal != null) noticeDetailDataReal.clear();
		        				 if (adapter2 != null) adapter2.notifyDataSetChanged();
			        			 adapter = new NoticeListAdapter(FragmentActivityUtil.mainActivity,noticeTypeDataReal);
			        			 lv.setAdapter(adapter);
			        			 noticeTypeDataReal = noticeTypeData;
			        			 adapter.setList(noticeTypeDataReal);
			        			 adapter.notifyDataSetChanged();	
		        			 }
		        		 }catch (Exception e) {
		        		 }
		        	}
	          }
	      });

		}
		
		/**
		 * 加载数据
		 * 单次请求10条
		 */
		 private void InitData(final String parmIndex, final String parmNoticeType, final String parmUsrCode, final String parmEmpId,
										final String searchName, final String unread) {

			 // A start of 0 resets the layout's index so paging starts over from this first page.
			 if("0".equals(parmIndex)){
				 swipeRefreshLayout.index = 0;
			 }
			 // This request's number; its reply is applied only if it still equals gLoadSeq, so
			 // when typing a then ab sends requests n and n+1, a late reply for n is dropped.
			 final int seq = ++gLoadSeq;
				 
		    	AsyncHttpUtils client = new AsyncHttpUtils(FragmentActivityUtil.mainActivity);
		    	final String url = ContentLink.URL_PATH + "/phone/noticeMapPage.action";

		    	RequestParams params = new RequestParams();
		        params.put("start", parmIndex);
		        // limit fixes ten rows per page; start is passed through from the caller.
		        params.put("limit", "10");
		        params.put("noticeType", parmNoticeType);
		        params.put("userCode", parmUsrCode);
		        params.put("enterpriseId", parmEmpId);
		        params.put("searchName", searchName);
		        params.put("unread", unread);
		        client.post(url, params, new AsyncHttpResponseHandler() {
			          @Override
			          public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			        	  error.printStackTrace();
			        	  if (statusCode == 401 && !initRetried) {
								initRetried = true;
								// 令牌过期，RefreshToken
								AsyncHttpUtils.ExchangeToken(getActivity());
								// The retry reuses the same arguments after the token exchange but
								// takes a new seq, so only the retry's reply can be applied.
								InitData(parmIndex, parmNoticeType, parmUsrCode, parmEmpId,
										searchName, unread);
						  } else {
								initRetried = false;
						  }
	        		}

				    @Override
				    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					    initRetried = false;
					    if (statusCode == 200 && seq == gLoadSeq) {
						    String retData = new String(responseBody);

						    try {
							    JSONObject jsonObject = new JSONObject(retData);
							    String return_status = jsonObject
							            .getString("result");
							    if (return_status.equalsIgnoreCase("10000001")) {
								JSONArray jsonArray = jsonObject.optJSONArray("root");
								int iArrSize = jsonArray.length();
								// A fresh list is built for each first page, so rows that GetData
								// appended before are dropped.
								noticeDetailData = new ArrayList<Map<String, String>>();
								if (iArrSize != 0) {
									swipeRefreshLayout.setVisibility(View.VISIBLE); 
									rllCnt.setVisibility(View.GONE);

								for (int i = 0; i < iArrSize; i++) {
									JSONObject jsonItemObj = jsonArray.optJSONObject(i);
									String strReaded = jsonItemObj.optString("READED");
									String strPkID = jsonItemObj.optString("PK_ID");
									String strNoticeType = jsonItemObj.optString("NOTICE_TYPE");
									String strCreateTime = jsonItemObj.optString("CREATE_TIME");
									String strNoticeObj = jsonItemObj.optString("DEPTNAMES");
									String strNoticeCnt = jsonItemObj.optString("NOTICE_CONTENT");
                                    // optString gives the text null for a JSON null, which is
                                    // shown as empty content.
                                    if(strNoticeCnt.equalsIgnoreCase("null")){
                                        strNoticeCnt = "";
                                    }
									Map<String, String> map = new HashMap<String, String>();
									map.put("notice_readed", strReaded);
									map.put("notice_id", strPkID);
									map.put("notice_type", strNoticeType);
									map.put("notice_time", strCreateTime);
									map.put("notice_object", strNoticeObj);
									map.put("notice_content", strNoticeCnt);

									noticeDetailData.add(map);
								}
								// The type list is emptied, and adapter2 is built over the
								// previous list and then pointed at the new one, as in
								// initFilterMenuData; noticeDetailDataReal then shares the list
								// object that GetData appends to.
								if(noticeTypeDataReal != null) noticeTypeDataReal.clear();
								if (adapter != null) adapter.notifyDataSetChanged();
								adapter2 = new NoticeListAdapter2(FragmentActivityUtil.mainActivity, noticeDetailDataReal);
								lv.setAdapter(adapter2);
								
								noticeDetailDataReal = noticeDetailData;
								adapter2.setList(noticeDetailDataReal);
								adapter2.notifyDataSetChanged();
								// Restores the saved scroll position, which is the top after a
								// refresh.
								lv.setSelectionFromTop(gCurrentPosition, gCurrentTop);
								} else {
								// 无数据的情况
							    	swipeRefreshLayout.setVisibility(View.GONE); 
							    	
							    	// With no rows the list is hidden, and a black 18-size no-data
							    	// label is centred in rllCnt.
							    	rllCnt.setVisibility(View.VISIBLE);//显示无数据提示信息
									TextView tvNoData = new TextView(
											FragmentActivityUtil.mainActivity);
									tvNoData.setTextColor(Color.BLACK);
									tvNoData.setTextSize(18);
									tvNoData.setText("没有数据!");

									RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
											RelativeLayout.LayoutParams.WRAP_CONTENT,
											RelativeLayout.LayoutParams.WRAP_CONTENT);
									layoutParams
											.addRule(RelativeLayout.CENTER_IN_PARENT);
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
		 
		 
		 /**
		  * Loads a further page of the same query as InitData; it takes no sequence number, and
		  * its rows go into whatever list noticeDetailData holds when the reply arrives.
		  */
		 private void GetData(final String parmIndex, final String parmNoticeType, final String parmUsrCode, final String parmEmpId,
					final String searchName, final String unread) {
			 AsyncHttpUtils client = new AsyncHttpUtils(FragmentActivityUtil.mainActivity);
				final String url = ContentLink.URL_PATH + "/phone/noticeMapPage.action";

				RequestParams params = new RequestParams();
				params.put("start", parmIndex);
				params.put("limit", "10");
				params.put("noticeType", parmNoticeType);
				params.put("userCode", parmUsrCode);
				params.put("enterpriseId", parmEmpId);
				params.put("searchName", searchName);
				params.put("unread", unread);
				client.post(url, params, new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						error.printStackTrace();
						if (statusCode == 401 && !getRetried) {
							getRetried = true;
							// 令牌过期，RefreshToken
							AsyncHttpUtils.ExchangeToken(getActivity());
							// The same page is asked for again once and appended to the list.
							GetData(parmIndex, parmNoticeType, parmUsrCode, parmEmpId,
									searchName, unread);
						} else {
							getRetried = false;
						}
					}

				    @Override
				    public void onSuccess(int statusCode, Header[] headers,
					            byte[] responseBody) {
					    getRetried = false;
					    if (statusCode == 200) {
						    String retData = new String(responseBody);

						    try {
							    JSONObject jsonObject = new JSONObject(retData);
							    String return_status = jsonObject
							            .getString("result");
							    // A reply without a message field throws here, and nothing is
							    // appended.
							    jsonObject.getString("message");

							    if (return_status.equalsIgnoreCase("10000001")) {
								JSONArray jsonArray = jsonObject.optJSONArray("root");
								int iArrSize = jsonArray.length();

								for (int i = 0; i < iArrSize; i++) {
									JSONObject jsonItemObj = jsonArray.optJSONObject(i);
									String strReaded = jsonItemObj.optString("READED");
									String strPkID = jsonItemObj.optString("PK_ID");
									String strNoticeType = jsonItemObj.optString("NOTICE_TYPE");
									String strCreateTime = jsonItemObj.optString("CREATE_TIME");
									String strNoticeObj = jsonItemObj.optString("DEPTNAMES");
									String strNoticeCnt = jsonItemObj.optString("NOTICE_CONTENT");
                                    if(strNoticeCnt.equalsIgnoreCase("null")){
                                        strNoticeCnt = "";
                                    }
									Map<String, String> map = new HashMap<String, String>();
									map.put("notice_readed", strReaded);
									map.put("notice_id", strPkID);
									map.put("notice_type", strNoticeType);
									map.put("notice_time", strCreateTime);
									map.put("notice_object", strNoticeObj);
									map.put("notice_content", strNoticeCnt);

									// Rows go into noticeDetailData, which after InitData is the
									// same list as noticeDetailDataReal that item taps read; ten
									// first-page rows plus a full next page give twenty.
									noticeDetailData.add(map);
								}
								// The notify runs only after a reply with the expected result
								// code; a JSON null content becomes empty, as in InitData.
								if (adapter2 != null) {
									adapter2.notifyDataSetChanged();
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
