/*
 * Shows and edits one loan application. It loads the application by id, fills the form, the
 * approver and reader lists and the attachment lists, then locks or unlocks editing according to
 * the returned pass status. Saving happens in two steps: the OK click validates the input, copies
 * it into the strMoneyNums…A fields and hands every attachment to FileUpload, and the shared
 * handler later receives the uploaded ids and calls SubmitData. Forwarding and revoking post
 * directly to their endpoints. After a successful save, forward or revoke, the code broadcasts a
 * refresh and finishes the activity.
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
 * Reads apply_id, apply_passer_code, person_code, person_name and isWorkFlow from its arguments.
 * isWorkFlow picks the update endpoint and decides whether a leader must be chosen by hand and
 * sent with the save.
 */
public class JiekuanDetail_F extends BaseFragment implements View.OnClickListener
{
    RelativeLayout rllForward;
    RelativeLayout rllSelectLeader;
    RelativeLayout rllTime;
    RelativeLayout rllOK;
    RelativeLayout rll_send_pson_name;

    Button btn_apply_discharge;// 撤销申请按钮
    LinearLayout ll_apply_discharge;

    EditText etMoneyNums;
    EditText etReason;
    EditText etBeizhu;

    TextView txtTime;
    // view to fill datas
    TextView txtPson;
    TextView txtDept;
    TextView txt_pson_time;
    TextView txt_send_pson_name;

    TextView txtLeaderName;
    ImageView ivArrow;

    private MyListView lv;
    private RelayListAdapter adapter;

    private MyListView lv2;
    private ReaderListAdapter readeradapter;

    /**
     * Time the date picker opens at. initView sets it to the current time cut to whole seconds,
     * and every picked value replaces it, so the picker reopens at the last choice.
     */
    long gLTime = 0;
    /**
     * Display format for a picked time, minute precision, so seconds never reach txtTime or the
     * saved s_time.
     */
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Request code for SelectLeaderActivity. onActivityResult compares against the literal 100
     * (with result 200), so the two values must stay equal.
     */
    private int requestCode = 100;
    /**
     * Request code for ForwardDialogActivity. onActivityResult checks the literal 700 with result
     * 800, so keep them in step.
     */
    private int requestCode2 = 700;

    /** 传递过来的ApplyID,PsonCode,LeaderCode */
    String gApplyID = "";
    /**
     * Approver code. It starts from the arguments, is replaced by the first passer in the detail
     * response, and again by a leader picked in SelectLeaderActivity. When isWorkFlow is false, an
     * empty value blocks saving.
     */
    String gLeaderCode = "";
    String gPsonCode = "";
    String gPsonName = "";
    
    
    /**
     * Request code for FileSelectActivity; the matching branch in onActivityResult adds a
     * non-image attachment.
     */
    private final int SELECTFILE = 2000;
	private int type = 0;
	private boolean isDo =  true;
	/**
	 * One flag per request kind. It is set just before the single retry after a 401 and cleared on
	 * the next success or failure, so a second 401 in a row is not retried again.
	 */
	private boolean initRetried = false;
	private boolean submitRetried = false;
	private boolean forwardRetried = false;
	private boolean dischargeRetried = false;
    /**
     * Inflated view kept across onCreateView calls, so the form and its loaded data are built once
     * per fragment instance.
     */
    private View layout = null;
    //图片URI集合
    private GridView gv;
    private ImageAdapter imageAdapter;
    /**
     * Mixes images loaded from the server, whose file_path is a URL String, with newly picked
     * ones, whose file_path is a Uri. The handler tells already-uploaded items apart by that type.
     */
    private List<Filepaths> imageList;
    private RelativeLayout add_image;
    
    
    //附件URI集合
    private MyListView lv_fujian;
    private FileAdapter fileAdapter;
    /**
     * Same String-versus-Uri rule as imageList, for non-image attachments.
     */
    private List<Filepaths> fileList;
    private RelativeLayout add_file;
    
