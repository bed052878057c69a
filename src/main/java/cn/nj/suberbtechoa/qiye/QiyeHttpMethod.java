/*
 * Wraps two employee leave-setting requests, one that saves and one that fetches details, for
 * screens that supply a Context and an HttpRequest callback. submit posts the reset type, reset
 * time, leave name and an optional remark, then calls onSuccess when the server returns the
 * success code. getInfo posts the user id and leave name and passes the returned record to the
 * callback as a string map. On a 401, each request exchanges the token and resends once with the
 * same arguments and callback. The retry flags are fields of the instance, so overlapping calls to
 * the same method on one instance share a flag.
 */
package cn.nj.suberbtechoa.qiye;

import android.content.Context;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class QiyeHttpMethod {
	/**
	 * Used to build each HTTP client, to exchange the token and to show toasts.
	 */
	private Context context;
	/**
	 * Guards submit's single resend after a 401. getInfoRetried does the same for getInfo.
	 */
	private boolean submitRetried = false;
	private boolean getInfoRetried = false;
	
	public QiyeHttpMethod(Context context) {
		super();
		this.context = context;
	}
	
	/**
	 * 提交设置
	 * 
	 * @param parmUserId
	 * @param parmRestType
	 * @param parmResetTime
	 * @param parmName
	 * @param parmRemark
	 * @param request
	 */
	public void submit(final String parmUserId, final String parmRestType,
			final String parmResetTime, final String parmName,
			final String parmRemark, final HttpRequest request) {
		// A new client is created for every call, including each resend.
		AsyncHttpUtils client = new AsyncHttpUtils(context);
		String url = ContentLink.URL_PATH + "/phone/saveEmpLeaveSet.action";
		RequestParams params = new RequestParams();
		params.put("EMP_ID", parmUserId);
		params.put("resetType", parmRestType);
		params.put("resetTime", parmResetTime);
		params.put("leave_name", parmName);
		// Only the remark is optional here. The user id, reset type, reset time and leave name are
		// always sent, even when empty.
		if (!"".equals(parmRemark)) {
			params.put("remark", parmRemark);
		}
		client.post(url, params, new AsyncHttpResponseHandler() {

			@SuppressWarnings("deprecation")
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// Only 401 is retried: the token is exchanged, then the same call is made again
				// with the same callback, once. A second 401 in a row is not resent.
				if (statusCode == 401 && !submitRetried) {
					submitRetried = true;
					// Token 过期，重新获取后再次请求
					AsyncHttpUtils.ExchangeToken(context);
					submit(parmUserId, parmRestType, parmResetTime, parmName,
							parmRemark, request);
				} else {
					submitRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				submitRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String message = jsonObject.getString("message");
						// request.onSuccess runs only for result 10000001, after the toast. Other
						// results, non-200 codes and parse errors never call back; a parse error
						// shows a failure toast.
						if (return_status.equalsIgnoreCase("10000001")) {
							ToastUtils.showToast(context, "保存成功！");
							request.onSuccess();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToastUtils.showToast(context, "保存失败！");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * 查询信息
	 * @param parmUserId
	 * @param parmName
	 * @param request
	 */
	public void getInfo(final String parmUserId, final String parmName, final HttpRequest request) {
		AsyncHttpUtils client = new AsyncHttpUtils(context);
		String url = ContentLink.URL_PATH + "/phone/empLeaveDetail.action";
		RequestParams params = new RequestParams();
		params.put("EMP_ID", parmUserId);
		params.put("leave_name", parmName);
		client.post(url, params, new AsyncHttpResponseHandler() {

			@SuppressWarnings("deprecation")
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// Uses the same resend-once rule as submit, with its own flag.
				if (statusCode == 401 && !getInfoRetried) {
					getInfoRetried = true;
					// Token 过期，重新获取后再次请求
					AsyncHttpUtils.ExchangeToken(context);
					getInfo(parmUserId, parmName, request);
				} else {
					getInfoRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				getInfoRetried = false;
				// A code other than 200, or a result other than the success code, never calls
				// request.getInfo, so the caller gets no signal in those cases.
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String message = jsonObject.getString("message");
						if (return_status.equalsIgnoreCase("10000001")) {
							// If "root" is missing, this is null. The resulting
							// NullPointerException is swallowed by the generic catch, and no
							// callback is made.
							JSONObject rootObject = jsonObject
									.optJSONObject("root");
							String name = rootObject
									.optString("leave_name");
							String empId = rootObject.optString("emp_id");
							String resetType = rootObject
									.optString("resetType");
							String resetTime = rootObject
									.optString("resetTime");
							String leaveHour = rootObject
									.optString("leave_hours");
							String remark = rootObject.optString("remark");
							String leaveDays = rootObject
									.optString("leave_days");
							String leaveMins = rootObject
									.optString("leave_mins");
							String createTime = rootObject
									.optString("createTime");
							String updateTime = rootObject
									.optString("update_time");
							String id = rootObject.optString("pkId");

							// The keys copy the server's JSON field names, so callers read the
							// same names. optString turns any missing field into an empty string,
							// so no value in the map is null.
							Map<String, String> map = new HashMap<String, String>();
							map.put("leave_name", name);
							map.put("emp_id", empId);
							map.put("resetType", resetType);
							map.put("resetTime", resetTime);
							map.put("leave_hours", leaveHour);
							map.put("remark", remark);
							map.put("leave_days", leaveDays);
							map.put("leave_mins", leaveMins);
							map.put("createTime", createTime);
							map.put("update_time", updateTime);
							map.put("pkId", id);
							request.getInfo(map);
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
	 * 事件接口
	 */
	public interface HttpRequest {
		public void onSuccess();
		
		public void getInfo(Map<String, String> map);
	}
}
