/*
 * Loads an enterprise's departments and employees from the server, shows them as expandable groups
 * with checkboxes, and sends a leave-day adjustment for the checked employees. initView reads the
 * user from SharedPreferences and builds the action popup, then initData posts the list request.
 * Its response fills `list` with departments and `childMap` with employees keyed by department
 * code, and addPatientItem renders them. Pressing rll_ok joins the checked employee codes into
 * `ids` and opens the popup; the chosen action opens a dialog whose confirm button passes `ids` to
 * submit. On a department SelectValue the selected flag means "expanded"; on an employee it means
 * "checked".
 */
package cn.nj.suberbtechoa.address;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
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

import java.text.DateFormat;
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

public class AddressBookQiyeActivity extends Activity implements OnClickListener {

	/**
	 * Registered for connectivity changes in initView and unregistered in onDestroy, so the two
	 * calls must stay paired.
	 */
	NetReceiver	mReceiver	= new NetReceiver();
	IntentFilter	mFilter		= new IntentFilter();

	/**
	 * Shown in the adjustment dialog, while gUserId is sent as EMP_ID; both default to "" when the
	 * preference is absent.
	 */
	String			gUserName;
	String			gUserId;
	private String	gEnterpriseId;

	// 列表弹框
	private PopupWindow				popMenu;
	private RelativeLayout			rll_ok;
	/**
	 * One SelectValue per department from telList, holding deptId as code, the name and the
	 * employee count; its selected flag tracks whether the group is expanded.
	 */
	private List<SelectValue>		list;
	/**
	 * Employee SelectValues keyed by department code; departments with no employees get no entry,
	 * so lookups here can return null.
	 */
	private Map<String, List<Object>>	childMap;
	private LinearLayout			layout_content;

	/**
	 * Intent extra "type"; it changes the header text only for 年假 or 调休 and is sent as leave_name
	 * on submit.
	 */
	private String					type;
	private TextView				txt_tips;
	/**
	 * Start of the current month in milliseconds: the date is formatted as yyyy-MM and parsed
	 * back, so any day in a month yields the first of that month at local midnight.
	 */
	long							gLTime	= 0;

	private Dialog					progressDialog;

	/**
	 * gListRetried is never reset, so the list request retries at most once per activity;
	 * gSubmitRetried is reset after each submit finishes, so every submit gets one retry.
	 */
	private boolean					gListRetried	= false;
	private boolean					gSubmitRetried	= false;

