/*
 * Shows the detail screen for one submitted application. It reads the application id, type and
 * passer code from the launching intent, and the signed-in user's code, name and id from the
 * "myuser" preferences. It then posts the application type and the enterprise id to the
 * workflow-status endpoint. The reply's success flag becomes the isWorkFlow argument for the
 * detail fragment that InitFragment picks by type and places in main_frame_layout. A connectivity
 * receiver stays registered from setup until onDestroy, and a 401 reply triggers one token
 * exchange and one repeat of the status request.
 */
package cn.nj.suberbtechoa.apply;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.apply.fragment.BaoxiaoDetail_F;
import cn.nj.suberbtechoa.apply.fragment.BukaDetail_F;
import cn.nj.suberbtechoa.apply.fragment.CaigouDetail_F;
import cn.nj.suberbtechoa.apply.fragment.ChuchaiDetail_F;
import cn.nj.suberbtechoa.apply.fragment.JiabanDetail_F;
import cn.nj.suberbtechoa.apply.fragment.JiekuanDetail_F;
import cn.nj.suberbtechoa.apply.fragment.OtherDetail_F;
import cn.nj.suberbtechoa.apply.fragment.QingJiaDetail_F;
import cn.nj.suberbtechoa.apply.fragment.WaichuDetail_F;
import cn.nj.suberbtechoa.apply.fragment.YinzhangDetail_F;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplyDetailActivity extends FragmentActivity{
	/**
	 * Each fragment field starts null and is created the first time its type is shown. Later calls
	 * reuse the same instance and give it a fresh arguments bundle.
	 */
	private QingJiaDetail_F qingjia_detail_f;
	private JiabanDetail_F jiaban_detail_f;
	private ChuchaiDetail_F chuchai_detail_f;
	private OtherDetail_F other_detail_f;
	private WaichuDetail_F waichu_detail_f;
	private YinzhangDetail_F yinzhang_detail_f;
	private BukaDetail_F buka_detail_f;
	private JiekuanDetail_F jiekuan_detail_f;
	private BaoxiaoDetail_F baoxiao_detail_f;
	private CaigouDetail_F caigou_detail_f;
	/**
	 * Set on the first 401 and never cleared, so the status request is repeated at most once for
	 * the life of this activity instance.
	 */
	private boolean mTokenRetried = false;
	NetReceiver mReceiver = new NetReceiver();
	IntentFilter mFilter = new IntentFilter();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_apply_detail);
		initView();
	}
	
	private void initView() {
		// This registration is paired with the unregisterReceiver call in onDestroy, so the
		// receiver listens for connectivity changes for as long as the activity exists.
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver, mFilter);
		
		// A missing preference key yields an empty string, which is still passed through to the
		// chosen fragment unchanged.
		SharedPreferences sp = getSharedPreferences("myuser",MODE_PRIVATE);
		final String strPsonCode = sp.getString("my_user_code", "");
		final String strPsonName = sp.getString("my_employee_name", "");
		final String user_id = sp.getString("my_user_id", "");
		Intent intent1 = getIntent();
		final String strApplyID = intent1.getStringExtra("apply_id");
		// The apply_type extra must be present, because equalsIgnoreCase is called on it directly.
		// A code that matches no branch below keeps its raw value and is passed on as is.
		String strApplyType = intent1.getStringExtra("apply_type");
		final String strApplyPasserCode = intent1.getStringExtra("apply_passer_code");
		
		// Map the apply type code to its display name
		if (strApplyType.equalsIgnoreCase(Dictionary.QINJIA)){
			strApplyType = "\u8bf7\u5047\u7533\u8bf7";
		} 
		else if(strApplyType.equalsIgnoreCase(Dictionary.JIABAN)){
			strApplyType = "\u52a0\u73ed\u7533\u8bf7";
		}
		else if (strApplyType.equalsIgnoreCase(Dictionary.CHUCHAI)) {
			strApplyType = "\u51fa\u5dee\u7533\u8bf7";
		}
		else if (strApplyType.equalsIgnoreCase(Dictionary.QITA)) {
			strApplyType = "\u5176\u5b83\u7533\u8bf7";
		}
		else if (strApplyType.equalsIgnoreCase(Dictionary.WAICHU)) {
			strApplyType = "\u5916\u51fa\u7533\u8bf7";
		}
		else if (strApplyType.equalsIgnoreCase(Dictionary.YINZHANG)) {
			strApplyType = "\u5370\u7ae0\u7533\u8bf7";
		}
		else if (strApplyType.equalsIgnoreCase(Dictionary.BUKA)) {
			strApplyType = "\u8865\u5361\u7533\u8bf7";
		}
		else if (strApplyType.equalsIgnoreCase(Dictionary.JIEKUAN)) {
			strApplyType = "\u501f\u6b3e\u7533\u8bf7";
		}
		else if (strApplyType.equalsIgnoreCase(Dictionary.BAOXIAO)) {
			strApplyType = "\u62a5\u9500\u7533\u8bf7";
		}
		else if (strApplyType.equalsIgnoreCase(Dictionary.CAIGOU)) {
			strApplyType = "\u91c7\u8d2d\u7533\u8bf7";
		} 
		else if (strApplyType.equalsIgnoreCase(Dictionary.LINGYONG)) {
			strApplyType = "\u9886\u7528\u7533\u8bf7";
		} 
		else if (strApplyType.equalsIgnoreCase(Dictionary.TUIKU)) {
			strApplyType = "\u9000\u5e93\u7533\u8bf7";
		} 
		else if (strApplyType.equalsIgnoreCase(Dictionary.JIEYONG)) {
			strApplyType = "\u501f\u7528\u7533\u8bf7";
		} 
		else if (strApplyType.equalsIgnoreCase(Dictionary.GUIHUAN)) {
			strApplyType = "\u5f52\u8fd8\u7533\u8bf7";
		}
		// No fragment is added here. The screen fills only once the status reply arrives in the
		// callback below.
		findStatusOfWorkFlow(strApplyType,strApplyID,strApplyPasserCode,strPsonCode,strPsonName,user_id);
	}	

	/**
	 * Arguments are stored by position. FId goes to apply_id, sUers to apply_passer_code,
	 * strUserName to person_code, strCurrentDate to person_name and strOperationType to user_id.
	 * The callers pass the person code, person name and user id in that order, so the bundle keys
	 * line up with the values even though the parameter names do not.
	 */
	private void InitFragment(String FApplyType,String FId,String sUers,String strUserName,String strCurrentDate,String strOperationType,Boolean isWorkFlow) {
		
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Each literal tested here must equal the one assigned for the same type in initView. A
		// change to one list without the other leaves that type with an empty frame.
		if (FApplyType.equalsIgnoreCase("\u8bf7\u5047\u7533\u8bf7")){
			if (qingjia_detail_f==null) {
				qingjia_detail_f = new QingJiaDetail_F();
			}
			
			Bundle bundle = new Bundle();
			bundle.putString("apply_id", FId);
			bundle.putString("apply_passer_code", sUers);
			bundle.putString("person_code", strUserName);
			bundle.putString("person_name", strCurrentDate);
			// Only this branch, the business-trip-style branch and the outing branch store
			// user_id. The others pass fewer keys, so a fragment must not expect keys its branch
			// never puts.
			bundle.putString("user_id", strOperationType);
			bundle.putBoolean("isWorkFlow", isWorkFlow);
			qingjia_detail_f.setArguments(bundle);
			transaction.replace(R.id.main_frame_layout, qingjia_detail_f);
		}
		
		else if (FApplyType.equalsIgnoreCase("\u52a0\u73ed\u7533\u8bf7")){
			if (jiaban_detail_f==null) {
				jiaban_detail_f = new JiabanDetail_F();
			}
			
			Bundle bundle = new Bundle();
			bundle.putString("apply_id", FId);
			bundle.putString("apply_passer_code", sUers);
			bundle.putString("person_code", strUserName);
			bundle.putString("person_name", strCurrentDate);
			bundle.putBoolean("isWorkFlow", isWorkFlow);
			jiaban_detail_f.setArguments(bundle);
			transaction.replace(R.id.main_frame_layout, jiaban_detail_f);
		} 
		
		else if (FApplyType.equalsIgnoreCase("\u51fa\u5dee\u7533\u8bf7")) {
			if (chuchai_detail_f==null) {				
				chuchai_detail_f = new ChuchaiDetail_F();
			}
			Boolean isModify = false;
			// isModify comes straight from the launching intent, defaults to false, and only this
			// branch forwards it to its fragment.
			if (getIntent().getBooleanExtra("isModify", false)) {
				isModify = true;
			}
			
			Bundle bundle = new Bundle();
			bundle.putString("apply_id", FId);
			bundle.putString("apply_passer_code", sUers);
			bundle.putString("person_code", strUserName);
			bundle.putString("person_name", strCurrentDate);
			bundle.putBoolean("isWorkFlow", isWorkFlow);
			bundle.putBoolean("isModify", isModify);
			bundle.putString("user_id", strOperationType);
			chuchai_detail_f.setArguments(bundle);
			transaction.replace(R.id.main_frame_layout, chuchai_detail_f);
		}
		
		else if (FApplyType.equalsIgnoreCase("\u5176\u5b83\u7533\u8bf7")) {
			if (other_detail_f==null) {					
				other_detail_f = new OtherDetail_F();				
			}
			
			Bundle bundle = new Bundle();
			bundle.putString("apply_id", FId);
			bundle.putString("apply_passer_code", sUers);
			bundle.putString("person_code", strUserName);
			bundle.putString("person_name", strCurrentDate);
			bundle.putBoolean("isWorkFlow", isWorkFlow);
			other_detail_f.setArguments(bundle);
			transaction.replace(R.id.main_frame_layout, other_detail_f);
		}
		
		else if (FApplyType.equalsIgnoreCase("\u5916\u51fa\u7533\u8bf7")) {
			if (waichu_detail_f==null) {					
				waichu_detail_f = new WaichuDetail_F();				
			}
			
			Bundle bundle = new Bundle();
			bundle.putString("apply_id", FId);
			bundle.putString("apply_passer_code", sUers);
			bundle.putString("person_code", strUserName);
			bundle.putString("person_name", strCurrentDate);
			bundle.putString("user_id", strOperationType);
			bundle.putBoolean("isWorkFlow", isWorkFlow);
			waichu_detail_f.setArguments(bundle);			
			transaction.replace(R.id.main_frame_layout, waichu_detail_f);
		}
		
		else if (FApplyType.equalsIgnoreCase("\u5370\u7ae0\u7533\u8bf7")) {
			if (yinzhang_detail_f==null) {					
				yinzhang_detail_f = new YinzhangDetail_F();				
			}
			
			Bundle bundle = new Bundle();
			bundle.putString("apply_id", FId);
			bundle.putString("apply_passer_code", sUers);
			bundle.putString("person_code", strUserName);
			bundle.putString("person_name", strCurrentDate);
			bundle.putBoolean("isWorkFlow", isWorkFlow);
			yinzhang_detail_f.setArguments(bundle);			
			transaction.replace(R.id.main_frame_layout, yinzhang_detail_f);
		} 
		
		else if (FApplyType.equalsIgnoreCase("\u8865\u5361\u7533\u8bf7")) {
			if (buka_detail_f==null) {					
				buka_detail_f = new BukaDetail_F();				
			}
			
			Bundle bundle = new Bundle();
			bundle.putString("apply_id", FId);
			bundle.putString("apply_passer_code", sUers);
			bundle.putString("person_code", strUserName);
			bundle.putString("person_name", strCurrentDate);
			bundle.putBoolean("isWorkFlow", isWorkFlow);
			buka_detail_f.setArguments(bundle);
			transaction.replace(R.id.main_frame_layout, buka_detail_f);
		}
		
		else if (FApplyType.equalsIgnoreCase("\u501f\u6b3e\u7533\u8bf7")) {
			if (jiekuan_detail_f==null) {					
				jiekuan_detail_f = new JiekuanDetail_F();				
			}
			
			Bundle bundle = new Bundle();
			bundle.putString("apply_id", FId);
			bundle.putString("apply_passer_code", sUers);
			bundle.putString("person_code", strUserName);
			// This branch and the next two store neither person_name nor user_id, only the id,
			// passer code, person code and workflow flag.
			bundle.putBoolean("isWorkFlow", isWorkFlow);
			jiekuan_detail_f.setArguments(bundle);			
			transaction.replace(R.id.main_frame_layout, jiekuan_detail_f);
		}
		
		else if (FApplyType.equalsIgnoreCase("\u62a5\u9500\u7533\u8bf7")) {
			if (baoxiao_detail_f==null) {					
				baoxiao_detail_f = new BaoxiaoDetail_F();				
			}
			
			Bundle bundle = new Bundle();
			bundle.putString("apply_id", FId);
			bundle.putString("apply_passer_code", sUers);
			bundle.putString("person_code", strUserName);
			bundle.putBoolean("isWorkFlow", isWorkFlow);
			baoxiao_detail_f.setArguments(bundle);					
			transaction.replace(R.id.main_frame_layout, baoxiao_detail_f);			
		}		
		
		else if (FApplyType.equalsIgnoreCase("\u91c7\u8d2d\u7533\u8bf7")) {
			if (caigou_detail_f==null) {					
				caigou_detail_f = new CaigouDetail_F();				
			}
			
			Bundle bundle = new Bundle();
			bundle.putString("apply_id", FId);
			bundle.putString("apply_passer_code", sUers);
			bundle.putString("person_code", strUserName);
			bundle.putBoolean("isWorkFlow", isWorkFlow);
			caigou_detail_f.setArguments(bundle);					
			transaction.replace(R.id.main_frame_layout, caigou_detail_f);			
		}
	
		// This runs from an asynchronous HTTP callback that can arrive after the activity has
		// saved its state. A plain commit would throw in that case, while this call accepts the
		// risk of losing the change.
		transaction.commitAllowingStateLoss();
	}
	private void findStatusOfWorkFlow(final String strApplyType,final String strApplyID,
			final String strApplyPasserCode,final String strPsonCode,final String strPsonName,final String user_id){
		AsyncHttpUtils client = new AsyncHttpUtils(ApplyDetailActivity.this);
		String url = ContentLink.URL_PATH+"/phone/findStatusOfWorkFlow.action";
		RequestParams params = new RequestParams();
		
		// The server receives whatever Dictionary.getShenQingCodeByName returns for the mapped
		// string, not the raw apply_type extra.
		params.put("applyType", Dictionary.getShenQingCodeByName(strApplyType));
		
		SharedPreferences sp = getSharedPreferences("myuser",MODE_PRIVATE);
		// An absent enterprise id is sent as an empty string rather than being left out of the
		// request.
		String enterpriseId = sp.getString("my_enterprise_id", "");
		params.put("enterpriseId", enterpriseId);
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On 401 the same request is issued once more with identical arguments after the token
				// exchange call. Other failures leave the frame empty and say so.
				if(statusCode == 401 && !mTokenRetried){
					mTokenRetried = true;
					// Token expired: refresh it and retry
					AsyncHttpUtils.ExchangeToken(ApplyDetailActivity.this);
					// The same final arguments are reused, so the repeated request leads to the
					// same fragment and the same bundle values as the first one would have.
					findStatusOfWorkFlow(strApplyType, strApplyID, strApplyPasserCode, strPsonCode,strPsonName, user_id);
				} else {
					ToastUtils.showToast(ApplyDetailActivity.this, "网络请求失败，请稍后重试");
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// A success callback with any status other than 200 adds no fragment and shows no
				// toast.
				if(statusCode==200){
					String retData = new String(responseBody);
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(retData);
						// A missing or non-boolean success field counts as false. For example,
						// {"success":true,"message":""} yields isWorkFlow true, while
						// {"message":""} yields false.
						Boolean success = jsonObject.optBoolean("success", false);
						// The value is discarded, but getString throws JSONException when
						// "message" is absent. In that case control jumps to the catch, and no
						// fragment is added at all.
						jsonObject.getString("message");
						if (success) {
							InitFragment(strApplyType,strApplyID,strApplyPasserCode,strPsonCode,strPsonName,user_id,true);
						}else {
							InitFragment(strApplyType,strApplyID,strApplyPasserCode,strPsonCode,strPsonName,user_id,false);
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
	@Override
	protected void onDestroy() {
		// The receiver is unregistered before super.onDestroy, matching its registration in
		// initView.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
}
