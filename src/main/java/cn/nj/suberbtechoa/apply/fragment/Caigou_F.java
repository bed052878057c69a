/*
 * Drives a purchase-request form: it fills the applicant and department from the fragment
 * arguments, restores a saved draft, and collects item, amount, time, reason, remark, approver and
 * up to five images and five files. Pressing the back image saves the fields as a per-user draft,
 * or clears it when all are blank, and then closes the activity. Submitting validates the fields,
 * copies them into the A-suffixed fields and hands all attachments to FileUpload. FileUpload
 * reports back through the handler, which joins the returned ids and posts the form with
 * SubmitData. That request is retried once after a token exchange on 401.
 */
package cn.nj.suberbtechoa.apply.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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

/**
 * Acts as the click listener for the time row, approver row and OK button; the back image and the
 * two add buttons use their own listeners.
 */
public class Caigou_F extends BaseFragment implements OnClickListener{
	private View layout;

	EditText etMoneyNums,etBuyGoods,etReason,etBeizhu;
	RelativeLayout rllTime;
	RelativeLayout rllSelectLeader;
	TextView txtPson,txtDept;
	TextView txtTime;
	TextView txtLeaderName;
	RelativeLayout rllOK;
	/**
	 * Start time for the picker in epoch milliseconds, set to the current time in initView and
	 * updated on each pick, so reopening the picker shows the last choice.
	 */
	long gLTime = 0;
	@SuppressLint("SimpleDateFormat") 
	SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm"); 
	/**
	 * Request code for choosing an approver; onActivityResult tests the literal 100, so the two
	 * must stay equal.
	 */
	private int requestCode=100;
	/**
	 * Applicant code from the arguments; it is sent as emp_code, and onActivityResult rejects an
	 * approver whose code equals it.
	 */
	String gPsonCode = "";
	/**
	 * Code of the chosen approver, restored from the draft as content8 and checked at submit
	 * unless in workflow mode.
	 */
	String gLeaderCode = "";
	/**
	 * When true, the approver row is hidden, the approver check is skipped, and SubmitData uses
	 * the userDefined endpoint without apply_passer_code.
	 */
	Boolean isWorkFlow;
	
		private FileAdapter fileAdapter;
		private MyListView lv;
		private List<Filepaths> fileList;
		private GridView gv;
		private ImageAdapter imageAdapter;
		private Dialog progressDialog;
		private List<Filepaths> imageList;
		private FileUpload fileUpload;
		private final int SELECTFILE=2000;
		/**
		 * Number of attachments in the current submission; failed submissions subtract it from the
		 * FileUpload counter.
		 */
		private int size = 0;
		/**
		 * Ensures a 401 leads to at most one automatic resubmission; every later response resets
		 * it.
		 */
		private boolean submitRetried = false;
		
		ApplyInfoModule applyInfoModule;
		
