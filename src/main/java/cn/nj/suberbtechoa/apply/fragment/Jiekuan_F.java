/*
 * A loan request form as a fragment: amount, time, reason, remark and an approver, plus up to five
 * images and five file attachments. Unsent input is kept as a JSON draft under the key "jiekuan"
 * in a preferences file named after the user id; getDataFromSP restores it and saveData writes or
 * clears it. Pressing OK validates the form, copies the values into the snapshot fields and hands
 * every attachment to FileUpload. FileUpload reports back through handler, which joins the
 * returned ids and calls SubmitData. SubmitData posts to one of two endpoints, chosen by
 * isWorkFlow, and clears the draft when the server reports success.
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

public class Jiekuan_F extends BaseFragment implements OnClickListener {

	RelativeLayout rllTime;
	RelativeLayout rllSelectLeader;
	RelativeLayout rllOK;

	/**
	 * Milliseconds the time picker opens at. It starts as the current time cut to whole seconds in
	 * initView, and each date chosen in the picker replaces it.
	 */
	long gLTime = 0;

	TextView txtTime;
	TextView txtPson;
	TextView txtDept;
	EditText etMoneyNums;
	EditText etReason;
	EditText etBeizhu;

	TextView txtLeaderName;

	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Request code for the leader picker; onActivityResult tests the literal 100 together with
	 * result code 200.
	 */
	private int requestCode = 100;
	/**
	 * Applicant code from the fragment arguments. It is sent as emp_code and used to refuse the
	 * applicant as their own approver.
	 */
	String gPsonCode = "";
	/**
	 * Stays empty until a leader is picked or a draft restores it.
	 */
	String gLeaderCode = "";
	private FileAdapter fileAdapter;
	private List<Filepaths> fileList;
	private FileUpload fileUpload;
	private MyListView lv;
	private Dialog progressDialog;
	private View layout;
	private GridView gv;
	private ImageAdapter imageAdapter;
	private List<Filepaths> imageList;
	private final int SELECTFILE = 2000;
	/**
	 * Number of attachments in the current submission; subtracted from FileUpload's upNum when the
	 * submission fails.
	 */
	private int size = 0;
	/**
	 * Allows exactly one resubmission after a 401 response; each OK press resets it.
	 */
	private boolean tokenRetried = false;

	// 附件上传结束后回调，拼接附件id后提交申请
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// what == -1 reports an expired user: the dialog is closed and nothing is submitted.
			// Any other message carries the list of uploaded ids in obj.
			if (msg.what == -1) {
				if (progressDialog!=null&&progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				ToastUtils.showToast(getActivity(), "用户过期，重新登录！");
				return false;
			}
			List<String> list =(List<String>) msg.obj;
			String ids = "";
			if (list!=null&&list.size()>0) {
				for (String str:list) {
					ids+=str+",";
				}
				// Drops the trailing comma, so ["7","9"] becomes "7,9," and then "7,9". A null or
				// empty list leaves ids as "".
				ids=ids.toString().substring(0,(ids.length()-1));
			}
			// Reads the snapshot fields set in onClick rather than the views, because they hold
			// exactly what was validated.
			SubmitData(strMoneyNumsA, strBeginTimeA, strReasonA, strBeizhuA, strLeaderCodeA, ids);

			return false;
		}
	});

	ApplyInfoModule applyInfoModule;
	private String pkId;
	Boolean isWorkFlow;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Returns the view built earlier, so the fragment keeps its views and lists, and the setup
		// below runs only once.
		if (layout != null) {
			return layout;
		}
		applyInfoModule = new ApplyInfoModule();
		layout = inflater.inflate(R.layout.jiekuan_f, container, false);
		// The user id doubles as the preferences file name for the draft, so it must be set before
		// getDataFromSP and saveData run.
		pkId = getActivity().getSharedPreferences("myuser", Context.MODE_PRIVATE).getString("my_user_id", "");
		initView();
		initFileView();
		// Has to come after initView, because it writes into the views that initView looks up.
		getDataFromSP();
		return layout;
	}

	private void initView() {
		ImageView img_back = (ImageView) layout.findViewById(R.id.imgBack);
		img_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back saves or clears the draft, then closes the activity.
				saveData();

			}
		});
		String strPson = "";
		String strDept = "";
		Bundle bundle = getArguments();
		if (bundle != null) {
			strPson = bundle.getString("person");
			gPsonCode = bundle.getString("person_code");
			strDept = bundle.getString("deptment");
			// When true, the approver row is hidden, the approver check is skipped, the other
			// endpoint is used and apply_passer_code is left out.
			isWorkFlow = bundle.getBoolean("isWorkFlow");
		}
		Date date = new Date();
		String strCurTime;
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		strCurTime = format.format(date);
		try {
			// The format-then-parse round trip drops the milliseconds of the current time.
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
		LinearLayout rllLeaderName = (LinearLayout) layout.findViewById(R.id.rll_leader_name);
		if (isWorkFlow) {
			rllLeaderName.setVisibility(View.GONE);
		}
		txtLeaderName = (TextView) layout.findViewById(R.id.tv_value_type);

		rllOK = (RelativeLayout) layout.findViewById(R.id.rll_ok);
		rllOK.setOnClickListener(this);
	}

	/**
	 * When all five fields are empty, any stored draft is removed. Otherwise the fields are saved
	 * as JSON. The activity is finished in both cases.
	 */
	private void saveData() {
		String moneyStr, timeStr, reasonStr, remarkStr, leaderNameStr;

		moneyStr = etMoneyNums.getText().toString().trim();
		timeStr = txtTime.getText().toString().trim();
		reasonStr = etReason.getText().toString().trim();
		remarkStr = etBeizhu.getText().toString().trim();
		leaderNameStr = txtLeaderName.getText().toString().trim();

		if (moneyStr.equalsIgnoreCase("") && timeStr.equalsIgnoreCase("") && reasonStr.equalsIgnoreCase("")
				&& remarkStr.equalsIgnoreCase("") && leaderNameStr.equalsIgnoreCase("")) {

			if (timeStr.equalsIgnoreCase("") && reasonStr.equalsIgnoreCase("")
					&& remarkStr.equalsIgnoreCase("") && leaderNameStr.equalsIgnoreCase("")) {
				SharedPreferences	sp = getActivity().getSharedPreferences(pkId,
						Context.MODE_PRIVATE);
				// For SharedPreferences, putting a null string removes the key.
				sp.edit().putString("jiekuan", null).commit();
			}
			getActivity().finish();
		} else {
			getActivity().finish();
			// Draft slots: 1 amount, 2 time, 3 reason, 4 remark, 5 leader name, 6 leader code.
			// getDataFromSP reads them back in the same mapping, so the two must change together.
			applyInfoModule.setContent1(moneyStr);
			applyInfoModule.setContent2(timeStr);
			applyInfoModule.setContent3(reasonStr);
			applyInfoModule.setContent4(remarkStr);
			applyInfoModule.setContent5(leaderNameStr);
			applyInfoModule.setContent6(gLeaderCode);

			SharedPreferences sp = getActivity().getSharedPreferences(pkId,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			Gson gson = new Gson();
			String toJson = gson.toJson(applyInfoModule);
			editor.putString("jiekuan", toJson).commit();

		}

	}

	private void getDataFromSP() {

		SharedPreferences sp = getActivity().getSharedPreferences(pkId,
				Context.MODE_PRIVATE);
		Gson gson = new Gson();
		// A missing key gives "", for which Gson returns null, so nothing is restored when there
		// is no draft.
		ApplyInfoModule fromJson = gson.fromJson(sp.getString("jiekuan", ""), ApplyInfoModule.class);
		if (fromJson !=null) {
			etMoneyNums.setText(fromJson.getContent1());
			txtTime.setText(fromJson.getContent2());
			etReason.setText(fromJson.getContent3());
			etBeizhu.setText(fromJson.getContent4());
			txtLeaderName.setText(fromJson.getContent5());
			gLeaderCode = fromJson.getContent6();

		}

	}

	private void initFileView() {
		// Shown when OK is pressed. It is dismissed by the handler on expiry, by onSuccess on
		// status 200, and by onFailure.
		progressDialog = new Dialog(getActivity(), R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog_progress);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		TextView msg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
		msg.setText("努力提交中");
		// Passing handler here is what routes upload completion into handleMessage.
		fileUpload = new FileUpload(getActivity(), handler, "phone/apply_file_up.action");
		imageList = new ArrayList<>();
		gv = (GridView) layout.findViewById(R.id.gv_image);
		// Images and files live in separate lists and adapters; each add button caps its own list
		// at five.
		imageAdapter = new ImageAdapter(getActivity(), imageList, true);
		gv.setAdapter(imageAdapter);

		fileList = new ArrayList<Filepaths>();
		lv = (MyListView) layout.findViewById(R.id.lv_file);
		fileAdapter = new FileAdapter(getActivity(), fileList, true);
		lv.setAdapter(fileAdapter);

		layout.findViewById(R.id.btn_add_image).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (imageList.size() >= 5) {
					ToastUtils.showToast(getActivity(), getResources().getString(R.string.image_full));
				} else {
					setPicDialog(getActivity(), "上传图片");
				}

			}
		});

		layout.findViewById(R.id.btn_add_file).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (fileList.size() >= 5) {
					ToastUtils.showToast(getActivity(), getResources().getString(R.string.file_full));
				} else {
					Intent intent = new Intent(getActivity(), FileSelectActivity.class);
					// The chosen file comes back in onActivityResult under SELECTFILE.
					intent.putExtra("type", 1);
					startActivityForResult(intent, SELECTFILE);
				}

			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Checks run in order, and the first failure shows a toast and returns before anything is
		// uploaded.
		case R.id.rll_ok:
			String strMoneyNums, strTime, strReason, strBeizhu, strLeaderCode;

			strMoneyNums = etMoneyNums.getText().toString();
			if (strMoneyNums.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "借款金额不能为空!");
				return;
			}
			// A lone "." would make parseDouble throw, so it is caught here first.
			if (".".equals(strMoneyNums)) {
				ToastUtils.showToast(getActivity(), "金额错误!");
				return;
			}
			double parseDouble = Double.parseDouble(strMoneyNums);
			// Anything above 10,000,000 is rejected; exactly 10,000,000 passes.
			if (parseDouble > 10000000) {
				ToastUtils.showToast(getActivity(), "金额过大!");
				return;
			}

			strTime = txtTime.getText().toString();
			if (strTime.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "借款时间不能为空!");
				return;
			}

			strReason = etReason.getText().toString();
			if (strReason.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "借款事由不能为空!");
				return;
			}

			strBeizhu = etBeizhu.getText().toString();

			strLeaderCode = gLeaderCode;
			// The approver is required only outside the workflow mode.
			if (!isWorkFlow && strLeaderCode.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "审核领导不能为空!");
				return;
			}
			String strMoney = etMoneyNums.getText().toString();
			// Allows at most two decimals. "12.345" splits into ["12","345"] and is rejected;
			// "12.34" passes; "12." splits into one part and passes.
			if (strMoney.split("\\.").length==2 && strMoney.split("\\.")[1].length()>2) {
				ToastUtils.showToast(getActivity(), "金额格式错误!");
				return;
			}
			// These snapshots are what the handler submits once the upload finishes.
			strMoneyNumsA=strMoneyNums;
			strBeginTimeA=strTime;
			strReasonA=strReason;
			strBeizhuA=strBeizhu;
			strLeaderCodeA=strLeaderCode;
			// Images come first, then files. size records the combined count for rolling back
			// upNum later.
			List<Filepaths> list =new ArrayList<Filepaths>();
			list.addAll(imageList);
			list.addAll(fileList);
			progressDialog.show();
			size = list.size();
			tokenRetried = false;
			fileUpload.upload(list);
			break;
		case R.id.rll_select_leader:
			Intent it = new Intent(getActivity(), SelectLeaderActivity.class);
			startActivityForResult(it, requestCode);
			break;
		case R.id.rll_time:

			// A full date-and-time picker that opens at gLTime; its callback stores the chosen
			// milliseconds and shows them formatted through sf.
			TimePickerDialog mDialogHourMinute2 = new TimePickerDialog.Builder().setType(Type.ALL)
					.setCurrentMillseconds(gLTime).setCallBack(new OnDateSetListener() {
						@Override
						public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
							gLTime = millseconds;
							String text = getDateToString(millseconds);
							txtTime.setText(text);
						}
					}).build();
			mDialogHourMinute2.show(getActivity().getSupportFragmentManager(), "all2");

			break;

		default:
			break;
		}
	}

	public String getDateToString(long time) {
		Date d = new Date(time);
		return sf.format(d);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Leader picker result. Choosing the applicant's own code is refused, and any earlier
		// choice is kept.
		if (requestCode == 100 && resultCode == 200) {
			String strLeaderName = data.getStringExtra("leader_name");
			String LeaderCode = data.getStringExtra("leader_code");
			if (LeaderCode.equalsIgnoreCase(gPsonCode)) {
				ToastUtils.showToast(getActivity(), "审批领导不能是申请人，请重新选择!");
			} else {
				gLeaderCode = LeaderCode;
				txtLeaderName.setText(strLeaderName);
			}

		} else if (resultCode == Activity.RESULT_OK && (requestCode == 1002
				|| requestCode == 1001)) {
			Filepaths filepath = new Filepaths();
			Uri mImageCaptureUri = null;
			if (data != null) {
				if (data.getData() != null) {
					mImageCaptureUri = data.getData();
					if (mImageCaptureUri != null) {
						// content://格式的Uri需要解析为真实路径
						if (mImageCaptureUri.toString().indexOf("content://") == 0) {
							String realPathFromUri = FileUtil.getRealPathFromUri(getActivity(), mImageCaptureUri);
							mImageCaptureUri =Uri.parse(realPathFromUri);
						}
					}

				} else {
					mImageCaptureUri = mTempPhotoUri;
				}
			} else {
				mImageCaptureUri = mTempPhotoUri;
			}

			String filePath = "";
			if (mImageCaptureUri != null) {
				filePath = Uri.decode(mImageCaptureUri.getPath());
			}
			// A path that FileUtil.isImage rejects is refused with a toast and nothing is added.
			boolean fl = FileUtil.isImage(filePath);
			if (!fl) {
				ToastUtils.showToast(getActivity(), "图片格式不正确，请重新选择！");
			} else {
				String fileName = "";
				if ("".equals(filePath)) {
					fileName = "";
				} else {
					fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
				}

				filepath.setFile_name(fileName);

				try {
					// Results that carried a data URI go through ys, the others through
					// compressImage. The returned string becomes the stored URI.
					if (FileUtil.isImage(fileName)) {
						if (data != null) {
							if (data.getData() != null) {
								filepath.setFile_path(Uri.parse(ys(mImageCaptureUri, fileName)));
							} else {
								filepath.setFile_path(Uri.parse(compressImage(mImageCaptureUri, fileName)));
							}
						} else {
							filepath.setFile_path(Uri.parse(compressImage(mImageCaptureUri, fileName)));
						}
					} else {
						filepath.setFile_path(Uri.parse(mImageCaptureUri.toString()));
					}

					imageList.add(filepath);
					imageAdapter.notifyDataSetChanged();
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
					ToastUtils.showToast(getActivity(), "图片读取失败，请重新选择！");
				} catch (IOException e1) {
					e1.printStackTrace();
					ToastUtils.showToast(getActivity(), "图片读取失败，请重新选择！");
				}
			}
		} else if (resultCode == Activity.RESULT_OK && requestCode == SELECTFILE) {
			Bundle extras = data.getExtras();
			if (extras != null) {
				Filepaths filePath = (Filepaths) extras.get("file");
				String path = "";
				if (filePath.getFile_path() == null) {
					path = "";
				} else {
					path = filePath.getFile_path().toString();
				}
				if (!"".equals(path)) {
					if (FileUtil.isImage(path)) {
						ToastUtils.showToast(getActivity(), "附件上传不支持图片！");
					} else {
						Uri uri = Uri.parse(path);
						filePath.setFile_path(uri);
						fileList.add(filePath);
						fileAdapter.notifyDataSetChanged();
					}
				}
			}

		}
	}

	/**
	 * Builds one apply request of type "04" with the attachment ids joined by commas, and posts it
	 * to the endpoint that matches isWorkFlow.
	 */
	private void SubmitData(String parmMoneyNums, String parmTime, String parmReason, String parmBeizhu,
			String parmLeaderCode,String ids) {
		final AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url ="";
		if (!isWorkFlow) {
			url = ContentLink.URL_PATH + "/phone/saveApply.action";
		} else {
			url = ContentLink.URL_PATH + "/phone/userDefined/saveApply.action";
		}
		RequestParams params = new RequestParams();
		params.put("apply_name", "借款申请");
		params.put("apply_type", "04");
		params.put("emp_code", gPsonCode);
		params.put("apply_money", parmMoneyNums);
		params.put("s_time", parmTime);
		params.put("apply_main", parmReason);
		params.put("apply_remark", parmBeizhu);
		if (!isWorkFlow) {
			params.put("apply_passer_code", parmLeaderCode);
		}
		params.put("apply_file", ids);
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Only status 200 is handled here.
				if (statusCode == 200) {
					if (progressDialog!=null&&progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					String retData = new String(responseBody);

					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						// Only result "10000001" counts as success: the draft is removed and the
						// activity finishes. Any other result shows the server's message and keeps
						// the form.
						if (return_status.equalsIgnoreCase("10000001")) {
							SharedPreferences	sp = getActivity().getSharedPreferences(pkId,
									Context.MODE_PRIVATE);
							sp.edit().putString("jiekuan", null).commit();
							getActivity().finish();

						} else {
							// Takes this submission's attachment count back off FileUpload's
							// upNum, but only when upNum is positive.
							if (fileUpload.getUpNum()>0) {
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

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

				error.printStackTrace();
				if (progressDialog!=null&&progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// On the first 401, the token is exchanged and the same parameters are posted
				// again once. A second 401, or any other failure, rolls back upNum instead.
				if(statusCode==401 && !tokenRetried) {
					tokenRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					SubmitData(parmMoneyNums, parmTime, parmReason, parmBeizhu, parmLeaderCode,ids);
				}else {
					if (fileUpload.getUpNum()>0) {
						fileUpload.setUpNum(fileUpload.getUpNum()-size);
					}
				}
			}
		});

	}

	/**
	 * Written in onClick just before the upload starts, and read by handler when it completes.
	 */
	private String strMoneyNumsA;
	private String strBeginTimeA;
	private String strReasonA;
	private String strBeizhuA;
	private String strLeaderCodeA;

}
