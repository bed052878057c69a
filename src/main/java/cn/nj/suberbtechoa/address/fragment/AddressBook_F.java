/*
 * A Fragment that shows the enterprise address book: one POST loads every department's employees,
 * sorts them by pinyin and shows them beneath three fixed header rows. onCreateView inflates the
 * layout once and wires the search box, list clicks and side bar. setUserVisibleHint starts
 * initData while isGetData is true, and initData's callbacks pass the parsed users, or null on any
 * failure, to addData. addData rebuilds the shared list. Both initData and SaveTel resend their
 * request once after a 401 and a token exchange. SaveTel, used by the edit dialog, reloads the
 * list after a successful save.
 */
package cn.nj.suberbtechoa.address.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.address.AddressBook;
import cn.nj.suberbtechoa.address.AddressBook_PeopleActivity;
import cn.nj.suberbtechoa.address.AddressSrchResultActivity;
import cn.nj.suberbtechoa.address.adapter.SortAdapter;
import cn.nj.suberbtechoa.main.fragment.FragmentActivityUtil;
import cn.nj.suberbtechoa.model.EnterpriceInfo;
import cn.nj.suberbtechoa.model.UserInfo;
import cn.nj.suberbtechoa.my.PersonalDataActivity;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.PinyinComparator;
import cn.nj.suberbtechoa.utils.PinyinUtils;
import cn.nj.suberbtechoa.utils.SharedPerferenceUtil;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.DialogUtils;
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

/**
 * @功能：电话簿
 */
public class AddressBook_F extends Fragment implements View.OnClickListener {

	SearchEditText srchEt;
	ListView listView;
	/**
	 * Holds the three header rows followed by the sorted employees, so a clicked list position
	 * indexes straight into it.
	 */
	List<UserInfo> list = null;
	private SideBar sideBar;
	private TextView txt_tips;
	private EnterpriceInfo info;
	private SortAdapter adapter;
	private String gEnterpriseId;
	private String strDate;
	private View layout;
	/**
	 * Stays 0 when the stored role id is empty.
	 */
	private int iEmployeeRoleID = 0;//员工角色ID
	/**
	 * Picks the title text and is sent to the search screen as "lastpage".
	 */
	private  String TYPE = "";//判断页面
	/**
	 * Cleared when a load starts and set again only on an HTTP 200, so repeated visibility hints
	 * don't start overlapping loads.
	 */
	Boolean isGetData = true;//判断是否获取数据
	/**
	 * Allows one resend of the list request after a 401; reset on success and on a final failure.
	 */
	private boolean loadTokenRetried = false;
	/**
	 * Allows one resend of a save after a 401; DialogEdit resets it before each new save.
	 */
	private boolean saveTokenRetried = false;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		// The inflated view is kept and reused, so initView and its listeners run only on the
		// first call.
		if (layout != null) {
		} else {
			layout = inflater.inflate(R.layout.activity_address_book2, container, false);
			initView();
			
		}

