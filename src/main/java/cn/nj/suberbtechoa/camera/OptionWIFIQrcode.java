/*
 * Shows a Wi-Fi QR code for configuring a camera and submits the camera's registration to the
 * server. onCreate first reads intent extras and the stored enterprise and user ids. It then calls
 * checkPassword, which compares the SSID sent by the previous screen with the one now connected.
 * If they match, the code is drawn from the current SSID, the password extra and the connected
 * access point's BSSID. If they differ, Addflag is cleared, a dialog offers to return to
 * OptionWIFI2 and the submit row is hidden. Tapping submit posts the camera fields from the item
 * map through submitData, which closes the screen with result 10 when the server reports no
 * validation error.
 */
package cn.nj.suberbtechoa.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.my.MyQrCodeActivity;
import cn.nj.suberbtechoa.utils.AndroidUtils;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;

import com.google.zxing.WriterException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 摄像机配置，显示二维码
 */
public class OptionWIFIQrcode extends Activity {
	ImageView iv_qrcode,imgBack;
	TextView tv_fail_hint;

	String str_qr_code = "";

	private String gEnterpriseId, userId;
	private Dialog progressDialog;
	/**
	 * Guards the single retry after a 401; the submit button resets it, so each tap gets one retry
	 * of its own.
	 */
	private boolean tokenRetried = false;
	 RelativeLayout rll_submit;
	 TextView tv_submitmessage;
	/**
	 * Camera fields passed in by the previous screen. They are read by key on submit and handed
	 * back to OptionWIFI2 unchanged if the Wi-Fi has changed.
	 */
	private Map<String, String> map;
	 String ssidnow = "";
	 String ssidIntent = "";
	 String password = "";
	 /**
	  * Separates the three QR fields, so the code holds SSID, password and BSSID on separate
	  * CRLF-terminated lines.
	  */
	 String divide="\r\n";//回车
   private String cameraNum;
   Boolean isAdd=true;
   /**
    * Cleared only by checkPassword when the SSIDs differ; onCreate reads it afterwards to choose
    * between drawing the code and hiding the submit row.
    */
   Boolean Addflag=true;
   String groupId = "";
   String groupName = "";
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_option_wifiqrcode);

		iv_qrcode = (ImageView) findViewById(R.id.iv_qrcode);
		tv_fail_hint = (TextView) findViewById(R.id.tv_fail_hint);

		
		imgBack= (ImageView) findViewById(R.id.imgBack);
		imgBack.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		password = getIntent().getStringExtra("password");

		cameraNum = getIntent().getStringExtra("num");
		map = (Map<String, String>) getIntent().getSerializableExtra("item");
		rll_submit= (RelativeLayout) findViewById(R.id.rll_submit);
		 tv_submitmessage=(TextView) findViewById(R.id.tv_submitmessage);
		SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
		gEnterpriseId = sp.getString("my_enterprise_id", "");
		userId = sp.getString("my_user_id", "");
		groupId=getIntent().getStringExtra("groupId"); 
		groupName =getIntent().getStringExtra("groupName"); 
		 // One dialog is built here and reused, shown at the start of every submitData call and
		 // dismissed in both response callbacks.
		 progressDialog = new Dialog(this,R.style.progress_dialog);
		 progressDialog.setContentView(R.layout.dialog_progress);
		 progressDialog.setCancelable(true);
		 progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		 TextView msg=(TextView)progressDialog.findViewById(R.id.id_tv_loadingmsg);
		 msg.setText("努力提交中");
		 rll_submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The values are read at tap time from the map captured in onCreate; xh is passed
				// on as the optional cameraType.
				String Xlh= map.get("xlh");
				String name=	map.get("name");
				String phone=	map.get("phone");
				String yzm=		map.get("yzm");
				String xh=		map.get("xh");
				
				
				tokenRetried = false;
				submitData(Xlh, name, phone, yzm,xh);
				
			}
		});
		 // Must be set before checkPassword runs, because that method compares it with ssidIntent.
		 ssidnow = TextUtils.getNotEmptyString(AndroidUtils.getConnectWifiSsid(this));
		 ssidIntent = getIntent().getStringExtra("ssid");
		// Has to run before the Addflag test below, since it is the only place that clears the
		// flag.
		checkPassword();
		if(Addflag){
		// With SSID office, password abc123 and BSSID 11:22:33:44:55:66, the content is office,
		// CRLF, abc123, CRLF, 11:22:33:44:55:66. Concatenation writes a null BSSID as the text
		// null.
		String qrContent = ssidnow+divide+password+divide+getConnectedWifiMacAddress(this);
	
			try {
				Bitmap bitmap = MyQrCodeActivity.createQRCode(qrContent);
				iv_qrcode.setImageBitmap(bitmap);
			} catch (WriterException e) {
				e.printStackTrace();
				ToastUtils.showToast(this, "二维码生成错误");
			}
		}else{
			rll_submit.setVisibility(View.GONE);
		}
	}
	/**
	 * Returns the BSSID, which is the MAC address of the connected access point, not of the phone.
	 * It returns null when the Wi-Fi service or its connection info is unavailable.
	 */
	public static String getConnectedWifiMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String macAddress = null;
        if (wifi != null) {
            WifiInfo info = wifi.getConnectionInfo();
            if (info != null) {
                macAddress = info.getBSSID();
            }
  
        }
        return macAddress;
    }
 
  /**
   * Builds the mismatch dialog but shows it only when the intent SSID differs from the connected
   * one. OK restarts configuration in OptionWIFI2 with the same extras and closes this screen.
   * Cancel only dismisses, leaving this screen with no QR code and no submit row.
   */
  private void  checkPassword() {
	  //1.得到布局实例
	  View view_custom_dlg = LayoutInflater.from(this).inflate(
				R.layout.dialog_option_wifi_qrcode, null);
	  //自定义Dialog样式
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				R.style.Theme_Transparent);

		builder.setView(view_custom_dlg); 
	  TextView tv_message= (TextView) view_custom_dlg.findViewById(R.id.tv_message);
		
		
		Boolean flag = false;
		
		if (!ssidIntent.equals(ssidnow)) {
			tv_message.setText("wifi发生变更，请重新配置wifi信息");
			flag=true;
			Addflag=false;
		} 
		
		if (flag) {
			// builder.show returns the dialog instance that both button listeners dismiss.
			final Dialog dlg = builder.show();
			// 监听确定按钮
			view_custom_dlg.findViewById(R.id.rll_ok).setOnClickListener( new View.OnClickListener() {			
			 	@Override			 		
			 		public void onClick(View v) {
							Intent intent = new Intent(OptionWIFIQrcode.this,OptionWIFI2.class);
						    intent.putExtra("num", cameraNum);
						    intent.putExtra("item", (Serializable) map);
							    intent.putExtra("isAdd", isAdd);
							    intent.putExtra("groupId", groupId);
							    intent.putExtra("groupName", groupName);
							    // OptionWIFI2's result 10 goes on to this screen's caller.
							    intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
							startActivity(intent);
						finish();
						dlg.dismiss();
						}
			 	});
			
			view_custom_dlg.findViewById(R.id.rll_cancel).setOnClickListener( new View.OnClickListener() {
				public void onClick(View v) {
				
				dlg.dismiss();
				}
			});
		} 
	  
  }
	
	/** 提交数据 */
	private void submitData(final String pDeviceSerial, final String name,final String phone, final String pValidateCode, final String pType) {
		// Posts the serial, name, group, validate code, enterprise id and user id to the save
		// action.
		progressDialog.show();
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		
		String url = ContentLink.URL_PATH + "/phone/saveSysEyeCameraWithGroupInfo.action";
		RequestParams params = new RequestParams();
		params.put("enterprisePkId", gEnterpriseId);
		params.put("deviceSerial", pDeviceSerial);
		
		params.put("userPkId", userId);
		params.put("setName", name);
		params.put("groupName", groupName);
		params.put("groupId", groupId);
		params.put("validateCode", pValidateCode);
		// cameraType is sent only when xh is not empty, so an empty type leaves the parameter out
		// entirely.
		if(!"".equals(pType)){
			params.put("cameraType", pType);
		}
		client.post(url, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// The dialog is dismissed before any retry, and submitData shows it again for the
				// resubmission.
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				// Exchanges the token, then resubmits once with the same arguments.
				if(statusCode == 401 && !tokenRetried){
					tokenRetried = true;
					AsyncHttpUtils.ExchangeToken(OptionWIFIQrcode.this);
					//递归
					submitData(pDeviceSerial, name, phone, pValidateCode, pType);
				}
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						/*{"validateResult":""}*/
						JSONObject jsonObject = new JSONObject(retData);
						// An empty validateResult means the camera was saved. Any other text is
						// the server's message, shown as a toast while the screen stays open. A
						// missing key throws and is only logged.
						String return_status = jsonObject.getString("validateResult");
						if("".equalsIgnoreCase(return_status)){
							ToastUtils.showToast(OptionWIFIQrcode.this,"保存成功！");
							// Result 10 tells the caller that the camera was saved.
							setResult(10);
							finish();
						} else {
							ToastUtils.showToast(OptionWIFIQrcode.this,return_status);
						}
					}catch (JSONException e) {
						e.printStackTrace();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		});
	}
}
