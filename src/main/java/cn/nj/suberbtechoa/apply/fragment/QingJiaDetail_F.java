/*
 * Shows one saved leave application, loaded by its id from the server, and either lets the
 * applicant edit and resubmit it or shows it read-only with a forward action. The view is built
 * once: widgets are wired, the server time and cut-off day are fetched, then the detail is loaded,
 * and only a pass value of "0" keeps the form editable. Picking a leave type and a start and end
 * time fills num, strHoursA and the pickers' defaults, and the leaveApplyTime request turns a
 * range into a duration. Submitting first uploads new attachments through FileUpload, whose
 * message reaches handler, which joins old and new attachment ids and calls UpdateData. Each
 * request made in this class retries once after a 401 by exchanging the token, and a successful
 * submit, forward or revoke broadcasts a refresh and closes the activity.
 */
package cn.nj.suberbtechoa.apply.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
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
import cn.nj.suberbtechoa.apply.ForwardDialogActivity;
import cn.nj.suberbtechoa.apply.QingjiaTypeActivity;
import cn.nj.suberbtechoa.apply.SelectLeaderActivity;
import cn.nj.suberbtechoa.apply.adapter.ReaderListAdapter;
import cn.nj.suberbtechoa.approval.adapter.RelayListAdapter;
import cn.nj.suberbtechoa.file.FileSelectActivity;
import cn.nj.suberbtechoa.file.FileUpload;
import cn.nj.suberbtechoa.file.adapter.FileAdapter;
import cn.nj.suberbtechoa.file.adapter.ImageAdapter;
import cn.nj.suberbtechoa.model.EnterpriceInfo;
import cn.nj.suberbtechoa.model.Filepaths;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.CalendarUtil;
import cn.nj.suberbtechoa.utils.FileUtil;
import cn.nj.suberbtechoa.utils.ImageType;
import cn.nj.suberbtechoa.utils.QinjiaUtil;
import cn.nj.suberbtechoa.utils.SharedPerferenceUtil;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.DateWindow;
import cn.nj.suberbtechoa.widget.DateWindow.OnDatePickedListener;
import cn.nj.suberbtechoa.widget.MyListView;
import cn.nj.suberbtechoa.widget.pickview.TimePickerDialog;
import cn.nj.suberbtechoa.widget.pickview.data.Type;
import cn.nj.suberbtechoa.widget.pickview.listener.OnDateSetListener;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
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

public class QingJiaDetail_F extends BaseFragment implements OnClickListener {
	private TextView txt_qingjia_type, txt_qingjia_num;
	private ImageView iv_arrow_1;
	/**
	 * Shows the leave duration; the submit check only tests that it is not empty, while the value
	 * actually sent is strHoursA.
	 */
	EditText etHours;
	EditText etReason, etBeizhu;
	private RelativeLayout layout_nianjia;
	RelativeLayout rll_send_pson_name;
	TextView txt_send_pson_name, txtPson, txtDept, txtTimeBegin, txtTimeEnd,
			txtLeaderName, txt_pson_time;// 申请人，申请部门，审批领导
	RelativeLayout rllOK, rllTimeBegin, rllTimeEnd;
	RelativeLayout rllForward;// 转发
	RelativeLayout rllSelectLeader;// 选择领导
	private MyListView lv, lv2;// 审批 存档
	private MyListView lv_fujian;
	private GridView gv;
	private DateWindow dateWin, dateWin2;// 时间控件
	private RelayListAdapter adapter;
	private ReaderListAdapter readeradapter;
	private ImageAdapter imageAdapter;
	private FileAdapter fileAdapter;
	private List<Map<String, String>> relayData, readerData;

	Button btn_apply_discharge;
	LinearLayout ll_apply_discharge;

	private View layout;

	ImageView ivArrow;
	/**
	 * Millisecond positions the time-of-day pickers open at; set from the clock in initView, moved
	 * to the next work day by setBginDay, and overwritten with each picked value.
	 */
	long gLBeginTime = 0;
	long gLEndTime = 0;

	String gApplyID = "";
	String gLeaderCode = "";
	String gPsonCode = "";
	String gPsonName = "";
	/**
	 * The fields ending in A are a snapshot taken when submit is pressed, because UpdateData runs
	 * later from handler, after the upload finishes, and reads them from there.
	 */
	private String strBeizhuA;
	private String strCurTime;
	private String strBeginTimeA;
	private String strEndTimeA;
	/**
	 * Duration sent as "days" by UpdateData; it starts as the loaded value, is replaced by the
	 * server's total minutes or the day count from setEditTextHour, and is emptied when a range is
	 * rejected.
	 */
	private String strHoursA;
	private String strReasonA;
	private String strLeaderCodeA;
	private String gEnterpriseId;
	private String strLeaveNameA;
	/**
	 * Remaining or allowed balance for the chosen type, from the type picker's "num" extra or from
	 * QinjiaUtil.getNum in InitData; 0 or below disables the form for 年假 and 调休.
	 */
	private double num;// 剩余（累计）时间 天
	/**
	 * Shared minute-precision format used by getDateToString and dateTimeCompare; parse reads only
	 * the leading text, so a trailing ":00" seconds part is ignored.
	 */
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	// 请假类型审批领导跳转页面标识码
	private int requestCode = 100;
	// 转发跳转页面标识码
	private int requestCode2 = 700;

	/**
	 * Day of month read from the server's lastDate; it stays 0 when that field is empty or the
	 * text null, so every day of the month then counts as past it.
	 */
	private int jieZhiDay;
	private String beginDay;

	private List<Filepaths> imageList;
	private EnterpriceInfo mEnterpriceInfo;
	private RelativeLayout add_image, add_file;
	private FileUpload fileUpload;
	private Dialog progressDialog;
	/**
	 * Request codes, each matched in onActivityResult together with the result code its screen
	 * returns: 100 with 200 for a leader, 700 with 800 for a forward, 2000 for a file, 200 with
	 * 201 for a leave type.
	 */
	private final int SELECTFILE = 2000;
	private List<Filepaths> fileList;
	private int requestQinjia = 200;
	private int resultQinjia = 201;
	String gUserId = "";

	private String applyType = "01"; // 01请假

	/**
	 * Number of attachments handed to FileUpload on the last submit; the failure paths of
	 * UpdateData subtract it from the uploader's counter.
	 */
	private int size = 0;
	/**
	 * One flag per request: set before the single retry after a 401, cleared on any success or on
	 * the second failure, so the call is resent at most once in a row.
	 */
	private boolean initRetried = false;
	private boolean updateRetried = false;
	private boolean forwardRetried = false;
	private boolean leaveTimeRetried = false;
	private boolean initDateRetried = false;
	private boolean dischargeRetried = false;
	Boolean isDischarge = false;
	/**
	 * Taken from the arguments; true selects the userDefined update endpoint, drops the leader
	 * requirement and locks the leader picker. It is unboxed wherever it is read.
	 */
	Boolean isWorkFlow;

	// 文件上传完成后提交申请
	Handler handler = new Handler(new Handler.Callback() {
		// Receives FileUpload's result after submit and sends the update; what -1 ends the submit
		// with a re-login message, otherwise obj holds the new attachment ids.
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == -1) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				ToastUtils.showToast(getActivity(), "用户过期，重新登录！");
				return false;
			}

			@SuppressWarnings("unchecked")
			List<String> idList = (List<String>) msg.obj;

			// Builds one comma-separated id list: ids of just-uploaded files first, then the pkIds
			// of attachments already on the server.
			String ids = "";

