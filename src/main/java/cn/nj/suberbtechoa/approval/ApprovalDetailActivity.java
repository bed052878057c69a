/*
 * Shows one application for approval in a fragment chosen by its approval type. initView reads the
 * user's name and code from the "myuser" preferences and the apply id, type code, flag and type
 * from the intent, and sets the title from the flag. It then calls findStatusOfWorkFlow, which
 * posts the apply id and enterprise id to the workflow status endpoint. Only after a 200 response
 * does InitFragment run, with the JSON "success" flag as isWorkFlow. InitFragment fills a Bundle
 * and places the matching fragment in main_frame_layout. A 401 triggers one token exchange and one
 * resend, tracked by tokenRetried.
 */
package cn.nj.suberbtechoa.approval;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.apply.fragment.ShenQing_F;
import cn.nj.suberbtechoa.approval.fragment.BaoXiaoApprovalDetail_F;
import cn.nj.suberbtechoa.approval.fragment.BukaApprovalDetail_F;
import cn.nj.suberbtechoa.approval.fragment.CaiGouApprovalDetail_F;
import cn.nj.suberbtechoa.approval.fragment.ChuChaiApprovalDetail_F;
import cn.nj.suberbtechoa.approval.fragment.FeeApprovalDetail_F;
import cn.nj.suberbtechoa.approval.fragment.JiaBanApprovalDetail_F;
import cn.nj.suberbtechoa.approval.fragment.JieKuanApprovalDetail_F;
import cn.nj.suberbtechoa.approval.fragment.OtherApprovalDetail_F;
import cn.nj.suberbtechoa.approval.fragment.QingJiaApprovalDetail_F;
import cn.nj.suberbtechoa.approval.fragment.WaichuApprovalDetail_F;
import cn.nj.suberbtechoa.approval.fragment.YinzhangApprovalDetail_F;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.NetReceiver;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ApprovalDetailActivity extends FragmentActivity {
	/**
	 * Set on the first 401 and cleared by a success or any other failure. This allows one resend
	 * per run of 401 responses; a second 401 in a row stops the loop.
	 */
	private boolean tokenRetried = false;
	
	TextView txtTitle;
	 NetReceiver mReceiver = new NetReceiver();
	 IntentFilter mFilter =new IntentFilter();
	 
	 private boolean isEdit;
	 /**
	  * Read from the "type" intent extra (default 0) and forwarded unchanged in every fragment
	  * Bundle.
	  */
	 private int type = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_approval_detail);
		initView();
	}
	
	private void initView() {
		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver (mReceiver, mFilter);
		
		// Read once here and passed through findStatusOfWorkFlow to InitFragment; strUsr becomes
		// "shenpi_usr" and strUsrCode becomes "usr_code".
		SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
		String strUsr = sp.getString("my_employee_name", "");
		final String strUsrCode = sp.getString("my_user_code", "");
		
		txtTitle = (TextView)findViewById(R.id.txt_tips);
		ImageView img_back = (ImageView)findViewById(R.id.imgBack);
		img_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Intent intent1 = getIntent();
		final String strApplyID = intent1.getStringExtra("apply_id");
		final String strApprovalType = intent1.getStringExtra("approval_type");
		// The intent must carry approval_flag, since it is dereferenced at once. Values other than
		// "1" or "2" leave the layout's title unchanged.
		final String strFlag = intent1.getStringExtra("approval_flag");  //1为待审批，2为已审批
		type = intent1.getIntExtra("type", 0);
		if (strFlag.equalsIgnoreCase("1")) {
			txtTitle.setText("审批");
		}else if (strFlag.equalsIgnoreCase("2")){
			txtTitle.setText("已审批详情");
		}
		
		// No fragment is shown until this request returns a 200 response that parses.
		findStatusOfWorkFlow(strApprovalType,strApplyID,strFlag,strUsr,strUsrCode);

	}
	
	/**
	 * One cached fragment per approval type. If InitFragment runs again in the same activity, the
	 * existing instance is reused and given new arguments.
	 */
	QingJiaApprovalDetail_F qingjia_approval_detail;
	JiaBanApprovalDetail_F jiaban_approval_detail;
	ChuChaiApprovalDetail_F chuchai_approval_detail;
	JieKuanApprovalDetail_F jiekuan_approval_detail;
	BaoXiaoApprovalDetail_F baoxiao_approval_detail;
	CaiGouApprovalDetail_F caigou_approval_detail;
	OtherApprovalDetail_F other_approval_detail;
	WaichuApprovalDetail_F waichu_approval_detail;
	FeeApprovalDetail_F fee_approval_detail;
	YinzhangApprovalDetail_F yinzhang_approval_detail;
	
	BukaApprovalDetail_F buka_approval_detail;  //补单审批
	private ShenQing_F shenqing_f;
	
	/**
	 * Picks the fragment by comparing strApprovalType case-insensitively with "01" to "10", then
	 * with Dictionary.BUKA, and otherwise falls back to ShenQing_F. Every branch passes apply_id,
	 * apply_flag, shenpi_usr, usr_code, isApprovalWorkFlow and type. For example, "05" shows
	 * BaoXiaoApprovalDetail_F.
	 */
	private void InitFragment(String strApprovalType,String strApplyID,String strFlag,String strUsr,String strUsrCode,Boolean isWorkFlow){
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (strApprovalType.equalsIgnoreCase("01")) {
			if (qingjia_approval_detail == null) {
				qingjia_approval_detail = new QingJiaApprovalDetail_F();
			}
			Bundle bundle = new Bundle();
			bundle.putString("apply_id", strApplyID);
			bundle.putString("apply_flag", strFlag);
			bundle.putString("shenpi_usr", strUsr);
			bundle.putString("usr_code", strUsrCode);
			bundle.putBoolean("isApprovalWorkFlow", isWorkFlow);
			bundle.putInt("type", type);
			qingjia_approval_detail.setArguments(bundle);
			transaction.replace(R.id.main_frame_layout, qingjia_approval_detail);
		}else if (strApprovalType.equalsIgnoreCase("02")) {
			if (jiaban_approval_detail  == null) {
				jiaban_approval_detail = new JiaBanApprovalDetail_F();
			}
			Bundle bundle = new Bundle();
			bundle.putString("apply_id", strApplyID);
			bundle.putString("apply_flag", strFlag);
			bundle.putString("shenpi_usr", strUsr);
			bundle.putString("usr_code", strUsrCode);
			bundle.putBoolean("isApprovalWorkFlow", isWorkFlow);
			bundle.putInt("type", type);
			jiaban_approval_detail.setArguments(bundle);
			transaction.replace(R.id.main_frame_layout, jiaban_approval_detail);
		}else if (strApprovalType.equalsIgnoreCase("03")) {
			if (chuchai_approval_detail  == null) {
				chuchai_approval_detail = new ChuChaiApprovalDetail_F();
			}
			Bundle bundle = new Bundle();
			bundle.putString("apply_id", strApplyID);
			bundle.putString("apply_flag", strFlag);
			bundle.putString("shenpi_usr", strUsr);
			bundle.putString("usr_code", strUsrCode);
			bundle.putBoolean("isApprovalWorkFlow", isWorkFlow);
			bundle.putInt("type", type);
			chuchai_approval_detail.setArguments(bundle);
			transaction.replace(R.id.main_frame_layout, chuchai_approval_detail);
		}else if (strApprovalType.equalsIgnoreCase("04")) {
			if (jiekuan_approval_detail  == null) {
				jiekuan_approval_detail = new JieKuanApprovalDetail_F();
			}
			Bundle bundle = new Bundle();
			bundle.putString("apply_id", strApplyID);
			bundle.putString("apply_flag", strFlag);
			bundle.putString("shenpi_usr", strUsr);
			bundle.putString("usr_code", strUsrCode);
			bundle.putBoolean("isApprovalWorkFlow", isWorkFlow);
			bundle.putInt("type", type);
			jiekuan_approval_detail.setArguments(bundle);
			transaction.replace(R.id.main_frame_layout, jiekuan_approval_detail);
		}else if (strApprovalType.equalsIgnoreCase("05")) {
			if (baoxiao_approval_detail  == null) {
				baoxiao_approval_detail = new BaoXiaoApprovalDetail_F();
			}
			Bundle bundle = new Bundle();
			bundle.putString("apply_id", strApplyID);
			bundle.putString("apply_flag", strFlag);
			bundle.putString("shenpi_usr", strUsr);
			bundle.putString("usr_code", strUsrCode);
			bundle.putBoolean("isApprovalWorkFlow", isWorkFlow);
			bundle.putInt("type", type);
			baoxiao_approval_detail.setArguments(bundle);
			transaction.replace(R.id.main_frame_layout, baoxiao_approval_detail);
		}else if (strApprovalType.equalsIgnoreCase("06")) {
			if (caigou_approval_detail  == null) {
				caigou_approval_detail = new CaiGouApprovalDetail_F();
			}
			Bundle bundle = new Bundle();
			bundle.putString("apply_id", strApplyID);
			bundle.putString("apply_flag", strFlag);
			bundle.putString("shenpi_usr", strUsr);
			bundle.putString("usr_code", strUsrCode);
			// Only the purchase fragment also gets the user's name under "usr_name", with the same
			// value as "shenpi_usr".
			bundle.putString("usr_name", strUsr);
			bundle.putBoolean("isApprovalWorkFlow", isWorkFlow);
			bundle.putInt("type", type);
			caigou_approval_detail.setArguments(bundle);
			transaction.replace(R.id.main_frame_layout, caigou_approval_detail);
		}else if (strApprovalType.equalsIgnoreCase("07")) {
			if (other_approval_detail  == null) {
				other_approval_detail = new OtherApprovalDetail_F();
			}
			Bundle bundle = new Bundle();
			bundle.putString("apply_id", strApplyID);
			bundle.putString("apply_flag", strFlag);
			bundle.putString("shenpi_usr", strUsr);
			bundle.putString("usr_code", strUsrCode);
			bundle.putBoolean("isApprovalWorkFlow", isWorkFlow);
			bundle.putInt("type", type);
			other_approval_detail.setArguments(bundle);
			transaction.replace(R.id.main_frame_layout, other_approval_detail);
		}else if (strApprovalType.equalsIgnoreCase("08")) {
			if (waichu_approval_detail  == null) {
				waichu_approval_detail = new WaichuApprovalDetail_F();
			}
			Bundle bundle = new Bundle();
			bundle.putString("apply_id", strApplyID);
			bundle.putString("apply_flag", strFlag);
			bundle.putString("shenpi_usr", strUsr);
			bundle.putString("usr_code", strUsrCode);
			bundle.putBoolean("isApprovalWorkFlow", isWorkFlow);
			bundle.putInt("type", type);
			waichu_approval_detail.setArguments(bundle);
			transaction.replace(R.id.main_frame_layout, waichu_approval_detail);
		}else if (strApprovalType.equalsIgnoreCase("09")) {
			if (fee_approval_detail  == null) {
				fee_approval_detail = new FeeApprovalDetail_F();
			}
			Bundle bundle = new Bundle();
			bundle.putString("apply_id", strApplyID);
			bundle.putString("apply_flag", strFlag);
			bundle.putString("shenpi_usr", strUsr);
			bundle.putString("usr_code", strUsrCode);
			bundle.putBoolean("isApprovalWorkFlow", isWorkFlow);
			bundle.putInt("type", type);
			fee_approval_detail.setArguments(bundle);
			transaction.replace(R.id.main_frame_layout, fee_approval_detail);
		}else if (strApprovalType.equalsIgnoreCase("10")) {
			if (yinzhang_approval_detail  == null) {
				yinzhang_approval_detail = new YinzhangApprovalDetail_F();
			}
			Bundle bundle = new Bundle();
			bundle.putString("apply_id", strApplyID);
			bundle.putString("apply_flag", strFlag);
			bundle.putString("shenpi_usr", strUsr);
			bundle.putString("usr_code", strUsrCode);
			bundle.putBoolean("isApprovalWorkFlow", isWorkFlow);
			bundle.putInt("type", type);
			yinzhang_approval_detail.setArguments(bundle);
			transaction.replace(R.id.main_frame_layout, yinzhang_approval_detail);
		}else if (strApprovalType.equalsIgnoreCase(Dictionary.BUKA)) {
			if (buka_approval_detail  == null) {
				buka_approval_detail = new BukaApprovalDetail_F();
			}
			Bundle bundle = new Bundle();
			bundle.putString("apply_id", strApplyID);
			bundle.putString("apply_flag", strFlag);
			bundle.putString("shenpi_usr", strUsr);
			bundle.putString("usr_code", strUsrCode);
			bundle.putBoolean("isApprovalWorkFlow", isWorkFlow);
			bundle.putInt("type", type);
			buka_approval_detail.setArguments(bundle);
			transaction.replace(R.id.main_frame_layout, buka_approval_detail);
		}else {
			// Fallback for any other code. The code itself is passed as "code", together with the
			// approval operation type and the isEdit flag, so ShenQing_F can render the form in
			// approval mode.
			if (shenqing_f  == null) {
				shenqing_f = new ShenQing_F();
			}
			Bundle bundle = new Bundle();
			bundle.putString("apply_id", strApplyID);
			bundle.putString("apply_flag", strFlag);
			bundle.putString("shenpi_usr", strUsr);
			bundle.putString("usr_code", strUsrCode);
			bundle.putString("code", strApprovalType);
			bundle.putBoolean("isApprovalWorkFlow", isWorkFlow);
			bundle.putString("caozuo_type", Dictionary.SHENGQINGTYPE_SHENGPI);//判断你是申请的界面还是审批界面	
			bundle.putInt("type", type);
			bundle.putBoolean("isEdit", isEdit);//是否需要编辑
			shenqing_f.setArguments(bundle);
			transaction.replace(R.id.main_frame_layout, shenqing_f);
		}
		// Runs from the HTTP callback, possibly after the activity state has already been
		// saved, so the commit allows state loss.
		transaction.commitAllowingStateLoss();
	}
	
	private void findStatusOfWorkFlow(final String strApprovalType,final String strApplyID,final String strFlag,final String strUsr,final String strUsrCode){
		// A new client is created on every call, including the resend after a token exchange.
		final AsyncHttpUtils client = new AsyncHttpUtils(ApprovalDetailActivity.this);
		String url = ContentLink.URL_PATH + "/phone/findStatusOfWorkFlowApply.action";	
		RequestParams params = new RequestParams();
		params.put("applyId", strApplyID);
		SharedPreferences sp=getSharedPreferences("myuser", MODE_PRIVATE);
		// A missing enterprise id is sent as an empty string.
		String enterpriseId=sp.getString("my_enterprise_id", "");
		params.put("enterpriseId", enterpriseId);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				error.printStackTrace();
				// A 401 exchanges the token and repeats the same request once with the same
				// arguments; a second 401 in a row is not resent. Other failures only log, and no fragment is shown.
				if (statusCode== 401 && !tokenRetried) {
					tokenRetried = true;
					//token过期
					AsyncHttpUtils.ExchangeToken(ApprovalDetailActivity.this);
					findStatusOfWorkFlow(strApprovalType,strApplyID,strFlag,strUsr,strUsrCode);//重新请求		
				} else {
					// Clears the flag so a later, separate 401 can trigger another exchange.
					tokenRetried = false;
				}
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Any success ends a 401 run, so the next 401 may retry again.
				tokenRetried = false;
				
				// Only status 200 is handled; any other success code shows no fragment.
				if (statusCode == 200) {
					String retData = new String(responseBody);			
					try {
						JSONObject jsonObject = new JSONObject(retData);
						// optBoolean yields false when "success" is missing or not a boolean. For
						// example, {"success":true,"message":"ok"} shows the fragment with
						// isWorkFlow true, while {"message":"ok"} shows it with false.
						Boolean success = jsonObject.optBoolean("success", false);
						// getString throws when "message" is absent, so such a response shows no
						// fragment, even when success is true.
						jsonObject.getString("message");
						if (success) {
							//是工作流
							InitFragment(strApprovalType,strApplyID,strFlag,strUsr,strUsrCode, true);
								
						}else {	
							InitFragment(strApprovalType,strApplyID,strFlag,strUsr,strUsrCode, false);
						} 					
					} catch (JSONException e) {
						// Parse errors are only logged, which leaves the detail area empty under
						// the title.
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	
	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in initView.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

}
