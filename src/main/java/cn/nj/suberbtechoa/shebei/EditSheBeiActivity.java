/*
 * An Android screen that adds, edits, deletes and swaps device records (vehicles with GPS units,
 * printers, attendance terminals and cameras) on the server. The launching screen passes an
 * integer "type" and an "isAdd" flag. init uses them to choose which rows are shown, and each
 * request method uses them to choose the server action and parameters it posts. Serial numbers are
 * typed in or returned by the scanner activity, and check parses them into fixed-width segments
 * before a save. A camera add goes instead through checkData, then a Wi-Fi or wired setup screen
 * whose result finishes the add. Every request method shares the progress dialog and has its own
 * one-shot retry flag, and on success it broadcasts to the list screens or returns a result before
 * finishing.
 */
package cn.nj.suberbtechoa.shebei;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.camera.ChooseCameraGroupActivity;
import cn.nj.suberbtechoa.camera.OptionLineFinish;
import cn.nj.suberbtechoa.camera.OptionWIFI;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.MyEditText;
import cn.nj.suberbtechoa.widget.PopupMenu;
import cn.nj.suberbtechoa.widget.SearchEditText;
import cn.nj.suberbtechoa.widget.SelectItemDialog;
import cn.nj.suberbtechoa.widget.shebeiscanner.CaptureActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All click listeners in init point at this activity, so the single onClick switch routes every
 * tap by view id.
 */
public class EditSheBeiActivity extends FragmentActivity implements View.OnClickListener {
	private RelativeLayout layout_name, layout_xlh, layout_xh, layout_people, layout_fdj, layout_phone, layout_carno, layout_yzm,
			rll_time, rll_time2, rll_camera_group, rll_wifi_name;
	private RelativeLayout layout_new_xlh, layout_newphone;
	private ImageView imgBack, iv_scanner, iv_wifi, iv_new_scanner;
	private MyEditText et_name, et_xlh, et_xh, et_carno_name, et_people_name, et_fdj_name, et_phone_name, et_yzm, et_newphone_name;
	private SearchEditText et_new_xlh;
	private Button btn_begin_add, btn_begin_del, btn_begin_checkerror;
	private TextView txt_title, txt_time, txt_time2, txt_wifi, tv_camera_group;
	/**
	 * Stays -1 when the launcher passes no "type" extra; then no device-specific branch in init or
	 * in the request methods matches.
	 */
	private int type = -1;
	/**
	 * Defaults to true, so a launch without the extra opens in add mode.
	 */
	private boolean isAdd;
	/**
	 * Read from the "weihu" preference; when set, the enterprise row is shown and filled with the
	 * stored enterprise name.
	 */
	boolean isweihuyuan;
	/**
	 * First read from the "id" extra. In edit mode init replaces it with the item's "pkId", and
	 * update and delete send it as PK_ID, or as deviceSerial for cameras.
	 */
	private String shebeiId;
	private String gEnterpriseId = "";
	private Dialog progressDialog;
	/**
	 * Request code for the scanner activity; onActivityResult acts on it only with
	 * CaptureActivity.RESULT_SCANNED.
	 */
	private int SEARCHERWEIMA = 300;
	/**
	 * Request code for the camera group chooser, whose result is handled only when the result code
	 * is 10001.
	 */
	private int CHOOSEGROUP = 400;
	NetReceiver mReceiver = new NetReceiver();
	IntentFilter mFilter = new IntentFilter();
	String cameraNum = "";
	String deviceName = "";
	/**
	 * The record being edited. It is read without a null check whenever isAdd is false, and the
	 * popup menu actions read its "pkId" and "terminalNum".
	 */
	private Map<String, String> itemMap;
	private RelativeLayout rl_new;
	/**
	 * carId, lastXlh, lastXh and lastPhone are filled only when this activity is started as the
	 * GPS swap child from the popup menu.
	 */
	private String carId;
	private String lastXlh;
	private String lastXh;
	private String lastPhone;
	/**
	 * Delete confirmation dialog, kept in a field so the cancel button and onDestroy can dismiss
	 * it.
	 */
	Dialog dialog;
	private PopupMenu popupMenu;
	/**
	 * Request code shared by the Wi-Fi and wired setup screens; a result code of 10 from either
	 * completes a camera add.
	 */
	private final int WIFI = 2000;
	private final int requestCode = 3000;
	private String gEmployeeRoleID;
	private String userName;
	private String userCode;
	private String userId;
	/**
	 * Request code for the GPS swap child instance, which answers with result code 401 plus the
	 * new serial and phone.
	 */
	private final int CHANGEGPS = 4000;
	/**
	 * One flag per request kind. Each is set before the single resend after a 401 and cleared on
	 * success or on any failure that is not resent, so a later user action can retry again.
	 */
	private boolean submitRetried = false;
	private boolean updateRetried = false;
	private boolean deleteRetried = false;
	private boolean checkRetried = false;
	private boolean changeGpsRetried = false;

