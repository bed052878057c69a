/*
 * Shows a searchable list of customers that the server returns ten at a time, with a level filter
 * in a drop-down popup. InitCustomerData loads one page, then rebuilds customerData and the
 * adapter from it. GetCustomerData appends later pages to that same list, so paging relies on an
 * earlier successful full load. The search text, the level and the saved scroll position sit in
 * fields shared by the refresh, search, filter and broadcast handlers, which reset or reuse them
 * before each reload. Tapping a row or the new button opens CustomerDetailActivity; the two
 * broadcasts either patch the tapped row in place or reload page one.
 */
package cn.nj.suberbtechoa.customer;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.BaseActivity;
import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.customer.adapter.CustomerListAdapter;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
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

public class CustomerManageActivity extends BaseActivity implements OnClickListener{

	
	/**
	 * Actions for the two receivers below: the first patches the last tapped row in place, the
	 * second reloads the list from offset 0. Both are registered in initView and unregistered in
	 * onDestroy.
	 */
	public final static String action = "updatecustomermanageactivity.broadcast.action"; 
	public final static String action2 = "addcustomermanageactivity.broadcast.action"; 

	
	ListView lvCustomer;
	SearchEditText srchEt;
	//联系人数据
	CustomerListAdapter customerAdapter = null;
	/**
	 * Each row is a map with customer_name, customer_person and customer_id. The field stays null
	 * until the first successful InitCustomerData, which replaces it with a new list;
	 * GetCustomerData then appends to that list.
	 */
	private List<Map<String, String>> customerData = null;
	
	private RelativeLayout rl_new;
	/**
	 * Sent as searchstr; when empty the parameter is left out of the request, so the server gets
	 * no search filter.
	 */
	private String gSrchCnt = "";
	/**
	 * First visible position and its pixel offset, saved when a row is tapped and restored after
	 * the next full reload so the list returns to the same place. Search, filter and pull-down
	 * refresh reset both to 0.
	 */
	int gCurrentPosition= 0;
	int gCurrentTop = 0;
	
	private Dialog progressDialog;
	/**
	 * Set on the first 401 in InitCustomerData so the page is resent only once; the next success
	 * or other failure clears it.
	 */
	private boolean tokenRetried = false;

	RelativeLayout rllCnt;
	
	SwipyRefreshLayout swipeRefreshLayout;
	
	private LinearLayout llFilterDept;
	private TextView txtFilterDept;
	private ImageView imgFilterDept;
	
	private PopupWindow popDeptMenu;
	private ListView popDeptListView;
	
	/**
	 * Sent as vip and left out when empty, which means all customers. Otherwise it holds the index
	 * of the chosen entry in levels, e.g. picking "重要客户" at index 2 sends vip=2.
	 */
	private String vip = "";
	private String[] levels = { "全部客户", "最重要客户", "重要客户", "中等客户", "一般客户" };
	/**
	 * Row that updateBroadcastReceiver writes the edited name and contact person into.
	 */
	int selectIndex = 0; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, so this order is
		// required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.activity_customer_manage);
		
