/*
 * Loads one Baoxiao apply from the server by its apply id, shows it, and lets the user edit and
 * resubmit it with up to five images and five attachments, forward it to a reader, or revoke it.
 * onCreateView inflates the layout once. initView reads the arguments and calls InitData, whose
 * response fills the views and decides from "pass" whether the form is editable. Submitting is
 * split in two: onClick validates the form, saves the values in the *A fields and hands the local
 * files to FileUpload, which reports back through handler. handler then calls SubmitData with the
 * joined file ids. Every server call is resent once after a 401 with a new token, guarded by its
 * own flag, and the submit, forward and revoke calls finish the activity through sendBroadcast
 * when the server returns result 10000001.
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

public class BaoxiaoDetail_F extends BaseFragment implements OnClickListener{
	
	/**
	 * Inflated once and kept, so a later onCreateView returns the same view without loading the
	 * data again.
	 */
	private View layout;
	RelativeLayout rll_send_pson_name,rllTime,rllSelectLeader,rllOK,rllForward;
	TextView txt_send_pson_name,txtPson,txtDept,txtTime,txtLeaderName,txt_pson_time;
	EditText etMoneyNums,etReason,etBeizhu;
	ImageView ivArrow;
	private MyListView lv;
	private MyListView lv2;
	private RelayListAdapter adapter;
	private List<Map<String, String>> relayData;
	private List<Map<String, String>> readerData;
	private ReaderListAdapter readeradapter;

	/**
	 * Starting time for the picker, in milliseconds. initView sets it to the current time, and
	 * every pick overwrites it, so the picker reopens on the last chosen moment.
	 */
	long gLTime = 0;
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Request code for SelectLeaderActivity. onActivityResult takes that screen's answer only when
	 * it comes back with result code 200.
	 */
	private int requestCode = 100;
	/**
	 * Request code for ForwardDialogActivity. Its answer is used only with result code 800.
	 */
	private int requestCode2=700;
	String gApplyID = "";
	/**
	 * Code of the approving leader. InitData sets it to the first passer's code, and a leader pick
	 * replaces it, so a resubmit without a new pick reuses the loaded leader.
	 */
	String gLeaderCode = "";
	String gPsonCode = "";
	String gPsonName = "";
	private final int SELECTFILE = 2000;
	Button btn_apply_discharge;
	LinearLayout ll_apply_discharge;
	/**
	 * Read from the arguments. It selects the submit endpoint and decides whether a leader is
	 * required and whether the leader row can be tapped.
	 */
	Boolean isWorkFlow;

	private GridView gv;
	private ImageAdapter imageAdapter;
	private List<Filepaths> imageList;
	private MyListView lv_fujian;
	private FileAdapter fileAdapter;
	private List<Filepaths> fileList;
	private RelativeLayout add_image;
	private RelativeLayout add_file;
	private Dialog progressDialog;
	/**
	 * Uploads the local files and posts the result to handler, either the new file ids or what -1.
	 */
	private FileUpload fileUpload;
	/**
	 * Number of files in the last submit's upload. It is taken off the FileUpload counter when
	 * that submit does not go through.
	 */
	private int size = 0;
	/**
	 * One flag per request kind marks that a 401 resend is in flight. Any success, or a second
	 * failure, clears it, so a later call gets its own single resend.
	 */
	private boolean initRetried = false;
	private boolean submitRetried = false;
	private boolean forwardRetried = false;
	private boolean dischargeRetried = false;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The view already exists, for example when the fragment comes back from the back stack,
		// so nothing is looked up or loaded again.
		if (null != layout) {
			
		} else {
			layout = inflater.inflate(R.layout.baoxiao_detail_f, container,
					false);
			// InitData's response handler uses imageList, the adapters and the add buttons, which
			// initFileView creates right after this call.
			initView();	
			
			initFileView();
		}
		
		return layout;


		
	}
	
	private void initView() {

		ImageView img_back = (ImageView) layout.findViewById(R.id.imgBack);
		img_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				getActivity().finish();
			}
		});
		String strApplyID = "";
		Bundle bundle = getArguments();
		
		if (bundle != null) {
			// All five values come from the arguments. gApplyID is the id used by submit, forward
			// and revoke.
			strApplyID=bundle.getString("apply_id");
			gApplyID=strApplyID;
			gPsonCode = bundle.getString("person_code");
			gLeaderCode = bundle.getString("apply_passer_code");
			gPsonName = bundle.getString("person_name");
			isWorkFlow = bundle.getBoolean("isWorkFlow");
		}
		// 获取系统当前时间
		Date date = new Date();
		// Formatting and then parsing with a seconds pattern drops the milliseconds, so a current
		// time at 12:30:45.678 gives gLTime at 12:30:45.000.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String strCurTime = format.format(date);
		try {
			gLTime = format.parse(strCurTime).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		txtPson = (TextView) layout.findViewById(R.id.txt_apply_name);
		txtDept = (TextView) layout.findViewById(R.id.txt_depmnt_name);
		etMoneyNums = (EditText) layout.findViewById(R.id.et_money_nums);
		txt_pson_time = (TextView) layout.findViewById(R.id.txt_pson_time);
		rll_send_pson_name=(RelativeLayout) layout.findViewById(R.id.rll_send_pson_name);
		txt_send_pson_name =(TextView) layout.findViewById(R.id.txt_send_pson_name);
		
		rllTime = (RelativeLayout) layout.findViewById(R.id.rll_time);
		rllTime.setOnClickListener(this);
		txtTime = (TextView) layout.findViewById(R.id.txt_time);
		etReason = (EditText) layout.findViewById(R.id.et_reason_name);
		etBeizhu=(EditText)layout.findViewById(R.id.et_checkin_beizhu);
		rllSelectLeader = (RelativeLayout) layout.findViewById(R.id.rll_select_leader);
		rllSelectLeader.setOnClickListener(this);
		txtLeaderName = (TextView) layout.findViewById(R.id.tv_value_type);
		ivArrow = (ImageView) layout.findViewById(R.id.iv_arrow);
		rllOK = (RelativeLayout) layout.findViewById(R.id.rll_ok);
		rllOK.setOnClickListener(this);
		rllForward = (RelativeLayout) layout.findViewById(R.id.rl_forward);
		rllForward.setOnClickListener(this);
		
		lv = (MyListView)layout.findViewById(R.id.lv_shenpi);
		lv2 = (MyListView)layout.findViewById(R.id.lv_cundang);
		
		btn_apply_discharge =(Button) layout.findViewById(R.id.btn_apply_discharge);
		ll_apply_discharge =(LinearLayout) layout.findViewById(R.id.ll_apply_discharge);
		btn_apply_discharge.setOnClickListener(this);
		

		
		
		// 设置值
		InitData(strApplyID);

	}
	
	@Override
	public void onClick(View v) {

		switch(v.getId()){
		case R.id.btn_apply_discharge:
			// Revoke is sent without a confirmation step, and its button row is shown only while
			// "pass" is "0".
			DischargeApply(gApplyID);
			break;
		case R.id.rl_forward:
			Intent intent = new Intent(getActivity(), ForwardDialogActivity.class);
			startActivityForResult(intent, requestCode2);
			break;
		case R.id.rll_ok:
			/*
			 * 判断金额，申报时间，事由
			 */
			String strMoneyNums = etMoneyNums.getText().toString();
			// Checks run in a fixed order: amount, time, reason, leader, then decimal places. The
			// first failing check shows a toast and stops, so no upload starts.
			if (strMoneyNums.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "报销金额不能为空!");
				return;
			}
			if(".".equals(strMoneyNums)){
				ToastUtils.showToast(getActivity(), "金额错误!");
				return;
			}

			// Amounts above 10000000 are rejected. The value compared is the raw text, so
			// "10000000.5" fails here.
			if(Double.parseDouble(strMoneyNums)>10000000){
				ToastUtils.showToast(getActivity(), "金额过大!");
				return;
			}

					String strTime = txtTime.getText().toString();
					if (strTime.equalsIgnoreCase("")) {
						ToastUtils.showToast(getActivity(), "申报时间不能为空!");
						return;
					}
					String strReason = etReason.getText().toString();
					if (strReason.equalsIgnoreCase("")) {
						ToastUtils.showToast(getActivity(), "报销事由不能为空!");
						return;
					}
					String strBeizhu = etBeizhu.getText().toString();
					String strLeaderCode = gLeaderCode;
					/*
					 * 判断领导
					 */
					
					if(!isWorkFlow){
						if (strLeaderCode.equalsIgnoreCase("")) {
							ToastUtils.showToast(getActivity(), "审核领导不能为空!");
							return;
						}
					}
					
					String strMoney = etMoneyNums.getText().toString();
					// Allows at most two decimal places. "12.345" splits into "12" and "345" and
					// is rejected, "12.34" passes, and "12" gives one part and skips the check.
					if(strMoney.split("\\.").length == 2){
						if(strMoney.split("\\.")[1].length() > 2){
							ToastUtils.showToast(getActivity(), "金额格式错误!");
							return;
						}
					}
					
					
					// The form values are kept in fields because SubmitData runs later, from
					// handler, once FileUpload has finished.
					strMoneyNumsA=strMoneyNums;
					strBeginTimeA=strTime;
					strReasonA=strReason;
					strBeizhuA=strBeizhu;
					strLeaderCodeA=strLeaderCode;
					
					// Images come first, then attachments. All of them are passed to upload, and
					// entries already on the server are told apart again in handler by their
					// String path.
					List<Filepaths> list = new ArrayList<Filepaths>();
					list.addAll(imageList);
					list.addAll(fileList);
					// The dialog stays up through the upload and submit. It is closed by handler
					// on what -1 or by SubmitData's callbacks.
					progressDialog.show();
					size = list.size();
					fileUpload.upload(list);
					
			break;
		case R.id.rll_select_leader:
			Intent it = new Intent(getActivity(), SelectLeaderActivity.class);
			startActivityForResult(it, requestCode);
			break;
		case R.id.rll_time:
			// Opens a date and time picker at gLTime. The chosen millis are stored and shown in
			// the "yyyy-MM-dd HH:mm" format.
			TimePickerDialog mDialogHourMinute2 = new TimePickerDialog.Builder()
			.setType(Type.ALL).setCurrentMillseconds(gLTime)
			.setCallBack(new OnDateSetListener() {
				@Override
				public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
					gLTime = millseconds;
					String text = getDateToString(millseconds);
					txtTime.setText(text);
				}
			}).build();
			mDialogHourMinute2.show(getActivity().getSupportFragmentManager(), "all2");
			break;
		}
		
	}
	
	private void initFileView() {
		// Progress dialog shared by the upload and submit steps. It is cancelable, so the user can
		// dismiss it while the requests keep running.
		progressDialog = new Dialog(getActivity(),R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog_progress);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		TextView msg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
		msg.setText("努力提交中");
		// The upload endpoint is relative. FileUpload reports to handler, which is what lets the
		// submit continue.
		fileUpload = new FileUpload(getActivity(), handler,"phone/apply_file_up.action");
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
				// Limit of five images. Server images loaded by InitData count toward it because
				// they share imageList.
				if (imageList.size() >= 5) {
					ToastUtils.showToast(getActivity(),
							getResources().getString(R.string.image_full));
				} else {
					// setPicDialog's result arrives in onActivityResult with request code 1001 or
					// 1002.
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
					Intent intent = new Intent(getActivity(), FileSelectActivity.class);
					// FileSelectActivity returns a Filepaths under the "file" extra, handled in
					// the SELECTFILE branch.
					intent.putExtra("type", 1);
					startActivityForResult(intent, SELECTFILE);
				}

			}
		});
	}
	
	@SuppressLint("SimpleDateFormat")
	public String getDateToString(long time) {
		Date d = new Date(time);
		return sf.format(d);
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// The leader pick is refused when its code equals the applicant's code, compared without
		// case. The earlier leader then stays.
		if (requestCode == 100 && resultCode==200) {
			String strLeaderName = data.getStringExtra("leader_name");
			String LeaderCode = data.getStringExtra("leader_code");
			if(LeaderCode.equalsIgnoreCase(gPsonCode))
			{
				ToastUtils.showToast(getActivity(), "审批领导不能是申请人，请重新选择!");
				return;
			}
			gLeaderCode=LeaderCode;
			txtLeaderName.setText(strLeaderName);
		
		}
		else if(requestCode==requestCode2 && resultCode==800)
		{
			String strForwardName = data.getStringExtra("leader_name");
			String strForwardCode = data.getStringExtra("leader_code");
			ForwardData(gApplyID,strForwardCode,gPsonCode,gPsonName);
		}else if (resultCode == Activity.RESULT_OK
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
				// The path is URI-decoded before the image-type check and the name extraction.
				uriStr = Uri.decode(uri.getPath());
			}
			if (!FileUtil.isImage(uriStr)) {
				ToastUtils.showToast(getActivity(), "图片格式不正确，请重新选择！");
				return;
			}
			String fileName = "";
			if (!"".equals(uriStr)) {
				// The name is the text after the last slash, so "/sdcard/DCIM/a.jpg" gives
				// "a.jpg". An empty path gives an empty name.
				fileName = uriStr.substring(uriStr.lastIndexOf("/") + 1);
			}
			filepath.setFile_name(fileName);
			try {
				
				// Gallery results, which have a data URI, go through ys. Camera results go through
				// compressImage. Both return a path string that becomes the Uri stored for upload.
				if(FileUtil.isImage(fileName)){
					if (data != null) {
						if (data.getData() != null) {
							filepath.setFile_path(Uri.parse(ys(uri, fileName)));
						} else {
							filepath.setFile_path(Uri.parse(compressImage(uri, fileName)));
						}
					} else {
						filepath.setFile_path(Uri.parse(compressImage(uri, fileName)));
					}
				}else{
					filepath.setFile_path(Uri.parse(uri.toString()));
				}
				// The image is added only when reading and compressing did not throw. Otherwise a
				// toast asks the user to pick again.
				imageList.add(filepath);
				imageAdapter.notifyDataSetChanged();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				ToastUtils.showToast(getActivity(), "图片读取失败，请重新选择！");
			} catch (IOException e) {
				e.printStackTrace();
				ToastUtils.showToast(getActivity(), "图片读取失败，请重新选择！");
			}
		}else if (resultCode == Activity.RESULT_OK
				&& requestCode == SELECTFILE) {
			// Attachments with an image extension are refused, and an empty path is ignored. The
			// accepted path is stored as a Uri, so handler sees it as a local file to upload.
			Bundle bundle = data.getExtras();

			if (bundle != null) {
				Filepaths filePath = (Filepaths) bundle.get("file");
				Uri uri;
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
						uri = Uri.parse(uriStr);
						filePath.setFile_path(uri);
						fileList.add(filePath);
						fileAdapter.notifyDataSetChanged();
					}
					
				}

			}
		}
	}
	
	/**
	 * Runs on the main thread after FileUpload finishes. On what -1 it closes the dialog, shows a
	 * toast and does not submit.
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if(msg.what==-1){
				if(progressDialog!=null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				ToastUtils.showToast(getActivity(), "用户过期，重新denglu！");
				return false;
			}
			// Builds the apply_file list in three parts: the ids returned by the upload, then the
			// pkIds of images, then the pkIds of attachments whose path is still a String, which
			// marks them as loaded from the server. For example, upload ids a and b plus a server
			// image with pkId 7 give "a,b,7".
			List<String> result = (List<String>)msg.obj;
			String ids = "";
			if(result!=null && result.size()>0){
				for (String id : result) {
					ids = ids+id+",";
				}
			}
			for (Filepaths filepath: imageList) {
				if(filepath.getFile_path() instanceof String){
					ids = ids + filepath.getPkId()+",";
				}
			}
			for (Filepaths filepath: fileList) {
				if(filepath.getFile_path() instanceof String){
					ids = ids + filepath.getPkId()+",";
				}
			}
			// Drops the trailing comma. When there are no files the list stays empty and is still
			// sent.
			if(!"".equals(ids)){
				ids = ids.toString().substring(0, ids.length() - 1);
			}
			SubmitData(gApplyID, strMoneyNumsA, strBeginTimeA, strReasonA, strBeizhuA,strLeaderCodeA, ids);
			
			return false;
		}
	});
	
	// 1.初始化数据
	private void InitData(String parmApplyID) {

		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH + "/phone/applyDetail.action";
		
		
		
		  RequestParams params = new RequestParams();
		  params.put("apply_Id", parmApplyID);
		 
		 // The existing values of the apply are fetched with only the apply id as a parameter.
		 client.post(url, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On 401 the token is exchanged and the same request is sent again once with the
				// same arguments.
				if(statusCode == 401 && !initRetried){
					initRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					InitData(parmApplyID);
				} else {
					initRetried = false;
				}
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				initRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						// Only result 10000001 fills the screen. 10000003 shows the server
						// message, and any other result leaves the views as they are.
						if (return_status.equalsIgnoreCase("10000001")) {
							JSONObject jsonObj = jsonObject.optJSONObject("root");
							String strEmpName = jsonObj.optString("emp_name");
							String strDept = jsonObj.optString("dept_name");
							String strMoney = jsonObj.optString("apply_money");
							String strBeginTime = jsonObj.optString("create_time");
							String strSTime = jsonObj.optString("s_time");
							String strReason=jsonObj.optString("apply_main");
							jsonObj.optString("");
							String strBeizhuMsg=jsonObj.optString("apply_remark");
							String sendPsonName = jsonObj.optString("forward_object_name");
							// The forwarded-to row appears only when the server gives a non-empty
							// name.
							if(!TextUtils.isEmptyString(sendPsonName)){
								txt_send_pson_name.setText(sendPsonName);
								rll_send_pson_name.setVisibility(View.VISIBLE);
							}else{
								rll_send_pson_name.setVisibility(View.GONE);
							}
							
							

							
							JSONArray jsonPassArr = jsonObj.optJSONArray("passers");
							int iPassArrLen = jsonPassArr.length();
							txt_pson_time.setText(strBeginTime);
							String strLeaderName = "";
							// The first passer's code becomes gLeaderCode. The names are joined in
							// reverse order, so passers A, B, C display as "C , B , A".
							if(iPassArrLen != 0){
								JSONObject jsonPassFirst = jsonPassArr.getJSONObject(0);
								gLeaderCode = jsonPassFirst.optString("apply_passer_code");
								String[] tmpArr = new String[iPassArrLen];
								for (int i=0; i<iPassArrLen; i++) {
									JSONObject jsonPassObj = jsonPassArr.getJSONObject(i);
									tmpArr[i]= jsonPassObj.optString("apply_passer_name");
								}
								for (int i=iPassArrLen-1; i>=0; i--) {
									strLeaderName = strLeaderName+tmpArr[i];
									if(i != 0){
										strLeaderName = strLeaderName+" , ";
									}
								}
								relayData = new ArrayList<Map<String,String>>();
								boolean isShowPassTitle = false;
								// Only passers with a non-empty opinion are listed. The opinions
								// section is shown only when at least one exists.
								for (int i=0; i<iPassArrLen; i++) {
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
									if(!isShowPassTitle && !TextUtils.isEmptyString(strPassAdvice)){
										isShowPassTitle = true;
									}
									if(!TextUtils.isEmptyString(strPassAdvice)){
										relayData.add(map);
									}
								}
								if(isShowPassTitle){
									layout.findViewById(R.id.rll_section_2).setVisibility(View.VISIBLE);
								}else{
									layout.findViewById(R.id.rll_section_2).setVisibility(View.GONE);
								}
								adapter = new RelayListAdapter(getActivity(),relayData);
								lv.setAdapter(adapter);
							} else {
								layout.findViewById(R.id.rll_section_2).setVisibility(View.GONE);
							}
							
							JSONArray jsonReaderArr = jsonObj.optJSONArray("readers");
							int iReaderArrLen = jsonReaderArr.length();
							readerData = new ArrayList<Map<String,String>>();
							// Every reader is listed, but the adapter is set only when there is at
							// least one reader.
							if(iReaderArrLen != 0){
								for (int i=0; i<iReaderArrLen; i++) {
									JSONObject jsonReaderObj = jsonReaderArr.getJSONObject(i);
									String readerName = jsonReaderObj.optString("readerName");
									String create_time = jsonReaderObj.optString("create_time");
									String readed = jsonReaderObj.optString("readed");
									String replyContent = jsonReaderObj.optString("replyContent");
									String replyStatus = jsonReaderObj.optString("replyStatus");
									String reply_time = jsonReaderObj.optString("reply_time");
									Map<String,String> map = new HashMap<String,String>();
									map.put("readerName", readerName);
									map.put("create_time", create_time);
									map.put("readed", readed);
									map.put("replyContent", replyContent);
									map.put("replyStatus", replyStatus);
									map.put("reply_time", reply_time);
									readerData.add(map);
								}
								readeradapter = new ReaderListAdapter(getActivity(),readerData,Dictionary.BAOXIAO);
								lv2.setAdapter(readeradapter);
							}
							
							String strPassStatus = jsonObj.optString("pass");
							// Any "pass" value other than "0" makes the form read-only. It hides
							// submit, the leader row and the add buttons, disables removal in both
							// adapters, and shows forward. Both inner branches currently do the
							// same thing.
							if (!strPassStatus.equalsIgnoreCase("0")) {
								etMoneyNums.setEnabled(false);
								rllTime.setEnabled(false);
								etReason.setEnabled(false);
								etBeizhu.setEnabled(false);
								etBeizhu.setHint("");
								rllSelectLeader.setEnabled(false);
								ivArrow.setVisibility(View.GONE);
								rllForward.setVisibility(View.VISIBLE);
								layout.findViewById(R.id.rll_leader_name).setVisibility(View.GONE);
								if(strPassStatus.equalsIgnoreCase("1")){
									rllOK.setVisibility(View.GONE);
									fileAdapter.isDo(false);
									imageAdapter.isDo(false);
									add_image.setVisibility(View.INVISIBLE);
									add_file.setVisibility(View.INVISIBLE);
								}else{
									rllOK.setVisibility(View.GONE);
									fileAdapter.isDo(false);
									imageAdapter.isDo(false);
									add_image.setVisibility(View.INVISIBLE);
									add_file.setVisibility(View.INVISIBLE);
								}
								
							}else{
								// With "pass" equal to "0", the apply can still be edited and
								// submitted, files can be added or removed, and revoke is offered.
								// Forward is hidden.
								rllOK.setVisibility(View.VISIBLE);
								fileAdapter.isDo(true);
								imageAdapter.isDo(true);
								add_image.setVisibility(View.VISIBLE);
								add_file.setVisibility(View.VISIBLE);
								rllForward.setVisibility(View.GONE);
								if(isWorkFlow){
									rllSelectLeader.setEnabled(false);
								}
								ll_apply_discharge.setVisibility(View.VISIBLE);
							}
							txtPson.setText(strEmpName);
							txtDept.setText(strDept);
							etMoneyNums.setText(strMoney);
							txtTime.setText(strSTime);
							// The text is HTML-encoded before newlines become <br>. This way
							// Html.fromHtml shows characters such as < and & literally and still
							// keeps the line breaks.
							strReason=android.text.TextUtils.htmlEncode(strReason).replace("\n", "<br>");
							etReason.setText(Html.fromHtml(strReason));
							// A remark that arrives as the text "null" is shown as empty.
							if(strBeizhuMsg.equalsIgnoreCase("null")){
								etBeizhu.setText("");
							}else{
								strBeizhuMsg=android.text.TextUtils.htmlEncode(strBeizhuMsg).replace("\n", "<br>");
								etBeizhu.setText(Html.fromHtml(strBeizhuMsg));
							}
							txtLeaderName.setText(strLeaderName);
							
							JSONArray jsonPathArray = jsonObj.optJSONArray("filepaths");
							if(jsonPathArray != null){
								for (int i=0; i<jsonPathArray.length(); i++) {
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
									// Server files keep a String path prefixed with URL_PATH.
									// Locally picked files hold a Uri, and handler relies on that
									// difference.
									filePath.setFile_path(ContentLink.URL_PATH+file_path);
									filePath.setDeptId(deptId);
									filePath.setEnterpriseId(enterpriseId);
									filePath.setEmp_code(emp_code);
									filePath.setPkId(pkId);
									boolean isImage = false;
									for (String s : ImageType.images) {
										try {
											// Compares the extension, case-insensitively, with
											// ImageType.images. A name without a dot compares as a
											// whole, because lastIndexOf returns -1 and
											// substring(0) keeps the full name.
											String fileType = file_name.substring(file_name.lastIndexOf(".")+1);
											if(s.equalsIgnoreCase(fileType)){
												isImage = true;
												break;
											}
										} catch (Exception e) {
										}
									}
									if(isImage){
										imageList.add(filePath);
									}else{
										fileList.add(filePath);
									}
								}
								imageAdapter.notifyDataSetChanged();
								fileAdapter.notifyDataSetChanged();
							}
						} else if (return_status.equalsIgnoreCase("10000003")) {
							ToastUtils.showToast(getActivity(),
									return_info);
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
	 * Validated form values held between onClick and handler's call to SubmitData.
	 */
	private String strMoneyNumsA;
	private String strBeginTimeA;
	private String strReasonA;
	private String strBeizhuA;
	private String strLeaderCodeA;
	//提交报销申请
	private void SubmitData(String parmApplyID,String parmMoneyNums,String parmTime,String parmReason,String parmBeizhu,String parmLeaderCode,final String ids)
	{
		
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url;
		// Without a workflow, the plain endpoint is used and the chosen leader is sent. With a
		// workflow, the userDefined endpoint is used and no passer code is sent.
		if(!isWorkFlow){
			url = ContentLink.URL_PATH + "/phone/updateApply.action";
		}else{
			url = ContentLink.URL_PATH + "/phone/userDefined/updateApply.action";
		}
		
		
		RequestParams params = new RequestParams();
		params.put("apply_Id", parmApplyID);
		params.put("apply_name", "报销申请");
		params.put("apply_type", "05");
		params.put("apply_money", parmMoneyNums);
		params.put("s_time", parmTime);
		params.put("apply_main", parmReason);
		params.put("apply_remark", parmBeizhu);
		if(!isWorkFlow){
			params.put("apply_passer_code", parmLeaderCode);
		}
		params.put("apply_file", ids);
		
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				if(statusCode == 401 && !submitRetried){
					submitRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					SubmitData(parmApplyID, parmMoneyNums, parmTime, parmReason, parmBeizhu, parmLeaderCode, ids);
				} else {
					submitRetried = false;
					// On any failure that is not resent, the file count of this submission is taken
					// off the upload counter, but only while the counter is positive.
					if (fileUpload.getUpNum() > 0) {
						fileUpload.setUpNum(fileUpload.getUpNum() - size);
					}
				}
				// The dialog closes on every failure, including the 401 that triggers a resend, so
				// the resent request runs without it.
				if(progressDialog!=null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				submitRetried = false;
				if (statusCode == 200) {
					if(progressDialog!=null && progressDialog.isShowing()){
						progressDialog.dismiss();
					}
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						// On result 10000001 a broadcast with itemType "0" goes out and the
						// activity finishes. Any other result undoes the upload count as in
						// onFailure and shows the server message.
						if (return_status.equalsIgnoreCase("10000001")) {
							sendBroadcast("0");
							getActivity().finish();
						} else {
							if (fileUpload.getUpNum() > 0) {
								fileUpload.setUpNum(fileUpload.getUpNum() - size);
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
	
	
	//转发
	private void ForwardData(String parmApplyID,String parmReaderCode,String parmSenderCode,String parmSenderName)
	{
		
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		// Sends the apply to the chosen reader. On result 10000001 it broadcasts itemType "4" and
		// finishes. Otherwise it shows the server message.
		String url = ContentLink.URL_PATH + "/phone/sendApply.action";
		
		
		RequestParams params = new RequestParams();
		params.put("apply_id", parmApplyID);
		params.put("reader_code", parmReaderCode);
		params.put("sender_code", parmSenderCode);
		params.put("sender_name", parmSenderName);
		
		client.post(url, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				if(statusCode == 401 && !forwardRetried){
					forwardRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					ForwardData(parmApplyID, parmReaderCode, parmSenderCode, parmSenderName);
				} else {
					forwardRetried = false;
				}
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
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
	 * 发广播
	 * 
	 * @param itemType
	 *            条目类型
	 */
	private void sendBroadcast(String itemType) {
		// The receiver gets the trimmed reason text, the item type, and isDischarge, which is true
		// only after a successful revoke.
		Intent intent = new Intent("applyactivity2.content.broadcast.action");
		intent.putExtra("content", etReason.getText().toString().trim());
		intent.putExtra("itemType", itemType);
		intent.putExtra("isDischarge", isDischarge);
		getActivity().sendBroadcast(intent);
	}
	
	/**
	 * Set only by DischargeApply, just before its broadcast, so submit and forward broadcasts
	 * carry false.
	 */
	Boolean isDischarge = false;
	
	
	private void DischargeApply(String parmApplyID) {

		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		// Revokes the apply. The server message is shown for every parsed response. Only result
		// 10000001 also marks the revoke, broadcasts itemType "0" and finishes the activity.
		String url = ContentLink.URL_PATH + "/phone/applyRevoke.action";
		
		
		
		RequestParams params = new RequestParams();
		params.put("applyId", parmApplyID);

		 client.post(url, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				if(statusCode == 401 && !dischargeRetried){
					dischargeRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					DischargeApply(parmApplyID);
				} else {
					dischargeRetried = false;
				}
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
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
