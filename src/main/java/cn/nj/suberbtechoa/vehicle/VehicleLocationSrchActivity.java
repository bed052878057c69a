/*
 * Shows one vehicle's latest GPS fix. initView reads the intent extras, posts the car code to the
 * latest-GPS action, and sets up the Baidu map and a reverse geocoder whose listener is this
 * activity. The response fills the status, speed and time rows through setValue. For devices of
 * factory type "1", it also converts the coordinate, centres a marker on it and starts a reverse
 * geocode, which onGetReverseGeoCodeResult turns into the address text. A bottom info panel
 * switches on click between a short height measured after layout and a height that wraps its
 * content.
 */
package cn.nj.suberbtechoa.vehicle;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.CalendarUtil;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.utils.UIUtil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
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

import java.text.DecimalFormat;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleLocationSrchActivity extends Activity implements
        OnGetGeoCoderResultListener, View.OnClickListener {
	/**
	 * Set once a 401 has caused one token exchange and resend, so a second 401 ends the attempt
	 * instead of looping; cleared by any success or by the failure that gives up.
	 */
	private boolean locationRetried = false;

	private RelativeLayout layout_info,layout_clickinfo,car_status,layout1;
	private TextView tv_carno,tv_speed,tv_loctime,tv_time,tv_carstatus;
	/**
	 * Layout params of layout_info, captured inside the runnable posted by showTitle; showAll
	 * writes into this same object, so it depends on that runnable having run first.
	 */
	private RelativeLayout.LayoutParams linearParams;
    TextView txtTitle,txtLocation;
	NetReceiver mReceiver = new NetReceiver();
	IntentFilter mFilter = new IntentFilter();
	
	MapView mMapView = null;
	BaiduMap mBaiduMap;
	
	GeoCoder mSearch = null;
	/**
	 * Copied from the vehicle_device_remark extra; the response handler draws on the map only when
	 * it equals "1".
	 */
	private String gpsFactoryType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_complex_vehicle_location_search);
		
		initView();
	}

    private void setInfo(String carNo) {
    	tv_carno.setText(carNo);
    }
    
	/**
	 * setValue picks the status label from gStatus, taken from the launching intent, not from the
	 * status field of the server response.
	 */
	private String gStatus,gCarCode;

	private void initView(){
		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		// Unregistered in onDestroy, so each launch pairs one register with one unregister.
		registerReceiver(mReceiver, mFilter);

		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Intent intent = getIntent();
		String StrVehicleNo = intent.getStringExtra("vehicle_card_no");
		intent.getStringExtra("vehicle_vid");
		intent.getStringExtra("vehicle_vkey");
		String strDeviceRemark = intent.getStringExtra("vehicle_device_remark");
		intent.getStringExtra("vehicle_gps_no");
		String status = intent.getStringExtra("status");
		String strCarCode = intent.getStringExtra("car_code");
        
		gStatus = status;
		gCarCode = strCarCode;
		
		layout_info = (RelativeLayout) findViewById(R.id.layout_info);
		layout_clickinfo = (RelativeLayout) findViewById(R.id.layout_clickinfo);
		layout_clickinfo.setOnClickListener(this);
		
		car_status = (RelativeLayout) findViewById(R.id.car_status);
		tv_carno = (TextView) findViewById(R.id.tv_carno);
		tv_carstatus = (TextView) findViewById(R.id.tv_carstatus);
		tv_speed = (TextView) findViewById(R.id.tv_speed);
		tv_loctime = (TextView) findViewById(R.id.tv_loctime);
		tv_time = (TextView) findViewById(R.id.tv_time);
		layout1 = (RelativeLayout) findViewById(R.id.layout1);
        
		// Must be set before the request below is sent, because the response handler reads it. The
		// request also goes out before mBaiduMap and mSearch are assigned further down, and the
		// handler uses both.
		gpsFactoryType = strDeviceRemark;
        
		// 通过车辆编号来调取数据
		GetMyVehicleLocation(strCarCode);
		
        if (strDeviceRemark.equalsIgnoreCase("2")) {
        }
        
		txtTitle = (TextView)findViewById(R.id.txt_tips);
		txtTitle.setText("追踪");
        
        txtLocation = (TextView)findViewById(R.id.txt_location);

        // 百度地图
		mMapView = (MapView) findViewById(R.id.bmapView);
        mMapView.showScaleControl(false);
		
		mBaiduMap = mMapView.getMap();
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);

        // 初始化搜索模块，注册事件监听
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);
		
        setInfo(StrVehicleNo);
        
        // Starts the panel collapsed, matching isShow's initial false.
        showTitle();
	}
	
    /**
     * Status "0" and "3" get fixed labels. "2" and "4" get a label built by GpsStatus from the
     * offline or stop constant and CalendarUtil.getDays4 of the current time and loctime, with a
     * plain label if that throws. Any other status empties the label and keeps the previous
     * background.
     */
    private void setValue(String speed,String type,String loctime){
		if("0".equals(gStatus)){
			tv_carstatus.setText("未激活");
			car_status.setBackgroundResource(R.drawable.round_car_weijihuo);
		}else if("2".equals(gStatus)){
			try {
				tv_carstatus.setText(new GpsStatus().go(GpsStatus.OFFLINE, CalendarUtil.getDays4(new CalendarUtil().getNowTime("yyyy-MM-dd HH:mm:ss"), loctime)));
			} catch (Exception e) {
				e.printStackTrace();
				tv_carstatus.setText("离线");
			}
			car_status.setBackgroundResource(R.drawable.round_car_lixian);
		}else if("3".equals(gStatus)){
			tv_carstatus.setText("行驶中");
			car_status.setBackgroundResource(R.drawable.round_car_xinshi);
		}else if("4".equals(gStatus)){
			try {
				tv_carstatus.setText(new GpsStatus().go(GpsStatus.STOP, CalendarUtil.getDays4(new CalendarUtil().getNowTime("yyyy-MM-dd HH:mm:ss"), loctime)));
			} catch (Exception e) {
				e.printStackTrace();
				tv_carstatus.setText("静止");
			}
			car_status.setBackgroundResource(R.drawable.round_car_jinzhi);
		}else{
			tv_carstatus.setText("");
		}
		
		String formatSpeed;
		try {
			// Speed is shown with at most two decimals and no trailing zeros: "12.3456" becomes
			// "12.35" and "60.0" becomes "60". A value that does not parse, such as an empty
			// string, is shown as received.
			DecimalFormat df = new DecimalFormat("0.##");
			formatSpeed = df.format(Double.parseDouble(speed));
		} catch (Exception e) {
			formatSpeed = speed;
		}
		tv_speed.setText("时速："+formatSpeed+"km/h   "+type);
		tv_loctime.setText("定位时间："+loctime);
		
		// Communication time is the device clock when the response is shown, not a server value.
		tv_time.setText("通讯时间："+new CalendarUtil().getNowTime("yyyy-MM-dd HH:mm:ss"));
		
    }
    
    private void showAll(){
		linearParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		linearParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layout_info.setLayoutParams(linearParams);
    }
    
    int layoutHeght = 0;
    /**
     * Collapses the panel to layout1's height plus 20dp. The work is posted so it runs after a
     * layout pass, when getHeight returns a measured size rather than 0. For example, a 120px
     * layout1 with 20dp at 40px gives a 160px panel.
     */
    private void showTitle(){
    	
    	layout_info.post(new Runnable() {
			
			@Override
			public void run() {
				linearParams = (RelativeLayout.LayoutParams)layout_info.getLayoutParams();
				layoutHeght = layout1.getHeight()+UIUtil.dip2px(VehicleLocationSrchActivity.this, 20);
				linearParams.height = layoutHeght;
				linearParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				layout_info.setLayoutParams(linearParams);
			}
		});
		
    }
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		mSearch.destroy();
		mMapView.onDestroy();
		mMapView = null;
		super.onDestroy();
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }
    
	/**
	 * Returns at once; the screen changes only inside the callbacks below.
	 */
	private void GetMyVehicleLocation(final String carID) {
	
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		final String url = ContentLink.URL_PATH + "/phone/GPS/newLatestGPS.action";

		RequestParams params = new RequestParams();
		params.put("carID", carID);

		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
		    public void onFailure(int statusCode, Header[] headers,
		            byte[] responseBody, Throwable error) {
				error.printStackTrace();
		        // Only a 401 is retried: the token is exchanged and the same request is sent
		        // again once. Other failures leave the screen as it is.
		        if (statusCode == 401 && !locationRetried) {
		            locationRetried = true;
		            AsyncHttpUtils.ExchangeToken(VehicleLocationSrchActivity.this);
		            GetMyVehicleLocation(carID);
		        } else {
		            locationRetried = false;
		        }
		    }

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// A success ends any retry sequence, so a later 401 gets its own single retry.
				locationRetried = false;

				if (statusCode == 200) {
					String retData = new String(responseBody);

					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject
								.getString("result");
						// Other result codes leave the screen unchanged. A missing root object or
						// a non-numeric latitude throws inside the try and is only printed, so the
						// map is not touched.
						if (return_status.equalsIgnoreCase("10000001")) {
                            final JSONObject jsonItemObj = jsonObject.optJSONObject("root");
                            
                            String speed = jsonItemObj.optString("speed");
                            jsonItemObj.optString("status");
                            String locateType = jsonItemObj.optString("locateType");
                            String createTime = jsonItemObj.optString("createTime");
                            
                            setValue(speed, locateType, createTime);

							// 开始位置追踪
							if ("1".equals(gpsFactoryType)) {
								String strLat = jsonItemObj.optString("latiTude");
								String strLng = jsonItemObj.optString("longiTude");
								
								double lat0 = Double.parseDouble(strLat);
								double lng0 = Double.parseDouble(strLng);
								
								// A fix of exactly 0,0 is treated as having no position. The map
								// moves to a fixed fallback point at zoom 18 with no marker and no
								// reverse geocode, and the address row shows a not-found message.
								if (lat0 == 0 && lng0 == 0) {
								    
								    lat0 = 39.915119;
								    lng0 = 116.403963;
								    
	                                ToastUtils.showToast(
	                                        VehicleLocationSrchActivity.this.getBaseContext(),
	                                        "暂时无法获取到车载GPS装置信号!");

								    
		                            LatLng latlng = new LatLng(lat0, lng0);
									MapStatus.Builder builder = new MapStatus.Builder();
									builder.target(latlng).zoom(18.0f);
									mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));

	                                txtLocation.setText("地址: 暂时无法获取到车辆当前位置!");
								} else {
                                    // 将GPS设备采集到的原始GPS坐标转换成百度坐标
								    LatLng sourceLatLng = new LatLng(lat0, lng0);
									// The device reports raw GPS (WGS-84) coordinates, and
									// converting them to Baidu's system keeps the marker aligned
									// with the map tiles.
									CoordinateConverter converter = new CoordinateConverter();
									converter.from(CoordinateConverter.CoordType.GPS);
									// sourceLatLng待转换坐标
									converter.coord(sourceLatLng);
									LatLng desLatLng = converter.convert(); 
                                    						
									// 将地图中心移到数据中心
									MapStatus.Builder builder = new MapStatus.Builder();
									builder.target(desLatLng).zoom(18.0f);
									mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
                                    
									// 清除之前的overlays
									mBaiduMap.clear();
									
	                                // 设置点标记并显示
                                    Marker mMoveMarker = (Marker) mBaiduMap.addOverlay(new MarkerOptions().position(desLatLng)
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_mark_dingwei)));

									mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(desLatLng));
									mMoveMarker.setRotate((float)0);

									// Reverse Geo Code
									mSearch.reverseGeoCode(new ReverseGeoCodeOption()
									.location(desLatLng));
								}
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
	
	/**
	 * Only reverse geocoding is requested, so forward results are ignored.
	 */
	@Override
	public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		
		// A null result or any error code shows the not-found text; otherwise the address replaces
		// the earlier one.
		if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
			String strLocationAddr = result.getAddress();
			txtLocation.setText("地址: " + strLocationAddr);
		} else {
            txtLocation.setText("地址: 未能找到当前地址!");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_clickinfo:
			// isShow false means collapsed, so a click expands the panel with showAll and the next
			// click re-measures and collapses it through showTitle.
			if(isShow){
				isShow=false;
				showTitle();
			}else{
				isShow=true;
				showAll();		
			}
			break;

		default:
			break;
		}
		
	}
	
	private boolean isShow=false;
	
	
}
