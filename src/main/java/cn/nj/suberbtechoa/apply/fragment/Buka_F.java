/*
 * Runs a form for a 补卡申请 request: a sign-in time, a sign-out time, a reason, a remark, an
 * approving leader, and up to five images and five non-image files. On creation it reads the user
 * and enterprise from preferences and the person from the fragment arguments. It then asks the
 * server for the current time, and setBginDay turns that answer into the default picker positions.
 * The back arrow saves a draft as JSON under "buka", and getDataFromSP restores it. The OK button
 * validates the form and uploads the attachments through FileUpload. FileUpload reports to the
 * handler, which then calls SubmitData to post the request.
 */
package cn.nj.suberbtechoa.apply.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.BaseFragment;
import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.apply.SelectLeaderActivity;
import cn.nj.suberbtechoa.file.FileSelectActivity;
import cn.nj.suberbtechoa.file.FileUpload;
import cn.nj.suberbtechoa.file.adapter.FileAdapter;
import cn.nj.suberbtechoa.file.adapter.ImageAdapter;
import cn.nj.suberbtechoa.model.ApplyInfoModule;
import cn.nj.suberbtechoa.model.EnterpriceInfo;
import cn.nj.suberbtechoa.model.Filepaths;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.CalendarUtil;
import cn.nj.suberbtechoa.utils.FileUtil;
import cn.nj.suberbtechoa.utils.SharedPerferenceUtil;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.MyListView;
import cn.nj.suberbtechoa.widget.SelectItemDialog;
import cn.nj.suberbtechoa.widget.pickview.TimePickerDialog;
import cn.nj.suberbtechoa.widget.pickview.data.Type;
import cn.nj.suberbtechoa.widget.pickview.listener.OnDateSetListener;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class Buka_F extends BaseFragment implements OnClickListener {

	/**
	 * Read from the "myuser" preferences and sent as enterpriseId when the server time is
	 * requested.
	 */
	private String gEnterpriseId;
	RelativeLayout rllTime;
	RelativeLayout rllSelectLeader;
	RelativeLayout rllOK;
	RelativeLayout rllqtTime;
	private View layout;
	// 时间
	TextView txtTime;
	TextView txtqtTime;
	/**
	 * Millisecond positions that each time picker opens at. They start at device time, setBginDay
	 * replaces them, and every pick overwrites them even when the pick is then rejected.
	 */
	long gLTime = 0;
	long eLTime = 0;
	TextView txtPson;
	TextView txtDept;
	EditText etBeizhu;

	/**
	 * Snapshot of the validated form, taken when OK is pressed. The handler reads these only after
	 * the asynchronous upload finishes, so they must be set before upload starts.
	 */
	private String strBeginTimeA;
	private String strEndTimeA;
	private String strBeizhuA;
	private String strLeaderCodeA;

	// 选择原因
	RelativeLayout rll_yuanyin_name;
	TextView txt_yuanyin_value;
	private String strYuanyinA;
	/**
	 * Also used as the name of the SharedPreferences file that holds this user's draft.
	 */
	private String pkId; // 当前登录用户ID

	/**
	 * Draft holder written by saveData: content1 start, content2 end, content3 reason, content4
	 * remark, content5 leader name, content6 leader code.
	 */
	ApplyInfoModule applyInfoModule;

	TextView txtLeaderName;
	private ImageView iv_del_end;
	private ImageView iv_del_bg;

	private GridView gv;

	/**
	 * Bound to imageAdapter. The add-image button refuses a new entry once this holds 5 items.
	 */
	private List<Filepaths> imageList;
	private ImageAdapter imageAdapter;

	private MyListView lv;

	private List<Filepaths> fileList;
	private FileAdapter fileAdapter;

	/**
	 * Formats picker output as "yyyy-MM-dd HH:mm". The text views then show that string with ":00"
	 * appended.
	 */
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/**
	 * gPsonCode comes from the arguments, is sent as emp_code and may not be chosen as leader.
	 * gLeaderCode stays empty until a leader is picked or restored from a draft.
	 */
	String gPsonCode = "";
	String gLeaderCode = "";

	/**
	 * Holds "yyyy-MM-dd HH:mm:ss" device time at first, then the server's severTime. Picked dates
	 * must fall strictly before its date.
	 */
	private String strCurTime;

	private EnterpriceInfo qiyeInfo;
	/**
	 * When true, the leader row is hidden, no leader is required or sent, and the userDefined save
	 * endpoint is used.
	 */
	Boolean isWorkFlow;

	/**
	 * The chosen display text itself is stored in strYuanyinA and sent as apply_main.
	 */
	private String[] items = new String[] { "考勤机故障", "个人原因", "其它" };
	private String[] itemsCode = new String[] { "1", "2", "3" };

	/**
	 * Matched in onActivityResult together with result code 200 from SelectLeaderActivity.
	 */
	private int requestCode = 100;

	private FileUpload fileUpload;
	/**
	 * Attachment count of the latest submit. It is subtracted from FileUpload's up count when the
	 * save request fails or is refused.
	 */
	private int size;
	SimpleDateFormat sf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/**
	 * 选择附件
	 */
	private final int SELECTFILE = 2000;

	private Dialog progressDialog;

	/**
	 * jieZhiDay is the day of month from the server's lastDate, and stays 0 if that is absent.
	 * beginDay is the month string setBginDay derives from it.
	 */
	private int jieZhiDay;
	private String beginDay;
	/**
	 * These flags let a 401 trigger only one token exchange and resend per request chain. They
	 * reset on any success or on the next failure.
	 */
	private boolean submitRetried = false;
	private boolean initDateRetried = false;

	/**
	 * Receives FileUpload's results on the thread this handler was created on. what == -1 means
	 * the session ended. Any other message carries the uploaded file IDs and starts the actual
	 * submit.
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == -1) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				ToastUtils.showToast(getActivity(), "用户过期，重新登录！");
				return false;
			}

			// For example ["a","b"] builds "a,b," and the substring trims it to "a,b". A null or
			// empty list leaves ids as "", so the request goes out with no files.
			@SuppressWarnings("unchecked")
			List<String> fileIds = (List<String>) msg.obj;
			String ids = "";
			if (fileIds != null && fileIds.size() > 0) {
				for (String id : fileIds) {
					ids += (id + ",");
				}
				ids = ids.toString().substring(0, ids.length() - 1);
			}
			SubmitData(strBeginTimeA, strEndTimeA, strYuanyinA, strBeizhuA,
					strLeaderCodeA, ids.toString());

			return false;
		}
	});

	@SuppressLint({ "ShowToast", "SimpleDateFormat" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Returns the cached view when the fragment's view is recreated, so the form keeps its
		// contents and setup runs only once.
		if (layout != null) {
			return layout;
		}
		layout = inflater.inflate(R.layout.buka_f, container, false);
		applyInfoModule = new ApplyInfoModule();
		initView();
		initFileView();
		// Must run after initView, which sets pkId (the draft's preference file name) and finds
		// the views it fills.
		getDataFromSP();
		return layout;
	}

	private void initView() {
		// Enterprise settings whose work start and end times setBginDay uses for the default
		// picker times.
		qiyeInfo = (EnterpriceInfo) SharedPerferenceUtil.readObject(
				getActivity(), SharedPerferenceUtil.QIYEINFO,
				SharedPerferenceUtil.QIYEINFO_OBJ);

		SharedPreferences mySharePerferences = getActivity()
				.getSharedPreferences("myuser", getActivity().MODE_PRIVATE);

		String strEnterpriseId = mySharePerferences.getString(
				"my_enterprise_id", "");
		pkId = mySharePerferences.getString("my_user_id", "");
		gEnterpriseId = strEnterpriseId;

		ImageView img_back = (ImageView) layout.findViewById(R.id.imgBack);
		// The back arrow always leaves through saveData, which finishes the activity in both of
		// its branches.
		img_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				saveData();
			}
		});
		// The arguments supply the applicant's name, code, department and the workflow flag.
		Bundle bundle = getArguments();
		String strPson = "";
		String strDept = "";
		if (bundle != null) {
			strPson = bundle.getString("person");
			gPsonCode = bundle.getString("person_code");
			strDept = bundle.getString("deptment");
			isWorkFlow = bundle.getBoolean("isWorkFlow");
		}

		// Provisional "now" from the device. Formatting and reparsing drops the milliseconds, and
		// the server time replaces it once getInitDate answers.
		Date date = new Date();

		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		strCurTime = format.format(date);

		try {
			gLTime = format.parse(strCurTime).getTime();
			eLTime = format.parse(strCurTime).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		txtPson = ((TextView) layout.findViewById(R.id.txt_apply_name));

		txtPson.setText(strPson);

		txtDept = ((TextView) layout.findViewById(R.id.txt_depmnt_name));
		txtDept.setText(strDept);

		rllTime = (RelativeLayout) layout.findViewById(R.id.rll_time);
		rllTime.setOnClickListener(this);

		txtTime = ((TextView) layout.findViewById(R.id.txt_time));

		rllqtTime = (RelativeLayout) layout.findViewById(R.id.rll_qt_time);
		rllqtTime.setOnClickListener(this);

		txtqtTime = ((TextView) layout.findViewById(R.id.txt_qttime));

		rll_yuanyin_name = (RelativeLayout) layout
				.findViewById(R.id.rll_yuanyin_name);
		rll_yuanyin_name.setOnClickListener(this);
		txt_yuanyin_value = (TextView) layout
				.findViewById(R.id.txt_yuanyin_value);

		etBeizhu = (EditText) layout.findViewById(R.id.et_checkin_beizhu);

		rllSelectLeader = (RelativeLayout) layout
				.findViewById(R.id.rll_select_leader);
		rllSelectLeader.setOnClickListener(this);
		LinearLayout rllLeaderName = (LinearLayout) layout
				.findViewById(R.id.rll_leader_name);
		// In workflow mode the approver is not chosen here, so the leader row is hidden.
		if (isWorkFlow) {
			rllLeaderName.setVisibility(layout.GONE);
		}
		txtLeaderName = (TextView) layout.findViewById(R.id.tv_value_type);
		iv_del_bg = (ImageView) layout.findViewById(R.id.iv_del_bg);
		iv_del_end = (ImageView) layout.findViewById(R.id.iv_del_end);
		iv_del_bg.setOnClickListener(this);
		iv_del_end.setOnClickListener(this);
		rllOK = (RelativeLayout) layout.findViewById(R.id.rll_ok);
		rllOK.setOnClickListener(this);

		// Asynchronous: strCurTime, jieZhiDay and the default picker times change only when the
		// response arrives.
		getInitDate();

	}

	/**
	 * Sets where the pickers open, not the text fields. The default day is yesterday. On a Monday
	 * it is lastFirday() and on a Sunday it is getDay(-2). The start uses the enterprise's
	 * BeginTimeShangBan and the end uses EndTimeShangBan, each expected as "HH:mm" so that ":00"
	 * completes the pattern. Any exception, such as missing enterprise info, leaves both at
	 * strCurTime. beginDay then takes month offset 0 if today's day is past jieZhiDay, else -1.
	 * For example, with cutoff 25, day 28 gives 0 and day 20 gives -1. With jieZhiDay still 0,
	 * every day gives 0.
	 */
	private void setBginDay() {
		// 设置默认开始时间和结束时间
		String bcurTime = strCurTime,ecurTime = strCurTime;
		try {
			CalendarUtil calendarUtil = new CalendarUtil(Integer.parseInt(bcurTime.split(" ")[0].split("-")[0]),
					Integer.parseInt(bcurTime.split(" ")[0].split("-")[1]),
					Integer.parseInt(bcurTime.split(" ")[0].split("-")[2]));
			String strWeek = CalendarUtil.getWeek(strCurTime);
			String cur = calendarUtil.getYesterday();
			if("星期一".equals(strWeek)){//如果是星期一 开始时间为上周五
				cur = calendarUtil.lastFirday();
			}else if("星期日".equals(strWeek)){//如果是星期天 开始时间为上周五
				cur = CalendarUtil.getDay(-2);
			}

			bcurTime = cur + " " + qiyeInfo.getBeginTimeShangBan() + ":00";
			ecurTime = cur + " " + qiyeInfo.getEndTimeShangBan() + ":00";
		} catch (Exception e) {}
		
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// 设置初始时间、结束时间
		try {
			gLTime = format.parse(bcurTime).getTime();
			eLTime = format.parse(ecurTime).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		try {
			int bcurDay = Integer.parseInt(strCurTime.split(" ")[0].split("-")[2]);
			if(bcurDay>jieZhiDay){
				bcurDay = 0;
				beginDay = CalendarUtil.getMonth(strCurTime, bcurDay);
			}else{
				bcurDay = -1;
				beginDay = CalendarUtil.getMonth(strCurTime, bcurDay);
			}
		} catch (Exception e) {}	
	}

	/**
	 * 数据安全保存
	 */
	private void saveData() {

		String startTimeStr = txtTime.getText().toString().trim();
		String endTimeStr = txtqtTime.getText().toString().trim();
		String reasonStr = txt_yuanyin_value.getText().toString().trim();
		String remarkStr = etBeizhu.getText().toString().trim();
		String leaderNameStr = txtLeaderName.getText().toString().trim();

		// The two conditions are exact opposites, so one branch always runs: any non-empty field
		// stores a draft, and all empty clears it. Attachments are not part of the draft.
		if (!startTimeStr.equalsIgnoreCase("")
				|| !endTimeStr.equalsIgnoreCase("")
				|| !reasonStr.equalsIgnoreCase("")
				|| !remarkStr.equalsIgnoreCase("")
				|| !leaderNameStr.equalsIgnoreCase("")) {
			getActivity().finish();
			applyInfoModule.setContent1(startTimeStr);
			applyInfoModule.setContent2(endTimeStr);
			applyInfoModule.setContent3(reasonStr);
			applyInfoModule.setContent4(remarkStr);
			applyInfoModule.setContent5(leaderNameStr);
			applyInfoModule.setContent6(gLeaderCode);
			SharedPreferences sharedPreferences = getActivity()
					.getSharedPreferences(pkId, getActivity().MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			String gsonResult = new Gson().toJson(applyInfoModule);
			// commit() writes synchronously, so the draft is on disk when the call returns.
			editor.putString("buka", gsonResult).commit();
		} else if (startTimeStr.equalsIgnoreCase("")
				&& endTimeStr.equalsIgnoreCase("")
				&& reasonStr.equalsIgnoreCase("")
				&& remarkStr.equalsIgnoreCase("")
				&& leaderNameStr.equalsIgnoreCase("")) {
			SharedPreferences sharedPreferences = getActivity()
					.getSharedPreferences(pkId, getActivity().MODE_PRIVATE);
			// On Android, putString with null removes the key, so the next getDataFromSP finds
			// nothing.
			sharedPreferences.edit().putString("buka", null).commit();
			getActivity().finish();
		}

	}

	/**
	 * 读取sp 获取数据
	 */
	private void getDataFromSP() {
		SharedPreferences sharedPreferences = getActivity()
				.getSharedPreferences(pkId, getActivity().MODE_PRIVATE);
		// With no draft the default is "", and Gson returns null for empty input, so no fields are
		// restored.
		String applyInfoStr = sharedPreferences.getString("buka", "");
		Gson gson = new Gson();
		ApplyInfoModule applyInfoModule = gson.fromJson(applyInfoStr,
				ApplyInfoModule.class);
		if (applyInfoModule != null) {

			txtTime.setText(applyInfoModule.getContent1());
			txtqtTime.setText(applyInfoModule.getContent2());
			txt_yuanyin_value.setText(applyInfoModule.getContent3());
			// The reason is restored into strYuanyinA as well as the view, because the OK handler
			// checks only the view.
			strYuanyinA = applyInfoModule.getContent3();
			etBeizhu.setText(applyInfoModule.getContent4());
			txtLeaderName.setText(applyInfoModule.getContent5());
			gLeaderCode = applyInfoModule.getContent6();
		}
	}

	/**
	 * 初始化文件上传view
	 */
	@SuppressLint("InlinedApi")
	private void initFileView() {

		progressDialog = new Dialog(getActivity(), R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog_progress);
		// Cancelable, so the user can dismiss the spinner while a request is still running. The
		// callbacks check isShowing before dismissing.
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		TextView msg = (TextView) progressDialog
				.findViewById(R.id.id_tv_loadingmsg);
		msg.setText("努力提交中");

		// FileUpload posts its outcome to handler, which is what links the upload to SubmitData.
		fileUpload = new FileUpload(getActivity(), handler,
				"phone/apply_file_up.action");
		imageList = new ArrayList<Filepaths>();
		gv = (GridView) layout.findViewById(R.id.gv_image);
		imageAdapter = new ImageAdapter(getActivity(), imageList, true);
		gv.setAdapter(imageAdapter);

		fileList = new ArrayList<Filepaths>();
		lv = (MyListView) layout.findViewById(R.id.lv_file);
		fileAdapter = new FileAdapter(getActivity(), fileList, true);
		lv.setAdapter(fileAdapter);

		layout.findViewById(R.id.btn_add_image).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (imageList.size() >= 5) {
							ToastUtils.showToast(getActivity(), getResources()
									.getString(R.string.image_full));
						} else {
							setPicDialog(getActivity(), "上传图片");
						}
					}
				});

		layout.findViewById(R.id.btn_add_file).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (fileList.size() >= 5) {
							ToastUtils.showToast(getActivity(), getResources()
									.getString(R.string.file_full));
						} else {
							Intent intent = new Intent(getActivity(),
									FileSelectActivity.class);
							intent.putExtra("type", 1);
							// The chosen file returns in onActivityResult under requestCode
							// SELECTFILE (2000), as a Filepaths extra named "file".
							startActivityForResult(intent, SELECTFILE);
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rll_time:// 开始日期点击事件
			TimePickerDialog mDialogHourMinute = new TimePickerDialog.Builder()
					.setType(Type.ALL).setCurrentMillseconds(gLTime)
					.setCallBack(new OnDateSetListener() {

						@Override
						public void onDateSet(TimePickerDialog timePickerView,
												long millseconds) {

							// gLTime is saved before validation, so a rejected pick still becomes
							// where the picker reopens.
							boolean isTrue = false;
							gLTime = millseconds;
							String text = getDateToString(millseconds);
							// 开始日期 不早于 当前日期 提示
							if(!dateTimeCompare(text, strCurTime)){
								ToastUtils.showToast(getActivity(),
										"请补签昨天及更早！");
								return;
							}

							// 与签退时间不在同一天时清空签退时间
							if (!"".equals(txtqtTime.getText().toString()
									.trim())) {
								// A new start on a different day clears the sign-out instead of
								// refusing the pick.
								if (!text.split(" ")[0].equals(txtqtTime
										.getText().toString().trim()
										.split(" ")[0])) {
									txtqtTime.setText("");
								}
								if (text.equals(txtTime.getText()
										.toString().trim())) {
									txtqtTime.setText("");
								}
							}

							// 开始时间不能等于结束时间 提示
							if (!TextUtils.isEmptyString(txtqtTime.getText()
									.toString().trim())
									&& (text + ":00").equals(txtqtTime
											.getText().toString().trim())) {
								ToastUtils.showToast(getActivity(),
										"不能等于签退时间!");
								return;
							} else {
								// 开始时间 大于 结束时间 提示
								if (!"".equals(txtqtTime.getText().toString()
										.trim())) {
									// dateTimeCompare3 parses "yyyy-MM-dd HH:mm" and ignores the
									// trailing ":00". For example, a sign-out of 09:00:00 against
									// a new start of 10:30 gives true, and the pick is refused.
									isTrue = dateTimeCompare3(txtqtTime
											.getText().toString().trim(), text);
								}
								if (isTrue) {
									ToastUtils.showToast(getActivity(),
											"不能大于签退时间!");
									return;
								}

							}
							txtTime.setText(text + ":00");

							}

					}).build();
			mDialogHourMinute
					.show(getActivity().getSupportFragmentManager(), "all");
			break;
		case R.id.rll_qt_time:// 结束日期 点击事件
			TimePickerDialog mDialogHourMinute2 = new TimePickerDialog.Builder()
					.setType(Type.ALL).setCurrentMillseconds(eLTime)
					.setCallBack(new OnDateSetListener() {

						@Override
						public void onDateSet(TimePickerDialog timePickerView,
												long millseconds) {

							boolean isTrue = false;
							eLTime = millseconds;
							String text = getDateToString(millseconds);
							// 结束日期 不早于 当前日期 提示
							if(!dateTimeCompare(text, strCurTime)){
								ToastUtils.showToast(getActivity(),
										"请补签昨天及更早！");
								return;
							}
							// Unlike the start picker, the end picker refuses a different day
							// instead of clearing the other field.
							if (!"".equals(txtTime.getText().toString().trim())) {
								if (!text.split(" ")[0].equals(txtTime.getText()
										.toString().trim().split(" ")[0])) {
									ToastUtils.showToast(getActivity(),
											"请在同一天内补签!");
									return;
								} else {
									if (text.equals(txtTime.getText().toString()
											.trim())) {
										ToastUtils.showToast(getActivity(),
												"不能在同一时间段补签!");
										return;
									}
								}
							}
							// 开始时间不能等于结束时间 提示
							if (!TextUtils.isEmptyString(txtTime.getText()
									.toString().trim())
									&& (text + ":00").equals(txtTime.getText()
											.toString().trim())) {
								ToastUtils.showToast(getActivity(),
										"不能等于签到时间!");
								return;
							} else {
								if (!"".equals(txtTime.getText().toString()
										.trim())) {
									// True when the new end is earlier than the sign-in. For
									// example, end 08:15 against sign-in 09:00 is refused, and end
									// 18:00 is accepted.
									isTrue = dateTimeCompare3(text, txtTime.getText()
											.toString().trim());
								}

							}
							
								// 结束时间 小于 开始时间 提示
								if (isTrue) {
									ToastUtils.showToast(getActivity(),
											"不能小于签到时间!");
								} else {
									txtqtTime.setText(text + ":00");
								}
							}
					}).build();
			mDialogHourMinute2.show(getActivity().getSupportFragmentManager(),
					"all");
			break;
		case R.id.rll_select_leader:
			Intent it = new Intent(getActivity(), SelectLeaderActivity.class);
			startActivityForResult(it, requestCode);
			break;
		case R.id.rll_ok:
			// Checks run in this order: times, reason, then leader. The first failure shows its
			// toast and returns, so no upload starts.
			String strTime = txtTime.getText().toString();
			String strEndTime = txtqtTime.getText().toString();
			if (strTime.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "签到时间不能为空!");
				return;
			}
			if (strEndTime.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "签退时间不能为空!");
				return;
			}

			String strSign = txt_yuanyin_value.getText().toString();

			if (TextUtils.isEmptyString(strSign)) {
				ToastUtils.showToast(getActivity(), "请选择漏签原因!");
				return;
			}
			String strBeizhu = etBeizhu.getText().toString();

			String strLeaderCode = gLeaderCode;
			// The leader code is not required in workflow mode.
			if (!isWorkFlow) {
				if (strLeaderCode.equalsIgnoreCase("")) {
					ToastUtils.showToast(getActivity(), "审核领导不能为空!");
					return;
				}
			}
			strBeginTimeA = strTime;
			strEndTimeA = strEndTime;
			strBeizhuA = strBeizhu;
			strLeaderCodeA = strLeaderCode;

			// Images come first and files second. Both are uploaded in one batch, and size
			// remembers the count so a failed submit can subtract it.
			List<Filepaths> list = new ArrayList<Filepaths>();
			list.addAll(imageList);
			list.addAll(fileList);

			// The dialog stays up through the upload, and SubmitData's callbacks dismiss it. If
			// upload ends with what == -1, the handler dismisses it.
			progressDialog.show();
			size = list.size();
			fileUpload.upload(list);
			break;
		case R.id.iv_del_bg:// 开始时间删除
			txtTime.setText("");
			break;
		case R.id.iv_del_end:// 结束日期删除
			txtqtTime.setText("");
			break;
		case R.id.rll_yuanyin_name:
			// The dialog shows the fixed items. The selection updates both strYuanyinA and the
			// visible text.
			SelectItemDialog itemDialog = new SelectItemDialog(items,
					new SelectItemDialog.ItemSelect() {

						@Override
						public void onItemClickListener(String itemValue) {
							strYuanyinA = itemValue;
							txt_yuanyin_value.setText(itemValue);
						}
					});
			itemDialog.show(getActivity().getSupportFragmentManager(), "all");
			break;
		default:
			break;
		}
	}

	/**
	 * Used only by the two pickers. Seconds are cut off, and callers append ":00".
	 */
	public String getDateToString(long time) {
		Date d = new Date(time);
		return sf.format(d);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 200 is what this fragment expects from SelectLeaderActivity. Choosing the
		// applicant's own code is refused and keeps the previous leader.
		if (requestCode == 100 && resultCode == 200) {
			String strLeaderName = data.getStringExtra("leader_name");
			String LeaderCode = data.getStringExtra("leader_code");
			if (LeaderCode.equalsIgnoreCase(gPsonCode)) {
				ToastUtils.showToast(getActivity(), "审批领导不能是申请人，请重新选择!");

			} else {
				gLeaderCode = LeaderCode;
				txtLeaderName.setText(strLeaderName);
			}
		} else if (resultCode == Activity.RESULT_OK
				&& (requestCode == 1002 || requestCode == 1001)) {// 上传图片

			Filepaths filepath = new Filepaths();

			Uri uri;
			if (data != null) {
				if (data.getData() != null) {
					uri = data.getData();
					if (uri != null
							&& uri.toString().indexOf("content://") == 0) {
						uri = Uri.parse(FileUtil.getRealPathFromUri(
								getActivity(), uri));
					}
				} else {
					uri = mTempPhotoUri;
				}
			} else {
				uri = mTempPhotoUri;
			}
			String uriStr = "";
			if (uri != null) {
				uriStr = Uri.decode(uri.getPath());
			}
			// An empty or unrecognised path fails FileUtil.isImage and is rejected with a toast.
			if (!FileUtil.isImage(uriStr)) {
				ToastUtils.showToast(getActivity(), "图片格式不正确，请重新选择！");
			} else {
				String fileName = "";
				if ("".equals(uriStr)) {
					fileName = "";
				} else {
					fileName = uriStr.substring(uriStr.lastIndexOf("/") + 1);
				}

				filepath.setFile_name(fileName);

				// Results that carried a data URI and those without one take different processing
				// routes. The stored path is whatever route returns, and a read failure adds
				// nothing to imageList.
				try {
					if (FileUtil.isImage(fileName)) {
						if (data != null) {
							if (data.getData() != null) {
								filepath.setFile_path(Uri
										.parse(ys(uri,
												fileName)));
							} else {
								filepath.setFile_path(Uri.parse(compressImage(
										uri, fileName)));
							}
						} else {
							filepath.setFile_path(Uri.parse(compressImage(uri,
									fileName)));
						}
					} else {
						filepath.setFile_path(Uri.parse(uri.toString()));
					}

					imageList.add(filepath);
					imageAdapter.notifyDataSetChanged();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					ToastUtils.showToast(getActivity(), "图片读取失败，请重新选择！");
				} catch (IOException e) {
					e.printStackTrace();
					ToastUtils.showToast(getActivity(), "图片读取失败，请重新选择！");
				}
			}

		} else if (resultCode == Activity.RESULT_OK
				&& requestCode == SELECTFILE) {

			// The selected file comes back as a Filepaths extra. Image files are refused here
			// because images go through the image picker instead.
			Bundle bundle = data.getExtras();

			if (bundle != null) {
				Filepaths filePath = (Filepaths) bundle.get("file");
				String uriStr = "";
				if (filePath.getFile_path() == null) {
					uriStr = "";
				} else {
					uriStr = filePath.getFile_path().toString();
				}

				if (!"".equals(uriStr)) {
					if (FileUtil.isImage(uriStr)) {
						ToastUtils.showToast(getActivity(), "附件上传不支持图片！");
					} else {

						// The path is rebuilt from its string form before the entry is added to
						// fileList.
						Uri uri = Uri.parse(uriStr);

						filePath.setFile_path(uri);
						fileList.add(filePath);
						fileAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	// 补卡申请提交
	private void SubmitData(final String parmTime, final String parmEndTime,
			final String parmYuanyin, final String parmBeizhu,
			final String parmLeaderCode, final String ids) {
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = "";
		// The flag selects the endpoint, and the same flag decides below whether apply_passer_code
		// is sent.
		if (!isWorkFlow) {
			url = ContentLink.URL_PATH + "/phone/saveApply.action";
		} else {
			url = ContentLink.URL_PATH + "/phone/userDefined/saveApply.action";
		}
		RequestParams params = new RequestParams();

		params.put("apply_name", "补卡申请");
		params.put("apply_type", Dictionary.BUKA);
		params.put("emp_code", gPsonCode);
		params.put("s_time", parmTime);
		params.put("e_time", parmEndTime);
		params.put("apply_main", parmYuanyin);
		params.put("apply_remark", parmBeizhu);
		if (!isWorkFlow) {
			params.put("apply_passer_code", parmLeaderCode);
		}
		// Comma-joined attachment IDs from the handler, or "" when nothing was uploaded.
		params.put("apply_file", ids);

		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				submitRetried = false;
				if (statusCode == 200) {

					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					String retData = new String(responseBody);
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						// On this result code the draft is removed and the activity is finished.
						// Any other code shows the server's message and subtracts this submit's
						// attachment count from FileUpload's up count.
						if (return_status.equalsIgnoreCase("10000001")) {
							SharedPreferences sharedPreferences = getActivity()
									.getSharedPreferences(pkId,
											getActivity().MODE_PRIVATE);
							sharedPreferences.edit().putString("buka", null)
									.commit();
							// 销毁当前页面
							getActivity().finish();
						} else {
							if (fileUpload.getUpNum() > 0) {
								fileUpload.setUpNum(fileUpload.getUpNum()
										- size);
							}
							ToastUtils.showToast(getActivity(), return_info);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On 401 the token is exchanged and the same request is sent again once with
				// identical parameters.
				if (statusCode == 401 && !submitRetried) {
					submitRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					SubmitData(parmTime, parmEndTime, parmYuanyin, parmBeizhu,
							parmLeaderCode, ids);
				} else {
					// On any other failure, or a second 401, the attachment count is subtracted
					// and the flag is reset for the next submit.
					submitRetried = false;
					if (fileUpload.getUpNum() > 0) {
						fileUpload.setUpNum(fileUpload.getUpNum() - size);
					}
				}
				// This also runs right after a retry is sent, so the spinner closes while the
				// resent request is still in flight.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
	}

	private void getInitDate() {
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH + "/phone/getServerTime.action";
		RequestParams params = new RequestParams();

		params.put("enterpriseId", gEnterpriseId);

		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				initDateRetried = false;
				if (statusCode == 200) {

					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					String retData = new String(responseBody);
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						if (return_status.equalsIgnoreCase("10000001")) {
							// The server time replaces the device time and becomes the reference
							// for the pickers' before-today rule.
							strCurTime = jsonObject.getString("severTime");
							// optString returns "" for a missing key and "null" for a JSON null.
							// Both leave jieZhiDay unchanged. A non-numeric value throws, is
							// caught below, and skips setBginDay.
							String jizhirq = jsonObject.optString("lastDate");
							if (jizhirq!=null&&!"".equals(jizhirq)&&!"null".equalsIgnoreCase(jizhirq)) {
								jieZhiDay = Integer.parseInt(jizhirq);
							}
							setBginDay();
							
						} else {
							ToastUtils.showToast(getActivity(), return_info);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On 401 the token is exchanged and the time request is sent again once.
				if (statusCode == 401 && !initDateRetried) {
					initDateRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					getInitDate();
				} else {
					initDateRetried = false;
				}
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
	}

	// 日历大小比较
	private boolean dateTimeCompare(String strDate1, String strDate2) {
		boolean bResult = false;
		SimpleDateFormat sf3 = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date dt1 = sf3.parse(strDate1);
			Date dt2 = sf3.parse(strDate2);
			if (dt1.getTime() < dt2.getTime()) {
				bResult = true;
			} else {
				bResult = false;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return bResult;
	}

	// 日历大小比较
	private boolean dateTimeCompare2(String strDate1, String setMonth) {
		boolean bResult = false;
		SimpleDateFormat sf4 = new SimpleDateFormat("yyyy-MM");
		try {
			Date dt1 = sf4.parse(strDate1);
			Date dt2 = sf4.parse(setMonth);
			if (dt1.getTime() < dt2.getTime()) {
				bResult = true;
			} else {
				bResult = false;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return bResult;
	}

	/**
	 * Minute-granular: true only if strDate1 is strictly earlier. Seconds after HH:mm are ignored,
	 * and a parse failure yields false.
	 */
	private boolean dateTimeCompare3(String strDate1, String strDate2) {
		boolean bResult = false;
		SimpleDateFormat sf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			Date dt1 = sf2.parse(strDate1);
			Date dt2 = sf2.parse(strDate2);
			if (dt1.getTime() < dt2.getTime()) {
				bResult = true;
			} else {
				bResult = false;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return bResult;
	}
}
