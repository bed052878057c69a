/*
 * Collects an expense request (amount, time, reason, remark and, outside workflow mode, an
 * approving leader) and submits it with optional image and file attachments. Field values are kept
 * as a JSON draft in per-user SharedPreferences under "feiyong": the back button saves it and
 * creation restores it. Submitting first hands all attachments to FileUpload. Its handler then
 * joins the returned ids and calls SubmitData, which posts the form from values stashed in fields
 * before the upload started. A 401 on that post refreshes the token and resends once; other
 * failures subtract this attempt's attachment count from the uploader's upNum.
 */
package cn.nj.suberbtechoa.apply.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.apply.SelectLeaderActivity;
import cn.nj.suberbtechoa.file.FileSelectActivity;
import cn.nj.suberbtechoa.file.FileUpload;
import cn.nj.suberbtechoa.file.adapter.FileAdapter;
import cn.nj.suberbtechoa.file.adapter.ImageAdapter;
import cn.nj.suberbtechoa.model.ApplyInfoModule;
import cn.nj.suberbtechoa.model.Filepaths;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.FileUtil;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.MyListView;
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

public class Fee_F extends BaseFragment implements OnClickListener {
	RelativeLayout rllSelectLeader, rllTime, rllOK;
	EditText etReason, etBeizhu, etMoneyNums;
	TextView txtPson, txtDept, txtTime;
	TextView txtLeaderName;
	private View layout;

	ApplyInfoModule applyInfoModule;

