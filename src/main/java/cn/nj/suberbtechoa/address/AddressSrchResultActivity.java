/*
 * Searches the enterprise's employees by name and lists the matches. On create it reads the
 * enterprise id and a role level from shared preferences and the search settings from the
 * launching intent, then posts the query. The response's employeeList is turned into string maps
 * that both the adapter and the click handlers read. The flag extra decides what a row tap does,
 * and a lastpage of KAOQINSEARCH swaps in the activity's own onItemClick. DialogEdit and SaveTel
 * edit an employee's phone and remark and then rerun the search. Each request answers a 401 with
 * one token exchange and one retry, guarded by its own boolean.
 */
package cn.nj.suberbtechoa.address;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.address.adapter.AddressSrchResultAdapter;
import cn.nj.suberbtechoa.kaoqing.KaoqingSearchClick;
import cn.nj.suberbtechoa.kaoqing.PeopleInfoActivity;
import cn.nj.suberbtechoa.my.PersonalDataActivity;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.utils.UIUtil;
import cn.nj.suberbtechoa.widget.DialogUtils;
import cn.nj.suberbtechoa.widget.SearchEditText;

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

public class AddressSrchResultActivity extends Activity implements AdapterView.OnItemClickListener 
{
	ListView listView;
	SearchEditText srchEt;
	LinearLayout llayout;
	RelativeLayout rllCnt;
	private TextView txt_tips;
	
	/**
	 * Registered in initView and unregistered in onDestroy, so the two calls must stay paired.
	 */
	NetReceiver mReceiver = new NetReceiver();
	IntentFilter mFilter = new IntentFilter();
	String strCreateName = "", strCreateCode = "";
	/**
	 * Replaced by a new list on every non-empty or empty successful search. onItemClick indexes it
	 * by row position, so it must match the data the adapter was built from.
	 */
	private List<Map<String, String>> contactData = null;
	
	private AddressSrchResultAdapter srchAdapter = null;
	
	/**
	 * Parsed from the telLevel preference and left at 0 when that preference is empty. IsAdmin
	 * returns true only for 1.
	 */
	private int iEmployeeRoleID = 0;//员工级别，1为管理员
	private String gEnterpriseId;
    /**
     * Chooses the row-tap action: 1 opens personal data, 2 opens attendance info, 3 returns the
     * user code, and any other value (default 0) returns the leader name and code.
     */
    private int flag=0;
    private	String TYPE;
    private String strDate;
    private String gBeginTime;
    private String gEndTime;
    private String timeType;
    /**
     * When false, the search request adds type=1.
     */
    private boolean isAll;//是否是搜索所有成员
    /**
     * One-shot 401 guards, one per request kind, so a retried search and a retried save do not
     * block each other. Each guard is set before its retry and cleared on success or on a second
     * 401.
     */
    private boolean srchTokenRetried = false;
    private boolean saveTokenRetried = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//取消显示titlebar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_address_srch_result);
		
