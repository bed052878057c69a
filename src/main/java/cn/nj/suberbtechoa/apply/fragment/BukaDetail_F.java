/*
 * Shows one supplementary punch-in application loaded from the server and lets the applicant edit
 * its check-in and check-out times, reason, remark, approver and attachments, then resubmit,
 * forward or revoke it. onCreateView inflates once; initView reads the arguments and starts two
 * requests in parallel: getInitDate fetches server time and a cutoff day and then calls setBginDay
 * to set the pickers' default times, while InitData fills the form and locks it unless "pass" is
 * "0". Submitting snapshots the form into the fields ending in A and uploads attachments through
 * FileUpload. FileUpload reports back to handler, which builds the id list and calls SubmitData.
 * Each request resends once after a token exchange on HTTP 401, guarded by its own retry flag.
 */
package cn.nj.suberbtechoa.apply.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.Html;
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
import cn.nj.suberbtechoa.utils.SharedPerferenceUtil;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.MyListView;
import cn.nj.suberbtechoa.widget.SelectItemDialog;
import cn.nj.suberbtechoa.widget.SelectItemDialog.ItemSelect;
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

public class BukaDetail_F extends BaseFragment implements OnClickListener {

	/**
	 * Cached root view; onCreateView returns it when the fragment's view is created again, so the
	 * views and loaded data are not rebuilt.
	 */
	private View layout;
	private MyListView lv, lv2, lv_fujian;
	private RelayListAdapter adapter;
	private ReaderListAdapter readeradapter;
	private ImageView iv_del_bg, iv_del_end;

	/**
	 * txtTime and txtqtTime hold the chosen check-in and check-out times as "yyyy-MM-dd HH:mm:ss"
	 * text, and these texts are what a submit sends.
	 */
	TextView txtPson, txtDept, txtTime, txtqtTime, txt_pson_time,
			txt_yuanyin_value;
	EditText etBeizhu; // 备注
	TextView txtLeaderName;
	ImageView ivArrow;
	RelativeLayout rllTime, rll_send_pson_name, rll_yuanyin_name,
			rllSelectLeader, rllqtTime;
	RelativeLayout rllOK, rllForward;
	TextView txt_send_pson_name;
	LinearLayout ll_apply_discharge;
	Button btn_apply_discharge;

	private EnterpriceInfo mEnterpriceInfo;