	/**
	 * Start time for the time picker, in epoch milliseconds; initView sets it to now and each
	 * picker selection replaces it, so the picker reopens at the last chosen time.
	 */
	long gLTime = 0;
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/**
	 * Request code used for SelectLeaderActivity; onActivityResult checks the literal 100, so the
	 * two must stay equal.
	 */
	private int requestCode = 100;
	String gPsonCode = "";
	/**
	 * Code of the chosen approving leader; empty until one is picked or restored from the draft,
	 * and required for submission unless isWorkFlow is set.
	 */
	String gLeaderCode = "";
	// 选择文件
	private  final int SELECTFILE = 2000;
	// 文件上传
	private  FileUpload fileUpload;
	// 上传等待框
	private Dialog progressDialog;
	// 附件文件
	private GridView gv;
	private MyListView lv;
	private List<Filepaths> imageList;
	private List<Filepaths> fileList;
	private ImageAdapter imageAdapter;
	private FileAdapter fileAdapter;
	/**
	 * Number of attachments sent in the current submission, subtracted from FileUpload's upNum
	 * when the submission fails.
	 */
	private int size = 0;
	/**
	 * Current user's id from the "myuser" preferences, used as the SharedPreferences file name for
	 * the draft so each user has a separate draft.
	 */
	private String pkId;
	/**
	 * Taken from the fragment arguments; when true the leader row is hidden, leader validation is
	 * skipped and a different save endpoint is used without apply_passer_code.
	 */
	Boolean isWorkFlow;
	/**
	 * Guards the 401 retry in SubmitData so the token exchange and resend happen at most once per
	 * failure chain; every other outcome resets it.
	 */
	private boolean submitRetried = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is cached, so a recreated view reuses the same widgets and the draft
		// is not reloaded over edits.
		if (layout != null) {
			return layout;
		} else {
            applyInfoModule = new ApplyInfoModule();
            layout = inflater.inflate(R.layout.fee_f, container, false);
            pkId = getActivity().getSharedPreferences("myuser", Context.MODE_PRIVATE)
                    .getString("my_user_id", "");
            initView();
            initFileView();
            // Must run after initView, because it writes the restored draft into the widgets that
            // initView looks up.
            getDataFromSP();
            return layout;
		}
	}

	private void initView() {
		ImageView imgBack = (ImageView) layout.findViewById(R.id.imgBack);
		imgBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveData();
			}
		});
		String strPson = "";
		String strDept = "";
		// 是否是流程自定义
		Bundle bundle = getArguments();
		if (bundle != null) {
			strPson = bundle.getString("person");
			gPsonCode = bundle.getString("person_code");
			strDept = bundle.getString("deptment");
			isWorkFlow = bundle.getBoolean("isWorkFlow");
		}
		Date date = new Date();
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String strCurTime = format.format(date);
		// Formatting and reparsing with second precision drops the milliseconds, e.g. 10:15:42.731
		// becomes 10:15:42.000 before it is stored in gLTime.
		try {
			gLTime = format.parse(strCurTime).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		txtPson = (TextView) layout.findViewById(R.id.txt_apply_name);
		txtPson.setText(strPson);
		txtDept = (TextView) layout.findViewById(R.id.txt_depmnt_name);
		txtDept.setText(strDept);

		etMoneyNums = (EditText) layout.findViewById(R.id.et_money_nums);
		rllTime = (RelativeLayout) layout.findViewById(R.id.rll_time);
		rllTime.setOnClickListener(this);
		txtTime = (TextView) layout.findViewById(R.id.txt_time);
		etReason = (EditText) layout.findViewById(R.id.et_reason_name);
		etBeizhu = (EditText) layout.findViewById(R.id.et_checkin_beizhu);
		rllSelectLeader = (RelativeLayout) layout.findViewById(R.id.rll_select_leader);
		rllSelectLeader.setOnClickListener(this);

		// 是否是流程自定义
		LinearLayout rllLeaderName = (LinearLayout) layout.findViewById(R.id.rll_leader_name);
		// In workflow mode the server chooses approvers, so the leader picker row is hidden.
		if (isWorkFlow) {
			rllLeaderName.setVisibility(View.GONE);
		}
		txtLeaderName = (TextView) layout.findViewById(R.id.tv_value_type);
		rllOK = (RelativeLayout) layout.findViewById(R.id.rll_ok);
		rllOK.setOnClickListener(this);
	}
	
	// 保存信息
	private void saveData() {
		
		String moneyStr = etMoneyNums.getText().toString().trim();
		String timeStr = txtTime.getText().toString().trim();
		String reasonStr = etReason.getText().toString().trim();
        String remarkStr = etBeizhu.getText().toString().trim();
        String leaderNameStr = txtLeaderName.getText().toString().trim();
		// When all five fields are empty there is nothing worth keeping, so any earlier draft is
		// cleared and the screen closes.
		if (moneyStr.equalsIgnoreCase("") && timeStr.equalsIgnoreCase("") 
				&& reasonStr.equalsIgnoreCase("") && remarkStr.equalsIgnoreCase("")
				&& leaderNameStr.equalsIgnoreCase("")){
			if (timeStr.equalsIgnoreCase("") && reasonStr.equalsIgnoreCase("") && remarkStr.equalsIgnoreCase("")
					&& leaderNameStr.equalsIgnoreCase("")) {
				SharedPreferences sp = getActivity().getSharedPreferences(pkId, Context.MODE_PRIVATE);
				// Putting null into a SharedPreferences editor removes the key, so getDataFromSP
				// later reads the "" default.
				sp.edit().putString("feiyong", null).commit();
			}
			getActivity().finish();
		} else {
			getActivity().finish();
			// The six contents map in order to amount, time, reason, remark, leader name and
			// leader code; getDataFromSP reads them back in the same order.
			applyInfoModule.setContent1(moneyStr);
			applyInfoModule.setContent2(timeStr);
			applyInfoModule.setContent3(reasonStr);
			applyInfoModule.setContent4(remarkStr);
			applyInfoModule.setContent5(leaderNameStr);
			applyInfoModule.setContent6(gLeaderCode);
			SharedPreferences sp = getActivity().getSharedPreferences(pkId, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			Gson gson = new Gson();
			String toJson = gson.toJson(applyInfoModule);
			editor.putString("feiyong", toJson).commit();
		}
	}
	
	private void getDataFromSP(){
		SharedPreferences sp = getActivity().getSharedPreferences(pkId, Context.MODE_PRIVATE);
		Gson gson = new Gson();
		// With no stored draft the default "" is parsed, which makes Gson return null, so the
		// views keep their initial values.
		ApplyInfoModule applyInfoModule = gson.fromJson(sp.getString("feiyong", ""), ApplyInfoModule.class);
		if (applyInfoModule != null) {
			etMoneyNums.setText(applyInfoModule.getContent1());
			txtTime.setText(applyInfoModule.getContent2());
			etReason.setText(applyInfoModule.getContent3());
			etBeizhu.setText(applyInfoModule.getContent4());
	        txtLeaderName.setText(applyInfoModule.getContent5());
			gLeaderCode = applyInfoModule.getContent6();
		}
	}

	private void initFileView() {
		progressDialog = new Dialog(getActivity(), R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog_progress);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		TextView msg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
		msg.setText("努力提交中");

		// The handler given here receives the upload outcome, so the request is only sent after
		// the attachments have been uploaded.
		fileUpload = new FileUpload(getActivity(), handler, "phone/apply_file_up.action");

		imageList = new ArrayList<>();
		gv = (GridView) layout.findViewById(R.id.gv_image);
		imageAdapter = new ImageAdapter(getActivity(), imageList, true);
		gv.setAdapter(imageAdapter);
		fileList = new ArrayList<>();
		lv = (MyListView) layout.findViewById(R.id.lv_file);
		fileAdapter = new FileAdapter(getActivity(), fileList, true);
		lv.setAdapter(fileAdapter);

		layout.findViewById(R.id.btn_add_image).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Images and files are each capped at five; the limit is checked before the picker
				// opens, so a sixth is never added.
				if (imageList.size() >= 5) {
					ToastUtils.showToast(getActivity(), getResources().getString(R.string.image_full));
				} else {
					setPicDialog(getActivity(), "上传图片");
				}

			}
		});

		layout.findViewById(R.id.btn_add_file).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (fileList.size() >= 5) {
					ToastUtils.showToast(getActivity(), getResources().getString(R.string.file_full));
				} else {
					Intent intent = new Intent(getActivity(), FileSelectActivity.class);
					intent.putExtra("type", 1);
					startActivityForResult(intent, SELECTFILE);
				}
			}
		});

	}

	// 点击事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rll_ok:
			// Checks run in this order and the first failure shows a toast and returns without
			// uploading anything.
			String strMoneyNums = etMoneyNums.getText().toString();
			if (strMoneyNums.equalsIgnoreCase("")){
				ToastUtils.showToast(getActivity(), "申请金额不能为空!");
				return;
			}
			// A lone "." would make Double.parseDouble below throw, so it is rejected first.
			if (".".equals(strMoneyNums)){
				ToastUtils.showToast(getActivity(), "金额错误!");
				return ;
			}
			// Amounts above 10,000,000 are refused; 10000000 itself passes.
			if (Double.parseDouble(strMoneyNums) > 10000000) {
				ToastUtils.showToast(getActivity(), "金额过大!");
				return;
			}
			String strTime = txtTime.getText().toString();
			if (strTime.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "申请时间不能为空!");
				return;
			}
			String strReason = etReason.getText().toString();
			if (strReason.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "申请事由不能为空!");
				return;
			}
			String strBeizhu = etBeizhu.getText().toString();
			String strLeaderCode = gLeaderCode;
			// The leader is only required outside workflow mode; the code comes from the picker or
			// the draft, not from the visible name.
			if (!isWorkFlow && strLeaderCode.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "审核领导不能为空!");
				return;
			}
			
			
			String strMoney = etMoneyNums.getText().toString();
			// Allows at most two decimal places: "12.5" and "12.34" pass, while "12.345" splits
			// into "12" and "345" and is rejected.
			if (strMoney.split("\\.").length == 2 && strMoney.split("\\.")[1].length()>2) {
				ToastUtils.showToast(getActivity(), "金额格式错误!");
				return;
			}

			// The values are stored in fields because the request is sent later from the upload
			// handler, not from this method.
			strMoneyNumsA = strMoneyNums;
			strBeginTimeA = strTime;
			strReasonA = strReason;
			strBeizhuA = strBeizhu;
			strLeaderCodeA = strLeaderCode;

			// 先上传图片和附件，上传完成后由handler提交请求
			List<Filepaths> filepathlist = new ArrayList<>();
			filepathlist.addAll(imageList);
			filepathlist.addAll(fileList);
			progressDialog.show();
			// Example: two images and one file give size 3, the amount later deducted from upNum
			// if the submission fails.
			size = filepathlist.size();
			// Images come before files in the list passed to the uploader; the ids it returns are
			// joined in handleMessage.
			fileUpload.upload(filepathlist);
			break;
		case R.id.rll_select_leader:
			Intent it = new Intent(getActivity(), SelectLeaderActivity.class);
			// The result comes back in onActivityResult with result code 200 and the leader's name
			// and code as extras.
			startActivityForResult(it, requestCode);
			break;

		case R.id.rll_time:
			TimePickerDialog mDialogHourMinute2 = new TimePickerDialog.Builder().setType(Type.ALL).setCurrentMillseconds(gLTime)
					.setCallBack(new OnDateSetListener() {
						@Override
						public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
							gLTime = millseconds;
							String text = getDateToString(millseconds);
							txtTime.setText(text);
						}
					}).build();
			// Type.ALL picks both date and time; the callback formats the selection with sf, so
			// seconds are not shown.
			mDialogHourMinute2.show(getActivity().getSupportFragmentManager(), "all2");
			break;
		}
	}

	/**
	 * 时间戳转换成日期
	 */
	public String getDateToString(long time) {
		Date d = new Date(time);
		// Uses the shared minute-precision format, e.g. 0 ms gives "1970-01-01 00:00" in UTC,
		// shifted by the device time zone.
		return sf.format(d);
	}

	// 回调函数，获取返回结果
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100 && resultCode == 200) {
			String strLeaderName = data.getStringExtra("leader_name");
			String LeaderCode = data.getStringExtra("leader_code");
			// The applicant cannot approve their own request; on a match the previous leader
			// choice is left unchanged.
			if (LeaderCode.equalsIgnoreCase(gPsonCode)) {
				ToastUtils.showToast(getActivity(), "审批领导不能是申请人，请重新选择!");
				return;
			}
			gLeaderCode = LeaderCode;
			txtLeaderName.setText(strLeaderName);

		}

