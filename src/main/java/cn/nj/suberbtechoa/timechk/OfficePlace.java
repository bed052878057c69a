/*
 * Fetches one employee's office locations from the server and caches them as a list of LocLatLng
 * in shared preferences, then reports the outcome through the Befor callback. getOfficePlace first
 * clears the cached list and then posts the request. onSuccess parses and stores the list, while
 * onFailure may exchange the token and call getOfficePlace once more. The static retry flag is
 * shared by every call and allows at most one retry after a 401.
 */
package cn.nj.suberbtechoa.timechk;

import android.content.Context;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.model.LocLatLng;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.SharedPerferenceUtil;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfficePlace {
	/**
	 * Set when a 401 starts a retry. Cleared on any success or on a failure that does not retry,
	 * so a second 401 in a row ends the chain.
	 */
	private static boolean officePlaceRetried = false;
	
	public interface Befor {
		public void onError();
		public void onSucces();
	}

	public static void getOfficePlace(final Context context, final String strUserId, final Befor befor){
		AsyncHttpUtils client =new AsyncHttpUtils(context);
		String url=ContentLink.URL_PATH
				+ "/phone/getOfficePlace.action";
		RequestParams params = new RequestParams();
		params.put("employeeId", strUserId);
		// When context is null nothing is sent and no callback fires.
		if(context != null){
			// Clearing the cache before the request means a failed or empty reply leaves no places
			// stored from an earlier call.
			SharedPerferenceUtil.saveObject(context, null, 
					SharedPerferenceUtil.LATLNG, 
					SharedPerferenceUtil.LATLNG_OBJ);
			client.post(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					error.printStackTrace();
					// onError is reported even when a retry is about to start, so a caller can see
					// onError and later onSucces for one request.
					if (befor != null) {
						befor.onError();
					}
					if (statusCode == 401 && !officePlaceRetried) {
						officePlaceRetried = true;
						AsyncHttpUtils.ExchangeToken(context);
						OfficePlace.getOfficePlace(context, strUserId, befor);
					} else {
						officePlaceRetried = false;
					}
					
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					officePlaceRetried = false;
					if (statusCode == 200) {
						String retData = new String(responseBody);
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(retData);
							String result = jsonObject.getString("result");
							// Any other result value goes to onError and leaves the cache cleared.
							if(result.equalsIgnoreCase("10000001")) {
								 List<LocLatLng> list=new ArrayList<LocLatLng>();
								 JSONArray jsonArray = jsonObject.optJSONArray("officePlace");
								 int iArrSize = jsonArray.length();
								 // An empty array reports success but keeps the cache cleared, as
								 // set before the request.
								 if(iArrSize==0){
									 befor.onSucces();
									 return ;
								 }
								 for (int i = 0; i < iArrSize; i++) {
									JSONObject jsonItemObj = jsonArray.optJSONObject(i);
									String officeName = jsonItemObj.optString("officeName");
									// optDouble yields NaN when a key is missing, so an item
									// without coordinates is still stored.
									double lat = jsonItemObj.optDouble("lat");
									double lng = jsonItemObj.optDouble("lng");
									double precisionRange = jsonItemObj.optDouble("precisionRange");
									LocLatLng latlng=new LocLatLng();
									latlng.setName(officeName);
									latlng.setPrecisionRange(precisionRange);
									latlng.setLat(lat);
									latlng.setLng(lng);
									list.add(latlng);
								}
								 SharedPerferenceUtil.saveObject(context, list, 
											SharedPerferenceUtil.LATLNG, 
											SharedPerferenceUtil.LATLNG_OBJ);
								 befor.onSucces();
							} else {
								befor.onError();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							if (befor != null) {
								befor.onError();
							}
						} catch (Exception e) {
							e.printStackTrace();
							if (befor != null) {
								befor.onError();
							}
						}
					}
				}
			});
		}
	}
}