		private String pkId;//用户登陆的唯一id号
		/**
		 * Reuses the inflated layout if one exists, so returning to this fragment keeps the views
		 * and their entered values instead of rebuilding them.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			if(layout!=null){
				return layout;
			}
			applyInfoModule = new ApplyInfoModule();
			layout=inflater.inflate(R.layout.caigou_f, container, false);
			// The user id becomes the SharedPreferences file name in saveData, getDataFromSP and
			// SubmitData, so each user has a separate draft under the key caigou.
			pkId = getActivity().getSharedPreferences("myuser",Context.MODE_PRIVATE).getString("my_user_id", "");
			initView();
			initFileView();
			// Must run after initView and initFileView, because it writes into the views those
			// methods look up.
			getDataFromSP();
			return layout;
		}
		private void initView() {
			
			ImageView img_back = (ImageView)layout.findViewById(R.id.imgBack);
			img_back.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					saveData();
				}
			});
			String strPson = "";
			String strDept = "";
			
			 Bundle bundle =	getArguments();//从activity传过来的Bundle
				if(bundle!=null){
					
					strPson = bundle.getString("person");
					gPsonCode = bundle.getString("person_code");
					strDept=bundle.getString("deptment");
					isWorkFlow=bundle.getBoolean("isWorkFlow");
				
				}
				Date date = new Date();
				// Formatting and then parsing with second precision drops the milliseconds, so
				// gLTime starts at the current second.
				DateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
				String strCurTime = format2.format(date);
				try {
					gLTime = format2.parse(strCurTime).getTime();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				txtPson = (TextView) layout.findViewById(R.id.txt_apply_name);
				txtPson.setText(strPson);
				txtDept=(TextView) layout.findViewById(R.id.txt_depmnt_name);
				txtDept.setText(strDept);
				
				etMoneyNums = (EditText) layout.findViewById(R.id.et_money_nums);
				etBuyGoods = (EditText) layout.findViewById(R.id.et_buy_goods);
				rllTime = (RelativeLayout) layout.findViewById(R.id.rll_time);
				rllTime.setOnClickListener(this);
				txtTime =  (TextView) layout.findViewById(R.id.txt_time);
				
				etReason = (EditText) layout.findViewById(R.id.et_reason_name);
				etBeizhu = (EditText) layout.findViewById(R.id.et_checkin_beizhu);
				
				rllSelectLeader = (RelativeLayout) layout.findViewById(R.id.rll_select_leader);
				rllSelectLeader.setOnClickListener(this);
				LinearLayout rllLeaderName = (LinearLayout) layout.findViewById(R.id.rll_leader_name);
				if(isWorkFlow){
					rllLeaderName.setVisibility(View.GONE);
				}
				txtLeaderName = (TextView) layout.findViewById(R.id.tv_value_type);
				rllOK = (RelativeLayout) layout.findViewById(R.id.rll_ok);
				rllOK.setOnClickListener(this);
		}
		
		/**
		 * Runs from the back image. The outer test needs all six trimmed fields to be empty; in
		 * that case the draft key is cleared, otherwise the fields are saved as Gson JSON. Either
		 * way the activity is asked to finish.
		 */
		private void  saveData(){
			String goodsStr = etBuyGoods.getText().toString().trim();
			String moneyStr = etMoneyNums.getText().toString().trim();
			String timeStr = txtTime.getText().toString().trim();
			String reasonStr = etReason.getText().toString().trim();
			String remarkStr = etBeizhu.getText().toString().trim();
			String leaderNameStr=txtLeaderName.getText().toString().trim();
			
				if(goodsStr.equalsIgnoreCase("")&&moneyStr.equalsIgnoreCase("")
					&&timeStr.equalsIgnoreCase("")&&reasonStr.equalsIgnoreCase("")
					&&remarkStr.equalsIgnoreCase("")&&leaderNameStr.equalsIgnoreCase("")){
				if(goodsStr.equalsIgnoreCase("")
						&&timeStr.equalsIgnoreCase("")&&reasonStr.equalsIgnoreCase("")
						&&remarkStr.equalsIgnoreCase("")&&leaderNameStr.equalsIgnoreCase("")){
					// Writing null for a key removes it in SharedPreferences, so the next
					// getDataFromSP finds no draft.
					SharedPreferences sp=getActivity().getSharedPreferences(pkId, Context.MODE_PRIVATE);
					sp.edit().putString("caigou", null).commit();
				}
				getActivity().finish();
			}else{	
				// finish only asks the activity to close, so getActivity is still available for
				// the write below.
				getActivity().finish();
	
				applyInfoModule.setContent1(goodsStr);
				applyInfoModule.setContent2(moneyStr);
				applyInfoModule.setContent3(timeStr);
				applyInfoModule.setContent4(reasonStr);
				applyInfoModule.setContent5(remarkStr);
				applyInfoModule.setContent6(leaderNameStr);
				// The approver code is saved alongside the displayed name so that a restored draft
				// can be submitted without choosing again.
				applyInfoModule.setContent8(gLeaderCode);
				
				SharedPreferences sp=getActivity().getSharedPreferences(pkId, Context.MODE_PRIVATE);
				Editor editor=sp.edit();
				
				String toJson= new Gson().toJson(applyInfoModule);
				editor.putString("caigou",toJson).commit();
			
			}
		}
		
		
		private void getDataFromSP() {
			SharedPreferences sp = getActivity().getSharedPreferences(pkId, Context.MODE_PRIVATE);
			String strSP=sp.getString("caigou", "");
			Gson gson=new Gson();
			// With no saved draft the stored string is empty, Gson gives null, and the fields keep
			// their defaults.
			ApplyInfoModule info=gson.fromJson(strSP, ApplyInfoModule.class);
			if(info!=null){
				etBuyGoods.setText(info.getContent1());
				etMoneyNums.setText(info.getContent2());
				txtTime.setText(info.getContent3());
				etReason.setText(info.getContent4());
				etBeizhu.setText(info.getContent5());
				txtLeaderName.setText(info.getContent6());
				gLeaderCode=info.getContent8();
				
			}
		}	
		