	/**
	 * Start millis for the two pickers: device time in initView, then the previous workday's work
	 * start and end from setBginDay; eLTime also follows each check-out pick, while gLTime is not
	 * changed by a check-in pick.
	 */
	long gLTime = 0; // 补卡时间戳
	long eLTime = 0;
	/**
	 * Minute-precision format shared by getDateToString and the compare methods.
	 * DateFormat.parse(String) ignores trailing text, so the ":00" seconds on stored texts do not
	 * affect parsing.
	 */
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Request codes for the approver picker and the forward dialog; onActivityResult matches the
	 * same values as the literals 100 and 700.
	 */
	private int requestCode = 100;
	private int requestCode2 = 700;
	/**
	 * Taken from the fragment arguments. gLeaderCode is then replaced by the first passer from the
	 * detail response and by any pick from the approver picker.
	 */
	String gApplyID = "", gLeaderCode = "", gPsonCode = "", gPsonName = "";
	/**
	 * Rows for the approvers' comment list and the readers list, rebuilt on each detail load.
	 */
	private List<Map<String, String>> relayData, readerData;
	private GridView gv;
	private ImageAdapter imageAdapter;
	private FileAdapter fileAdapter;
	private RelativeLayout add_image;
	private RelativeLayout add_file;
	/**
	 * Request code for FileSelectActivity; its result is only accepted together with RESULT_OK.
	 */
	private final int SELECTFILE = 2000;
	/**
	 * Choices offered by the reason dialog; the chosen text goes to both strYuanyinA and the
	 * reason view.
	 */
	private String[] items = new String[] { "考勤机故障", "个人原因", "其它" };
	/**
	 * Both lists mix server-loaded attachments, whose path is a String URL, with newly picked
	 * ones, whose path is a Uri. handler relies on that difference to send pkIds only for the
	 * loaded ones. Each list is capped at 5 by the add buttons.
	 */
	private List<Filepaths> imageList;
	private List<Filepaths> fileList;
	/**
	 * strCurTime starts as device time and is replaced by the server's "severTime"; it is the
	 * upper bound every picked time must stay below.
	 */
	private String strCurTime, strJBTime;
	/**
	 * Snapshot of the form taken when submit is tapped, read later by handler after the
	 * asynchronous upload finishes.
	 */
	private String strBeginTimeA, strEndTimeA, strYuanyinA, strBeizhuA,
			strLeaderCodeA, strHoursA;
	private FileUpload fileUpload;
	private Dialog progressDialog;
	/**
	 * Number of attachments passed to the last upload, taken back off the upload counter when the
	 * submit that follows fails.
	 */
	private int size = 0;
	/**
	 * Month chosen in setBginDay from today's day of month compared with the cutoff day.
	 */
	private String beginDay;
	/**
	 * Comes from the arguments and picks the submit endpoint; when true, no approver is required
	 * and the approver picker is disabled.
	 */
	Boolean isWorkFlow;
	/**
	 * Set true only after a successful revoke, so the broadcast sent right after carries it.
	 */
	Boolean isDischarge = false;
	/**
	 * One flag per request type so that a 401 triggers at most one token exchange and resend; each
	 * is cleared on any other outcome, so a later call can retry again.
	 */
	private boolean initRetried = false;
	private boolean submitRetried = false;
	private boolean forwardRetried = false;
	private boolean initDateRetried = false;
	private boolean dischargeRetried = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A layout kept from earlier is reused as is, skipping initView and both network loads.
		if (this.layout != null) {
			return this.layout;
		}
		this.layout = inflater
				.inflate(R.layout.buka_detail_f, container, false);
		this.initView();
		this.initFileView();
		return this.layout;
	}

	@SuppressWarnings("deprecation")
	private void initView() {
		// Enterprise info supplies the work start and end times that setBginDay uses for the
		// default picker times.
		mEnterpriceInfo = (EnterpriceInfo) SharedPerferenceUtil.readObject(
				getActivity(), SharedPerferenceUtil.QIYEINFO,
				SharedPerferenceUtil.QIYEINFO_OBJ);
		// Enterprise id is sent to getServerTime.action by getInitDate.
		gEnterpriseId = getActivity().getSharedPreferences("myuser",
				getActivity().MODE_PRIVATE).getString("my_enterprise_id", "");
		ImageView img_back = (ImageView) layout.findViewById(R.id.imgBack);
		img_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		String strApplyID = "";
		Bundle bundle = getArguments();// 从activity传过来的Bundle
		// Without arguments the ids stay empty and isWorkFlow stays null.
		if (bundle != null) {
			strApplyID = bundle.getString("apply_id");
			gApplyID = strApplyID;
			gLeaderCode = bundle.getString("apply_passer_code");
			gPsonCode = bundle.getString("person_code");
			gPsonName = bundle.getString("person_name");
			isWorkFlow = bundle.getBoolean("isWorkFlow");
		}

		// 获取默认时间及当前时间
		Date date = new Date();
		// Device time is parsed back from its own formatted text, which drops the milliseconds;
		// these defaults stand until the server time arrives.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		strCurTime = format.format(date);
		try {
			gLTime = format.parse(strCurTime).getTime();
			eLTime = format.parse(strCurTime).getTime();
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
		rllTime = (RelativeLayout) layout.findViewById(R.id.rll_time);
		rllTime.setOnClickListener(this);
		txtTime = (TextView) layout.findViewById(R.id.txt_time);
		rllqtTime = (RelativeLayout) layout.findViewById(R.id.rll_qt_time);
		rllqtTime.setOnClickListener(this);
		txtqtTime = (TextView) layout.findViewById(R.id.txt_qttime);
		rll_yuanyin_name = (RelativeLayout) layout
				.findViewById(R.id.rll_yuanyin_name);
		rll_yuanyin_name.setOnClickListener(this);
		txt_yuanyin_value = (TextView) layout
				.findViewById(R.id.txt_yuanyin_value);
		etBeizhu = (EditText) layout.findViewById(R.id.et_checkin_beizhu);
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

		iv_del_bg = (ImageView) layout.findViewById(R.id.iv_del_bg);
		iv_del_end = (ImageView) layout.findViewById(R.id.iv_del_end);
		iv_del_bg.setOnClickListener(this);
		iv_del_end.setOnClickListener(this);
		btn_apply_discharge = (Button) layout
				.findViewById(R.id.btn_apply_discharge);
		ll_apply_discharge = (LinearLayout) layout
				.findViewById(R.id.ll_apply_discharge);
		btn_apply_discharge.setOnClickListener(this);
		// Both requests run only after every view is bound, because their callbacks write into
		// these views; they are independent and may finish in either order.
		this.getInitDate();
		this.InitData(strApplyID);
	}

	/**
	 * Sets the default picker times to the last workday before the server date, using the
	 * enterprise work hours. On a Monday it takes lastFirday(), on a Sunday
	 * CalendarUtil.getDay(-2), otherwise yesterday. With work start "09:00", the default becomes
	 * that day plus " 09:00:00". Any exception, such as missing enterprise info, keeps both
	 * strings at strCurTime, so the pickers start at the current time.
	 */
	private void setBginDay() {

		String bcurTime = strCurTime;
		String ecurTime = strCurTime;
		try {
			CalendarUtil util = new CalendarUtil(Integer.parseInt(bcurTime
					.split(" ")[0].split("-")[0]),
					Integer.parseInt(bcurTime.split(" ")[0].split("-")[1]),
					Integer.parseInt(bcurTime.split(" ")[0].split("-")[2]));
			String week = CalendarUtil.getWeek(strCurTime);
			String cur = util.getYesterday();
			if ("星期一".equals(week)) {
				cur = util.lastFirday();
			} else if ("星期日".equals(week)) {
				cur = CalendarUtil.getDay(-2);
			}
			bcurTime = cur + " "
					+ mEnterpriceInfo.getBeginTimeShangBan() + ":00";
			ecurTime = cur + " " + mEnterpriceInfo.getEndTimeShangBan()
					+ ":00";

		} catch (Exception e) {
		}

		// A text that does not match this format leaves gLTime and eLTime at their earlier values.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		try {
			gLTime = format.parse(bcurTime).getTime();
			eLTime = format.parse(ecurTime).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Cutoff rule: if today's day of month is after jieZhiDay, offset 0 is used, otherwise -1.
		// With a cutoff of 25, day 27 gives 0 and day 10 gives -1; a cutoff left at 0 gives offset
		// 0 for every day.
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
	 * Dispatches the clicks of every view registered with this fragment as listener.
	 */
	@Override
	public void onClick(View v) {
		String strTime, strEndTime;
		switch (v.getId()) {
		// Revokes the application through DischargeApply.
		case R.id.btn_apply_discharge:
			DischargeApply(gApplyID);
			break;
		// The clear buttons only empty the time text, so the submit check then asks for that time
		// again.
		case R.id.iv_del_bg:
			txtTime.setText("");
			break;
		case R.id.iv_del_end:
			txtqtTime.setText("");
			break;
		// The chosen recipient comes back in onActivityResult with result code 800 and is sent
		// through ForwardData.
		case R.id.rl_forward:
			Intent intent = new Intent(getActivity(),
					ForwardDialogActivity.class);
			startActivityForResult(intent, requestCode2);
			break;
		// Checks run in order: check-in, check-out, reason, then an approver only when this is not
		// a workflow application. The first failing check shows its toast and stops the submit.
		case R.id.rll_ok:
			strTime = txtTime.getText().toString().trim(); // 申请日期
			strEndTime = txtqtTime.getText().toString().trim(); // 申请日期
			if (strTime.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "签到时间不能为空!");
			} else if (strEndTime.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "签退时间不能为空!");
			} else {
				String strSign = txt_yuanyin_value.getText().toString();
				if (TextUtils.isEmptyString(strSign)) {
					ToastUtils.showToast(getActivity(), "请选择漏签原因!");
				} else {
					String strBeizhu = etBeizhu.getText().toString();
					String strLeaderCode = gLeaderCode;
					if (!isWorkFlow) {
						if (strLeaderCode.equalsIgnoreCase("")) {
							ToastUtils.showToast(getActivity(),
									"审核领导不能为空!");
							// Leaves the switch without uploading or submitting.
							break;
						}
					}
					// The shown reason is copied here, so a loaded reason is kept on submit.
					strYuanyinA = strSign;
					strBeginTimeA = strTime;
					strEndTimeA = strEndTime;
					strBeizhuA = strBeizhu;
					strLeaderCodeA = strLeaderCode;
					// Loaded and newly picked attachments are passed together, images first; size
					// records the count of everything passed.
					List<Filepaths> list = new ArrayList<Filepaths>();
					list.addAll(imageList);
					list.addAll(fileList);
					// The dialog stays up until handler reports -1 or SubmitData gets its
					// response.
					progressDialog.show();
					size = list.size();
					// Runs asynchronously; its result arrives as a message to handler, which
					// performs the actual submit.
					fileUpload.upload(list);
				}
			}
			break;
		case R.id.rll_time:
			// Check-in picker, opened at gLTime. A pick is accepted only if it is strictly before
			// strCurTime. A check-out already on another day is cleared, not rejected. The pick
			// must also not equal the check-out and not be later than it.
			TimePickerDialog mDialogHourMinute = new TimePickerDialog.Builder()
					.setType(Type.ALL).setCurrentMillseconds(gLTime)
					.setCallBack(new OnDateSetListener() {
						@Override
						public void onDateSet(TimePickerDialog timePickerView,
								long millseconds) {
							String text = getDateToString(millseconds);
							boolean dateTime = false;
							if (!dateTimeCompare(text, strCurTime)) {
								ToastUtils.showToast(getActivity(),
										"请补签昨天及更早！");
							} else {
								if (!"".equals(txtqtTime.getText().toString()
										.trim())) {
									// Compares only the date part before the space, so both times
									// end up on one day.
									if (!text
											.split(" ")[0]
											.equals(txtqtTime.getText()
													.toString().trim()
													.split(" ")[0])) {
										txtqtTime.setText("");
									}
									if (text.equals(txtTime.getText()
											.toString().trim())) {
										txtqtTime.setText("");
									}
								}

								// A stored check-out carries ":00", so the pick is compared with
								// the same suffix added.
								if (!android.text.TextUtils.isEmpty(txtqtTime.getText()
										.toString().trim())
										&& (text + ":00").equals(txtqtTime
												.getText().toString().trim())) {
									ToastUtils.showToast(getActivity(),
											"不能等于签退时间!");
								} else {
									if (!"".equals(txtqtTime.getText()
											.toString().trim())) {
										// True when the check-out is earlier than the pick. For
										// example, check-out 18:00:00 and a pick of 19:00 on the
										// same day gives true, and the pick is rejected.
										dateTime = dateTimeCompare3(txtqtTime
												.getText().toString().trim(),
												text);
									}
									if (dateTime) {
										ToastUtils.showToast(getActivity(),
												"不能大于签退时间!");
									} else {
										// Seconds are appended so the text matches the "yyyy-MM-dd
										// HH:mm:ss" form used for submit.
										txtTime.setText(text + ":00");
									}
								}
							}
						}

					}).build();
			mDialogHourMinute.show(getActivity().getSupportFragmentManager(),
					"all");
			break;
		case R.id.rll_qt_time:
			// Check-out picker, opened at eLTime. Unlike the check-in picker, a pick on another
			// day than the check-in is rejected with a toast instead of clearing the other field.
			TimePickerDialog mDialogHourMinute2 = new TimePickerDialog.Builder()
					.setType(Type.ALL).setCurrentMillseconds(eLTime)
					.setCallBack(new OnDateSetListener() {
						@Override
						public void onDateSet(TimePickerDialog timePickerView,
								long millseconds) {
							// Recorded before any check, so the picker reopens at the last pick
							// even when that pick was rejected.
							eLTime = millseconds;
							String text = getDateToString(millseconds);
							boolean dateTime = false;
							if (!dateTimeCompare(text, strCurTime)) {
								ToastUtils.showToast(getActivity(),
										"请补签昨天及更早！");
							} else {
								if (!"".equals(txtTime.getText().toString()
										.trim())) {
									if (!text
											.split(" ")[0]
											.equals(txtTime.getText()
													.toString().trim()
													.split(" ")[0])) {
										ToastUtils.showToast(getActivity(),
												"请在同一天内补签!");
										return;
									}
									if (text.equals(txtTime.getText().toString()
											.trim())) {
										ToastUtils.showToast(getActivity(),
												"不能在同一时间段补签!");
										return;
									}
								}

								if (!android.text.TextUtils.isEmpty(txtTime.getText()
										.toString().trim())
										&& (text + ":00").equals(txtTime
												.getText().toString().trim())) {
									ToastUtils.showToast(getActivity(),
											"不能等于签到时间!");
								} else {
									if (!"".equals(txtTime.getText().toString()
											.trim())) {
										// True when the pick is earlier than the check-in, which
										// is rejected.
										dateTime = dateTimeCompare3(text,
												txtTime.getText().toString()
														.trim());
									}
									if (dateTime) {
										ToastUtils.showToast(getActivity(),
												"不能小于签到时间!");
									} else {
										txtqtTime.setText(text + ":00");
									}
								}
							}

						}
					}).build();
			mDialogHourMinute2.show(getActivity().getSupportFragmentManager(),
					"all");
			break;
		case R.id.rll_select_leader:
			// The chosen leader comes back in onActivityResult with request code 100 and result
			// code 200.
			Intent it = new Intent(getActivity(), SelectLeaderActivity.class);
			startActivityForResult(it, requestCode);
			break;
		case R.id.rll_yuanyin_name: // 漏签原因
			// Sets both the snapshot field and the shown text, so submit and the later broadcast
			// see the same reason.
			SelectItemDialog itemDialog = new SelectItemDialog(items,
					new ItemSelect() {
						@Override
						public void onItemClickListener(String itemValue) {
							strYuanyinA = itemValue;
							txt_yuanyin_value.setText(itemValue);
						}
					});
			itemDialog.show(getActivity().getSupportFragmentManager(), "all");
			break;
		}
	}

	/**
	 * Day of month read from the server's "lastDate"; stays 0 when the server sends none, empty or
	 * "null".
	 */
	private int jieZhiDay;

	/**
	 * Builds the cancelable progress dialog and the FileUpload bound to handler. It also sets up
	 * the image grid and file list over imageList and fileList, and the two add buttons capped at
	 * 5 entries each.
	 */
	private void initFileView() {
		progressDialog = new Dialog(getActivity(), R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog_progress);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		TextView msg = (TextView) progressDialog
				.findViewById(R.id.id_tv_loadingmsg);
		msg.setText("努力提交中");
		// Uploads post to apply_file_up.action and report back through handler.
		fileUpload = new FileUpload(getActivity(), handler,
				"phone/apply_file_up.action");
		// image
		imageList = new ArrayList<Filepaths>();
		gv = (GridView) layout.findViewById(R.id.gv_image);
		imageAdapter = new ImageAdapter(getActivity(), imageList, false);
		gv.setAdapter(imageAdapter);
		// fujian
		fileList = new ArrayList<Filepaths>();
		lv_fujian = (MyListView) layout.findViewById(R.id.lv_file);
		fileAdapter = new FileAdapter(getActivity(), fileList, false);
		lv_fujian.setAdapter(fileAdapter);
		// 添加image
		add_image = (RelativeLayout) layout.findViewById(R.id.btn_add_image);
		add_image.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The cap counts server-loaded images too, so an application that already has 5
				// cannot take another.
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
					ToastUtils.showToast(getActivity(),
							getResources().getString(R.string.file_full));
				} else {
					Intent intent = new Intent(getActivity(),
							FileSelectActivity.class);
					// The picked file comes back under SELECTFILE and is handled in the file
					// branch of onActivityResult.
					intent.putExtra("type", 1);
					startActivityForResult(intent, SELECTFILE);
				}
			}
		});
	}

	/**
	 * Loads the application detail and fills the form, the approvers' comments, the readers, and
	 * the attachment lists. It also enables or locks editing from the "pass" value.
	 */
	private void InitData(final String parmApplyID) {
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH + "/phone/applyDetail.action";
		RequestParams params = new RequestParams();
		params.put("apply_Id", parmApplyID);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// Failures are only logged; the form stays as initView left it.
				error.printStackTrace();
				// 401 means the token expired. The token is exchanged and the same request is sent
				// again once.
				if (statusCode == 401 && !initRetried) {
					initRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					InitData(parmApplyID);
				} else {
					// Reset so that a later load can again retry once after a 401.
					initRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				initRetried = false;
				// Only HTTP 200 bodies are parsed. Result 10000001 fills the form, 10000003 shows
				// the server message, and any other result is ignored.
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						if (return_status.equalsIgnoreCase("10000001")) {
							JSONObject jsonObj = jsonObject
									.optJSONObject("root");
							String strEmpName = jsonObj.optString("emp_name"); // 姓名
							String strDept = jsonObj.optString("dept_name"); // 部门
							String strBeginTime = jsonObj.optString("s_time"); // 开始时
							String strEndTime = jsonObj.optString("e_time");
							String strApplyTime = jsonObj.optString("create_time");
							String strYuanyin = jsonObj.optString("apply_main");
							String strBeizhu = jsonObj.optString("apply_remark"); // 备注
							String sendPsonName = jsonObj
									.optString("forward_object_name"); // 转发人
							// The forward row is shown only when a forward recipient name is
							// present.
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
							if (iPassArrLen != 0) {
								JSONObject jsonPassFirst = jsonPassArr
										.getJSONObject(0);
								// The first passer becomes the approver code that a later resubmit
								// sends.
								gLeaderCode = jsonPassFirst
										.optString("apply_passer_code");
								String[] tmpArr = new String[iPassArrLen];
								for (int i = 0; i < iPassArrLen; i++) {
									JSONObject jsonPassObj = jsonPassArr
											.getJSONObject(i);
									String strPassName = jsonPassObj
											.optString("apply_passer_name");
									tmpArr[i] = strPassName;
								}
								// Names are joined last to first. For passers A, B, C the text is
								// "C , B , A".
								for (int j = iPassArrLen - 1; j >= 0; j--) {
									strLeaderName += tmpArr[j];
									if (j != 0) {
										strLeaderName += " , ";
									}
								}

								// Only passers with a non-empty comment become rows; the comment
								// section is shown exactly when at least one such row exists.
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
									if (!isShowPassTitle) {
										if (!TextUtils
												.isEmptyString(strPassAdvice)) {
											isShowPassTitle = true;
										}
									}
									if (!TextUtils.isEmptyString(strPassAdvice)) {
										relayData.add(map);
									}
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
										.setVisibility(View.GONE);
							}

							JSONArray jsonReaderArr = jsonObj
									.optJSONArray("readers");
							int iReaderArrLen = jsonReaderArr.length();
							readerData = new ArrayList<Map<String, String>>();
							// The readers adapter is set only when the server lists at least one
							// reader.
							if (iReaderArrLen != 0) {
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
										getActivity(), readerData,
										Dictionary.QITA);
								lv2.setAdapter(readeradapter);
							}

							// 如果是超过审批状态不可以再修改
							String strPassStatus = jsonObj.optString("pass");
							// Any value other than "0" locks the pickers, reason, remark and
							// approver, shows forward and hides submit and attachment editing; "1"
							// and the other non-zero values get the same controls. Only "0" keeps
							// editing open and shows the revoke area.
							if (!strPassStatus.equalsIgnoreCase("0")) {
								rllTime.setEnabled(false);
								rllqtTime.setEnabled(false);
								rll_yuanyin_name.setEnabled(false);
								etBeizhu.setEnabled(false);
								etBeizhu.setHint("");
								rllSelectLeader.setEnabled(false);
								ivArrow.setVisibility(View.GONE);
								rllForward.setVisibility(View.VISIBLE);
								layout.findViewById(R.id.rll_leader_name)
										.setVisibility(View.GONE);
								if (strPassStatus.equalsIgnoreCase("1")) {
									rllOK.setVisibility(View.GONE);
									fileAdapter.isDo(false);
									imageAdapter.isDo(false);
									iv_del_bg.setVisibility(View.INVISIBLE);
									iv_del_end.setVisibility(View.INVISIBLE);
									add_image.setVisibility(View.INVISIBLE);
									add_file.setVisibility(View.INVISIBLE);
								} else {
									rllOK.setVisibility(View.GONE);
									fileAdapter.isDo(false);
									imageAdapter.isDo(false);
									iv_del_bg.setVisibility(View.INVISIBLE);
									iv_del_end.setVisibility(View.INVISIBLE);
									add_image.setVisibility(View.INVISIBLE);
									add_file.setVisibility(View.INVISIBLE);
								}
							} else {
								rllOK.setVisibility(View.VISIBLE);
								fileAdapter.isDo(true);
								imageAdapter.isDo(true);
								iv_del_bg.setVisibility(View.VISIBLE);
								iv_del_end.setVisibility(View.VISIBLE);
								add_image.setVisibility(View.VISIBLE);
								add_file.setVisibility(View.VISIBLE);
								rllForward.setVisibility(View.GONE);
								// In a workflow the approver cannot be changed, so its row stays
								// disabled even while editing.
								if (isWorkFlow) {
									rllSelectLeader.setEnabled(false);
								}
								ll_apply_discharge.setVisibility(View.VISIBLE);
							}

							txtPson.setText(strEmpName);
							txtDept.setText(strDept);
							// The server may send the text "null"; it is shown as an empty time,
							// which the submit check then treats as missing.
							txtTime.setText((strBeginTime == null || "null"
									.equalsIgnoreCase(strBeginTime)) ? ""
									: strBeginTime);
							txtqtTime.setText((strEndTime == null || "null"
									.equalsIgnoreCase(strEndTime)) ? ""
									: strEndTime);
							txt_yuanyin_value.setText(strYuanyin); // 漏签原因
							if (strBeizhu.equalsIgnoreCase("null")) {
								etBeizhu.setText(""); // 备注
							} else {
								// The remark is HTML-escaped and newlines become <br>, so
								// Html.fromHtml keeps the line breaks without reading markup typed
								// by the user. For example, "a<b" then a newline then "c" becomes
								// "a&lt;b<br>c".
								strBeizhu = android.text.TextUtils.htmlEncode(strBeizhu).replace("\n", "<br>");
								etBeizhu.setText(Html.fromHtml(strBeizhu)); // 备注
							}
							txtLeaderName.setText(strLeaderName);

							JSONArray jsonPathArray = jsonObj
									.optJSONArray("filepaths");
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
									String deptId = jsonPathObj
											.optString("deptId");
									String enterpriseId = jsonPathObj
											.optString("enterpriseId");
									String emp_code = jsonPathObj
											.optString("emp_code");
									String pkId = jsonPathObj.optString("pkId");
									Filepaths filePath = new Filepaths();
									filePath.setType(type);
									filePath.setFile_name(file_name);
									filePath.setCreate_time(create_time);
									// The server base URL is prefixed and kept as a String path,
									// which later marks the entry as already uploaded.
									filePath.setFile_path(ContentLink.URL_PATH
											+ file_path);
									filePath.setDeptId(deptId);
									filePath.setEnterpriseId(enterpriseId);
									filePath.setEmp_code(emp_code);
									filePath.setPkId(pkId);
									// Entries are sorted by file name into images or other files.
									if (FileUtil.isImage(file_name)) {
										imageList.add(filePath);
									} else {
										fileList.add(filePath);
									}
								}
								imageAdapter.notifyDataSetChanged();
								fileAdapter.notifyDataSetChanged();
							}

						} else if (return_status.equalsIgnoreCase("10000003")) {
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
	 * Formats millis to minute precision, for example 18:05 on some day becomes "yyyy-MM-dd
	 * 18:05"; the pickers append ":00" afterwards.
	 */
	public String getDateToString(long time) {
		Date d = new Date(time);
		return sf.format(d);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The approver result is refused when the chosen code equals the applicant's own code.
		if (requestCode == 100 && resultCode == 200) {
			String strLeaderName = data.getStringExtra("leader_name");
			String LeaderCode = data.getStringExtra("leader_code");
			if (LeaderCode.equalsIgnoreCase(gPsonCode)) {
				ToastUtils.showToast(getActivity(), "审批领导不能是申请人，请重新选择!");
			} else {
				gLeaderCode = LeaderCode;
				txtLeaderName.setText(strLeaderName);
			}
		} else if (requestCode == 700 && resultCode == 800) {
			// Forwarding starts at once with the chosen code as reader; gPsonCode is sent as
			// sender code.
			String strForwardName = data.getStringExtra("leader_name");
			String strForwardCode = data.getStringExtra("leader_code");
			String applyId = gApplyID;
			// The applicant's name is posted as sender_name.
			ForwardData(applyId, strForwardCode, gPsonCode, gPsonName);
		} else if (resultCode == Activity.RESULT_OK
				&& (requestCode == 1002 || requestCode == 1001)) {
			Filepaths filepath = new Filepaths();
			Uri uri = null;
			if (data != null) {
				if (data.getData() != null) {
					uri = data.getData();
					if (uri != null) {
						if (uri.toString().indexOf("content://") == 0) {
							uri = Uri.parse(FileUtil.getRealPathFromUri(
									getActivity(), uri));
						}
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
			// A path not recognised as an image is refused with a toast and nothing is added.
			if (!FileUtil.isImage(uriStr)) {
				ToastUtils.showToast(getActivity(), "图片格式不正确，请重新选择！");
				return;
			}
			String fileName = "";
			if ("".equals(uriStr)) {
				fileName = "";
			} else {
				// The name is what follows the last slash, for example "a/b/photo.jpg" gives
				// "photo.jpg".
				fileName = uriStr.substring(uriStr.lastIndexOf("/") + 1);
			}
			filepath.setFile_name(fileName);
			try {
				// Results with a data Uri go through ys and the others through compressImage. The
				// returned path is stored as a Uri, which marks the entry as new for handler.
				if (FileUtil.isImage(fileName)) {
					if (data != null) {
						if (data.getData() != null) {
							String path = ys(uri, fileName);
							filepath.setFile_path(Uri.parse(path));
						} else {
							String path = compressImage(uri, fileName);
							filepath.setFile_path(Uri.parse(path));
						}
					} else {
						String path = compressImage(uri, fileName);
						filepath.setFile_path(Uri.parse(path));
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
		} else if (resultCode == Activity.RESULT_OK && requestCode == SELECTFILE) {
			// File result: the chosen Filepaths comes in the "file" extra. Image paths are refused
			// and other paths are stored back as a Uri so that they count as new.
			Bundle bundle = data.getExtras();// 从activity传过来的Bundle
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
	 * Posts the edited application. The endpoint depends on isWorkFlow, and apply_passer_code is
	 * sent only outside a workflow. ids is the comma-separated attachment id list built by
	 * handler.
	 */
	private void SubmitData(final String parmApplyID, final String parmTime,
			final String parmEndTime, final String parmYuanyin,
			final String parmBeizhu, final String parmLeaderCode,
			final String ids) {
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url;
		if (!isWorkFlow) {
			url = ContentLink.URL_PATH + "/phone/updateApply.action";
		} else {
			url = ContentLink.URL_PATH + "/phone/userDefined/updateApply.action";
		}
		RequestParams params = new RequestParams();
		params.put("apply_Id", parmApplyID); // 申请Id
		params.put("apply_name", "补卡申请");
		params.put("apply_type", Dictionary.BUKA);
		params.put("s_time", parmTime);
		params.put("e_time", parmEndTime);
		params.put("apply_main", parmYuanyin);
		params.put("apply_remark", parmBeizhu);
		if (!isWorkFlow) {
			params.put("apply_passer_code", parmLeaderCode); // 审批人
		}
		params.put("apply_file", ids);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// A first 401 exchanges the token and resends with the same arguments.
				if (statusCode == 401 && !submitRetried) {
					submitRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					SubmitData(parmApplyID, parmTime, parmEndTime, parmYuanyin,
							parmBeizhu, parmLeaderCode, ids);
				} else {
					submitRetried = false;
					// On a failure not resent, this attempt's batch size is taken back off the upload
					// counter, but never when the counter is already 0.
					if (fileUpload.getUpNum() > 0) {
						fileUpload.setUpNum(fileUpload.getUpNum() - size);
					}
				}
				// The dialog is dismissed on every failure, including when a resend has just been
				// started.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				submitRetried = false;
				if (statusCode == 200) {
					// Only HTTP 200 responses dismiss the dialog here.
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						// Result 10000001 broadcasts item type "0" and closes the activity. Any
						// other result takes size back off the upload counter when it is above 0
						// and shows the server message.
						if (return_status.equalsIgnoreCase("10000001")) {
							sendBroadcast("0");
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
		});
	}

	/**
	 * Forwards the application to the chosen reader and, on result 10000001, broadcasts item type
	 * "4" and closes the activity; any other result shows the server message.
	 */
	private void ForwardData(final String parmApplyID,
			final String parmReaderCode, final String parmSenderCode,
			final String parmSenderName) {
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH + "/phone/sendApply.action";
		RequestParams params = new RequestParams();
		params.put("apply_id", parmApplyID);
		params.put("reader_code", parmReaderCode);
		params.put("sender_code", parmSenderCode);
		params.put("sender_name", parmSenderName);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// A first 401 exchanges the token and resends once; otherwise the failure is only
				// logged.
				if (statusCode == 401 && !forwardRetried) {
					forwardRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					ForwardData(parmApplyID, parmReaderCode, parmSenderCode,
							parmSenderName);
				} else {
					forwardRetried = false;
				}
			}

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
		});
	}

	// 文件上传完成后收集附件id并提交申请
	Handler handler = new Handler(new Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// -1 from FileUpload dismisses the dialog, shows the expired-login toast and submits
			// nothing.
			if (msg.what == -1) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				ToastUtils.showToast(getActivity(), "用户过期，重新登录！");
				return false;
			}
			// New upload ids come first, then the pkIds of loaded attachments, which are those
			// whose path is a String. For example, uploads "7" and "9" plus a loaded image with
			// pkId "3" give "7,9,3" once the trailing comma is cut.
			List<String> list = (List<String>) msg.obj;
			String ids = "";
			if (list != null && list.size() > 0) {
				for (String string : list) {
					ids += string + ",";
				}
			}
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
			if (!"".equals(ids)) {
				ids = ids.toString().substring(0, ids.length() - 1);
			}
			// Uses the snapshot taken at tap time, not the current view contents.
			SubmitData(gApplyID, strBeginTimeA, strEndTimeA, strYuanyinA,
					strBeizhuA, strLeaderCodeA, ids);
			return false;
		}
	});
	/**
	 * Read from the "myuser" preferences in initView and sent to the server-time request.
	 */
	private String gEnterpriseId;

	/**
	 * Fetches server time and the cutoff day. Until it returns, strCurTime is device time, so
	 * picker checks compare against the device clock.
	 */
	private void getInitDate() {
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH + "/phone/getServerTime.action";
		RequestParams params = new RequestParams();
		params.put("enterpriseId", gEnterpriseId);
		client.post(url, params, new AsyncHttpResponseHandler() {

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
							// strCurTime and jieZhiDay must both be set before setBginDay, which
							// reads them.
							strCurTime = jsonObject.getString("severTime");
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
		});
	}

	/**
	 * True only when strDate1 is strictly earlier than strDate2, compared at minute precision with
	 * sf. Equal minutes or a parse failure give false, so "18:00:00" against "18:00" on one day is
	 * false.
	 */
	private boolean dateTimeCompare(String strDate1, String strDate2) {
		boolean bResult = false;
		@SuppressLint("SimpleDateFormat")
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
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
	 * Same rule as dateTimeCompare but at month precision with "yyyy-MM"; a parse failure gives
	 * false.
	 */
	private boolean dateTimeCompare2(String strDate1, String strDate2) {
		boolean bResult = false;
		@SuppressLint("SimpleDateFormat")
		SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM");
		try {
			Date dt1 = df2.parse(strDate1);
			Date dt2 = df2.parse(strDate2);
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
	 * Same rule as dateTimeCompare. The pickers call it with the later expected time first, so
	 * true means the two times are in the wrong order.
	 */
	private boolean dateTimeCompare3(String strDate1, String strDate2) {
		boolean bResult = false;
		@SuppressLint("SimpleDateFormat")
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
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
	 * Sends a broadcast with the current reason text, type 0, the given item type and the
	 * isDischarge flag. Resubmit and revoke pass "0" and forward passes "4".
	 */
	private void sendBroadcast(String itemType) {
		Intent intent = new Intent(
				"applyactivity.content.broadcast.action");
		intent.putExtra("content", txt_yuanyin_value.getText().toString()
				.trim());
		intent.putExtra("type", 0);
		intent.putExtra("itemType", itemType);
		intent.putExtra("isDischarge", isDischarge);
		getActivity().sendBroadcast(intent);
	}

	/**
	 * Asks the server to revoke the application. The server message is toasted for any parsed
	 * response. Result 10000001 sets isDischarge before broadcasting, so the broadcast reports the
	 * revoke, then closes the activity.
	 */
	private void DischargeApply(final String parmApplyID) {
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH + "/phone/applyRevoke.action";
		RequestParams params = new RequestParams();
		params.put("applyId", parmApplyID);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// A first 401 exchanges the token and resends; any other failure is only logged.
				if (statusCode == 401 && !dischargeRetried) {
					dischargeRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					DischargeApply(parmApplyID);
				} else {
					dischargeRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				dischargeRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						ToastUtils.showToast(getActivity(), return_info);
						if (return_status.equalsIgnoreCase("10000001")) {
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
		});
	}
}
