/*
 * Shows the contact list that the server's collectContactsList action returns for the signed-in
 * employee, optionally filtered by a typed name, sorted by pinyin and shown through a SortAdapter.
 * onCreate sets the layout, and initView reads the ids from the "myuser" preferences and wires the
 * back button, search field, row clicks and side bar. onResume then calls initData, so the list is
 * fetched again every time the screen comes to the front. initData and SaveTel each answer a 401
 * by exchanging the token and resending once, guarded by tokenRetried and saveTokenRetried. A save
 * from the phone-edit dialog that succeeds reloads the list with the last search.
 */
package cn.nj.suberbtechoa.address;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.address.adapter.SortAdapter;
import cn.nj.suberbtechoa.model.UserInfo;
import cn.nj.suberbtechoa.my.PersonalDataActivity;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.PinyinComparator;
import cn.nj.suberbtechoa.utils.PinyinUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.DialogUtils;
import cn.nj.suberbtechoa.widget.DialogUtils.DialogListener;
import cn.nj.suberbtechoa.widget.SearchEditText;
import cn.nj.suberbtechoa.widget.SideBar;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressBook extends Activity {
	
	/**
	 * Registered for connectivity changes in initView and unregistered in onDestroy, so it is
	 * registered for the whole life of the activity.
	 */
	NetReceiver mReceiver = new NetReceiver();
	IntentFilter mFilter = new IntentFilter();

	private SideBar sideBar;
	ListView listView;
	TextView no_data;
	private SortAdapter adapter;
	SearchEditText srchEt;
	private String strDate;
	private String strUsrId, gEnterpriseId;
	private TextView txt_tips;
	/**
	 * The same list object is handed to the adapter; initData clears and refills it in place, and
	 * row clicks index into it.
	 */
	List<UserInfo> list = null;
	/**
	 * Stays 0 when the stored role id is empty, because the parse is skipped in that case.
	 */
	private int iEmployeeRoleID = 0;
	/**
	 * TYPE is only set here to "", so initView labels txt_tips 星标同事 rather than 搜索.
	 */
	private String TYPE = "";
	/**
	 * Holds the last submitted search text, so a reload from onResume or after a save keeps the
	 * same filter; "" means no searchName parameter is sent.
	 */
	private String searchName = "";
	/**
	 * Lets initData resend only once after a 401; it is reset on success or on a second failure,
	 * so a later 401 may retry again.
	 */
	private boolean tokenRetried = false;
	/**
	 * Guards SaveTel's single resend after a 401; DialogEdit resets it before each save.
	 */
	private boolean saveTokenRetried = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_address_book2);
		initView();
	}

	private void initView(){
		// 增加网络监听事件
		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(mReceiver, mFilter);
		
		SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
		gEnterpriseId = sp.getString("my_enterprise_id", "");
		strUsrId = sp.getString("my_user_id", "");
		String strEmployeeRoleID = sp.getString("my_employee_role_id", "");
		if(!strEmployeeRoleID.equalsIgnoreCase(""))
			iEmployeeRoleID = Integer.parseInt(strEmployeeRoleID);
		
		ImageView img_back = (ImageView)findViewById(R.id.imgBack);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(new OnClickListener() {
				
			@Override
			public void onClick(View v) {
				AddressBook.this.finish();
			}
		});
		no_data = (TextView) findViewById(R.id.no_data);
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		sideBar.setVisibility(View.GONE);// 隐藏右侧索引条
		txt_tips = (TextView)findViewById(R.id.txt_tips);
		// Compares against TYPE, which is still "" at this point.
		if("KAOQINSEARCH".equals(TYPE)){
			txt_tips.setText("搜索");
		}else{
			txt_tips.setText("星标同事");
		}
	  
	    srchEt = (SearchEditText) findViewById(R.id.searchEditText1);
		srchEt.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Action id 3 is EditorInfo.IME_ACTION_SEARCH: the keyboard is hidden and the list
				// reloads with the typed text; an empty field sends no filter and lists everyone.
				if(actionId == 3){
					InputMethodManager imm = (InputMethodManager) getSystemService(AddressBook.this.INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(srchEt.getWindowToken(), 0);
					String strInput = srchEt.getText().toString();
				    searchName = strInput;
					initData(searchName);
					return true;
				}
				return false;
			}
		});
		listView = (ListView) findViewById(R.id.listView1);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent it1 = new Intent(AddressBook.this, PersonalDataActivity.class);
				// list is the same object handed to SortAdapter, so position indexes the sorted rows
				// as shown.
				it1.putExtra("personal_user_code", list.get(position).getCode());
				it1.putExtra("user_id", list.get(position).getId());
				startActivity(it1);
			}
			
		});

		// Created before onResume makes the first initData call, so the success handler and row
		// clicks find a non-null list.
		list = new ArrayList<UserInfo>();	

		initEvents();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
			// Runs after onCreate and on every return, for example from PersonalDataActivity, so
			// the list is refetched with the current filter.
			initData(this.searchName);
		
	}

	private void initEvents() {
		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
					@Override
					public void onTouchingLetterChanged(String s) {
						// 该字母首次出现的位置
						if (adapter != null) {
							// Asks the adapter for the first row whose section matches the touched
							// letter; -1 means no row starts with it, and the selection is left
							// unchanged.
							int position = adapter.getPositionForSection(s.charAt(0));
							if (position != -1) {
								listView.setSelection(position);
							}
						}
					}
				});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 注销监听器
		unregisterReceiver(mReceiver);
	}

	private void initData(String searchName) {
	    
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/collectContactsList.action";
		RequestParams params = new RequestParams();
		params.put("empId", strUsrId);
		// An empty search omits the parameter entirely instead of sending an empty value.
		if(!"".equals(searchName)){
			params.put("searchName", searchName);
		}
		
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {

				error.printStackTrace();
				// Only the first 401 in a row triggers the token exchange and resend; a second 401
				// falls to the else branch, so at most two requests go out.
				if (statusCode == 401 && !tokenRetried) {
					tokenRetried = true;
					AsyncHttpUtils.ExchangeToken(AddressBook.this);
					// After exchanging the token the same request is sent again once with the
					// same search.
					AddressBook.this.initData(searchName);
				} else {
					tokenRetried = false;
				}

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// A successful reply clears the retry guard, so the next 401 may retry again.
				tokenRetried = false;
				// A success callback with any status other than 200 leaves the current rows
				// untouched.
				if (statusCode != 200) {
					return;
				} else {
					//清空显示数据
					if(AddressBook.this.list!=null){
						AddressBook.this.list.clear();
					}
					if(adapter!=null){
						adapter.notifyDataSetChanged();
					}
					String retData = new String(responseBody);
					JSONObject jsonObject = null;

					try {
						jsonObject = new JSONObject(retData);
						Log.e("aaaaaaaaaa", jsonObject.toString());
						String return_status = jsonObject.getString("result");

						// Only this result code fills the list; any other code leaves it cleared,
						// with no message shown.
						if (return_status.equalsIgnoreCase("10000001")) {							
							JSONArray jsonArray = jsonObject.optJSONArray("root");
							if ((jsonArray != null)) {
								int iArrSize = jsonArray.length();
								// An empty array, like a missing "root", shows no_data and hides
								// the list.
								if (iArrSize == 0) {
									no_data.setVisibility(View.VISIBLE);
									listView.setVisibility(View.GONE);
								} else {
									no_data.setVisibility(View.GONE);
									listView.setVisibility(View.VISIBLE);
									LayoutInflater inflater = LayoutInflater
											.from(AddressBook.this);

									// Rows are collected and sorted in a separate list, then
									// appended to the cleared shared list, so list ends up holding
									// exactly the sorted rows the adapter shows.
									List<UserInfo> l = new ArrayList<UserInfo>();
									for (int i = 0; i < iArrSize; i++) {
										JSONObject jsonPsonItem = jsonArray
												.optJSONObject(i);
										String strUsrCode = jsonPsonItem.optString("code");
										String strUsrImgUrl = jsonPsonItem.optString("img");
										String strPsonName = jsonPsonItem.optString("chineseName");
										String strPsonTel = jsonPsonItem.optString("mobile");
										String strUserId = jsonPsonItem.optString("pkId");
									
										UserInfo userInfo = new UserInfo();
										userInfo.setId(strUserId);
										userInfo.setCode(strUsrCode);
										userInfo.setName(strPsonName);
										userInfo.setPicture(strUsrImgUrl);
										// An empty chineseName is filed under "#", as the
										// sorting and the side bar need a first letter.
										userInfo.setFirstPinyin(strPsonName.isEmpty() ? "#" : PinyinUtils
												.getPingYin(strPsonName
														.substring(0, 1)));
										// The full name is lowercased before conversion, so
										// mixed-case Latin names compare alike when sorted.
										userInfo.setPinyin(PinyinUtils
												.getPingYin(strPsonName
														.toLowerCase()));
										userInfo.setTelephone(strPsonTel);
										l.add(userInfo);
									}
									Collections.sort(l, new PinyinComparator());
									list.addAll(l);
									// A new adapter is built on every load, though it wraps the
									// same list object.
									adapter = new SortAdapter(AddressBook.this,
											list, false);
									listView.setAdapter(adapter);

								}
							} else {
								no_data.setVisibility(View.VISIBLE);
								listView.setVisibility(View.GONE);
							}
						} 
					} catch (JSONException e) {
						// Parse errors are only logged; the list stays cleared and no_data keeps
						// its previous visibility.
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * Shows a dialog for editing a colleague's phone and remark; on save it sends them through
	 * SaveTel, keyed by strUsrCode.
	 */
	private void DialogEdit(final String strUsrCode, String strName, String strDpt, String strTel, String strBeizhu) {
		String title=""; 
		String negativeButton="";
		String positiveButton="";
		final Dialog myDialog;         
		  title="编辑电话号码" ; 
		  negativeButton="取消"; 
		  positiveButton="保存"; 
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		 View customView=inflater.inflate(R.layout.dialog_tel_edit_layout, null);
	     TextView txtPsonName = (TextView)customView.findViewById(R.id.tv_name);
	     TextView txtDeptName = (TextView)customView.findViewById(R.id.tv_dept);
	     final EditText etTel = (EditText)customView.findViewById(R.id.et_tel);
	     final EditText etBeizhu = (EditText)customView.findViewById(R.id.et_beizhu);
	     txtPsonName.setText(strName);
	     txtDeptName.setText(strDpt);
	     etTel.setText(strTel);
	     // A remark equal to the text "null" is shown as an empty field.
	     etBeizhu.setText(strBeizhu.equalsIgnoreCase("null")?"":strBeizhu);
	     myDialog=    DialogUtils.createCustomDialog(AddressBook.this, title,
		    		 customView, 
		    		 negativeButton, positiveButton, false, new DialogListener(){
						@Override
						public void onPositiveButton() {
							String strPhone = etTel.getText().toString();
							String strBeizhu = etBeizhu.getText().toString();
							// A blank phone, or the literal text "null", is refused with a toast
							// and nothing is sent.
							if(!strPhone.equalsIgnoreCase("null") && !strPhone.equalsIgnoreCase("")){
								saveTokenRetried = false;
								SaveTel(strUsrCode, strPhone, strBeizhu);
							}else{
								ToastUtils.showToast(AddressBook.this, "电话号码不能为空!");
							}
						}
						@Override
						public void onNegativeButton() {
						}});        
		 
		 // The dialog is shown only if it was created and is not already on screen.
		 if(myDialog!=null&&!myDialog.isShowing()) myDialog.show();  
	}
	
	/**
	 * Posts the new phone, user code and remark; the final parameters let the failure handler
	 * resend the same values after a token exchange.
	 */
	private void SaveTel(final String strUsrCode, final String strTel, final String strBeizhu){
		AsyncHttpUtils client = new AsyncHttpUtils(AddressBook.this);
		String url = ContentLink.URL_PATH + "/phone/changeEmployeeTel.action";
		
		RequestParams params = new RequestParams();
		params.put("tel", strTel);
		params.put("usercode", strUsrCode);
		params.put("remark", strBeizhu);
		
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {

				error.printStackTrace();
				// Unlike initData, the guard is not reset after a second 401; it stays true until
				// DialogEdit starts the next save.
				if (statusCode == 401 && !saveTokenRetried) {
					saveTokenRetried = true;
					AsyncHttpUtils.ExchangeToken(AddressBook.this);
					SaveTel(strUsrCode, strTel, strBeizhu);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (statusCode == 200) {
					
					String retData = new String(responseBody);
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(retData);
				      		String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						// The server's message is toasted whatever the result code, so failures
						// are reported too.
						ToastUtils.showToast(AddressBook.this, return_info);
						// Only the success code triggers a reload, which keeps the current search
						// filter.
						if (return_status.equalsIgnoreCase("10000001")) {		
							if(AddressBook.this.list!=null){
								AddressBook.this.list.clear();
							}
							AddressBook.this.initData(AddressBook.this.searchName);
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
