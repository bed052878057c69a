/*
 * Lets the user pick one employee from the enterprise address book, which is grouped by
 * department, and returns that choice to the calling activity. initView reads the stored
 * enterprise id, prepares the views and calls initData. initData posts to the server and fills two
 * shared structures: list, with one SelectValue per department, and childMap, from department id
 * to that department's employee SelectValues. addPatientItem then inflates one collapsible row per
 * department, and expanding a row builds employee rows through addChildItem and addItem, whose
 * check boxes write straight into the shared SelectValue objects. The confirm button reads those
 * selected flags back to build the result.
 */
package cn.nj.suberbtechoa.address;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.SelectValue;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.CircleImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressBookActivity extends Activity implements OnClickListener {
	/**
	 * Registered in initView and unregistered in onDestroy, so the two calls must stay paired.
	 */
	NetReceiver mReceiver = new NetReceiver();
	IntentFilter mFilter = new IntentFilter();
	String gUserId;
	String gUserName;
	private String gEnterpriseId;
	private LinearLayout layout_content;
	/**
	 * Departments in server order; each department's selected flag is reused as its
	 * expanded/collapsed state, not as a choice.
	 */
	private List<SelectValue> list;
	private RelativeLayout rll_ok;
	private Dialog progressDialog;
	private String type;
	private TextView txt_tips;
	/**
	 * Only departments with at least one employee get an entry, so lookups can return null.
	 */
	private Map<String, List<Object>> childMap;
	/**
	 * Millisecond time of the first day of the current month at midnight in the default time zone.
	 */
	long gLTime = 0;
	/**
	 * Never reset, so each activity instance retries after a 401 at most once.
	 */
	private boolean tokenRetried = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_addressbook3);
		type = getIntent().getStringExtra("type");

		initView();
	}

	private void initView() {
		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		// 注册广播
		registerReceiver(mReceiver, mFilter);

		SharedPreferences sp = getSharedPreferences("myuser",
				Context.MODE_PRIVATE);
		// A missing preference yields an empty string, which is still sent as enterpriseId.
		gUserId = sp.getString("my_user_id", "");
		gUserName = sp.getString("my_employee_name", "");
		gEnterpriseId = sp.getString("my_enterprise_id", "");

		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AddressBookActivity.this.finish();
			}
		});
		txt_tips = (TextView) findViewById(R.id.txt_tips);
		Date date = new Date();
		// Formatting to year-month and parsing back drops the day and time of day, which gives the
		// start of the month.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
		String strCurTime = format.format(date); 
		try {
			gLTime = format.parse(strCurTime).getTime();
		} catch (ParseException e) { 
			e.printStackTrace();
		}
		rll_ok = (RelativeLayout) findViewById(R.id.rll_ok);
		rll_ok.setOnClickListener(this);

		progressDialog = new Dialog(this, R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog_progress);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		TextView msg = (TextView) progressDialog
				.findViewById(R.id.id_tv_loadingmsg);
		msg.setText("努力加载中");

		layout_content = (LinearLayout) findViewById(R.id.layout_content);
		list = new ArrayList<SelectValue>();
		childMap = new HashMap<String, List<Object>>();

		initData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rll_ok:
			// The inner break leaves only the child loop, so a later department with a checked
			// employee overrides an earlier one. For example, if department A's second employee
			// and department B's first are both checked, B's first is returned.
			SelectValue selValue = null;
			for (SelectValue sv : list) {
				List<Object> list = childMap.get(sv.getCode());
				if (list != null) {
					for (Object obj : list) {
						SelectValue s = (SelectValue) obj;
						if (s.isSelected()) {
							selValue = s;
							break;
						}
					}
				}
			}
			if (selValue == null) {
				ToastUtils.showToast(this, "请选择员工！");
				return;
			}
			Intent intent = new Intent();
			intent.putExtra("value", selValue);
			// The caller receives result code 201 with the chosen employee under the extra
			// "value".
			setResult(201, intent);
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// 注销广播
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	private void addPatientItem() {
		// Clearing first keeps a second rendering from duplicating rows.
		layout_content.removeAllViews();
		for (int i = 0; i < list.size(); i++) {
			final int position = i;
			final View view = LayoutInflater.from(this).inflate(
					R.layout.activity_addressbook_patient_item, null);
			RelativeLayout layout_item = (RelativeLayout) view
					.findViewById(R.id.layout_item);
			final CheckBox cb_sel = (CheckBox) view.findViewById(R.id.cb_sel);
			TextView tv_dept_name_first = (TextView) view
					.findViewById(R.id.tv_dept_name_first);
			TextView textView = (TextView) view.findViewById(R.id.textView);
			TextView tv_person_nums = (TextView) view
					.findViewById(R.id.tv_person_nums);
			ImageView iv = (ImageView) view.findViewById(R.id.iv_jiantou);
			iv.setBackgroundResource(R.drawable.icon_arrow_down);

			final SelectValue sv = list.get(position);
			layout_item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only rows whose zd2 differs from "0" react to a tap.
					if (!"0".equals(sv.getZd2())) {
						List<Object> list = childMap.get(sv.getCode());
						// departments without employees have no child list
						if (list == null) {
							return;
						}
						showSelectedItem(sv, view, list, cb_sel);
					}
				}
			});

			cb_sel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					List<Object> list = childMap.get(sv.getCode());
					if (list == null) {
						return;
					}
					// Copies the department check state onto every employee. Clearing the
					// department flag makes showSelectedItem below always expand the row and
					// rebuild the children with their new state.
					for (Object obj : list) {
						SelectValue sv2 = (SelectValue) obj;
						sv2.setSelected(cb_sel.isChecked());
						sv.setSelected(false);
					}
					showSelectedItem(sv, view, list, cb_sel);
				}
			});

			// The first character of the name is the initial shown in the list; an empty name
			// shows no initial.
			String deptName = list.get(position).getName();
			tv_dept_name_first.setText(deptName.isEmpty() ? ""
					: deptName.subSequence(0, 1));
			textView.setText(list.get(position).getName());
			tv_person_nums.setText(String.valueOf(list.get(position).getNum()));
			layout_content.addView(view);
		}
	}

	private void showSelectedItem(SelectValue sv, View view,
			List<Object> childList, CheckBox cb_sel) {
		LinearLayout layout_item_content = (LinearLayout) view
				.findViewById(R.id.layout_content);
		ImageView iv = (ImageView) view.findViewById(R.id.iv_jiantou);
		// A collapsed row (flag false) is rebuilt from childList on every expand, so the child
		// boxes always show the current selected flags.
		if (!sv.isSelected()) {
			layout_item_content.setVisibility(View.VISIBLE);
			addChildItem(layout_item_content, childList, cb_sel);
			iv.setBackgroundResource(R.drawable.icon_arrow_up);
		} else {
			layout_item_content.setVisibility(View.GONE);
			iv.setBackgroundResource(R.drawable.icon_arrow_down);
		}
		// Flips the department flag to record the new expanded state for the next tap.
		sv.setSelected(!sv.isSelected());
	}

	private void addChildItem(LinearLayout layout_content, List<Object> list,
			CheckBox cb_sel_p) {
		layout_content.removeAllViews();
		for (Object obj : list) {
			layout_content.addView(addItem(obj, list, cb_sel_p));
		}
	}

	private View addItem(Object s, final List<Object> list,
			final CheckBox cb_sel_p) {
		View view = LayoutInflater.from(this).inflate(
				R.layout.activity_addressbook_child_item, null);
		final CheckBox cb_sel = (CheckBox) view.findViewById(R.id.cb_sel);
		CircleImageView imageView = (CircleImageView) view
				.findViewById(R.id.icon);
		TextView contact_list_item_name = (TextView) view
				.findViewById(R.id.contact_list_item_name);

		final SelectValue sv = (SelectValue) s;
		// Set before the listener is attached, so the initial value does not trigger selection
		// writes or parent updates.
		cb_sel.setChecked(sv.isSelected());
		contact_list_item_name.setText(sv.getName());
		Glide.with(this)
		.load(ContentLink.URL_PATH+sv.getZd1())
		.error(R.drawable.icon_employee)
		.diskCacheStrategy(DiskCacheStrategy.ALL)
		.into(imageView);
		
		
		cb_sel.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The department box mirrors whether every employee is selected. setChecked does
				// not fire the parent's OnClickListener, so the employees themselves are left
				// unchanged.
				sv.setSelected(isChecked);
				boolean flag = ischeckedAll(list);
				if (flag) {
					cb_sel_p.setChecked(true);
				} else {
					cb_sel_p.setChecked(false);
				}
			}
		});

		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// setChecked fires the change listener above, which already records the flag and
				// updates the parent; the lines below repeat that work.
				cb_sel.setChecked(!cb_sel.isChecked());
				sv.setSelected(cb_sel.isChecked());
				boolean flag = ischeckedAll(list);
				if (flag) {
					cb_sel_p.setChecked(true);
				} else {
					cb_sel_p.setChecked(false);
				}
			}

		});
		return view;
	}

	/**
	 * Returns true for an empty list. Callers pass lists taken from childMap, which holds only
	 * non-empty lists.
	 */
	private boolean ischeckedAll(List<Object> list) {
		boolean flag = true;
		for (Object obj : list) {
			SelectValue s = (SelectValue) obj;
			if (!s.isSelected()) {
				flag = false;
				break;
			}
		}
		return flag;
	}


	private void initData() {
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		// The enterprise id read in initView is the only parameter sent.
		String url = ContentLink.URL_PATH + "/phone/getadlist.action";
		RequestParams params = new RequestParams();
		params.put("enterpriseId", gEnterpriseId);
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				error.printStackTrace();
				// On the first 401 the token is exchanged and the same request is issued again once.
				if (statusCode == 401 && !tokenRetried) {
					// Setting the flag before retrying means a second 401 ends the attempts
					// instead of looping.
					tokenRetried = true;
					AsyncHttpUtils.ExchangeToken(AddressBookActivity.this);
					initData();
				}

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Other success codes are ignored, and nothing is drawn for them.
				if (statusCode == 200) {

					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						// Any other result value leaves the screen empty without a message.
						if (return_status.equalsIgnoreCase("10000001")) {
							// optJSONArray returns null when the key is missing; the length call
							// then throws, the generic catch below handles it, and nothing is
							// drawn.
							JSONArray jsonArray = jsonObject
									.optJSONArray("telList");
							int iArrSize = jsonArray.length();
							if (iArrSize != 0) {
								LayoutInflater.from(getBaseContext());
								for (int i = 0; i < iArrSize; i++) {
									JSONObject jsonItem = jsonArray
											.optJSONObject(i);
									String strDeptName = jsonItem
											.optString("deptname");
									String deptId = jsonItem
											.optString("deptId");
									// A department without an employee array throws here as well.
									// Departments already added stay in list, but addPatientItem
									// is not reached.
									jsonItem.optJSONArray("employee")
											.length();
									JSONArray jsonPsonArr = jsonItem
											.optJSONArray("employee");
									int iArrPsonSize = jsonPsonArr.length();
									SelectValue sv = new SelectValue();
									sv.setCode(deptId); // 科室id
									sv.setName(strDeptName); // 科室名
									sv.setSelected(false);
									sv.setNum(iArrPsonSize);
									list.add(sv);

									// Departments with no employees get no childMap entry, which
									// is why the click handlers check for null.
									if (iArrPsonSize != 0) {
										List<Object> childList = new ArrayList<Object>();
										for (int k = 0; k < iArrPsonSize; k++) {
											JSONObject jsonPsonItem = jsonPsonArr
													.optJSONObject(k);
											jsonPsonItem.optString("usercode");
											String strUsrImgUrl = jsonPsonItem
													.optString("img");
											String strPsonName = jsonPsonItem
													.optString("chineseName");
											String strDptName = jsonPsonItem
													.optString("deptName");
											jsonPsonItem.optString("mobile");
											jsonPsonItem.optString("remark");
											String strUserId = jsonPsonItem
													.optString("employeeId");
											// For employees, code holds employeeId, zd1 the image
											// path appended to ContentLink.URL_PATH when loading,
											// and zd2 the department name.
											SelectValue sv2 = new SelectValue();
											sv2.setCode(strUserId);
											sv2.setName(strPsonName);
											sv2.setZd1(strUsrImgUrl);
											sv2.setZd2(strDptName);
											childList.add(sv2);
										}
										childMap.put(deptId, childList);
									}
								}
							}
							// Runs even for an empty telList, which simply clears the content
							// layout.
							addPatientItem();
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
