/*
 * Shows one travel application fetched by its id and lets the user edit and resubmit it, forward
 * it or revoke it, depending on the record's pass status and the isModify and isWorkFlow flags
 * from the fragment arguments. onCreateView builds the three-level place lists from a bundled JSON
 * asset and wires the views. It then starts two requests at once: InitData fills the form, the
 * approval history, the readers and the attachments, and getInitDate fetches the server time and
 * cutoff day that setBginDay turns into picker defaults and the earliest allowed month. Picking
 * both times calls setEditTextHour, which asks the server for the duration through loadDuration.
 * The confirm button validates the form, copies it into the *A fields and hands all attachments to
 * FileUpload, whose result reaches handler; handler builds the attachment id list and calls
 * SubmitData. Each request resends itself once after a 401 and a token exchange, and each has its
 * own retry flag.
 */
package cn.nj.suberbtechoa.apply.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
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
import cn.nj.suberbtechoa.apply.ApplyDetailActivity;
import cn.nj.suberbtechoa.apply.ForwardDialogActivity;
import cn.nj.suberbtechoa.apply.JiaoTongListActivity;
import cn.nj.suberbtechoa.apply.SelectLeaderActivity;
import cn.nj.suberbtechoa.apply.adapter.ReaderListAdapter;
import cn.nj.suberbtechoa.approval.adapter.RelayListAdapter;
import cn.nj.suberbtechoa.file.FileSelectActivity;
import cn.nj.suberbtechoa.file.FileUpload;
import cn.nj.suberbtechoa.file.adapter.FileAdapter;
import cn.nj.suberbtechoa.file.adapter.ImageAdapter;
import cn.nj.suberbtechoa.model.EnterpriceInfo;
import cn.nj.suberbtechoa.model.Filepaths;
import cn.nj.suberbtechoa.model.JsonBean;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.CalendarUtil;
import cn.nj.suberbtechoa.utils.FileUtil;
import cn.nj.suberbtechoa.utils.GetJsonDataUtil;
import cn.nj.suberbtechoa.utils.ImageType;
import cn.nj.suberbtechoa.utils.QinjiaUtil;
import cn.nj.suberbtechoa.utils.SharedPerferenceUtil;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.DialogNPV;
import cn.nj.suberbtechoa.widget.MyListView;
import cn.nj.suberbtechoa.widget.pickview.TimePickerDialog;
import cn.nj.suberbtechoa.widget.pickview.data.Type;
import cn.nj.suberbtechoa.widget.pickview.listener.OnDateSetListener;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 出差申请详情
 */
public class ChuchaiDetail_F extends BaseFragment implements View.OnClickListener {

	/**
	 * Inflated once in onCreateView; later calls return this same view, so the setup steps run
	 * only the first time.
	 */
	private View layout;

	// 申请人姓名、部门
	TextView txtPson, txtDept, txt_pson_time, txtLeaderName, txt_send_pson_name;
	// 出差开始，结束时间
	RelativeLayout rllTimeBegin, rllTimeEnd, rll_jt, rll_send_pson_name;
	// 确定，选择领导
	RelativeLayout rllOK, rllSelectLeader;	
	// 出差转发
	RelativeLayout rllForward;
	// 出差开始，结束时间
	TextView txtTimeBegin, txtTimeEnd, txt_jt;
	// 出差时间合计、事由
	EditText etHours, etReason, etBeizhu;
	// 出差出发地，达到地
	TextView etAddr, etAddr2;
	// 箭头
	ImageView ivArrow;
	private ImageView iv_jiaotong;
	// 审批意见列表
	private MyListView lv, lv2;
	// 撤销，修改
	Button btn_apply_discharge, btn_apply_modify;
	LinearLayout ll_apply_operate;
	// 撤销标志
	Boolean isDischarge = false;
	// 修改标志
	Boolean isModify = false;
	// 记录id
	String pkId = "";
	
	// 判断是否集成工作流模式
	Boolean isWorkFlow;
	private EnterpriceInfo mEnterpriceInfo;

	// 系统时间
	long gLBeginTime = 0;
	long gLEndTime = 0;

	/**
	 * Pattern without seconds, used by getDateToString and dateTimeCompare. The shown values carry
	 * a trailing ":00", and DateFormat.parse(String) ignores trailing text, so "… 09:30:00" parses
	 * as 09:30.
	 */
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
	/**
	 * Sent as applyType to the duration service; SubmitData sends the same "03" as apply_type.
	 */
	private String applyType = "03";
	/**
	 * Number of images plus files handed to fileUpload on the last confirm. A failed or rejected
	 * submit takes this amount back off fileUpload's upload counter.
	 */
	private int size = 0;
	private String gEnterpriseId;

	// 申请id
	String gApplyID = "";
	// 所选领导id
	String gLeaderCode = "";
	// 申请人id
	String gPsonCode = "";
	// 申请人Name
	String gPsonName = "";
	// 用户Id
	private String gUserId;

	/**
	 * The *A fields hold the form as validated at confirm time, because the submit happens later,
	 * in handler, after the upload finishes. strHoursA is also written by loadDuration, but
	 * confirm overwrites it with the text of etHours.
	 */
	private String strBeginTimeA;

	private String strEndTimeA;

	private String strHoursA;

	private String strAddrA;

	private String strAddr2A;

	private String strJtA;

	private String strReasonA;

	private String strBeizhuA;

	private String strLeaderCodeA;

	// 请求码
	private int requestCode = 100;
	private int requestCode2 = 700;
	private int requestJTCode = 300;
	private int resultJTCode = 301;
	
	/**
	 * Month before which no time may be picked. It stays null until setBginDay runs, and while it
	 * is null dateTimeCompare2 returns false, so the month check lets every pick through.
	 */
	private String beginDay;
	/**
	 * First the device time in "yyyy-MM-dd HH:mm:ss". getInitDate replaces it with the server's
	 * time before setBginDay reads it.
	 */
	private String strCurTime;
	/**
	 * Cutoff day of the month from the server's lastDate. It stays 0 when lastDate is empty or
	 * "null", and then every day of the month counts as past the cutoff.
	 */
	private int jieZhiDay;

	private Dialog progressDialog;
	
	private DialogNPV mDialogNPV;

	// 图片，附件GRIDVIEW
	private GridView gv;
	private ImageAdapter imageAdapter;
	private List<Filepaths> imageList;
	private MyListView lv_fujian;
	private FileAdapter fileAdapter;
	private List<Filepaths> fileList;
	private RelayListAdapter adapter;
	private ReaderListAdapter readeradapter;
	private List<Map<String, String>> relayData;
	private List<Map<String, String>> readerData;
	// 上传图片附件LAYOUT
	private RelativeLayout add_image, add_file;
	private Dictionary dictionary;
	
	private FileUpload fileUpload;
	/**
	 * Request code for FileSelectActivity; its result is accepted only with RESULT_OK.
	 */
	private final int SELECTFILE = 2000;
	/**
	 * Each of these flags guards one request, so a 401 leads to at most one token exchange and
	 * resend. The flag is cleared on any success and on the next failure.
	 */
	private boolean initRetried = false;
	private boolean loadDurationRetried = false;
	private boolean submitRetried = false;
	private boolean forwardRetried = false;
	private boolean initDateRetried = false;
	private boolean dischargeRetried = false;

