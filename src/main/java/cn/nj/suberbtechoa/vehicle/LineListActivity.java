/*
 * Shows one vehicle's trip segments for a chosen day as a pageable list, and fills in each
 * segment's start and end addresses afterwards. initView reads the vehicle from the launching
 * intent, sets up the list, the pull gestures and the date picker, and then calls GetGPSWay for
 * start "0". Each GetGPSWay call posts to the segment service. A start of "0" first swaps in a
 * fresh list and adapter, and any reply whose list has since been swapped is dropped. Each parsed
 * row starts two reverse geocoding lookups that update the row when they return, and tapping a row
 * opens the track screen for that segment's time range.
 */
package cn.nj.suberbtechoa.vehicle;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.LineEntity;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.CalendarUtil;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.vehicle.adapter.LineItemAdapter;
import cn.nj.suberbtechoa.widget.DateWindow;
import cn.nj.suberbtechoa.widget.swipyrefreshlayout.SwipyRefreshLayout;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LineListActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Set while a 401 retry is pending, so a second 401 in a row does not repeat the token
	 * exchange; any success or other failure clears it. All GetGPSWay calls share it, so a pending
	 * retry for one request also blocks a retry for another until the flag is cleared.
	 */
	private boolean gpsWayRetried = false;
	private ListView listView;
	private LineItemAdapter adapter;
	/**
	 * Backing list of the current adapter. GetGPSWay replaces both whenever start is "0", and the
	 * reply handlers compare against this reference to detect stale replies.
	 */
	private List<LineEntity> list;
	private TextView tv_sbbh;
	private TextView tv_carno;

	SwipyRefreshLayout swipeRefreshLayout;

	NetReceiver mReceiver = new NetReceiver();
	IntentFilter mFilter = new IntentFilter();

	private RelativeLayout rll_date_ball;//日期
	private DateWindow dateWin;
	private TextView txt_date_ball;
	/**
	 * Day being shown, in yyyy-MM-dd form; it is sent as searchDate and changed by the date
	 * picker.
	 */
	private String gTime;
	
	String gCarCode="";
	String gCarNo="";
	String gGpsNo="";
	String gVId="";
	String gVKey="";
	String gDeviceRemark="";
	
	/**
	 * Both coder fields are reassigned for every row GetGPSWay parses, so after a reply they refer
	 * only to the last row's coders; each listener destroys its own final copy instead.
	 */
	GeoCoder mSearch = null;//根据坐标获取地址
	GeoCoder mSearch2 = null;//根据坐标获取地址，用来获取结束点位
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_line_list);
		initView();
	}

	@SuppressWarnings("static-access")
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
		String strCarCode = intent.getStringExtra("car_code");
		String strCarNo = intent.getStringExtra("car_no");
		String strGpsno = intent.getStringExtra("gps_code");
		
		String StrVId = intent.getStringExtra("vehicle_vid");
		String StrVKey = intent.getStringExtra("vehicle_vkey");
		String strDeviceRemark = intent.getStringExtra("vehicle_device_remark");
		
		gCarCode = strCarCode;
		gCarNo = strCarNo;
		gGpsNo = strGpsno;
		
		// Defaults to today, in the same yyyy-MM-dd pattern that the date picker produces.
		gTime = new CalendarUtil().getNowTime("yyyy-MM-dd");
		// The track screen passes its day (yyyy-MM-dd) when its range lies within one day.
		if (intent.getStringExtra("searchTime") != null) {
			gTime = intent.getStringExtra("searchTime");
		}
		
		
		gVId= StrVId;
		gVKey = StrVKey;
		gDeviceRemark = strDeviceRemark;
		listView = (ListView) findViewById(R.id.listView1);
		list = new ArrayList<LineEntity>();
		adapter = new LineItemAdapter(this, list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		swipeRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipe_container);
		swipeRefreshLayout.setFirstIndex(0);
		swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh(int index) {
				if (list != null) {
					list.clear();
				}
				GetGPSWay("0", gCarCode,gTime);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				swipeRefreshLayout.setRefreshing(false);
			}

			@Override
			public void onLoad(int index) {

				// The layout's index is sent unchanged as start. The list is not replaced, so the
				// returned rows are appended to the current list and the reply is not treated as
				// stale.
				String strIndex = "" + index;
				GetGPSWay(strIndex, gCarCode,gTime);
				swipeRefreshLayout.setRefreshing(false);

			}
		});
		tv_sbbh = (TextView) findViewById(R.id.tv_sbbh);
		tv_sbbh.setText("设备编号：" + strGpsno);

		tv_carno = (TextView) findViewById(R.id.tv_carno);
		tv_carno.setText(strCarNo);
		
		//日期
		rll_date_ball = (RelativeLayout)findViewById(R.id.rll_date_ball);
		txt_date_ball = (TextView)findViewById(R.id.txt_date_ball);
		Date dateNow =new Date();  
		SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd");
	    txt_date_ball =(TextView)findViewById(R.id.txt_date_ball);
	    // Drops the first five characters, the year and its dash, which leaves MM-dd for the
	    // label.
	    txt_date_ball.setText(gTime.substring(5));
	    rll_date_ball.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dateWin.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM,
						0, 0);
			}
		});
		
	    // Built after the click listener is attached; this works because the listener reads
	    // dateWin only when it is tapped.
	    dateWin = new DateWindow(this, null);
		dateWin.setOnDatePickedListener(new DateWindow.OnDatePickedListener() {
			@Override
			public void onDatePicked(String dateString) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date date = null;
				try {
					date = sdf.parse(dateString);
					// The picked string is parsed and formatted again so gTime holds the
					// normalized yyyy-MM-dd form. The new day then reloads from start 0, which
					// also makes any reply still pending for the old day stale.
					gTime = sdf.format(sdf.parse(dateString));// 过滤
					
				} catch (ParseException e) {
					e.printStackTrace();
				}
				SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd");
				txt_date_ball.setText(sdf2.format(date));
				GetGPSWay("0", gCarCode,gTime);
			}
		});
		
		// First load, for the intent's vehicle and the day chosen above.
		GetGPSWay("0", strCarCode,gTime);

	}

	/**
	 * Unregisters the connectivity receiver that initView registered; each registration needs one
	 * matching unregister.
	 */
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/**
	 * 获取轨迹段
	 */

	private void GetGPSWay(String parmIndex, String carId,String searchDate) {
		// Start "0" means a new query. A new list and adapter are installed and the layout's first
		// index is set back to 0 before the request goes out.
		if ("0".equals(parmIndex)) {
			list = new ArrayList<LineEntity>();
			adapter = new LineItemAdapter(this, list);
			listView.setAdapter(adapter);
			swipeRefreshLayout.setFirstIndex(0);
		}
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/GPS/newGPSWay.action";
		RequestParams params = new RequestParams();
		params.put("start", parmIndex);
		// Rows are requested in pages of 10, beginning at start.
		params.put("limit", "10");
		params.put("carID", carId);
		// searchDate is left out of the request when it is empty.
		if(!"".equalsIgnoreCase(searchDate)){
			params.put("searchDate", searchDate);
		}
		
		// A reply is dropped once a newer "0" request has replaced the list, e.g. after another
		// date was picked.
		final List<LineEntity> reqList = list;
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On 401 the token is exchanged and the same page is requested again once, with the
				// same start and date.
				if (statusCode == 401 && !gpsWayRetried && reqList == list) {
					gpsWayRetried = true;
					AsyncHttpUtils.ExchangeToken(LineListActivity.this);
					GetGPSWay(parmIndex, carId,searchDate);
				} else {
					// Clearing the flag on any other failure lets a later 401 retry again.
					gpsWayRetried = false;
				}
				Log.v("ttt", "未收到数据");
			}

			@SuppressWarnings("static-access")
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				gpsWayRetried = false;
				if (statusCode == 200) {
					if (reqList != list) {
						return;
					}
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.optString("result");
						// Rows are read only when result equals this code; any other code ends the
						// handler without a message.
						if (return_status.equalsIgnoreCase("10000001")) {
							JSONArray jsonArray = jsonObject
									.optJSONArray("root");

							// optJSONArray returns null when root is missing, and the resulting
							// NullPointerException falls to the generic catch below.
							int iArrSize = jsonArray.length();
							if (iArrSize != 0) {
								for (int i = 0; i < iArrSize; i++) {
									JSONObject jsonItemObj = jsonArray
											.optJSONObject(i);
									String strLat = jsonItemObj.optString("sLatiTude");
									String strLng = jsonItemObj.optString("sLongiTude");
									// Each row needs parseable start and end coordinates. A bad
									// value throws, which ends the loop and leaves the rows
									// already added in the list.
									double lat0 = Double.parseDouble(strLat);
									double lng0 = Double.parseDouble(strLng);
									
									String strLat2 = jsonItemObj.optString("eLatiTude");
									String strLng2 = jsonItemObj.optString("eLongiTude");
									double lat2 = Double.parseDouble(strLat2);
									double lng2 = Double.parseDouble(strLng2);
									String bt = jsonItemObj.optString("startTime");
									String et = jsonItemObj.optString("endTime");
									String kil = jsonItemObj.optString("miles");
									final LineEntity e = new LineEntity(adapter);
									e.setBeginTime(bt);
									e.setEndTime(et);
									e.setMiles(kil);
									e.setBeginjd(lat0);
									e.setBeginwd(lng0);
									e.setEndjd(lat2);
									e.setEndwd(lng2);
									
									//解析起始点位
									mSearch = GeoCoder
											.newInstance();
									// Each coder serves one lookup and is destroyed when its
									// result arrives.
									final GeoCoder startCoder = mSearch;
									mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
										public void onGetGeoCodeResult(
												GeoCodeResult result) {					
										}
										public void onGetReverseGeoCodeResult(
												ReverseGeoCodeResult result) {						
											// The address goes to the e captured for this row, so
											// each row gets its own address whatever order the
											// lookups finish in.
											startCoder.destroy();
											e.setStrLoc(result.getAddress());
											adapter.notifyDataSetChanged();
										}
									});

									// The raw coordinates are converted from GPS to the map
									// library's coordinate system before the lookup; the end point
									// below goes through the same conversion.
									LatLng sourceLatLng = new LatLng(lat0, lng0);
									CoordinateConverter converter = new CoordinateConverter();
									converter.from(CoordinateConverter.CoordType.GPS);
									converter.coord(sourceLatLng);
									LatLng desLatLng = converter.convert();

									mSearch.reverseGeoCode(new ReverseGeoCodeOption()
											.location(desLatLng));
									
									//解析终点
									mSearch2 = GeoCoder.newInstance();
									final GeoCoder endCoder = mSearch2;
									mSearch2.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
										public void onGetGeoCodeResult(
												GeoCodeResult result) {					
										}
										public void onGetReverseGeoCodeResult(
												ReverseGeoCodeResult result) {						
											endCoder.destroy();
											e.setStrEndLoc(result.getAddress());
											adapter.notifyDataSetChanged();
										}
									});
									
									
									LatLng sourceLatLng2 = new LatLng(lat2, lng2);
									CoordinateConverter converter2 = new CoordinateConverter();
									converter2.from(CoordinateConverter.CoordType.GPS);
									converter2.coord(sourceLatLng2);
									LatLng desLatLng2 = converter2.convert();
									mSearch2.reverseGeoCode(new ReverseGeoCodeOption()
											.location(desLatLng2));
										
									//加入列表中
									list.add(e);
								}
								// One refresh after all rows are added; the address lookups
								// refresh the list again as each one returns.
								adapter.notifyDataSetChanged();
							} else {
								// The no-data toast shows only when nothing is listed, so an empty
								// later page after rows are already shown stays silent.
								if(list==null||list.size()<=0){
									ToastUtils.showToast(getBaseContext(),
											"当前时间段无轨迹数据!");
								}
							}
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
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// position indexes the current list, which is the adapter's backing list.
		LineEntity line = list.get(position);
		
		String beginTime =line.getBeginTime();
		String endTime =line.getEndTime();

		// Passes the segment's begin and end times and the vehicle identifiers on to the track
		// search screen.
		Intent intent = new Intent(LineListActivity.this,
				VehicleTrackSrchActivity.class);
		intent.putExtra("begin", beginTime);
		intent.putExtra("end", endTime);
		intent.putExtra("car_code", gCarCode);
		intent.putExtra("vehicle_card_no", gCarNo);
		intent.putExtra("vehicle_vid", gVId);
		intent.putExtra("vehicle_vkey", gVKey);
		intent.putExtra("vehicle_device_remark", gDeviceRemark);
		intent.putExtra("vehicle_gps_no", gGpsNo);
		
		startActivity(intent);
	}
	
	
}
