/*
 * A reimbursement form screen that collects an amount, a time, a reason, a remark and an approving
 * leader, plus up to five images and five non-image files. Pressing back stores the text fields as
 * a JSON draft in SharedPreferences named by the user id, and the next screen creation restores
 * that draft. Submitting runs in a fixed order: validate the fields, copy them into the A fields,
 * and upload all attachments through FileUpload. The handler then joins the returned ids, and
 * SubmitData posts the form. A 401 response exchanges the token and resends once; a success result
 * clears the draft and closes the activity.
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

public class Baoxiao_F extends BaseFragment implements View.OnClickListener{
	
	EditText etMoneyNums;
	RelativeLayout rllTime;
	TextView txtTime;
	RelativeLayout rllOK;
	/**
	 * Start time in milliseconds, seeded with the current time truncated to whole seconds and
	 * replaced by each picker choice, so reopening the picker shows the last value.
	 */
	long gLTime=0;
	TextView txtPson;
	TextView txtDept;
	EditText etReason;
	EditText etBeizhu;
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	RelativeLayout rllSelectLeader;
	TextView txtLeaderName;
	/**
	 * Matched in onActivityResult as the literal 100, together with result code 200 from
	 * SelectLeaderActivity.
	 */
	private int requestCode = 100;
	/**
	 * Applicant code from the fragment arguments, sent as emp_code and compared against the chosen
	 * leader to block self-approval.
	 */
	String gPsonCode="";
	/**
	 * Stays empty until a leader is chosen or restored from the draft; submission requires it
	 * unless isWorkFlow is set.
	 */
	String gLeaderCode="";

	private View layout;
	ApplyInfoModule applyInfoModule;
	private List<Filepaths> imageList ;
	private List<Filepaths> fileList ;
	private FileAdapter fileAdapter;
	private MyListView lv;
	private ImageAdapter imageAdapter;
	private GridView gv;
	private final int SELECTFILE = 2000;
	private String pkId;
	/**
	 * When true, the leader row is hidden, leader validation and apply_passer_code are skipped,
	 * and the userDefined endpoint is used.
	 */
	Boolean isWorkFlow = false;
	private FileUpload fileUpload ;
	private Dialog progressDialog;
	/**
	 * Number of attachments in the last upload, subtracted from the FileUpload counter when
	 * submission fails.
	 */
	private int size = 0;
	/**
	 * Allows only one resend after a 401; it is reset on any success and after a failure that does
	 * not resend.
	 */
	private boolean submitRetried = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Returning the cached view keeps the entered values and attachment lists when the view is
		// requested again, skipping all initialisation.
		if (null != layout) {
			return layout;
		}
		applyInfoModule = new ApplyInfoModule();
		layout = inflater.inflate(R.layout.baoxiao_f, container, false);
		// pkId names the per-user preferences file holding the draft; it is empty when no user id
		// is stored.
		pkId = getActivity().getSharedPreferences("myuser", Context.MODE_PRIVATE).getString("my_user_id", "");
		// initView must run before getDataFromSP, because restoring the draft writes into the
		// views it looks up.
		initView();
		initFileView();
		getDataFromSP();
		return layout;
	}


	private void initView() {
        ImageView img_back = (ImageView)layout.findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveData();
            }
        });
		Bundle bundle = getArguments();
		String strPson = "";
		String strDept = "";
		if (bundle != null) {
			strPson = bundle.getString("person");
			gPsonCode = bundle.getString("person_code");
			strDept = bundle.getString("deptment");
			isWorkFlow = bundle.getBoolean("isWorkFlow");
		}

		// Formatting and parsing the time again drops the milliseconds, e.g. 10:15:42.731 becomes
		// 10:15:42.000, which then seeds the time picker.
		Date date = new Date();
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String strCurTime = format.format(date);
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
		rllSelectLeader = (RelativeLayout) layout
				.findViewById(R.id.rll_select_leader);
		rllSelectLeader.setOnClickListener(this);

		LinearLayout rllLeaderName = (LinearLayout) layout
                .findViewById(R.id.rll_leader_name);
		if (isWorkFlow){
		    rllLeaderName.setVisibility(View.GONE);
		}

		txtLeaderName = (TextView) layout
				.findViewById(R.id.tv_value_type);
		rllOK = (RelativeLayout) layout.findViewById(R.id.rll_ok);
		rllOK.setOnClickListener(this);
	}

	/**
	 * Back-button path: it closes the activity in every case, but only the six text values are
	 * kept in the draft, never the attachments.
	 */
	private void saveData(){
		String moneyStr = etMoneyNums.getText().toString().trim();
		String timeStr = txtTime.getText().toString().trim();
		String reasonStr = etReason.getText().toString().trim();
		String remarkStr = etBeizhu.getText().toString().trim();
		String leaderNameStr = txtLeaderName.getText().toString().trim();
		// If any one field has text, the whole form is serialised; a single filled remark is
		// enough to keep a draft.
		if (!moneyStr.equalsIgnoreCase("")
                ||!timeStr.equalsIgnoreCase("")
                ||!reasonStr.equalsIgnoreCase("")
                ||!remarkStr.equalsIgnoreCase("")
                ||!leaderNameStr.equalsIgnoreCase("")){
			getActivity().finish();
			applyInfoModule.setContent1(moneyStr);
			applyInfoModule.setContent2(timeStr);
			applyInfoModule.setContent3(reasonStr);
			applyInfoModule.setContent4(remarkStr);
			applyInfoModule.setContent5(leaderNameStr);
			applyInfoModule.setContent6(gLeaderCode);

			SharedPreferences sp=getActivity().getSharedPreferences(pkId, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor=sp.edit();
			Gson gson = new Gson();
			String toJson = gson.toJson(applyInfoModule);
			// commit writes synchronously, so the draft is on disk before this method returns.
			editor.putString("baoxiao", toJson).commit();
		}else{
			// Reached only when every field is empty; a null value removes the key, so the next
			// restore reads the empty default and finds no draft.
			if (moneyStr.equalsIgnoreCase("")
					&&timeStr.equalsIgnoreCase("")
					&&reasonStr.equalsIgnoreCase("")
					&&remarkStr.equalsIgnoreCase("")
					&&leaderNameStr.equalsIgnoreCase("")){
				SharedPreferences sp = getActivity().getSharedPreferences(pkId, Context.MODE_PRIVATE);
				sp.edit().putString("baoxiao",null).commit();
			}
			getActivity().finish();
		}
	}
	private void getDataFromSP(){
		SharedPreferences sp = getActivity().getSharedPreferences(pkId, Context.MODE_PRIVATE);
		Gson gson = new Gson();
		// A local object is used here, so restoring does not change the field that saveData later
		// overwrites in full.
		ApplyInfoModule applyInfoModule = gson.fromJson(sp.getString("baoxiao", ""), ApplyInfoModule.class);
		if (applyInfoModule != null){
			etMoneyNums.setText(applyInfoModule.getContent1());
			txtTime.setText(applyInfoModule.getContent2());
			etReason.setText(applyInfoModule.getContent3());
			etBeizhu.setText(applyInfoModule.getContent4());
			txtLeaderName.setText(applyInfoModule.getContent5());
			gLeaderCode = applyInfoModule.getContent6();
		}

	}

	private void initFileView(){
		// Progress dialog shown from submission until the server answers or the upload reports an
		// expired user.
		progressDialog = new Dialog(getActivity(), R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog_progress);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		TextView msg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
		msg.setText("努力提交中");
		// Upload results come back as messages to the handler below, which continues the
		// submission.
		fileUpload = new FileUpload(getActivity(), handler ,"phone/apply_file_up.action");

		//img
		imageList = new ArrayList<>();
		gv = (GridView)layout.findViewById(R.id.gv_image);
		imageAdapter = new ImageAdapter(getActivity(), imageList, true);
		gv.setAdapter(imageAdapter);
		//file
		fileList = new ArrayList<>();
		lv = (MyListView)layout.findViewById(R.id.lv_file);
		fileAdapter = new FileAdapter(getActivity(), fileList, true);
		lv.setAdapter(fileAdapter);

		//图片点击事件
		layout.findViewById(R.id.btn_add_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//添加图片
				if (imageList.size() >= 5) {
					ToastUtils.showToast(getActivity(),getResources().getString(R.string.image_full));
				}else{
					setPicDialog(getActivity(), "上传图片");
				}
			}
		});

		//附件点击事件
		layout.findViewById(R.id.btn_add_file).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//添加附件
				if (fileList.size() >= 5) {
					ToastUtils.showToast(getActivity(), getResources().getString(R.string.file_full));
				}else{
					Intent intent = new Intent(getActivity(), FileSelectActivity.class);
					// FileSelectActivity returns its choice under request code SELECTFILE, handled
					// in onActivityResult.
					intent.putExtra("type", 1);
					startActivityForResult(intent, SELECTFILE );
				}
			}
		});



	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// Checks run in order and the first failure shows a toast and returns: amount, time,
		// reason, leader, then decimal places.
		case R.id.rll_ok:
			
			String strMoneyNums = etMoneyNums.getText().toString();
			if (strMoneyNums.equalsIgnoreCase("")) {
				ToastUtils
						.showToast(getActivity(),
								"报销金额不能为空!");
				return;
			}
			// A lone dot is caught here because parseDouble on the next line would not accept it.
			if(".".equals(strMoneyNums)){
				ToastUtils
						.showToast(getActivity(),
								"金额错误!");
				return;
			}
			// Amounts above 10,000,000 are refused; exactly 10,000,000 passes.
			if(Double.parseDouble(strMoneyNums)>10000000){
				ToastUtils
						.showToast(getActivity(),
								"金额过大!");
				return;
			}
			String strTime = txtTime.getText().toString();
			if (strTime.equalsIgnoreCase("")) {
			 ToastUtils.showToast(getActivity(),"申报时间不能为空!"); 
			 return;
			}
			String strReason = etReason.getText().toString();
			if (strReason.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(),
						"报销事由不能为空!"); 
					return;
				}
			
			String strBeizhu = etBeizhu.getText().toString();
			String strLeaderCode = gLeaderCode;
			if (!isWorkFlow && strLeaderCode.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(),
						"审核领导不能为空!"); 
					return;
				}
			

			String strMoney = etMoneyNums.getText().toString();
			// At most two decimal places: "12.345" splits into "12" and "345" and is refused,
			// "12.34" passes, and "12." splits into one part and passes.
			if (strMoney.split("\\.").length == 2
					&& strMoney.split("\\.")[1].length() > 2) {
				ToastUtils.showToast(getActivity(), "金额格式错误!");
				return;
			}

			// The values are copied into fields because the handler sends them only after the
			// upload finishes.
			strMoneyNumsA = strMoneyNums;
			strBeginTimeA = strTime;
			strReasonA = strReason;
			strBeizhuA = strBeizhu;
			strLeaderCodeA = strLeaderCode;
			// Images come before files in the upload list, and size records the total so that
			// failures can roll back the upload counter.
			List<Filepaths> list = new ArrayList<>();
			list.addAll(imageList);
			list.addAll(fileList);
			progressDialog.show();
			size = list.size();
			fileUpload.upload(list);
			break;

		case R.id.rll_select_leader:
			Intent it = new Intent(getActivity(),
					SelectLeaderActivity.class);
			startActivityForResult(it, requestCode);
			break;

		case R.id.rll_time:
			// The picker opens on the last chosen time, or on the load time if nothing has been
			// chosen yet.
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
		default:
			break;
		}
	}

	private String strMoneyNumsA;
	private String strBeginTimeA;
	private String strReasonA ;
	private String strBeizhuA ;
	private String strLeaderCodeA ;

	/**
	 * Converts milliseconds to the minute-precision text shown in txtTime.
	 */
	public String getDateToString(long time) {
		Date d = new Date(time);
		return sf.format(d);
	}

	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// what == -1 stops the submission: the dialog closes, a re-login toast appears, and
			// SubmitData is not called.
			if(msg.what == -1){
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				ToastUtils.showToast(getActivity(), "用户过期，重新登录！");
				return false;
			}
			// The uploaded ids are joined with commas, e.g. ["a1","b2"] gives "a1,b2," and then
			// "a1,b2" after the trailing comma is cut. A null or empty list leaves "", and the
			// form is still submitted.
			List<String> list= (List<String>) msg.obj;
			String ids = "";
			if (list != null && list.size()>0){

				for (String id:list) {
					ids += id + ",";
				}
				ids = ids.toString().substring(0, ids.length()-1);
			}
			SubmitData(strMoneyNumsA, strBeginTimeA, strReasonA,
					strBeizhuA, strLeaderCodeA, ids);
			return false;
		}
	});


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A leader chosen in SelectLeaderActivity is accepted only when its code differs from the
		// applicant's code.
		if (requestCode == 100 && resultCode == 200) {
			String strLeaderName = data.getStringExtra("leader_name");
			String LeaderCode =  data.getStringExtra("leader_code");
			if (LeaderCode.equalsIgnoreCase(gPsonCode)) {
				ToastUtils
						.showToast(getActivity(),
								"审批领导不能是申请人，请重新选择!");
				return;
			} else {
				gLeaderCode = LeaderCode;
				txtLeaderName.setText(strLeaderName);
			}
		}else if (resultCode == Activity.RESULT_OK && (requestCode == 1002 || requestCode == 1001)) {
			Filepaths filepath = new Filepaths();
			//返回图片
			Uri uri;
			if (null != data && data.getData()!=null) {
				uri = data.getData();
				if (uri != null
						&& uri.toString().indexOf(
						"content://") == 0) {
					String filePath = FileUtil.getRealPathFromUri(
							getActivity(), uri);
					uri = Uri.parse(filePath);
				}
			} else {
				uri = mTempPhotoUri;
			}

			String path = "";
			if (uri != null) {
				// The path is URL-decoded so that names with escaped characters match the image
				// check and the file name cut.
				path = Uri.decode(uri.getPath());
			}
			if (!FileUtil.isImage(path)) {
				ToastUtils.showToast(getActivity(),"图片格式不正确，请重新选择！");
				return;
			}
			String fileName = "";
			if ("".equals(path)) {
				fileName = "";
			}else{
				// The file name is the text after the last slash, e.g. "/sdcard/DCIM/a.jpg" gives
				// "a.jpg".
				fileName = path.substring(path.lastIndexOf("/") + 1);
			}

			filepath.setFile_name(fileName);


			try {
				if (FileUtil.isImage(fileName)) {
					// A picked image is processed by ys and a captured one by compressImage, and
					// either result is stored as the entry's Uri.
					if(data!= null && data.getData()!= null){
						filepath.setFile_path(Uri.parse(ys(uri, fileName)));
					}else{
						filepath.setFile_path(Uri.parse(compressImage(uri, fileName)));
					}
				}else{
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
		}else if(resultCode == Activity.RESULT_OK &&
				requestCode == SELECTFILE ){
			Bundle bundle = data.getExtras();
			if (null != bundle) {
				Filepaths filepath = (Filepaths)bundle.get("file");
				String filePathStr = "";
				if (filepath.getFile_path() == null) {
					filePathStr = "";
				}else{
					filePathStr = filepath.getFile_path().toString();
				}
				if (!"".equals(filePathStr) ) {
					if (FileUtil.isImage(filePathStr)) {
						ToastUtils.showToast(getActivity(), "附件上传不支持图片！");
						return;
					}else{
						Uri uri = Uri.parse(filePathStr);
						filepath.setFile_path(uri);
						fileList.add(filepath);
						fileAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private void SubmitData(String parmMoneyNums, String parmTime,
			String parmReason, String parmBeizhu, final String parmLeaderCode, final String ids) {
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url ="";
		// The endpoint depends on isWorkFlow; the workflow variant also omits apply_passer_code
		// below.
		if (!isWorkFlow){
			url = ContentLink.URL_PATH + "/phone/saveApply.action";
		}else{
			url = ContentLink.URL_PATH + "/phone/userDefined/saveApply.action";
		}
		RequestParams params = new RequestParams();
		params.put("apply_name", "报销申请");
		params.put("apply_type", "05");
		params.put("emp_code", gPsonCode);
		params.put("apply_money", parmMoneyNums);
		params.put("s_time", parmTime);	
		params.put("apply_main", parmReason);
		params.put("apply_remark", parmBeizhu);
		if (!isWorkFlow){
			params.put("apply_passer_code", parmLeaderCode);
		}
		// apply_file carries the comma-joined ids from the upload step, or "" when there were no
		// attachments.
		params.put("apply_file", ids);

		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// submitRetried stops a second 401 from starting another exchange-and-resend
				// cycle.
				if (statusCode == 401 && !submitRetried) {
					submitRetried = true;

					AsyncHttpUtils.ExchangeToken(getActivity());

					// On 401 the token is exchanged, then the same fields and the already uploaded
					// file ids are sent again once without uploading the files again.
					SubmitData(parmMoneyNums, parmTime,
							parmReason, parmBeizhu, parmLeaderCode, ids);
				}else{
					// For a failure that is not resent, the counter drops by this submission's
					// attachments, e.g. from 7 to 4 when size is 3, but only while it is above
					// zero.
					submitRetried = false;
					if (fileUpload.getUpNum()>0) {
						fileUpload.setUpNum(fileUpload.getUpNum() - size);
					}
				}
				// The dialog is closed in both branches, so it is already hidden while the resent
				// request is still pending.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				submitRetried = false;
				// Only status 200 is handled; the body must be JSON with result and message keys.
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
						// Only this result code counts as accepted: the stored draft is removed
						// and the activity is closed.
						if (return_status.equalsIgnoreCase("10000001")) {
							SharedPreferences sp = getActivity().getSharedPreferences(pkId, Context.MODE_PRIVATE);
							sp.edit().putString("baoxiao",null).commit();
							getActivity().finish();
						}else {
							// On any other result, the upload counter is rolled back as on
							// failure, and the server's message is shown.
							if (fileUpload.getUpNum()>0) {
								fileUpload.setUpNum(fileUpload.getUpNum() - size);
							}
							ToastUtils
									.showToast(getActivity(), return_info);
						}
						
						
					} catch (JSONException e) {
						e.printStackTrace();
					}catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		});
	}
	
}
