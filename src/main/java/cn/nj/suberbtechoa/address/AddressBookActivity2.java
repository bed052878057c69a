/*
 * Shows the enterprise's departments as an expandable tree of employees with checkboxes, and
 * returns the chosen people to the calling screen. onCreate loads the stored enterprise info.
 * initView then reads the signed-in user and the intent extras, wires the search box and calls
 * initData. initData posts the enterprise id, fills the shared department list and childMap, and
 * draws the tree through addPatientItem. A department's own selected flag records whether its row
 * is expanded, while an employee's flag records whether that person is chosen. The confirm button
 * gathers the current user plus every chosen employee into the result intent, and a search result
 * fed back through onActivityResult marks the matching employee and redraws the tree.
 */
package cn.nj.suberbtechoa.address;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.EnterpriceInfo;
import cn.nj.suberbtechoa.model.SelectValue;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.SharedPerferenceUtil;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.utils.UIUtil;
import cn.nj.suberbtechoa.widget.CircleImageView;
import cn.nj.suberbtechoa.widget.SearchEditText;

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

/**
 * 通讯录 选择成员
 */
public class AddressBookActivity2 extends Activity implements OnClickListener {
	/**
	 * Container that addPatientItem clears and refills with the header row and the department
	 * rows.
	 */
	private LinearLayout layout_content;
	/**
	 * Departments that kept at least one employee in initData, in response order; each one's code
	 * is a key of childMap.
	 */
	private List<SelectValue> list;
	/**
	 * Maps a department code to its employee SelectValue objects; values are declared Object and
	 * cast back to SelectValue wherever they are read.
	 */
	private Map<String, List<Object>> childMap;
	NetReceiver mReceiver = new NetReceiver();
	IntentFilter mFilter = new IntentFilter();
	private EnterpriceInfo mEnterpriceInfo;
	/**
	 * Start of the current month in milliseconds, set in initView.
	 */
	long gLTime = 0;
	/**
	 * Result code handed to setResult when the confirm button returns the chosen people.
	 */
	int resultCode = 10003;
	private String gEnterpriseId;
	SearchEditText search_edit;
	LinearLayout search_layout;
	private RelativeLayout rll_ok;
	private Dialog progressDialog;
	String strMyType;
	/**
	 * Names passed in by the caller; initData both preselects and filters employees by them, so
	 * null or empty means no employee gets listed.
	 */
	ArrayList<String> psonsName;
	private TextView txt_tips;