//从拍照或相册中取图片
		else if (resultCode == Activity.RESULT_OK && (requestCode == 1002 || requestCode == 1001)) {
			// Request codes 1001 and 1002 cover the camera and album results; with no data URI the
			// photo is read from mTempPhotoUri.
			Filepaths filepath = new Filepaths();
			Uri uri = null;
			// 如果是直接从相册获取
			if (data != null) {// 相册
				if (data.getData() != null) {
					uri = data.getData();
					if (uri != null && uri.toString().indexOf("content://") == 0) {
						uri = Uri.parse(FileUtil.getRealPathFromUri(getActivity(), uri));
					}
				} else {
					// 相机
					uri = mTempPhotoUri;
				}
			} else {
				// 相机
				uri = mTempPhotoUri;
			}
			String uriStr = "";
			if (uri != null) {
				// The decoded path is used so escaped characters match the real file name when the
				// extension is checked.
				uriStr = Uri.decode(uri.getPath());
			}
			boolean isimage = FileUtil.isImage(uriStr);
			if (!isimage) {
				ToastUtils.showToast(getActivity(), "图片格式不正确，请重新选择！");
			} else {
				String fileName = "";// 文件名
				if ("".equals(uriStr)) {
					fileName = "";
				} else {
					// The name is the part after the last "/", e.g. "/sdcard/DCIM/a.jpg" gives
					// "a.jpg".
					fileName = uriStr.substring(uriStr.lastIndexOf("/") + 1);
				}
				filepath.setFile_name(fileName);
				try {
					if (FileUtil.isImage(fileName)) {
						String filename = "";// 要传的图片名
						// Album picks go through ys while camera shots go through compressImage;
						// both return a path that becomes the upload URI.
						if (data != null) {
							if (data.getData() != null) {
								filename = ys(uri, fileName);
								filepath.setFile_path(Uri.parse(filename));
							} else {
								filename = compressImage(uri, fileName);
								filepath.setFile_path(Uri.parse(filename));
							}
						} else {
							filename = compressImage(uri, fileName);
							filepath.setFile_path(Uri.parse(filename));
						}
					} else {
						filepath.setFile_path(Uri.parse(uri.toString()));
					}
					// The image is added only after processing succeeds; a FileNotFoundException
					// or IOException leaves the list unchanged and shows a toast.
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
		} else if (resultCode == Activity.RESULT_OK && requestCode == SELECTFILE) {// 选择文件后返回
			// FileSelectActivity returns the chosen item as a Filepaths extra under "file".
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
					boolean isimage = FileUtil.isImage(uriStr);
					// Images are refused here so they can only be added through the image picker
					// and its five-image limit.
					if (isimage) {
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

	// 创建文件图片上传消息回调handler
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// -1为登陆过期
			if (msg.what == -1) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				ToastUtils.showToast(getActivity(), "用户过期，重新登录！");
				return false;
			}
			// Any other message is taken as upload completion, with msg.obj holding the returned
			// attachment ids.
			@SuppressWarnings("unchecked")
			List<String> listPath = (List<String>) msg.obj;
			String ids = "";
			if (listPath != null && listPath.size() > 0) {
				for (String id : listPath) {
					ids += id + ",";
				}
				// Removes the trailing comma, e.g. ["7","9"] builds "7,9," and is sent as "7,9";
				// with no attachments ids stays "".
				ids = ids.toString().substring(0, ids.length() - 1);
			}
			
			// Sends the values stashed in onClick, so changes made in the form during the upload
			// are not included.
			SubmitData(strMoneyNumsA, strBeginTimeA, strReasonA, strBeizhuA,
					strLeaderCodeA, ids);
			return false;
		}
	});
	
	// 提交请求的参数
	private String strMoneyNumsA, strBeginTimeA, strReasonA, strBeizhuA, strLeaderCodeA;

	// 发送数据
	private void SubmitData(String parmMoneyNums, final String parmTime, final String parmReason, final String parmBeizhu,
			final String parmLeaderCode, final String ids) {
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url;
		// 判断是否是workFlow
		if (!isWorkFlow) {
			url = ContentLink.URL_PATH + "/phone/saveApply.action";
		} else {
			url = ContentLink.URL_PATH + "/phone/userDefined/saveApply.action";
		}
		RequestParams params = new RequestParams();
		params.put("apply_name", "费用申请");// 申请名称
		// Applications are identified by type "09" together with the fixed name sent above.
		params.put("apply_type", "09");// 申请类型
		params.put("emp_code", gPsonCode); // 申请人员工编号
		params.put("apply_money", parmMoneyNums);// 金额
		params.put("s_time", parmTime);// s_time
		params.put("apply_main", parmReason);// 事由
		params.put("apply_remark", parmBeizhu);// 备注
		// 判断是否是流程自定义
		if (!isWorkFlow) {
			params.put("apply_passer_code", parmLeaderCode);// 审批领导编号
		}
		// The comma-joined attachment ids, possibly empty, link the uploaded files to this
		// request.
		params.put("apply_file", ids);// 文件字段
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// The progress dialog is closed on every failure, including before the 401 retry.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// On 401 the token is exchanged and the same values are sent again once, reusing
				// the ids already uploaded instead of uploading again.
				if (statusCode == 401 && !submitRetried) {
					submitRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					SubmitData(parmMoneyNums, parmTime, parmReason, parmBeizhu, parmLeaderCode, ids);
				} else {
					// Resetting the flag lets a later submission retry again; the deduction only
					// happens while upNum is positive.
					submitRetried = false;
					if (fileUpload.getUpNum() > 0) {
						fileUpload.setUpNum(fileUpload.getUpNum() - size);
					}
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				submitRetried = false;
				// Other 2xx statuses are ignored here, so the dialog stays open for them.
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
						// The code checked here is the one treated as success: the draft is
						// cleared so the next visit starts empty, and the screen closes.
						if (return_status.equalsIgnoreCase("10000001")) {
							SharedPreferences sp = getActivity().getSharedPreferences(pkId, Context.MODE_PRIVATE);
							sp.edit().putString("feiyong", null).commit();
							getActivity().finish();
						} else {
							// For a server-side rejection the server message is shown and the
							// attachment count is rolled back so the user can submit again.
							if (fileUpload.getUpNum() > 0) {
								fileUpload.setUpNum(fileUpload.getUpNum() - size);
							}
							ToastUtils.showToast(getActivity(), return_info);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A response that is not valid JSON, or that lacks result or message, is
						// handled like a rejection with a generic retry message.
						if (fileUpload.getUpNum() > 0) {
							fileUpload.setUpNum(fileUpload.getUpNum() - size);
						}
						ToastUtils.showToast(getActivity(), "提交失败，请重试!");
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}

		});

	}
}
