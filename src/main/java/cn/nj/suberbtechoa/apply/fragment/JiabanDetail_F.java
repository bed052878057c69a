/*
 * Shows one overtime application loaded from the server. While the server reports it as editable,
 * the applicant can change its times, reason, remark, approving leader and attachments and
 * resubmit it; otherwise the form is locked and forwarding to a reader is offered. Creating the
 * view reads stored user and enterprise data, asks the server for its time, and then loads the
 * application. Both replies are asynchronous and write shared fields. Submitting runs in two
 * stages: the confirm click snapshots the form and starts FileUpload, and only the handler's
 * message builds the attachment id list and calls SubmitData. A successful submit, forward or
 * revoke sends a broadcast and closes the activity.
 */
package cn.nj.suberbtechoa.apply.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import cn.nj.suberbtechoa.model.EnterpriceInfo;
import cn.nj.suberbtechoa.model.Filepaths;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.CalendarUtil;
import cn.nj.suberbtechoa.utils.FileUtil;
import cn.nj.suberbtechoa.utils.ImageType;
import cn.nj.suberbtechoa.utils.SharedPerferenceUtil;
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
 * Holds the form's views, the ids read from the arguments, and state that outlives single
 * requests. gLBeginTime and gLEndTime keep the last picked millisecond values, so each picker
 * reopens at that instant even when the pick was refused.
 */
public class JiabanDetail_F extends BaseFragment implements OnClickListener{
	private View layout;
	
	RelativeLayout rllTimeBegin;//加班开始时间
	TextView txtTimeBegin;//加班开始时间
	LinearLayout ll_apply_discharge;
	RelativeLayout rllTimeEnd;//加班结束时间
	TextView txtTimeEnd;//加班结束时间
	EditText etHours;//加班时间合计
	EditText etReason;//加班事由
	EditText etBeizhu;//备注
	RelativeLayout rllSelectLeader;//审核领导
	TextView txtLeaderName;//领导名称
	ImageView ivArrow;
	RelativeLayout rllOK;
	RelativeLayout rllForward;
	Button btn_apply_discharge;
	TextView txtPson;//申请人
	TextView txtDept;//申请部门
	TextView txt_send_pson_name,txt_pson_time;//上报名称
	RelativeLayout rll_send_pson_name;
	private MyListView lv;
	private MyListView lv2;
	private RelayListAdapter adapter;
	private ReaderListAdapter readeradapter;
	private List<Map<String, String>> relayData;
	private List<Map<String, String>> readerData;
	//开始、结束时间的毫秒数
	long gLBeginTime = 0,gLEndTime = 0;
	/**
	 * Formats picked values without seconds; the labels append ":00". Parsing with this formatter
	 * still accepts the stored "yyyy-MM-dd HH:mm:ss" labels, because DateFormat.parse(String)
	 * stops after the minutes and ignores the trailing text. That is what lets dateTimeCompare
	 * work directly on label text.
	 */
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Request codes matched in onActivityResult: requestCode is for leader selection and is
     * accepted with result 200; requestCode2 is for forwarding and is accepted with result 800.
     */
    private int requestCode = 100,requestCode2=700;
    /**
     * Taken from the "apply_id" argument; it identifies the application in the detail, submit,
     * forward and revoke requests.
     */
    String gApplyID = "";
    /**
     * Leader code sent on submit. It starts from the arguments, is overwritten by the first passer
     * when the detail arrives, and is overwritten again by a leader picked in
     * SelectLeaderActivity.
     */
    String gLeaderCode = "";
    private String strUsrId;
    /**
     * Applicant code. A picked leader with this code is refused, and the code is sent as the
     * sender when forwarding, together with gPsonName.
     */
    String gPsonCode = "";
    private String gEnterpriseId;
    String gPsonName = "";
	/**
	 * Day of month from the server's "lastDate". It stays 0 when that value is absent, which makes
	 * setBginDay always take the offset-0 branch, since every day of month is at least 1.
	 */
	private int jieZhiDay;
	private String strJBTime;
	
	/**
	 * Snapshot of the validated form taken on confirm. The upload handler submits these values, so
	 * edits made while files upload do not reach the request.
	 */
	private String strBeginTimeA,strEndTimeA,strHoursA,strReasonA,strBeizhuA,strLeaderCodeA;
	//附图相关
	private final int SELECTFILE = 2000;
	private GridView gv;
	private MyListView lv_fujian;
	/**
	 * imageList and fileList hold both kinds of attachment. Those loaded from the server have a
	 * String URL as their file path; locally chosen ones have a Uri. The handler tells them apart
	 * by that type.
	 */
	private List<Filepaths> imageList;
	private List<Filepaths> fileList;
	private RelativeLayout add_image;
	private RelativeLayout add_file;
	private ImageAdapter imageAdapter;
	private FileAdapter fileAdapter;
	private Dialog progressDialog;
	/**
	 * Number of attachments in the current submission, kept so a failed submit can subtract it
	 * from the FileUpload counter.
	 */
	private int size = 0;
	
	private FileUpload fileUpload;
	
