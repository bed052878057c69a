/*
 * Shows a paged list of records from the server for one of two tabs, filtered by department,
 * employee and date. onCreate calls initView, which reads the enterprise id and a role level from
 * stored settings. It then builds the progress dialog, the department and employee popup and the
 * swipe list, and ends with selectChecked(0), which issues the first load. Every reload goes
 * through InitLocationData and passes the shared filter fields gEmployeeCode, gEmployeeName,
 * gDate, gDeptId and gEnterpriseId; the tab field index picks the endpoint. Each of the three
 * requests resends itself once on a 401 after ExchangeToken, guarded by its own flag.
 */
package cn.nj.suberbtechoa.location;

import android.app.Activity;
import android.app.Dialog;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.location.adapter.ChildAdapter;
import cn.nj.suberbtechoa.location.adapter.GroupAdapter;
import cn.nj.suberbtechoa.location.adapter.LocationListAdapter;
import cn.nj.suberbtechoa.main.fragment.MainFragment;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.DateWindow;
import cn.nj.suberbtechoa.widget.datepicker.views.DatePicker;
import cn.nj.suberbtechoa.widget.swipyrefreshlayout.SwipyRefreshLayout;
import cn.nj.suberbtechoa.widget.swipyrefreshlayout.SwipyRefreshLayout.OnRefreshListener;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on the two filter bars itself; the back button and the tabs use their own
 * anonymous listeners.
 */
public class LocationActivity extends Activity implements OnClickListener{
	
    /**
     * The wq views belong to tab 1 and the nq views to tab 0. selectChecked paints the active
     * tab's text and bar with location_pressed and the other with black and location_normal.
     */
    private TextView tv_wq;
    private TextView tv_nq;
    private RelativeLayout layout_wq;
    private RelativeLayout layout_nq;
    private ImageView iv_nq;
    private ImageView iv_wq;
    /**
     * Made visible only when a load returns no rows and no rows are already loaded; the swipe list
     * is hidden at the same time.
     */
    TextView no_data;
    
	/**
	 * Department or employee filter bar. Its arrow points up and its text turns syscolor while the
	 * popup is open, and both are restored on dismiss.
	 */
	private LinearLayout llFilterDept;
	private TextView txtFilterDept;
	private ImageView imgFilterDept;
	
	/**
	 * Date filter bar, with the same arrow and colour handling as the department bar, driven by
	 * the date window's dismiss listener.
	 */
	private LinearLayout llFilterDate;
	private TextView txtFilterDate;
	private ImageView imgFilterDate;
	private DatePicker datepicker;

	SwipyRefreshLayout swipeRefreshLayout;
	ListView lvLoc;
	private Dialog progressDialog;
	
	LocationListAdapter locAdapter = null;
	/**
	 * Handed to LocationListAdapter once and afterwards only cleared and appended, never
	 * reassigned, so every notifyDataSetChanged refers to this same list.
	 */
	private List<Map<String, String>> locData = null;
	
    ListView groupListView = null;
    ListView childListView = null;

    GroupAdapter groupAdapter = null;
    ChildAdapter childAdapter = null;

    /**
     * Built once in initFilterPupupWindow, whereas mPopupWindowDate is replaced by a new
     * DateWindow on every tap of the date bar.
     */
    PopupWindow mPopupWindow = null;
    DateWindow mPopupWindowDate = null;
    View showPupWindowDate = null;
    
    /**
     * The department rows, where row 0 is always 全部 with an empty dept_id. menuChildName holds the
     * employee rows of the last fetched department, replaced by a new list on each fetch.
     */
    private List<Map<String, String>> menuDataDept;
    List<Map<String, String>> menuChildName;

