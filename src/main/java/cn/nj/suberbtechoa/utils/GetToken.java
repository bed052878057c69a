/*
 * Fetches a fresh instant-messaging token for an employee code from the server and stores it in
 * the "imtoken" preferences under my_token_value. The request sends the login credentials saved in
 * the "jsessionid" preferences as headers, so a login (which writes those keys) has to come first.
 * The client is synchronous, so the response handler runs before GetTokenVaule returns; since the
 * call blocks on the network, it belongs off the main thread.
 */
package cn.nj.suberbtechoa.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cn.nj.suberbtechoa.ContentLink;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 重新获取即时通讯（融云）的 token
 */
public class GetToken {

	private Context mContext;

	public GetToken(Context context) {
		mContext = context;
	}

	/**
	 * 用用户编号取 token，存到 "imtoken" 的 my_token_value。同步请求：返回时已保存，调用方随后即可读取
	 */
	public void GetTokenVaule(String usrCode) {
		SharedPreferences sp = mContext.getSharedPreferences("jsessionid", Context.MODE_PRIVATE);
		SyncHttpClient client = new SyncHttpClient();
		// Missing credentials are sent as empty header values rather than being left out.
		client.addHeader("accesstoken", sp.getString("LoginToken", ""));
		client.addHeader("employeeid", sp.getString("LoginTokenUserId", ""));
		RequestParams params = new RequestParams();
		params.put("emp_code", usrCode);
		client.get(ContentLink.URL_PATH + "/phone/getToken.action", params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONObject jsonObject = new JSONObject(new String(responseBody));
					// Only a result string equal to "10000001" saves the token; any other result,
					// a malformed body or a request failure leaves the stored token unchanged.
					if ("10000001".equalsIgnoreCase(jsonObject.getString("result"))) {
						String token = jsonObject.getJSONObject("root").getString("token");
						mContext.getSharedPreferences("imtoken", Context.MODE_PRIVATE).edit()
								.putString("my_token_value", token).commit();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