	// 地址选择回调
	private DialogNPV.MyInterface myListener = new DialogNPV.MyInterface() {
		@Override
		public void setResult(int type, String text) {
			if (type == 0) {
				etAddr.setText(text);
				mDialogNPV = null;
			} else {
				etAddr2.setText(text);
				mDialogNPV = null;
			}
		}
	};

	/**
	 * The order matters here: dictionary and the place lists must exist before views use them. The
	 * detail response from initView is handled later on the main thread, after initFileView has
	 * created the image and file lists and adapters that it fills.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (layout != null) {
		} else {
			layout = inflater.inflate(R.layout.chuchai_detail_f, container,
					false);
			dictionary = new Dictionary();
			initJsonData();
			initView();
			initFileView();
		}
		return layout;
	}

	/**
	 * Reads the stored enterprise info and enterprise id, takes the record keys from the
	 * arguments, and sets both picker defaults to now. It binds every form view, then starts the
	 * detail request and the server-time request; their responses can arrive in either order.
	 */
	private void initView() {
		mEnterpriceInfo = (EnterpriceInfo) SharedPerferenceUtil.readObject(
				getActivity(),
				SharedPerferenceUtil.QIYEINFO, SharedPerferenceUtil.QIYEINFO_OBJ);
		String strEnterpriseId = getActivity()
				.getSharedPreferences("myuser",
						Context.MODE_PRIVATE)
				.getString("my_enterprise_id", "");
		gEnterpriseId = strEnterpriseId;

		// 返回按钮
		ImageView img_back = (ImageView) layout.findViewById(R.id.imgBack);
		img_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		// With no arguments, gApplyID stays "" and isWorkFlow stays null; InitData is still called
		// with "".
		Bundle bundle = getArguments();
		String strApplyID = "";
		// 获取上个画面传递过来的申请id
		if (bundle != null) {
			strApplyID = bundle.getString("apply_id");
			gApplyID = strApplyID;
			gLeaderCode = bundle.getString("apply_passer_code");
			gPsonCode = bundle.getString("person_code");
			gPsonName = bundle.getString("person_name");
			gUserId = bundle.getString("user_id");
			isWorkFlow = bundle.getBoolean("isWorkFlow");
			isModify = bundle.getBoolean("isModify");
		}
		
		// 获取开始日期
		Date date = new Date();
		// Formatting and parsing back drops the milliseconds: a clock at 10:15:30.789 gives a
		// begin and end of 10:15:30.000.
		DateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

		strCurTime = format.format(date);
				
		try {
			gLBeginTime = format.parse(strCurTime).getTime();
			// 出差结束时间的系统时间应和开始时间相同
			gLEndTime = format.parse(strCurTime).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		txtPson = (TextView) layout.findViewById(R.id.txt_apply_name);
		txtDept = (TextView) layout.findViewById(R.id.txt_depmnt_name);

		txt_pson_time = (TextView) layout.findViewById(R.id.txt_pson_time);
		rll_send_pson_name = (RelativeLayout) layout
				.findViewById(R.id.rll_send_pson_name);
		txt_send_pson_name = (TextView) layout
				.findViewById(R.id.txt_send_pson_name);

		rllTimeBegin = (RelativeLayout) layout
				.findViewById(R.id.rll_time_begin);
		rllTimeBegin.setOnClickListener(this);

		txtTimeBegin = (TextView) layout.findViewById(R.id.txt_time_begin);

		rllTimeEnd = (RelativeLayout) layout.findViewById(R.id.rll_time_end);
		rllTimeEnd.setOnClickListener(this);
		txtTimeEnd = (TextView) layout.findViewById(R.id.txt_time_end);

		etHours = (EditText) layout.findViewById(R.id.et_time_total);

		etReason = (EditText) layout.findViewById(R.id.et_reason_name);

		etAddr = (TextView) layout.findViewById(R.id.et_chuchai_addr);
		etAddr.setOnClickListener(this);
		etAddr2 = (TextView) layout.findViewById(R.id.et_chuchai_addr2);
		etAddr2.setOnClickListener(this);

		rll_jt = (RelativeLayout) layout.findViewById(R.id.rll_jt);
		rll_jt.setOnClickListener(this);
		txt_jt = (TextView) layout.findViewById(R.id.txt_jt);

		etBeizhu = (EditText) layout.findViewById(R.id.et_checkin_beizhu);
		iv_jiaotong = (ImageView) layout.findViewById(R.id.iv_jiaotong);

		// 选择领导
		rllSelectLeader = (RelativeLayout) layout
				.findViewById(R.id.rll_select_leader);
		rllSelectLeader.setOnClickListener(this);
		txtLeaderName = (TextView) layout.findViewById(R.id.tv_value_type);
		ivArrow = (ImageView) layout.findViewById(R.id.iv_arrow);

		rllOK = (RelativeLayout) layout.findViewById(R.id.rll_ok);
		rllOK.setOnClickListener(this);
		
		rllForward = (RelativeLayout) layout.findViewById(R.id.rl_forward);
		rllForward.setOnClickListener(this);

		lv = (MyListView) layout.findViewById(R.id.lv_shenpi);
		lv2 = (MyListView) layout.findViewById(R.id.lv_cundang);
		btn_apply_discharge = (Button) layout.findViewById(R.id.btn_apply_discharge);
		btn_apply_modify = (Button) layout.findViewById(R.id.btn_apply_modify);
		ll_apply_operate = (LinearLayout) layout.findViewById(R.id.ll_apply_operate);
		btn_apply_discharge.setOnClickListener(this);
		
		// 获取详细信息
		InitData(strApplyID);
		// 初始化系统时间
		getInitDate();
	}
	
	// 设置开始时间
	private void setBginDay() {
		String timeb = mEnterpriceInfo.getBeginTimeShangBan();
		String timee = mEnterpriceInfo.getEndTimeShangBan();
		String strCurTime2_1 = QinjiaUtil.getNextWorkDay(strCurTime);
		String strCurTime2_2 = QinjiaUtil.getNextWorkDay(strCurTime);
		// 如果开始时间不为空，取上班开始时间
		if (!"".equals(timeb)) {
			strCurTime2_1 = strCurTime2_1.split(" ")[0] + " " + timeb + ":00";
		}
		
		// 如果结束时间不为空，取上班结束时间
		if (!"".equals(timee)) {
			strCurTime2_2 = strCurTime2_2.split(" ")[0] + " " + timee + ":00";
		}
		
		try {
			DateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			gLBeginTime = format.parse(strCurTime2_1).getTime();
			gLEndTime = format.parse(strCurTime2_2).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// Day-of-month test: a day past jieZhiDay (say 26 against 25) uses month offset 0; a day
		// on or before it (25 or earlier) uses offset -1, so the previous month stays open. Any
		// error leaves beginDay as it was.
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

	@Override
	public void onClick(View v) {

		// Dispatches clicks from the views that registered this fragment in initView, and from the
		// modify button registered in InitData.
		switch (v.getId()) {
		// 作废申请
		case R.id.btn_apply_discharge:
			DischargeApply(gApplyID);
			break;
		// 修改申请
		case R.id.btn_apply_modify:
			// Opens the edit screen for this record with request code 200; when that screen
			// returns RESULT_OK, onActivityResult closes this activity.
			Intent intentModify = new Intent(getActivity(), ApplyDetailActivity.class);
			intentModify.putExtra("apply_type", Dictionary.CHUCHAI);
			intentModify.putExtra("apply_id", gApplyID);
			intentModify.putExtra("apply_passer_code", gLeaderCode);
			intentModify.putExtra("isModify", true);
			startActivityForResult(intentModify, 200);
			break;
		// 选择地址
		case R.id.et_chuchai_addr:
			showCityPicker(0);
			break;
		// 选择地址2
		case R.id.et_chuchai_addr2:
			showCityPicker(1);
			break;
			//转发
		case R.id.rl_forward:
			// ForwardDialogActivity answers with result code 800 and a leader_code, which
			// onActivityResult passes to ForwardData.
			Intent intent1 = new Intent(getActivity(),
					ForwardDialogActivity.class);
			startActivityForResult(intent1, requestCode2);
			break;
		//交通工具
		case R.id.rll_jt:
			// Sends the current transport text as "value"; the answer under result code 301
			// replaces txt_jt.
			Intent it2 = new Intent(getActivity(), JiaoTongListActivity.class);
			it2.putExtra("value", txt_jt.getText().toString().trim());
			startActivityForResult(it2, this.requestJTCode);
			break;
		// 确定
		case R.id.rll_ok:
			// 出差时间起
			String strBeginTime = txtTimeBegin.getText().toString();
			if (strBeginTime.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "开始时间不能为空!");
				return;
			}

			// 出差时间止
			String strEndTime = txtTimeEnd.getText().toString();
			if (strEndTime.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "结束时间不能为空!");
				return;
			}

			// 出差时间合计
			String strHours = etHours.getText().toString();
			if (strHours.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "出差时间合计不能为空!");
				return;
			}

			// 出差出发地
			String strAddr = etAddr.getText().toString();
			if (strAddr.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "出差起始地不能为空!");
				return;
			}

			// isConSpeCharacters returns true when only allowed characters remain, so the negation
			// rejects any other character.
			if (!isConSpeCharacters(etAddr.getText().toString().trim())) {
				ToastUtils.showToast(getActivity(), "地名不能包含特殊字符！");
				return;
			}
			// 出差达到地
			String strAddr2 = etAddr2.getText().toString();
			if (strAddr2.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "出差目的地不能为空!");
				return;
			}
			if (!isConSpeCharacters(etAddr2.getText().toString().trim())) {
				ToastUtils.showToast(getActivity(), "地名不能包含特殊字符！");
				return;
			}
			// 交通工具
			String strJt = txt_jt.getText().toString();
			if (strJt.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "交通工具不能为空!");
				return;
			}

			// 出差事由
			String strReason = etReason.getText().toString();
			if (strReason.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "出差事由不能为空!");
				return;
			}

			// 备注
			String strBeizhu = etBeizhu.getText().toString();

			// 审核领导 ,判断是否需要公司领导审批
			String strLeaderCode = gLeaderCode;
			if (!isWorkFlow) {
				if (strLeaderCode.equalsIgnoreCase("")) {
					ToastUtils.showToast(getActivity(), "审核领导不能为空!");
					return;
				}
			}

			strBeginTimeA = strBeginTime;
			strEndTimeA = strEndTime;
			strHoursA = strHours;
			strReasonA = strReason;
			strBeizhuA = strBeizhu;
			strLeaderCodeA = strLeaderCode;
			strAddrA = strAddr;
			strAddr2A = strAddr2;
			// The form shows transport names; Dictionary turns them back into codes for the
			// server, the reverse of what InitData does when it fills txt_jt.
			strJtA = dictionary.getjtcodesByNames(strJt);
			
			// Images come first, then files. Entries loaded from the server are handed over along
			// with newly picked ones; handler later adds the server pkIds of the loaded ones
			// itself. The dialog stays open until a response dismisses it.
			List<Filepaths> list = new ArrayList<Filepaths>();
			list.addAll(imageList);
			list.addAll(fileList);
			progressDialog.show();
			size = list.size();
			fileUpload.upload(list);
			break;
		// 选择领导
		case R.id.rll_select_leader:
			Intent it = new Intent(getActivity(), SelectLeaderActivity.class);
			startActivityForResult(it, requestCode);
			break;
		// 开始时间
		case R.id.rll_time_begin:
			// The picker opens at gLBeginTime. Its callback first checks the month against
			// beginDay, then checks that the new begin is not after an existing end, then shows
			// the value with ":00" appended, and finally, when an end exists, asks setEditTextHour
			// for the duration.
			TimePickerDialog mDialogHourMinute = new TimePickerDialog.Builder()
					.setType(Type.ALL)
					.setCurrentMillseconds(gLBeginTime)
					.setCallBack(new OnDateSetListener() {
						@Override
						public void onDateSet(TimePickerDialog timePickerView,
								long millseconds) {
							gLBeginTime = millseconds;
							String text = getDateToString(millseconds);
							boolean flag = false;
							Date date = new Date();
							// true when the picked month is earlier than beginDay; a pick within
							// the same month as beginDay passes.
							if (dateTimeCompare2(text, beginDay)) {
								ToastUtils.showToast(getActivity(),
										"结束时间不能小于开始时间！");
							} else {
								// flag is true when the existing end is earlier than the picked
								// begin; an equal time passes here, and setEditTextHour then
								// rejects it as shorter than 4 hours.
								if (!(("").equals(txtTimeEnd.getText()
										.toString().trim()))) {
									flag = dateTimeCompare(txtTimeEnd.getText()
											.toString().trim(), text);
								}
								if (flag) {
									ToastUtils.showToast(getActivity(),
											"不能大于结束时间!");
								} else {
									txtTimeBegin.setText(text + ":00");
									// 如果结束时间有值
									if (!("").equals(txtTimeEnd.getText()
											.toString().trim())) {
										// 调用设置时间差方法，返回布尔值
										setEditTextHour(txtTimeBegin.getText()
												.toString().trim(), txtTimeEnd
												.getText().toString().trim());

									}
								}
							}
						}
					}).build();
			mDialogHourMinute.show(getActivity().getSupportFragmentManager(),
					"all");

			break;
		// 结束时间
		case R.id.rll_time_end:
			// Mirrors the begin picker: the month check comes first, then the picked end must not
			// be earlier than the shown begin, then the value is shown and the duration computed
			// when a begin exists.
			TimePickerDialog mDialogHourMinute2 = new TimePickerDialog.Builder()
					.setType(Type.ALL).setCurrentMillseconds(gLEndTime)
					.setCallBack(new OnDateSetListener() {
						@Override
						public void onDateSet(TimePickerDialog timePickerView,
								long millseconds) {
							gLEndTime = millseconds;
							String text = getDateToString(millseconds);
							boolean flag = false;
							if (dateTimeCompare2(text, beginDay)) {
								ToastUtils.showToast(getActivity(),
										"结束时间不能小于开始时间！");
							} else {
								if (!(("").equals(txtTimeBegin.getText()
										.toString().trim()))) {
									flag = dateTimeCompare(text, txtTimeBegin
											.getText().toString().trim());
								}
								if (flag) {
									ToastUtils.showToast(getActivity(),
											"不能小于开始时间!");
								} else {
									txtTimeEnd.setText(text + ":00");
									if (!("").equals(txtTimeBegin.getText()
											.toString().trim())) {
										// 调用设置时间差方法
										setEditTextHour(txtTimeBegin.getText()
												.toString().trim(), txtTimeEnd
												.getText().toString().trim());

									}
								}
							}
						}
					}).build();
			mDialogHourMinute2.show(getActivity()
					.getSupportFragmentManager(), "all2");
			break;
		default:
			break;
		}
	}
	
	/**
	 * Receives FileUpload's outcome. what == -1 closes the dialog and shows an expiry toast
	 * without submitting. Any other message carries the new attachment ids as a List<String>,
	 * which are joined with the pkIds of entries whose path is still a String; only InitData
	 * stores String paths.
	 */
	Handler handler= new  Handler(new  Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == -1) {
				if (progressDialog != null
						&& progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				ToastUtils.showToast(getActivity(),"用户过期，重新denglu！");
				return false;
			}
			List<String> list=(List<String>)msg.obj; 
			//附件ID
			String ids = "";
			// Example: new ids ["a","b"] and one loaded image with pkId 7 give "a,b,7," here; the
			// trailing comma is removed below.
			if (list!=null&&list.size()>0) {
				for(String s:list){
					ids += s + ",";
				}
			}
			//上传服务器已有的照片获取其id值，构造提交字符串
			for(Filepaths f:imageList ){
				if(f.getFile_path()instanceof String){
					ids += f.getPkId() + ",";
				}
			}
			//上传服务器已有的文件获取其id值，构造提交字符串
			for(Filepaths f:fileList){
				if(f.getFile_path()instanceof String){
					ids += f.getPkId() + ",";
				}
			}
			
			// With no attachments at all, ids stays "" and is submitted empty.
			if(!"".equals(ids)){
				ids = ids.toString().substring(0, ids.length() - 1);
			}
			SubmitData(gApplyID,strBeginTimeA,strEndTimeA,strHoursA,strAddrA,strAddr2A,strJtA,strReasonA,strBeizhuA,strLeaderCodeA,ids.toString());
			return false;
		}
	});

	// 初始化附件控件
	private void initFileView() {
		progressDialog = new Dialog(getActivity(), R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog_progress);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		TextView msg = (TextView) progressDialog
				.findViewById(R.id.id_tv_loadingmsg);
		msg.setText("努力提交中");
		
		/**
		 * 附件上传工具
		 */
		fileUpload = new FileUpload(getActivity(), handler, "phone/apply_file_up.action");
		
		// image
		// data
		imageList = new ArrayList<Filepaths>();
		imageList = new ArrayList<Filepaths>();
		gv = (GridView) layout.findViewById(R.id.gv_image);
		imageAdapter = new ImageAdapter(getActivity(), imageList, false);
		gv.setAdapter(imageAdapter);

		// file
		// data
		fileList = new ArrayList<Filepaths>();
		lv_fujian = (MyListView) layout.findViewById(R.id.lv_file);
		fileAdapter = new FileAdapter(getActivity(), fileList, false);
		lv_fujian.setAdapter(fileAdapter);

		add_image = (RelativeLayout) layout.findViewById(R.id.btn_add_image);
		add_image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// At five images the toast replaces the picker; image results arrive in
				// onActivityResult under request codes 1001 or 1002.
				if (imageList.size() >= 5) {
					ToastUtils.showToast(getActivity(), getResources()
							.getString(R.string.image_full));
				} else {
					setPicDialog(getActivity(), "上传图片");
				}
			}
		});
		add_file = (RelativeLayout) layout.findViewById(R.id.btn_add_file);
		add_file.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (fileList.size() >= 5) {
					ToastUtils.showToast(getActivity(), getResources()
							.getString(R.string.file_full));
				} else {
					// Type 1 is passed to FileSelectActivity; its pick comes back under SELECTFILE
					// with the Filepaths in the "file" extra.
					Intent intent = new Intent(getActivity(),
							FileSelectActivity.class);
					intent.putExtra("type", 1);
					startActivityForResult(intent, SELECTFILE);
				}
			}
		});

	}
	
	/**
	 * Formats with sf, so the result has no seconds, for example "… 09:05"; the picker callbacks
	 * add ":00" before showing it.
	 */
	public String getDateToString(long time) {
		Date d = new Date(time);
		return sf.format(d);
	}
	
	/**
	 * 获取地区
	 */
	private ArrayList<JsonBean> options1Items=new ArrayList<JsonBean>();
	private ArrayList<ArrayList<String>> options2Items=new ArrayList<ArrayList<String>>();
	private ArrayList<ArrayList<ArrayList<String>>> options3Items=new ArrayList<ArrayList<ArrayList<String>>>();

	/**
	 * Converts each array element on its own with Gson. Any exception stops the loop, and the
	 * entries parsed so far are returned; an unreadable string gives an empty list.
	 */
	public ArrayList<JsonBean> parseData(String result) {//Gson 解析
		ArrayList<JsonBean> detail = new ArrayList<JsonBean>();
		try {
			JSONArray data = new JSONArray(result);
			Gson gson = new Gson();
			for (int i = 0; i < data.length(); i++) {
				JsonBean entity = gson.fromJson(data.optJSONObject(i).toString(), JsonBean.class);
				detail.add(entity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return detail;
	}
	   /**
	    * Reads the bundled province2.json and fills the three parallel levels. A city without
	    * areas gets one "" entry, so the third column always has a row to select.
	    */
	   private void initJsonData() {//解析数据

	        String JsonData = new GetJsonDataUtil().getJson(getActivity(),"province2.json");//获取json文件数据

	        ArrayList<JsonBean> jsonBean = parseData(JsonData);//用Gson 转成实体

	        /**
	         * 添加省份数据
	         */
	        options1Items = jsonBean;

	        for (int i=0;i<jsonBean.size();i++){//遍历省份
	            ArrayList<String> CityList = new ArrayList<>();//该省的城市列表（第二级）
	            ArrayList<ArrayList<String>> Province_AreaList = new ArrayList<>();//该省的所有地区列表（第三级）

	            for (int c=0; c<jsonBean.get(i).getChildren().size(); c++){//遍历该省份的所有城市
	                String CityName = jsonBean.get(i).getChildren().get(c).getName();
	                CityList.add(CityName);//添加城市

	                ArrayList<String> City_AreaList = new ArrayList<>();//该城市的所有地区列表
	                
	                //如果无地区数据，添加空字符串，防止数组越界
	                if(jsonBean.get(i).getChildren().get(c).getChildren() == null
	                        || jsonBean.get(i).getChildren().get(c).getChildren().size() == 0){
	                    City_AreaList.add("");
	                }else {	

	                    for (int d=0; d < jsonBean.get(i).getChildren().get(c).getChildren().size(); d++) {//该城市对应地区所有数据
	                        String AreaName = jsonBean.get(i).getChildren().get(c).getChildren().get(d).getName();

	                        City_AreaList.add(AreaName);//添加该城市所有地区数据
	                    }
	                }
	                Province_AreaList.add(City_AreaList);//添加该省所有地区数据
	            }

	            /**
	             * 添加城市数据
	             */
	            options2Items.add(CityList);

	            /**
	             * 添加地区数据
	             */
	            options3Items.add(Province_AreaList);
	        }

	    }
	   
	/**
	 * Joins the three selected names with spaces, for example "P C A". A city with no areas gives
	 * "P C " with a trailing space. A result equal, ignoring case, to the other place clears the
	 * field being set instead of filling it.
	 */
	private void showCityPicker(final int type) {
		OptionsPickerView pvOptions = new OptionsPickerBuilder(getActivity(), new OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int options1, int options2, int options3, View v) {
				//返回的分别是三个级别的选中位置
				String tx = options1Items.get(options1).getPickerViewText()
						+ " " + options2Items.get(options1).get(options2)
						+ " " + options3Items.get(options1).get(options2).get(options3);
				if(type==0){
					if(tx.equalsIgnoreCase(etAddr2.getText().toString())){
						ToastUtils.showToast(getActivity(), "起始点和目的地不能一样！");
						etAddr.setText("");
					}else{
						etAddr.setText(tx);
					}
				}else{
					if(tx.equalsIgnoreCase(etAddr.getText().toString())){
						ToastUtils.showToast(getActivity(), "起始点和目的地不能一样！");
						etAddr2.setText("");
					}else{
						etAddr2.setText(tx);
					}
				}
			}
		})

				.setTitleText("城市选择")
				.setDividerColor(Color.BLACK)
				.setTextColorCenter(Color.BLACK) //设置选中项文字颜色
				.setContentTextSize(20)
				.build();

		// The three lists must stay index-aligned, or the listener's get calls go out of range.
		pvOptions.setPicker(options1Items, options2Items, options3Items);//三级选择器
		pvOptions.show();
	}

	/**
	 * Dispatches by request code and result code. The data Intent is read without a null check in
	 * every branch except the image branch.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == this.requestCode && resultCode == 200) {
			String strLeaderName = data.getStringExtra("leader_name");
			String LeaderCode = data.getStringExtra("leader_code");
			// A leader equal to the applicant is refused, and the previous leader and name stay in
			// place.
			if (LeaderCode.equalsIgnoreCase(gPsonCode)) {
				ToastUtils.showToast(getActivity(), "审批领导不能是申请人，请重新选择!");
			} else {
				gLeaderCode = LeaderCode;
				txtLeaderName.setText(strLeaderName);
			}
		}else if(requestCode == this.requestCode2 && resultCode == 800){
			String strForwardName = data.getStringExtra("leader_name");
			String strForwardCode= data.getStringExtra("leader_code");
			ForwardData(gApplyID,strForwardCode,gPsonCode,gPsonName);
		}else if (resultCode == Activity.RESULT_OK && (requestCode == 1002 || requestCode == 1001)) {
			final Filepaths filepath = new Filepaths();
			Uri uri;
			if (data != null) {
				if(data.getData() != null) {
					uri = data.getData();
					if (uri != null && (uri.toString()).indexOf("content://") == 0) {
						uri = Uri.parse(FileUtil.getRealPathFromUri(getActivity(), uri));
					}
				}else {
					uri = mTempPhotoUri;
				}
			} else {
				uri = mTempPhotoUri;
			}
			String uriStr = "";
			if(uri != null) {
				// Uri.decode turns escapes such as %20 in the path back into characters, so the
				// file name and the image test see the real name.
				uriStr = Uri.decode(uri.getPath());
			}
			//是否为图片
			if(!FileUtil.isImage(uriStr)) {
				ToastUtils.showToast(getActivity(), "图片格式不正确，请重新选择！");
			}else {
				// Takes the text after the last "/": "/a/b/c.jpg" gives "c.jpg".
				String fileName = "".equals(uriStr) ? "" : uriStr.substring(uriStr.lastIndexOf("/") + 1);
				filepath.setFile_name(fileName);
				try {
					// Results that carry data go through ys, results without data go through
					// compressImage; either way the returned string becomes a Uri path, not a
					// String, so handler does not treat the entry as already uploaded.
					if(FileUtil.isImage(fileName)) {
						if(data != null) {
							if(data.getData() != null) {
								filepath.setFile_path(Uri.parse(ys(uri,fileName)));
							}else {
								filepath.setFile_path(Uri.parse(compressImage(uri,fileName)));
							}
						}else {
							filepath.setFile_path(Uri.parse(compressImage(uri,fileName)));
						}
					}else {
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
		}else if(resultCode == Activity.RESULT_OK && requestCode == SELECTFILE){
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				Filepaths filePath = (Filepaths) bundle.get("file");
				String uriStr = filePath.getFile_path() == null ? "" : filePath.getFile_path().toString();
				if(!"".equals(uriStr)) {
					if(FileUtil.isImage(uriStr)) {
						ToastUtils.showToast(getActivity(), "附件上传不支持图片！");
					}else {
						Uri uri = Uri.parse(uriStr);
						filePath.setFile_path(uri);
						fileList.add(filePath);
						fileAdapter.notifyDataSetChanged();
					}
				}
			}
		}else if (requestCode == requestJTCode && resultCode == resultJTCode) {
			txt_jt.setText(data.getStringExtra("value"));
		}else if(requestCode==200&&resultCode==Activity.RESULT_OK){
			//修改申请后返回
			getActivity().finish();
		}
	}

	// 加载详细数据
	private void InitData(final String parmApplyID) {
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH + "/phone/applyDetail.action";
		RequestParams params = new RequestParams();									
		params.put("apply_Id", parmApplyID);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, org.apache.http.Header[] headers,
					byte[] responseBody,
					Throwable error) {
				error.printStackTrace();
				// A 401 exchanges the token and sends the same request again once. Other failures
				// are only logged.
				if (statusCode == 401 && !initRetried) {		
					initRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
						// 再次请求
					InitData(parmApplyID);
				} else {
					initRetried = false;
				}
			}
				@Override
				public void onSuccess(int statusCode,
						org.apache.http.Header[] headers,
						byte[] responseBody) {
					initRetried = false;
					if (statusCode == 200) {
						String retData = new String(responseBody);
						try {
							JSONObject jsonObject = new JSONObject(retData);
							String return_status = jsonObject.getString("result");
							String return_info = jsonObject.getString("message");
							if (return_status.equalsIgnoreCase("10000001")) {
								String dayStr = jsonObject.optString("day");
								String hourStr = jsonObject.optString("hour");
								String minuteStr = jsonObject.optString("miniute");
								
								// A missing "root", "passers" or "readers" makes a later call
								// throw; the outer catch then ends the fill at that point.
								JSONObject jsonObj = jsonObject.optJSONObject("root");
								pkId = jsonObj
										.optString("pkId");
								String strEmpName = jsonObj
										.optString("emp_name");
								String strDept = jsonObj
										.optString("dept_name");
								String strBeginTime = jsonObj
										.optString("s_time");
								String strEndTime = jsonObj.optString("e_time");
								String strApplyTime = jsonObj
										.optString("create_time");
								String strDays = jsonObj.optString("days");
								String strAddr = jsonObj.optString("s_adr");
								String strAddr2 = jsonObj.optString("e_adr");
								String strJt = jsonObj.optString("transport");
								String strReason = jsonObj.optString("apply_main");
								String strBeizhu = jsonObj.optString("apply_remark");

								// The forward row is shown only when forward_object_name is not
								// empty.
								String sendPsonName = jsonObj
										.optString("forward_object_name");
								if (!TextUtils.isEmptyString(sendPsonName)) {
									txt_send_pson_name.setText(sendPsonName);
									rll_send_pson_name.setVisibility(View.VISIBLE);
								} else {
									rll_send_pson_name.setVisibility(View.GONE);
								}

								JSONArray jsonPassArr = jsonObj
										.optJSONArray("passers");
								int iPassArrLen = jsonPassArr.length();

								txt_pson_time.setText(strApplyTime);

								String strLeaderName = "";
								// The default leader code comes from the first passer, while the
								// name shown comes from the last. With three passers, the code is
								// from index 0 and the name from index 2.
								if (iPassArrLen != 0) {
									JSONObject jsonPassFirst = jsonPassArr
											.getJSONObject(0);
									// 默认领导code
									gLeaderCode = jsonPassFirst
											.optString("apply_passer_code");

									String[] tmpArr = new String[iPassArrLen];

									for (int i = 0; i < iPassArrLen; i++) {

										JSONObject jsonPassObj = jsonPassArr
												.getJSONObject(i);

										tmpArr[i] = jsonPassObj
												.optString("apply_passer_name");
									}

									strLeaderName = tmpArr[iPassArrLen - 1];
									// Outside modify mode, only passers with a non-empty opinion
									// are listed, and the section is shown when at least one has
									// one. In modify mode, or with no passers, the section is
									// hidden.
									if (!isModify) {
										relayData = new ArrayList<Map<String, String>>();
										boolean isShowPassTitle = false;
										for (int i = 0; i < iPassArrLen; i++) {

											JSONObject jsonPassObj = jsonPassArr
													.getJSONObject(i);

											String strPassUpdateTime = jsonPassObj
													.optString("update_time");
											String strPassPerson = jsonPassObj
													.optString("apply_passer_name");
											String strPassDept = jsonPassObj
													.optString("apply_dept_name");
											String strPassAdvice = jsonPassObj
													.optString("apply_passer_main");

											Map<String, String> map = new HashMap<String, String>();
											map.put("passer_time", strPassUpdateTime);
											map.put("passer_person", strPassPerson);
											map.put("passer_dept", strPassDept);
											map.put("passer_advice", strPassAdvice);
											if (!isShowPassTitle
													&& !TextUtils
															.isEmptyString(strPassAdvice)) {
												isShowPassTitle = true;

											}
											if (!TextUtils
													.isEmptyString(strPassAdvice)) {
												relayData.add(map);
											}
										}
										if (isShowPassTitle) {
											layout.findViewById(R.id.rll_section_2).setVisibility(
													View.VISIBLE);
										} else {
											layout.findViewById(R.id.rll_section_2).setVisibility(
													View.GONE);
										}
										adapter = new RelayListAdapter(getActivity(),
												relayData);
										// 审核情况
										lv.setAdapter(adapter);
									}else{
										layout.findViewById(R.id.rll_section_2).setVisibility(
												View.GONE);
									}
								}else{
									layout.findViewById(R.id.rll_section_2).setVisibility(
											View.GONE);
								}

								// readerData is always replaced, but the adapter is set only
								// outside modify mode and when readers exist.
								JSONArray jsonReaderArr = jsonObj
										.optJSONArray("readers");
								int iReaderArrLen = jsonReaderArr.length();
								readerData = new ArrayList<Map<String, String>>();
								if (iReaderArrLen != 0) {
									if (!isModify) {
										for (int i = 0; i < iReaderArrLen; i++) {
											JSONObject jsonReaderObj = jsonReaderArr
													.getJSONObject(i);

											String readerName = jsonReaderObj
													.optString("readerName");
											String create_time = jsonReaderObj
													.optString("create_time");
											String readed = jsonReaderObj
													.optString("readed");
											String replyContent = jsonReaderObj
													.optString("replyContent");
											String replyStatus = jsonReaderObj
													.optString("replyStatus");
											String reply_time = jsonReaderObj
													.optString("reply_time");

											Map<String, String> map = new HashMap<String, String>();
											map.put("readerName", readerName);
											map.put("create_time", create_time);
											map.put("readed", readed);
											map.put("replyContent", replyContent);
											map.put("replyStatus", replyStatus);
											map.put("reply_time", reply_time);

											readerData.add(map);
										}
										readeradapter = new ReaderListAdapter(
												getActivity(), readerData, Dictionary.CHUCHAI);
										lv2.setAdapter(readeradapter);
									}
								}

								// Any pass other than "0" outside modify mode locks every field
								// and shows forwarding. pass "4" hides the operate bar, and every
								// other non-"0" value shows it; modify mode only shows the confirm
								// button.
								String strPassStatus = jsonObj.optString("pass");

								// 如果申请未被审核，不不能进行修改，pass==0
								if (!strPassStatus
										.equalsIgnoreCase("0")) {
									//修改申请
									if(!isModify){
										// 设置申请控件不可选
										rllTimeBegin.setEnabled(false);
										rllTimeEnd.setEnabled(false);
										iv_jiaotong.setVisibility(View.GONE);
										rll_jt.setEnabled(false);
										etHours.setEnabled(false);
										etAddr.setEnabled(false);
										etAddr2.setEnabled(false);
										etReason.setEnabled(false);
										etBeizhu.setEnabled(false);
										etBeizhu.setHint("");
										rllSelectLeader.setEnabled(false);
										layout.findViewById(R.id.rll_leader_name).setVisibility(
												View.GONE);
										ivArrow.setVisibility(View.GONE);
										rllForward.setVisibility(View.VISIBLE);
										// 设置按钮隐藏
										if (strPassStatus
												.equalsIgnoreCase("1")) {
											rllOK.setVisibility(View.GONE);
											fileAdapter.isDo(false);
											imageAdapter.isDo(false);
											add_image.setVisibility(View.INVISIBLE);
											add_file.setVisibility(View.INVISIBLE);
											//作废
											ll_apply_operate.setVisibility(View.VISIBLE);
										} else {
											//作废
											if(strPassStatus.equalsIgnoreCase("4")){
												ll_apply_operate.setVisibility(View.GONE);
											}else {
												ll_apply_operate
												.setVisibility(View.VISIBLE);
											}
											rllOK.setVisibility(View.GONE);
											fileAdapter.isDo(false);
											imageAdapter.isDo(false);
											add_image.setVisibility(View.INVISIBLE);
											add_file.setVisibility(View.INVISIBLE);
										}
									}else{
										rllOK.setVisibility(View.VISIBLE);
										if (isWorkFlow) {
											layout.findViewById(R.id.rll_leader_name)
													.setVisibility(View.GONE);
										}
									}
								} else {
									// pass "0" keeps the form open: confirm and attachment editing
									// are shown, forward and modify are hidden, and the revoke bar
									// is shown unless in modify mode.
									rllOK.setVisibility(View.VISIBLE);
									fileAdapter.isDo(true);
									imageAdapter.isDo(true);
									add_image.setVisibility(View.VISIBLE);
									add_file.setVisibility(View.VISIBLE);
									if (isWorkFlow) {
										rllSelectLeader.setEnabled(false);
									}
									//转发、修改按钮隐藏
									rllForward.setVisibility(View.GONE);
									btn_apply_modify.setVisibility(View.GONE);
									//待审批中显示撤销按钮
									if (!isModify) {
										ll_apply_operate.setVisibility(View.VISIBLE);
										btn_apply_discharge.setVisibility(View.VISIBLE);
									}
								}
								// 修改申请
								btn_apply_modify.setOnClickListener(ChuchaiDetail_F.this);		
								
								txtPson.setText(strEmpName);
								txtDept.setText(strDept);
								txtTimeBegin.setText(strBeginTime);

								txtTimeEnd.setText(strEndTime);
								// Hides a ".0" fraction: "3.0" shows "3天", "2.5" shows "2.5天".
								// Without a dot, indexOf gives -1, so the whole string is
								// compared; "3" shows "3天", and "0" matches and shows "0天".
								if (dayStr
										.substring(
												dayStr.indexOf(".") + 1,
												dayStr.length()).equalsIgnoreCase(
														"0")) {
									etHours.setText(new Double(dayStr).intValue() + "天");
								} else {
									etHours.setText(dayStr + "天");
								}
								etAddr.setText(strAddr);
								etAddr2.setText(strAddr2);
								txt_jt.setText(dictionary.getjtNamesByCodes(strJt));
								// Escaping first and then turning newlines into <br> makes
								// Html.fromHtml keep the line breaks and show markup characters as
								// text: "a<b\nc" becomes "a&lt;b<br>c".
								strReason=android.text.TextUtils.htmlEncode(strReason).replace("\n", "<br>");
								etReason.setText(Html.fromHtml(strReason));
								// org.json's optString gives the text "null" for a JSON null, so
								// that value is shown as empty.
								if (strBeizhu.equalsIgnoreCase("null")) {
									etBeizhu.setText("");
								} else {
									strBeizhu = android.text.TextUtils.htmlEncode(strBeizhu).replace("\n", "<br>");
									etBeizhu.setText(Html.fromHtml(strBeizhu));
								}
								txtLeaderName.setText(strLeaderName);

								// Server paths are prefixed with URL_PATH and stored as Strings,
								// which is how handler tells loaded entries from new Uri ones.
								// Each entry is sorted by the extension after the last "."; a name
								// without a dot is compared whole.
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
										for (String imageType : ImageType.images) {
											try {
												String fileType = file_name.substring(file_name.lastIndexOf(".") + 1);
												if (imageType.equalsIgnoreCase(fileType)) {
													isImage = true;
													break;
												}
											} catch (Exception e) {
											}
										}
										if (isImage) {
											imageList.add(filePath);
										} else {
											fileList.add(filePath);
										}
									}
									imageAdapter.notifyDataSetChanged();
									fileAdapter.notifyDataSetChanged();
								}
							} else if (return_status
									.equalsIgnoreCase("10000003")) {
								ToastUtils.showToast(getActivity(), return_info);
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

		// 加载时间差
		private void loadDuration(final String parmBeginTime, final String parmEndTime,
				final String applyType) {
			AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
			String url = ContentLink.URL_PATH + "/phone/leaveApplyTime.action";
			RequestParams params = new RequestParams();
			params.put("EMP_ID", gUserId);
			params.put("startTime", getDateTime(parmBeginTime));
			params.put("endTime", getDateTime(parmEndTime));
			params.put("applyType", applyType);
			client.post(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, org.apache.http.Header[] headers,
						byte[] responseBody, Throwable error) {
					error.printStackTrace();
					if (progressDialog != null
							&& progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// A 401 exchanges the token and asks for the same span again once. The
					// progress dialog is already dismissed by then.
					if (statusCode == 401 && !loadDurationRetried) {
						loadDurationRetried = true;
						AsyncHttpUtils.ExchangeToken(getActivity());
						// 再次请求
						loadDuration(parmBeginTime, parmEndTime, applyType);
					} else {
						loadDurationRetried = false;
					}
				}
			
				@Override
				public void onSuccess(int statusCode,
						org.apache.http.Header[] headers,
						byte[] responseBody) {
					loadDurationRetried = false;
					if (statusCode == 200) {
						if (progressDialog != null
								&& progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						String retData = new String(responseBody);
						try {
							JSONObject jsonObject = new JSONObject(retData);
							String return_status = jsonObject.getString("result");
							String return_info = jsonObject.getString("message");
							if (return_status.equalsIgnoreCase("10000001")) {
								// The total is cleared first, so a rejected span leaves the field
								// empty and confirm stops on the empty total.
								strHoursA = "";
								etHours.setText("");
								String dayStr = jsonObject.optString("day");
								String hourStr = jsonObject.optString("hour");
								String minuteStr = jsonObject.optString("miniute");
								String totalMinutes = jsonObject.optString("totalMiniutes");
								if (TextUtils.isEmptyString(totalMinutes)) {
									totalMinutes = "0";
								}
								try {
									// 365 * 24 * 60 = 525600 minutes; a missing totalMiniutes
									// counts as "0" and is refused by the next check.
									if (Double.parseDouble(totalMinutes) > 365 * 24 * 60) {
										ToastUtils.showToast(getActivity(),
												"时间跨度太大！");
										return;
									} else if (Double.parseDouble(totalMinutes) <= 0) {
										// 时长为0不用申请
										ToastUtils.showToast(getActivity(), "时长为0不用申请");
										return;
									} else {
										strHoursA = totalMinutes + "";
									}

									if (dayStr
											.substring(
													dayStr.indexOf(".") + 1,
													dayStr.length()).equalsIgnoreCase(
															"0")) {
										etHours.setText(new Double(dayStr).intValue() + "天");
									} else {
										etHours.setText(dayStr + "天");
									}
								} catch (Exception e) {
									strHoursA = totalMinutes + "";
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
		});
	}

	/**
	 * Sends the confirmed form. Outside workflow mode, modify goes to saveApply and other cases to
	 * updateApply; in workflow mode the same split uses the userDefined paths. The dialog opened
	 * at confirm is dismissed by any response.
	 */
	private void SubmitData(final String parmApplyID, final String parmBeginTime,
			final String parmEndTime, final String parmHours, final String parmAddr,
			final String parmAddr2,  final String parmJt, final String parmReason,final String parmBeizhu,
			final String parmLeaderCode,final String ids) {
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = "";
		if (!isWorkFlow) {
			if(isModify){
				url = ContentLink.URL_PATH + "/phone/saveApply.action";
			}else{
				url = ContentLink.URL_PATH + "/phone/updateApply.action";
			}
		} else {
			if(isModify){
				url = ContentLink.URL_PATH
						+ "/phone/userDefined/saveApply.action";
			}else{
				url = ContentLink.URL_PATH
						+ "/phone/userDefined/updateApply.action";
			}
		}
		RequestParams params = new RequestParams();
		params.put("apply_Id", parmApplyID);	
		params.put("apply_name", "出差申请");
		params.put("apply_type", "03");
		params.put("s_time", parmBeginTime);
		params.put("e_time", parmEndTime);
		params.put("s_adr", parmAddr);
		params.put("e_adr", parmAddr2);
		params.put("transport", parmJt);
		params.put("apply_main", parmReason);
		params.put("apply_remark", parmBeizhu);
		
		// Modify mode identifies the record by pkId and the applicant's code. The total goes as
		// days either way, as Chuchai_F saves it and the detail reads it.
		if (isModify) {
			params.put("pkId", pkId);
			params.put("emp_code", gPsonCode);
		}
		params.put("days", parmHours);
		// The passer code is sent only outside workflow mode, matching the confirm check.
		if (!isWorkFlow) {
			params.put("apply_passer_code", parmLeaderCode);
		}
		params.put("apply_file", ids);
		// On 10000001 the record is saved, the result is set to RESULT_OK in modify mode, the list
		// screen is told by broadcast "0", and the activity closes. Any other result gives back
		// this attempt's upload count and shows the server message.
		client.post(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, org.apache.http.Header[] headers,
						byte[] responseBody, Throwable error) {
					error.printStackTrace();
					if (progressDialog != null
							&& progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (statusCode == 401 && !submitRetried) {
						submitRetried = true;
						AsyncHttpUtils.ExchangeToken(getActivity());
						// 再次请求
						SubmitData(parmApplyID,parmBeginTime,parmEndTime,parmHours,parmAddr,parmAddr2,parmJt,parmReason,parmBeizhu,parmLeaderCode,ids);
					}else{
						submitRetried = false;
						// A failure that is not resent takes this attempt's item count back off
						// fileUpload's counter; nothing is taken off when the counter is 0.
						if (fileUpload.getUpNum()>0) {
							fileUpload.setUpNum(fileUpload.getUpNum() - size);
						}
					}
				}
					@Override
					public void onSuccess(int statusCode,
							org.apache.http.Header[] headers,
							byte[] responseBody) {
						submitRetried = false;
						if (statusCode == 200) {
							if (progressDialog != null
									&& progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							String retData = new String(responseBody);	
							try {
								JSONObject jsonObject = new JSONObject(retData);
								String return_status = jsonObject
										.getString("result");
								String return_info = jsonObject
										.getString("message");
								if (return_status.equalsIgnoreCase("10000001")) {
									if (isModify) {
										Intent intent = new Intent();
										getActivity().setResult(Activity.RESULT_OK,
												intent);
									}
									sendBroadcast("0");
									getActivity().finish();

								} else {
									// With the counter at 0 nothing is subtracted, so it is never
									// pushed below zero from that starting point.
									if (fileUpload.getUpNum()>0) {
										fileUpload.setUpNum(fileUpload.getUpNum() - size);										
									}
									ToastUtils.showToast(getActivity(),return_info);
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

	// 转发
	private void ForwardData(final String parmApplyID, final String parmReaderCode,
			final String parmSenderCode,  final String parmSenderName) {
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH + "/phone/sendApply.action";

		RequestParams params = new RequestParams();
		params.put("apply_id", parmApplyID);
		// The reader code comes from ForwardDialogActivity. The sender code and name are the
		// applicant's.
		params.put("reader_code", parmReaderCode);	
		params.put("sender_code", parmSenderCode);
		params.put("sender_name", parmSenderName);

		client.post(url, params, new AsyncHttpResponseHandler() {
			
				@Override
				public void onFailure(int statusCode, org.apache.http.Header[] headers,
							byte[] responseBody, Throwable error) {
						error.printStackTrace();
						if (statusCode == 401 && !forwardRetried) {		
							forwardRetried = true;
							AsyncHttpUtils.ExchangeToken(getActivity());
								// 再次请求
							ForwardData(parmApplyID, parmReaderCode, parmSenderCode, parmSenderName);
						} else {
							forwardRetried = false;
						}
			 		}
			 			@Override
						public void onSuccess(int statusCode,
								org.apache.http.Header[] headers,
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
					});
			}
	
	/**
	 * 获取yyyy-MM-dd hh:mm:ss 格式时间
	 * 
	 * @param time
	 */
	private String getDateTime(String time) {
		String dateTime = time;
		if (time.split(" ").length == 1) {
			dateTime = dateTime + " 00:00:00";
		}
		return dateTime;
	}

	/**
	 * Rounds any fraction up to a half: 2.3 gives "2.5", 2.0 gives "2".
	 */
	private String getFormatCCTime(double v) {
		int vInt = (int) v;
		if (v > vInt) {
			return vInt + ".5";
		} else {
			return vInt + "";
		}
	}

	// 出发时间和结束时间间隔并设值
	private boolean setEditTextHour(String beginTime, String endTime) {
		boolean result = false;
		double minutes = CalendarUtil.getDays2(endTime, beginTime);
		double hours = minutes / 60;
		if (hours >= 4) {
			loadDuration(beginTime, endTime, applyType);
			result = true;
		} else {
			txtTimeBegin.setText("");
			txtTimeEnd.setText("");
			etHours.setText("");
			ToastUtils.showToast(getActivity(), "出差时长不能小于4小时");
			result = false;
		}
		return result;

	}

	// 比较大小，如果参数一小于参数二，则返回true
	private boolean dateTimeCompare(String strDate1, String strDate2) {
		boolean bResult = false;
		Date dt1;
		try {
			dt1 = sf.parse(strDate1);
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

	// 地名禁用特殊字符
	private boolean isConSpeCharacters(String string) {
		string = string.replaceAll("[\u4e00-\u9fa5]*[a-z]*[A-Z]*\\d*-*_*\\s*", "");
		if (string.length() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * On 10000001, severTime replaces strCurTime and a usable lastDate sets jieZhiDay before
	 * setBginDay runs. A lastDate that is not a number throws, and the outer catch then skips
	 * setBginDay.
	 */
	private void getInitDate() {
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH + "/phone/getServerTime.action";

		RequestParams params = new RequestParams();
		params.put("enterpriseId", gEnterpriseId);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, org.apache.http.Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				if (progressDialog != null
						&& progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (statusCode == 401 && !initDateRetried) {
					initDateRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
						// 再次请求
					getInitDate();
				} else {
					initDateRetried = false;
				}
			}
		@Override
		public void onSuccess(int statusCode,
				org.apache.http.Header[] headers,
				byte[] responseBody) {
			initDateRetried = false;
			if (statusCode == 200) {
				if (progressDialog != null
						&& progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				String retData = new String(responseBody);
				try {
					JSONObject jsonObject = new JSONObject(retData);
					String return_status = jsonObject.getString("result");
					String return_info = jsonObject.getString("message");
					if (return_status.equalsIgnoreCase("10000001")) {
						strCurTime = jsonObject.getString("severTime");
						String jizhirq = jsonObject.optString("lastDate");
						// Empty and "null" values keep the previous jieZhiDay, which starts at 0.
						if (jizhirq != null && !"".equals(jizhirq) && !"null".equalsIgnoreCase(jizhirq)) {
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
		});
	}

	
	// 比较大小，如果参数一小于参数二，则返回true
	private boolean dateTimeCompare2(String strDate1, String strDate2) {
		boolean bResult = false;
		SimpleDateFormat sf2 = new SimpleDateFormat("yyyy-MM");
		if (strDate2 == null) {
			return bResult;
		}
		Date dt1;
		try {
			dt1 = sf2.parse(strDate1);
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

	// 改变申请中心状态
	private void sendBroadcast(String itemType) {
		Intent intent = new Intent("applyactivity.content.broadcast.action");
		intent.putExtra("content", etReason.getText().toString().trim());
		intent.putExtra("type", 0);
		intent.putExtra("itemType", itemType);
		intent.putExtra("isDischarge", isDischarge);
		getActivity().sendBroadcast(intent);
	}
	
	// 作废申请
	private void DischargeApply( final String parmApplyID) {
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH + "/phone/applyRevoke.action";
		RequestParams params = new RequestParams();
		params.put("applyId", parmApplyID);
		client.post(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, org.apache.http.Header[] headers,
							byte[] responseBody, Throwable error) {
						error.printStackTrace();
						if (statusCode == 401 && !dischargeRetried) {		
							dischargeRetried = true;
							AsyncHttpUtils.ExchangeToken(getActivity());
								// 再次请求
							DischargeApply(parmApplyID);
						} else {
							dischargeRetried = false;
						}
			 		}
			 			@Override
						public void onSuccess(int statusCode,
								org.apache.http.Header[] headers,
								byte[] responseBody) {
							dischargeRetried = false;
							if (statusCode == 200) {
								String retData = new String(responseBody);
								try {
									JSONObject jsonObject = new JSONObject(
											retData);
									String return_status = jsonObject
											.getString("result");
									String return_info = jsonObject
											.getString("message");
									ToastUtils.showToast(getActivity(), return_info);

									if (return_status
											.equalsIgnoreCase("10000001")) {
										// Set before sendBroadcast so the broadcast carries
										// isDischarge = true.
										isDischarge = true;
										Intent intent = new Intent();
										getActivity().setResult(
												Activity.RESULT_OK, intent);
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
					});
			}
}