    private FileUpload fileUpload;
    private Dialog progressDialog;
    /**
     * Number of items passed to the last fileUpload.upload call. SubmitData subtracts it from the
     * upload counter when saving fails.
     */
    private int size = 0;
    private List<Map<String, String>> relayData;
    private List<Map<String, String>> readerData;

    /**
     * Becomes true only after a successful revoke, and is sent in the refresh broadcast.
     */
    Boolean isDischarge = false;
    Boolean isWorkFlow;
	/**
	 * Receives FileUpload's results, since initFileView gives FileUpload this handler. what == -1
	 * closes the progress dialog and ends the save with a token message; any other message is read
	 * as the list of ids of newly uploaded items.
	 */
	Handler handler = new Handler(new Handler.Callback() {
   
   	 @Override
   	public boolean handleMessage(Message msg) {
   		 
   		if (msg.what == -1) {//token
   			if(progressDialog != null && progressDialog.isShowing()){
   				progressDialog.dismiss();
   			}
   			ToastUtils.showToast(getActivity(), "用户过期，重新denglu！");
   			return false;
   		}
   		// A null or empty list still goes on, so a save with no new uploads submits only the ids
   		// of items already on the server.
   		List<String> list = (List<String>) msg.obj;
   		
   		String ids = "";
   		if(list!=null && list.size()>0){
			for (String string : list) {
				ids += string + ",";
			}
   		}
   		// Items whose path is a String came from the detail response, so their pkId is appended.
   		// Example: uploaded ids ["5","7"] plus a loaded image with pkId 9 give "5,7,9," before the
   		// trailing comma is cut.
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
   		// Cuts the single trailing comma. With no ids at all, the string stays empty and is sent
   		// as an empty apply_file.
   		if(!"".equals(ids)){
   			ids = ids.toString().substring(0,ids.length()-1);
   		}
   		// Uses the values captured in onClick before the upload started, not the current contents
   		// of the fields.
   		SubmitData(gApplyID, strMoneyNumsA, strBeginTimeA, strReasonA,
				strBeizhuA, strLeaderCodeA, ids);
   		return false;
   	}
   });
    
    /**
     * Returns the cached view when there is one, so initView, initFileView and the detail request
     * run only on the first call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		if (layout != null) {
			return layout;
		}
		layout = inflater.inflate(R.layout.jiekuan_detail_f, container, false);
		// initFileView must create imageList, fileList and both adapters before the detail
		// response is handled, because that callback adds to the lists and calls isDo on the
		// adapters.
		initView();
		initFileView();
        return layout;

    }

    private void initView()
    {
    	/** 返回 */
		ImageView img_back = (ImageView) layout.findViewById(R.id.imgBack);
		img_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		/** 获取页面Arguments */
		String strApplyID = "";
		// Without arguments, the id and code fields stay empty strings.
		Bundle bundle = getArguments();
		if (bundle != null) {
			strApplyID = bundle.getString("apply_id");
			gApplyID = strApplyID;
			gLeaderCode = bundle.getString("apply_passer_code");
			gPsonCode = bundle.getString("person_code");
			gPsonName = bundle.getString("person_name");
			isWorkFlow = bundle.getBoolean("isWorkFlow");
		}