		return layout;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Passing true here runs initData through the override below whenever isGetData is still
		// set.
		setUserVisibleHint(true);
	}

	private void initView() {
		System.out.println("test");
		SharedPreferences sp = FragmentActivityUtil.mainActivity.getSharedPreferences(
				"myuser", Context.MODE_PRIVATE);
		String strEnterpriseId = sp.getString("my_enterprise_id", "");
		gEnterpriseId = strEnterpriseId;
		String strEmployeeRoleID = sp.getString("my_employee_role_id", "");
		// Skipping the empty string keeps parseInt from throwing; a non-numeric value would still
		// throw NumberFormatException.
		if (!strEmployeeRoleID.equalsIgnoreCase("")) {
			iEmployeeRoleID = Integer.parseInt(strEmployeeRoleID);
		}


		sideBar = (SideBar) layout.findViewById(R.id.sidrbar);
		txt_tips = (TextView) layout.findViewById(R.id.txt_tips);
		if ("KAOQINSEARCH".equals(TYPE)) {
			txt_tips.setText("搜索");

		} else {
			txt_tips.setText("通讯录");

		}

		srchEt = (SearchEditText) layout.findViewById(R.id.searchEditText1);
		srchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
										  KeyEvent event) {
				// Only the keyboard's search action is handled; returning false for other actions
				// leaves them to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					InputMethodManager imm = (InputMethodManager) FragmentActivityUtil.mainActivity.getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(srchEt.getWindowToken(), 0);
					String strInput = srchEt.getText().toString();
					// The text is not trimmed, so input made only of spaces still opens the search
					// screen.
					if (strInput.equalsIgnoreCase("")) {
						ToastUtils.showToast(FragmentActivityUtil.mainActivity, "搜索内容不能为空！");
					} else {
						Intent it = new Intent(FragmentActivityUtil.mainActivity, AddressSrchResultActivity.class);
						it.putExtra("search_key", strInput);
						it.putExtra("lastpage", TYPE);
						it.putExtra("date", strDate);
						it.putExtra("flag", 1);
						it.putExtra("searchtype",true);
						startActivity(it);
					}

					// Returning true consumes the search action even when the empty-input toast is
					// shown.
					return true;

				}
				return false;
			}
		});

		listView = (ListView) layout.findViewById(R.id.listView1);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions 0 to 2 are the header rows added by addData; employees start at
				// position 3.
				if (position == 0) {
					// 企业名称行不响应点击
				} else if (position == 1) {
					// Reads info, which initData fills before any rows exist.
					Intent it = new Intent(FragmentActivityUtil.mainActivity, AddressBook_PeopleActivity.class);
					it.putExtra("flag", 1);
					it.putExtra("company", info.getEnterpriseName());
					startActivity(it);
				} else if (position == 2) {
					Intent it = new Intent(FragmentActivityUtil.mainActivity, AddressBook.class);
					startActivity(it);
				} else {
					Intent it = new Intent(FragmentActivityUtil.mainActivity, PersonalDataActivity.class);
					// With the headers in the same list, position 4 maps to list.get(4), the
					// second employee in sort order.
					it.putExtra("personal_user_code",list.get(position).getCode());
					it.putExtra("user_id",list.get(position).getId());
					startActivity(it);
				}
			}
		});
		// Created empty here so addData can clear and fill it on the first response.
		list = new ArrayList<UserInfo>();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Each call, visible or not, starts a load while the flag is set.
		if (isGetData) {
			initData();
		}

	}

	private void initEvents() {
		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String letter) {
				// 该字母首次出现的位置
				if (adapter != null) {

					// The adapter maps the touched letter to the first row in that section, e.g.
					// "B" gives the index of the first employee filed under B; -1 means no row has
					// that letter, so the selection stays.
					int position = adapter.getPositionForSection(letter.charAt(0));

					if (position != -1) {
						listView.setSelection(position);
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
	}





	private void initData() {

		// Cleared before the request so a visibility hint that arrives while it is pending does
		// not send it twice.
		isGetData = false;

		// Stored enterprise info; addData takes the first header row's text from it.
		info = (EnterpriceInfo) SharedPerferenceUtil.readObject(getActivity(), SharedPerferenceUtil.QIYEINFO, SharedPerferenceUtil.QIYEINFO_OBJ);


		AsyncHttpUtils client = new AsyncHttpUtils(FragmentActivityUtil.mainActivity);
		String url = ContentLink.URL_PATH + "/phone/getadlist.action";
		RequestParams params = new RequestParams();
		params.put("enterpriseId", gEnterpriseId);
		// The enterprise id read in initView is the only request parameter.
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// A failure leaves the flag cleared, so later visibility hints do not reload on
				// their own.
				isGetData = false;
				// On 401 the token is exchanged and the same request is sent again once; a second
				// 401 in a row or any other failure shows only the header rows.
				if (statusCode == 401 && !loadTokenRetried) {
					// Trace: first 401 sets the flag and resends; a second 401 reaches the else
					// branch, which resets the flag and shows the headers.
					loadTokenRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					initData();
				}else {
					loadTokenRetried = false;
					addData(null);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

				if (statusCode == 200) {
					// Re-enables loading on the next visibility hint.
					isGetData = true;
					loadTokenRetried = false;
					String retData = new String(responseBody);
					try {

						JSONObject jsonObject = new JSONObject(retData);
						// getString throws when "result" is absent; the JSONException catch below
						// then shows only the header rows.
						String return_status = jsonObject.getString("result");

						EnterpriceInfo mEnterpriceInfo = (EnterpriceInfo) SharedPerferenceUtil.readObject(getActivity(), SharedPerferenceUtil.QIYEINFO, SharedPerferenceUtil.QIYEINFO_OBJ);
						// Only the success code, together with an enterprise name other than the
						// one compared here, produces employee rows; every other case shows the
						// headers alone.
						if (return_status.equalsIgnoreCase("10000001") && !mEnterpriceInfo.getEnterpriseName().equals("常州铁通")) {
							JSONArray jsonArray = jsonObject.optJSONArray("telList");
							int iArrSize = jsonArray.length();
							// An empty telList shows only the header rows.
							if (iArrSize == 0) {

								addData(null);
								return;
							}

							LayoutInflater layoutInflater = LayoutInflater.from(FragmentActivityUtil.mainActivity);

							List<UserInfo> userList = new ArrayList<UserInfo>();
							//循环读取部门
							for (int i = 0; i < iArrSize; i++) {
								JSONObject jsonItem = jsonArray.optJSONObject(i);
								String strDptName = jsonItem.optString("deptname");
								int iEmployeeSize = jsonItem.optJSONArray("employee").length();//所有人员总数
								JSONArray jsonPsonArr = jsonItem.optJSONArray("employee");
								int iArrPsonSize = jsonPsonArr.length();

								// Departments with no employees add nothing.
								if (iArrPsonSize == 0) {
									continue;
								}

								for (int k = 0; k < iArrPsonSize; k++) {
									JSONObject jsonPsonItem = jsonPsonArr.optJSONObject(k);
									String strUsrCode = jsonPsonItem.optString("usercode");//用户Code
									String strUsrImgUrl = jsonPsonItem.optString("img");//用户头像链接
									// Spaces are removed from the name before it is stored and
									// turned into pinyin.
									String strPsonName = jsonPsonItem.optString("chineseName").replaceAll(" ", "");//员工名字
									String strDeptName = jsonPsonItem.optString("deptName");
									String strPsonTel = jsonPsonItem.optString("mobile");
									String strBeiZhu = jsonPsonItem.optString("remark");
									String strUserId = jsonPsonItem.optString("employeeId");//用户Id
									String workingStatus = jsonPsonItem.optString("workingStatus");//用户工作状态

									UserInfo userInfo = new UserInfo();
									// 汉字转换成拼音
									userInfo.setId(strUserId);
									userInfo.setCode(strUsrCode);
									userInfo.setName(strPsonName.replaceAll(" ", ""));
									userInfo.setPicture(strUsrImgUrl);
									// An empty name is filed under "#", as the sorting and the
									// side bar need a first letter.
									userInfo.setFirstPinyin(strPsonName.isEmpty() ? "#" : PinyinUtils.getPingYin(strPsonName.substring(0, 1)));
									// The full-name pinyin is taken from the lower-cased name.
									userInfo.setPinyin(PinyinUtils.getPingYin(strPsonName.replaceAll(" ", "").toLowerCase()));
									userInfo.setTelephone(strPsonTel);
									userInfo.setWorkingStatus(workingStatus);
									userList.add(userInfo);
								}
							}


							// 根据a-z进行排序源数据
							System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
							// The sort runs before addData, so the headers stay on top and only
							// the employees are ordered.
							Collections.sort(userList, new PinyinComparator());
							addData(userList);
						} else {
							// Any other result code, or the excluded enterprise name, shows the
							// header rows only.
							addData(null);
						}


					} catch (JSONException e) {
						e.printStackTrace();
						addData(null);
					} catch (Exception e) {
						e.printStackTrace();
						addData(null);
					}
				}
			}
		});
	}






	//编辑电话框
	private void DialogEdit(final String strUsrCode, String strName, String strDpt, final String strTel, String strBeizhu) {
		String title = "编辑电话号码";
		String negativeButton = "取消";
		String positiveButton = "保存";
		LayoutInflater layoutInflater = (LayoutInflater) FragmentActivityUtil.mainActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View commonlyView = layoutInflater
				.inflate(R.layout.dialog_tel_edit_layout, null);
		TextView txtPsonName = (TextView) commonlyView.findViewById(R.id.tv_name);
		TextView txtDeptName = (TextView) commonlyView.findViewById(R.id.tv_dept);
		final EditText etTel = (EditText) commonlyView.findViewById(R.id.et_tel);
		final EditText etBeizhu = (EditText) commonlyView.findViewById(R.id.et_beizhu);

		txtPsonName.setText(strName);
		txtDeptName.setText(strDpt);
		etTel.setText(strTel);
		// A remark stored as the text "null" is shown as an empty field.
		etBeizhu.setText(strBeizhu.equalsIgnoreCase("null") ? "" : strBeizhu);

		final Dialog myDialog = DialogUtils.createCustomDialog(
				FragmentActivityUtil.mainActivity,
				title,
				commonlyView,
				negativeButton,
				positiveButton,
				false,
				new DialogUtils.DialogListener() {
					@Override
					public void onPositiveButton() {
						String strPhone = etTel.getText().toString();
						String strBeizhu = etBeizhu.getText().toString();
						// The literal "null" counts as empty, like a blank field, and nothing is
						// sent.
						if (strPhone.equalsIgnoreCase("null") || strPhone.equalsIgnoreCase("")) {
							ToastUtils.showToast(FragmentActivityUtil.mainActivity, "电话号码不能为空!");
						} else {
							// Reset so every new save gets its own single retry after a 401.
							saveTokenRetried = false;
							SaveTel(strUsrCode, strPhone, strBeizhu);
						}

					}

					@Override
					public void onNegativeButton() {
					}
				});
		// The dialog is shown only when the factory returned one and it is not already showing.
		if (null != myDialog) {
			if (!myDialog.isShowing()) {
				myDialog.show();
			}
		}
	}

	/**
	 * 保存通讯录
	 *
	 * @param strUsrCode
	 * @param strTel
	 */
	private void SaveTel(final String strUsrCode, final String strTel, final String strBeizhu) {
		AsyncHttpUtils client = new AsyncHttpUtils(FragmentActivityUtil.mainActivity);
		String url = ContentLink.URL_PATH + "/phone/changeEmployeeTel.action";
		RequestParams params = new RequestParams();
		params.put("tel", strTel);
		params.put("usercode", strUsrCode);
		params.put("remark",strBeizhu);
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// Other failures, and a second 401, end with only the stack trace printed.
				if (statusCode == 401 && !saveTokenRetried) {
					saveTokenRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					// On 401 the token is exchanged and the same save is sent again once.
					SaveTel(strUsrCode, strTel, strBeizhu);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {

						JSONObject jsonObject = new JSONObject(retData);
						// Both "result" and "message" must be present; the server message is shown
						// as a toast whatever the code.
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						ToastUtils.showToast(FragmentActivityUtil.mainActivity, return_info);

						// On success the list is cleared and reloaded, so the edited number comes
						// from the server.
						if (return_status.equalsIgnoreCase("10000001")) {
							if (list != null) {
								list.clear();
							}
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

	/**
	 * 为ListView填充数据
	 */
	private void addData(List<UserInfo> users) {

		// The list is cleared first, so each response replaces the rows and never appends to them.
		if (list != null) {
			list.clear();
		}

		// Header rows: the enterprise name at position 0, then the organization entry at 1 and the
		// starred colleagues entry at 2, matching the click handler.
		UserInfo userInfo = new UserInfo();
		userInfo.setName(info.getEnterpriseName());

		UserInfo info_zuzhi = new UserInfo();
		info_zuzhi.setName("组织架构");

		UserInfo info_xingbiao = new UserInfo();
		info_xingbiao.setName("星标同事");

		list.add(userInfo);
		list.add(info_zuzhi);
		list.add(info_xingbiao);

		// The side bar is made visible and its listener set only when there are employees; with
		// none it keeps its current visibility.
		if (users != null && users.size() > 0) {
			list.addAll(users);
			sideBar.setVisibility(View.VISIBLE);
			initEvents();
		}

		// A new adapter is built on every call instead of reusing the previous one.
		adapter = new SortAdapter(FragmentActivityUtil.mainActivity, list, true);
		listView.setAdapter(adapter);
	}



}