		private void initFileView() {
			// One cancelable dialog is built here and shown for each submit; the handler and the
			// HTTP callbacks dismiss it.
			progressDialog = new Dialog(getActivity(),R.style.progress_dialog);
			progressDialog.setContentView(R.layout.dialog_progress);
			progressDialog.setCancelable(true);
			progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			TextView msg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
			msg.setText("努力提交中");
			
			// FileUpload receives this fragment's handler, so its results come back to
			// handleMessage, which starts the form post.
			fileUpload = new FileUpload(getActivity(), handler, "phone/apply_file_up.action");
			imageList = new ArrayList<Filepaths>();
			gv = (GridView) layout.findViewById(R.id.gv_image);
			imageAdapter = new ImageAdapter(getActivity(), imageList, true);
			gv.setAdapter(imageAdapter);
			
			fileList = new ArrayList<Filepaths>();
			lv = (MyListView) layout.findViewById(R.id.lv_file);
			fileAdapter = new FileAdapter(getActivity(), fileList, true);
			lv.setAdapter(fileAdapter);
			
			layout.findViewById(R.id.btn_add_image).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Caps images at five; the picker result handled in onActivityResult adds one
					// entry per pick.
					if (imageList.size() >= 5) {
						ToastUtils.showToast(getActivity(), getResources().getString(R.string.image_full));
					}else {
						setPicDialog(getActivity(),"上传图片");
					}
				}
			});
			
			layout.findViewById(R.id.btn_add_file).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (fileList.size() >= 5) {
						ToastUtils.showToast(getActivity(), getResources().getString(R.string.file_full));
					}else {
						Intent intent = new Intent(getActivity(), FileSelectActivity.class);
						intent.putExtra("type", 1);
						// The result comes back to onActivityResult under SELECTFILE, where image
						// files are refused.
						startActivityForResult(intent, SELECTFILE);
					}
				}
			});
		}
		
		
		@Override
		public void onClick(View v) {
			TimePickerDialog mDialogHourMinute;
			switch (v.getId()) {
			// Checks run in order, and the first failure shows a toast and breaks, so nothing is
			// uploaded or posted.
			case R.id.rll_ok:
				String strBuyGoods = etBuyGoods.getText().toString();
				if(strBuyGoods.equalsIgnoreCase("")){
					ToastUtils.showToast(getActivity(), "采购品名不能为空!");
					break;
				}
				String strMoneyNums = etMoneyNums.getText().toString();
				if(strMoneyNums.equalsIgnoreCase("")){
					ToastUtils.showToast(getActivity(), "采购金额不能为空!");
					break;
				}
				// A lone dot is rejected before parseDouble sees it.
				if(".".equals(strMoneyNums)){
					ToastUtils.showToast(getActivity(), "金额错误!");
					break;
				}
				// Amounts above ten million are refused, for example 10000000.01 fails and
				// 10000000 passes.
				if(Double.parseDouble(strMoneyNums)>10000000){
					ToastUtils.showToast(getActivity(), "金额过大!");
					break;
				}
				
				
				
				String strTime = txtTime.getText().toString();
				if(strTime.equalsIgnoreCase("")){
					ToastUtils.showToast(getActivity(), "采购时间不能为空!");
					break;
				}
				String strReason = etReason.getText().toString();
				if(strReason.equalsIgnoreCase("")){
					ToastUtils.showToast(getActivity(), "采购事由不能为空!");
					break;
				}
				String strBeizhu = etBeizhu.getText().toString();
				
				String strLeaderCode = gLeaderCode;
				// The approver is required only outside workflow mode.
				if(isWorkFlow==false){
				if(strLeaderCode.equalsIgnoreCase("")){
					ToastUtils.showToast(getActivity(), "审核领导不能为空!");
					break;
				}}
				
				
				String strMoney=etMoneyNums.getText().toString();
				// Limits the amount to two decimals: "12.345" splits into "12" and "345", three
				// digits, so it is rejected, while "12.3" passes.
				String[] str=strMoney.split("\\.");
				if (str.length==2) {						
					if(str[1].length()>2){
						ToastUtils.showToast(getActivity(), "金额格式错误!");
						break;
					}
				}
			
				// The handler posts the form later, after the upload, so the validated values are
				// kept in fields until then.
				strMoneyNumsA = strMoneyNums;
				strBuyGoodsA = strBuyGoods;
				strBeginTimeA = strTime;
				strReasonA = strReason;
				strBeizhuA = strBeizhu;
				strLeaderCodeA = strLeaderCode;
				
				// Images come first, then files; the handler receives the id list FileUpload
				// returns for this combined list.
				List<Filepaths> list = new ArrayList<Filepaths>();
				list.addAll(imageList);
				list.addAll(fileList);
				//显示提示框
				progressDialog.show();
				// Recorded so a failed post can take these uploads back off the FileUpload
				// counter.
				size = list.size();
				fileUpload.upload(list);
				
				break;
			case R.id.rll_select_leader:				
				Intent it = new Intent(getActivity(),SelectLeaderActivity.class);  
				startActivityForResult(it, requestCode); 
				break;
			case R.id.rll_time:
				// The picker opens at gLTime and writes both gLTime and the shown text, formatted
				// to the minute, for example "2020-01-05 09:30".
				mDialogHourMinute = new TimePickerDialog.Builder()
				
		        .setType(Type.ALL)
		        .setCurrentMillseconds(gLTime)
		        .setCallBack(new OnDateSetListener() {
		            @Override
		            public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
		                gLTime = millseconds;
		                String text = getDateToString(millseconds);
		                txtTime.setText(text);
		            }
		        })
		        .build();
				mDialogHourMinute.show(getActivity().getSupportFragmentManager(), "all2");
				break;

			default:
				break;
			}
		}
		

		/**
		 * Formats with the shared sf pattern in the device's default time zone, so the text has no
		 * seconds.
		 */
		public String getDateToString(long time) {
	        Date d = new Date(time);
	        return sf.format(d);
	    }
		
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// The approver screen answers with result code 200; choosing oneself shows a toast and
			// keeps the previous approver.
			if (requestCode==100 && resultCode == 200) { 
				String strLeaderName = data.getStringExtra("leader_name"); 
				String LeaderCode=data.getStringExtra("leader_code");
				if(LeaderCode.equalsIgnoreCase(gPsonCode)){
					ToastUtils.showToast(getActivity(), "审批领导不能是申请人，请重新选择!");
				}else{
				gLeaderCode = LeaderCode;
				txtLeaderName.setText(strLeaderName);
				}
			}
			
			else if (resultCode == Activity.RESULT_OK && (requestCode==1002 ||requestCode==1001)) {
				Filepaths filepath = new Filepaths();
				// 拿到图片url路径
				Uri uri = null;
				if (data != null) {
					if (data.getData() != null) {
						uri = data.getData();
						if (uri != null) {
							if (uri.toString().indexOf("content://") == 0) {
								uri = Uri.parse(FileUtil.getRealPathFromUri(getActivity(), uri));
							}
						}
					} else {
						uri = mTempPhotoUri;
					}
				} else {
					uri = mTempPhotoUri;
				}
				String src = "";
				if (uri!=null) {
					// The path is decoded so that escaped characters match the real file name.
					src = Uri.decode(uri.getPath());// 图片路径
				}
				//判断是否是为图片
				if (!FileUtil.isImage(src)) {
					ToastUtils.showToast(getActivity(), "图片格式不正确，请重新选择！");
				}else {
					String imgName = "";
					if ("".equals(src)) {
						imgName = "";
					}else {
						// The name is the text after the last slash, so "/sdcard/DCIM/a.jpg" gives
						// "a.jpg".
						imgName = src.substring(src.lastIndexOf("/")+1);
					}
					
				
					filepath.setFile_name(imgName);
					try {
						if(FileUtil.isImage(imgName)){
							// A URI from the intent goes through ys, and the mTempPhotoUri case
							// through compressImage; both return a path string that is stored as
							// the attachment path.
							if (data != null) {
								if (data.getData() != null) {
									String path = ys(uri,imgName);
									filepath.setFile_path(Uri.parse(path));
								} else {
									String path = compressImage(uri,imgName);
									filepath.setFile_path(Uri.parse(path));
								}
							} else {
								String path = compressImage(uri,imgName);
								filepath.setFile_path(Uri.parse(path));
							}
						}else{
							filepath.setFile_path(Uri.parse(uri.toString()));
						}
						
						// Only added after a path is set; a read failure shows a toast and adds
						// nothing.
						imageList.add(filepath);
						// 更新adapter
						imageAdapter.notifyDataSetChanged();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						ToastUtils.showToast(getActivity(), "图片读取失败，请重新选择！");
					} catch (IOException e) {
						e.printStackTrace();
						ToastUtils.showToast(getActivity(), "图片读取失败，请重新选择！");
					}
				}
			}else if(resultCode == Activity.RESULT_OK &&requestCode == SELECTFILE){
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					//对文件进行是否选择了图片的判断
					Filepaths filePath = (Filepaths) bundle.get("file");
					// Only entries with a non-empty path that is not an image are added to the
					// file list.
					String fileStr =  filePath.getFile_path()==null?"":filePath.getFile_path().toString();
					if (!"".equals(fileStr)) {
						if (FileUtil.isImage(fileStr)) {
							ToastUtils.showToast(getActivity(),"附件上传不支持图片！");
						} else {
							Uri uri = Uri.parse(fileStr);
							filePath.setFile_path(uri);
							fileList.add(filePath);
							fileAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
		
		/**
		 * The last parameter carries the comma-joined attachment ids and is sent as apply_file.
		 */
		private void SubmitData(String parmMoneyNums,String parmBuyGoods,String parmTime,String parmReason,String parmBeizhu,
				String parmLeaderCode,String parmMeetingRoom){
			AsyncHttpUtils client=new AsyncHttpUtils(getActivity());
			
			String url;
			// Workflow mode picks the userDefined endpoint, and the approver code is sent only for
			// the plain one.
			if(isWorkFlow==false){
			 url =ContentLink.URL_PATH+"/phone/saveApply.action";	
			}else{
				url =ContentLink.URL_PATH+"/phone/userDefined/saveApply.action";
				
			}
			RequestParams params=new RequestParams();
			params.put("apply_name", "采购申请");
			params.put("apply_type", "06");
			params.put("emp_code", gPsonCode);
			params.put("apply_money", parmMoneyNums);
			params.put("apply_good", parmBuyGoods);
			params.put("s_time", parmTime);
			params.put("apply_main", parmReason);
			params.put("apply_remark", parmBeizhu);
			if(isWorkFlow==false){
			params.put("apply_passer_code", parmLeaderCode);
			}
			params.put("apply_file", parmMeetingRoom);	
			
		    client.post(url, params, new AsyncHttpResponseHandler() {
		        @Override
		        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		        	submitRetried = false;
		        	//取消提示框
		        	if(statusCode==200){
		        		if (progressDialog!=null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					String retData=new String(responseBody);
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(retData);
						String return_status =jsonObject.getString("result");
						String return_info =jsonObject.getString("message");
						// On this result the draft is removed and the screen closes; any other
						// result keeps the form open and shows the server message.
						if(return_status.equalsIgnoreCase("10000001")){
							SharedPreferences sp=getActivity().getSharedPreferences(pkId, Context.MODE_PRIVATE);
							sp.edit().putString("caigou", null).commit();
							getActivity().finish();
						}else{
							if (fileUpload.getUpNum()>0) {
								// Takes this submission's attachments back off the upload counter
								// so a later try counts from the earlier total.
								fileUpload.setUpNum(fileUpload.getUpNum()-size);
							}
							ToastUtils.showToast(getActivity(), return_info);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}catch (Exception e) {
						e.printStackTrace();
					}
					
		        }
		        } 
		       

		        @Override
		        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		        	error.printStackTrace();
		        	// On 401 the token is exchanged and the same values are posted again once. Any
		        	// other failure rolls back the upload counter instead.
		        	if(statusCode==401 && !submitRetried){
		        		submitRetried = true;
		        		AsyncHttpUtils.ExchangeToken(getActivity());
		        		// The retry reuses the same values and attachment ids, so files are not
		        		// uploaded again.
		        		SubmitData(parmMoneyNums,parmBuyGoods,parmTime,parmReason,parmBeizhu,
		        				parmLeaderCode,parmMeetingRoom);
		        	}else{
		        		submitRetried = false;
		        		if (fileUpload.getUpNum()>0) {
							fileUpload.setUpNum(fileUpload.getUpNum()-size);
						}
		        	}
		        	// Runs after any resubmission has started, so the dialog is closed while the
		        	// retry is still pending.
		        	if (progressDialog!=null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
		        }
		    });
		}
		
		private Handler handler = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				// The value -1 from FileUpload means the login has expired; the form is not
				// posted.
				if (msg.what == -1) {
					//取消提示框
					if (progressDialog!=null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					ToastUtils.showToast(getActivity(), "用户过期，重新登录！");
					return false;
				}
				List<String> result = (List<String>) msg.obj;
				String ids="";
				// Joins ids with commas and drops the trailing one, so ["7","9"] becomes "7,9"; a
				// null or empty list sends an empty string.
				if(result!=null&&result.size()>0){
					for(String fileId: result){
						ids+=fileId+",";
					}
					ids = ids.toString().substring(0, ids.length()-1);
				}
				SubmitData(strMoneyNumsA,strBuyGoodsA,strBeginTimeA,strReasonA,
						strBeizhuA, strLeaderCodeA,ids);
				return false;
			}
		});
		
		/**
		 * Validated form values saved by the OK click and read by the handler once uploads finish.
		 */
		String strMoneyNumsA,strBuyGoodsA,strBeginTimeA,strReasonA,strBeizhuA,strLeaderCodeA; 
}
