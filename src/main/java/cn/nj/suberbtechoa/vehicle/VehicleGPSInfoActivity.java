/*
 * Shows one vehicle's latest position and device details, plus a street address for that position.
 * onCreate creates the GeoCoder before initView, because initView registers this activity as the
 * coder's listener and then starts the GetMyVehicleTrack request. A successful reply fills the
 * text fields through setInfo. When both coordinates are present, it also starts a reverse lookup
 * whose result arrives in onGetReverseGeoCodeResult and fills the address field. onDestroy
 * releases the network receiver and the coder.
 */
package cn.nj.suberbtechoa.vehicle;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.CalendarUtil;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.TextUtils;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleGPSInfoActivity extends Activity implements
		OnGetGeoCoderResultListener {
	/**
	 * Set while one 401 retry is pending, so a second 401 stops instead of looping; any success or
	 * other failure clears it.
	 */
	private boolean trackRetried = false;

	private String gCar_code;
	NetReceiver mReceiver = new NetReceiver();
	IntentFilter mFilter = new IntentFilter();
	private TextView txt_name;
	private TextView txt_type;
	private TextView txt_no;
	private TextView txt_sim;
	private TextView txt_zt;
	private TextView txt_loc_time;
	private TextView txt_tx_time;
	private TextView txt_speed;
	private TextView txt_jd;
	private TextView txt_wd;
	private TextView txt_dz;
	private TextView txt_endtime;
	private TextView txt_carno;
	/**
	 * A single coder for the activity: created in onCreate, given this activity as listener in
	 * initView, and destroyed in onDestroy.
	 */
	GeoCoder mSearch = null;//根据坐标获取地址

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_gps_info);
		mSearch = GeoCoder.newInstance();
		initView();
	}

	private void initView() {

		// 注册网络状态监听
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver, mFilter);

		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		Intent intent = getIntent();
		String car_code = intent.getStringExtra("car_code");
		gCar_code = car_code;
		txt_name = (TextView) findViewById(R.id.txt_name);
		txt_type = (TextView) findViewById(R.id.txt_type);
		txt_no = (TextView) findViewById(R.id.txt_no);
		txt_sim = (TextView) findViewById(R.id.txt_sim);
		txt_zt = (TextView) findViewById(R.id.txt_zt);
		txt_loc_time = (TextView) findViewById(R.id.txt_loc_time);
		txt_tx_time = (TextView) findViewById(R.id.txt_tx_time);
		txt_speed = (TextView) findViewById(R.id.txt_speed);
		txt_jd = (TextView) findViewById(R.id.txt_jd);
		txt_wd = (TextView) findViewById(R.id.txt_wd);
		txt_dz = (TextView) findViewById(R.id.txt_dz);
		txt_endtime = (TextView) findViewById(R.id.txt_endtime);
		txt_carno = (TextView) findViewById(R.id.txt_carno);
		
		mSearch.setOnGetGeoCodeResultListener(this);
		GetMyVehicleTrack(car_code);
	}

	private void setInfo(String name, String type, String no, String sim,
			String zt, String loc_time, String speed, String jd, String wd,
			String endtime,String carno) {

		txt_name.setText(name);
		txt_type.setText(type);
		txt_no.setText(no);
		txt_sim.setText(sim);
		
		// Maps the four known status codes to labels; any other value, such as "1" or an empty
		// string, blanks the field.
		if("0".equals(zt)){
			txt_zt.setText("未激活");
		}else if("2".equals(zt)){
			txt_zt.setText("离线");
		}else if("3".equals(zt)){
			txt_zt.setText("行驶中");
		}else if("4".equals(zt)){
			txt_zt.setText("静止");
		}else{
			txt_zt.setText("");
		}
		
		
		txt_loc_time.setText(loc_time);
		// Shows the device's current time at the moment the reply is displayed, not a value taken
		// from the reply.
		txt_tx_time.setText(new CalendarUtil().getNowTime("yyyy-MM-dd HH:mm:ss")) ;
		txt_speed.setText(speed + "km/h");
		// The caller passes longitude as jd and latitude as wd.
		txt_jd.setText(jd);
		txt_wd.setText(wd);
		txt_endtime.setText(endtime);
		txt_carno.setText(carno);
	}

	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		// The coder lives as long as the activity, so it is released here together with the
		// receiver.
		mSearch.destroy();
		super.onDestroy();
	}

	/**
	 * 获取车辆的定位信息
	 */

	private void GetMyVehicleTrack(String car_code) {
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/GPS/GPSDetail.action";
		RequestParams params = new RequestParams();
		params.put("carID", car_code);

		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On 401 the token is exchanged and the same request is repeated once.
				if (statusCode == 401 && !trackRetried) {
					trackRetried = true;
					AsyncHttpUtils.ExchangeToken(VehicleGPSInfoActivity.this);
					// The retry resends the same carID after the token exchange.
					GetMyVehicleTrack(car_code);
				} else {
					trackRetried = false;
				}
				Log.v("ttt", "未收到数据");
			}

			@SuppressWarnings("static-access")
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				trackRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.optString("result");
						// Fields are read only when result equals this code; otherwise nothing on
						// screen changes.
						if (return_status.equalsIgnoreCase("10000001")) {

							JSONObject jsonItemObj = jsonObject
									.optJSONObject("root");
							String carNO = TextUtils.getNotEmptyString(
									jsonItemObj.optString("carNO"));
							String latiTude = TextUtils.getNotEmptyString(
									jsonItemObj.optString("latiTude"));
							String longiTude = TextUtils.getNotEmptyString(
									jsonItemObj.optString("longiTude"));
							String createTime =TextUtils.getNotEmptyString( 
									jsonItemObj.optString("createTime"));
							String phone = TextUtils.getNotEmptyString(
									jsonItemObj.optString("phone"));
							String gpsName = TextUtils.getNotEmptyString(
									jsonItemObj.optString("gpsName"));
							String speed = TextUtils.getNotEmptyString(
									jsonItemObj.optString("speed"));
							String end_time =TextUtils.getNotEmptyString( 
									jsonItemObj.optString("end_time"));
							String status = TextUtils.getNotEmptyString(
									jsonItemObj.optString("status"));
							String gpsFactoryType = TextUtils.getNotEmptyString(
									jsonItemObj.optString("gpsFactoryType"));
							String gpsNo = TextUtils.getNotEmptyString(
									jsonItemObj.optString("gpsNo"));
							
							//解析坐标
							if(TextUtils.isEmptyString(latiTude)||TextUtils.isEmptyString(longiTude)){
							
							}else{
								// An unparseable coordinate throws into the generic catch, which
								// also skips setInfo below.
								double lat0 = Double.parseDouble(latiTude);
							    double lng0 = Double.parseDouble(longiTude);
								LatLng sourceLatLng = new LatLng(lat0, lng0);
								CoordinateConverter converter = new CoordinateConverter();
								converter.from(CoordinateConverter.CoordType.GPS);
								converter.coord(sourceLatLng);
								// 反查地址使用转换后的坐标
								LatLng desLatLng2 = converter.convert();
							
								mSearch.reverseGeoCode(new ReverseGeoCodeOption()
										.location(desLatLng2));
							}
							
							//设置值
							setInfo(gpsName,gpsFactoryType,gpsNo,phone,status,createTime,speed,longiTude,latiTude,end_time,carNO);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				}
			}

		});
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {

	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// A null result or any error code shows a fixed not-found message instead of an address.
		if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
			txt_dz.setText(result.getAddress());
		} else {
			txt_dz.setText("未能找到当前地址");
		}

	}

}
