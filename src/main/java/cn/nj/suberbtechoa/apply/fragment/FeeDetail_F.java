/*
 * Shows one fee request fetched from the server, and lets the user edit and resubmit it, forward
 * it or revoke it, depending on its pass status. onCreateView builds the view once: initView binds
 * widgets, reads the fragment arguments and fires InitData, and initFileView sets up the
 * attachment lists and the FileUpload helper. A submit goes in three steps: onClick validates the
 * form and copies it into the strXxxA fields, FileUpload uploads the images and files, and the
 * handler joins the attachment ids and calls SubmitData. Each of the four requests made here
 * retries once on HTTP 401 after AsyncHttpUtils.ExchangeToken, guarded by its own retry flag. A
 * successful submit, forward or revoke sends a broadcast and finishes the host activity.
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
 * Keeps the form widgets, the ids read from the arguments, the two attachment lists and the
 * per-request retry flags that the click handlers and network callbacks share.
 */
public class FeeDetail_F extends BaseFragment implements View.OnClickListener {
	TextView txtPson;
	TextView txtDept;
	EditText etMoneyNums;
	RelativeLayout rllTime;
	TextView txtTime;
	EditText etReason;
	EditText etBeizhu;
	RelativeLayout rllSelectLeader;
	TextView txtLeaderName;
	ImageView ivArrow;
	RelativeLayout rllOK;
	RelativeLayout rllForward;
	/**
	 * Time in milliseconds that the time picker opens at. initView sets it to the current time cut
	 * to whole seconds, and each picker selection replaces it.
	 */
	long gLTime = 0;
	/**
	 * Gives the picked time minute precision. The result goes into txtTime, and onClick later
	 * sends that text as s_time.
	 */
	@SuppressLint("SimpleDateFormat") SimpleDateFormat sf = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");
	/**
	 * Cached root view, so a second onCreateView returns the same widgets, lists and adapters
	 * instead of inflating and binding again.
	 */
	private View layout;
	/**
	 * Request code for the leader picker. onActivityResult accepts its answer only with result
	 * code 200.
	 */
	private int requestCode = 100;
	/**
	 * Request code for the forward dialog. onActivityResult accepts its answer only with result
	 * code 800.
	 */
	private int requestCode2 = 700;
	/**
	 * Id of the request being shown. It goes out as apply_Id, apply_id or applyId, depending on
	 * the endpoint.
	 */
	String gApplyID = "";
	/**
	 * Starts from the apply_passer_code argument. InitData replaces it with the first passer's
	 * code, and the leader picker replaces it again.
	 */
	String gLeaderCode = ""; // 选择的领导code
	String gPsonCode = ""; // 提交人code
	String gPsonName = ""; // 提交人名字
	private Dialog progressDialog;
	private FileUpload fileUpload;
	/**
	 * Request code for FileSelectActivity, whose result adds a non-image attachment.
	 */
	private final int SELECTFILE = 2000;

	// 选择图片、文件上传的
	private GridView gv;
	private MyListView lv_fujian;
	private RelativeLayout add_image;
	private RelativeLayout add_file;

	/**
	 * Holds two kinds of item: attachments loaded from the server, whose path is a String, and
	 * newly picked images, whose path is a Uri. The upload handler tells them apart by that type.
	 */
	private List<Filepaths> imageList;
	/**
	 * Same split as imageList, for non-image attachments.
	 */
	private List<Filepaths> fileList;

	private ImageAdapter imageAdapter;
	private FileAdapter fileAdapter;

	private MyListView lv;
	private MyListView lv2;
	private RelayListAdapter adapter;
	private ReaderListAdapter readeradapter;
	/**
	 * Holds only the passers whose advice text is not empty.
	 */
	private List<Map<String, String>> relayData;
	private List<Map<String, String>> readerData;

	TextView txt_pson_time;
	
	RelativeLayout rll_send_pson_name;
	TextView txt_send_pson_name;