	/**
	 * Hours computed from the two labels on each accepted pick. They are shown in etHours only
	 * after the server check in getData passes.
	 */
	private String strHour;
	/**
	 * Month picked by setBginDay through CalendarUtil.getMonth, based on the current day and
	 * jieZhiDay.
	 */
	private String beginDay;
	/**
	 * Current time text in "yyyy-MM-dd HH:mm:ss" form. It is first the device clock and later the
	 * server time; each time, the time part is replaced by the enterprise overtime start when one
	 * is set.
	 */
	private String strCurTime;
	/**
	 * Read from the arguments. When true, the leader is neither required nor sent, the leader row
	 * is locked even in edit mode, and submit uses the userDefined endpoint.
	 */
	Boolean isWorkFlow;
	/**
	 * Set only after a successful revoke, so the broadcast from DischargeApply carries true.
	 */
	Boolean isDischarge = false;
	/**
	 * One flag per request. It is set when a 401 triggers the single retry, and cleared on any
	 * success and on the following failure, so a later 401 can retry again.
	 */
	private boolean initRetried = false;
	private boolean dataRetried = false;
	private boolean submitRetried = false;
	private boolean forwardRetried = false;
	private boolean initDateRetried = false;
	private boolean dischargeRetried = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reuses the inflated view when the fragment's view is recreated, so initView and
		// initFileView, and the requests they start, run only once per fragment instance.
		if(layout!=null){
			return layout;
		} else {
			layout = inflater.inflate(R.layout.jiaban_detail_f, container,false);
			// InitData's reply fills imageList, fileList and their adapters, which initFileView
			// creates right after this call.
			initView();
			initFileView();
			return layout;
		}
	}

	private void initView(){
		// Enterprise settings stored as an object; when it is null, no overtime start time is
		// applied.
		EnterpriceInfo qiyeInfo = (EnterpriceInfo)SharedPerferenceUtil.readObject(getActivity(), SharedPerferenceUtil.QIYEINFO, SharedPerferenceUtil.QIYEINFO_OBJ);
		SharedPreferences sp = getActivity().getSharedPreferences("myuser", Context.MODE_PRIVATE);
		// Both values default to empty strings and are passed unchanged into getData and
		// getServerTime.
		strUsrId = sp.getString("my_user_id", "");
		gEnterpriseId = sp.getString("my_enterprise_id", "");
		ImageView img_back = (ImageView)layout.findViewById(R.id.imgBack);
		img_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		String strBegin = "";
		String applyTime="";
		Bundle bundle = getArguments();
		if (bundle != null) {
			// The same argument serves as the detail request key and as gApplyID.
			applyTime = bundle.getString("apply_id");
			gApplyID = applyTime;
			
			gLeaderCode = bundle.getString("apply_passer_code");
			gPsonCode = bundle.getString("person_code");
			gPsonName = bundle.getString("person_name");
			isWorkFlow = bundle.getBoolean("isWorkFlow");
		}
		if(qiyeInfo != null)
			strBegin = qiyeInfo.getBeginTimeJiaBan();
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");     
		Date curDate = new Date();    
		strCurTime = formatter.format(curDate); 
		
		// Given an enterprise start such as "18:30", the date part of the device time is kept and
		// the time becomes "18:30:00". The parse and format round trip rewrites the text in the
		// formatter's own pattern.
		if (!"".equals(strBegin)) {
			strCurTime = strCurTime.split(" ")[0] + " " + strBegin+":00";
			Date d;
			try {
				d = formatter.parse(strCurTime);
				strCurTime = formatter.format(d);
				strJBTime = strCurTime;
		    } catch (ParseException e) {
		        e.printStackTrace();
		    }
		}
		
		// Both pickers start at the same instant; a ParseException leaves them at their previous
		// values, which are 0 on first use.
		try {
			gLBeginTime = formatter.parse(strCurTime).getTime();
			gLEndTime = formatter.parse(strCurTime).getTime();
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		
		
		
		txtPson = (TextView) layout.findViewById(R.id.txt_apply_name);
		txtDept = (TextView) layout.findViewById(R.id.txt_depmnt_name);
		txt_pson_time = (TextView) layout.findViewById(R.id.txt_pson_time);
		rll_send_pson_name = (RelativeLayout) layout.findViewById(R.id.rll_send_pson_name);
		txt_send_pson_name =  (TextView) layout.findViewById(R.id.txt_send_pson_name);
		rllTimeBegin = (RelativeLayout) layout.findViewById(R.id.rll_time_begin);
		rllTimeBegin.setOnClickListener(this);
		txtTimeBegin = (TextView) layout.findViewById(R.id.txt_time_begin);
		rllTimeEnd = (RelativeLayout) layout.findViewById(R.id.rll_time_end);
		rllTimeEnd.setOnClickListener(this);
		txtTimeEnd = (TextView) layout.findViewById(R.id.txt_time_end);
		etHours = (EditText) layout.findViewById(R.id.et_time_total);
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
		lv = (MyListView) layout.findViewById(R.id.lv_shenpi);
		lv2 = (MyListView) layout.findViewById(R.id.lv_cundang);
		btn_apply_discharge = (Button) layout.findViewById(R.id.btn_apply_discharge);
		ll_apply_discharge = (LinearLayout) layout.findViewById(R.id.ll_apply_discharge);
		btn_apply_discharge.setOnClickListener(this);
		
		// Both calls only start requests. The server time and the detail can arrive in either
		// order, and each reply updates its own fields.
		getInitDate();
		InitData(applyTime);
	}
	
	/**
	 * Repeats initView's time setup on the server time, then picks beginDay. With jieZhiDay 25,
	 * day 26 gives CalendarUtil.getMonth(strCurTime, 0), while day 25 or earlier gives offset -1.
	 * Any failure while reading the day leaves beginDay unchanged.
	 */
	private void setBginDay() {
		String strBegin = "";
		EnterpriceInfo qiyeInfo = (EnterpriceInfo)SharedPerferenceUtil.readObject(getActivity(), SharedPerferenceUtil.QIYEINFO, SharedPerferenceUtil.QIYEINFO_OBJ);
		if(qiyeInfo != null)
			strBegin = qiyeInfo.getBeginTimeJiaBan();
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");     
		
		if (!"".equals(strBegin)) {
			strCurTime = strCurTime.split(" ")[0] + " " + strBegin+":00";
			Date d;
			try {
				d = formatter.parse(strCurTime);
				strCurTime = formatter.format(d);
				strJBTime = strCurTime;
		    } catch (ParseException e) {
		        e.printStackTrace();
		    }
		}
		
		try {
			gLBeginTime = formatter.parse(strCurTime).getTime();
			gLEndTime = formatter.parse(strCurTime).getTime();
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		try {
			// The day of month is the third dash-separated field of the date part; for example,
			// "…-26 18:30:00" yields 26.
			int today = Integer.parseInt(strCurTime.split(" ")[0].split("-")[2]);
			if(today>jieZhiDay){
				beginDay = CalendarUtil.getMonth(strCurTime, 0);
			}else{
				beginDay = CalendarUtil.getMonth(strCurTime, -1);
			}
		} catch (Exception e) {
		}
	}

	
	@Override
	public void onClick(View v) {
		// Handles the clicks registered in initView; the back button and the add-image and
		// add-file buttons have their own listeners.
		switch (v.getId()) {
		
		case R.id.btn_apply_discharge:
			DischargeApply(gApplyID);
			break;
		case R.id.rl_forward:
			Intent intent = new Intent(getActivity(),ForwardDialogActivity.class);
			// The result comes back in onActivityResult with code 800 and starts ForwardData.
			startActivityForResult(intent,requestCode2);
			break;
		case R.id.rll_ok:
			// Required fields are checked in order and only the first empty one is reported; the
			// remark may be empty.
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
				ToastUtils.showToast(getActivity(), "加班时间合计不能为空!");
				return;
			}
			String strReason = etReason.getText().toString();
			if (strReason.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "加班事由不能为空!");
				return;
			}
			String strBeizhu = etBeizhu.getText().toString();
			
			String strLeaderCode = gLeaderCode;
			// The leader is required only outside workflow mode, because only there is it sent as
			// apply_passer_code.
			if (!isWorkFlow && strLeaderCode
					.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "审核领导不能为空!");
				return;
			}
			
			strBeginTimeA = strBeginTime;
			strEndTimeA = strEndTime;
			strHoursA = strHours;
			strReasonA = strReason;
			strBeizhuA = strBeizhu;
			strLeaderCodeA = strLeaderCode;
			
			//获取附件
			List<Filepaths> list = new ArrayList<Filepaths>();
			// Images and files go to FileUpload together. The handler's message, not this click,
			// continues to SubmitData, so the progress dialog stays up until that request answers.
			list.addAll(imageList);
			list.addAll(fileList);
			progressDialog.show();
			size = list.size();
			fileUpload.upload(list);
			
			break;

		case R.id.rll_select_leader:
			Intent it = new Intent(getActivity(),SelectLeaderActivity.class);
			startActivityForResult(it, requestCode);
			break;
			
		case R.id.rll_time_begin:
	    	// Opens at the last picked begin time. A new begin is refused when an end is set and
	    	// the begin is later than or equal to it; for example, with end "…18:00:00", a 19:00
	    	// pick is refused. An accepted pick computes the hours and checks them on the server.
	    	TimePickerDialog mDialogHourMinute = new TimePickerDialog.Builder()
					.setType(Type.ALL)
					.setCurrentMillseconds(gLBeginTime)
					.setCallBack(new OnDateSetListener() {
						@Override
						public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
							// Stored before validation, so a refused value is still where the
							// picker reopens.
							gLBeginTime = millseconds;
							String strTmp = getDateToString(gLBeginTime);
							//不能大于结束时间
							boolean bCompareResult = false;
							// The end label is compared only when it is set; an empty end accepts
							// any begin. The equality check appends ":00" because the label keeps
							// seconds.
							if (!"".equals(txtTimeEnd.getText().toString().trim())) {
								bCompareResult = dateTimeCompare(txtTimeEnd.getText().toString().trim(),
										strTmp);
							}
							if (bCompareResult) {
								ToastUtils.showToast(getActivity(), "不能大于结束时间!");
								return;
							} else {
							//不能等于结束时间
								if ((strTmp+":00").equals(txtTimeEnd.getText().toString().trim())) {
									ToastUtils.showToast(getActivity(), "不能等于结束时间!");
									return; 
								} else {
									//计算总时间
									txtTimeBegin.setText(strTmp+":00");
									// Both labels must be non-empty. strHour then holds
									// CalendarUtil.getHours(end, begin), and getData decides
									// whether the hours are shown or both labels are cleared.
									if (!"".equals(txtTimeBegin.getText().toString()) && !"".equals(txtTimeEnd.getText().toString())) {
										//加班时间合计
										strHour = CalendarUtil.getHours(txtTimeEnd.getText().toString(), txtTimeBegin.getText().toString());
										//获取数据
										getData(strUsrId, txtTimeBegin.getText().toString(), txtTimeEnd.getText().toString());
									}
								}
							}
						}
					}).
						build();
			mDialogHourMinute.show(getActivity().getSupportFragmentManager(), "all");
			break;
		case R.id.rll_time_end:
			// Mirror of the begin picker: a new end is refused when it is earlier than or equal to
			// the begin label, and then the same hours calculation and server check run.
			TimePickerDialog mDialogHourMinute2 = new TimePickerDialog.Builder()
					.setType(Type.ALL)
					.setCurrentMillseconds(gLEndTime)
					.setCallBack(new OnDateSetListener() {
						@Override
						public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
							gLEndTime = millseconds;
							String strTmp = getDateToString(gLEndTime);
							//结束时间不能小于开始时间
							boolean bCompareResult = false;
							if (!"".equals(txtTimeBegin.getText().toString().trim())) {
								bCompareResult = dateTimeCompare(strTmp,
										txtTimeBegin.getText().toString().trim());
							}
							if (bCompareResult) {
								ToastUtils.showToast(getActivity(), "不能小于开始时间!");
								return;
							} else {
								//不能等于开始时间
								if ((strTmp+":00").equals(txtTimeBegin.getText().toString().trim())) {
									ToastUtils.showToast(getActivity(), "不能等于开始时间!");
									return; 
								} else {
									// Only an accepted end reaches the label, with ":00" appended
									// to match the stored format.
									txtTimeEnd.setText(strTmp+":00");
									//计算总时间
									if (!"".equals(txtTimeBegin.getText().toString()) && !"".equals(txtTimeEnd.getText().toString())) {
										//加班时间合计
										strHour = CalendarUtil.getHours(txtTimeEnd.getText().toString(), txtTimeBegin.getText().toString());
										//获取数据
										getData(strUsrId, txtTimeBegin.getText().toString(), txtTimeEnd.getText().toString());
									}
								}
								
							}
							
						}
					}).
						build();
			mDialogHourMinute2.show(getActivity().getSupportFragmentManager(), "all2");
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Builds the submit progress dialog, the uploader that reports to handler, and the two
	 * attachment lists with their adapters. The add buttons cap each list at five entries, so a
	 * sixth pick is refused with a message.
	 */
	private void initFileView(){
		
		progressDialog = new Dialog(getActivity(), R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog_progress);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		TextView msg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
		msg.setText("努力提交中");
		// handler is a field initializer, so it already exists when the uploader is created here.
		fileUpload = new FileUpload(getActivity(), handler,"phone/apply_file_up.action");
		
		
		imageList = new ArrayList<Filepaths>();
		gv = (GridView)layout.findViewById(R.id.gv_image);
		imageAdapter = new ImageAdapter(getActivity(), imageList,false);
		gv.setAdapter(imageAdapter);
		
		fileList = new ArrayList<Filepaths>();
		lv_fujian = (MyListView) layout.findViewById(R.id.lv_file);
		fileAdapter = new FileAdapter(getActivity(), fileList,false);
		lv_fujian.setAdapter(fileAdapter);
		
		
		add_image = (RelativeLayout) layout.findViewById(R.id.btn_add_image);
		add_image.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(imageList.size()>=5){
					ToastUtils.showToast(getActivity(), getResources().getString(R.string.image_full));
				}else{
					setPicDialog(getActivity(), "上传图片");
				}
				
			}
		});
		add_file = (RelativeLayout) layout.findViewById(R.id.btn_add_file);
		add_file.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(fileList.size()>=5){
					ToastUtils.showToast(getActivity(), getResources().getString(R.string.file_full));
				}else{
					Intent intent = new Intent(getActivity(),FileSelectActivity.class);
					intent.putExtra("type", 1);
					startActivityForResult(intent, SELECTFILE);
				}
				
			}
		});
	}
	/***
	 * 将毫秒数格式化为时间字符串
	 * 
	 * @return String
	 */
	public String getDateToString(long time) {  
        // Uses the shared minute-precision formatter, so seconds in the picked value are dropped.
        Date d = new Date(time);  
        return sf.format(d);  
    }


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Leader pick: a code equal to gPsonCode is rejected and the previous leader stays.
		if (requestCode == this.requestCode && resultCode == 200) {
			String strLeaderName = data.getStringExtra("leader_name");
			String LeaderCode = data.getStringExtra("leader_code");
			if (LeaderCode.equalsIgnoreCase(gPsonCode)) {
				ToastUtils.showToast(getActivity(), "审批领导不能是申请人，请重新选择!");
				return; 
			} else {
				gLeaderCode = LeaderCode;
				txtLeaderName.setText(strLeaderName);
			}
		} 
		
		else if(requestCode == requestCode2&&resultCode == 800){
			// Forward pick: only the chosen code is sent, with the applicant's code and name as
			// sender.
			String strForwardName = data.getStringExtra("leader_name");
			String strForwardCode = data.getStringExtra("leader_code");
			ForwardData(gApplyID,strForwardCode,gPsonCode,gPsonName);
		}else if (resultCode == getActivity().RESULT_OK&&(requestCode == 1002||requestCode == 1001)) {
			Filepaths filepath = new Filepaths();
			Uri uri;
			if(data!=null){
				if(data.getData() == null)
					uri = mTempPhotoUri;
				else{
					uri = data.getData();
					if(uri!=null&&uri.toString().indexOf("content://")==0){
						uri = Uri.parse(FileUtil.getRealPathFromUri(getActivity(), uri));
					}
				}
			}else{
				uri = mTempPhotoUri;
			}
			String tPath = "";
			if(uri!=null){
				// Percent-escapes are decoded, so the name and the image check see the real path.
				tPath = Uri.decode(uri.getPath());
			}
				//是图片
			if(!FileUtil.isImage(tPath)){
				ToastUtils.showToast(getActivity(), "图片格式不正确，请重新选择！");
			}else{
				String filename = "";
				
				filename = "";
				// The file name is the text after the last slash; for example, "/sdcard/a/b.jpg"
				// gives "b.jpg".
				if(!"".equals(tPath))
					filename = tPath.substring(tPath.lastIndexOf("/") + 1);
				
				filepath.setFile_name(filename);
				try {
					if(FileUtil.isImage(filename)){
						// A result without a data URI goes through compressImage, and one with a
						// data URI goes through ys. The returned path becomes a Uri, which marks
						// the entry as not yet uploaded.
						if(data!=null){
							if(data.getData() == null){
								filepath.setFile_path(Uri.parse(compressImage(uri, filename)));
							}else{
								filepath.setFile_path(Uri.parse(ys(uri, filename)));
							}
						}else{
							filepath.setFile_path(Uri.parse(compressImage(uri, filename)));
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
				
			}
		}else if(resultCode == getActivity().RESULT_OK&&requestCode == SELECTFILE){
			// Attachment chosen in FileSelectActivity. Paths recognised as images are refused
			// here; others are stored as a Uri like other local picks.
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				String uriStr = "";
				Filepaths filePath = (Filepaths) bundle.get("file");
				
				if(filePath.getFile_path() == null)
					uriStr = "";
				else
					uriStr = filePath.getFile_path().toString();
				
				if (!"".equals(uriStr)) {
					if(FileUtil.isImage(uriStr)){
						ToastUtils.showToast(getActivity(), "附件上传不支持图片！");
					}else{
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
	 * Loads the application and fills the form. Besides the labels, it sets gLeaderCode, builds
	 * the approval and reader lists, chooses editable or read-only mode, and appends the server's
	 * attachments to imageList and fileList.
	 */
	private void InitData(final String parmApplyID) {
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH + "/phone/applyDetail.action";
		RequestParams params = new RequestParams();
		
		params.put("apply_Id", parmApplyID);
		
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				initRetried = false;
				
				// A status other than 200 is ignored here. Result 10000003 only shows the message,
				// and other results change nothing.
				if(statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						if (return_status.equalsIgnoreCase("10000001")) {
							JSONObject jsonObj = jsonObject.optJSONObject("root");

							String strEmpName = jsonObj.optString("emp_name");
							String strDept = jsonObj.optString("dept_name");
							String strBeginTime = jsonObj.optString("s_time");
							
							String strEndTime = jsonObj.optString("e_time");
							String strApplyTime = jsonObj.optString("create_time");
							String strHours = jsonObj.optString("hours");
							String strReason = jsonObj.optString("apply_main");
							String strBeizhu = jsonObj.optString("apply_remark");
							String sendPsonName = jsonObj.optString("forward_object_name");
							if(!TextUtils.isEmptyString(sendPsonName)){
								txt_send_pson_name.setText(sendPsonName);
								rll_send_pson_name.setVisibility(View.VISIBLE);
							}else{
								rll_send_pson_name.setVisibility(View.GONE);
							}
							
							JSONArray jsonPassArr = jsonObj.optJSONArray("passers");
							int iPassArrLen = jsonPassArr.length();
							
							txt_pson_time.setText(strApplyTime);
							String strLeaderName = "";
							// The first passer's code becomes gLeaderCode. The names are joined in
							// reverse order, so passers A, B, C give "C , B , A".
							if (iPassArrLen != 0) {
								JSONObject jsonPassFirst = jsonPassArr.getJSONObject(0);
								gLeaderCode = jsonPassFirst.optString("apply_passer_code");
								String[] tmpArr = new String[iPassArrLen];
								for (int i=0; i<iPassArrLen; i++) {
									JSONObject jsonPassObj = jsonPassArr.getJSONObject(i);
									String strPassPerson = jsonPassObj.optString("apply_passer_name");
									tmpArr[i] = strPassPerson;
								}
								
								for (int i=iPassArrLen-1; i>=0; i--) {
									strLeaderName = strLeaderName + tmpArr[i];
									if (i != 0) {
										strLeaderName = strLeaderName + " , ";
									}
								}
								
								//审批意见
								relayData = new ArrayList<Map<String,String>>();
								// Only passers with a non-empty opinion enter relayData, and
								// section 2 is shown only if at least one has one.
								boolean isShowPassTitle = false;
								for (int i=0; i<iPassArrLen; i++) {
									JSONObject jsonPassObj = jsonPassArr.getJSONObject(i);
									String strPassUpdateTime = jsonPassObj.optString("update_time");
									String strPassPerson = jsonPassObj.optString("apply_passer_name");
									String strPassDept = jsonPassObj.optString("apply_dept_name");
									String strPassAdvice = jsonPassObj.optString("apply_passer_main");
									
									Map<String, String> map=new HashMap<String, String>();
									map.put("passer_time", strPassUpdateTime);
									map.put("passer_person", strPassPerson);
									map.put("passer_dept", strPassDept);
									map.put("passer_advice", strPassAdvice);
									
									if (!isShowPassTitle && !TextUtils.isEmptyString(strPassAdvice)) {
										isShowPassTitle = true;
									}
									if (!TextUtils.isEmptyString(strPassAdvice)) {
										relayData.add(map);
									}
									
								}
								
								if (isShowPassTitle) {
									layout.findViewById(R.id.rll_section_2).setVisibility(View.VISIBLE);
								} else {
									layout.findViewById(R.id.rll_section_2).setVisibility(View.GONE);
								}
								
								adapter = new RelayListAdapter(getActivity(), relayData);
								lv.setAdapter(adapter);
							} else {
								layout.findViewById(R.id.rll_section_2).setVisibility(View.GONE);
							}
							
							// Reader rows are kept as string maps; the adapter is attached only
							// when there is at least one reader.
							JSONArray jsonReaderArr = jsonObj.optJSONArray("readers");
							int iReaderArrLen = jsonReaderArr.length();
							//转阅信息
							readerData = new ArrayList<Map<String,String>>();
							
							if (iReaderArrLen != 0) {
								for (int i=0; i<iReaderArrLen; i++) {
									JSONObject jsonReaderObj = jsonReaderArr.getJSONObject(i);
									String readerName = jsonReaderObj.optString("readerName");
									String create_time = jsonReaderObj.optString("create_time");
									String readed = jsonReaderObj.optString("readed");
									String replyContent = jsonReaderObj.optString("replyContent");
									String replyStatus = jsonReaderObj.optString("replyStatus");
									String reply_time = jsonReaderObj.optString("reply_time");
									
									Map<String, String> map=new HashMap<String, String>();
									map.put("readerName", readerName);
									map.put("create_time", create_time);
									map.put("readed", readed);
									map.put("replyContent", replyContent);
									map.put("replyStatus", replyStatus);
									map.put("reply_time", reply_time);
									readerData.add(map);
								}
								
								readeradapter = new ReaderListAdapter(getActivity(), readerData,Dictionary.JIABAN);
								lv2.setAdapter(readeradapter);
							}
							
							// pass "0" opens edit mode. Any other value locks the inputs, shows
							// forwarding and hides the leader row, and both non-zero branches hide
							// confirm and the attachment buttons.
							String strPassStatus = jsonObj.optString("pass");
							if (!strPassStatus.equalsIgnoreCase("0")) {//非编辑状态
								rllTimeBegin.setEnabled(false);
								rllTimeEnd.setEnabled(false);
								etHours.setEnabled(false);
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
									//不显示任何添加删除按钮
									rllOK.setVisibility(View.GONE);
									fileAdapter.isDo(false);
									imageAdapter.isDo(false);
									add_image.setVisibility(View.INVISIBLE);
									add_file.setVisibility(View.INVISIBLE);
								}
							} else {//编辑状态
								rllOK.setVisibility(View.VISIBLE);
								fileAdapter.isDo(true);
								imageAdapter.isDo(true);
								add_image.setVisibility(View.VISIBLE);
								add_file.setVisibility(View.VISIBLE);
								rllForward.setVisibility(View.GONE);
								// In workflow mode the leader stays fixed even while the form is
								// editable.
								if(isWorkFlow)rllSelectLeader.setEnabled(false);
								ll_apply_discharge.setVisibility(View.VISIBLE);
							}

							txtPson.setText(strEmpName);
							txtDept.setText(strDept);
							txtTimeBegin.setText(strBeginTime);
							txtTimeEnd.setText(strEndTime);
							//加班时间合计
							etHours.setText(strHours);
							// The reason is HTML-escaped and its newlines become <br> before
							// Html.fromHtml, so markup characters show literally and line breaks
							// survive.
							strReason = android.text.TextUtils.htmlEncode(strReason).replace("\n", "<br>");	
							etReason.setText(Html.fromHtml(strReason));
							// A remark equal to the text "null" is shown as empty.
							if (strBeizhu.equalsIgnoreCase("null")) {
								etBeizhu.setText("");
							} else {
								strBeizhu = android.text.TextUtils.htmlEncode(strBeizhu).replace("\n", "<br>");	
								etBeizhu.setText(Html.fromHtml(strBeizhu));
							}
							txtLeaderName.setText(strLeaderName);
							
							// Server attachments get a String path of URL_PATH plus the returned
							// path, which later marks them as already uploaded.
							JSONArray jsonPathArray = jsonObj.optJSONArray("filepaths");
							
							if(jsonPathArray != null){
								Filepaths filePath = null;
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
									filePath = new Filepaths();
									filePath.setType(type);
									filePath.setFile_name(file_name);
									filePath.setCreate_time(create_time);
									filePath.setFile_path(ContentLink.URL_PATH + file_path);
									filePath.setDeptId(deptId);
									filePath.setEnterpriseId(enterpriseId);
									filePath.setEmp_code(emp_code);
									filePath.setPkId(pkId);
									
									boolean isImage = false;
									// The extension is everything after the last dot and is
									// matched case-insensitively against ImageType.images; a name
									// without a dot is compared whole.
									for(String s:ImageType.images){
										try {
											String fileType = file_name.substring(file_name.lastIndexOf(".")+1);
											if(s.equalsIgnoreCase(fileType)){
												isImage = true;
												break;
											}
										} catch (Exception e) {
											//如果文件中存在异常名字解析异常，直接跳过
										}
									}
									if(isImage)
										imageList.add(filePath);
									else
										fileList.add(filePath);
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

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// A 401 exchanges the token and sends the same request again once. The other
				// requests here follow the same pattern.
				if(statusCode == 401 && !initRetried){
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
	 * Runs when FileUpload reports back. what -1 dismisses the dialog and shows a message without
	 * submitting. Otherwise msg.obj holds the ids of the newly uploaded files, and the pkIds of
	 * attachments already on the server (those with a String path) are added; for example, new ids
	 * 11 and 12 plus a kept pkId 7 give "11,12,7".
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if(msg.what == -1){
				if(progressDialog!=null && progressDialog.isShowing())
					progressDialog.dismiss();
				ToastUtils.showToast(getActivity(), "用户过期，重新denglu！");
				return false;
			}
			/*提交表单*/
			List<String> list = (List<String>) msg.obj;
			String strTag = "";
			// A null or empty list adds no ids.
			if(list !=null&&list.size()>0){
				for (String s : list) {
					strTag += s+",";
				}
			}
			for (Filepaths f : imageList) {
				if (f.getFile_path() instanceof String) {
					strTag += f.getPkId()+",";
				}
			}
			for (Filepaths f : fileList) {
				if (f.getFile_path() instanceof String) {
					strTag += f.getPkId()+",";
				}
			}
			// Drops the trailing comma; with no attachments at all, an empty string is sent.
			if(!"".equals(strTag)){
				strTag = strTag.toString().substring(0, strTag.length()-1);
			}
			
			SubmitData(gApplyID,strBeginTimeA,strEndTimeA,strHoursA,strReasonA,strBeizhuA,strLeaderCodeA,strTag.toString());
			return false;
		}
		
	});
	/**
	 * Asks the server whether the chosen period is allowed for this user. If accepted, etHours
	 * gets strHour. If refused, or on any failure other than 401, both time labels are cleared and
	 * etHours keeps its previous text.
	 */
	private void getData(final String parmUserId, final String parmBeginTime, final String parmEndTime) {
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH + "/phone/checkExtraTime.action";
		RequestParams params = new RequestParams();
		params.put("EMP_ID", parmUserId);
		params.put("startTime", parmBeginTime);
		params.put("endTime", parmEndTime);
		
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				dataRetried = false;
				if(statusCode == 200) {
					if(progressDialog!=null&&progressDialog.isShowing()) progressDialog.dismiss(); 
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						if (return_status.equalsIgnoreCase("10000001")) {
							etHours.setText(strHour);
						} else {
							txtTimeBegin.setText("");
							txtTimeEnd.setText("");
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
				// A 401 keeps the labels, so the retried request checks the same period.
				if(statusCode != 401){
					txtTimeBegin.setText("");
					txtTimeEnd.setText("");
				}
				if(progressDialog!=null&&progressDialog.isShowing()) progressDialog.dismiss(); 
				if(statusCode == 401 && !dataRetried){
					dataRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					getData(parmUserId, parmBeginTime, parmEndTime);
				} else {
					dataRetried = false;
				}
			}

		});
	}
	
	
	
	/**
	 * Sends the edited application with the joined attachment ids. apply_name and apply_type are
	 * fixed for this form, the endpoint depends on isWorkFlow, and apply_passer_code is sent only
	 * outside workflow mode.
	 */
	private void SubmitData(final String parmApplyID, final String parmBeginTime, final String parmEndTime,
			final String parmHours, final String parmReason, final String parmBeizhu,final String parmLeaderCode,final String ids) {
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = "";
		if(!isWorkFlow)
			url = ContentLink.URL_PATH + "/phone/updateApply.action";
		else
			url = ContentLink.URL_PATH + "/phone/userDefined/updateApply.action";
		RequestParams params = new RequestParams();
		params.put("apply_Id", parmApplyID);
		params.put("apply_name", "加班申请");
		params.put("apply_type", "02");
		params.put("s_time", parmBeginTime);
		params.put("e_time", parmEndTime);
		params.put("hours", parmHours);
		params.put("apply_main", parmReason);
		params.put("apply_remark", parmBeizhu);
		if(!isWorkFlow)
			params.put("apply_passer_code", parmLeaderCode);
		params.put("apply_file", ids);
		
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				submitRetried = false;
				if(statusCode == 200) {
					if(progressDialog!=null&&progressDialog.isShowing()) progressDialog.dismiss(); 
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						// Success broadcasts item type "0" and closes the activity; sendBroadcast
						// reads the reason from etReason, not from the snapshot.
						if (return_status.equalsIgnoreCase("10000001")) {
							sendBroadcast("0");
							getActivity().finish();
						} else {
							// Any other result subtracts this submission's attachment count from
							// the FileUpload counter when that counter is positive; for example, a
							// counter of 5 with size 3 becomes 2.
							if(fileUpload.getUpNum()>0)fileUpload.setUpNum(fileUpload.getUpNum()-size);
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
				if(progressDialog!=null&&progressDialog.isShowing()) progressDialog.dismiss(); 
				if(statusCode == 401 && !submitRetried){
					submitRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					SubmitData(parmApplyID,parmBeginTime,parmEndTime,parmHours,parmReason,parmBeizhu,parmLeaderCode,ids);
				}else{
					submitRetried = false;
					if(fileUpload.getUpNum()>0)fileUpload.setUpNum(fileUpload.getUpNum()-size);
				}
				
			}

		});
	}
	/**
	 * Sends the application to the chosen reader with the applicant as sender; success broadcasts
	 * item type "4" and closes the activity.
	 */
	private void ForwardData(final String parmApplyID, final String parmReaderCode, final String parmSenderCode
			,final String parmSenderName) {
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
				if(statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						if (return_status.equalsIgnoreCase("10000001")) {
							//转发成功，刷新列表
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
				if(statusCode == 401 && !forwardRetried){
					forwardRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					ForwardData(parmApplyID, parmReaderCode, parmSenderCode, parmSenderName);
				} else {
					forwardRetried = false;
				}
			}

		});
	}
	/**
	 * True only when strDate1 is strictly earlier than strDate2 at minute precision; equal times
	 * or unparseable text give false.
	 */
	private boolean dateTimeCompare(String strDate1, String strDate2) {
		boolean bResult = false;
		Date dt1;
		Date dt2;
		try {
			dt1 = sf.parse(strDate1);
			dt2 = sf.parse(strDate2);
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
	//获取当前服务器时间
	private void getInitDate() {
		// Fetches the server time and "lastDate". On result 10000001, the time replaces strCurTime
		// and setBginDay rebuilds the picker start times from it.
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH+"/phone/getServerTime.action";
		RequestParams params = new RequestParams();
		params.put("enterpriseId",gEnterpriseId);
		
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				initDateRetried = false;
				if(statusCode == 200) {
					if(progressDialog!=null&&progressDialog.isShowing()) progressDialog.dismiss(); 
					
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						if (return_status.equalsIgnoreCase("10000001")) {
							strCurTime = jsonObject.getString("severTime");
							
							String jizhirq = jsonObject.optString("lastDate");
							// lastDate is parsed only when present and not the text "null"; a
							// non-numeric value throws, is caught below, and skips setBginDay.
							if(jizhirq!=null&&!"".equals(jizhirq)&&!"null".equalsIgnoreCase(jizhirq)){
								jieZhiDay = Integer.parseInt(jizhirq);
							}
							//在获取服务器时间后设置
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
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				if(progressDialog!=null&&progressDialog.isShowing()) progressDialog.dismiss(); 
				if(statusCode == 401 && !initDateRetried){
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
	 * Same comparison as dateTimeCompare but at month precision, with its own "yyyy-MM" formatter;
	 * the parse ignores the day and time after the month.
	 */
	private boolean dateTimeCompare2(String strDate1, String strDate2) {
		boolean bResult = false;
		Date dt1;
		Date dt2;
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM");
		try {
			dt1 = sf.parse(strDate1);
			dt2 = sf.parse(strDate2);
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
	 * content is the current reason text, type is always 0, itemType says which action finished,
	 * and isDischarge marks a revoke.
	 */
	private void sendBroadcast(String itemType){
		Intent intent = new Intent("applyactivity.content.broadcast.action");
		intent.putExtra("content", etReason.getText().toString().trim());
		intent.putExtra("type", 0);
		intent.putExtra("itemType", itemType);
		intent.putExtra("isDischarge", isDischarge);
		getActivity().sendBroadcast(intent);
	}
	/**
	 * Revokes the application. The server message is shown whatever the result, and only result
	 * 10000001 sets isDischarge, broadcasts and closes the activity.
	 */
	private void DischargeApply(final String parmApplyID) {
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = "";
		url = ContentLink.URL_PATH + "/phone/applyRevoke.action";
		RequestParams params = new RequestParams();
		params.put("applyId", parmApplyID);
		
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				dischargeRetried = false;
				if(statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						ToastUtils.showToast(getActivity(), return_info);
						if (return_status.equalsIgnoreCase("10000001")) {
							//撤回成功，发广播刷新列表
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
				if(statusCode == 401 && !dischargeRetried){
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