		initView();
	}
	
	private void initView(){

		// Each registration here is paired with an unregisterReceiver call in onDestroy.
		IntentFilter filter = new IntentFilter(action);
        registerReceiver(updateBroadcastReceiver, filter);
        
        IntentFilter filter2 = new IntentFilter(action2);
        registerReceiver(addBroadcastReceiver, filter2);
		
		ImageView img_back = (ImageView) this.findViewById(R.id.imgBack);
		img_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CustomerManageActivity.this.finish();
			}
		});
		
		rl_new = (RelativeLayout) findViewById(R.id.rl_new);
		rl_new.setOnClickListener(this);
		
		// One dialog is built here and reused by every full load and by the level filter.
		progressDialog = new Dialog(CustomerManageActivity.this, R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog_progress);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		TextView msg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
		msg.setText("努力加载中");
		// Shown before the first load. InitCustomerData dismisses it on success, on a parse error,
		// or on a failure that is not resent.
		progressDialog.show();
		
		if ("WEB".equals("")) {
    		this.findViewById(R.id.ll_filter).setVisibility(View.GONE);
    	} else {
    		this.findViewById(R.id.ll_filter).setVisibility(View.VISIBLE);
    	}
		llFilterDept = (LinearLayout) findViewById(R.id.filter_depment);
		llFilterDept.setOnClickListener(this);
		txtFilterDept = (TextView) findViewById(R.id.txt_filter_depment);
		imgFilterDept = (ImageView) findViewById(R.id.img_filter_depment);
		imgFilterDept.setBackgroundResource(R.drawable.icon_arrow_down);
		initFilterLevelPopMenu();
		
		rllCnt = (RelativeLayout) findViewById(R.id.rll_cnt);
		
		swipeRefreshLayout = (SwipyRefreshLayout)findViewById(R.id.swipe_container);
		swipeRefreshLayout.setFirstIndex(0);
		swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener(){
			public void onRefresh(int index) {
				// Pull-down resets the saved scroll, empties the current rows and reloads page one
				// with whatever is in the search box now. A search that was typed but not
				// submitted therefore still applies.
				gCurrentPosition= 0;
				gCurrentTop = 0;
				if (customerData != null) {
					customerData.clear();
				}
				
				gSrchCnt = srchEt.getText().toString();
				InitCustomerData("0", gSrchCnt, vip);
				
				if (customerAdapter != null) {
					customerAdapter.notifyDataSetChanged();
				}
				// The post is asynchronous, so the spinner is turned off as soon as the request is
				// sent, not when it returns.
				swipeRefreshLayout.setRefreshing(false);
			}
			
			public void onLoad(int index) {
				// The layout's index is sent unchanged as the start offset; the page size of 10 is
				// fixed by the request.
				String strIndex = index + "";
				
				GetCustomerData(strIndex, gSrchCnt, vip);
				
				if (customerAdapter != null) {
					customerAdapter.notifyDataSetChanged();
				}
				swipeRefreshLayout.setRefreshing(false);
			}
		});
		
		lvCustomer = (ListView) this.findViewById(R.id.listView1);
		lvCustomer.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	// Saves the first visible position and the top of its view, or 0 when no child is
            	// laid out, so a later full reload can put the list back.
            	gCurrentPosition= lvCustomer.getFirstVisiblePosition();  
            	View v0 = lvCustomer.getChildAt(0);  
            	gCurrentTop = (v0 == null) ? 0 : v0.getTop();
            	
            	// The tapped row's customer_id is passed with type 1; the new button opens the
            	// same screen with type 0 and no id.
            	String strCustomerID = customerData.get(position).get("customer_id");
            	Intent i = new Intent(getBaseContext(), CustomerDetailActivity.class);
            	i.putExtra("type", 1);
            	i.putExtra("customer_id", strCustomerID);
            	startActivity(i);
            	
            	//点击了第几个客户
        		selectIndex = position;
            }
        });
		
		srchEt =(SearchEditText) this.findViewById(R.id.searchEditText1);
        srchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                // Only the search key is handled; returning false for other actions leaves them to
                // the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(srchEt.getWindowToken(), 0);
                    String strInput = srchEt.getText().toString();
                    
                    if (strInput.equalsIgnoreCase("")) {
                        ToastUtils.showToast(getBaseContext(), "搜索内容不能为空！");
                    } else if (strInput.equalsIgnoreCase("%") 
                    		|| "".equals(strInput.replace("%", ""))) {
                    	ToastUtils.showToast(getBaseContext(), "搜索内容错误！");
                    } else {
                    	if (customerData != null) {
                    		customerData.clear();
                    	}
                		gSrchCnt = strInput.replace("%", "");
                		gCurrentPosition = 0;
                		gCurrentTop = 0;
                		InitCustomerData("0", gSrchCnt, vip);
                		
                		if (customerAdapter != null) {
                			customerAdapter.notifyDataSetChanged();
                		}
                    }
                    return true;
                }
                return false;
            }
        });
		
        // First load, with no search text and no level, so neither searchstr nor vip is sent.
        InitCustomerData("0", gSrchCnt, vip);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Pairs with the registrations made in initView.
		unregisterReceiver(updateBroadcastReceiver);
		unregisterReceiver(addBroadcastReceiver);
	}
	
	//级别的下拉选择菜单
  	@SuppressWarnings({ "deprecation" })
    private void initFilterLevelPopMenu() {
  		// The popup fills the screen and is focusable and outside-touchable; the background
  		// drawable is set so that touches outside the popup and the back key can dismiss it.
  		View contentView = View.inflate(this, R.layout.popwin_supplier_list, null);
        popDeptMenu = new PopupWindow(contentView, android.view.ViewGroup.LayoutParams.MATCH_PARENT,
        		android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        popDeptMenu.setOutsideTouchable(true);
        popDeptMenu.setBackgroundDrawable(new BitmapDrawable());
        popDeptMenu.setFocusable(true);
        popDeptMenu.setAnimationStyle(R.style.popwin_anim_style);
        popDeptMenu.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				// Runs on every dismissal, whether by item, bottom area or outside touch, and
				// undoes the arrow and text colour set when the popup opened in onClick.
				imgFilterDept.setBackgroundResource(R.drawable.icon_arrow_down);
	    	  	txtFilterDept.setTextColor(Color.parseColor("#444444"));
			}
        });
        popDeptListView = (ListView) contentView.findViewById(R.id.popwin_supplier_list_lv);
        popDeptListView.setAdapter(new LevelAdapter(this, levels));
        contentView.findViewById(R.id.popwin_supplier_list_bottom).setOnClickListener(
        		new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popDeptMenu.dismiss();
            }
        });
        popDeptListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// Choosing a level also clears the search text and the saved scroll, so the new
				// list starts at the top with no search. The text in the search box itself is left
				// as it is.
				popDeptMenu.dismiss();
				progressDialog.show();
				gSrchCnt = "";
				gCurrentPosition = 0;
				gCurrentTop = 0;
				txtFilterDept.setText(levels[pos]);
				if (pos == 0) {
					vip = "";
				} else {
					vip = pos + "";
				}
				InitCustomerData("0", gSrchCnt, vip);
			}
        });
	}
	
	/**
	 * Requests the page at parmIndex and, on success, replaces customerData and the adapter
	 * instead of appending. The parameters are final so the failure handler can resend the same
	 * request.
	 */
	private void InitCustomerData(final String parmIndex, final String parmSrch, final String vip) {
        // 通过HttpUtils访问网络（网络服务器）
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        // 地址
		String url = ContentLink.URL_PATH + "/phone/new/customerPage.action";
		RequestParams params = new RequestParams();
    	
		// start is the row offset and limit the page size; searchstr and vip are added only when
		// they are non-empty.
		params.put("start", parmIndex);
    	params.put("limit", "10");
    	if (!parmSrch.equalsIgnoreCase("")) {
    		params.put("searchstr", parmSrch);
    	}
    	if (!"".equalsIgnoreCase(vip)) {
    		params.put("vip", vip);
    	}
		
		client.post(url, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				
            	// On a first 401 the token is exchanged and the same page is requested once more. The progress
            	// dialog stays up so the retry can dismiss it; any other failure closes it here.
            	if (statusCode == 401 && !tokenRetried) {
            		tokenRetried = true;
    				AsyncHttpUtils.ExchangeToken(CustomerManageActivity.this);
    				InitCustomerData(parmIndex, parmSrch, vip);
    			} else {
    				tokenRetried = false;
    				progressDialog.dismiss();
    			}
            }
			
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            	tokenRetried = false;
            	if(statusCode == 200){
                	// The body is decoded with the platform default charset.
                	String retData = new String(responseBody);
            		try {
                        JSONObject jsonObject = new JSONObject(retData);
                        
                        // getString throws JSONException when result or totalProperty is missing;
                        // the catch below then only closes the dialog and leaves the old rows on
                        // screen.
                        String return_status = jsonObject.getString("result");
                        String strTotalNums = jsonObject.getString("totalProperty");
                        
                        // totalProperty is compared as text: "0" hides the list and shows the
                        // no-data label in rllCnt, whatever the result code is.
                        if(strTotalNums.equalsIgnoreCase("0")) {
                        	swipeRefreshLayout.setVisibility(View.GONE);
                        	rllCnt.setVisibility(View.VISIBLE);
                        	TextView tvNoData = new TextView(CustomerManageActivity.this);
            	        	tvNoData.setTextColor(Color.BLACK);
            	        	tvNoData.setTextSize(18);
            	        	tvNoData.setText("没有数据!");

            	        	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
            	                    RelativeLayout.LayoutParams.WRAP_CONTENT,
            	                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            	        	layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            	        	UIUtil.showNoData(rllCnt, tvNoData, layoutParams);
            	        } else {
            	        	// Rows are read only when result is "10000001"; any other code leaves
            	        	// the list unchanged and only closes the dialog.
            	        	if (return_status.equalsIgnoreCase("10000001")) {
            	        		
            	        		JSONArray jsonArray = jsonObject.optJSONArray("root");
            	        		int iArrSize = jsonArray.length();
            	        		// A new list is made on each full load, so earlier pages are
            	        		// dropped and GetCustomerData appends to this one from now on.
            	        		customerData = new ArrayList<Map<String, String>>();
            	        		if(iArrSize != 0) {
            	        			swipeRefreshLayout.setVisibility(View.VISIBLE);
                	        		rllCnt.setVisibility(View.GONE);
                	        		
	                	        	for(int i=0; i<iArrSize; i++) {
	                	        		JSONObject jsonItemObj = jsonArray.optJSONObject(i);
	                	        		// optString gives "" for a missing field, so such a row
	                	        		// still appears, with blank text.
	                	        		String strCustomerName = jsonItemObj.optString("customer_name");
	                	        		String strCustomerPson = jsonItemObj.optString("customer_man");
	                	        		String strCustomerID = jsonItemObj.optString("pkId");
	                	        		
	                	        		Map<String, String> map = new HashMap<String, String>();
	                	        		map.put("customer_name", strCustomerName);
	                	        		map.put("customer_person", strCustomerPson);
	                	        		map.put("customer_id", strCustomerID);
	                	        		customerData.add(map);
	                	        	}
	                	        	// A new adapter is set on each full load and the saved scroll
	                	        	// is then restored. After a search or filter change the saved
	                	        	// values are 0, so the list opens at the top.
	                	        	customerAdapter = new CustomerListAdapter(CustomerManageActivity.this, customerData);
	                	        	lvCustomer.setAdapter(customerAdapter);
	                				
	                	        	lvCustomer.setSelectionFromTop(gCurrentPosition, gCurrentTop);
            	        		} else {
            	        			swipeRefreshLayout.setVisibility(View.GONE);
            	                	rllCnt.setVisibility(View.VISIBLE);
            	                	TextView tvNoData = new TextView(CustomerManageActivity.this);
            	    	        	tvNoData.setTextColor(Color.BLACK);
            	    	        	tvNoData.setTextSize(18);
            	    	        	tvNoData.setText("没有数据!");

            	    	        	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
            	    	                    RelativeLayout.LayoutParams.WRAP_CONTENT,
            	    	                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            	    	        	layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            	    	        	UIUtil.showNoData(rllCnt, tvNoData, layoutParams);
            	        		}
            	        	}
            	        }
            	        progressDialog.dismiss();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                    }
                }
            }
        });
    }
	
	/**
	 * Requests the page at parmIndex, appends its rows to customerData and notifies the existing
	 * adapter. It shows no progress dialog and never switches to the no-data view, so an empty
	 * page changes nothing.
	 */
	private void GetCustomerData(String parmIndex, String parmSrch, String vip) {
        // 通过HttpUtils访问网络（网络服务器）
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        // 地址
		String url = ContentLink.URL_PATH + "/phone/new/customerPage.action";
		RequestParams params = new RequestParams();
    	
		params.put("start", parmIndex);
    	params.put("limit", "10");
    	if (!parmSrch.equalsIgnoreCase("")) {
    		params.put("searchstr", parmSrch);
    	}
    	if (!"".equalsIgnoreCase(vip)) {
    		params.put("vip", vip);
    	}
		
		client.post(url, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				
            	// On 401 the token is exchanged and the whole list is reloaded from offset 0, with
            	// the layout's page index reset to 0 to match. Other failures are only logged.
            	if (statusCode == 401) {
    				AsyncHttpUtils.ExchangeToken(CustomerManageActivity.this);
    				swipeRefreshLayout.index = 0;
    				InitCustomerData("0", parmSrch, vip);
    			} 
            }
			
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            	if(statusCode == 200){
                	String retData = new String(responseBody);
            		try {
                        JSONObject jsonObject = new JSONObject(retData);
                        
                        String return_status = jsonObject.getString("result");
                        
                        if (return_status.equalsIgnoreCase("10000001")) {
        	        		
        	        		JSONArray jsonArray = jsonObject.optJSONArray("root");
        	        		int iArrSize = jsonArray.length();
        	        		
                        	for(int i=0; i<iArrSize; i++) {
                        		JSONObject jsonItemObj = jsonArray.optJSONObject(i);
                        		String strCustomerName = jsonItemObj.optString("customer_name");
                        		String strCustomerPson = jsonItemObj.optString("customer_man");
                        		String strCustomerID = jsonItemObj.optString("pkId");
                        		
                        		Map<String, String> map = new HashMap<String, String>();
                        		map.put("customer_name", strCustomerName);
                        		map.put("customer_person", strCustomerPson);
                        		map.put("customer_id", strCustomerID);
                        		// Appends to the list built by the last InitCustomerData. While
                        		// customerData is still null this throws, the catch below handles
                        		// it and the page is dropped.
                        		customerData.add(map);
                        	}
                        	if (customerAdapter != null) {
                    			customerAdapter.notifyDataSetChanged();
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
	public void onClick(View v) {
		switch (v.getId()) {
		// New customer: the detail screen opens with type 0 and no customer id.
		case R.id.rl_new:
			Intent i = new Intent(getBaseContext(), CustomerDetailActivity.class);
        	i.putExtra("type", 0);
        	startActivity(i);
			break;
		case R.id.filter_depment:
			imgFilterDept.setBackgroundResource(R.drawable.icon_arrow_up);
	  	  	txtFilterDept.setTextColor(getResources().getColor(R.color.syscolor));
			// Opens 2 px below the filter bar; the dismiss listener restores the arrow and the
			// text colour.
			popDeptMenu.showAsDropDown(llFilterDept, 0, 2);
			break;
		default:
			break;
		}

	}
	
	/**
	 * 级别下拉列表的adapter
	 */
	class LevelAdapter extends ArrayAdapter<String> {
		private android.view.LayoutInflater layoutInflater;
		
		public LevelAdapter(Context context, String[] objects) {
			// getView below inflates its own row layout, so the resource passed here plays no part
			// in the list's rows.
			super(context, 0, objects);
			layoutInflater = LayoutInflater.from(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused when one is given and a new one is inflated only when
			// convertView is null. The label is set each time because a recycled row still shows
			// its old text.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.item_listview_popwin, null);
			}
			TextView tv1 = (TextView) convertView.findViewById(R.id.listview_popwind_tv);
			tv1.setText(getItem(position));
			return convertView;
		}
	}
	
	BroadcastReceiver updateBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
        	// Writes the edited name and contact person into the row at selectIndex, then
        	// refreshes. This relies on that row still being at the same index in customerData.
        	String strCustomerName = intent.getStringExtra("customer_name");
        	String strCustomerPson = intent.getStringExtra("customer_person");
        	
        	customerData.get(selectIndex).put("customer_name", strCustomerName);
        	customerData.get(selectIndex).put("customer_person", strCustomerPson);
        	customerAdapter.notifyDataSetChanged();
      }

    };
    
    BroadcastReceiver addBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
        	
        	// Reloads page one with the current search and level. The saved scroll is not reset
        	// here, so the list returns to the position saved at the last tap.
        	InitCustomerData("0", gSrchCnt, vip);
      }

    };
}
