/*
 * Asks the server for its current time and compares it with the enterprise term time cached by
 * SharedPerferenceUtil, reporting the outcome to a listener as one of the int constants.
 * isLastDate compares the times with a date pattern and calls back on every outcome. isAmonth
 * works out the days left to the end of the term day and calls back only when the term ends within
 * 30 days or has passed and the matching toast flag in the stored TermTimeInfo is set. Both retry
 * once after a 401, refreshing the token first; the retry flags are static, so all calls in
 * progress share them.
 */
package cn.nj.suberbtechoa.utils;

import android.content.Context;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.model.EnterpriceInfo;
import cn.nj.suberbtechoa.model.TermTimeInfo;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class GetServerTime {
	private static boolean lastDateRetried = false;
	private static boolean aMonthRetried = false;

	public static final int ERROR = -1;
	public static final int ZHENGCHANG = 1;
	public static final int NODATA = 0;
	public static final int DEFAULT = 200;
	public static final int GUOQI = 3;
	public static final int NOAMONTH = -4;

	public interface LastDate {
		void onSuccess(int status);
	}

	public static void isLastDate(final Context context,
			final String gEnterpriseId, final LastDate lastDate) {

		// The constructor may refresh the token, and it adds the stored headers to the shared
		// client before the post below.
		AsyncHttpUtils client = new AsyncHttpUtils(context);
		String url = ContentLink.URL_PATH + "/phone/getServerTime.action";
		// 构建参数
		RequestParams params = new RequestParams();
		// 以下为必添
		params.put("enterpriseId", gEnterpriseId);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// ERROR is reported before the 401 retry, so one listener can receive two
				// statuses. A 401 is refreshed and retried once.
				lastDate.onSuccess(ERROR);
				if (statusCode == 401 && !lastDateRetried) {
					lastDateRetried = true;
					// accessToken过期
					AsyncHttpUtils.ExchangeToken(context);
					// 重新赋值后重传
					isLastDate(context, gEnterpriseId, lastDate);
				} else {
					// Any other failure, or a second 401 right after a retry, ends here with ERROR
					// already reported, and resets the flag so a later call may retry again.
					lastDateRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// Reset so the next 401 from any caller gets one retry.
				lastDateRetried = false;
				// Other success statuses produce no callback at all.
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						jsonObject.getString("message");
						// Any other result code gives NODATA.
						if (return_status.equalsIgnoreCase("10000001")) {
							String strCurTime = jsonObject
									.getString("severTime");
							// If no enterprise info is cached, the null dereference below lands in
							// the generic catch and reports ERROR.
							EnterpriceInfo mEnterpriceInfo = (EnterpriceInfo) SharedPerferenceUtil
									.readObject(context,
											SharedPerferenceUtil.QIYEINFO,
											SharedPerferenceUtil.QIYEINFO_OBJ);

							// 企业到期时间
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");

							// The parse results are discarded; these calls make a badly formatted
							// time throw ParseException, which the generic catch turns into ERROR.
							sdf.parse(strCurTime);
							sdf.parse(mEnterpriceInfo.getTermTime());
							boolean flag = CalendarUtil.onlySameAndSmall(
									mEnterpriceInfo.getTermTime(), strCurTime,
									"yyyy-MM-dd");
							if (flag) {
								lastDate.onSuccess(ZHENGCHANG);
							} else {
								lastDate.onSuccess(GUOQI);
							}
						} else {
							lastDate.onSuccess(NODATA);
						}
					} catch (JSONException e) {
						lastDate.onSuccess(ERROR);
						e.printStackTrace();
					} catch (Exception e) {
						lastDate.onSuccess(ERROR);
						e.printStackTrace();
					}
				}

			}
		});

	}

	/***
	 * 是否过期
	 * 
	 * @param context
	 * @param type
	 * @return
	 */
	public static boolean isGuoqi(Context context, final int type) {
		return true;

	}

	public interface AMonth {
		void onSuccess(int status, String termTime);
	}

	/**
	 * Unlike isLastDate, failures are never passed to the listener, and neither is a term 30 or
	 * more days away.
	 */
	public static void isAmonth(final Context context,
			final String gEnterpriseId, final AMonth aMonth) {
		AsyncHttpUtils client = new AsyncHttpUtils(context);
		String url = ContentLink.URL_PATH + "/phone/getServerTime.action";
		// 构建参数
		RequestParams params = new RequestParams();
		// 以下为必添
		params.put("enterpriseId", gEnterpriseId);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// Same single retry as isLastDate, using its own static flag.
				if (statusCode == 401 && !aMonthRetried) {
					aMonthRetried = true;
					// accessToken过期
					AsyncHttpUtils.ExchangeToken(context);
					// 重新赋值后重传
					isAmonth(context, gEnterpriseId, aMonth);
				} else {
					aMonthRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				aMonthRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {

						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						jsonObject.getString("message");
						if (return_status.equalsIgnoreCase("10000001")) {
							TermTimeInfo termTimeInfo = (TermTimeInfo) SharedPerferenceUtil
									.readObject(context,
											SharedPerferenceUtil.ISGUOQI,
											SharedPerferenceUtil.TERMTIME);

							String strCurTime = jsonObject
									.getString("severTime");
							EnterpriceInfo mEnterpriceInfo = (EnterpriceInfo) SharedPerferenceUtil
									.readObject(context,
											SharedPerferenceUtil.QIYEINFO,
											SharedPerferenceUtil.QIYEINFO_OBJ);
							// 企业到期时间
							String termTime = mEnterpriceInfo.getTermTime()
									+ " 23:59:59";
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");

							sdf.parse(strCurTime);
							sdf.parse(termTime);
							CalendarUtil.onlySameAndSmall(
									termTime, strCurTime,
									"yyyy-MM-dd HH:mm:ss");
							// Divides by 60 and then by 24; a value of 43200 gives day 30.0, which
							// falls outside the warning window below.
							double day = CalendarUtil.getMinithes(termTime,
									strCurTime, "yyyy-MM-dd HH:mm:ss") / 60.0 / 24.0;
							// On the first run, creates the record with both toast flags on and
							// stores it.
							if (termTimeInfo == null) {
								termTimeInfo = new TermTimeInfo();
								termTimeInfo.setNowTermTime(mEnterpriceInfo
										.getTermTime());
								termTimeInfo.setToast(true);
								termTimeInfo.setGuoQiToast(true);
								SharedPerferenceUtil.saveObject(context,
										termTimeInfo, SharedPerferenceUtil.ISGUOQI,
										SharedPerferenceUtil.TERMTIME);
							}
							// A changed term time in the enterprise info turns both flags back on,
							// so a new term warns again.
							if (!mEnterpriceInfo.getTermTime().equals(
									termTimeInfo.getNowTermTime())) {
								termTimeInfo.setNowTermTime(mEnterpriceInfo
										.getTermTime());
								termTimeInfo.setToast(true);
								termTimeInfo.setGuoQiToast(true);
								SharedPerferenceUtil.saveObject(context,
										termTimeInfo, SharedPerferenceUtil.ISGUOQI,
										SharedPerferenceUtil.TERMTIME);
							}
							// Example: day 12.5 reports NOAMONTH if isToast is set; day -0.2
							// reports GUOQI if isGuoQiToast is set; day 30.0 or more reports
							// nothing.
							if (day < 30 && day >= 0) {

								if (termTimeInfo.isToast()) {
									aMonth.onSuccess(NOAMONTH, termTime);
								}
							} else {
								if (day < 0 && termTimeInfo.isGuoQiToast()) {
									aMonth.onSuccess(GUOQI, termTime);
								}
							}
						}
					} catch (JSONException e) {
						// Parse, JSON and null errors are only logged; the listener is not called.
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		});

	}
}