	// apply_id , apply_money , s_time , apply_main , apply_remark , apply_passer_code
	private String strMoneyNumsA; // 申请金额
	/**
	 * Together with strMoneyNumsA, these fields hold the validated form as it was when OK was
	 * tapped. The upload handler reads them after the upload ends, so SubmitData gets the
	 * tapped-time values and not the current widget text.
	 */
	private String strBeginTimeA; // 开始时间
	private String strReasonA; // 申请事由
	private String strBeizhuA; // 备注
	private String strLeaderCodeA; // 领导code
	/**
	 * Set in onClick to the number of items passed to upload(). SubmitData subtracts it from
	 * FileUpload's up count when a submit does not succeed.
	 */
	private int size = 0; // 本次上传的图片和文件数量

	Button btn_apply_discharge;
	LinearLayout ll_apply_discharge;
	/**
	 * Read from the arguments. It picks the updateApply endpoint, decides whether a leader is
	 * required and whether apply_passer_code is sent, and locks the leader picker on an editable
	 * request.
	 */
	Boolean isWorkFlow;
	/**
	 * Becomes true only after a successful revoke, so that revoke's broadcast carries true and the
	 * others carry false.
	 */
	Boolean isDischarge = false;
	/**
	 * One flag per request kind. The first 401 sets it, so a second 401 is not retried. Any
	 * success, or any failure that is not retried, clears it again.
	 */
	private boolean initRetried = false;
	private boolean submitRetried = false;
	private boolean forwardRetried = false;
	private boolean dischargeRetried = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Later calls reuse the view built the first time. Only the first call runs initView and
		// initFileView.
		if (layout != null) {
			return layout;
		} else {
			layout = inflater.inflate(R.layout.fee_detail_f, container, false);
			initView();
			initFileView();
			return layout;
		}
	}

	private void initView() {
		ImageView img_back = (ImageView) layout.findViewById(R.id.imgBack);
		img_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		// Without arguments, gApplyID stays empty and the detail request is still sent with an
		// empty id.
		Bundle bundle = this.getArguments();// 获取数据
		String strApplyID = "";
		if (bundle != null) {
			strApplyID = bundle.getString("apply_id");
			gApplyID = strApplyID;
			gLeaderCode = bundle.getString("apply_passer_code");
			gPsonCode = bundle.getString("person_code"); // 提交人code
			gPsonName = bundle.getString("person_name"); // 提交人name
			isWorkFlow = bundle.getBoolean("isWorkFlow");
		}

		// Formats the time with a seconds pattern and parses it back, which drops the
		// milliseconds. For example, 12:30:45.678 becomes 12:30:45.000 in gLTime.
		Date date = new Date();
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String strCurTime = format.format(date);
		try {
			gLTime = format.parse(strCurTime).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		txt_pson_time = (TextView) layout.findViewById(R.id.txt_pson_time);
		rll_send_pson_name = (RelativeLayout) layout.findViewById(R.id.rll_send_pson_name);
		txt_send_pson_name = (TextView) layout.findViewById(R.id.txt_send_pson_name);
		txtPson = (TextView) layout.findViewById(R.id.txt_apply_name);
		txtDept = (TextView) layout.findViewById(R.id.txt_depmnt_name);
		etMoneyNums = (EditText) layout.findViewById(R.id.et_money_nums);
		rllTime = (RelativeLayout) layout.findViewById(R.id.rll_time);
		rllTime.setOnClickListener(this);
		txtTime = (TextView) layout.findViewById(R.id.txt_time);
		etReason = (EditText) layout.findViewById(R.id.et_reason_name);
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

		btn_apply_discharge = (Button) layout
				.findViewById(R.id.btn_apply_discharge);
		ll_apply_discharge = (LinearLayout) layout
				.findViewById(R.id.ll_apply_discharge);
		btn_apply_discharge.setOnClickListener(this);

		// Runs after every widget above is bound, because the response callback writes into them.
		// It also uses the lists and adapters that initFileView creates, and onCreateView calls
		// initFileView right after initView returns.
		InitData(strApplyID);
	}

	@Override
	public void onClick(View v) {
		Intent it;
		switch (v.getId()) {
		// The picker opens at gLTime. A chosen time is stored back into gLTime, so the next
		// opening starts there, and it is shown as yyyy-MM-dd HH:mm.
		case R.id.rll_time:
			TimePickerDialog mDialogHourMinute2 = new TimePickerDialog.Builder()
					.setType(Type.ALL)
					.setCurrentMillseconds(gLTime)
					.setCallBack(new OnDateSetListener() {
						@Override
						public void onDateSet(TimePickerDialog timePickerView,
								long millseconds) {
							gLTime = millseconds;
							String text = getDateToString(millseconds);
							txtTime.setText(text);
						}
					}).build();
			mDialogHourMinute2.show(getActivity().getSupportFragmentManager(),
					"all2");

			break;
		// The chosen leader arrives in onActivityResult under request code 100.
		case R.id.rll_select_leader:
			it = new Intent(getActivity(), SelectLeaderActivity.class);
			startActivityForResult(it, requestCode);
			break;
		// The chosen reader arrives in onActivityResult under code 700, and the forward request is
		// sent from there.
		case R.id.rl_forward:
			it = new Intent(getActivity(), ForwardDialogActivity.class);
			startActivityForResult(it, requestCode2);
			break;
		// The checks run in this order and stop at the first failure: empty amount, a lone ".", an
		// amount above 10000000, empty time, empty reason, a missing leader (only when not a
		// workflow), then more than two decimals. An amount of exactly 10000000 passes.
		case R.id.rll_ok:
			String strMoneyNums = etMoneyNums.getText().toString();
			if (strMoneyNums.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "申请金额不能为空!");
			} else if (".".equals(strMoneyNums)) {
				ToastUtils.showToast(getActivity(), "金额错误!");
			} else if (Double.parseDouble(strMoneyNums) > 10000000) {
				ToastUtils.showToast(getActivity(), "金额过大!");
			} else {
				String strTime = txtTime.getText().toString();
				if (strTime.equalsIgnoreCase("")) {
					ToastUtils.showToast(getActivity(), "申请时间不能为空!");
				} else {
					String strReason = etReason.getText().toString();
					if (strReason.equalsIgnoreCase("")) {
						ToastUtils.showToast(getActivity(), "申请事由不能为空!");
					} else {
						String strBeizhu = etBeizhu.getText().toString();
						String strLeaderCode = gLeaderCode;
						// In workflow mode no leader is needed, and SubmitData leaves
						// apply_passer_code out.
						if (!isWorkFlow && strLeaderCode.equalsIgnoreCase("")) {
							ToastUtils.showToast(getActivity(), "审核领导不能为空!");
						} else {
							String strMoney = etMoneyNums.getText().toString();
							// Splits the amount on the dot and rejects it when the fractional part
							// has more than two digits. For example, "12.345" gives ["12","345"],
							// which has 3 digits and fails, while "12.5" and "12" pass.
							if (strMoney.split("\\.").length == 2
									&& strMoney.split("\\.")[1].length() > 2) {
								ToastUtils.showToast(getActivity(), "金额格式错误!");
							} else {

								// These copies are what the upload handler passes to SubmitData
								// once FileUpload reports back.
								strMoneyNumsA = strMoneyNums;
								strBeginTimeA = strTime;
								strReasonA = strReason;
								strBeizhuA = strBeizhu;
								strLeaderCodeA = strLeaderCode;
								
								// Images come first, then files. Server items and newly picked
								// items both go into the list.
								List<Filepaths> list = new ArrayList<>();
								list.addAll(imageList);
								list.addAll(fileList);
								// The dialog stays up until the handler sees -1 or SubmitData's
								// callback dismisses it.
								progressDialog.show();
								size = list.size();
								fileUpload.upload(list);
							}
						}
					}
				}
			}

			break;
		case R.id.btn_apply_discharge:
			DischargeApply(gApplyID);
			break;
		}
	}

	/**
	 * FileUpload reports here when its upload ends, and unless the session has expired this callback
	 * goes on to submit the form. msg.obj holds ids of newly uploaded items. Attachments already on
	 * the server are added by their pkId, new ones first, then stored images, then stored files.
	 * For example, new ids 31 and 32 plus a stored image with pkId 7 give "31,32,7".
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// An expired session ends the flow here. The dialog is closed and SubmitData is not
			// called.
			if (msg.what == -1) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				ToastUtils.showToast(getActivity(), "用户过期，重新denglu！");
				return false;
			}

			List<String> list = (List<String>) msg.obj;
			String ids = "";
			if (list != null && list.size() > 0) {
				for (String s : list) {
					ids += s+",";
				}
			}
			// Items loaded by InitData have a String path, because it calls setFile_path with a
			// String. Picked items were given a Uri path, so only server items add their pkId
			// here.
			for (Filepaths f : imageList) {
				if (f.getFile_path() instanceof String) {
					ids+=f.getPkId()+",";
				}
			}
			for (Filepaths f : fileList) {
				if (f.getFile_path() instanceof String) {
					ids+=f.getPkId()+",";
				}
			}
			// Removes the trailing comma. If there are no ids at all, ids stays empty and
			// apply_file is sent empty.
			if (!"".equals(ids)) {
				ids = ids.toString().substring(0,ids.length()-1);
			}
			
			SubmitData(gApplyID, strMoneyNumsA, strBeginTimeA,
					strReasonA, strBeizhuA, strLeaderCodeA,ids);
			return false;
		}
	});

	private void initFileView() {
		// The same dialog is reused for every submit of this fragment. It is cancelable, so the
		// user can close it while the upload or the submit is still running.
		progressDialog = new Dialog(getActivity(), R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog_progress);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		TextView msg = (TextView) progressDialog
				.findViewById(R.id.id_tv_loadingmsg);
		msg.setText("努力提交中");
		// FileUpload reports to the handler above, which continues the submit, so the two are
		// bound together here.
		fileUpload = new FileUpload(getActivity(), handler,
				"phone/apply_file_up.action");
		imageList = new ArrayList<>();
		gv = (GridView) layout.findViewById(R.id.gv_image);
		// The adapters share imageList and fileList, so each add followed by notifyDataSetChanged
		// refreshes the grid or the list.
		imageAdapter = new ImageAdapter(getActivity(), imageList, false);
		gv.setAdapter(imageAdapter);
		fileList = new ArrayList<>();
		lv_fujian = (MyListView) layout.findViewById(R.id.lv_file);
		fileAdapter = new FileAdapter(getActivity(), fileList, false);
		lv_fujian.setAdapter(fileAdapter);
		add_image = (RelativeLayout) layout.findViewById(R.id.btn_add_image);
		add_image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Refuses to add when five or more images are listed. The count includes items
				// loaded from the server.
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
				// Same limit of five, applied to non-image attachments.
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
	 * Formats a millisecond time with sf, for example to "2000-01-01 08:30".
	 */
	public String getDateToString(long time) {
		Date d = new Date(time);
		return sf.format(d);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Keeps the picked leader only if its code differs from the submitter's code, compared
		// ignoring case. Otherwise it shows a toast and gLeaderCode stays unchanged.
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
			String strForwardCode = data.getStringExtra("leader_code");
			ForwardData(gApplyID, strForwardCode, gPsonCode, gPsonName);
		} else

		if (resultCode == Activity.RESULT_OK
				&& (requestCode == 1002 || requestCode == 1001)) {
			Filepaths filepath = new Filepaths();
			Uri uri = null;
			if (data != null) {
				if (data.getData() != null) {
					uri = data.getData();
					if (uri != null && uri.toString().indexOf("content://") == 0) {
						uri = Uri.parse(FileUtil.getRealPathFromUri(getActivity(), uri));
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
			if (!FileUtil.isImage(uriStr)) {
				ToastUtils.showToast(getActivity(), "图片格式不正确，请重新选择！");
			} else {

				// Takes the part after the last slash. For example, /sdcard/DCIM/a.jpg gives
				// a.jpg.
				String fileName = "";
				if (!"".equals(uriStr)) {
					fileName = uriStr.substring(uriStr.lastIndexOf("/") + 1);
				}
				filepath.setFile_name(fileName);
				try {
					// Results that carry data go through ys, the others through compressImage.
					// Either way the returned path string is stored as a Uri, which marks the item
					// as new for the upload handler.
					if (FileUtil.isImage(fileName)) {
						if (data != null) {
							if (data.getData() != null) {
								filepath.setFile_path(Uri
										.parse(ys(uri,fileName)));
							} else {
								filepath.setFile_path(Uri
										.parse(compressImage(uri,fileName)));
							}
						} else {
							filepath.setFile_path(Uri.parse(compressImage(uri,fileName)));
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
		} else if (resultCode == Activity.RESULT_OK && requestCode == SELECTFILE) {
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				Filepaths filePath = (Filepaths) bundle.get("file");
				String uriStr;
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

	// =======================================================================
	private void InitData(final String parmApplyID) {
		// Fetches the request by apply_Id. The callback fills the form, the passer and reader
		// lists and the attachments, then enables or locks editing.
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		final String url = ContentLink.URL_PATH + "/phone/applyDetail.action";
		RequestParams params = new RequestParams();
		params.put("apply_Id", parmApplyID);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// Retries once after a token exchange. A second failure only resets the flag.
				if (statusCode == 401 && !initRetried) {
					initRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					InitData(parmApplyID);
				} else {
					initRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				initRetried = false;
				// Parses the body only for HTTP 200. Result 10000001 fills the screen, 10000003
				// shows the server message, and any other result is ignored.
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);

						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");

						if (return_status
								.equalsIgnoreCase("10000001")) {
							// optString returns an empty string for a missing key, so absent
							// fields show as blank.
							JSONObject jsonObj = jsonObject.optJSONObject("root");
							String strEmpName = jsonObj.optString("emp_name");
							String strDept = jsonObj.optString("dept_name");
							String strMoney = jsonObj.optString("apply_money");
							String strBeginTime = jsonObj.optString("create_time");
							String strSTime = jsonObj.optString("s_time");
							String strReason = jsonObj.optString("apply_main");
							String strBeizhu = jsonObj.optString("apply_remark");
							
							String sendPsonName = jsonObj.optString("forward_object_name");
							// The forwarded-to row is shown only when the server names a forward
							// target.
							if (!TextUtils.isEmptyString(sendPsonName)) {
								txt_send_pson_name.setText(sendPsonName);
								rll_send_pson_name.setVisibility(View.VISIBLE);
							}else {
								rll_send_pson_name.setVisibility(View.GONE);
							}
							
							JSONArray jsonPassArr = jsonObj.optJSONArray("passers");
							int iPassArrLen = jsonPassArr.length();
							txt_pson_time.setText(strBeginTime);
							String strLeaderName = "";
							if (iPassArrLen == 0) 
							{
								//无审批信息,
								layout.findViewById(R.id.rll_section_2).setVisibility(View.GONE); //隐藏领导意见
							}
							else 
							{
								// The first passer's code becomes gLeaderCode and replaces the
								// value from the arguments.
								JSONObject jsonPassFirst = jsonPassArr.getJSONObject(0);
								gLeaderCode = jsonPassFirst.optString("apply_passer_code");
								
								// Joins the passer names in reverse order. For example, passers A,
								// B, C show as "C , B , A".
								String[] tmpArr = new String[iPassArrLen];
								for (int i = 0; i < iPassArrLen; i++)
								{
									JSONObject jsonPassObj = jsonPassArr.getJSONObject(i);
									tmpArr[i] = jsonPassObj.optString("apply_passer_name");
								}
								for (int j = iPassArrLen - 1; j >= 0 ; j--)
								{
									strLeaderName += tmpArr[j];
									if (j != 0) {
										strLeaderName += " , ";
									}
								}
								
								// The advice section is shown only if at least one passer has
								// non-empty advice, and only those passers reach the adapter.
								relayData = new ArrayList<Map<String, String>>();
								boolean isShowPassTitle = false;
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
									if (!isShowPassTitle && !TextUtils.isEmptyString(strPassAdvice)) {
										isShowPassTitle = true;
									}
									//如果 审批意见为空，则不显示
									if (!TextUtils.isEmptyString(strPassAdvice)) {
										relayData.add(map);
									}
								}
								//如果审批列表都为空，则隐藏标题
								if (isShowPassTitle) {
									layout.findViewById(R.id.rll_section_2).setVisibility(View.VISIBLE);
								}else {
									layout.findViewById(R.id.rll_section_2).setVisibility(View.GONE);
								}
								adapter = new RelayListAdapter(getActivity(), relayData);
								lv.setAdapter(adapter);
							}
							
							// Builds one map per reader. The adapter is set only when there is at
							// least one reader.
							JSONArray jsonReaderArr = jsonObj.optJSONArray("readers");
							int iReaderArrLen = jsonReaderArr.length();
							readerData = new ArrayList<Map<String, String>>();
							if (iReaderArrLen != 0) 
							{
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
										getActivity(), readerData,Dictionary.FEIYONG);
								lv2.setAdapter(readeradapter);
							}

							// "0" leaves the form editable. Any other value locks every field,
							// shows forward, hides the next-leader row and the OK button, and
							// stops attachment changes. The "1" branch and the other branch below
							// do the same.
							String strPassStatus = jsonObj.optString("pass");
							
							if (!strPassStatus.equalsIgnoreCase("0")) {
								etMoneyNums.setEnabled(false);
								rllTime.setEnabled(false);
								etReason.setEnabled(false);
								etBeizhu.setEnabled(false);
								etBeizhu.setHint("");
								rllSelectLeader.setEnabled(false);
								ivArrow.setVisibility(View.GONE);
								rllForward.setVisibility(View.VISIBLE);
								layout.findViewById(R.id.rll_leader_name).setVisibility(View.GONE); //隐藏下一领导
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
								// In the editable state, OK and both add buttons are shown and the
								// adapters allow edits. Forward is hidden and the revoke area is
								// shown.
								rllOK.setVisibility(View.VISIBLE);
								fileAdapter.isDo(true);
								imageAdapter.isDo(true);
								add_image.setVisibility(View.VISIBLE);
								add_file.setVisibility(View.VISIBLE);


								if (isWorkFlow) {
									rllSelectLeader.setEnabled(false);
								}
								rllForward.setVisibility(View.GONE);
								ll_apply_discharge.setVisibility(View.VISIBLE);
								
							}

							txtPson.setText(strEmpName);
							txtDept.setText(strDept);
							etMoneyNums.setText(strMoney);
							txtTime.setText(strSTime);
							// Escapes the text as HTML and turns each newline into <br> before
							// Html.fromHtml, so the text shows literally with its line breaks
							// kept. For example, "a<b\nc" becomes "a&lt;b<br>c" and shows as "a<b"
							// and "c" on two lines.
							strReason = android.text.TextUtils.htmlEncode(strReason).replace("\n", "<br>");
							etReason.setText(Html.fromHtml(strReason));
							// The server may send the literal text "null", which is shown as an
							// empty remark.
							if (strBeizhu.equalsIgnoreCase("null")) {
								etBeizhu.setText("");
							} else {
								strBeizhu = android.text.TextUtils.htmlEncode(strBeizhu).replace("\n", "<br>");
								etBeizhu.setText(Html.fromHtml(strBeizhu));
							}
							txtLeaderName.setText(strLeaderName);
							

						// Server attachments get URL_PATH in front of their path, stored as a
						// String. This String type is what later makes the upload handler send
						// their pkId.
						JSONArray jsonPathArray = jsonObj.optJSONArray("filepaths");
						if(jsonPathArray!=null){
							for(int i=0;i<jsonPathArray.length();i++){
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
								filePath.setFile_path(ContentLink.URL_PATH+file_path);
								filePath.setDeptId(deptId);
								filePath.setEnterpriseId(enterpriseId);
								filePath.setEmp_code(emp_code);
								filePath.setPkId(pkId);
								boolean isImage = false;
								for (String s : ImageType.images) {
									try {
										// The extension is whatever follows the last dot, compared
										// with ImageType.images ignoring case. For example,
										// "a.JPG" gives "JPG". A name with no dot is compared
										// whole.
										String fileType = file_name.substring(file_name.lastIndexOf(".")+1);
										if (s.equalsIgnoreCase(fileType)) {
											isImage = true;
											break;
										}
									} catch (Exception e) {}
								}
								if(isImage==true){
									imageList.add(filePath);
								}else{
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

	/**
	 * Sends the form with the joined attachment ids. The endpoint depends on isWorkFlow, and
	 * apply_passer_code is sent only when it is false.
	 */
	private void SubmitData(final String parmApplyID, final String parmMoneyNums, final String parmTime, final String parmReason, 
			final String parmBeizhu, final String parmLeaderCode, final String ids) {
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());

		String url = "";
		if (!isWorkFlow) {
			url = ContentLink.URL_PATH + "/phone/updateApply.action";
		} else {
			url = ContentLink.URL_PATH + "/phone/userDefined/updateApply.action";
		}

		RequestParams params = new RequestParams();
		params.put("apply_Id", parmApplyID);
		params.put("apply_name", "费用申请");
		params.put("apply_type", "09"); // 09是费用申请
		params.put("apply_money", parmMoneyNums);
		params.put("s_time", parmTime);
		params.put("apply_main", parmReason);
		params.put("apply_remark", parmBeizhu);
		if (!isWorkFlow) {
			params.put("apply_passer_code", parmLeaderCode);
		}
		params.put("apply_file",ids);
		
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// Closes the progress dialog before a retry or a final failure.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// A 401 triggers a token exchange and sends the same fields and ids again once.
				// The progress dialog has already been dismissed by then.
				if (statusCode == 401 && !submitRetried) {
					submitRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					SubmitData(parmApplyID, parmMoneyNums, parmTime, parmReason, parmBeizhu,parmLeaderCode,ids);
				} else {
					submitRetried = false;
					if (fileUpload.getUpNum() > 0) {
						fileUpload.setUpNum(fileUpload.getUpNum()-size);
					}						
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				submitRetried = false;
				// Result 10000001 broadcasts itemType "0" and finishes the activity. Any other
				// result lowers the up count as in onFailure and shows the server message.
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
							// 发送广播
							sendBroadcast("0");

							getActivity().finish();
						} else {
							if (fileUpload.getUpNum() > 0) {
								fileUpload.setUpNum(fileUpload.getUpNum()-size);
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
	 * Forwards the request to the chosen reader, naming the submitter as sender. Success
	 * broadcasts itemType "4" and finishes the activity, and any other result shows the server
	 * message.
	 */
	private void ForwardData(final String parmApplyID, final String parmReaderCode, final String parmSenderCode,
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

	/**
	 * Broadcasts the trimmed reason text, the item type and isDischarge, so isDischarge must be
	 * set before this is called.
	 */
	private void sendBroadcast(String itemType) {
		// 发送广播
		Intent intent = new Intent("applyactivity2.content.broadcast.action");
		intent.putExtra("content", etReason.getText().toString().trim());
		intent.putExtra("itemType", itemType);
		intent.putExtra("isDischarge", isDischarge);
		getActivity().sendBroadcast(intent);
	}
	
	/** =============================申请撤销=========== **/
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
						
						if (return_status
								.equalsIgnoreCase("10000001")) {
							// Set before sendBroadcast so that this broadcast carries isDischarge
							// true.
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
