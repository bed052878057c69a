/*
 * Gets the camera cloud access token in two requests and publishes it to static fields.
 * getAccessToken posts the saved appKey and appSecret. On an ok reply with data and a non-empty
 * account id, it passes the app token to getRamToken, which posts that token together with the
 * account id. Each onResult path ends in setToken, which writes the token to EzvizApplication,
 * MainFragment and WorkFragment and then calls back. An empty token is published when a reply is
 * not ok, has no data, or the account id is empty.
 */
package cn.nj.suberbtechoa.camera;

import android.content.Context;
import android.content.SharedPreferences;

import cn.nj.suberbtechoa.EzvizApplication;
import cn.nj.suberbtechoa.main.fragment.MainFragment;
import cn.nj.suberbtechoa.main.fragment.WorkFragment;
import cn.nj.suberbtechoa.utils.EZUtil;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * 取摄像头云平台的accessToken：先用绑定企业时保存的appKey、appSecret取应用令牌，
 * 再用企业的子账户（hikAccountId）换成只能看本企业摄像头的子账户令牌
 */
public class TokenControllerTest {

	/**
	 * 平台有应答后回调（令牌可能为空：企业没有摄像头权限）
	 */
	public interface GetTokenAfter {
		void onSucess();
	}

	public void getAccessToken(final Context context, final String hikAccountId, final GetTokenAfter getTokenAfter) {
		SharedPreferences sp = context.getSharedPreferences("myuser", Context.MODE_PRIVATE);
		RequestParams params = new RequestParams();
		// Keys that were never saved are sent as empty strings.
		params.put("appKey", sp.getString(EZUtil.APPKEY, ""));
		params.put("appSecret", sp.getString(EZUtil.APPSECRET, ""));
		EZUtils.cloudPost("/api/lapp/token/get", params, new EZUtils.CloudCallback() {
			@Override
			public void onResult(boolean ok, JSONObject json) {
				JSONObject data = json.optJSONObject("data");
				// 企业没有子账户或平台不给令牌时，令牌为空
				if (!ok || data == null || TextUtils.isEmptyString(hikAccountId)) {
					setToken("", getTokenAfter);
					return;
				}
				getRamToken(context, data.optString("accessToken"), hikAccountId, getTokenAfter);
			}

			@Override
			public void onError(String message) {
				ToastUtils.showToast(context, message);
			}
		});
	}

	/**
	 * 用应用令牌换子账户令牌
	 */
	private void getRamToken(final Context context, String appToken, String accountId, final GetTokenAfter getTokenAfter) {
		RequestParams params = new RequestParams();
		params.put("accessToken", appToken);
		params.put("accountId", accountId);
		EZUtils.cloudPost("/api/lapp/ram/token/get", params, new EZUtils.CloudCallback() {
			@Override
			public void onResult(boolean ok, JSONObject json) {
				JSONObject data = json.optJSONObject("data");
				// Without ok and a data object the token becomes empty, which the class comment
				// treats as the enterprise having no camera permission.
				setToken(ok && data != null ? data.optString("accessToken") : "", getTokenAfter);
			}

			@Override
			public void onError(String message) {
				ToastUtils.showToast(context, message);
			}
		});
	}

	/**
	 * 令牌存到应用和首页、工作页（视频监控菜单读它们）
	 */
	private void setToken(String token, GetTokenAfter getTokenAfter) {
		// All three fields are set before the callback runs, so getTokenAfter can read any of
		// them.
		EzvizApplication.accessToken = token;
		MainFragment.accessToken = token;
		WorkFragment.accessToken = token;
		getTokenAfter.onSucess();
	}
}