	/**
	 * The menu labels double as the action keys: showDialog compares them with fixed strings to
	 * choose the request type, so the labels here and there must match exactly.
	 */
	private void initFilterPopMenu() {
		final List<Map<String, String>> menuDataStatus = new ArrayList<Map<String, String>>();

		final String[] menuStr2 = { "增加时间", "减少时间", "重置时间" };

		String[] ss = { "增加时间", "减少时间", "重置时间" };

		int len = menuStr2.length;
		for (int i = 0; i < len; i++) {
			Map<String, String> map2 = new HashMap<String, String>();
			map2.put("name", menuStr2[i]);
			menuDataStatus.add(map2);
		}

		View contentView = View.inflate(this, R.layout.pop_list_select, null);
		popMenu = new PopupWindow(contentView,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		popMenu.setOutsideTouchable(false);
		popMenu.setBackgroundDrawable(new BitmapDrawable());
		popMenu.setFocusable(true);
		popMenu.setAnimationStyle(R.style.popwin_anim_style);

		ListView popListView = (ListView) contentView
				.findViewById(R.id.listView1);

		MenuAdapter menuAdapterStatus = new MenuAdapter(this, menuDataStatus);
		popListView.setAdapter(menuAdapterStatus);

		popListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {

				popMenu.dismiss();

				Map<String, String> selMap = menuDataStatus.get(pos);

				String type = selMap.get("name");
				showDialog(type);
			}
		});

	}

	/**
	 * The adjustment dialog currently open; it is replaced on each showDialog and closed by
	 * cancel, by a successful submit, or in onDestroy.
	 */
	Dialog	dialog;

	/**
	 * The `type` parameter shadows the activity field of the same name: the parameter is the
	 * chosen menu label, while the field is the leave kind sent to the server.
	 */
	private void showDialog(final String type) {
		popMenu.dismiss();
		View view_custom = LayoutInflater.from(this).inflate(R.layout.dialog_jiaqi_tiaozheng, null);
		AlertDialog.Builder builder2 = new AlertDialog.Builder(this, R.style.Theme_Transparent);
		builder2.setView(view_custom);
		dialog = builder2.show();

		TextView txt_time_total_label = (TextView) view_custom.findViewById(R.id.txt_time_total_label);
		final EditText et_time_total = (EditText) view_custom.findViewById(R.id.et_time_total);
		TextView txt_user_label = (TextView) view_custom.findViewById(R.id.txt_user);

		txt_time_total_label.setText(type);
		txt_user_label.setText(gUserName);
		RelativeLayout rllOk = (RelativeLayout) view_custom.findViewById(R.id.rll_ok);
		rllOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String days = et_time_total.getText().toString().trim();
				// An empty day count shows a toast and leaves the dialog open; any other text is
				// sent as it is, with no numeric check.
				if(!"".equals(days)){
					// The label maps to 1 for add, 2 for reduce and 0 for reset; the menu offers
					// only these three labels, so cType is never left empty.
					String cType = "";
					if("增加时间".equals(type)){
						cType = "1";
					}else if("减少时间".equals(type)){
						cType = "2";
					}else if("重置时间".equals(type)){
						cType = "0";
					}
					// Uses `ids` from the last rll_ok press, so the employees checked when the
					// popup opened are the ones adjusted.
					submit(gUserId,ids, cType,days, AddressBookQiyeActivity.this.type);
				}else{
					ToastUtils.showToast(AddressBookQiyeActivity.this, "请输入要调整的天数！");
				}
				
			}
		});
		RelativeLayout rll_cancel = (RelativeLayout) view_custom.findViewById(R.id.rll_cancel);
		rll_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
			}
		});
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_addressbook2);

		// Read before initView, which uses it for the header; a missing extra gives null, and the
		// header keeps its layout text.
		type = getIntent().getStringExtra("type");

		initView();
	}

	private void initView() {
		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(mReceiver, mFilter);

		SharedPreferences sp = getSharedPreferences("myuser",
				Context.MODE_PRIVATE);
		gUserId = sp.getString("my_user_id", "");
		gUserName = sp.getString("my_employee_name", "");
		String strEnterpriseId = sp.getString("my_enterprise_id", "");
		gEnterpriseId = strEnterpriseId;

		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		txt_tips = (TextView) findViewById(R.id.txt_tips);
		if ("年假".equals(type) || "调休".equals(type)) {
			txt_tips.setText("员工" + type + "一览");
		}

		// Example: a current date in mid-March formats to the year and "03", which parses back to
		// 1 March at 00:00.
		Date date = new Date();
		DateFormat format = new SimpleDateFormat("yyyy-MM");
		String strCurTime = format.format(date);
		try {
			gLTime = format.parse(strCurTime).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		rll_ok = (RelativeLayout) findViewById(R.id.rll_ok);
		rll_ok.setOnClickListener(this);

		// Built once here with its loading message and a transparent window background so only the
		// layout's own content shows.
		progressDialog = new Dialog(AddressBookQiyeActivity.this,
				R.style.progress_dialog);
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

		// The popup must exist before the first rll_ok press shows it; initData returns at once
		// and the list is drawn later from its callback.
		initFilterPopMenu();
		initData();
	}
	/**
	 * Comma-joined employee codes from the last rll_ok press, read by the dialog's confirm
	 * handler.
	 */
	private String ids;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rll_ok:
			// Walks departments and then their employees; with employees 7 and 9 checked, ids
			// becomes "7,9," and the trailing comma is then cut to "7,9". The inner `list` shadows
			// the field.
			ids = "";
			for(SelectValue sv : list){
				List<Object> list = childMap.get(sv.getCode());
				if(list != null){
					for(Object o : list){
						SelectValue s = (SelectValue) o;
						
						if(s.isSelected()){
							ids += s.getCode() + ",";
						}
					}
				}
			}
			
			if("".equals(ids)){
				ToastUtils.showToast(AddressBookQiyeActivity.this, "请选择人员!");
			}else{
				ids = ids.substring(0, ids.length() - 1);
				
				// Only shown when at least one employee is checked, anchored 2 pixels below the
				// button.
				popMenu.showAsDropDown(rll_ok, 0, 2);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		// Closing an open dialog here keeps its window from outliving the activity.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}
	
	// 增加父项目
	private void addPatientItem() {
		// Clearing first means a second call redraws the departments instead of adding duplicates.
		layout_content.removeAllViews();
		for (int i = 0; i < list.size(); i++) {
			final int position = i;
			final View view = LayoutInflater.from(AddressBookQiyeActivity.this)
					.inflate(R.layout.activity_addressbook_patient_item, null);
			RelativeLayout layout_item = (RelativeLayout) view
					.findViewById(R.id.layout_item);
			final CheckBox cb_sel = (CheckBox) view.findViewById(R.id.cb_sel);
			TextView tv_dept_name_first = (TextView) view
					.findViewById(R.id.tv_dept_name_first);
			TextView textView = (TextView) view.findViewById(R.id.textView);
			TextView tv_person_nums = (TextView) view
					.findViewById(R.id.tv_person_nums);
			ImageView iv_jiantou = (ImageView) view
					.findViewById(R.id.iv_jiantou);

			iv_jiantou.setBackgroundResource(R.drawable.icon_arrow_down);
			final SelectValue sv = list.get(position);
			//点开展开父项目
			layout_item.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Departments whose zd2 is "0" do not expand when the row is tapped.
					if (!"0".equals(sv.getZd2())) {
						List<Object> list = childMap.get(sv.getCode());

						showSelectedItem(sv, view, list, cb_sel);
					}
				}
			});
			//点击父项目选择框
			cb_sel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Copies the department box's state to every employee, then clears the
					// department's expanded flag so the toggle below always expands the group and
					// redraws the children with their new states. When the department has no
					// employees the flag is left as it was, and the toggle may collapse it.
					List<Object> list = childMap.get(sv.getCode());

					if (list != null) {
						for(Object o :list){
							SelectValue sv2 = (SelectValue) o;
							sv2.setSelected(cb_sel.isChecked());
							sv.setSelected(false);
						}
					}
					
					showSelectedItem(sv, view, list, cb_sel);
				}
			});

			// The first character of the name is the avatar text; an empty department name
			// shows none.
			String deptName = list.get(position).getName();
			tv_dept_name_first.setText(deptName.isEmpty() ? ""
					: deptName.subSequence(0, 1));
			textView.setText(list.get(position).getName());
			// The count is the size of the department's employee array set in initData.
			tv_person_nums.setText(String.valueOf(list.get(position).getNum()));

			layout_content.addView(view);
		}
	}

	// 展开或收起项目
	private void showSelectedItem(final SelectValue sv, View view,
			List<Object> list, final CheckBox cb_sel) {
		// Expanding rebuilds the child rows from the current employee flags, so changes made by
		// the department checkbox appear; collapsing only hides them. The last line flips the
		// expanded flag either way.
		LinearLayout layout_item_content = (LinearLayout) view
				.findViewById(R.id.layout_content);
		ImageView iv = (ImageView) view.findViewById(R.id.iv_jiantou);

		if (!sv.isSelected()) {
			layout_item_content.setVisibility(View.VISIBLE);
			addChildItem(layout_item_content, list, cb_sel);

			iv.setBackgroundResource(R.drawable.icon_arrow_up);
		} else {
			layout_item_content.setVisibility(View.GONE);

			iv.setBackgroundResource(R.drawable.icon_arrow_down);
		}
		sv.setSelected(sv.isSelected() ? false : true);
	}

	// 增加子项目
	@SuppressWarnings("deprecation")
	private void addChildItem(LinearLayout layout_content,
			final List<Object> list, final CheckBox cb_sel_p) {
		//清空已展开的子项目
		layout_content.removeAllViews();
		// 没有员工的部门没有子项目
		if (list == null) {
			return;
		}
		for (Object s : list) {
			layout_content.addView(addItem(s, list, cb_sel_p));
		}
	}

	/**
	 * Builds one employee row; the avatar is loaded from URL_PATH plus zd1, with a default icon
	 * when loading fails.
	 */
	private View addItem(Object s, final List<Object> list, final CheckBox cb_sel_p) {
		final View view = LayoutInflater.from(AddressBookQiyeActivity.this)
				.inflate(R.layout.activity_addressbook_child_item, null);
		final CheckBox cb_sel = (CheckBox) view.findViewById(R.id.cb_sel);
		final CircleImageView imageView = (CircleImageView) view
				.findViewById(R.id.icon);

		TextView contact_list_item_name = (TextView) view
				.findViewById(R.id.contact_list_item_name);

		final SelectValue sv = (SelectValue) s;
		// The box is set before its listener is attached, so this initial state does not run the
		// listener.
		cb_sel.setChecked(sv.isSelected());
		contact_list_item_name.setText(sv.getName());
		Glide.with(AddressBookQiyeActivity.this)
				.load(ContentLink.URL_PATH + sv.getZd1())
				.error(R.drawable.icon_employee)
				.diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);

		// Keeps the department box in step with its children: it is checked only when every
		// employee in the group is selected. Calling setChecked on it does not run its click
		// listener, so the children are not reset.
		cb_sel.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				sv.setSelected(isChecked);
				//如果子项目全部被选中,父项目也被选中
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
				// setChecked fires the listener above, which already updates sv and the department
				// box; the following lines repeat that with the same result.
				cb_sel.setChecked(cb_sel.isChecked() ? false : true);

				sv.setSelected(cb_sel.isChecked());
				//如果子项目全部被选中,父项目也被选中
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
	//如果子项目全部被选中,父项目也被选中
	private boolean ischeckedAll(List<Object> list) {
		boolean flag = true;
		for (Object o : list) {
			SelectValue s = (SelectValue) o;
			if (!s.isSelected()) {
				flag = false;
				break;
			}
		}
		return flag;
	}
	
	/*************************************************************
	 * 初始化数据
	 **************************************************************/
	private void initData() {

		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/getadlist.action";
		RequestParams params = new RequestParams();
		params.put("enterpriseId", gEnterpriseId);
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// A 401 calls ExchangeToken and then requests once more. A further 401 is not
				// retried.
				if (statusCode == 401 && !gListRetried) {
					gListRetried = true;
					AsyncHttpUtils.ExchangeToken(AddressBookQiyeActivity.this);
					initData();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						org.json.JSONObject jsonObject = new org.json.JSONObject(
								retData);
						String return_status = jsonObject.getString("result");
						if (return_status.equalsIgnoreCase("10000001")) {
							JSONArray jsonArray = jsonObject
									.optJSONArray("telList");
							// When telList or an employee array is missing, optJSONArray returns
							// null and length() throws; the broad catch below swallows it, so the
							// screen is left as it was.
							int iArrSize = jsonArray.length();

							if (iArrSize != 0) {
								LayoutInflater inflater = LayoutInflater
										.from(getBaseContext());
								for (int i = 0; i < iArrSize; i++) {
									JSONObject jsonItem = jsonArray
											.optJSONObject(i);
									String strDeptName = jsonItem
											.optString("deptname");
									String deptId = jsonItem
											.optString("deptId");

									jsonItem.optJSONArray("employee").length();

									JSONArray jsonPsonArr = jsonItem
											.optJSONArray("employee");
									// The department count comes from the employee array length,
									// so it matches the number of child rows.
									int iArrPsonSize = jsonPsonArr.length();
									SelectValue sv = new SelectValue();
									sv.setCode(deptId);
									sv.setName(strDeptName);
									sv.setSelected(false);
									sv.setNum(iArrPsonSize);
									list.add(sv);

									if (iArrPsonSize != 0) {
										List<Object> childList = new ArrayList<Object>();

										for (int k = 0; k < iArrPsonSize; k++) {
											JSONObject jsonPsonItem = jsonPsonArr
													.optJSONObject(k);

											String strId = jsonPsonItem
													.optString("usercode");
											String strUsrImgUrl = jsonPsonItem
													.optString("img");

											String strPsonName = jsonPsonItem
													.optString("chineseName");
											String strDeptId = jsonPsonItem
													.optString("deptName");

											String strMobile = jsonPsonItem
													.optString("mobile");

											String strPsonRemark = jsonPsonItem
													.optString("remark");
											String strUserId = jsonPsonItem
													.optString("employeeId");

											// Only employeeId, chineseName and img are kept;
											// employeeId is the code that ends up in ids.
											SelectValue sv2 = new SelectValue();
											sv2.setCode(strUserId);
											sv2.setName(strPsonName);
											sv2.setZd1(strUsrImgUrl);

											childList.add(sv2);
										}

										// Stored only when the department has employees, which is
										// why childMap lookups elsewhere can return null.
										childMap.put(deptId, childList);
									}
								}
							}

							// Also runs when telList is empty, which clears the container.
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

	/*************************************************************
	 * 提交表单数据
	 **************************************************************/
	public void submit(final String parmUserId,final String parmIds,final String parmType,
			final String parmDays,final String parmName) {

		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/changeEmpLeaveDays.action";
		RequestParams params = new RequestParams();
		params.put("EMP_ID", parmUserId);
		params.put("empIds", parmIds);
		params.put("type", parmType);
		params.put("days",parmDays);
		params.put("leave_name", parmName);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// One retry after ExchangeToken; a second 401 or any other failure resets the flag
				// so the next submit may retry again.
				if (statusCode == 401 && !gSubmitRetried) {
					gSubmitRetried = true;
					AsyncHttpUtils.ExchangeToken(AddressBookQiyeActivity.this);
					submit(parmUserId, parmIds, parmType, parmDays, parmName);
				} else {
					gSubmitRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				gSubmitRetried = false;

				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						org.json.JSONObject jsonObject = new org.json.JSONObject(
								retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						if (return_status.equalsIgnoreCase("10000001")) {
							ToastUtils.showToast(AddressBookQiyeActivity.this, "保存成功！");
							if (dialog != null) {
								dialog.dismiss();
							}

						} else {
							ToastUtils.showToast(AddressBookQiyeActivity.this, return_info);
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

	// 列表
	class MenuAdapter extends ArrayAdapter<Map<String, String>> {

		private Context	context;

		public MenuAdapter(Context context, List<Map<String, String>> objects) {
			super(context, 0, objects);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(
					R.layout.pop_list_select_item, null);
			ImageView iv = (ImageView) view.findViewById(R.id.iv);

			TextView listview_popwind_tv = (TextView) view
					.findViewById(R.id.listview_popwind_tv);

			Map<String, String> map = getItem(position);
			String name = map.get("name");
			String s = map.get("img");

			listview_popwind_tv.setText(name);

			int drawable;
			if (position == 0) {
				drawable = R.drawable.ico_jia;
			} else if (position == 1) {
				drawable = R.drawable.ico_jian;
			} else {
				drawable = R.drawable.ico_reset;
			}
			
			iv.setVisibility(View.VISIBLE);

			Glide.with(context)
					.load(drawable).error(R.drawable.icon_fail)
					.diskCacheStrategy(DiskCacheStrategy.ALL).into(iv);
			return view;
		}
	}

}