	/**
	 * Group names passed in by the launcher and forwarded unchanged to the group chooser.
	 */
	ArrayList<String> GroupNameList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_edit_shebei);
		// Registered here and unregistered first thing in onDestroy, so the receiver lives exactly
		// as long as the activity.
		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");//添加行为
		registerReceiver(mReceiver, mFilter);//动态注册 广播接收器
		Intent intent = getIntent();
		type = intent.getIntExtra("type", -1);
		isAdd = intent.getBooleanExtra("isAdd", true);
		shebeiId = intent.getStringExtra("id");
		cameraNum = intent.getStringExtra("num");
		deviceName = intent.getStringExtra("name");
		GroupNameList = intent.getStringArrayListExtra("groupNameArray");
		deviceType = intent.getStringExtra("deviceType");
		carId = intent.getStringExtra("carId");
		lastXlh = intent.getStringExtra("xlh");
		lastXh = intent.getStringExtra("xh");
		lastPhone = intent.getStringExtra("phone");
		// Null in add mode when the launcher passes no "item" extra; only edit-mode code reads it.
		itemMap = (Map<String, String>) intent.getSerializableExtra("item");
		SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
		gEmployeeRoleID = sp.getString("my_employee_role_id", "");
		userName = sp.getString("my_employee_name", "");
		userCode = sp.getString("my_user_code", "");
		userId = sp.getString("my_user_id", "");
		isweihuyuan = sp.getBoolean("weihu", false);
		String enterprisename = sp.getString("my_enterprise_name", "");

		if (isweihuyuan) {
			findViewById(R.id.layout_qiye).setVisibility(View.VISIBLE);
			((MyEditText) findViewById(R.id.et_qiye_name)).setText(enterprisename);
		} else {
			findViewById(R.id.layout_qiye).setVisibility(View.GONE);
		}
		gEnterpriseId = sp.getString("my_enterprise_id", "");

		// A vehicle record also offers the GPS swap entry; every other type offers only the
		// change-history list.
		if (Dictionary.SHEBEI_CHEZAI == type) {
			String[] abs = {"GPS更换", "更换列表"};
			popupMenu = new PopupMenu(this, abs);
		} else {
			String[] abs = {"更换列表"};
			popupMenu = new PopupMenu(this, abs);
		}
		// getStringExtra returns null when the extra is absent, which overwrites the "" field
		// defaults; init and onClick check groupName and groupId for null.
		if (Dictionary.SHEBEI_SHEXIANGTOU == type) {
			groupId = intent.getStringExtra("groupId");
			groupName = intent.getStringExtra("groupName");
		}
		// Must run after every intent and preference field is read, because init branches on type,
		// isAdd, itemMap and groupName.
		init();
	}

	private void init() {
		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setOnClickListener(this);
		rl_new = (RelativeLayout) findViewById(R.id.rl_new);
		rl_new.setOnClickListener(this);
		txt_title = (TextView) findViewById(R.id.txt_title);
		layout_name = (RelativeLayout) findViewById(R.id.layout_name);
		layout_xlh = (RelativeLayout) findViewById(R.id.layout_xlh);
		layout_xh = (RelativeLayout) findViewById(R.id.layout_xh);
		layout_yzm = (RelativeLayout) findViewById(R.id.layout_yzm);
		layout_carno = (RelativeLayout) findViewById(R.id.layout_carno);
		layout_people = (RelativeLayout) findViewById(R.id.layout_people);
		layout_fdj = (RelativeLayout) findViewById(R.id.layout_fdj);
		layout_phone = (RelativeLayout) findViewById(R.id.layout_phone);
		rll_time = (RelativeLayout) findViewById(R.id.rll_time);
		rll_time2 = (RelativeLayout) findViewById(R.id.rll_time2);
		rll_wifi_name = (RelativeLayout) findViewById(R.id.rll_wifi_name);
		rll_wifi_name.setOnClickListener(this);
		tv_camera_group = (TextView) findViewById(R.id.tv_camera_group);
		rll_camera_group = (RelativeLayout) findViewById(R.id.rll_camera_group);
		if (Dictionary.SHEBEI_SHEXIANGTOU != type) {
			rll_camera_group.setVisibility(View.GONE);
		}
		rll_camera_group.setOnClickListener(this);
		iv_wifi = (ImageView) findViewById(R.id.iv_wifi);
		et_name = (MyEditText) findViewById(R.id.et_name);
		et_xlh = (MyEditText) findViewById(R.id.et_xlh);
		et_yzm = (MyEditText) findViewById(R.id.et_yzm);
		layout_yzm.setVisibility(View.GONE);//隐藏验证码的布局
		layout_xh.setVisibility(View.GONE);//隐藏型号的布局
		if (isAdd) {//添加设备
			if (Dictionary.SHEBEI_SHEXIANGTOU == type) {
				// Only camera add mode validates on the keyboard search action. It passes flag
				// false, so a valid serial only swaps the add/error buttons and does not open the
				// connection menu.
				et_xlh.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(et_xlh.getWindowToken(), 0);
							String strInput = et_xlh.getText().toString();
							checkData(strInput, false);
							return true;
						}
						return false;
					}
				});
			}
		}
		iv_scanner = (ImageView) findViewById(R.id.iv_scanner);
		iv_scanner.setOnClickListener(this);
		et_xh = (MyEditText) findViewById(R.id.et_xh);
		et_carno_name = (MyEditText) findViewById(R.id.et_carno_name);
		et_people_name = (MyEditText) findViewById(R.id.et_people_name);
		et_fdj_name = (MyEditText) findViewById(R.id.et_fdj_name);
		et_phone_name = (MyEditText) findViewById(R.id.et_phone_name);
		txt_time = (TextView) findViewById(R.id.txt_time);
		txt_time2 = (TextView) findViewById(R.id.txt_time2);
		txt_wifi = (TextView) findViewById(R.id.txt_wifi);
		btn_begin_del = (Button) findViewById(R.id.btn_begin_del);
		btn_begin_del.setOnClickListener(this);
		btn_begin_add = (Button) findViewById(R.id.btn_begin_add);
		btn_begin_add.setOnClickListener(this);
		btn_begin_checkerror = (Button) findViewById(R.id.btn_begin_checkerror);
		// Forced visible here; checkData later hides it in favour of btn_begin_checkerror when the
		// server rejects the serial.
		btn_begin_add.setVisibility(View.VISIBLE);
		layout_new_xlh = (RelativeLayout) findViewById(R.id.layout_new_xlh);
		et_new_xlh = (SearchEditText) findViewById(R.id.et_new_xlh);
		iv_new_scanner = (ImageView) findViewById(R.id.iv_new_scanner);
		iv_new_scanner.setOnClickListener(this);
		layout_newphone = (RelativeLayout) findViewById(R.id.layout_newphone);
		et_newphone_name = (MyEditText) findViewById(R.id.et_newphone_name);

		// Each type branch sets all the optional rows so their visibility never depends on the
		// layout defaults. An unmatched type skips them all, leaving the layout as inflated.
		if (Dictionary.SHEBEI_CHEZAI == type) {//车载设备
			txt_title.setText((isAdd ? "新增" : "编辑") + "车辆");
			layout_carno.setVisibility(View.VISIBLE);
			layout_people.setVisibility(View.VISIBLE);
			layout_fdj.setVisibility(View.VISIBLE);
			layout_phone.setVisibility(View.VISIBLE);
			rll_time.setVisibility(View.GONE);
			rll_time2.setVisibility(View.GONE);
			rll_wifi_name.setVisibility(View.GONE);
			layout_new_xlh.setVisibility(View.GONE);
			layout_newphone.setVisibility(View.GONE);
		} else if (Dictionary.SHEBEI_DAYINJI == type) {//打印机设备
			txt_title.setText((isAdd ? "新增" : "编辑") + "打印机");
			layout_carno.setVisibility(View.GONE);
			layout_people.setVisibility(View.GONE);
			layout_fdj.setVisibility(View.GONE);
			layout_phone.setVisibility(View.GONE);
			rll_time.setVisibility(View.GONE);
			rll_time2.setVisibility(View.GONE);
			rll_wifi_name.setVisibility(View.GONE);
			layout_new_xlh.setVisibility(View.GONE);
			layout_newphone.setVisibility(View.GONE);
		} else if (Dictionary.SHEBEI_KAOQINJI == type) {
			txt_title.setText((isAdd ? "新增" : "编辑") + "考勤机");
			layout_carno.setVisibility(View.GONE);
			layout_people.setVisibility(View.GONE);
			layout_fdj.setVisibility(View.GONE);
			layout_phone.setVisibility(View.GONE);
			rll_time.setVisibility(isAdd ? View.GONE : View.VISIBLE);
			rll_time2.setVisibility(isAdd ? View.GONE : View.VISIBLE);
			rll_wifi_name.setVisibility(View.GONE);
			layout_new_xlh.setVisibility(View.GONE);
			layout_newphone.setVisibility(View.GONE);
		} else if (Dictionary.SHEBEI_SHEXIANGTOU == type) {//摄像头设备
			// In camera add mode the main button leads to network setup rather than a direct save,
			// so it is relabelled.
			if (isAdd)
				btn_begin_add.setText("Wi-Fi网络设置");
			txt_title.setText((isAdd ? "新增" : "编辑") + "摄像头");
			layout_yzm.setVisibility(View.VISIBLE);
			layout_carno.setVisibility(View.GONE);
			layout_people.setVisibility(View.GONE);
			layout_fdj.setVisibility(View.GONE);
			layout_phone.setVisibility(View.GONE);
			rll_time.setVisibility(View.GONE);
			rll_time2.setVisibility(View.GONE);
			rll_wifi_name.setVisibility(isAdd ? View.GONE : View.VISIBLE);
			layout_new_xlh.setVisibility(View.GONE);
			layout_newphone.setVisibility(View.GONE);
			if (groupName == null) {
				tv_camera_group.setText("");
			} else {
				tv_camera_group.setText(groupName);
			}
		} else if (Dictionary.SHEBEI_GENGHUANGPS == type) {
			// The swap child shows the old serial, model and phone prefilled from the parent's
			// extras. The old serial is locked, and the new serial and new phone rows are
			// revealed.
			txt_title.setText("车载GPS更换");
			et_xlh.setText(lastXlh);
			et_xlh.setEnabled(false);
			et_xlh.setHint("");
			iv_scanner.setVisibility(View.INVISIBLE);
			et_xh.setText(lastXh);
			et_xh.setHint("");
			et_phone_name.setText(lastPhone);
			et_phone_name.setHint("");
			layout_name.setVisibility(View.GONE);
			layout_carno.setVisibility(View.GONE);
			layout_people.setVisibility(View.GONE);
			layout_fdj.setVisibility(View.GONE);
			layout_xh.setVisibility(View.VISIBLE);
			layout_phone.setVisibility(View.VISIBLE);
			rll_time.setVisibility(View.GONE);
			rll_time2.setVisibility(View.GONE);
			rll_wifi_name.setVisibility(View.GONE);
			layout_new_xlh.setVisibility(View.VISIBLE);
			layout_newphone.setVisibility(View.VISIBLE);
		}
		// Runs after the type branch, so edit mode overrides it: for example the model row becomes
		// visible (locked) for every type, and the serial and phone fields are locked.
		if (!isAdd) {//是编辑页面
			rl_new.setVisibility(View.VISIBLE);
			et_xlh.setEnabled(false);
			et_xlh.setHint("");
			et_yzm.setVisibility(View.GONE);
			layout_xh.setVisibility(View.VISIBLE);
			et_xh.setEnabled(false);
			et_xh.setHint("");
			layout_yzm.setVisibility(View.GONE);
			iv_scanner.setVisibility(View.INVISIBLE);
			et_phone_name.setEnabled(false);
			et_phone_name.setHint("");
			// Keys come from the map built by the launching list; any missing key yields null for
			// that field.
			String endTime = itemMap.get("endTime");
			String startTime = itemMap.get("startTime");
			String model = itemMap.get("model");
			String terminalNum = itemMap.get("terminalNum");
			String isOnline = itemMap.get("isOnline");
			String name = itemMap.get("name");
			String carno = itemMap.get("carno");
			String people = itemMap.get("people");
			String fdj = itemMap.get("fdj");
			String phone = itemMap.get("phone");
			// Replaces the "id" extra, so update and delete use the record's own key.
			shebeiId = itemMap.get("pkId");
			et_name.setText(name);
			et_xlh.setText(terminalNum);
			et_xh.setText(model);
			et_carno_name.setText(carno);
			et_people_name.setText(people);
			et_fdj_name.setText(fdj);
			et_phone_name.setText(phone);
			txt_time.setText(startTime);
			txt_time2.setText(endTime);
			txt_wifi.setText("");
			btn_begin_add.setVisibility(View.VISIBLE);
			btn_begin_del.setVisibility(View.VISIBLE);
		} else {
			btn_begin_del.setVisibility(View.GONE);
		}
		// Built once and reused: onClick shows it before submit and update, and every response
		// handler dismisses it if showing.
		progressDialog = new Dialog(this, R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog_progress);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		TextView msg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
		msg.setText("努力提交中");
	}


	/**
	 * A full barcode is 3 + 2 + 4 + 4 + 15 = 28 characters: type code at 0–2, factory 3–4, model
	 * 5–8, platform 9–12 and the serial segment 13–27.
	 */
	int type_code_length = 3;//头部设备类型码长度
	int factory_code = 2;//厂家代码长度
	int xh_code = 4;//型号代码长度
	int project_code = 4;//平台代码长度
	int ser_code = 15;//序列码部分长度
	int dyj_ser_length = 9;//打印机序列号长度
	int kqj_ser_length = 13;//考勤机序列号长度
	int gps_ser_length = 15;//GPS序列号长度
	int sxt_ser_length = 15;//摄像头序列号长度

	/**
	 * Factory whitelists per device type; check accepts any factory code when the list is empty,
	 * as for cameras.
	 */
	String[] factory_dyj = new String[]{"QS"};
	String[] factory_gps = new String[]{"AY"};
	String[] factory_kqj = new String[]{"ZK", "KM"};
	String[] factory_sxt = new String[]{};
	String[] xh_dyj = new String[]{};
	String[] xh_gps = new String[]{};
	String[] xh_kqj = new String[]{};
	String[] xh_sxt = new String[]{};
	/**
	 * Start empty and are set from the launcher (cameras only) or from the group chooser result.
	 * jumpToWifi refuses to continue while groupId is still "".
	 */
	String groupId = "";
	String groupName = "";
	/**
	 * Read from the launcher and forwarded untouched to the Wi-Fi setup screen.
	 */
	String deviceType = "";

	/**
	 * Returns the serial segment with leading zeros removed. For example "000000000001234" becomes
	 * "1234". An all-zero segment never sets j, so it comes back whole.
	 */
	private String getXLH2(String xlh) {
		String temp = xlh.substring(type_code_length + factory_code + xh_code + project_code);
		int length = temp.length();
		int j = 0;
		for (int i = 0; i < length; i++) {
			String substring = temp.substring(i, i + 1);
			if (!"0".equals(substring)) {
				j = i;
				break;
			}
		}
		return temp.substring(j);
	}

	/**
	 * Cuts the 13-character prefix, then keeps the tail whose length depends on the type. For a
	 * 28-character printer code the 15-character segment is cut from offset 15 − 9 = 6, leaving
	 * its last 9 characters.
	 */
	private String getXLH(String xlh) {
		String temp = xlh.substring(type_code_length + factory_code + xh_code + project_code);
		// Used when type matches none of the branches, keeping the whole segment.
		int length = 15;
		if (Dictionary.SHEBEI_GENGHUANGPS == type || Dictionary.SHEBEI_CHEZAI == type) {
			length = gps_ser_length;
		} else if (Dictionary.SHEBEI_DAYINJI == type) {
			length = dyj_ser_length;
		} else if (Dictionary.SHEBEI_KAOQINJI == type) {
			length = kqj_ser_length;
		} else if (Dictionary.SHEBEI_SHEXIANGTOU == type) {
			length = sxt_ser_length;
		}
		// The offset counts from the start of the remainder, so it yields the last "length"
		// characters only when the remainder is exactly ser_code (15) long, as it is for a
		// length-checked 28-character code.
		return temp.substring(ser_code - length);
	}

	/**
	 * Returns true only for a code on platform "D002" whose type code matches the screen's device
	 * type and whose factory is whitelisted. Every false result shows its own toast. Passing
	 * isShexiangtou true skips the length test, so a short code can make the substrings throw; the
	 * scanner caller catches that.
	 */
	private boolean check(String xlh, boolean isShexiangtou) {
		int xlhLength = type_code_length + factory_code + xh_code + project_code + ser_code;
		if (xlh.length() != xlhLength && !isShexiangtou) {
			ToastUtils.showToast(this, "条码格式错误！");
		} else {
			String typeCode = xlh.substring(0, type_code_length);
			String factoryCode = xlh.substring(type_code_length, type_code_length + factory_code);
			String xhCode = xlh.substring(type_code_length + factory_code, type_code_length + factory_code + xh_code);
			String projectCode = xlh.substring(type_code_length + factory_code + xh_code, type_code_length + factory_code + xh_code + project_code);
			// getXLH is evaluated here as well, so a malformed tail throws before any toast is
			// shown.
			String serCode = getXLH(xlh);

			// A code from any other platform falls to the final toast and returns false without
			// checking the type or factory.
			if ("D002".equals(projectCode)) {
				//校验设备类型
				if (Dictionary.SHEBEI_GENGHUANGPS == type || Dictionary.SHEBEI_CHEZAI == type) {
					if (!"GPS".equals(typeCode)) {
						ToastUtils.showToast(this, "非GPS设备！");
						return false;
					}
				} else if (Dictionary.SHEBEI_DAYINJI == type) {
					if (!"PRT".equals(typeCode)) {
						ToastUtils.showToast(this, "非打印机设备！");
						return false;
					}
				} else if (Dictionary.SHEBEI_KAOQINJI == type) {
					if (!"TML".equals(typeCode)) {
						ToastUtils.showToast(this, "非考勤机设备！");
						return false;
					}
				} else if (Dictionary.SHEBEI_SHEXIANGTOU == type) {
					if (!"CAM".equals(typeCode)) {
						ToastUtils.showToast(this, "非摄像头设备！");
						return false;
					}
				}
				//校验厂家
				String[] factorys = null;
				if (Dictionary.SHEBEI_GENGHUANGPS == type || Dictionary.SHEBEI_CHEZAI == type) {
					factorys = factory_gps;
				} else if (Dictionary.SHEBEI_DAYINJI == type) {
					factorys = factory_dyj;
				} else if (Dictionary.SHEBEI_KAOQINJI == type) {
					factorys = factory_kqj;
				} else if (Dictionary.SHEBEI_SHEXIANGTOU == type) {
					factorys = factory_sxt;
				}
				boolean factoryFlag = false;
				// Iterates the whitelist chosen above for the screen's type.
				for (String factory : factorys) {
					if (factory.equals(factoryCode)) {
						factoryFlag = true;
						break;
					}
				}
				// The length test lets an empty whitelist pass without a match.
				if (!factoryFlag && factorys != null && factorys.length > 0) {
					ToastUtils.showToast(this, "非规定厂家设备！");
					return false;
				}
				return true;
			} else {
				ToastUtils.showToast(this, "非该平台设备！");
			}
		}
		// Reached after a length error or a platform mismatch, both of which have already shown a
		// toast.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every parse failure inside this block, such as a missing extra, too few split pieces or
		// a substring out of range, ends in the single format-error toast from the catch.
		if (requestCode == SEARCHERWEIMA && resultCode == CaptureActivity.RESULT_SCANNED) {
			try {
				String value = data.getStringExtra("search_key");
				if (Dictionary.SHEBEI_SHEXIANGTOU == type) {
					String[] values = {};
					// A '#' code is split into pieces. The first piece must pass check (length not
					// enforced), the second is the serial and the third the validation code, and
					// the serial is then validated with the server.
					if (value.indexOf("#") != -1) {
						values = value.split("#");
						if (check(values[0], true)) {
							et_yzm.setText(values[2]);
							et_xlh.setText(values[1]);
							checkData(values[1], false);
						}
					} else {
						// Without '#', pieces are split on a carriage return. If that yields one
						// piece, the split is retried on a literal backslash followed by "r". For
						// example "A\rB\rC" gives serial "B" and code "C"; these are not passed
						// through check.
						values = value.split("\r");
						if (values.length == 1) {
							values = value.split("\\\\r");
						}
						et_yzm.setText(values[2]);
						et_xlh.setText(values[1]);
						checkData(values[1], false);
					}
				} else {
					// Non-camera codes must be full valid barcodes. The swap child puts the code
					// in the new-serial field, and every other screen uses the main serial field.
					if (check(value, false)) {
						if (Dictionary.SHEBEI_GENGHUANGPS == type) {
							et_new_xlh.setText(value);
						} else {
							et_xlh.setText(value);
						}
					}
				}
			} catch (Exception e) {
				ToastUtils.showToast(EditSheBeiActivity.this, "条码格式错误！");
			}
		} else if (requestCode == WIFI && resultCode == 10) {
			if (isAdd) {
				sendBroadcast_add();
				finish();
			}
		} else if (requestCode == CHANGEGPS && resultCode == 401) {
			String xlh = data.getStringExtra("xlh");
			String phone = data.getStringExtra("phone");
			et_xlh.setText(getXLH(xlh));
			if (!TextUtils.isEmptyString(phone)) {
				et_phone_name.setText(phone);
			}
		} else if (requestCode == CHOOSEGROUP && resultCode == 10001) {
			groupName = data.getStringExtra("groupName");
			groupId = data.getStringExtra("groupId");
			if (groupName.equalsIgnoreCase("null")) {
				tv_camera_group.setText("");
			} else {
				tv_camera_group.setText(groupName);
			}
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);//取消广播接收器注册
		super.onDestroy();
		// Dismissing showing dialogs here keeps their windows from outliving the activity.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Opens the Wi-Fi setup screen with the current form values, but only once groupId is no
	 * longer the empty string.
	 */
	private void jumpToWifi() {
		if (groupId != null && groupId.equals("")) {
			ToastUtils.showToast(this, "组名称不能为空！");
		} else {
			// The same five form values are sent as "item" by both setup paths, so the setup
			// screens can save the device themselves.
			Map<String, String> map = new HashMap<>();
			map.put("xlh", et_xlh.getText().toString().trim());
			map.put("name", et_name.getText().toString().trim());
			map.put("phone", et_phone_name.getText().toString().trim());
			map.put("yzm", et_yzm.getText().toString().trim());
			map.put("xh", et_xh.getText().toString().trim());
			Intent intent = new Intent(EditSheBeiActivity.this, OptionWIFI.class);
			intent.putExtra("num", et_xlh.getText().toString().trim());
			intent.putExtra("name", deviceName);
			intent.putExtra("item", (Serializable) map);
			intent.putExtra("isAdd", isAdd);
			intent.putExtra("groupName", groupName);
			intent.putExtra("groupId", groupId);
			intent.putExtra("deviceType", deviceType);
			startActivityForResult(intent, WIFI);
		}
	}

	/**
	 * 自定义样式之底部Menu
	 */
	private void showItemMenu() {
		// Bottom sheet with Wi-Fi, wired and cancel entries. The cancel entry matches neither
		// branch, so nothing is started.
		final String camera1 = "连接WiFi";
		String camera2 = "连接网线";
		String itemArr[] = {camera1, camera2, "取消"};
		SelectItemDialog itemDialog = new SelectItemDialog(itemArr, new SelectItemDialog.ItemSelect() {

			@Override
			public void onItemClickListener(String itemValue) {
				if ("连接WiFi".equals(itemValue)) {
					jumpToWifi();
				} else if ("连接网线".equals(itemValue)) {
					Map<String, String> map = new HashMap<>();
					map.put("xlh", et_xlh.getText().toString().trim());
					map.put("name", et_name.getText().toString().trim());
					map.put("phone", et_phone_name.getText().toString().trim());
					map.put("yzm", et_yzm.getText().toString().trim());
					map.put("xh", et_xh.getText().toString().trim());
					// The wired path sends only the form map and isAdd, but uses the same WIFI
					// request code, so its result is handled exactly like the Wi-Fi path.
					Intent intent = new Intent(EditSheBeiActivity.this, OptionLineFinish.class);
					intent.putExtra("item", (Serializable) map);
					intent.putExtra("isAdd", isAdd);
					startActivityForResult(intent, WIFI);
				}
			}
		});
		itemDialog.show(getSupportFragmentManager(), "all");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.imgBack: {
				finish();
				break;
			}
			case R.id.rl_new: {
				// The listener is attached each time the menu opens, replacing the previous one.
				popupMenu.showLocation(R.id.rl_new);
				popupMenu.setOnItemClickListener(new PopupMenu.OnItemClickListener() {
					@Override
					public void onClick(String item) {
						// Starts a second instance of this activity as the swap child, carrying
						// the current serial, model, phone and the vehicle's pkId. Its result
						// comes back under CHANGEGPS.
						if ("GPS更换".equals(item)) {
							Intent intent = new Intent(EditSheBeiActivity.this, EditSheBeiActivity.class);
							intent.putExtra("type", Dictionary.SHEBEI_GENGHUANGPS);
							intent.putExtra("isAdd", true);

							intent.putExtra("xlh", et_xlh.getText().toString());
							intent.putExtra("xh", et_xh.getText().toString());
							intent.putExtra("phone", et_phone_name.getText().toString());
							intent.putExtra("carId", itemMap.get("pkId"));
							startActivityForResult(intent, CHANGEGPS);
						} else if (Dictionary.SHEBEI_CHEZAI == type) {
							Intent intent = new Intent(EditSheBeiActivity.this, ChangeGpsListActivity.class);
							intent.putExtra("carId", itemMap.get("pkId"));
							startActivity(intent);
						} else {
							Intent intent = new Intent(EditSheBeiActivity.this, ChangeOtherListActivity.class);
							intent.putExtra("id", itemMap.get("terminalNum"));
							intent.putExtra("type", type);
							startActivity(intent);
						}
					}
				});
				break;
			}
			case R.id.iv_scanner:
			case R.id.iv_new_scanner: {
				// Both scanner icons open the same capture activity. onActivityResult decides by
				// type which field receives the code.
				RxPermissions rxPermission = new RxPermissions(EditSheBeiActivity.this);
				rxPermission.request(Manifest.permission.CAMERA)
						.subscribe(new Consumer<Boolean>() {
							@Override
							public void accept(Boolean granted) throws Exception {
								if (granted) {
									Intent intent = new Intent(EditSheBeiActivity.this, CaptureActivity.class);
									intent.putExtra("type", "returnValue");
									startActivityForResult(intent, SEARCHERWEIMA);

								} else {
									ToastUtils.showToast(EditSheBeiActivity.this, "请务必允许拍照权限,扫描二维码");
									// A denied camera permission closes the whole screen, not just
									// the scan.
									finish();
								}
							}
						});
				break;
			}

			case R.id.btn_begin_add:
			case R.id.rll_ok: {
				// Add-mode validation runs top to bottom and stops at the first failing field with
				// a toast.
				if (isAdd) {//新增
					String name = et_name.getText().toString().trim();
					String xlh = et_xlh.getText().toString().trim();
					String carno = et_carno_name.getText().toString().trim();
					String people = et_people_name.getText().toString().trim();
					String fdj = et_fdj_name.getText().toString().trim();
					String phone = et_phone_name.getText().toString().trim();
					String xh = et_xh.getText().toString().trim();
					String yzm = et_yzm.getText().toString().trim();
					String newxlh = et_new_xlh.getText().toString().trim();
					String newphone = et_newphone_name.getText().toString().trim();
					if (Dictionary.SHEBEI_GENGHUANGPS == type) {
						if (TextUtils.isEmptyString(newxlh)) {
							ToastUtils.showToast(EditSheBeiActivity.this, "请输入新序列号！");
							return;
						} else {
							// check shows its own toast on failure. The swap request is sent
							// without showing the progress dialog.
							if (check(newxlh, false)) {
								changeGps(newxlh, newphone);
							}
						}
					} else {
						if (TextUtils.isEmptyString(name)) {
							ToastUtils.showToast(EditSheBeiActivity.this, "请输入设备名称！");
							return;
						} else if ("".equals(xlh)) {
							ToastUtils.showToast(EditSheBeiActivity.this, "请输入设备序列号！");
							return;
						}

						// Cameras are not saved here: checkData with flag true validates the
						// serial and, if the server accepts it and a group is chosen, opens the
						// connection menu.
						if (Dictionary.SHEBEI_SHEXIANGTOU == type) {
							if ("".equals(yzm)) {
								ToastUtils.showToast(EditSheBeiActivity.this, "请输入设备验证码！");
								return;
							}
							checkData(xlh, true);
						} else if (check(xlh, false)) {
							if (Dictionary.SHEBEI_CHEZAI == type) {
								if ("".equals(carno)) {
									ToastUtils.showToast(EditSheBeiActivity.this, "请输入车牌号！");
									return;
								} else if ("".equals(people)) {
									ToastUtils.showToast(EditSheBeiActivity.this, "请输入车主姓名！");
									return;
								} else if ("".equals(fdj)) {
									ToastUtils.showToast(EditSheBeiActivity.this, "请输入发动机编号！");
									return;
								}
							}
							progressDialog.show();
							// The model field is hidden in add mode except on the swap child, so
							// xh is usually empty, and submitData then omits the type parameter.
							submitData(xlh, name, phone, yzm, xh, carno, people, fdj, groupId, groupName);
						}
					}
				} else {//编辑
					// Edit mode never re-checks the serial, because the serial field is locked.
					String name = et_name.getText().toString().trim();
					String carno = et_carno_name.getText().toString().trim();
					String people = et_people_name.getText().toString().trim();
					String fdj = et_fdj_name.getText().toString().trim();
					String phone = et_phone_name.getText().toString().trim();
					String xh = et_xh.getText().toString().trim();
					if (TextUtils.isEmptyString(name)) {
						ToastUtils.showToast(EditSheBeiActivity.this, "请输入设备名称！");
						return;
					} else {
						if (Dictionary.SHEBEI_CHEZAI == type) {
							if ("".equals(carno)) {
								ToastUtils.showToast(EditSheBeiActivity.this, "请输入车牌号！");
								return;
							} else if ("".equals(people)) {
								ToastUtils.showToast(EditSheBeiActivity.this, "请输入车主姓名！");
								return;
							} else if ("".equals(fdj)) {
								ToastUtils.showToast(EditSheBeiActivity.this, "请输入发动机编号！");
								return;
							}

							// An unchanged vehicle record returns silently, with no toast and no
							// request.
							if (name.equals(itemMap.get("name")) && carno.equals(itemMap.get("carno")) && people.equals(itemMap.get("people")) && fdj.equals(itemMap.get("fdj"))) {
								return;
							}
						} else {
							// For other types only the name and group name are compared. If both
							// match the stored values, the submit is refused with a toast.
							if (name.equals(itemMap.get("name")) && groupName.equals(itemMap.get("groupName"))) {
								ToastUtils.showToast(this, "组名未修改无法提交");
								return;
							}
						}
						progressDialog.show();
						updateData(name, phone, xh, carno, people, fdj, groupId, groupName);
					}
				}
				break;
			}

			case R.id.btn_begin_del: {
				// A custom confirmation view. Only its OK area starts the delete request; its
				// cancel area just closes the dialog.
				View view_custom = LayoutInflater.from(this).inflate(R.layout.title_view5, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Transparent);
				builder.setView(view_custom);
				TextView tv_ts = (TextView) view_custom.findViewById(R.id.tv_ts);
				tv_ts.setText("提示");
				TextView tv_message = (TextView) view_custom.findViewById(R.id.tv_message);
				tv_message.setText("确定要删除该设备吗？");
				dialog = builder.show();

				RelativeLayout rllOk = (RelativeLayout) view_custom.findViewById(R.id.rll_ok);
				rllOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteData();
					}
				});
				RelativeLayout rll_cancel = (RelativeLayout) view_custom.findViewById(R.id.rll_cancel);
				rll_cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				break;
			}
			// The current groupId and group names are passed so the chooser can mark the
			// selection. The answer arrives with result code 10001.
			case R.id.rll_camera_group: {
				Intent intent = new Intent(EditSheBeiActivity.this, ChooseCameraGroupActivity.class);
				if (groupId != null) {
					intent.putExtra("groupId", groupId);
					intent.putStringArrayListExtra("groupNameArray", GroupNameList);
				}
				startActivityForResult(intent, CHOOSEGROUP);
				break;
			}
			case R.id.rll_wifi_name: {
				// The serial typed in edit mode must be non-empty before the Wi-Fi screen is
				// opened.
				cameraNum = et_xlh.getText().toString();
				if ("".equals(cameraNum)) {
					ToastUtils.showToast(EditSheBeiActivity.this, "请输入设备序列号！");
					return;
				}
				jumpToWifi();
				break;
			}
		}
	}

	/**
	 * Posts a new device record. The action depends on type, and an unmatched type leaves the URL
	 * empty. Camera, vehicle and printer each add their own parameters, and an empty pType is left
	 * out.
	 */
	private void submitData(String pDeviceSerial, String name, String phone, String pValidateCode, String pType, String carno, String people, String fdj, String gId, String gName) {
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = "";
		RequestParams params = new RequestParams();
		if (Dictionary.SHEBEI_CHEZAI == type) {
			url = ContentLink.URL_PATH + "/phone/saveSysGps.action";
		} else if (Dictionary.SHEBEI_DAYINJI == type) {
			url = ContentLink.URL_PATH + "/phone/saveSysPrinter.action";
		} else if (Dictionary.SHEBEI_KAOQINJI == type) {
			url = ContentLink.URL_PATH + "/phone/saveSysTerminal.action";
		} else if (Dictionary.SHEBEI_SHEXIANGTOU == type) {
			url = ContentLink.URL_PATH + "/phone/saveSysEyeCameraWithGroupInfo.action";
		}
		params.put("enterprisePkId", gEnterpriseId);
		params.put("deviceSerial", pDeviceSerial);
		params.put("userPkId", userId);
		params.put("setName", name);
		if (Dictionary.SHEBEI_SHEXIANGTOU == type) {
			params.put("validateCode", pValidateCode);
			if (!"".equals(pType)) {
				params.put("cameraType", pType);
			}
			params.put("groupId", gId);
			params.put("groupName", gName);
		}
		if (Dictionary.SHEBEI_CHEZAI == type) {
			params.put("phone", phone);
			if (!"".equals(pType)) {
				params.put("gpsFactoryType", pType);
			}
			params.put("plateNo", carno);
			params.put("owner", people);
			params.put("engineNo", fdj);
		}
		if (Dictionary.SHEBEI_DAYINJI == type) {
			if (!"".equals(pType)) {
				params.put("printerType", pType);
			}
		}
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] responseBody, Throwable error) {
				error.printStackTrace();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// On 401 the token is exchanged and the same request is sent again once with the same
				// arguments. A second 401 in a row is not resent. The progress dialog is not shown
				// again for the retry.
				if (statusCode == 401 && !submitRetried) {
					submitRetried = true;
					AsyncHttpUtils.ExchangeToken(EditSheBeiActivity.this);
					submitData(pDeviceSerial, name, phone, pValidateCode, pType, carno, people, fdj, gId, gName);
				} else {
					submitRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] responseBody) {
				submitRetried = false;
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// An empty "validateResult" means saved: the lists are notified and the screen
				// closes. Any other text is shown as the error. Non-200 success codes and JSON
				// errors only print a stack trace.
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("validateResult");
						if ("".equalsIgnoreCase(return_status)) {
							ToastUtils.showToast(EditSheBeiActivity.this, "保存成功！");
							sendBroadcast_add();
							finish();
						} else {
							ToastUtils.showToast(EditSheBeiActivity.this, return_status);
						}
					} catch (JSONException e2) {
						e2.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Posts the edited fields to a type-specific action. Vehicles send gpsName and the vehicle
	 * fields, printers and terminals send the name plus pType under different keys, and cameras
	 * send the name and group.
	 */
	private void updateData(String name, String phone, String pType, String carno, String people, String fdj, String gId, String gName) {
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = "";
		RequestParams params = new RequestParams();
		if (Dictionary.SHEBEI_CHEZAI == type) {
			url = ContentLink.URL_PATH + "/phone/updateSysGps.action";
			params.put("gpsName", name);
			params.put("plateNo", carno);
			params.put("owner", people);
			params.put("engineNo", fdj);
		} else if (Dictionary.SHEBEI_DAYINJI == type) {
			url = ContentLink.URL_PATH + "/phone/SysPrinter/updateSysPrinter.action";
			params.put("setName", name);
			params.put("printerType", pType);
		} else if (Dictionary.SHEBEI_KAOQINJI == type) {
			url = ContentLink.URL_PATH + "/phone/SysTerminal/updateSysTerminal.action";
			params.put("setName", name);
			params.put("model", pType);
		} else if (Dictionary.SHEBEI_SHEXIANGTOU == type) {
			url = ContentLink.URL_PATH + "/phone/updateSysEyeCameraWithGroupInfo.action";
			params.put("setName", name);
			params.put("groupId", gId);
			params.put("groupName", gName);
		}

		// Cameras are identified by deviceSerial, all other types by PK_ID, both taken from
		// shebeiId.
		if (Dictionary.SHEBEI_SHEXIANGTOU == type) {
			params.put("deviceSerial", shebeiId);
		} else {
			params.put("PK_ID", shebeiId);
		}
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] responseBody, Throwable error) {
				error.printStackTrace();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (statusCode == 401 && !updateRetried) {
					updateRetried = true;
					AsyncHttpUtils.ExchangeToken(EditSheBeiActivity.this);
					updateData(name, phone, pType, carno, people, fdj, gId, gName);
				} else {
					updateRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] responseBody) {
				updateRetried = false;
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						// Only the result code "10000001" counts as saved; otherwise the server's
						// "message" text is shown.
						if (return_status.equalsIgnoreCase("10000001")) {
							ToastUtils.showToast(EditSheBeiActivity.this, "保存成功！");
							sendBroadcast_update();
							finish();
						} else {
							ToastUtils.showToast(EditSheBeiActivity.this, return_info);
						}
					} catch (JSONException e2) {
						e2.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Deletes the record identified by shebeiId, using the same camera/PK_ID key split as
	 * updateData. Success broadcasts the delete and closes the screen.
	 */
	private void deleteData() {
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = "";
		RequestParams params = new RequestParams();
		if (Dictionary.SHEBEI_CHEZAI == type) {
			url = ContentLink.URL_PATH + "/phone/deleteCar.action";
		} else if (Dictionary.SHEBEI_DAYINJI == type) {
			url = ContentLink.URL_PATH + "/phone/SysPrinter/deleteSysPrinter.action";
		} else if (Dictionary.SHEBEI_KAOQINJI == type) {
			url = ContentLink.URL_PATH + "/phone/SysTerminal/deleteSysTerminal.action";
		} else if (Dictionary.SHEBEI_SHEXIANGTOU == type) {
			url = ContentLink.URL_PATH + "/phone/deleteSysEyeCamera.action";
		}

		if (Dictionary.SHEBEI_SHEXIANGTOU == type) {
			params.put("deviceSerial", shebeiId);
		} else {
			params.put("PK_ID", shebeiId);
		}
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] responseBody, Throwable error) {
				error.printStackTrace();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (statusCode == 401 && !deleteRetried) {
					deleteRetried = true;
					AsyncHttpUtils.ExchangeToken(EditSheBeiActivity.this);
					deleteData();
				} else {
					deleteRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] responseBody) {
				deleteRetried = false;
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						if (return_status.equalsIgnoreCase("10000001")) {
							ToastUtils.showToast(EditSheBeiActivity.this, "删除成功！");
							sendBroadcast_delete();
							finish();
						} else {
							ToastUtils.showToast(EditSheBeiActivity.this, return_info);
						}
					} catch (JSONException e2) {
						e2.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Asks the server whether the serial may be registered for this enterprise. flag is true only
	 * for the add-button path, which goes on to the connection menu; the keyboard and scanner
	 * paths pass false.
	 */
	private void checkData(final String deviceSerial, final boolean flag) {
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = "";
		RequestParams params = new RequestParams();
		if (Dictionary.SHEBEI_CHEZAI == type) {
			url = ContentLink.URL_PATH + "/phone/validateGps.action";
		} else if (Dictionary.SHEBEI_DAYINJI == type) {
			url = ContentLink.URL_PATH + "/phone/validatePrinter.action";
		} else if (Dictionary.SHEBEI_KAOQINJI == type) {
			url = ContentLink.URL_PATH + "/phone/validateTerminal.action";
		} else if (Dictionary.SHEBEI_SHEXIANGTOU == type) {
			url = ContentLink.URL_PATH + "/phone/validateCamera.action";
		}
		params.put("enterpriseId", gEnterpriseId);
		params.put("deviceSerial", deviceSerial);
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] responseBody, Throwable error) {
				error.printStackTrace();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// Only this request shows a toast for failures that are not resent.
				if (statusCode == 401 && !checkRetried) {
					checkRetried = true;
					AsyncHttpUtils.ExchangeToken(EditSheBeiActivity.this);
					checkData(deviceSerial, flag);
				} else {
					checkRetried = false;
					ToastUtils.showToast(EditSheBeiActivity.this, "链接失败");
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] responseBody) {
				checkRetried = false;
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("validateResult");
						// An empty result restores the add button and hides the error button. For
						// cameras it also re-enables the serial field.
						if ("".equals(return_status)) {
							if (Dictionary.SHEBEI_SHEXIANGTOU == type) {
								btn_begin_add.setVisibility(View.VISIBLE);
								btn_begin_checkerror.setVisibility(View.GONE);
								et_xlh.setEnabled(true);
								if (flag) {
									// The group label, not groupId, decides whether a group has
									// been chosen before the menu opens.
									if (TextUtils.isEmptyString(tv_camera_group.getText().toString().trim())) {
										ToastUtils.showToast(EditSheBeiActivity.this, "请选择摄像头分组！");
									} else {
										showItemMenu();
									}
								}
							} else {
								btn_begin_add.setVisibility(View.VISIBLE);
								btn_begin_checkerror.setVisibility(View.GONE);
							}
						} else {
							// A rejection hides the add button and shows the server's text on the
							// error button, blocking the add until a later check passes.
							btn_begin_add.setVisibility(View.GONE);
							btn_begin_checkerror.setVisibility(View.VISIBLE);
							String message = return_status;
							btn_begin_checkerror.setText(message);
						}
					} catch (JSONException e2) {
						e2.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Replaces the GPS unit on the vehicle identified by carId (from the parent's extras) with the
	 * new serial and phone.
	 */
	private void changeGps(String newXlh, final String phone) {
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/replaceSysGps.action";
		RequestParams params = new RequestParams();
		params.put("PK_ID", carId);
		params.put("deviceSerial", newXlh);
		params.put("phone", phone);
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] responseBody, Throwable error) {
				error.printStackTrace();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (statusCode == 401 && !changeGpsRetried) {
					changeGpsRetried = true;
					AsyncHttpUtils.ExchangeToken(EditSheBeiActivity.this);
					changeGps(newXlh, phone);
				} else {
					changeGpsRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] responseBody) {
				changeGpsRetried = false;
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						if (return_status.equalsIgnoreCase("10000001")) {
							ToastUtils.showToast(EditSheBeiActivity.this, "保存成功！");
							// Returns the full new barcode and phone with result code 401. The
							// parent, started for CHANGEGPS, shows the cut serial and the new
							// phone.
							Intent intent = new Intent();
							intent.putExtra("xlh", newXlh);
							intent.putExtra("phone", phone);
							setResult(401, intent);
							finish();
						} else {
							ToastUtils.showToast(EditSheBeiActivity.this, return_info);
						}
					} catch (JSONException e2) {
						e2.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Vehicles report their plate number as "name", other types the device name. Cameras use their
	 * own update action.
	 */
	private void sendBroadcast_update() {
		String action = "otherlistactivityupdate.broadcast.action";
		String name;
		if (Dictionary.SHEBEI_CHEZAI == type) {
			name = et_carno_name.getText().toString().trim();
		} else {
			if (Dictionary.SHEBEI_SHEXIANGTOU == type) {
				action = "cameralistactivityupdate.broadcast.action";
			}
			name = et_name.getText().toString().trim();

		}
		Intent intent = new Intent(action);
		intent.putExtra("name", name);
		sendListBroadcast(intent);
	}

	/**
	 * Delete carries no extras; listeners learn only that a delete happened, with cameras on their
	 * own action.
	 */
	private void sendBroadcast_delete() {
		String action = "otherlistactivitydelete.broadcast.action";
		if (Dictionary.SHEBEI_SHEXIANGTOU == type) {
			action = "cameralistactivitydelete.broadcast.action";
		}
		Intent intent = new Intent(action);
		sendListBroadcast(intent);
	}

	/**
	 * Add likewise carries no extras. It is called both after submitData succeeds and after a
	 * setup screen reports success.
	 */
	private void sendBroadcast_add() {
		String action = "otherlistactivityadd.broadcast.action";
		if (Dictionary.SHEBEI_SHEXIANGTOU == type) {
			action = "cameralistactivityadd.broadcast.action";
		}
		Intent intent = new Intent(action);
		sendListBroadcast(intent);
	}


	/**
	 * The camera list (CameraListFragment) listens through LocalBroadcastManager, the other lists
	 * register globally.
	 */
	private void sendListBroadcast(Intent intent) {
		if (Dictionary.SHEBEI_SHEXIANGTOU == type) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		} else {
			sendBroadcast(intent);
		}
	}
}