	private String TYPE = "CHAT";
	Dialog dialog;
	String gUserId;
	String gUserName;
	/**
	 * gUserCode and gImage are filled by initData only when an employee's name equals gUserName;
	 * otherwise they stay null.
	 */
	String gUserCode;
	String gImage;
	private String strDate;
	private String mov;
	/**
	 * Guards the single token-exchange retry in initData; it is never reset, so at most one retry
	 * happens per activity instance.
	 */
	private boolean tokenRetried = false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_addressbook4);
		mEnterpriceInfo = (EnterpriceInfo) SharedPerferenceUtil.readObject(this, SharedPerferenceUtil.QIYEINFO,
				SharedPerferenceUtil.QIYEINFO_OBJ);
		initView();
	}

	private void initView() {
		// Connectivity changes go to mReceiver; onDestroy unregisters it.
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver, mFilter);
		SharedPreferences sp = getSharedPreferences("myuser", Context.MODE_PRIVATE);
		gUserId = sp.getString("my_user_id", "");
		gUserName = sp.getString("my_employee_name", "");
		gEnterpriseId = sp.getString("my_enterprise_id", "");
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		txt_tips = (TextView) findViewById(R.id.txt_tips);
		Intent intent1 = getIntent();
		String strTitle = intent1.getStringExtra("title");
		txt_tips.setText(strTitle);
		strMyType = intent1.getStringExtra("type");
		psonsName = new ArrayList<String>();
		// Replaces the empty list just created; the extra may be absent, which initData checks
		// for.
		psonsName = intent1.getStringArrayListExtra("pson_names_array");
		mov = intent1.getStringExtra("mov");

		// Formatting the current date as year-month and parsing it back drops the day and time, so
		// any moment in a month gives midnight on its first day, in the default time zone.
		Date date = new Date();
		DateFormat format = new SimpleDateFormat("yyyy-MM");
		String strCurTime = format.format(date);
		try {
			gLTime = format.parse(strCurTime).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		rll_ok = (RelativeLayout) findViewById(R.id.rll_ok);
		search_edit = (SearchEditText) findViewById(R.id.search_edit);
		search_edit.setHint("请输入名字或号码查询");
		search_edit.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean bFlag = false;
				// Only the keyboard's search action is consumed; other actions return false so the
				// default handling runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					bFlag = true;
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(search_edit.getWindowToken(), 0);
					String strInput = search_edit.getText().toString();
					if (strInput.equalsIgnoreCase("")) {
						ToastUtils.showToast(getBaseContext(), "搜索内容不能为空！");
					} else {
						Intent it = new Intent(getBaseContext(), AddressSrchResultActivity.class);
						it.putExtra("search_key", strInput);// 搜索关键词
						it.putExtra("lastpage", TYPE);// 上个页面
						it.putExtra("date", "");
						it.putExtra("isMonth", "");
						it.putExtra("beginTime", "");// 开始时间
						it.putExtra("endTime", "");// 结束时间
						it.putExtra("flag", 3);
						it.putExtra("searchtype", true);
						// Request code 100 is the one onActivityResult looks for when reading back
						// the picked user code.
						startActivityForResult(it, 100);
					}
				}
				return bFlag;
			}
		});

		// Index 0 is the left compound drawable; it gets fixed 50-pixel bounds and is set back
		// with the other three unchanged, because setCompoundDrawables uses the bounds as given.
		Drawable leftDrawable2 = search_edit.getCompoundDrawables()[0];
		if (leftDrawable2 != null) {
			leftDrawable2.setBounds(0, 0, 50, 50);
			search_edit.setCompoundDrawables(leftDrawable2, search_edit.getCompoundDrawables()[1],
					search_edit.getCompoundDrawables()[2], search_edit.getCompoundDrawables()[3]);
		}
		search_layout = (LinearLayout) findViewById(R.id.search_layout);
		// The remove-members title hides the search box.
		if (strTitle.equals("移除群成员")) {
			search_layout.setVisibility(View.GONE);
		}
		rll_ok.setOnClickListener(this);

		progressDialog = new Dialog(this, R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog_progress);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		TextView tv_load_tips = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
		tv_load_tips.setText("努力加载中");
		layout_content = (LinearLayout) findViewById(R.id.layout_content);
		list = new ArrayList<SelectValue>();
		childMap = new HashMap<String, List<Object>>();
		// list and childMap must exist before initData, whose callback appends to them.
		initData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rll_ok:
			// Without the stored enterprise info the group-size limit can't be read, so nothing is
			// returned and the screen stays open.
			if (mEnterpriceInfo == null) {
				ToastUtils.showToast(this, "请至少选择一个非本人用户");
				break;
			} else {
				String groupNum = mEnterpriceInfo.getNumOfGroup();
				List<String> psonNames = new ArrayList<String>();
				List<String> psonCodes = new ArrayList<String>();
				List<String> psonHeads = new ArrayList<String>();
				boolean flag = false;
				// The loop iterates the field list; the local list declared inside shadows it only
				// within the body.
				for (SelectValue sv : list) {
					List<Object> list = childMap.get(sv.getCode());
					if (list != null) {
						for (Object o : list) {
							SelectValue s = (SelectValue) o;
							if (gUserName.equals(s.getName())) {
								flag = true;
								break;
							}
						}
					}
				}
				// The current user is prepended only when no listed employee bears the same name;
				// if they are listed, they are included only when ticked, like anyone else.
				if (!flag) {
					psonNames.add(gUserName);
					psonCodes.add(gUserCode);
					psonHeads.add(gImage);
				}
				for (SelectValue sv : list) {
					List<Object> list = childMap.get(sv.getCode());
					if (list != null) {
						for (Object o : list) {
							SelectValue s = (SelectValue) o;
							if (s.isSelected()) {
								psonNames.add(s.getName());
								psonCodes.add(s.getCode());
								psonHeads.add(s.getZd1());
							}
						}
					}
				}
				if (mEnterpriceInfo != null) {
					// The limit applies only when groupNum is present and above 1. For example,
					// groupNum 5 with the current user plus five ticked employees gives 6 names,
					// which is over the limit, so a toast shows and the screen stays open.
					if (!TextUtils.isEmptyString(groupNum)) {
						int length = Integer.parseInt(groupNum);
						if (length > 1) {
							if (psonNames.size() > length) {
								ToastUtils.showToast(this, "人数不能超过" + length + "人");
								break;
							}
						}
					}
				}
				Intent mIntent = new Intent();
				mIntent.putStringArrayListExtra("pson_names_array_list", (ArrayList<String>) psonNames);
				mIntent.putStringArrayListExtra("pson_codes_array_list", (ArrayList<String>) psonCodes);
				mIntent.putStringArrayListExtra("pson_heads_array_list", (ArrayList<String>) psonHeads);
				// psons_id is the list's toString form, for example "[c1, c2]", with codes
				// separated by a comma and a space.
				mIntent.putExtra("psons_id", psonCodes.toString());
				// 设置结果，并进行传送
				this.setResult(resultCode, mIntent);
				this.finish();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in initView.
		unregisterReceiver(mReceiver);
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Rebuilds the whole tree from list and childMap: a header row with the enterprise name and a
	 * hidden checkbox and count, then one row per department. Each call discards the existing
	 * rows, while each department's selected flag keeps its old value.
	 */
	private void addPatientItem() {
		layout_content.removeAllViews();
		View view_head = LayoutInflater.from(this).inflate(R.layout.activity_addressbook_patient_item, null);
		RelativeLayout layout = (RelativeLayout) view_head.findViewById(R.id.layout_item);
		CheckBox cb_sel_head = (CheckBox) view_head.findViewById(R.id.cb_sel);
		cb_sel_head.setVisibility(View.INVISIBLE);
		TextView tv_dept_name_first_head = (TextView) view_head.findViewById(R.id.tv_dept_name_first);
		TextView textView_head = (TextView) view_head.findViewById(R.id.textView);
		TextView tv_person_nums_head = (TextView) view_head.findViewById(R.id.tv_person_nums);
		tv_person_nums_head.setVisibility(View.INVISIBLE);
		ImageView view = (ImageView) view_head.findViewById(R.id.iv_jiantou);
		textView_head.setText(mEnterpriceInfo != null ? mEnterpriceInfo.getEnterpriseName() : "");
		ViewGroup.LayoutParams lp = tv_dept_name_first_head.getLayoutParams();
		// The header's initial box is resized to 30 dp square so it holds the enterprise icon
		// instead of a letter.
		lp.width = UIUtil.dip2px(this, 30);
		lp.height = UIUtil.dip2px(this, 30);
		tv_dept_name_first_head.setLayoutParams(lp);
		tv_dept_name_first_head.setBackgroundResource(R.drawable.icon_tree_enterprice);
		layout_content.addView(view_head);
		for (int i = 0; i < list.size(); i++) {
			final int position = i;
			final View view2 = LayoutInflater.from(this).inflate(R.layout.activity_addressbook_patient_item, null);
			RelativeLayout layout_item = (RelativeLayout) view2.findViewById(R.id.layout_item);
			final CheckBox cb_sel = (CheckBox) view2.findViewById(R.id.cb_sel);
			TextView tv_dept_name_first = (TextView) view2.findViewById(R.id.tv_dept_name_first);
			TextView textView = (TextView) view2.findViewById(R.id.textView);
			TextView tv_person_nums = (TextView) view2.findViewById(R.id.tv_person_nums);
			tv_person_nums.setVisibility(View.INVISIBLE);
			ImageView iv = (ImageView) view2.findViewById(R.id.iv_jiantou);
			iv.setBackgroundResource(R.drawable.icon_arrow_down);
			final SelectValue sv = list.get(position);
			layout_item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A department whose zd2 equals "0" doesn't toggle on row clicks.
					if (!"0".equals(sv.getZd2())) {
						List<Object> list = childMap.get(sv.getCode());
						showSelectedItem(sv, view2, list, cb_sel);
					}
				}
			});
			// The department checkbox starts ticked only when every one of its employees is
			// selected.
			if (ischeckedAll(childMap.get(sv.getCode()))) {
				cb_sel.setChecked(true);
			} else {
				cb_sel.setChecked(false);
			}
			cb_sel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Ticking the department copies its state to all its employees. Resetting the
					// department's own flag to false makes showSelectedItem always expand the row
					// and redraw the children with their new states.
					List<Object> list = childMap.get(sv.getCode());
					for (Object o : list) {
						SelectValue sv2 = (SelectValue) o;
						sv2.setSelected(cb_sel.isChecked());
						sv.setSelected(false);
					}
					showSelectedItem(sv, view2, list, cb_sel);
				}
			});
			String deptName = list.get(position).getName();
			// The first character of the department name serves as its avatar text; an empty name
			// gives empty text.
			tv_dept_name_first.setText(deptName.isEmpty() ? "" : deptName.subSequence(0, 1));
			textView.setText(list.get(position).getName());
			tv_person_nums.setText(String.valueOf(list.get(position).getNum()));
			layout_content.addView(view2);
		}
	}

	/**
	 * Toggles a department row between expanded and collapsed using the department's selected
	 * flag. When the flag is false, it shows the child container, rebuilds the employee rows and
	 * points the arrow up; when true, it hides the container and points the arrow down. The flag
	 * is flipped at the end, so it reads true while the row is expanded.
	 */
	private void showSelectedItem(SelectValue sv, View view, List<Object> childList, CheckBox cb_sel) {
		LinearLayout layout_item_content = (LinearLayout) view.findViewById(R.id.layout_content);
		ImageView iv = (ImageView) view.findViewById(R.id.iv_jiantou);
		if (!sv.isSelected()) {
			layout_item_content.setVisibility(View.VISIBLE);
			addChildItem(layout_item_content, childList, cb_sel);
			iv.setBackgroundResource(R.drawable.icon_arrow_up);
		} else {
			layout_item_content.setVisibility(View.GONE);
			iv.setBackgroundResource(R.drawable.icon_arrow_down);
		}
		sv.setSelected(!sv.isSelected() ? true : false);
	}

	/**
	 * Clears the child container and adds one row per employee in list order, so expanding the
	 * same department again never duplicates rows.
	 */
	private void addChildItem(LinearLayout layout_content, List<Object> list, CheckBox cb_sel_p) {
		layout_content.removeAllViews();
		for (Object s : list) {
			layout_content.addView(addItem(s, list, cb_sel_p));
		}
	}

	/**
	 * Builds one employee row. The checkbox is set from the employee's flag before its listener is
	 * attached, so that first setChecked changes nothing else. The avatar loads from the server
	 * path plus zd1 and falls back to a default icon. A checkbox change or a click on the row sets
	 * the employee's flag, then ticks the parent department box only if every employee in list is
	 * selected. The parent is changed with setChecked, which doesn't fire its click listener, so
	 * the change never cascades back down to the employees.
	 */
	private View addItem(final Object s, final List<Object> list, final CheckBox cb_sel_p) {

		View view = LayoutInflater.from(this).inflate(R.layout.activity_addressbook_child_item, null);
		final CheckBox cb_sel = (CheckBox) view.findViewById(R.id.cb_sel);
		final CircleImageView imageView = (CircleImageView) view.findViewById(R.id.icon);
		final TextView contact_list_item_name = (TextView) view.findViewById(R.id.contact_list_item_name);
		final SelectValue sv = (SelectValue) s;
		cb_sel.setChecked(sv.isSelected());
		contact_list_item_name.setText(sv.getName());
		Glide.with(this).load(ContentLink.URL_PATH + sv.getZd1()).error(R.drawable.icon_employee)
				.diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
		cb_sel.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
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
	 * Returns true when each employee in list is selected, stopping at the first one that isn't;
	 * an empty list yields true.
	 */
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

	/**
	 * Handles the search screen's answer, which arrives under request code 100.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100) {
			if (data != null) {
				// usr_code is compared without case against every employee code; a missing extra
				// matches nothing, since equalsIgnoreCase(null) is false.
				String usrCode = data.getStringExtra("usr_code");
				for (SelectValue sv : list) {
					List<Object> list = childMap.get(sv.getCode());
					if (list != null) {
						for (Object o : list) {
							SelectValue s = (SelectValue) o;
							if (s.getCode().equalsIgnoreCase(usrCode)) {
								// Each match is selected and the whole tree is redrawn so the
								// department checkbox reflects it; an employee listed under two
								// departments is marked in both.
								s.setSelected(true);
								addPatientItem();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * @function 灌数据
	 */
	private void initData() {
		// Posts the enterprise id to the address-list endpoint; the callback then appends to list
		// and childMap.
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/getadlist.action";
		RequestParams params = new RequestParams();
		params.put("enterpriseId", gEnterpriseId);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On the first 401 the token is exchanged and the whole request is sent again once.
				if (statusCode == 401 && !tokenRetried) {
					// The flag is set before the repeated call, so a 401 on the retried request
					// doesn't trigger another retry.
					tokenRetried = true;
					AsyncHttpUtils.ExchangeToken(AddressBookActivity2.this);
					initData();// 刷新令牌后重新访问接口
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Only HTTP 200 with the expected result code builds the tree; any other status or
				// code leaves the screen without rows.
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						if (return_status.equalsIgnoreCase("10000001")) {
							// optJSONArray returns null for a missing telList or employee key; the
							// following length() call then throws, the generic catch swallows it,
							// and addPatientItem is skipped.
							JSONArray jsonArray = jsonObject.optJSONArray("telList");
							int iArrSize = jsonArray.length();
							if (iArrSize != 0) {
								LayoutInflater.from(getBaseContext());

								for (int i = 0; i < iArrSize; i++) {
									JSONObject o = jsonArray.optJSONObject(i);
									final String strDeptName = o.optString("deptname");
									final String deptId = o.optString("deptId");
									o.optJSONArray("employee").length();
									JSONArray arr = o.optJSONArray("employee");
									int iArrPsonSize = arr.length();

									SelectValue sv = new SelectValue();
									sv.setCode(deptId);
									sv.setName(strDeptName);
									sv.setSelected(false);
									// Num records the full employee count from the response, not
									// the number kept after filtering.
									sv.setNum(iArrPsonSize);
									if (iArrPsonSize != 0) {
										List<Object> childList = new ArrayList<Object>();
										for (int k = 0; k < iArrPsonSize; k++) {
											JSONObject jsonPsonItem = arr.optJSONObject(k);
											String strUsrCode = jsonPsonItem.optString("usercode");
											String strUsrImgUrl = jsonPsonItem.optString("img");
											String strPsonName = jsonPsonItem.optString("chineseName");
											jsonPsonItem.optString("deptName");
											jsonPsonItem.optString("mobile");
											jsonPsonItem.optString("remark");
											jsonPsonItem.optString("employeeId");
											// The current user is recognised by display name; if
											// several employees share that name, the last one read
											// wins.
											if (strPsonName.equals(gUserName)) {
												gUserCode = strUsrCode;
												gImage = strUsrImgUrl;
											}
											SelectValue sv2 = new SelectValue();
											sv2.setCode(strUsrCode);
											sv2.setName(strPsonName);
											sv2.setZd1(strUsrImgUrl);
											boolean flag = false;
											// Employees are kept only when names were passed in.
											// With type add_member every employee is listed and
											// the named ones are preselected. With any other type
											// only the named ones are listed; for example, names
											// [A] keep only A, already ticked.
											if (psonsName != null && psonsName.size() > 0) {
												for (String s : psonsName) {
													if (strPsonName.equals(s)) {
														sv2.setSelected(true);
														flag = true;
													}
												}
												if ("add_member".equals(strMyType)) {
													childList.add(sv2);
												} else {
													if (flag) {
														childList.add(sv2);
													}
												}
											}
										}
										// Departments left with no employees are dropped from both
										// list and childMap, so childMap.get never returns null
										// for a department in list.
										if (childList.size() > 0) {
											list.add(sv);
											childMap.put(deptId, childList);
										}
									}
								}
							}
							// Runs even for an empty telList, which draws only the header row.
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