		/** 获取系统时间 */
		Date date = new Date();
		// Formatting to seconds and parsing back drops the milliseconds, e.g. …:45.678 becomes
		// …:45.000. If parsing fails, gLTime stays 0.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String strCurTime = format.format(date);
		try {
			gLTime = format.parse(strCurTime).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		/** 初始化View */
		txt_pson_time = (TextView) layout.findViewById(R.id.txt_pson_time);
		rll_send_pson_name = (RelativeLayout) layout
				.findViewById(R.id.rll_send_pson_name);
		txt_send_pson_name = (TextView) layout
				.findViewById(R.id.txt_send_pson_name);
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
		ivArrow = (ImageView) layout.findViewById(R.id.iv_arrow);//箭头

		rllOK = (RelativeLayout) layout.findViewById(R.id.rll_ok);
		rllOK.setOnClickListener(this);

		rllForward = (RelativeLayout) layout.findViewById(R.id.rl_forward);
		rllForward.setOnClickListener(this);

		lv = (MyListView) layout.findViewById(R.id.lv_shenpi);
		lv2 = (MyListView) layout.findViewById(R.id.lv_cundang);

		btn_apply_discharge = (Button) layout
				.findViewById(R.id.btn_apply_discharge);// 撤销申请按钮
		ll_apply_discharge = (LinearLayout) layout
				.findViewById(R.id.ll_apply_discharge);

		btn_apply_discharge.setOnClickListener(this);
		InitData(strApplyID);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.rll_time:
                // Shows date and time. The picked milliseconds go back into gLTime and appear in
                // txtTime through getDateToString.
                TimePickerDialog mDialogHourMinute2 = new TimePickerDialog
                        .Builder()
                        .setType(Type.ALL)
                        .setCurrentMillseconds(gLTime)
                        .setCallBack(new OnDateSetListener()
                        {
                            @Override
                            public void onDateSet(TimePickerDialog timePickerView,
                                                  long millseconds)
                            {
                                gLTime = millseconds;
                                String text = getDateToString(millseconds);
                                txtTime.setText(text);
                            }
                        }).build();
                mDialogHourMinute2.show(getActivity().getSupportFragmentManager(), "all2");
            break;
            
            case R.id.rll_select_leader:
                // The result comes back with code 200 and is checked in onActivityResult, where
                // the applicant is refused as approver.
                Intent it = new Intent(getActivity(), SelectLeaderActivity.class);
                startActivityForResult(it, requestCode);
            break;

            case R.id.rl_forward:
                // A result with code 800 triggers ForwardData at once in onActivityResult.
                Intent intent = new Intent(getActivity(),
                        ForwardDialogActivity.class);
                startActivityForResult(intent, requestCode2);
            break;
            
            case R.id.rll_ok:
                
                // Checks run in this order: empty amount, a lone ".", more than 10000000, empty
                // time, empty reason, missing leader outside workflow mode, then more than two
                // decimals. The first failure shows a toast and returns before any upload.
                String strMoneyNums = etMoneyNums.getText().toString();
                if (strMoneyNums.equalsIgnoreCase(""))
                {
                    ToastUtils.showToast(getActivity(), "借款金额不能为空!");
                    return;
                }
                if (".".equals(strMoneyNums)) {
					ToastUtils.showToast(getActivity(), "金额错误!");
					return;
				}
                // 10000000 passes and 10000000.01 is refused. The lone "." is rejected above
                // because parseDouble cannot read it.
                if (Double.parseDouble(strMoneyNums) > 10000000) {
					ToastUtils.showToast(getActivity(), "金额过大!");
				    return;
                }
                String strTime = txtTime.getText().toString();
                if (strTime.equalsIgnoreCase(""))
                {
                    ToastUtils.showToast(getActivity(), "借款时间不能为空!");
                    return;
                }
                
                String strReason = etReason.getText().toString();
                if (strReason.equalsIgnoreCase(""))
                {
                    ToastUtils.showToast(getActivity(), "借款事由不能为空!");
                    return;
                }
                String strBeizhu = etBeizhu.getText().toString();
                
                String strLeaderCode = gLeaderCode;
                if (!isWorkFlow && strLeaderCode.equalsIgnoreCase("")){
                    ToastUtils.showToast(getActivity(), "审核领导不能为空!");
                    return;
                }
                String strMoney = etMoneyNums.getText().toString();
				// Java's split drops trailing empty parts, so "12." gives one part and passes.
				// "12.345" gives ["12","345"] and fails on three decimals, while "12.34" passes.
				if (strMoney.split("\\.").length == 2) {
					if (strMoney.split("\\.")[1].length() > 2) {
						ToastUtils.showToast(getActivity(), "金额格式错误!");
						return;
					}
				}
                // Kept in fields because SubmitData runs later, from the handler, after the upload
                // finishes.
                strMoneyNumsA = strMoneyNums;
                strBeginTimeA = strTime;
                strReasonA = strReason;
                strBeizhuA = strBeizhu;
                strLeaderCodeA = strLeaderCode;
                //更新
        		List<Filepaths> list = new ArrayList<Filepaths>();
				list.addAll(imageList);
				list.addAll(fileList);
				
        		// Shown here and dismissed either in the handler on a token error or in
        		// SubmitData's callbacks.
        		progressDialog.show();
        		size = list.size();
        		fileUpload.upload(list);
                
            break;
            
            case R.id.btn_apply_discharge:// 撤销申请
            	// Posts the revoke straight away for the current application id.
            	DischargeApply(gApplyID);
                break;
            default:
            break;
        }
    }
    
    private void initFileView(){
    	// Cancelable, so the user can close it while the upload and save continue.
    	progressDialog = new Dialog(getActivity(), R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog_progress);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		TextView msg = (TextView) progressDialog
				.findViewById(R.id.id_tv_loadingmsg);
		msg.setText("努力提交中");
		
		// Binds uploads to the apply_file_up action and to this fragment's handler, which is how
		// upload results reach SubmitData.
		fileUpload = new FileUpload(getActivity(), handler, "phone/apply_file_up.action");
		
		imageList = new ArrayList<Filepaths>();
		gv =  (GridView) layout.findViewById(R.id.gv_image);
		// The adapters are given the same list objects, so adding to a list and then calling
		// notifyDataSetChanged refreshes the grid or list.
		imageAdapter = new ImageAdapter(getActivity(), imageList, false);
		gv.setAdapter(imageAdapter);
		
		fileList = new ArrayList<Filepaths>();
		lv_fujian = (MyListView) layout.findViewById(R.id.lv_file);
        fileAdapter = new FileAdapter(getActivity(),fileList,false);
        lv_fujian.setAdapter(fileAdapter);
        
        add_image = (RelativeLayout)layout.findViewById(R.id.btn_add_image);
	    add_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The add button refuses once five images are listed; items loaded from the server
				// count toward that limit.
				if(imageList.size()>=5){
					ToastUtils.showToast(getActivity(), getResources().getString(R.string.image_full));
				}else{
					setPicDialog(getActivity(), "上传图片");
				}
			}
		});
		
		add_file = (RelativeLayout)layout.findViewById(R.id.btn_add_file);
		add_file.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same five-item limit for attachments.
				if(fileList.size()>=5){
					ToastUtils.showToast(getActivity(), getResources().getString(R.string.file_full));
				}else{
					Intent intent = new Intent(getActivity(),FileSelectActivity.class);
					// Passes type 1 to FileSelectActivity; the chosen file returns through the
					// SELECTFILE branch.
					intent.putExtra("type", 1);
					startActivityForResult(intent, SELECTFILE);
				}
			}
		});
    }
    
    /**
     * Formats milliseconds with sf, giving minute precision.
     */
    public String getDateToString(long time)
    {
        Date d = new Date(time);
        return sf.format(d);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    
    	// 根据上面发送过去的请求吗来区别
    	super.onActivityResult(requestCode, resultCode, data);
    	// A leader equal to the applicant (compared ignoring case) is refused, and gLeaderCode and
    	// the label keep their old values.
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

    		String strForwardName = data.getStringExtra("leader_name");
    		String strForwardCode = data.getStringExtra("leader_code");
    		// The applicant's name is sent as sender_name. The forward is posted right away,
    		// without going through the save step.
    		ForwardData(gApplyID, strForwardCode, gPsonCode, gPsonName);
    		
    	} else if (resultCode == Activity.RESULT_OK && (requestCode == 1002 || requestCode == 1001))// 判断是否有数据
		{
			// Handles image results for codes 1001 and 1002. The URI comes from the result data,
			// or from mTempPhotoUri when there is no data or no data URI.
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
			
			String path = "";
			if(uri != null){
				// Decodes percent escapes so the image check and the shown name use the plain file
				// name.
				path = Uri.decode(uri.getPath());
			}
			
			if(FileUtil.isImage(path)){
				String imageName = "";
				if("".equals(path)){
					imageName = "";
				}else{
					// Keeps the text after the last '/', e.g. ".../DCIM/a.jpg" gives "a.jpg".
					imageName =  path.substring(path.lastIndexOf("/") + 1);
				}
				filepath.setFile_name(imageName);
				
				try {
					
					if(FileUtil.isImage(imageName)){
						// Results with a data URI go through ys and the others through
						// compressImage. In every branch the path is stored as a Uri, which marks
						// the image as not yet uploaded.
						if(data != null){
							if(data.getData() != null){
								filepath.setFile_path(Uri.parse(ys(uri,imageName)));
							}else{
								filepath.setFile_path(Uri.parse(compressImage(uri,imageName)));
							}
						}else{
							filepath.setFile_path(Uri.parse(compressImage(uri,imageName)));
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
			}else{
				ToastUtils.showToast(getActivity(), "图片格式不正确，请重新选择！");
			}
		}else if (resultCode == Activity.RESULT_OK && requestCode == SELECTFILE)// 判断是否有数据
		{
			// Reads the chosen Filepaths from the "file" extra. A null file_path is treated as an
			// empty path and the result is ignored.
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				
				Filepaths filePath = (Filepaths) bundle.get("file");
				String path = "";
				if(filePath.getFile_path() == null){
					path = "";
				}else{
					path = filePath.getFile_path().toString();
				}
				
				if(!"".equals(path)){
					// Images are refused here because pictures belong in the image grid.
					if(FileUtil.isImage(path)){
						ToastUtils.showToast(getActivity(),"附件上传不支持图片！");
					}else{
						// Stored as a Uri, so the handler uploads it instead of reusing a pkId.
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
     * Set by the OK click and read by the handler after the upload; they carry the form values
     * across that gap.
     */
    private String strMoneyNumsA;
    private String strBeginTimeA;
    private String strReasonA;
    private String strBeizhuA;
    private String strLeaderCodeA;

    /***
     * 获取Fragment相关数据
     * 
     * @param parmApplyID
     */
	private void InitData(final String parmApplyID) {

		// Fetches the application by id. On status "10000001" it fills every part of the screen;
		// on "10000003" it shows the server message; any other status leaves the screen unchanged.
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH + "/phone/applyDetail.action";
		RequestParams params = new RequestParams();
		params.put("apply_Id", parmApplyID);
		client.post(url, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On 401 a new token is requested and the same request is sent again once. This same
				// pattern appears in every request below.
				if(statusCode == 401 && !initRetried){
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
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						if (return_status.equalsIgnoreCase("10000001")) {
							JSONObject jsonObj = jsonObject.optJSONObject("root");
							String strEmpName = jsonObj.optString("emp_name");
							String strDept = jsonObj.optString("dept_name");
							String strMoney = jsonObj.optString("apply_money");
							String strBeginTime = jsonObj.optString("create_time");
							String strSTime = jsonObj.optString("s_time");
							String strReason = jsonObj.optString("apply_main");
							String strBeizhu = jsonObj.optString("apply_remark");
							String sendPsonName = jsonObj.optString("forward_object_name");
							
							/***
							 * 转发部分
							 */
							if (!TextUtils.isEmptyString(sendPsonName)) {
								txt_send_pson_name.setText(sendPsonName);
								rll_send_pson_name.setVisibility(View.VISIBLE);
							}else {
								rll_send_pson_name.setVisibility(View.GONE);
							}
							
							/** 审批Passers */
							JSONArray jsonPassArr = jsonObj.optJSONArray("passers");
							int iPassArrLen = jsonPassArr.length();
							txt_pson_time.setText(strBeginTime);
							String strLeaderName = "";
							// gLeaderCode comes from the first passer. Names are joined in reverse
							// order, e.g. passers [A,B,C] show as "C , B , A".
							if (iPassArrLen != 0) {

								String[] tmpArr = new String[iPassArrLen];
								JSONObject jsonPassFirst = jsonPassArr
										.getJSONObject(0);
								gLeaderCode = jsonPassFirst.optString("apply_passer_code");
								for (int i = 0; i < iPassArrLen; i++) {
									JSONObject jsonPassObj = jsonPassArr.getJSONObject(i);
									tmpArr[i] = jsonPassObj.optString("apply_passer_name");
								}
								for (int j = iPassArrLen - 1; j >= 0; j--) {
									strLeaderName += tmpArr[j];
									if (j != 0) {
										strLeaderName += " , ";
									}
								}
								
								/***
								 * 初始化审批Passer
								 */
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
									
									if(!isShowPassTitle && !TextUtils.isEmptyString(strPassAdvice)){
										isShowPassTitle = true;
									}
									if(!TextUtils.isEmptyString(strPassAdvice))
									relayData.add(map);
								}

								if(isShowPassTitle){
									layout.findViewById(R.id.rll_section_2).setVisibility(
											View.VISIBLE);
								}else{
									layout.findViewById(R.id.rll_section_2).setVisibility(
	            							View.GONE);
								}
                                 
								adapter = new RelayListAdapter(getActivity(),relayData);
								lv.setAdapter(adapter);
								
							} else {
								layout.findViewById(R.id.rll_section_2)
										.setVisibility(View.GONE);
							}

							/** 存档Person */
							JSONArray jsonReaderArr = jsonObj
									.optJSONArray("readers");
							int iReaderArrLen = jsonReaderArr.length();
							// Every reader is listed with its read and reply fields. The adapter
							// is set only when the array is not empty.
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
									map.put("replyContent", replyContent);
									map.put("replyStatus", replyStatus);
									map.put("reply_time", reply_time);
									
									readerData.add(map);
								}

								readeradapter = new ReaderListAdapter(getActivity(),readerData,Dictionary.JIEKUAN);
								lv2.setAdapter(readeradapter);
							}
							/** 业务处理 */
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
								rllOK.setVisibility(View.VISIBLE);
								fileAdapter.isDo(true);
								imageAdapter.isDo(true);
								add_image.setVisibility(View.VISIBLE);
								add_file.setVisibility(View.VISIBLE);
								rllForward.setVisibility(View.GONE);
								// In workflow mode the leader row stays disabled even while
								// editable, matching SubmitData, which then omits
								// apply_passer_code.
								if(isWorkFlow){
									rllSelectLeader.setEnabled(false);
								}
								ll_apply_discharge.setVisibility(View.VISIBLE);
							}

							txtPson.setText(strEmpName);
							txtDept.setText(strDept);
							etMoneyNums.setText(strMoney);
							txtTime.setText(strSTime);
							// Line breaks are turned into <br> first, because Html.fromHtml would
							// otherwise collapse them. The text is HTML-encoded before that, so
							// characters such as < and & are shown as typed.
							strReason = android.text.TextUtils.htmlEncode(strReason).replace("\n", "<br>");
							etReason.setText(Html.fromHtml(strReason));// 转译摘要中的特殊字符
							// optString returns the text "null" for a JSON null, so that value is
							// blanked instead of being shown.
							if (strBeizhu.equalsIgnoreCase("null")) {
								etBeizhu.setText("");
							} else {
								strBeizhu = android.text.TextUtils.htmlEncode(strBeizhu).replace("\n", "<br>");
								etBeizhu.setText(Html.fromHtml(strBeizhu));
							}

							txtLeaderName.setText(strLeaderName);
							// Each server path is prefixed with URL_PATH and stored as a String,
							// which marks the item as already uploaded for the handler.
							JSONArray jsonPathArray = jsonObj.optJSONArray("filepaths");
							if(jsonPathArray!=null){
							for (int i = 0; i < jsonPathArray.length(); i ++) {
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
								// Compares the text after the last '.' with ImageType.images,
								// ignoring case, e.g. "scan.JPG" gives "JPG". A name without '.'
								// compares the whole name.
								for(String imageType : ImageType.images){
									try{
										String tmpFileType = file_name.substring(file_name.lastIndexOf(".") + 1);
										if(imageType.equalsIgnoreCase(tmpFileType)){
											isImage = true;
											break;
										}
									}catch(Exception ex){
										
									}
								}
								if(isImage){
									imageList.add(filePath);
								}else{
									fileList.add(filePath);
								}
							}
							// Refreshes both adapters once, after all entries have been added.
							imageAdapter.notifyDataSetChanged();
							fileAdapter.notifyDataSetChanged();
							}
						}else if (return_status.equalsIgnoreCase("10000003")) {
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
    /***
     * 保存修改数据
     * 
     * @param parmApplyID
     * @param parmMoneyNums
     * @param parmTime
     * @param parmReason
     * @param parmBeizhu
     */
	private void SubmitData(final String parmApplyID, final String parmMoneyNums,
			final String parmTime, final String parmReason, final String parmBeizhu, final String parmLeaderCode, final String ids) {

		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url;
		// The workflow endpoint is used when isWorkFlow is true, and then no approver code is
		// sent.
		if(!isWorkFlow){
			url = ContentLink.URL_PATH + "/phone/updateApply.action";
		}else{
			url = ContentLink.URL_PATH + "/phone/userDefined/updateApply.action";
		}
		
		RequestParams params = new RequestParams();
		params.put("apply_Id", parmApplyID);
		// Sent as fixed values on every save from this screen.
		params.put("apply_name", "借款申请");
		params.put("apply_type", "04");
		params.put("apply_money", parmMoneyNums);
		params.put("s_time", parmTime);
		params.put("apply_main", parmReason);
		params.put("apply_remark", parmBeizhu);
		if(!isWorkFlow){
			params.put("apply_passer_code", parmLeaderCode);
		}
		// Comma-separated pkIds built by the handler from new uploads and items already on the
		// server.
		params.put("apply_file", ids);
		
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// The dialog is closed before any retry, so a retried save runs without it.
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				if (statusCode == 401 && !submitRetried) {
					submitRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					SubmitData(parmApplyID, parmMoneyNums, parmTime, parmReason,
							parmBeizhu, parmLeaderCode, ids);
				}else{
					submitRetried = false;
					// When the counter is positive, subtracts size, the number of items given to
					// the last upload, so it does not keep growing after a failed save.
					if(fileUpload.getUpNum() > 0)//失败后重新上传，数量应减少
						fileUpload.setUpNum(fileUpload.getUpNum() - size);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				submitRetried = false;
				if (statusCode == 200) {
					if(progressDialog != null && progressDialog.isShowing()){
						progressDialog.dismiss();
					}
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						if (return_status.equalsIgnoreCase("10000001")) {

							// Item type "0" marks a save; the activity closes right after the
							// broadcast.
							sendBroadcast("0");
							getActivity().finish();

						} else {
							// Same counter rollback as in onFailure when the server rejects the
							// save.
							if(fileUpload.getUpNum() > 0)//失败后重新上传，数量应减少
								fileUpload.setUpNum(fileUpload.getUpNum() - size);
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
    /***
	 * 转发操作
	 * 
	 * @param parmApplyID
	 * @param parmReaderCode
	 * @param parmSenderCode
	 * @param parmSenderName
	 */
	private void ForwardData(final String parmApplyID, final String parmReaderCode,
			final String parmSenderCode, final String parmSenderName) {

		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		// Posts the chosen reader code together with the applicant as sender.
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
					ForwardData(parmApplyID, parmReaderCode, parmSenderCode, parmSenderName);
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
							// Item type "4" marks a forward in the refresh broadcast.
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
     * Sends the trimmed reason text, the item type and isDischarge under a fixed action string;
     * every successful action calls it just before finishing.
     */
    private void sendBroadcast(String itemType) {
		/** 发送刷新广播 */
		Intent intent = new Intent("applyactivity2.content.broadcast.action");
		intent.putExtra("content", etReason.getText().toString().trim());
		intent.putExtra("itemType", itemType);
		intent.putExtra("isDischarge", isDischarge);
		getActivity().sendBroadcast(intent);
	}

	/**
	 * Revokes the application by id. The server message is shown whatever the status. On success,
	 * isDischarge is set before the broadcast so listeners receive true.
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
	                    if(return_status.equalsIgnoreCase("10000001")){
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
