/*
 * Posts a read reply (apply id, reader code, reader content) to the server and hands the JSON
 * "result" string, or the failure, to the ReadonSuccess callback given at construction. sendHuiZhi
 * may call itself once from its own failure handler, and the huiZhiRetried flag on the instance
 * decides whether a 401 gets that resend.
 */
package cn.nj.suberbtechoa.utils;

import android.content.Context;

import cn.nj.suberbtechoa.ContentLink;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplyUtil {
	/**
	 * Set before the single 401 resend and cleared on any success or other failure, so a second
	 * 401 in a row is passed on without another resend; calls made on one instance share this
	 * flag.
	 */
	private boolean huiZhiRetried = false;
	private Context context;
	private ReadonSuccess isSuccess;

	public ReplyUtil(Context context, ReadonSuccess isSuccess) {
		this.context = context;
		this.isSuccess = isSuccess;
	}

	/**
	 * 已阅
	 */
	public void sendHuiZhi(final String parmApplyId, final String parmEmpCode,
			final String parmEmpContent) {
		AsyncHttpUtils client = new AsyncHttpUtils(context);
		String url = ContentLink.URL_PATH
				+ "/phone/replyApplyReader.action";
		RequestParams params = new RequestParams();
		params.put("apply_id", parmApplyId);
		params.put("reader_code", parmEmpCode);
		params.put("reader_content", parmEmpContent);

		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				isSuccess.onFailure(statusCode, headers, responseBody, error);
				// onFailure is reported first. A 401 then exchanges the token and resends once with
				// the same arguments.
				if (statusCode == 401 && !huiZhiRetried) {
					huiZhiRetried = true;
					AsyncHttpUtils.ExchangeToken(context);
					sendHuiZhi(parmApplyId, parmEmpCode, parmEmpContent);
				} else {
					huiZhiRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				huiZhiRetried = false;
				// A non-200 success gives the caller no callback at all; unparsable JSON is reported through onFailure.
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsobj = new JSONObject(retData);
						// A body without a "result" key also throws JSONException and ends in
						// onFailure.
						String return_status = jsobj.getString("result");
						isSuccess.onSuccess(return_status);
					} catch (JSONException e) {
						e.printStackTrace();
						isSuccess.onFailure(statusCode, headers, responseBody, e);
					}
				}
			}

		});

	}

	/**
	 * After a 401 the caller can receive onFailure and then, from the resend, a second callback
	 * for the same request.
	 */
	public interface ReadonSuccess {
		void onFailure(int statusCode, Header[] headers, byte[] responseBody,
				Throwable error);

		void onSuccess(String result);
	}
}
