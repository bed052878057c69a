/*
 * Loads one existing outing application, shows it for viewing or editing, and submits changes,
 * forwards it or revokes it. On view creation it requests the application detail and the server
 * time, fills the fields, the approval-opinion and reader lists and the image/file lists, then
 * locks or unlocks editing according to the "pass" status. Picking a begin or end time checks the
 * order of the two times and asks the server for the duration. Submit validates the inputs, copies
 * them into the strXxxA fields and hands all attachments to FileUpload, whose Handler message then
 * calls UpdateData with the joined attachment ids. Each network call repeats once after a 401 with
 * an exchanged token, guarded by its own retry flag, and a successful update, forward or revoke
 * broadcasts an intent and finishes the activity.
 */
package cn.nj.suberbtechoa.apply.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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
import cn.nj.suberbtechoa.apply.ForwardDialogActivity;
import cn.nj.suberbtechoa.apply.SelectLeaderActivity;
import cn.nj.suberbtechoa.apply.adapter.ReaderListAdapter;
import cn.nj.suberbtechoa.approval.adapter.RelayListAdapter;
import cn.nj.suberbtechoa.file.FileSelectActivity;
import cn.nj.suberbtechoa.file.FileUpload;
import cn.nj.suberbtechoa.file.adapter.FileAdapter;
import cn.nj.suberbtechoa.file.adapter.ImageAdapter;
import cn.nj.suberbtechoa.model.Filepaths;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.CalendarUtil;
import cn.nj.suberbtechoa.utils.FileUtil;
import cn.nj.suberbtechoa.utils.ImageType;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.MyListView;
import cn.nj.suberbtechoa.widget.pickview.TimePickerDialog;
import cn.nj.suberbtechoa.widget.pickview.data.Type;
import cn.nj.suberbtechoa.widget.pickview.listener.OnDateSetListener;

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

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click listener for the begin/end time rows, the leader and forward rows, the
 * submit row and the discharge button; onClick dispatches on the view id.
 */
public class WaichuDetail_F extends BaseFragment implements View.OnClickListener {
	/**
	 * The inflated root is kept so that later onCreateView calls return the same view, without
	 * inflating again or repeating the detail and server-time requests.
	 */
	private View layout;

	ImageView ivArrow;
	LinearLayout ll_apply_discharge;
	TextView txtPson;
	TextView txtLeaderName;
	TextView txtDept;
	TextView txtTimeBegin;
	TextView txtTimeEnd;
	EditText etReason;
	EditText etBeizhu;
	RelativeLayout rllOK;
	/**
	 * lv shows the approval opinions through RelayListAdapter, and lv2 shows the readers through
	 * ReaderListAdapter; both are filled only by InitData.
	 */
	private MyListView lv, lv2; // 待审批，存档列表
	private RelativeLayout add_image; // 添加图片按钮
	private RelativeLayout add_file; // 添加附件按钮
	RelativeLayout rllForward;
	Button btn_apply_discharge;

	RelativeLayout rllTimeBegin;
	RelativeLayout rllTimeEnd;
	RelativeLayout rllSelectLeader;

	private TextView et_hour;
	private String beginDay; // 开始日期
	/**
	 * Set from the server's "lastDate" in getInitDate and left at 0 when that value is empty or
	 * "null", in which case any day of the month above 0 picks the current month in setBginDay.
	 */
	private int jieZhiDay; // 从服务器读取的截止日
	/**
	 * When true, submit skips the leader check, UpdateData posts to the userDefined endpoint
	 * without apply_passer_code, and leader selection is disabled for an application that is still
	 * editable.
	 */
	Boolean isWorkFlow;
	// 文件操作
	private GridView gv;
	private ImageAdapter imageAdapter;
	/**
	 * Both lists hold server attachments, whose path is set as a String URL, and newly picked
	 * ones, whose path is a Uri; the upload handler uses that difference to add the stored
	 * entries' pkIds.
	 */
	private List<Filepaths> imageList;
	private MyListView lv_fujian;
	private FileAdapter fileAdapter;
	private List<Filepaths> fileList;
	// 待审批，存档列表
	private List<Map<String, String>> relayData, readerData;
	private ReaderListAdapter readeradapter;
	private RelayListAdapter adapter;

	/**
	 * Created in initFileView with this fragment's handler, so the upload result comes back as a
	 * Message that continues the submission.
	 */
	private FileUpload fileUpload; // 实例化FileUpload类

	private String gEnterpriseId; // 企业标识
	private String gUserId; // 用户标识
	/**
	 * Start positions for the two time pickers. They are set to the device time in initView, to
	 * the server time in setBginDay, and to each picked value in the picker callbacks.
	 */
	long gLBeginTime = 0;
	long gLEndTime = 0;
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Request code for SelectLeaderActivity; onActivityResult accepts its result only together
	 * with result code 200.
	 */
	private int requestCode = 100;
	/**
	 * Request code for ForwardDialogActivity; onActivityResult acts on it only together with
	 * result code 800.
	 */
	private int requestCode2 = 700;
	String gApplyID = "";
	String gLeaderCode = "";
	String gPsonCode = "";
	String gPsonName = "";
	private Dialog progressDialog;
	TextView txt_send_pson_name, txt_pson_time;
	RelativeLayout rll_send_pson_name;
	/**
	 * Request code for FileSelectActivity. The image pickers are handled separately under request
	 * codes 1001 and 1002.
	 */
	private final int SELECTFILE = 2000;
	/**
	 * Sent as applyType to the duration request; UpdateData posts the same "08" as a literal.
	 */
	private String applyType = "08";
	/**
	 * Number of attachments in the current submission, counting both stored and new entries;
	 * UpdateData subtracts it from FileUpload's counter when the update fails without a retry.
	 */
	private int size = 0;// 上传图片和文件的个数
	/**
	 * Each flag is set before the single repeat after a 401 and is reset on success or on any
	 * other failure, so a second consecutive 401 is not repeated and the next fresh call may retry
	 * again.
	 */
	private boolean initRetried = false;
	private boolean leaveHoursRetried = false;
	private boolean updateRetried = false;
	private boolean forwardRetried = false;
	private boolean initDateRetried = false;
	private boolean dischargeRetried = false;