		initView();
	}
	
	private void initView()
	{
		//增加监听网络状态的过滤器
    	mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    	registerReceiver(mReceiver, mFilter);
		
		SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
		sp.getString("my_employee_role_id", "");
		SharedPreferences spLevel = getSharedPreferences("tel_notice_lev", MODE_PRIVATE);
		
		String FuncLevel = spLevel.getString("telLevel", "");
		// Only a non-empty value is parsed, so a missing preference leaves the level at 0.
		if(!FuncLevel.equalsIgnoreCase("")){
			iEmployeeRoleID = Integer.parseInt(FuncLevel);
		}
		String strEnterpriseId = sp.getString("my_enterprise_id", "");
		gEnterpriseId = strEnterpriseId;
		Intent receivedIntent = getIntent();
		// A missing extra gives 0, which selects the leader-return branch.
		flag=receivedIntent.getIntExtra("flag", 0);
		//搜索的内容
		String strSrchCnt = receivedIntent.getStringExtra("search_key");
		TYPE=receivedIntent.getStringExtra("lastpage");
		strDate=receivedIntent.getStringExtra("date");
		gBeginTime = receivedIntent.getStringExtra("beginTime");
		gEndTime = receivedIntent.getStringExtra("endTime");
		timeType = receivedIntent.getStringExtra("isMonth");
		isAll = receivedIntent.getBooleanExtra("searchtype", false);
		//返回按钮
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
		txt_tips=(TextView) findViewById(R.id.txt_tips);
		srchEt = (SearchEditText) findViewById(R.id.searchEditText1);
		srchEt.setText(strSrchCnt);

		srchEt.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
		 	@Override
		 	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		 	{
		 		// This local shadows the field flag. It only tells the editor whether the action
		 		// was handled, so it is true for the search key alone.
		 		boolean flag = false;
		 		if (actionId == EditorInfo.IME_ACTION_SEARCH)
		 		{
		 			flag = true;
		 			//隐藏系统键盘
		 			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		 			imm.hideSoftInputFromWindow(srchEt.getWindowToken(), 0);

 					String strInput = srchEt.getText().toString();
 					// Empty input shows a toast and sends no request.
 					if(strInput.equalsIgnoreCase(""))
 					{
 						ToastUtils.showToast(getBaseContext(), "搜索内容不能为空！");
 					}
 					else
 					{
 						initData(strInput);
 					}
		 		}
		 		return flag;
		 	}
		 });

		llayout = (LinearLayout) findViewById(R.id.llayout01);
		rllCnt = (RelativeLayout) findViewById(R.id.rll_cnt);
		listView = (ListView) findViewById(R.id.listView1);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
         {


			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) parent.getAdapter().getItem(position);
				if(flag==1){
					Intent intent=new Intent(AddressSrchResultActivity.this,PersonalDataActivity.class);
					intent.putExtra("personal_user_code",map.get("usr_code"));
					intent.putExtra("user_id",map.get("user_id"));
					startActivity(intent);
				}else if(flag==2){
					Intent intent=new Intent(AddressSrchResultActivity.this,PeopleInfoActivity.class);
					intent.putExtra("userId", map.get("user_id"));
					intent.putExtra("beginTime", gBeginTime);
					intent.putExtra("endTime", gEndTime);	
					intent.putExtra("isMonth", timeType);
					startActivity(intent);
				} else if(flag == 3){
					// Flag 3 returns only the code with RESULT_OK, while the default branch
					// returns name and code with result code 200, so callers must check different
					// codes.
					Intent data = new Intent();
					data.putExtra("usr_code", map.get("usr_code"));
					setResult(RESULT_OK, data);
					finish(); 
				}
				else{
				Intent data=new Intent();
				data.putExtra("leader_name",map.get("usr_name"));
				data.putExtra("leader_code",map.get("usr_code"));
				setResult(200, data);
				 finish(); 
				}
			}});
		// A list view keeps one item-click listener, so for KAOQINSEARCH this replaces the
		// anonymous listener above and only onItemClick below runs.
		if("KAOQINSEARCH".equals(TYPE))
		{
			txt_tips.setText("搜索");
			listView.setOnItemClickListener(this);
		}
		// The first search uses the intent's key directly, without the empty check that the editor
		// action applies.
		initData(strSrchCnt);
	}

	/**
	 * Posts the name and enterprise id to findEmployee.action, plus type=1 unless isAll. The
	 * response handler then rebuilds contactData and switches between the list layout and the
	 * no-data layout.
	 */
	private void initData(final String parmSrchCnt)
	{
		
		AsyncHttpUtils client=new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH+"/phone/findEmployee.action";
		RequestParams params=new RequestParams();
		
		params.put("chineseName",parmSrchCnt);
		params.put("enterpriseId", gEnterpriseId);
		if (!isAll) {
			params.put("type", "1");
		}
		client.post(url, params, new AsyncHttpResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On 401 the token is exchanged and the same query is sent again once. A second 401
				// in a row is not retried.
				if (statusCode == 401) {
					if (!srchTokenRetried) {
						srchTokenRetried = true;
						AsyncHttpUtils.ExchangeToken(AddressSrchResultActivity.this);
						initData(parmSrchCnt);
					} else {
						// Resetting the guard after a second 401 lets a later search try one
						// exchange again.
						srchTokenRetried = false;
					}
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// Any success clears the guard, so the next 401 may retry once more.
				srchTokenRetried = false;
				if (statusCode == 200) {
					String retData=new String(responseBody);
					try {
						JSONObject jsonObject=new JSONObject(retData);
						String return_status=jsonObject.getString("result");
						jsonObject.getString("message");
						// Only this result code updates the screen. Any other code leaves the
						// current list and visibility as they were.
						if(return_status.equalsIgnoreCase("10000001"))
						{
							JSONObject jsonData;
							// If employeeList is absent, optJSONArray returns null and the length
							// call throws. The generic catch below logs this and the screen stays
							// unchanged.
							JSONArray jsonArray = jsonObject.optJSONArray("employeeList");
							int iArrSize = jsonArray.length();
							contactData = new ArrayList<Map<String, String>>();
							if(iArrSize != 0) {
								llayout.setVisibility(View.VISIBLE);
								rllCnt.setVisibility(View.GONE);
								
								for (int i = 0; i < iArrSize; i++) {
									jsonData = jsonArray.optJSONObject(i);
									// optString gives an empty string for a missing key and the
									// text "null" for a JSON null. That is why DialogEdit and its
									// save check compare against "null".
									String strUsrCode = jsonData.optString("code");
									String strPsonName = jsonData.optString("chineseName");
									String strDptName = jsonData.optString("deptName");
									String strPsonTel = jsonData.optString("mobile");
									String strBeizhu = jsonData.optString("remark");
									//员工id
									String pkId = jsonData.optString("pkId");
									String img=jsonData.optString("img");
									Map<String, String> map  = new HashMap<String, String>();  
		                      
				                    map.put("usr_code", strUsrCode);  
				                    map.put("usr_name", strPsonName);  
				                    map.put("usr_dept", strDptName);  
				                    map.put("usr_phone", strPsonTel); 
				                    map.put("usr_beizhu", strBeizhu);
				                    map.put("user_id", pkId);
				                    map.put("usr_img",img);
				                    contactData.add(map);  
								}
								// A new adapter is built around the fresh list each time, and TYPE
								// is passed so the adapter can vary its rows by source page.
								srchAdapter = new AddressSrchResultAdapter(AddressSrchResultActivity.this, contactData, TYPE);
								listView.setAdapter(srchAdapter);
							}
							else
							{
								// An empty result hides the list container, shows rllCnt and
								// centers a "no data" text in it.
								llayout.setVisibility(View.GONE);
								rllCnt.setVisibility(View.VISIBLE);
								TextView tvNoData = new TextView(AddressSrchResultActivity.this);
								tvNoData.setTextColor(Color.BLACK);
								tvNoData.setTextSize(18);
								tvNoData.setText("没有数据!");
								
								RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
								layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
								// Each empty result replaces the "no data" view in rllCnt.
								UIUtil.showNoData(rllCnt, tvNoData, layoutParams);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
				
			}});
	}
	
	/**
	 * Opens an edit dialog prefilled with the employee's name, department, phone and remark. Save
	 * checks the phone and hands the values, with the user code, to SaveTel.
	 */
	public void DialogEdit(final String strUsrCode, String strName, String strDpt, 
			String strTel, String strBeizhu)
	{
		String strHeader = "编辑电话号码";
		String negativeButton = "取消", positiveButton="保存";
		
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View customView = inflater.inflate(R.layout.dialog_tel_edit_layout, null);
	    TextView txtPsonName = (TextView) customView.findViewById(R.id.tv_name);
	    TextView txtDeptName = (TextView) customView.findViewById(R.id.tv_dept);
	    
	    final EditText etTel = (EditText) customView.findViewById(R.id.et_tel);
	    final EditText etBeizhu = (EditText) customView.findViewById(R.id.et_beizhu);
	    
	    txtPsonName.setText(strName);
	    txtDeptName.setText(strDpt);
	    etTel.setText(strTel);
	    // A remark that arrived as the text "null" is shown as empty.
	    etBeizhu.setText(strBeizhu.equalsIgnoreCase("null") ? "" : strBeizhu);
	    
		Dialog myDialog = DialogUtils.createCustomDialog(this, strHeader, customView, negativeButton, positiveButton, false,(new DialogUtils.DialogListener() {
			
            public void onNegativeButton() {
            }
            
            public void onPositiveButton() {
            	String strPhone = etTel.getText().toString();
            	String strBeizhu = etBeizhu.getText().toString();
            	// An empty phone, or the text "null", is rejected with a toast and no request is
            	// sent.
            	if(strPhone.equalsIgnoreCase("null") || strPhone.equalsIgnoreCase(""))
            	{
            		ToastUtils.showToast(getBaseContext(), "电话号码不能为空!");
            	}
            	else
            	{
            		SaveTel(strUsrCode, strPhone, strBeizhu);
            	}
            }
        }));
		
		// The dialog is shown only if it was created and is not already visible.
		if (null != myDialog && !myDialog.isShowing()) 
        {
			myDialog.show();
        }
	}
	
	/**
	 * Posts the new phone and remark for one user code to changeEmployeeTel.action. It follows the
	 * same single 401 retry as initData, using saveTokenRetried.
	 */
	private void SaveTel(final String strUsrCode, final String strTel, final String strBeizhu)
	{
		//修改电话
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH+"/phone/changeEmployeeTel.action";
		RequestParams params=new RequestParams();
		
		params.put("tel", strTel);
		params.put("usercode", strUsrCode);
		params.put("remark", strBeizhu);
		
		client.post(url, params, new AsyncHttpResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				if (statusCode == 401) {
					if (!saveTokenRetried) {
						saveTokenRetried = true;
						AsyncHttpUtils.ExchangeToken(AddressSrchResultActivity.this);
						SaveTel(strUsrCode, strTel, strBeizhu);
					} else {
						saveTokenRetried = false;
					}
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				saveTokenRetried = false;
				if(statusCode == 200)
				{
					String retData=new String(responseBody);
					try {
						JSONObject jsonObject=new JSONObject(retData);
						String return_status=jsonObject.getString("result");
						String return_info=jsonObject.getString("message");
						// The server's message is shown whether or not the change succeeded.
						ToastUtils.showToast(getBaseContext(), return_info);
						if(return_status.equalsIgnoreCase("10000001"))
						{
							//修改成功后，重新初始化数据源
							initData(srchEt.getText().toString());
							if(srchAdapter != null)
								srchAdapter.notifyDataSetChanged();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}});
	}
	
	
	/*获取用户的级别，判断是否有编辑通讯录的权限*/
	public boolean IsAdmin(){
		// Returns true only for level 1. Levels 2 and 3, and any other value including the default
		// 0, give false.
		boolean bRet = false;
		if (iEmployeeRoleID == 1){//系统管理员
			bRet = true;
		}else if (iEmployeeRoleID == 2 || iEmployeeRoleID == 3){
			bRet = false;
		}
		return bRet;
	}

	@Override
	protected void onDestroy() {
		// Matches the registerReceiver call in initView.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/**
	 * Active only for KAOQINSEARCH. The row position indexes contactData, and the user id plus the
	 * date and time-range extras are passed on to KaoqingSearchClick.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		if("KAOQINSEARCH".equals(TYPE))
		{
			Map<String, String> addressItemArgs = new HashMap<String,String>();
			addressItemArgs.put("userId", contactData.get(position).get("user_id"));
			addressItemArgs.put("date", strDate);
			addressItemArgs.put("isMonth", timeType);
			addressItemArgs.put("beginTime", gBeginTime);
			addressItemArgs.put("endTime", gEndTime);
			KaoqingSearchClick ksc = new KaoqingSearchClick(this, addressItemArgs);
			ksc.jump();
		}
		
	}
}
