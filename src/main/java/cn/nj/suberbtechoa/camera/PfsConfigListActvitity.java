/*
 * Reads and toggles a camera's pfs switch, which the toast calls 客流统计. onCreate takes the camera
 * and device info parcelables from the intent and asks the switch-status endpoint for the current
 * state. The button label then carries that state: 关闭 while enabled and 开启 while disabled. Tapping
 * the button posts the opposite value to the switch-set endpoint, and on success the label flips.
 * updatePfsRow links the configuration row to PfsConfigActivity only while the switch is on.
 */
package cn.nj.suberbtechoa.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.EzvizApplication;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.AndroidUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * pfs配置
 */
public class PfsConfigListActvitity extends Activity {

	ImageView imgBack;
	Button btn_pfs_switch;
	RelativeLayout rl_pfs_config;
	private EZDeviceInfo mDeviceInfo = null;
	private EZCameraInfo mCameraInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pfs_config_list_actvitity);
		Intent intent = getIntent();
		if (intent != null) {
			mCameraInfo = (EZCameraInfo) intent.getParcelableExtra("com.videogo.EXTRA_CAMERA_INFO");
			mDeviceInfo = (EZDeviceInfo) intent.getParcelableExtra("com.videogo.EXTRA_DEVICE_INFO");
		}
		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btn_pfs_switch = (Button) findViewById(R.id.btn_pfs_switch);
		rl_pfs_config = (RelativeLayout) findViewById(R.id.rl_pfs_config);

		// mDeviceInfo is dereferenced here, so the screen needs the EXTRA_DEVICE_INFO extra to
		// start.
		checkSupportPfs(mDeviceInfo.getDeviceSerial());

		btn_pfs_switch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!AndroidUtils.isFastClick()) {
					// isFastClick debounces repeated taps. Label 开启 means the switch is off, so 1
					// is sent to turn it on; any other label sends 0.
					setConfig(mDeviceInfo.getDeviceSerial(), btn_pfs_switch.getText().toString().equals("开启") ? 1 : 0);
				}
			}
		});

	}

	/**
	 * If the reply has code 200 and data.enable is 1, the label becomes 关闭 and the row is linked.
	 * Any other enable value shows a toast and sets 开启. A different code leaves the label as the
	 * layout set it, and a network failure is only logged.
	 */
	public void checkSupportPfs(String deviceSerial) {
		AsyncHttpClient client = new AsyncHttpClient();
		String url = ContentLink.URL_EZ_CAMERA_PFS_SWITCH_STATUS;
		RequestParams params = new RequestParams();
		// The token is added only when the application holds a non-empty one; otherwise the
		// request goes out without it.
		if (EzvizApplication.accessToken != null && !"".equals(EzvizApplication.accessToken)) {
			params.put("accessToken", EzvizApplication.accessToken);
		}
		params.put("deviceSerial", deviceSerial);

		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						if (jsonObject.optString("code").equalsIgnoreCase("200")) {
							// optJSONObject returns null when data is absent, and the call on it
							// then throws. The generic catch below takes that, leaving the label
							// unchanged.
							if (jsonObject.optJSONObject("data").optInt("enable") == 1) {
								btn_pfs_switch.setText("关闭");
								// This check attaches the row listener; setConfig updates it when
								// the switch is changed from this screen.
								updatePfsRow(true);
							} else {
								ToastUtils.showToast(PfsConfigListActvitity.this, "请开启客流统计开关");
								btn_pfs_switch.setText("开启");
							}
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

	// enable: 开关状态，0-关闭，1-开启
	public void setConfig(String deviceSerial, int enable) {
		AsyncHttpClient client = new AsyncHttpClient();
		String url = ContentLink.URL_EZ_CAMERA_PFS_SWITCH_SET;
		RequestParams params = new RequestParams();
		if (EzvizApplication.accessToken != null && !"".equals(EzvizApplication.accessToken)) {
			params.put("accessToken", EzvizApplication.accessToken);
		}
		params.put("deviceSerial", deviceSerial);
		params.put("enable", enable);
		// Channel 1 is always targeted, whatever channels the device reports.
		params.put("channelNo", 1);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				ToastUtils.showToast(PfsConfigListActvitity.this, "设置失败");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						if (jsonObject.optString("code").equalsIgnoreCase("200")) {
							// The label is flipped locally rather than read back from the reply.
							// For example, 开启 sends 1, a code-200 reply turns the label into 关闭,
							// and the row becomes active.
							if (btn_pfs_switch.getText().equals("关闭")) {
								btn_pfs_switch.setText("开启");
							} else {
								btn_pfs_switch.setText("关闭");
							}
							updatePfsRow(btn_pfs_switch.getText().toString().equals("关闭"));
							ToastUtils.showToast(PfsConfigListActvitity.this, "设置成功");
						} else {
							ToastUtils.showToast(PfsConfigListActvitity.this, "设置失败");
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
	 * true attaches a listener that opens PfsConfigActivity with the same two parcelables. false
	 * removes it, so taps on the row do nothing.
	 */
	private void updatePfsRow(boolean enabled) {
		if (!enabled) {
			rl_pfs_config.setOnClickListener(null);
			return;
		}
		rl_pfs_config.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PfsConfigListActvitity.this, PfsConfigActivity.class);
				intent.putExtra("com.videogo.EXTRA_CAMERA_INFO", mCameraInfo);
				intent.putExtra("com.videogo.EXTRA_DEVICE_INFO", mDeviceInfo);
				startActivity(intent);
			}
		});
	}

}