    /**
     * Current filters sent with every list request; an empty string means the filter is not
     * applied.
     */
    String  gEnterpriseId = "";
    String  gEmployeeCode = "";
    String  gEmployeeName = "";
    String  gDeptId = "";
    String  gDate = "";
    /**
     * Parsed from the function level of module 01/0102 and left at 0 when that level is empty.
     * Level 1 may open the department popup, 2 pins the user's department, 3 pins the user
     * themself, and 0 ignores taps on the department bar.
     */
    private int iEmployeeRoleID = 0;
    /**
     * Starts at -1 so the first selectChecked(0) counts as a change and loads data. Afterwards it
     * is 0 or 1, and 1 selects the LocationList endpoint while anything else uses AttdcList.
     */
    private int index = -1;
    /**
     * One flag per request kind: set before the single 401 resend, and cleared on success or on a
     * failure that is not resent, so each failure chain resends at most once.
     */
    private boolean parentDeptRetried = false;
    private boolean employeeRetried = false;
    private boolean locationRetried = false;
	
    /**
     * Registered in initView for connectivity changes and unregistered in onDestroy.
     */
    NetReceiver mReceiver = new NetReceiver();
    IntentFilter mFilter = new IntentFilter();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_location);
        
        // The header text is replaced only when the launching intent supplies a non-empty title.
        String title = TextUtils.getNotEmptyString(getIntent().getStringExtra("title"));
        
        if(!TextUtils.isEmptyString(title)){
        	((TextView)findViewById(R.id.txt_tips)).setText(title);
        }
        
        initView();
    }

    private void initView(){
    	// This registration is undone in onDestroy; registering again without that would leak the
    	// receiver.
    	mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mReceiver,mFilter);
        
    	SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
        String strEnterpriseId = sp.getString("my_enterprise_id", "");
        gEnterpriseId = strEnterpriseId;
        sp.getString("my_employee_role_id", "");
        // Integer.parseInt throws NumberFormatException for a non-numeric level, so only an empty
        // level is skipped here.
        String func_lev = MainFragment.getModuleFunLev(this, "01", "0102");
    	if(!func_lev.equalsIgnoreCase("")){
    		iEmployeeRoleID = Integer.parseInt(func_lev);
    	}
                
        ImageView img_back = (ImageView) findViewById(R.id.imgBack);
        img_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LocationActivity.this.finish();
			}
		});
        no_data = (TextView) findViewById(R.id.no_data);
        layout_wq=(RelativeLayout) findViewById(R.id.layout_wq);
        layout_nq=(RelativeLayout) findViewById(R.id.layout_nq);
        tv_wq=(TextView) findViewById(R.id.tv_wq);
        tv_nq=(TextView) findViewById(R.id.tv_nq);
        iv_nq=(ImageView) findViewById(R.id.iv_nq);
        iv_wq=(ImageView) findViewById(R.id.iv_wq);
        // Tapping the wq area selects tab 1 and the nq area selects tab 0. Tapping the tab that is
        // already active does nothing.
        layout_wq.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                    selectChecked(1);
            }
        });
        layout_nq.setOnClickListener(new OnClickListener() {
 
            @Override
                public void onClick(View v) {
                    selectChecked(0);
                }
        });
        
        llFilterDept = (LinearLayout) findViewById(R.id.filter_dept);
        llFilterDept.setOnClickListener(this);
        txtFilterDept = (TextView)findViewById(R.id.txt_filter_dept);
        imgFilterDept = (ImageView)findViewById(R.id.img_filter_dept);
        // Both filter arrows start pointing down; they flip up while their popup is open.
        imgFilterDept.setBackgroundResource(R.drawable.icon_arrow_down);
        
        llFilterDate = (LinearLayout) findViewById(R.id.filter_date);
        llFilterDate.setOnClickListener(this);
        txtFilterDate = (TextView)findViewById(R.id.txt_filter_date);
        imgFilterDate = (ImageView)findViewById(R.id.img_filter_date);
        imgFilterDate.setBackgroundResource(R.drawable.icon_arrow_down);
        
        // Shown once before the first load. Only InitLocationData's callbacks dismiss it: on
        // success with status 200, or on any failure that is not resent.
        progressDialog = new Dialog(this, R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog_progress);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		
		TextView msg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
		msg.setText("努力加载中");
		progressDialog.show();
		
    	// These pinned filters must be set before selectChecked(0) at the end of this method,
    	// because that first load reads them. Role 2 fixes gDeptId and role 3 fixes gEmployeeCode
    	// to the stored user id.
    	if(iEmployeeRoleID == 2) {
    		gDeptId = sp.getString("my_employee_dept_id", "");
    		txtFilterDept.setText(sp.getString("my_depment_name", ""));
    	}
    	else if(iEmployeeRoleID == 3) {
    		gEmployeeCode = sp.getString("my_user_id", "");
        	gEmployeeName = sp.getString("my_employee_name", "");
        	txtFilterDept.setText(gEmployeeName);
    	}        	
		
    	// Creates the popup and its list views before the department request is posted; the
    	// request's success handler sets an adapter on groupListView.
    	initFilterMenu(strEnterpriseId);
		
		swipeRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipe_container);
		swipeRefreshLayout.setFirstIndex(0);
		swipeRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh(int index) {
				if(locData!=null)
					locData.clear();
				InitLocationData("0", gEmployeeCode, gEmployeeName, gDate, gDeptId, gEnterpriseId);
				if(locAdapter!=null)
					locAdapter.notifyDataSetChanged();
				swipeRefreshLayout.setRefreshing(false);
			}

			
			@Override
			public void onLoad(int index) {
				String strIndex = index + "";
				InitLocationData(strIndex, gEmployeeCode, gEmployeeName, gDate, gDeptId, gEnterpriseId);
				if(locAdapter!=null)
					locAdapter.notifyDataSetChanged();
				swipeRefreshLayout.setRefreshing(false);
			}
		});
		lvLoc = (ListView)findViewById(R.id.listView1);
		// The list and adapter exist before selectChecked below, since InitLocationData reads
		// locData and writes swipeRefreshLayout.index.
		locData = new ArrayList<Map<String,String>>();
		locAdapter = new LocationListAdapter(this, locData);
		lvLoc.setAdapter(locAdapter);
		
		// Because index is still -1, this switches to tab 0 and sends the first list request,
		// whose callbacks close the progress dialog.
		selectChecked(0);

		
    }
    
    /**
     * Accepts 0 or 1 and ignores other values. A real switch restyles both tabs, stores the new
     * index before loading, and reloads from offset 0 with the filters unchanged.
     */
    private void selectChecked(int i){
        switch (i) {
        case 0:
        	if(i!=index){
        		tv_wq.setTextColor(getResources().getColor(R.color.black));
        		iv_wq.setBackgroundResource(R.color.location_normal);
        		tv_nq.setTextColor(getResources().getColor(R.color.location_pressed));
        		iv_nq.setBackgroundResource(R.color.location_pressed);
        		index = i;
        		InitLocationData("0", gEmployeeCode, gEmployeeName, gDate, gDeptId, gEnterpriseId);
        	}
            break;
        case 1:
        	if(i!=index){
        		tv_wq.setTextColor(getResources().getColor(R.color.location_pressed));
        		iv_wq.setBackgroundResource(R.color.location_pressed);
        		tv_nq.setTextColor(getResources().getColor(R.color.black));
        		iv_nq.setBackgroundResource(R.color.location_normal);
        		index = i;
        		InitLocationData("0", gEmployeeCode, gEmployeeName, gDate, gDeptId, gEnterpriseId);
        	}
            break;
        }
    }

    @Override
	public void onClick(View v) {
		// The department popup opens only for role 1, roles 2 and 3 get a permission toast, and
		// any other role gets nothing. The date filter works for every role.
		switch(v.getId()){
			case R.id.filter_dept:				
				if(iEmployeeRoleID == 1) {
					imgFilterDept.setBackgroundResource(R.drawable.icon_arrow_up);
					txtFilterDept.setTextColor(getResources().getColor(R.color.syscolor));
					mPopupWindow.showAsDropDown(llFilterDept,0, 2);
				}
				else if (iEmployeeRoleID == 2 || iEmployeeRoleID == 3) {
					ToastUtils.showToast(getBaseContext(), "您没有权限使用此功能!");
				}
				break;
			case R.id.filter_date:
				imgFilterDate.setBackgroundResource(R.drawable.icon_arrow_up);
				txtFilterDate.setTextColor(getResources().getColor(R.color.syscolor));
				showPupupWindowDate();
				break;
			default:
				break;
		}
	}
    
    /**
     * A fresh DateWindow with its listeners is built on each tap and shown below the date bar.
     */
    private void showPupupWindowDate() {
    	mPopupWindowDate =  new DateWindow(this, null);
    	mPopupWindowDate.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				imgFilterDate.setBackgroundResource(R.drawable.icon_arrow_down);
				txtFilterDate.setTextColor(Color.parseColor("#444444"));				
			}
      	  
        });
        
    	mPopupWindowDate.setOnDatePickedListener(new DateWindow.OnDatePickedListener() {
			
			@Override
			public void onDatePicked(String date) {
				// Normalises the picked text to yyyy-MM-dd. On ParseException gDate keeps its
				// previous value, yet the window still closes and the list is reloaded.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				try {
					gDate = sdf.format(sdf.parse(date));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				mPopupWindowDate.dismiss();
				txtFilterDate.setText(gDate);
				// A new date restarts the list at offset 0 and keeps the department and employee
				// filters.
				if(locData != null)
					locData.clear();
				InitLocationData("0", gEmployeeCode, gEmployeeName, gDate, gDeptId, gEnterpriseId);
				if(locAdapter != null)
					locAdapter.notifyDataSetChanged();
			}
		});
    	
    	mPopupWindowDate.showAsDropDown(llFilterDate, 0, 2);
    }
    /**
     * Popup setup comes first so that groupListView exists when the department reply arrives.
     */
    private void initFilterMenu(String strEnterpriseId){
		initFilterPupupWindow();	
		InitParentDeptData(strEnterpriseId);
	}
	
	private void initFilterPupupWindow() {

        // The popup and its two lists are created only once. The item listeners are set outside
        // this check, so each call replaces them.
        if (mPopupWindow == null) {
            View showPupWindow = LayoutInflater.from(this).inflate(R.layout.bottom_layout, null);
            mPopupWindow = new PopupWindow(showPupWindow, LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);

            mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.mypop_bg));
            mPopupWindow.update();
            mPopupWindow.setTouchable(true);
            mPopupWindow.setFocusable(true);
            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					imgFilterDept.setBackgroundResource(R.drawable.icon_arrow_down);
					txtFilterDept.setTextColor(Color.parseColor("#444444"));					
				}
          	  
            });
            showPupWindow.setFocusableInTouchMode(true);
            groupListView = (ListView) showPupWindow.findViewById(R.id.listView1);
            childListView = (ListView) showPupWindow.findViewById(R.id.listView2);
        }
        groupListView.setOnItemClickListener(new MyDeptItemClick());
        childListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	mPopupWindow.dismiss();
                txtFilterDept.setText(menuChildName.get(position).get("employee_name"));
                gEmployeeCode = menuChildName.get(position).get("user_id");
                gEmployeeName =menuChildName.get(position).get("employee_name");
                if(gEmployeeName.equalsIgnoreCase("全部")){
                	gEmployeeName = "";
                }
                gDeptId = menuChildName.get(position).get("employee_deptid");
                if(locData != null)
                	locData.clear();
                // With an empty date, InitLocationData also resets the date label to 日期.
                gDate = "";
                InitLocationData("0", gEmployeeCode, gEmployeeName, gDate, gDeptId, gEnterpriseId);
				if(locAdapter != null)
					locAdapter.notifyDataSetChanged();
				swipeRefreshLayout.index = 0;
            }

        });
    }

	/**
	 * Row 0 (全部) closes the popup, clears every filter and the employee list, and reloads. Any
	 * other row only fetches that department's employees and leaves the popup open. The list
	 * reloads only once an employee is picked.
	 */
	class MyDeptItemClick implements OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
        	if(position == 0){
        		mPopupWindow.dismiss();
        		gEmployeeCode = "";
            	gEmployeeName = "";
            	gDate = "";
            	gDeptId = "";
            	if(menuChildName != null){
            		menuChildName.clear();
            	}
            	if(childAdapter != null){
            		childAdapter.notifyDataSetChanged();
            	}
                txtFilterDept.setText("所有部门");
                InitLocationData("0", gEmployeeCode, gEmployeeName, gDate, gDeptId, gEnterpriseId);
        	}
        	else{
        		InitEmployeeData(gEnterpriseId, menuDataDept.get(position).get("dept_id"));
        	}
            // The clicked department is highlighted in both branches.
            if (groupAdapter != null) {
            	groupAdapter.setSelectedPosition(position);
                groupAdapter.notifyDataSetChanged();
            }
		}
		
	}
	
    /**
     * The request sends the gEnterpriseId field; the parameter is only passed on to the 401
     * resend.
     */
    private void InitParentDeptData(final String parmEmpId) {
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/getadlist.action";
		
		RequestParams params = new RequestParams();
		params.put("enterpriseId", gEnterpriseId);
		
		client.post(url, params, new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						error.printStackTrace();
						//检查TOKEN过期了，就重新获取并刷新当前界面
						if (statusCode == 401 && !parentDeptRetried){
							parentDeptRetried = true;
							AsyncHttpUtils.ExchangeToken(LocationActivity.this);
							InitParentDeptData(parmEmpId);
						} else {
							parentDeptRetried = false;
						} 
					}
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						parentDeptRetried = false;
						if (statusCode == 200) {
							String retData = new String(responseBody);
							JSONObject jsonObject = null;
							try {
								jsonObject = new JSONObject(retData);						
								String return_status = jsonObject.getString("result");
								jsonObject.getString("message");
								// Only when result equals 10000001 is the menu rebuilt; any other
								// code, or a parse error, leaves the previous menu and adapter in
								// place.
								if(return_status.equalsIgnoreCase("10000001")){
									JSONArray jsonArray = jsonObject.optJSONArray("telList");
									int iArrSize = jsonArray.length();
									JSONObject jsonItemObj = null;
									// The 全部 row is added first so that position 0 in the group
									// list matches the position == 0 branch in MyDeptItemClick,
									// and department n lands at position n.
									menuDataDept = new ArrayList<Map<String, String>>();
									Map<String, String> mapDept = new HashMap<String, String>();
									mapDept.put("dept_id", "");
									mapDept.put("dept_name", "全部");
									menuDataDept.add(mapDept);
									for(int i=0; i<iArrSize; i++){
										jsonItemObj = jsonArray.optJSONObject(i);
										String strDeptId = jsonItemObj.optString("deptId");
										String strDeptName = jsonItemObj.optString("deptname");
										Map<String, String> map = new HashMap<String, String>();
										map.put("dept_id", strDeptId);
										map.put("dept_name", strDeptName);
										menuDataDept.add(map);
									}
									// A new adapter is made on each successful reply, replacing
									// the earlier one.
									groupAdapter = new GroupAdapter(LocationActivity.this, menuDataDept);
					                groupListView.setAdapter(groupAdapter);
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
     * Loads the employees of one department into the right-hand list of the popup, with the same
     * single 401 resend as the department request.
     */
    private void InitEmployeeData(final String parmEmpId, final String parmDeptId) {
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/findEmployeByCondition.action";
		
		RequestParams params = new RequestParams();
		params.put("enterpriseId", parmEmpId);
		params.put("deptId", parmDeptId);

		client.post(url, params, new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						error.printStackTrace();
						//检查TOKEN过期了，就重新获取并刷新当前界面
						if (statusCode == 401 && !employeeRetried){
							employeeRetried = true;
							AsyncHttpUtils.ExchangeToken(LocationActivity.this);
							InitEmployeeData(parmEmpId, parmDeptId);
						} else {
							employeeRetried = false;
						} 
					}
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						employeeRetried = false;
						if (statusCode == 200) {
							String retData = new String(responseBody);
							JSONObject jsonObject = null;
							try {
								jsonObject = new JSONObject(retData);						
								String return_status = jsonObject.getString("result");
								jsonObject.getString("message");
								if(return_status.equalsIgnoreCase("10000001")){
									JSONArray jsonArray = jsonObject.optJSONArray("root");
									menuChildName = new ArrayList<Map<String, String>>();
									menuChildName.clear();
									// A 全部 row holding the department and enterprise ids always
									// comes first. For example, a reply with three employees gives
									// four rows, and an empty reply gives just the 全部 row. That
									// row has no user_id entry.
									if(jsonArray.length() != 0){
										int iArrSize = jsonArray.length();
										JSONObject jsonItemObj = null;
										Map<String, String> map0 = new HashMap<String, String>();
										map0.put("employee_name", "全部");
										map0.put("employee_code", "");
										map0.put("employee_deptid", parmDeptId);
										map0.put("employee_enterpriseId", parmEmpId);
										menuChildName.add(map0);
										for(int j=0; j<iArrSize; j++){
											jsonItemObj = jsonArray.optJSONObject(j);
											String strEmployeeName = jsonItemObj.optString("chineseName");
											String strEmployeeCode = jsonItemObj.optString("code");
											String strEmployeeDeptId = jsonItemObj.optString("deptId");
											String pkId = jsonItemObj.optString("pkId"); 
											String strEmployeeEnterpriseId = jsonItemObj.optString("enterpriseId");
											Map<String, String> map = new HashMap<String, String>();
											map.put("employee_name", strEmployeeName);
											map.put("employee_code", strEmployeeCode);
											map.put("employee_deptid", strEmployeeDeptId);
											map.put("user_id", pkId);
											map.put("employee_enterpriseId", strEmployeeEnterpriseId);
											menuChildName.add(map);
										}
									}
									else{
										Map<String, String> map = new HashMap<String, String>();
										map.put("employee_name", "全部");
										map.put("employee_code", "");
										map.put("employee_deptid", parmDeptId);
										map.put("employee_enterpriseId", parmEmpId);
										menuChildName.add(map);
									}
									// The new adapter and list replace the ones that
									// MyDeptItemClick clears when 全部 is chosen.
									childAdapter = new ChildAdapter(LocationActivity.this, menuChildName);
									childListView.setAdapter(childAdapter);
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
	 * Requests one page of ten rows starting at parmIndex. "0" clears the current rows and resets
	 * the layout's page index before sending, while any other offset appends. The endpoint is
	 * chosen from index at send time.
	 */
	private void InitLocationData(final String parmIndex, final String parmEmpCode, final String parmEmpName, final String parmDate, final String parmDeptId, final String parmEmpId) {
			if(parmIndex.equals("0")){
				if(locData!=null)
					locData.clear();
				swipeRefreshLayout.index = 0;
			}
			if(locAdapter!=null)
				locAdapter.notifyDataSetChanged();			
			AsyncHttpUtils client = new AsyncHttpUtils(this);
			// The tab is captured at send time so that a late reply for a tab the user has since
			// left can be dropped below.
			final int reqIndex = index;
			String url;
			if(index == 1)
				url = ContentLink.URL_PATH + "/phone/LocationList.action";
			else
				url = ContentLink.URL_PATH + "/phone/AttdcList.action";
			
			RequestParams params = new RequestParams();
			params.put("start", parmIndex); 
			params.put("limit", "10"); 
			params.put("employeeId", parmEmpCode);
			params.put("employeeName", parmEmpName);
			// With no date the date parameter is left out and the label goes back to 日期; otherwise
			// the date is sent as given.
			if("".equals(parmDate))
				txtFilterDate.setText("日期");
			else
				params.put("date", parmDate);
			params.put("deptId", parmDeptId);
			params.put("enterpriseId", parmEmpId);

			client.post(url, params, new AsyncHttpResponseHandler() {
						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							error.printStackTrace();
							//检查TOKEN过期了，就重新获取并刷新当前界面
							if (statusCode == 401 && !locationRetried){
								locationRetried = true;
								AsyncHttpUtils.ExchangeToken(LocationActivity.this);
								// The resend reuses the same offset and filters, but captures
								// index again when it is sent.
								InitLocationData(parmIndex, parmEmpCode, parmEmpName, parmDate, parmDeptId, parmEmpId);
							} 
							else{
								locationRetried = false;
								progressDialog.dismiss();
							}							
						}
						
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							locationRetried = false;
							if (statusCode == 200) {
								// The dialog is dismissed before the tab check, so a stale reply
								// still closes it. For example, if the user taps tab 1 while tab 0
								// is loading, the tab-0 reply sees reqIndex 0 against index 1 and
								// returns here.
								progressDialog.dismiss();
								if (reqIndex != index)
									return;
								String retData = new String(responseBody);
								JSONObject jsonObject = null;
								try {
									jsonObject = new JSONObject(retData);
									String return_status = jsonObject.getString("result");
									jsonObject.getString("totalProperty");
									if(return_status.equalsIgnoreCase("10000001")){
										JSONArray jsonArray = jsonObject.optJSONArray("root");
										int iArrSize = jsonArray.length();
										JSONObject jsonItemObj = null;
										// Clearing again when the reply arrives means a page-0
										// reply replaces any rows that arrived after the request
										// was sent.
										if(parmIndex.equals("0")){
											locData.clear();
										}
										// An empty result hides the whole list and shows the
										// no-data view, but only when no rows are loaded at
										// all.
										if(iArrSize!=0){
											swipeRefreshLayout.setVisibility(View.VISIBLE);
											no_data.setVisibility(View.GONE);
											for(int i=0; i<iArrSize; i++){
												jsonItemObj = jsonArray.optJSONObject(i);
												
												// Field names depend on the tab: tab 1 reads
												// employeeName, locationTime and locationArea, and
												// tab 0 reads empName, attdcTime and terminalName.
												// index equals reqIndex here because of the check
												// above.
												String strEmpName = jsonItemObj.optString(index == 1 ?"employeeName":"empName");
												String strDept = jsonItemObj.optString("deptName");
												String strLocTime = jsonItemObj.optString(index == 1?"locationTime":"attdcTime");
												String strLocAddr = jsonItemObj.optString(index == 1 ?"locationArea":"terminalName");
												// Coordinates default to "0". Only tab 1 with a
												// non-empty area reads latitude and longitude; tab 1
												// with an empty area shows placeholder text and
												// keeps the zeros.
												String strLat ="0";
												String strLng="0";
												if(index ==1 && strLocAddr.equalsIgnoreCase(""))
													strLocAddr="地址数据无法取得";
												else if(index ==1){
													strLat = jsonItemObj.optString("latitude");
													strLng = jsonItemObj.optString("longitude");
												}
												String strBeizhu= "";
												// isNull is true for both a missing key and a JSON
												// null, so either case leaves the remark empty.
												if(!jsonItemObj.isNull("remark"))
													strBeizhu = jsonItemObj.optString("remark");
												Map<String, String> map = new HashMap<String, String>();
												// Name and department are joined with two spaces
												// into one display line.
												map.put("location_emp_name", strEmpName+"  "+strDept);
												map.put("location_time", strLocTime);
												map.put("location_area", strLocAddr);
												map.put("location_lat", strLat);
												map.put("location_lng", strLng);
												map.put("location_beizhu", strBeizhu);
												locData.add(map);
											}
											locAdapter.notifyDataSetChanged();
										}
										else if(locData.isEmpty()){
											swipeRefreshLayout.setVisibility(View.GONE);
											no_data.setVisibility(View.VISIBLE);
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
	 * Unregisters the connectivity receiver registered in initView before the activity is torn
	 * down.
	 */
	@Override
	 protected void onDestroy() {
	  unregisterReceiver(mReceiver);
	  super.onDestroy();
	 }
}