			if (idList != null && idList.size() > 0) {
				for (String id : idList) {
					ids += id + ",";
				}
			}

			// Only entries loaded by InitData hold a String path; ones picked in this session hold
			// a Uri, so this test keeps existing attachments and skips new ones that are already
			// in idList. Example: idList [a, b] and one kept image with pkId 7 give "a,b,7,".
			for (Filepaths f : imageList) {
				if (f.getFile_path() instanceof String) {
					ids += f.getPkId() + ",";
				}
			}

			for (Filepaths f : fileList) {
				if (f.getFile_path() instanceof String) {
					ids += f.getPkId() + ",";
				}
			}
			// Drops the trailing comma, turning "a,b,7," into "a,b,7"; with no attachments the
			// list stays empty and is sent as an empty string.
			if (!"".equals(ids)) {
				ids = ids.toString().substring(0, ids.length() - 1);
			}

			UpdateData(strLeaveNameA, gApplyID, strBeginTimeA, strEndTimeA,
					strHoursA, strReasonA, strBeizhuA, strLeaderCodeA,
					ids.toString());
			return false;
		}
	});

	Type type;

	public QingJiaDetail_F() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Returns the view built earlier so a recreated view keeps its state, and initView, its
		// listeners and both requests run only once per fragment instance.
		if (layout != null) {
			return layout;
		}

		// Placeholder pickers so the day-based branches of onClick have a window before setBginDay
		// replaces them with ones starting at the next work day.
		dateWin = new DateWindow(getActivity(), null);
		dateWin2 = new DateWindow(getActivity(), null);

		layout = inflater.inflate(R.layout.qingjia_detail_f, container, false);

		initView();
		initFileView();
		return layout;
	}

	private void initView() {
		mEnterpriceInfo = (EnterpriceInfo) SharedPerferenceUtil.readObject(
				getActivity(), SharedPerferenceUtil.QIYEINFO,
				SharedPerferenceUtil.QIYEINFO_OBJ);

		// Enterprise id saved at login; getInitDate sends it to obtain the server time.
		gEnterpriseId = getActivity()
				.getSharedPreferences("myuser", getActivity().MODE_PRIVATE)
				.getString("my_enterprise_id", "");
		// 返回图标点击事件
		ImageView img_back = (ImageView) layout.findViewById(R.id.imgBack);
		img_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		// Arguments supplied by the hosting activity; apply_id drives InitData, and the person
		// code later blocks choosing the applicant as the approving leader.
		String strApplyID = "";
		Bundle bundle = getArguments();// 从接收activity中获取传参
		if (bundle != null) {
			// 申请ID
			strApplyID = bundle.getString("apply_id");
			gApplyID = strApplyID;
			// 审批领导
			gLeaderCode = bundle.getString("apply_passer_code");
			// 申请人编码
			gPsonCode = bundle.getString("person_code");
			// 申请人名称
			gPsonName = bundle.getString("person_name");
			// 用户id
			gUserId = bundle.getString("user_id");
			// 是否走流程
			isWorkFlow = bundle.getBoolean("isWorkFlow");
		}

		// Uses the device clock until getInitDate replaces strCurTime with the server time; the
		// format-then-parse round trip cuts the value down to whole seconds.
		Date date = new Date();
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		strCurTime = format.format(date) + "";
		try {
			gLBeginTime = format.parse(strCurTime).getTime();
			gLEndTime = format.parse(strCurTime).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		txt_pson_time = (TextView) layout.findViewById(R.id.txt_pson_time);

		rll_send_pson_name = (RelativeLayout) layout
				.findViewById(R.id.rll_send_pson_name);
		txt_send_pson_name = (TextView) layout
				.findViewById(R.id.txt_send_pson_name);

		// 申请人
		txtPson = (TextView) layout.findViewById(R.id.txt_apply_name);
		// 申请部门
		txtDept = (TextView) layout.findViewById(R.id.txt_depmnt_name);
		// 开始时间
		rllTimeBegin = (RelativeLayout) layout.findViewById(R.id.rll_time_begin);
		rllTimeBegin.setOnClickListener(this);
		txtTimeBegin = (TextView) layout.findViewById(R.id.txt_time_begin);
		// 结束时间
		rllTimeEnd = (RelativeLayout) layout.findViewById(R.id.rll_time_end);
		rllTimeEnd.setOnClickListener(this);
		txtTimeEnd = (TextView) layout.findViewById(R.id.txt_time_end);
		// 请假类型选择
		layout_nianjia = (RelativeLayout) layout.findViewById(R.id.layout_nianjia);
		layout_nianjia.setOnClickListener(this);

		txt_qingjia_type = (TextView) layout.findViewById(R.id.txt_qingjia_type);
		txt_qingjia_num = (TextView) layout.findViewById(R.id.txt_qingjia_num);
		iv_arrow_1 = (ImageView) layout.findViewById(R.id.iv_arrow_1);
		// 请假时间
		etHours = (EditText) layout.findViewById(R.id.et_time_total);

		// 请假事由
		etReason = (EditText) layout.findViewById(R.id.et_reason_name);

		// 备注
		etBeizhu = (EditText) layout.findViewById(R.id.et_checkin_beizhu);

		// 选择领导
		rllSelectLeader = (RelativeLayout) layout.findViewById(R.id.rll_select_leader);
		rllSelectLeader.setOnClickListener(this);
		// 审批领导名称
		txtLeaderName = (TextView) layout.findViewById(R.id.tv_value_type);

		ivArrow = (ImageView) layout.findViewById(R.id.iv_arrow);

		rllOK = (RelativeLayout) layout.findViewById(R.id.rll_ok);
		rllOK.setOnClickListener(this);

		// 转发
		rllForward = (RelativeLayout) layout.findViewById(R.id.rl_forward);
		rllForward.setOnClickListener(this);

		// 审批流程listview
		lv = (MyListView) layout.findViewById(R.id.lv_shenpi);
		// 存档listview
		lv2 = (MyListView) layout.findViewById(R.id.lv_cundang);

		// The two requests run independently; getInitDate only sets picker defaults, and InitData
		// fills the form, so their replies can arrive in either order.
		getInitDate();
		// The type text is still empty here, so this disables the time, leader and submit rows and
		// hides the add buttons until a type is known.
		status(false, "");
		btn_apply_discharge = (Button) layout.findViewById(R.id.btn_apply_discharge);
		ll_apply_discharge = (LinearLayout) layout.findViewById(R.id.ll_apply_discharge);
		btn_apply_discharge.setOnClickListener(this);
		InitData(strApplyID);
	}

	/**
	 * Enables or locks the editing controls from the current type text and num; flag asks for a
	 * "balance too low" toast. Locking also clears both times and the duration, so a picked range
	 * cannot outlive a lost balance.
	 */
	private void status(boolean flag, String name) {
		String type = txt_qingjia_type.getText().toString();
		// Locks when no type is shown, or when name is 年假 or 调休 and num is 0 or less; other types
		// stay open whatever num holds.
		if ("".equals(type) || (num <= 0 && ("年假".equals(name) || "调休".equals(name)))) {
			if (flag && num <= 0) {
				ToastUtils.showToast(getActivity(), "您的假期不足！");
			}
			rllTimeBegin.setEnabled(false);
			rllTimeEnd.setEnabled(false);
			rllSelectLeader.setEnabled(false);
			rllOK.setEnabled(false);
			txtTimeBegin.setText("");
			txtTimeEnd.setText("");
			etHours.setText("");
			layout.findViewById(R.id.btn_add_image).setVisibility(View.GONE);
			layout.findViewById(R.id.btn_add_file).setVisibility(View.GONE);
		} else {
			rllTimeBegin.setEnabled(true);
			rllTimeEnd.setEnabled(true);
			rllSelectLeader.setEnabled(true);
			rllOK.setEnabled(true);
			layout.findViewById(R.id.btn_add_image).setVisibility(View.VISIBLE);
			layout.findViewById(R.id.btn_add_file).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Derives picker defaults from strCurTime: both start on the next work day from QinjiaUtil,
	 * and for the five hour-based types the start and end millis become that day at the
	 * enterprise's work start and end times.
	 */
	private void setBginDay() {

		String strCurTime2_1 = QinjiaUtil.getNextWorkDay(strCurTime);
		String strCurTime2_2 = QinjiaUtil.getNextWorkDay(strCurTime);
		String timeb = "";
		String timee = "";
		// Only these types take the work hours; for others timeb and timee stay empty and both
		// millis keep the time of day getNextWorkDay returned.
		if ("年假".equals(txt_qingjia_type.getText().toString())
				|| "调休".equals(txt_qingjia_type.getText().toString())
				|| "事假".equals(txt_qingjia_type.getText().toString())
				|| "病假".equals(txt_qingjia_type.getText().toString())
				|| "工伤假".equals(txt_qingjia_type.getText().toString())) {
			timeb = mEnterpriceInfo.getBeginTimeShangBan();
			timee = mEnterpriceInfo.getEndTimeShangBan();
		}
		dateWin = new DateWindow(getActivity(), null,
				strCurTime2_1.split(" ")[0]);
		dateWin2 = new DateWindow(getActivity(), null,
				strCurTime2_2.split(" ")[0]);
		// Example: a next work day of yyyy-MM-dd with work times 09:00 and 18:00 yields
		// "yyyy-MM-dd 09:00:00" and "yyyy-MM-dd 18:00:00", whose millis become the pickers'
		// starting points.
		try {
			if (!"".equals(timeb)) {
				strCurTime2_1 = strCurTime2_1.split(" ")[0] + " " + timeb
						+ ":00";
			}

			if (!"".equals(timee)) {
				strCurTime2_2 = strCurTime2_2.split(" ")[0] + " " + timee
						+ ":00";
			}
			dateWin = new DateWindow(getActivity(), null,
					strCurTime2_1.split(" ")[0]);
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			gLBeginTime = format.parse(strCurTime2_1).getTime();
			gLEndTime = format.parse(strCurTime2_2).getTime();
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		// Reads the day of month from strCurTime and compares it with jieZhiDay: day 20 with a
		// cut-off of 25 calls getMonth with -1, day 26 with 0. Any parse failure leaves beginDay
		// unchanged.
		try {
			int today = Integer.parseInt(strCurTime.split(" ")[0].split("-")[2]);
			if (today > jieZhiDay) {
				beginDay = CalendarUtil.getMonth(strCurTime, 0);
			} else {
				beginDay = CalendarUtil.getMonth(strCurTime, -1);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Routes taps on the wired rows: revoke, forward, submit, leader choice, the two time rows and
	 * the type row.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_apply_discharge:
			// 申请撤回
			DischargeApply(gApplyID);
			break;
		case R.id.rl_forward:
			Intent intent = new Intent(getActivity(), ForwardDialogActivity.class);
			startActivityForResult(intent, requestCode2);
			break;
		// Checks the form in order and stops at the first empty field with its own toast; the
		// leader is only required when the application does not follow a workflow.
		case R.id.rll_ok:
			String leave_name = txt_qingjia_type.getText().toString();
			if (leave_name.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "请选择请假类型!");
				return;
			}
			String strBeginTime = txtTimeBegin.getText().toString();
			if (strBeginTime.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "开始时间不能为空!");
				return;
			}
			String strEndTime = txtTimeEnd.getText().toString();
			if (strEndTime.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "结束时间不能为空!");
				return;
			}
			String strHours = etHours.getText().toString();
			if (strHours.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "请假时间合计不能为空!");
				return;
			}
			String strReason = etReason.getText().toString();
			if (strReason.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "请假事由不能为空!");
				return;
			}
			String strBeizhu = etBeizhu.getText().toString();
			String strLeaderCode = gLeaderCode;
			// gLeaderCode comes from the first loaded passer or from the leader picker, so a
			// loaded application normally passes this check unchanged.
			if (!isWorkFlow && strLeaderCode.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "审核领导不能为空!");
				return;
			}

			// Snapshot for handler; it must be taken before upload starts because handler reads
			// these fields when FileUpload posts its message.
			strBeginTimeA = strBeginTime;
			strEndTimeA = strEndTime;
			strReasonA = strReason;
			strBeizhuA = strBeizhu;
			strLeaderCodeA = strLeaderCode;

			strLeaveNameA = leave_name;

			// Images and files go to FileUpload in one list; entries loaded from the server are
			// part of it too, and their ids are also added by handler.
			List<Filepaths> list = new ArrayList<Filepaths>();
			list.addAll(imageList);
			list.addAll(fileList);
			progressDialog.show();
			size = list.size();
			fileUpload.upload(list);
			break;
		case R.id.rll_select_leader:
			Intent it = new Intent(getActivity(), SelectLeaderActivity.class);
			startActivityForResult(it, requestCode);
			break;
		// Day-based types (婚假, 产假, 陪产假, 丧假) use a date-only window and a local day count; other
		// types use a date-and-time dialog and let the server compute the duration.
		case R.id.rll_time_begin:
			leave_name = txt_qingjia_type.getText().toString();
			if ("婚假".equals(leave_name) || "产假".equals(leave_name)
					|| "陪产假".equals(leave_name) || "丧假".equals(leave_name)) {
				dateWin.setOnDatePickedListener(new OnDatePickedListener() {
					@Override
					public void onDatePicked(String dateString) {
						boolean isOk = false;

						// Normalises the picked text through parse and format to yyyy-MM-dd; if
						// parsing fails the text is kept as given.
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
						try {
							Date date = simpleDateFormat.parse(dateString);
							dateString = simpleDateFormat.format(date);
						} catch (ParseException e) {

						}

						// Both sides get " 00:00:00" appended so the minute format can parse them;
						// isOk is true when the end lies before the new start, and an equal start
						// and end passes here.
						if (!"".equals(txtTimeEnd.getText().toString().trim())) {
							isOk = dateTimeCompare(getDateTime(txtTimeEnd
									.getText().toString().trim()),
									getDateTime(dateString));
						}
						if (isOk) {
							ToastUtils.showToast(getActivity(), "不能大于结束时间!");
							return;
						}
						txtTimeBegin.setText(dateString);
						if (!"".equals(txtTimeBegin.getText().toString())
								&& !"".equals(txtTimeEnd.getText().toString())) {
							String leave_name = txt_qingjia_type.getText().toString();
							setEditTextHour(txtTimeBegin.getText().toString(), txtTimeEnd
											.getText().toString(),leave_name);
						}

					}
				});
				dateWin.showAtLocation(getActivity().getWindow().getDecorView(),
						Gravity.BOTTOM, 0, 0);
			} else {

				// The dialog opens at gLBeginTime, which setBginDay put on the next work day's
				// start time.
				TimePickerDialog mDialogHourMinute = new TimePickerDialog.Builder()
						.setType(Type.ALL).setCurrentMillseconds(gLBeginTime)
						.setCallBack(new OnDateSetListener() {
							@Override
							public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
								// The chosen millis are kept even when the checks below reject the
								// choice, so the next opening starts there.
								gLBeginTime = millseconds;
								String text = getDateToString(millseconds);
								boolean isOk = false;
								if (!"".equals(txtTimeEnd.getText().toString().trim())) {
									isOk = dateTimeCompare(
											txtTimeEnd.getText().toString().trim(),
											text);
								}
								// The stored text carries ":00" seconds, so the new value gets the
								// same suffix before the equality test; equal and later-than-end
								// starts are both refused.
								if ((text + ":00").equals(txtTimeEnd.getText()
										.toString())) {
									ToastUtils.showToast(getActivity(), "不能等于结束时间!");
								} else if (isOk) {
									ToastUtils.showToast(getActivity(), "不能大于结束时间!");
								} else {
									txtTimeBegin.setText(text + ":00");
									if (!"".equals(txtTimeBegin.getText()
											.toString())
											&& !"".equals(txtTimeEnd.getText().toString())) {
										String leave_name = txt_qingjia_type
												.getText().toString();
										if ("婚假".equals(leave_name)
												|| "产假".equals(leave_name)
												|| "陪产假".equals(leave_name)
												|| "丧假".equals(leave_name)) {
											setEditTextHour(
													txtTimeBegin.getText().toString(),
													txtTimeEnd.getText().toString(),
													leave_name);
										} else {
											// Both ends are known, so the server computes the
											// duration and the balance checks run in
											// requestLeaveTime's reply.
											requestLeaveTime(txtTimeBegin.getText().toString(),
													txtTimeEnd.getText().toString(),
													applyType, leave_name);
										}
									}
								}
							}
						}).build();
				mDialogHourMinute.show(getActivity().getSupportFragmentManager(),
						"all");

			}
			break;
		// Mirror of the start-time case with reversed comparisons; for day-based types an end
		// equal to the start is refused here, though the start picker allows it.
		case R.id.rll_time_end:
			leave_name = txt_qingjia_type.getText().toString();
			if ("婚假".equals(leave_name) || "产假".equals(leave_name)
					|| "陪产假".equals(leave_name) || "丧假".equals(leave_name)) {
				dateWin2.setOnDatePickedListener(new OnDatePickedListener() {
					@Override
					public void onDatePicked(String dateString) {

						boolean isOk = false;

						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
						try {
							Date date = simpleDateFormat.parse(dateString);
							dateString = simpleDateFormat.format(date);
						} catch (ParseException e) {
						}

						if (!"".equals(txtTimeBegin.getText().toString()
								.trim())) {
							isOk = dateTimeCompare(
									getDateTime(dateString),
									getDateTime(txtTimeBegin.getText()
											.toString().trim()));
						}

						// isOk is true when the picked end lies before the start; equality is
						// tested on the raw yyyy-MM-dd texts.
						if (dateString.equals(txtTimeBegin.getText().toString())) {
							ToastUtils.showToast(getActivity(), "不能等于开始时间!");
						} else if (isOk) {
							ToastUtils.showToast(getActivity(), "不能小于开始时间!");
						} else {
							txtTimeEnd.setText(dateString);
							if (!"".equals(txtTimeBegin.getText().toString())
									&& !"".equals(txtTimeEnd.getText().toString())) {
								String leave_name = txt_qingjia_type
										.getText().toString();

								setEditTextHour(
										txtTimeBegin.getText().toString(), txtTimeEnd
												.getText().toString(), leave_name);
							}
						}

					}
				});
				dateWin2.showAtLocation(
						getActivity().getWindow().getDecorView(),
						Gravity.BOTTOM, 0, 0);

			} else {

				// Opens at gLEndTime, the next work day's end time by default, and stores the pick
				// in the same ":00" form as the start.
				TimePickerDialog mDialogHourMinute = new TimePickerDialog.Builder()
						.setType(Type.ALL).setCurrentMillseconds(gLEndTime)
						.setCallBack(new OnDateSetListener() {
							@Override
							public void onDateSet(TimePickerDialog timePickerView,
									long millseconds) {
								gLEndTime = millseconds;
								String text = getDateToString(millseconds);
								boolean isOk = false;
								if (!"".equals(txtTimeBegin.getText().toString().trim())) {
									isOk = dateTimeCompare(text, txtTimeBegin
											.getText().toString().trim());
								}
								if ((text + ":00").equals(txtTimeBegin.getText()
										.toString())) {
									ToastUtils.showToast(getActivity(), "不能等于开始时间!");
								} else if (isOk) {
									ToastUtils.showToast(getActivity(), "不能小于开始时间!");
								} else {
									txtTimeEnd.setText(text + ":00");
									if (!"".equals(txtTimeBegin.getText()
											.toString())
											&& !"".equals(txtTimeEnd.getText()
													.toString())) {
										String leave_name = txt_qingjia_type
												.getText().toString();
										if ("婚假".equals(leave_name)
												|| "产假".equals(leave_name)
												|| "陪产假".equals(leave_name)
												|| "丧假".equals(leave_name)) {
											setEditTextHour(
													txtTimeBegin.getText()
															.toString(),
													txtTimeEnd.getText()
															.toString(),
													leave_name);
										} else {
											requestLeaveTime(txtTimeBegin
													.getText().toString(),
													txtTimeEnd.getText()
															.toString(),
													applyType, leave_name);
										}

									}
								}
							}
						}).build();
				mDialogHourMinute.show(getActivity().getSupportFragmentManager(),
						"all2");
			}
			break;
		// 请假类型选择
		case R.id.layout_nianjia:
			// The type screen answers with resultQinjia and the extras leave_name, leave_days and
			// num.
			Intent intent2 = new Intent(getActivity(), QingjiaTypeActivity.class);
			startActivityForResult(intent2, requestQinjia);
			break;
		default:
			break;
		}
	}

	/**
	 * 添加图片和附件
	 */
	private void initFileView() {
		// The progress dialog is shown on submit and dismissed by handler on what -1 or by
		// UpdateData's reply; it can be cancelled with back.
		progressDialog = new Dialog(getActivity(), R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog_progress);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		TextView msg = (TextView) progressDialog
				.findViewById(R.id.id_tv_loadingmsg);
		msg.setText("努力提交中");

		// FileUpload posts its result to handler, which turns it into the update request.
		fileUpload = new FileUpload(getActivity(), handler,
				"phone/apply_file_up.action");

		imageList = new ArrayList<Filepaths>();
		gv = (GridView) layout.findViewById(R.id.gv_image);
		imageAdapter = new ImageAdapter(getActivity(), imageList, false);
		gv.setAdapter(imageAdapter);

		fileList = new ArrayList<Filepaths>();
		lv_fujian = (MyListView) layout.findViewById(R.id.lv_file);
		fileAdapter = new FileAdapter(getActivity(), fileList, false);
		lv_fujian.setAdapter(fileAdapter);
		add_image = (RelativeLayout) layout.findViewById(R.id.btn_add_image);
		add_image.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// At most five images and five files can be attached; at the limit the picker is
				// not opened.
				if (imageList.size() >= 5) {
					ToastUtils.showToast(getActivity(),
							getResources().getString(R.string.image_full));
				} else {
					setPicDialog(getActivity(), "上传图片");
				}
			}
		});

		add_file = (RelativeLayout) layout.findViewById(R.id.btn_add_file);
		add_file.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (fileList.size() >= 5) {
					ToastUtils.showToast(getActivity(), getResources()
							.getString(R.string.file_full));
				} else {
					// Picked files come back to onActivityResult under SELECTFILE as a Filepaths
					// extra named file.
					Intent intent = new Intent(getActivity(),
							FileSelectActivity.class);
					intent.putExtra("type", 1);
					startActivityForResult(intent, SELECTFILE);
				}
			}
		});
	}

	// 获取时间
	public String getDateToString(long time) {
		// Formats millis with sf, giving minutes only; callers add ":00" before showing or
		// comparing with stored text.
		Date d = new Date(time);
		return sf.format(d);
	}

	/**
	 * Handles every screen started from this fragment, matching each by request code and result
	 * code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 选择领导
		if (requestCode == this.requestCode && resultCode == 200) {
			String strLeaderName = data.getStringExtra("leader_name");
			String LeaderCode = data.getStringExtra("leader_code");

			// The picked leader is refused when its code equals the applicant's code, keeping the
			// previous leader.
			if (LeaderCode.equalsIgnoreCase(gPsonCode)) {
				ToastUtils.showToast(getActivity(), "审批领导不能是申请人，请重新选择!");
			} else {
				gLeaderCode = LeaderCode;
				txtLeaderName.setText(strLeaderName);
			}

		} else if (requestCode == requestCode2 && resultCode == 800) {
			// Only the picked code is used; the applicant's own code and name are sent as the
			// sender.
			String strForwardName = data.getStringExtra("leader_name");
			String strForwardCode = data.getStringExtra("leader_code");
			// 转发数据
			ForwardData(gApplyID, strForwardCode, gPsonCode, gPsonName);
		}

		else if (resultCode == FragmentActivity.RESULT_OK
				&& (requestCode == 1002
				|| requestCode == 1001)) {
			// Image result for request codes 1001 and 1002: a returned content Uri is turned into
			// a file path, and no data or no Uri falls back to mTempPhotoUri.
			Filepaths filepath = new Filepaths();
			Uri mImageCaptureUri = null;
			if (data != null) {
				if (data.getData() != null) {
					mImageCaptureUri = data.getData();
					if (mImageCaptureUri != null
							&& mImageCaptureUri.toString().indexOf(
							"content://") == 0) {
						mImageCaptureUri = Uri.parse(FileUtil
								.getRealPathFromUri(getActivity(),
										mImageCaptureUri));
					}
				} else {
					mImageCaptureUri = mTempPhotoUri;
				}
			} else {
				mImageCaptureUri = mTempPhotoUri;
			}

			String s = "";
			if (mImageCaptureUri != null) {
				s = Uri.decode(mImageCaptureUri.getPath());
			}
			// The decoded path must have an image extension; an empty path fails this test and the
			// picture is not added.
			if(!FileUtil.isImage(s)){
				ToastUtils.showToast(getActivity(), "图片格式不正确，请重新选择！");
				return;
			}
			// File name is the part after the last slash, for example "a/b/c.jpg" gives "c.jpg".
			String filename = "";
			if ("".equals(s)) {
				filename = "";
			} else {
				filename = s.substring(s.lastIndexOf("/") + 1);
			}
			filepath.setFile_name(filename);
			try {
				// With a returned Uri the image goes through ys, otherwise through compressImage;
				// either result is parsed into a Uri, which marks the entry as new for handler.
				if (FileUtil.isImage(filename)) {
					if (data != null) {
						if (data.getData() != null) {
							filepath.setFile_path(Uri
									.parse(ys(
											mImageCaptureUri, filename)));
						} else {
							filepath.setFile_path(Uri.parse(compressImage(
									mImageCaptureUri, filename)));
						}
					} else {
						filepath.setFile_path(Uri.parse(compressImage(
								mImageCaptureUri, filename)));
					}
				} else {
					filepath.setFile_path(Uri.parse(mImageCaptureUri.toString()));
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

		} else if (resultCode == FragmentActivity.RESULT_OK && requestCode == SELECTFILE) {
			// File result: entries with no path are ignored and image files are refused, because
			// images belong in the image grid.
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				Filepaths filePath = (Filepaths) bundle.get("file");
				String pathstr = "";
				if (filePath.getFile_path() == null) {
					pathstr = "";
				} else {
					pathstr = filePath.getFile_path().toString();
				}
				// The path string is stored back as a Uri so handler treats it as new and uploads
				// it rather than sending a pkId.
				if (!"".equals(pathstr)) {
					boolean isImage = FileUtil.isImage(pathstr);
					if(isImage){
						ToastUtils.showToast(getActivity(), "附件上传不支持图片！");
					}else{//其他格式文件
						Uri uri = Uri.parse(pathstr);	
						filePath.setFile_path(uri);
						fileList.add(filePath);
						fileAdapter.notifyDataSetChanged();
					}
				}
			}
		}else if (requestCode == requestQinjia && resultCode == resultQinjia) {
			// A new type replaces num, then setBginDay recomputes picker defaults for it and
			// status re-enables or locks the form, with a toast when the balance is gone.
			String leave_name = data.getStringExtra("leave_name");
			String leave_days = data.getStringExtra("leave_days");
			num = data.getDoubleExtra("num", 0);
			txt_qingjia_type.setText(leave_name);
			txt_qingjia_num.setText(leave_days);
			setBginDay();
			status(true, leave_name);

		}

	}

	/**
	 * Gives date-only text a midnight time so one format can parse both kinds: "yyyy-MM-dd"
	 * becomes "yyyy-MM-dd 00:00:00"; text already holding a space is returned as is.
	 */
	private String getDateTime(String time) {
		String dateTime = time;
		if (time.split(" ").length == 1) {
			dateTime += " 00:00:00";
		}
		return dateTime;
	}

	/**
	 * Turns null or the text null (any case) into "0" so QinjiaUtil gets a number string for each
	 * part of the balance.
	 */
	private String getNotEmpty(String value) {
		if (value == null || "null".equalsIgnoreCase(value)) {
			return "0";
		}
		return value;
	}

	// 请求网络数据，获取请假信息
	private void InitData(final String parmApplyID) {
		// Loads the application, fills every field, splits attachments into images and files and
		// sets edit or read-only mode from the pass value.
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH + "/phone/applyDetail.action";
		RequestParams params = new RequestParams();
		params.put("apply_Id", parmApplyID);

		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Any reply clears the retry flag; only HTTP 200 bodies are parsed, and any
				// parsing error leaves the form as it is.
				initRetried = false;
				if (statusCode == 200) {

					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						String leaveType = null;
						String strPassStatus = "";

						// Fields are read only when result is 10000001; for 10000003 the message
						// is shown, and any other result changes nothing.
						if (return_status.equalsIgnoreCase("10000001")) {	
							double dayStr = jsonObject.optDouble("day");
							String hourStr = jsonObject.optString("hour");
							String minuteStr = jsonObject.optString("miniute");
							
							JSONObject jsonObj = jsonObject.optJSONObject("root");
							String strEmpName = jsonObj.optString("emp_name");
							String strDept = jsonObj.optString("dept_name");
							String leaveApplyType = jsonObj.optString("leaveApplyType");
							String strBeginTime = jsonObj.optString("s_time");
							String strEndTime = jsonObj.optString("e_time");
							String strApplyTime = jsonObj.optString("create_time");
							// The stored duration is taken as strHoursA, so resubmitting without
							// picking new times sends the loaded value.
							String strHours = jsonObj.optString("days");
							strHoursA = strHours;
							String strReason = jsonObj.optString("apply_main");
							String strBeizhu = jsonObj.optString("apply_remark");
							String sendPsonName = jsonObj.optString("forward_object_name");
							if (!TextUtils
									.isEmptyString(sendPsonName)) {
								txt_send_pson_name.setText(sendPsonName);
								rll_send_pson_name.setVisibility(View.VISIBLE);
							} else {
								rll_send_pson_name.setVisibility(View.GONE);
							}

							jsonObj.optString("emp_code");
							String leaveLeftDays = jsonObj.optString("leaveLeftDays");
							String leaveLeftHours = jsonObj.optString("leaveLeftHours");
							String leaveLeftMins = jsonObj.optString("leaveLeftMins");
							// The remaining balance for the loaded type sets both the label and
							// num, which later gates status and the duration checks.
							String titleValue = QinjiaUtil.getTypeValue(getNotEmpty(leaveLeftDays), getNotEmpty(leaveLeftHours),
											getNotEmpty(leaveLeftMins), leaveApplyType);
							num = QinjiaUtil.getNum(getNotEmpty(leaveLeftDays),
									getNotEmpty(leaveLeftHours),
									getNotEmpty(leaveLeftMins), leaveApplyType);
							txt_qingjia_num.setText(titleValue);
							leaveType = leaveApplyType;

							// A missing passers array makes length() throw, which the catch at the
							// end absorbs with the rest of the form unfilled.
							JSONArray jsonPassArr = jsonObj.optJSONArray("passers");
							int iPassArrLen = jsonPassArr.length();
							txt_pson_time.setText(strApplyTime);
							String strLeaderName = "";
							if (iPassArrLen != 0) {
								JSONObject jsonPassFirst = jsonPassArr.getJSONObject(0);
								// The first passer's code becomes the leader sent on resubmit,
								// while the label lists all passers.
								gLeaderCode = jsonPassFirst.optString("apply_passer_code");
								String[] tmpArr = new String[iPassArrLen];
								for (int i = 0; i < iPassArrLen; i++) {
									JSONObject jsonPassObj = jsonPassArr.getJSONObject(i);
									tmpArr[i] = jsonPassObj.optString("apply_passer_name");
								}
								// Names are joined last to first, so passers A, B, C show as "C ,
								// B , A".
								for (int j = iPassArrLen - 1; j >= 0; j--) {
									strLeaderName += tmpArr[j];
									if (j != 0) {
										strLeaderName += " , ";
									}
								}

								// Only passers that have written an opinion are listed, and the
								// approval section is shown only when at least one has.
								relayData = new ArrayList<Map<String, String>>();
								Boolean isShowPassTitle = false;
								for (int i = 0; i < iPassArrLen; i++) {
									JSONObject jsonPassObj = jsonPassArr.getJSONObject(i);
									String strPassUpdateTime = jsonPassObj.optString("update_time");
									String strPassPerson = jsonPassObj.optString("apply_passer_name");
									String strPassDept = jsonPassObj.optString("apply_dept_name");
									String strPassAdvice = jsonPassObj.optString("apply_passer_main");
									Map<String, String> map = new HashMap<String, String>();
									map.put("passer_time", strPassUpdateTime);
									map.put("passer_person", strPassPerson);
									map.put("passer_dept", strPassDept);
									map.put("passer_advice", strPassAdvice);
									if (!isShowPassTitle) {
										if (!TextUtils.isEmptyString(strPassAdvice)) {
											isShowPassTitle = true;
										}
									}
									if (!TextUtils
											.isEmptyString(strPassAdvice)) {
										relayData.add(map);
									}
								}
								if (isShowPassTitle) {
									layout.findViewById(R.id.rll_section_2).setVisibility(View.VISIBLE);
								} else {
									layout.findViewById(R.id.rll_section_2).setVisibility(View.GONE);
								}

								adapter = new RelayListAdapter(getActivity(),relayData);
								lv.setAdapter(adapter);
							} else {
								layout.findViewById(R.id.rll_section_2).setVisibility(View.GONE);
							}

						
							// Readers are always collected, but the list adapter is set only when
							// there is at least one.
							JSONArray jsonReaderArr = jsonObj.optJSONArray("readers");
							int iReaderArrLen = jsonReaderArr.length();
							readerData = new ArrayList<Map<String, String>>();
							if (iReaderArrLen != 0) {
								for (int i = 0; i < iReaderArrLen; i++) {
									JSONObject jsonReaderObj = jsonReaderArr.getJSONObject(i);
									String readerName = jsonReaderObj.optString("readerName");
									String create_time = jsonReaderObj.optString("create_time");
									String readed = jsonReaderObj.optString("readed");
									String replyContent = jsonReaderObj.optString("replyContent");
									String replyStatus = jsonReaderObj.optString("replyStatus");
									String reply_time = jsonReaderObj.optString("reply_time");
									Map<String, String> map = new HashMap<String, String>();
									map.put("readerName", readerName);
									map.put("create_time", create_time);
									map.put("readed", readed);
									map.put("replyContent",replyContent);
									map.put("replyStatus", replyStatus);
									map.put("reply_time", reply_time);
									readerData.add(map);
								}
							
								readeradapter = new ReaderListAdapter(getActivity(), readerData,Dictionary.QINJIA);
								lv2.setAdapter(readeradapter);
							}

							// Any pass value other than "0" locks the form, shows forwarding and
							// hides the leader row, submit and add buttons; "0" keeps it editable
							// and shows revoke.
							strPassStatus = jsonObj.optString("pass");
							if (!strPassStatus.equalsIgnoreCase("0")) {
								rllTimeBegin.setEnabled(false);
								rllTimeEnd.setEnabled(false);
								layout_nianjia.setEnabled(false);

								iv_arrow_1.setVisibility(View.INVISIBLE);
								txt_qingjia_num.setVisibility(View.GONE);
	
								etHours.setEnabled(false);
								etReason.setEnabled(false);
								etBeizhu.setEnabled(false);
								etBeizhu.setHint("");
								rllSelectLeader.setEnabled(false);
								ivArrow.setVisibility(View.GONE);
								rllForward.setVisibility(View.VISIBLE);
								// 隐藏审批领导
								layout.findViewById(R.id.rll_leader_name).setVisibility(View.GONE);
								if (strPassStatus.equalsIgnoreCase("1")) {

									rllOK.setVisibility(View.GONE);
									fileAdapter.isDo(false);
									imageAdapter.isDo(false);
									add_image.setVisibility(View.INVISIBLE);
									add_file.setVisibility(View.INVISIBLE);
								} else {

									rllOK.setVisibility(View.GONE);
									fileAdapter.isDo(false);
									imageAdapter.isDo(false);
									add_image.setVisibility(View.INVISIBLE);
									add_file.setVisibility(View.INVISIBLE);
								}

							} else {
								// isDo(true) is passed to both adapters only in the editable case;
								// the locked case passes false.
								fileAdapter.isDo(true);
								imageAdapter.isDo(true);
								add_image.setVisibility(View.VISIBLE);
								add_file.setVisibility(View.VISIBLE);
								rllOK.setVisibility(View.VISIBLE);

								rllForward.setVisibility(View.GONE);

								// With a workflow the leader comes from the server side, so the
								// picker stays disabled.
								if (isWorkFlow) {
									rllSelectLeader.setEnabled(false);
								}

								ll_apply_discharge.setVisibility(View.VISIBLE);
							}

							txtPson.setText(strEmpName);
							txtDept.setText(strDept);

							txt_qingjia_type.setText(leaveApplyType);

							txtTimeBegin.setText(strBeginTime);
							txtTimeEnd.setText(strEndTime);

							// 按天请假的类型只显示日期
							if ("婚假".equals(leaveApplyType)
									|| "产假".equals(leaveApplyType)
									|| "陪产假".equals(leaveApplyType)
									|| "丧假".equals(leaveApplyType)) {
								// Day-based types keep only the date part; a null or the text null
								// shows as empty.
								txtTimeBegin.setText(strBeginTime == null
										|| "null".equalsIgnoreCase(strBeginTime) ? ""
										: strBeginTime.split(" ")[0]);
								txtTimeEnd.setText(strEndTime == null
										|| "null".equalsIgnoreCase(strEndTime) ? ""
										: strEndTime.split(" ")[0]);
							}
							// Duration text comes from the top-level day, hour and miniute values,
							// not from the stored days field.
							etHours.setText(CalendarUtil.checkTime(dayStr, hourStr, minuteStr));
							// Escaping first and then replacing newlines with <br> makes
							// Html.fromHtml keep line breaks while showing any angle brackets
							// typed by the user as plain text.
							strReason = android.text.TextUtils.htmlEncode(strReason).replace("\n", "<br>");
							etReason.setText(Html.fromHtml(strReason));
							if (strBeizhu.equalsIgnoreCase("null")) {
								etBeizhu.setText("");
							} else {
								strBeizhu = android.text.TextUtils.htmlEncode(strBeizhu).replace("\n", "<br>");
								etBeizhu.setText(Html.fromHtml(strBeizhu));
							}

							txtLeaderName.setText(strLeaderName);

						
							// Attachments loaded here get a String path of the server base plus
							// file_path; handler relies on that type to send their pkIds again.
							JSONArray jsonPathArray = jsonObj.optJSONArray("filepaths");
							if (jsonPathArray != null) {
								for (int i = 0; i < jsonPathArray.length(); i++) {
									JSONObject jsonPathObj = jsonPathArray.getJSONObject(i);
									String type = jsonPathObj.optString("type");
									String file_name = jsonPathObj.optString("file_name");
									String create_time = jsonPathObj.optString("create_time");
									String file_path = jsonPathObj.optString("file_path");
									String deptId = jsonPathObj.optString("deptId");
									String enterpriseId = jsonPathObj.optString("enterpriseId");
									String emp_code = jsonPathObj.optString("emp_code");
									String pkId = jsonPathObj.optString("pkId");
									Filepaths filePath = new Filepaths();
									filePath.setType(type);
									filePath.setFile_name(file_name);
									filePath.setCreate_time(create_time);
									filePath.setFile_path(ContentLink.URL_PATH + file_path);
									filePath.setDeptId(deptId);
									filePath.setEnterpriseId(enterpriseId);
									filePath.setEmp_code(emp_code);
									filePath.setPkId(pkId);
									boolean isImage = false;
									// An extension from ImageType.images, compared ignoring case,
									// puts the entry in the image grid; everything else goes to
									// the file list.
									for(String imageType:ImageType.images){
										try{
											String fileType = file_name.substring(file_name.lastIndexOf(".") + 1);
											if(imageType.equalsIgnoreCase(fileType)){
												isImage = true;
												break;
											}
										}catch(Exception e){
											
										}
										
									}
									if (isImage) {
										imageList.add(filePath);
									} else{
										fileList.add(filePath);
									}
								}
								imageAdapter.notifyDataSetChanged();
								fileAdapter.notifyDataSetChanged();

							}

						} else if (return_status.equalsIgnoreCase("10000003")) {
							ToastUtils.showToast(getActivity(), return_info);
						}

						// Re-runs status with the loaded type only for editable applications, so a
						// 年假 or 调休 with no balance left is locked and its times cleared.
						if (strPassStatus.equalsIgnoreCase("0")) {
							status(false, leaveType);
						}

					} catch (JSONException e) {															
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// A 401 exchanges the token and reloads once; a second failure just clears the
				// flag.
				if (statusCode == 401 && !initRetried) {
					initRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					InitData(parmApplyID);
				} else {
					initRetried = false;
				}
			}
		});
	}

	/**
	 * Sends the edited application; called from handler after the upload, with ids already joined
	 * into one comma-separated string.
	 */
	private void UpdateData(final String leaveApplyType, final String parmApplyID, 
			final String parmBeginTime, final String parmEndTime,
			final String parmHours, final String parmReason,final String parmBeizhu, 
			final String parmLeaderCode, final String ids) {
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = "";

		// The endpoint depends on isWorkFlow, and only the non-workflow one carries
		// apply_passer_code.
		if (!isWorkFlow) {
			url = ContentLink.URL_PATH + "/phone/updateApply.action";
		} else {
			url = ContentLink.URL_PATH + "/phone/userDefined/updateApply.action";
		}

		RequestParams params = new RequestParams();
		params.put("apply_Id", parmApplyID);
		params.put("apply_name", "请假申请");
		params.put("apply_type", "01");
		params.put("leaveApplyType", leaveApplyType);
		// Date-only times from day-based types get a midnight time so the server always receives
		// full date-times.
		params.put("s_time", getDateTime(parmBeginTime));
		params.put("e_time", getDateTime(parmEndTime));
		params.put("days", parmHours);

		params.put("apply_main", parmReason);
		params.put("apply_remark", parmBeizhu);

		if (!isWorkFlow) {
			params.put("apply_passer_code", parmLeaderCode);
		}
		params.put("apply_file", ids);

		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,	byte[] responseBody) {
				updateRetried = false;
				if (statusCode == 200) {
					// The progress dialog is closed only for HTTP 200 replies; other replies that
					// reach onSuccess leave it open.
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");

						// Result 10000001 sends refresh broadcast "0" and closes the screen; any
						// other result shows the message and keeps the form for another try.
						if (return_status.equalsIgnoreCase("10000001")) {
							sendBroadcast("0");
							getActivity().finish();
						} else {
							// Takes this submit's attachment count off the uploader's counter so a
							// retried submit does not add to it twice; the counter is left alone
							// when it is 0.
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
			public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable error) {
				error.printStackTrace();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// After a 401 the token is exchanged and the same update is sent again once with the
				// same arguments.
				if (statusCode == 401 && !updateRetried) {
					updateRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					UpdateData(leaveApplyType, parmApplyID, parmBeginTime,
							parmEndTime, parmHours, parmReason,parmBeizhu, parmLeaderCode,
							ids);
				} else {
					// A final failure rolls the uploader's counter back by size, as a rejected
					// reply does.
					updateRetried = false;
					if (fileUpload.getUpNum() > 0) {
						fileUpload.setUpNum(fileUpload.getUpNum() - size);
					}
				}
			}
		});
	}

	// 转发
	private void ForwardData(final String parmApplyID, final String parmReaderCode,
			final String parmSenderCode, final String parmSenderName) {

		// Forwards the application to the chosen reader, naming the applicant as sender; success
		// broadcasts "4" and closes the screen.
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH + "/phone/sendApply.action";
		RequestParams params = new RequestParams();
		params.put("apply_id", parmApplyID);
		params.put("reader_code", parmReaderCode);
		params.put("sender_code", parmSenderCode);
		params.put("sender_name", parmSenderName);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				forwardRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						if (return_status.equalsIgnoreCase("10000001")) {
							sendBroadcast("4");
							getActivity().finish();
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
				// One retry after a 401 with the same arguments, as in the other requests.
				if (statusCode == 401 && !forwardRetried) {
					forwardRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					ForwardData(parmApplyID, parmReaderCode,
							parmSenderCode, parmSenderName);
				} else {
					forwardRetried = false;
				}

			}
		});
	}

	/**
	 * Asks the server for the duration between the two times for the given apply type and leave
	 * type, then checks it before showing it.
	 */
	private void requestLeaveTime(final String parmBeginTime, final String parmEndTime,
			final String applyType, final String leaveApplyType) {
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH + "/phone/leaveApplyTime.action";
		RequestParams params = new RequestParams();
		// gUserId comes from the arguments; the times are sent as full date-times via getDateTime.
		params.put("EMP_ID", gUserId);
		params.put("startTime", getDateTime(parmBeginTime));
		params.put("endTime", getDateTime(parmEndTime));
		params.put("applyType", applyType);
		params.put("leaveApplyType", leaveApplyType);

		client.post(url, params, new AsyncHttpResponseHandler() {
			@SuppressWarnings("unused")
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				leaveTimeRetried = false;
				if (statusCode == 200) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						if (return_status.equalsIgnoreCase("10000001")) {
							// The old duration is cleared first, so a range rejected below leaves
							// the field empty and the submit check stops on it.
							strHoursA = "";
							etHours.setText("");
							double dayStr = jsonObject.optDouble("day");
							String hourStr = jsonObject.optString("hour");
							String minuteStr = jsonObject.optString("miniute");
							String totalMiniutes = jsonObject.optString("totalMiniutes");
							// A missing total counts as 0 and is then rejected as a zero-length
							// leave.
							totalMiniutes = TextUtils.isEmptyString(totalMiniutes) ? "0" : totalMiniutes;
							try {
								String leave_name = txt_qingjia_type.getText().toString();
								// For 年假 and 调休 the total minutes are compared straight with num;
								// a larger total is refused.
								if (Double.parseDouble(totalMiniutes) > num
										&& ("年假".equals(leave_name) || "调休".equals(leave_name))) {
									ToastUtils.showToast(getActivity(), "休假时间不足！");
									return;
								}
								// 365 * 1440 = 525600 minutes, one year; longer spans are refused.
								if (Double.parseDouble(totalMiniutes) > 365 * 1440) {
									ToastUtils.showToast(getActivity(), "时间跨度太大！");
									return;
								}
								if (Double.parseDouble(totalMiniutes) <= 0) {
									ToastUtils.showToast(getActivity(), "时长为0不用申请");
									return;
								}
								// Accepted totals become the submitted duration, while the field
								// shows the day, hour and minute text.
								strHoursA = totalMiniutes + "";
								etHours.setText(CalendarUtil.checkTime(dayStr, hourStr, minuteStr));
							} catch (Exception e) {
								// If the total is not a number, strHoursA still takes it but the
								// field is left empty, which blocks submit.
								strHoursA = totalMiniutes + "";
								etHours.setText("");
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// One retry after a 401, like the other requests.
				if (statusCode == 401 && !leaveTimeRetried) {
					leaveTimeRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					requestLeaveTime(parmBeginTime,parmEndTime,applyType,leaveApplyType);
				} else {
					leaveTimeRetried = false;
				}
			}
		});
	}

	/**
	 * Replaces the device time with the server time and reads the cut-off day, then recomputes
	 * picker defaults through setBginDay.
	 */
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
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						if (return_status.equalsIgnoreCase("10000001")) {
							// The server time overwrites the value initView took from the device
							// clock; setBginDay and a later type choice use it.
							strCurTime = jsonObject.getString("severTime");

							// lastDate is parsed only when it is present and not the text null;
							// otherwise jieZhiDay keeps its value.
							String jizhirq = jsonObject.optString("lastDate");
							if (jizhirq != null && !"".equals(jizhirq)
									&& !"null".equalsIgnoreCase(jizhirq)) {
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
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (statusCode == 401 && !initDateRetried) {
					initDateRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					getInitDate();
				} else {
					initDateRetried = false;
				}
			}
		});
	}


	/**
	 * True only when the first time is strictly earlier than the second; text sf cannot parse
	 * yields false, so a bad value never blocks a pick.
	 */
	private boolean dateTimeCompare(String strDate1, String strDate2) {
		boolean bResult = false;
		try {
			Date dt1 = sf.parse(strDate1);
			Date dt2 = sf.parse(strDate2);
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
	 * Same comparison at month precision, using a yyyy-MM format.
	 */
	@SuppressWarnings("unused")
	private boolean dateTimeCompare2(String strDate1, String strDate2) {
		boolean bResult = false;

		SimpleDateFormat sf2 = new SimpleDateFormat("yyyy-MM");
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

	/**
	 * Builds the balance label: prefix 剩余, 累计 or 总计 by type, then num with at most two decimals
	 * and 天; 2.5 gives "2.5" and 3.0 gives "3", and unknown types get no prefix.
	 */
	private String setTitle(String leave_type, double num) {
		String type = "";
		if ("年假".equals(leave_type) || "调休".equals(leave_type)) {
			type = "剩余";
		} else if ("事假".equals(leave_type) || "病假".equals(leave_type)
				|| "工伤假".equals(leave_type)) {
			type = "累计";
		} else if ("婚假".equals(leave_type) || "产假".equals(leave_type)
				|| "陪产假".equals(leave_type) || "丧假".equals(leave_type)) {
			type = "总计";
		}
		DecimalFormat format = new DecimalFormat("0.##");
		String line = type + format.format(num) + "天";
		return line;
	}

	/**
	 * Counts days for day-based types and accepts the range only when it fits within num; the
	 * result is true when accepted.
	 */
	private boolean setEditTextHour(String beginTime, String endTime,
									String leave_name) {
		double value;
		boolean result;
		// The getDays2 result is divided by 60 and by 24 and 1 is added, so an end and start with
		// a getDays2 result of 2880 give 2880 / 60 / 24 + 1 = 3.
		value = ((CalendarUtil.getDays2(getDateTime(endTime), getDateTime(beginTime)) / 60.0 / 24.0)+1);
		// A fitting count becomes strHoursA, and requestLeaveTime then fetches the server total
		// and display text; too many days clear the duration and show num as the allowed limit.
		if (value <= num) {
			strHoursA = value + "";
			requestLeaveTime(txtTimeBegin.getText().toString(), txtTimeEnd
					.getText().toString(), applyType, leave_name);
			result = true;
		} else {
			strHoursA = "";
			etHours.setText("");
			DecimalFormat df = new DecimalFormat("0.##");
			ToastUtils.showToast(getActivity(), leave_name + "规定时间为"
					+ df.format(num) + "天！");
			result = false;
		}
		return result;
	}

	/**
	 * Tells other screens to refresh; the reason text, type 0 and itemType ride along.
	 */
	private void sendBroadcast(String itemType) {
		Intent intent = new Intent(
				"applyactivity.content.broadcast.action");
		intent.putExtra("content", etReason.getText().toString().trim());
		intent.putExtra("type", 0);
		intent.putExtra("itemType", itemType);
		getActivity().sendBroadcast(intent);
	}

	/**
	 * Revokes the application by id; the server message is always shown, and result 10000001
	 * broadcasts "0" and closes the screen.
	 */
	private void DischargeApply(final String parmApplyID) {
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH + "/phone/applyRevoke.action";
		RequestParams params = new RequestParams();
		params.put("applyId", parmApplyID);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				dischargeRetried = false;

				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						ToastUtils.showToast(getActivity(), return_info);

						// 撤销成功
						if (return_status.equalsIgnoreCase("10000001")) {
							// Set just before the screen closes; nothing else in this class reads
							// it.
							isDischarge = true;
							sendBroadcast("0");
							getActivity().finish();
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
				if (statusCode == 401 && !dischargeRetried) {
					dischargeRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					DischargeApply(parmApplyID);
				} else {
					dischargeRetried = false;
				}
			}
		});
	}
}