	/**
	 * Becomes true only after a successful revoke and travels in the broadcast, so receivers can
	 * tell a revoke from a normal update.
	 */
	Boolean isDischarge = false; // 是否销假

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A recreated view reuses the cached layout, which keeps the fields and attachment lists
		// as they were instead of reloading them.
		if (layout != null) {
			return layout;
		}
		layout = inflater.inflate(R.layout.waichu_detail_f, container, false);
		// initView starts the asynchronous detail request, whose response fills imageList and
		// fileList and toggles add_image, add_file and the adapters. initFileView creates all of
		// these synchronously, so they exist before that response is delivered.
		initView();
		initFileView();
		return layout;
	}

	@SuppressLint("SimpleDateFormat")
	private void initView() {
		// The enterprise id from the "myuser" preferences, empty when absent, is the only
		// parameter of getInitDate.
		gEnterpriseId = getActivity()
				.getSharedPreferences("myuser", getActivity().MODE_PRIVATE)
				.getString("my_enterprise_id", "");
		// 返回
		ImageView img_back = (ImageView) layout.findViewById(R.id.imgBack);
		img_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		String strApplyID = "";
		// Without arguments, gApplyID and the codes stay "" and isWorkFlow stays unset.
		Bundle bundle = getArguments();
		if (bundle != null) {
			strApplyID = bundle.getString("apply_id");
			gApplyID = strApplyID;
			gLeaderCode = bundle.getString("apply_passer_code");
			gPsonCode = bundle.getString("person_code");
			gPsonName = bundle.getString("person_name");
			gUserId = bundle.getString("user_id");
			isWorkFlow = bundle.getBoolean("isWorkFlow");
		}

		// 当前时间
		Date date = new Date();
		// Formatting the device time and parsing it back gives both picker times a whole-second
		// value, because the milliseconds are dropped by the seconds pattern.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String strCurTime = format.format(date);

		try {
			gLBeginTime = format.parse(strCurTime).getTime();
			gLEndTime = format.parse(strCurTime).getTime();
		} catch (ParseException e1) {

			e1.printStackTrace();
		}

		txt_pson_time = (TextView) layout.findViewById(R.id.txt_pson_time); // 申请时间
		// 拟稿人
		rll_send_pson_name = (RelativeLayout) layout
				.findViewById(R.id.rll_send_pson_name);
		txt_send_pson_name = (TextView) layout
				.findViewById(R.id.txt_send_pson_name);

		txtPson = (TextView) layout.findViewById(R.id.txt_apply_name);
		txtDept = (TextView) layout.findViewById(R.id.txt_depmnt_name);
		rllTimeBegin = (RelativeLayout) layout.findViewById(R.id.rll_time_begin);
		rllTimeBegin.setOnClickListener(this);
		txtTimeBegin = (TextView) layout.findViewById(R.id.txt_time_begin);

		rllTimeEnd = (RelativeLayout) layout.findViewById(R.id.rll_time_end);
		rllTimeEnd.setOnClickListener(this);
		txtTimeEnd = (TextView) layout.findViewById(R.id.txt_time_end);
		et_hour = (TextView) layout.findViewById(R.id.et_hour);
		etReason = (EditText) layout.findViewById(R.id.et_reason_name);
		etBeizhu = (EditText) layout.findViewById(R.id.et_checkin_beizhu);

		rllSelectLeader = (RelativeLayout) layout.findViewById(R.id.rll_select_leader);
		rllSelectLeader.setOnClickListener(this);
		txtLeaderName = (TextView) layout.findViewById(R.id.tv_value_type);
		ivArrow = (ImageView) layout.findViewById(R.id.iv_arrow);

		rllOK = (RelativeLayout) layout.findViewById(R.id.rll_ok);
		rllOK.setOnClickListener(this);
		rllForward = (RelativeLayout) layout.findViewById(R.id.rl_forward);
		rllForward.setOnClickListener(this);

		// 待审批，存档列表
		lv = (MyListView) layout.findViewById(R.id.lv_shenpi);
		lv2 = (MyListView) layout.findViewById(R.id.lv_cundang);

		btn_apply_discharge = (Button) layout.findViewById(R.id.btn_apply_discharge);
		ll_apply_discharge = (LinearLayout) layout.findViewById(R.id.ll_apply_discharge);
		btn_apply_discharge.setOnClickListener(this);

		// The two requests are independent and their responses may arrive in either order.
		// InitData fills the form, and getInitDate only moves the picker start times and beginDay.
		InitData(strApplyID);
		getInitDate();
	}

	// 设置开始日期
	private void setBginDay() {
		// Needs strCurTime in "yyyy-MM-dd HH:mm:ss" form, which getInitDate stores before calling
		// this method. On success both picker start times move to the server time; a parse failure
		// leaves them at the device time.
		try {
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			gLBeginTime = format.parse(strCurTime).getTime();
			gLEndTime = format.parse(strCurTime).getTime();
		} catch (ParseException e1) {

			e1.printStackTrace();
		}
		try {
			// The day of the month is taken from the date part. For "…-15 08:00:00" today is 15;
			// with jieZhiDay 10, 15 > 10 selects CalendarUtil.getMonth(strCurTime, 0), otherwise
			// the offset is -1. Any failure is swallowed and beginDay keeps its previous value.
			int today = Integer.parseInt(strCurTime.split(" ")[0].split("-")[2]);
			if (today > jieZhiDay) { // 当前时间>截止时间
				beginDay = CalendarUtil.getMonth(strCurTime, 0); // 本月初
			} else {
				beginDay = CalendarUtil.getMonth(strCurTime, -1); // 本月是上月
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		// Each case either starts another activity, whose reply arrives in onActivityResult, or
		// starts an asynchronous request or picker callback. Nothing here changes the form
		// directly.
		switch (v.getId()) {
		case R.id.btn_apply_discharge:// 销假
			DischargeApply(gApplyID);
			break;
		case R.id.rl_forward: // 转发
			// The chosen reader comes back under requestCode2 with result 800 and is sent by
			// ForwardData.
			Intent it = new Intent(getActivity(),
					ForwardDialogActivity.class);
			startActivityForResult(it, requestCode2);
			break;
		case R.id.rll_time_begin:// 外出开始时间
			// The picker opens at gLBeginTime, which is the device or server time until the user
			// has picked once.
			TimePickerDialog mDialogHourMinute = new TimePickerDialog.Builder()
					.setType(Type.ALL)
					.setCurrentMillseconds(gLBeginTime)
					.setCallBack(new OnDateSetListener() {
						@Override
						public void onDateSet(TimePickerDialog timePickerView,
								long millseconds) {
							// The picked millis are stored before validation, so a rejected pick
							// still becomes the next starting position of the picker.
							gLBeginTime = millseconds;
							String text = getDateToString(millseconds);
							Date d = new Date();
							boolean bl = false;
							// dateTimeCompare(end, newBegin) is true when the shown end is earlier
							// than the new begin. For example, with end 10:00:00 and a pick of
							// 11:00 it is true and the pick is refused.
							if (!"".equals(txtTimeEnd.getText().toString()
									.trim())) {
								bl = dateTimeCompare(txtTimeEnd.getText().toString().trim(), text);
							}

							if (bl) {
								ToastUtils
										.showToast(getActivity(), "不能大于预定返回时间!");
							} else if ((text + ":00").equals(txtTimeEnd
									.getText().toString().trim())) {
								ToastUtils
										.showToast(getActivity(), "不能等于预定返回时间!");

							} else {
								// Accepted times are shown with ":00" seconds, which is the form
								// getDateTime, dateTimeCompare and the submit step expect.
								txtTimeBegin.setText(text + ":00");
								// The duration request starts only once both ends are filled;
								// setEditTextHour decides whether to send it.
								if (!"".equals(txtTimeEnd.getText().toString()
										.trim())) {
									setEditTextHour(txtTimeBegin.getText()
											.toString().trim(), txtTimeEnd
											.getText().toString().trim());
								}
							}
						}
					}).build();
			mDialogHourMinute.show(getActivity().getSupportFragmentManager(),
					"all");
			break;
		case R.id.rll_time_end:// 外出结束时间
			TimePickerDialog mDialogHourMinute2 = new TimePickerDialog.Builder()
					.setType(Type.ALL)
					.setCurrentMillseconds(gLEndTime)
					.setCallBack(new OnDateSetListener() {
						@Override
						public void onDateSet(TimePickerDialog timePickerView,
								long millseconds) {
							// Mirrors the begin picker. The stored millis update first, then the
							// new end is refused when it is earlier than or equal to the shown
							// begin.
							gLEndTime = millseconds;
							String text = getDateToString(millseconds);

							boolean bl = false;
							if (!"".equals(txtTimeBegin.getText().toString()
									.trim())) {
								// Argument order is reversed compared with the begin case: the
								// result is true when the new end is earlier than the shown begin.
								bl = dateTimeCompare(text, txtTimeBegin.getText().toString().trim());
							}

							if (bl) {
								ToastUtils.showToast(getActivity(), "不能小于预定出发时间!");
							} else if ((text + ":00").equals(txtTimeBegin
									.getText().toString().trim())) {
								ToastUtils
										.showToast(getActivity(), "不能等于预定出发时间!");
							} else {
								txtTimeEnd.setText(text + ":00");
								if (!"".equals(txtTimeBegin.getText()
										.toString().trim())) {
									setEditTextHour(txtTimeBegin.getText()
											.toString().trim(), txtTimeEnd
											.getText().toString().trim());
								}
							}

						}
					}).build();
			mDialogHourMinute2.show(getActivity().getSupportFragmentManager(),
					"all2");
			break;
		case R.id.rll_select_leader:// 选择领导
			Intent it2 = new Intent(getActivity(),
					SelectLeaderActivity.class);
			startActivityForResult(it2, requestCode);
			break;

		case R.id.rll_ok: // 提交按钮
			// The checks run in field order, and the first empty field shows its toast and stops
			// the submit. An empty duration also blocks submit, which happens after a rejected or
			// unparsable duration response.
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
			String strHour = et_hour.getText().toString();
			if (strHour.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "外出时间合计不能为空!");
				return;
			}
			String strReason = etReason.getText().toString();
			if (strReason.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "外出事由不能为空!");
				return;
			}
			String strBeizhu = etBeizhu.getText().toString();
			String strLeaderCode = gLeaderCode;
			// The leader is required only outside the workflow mode. gLeaderCode comes from the
			// arguments, InitData's first passer or the leader picker.
			if (!isWorkFlow) {
				if (strLeaderCode.equalsIgnoreCase("")) {
					ToastUtils.showToast(getActivity(), "审核领导不能为空!");
					return;
				}
			}

			// The values are saved in fields because the upload finishes asynchronously and the
			// handler reads them to call UpdateData. strHoursA takes the shown duration text here,
			// replacing the minute total stored by requestLeaveHours.
			strBeginTimeA = strBeginTime;
			strEndTimeA = strEndTime;
			strHoursA = strHour;
			strReasonA = strReason;
			strBeizhuA = strBeizhu;
			strLeaderCodeA = strLeaderCode;
			// 文件上传
			List<Filepaths> alreadyUploadList = new ArrayList<Filepaths>();
			// Both lists, including attachments already on the server, are passed to upload, and
			// size counts all of them.
			alreadyUploadList.addAll(imageList);
			alreadyUploadList.addAll(fileList);
			// The dialog stays up across the upload and is dismissed by the handler's -1 branch or
			// by the UpdateData callbacks.
			progressDialog.show();
			size = alreadyUploadList.size();
			fileUpload.upload(alreadyUploadList);
			break;
		}
	}

	// 申请数据更新数据库
	private String strBeginTimeA;
	private String strEndTimeA;
	private String strHoursA;
	private String strReasonA;
	private String strBeizhuA;
	private String strLeaderCodeA;
	/**
	 * Server time text stored by getInitDate and read only by setBginDay.
	 */
	private String strCurTime;

	// 初始化文件上传
	private void initFileView() {
		// 加载中的对话框
		progressDialog = new Dialog(getActivity(), R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog_progress);
		// The dialog is cancelable, so the user can dismiss it while the upload or update is still
		// running; the callbacks dismiss it only if it is still showing.
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		TextView msg = (TextView) progressDialog
				.findViewById(R.id.id_tv_loadingmsg);
		msg.setText("努力提交中");

		// The handler passed here receives the upload outcome and drives the rest of the
		// submission.
		fileUpload = new FileUpload(getActivity(), handler,
				"phone/apply_file_up.action"); // 实例化文件上传类
		/**
		 * 开始文件上传控件
		 */
		// 图片区
		imageList = new ArrayList<Filepaths>();
		gv = (GridView) layout.findViewById(R.id.gv_image);
		// The adapters share the list objects, so adding to a list and calling
		// notifyDataSetChanged updates the views. The initial false is switched through isDo once
		// InitData knows the pass status.
		imageAdapter = new ImageAdapter(getActivity(), imageList, false);
		gv.setAdapter(imageAdapter);
		// 附件区
		fileList = new ArrayList<Filepaths>();
		lv_fujian = (MyListView) layout.findViewById(R.id.lv_file);
		fileAdapter = new FileAdapter(getActivity(), fileList, false);
		lv_fujian.setAdapter(fileAdapter);
		/**
		 * 添加图片按钮事件
		 */
		add_image = (RelativeLayout) layout.findViewById(R.id.btn_add_image);
		add_image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// At most 5 images can be attached; the picked image returns to onActivityResult
				// under request code 1001 or 1002.
				if (imageList.size() >= 5) {
					ToastUtils
							.showToast(getActivity(),
									getResources().getString(
											R.string.image_full));
				} else {
					setPicDialog(getActivity(), "上传图片");
				}
			}
		});
		/**
		 * 添加附件按钮事件
		 */
		add_file = (RelativeLayout) layout.findViewById(R.id.btn_add_file);
		add_file.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// At most 5 files can be attached; type 1 is passed to FileSelectActivity and its
				// reply is handled under SELECTFILE.
				if (fileList.size() >= 5) {
					ToastUtils.showToast(getActivity(), getResources()
							.getString(R.string.file_full));
				} else {
					Intent intent = new Intent(getActivity(),
							FileSelectActivity.class);
					intent.putExtra("type", 1);
					startActivityForResult(intent, SELECTFILE);
				}
			}
		});
	}

	/**
	 * 将毫秒转化成日期格式
	 * 
	 * @param millseconds
	 * @return
	 */
	public String getDateToString(long millseconds) {
		// Gives minute precision only, for example "…10:30"; callers append ":00" before
		// displaying the value.
		Date d = new Date(millseconds);
		return sf.format(d);
	}

	/**
	 * 选择结果的回调
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Assumes data is present for result 200. A leader whose code equals the applicant's code
		// is refused and the previous choice is kept.
		if (requestCode == this.requestCode && resultCode == 200) { // 选择审批领导
			String strLeaderName = data.getStringExtra("leader_name");
			String LeaderCode = data.getStringExtra("leader_code");
			if (LeaderCode.equalsIgnoreCase(gPsonCode)) {
				ToastUtils.showToast(getActivity(), "审批领导不能是申请人，请重新选择!");
			} else {
				gLeaderCode = LeaderCode;
				txtLeaderName.setText(strLeaderName);
			}
		} else if (requestCode == this.requestCode2 && resultCode == 800) {
			// The forward name is read but not used; only the chosen code is sent, with the
			// applicant as sender.
			String strForwardName = data.getStringExtra("leader_name");
			String strForwardCode = data.getStringExtra("leader_code");
			// The applicant's name is what ForwardData sends as sender_name.
			ForwardData(gApplyID, strForwardCode, gPsonCode, gPsonName);
		} else if ((resultCode == Activity.RESULT_OK)
				&& (requestCode == 1002 || requestCode == 1001)) {
			// Image results come from the gallery, which returns data with a Uri, or from the
			// camera, which returns no data or data without a Uri; the camera case falls back to
			// the temporary photo Uri.
			Filepaths filepath = new Filepaths();
			Uri uri = null;
			if (data != null) { // 拍摄照片
				if (data.getData() != null) { // 相册选择
					uri = data.getData();
					if (uri != null
							&& uri.toString().indexOf("content://") == 0)
						uri = Uri.parse(FileUtil.getRealPathFromUri(
								getActivity(), uri));
				} else {
					uri = mTempPhotoUri;
				}
			} else {
				uri = mTempPhotoUri;
			}
			String path = "";
			if (uri != null) {
				// Decoding turns percent escapes in the path back into characters before the
				// extension checks and the name extraction.
				path = Uri.decode(uri.getPath());
			}
			// Anything that FileUtil.isImage rejects, including an empty path, ends with a toast
			// and nothing is added.
			if (!FileUtil.isImage(path)) {
				ToastUtils.showToast(getActivity(), "图片格式不正确，请重新选择！");
			} else {
				String fileName = "";
				if ("".equals(path)) {
					fileName = "";
				} else {
					// The file name is the text after the last '/'; for example "/a/b/c.jpg" gives
					// "c.jpg".
					fileName = path.substring(path.lastIndexOf("/") + 1);
				}
				filepath.setFile_name(fileName);
				try {
					if (FileUtil.isImage(fileName)) {
						if (data != null) { // 拍摄照片
							// Gallery picks pass through ys and camera results through
							// compressImage; the returned string becomes the entry's Uri path.
							// Read failures show a toast and add nothing.
							if (data.getData() != null) { // 相册选择,需要压缩
								filepath.setFile_path(Uri.parse(ys(uri, fileName)));
							} else {
								filepath.setFile_path(Uri.parse(compressImage(uri, fileName)));
							}
						} else {
							filepath.setFile_path(Uri.parse(compressImage(uri, fileName)));
						}
					} else {
						filepath.setFile_path(Uri.parse(uri.toString()));
					}
					// New entries carry a Uri path, so the upload handler does not count them as
					// stored attachments.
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
		} else if (resultCode == Activity.RESULT_OK && requestCode == SELECTFILE) {
			// The picked Filepaths arrives under the "file" extra. An empty path is ignored, and
			// image files are refused because images belong in the image area.
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				Filepaths filePath = (Filepaths) bundle.get("file");
				String uriStr = filePath.getFile_path() == null ? "" : filePath
						.getFile_path().toString();
				if (!"".equals(uriStr)) {
					 if (FileUtil.isImage(uriStr)) {
						 ToastUtils.showToast(getActivity(), "附件上传不支持图片！");
					} else {
						// The path is re-set as a Uri so the upload handler treats the entry as
						// new rather than as stored.
						Uri uri = Uri.parse(uriStr);
						filePath.setFile_path(uri);
						fileList.add(filePath);
						fileAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Receives FileUpload's outcome on the main thread. A -1 ends the submission with a toast; any
	 * other message is taken as a list of ids for the files just uploaded.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			if (msg.what == -1) {
				if(progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				ToastUtils.showToast(getActivity(), "用户过期，重新denglu！");
				return false;
			}
			// A null list is tolerated, and then only the stored attachments contribute ids.
			List<String> fileRspList = (List<String>) msg.obj;
			// 调用后台存储外出申请，传送数据
			// 调用上传方法将上传后附件id用于后台存储
			String ids = "";
			if (fileRspList != null && fileRspList.size() > 0) {
				for (String s : fileRspList) {
					ids += s + ",";
				}
			}
			// 加上之前传过的图片id
			for (Filepaths f : imageList) {
				if (f.getFile_path() instanceof String) {
					ids += f.getPkId() + ",";
				}
			}

			// 加上之前传过的文件id
			for (Filepaths f : fileList) {
				if (f.getFile_path() instanceof String) {
					ids += f.getPkId() + ",";
				}
			}
			// Only the trailing comma is removed, and only when at least one id was added;
			// otherwise "" is sent as apply_file.
			if (!"".equals(ids)) {
				ids = ids.toString().substring(0, ids.length() - 1);

			}

			// Uses the values saved at submit time, not the current field contents.
			UpdateData(gApplyID, strBeginTimeA, strEndTimeA, strHoursA,
					strReasonA, strBeizhuA, strLeaderCodeA, ids.toString());
			return false;
		}
	});

	/**
	 * 读取我的申请详细
	 * 
	 * @param parmApplyID
	 *            申请ID
	 */
	private void InitData(final String parmApplyID) {
		// Posts the application id to the detail endpoint. A 401 exchanges the token and repeats
		// the request once; only a 200 response is parsed.
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH + "/phone/applyDetail.action";
		RequestParams params = new RequestParams();
		params.put("apply_Id", parmApplyID);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int errCode, Header[] headers, byte[] responseBody,
					Throwable e) {
				e.printStackTrace();
				// A 401 triggers a token exchange and one repeat request. Other failures are only
				// logged.
				if (errCode == 401 && !initRetried) {
					initRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					InitData(parmApplyID);
				} else {
					initRetried = false;
				}
			}

			@Override
			public void onSuccess(int StateCode, Header[] headers, byte[] data2) {
				initRetried = false;
				if (StateCode == 200) {
					String retData = new String(data2);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						// Result 10000001 fills the screen and 10000003 shows the server message;
						// any other result leaves the form empty and gives no message. JSON or
						// other exceptions are only printed.
						if (return_status.equalsIgnoreCase("10000001")) {
							// day, hour and miniute sit at the top level, outside "root", and are
							// formatted together by CalendarUtil.checkTime into et_hour.
							double dayStr = jsonObject.optDouble("day");
							String hourStr = jsonObject.optString("hour");
							String minuteStr = jsonObject.optString("miniute");

							JSONObject jsonObj = jsonObject.optJSONObject("root");
							String strEmpName = jsonObj.optString("emp_name"); // 申请人姓名
							String strDept = jsonObj.optString("dept_name"); // 部门名称
							String strBeginTime = jsonObj.optString("s_time"); // 开始时间
							String strEndTime = jsonObj.optString("e_time"); // 结束时间
							String strApplyTime = jsonObj.optString("create_time"); // 申请时间
							String strHours = jsonObj.optString("hours"); // 共计小时数
							String strReason = jsonObj.optString("apply_main"); // 外出事由
							String strBeizhu = jsonObj.optString("apply_remark"); // 备注
							String sendPsonName = jsonObj.optString("forward_object_name"); // 发送对象名称

							// The forward-target row is shown only when the server names a forward
							// object.
							if (!TextUtils.isEmptyString(sendPsonName)) {
								txt_send_pson_name.setText(sendPsonName);
								rll_send_pson_name.setVisibility(View.VISIBLE);
							} else {
								rll_send_pson_name.setVisibility(View.GONE);
							}

							JSONArray jsonPassArr = jsonObj.optJSONArray("passers"); // 审批人
							int iPassArrLen = jsonPassArr.length();
							txt_pson_time.setText(strApplyTime);
							
							String strLeaderName = ""; // 审批领导
							// 如果审批领导列表不为空
							if (iPassArrLen != 0) {
								// 获取第1个领导的编码
								JSONObject jsonPassFirst = jsonPassArr
										.getJSONObject(0);
								// The first passer's code replaces the argument value of
								// gLeaderCode and is what a resubmission sends.
								gLeaderCode = jsonPassFirst.optString("apply_passer_code");

								String[] tmpArr = new String[iPassArrLen];
								for (int i = 0; i < iPassArrLen; i++) {
									JSONObject jsonPassObj = jsonPassArr.getJSONObject(i);
									tmpArr[i] = jsonPassObj.optString("apply_passer_name");
								}
								// Names are joined in reverse order with " , ". For example,
								// passers A, B, C are shown as "C , B , A".
								for (int j = iPassArrLen - 1; j >= 0; j--) {
									strLeaderName += tmpArr[j];
									if (j != 0)
										strLeaderName += " , ";
								}
								// 流程Adapter
								relayData = new ArrayList<Map<String, String>>();
								boolean isShowPassTitle = false;
								for (int i = 0; i < iPassArrLen; i++) {
									JSONObject jsonPassObj = jsonPassArr
											.getJSONObject(i);
									String strPassUpdateTime = jsonPassObj.optString("update_time"); // 审批时间
									String strPassPerson = jsonPassObj
											.optString("apply_passer_name"); // 审批人
									String strPassDept = jsonPassObj
											.optString("apply_dept_name"); // 所属部门
									String strPassAdvice = jsonPassObj
											.optString("apply_passer_main"); // 审批意见
									Map<String, String> map = new HashMap<String, String>();
									map.put("passer_time", strPassUpdateTime);
									map.put("passer_person", strPassPerson);
									map.put("passer_dept", strPassDept);
									map.put("passer_advice", strPassAdvice);
									if (!isShowPassTitle && !TextUtils.isEmptyString(strPassAdvice)) {
										isShowPassTitle = true;
									}
									if (!TextUtils.isEmptyString(strPassAdvice))
										relayData.add(map);
								}

								if (isShowPassTitle) {
									layout.findViewById(R.id.rll_section_2)
											.setVisibility(View.VISIBLE);
								} else {
									layout.findViewById(R.id.rll_section_2)
											.setVisibility(View.GONE);
								}
								adapter = new RelayListAdapter(getActivity(),
										relayData);
								lv.setAdapter(adapter);
							} else {
								layout.findViewById(R.id.rll_section_2)
										.setVisibility(View.GONE); // 如果审批领导为空，隐藏审批意见区
							}

							// Reader rows carry name, send time, read flag, reply content, reply
							// status and reply time. The reader list adapter is set only when the
							// array is non-empty.
							JSONArray jsonReaderArr = jsonObj.optJSONArray("readers"); // 抄送领导
							int iReaderArrLen = jsonReaderArr.length();
							readerData = new ArrayList<Map<String, String>>();
							// 如果抄送领导不为空
							if (iReaderArrLen != 0) {
								for (int i = 0; i < iReaderArrLen; i++) {
									JSONObject jsonReaderObj = jsonReaderArr
											.getJSONObject(i);
									// 抄送领导：名称，发送时间，已读/未读，反馈时间，内容，状态
									String readerName = jsonReaderObj.optString(
											"readerName"); // 抄送人
									String create_time = jsonReaderObj.optString(
											"create_time"); // 发送时间
									String readed = jsonReaderObj.optString(
											"readed"); // 已读/未读
									String replyContent = jsonReaderObj.optString(
											"replyContent"); // 反馈内容
									String replyStatus = jsonReaderObj.optString(
											"replyStatus"); // 状态
									String reply_time = jsonReaderObj.optString(
											"reply_time"); // 反馈时间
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
										getActivity(), readerData,
										Dictionary.WAICHU);
								lv2.setAdapter(readeradapter);
							}

							String strPassStatus = jsonObj.optString("pass");
							// 已经开始审批，禁止使用/显示某些控件，并显示“转发”按钮
							if (!strPassStatus.equalsIgnoreCase("0")) {
								// Any pass value other than "0" locks the time, reason, remark and
								// leader inputs and shows the forward row. Both sub-branches below
								// then hide submit and the add buttons and switch the adapters to
								// read-only.
								rllTimeBegin.setEnabled(false);
								rllTimeEnd.setEnabled(false);
								etReason.setEnabled(false);
								etBeizhu.setEnabled(false);
								etBeizhu.setHint("");
								rllSelectLeader.setEnabled(false);
								ivArrow.setVisibility(View.GONE);
								rllForward.setVisibility(View.VISIBLE);
								layout.findViewById(R.id.rll_leader_name)
										.setVisibility(View.GONE);
								// 隐藏“提交”按钮，且不显示文件上传按钮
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
							}
							// 未开始审批，显示提交按钮，且显示文件上传按钮
							else {
								// While pass is "0" the application can be resubmitted with
								// attachments changed, and the discharge button is shown only in
								// this state.
								rllOK.setVisibility(View.VISIBLE);
								fileAdapter.isDo(true);
								imageAdapter.isDo(true);
								add_image.setVisibility(View.VISIBLE);
								add_file.setVisibility(View.VISIBLE);
								// 未开始审批，显示提交按钮，且不显示转发按钮
								rllForward.setVisibility(View.GONE);
								// 走流程时不允许选择审核领导
								if(isWorkFlow)
									rllSelectLeader.setEnabled(false);
								//销假
								ll_apply_discharge.setVisibility(View.VISIBLE);
							}

							txtPson.setText(strEmpName);
							txtDept.setText(strDept);
							txtTimeBegin.setText(strBeginTime);
							txtTimeEnd.setText(strEndTime);
							// The hour total shown here comes from the detail response; it is
							// replaced when either time is picked again.
							et_hour.setText(CalendarUtil.checkTime(dayStr,
									hourStr, minuteStr));
							// 外出事由
							strReason = android.text.TextUtils.htmlEncode(strReason).replace("\n", "<br>");
							etReason.setText(Html.fromHtml(strReason));
							// 备注
							if (strBeizhu.equalsIgnoreCase("null")) {
								// The literal text "null" from the server is shown as an empty
								// remark.
								etBeizhu.setText("");
							} else {
								strBeizhu = android.text.TextUtils.htmlEncode(strBeizhu).replace("\n", "<br>");
								etBeizhu.setText(Html.fromHtml(strBeizhu));
							}
							// 审批领导
							txtLeaderName.setText(strLeaderName);

							// 初始化上传文件的列表
							JSONArray jsonPathArray = jsonObj
									.optJSONArray("filepaths");
							// Each stored attachment gets the server base URL prefixed to its path
							// as a String. That String path marks the entry as stored for the
							// upload handler.
							if (jsonPathArray != null) {
								for (int i = 0; i < jsonPathArray.length(); i++) {
									JSONObject jsonPathObj = jsonPathArray
											.getJSONObject(i);
									String type = jsonPathObj.optString("type");
									String file_name = jsonPathObj
											.optString("file_name");
									String create_time = jsonPathObj
											.optString("create_time");
									String file_path = jsonPathObj
											.optString("file_path");
									String deptId = jsonPathObj.optString("deptId");
									String enterpriseId = jsonPathObj.optString("enterpriseId");
									String emp_code = jsonPathObj.optString("emp_code");
									String pkId = jsonPathObj.optString("pkId");
									Filepaths filePath = new Filepaths();
									filePath.setType(type);
									filePath.setFile_name(file_name);
									filePath.setCreate_time(create_time);
									filePath.setFile_path(ContentLink.URL_PATH
											+ file_path);	
									filePath.setDeptId(deptId);
									filePath.setEnterpriseId(enterpriseId);
									filePath.setEmp_code(emp_code);
									filePath.setPkId(pkId);
									/**
									 * 判断是否是文件还是图片
									 */
									boolean isImage = false;
									// The extension is the text after the last '.', compared
									// case-insensitively with ImageType.images; a name without a
									// dot compares as a whole. A match goes to imageList, and
									// everything else goes to fileList.
									for (String imageType : ImageType.images) {
										try {
											String fileType = file_name.substring(
													file_name.lastIndexOf(".") + 1);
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
								// Both adapters are refreshed once, after every entry has been
								// sorted.
								imageAdapter.notifyDataSetChanged();
								fileAdapter.notifyDataSetChanged();
							}
						} else if (return_status.equalsIgnoreCase("10000003")) { // 没有数据
							ToastUtils.showToast(getActivity(), return_info);
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * A value without a space, meaning a date only, gains " 00:00:00"; a value that already has a
	 * time is returned unchanged.
	 */
	private String getDateTime(String time) {
		String dateTime = time;
		if(time.split(" ").length == 1) {
			dateTime += " 00:00:00";
		}
		return dateTime;
	}
	/**
	 * 通过开始时间和结束时间取得外出时长
	 * 
	 * @param parmBeginTime
	 *            开始日期
	 * @param parmEndTime
	 *            结束日期
	 */
	private void requestLeaveHours(final String parmBeginTime, final String parmEndTime,
			final String applyType) {
		// Posts the user id, both times and the apply type. Failure dismisses the progress dialog
		// and repeats the request once after a 401 with an exchanged token.
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH + "/phone/leaveApplyTime.action";
		RequestParams params = new RequestParams();
		params.put("EMP_ID", gUserId);
		final String sTime = parmBeginTime;
		params.put("startTime", getDateTime(sTime));
		final String eTime = parmEndTime;
		params.put("endTime", getDateTime(eTime));
		params.put("applyType", applyType);

		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int errCode, Header[] headers, byte[] responseBody,
					Throwable e) {
				e.printStackTrace();
				if(progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				if (errCode == 401 && !leaveHoursRetried) {
					leaveHoursRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					requestLeaveHours(parmBeginTime, parmEndTime, applyType);
				} else {
					leaveHoursRetried = false;
				}
			}

			@Override
			public void onSuccess(int StateCode, Header[] headers, byte[] data2) {
				leaveHoursRetried = false;
				if (StateCode == 200) {
					if(progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
					String retData = new String(data2);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						if (return_status.equalsIgnoreCase("10000001")) {
							// The hour total and its field are cleared before the checks, so any
							// rejection below leaves et_hour empty, and submit is blocked until a
							// valid pick.
							strHoursA = "";
							et_hour
									.setText("");
							double dayStr = jsonObject.optDouble("day");
							String hourStr = jsonObject.optString("hour");
							String minuteStr = jsonObject.optString("miniute");

							String totalMiniutes = jsonObject.optString("totalMiniutes");
							// A missing total counts as "0" and therefore lands in the
							// zero-duration branch.
							if(TextUtils.isEmptyString(totalMiniutes)) totalMiniutes = "0";
							try {
								// Totals above one year of minutes and totals of zero or less are
								// refused with a toast. Otherwise the minute total goes to
								// strHoursA and the formatted day/hour/minute text goes to
								// et_hour.
								if(Double.parseDouble(totalMiniutes) > 525600) { // 365*24*60
									ToastUtils.showToast(getActivity(), "时间跨度太大！");
									return;
								}
								else if(Double.parseDouble(totalMiniutes) <= 0) {
									ToastUtils.showToast(getActivity(), "时长为0不用申请");
									return;
								}
								else {
									strHoursA = "" + totalMiniutes;
									et_hour.setText(CalendarUtil.checkTime(dayStr,
											hourStr, minuteStr));
								}
							}
							catch(Exception ex) {
								// A non-numeric total is kept raw in strHoursA while the field
								// stays empty.
								strHoursA = "" + totalMiniutes;
								et_hour.setText( "");
							}	
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	@SuppressWarnings("deprecation")
	private void UpdateData(final String parmApplyID, final String parmBeginTime,
			final String parmEndTime, final String parmHours,
			final String parmReason, final String parmBeizhu,
			final String parmLeaderCode, final String ids) {
		// The endpoint depends on isWorkFlow; the leader code is posted only for the non-workflow
		// endpoint.
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = "";
		if(!isWorkFlow)
			url = ContentLink.URL_PATH + "/phone/updateApply.action";
		else
			url = ContentLink.URL_PATH + "/phone/userDefined/updateApply.action";
		RequestParams params = new RequestParams();
		params.put("apply_Id", parmApplyID);
		params.put("apply_name", "外出申请");
		params.put("apply_type", "08");
		params.put("s_time", parmBeginTime);
		params.put("e_time", parmEndTime);
		params.put("hours", parmHours);
		params.put("apply_main", parmReason);
		params.put("apply_remark", parmBeizhu);
		if(!isWorkFlow)
			params.put("apply_passer_code", parmLeaderCode);
		// ids is the comma-joined list built by the handler, or "" when there are no attachments.
		params.put("apply_file", ids);

		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int errCode, Header[] headers, byte[] responseBody,
					Throwable e) {
				e.printStackTrace();
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				// After a token exchange the same parameters are posted again once. The progress dialog
				// is already dismissed at this point.
				if (errCode == 401 && !updateRetried) {
					updateRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					UpdateData(parmApplyID, parmBeginTime, parmEndTime,
							parmHours, parmReason, parmBeizhu, parmLeaderCode,
							ids);
				} else {
					updateRetried = false;
					// A failure that is not resent takes this submission's files back off the upload counter,
					// and only while the counter is positive.
					if (fileUpload.getUpNum() > 0) {
						fileUpload.setUpNum(fileUpload.getUpNum() - size);
					}
				}
			}

			@Override
			public void onSuccess(int StateCode, Header[] headers, byte[] data2) {
				updateRetried = false;
				if (StateCode == 200) {
					String retData = new String(data2);
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						if (return_status.equalsIgnoreCase("10000001")) {
							// On success the activity finishes after broadcasting item type "0".
							// On a server-side refusal this submission's files are taken off the
							// upload counter and the server message is shown.
							sendBroadcast("0");
							getActivity().finish();
						} else {
							if (fileUpload.getUpNum() > 0) {
								fileUpload.setUpNum(fileUpload.getUpNum() - size);
							}
							ToastUtils.showToast(getActivity(), return_info);
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * 转发数据
	 * 
	 * @param parmApplyID
	 *            申请ID
	 * @param parmReaderCode
	 *            被转发人code
	 * @param parmSenderCode
	 *            申请人code
	 * @param parmSenderName
	 *            申请人name
	 */
	@SuppressWarnings("deprecation")
	private void ForwardData(final String parmApplyID, final String parmReaderCode,
			final String parmSenderCode, final String parmSenderName) {
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		// Posts the application, reader code and sender; success broadcasts item type "4" and
		// finishes the activity, and a refusal shows the server message.
		String url = ContentLink.URL_PATH + "/phone/sendApply.action";
		RequestParams params = new RequestParams();
		params.put("apply_id", parmApplyID);
		params.put("reader_code", parmReaderCode);
		params.put("sender_code", parmSenderCode);
		params.put("sender_name", parmSenderName);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int errCode, Header[] headers, byte[] responseBody,
					Throwable e) {
				e.printStackTrace();
				if (errCode == 401 && !forwardRetried) {
					forwardRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					ForwardData(parmApplyID, parmReaderCode, parmSenderCode,
							parmSenderName);
				} else {
					forwardRetried = false;
				}
			}

			@Override
			public void onSuccess(int StateCode, Header[] headers, byte[] data2) {
				forwardRetried = false;
				if (StateCode == 200) {
					if(progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
					String retData = new String(data2);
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
					} catch (JSONException e1) {
						e1.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	// 比较时间大小
	@SuppressLint("SimpleDateFormat")
	private boolean dateTimeCompare(String strDate1, String strDate2) {
		// Returns true only when the first time is strictly earlier than the second, at minute
		// precision. Equal times and unparsable text both give false, which is why callers check
		// equality separately.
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
	 * 
	 * @param beginTime
	 * @param endTime
	 * @return
	 */
	private boolean setEditTextHour(String beginTime, String endTime) {
		double differ = 0.0;
		// The getDays2 result for the two times is divided by 60 and must be under 24. For
		// example, a result of 1500 gives 25 and is refused with a toast, while 600 gives 10 and
		// starts the duration request.
		differ = CalendarUtil.getDays2(endTime, beginTime) / 60.0;
		if (differ < 24) {
			requestLeaveHours(beginTime, endTime, applyType);
			return true;
		} else {
			ToastUtils.showToast(getActivity(), "外出时间错误！");
			return false;
		}
	}

	// 通过企业id取得服务器当前时间
	@SuppressWarnings("deprecation")
	private void getInitDate() {
		// Posts the enterprise id. A successful reply stores the server time and the cut-off day,
		// then calls setBginDay; a 401 is repeated once with an exchanged token.
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH + "/phone/getServerTime.action";
		RequestParams params = new RequestParams();
		params.put("enterpriseId", gEnterpriseId);

		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int errCode, Header[] headers, byte[] responseBody,
					Throwable e) {
				e.printStackTrace();
				if(progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				if (errCode == 401 && !initDateRetried) {
					initDateRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					getInitDate();
				} else {
					initDateRetried = false;
				}
			}

			@Override
			public void onSuccess(int StateCode, Header[] headers, byte[] data2) {
				initDateRetried = false;
				if (StateCode == 200) {
					if(progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
					String retData = new String(data2);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						if (return_status.equalsIgnoreCase("10000001")) {
							strCurTime = jsonObject.getString("severTime");
							String jizhirq = jsonObject.optString("lastDate");
							// An empty or "null" lastDate leaves jieZhiDay unchanged. A
							// non-numeric value throws into the generic catch, so setBginDay is
							// then skipped.
							if (jizhirq != null && !"".equals(jizhirq)
									&& !"null".equalsIgnoreCase(jizhirq)) {
								jieZhiDay = Integer.parseInt(jizhirq);
							}
							setBginDay();
						} else {
							ToastUtils.showToast(getActivity(), return_info);
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	// 比较时间大小
	@SuppressLint("SimpleDateFormat")
	private boolean dateTimeCompare2(String strDate1, String strDate2) {
		boolean bResult = false;
		// Compares at month precision: "yyyy-MM" parsing ignores the rest of the text, so the
		// result is true only when the first month is earlier than the second.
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

	private void sendBroadcast(String itemType) {
		// The reason is read from etReason when the broadcast is sent. type is always 0, and
		// itemType is "0" after an update or revoke and "4" after a forward.
		Intent intent = new Intent("applyactivity.content.broadcast.action"); // 广播
		intent.putExtra("content", etReason.getText().toString().trim());		//申请事由
		intent.putExtra("type", 0);
		intent.putExtra("itemType", itemType);
		// isDischarge is true only when sent from the revoke path, which sets it before calling
		// this method.
		intent.putExtra("isDischarge", isDischarge);
		getActivity().sendBroadcast(intent);
	}
	
	/**
	 * 销假
	 * @param parmApplyID 申请id
	 */
	@SuppressWarnings("deprecation")
	private void DischargeApply(final String parmApplyID) {
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		// Posts the application id to the revoke endpoint. A 401 is repeated once with an
		// exchanged token.
		String url = ContentLink.URL_PATH + "/phone/applyRevoke.action";
		RequestParams params = new RequestParams();
		params.put("applyId", parmApplyID);

		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int errCode, Header[] headers, byte[] responseBody,
					Throwable e) {
				e.printStackTrace();
				if (errCode == 401 && !dischargeRetried) {
					dischargeRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					DischargeApply(parmApplyID);
				} else {
					dischargeRetried = false;
				}
			}

			@Override
			public void onSuccess(int StateCode, Header[] headers, byte[] data2) {
				dischargeRetried = false;
				if (StateCode == 200) {
					String retData = new String(data2);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						// The server message is shown for every parsed result. Only result
						// 10000001 marks the revoke, broadcasts and finishes the activity.
						ToastUtils.showToast(getActivity(), return_info);
						if (return_status.equalsIgnoreCase("10000001")) {
							isDischarge = true;
							sendBroadcast("0");
							getActivity().finish();
						} 
					} catch (JSONException e1) {
						e1.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
}
