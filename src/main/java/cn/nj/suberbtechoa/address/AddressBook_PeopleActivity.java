/*
 * Shows a company's organization directory: one list in which each department row is followed by
 * its employee rows, loaded for the enterprise id kept in preferences. onCreate reads the caller's
 * extras, initView sets up search, pull-to-refresh and the list, and initData fills the shared
 * list field and attaches the adapter. The "lastpage" extra (TYPE) decides what tapping an
 * employee does: open the profile, or hand the person on to KaoqingSearchClick. A level-1 user can
 * long-press a number to edit it through DialogEdit and SaveTel, which reloads on success. Each
 * request may repeat once after a 401 token exchange.
 */
package cn.nj.suberbtechoa.address;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.address.adapter.NLevelAdapter;
import cn.nj.suberbtechoa.address.adapter.NLevelItem;
import cn.nj.suberbtechoa.address.adapter.NLevelView;
import cn.nj.suberbtechoa.kaoqing.KaoqingSearchClick;
import cn.nj.suberbtechoa.my.PersonalDataActivity;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.CircleImageView;
import cn.nj.suberbtechoa.widget.DialogUtils;
import cn.nj.suberbtechoa.widget.DialogUtils.DialogListener;
import cn.nj.suberbtechoa.widget.SearchEditText;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressBook_PeopleActivity extends Activity implements
		OnClickListener {
	
	ListView listView;
	SearchEditText srchEt;
	/**
	 * Registered in initView and unregistered in onDestroy; its filter gets its only action in
	 * initView.
	 */
	NetReceiver mReceiver = new NetReceiver();
	IntentFilter mFilter = new IntentFilter();
	/**
	 * Flat backing list for the adapter, where each department item is followed directly by its
	 * employee items. initData only appends, so every reload path clears it first.
	 */
	List<NLevelItem> list = null;

	/**
	 * Read from the "telLevel" preference; only the value 1 enables number editing on long press.
	 * It stays 0 when the preference is empty.
	 */
	private int iEmployeeRoleID = 0;

	private TextView txt_tips;
	private String companyName;

	/**
	 * Copied from the "lastpage" extra and may be null; it is forwarded unchanged to the search
	 * page.
	 */
	private String TYPE = "";

	private String gEnterpriseId;

	/**
	 * Allow one token exchange and resend per request type. loadTokenRetried is cleared on a 200
	 * reply and before a pull refresh; saveTokenRetried is cleared before each save from the
	 * dialog.
	 */
	private boolean loadTokenRetried = false;
	private boolean saveTokenRetried = false;

	private TextView tv_lv_name;

	/**
	 * When 1, the working-status label is shown on employee rows; the value is also forwarded to
	 * the search page.
	 */
	private int flag = 0;

	/**
	 * Date-range extras kept only to pass on, to the search page and to KaoqingSearchClick.
	 */
	private String gBeginTime;
	private String gEndTime;
	private String strDate;
	private String timeType;
	
	// 下拉刷新
	SwipeRefreshLayout swipeRefreshLayout;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_address_book);
		Intent intent = getIntent();

		// Any extra missing from the intent leaves its field null, or 0 for flag.
		flag = intent.getIntExtra("flag", 0);
		companyName = intent.getStringExtra("company");

		strDate = intent.getStringExtra("date");
		gBeginTime = intent.getStringExtra("beginTime");
		gEndTime = intent.getStringExtra("endTime");
		timeType = intent.getStringExtra("isMonth");

		TYPE = intent.getStringExtra("lastpage");

		initView();
	}

	/**
	 * Runs once from onCreate: wires views and listeners, then starts the first load.
	 */
	private void initView() {
		// 网络广播监听
		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		// Must stay paired with the unregister in onDestroy.
		this.registerReceiver(mReceiver, mFilter);

		// 初始化企业编号
		SharedPreferences sp = this.getSharedPreferences("myuser",
				Context.MODE_PRIVATE);
		String strEnterpriseId = sp.getString("my_enterprise_id", "");
		gEnterpriseId = strEnterpriseId;
		String strEmployRoleId = sp.getString("my_employee_role_id", "");

		SharedPreferences sharedPreferences_lev = this
				.getSharedPreferences("tel_notice_lev", Context.MODE_PRIVATE);

		String FuncLevel = sharedPreferences_lev.getString("telLevel", "");

		// An empty preference keeps the level at 0, which disables editing.
		if (!FuncLevel.equalsIgnoreCase("")) {
			iEmployeeRoleID = Integer.parseInt(FuncLevel);

		}

		tv_lv_name = (TextView) this.findViewById(R.id.tv_lv_item_name);
		tv_lv_name.setText(companyName);

		ImageView img_back = (android.widget.ImageView) this
				.findViewById(R.id.imgBack);
		img_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				finish();

			}
		});

		txt_tips = (TextView) findViewById(R.id.txt_tips);
		if ("KAOQINSEARCH".equals(TYPE)) {
			txt_tips.setText("搜索");
		} else {
			txt_tips.setText("组织架构");
		}

		srchEt = (SearchEditText) this.findViewById(R.id.searchEditText1);
		srchEt.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the search action is consumed; other editor actions return false so default
				// handling continues.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// 隐藏软件盘
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(srchEt.getWindowToken(), 0);

					String strInput = srchEt.getText().toString();
					// Empty input stays on this page with a toast; text of spaces only is not
					// treated as empty.
					if (strInput.equalsIgnoreCase("")) {
						ToastUtils.showToast(getBaseContext(), "搜索内容不能为空！");
					} else {
						// 调到搜索结果页面

						Intent it = new Intent(getBaseContext(),
								AddressSrchResultActivity.class);

						// The search page receives the same context extras this page got, plus the
						// typed key and a searchtype flag set to true.
						it.putExtra("search_key", strInput);

						it.putExtra("lastpage", TYPE);
						it.putExtra("date", strDate);
						it.putExtra("isMonth", timeType);
						it.putExtra("beginTime", gBeginTime);
						it.putExtra("endTime", gEndTime);

						it.putExtra("flag", flag);
						it.putExtra("searchtype", true);
						startActivity(it);
					}
					return true;
				}
				return false;
			}
		});
		swipeRefreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.swipe_container);  
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        swipeRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// Clearing is needed because initData appends to list rather than replacing it;
				// without it each refresh would duplicate every row.
				if (list != null) {
					list.clear();
					
				}
				loadTokenRetried = false;
				initData();
				// The request is asynchronous, so the spinner stops at once rather than when the
				// reply arrives.
				swipeRefreshLayout.setRefreshing(false);
			}
		});

		listView = (ListView) this.findViewById(R.id.listView1);

		// Created before the first initData so the success handler always has a list to append to.
		list = new ArrayList<NLevelItem>();
		initData();

	}

	public void onClick(View v) {
	}


	
	/**
	 * Posts the enterprise id. On a 200 reply whose "result" matches the success code, it appends
	 * one item per department and one per employee to list, then attaches a new adapter. Other
	 * statuses and result codes leave list and the current adapter as they are.
	 */
	private void initData() {
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/getadlist.action";
		RequestParams params = new RequestParams();
		params.put("enterpriseId", gEnterpriseId);

		client.post(url, params, new AsyncHttpResponseHandler() {

			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();

				// On 401 the token is exchanged and the same load is issued again, once.
				if (statusCode == 401 && !loadTokenRetried) {
					// Set before the resend so a second 401 stops here instead of looping.
					loadTokenRetried = true;
					AsyncHttpUtils.ExchangeToken(AddressBook_PeopleActivity.this);
					// 重新加载数据
					initData();
				}
			}

			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (statusCode == 200) {
					// A successful reply re-arms the one-time retry for later loads.
					loadTokenRetried = false;

					String retData = new String(responseBody);

					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");

						if (return_status.equalsIgnoreCase("10000001")) {
							JSONArray jsonArray = jsonObject.optJSONArray("telList");
							
							int iArrSize = jsonArray.length(); 
							// An empty department array returns before any adapter is set, so the
							// list view keeps whatever adapter it had.
							if (iArrSize == 0) {
								return;
							}
							
							final LayoutInflater inflater = LayoutInflater
									.from(getBaseContext());
							
							for (int i = 0; i < iArrSize; i++) {
								JSONObject jsonItem = jsonArray.optJSONObject(i);
								String strDeptName = jsonItem.optString("deptname");

								// The badge count is the length of this department's employee
								// array, kept as a string; three employees give "3".
								int iArrPsonTmpSize = jsonItem.optJSONArray("employee").length();
								
								// Departments are top-level items, so their parent is null; each
								// employee below passes this item as its parent.
								NLevelItem parent = new NLevelItem(new SomeObject(strDeptName,  iArrPsonTmpSize+""), null, new NLevelView() {
									@Override
									public View getView(NLevelItem item) {
										// A fresh view is inflated on every getView call; none are
										// reused.
										View view = inflater.inflate(
												R.layout.item_list_depment,
												null);
										
										TextView txtDeptFirst = (TextView) view
												.findViewById(R.id.tv_dept_name_first);
										TextView tv = (TextView) view.findViewById(R.id.textView);
				 
										TextView txtEmpNums = (TextView) view.findViewById(R.id.tv_person_nums);

										String name = ((SomeObject) item.getWrappedObject()).getName();
										tv.setText(name);
										// The department's first character is drawn as its badge,
										// and an empty deptname leaves the badge blank.
										txtDeptFirst.setText(name.length() > 0 ? name.substring(0,1) : "");
										
										String strEmpNums = ((SomeObject) item.getWrappedObject()).getEmpNums();
										txtEmpNums.setText(strEmpNums);
				 
										return view;
									}
								});
								
								// The department goes in before its employees, giving the flat
								// order department, employee, employee, next department.
								list.add(parent);
								
								// 再加上当前关联的人员
								JSONArray jsonPsonArr = jsonItem.optJSONArray("employee");
								int iArrPsonSize = jsonPsonArr.length();
								if (iArrPsonSize != 0) {
									// 将每个部门下面的成员添加至listVIew中去
									for (int j = 0; j < iArrPsonSize; j++) {
										// Each employee object supplies the fields wrapped in
										// SomeObject2; optString yields an empty string for a
										// missing key.
										JSONObject jsonPsonItem = jsonPsonArr
												.optJSONObject(j);
										String strUsrCode = jsonPsonItem
												.optString("usercode");
										String strUsrImgUrl = jsonPsonItem
												.optString("img");
										String strPsonName = jsonPsonItem
												.optString("chineseName");
										String strDptName = jsonPsonItem
												.optString("deptName");
										String strPsonTel = jsonPsonItem
												.optString("mobile");
										String strBeizhu = jsonPsonItem
												.optString("remark");
										String strUserId = jsonPsonItem
												.optString("employeeId");
										String workingStatus = jsonPsonItem.optString("workingStatus");
										
										// 插入子Item成员
										NLevelItem child = new NLevelItem(new SomeObject2(strUsrCode, strPsonName, strUsrImgUrl, strDptName,  strPsonTel, strBeizhu, strUserId, workingStatus), parent, new NLevelView() {
											@Override
											public View getView(final NLevelItem item) {
												View view = inflater.inflate(
														R.layout.item_list_contact,
														null);
												
												RelativeLayout layout=(RelativeLayout) view.findViewById(R.id.rll_child);
												
												
												CircleImageView imgHead = (CircleImageView) view.findViewById(R.id.icon);
												// 姓名
												TextView tv = (TextView) view.findViewById(R.id.contact_list_item_name);

												// 电话号码
												TextView tv2 = (TextView) view.findViewById(R.id.cpntact_list_item_state);

												TextView tv3 = (TextView) view.findViewById(R.id.status);
										 
											    ImageView ivTel = (ImageView) view.findViewById(R.id.iv_tel);
											    ImageView ivShortMsg = (ImageView) view.findViewById(R.id.iv_short_message);
												
												// A non-empty TYPE hides the call and message icons,
												// and a row tap acts only for "KAOQINSEARCH"; any
												// other TYPE makes the tap do nothing.
												if(TYPE !=null && !"".equals(TYPE)){
													ivTel.setVisibility(View.INVISIBLE);
													ivShortMsg.setVisibility(View.INVISIBLE);
													// 从其他页面传过来

													final NLevelItem it = item;
													
													view.setOnClickListener(new OnClickListener() {

														@Override
														public void onClick(View v) {
															if ("KAOQINSEARCH".equals(TYPE)) {
																String userId = ((SomeObject2) it.getWrappedObject()).getUserId();
																Map<String, String> map = new HashMap<String, String>();
																// The map carries the chosen employee id and this
																// page's date range; KaoqingSearchClick's jump()
																// performs the navigation.
																map.put("userId", userId);
																map.put("date", strDate);
																map.put("isMonth", timeType);
																map.put("beginTime", gBeginTime);
																map.put("endTime", gEndTime);
																new KaoqingSearchClick(AddressBook_PeopleActivity.this, map).jump();
															}
														}
													});
													
												} else {
													
													// With no TYPE, tapping a row opens the employee's
													// profile by user id and user code.
													view.setOnClickListener(new OnClickListener() {

														@Override
														public void onClick(View v) {
											

															final NLevelItem it = item;
															// 点击查看个人信息
															 Intent it1 = new Intent(getBaseContext(), PersonalDataActivity.class);
															 String userId = ((SomeObject2) it.getWrappedObject()).getUserId();
															 String usrcode = ((SomeObject2) it.getWrappedObject()).getUsrCode();
															 it1.putExtra("user_id", userId);
															 it1.putExtra("personal_user_code", usrcode);
															 startActivity(it1);
								
														}
													});
												}
												
												
											
										    	final String userid = ((SomeObject2) item.getWrappedObject()).getUserId();
											    final String usrcode = ((SomeObject2) item.getWrappedObject()).getUsrCode();
												final String name = ((SomeObject2) item.getWrappedObject()).getName(); 
											    String imgUrl = ((SomeObject2) item.getWrappedObject()).getImgUrl();
											    final String dpt = ((SomeObject2) item.getWrappedObject()).getDept();
											    final String tel = ((SomeObject2) item.getWrappedObject()).getTel();
											    final String beizhu = ((SomeObject2) item.getWrappedObject()).getBeizhu();
											    final String workStatus = ((SomeObject2) item.getWrappedObject()).getWorkStatus();

												tv.setText(name);
												// The text "null" marks an absent number and is
												// replaced by a placeholder label; an empty number
												// is shown as empty.
												if (tel.equalsIgnoreCase("null")) {
													tv2.setText("未录入号码");
												} else {
													tv2.setText(tel);

												}
												
												// Only flag 1 shows the status label; otherwise it
												// is hidden, though its text is still set below.
												if(flag ==1){
													tv3.setVisibility(View.VISIBLE);
												} else {
													tv3.setVisibility(View.GONE);
												}
												
												// 设置工作状态
												if(workStatus != null) {
													// Codes other than "01", "03", "08" or empty leave
													// the label text as the layout defined it.
													if (workStatus.equalsIgnoreCase("01")) {
														tv3.setText("（请假中~）");
													} else if (workStatus.equalsIgnoreCase("03")) {
														tv3.setText("（出差中~）");
													} else if (workStatus.equalsIgnoreCase("08")) {
														tv3.setText("（外出中~）");
													} else if (workStatus.equalsIgnoreCase("")) {
														tv3.setText("");
													}
												}
												
										

												// A real image path is relative and gets the server
												// base prefixed; on "null" the layout's default head
												// image stays. Glide caches on disk and shows the
												// default head icon if loading fails.
												if (!imgUrl.equalsIgnoreCase("null")) {
													// 下载当前图片进行图像显示

													imgUrl = ContentLink.URL_PATH
															+ imgUrl;

													Glide.with(getBaseContext())
														.load(imgUrl)
														.error(R.drawable.default_head_icon)
														.diskCacheStrategy(DiskCacheStrategy.ALL)
														.into(imgHead);

												} 
												
												// 如果是管理员帐号，则可以长按修改电话号码信息
												tv2.setOnLongClickListener(
														new OnLongClickListener() {

															public boolean onLongClick(View v) {
																
																// Only level 1 opens the editor; levels 2, 3 and any
																// other value do nothing.
																if (iEmployeeRoleID == 1) {
																	// 管理员，可修改
																	DialogEdit(usrcode,
																			name, dpt,
																			tel, beizhu);

																} else if (iEmployeeRoleID == 2) {

																} else if (iEmployeeRoleID == 3) {
																}

																// Returning false leaves the long press unconsumed.
																return false;
															}
														});
												
												ivTel.setOnClickListener(new OnClickListener() {
													
													@Override
													public void onClick(View v) {
														
														// 弹出电话窗进行号码拨打
														if (!tel.equalsIgnoreCase("null")
																&& !tel.equalsIgnoreCase("")) {
															
															// CALL_PHONE is requested first; when granted, the
															// dialer opens with the number filled in, otherwise
															// a toast explains why nothing happened. Empty or
															// "null" numbers skip all of this.
															RxPermissions rxPermission = new RxPermissions(AddressBook_PeopleActivity.this);
															rxPermission.request(Manifest.permission.CALL_PHONE)
															.subscribe(new Consumer<Boolean>() {

																@Override
																public void accept(Boolean granted) throws Exception {
																	if(granted){
																		Intent intent = new Intent();
																		intent.setAction("android.intent.action.DIAL");
																		intent.setData(Uri.parse("tel:" + tel));
																		startActivity(intent);
																	} else {
																		ToastUtils.showToast(AddressBook_PeopleActivity.this, "请务必允许拨号权限,才可以拨打电话");
																	}
																}
															});
															
														}
													}
												});
												
												ivShortMsg.setOnClickListener(new OnClickListener() {
													
													@Override
													public void onClick(View v) {
														// 打开短信界面
														if (!tel.equalsIgnoreCase("null")
																&& !tel.equalsIgnoreCase("")) {
															// Reached only for a real number; the messaging app
															// opens addressed to it.
															Intent intent = new Intent();
															intent.setAction("android.intent.action.SENDTO");
															intent.setData(Uri.parse("smsto:" + tel));
															startActivity(intent);
														}
													}
												});
												
												return view;
											}
										});
										list.add(child);
									}
								}
								
								// This runs inside the department loop, so a fresh adapter over
								// the same list is set after each department; the last one covers
								// every row.
								NLevelAdapter adapter = new NLevelAdapter(list);
								listView.setAdapter(adapter);
								// A row tap calls the adapter's toggle for that position and then
								// runs its filter again.
								listView.setOnItemClickListener(new OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> parent,
											View view, int position, long id) {
										((NLevelAdapter) listView.getAdapter())
												.toggle(position);
										((NLevelAdapter) listView.getAdapter()).getFilter()
												.filter();
									}
								});
							}
						}
						

					} catch (JSONException e) {
						// Parse errors are only logged; items appended before the failure stay in
						// list.
						e.printStackTrace();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	

	/**
	 * Opens an edit dialog prefilled with the employee's name, department, number and remark;
	 * saving sends the edited values with the user code through SaveTel.
	 */
	private void DialogEdit(String strUsrCode, String strName, String strDpt,
			String strTel, String strBeizhu) {

		String title = "编辑电话号码";
		String negativeButton = "取消";
		String positiveButton = "保存";

		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View customView = inflater.inflate(
				R.layout.dialog_tel_edit_layout, null);

		final EditText etTel = (EditText) customView.findViewById(R.id.et_tel);
		final EditText etBeizhu = (EditText) customView
				.findViewById(R.id.et_beizhu);

		TextView txtPsonName = (TextView) customView.findViewById(R.id.tv_name);
		TextView txtDeptName = (TextView) customView.findViewById(R.id.tv_dept);

		txtPsonName.setText(strName);
		txtDeptName.setText(strDpt);
		etTel.setText(strTel);

		// A remark of "null" is shown as an empty field, so saving without editing sends an empty
		// remark instead of the text "null".
		if (strBeizhu.equalsIgnoreCase("null")) {
			strBeizhu = "";
		}
		etBeizhu.setText(strBeizhu);

		final String strUserCode = strUsrCode;

		Dialog myDialog = DialogUtils.createCustomDialog(
				AddressBook_PeopleActivity.this, title, customView,
				negativeButton, positiveButton, false, new DialogListener() {

					public void onPositiveButton() {

						String strPhone = etTel.getText().toString();
						String strBeizhu = etBeizhu.getText().toString();

						// An empty number or the text "null" is rejected with a toast and nothing
						// is sent.
						if (strPhone.equalsIgnoreCase("null")
								|| strPhone.equalsIgnoreCase("")) {
							// 电话号码不能为空
							ToastUtils.showToast(getBaseContext(), "电话号码不能为空!");
						} else {
							// 保存电话号码修改至服务端
							saveTokenRetried = false;
							// The retry flag is cleared just before this call, so each save from
							// the dialog gets its own single 401 retry.
							SaveTel(strUserCode, strPhone, strBeizhu);
						}
					}

					public void onNegativeButton() {
						// 执行取消
					}

				});

		// The dialog is shown only if DialogUtils returned one and it is not already visible.
		if (myDialog != null && !myDialog.isShowing()) {
			myDialog.show();
		}
	}

	/**
	 * Sends the new number and remark for one user code. A 401 exchanges the token and resends the
	 * same values once.
	 */
	private void SaveTel(final String strUsrCode, final String strTel,
			final String strBeizhu) {

		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/changeEmployeeTel.action";
		RequestParams params = new RequestParams();
		params.put("tel", strTel);
		params.put("usercode", strUsrCode);
		params.put("remark", strBeizhu);

		client.post(url, params, new AsyncHttpResponseHandler() {

			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();

				if (statusCode == 401 && !saveTokenRetried) {
					// Set before the resend so a repeated 401 ends here.
					saveTokenRetried = true;
					AsyncHttpUtils.ExchangeToken(AddressBook_PeopleActivity.this);

					// 重新提交修改
					SaveTel(strUsrCode, strTel, strBeizhu);
				}

			}

			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (statusCode == 200) {
					String retData = new String(responseBody);

					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");

						// The server message is shown for every parsed 200 reply, whether or not
						// the update succeeded.
						ToastUtils.showToast(getBaseContext(), return_info);

						// Only the success code clears and reloads the list, so the row then shows
						// the saved number.
						if (return_status.equalsIgnoreCase("10000001")) {
							if (list != null) {
								list.clear();
							}
							// 重新加载数据
							initData();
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
	protected void onDestroy() {
		// Balances the registerReceiver call in initView.
		this.unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	
	/**
	 * Wrapped object of a department item: its name and employee count, both kept as strings for
	 * display.
	 */
	class SomeObject {
		public String name;
		public String empNums;
		
		public SomeObject(String name, String empNums){
			this.name = name;
			this.empNums = empNums;
		}
		
		public String getName(){
			return name;
		}
		public String getEmpNums(){
			return empNums;
		}
	}
	
	/**
	 * Wrapped object of an employee item. Its strings come straight from optString, and the row
	 * and dialog code treat the text "null" in them as absent.
	 */
	class SomeObject2 {
		public String usr_code;
		public String name;
		public String img_url;
		public String dept;
		public String tel;
		public String beizhu;
		public String userId;
		public String workStatus;
		
		public SomeObject2( String usrCode, String name, String img_url, String dept, String tel, String beizhu, String userId, String workStatus){
			this.usr_code = usrCode;
			this.name = name;
			this.img_url = img_url;
			this.dept = dept;
			this.tel = tel;
			this.beizhu = beizhu;
			this.userId = userId;
			this.workStatus = workStatus;
		}
		
		public String getWorkStatus(){
			return workStatus;
		}
		
		public String getUsrCode(){
			return usr_code;
		}
		
		public String getName(){
			return name;
		}
		
		public String getImgUrl(){
			return img_url;
		}
		
		public String getDept(){
			return dept;
		}
		
		public String getTel(){
			return tel;
		}
		
		public String getBeizhu(){
			return beizhu;
		}
		
		public String getUserId(){
			return userId;
		}
		
	}

}
