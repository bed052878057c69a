/*
 * Shows one vehicle's GPS track for a chosen time range on a Baidu map and replays it point by
 * point. GetMyVehicleTrack posts the car code and time range to the server. Its success callback
 * fills latlngs, speeds, datas and statuses, sums the distance on a worker thread, and hands off
 * through handler h to drawlines, which centres the map and draws the line and markers. moviePoint
 * runs a playback thread that walks latlngs from showIndex, moves and rotates the car marker, and
 * posts each index to uiHandler for the labels. reStart stops playback and waits one step
 * interval; restartHandler then either replays from the start or clears the map and fetches again.
 */
package cn.nj.suberbtechoa.vehicle;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.AndroidUtils;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.CalendarUtil;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.pickview.TimePickerDialog;
import cn.nj.suberbtechoa.widget.pickview.data.Type;
import cn.nj.suberbtechoa.widget.pickview.listener.OnDateSetListener;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "InflateParams", "SimpleDateFormat" })
public class VehicleTrackSrchActivity extends FragmentActivity implements View.OnClickListener {
	// Allows one retry after a 401. It is reset on any success and on the final failure, so each
	// new request again gets one retry.
	private boolean trackRetried = false;

	private static final double DISTANCE = 0.00002;
	private static final int TIME_INTERVAL = 80;
	private RelativeLayout rll_goneline;
	private RelativeLayout rll_restart;
	private TextView tv_date, tv_status, tv_carno, tv_kill, tv_speed;
	private SeekBar seekbar;
	private TextView tv_speed_level;
	private ImageView iv_speed_level, iv_start;
	private TextView tv_changetime;
	private RelativeLayout layout_search, layout_line, layout_showline;
	NetReceiver mReceiver = new NetReceiver();
	IntentFilter mFilter = new IntentFilter();

	private TextView tv_isshowpointline;

	MapView mMapView = null; // 地图View
	BaiduMap mBaiduMap;

	ProgressBar mProgressBar;
	// Track points in server order. This stays null until a successful load with factory type "1".
	// Playback, drawing, the distance sum and the show/hide and restart buttons all read it.
	LatLng[] latlngs = null;
	// Raw strings per point, indexed like latlngs; uiHandler shows entry i when playback reaches
	// point i.
	private String[] speeds = null;
	private String[] datas = null;
	private String[] statuses = null;

	// Line overlay for the track. getAngle(int) reads its points, so the line must be added before
	// the first marker rotation in drawPolyLine.
	private Polyline mPolyline;
	// The car marker. Playback removes and re-adds it at every step instead of moving it.
	private Marker mMoveMarker;

	// 文本框的布局参数
	private RelativeLayout.LayoutParams linearParams;
	private TextView tv_after_yesterday, tv_yesterday, tv_today;
	RelativeLayout rllSearch, rllStartTime, rllEndTime;
	private RelativeLayout rll_cancel;

	TextView txtTitle, txtStartTime, txtEndTime;

	SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	// Starting positions for the two time pickers, in epoch milliseconds. Only a pick in a picker
	// updates them; the preset day buttons do not.
	long gLBeginTime = 0, gLEndTime = 0;
	String gVID = "", gVKey = "", gDeviceRemark = "", gGPSNo = "", gCarCode = "", gCarNo = "";
	private String gFactoryType;
	// Playback flag shared between the UI thread and the playback thread. Clearing it makes the
	// loop in moviePoint leave at its next check.
	boolean isRun = false;
	// Whether the track line is shown; toggled by rll_goneline and mirrored in the label by
	// showTextByPointLineIsShow.
	private boolean isShowPointLine = true;
	private Handler mHandler;

	private Thread moveThread;

	// Point index that playback resumes from. The playback loop and the seek bar set it, and
	// restartHandler resets it to 0.
	private int showIndex = 0;

	private CalendarUtil calendarUtil;

	// Last position the car was shown at. drawPolyLine places a first-draw marker here instead of
	// at the first point when this is set.
	private LatLng showLatlng = null;

	private String[] levelStr = { "慢", "中", "快" };
	// Per-step delays in milliseconds, paired by position with levelStr. For example, selIndex 2
	// gives "快" at 250 ms per point, four points a second.
	private Integer[] levelInt = { 1000, 500, 250 };
	private int selIndex = 0;

	// Sum in metres of the distances between consecutive points. It is reset to 0 at each
	// successful response before the worker thread adds to it.
	private double allKil = 0;

	// Current playback position. It is shared with the playback thread, which advances it, and the
	// seek bar overwrites it.
	private int index = 0;

	// Request code used when opening LineListActivity.
	private final int LINESELECT = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 取消标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_complex_vehicle_track_search);

		calendarUtil = new CalendarUtil();
		
		// The title bar must be disabled before setContentView, as done above, or
		// requestWindowFeature fails.
		initView(savedInstanceState);
	}

	// Wires the views and listeners, copies the vehicle extras into the g* fields, sets the range
	// to today 00:00 to now, and starts the first load. The connectivity receiver registered here
	// is unregistered in onDestroy.
	@SuppressLint("SimpleDateFormat")
	private void initView(Bundle savedInstanceState) {

		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver, mFilter);

		ImageView img_back = (ImageView) this.findViewById(R.id.imgBack);
		img_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 获取传递过来的参数
		Intent intent = getIntent();
		String StrVehicleNo = intent.getStringExtra("vehicle_card_no");
		String StrVId = intent.getStringExtra("vehicle_vid");
		String StrVKey = intent.getStringExtra("vehicle_vkey");
		String strDeviceRemark = intent.getStringExtra("vehicle_device_remark");
		String strGPSNo = intent.getStringExtra("vehicle_gps_no");
		String strCarCode = intent.getStringExtra("car_code");

		gVID = StrVId;
		gVKey = StrVKey;
		gDeviceRemark = strDeviceRemark;
		gGPSNo = strGPSNo;
		gCarCode = strCarCode;
		gCarNo = StrVehicleNo;

		layout_search = (RelativeLayout) findViewById(R.id.layout_search);
		layout_line = (RelativeLayout) findViewById(R.id.layout_line);
		layout_line.setVisibility(View.GONE);

		// 标题上名称显示
		txtTitle = (TextView) this.findViewById(R.id.txt_tips);
		txtTitle.setText("车辆轨迹查询 (" + StrVehicleNo + ")");

		layout_showline = (RelativeLayout) this.findViewById(R.id.layout_showline);
		layout_showline.setOnClickListener(this);

		tv_after_yesterday = (TextView) this.findViewById(R.id.tv_after_yesterday);
		tv_yesterday = (TextView) this.findViewById(R.id.tv_yesterday);
		tv_today = (TextView) this.findViewById(R.id.tv_today);

		tv_after_yesterday.setOnClickListener(this);
		tv_yesterday.setOnClickListener(this);
		tv_today.setOnClickListener(this);

		// Resets all three preset buttons to the plain colour, then highlights today to match the
		// default range set below.
		seachStatus();
		tv_today.setTextColor(getResources().getColor(R.color.blue_text));

		mMapView = (MapView) findViewById(R.id.bmapView);
		// The MapView lifecycle is forwarded from onCreate, onResume, onPause, onSaveInstanceState
		// and onDestroy; the map needs each of these calls.
		mMapView.onCreate(this, savedInstanceState);
		mBaiduMap = mMapView.getMap();
		mMapView.showScaleControl(false);
		mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);

		// 待设置各个控件赋值
		rllStartTime = (RelativeLayout) this.findViewById(R.id.rll_start_time);
		rllStartTime.setOnClickListener(this);
		txtStartTime = (TextView) this.findViewById(R.id.txt_start_time);

		rllEndTime = (RelativeLayout) this.findViewById(R.id.rll_end_time);
		rllEndTime.setOnClickListener(this);
		txtEndTime = (TextView) this.findViewById(R.id.txt_end_time);

		rllSearch = (RelativeLayout) this.findViewById(R.id.rll_srch);
		rllSearch.setOnClickListener(this);

		rll_cancel = (RelativeLayout) this.findViewById(R.id.rll_cancel);
		rll_cancel.setOnClickListener(this);

		// 进度条
		mProgressBar = (ProgressBar) this.findViewById(R.id.progress);

		iv_start = (ImageView) findViewById(R.id.iv_start);
		iv_start.setOnClickListener(this);
		// 轨迹播放进度
		seekbar = (SeekBar) findViewById(R.id.seekbar);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Playback sets progress to the point index, and the new start is two points
				// before the drop position, e.g. releasing at 10 resumes near point 8. Only a
				// stopped player is started here; a running loop shares index and carries on from
				// the new value.
				index = seekBar.getProgress() - 2;
				showIndex = index;
				if (!isRun) {
					moviePoint();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});

		tv_speed_level = (TextView) findViewById(R.id.tv_speed_level);
		showTextByLevel();
		iv_speed_level = (ImageView) findViewById(R.id.iv_speed_level);
		iv_speed_level.setOnClickListener(this);

		// 车牌号
		tv_carno = (TextView) findViewById(R.id.tv_carno);
		// 时间选择
		tv_changetime = (TextView) findViewById(R.id.tv_changetime);
		tv_changetime.setOnClickListener(this);

		tv_status = (TextView) findViewById(R.id.tv_status);
		tv_kill = (TextView) findViewById(R.id.tv_kill);

		// 时速
		tv_speed = (TextView) findViewById(R.id.tv_speed);

		rll_goneline = (RelativeLayout) findViewById(R.id.rll_goneline);
		rll_goneline.setOnClickListener(this);

		tv_date = (TextView) findViewById(R.id.tv_date);

		rll_restart = (RelativeLayout) findViewById(R.id.rll_restart);
		rll_restart.setOnClickListener(this);

		tv_isshowpointline = (TextView) findViewById(R.id.tv_isshowpointline);
		showTextByPointLineIsShow();

		// Formatting and then parsing with a seconds pattern drops the milliseconds, so both
		// picker start values are the current time to the second.
		Date date = new Date();
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String strCurTime = format.format(date);
		try {
			gLBeginTime = format.parse(strCurTime).getTime();
			gLEndTime = format.parse(strCurTime).getTime();
		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		// Default range: today from 00:00 up to the current minute, in the sf pattern that the
		// search checks parse.
		String strDateBasic = calendarUtil.getNowTime("yyyy-MM-dd");
		String strTimeBegin = strDateBasic + " 00:00";
		String strTimeEnd = calendarUtil.getNowTime("yyyy-MM-dd HH:mm");
		txtStartTime.setText(strTimeBegin);
		txtEndTime.setText(strTimeEnd);

		try {
			sf.parse(strTimeBegin).getTime();
		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		tv_carno.setText(StrVehicleNo);
		try {
			sf.parse(strTimeEnd).getTime();
		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		// The device remark decides the response handling; only "1" builds map points and draws
		// the track.
		gFactoryType = strDeviceRemark;

		// 判断接收数据是否为常用线路分析, 默认查询的为当日0点到当前时间
		Intent intent2 = getIntent();
		String beginTime = intent2.getStringExtra("begin");
		String endTime = intent2.getStringExtra("end");
		// When both begin and end extras are non-empty, the screen runs in common-route mode. The
		// route list entry and time change are hidden, the given range is used, and the load goes
		// through reStart(false) so the fetch runs with isSearch true after one step delay.
		if (!(beginTime == null || endTime == null
				|| "".equals(beginTime) || "".equals(endTime))) {
			// 不等于空,说明是查询常用路线, 改变界面
			layout_showline.setVisibility(View.GONE);
			tv_changetime.setVisibility(View.GONE);
			txtStartTime.setText(beginTime);
			txtEndTime.setText(endTime);
			reStart(false);
		} else {
			// 请求服务器
			GetMyVehicleTrack(false, gCarCode, strTimeBegin, strTimeEnd);
		}

		mHandler = new Handler(Looper.getMainLooper());

	}

	// Created during construction, so it runs on the main thread. It shows the speed, time and
	// status of the index sent by the playback thread. Index 0 is excluded here because its values
	// are set when the track loads. It also restores the play icon once playback has stopped.
	Handler uiHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (!isRun) {
				iv_start.setBackgroundResource(R.drawable.start);
			}
			int index = Integer.parseInt(msg.obj.toString());
			if (index > 0 && index < speeds.length && index < datas.length && index < statuses.length) {
				setValue(speeds[index], datas[index], statuses[index]);
			}
			return false;
		}

	});

	// Runs after reStart's delay. Clearing showLatlng and showIndex makes the next playback or
	// first draw start at point 0. A false flag removes every overlay and reloads the range from
	// the text fields with isSearch true.
	Handler restartHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			showLatlng = null;
			showIndex = 0;
			boolean isMove = Boolean.parseBoolean(msg.obj.toString());
			if (isMove) {
				moviePoint();
			} else {
				if (mPolyline != null) {
					mPolyline.remove();
				}
				if (mMoveMarker != null) {
					mMoveMarker.remove();
				}
				if (mBaiduMap != null) {
					mBaiduMap.clear();
				}
				GetMyVehicleTrack(true, gCarCode, txtStartTime.getText().toString(), txtEndTime.getText().toString());
			}
			return false;
		}
	});

	/**
	 * 设置信息
	 * 
	 * @param speed
	 *            速度
	 * @param date
	 *            日期
	 * @param status
	 *            状态
	 */
	private void setValue(String speed, String date, String status) {
		try {
			String strSpeed = "";
			if (speed != null && !"".equals(speed) && !"null".equalsIgnoreCase(speed)) {
				DecimalFormat df = new DecimalFormat("0.##");
				strSpeed = df.format(Double.parseDouble(speed));
			}
			if (!"".equals(strSpeed)) {
				tv_speed.setText("时速:" + strSpeed + "km/h");
			}
			tv_date.setText(date);
			tv_status.setText(status);
		} catch (Exception e) {
		}

	}

	/**
	 * 显示速度显示的内容
	 */
	private void showTextByLevel() {
		// selIndex must stay within levelStr; the speed-level click wraps it at levelInt.length,
		// and both arrays have three entries.
		tv_speed_level.setText(levelStr[selIndex]);
	}

	/**
	 * 设置隐藏，显示轨迹的文本
	 */
	private void showTextByPointLineIsShow() {
		if (isShowPointLine) {
			tv_isshowpointline.setText("隐藏轨迹");
		} else {
			tv_isshowpointline.setText("显示轨迹");
		}
	}

	// Highlights the tapped preset and writes its range into the start and end fields. Nothing is
	// fetched until search is pressed, and the search checks then validate the written range.
	private void selectSeach(int textViewId) {
		seachStatus();
		String strDateBasic;
		String strTimeBegin;
		String strTimeEnd;
		switch (textViewId) {
		case R.id.tv_after_yesterday:
			tv_after_yesterday.setTextColor(getResources().getColor(R.color.blue_text));
			strDateBasic = CalendarUtil.getAfterYdDate();
			strTimeBegin = strDateBasic + " 00:00";
			strTimeEnd = strDateBasic + " 23:59";
			txtStartTime.setText(strTimeBegin);
			txtEndTime.setText(strTimeEnd);
			break;
		case R.id.tv_yesterday:
			tv_yesterday.setTextColor(getResources().getColor(R.color.blue_text));
			strDateBasic = calendarUtil.getyd(null);
			strTimeBegin = strDateBasic + "00:00";
			strTimeEnd = strDateBasic + "23:59";
			txtStartTime.setText(strTimeBegin);
			txtEndTime.setText(strTimeEnd);
			break;
		case R.id.tv_today:
			tv_today.setTextColor(getResources().getColor(R.color.blue_text));
			strDateBasic = calendarUtil.getNowTime("yyyy-MM-dd");
			strTimeBegin = strDateBasic + " 00:00";
			strTimeEnd = calendarUtil.getNowTime("yyyy-MM-dd HH:mm");
			txtStartTime.setText(strTimeBegin);
			txtEndTime.setText(strTimeEnd);
			break;
		}
	}

	// Resets the three preset buttons to the unselected colour before one is highlighted.
	private void seachStatus() {
		tv_after_yesterday.setTextColor(getResources().getColor(R.color.systitle));
		tv_yesterday.setTextColor(getResources().getColor(R.color.systitle));
		tv_today.setTextColor(getResources().getColor(R.color.systitle));
	}

	@Override
	protected void onDestroy() {
		// The receiver is unregistered first to match the registration in initView. Clearing isRun
		// makes a running playback loop stop at its next check.
		unregisterReceiver(mReceiver);
		super.onDestroy();
		mMapView.onDestroy();
		if (mBaiduMap != null) {
			mBaiduMap.clear();
		}
		isRun = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops playback when the screen leaves the foreground; the loop exits at its next isRun
		// check. The map is not resumed automatically.
		isRun = false;

		mMapView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		mMapView.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	// Posts carID with the range widened to whole seconds, the start at :00 and the end at :59 of
	// their minutes. isSearch is passed through to drawlines, so a load started from the search
	// panel switches back to the line panel once drawn.
	private void GetMyVehicleTrack(final boolean isSearch, final String carID, final String parmStartTime,
			final String parmEndTime) {

		mProgressBar.setVisibility(View.VISIBLE);
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/GPS/rectifyGPSList.action";
		 
		RequestParams params = new RequestParams();
		params.put("carID", carID);
		params.put("startTime", parmStartTime + ":00");
		params.put("endTime", parmEndTime + ":59");
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On 401 the token is exchanged and the same request is sent again once, with the
				// same arguments. The progress bar stays visible meanwhile.
				if (statusCode == 401 && !trackRetried) {
					trackRetried = true;
					AsyncHttpUtils.ExchangeToken(VehicleTrackSrchActivity.this);
					GetMyVehicleTrack(isSearch, carID, parmStartTime, parmEndTime);
				} else {
					trackRetried = false;
					mProgressBar.setVisibility(View.GONE);
					ToastUtils.showToast(VehicleTrackSrchActivity.this, "获取轨迹失败");
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				trackRetried = false;
				// The progress bar is hidden here and in the final failure path; a 401 keeps it
				// visible during the retry.
				if (statusCode == 200) {
					mProgressBar.setVisibility(View.GONE);
					String retData = new String(responseBody);
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(retData);
						String return_status = jsonObject.optString("result");
						// Only result "10000001" is processed; any other value shows the failure
						// toast and leaves the current track untouched.
						if (return_status.equalsIgnoreCase("10000001")) {
							allKil = 0;
							JSONArray jsonArray = jsonObject.optJSONArray("root");
							final int iArrSize = jsonArray.length();
							// Only factory type "1" builds latlngs and draws. For other types only
							// the label arrays below are filled, and latlngs keeps whatever an
							// earlier load left.
							if ("1".equals(gFactoryType)) {
								if (iArrSize != 0) {
									latlngs = new LatLng[iArrSize];
									final JSONArray PointInfoArray = new JSONArray();
									for (int i = 0; i < iArrSize; i++) {
										JSONObject jsonItemObj = jsonArray.optJSONObject(i);
										JSONObject PointInfo = new JSONObject();

										String speed = jsonItemObj.optString("speed");

										String strLat = jsonItemObj.optString("latiTude");
										String strLng = jsonItemObj.optString("longiTude");

										double lat0 = Double.parseDouble(strLat);
										double lng0 = Double.parseDouble(strLng);
										LatLng sourceLatLng = new LatLng(lat0, lng0);
										latlngs[i] = sourceLatLng;

										String time = jsonItemObj.optString("createTime");
										SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										// Converted to epoch seconds for loc_time. A createTime
										// not matching the pattern throws ParseException, and the
										// outer catch abandons the rest of this response.
										long sTime = sdf.parse(time).getTime() / 1000;
										PointInfo.put("latitude", strLat);
										PointInfo.put("longitude", strLng);
										// Speed is rounded to a whole number, e.g. 36.6 becomes
										// 37; a blank speed leaves the key out of that point's
										// object.
										if (!TextUtils.isEmptyString(speed)) {
											PointInfo.put("speed", Math.round(Double.parseDouble(speed)));
										}
										PointInfo.put("coord_type_input", "bd09ll");
										PointInfo.put("loc_time", sTime);
										PointInfoArray.put(PointInfo);
									}
									// 计算距离
									new Thread(new Runnable() {
										public void run() {
											// Adds n-1 segment lengths for n points. For example,
											// 3 points give 2 segments, and a single point leaves
											// allKil at 0.
											for (int i = 0; i < latlngs.length - 1; i++) {
												LatLng point1 = latlngs[i];
												LatLng point2 = latlngs[i + 1];
												double distance = DistanceUtil.getDistance(point1, point2);
												allKil += distance;
											}

											// The message goes to h only after the sum is
											// complete, so h reads a finished allKil on the main
											// thread. The bundle carries isSearch, the point
											// objects as ArrStr, and the point count.
											Message message = Message.obtain(h, 1, 0, 0, null);
											Bundle data = new Bundle();
											data.putBoolean("isSearch", isSearch);
											data.putString("ArrStr", PointInfoArray.toString());
											data.putInt("ArrSize", iArrSize);
											message.setData(data);
											message.sendToTarget();
										}
									}).start();
								} else {
									ToastUtils.showToast(getBaseContext(), "当前时间段无轨迹数据, 请重新输入!");
								}
							}
							// These arrays keep the response order, the same as latlngs, so
							// speeds[i] belongs to latlngs[i].
							speeds = new String[iArrSize];
							datas = new String[iArrSize];
							statuses = new String[iArrSize];
							for (int i = 0, j = 0; i < iArrSize; i++, j++) {
								JSONObject jsonItemObj = jsonArray.optJSONObject(i);

								String speed = jsonItemObj.optString("speed");
								String createTime = jsonItemObj.optString("createTime");
								String locateType = jsonItemObj.optString("locateType");

								speeds[j] = speed;
								datas[j] = createTime;
								statuses[j] = locateType;
							}
							// Shows the first point's values straight away; playback later updates
							// the labels through uiHandler.
							setValue(speeds[0], datas[0], statuses[0]);
						} else {
							ToastUtils.showToast(VehicleTrackSrchActivity.this, "获取轨迹失败");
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

	// Draws or removes the track line. On first draw, it also adds the car marker at showLatlng or
	// at the first point, rotated along the first segment. The first-point and last-point markers
	// are added on every call, including each show/hide toggle.
	private void drawPolyLine(boolean isShowLine, boolean isFirstDraw) {
		List<LatLng> polylines = new ArrayList<LatLng>();
		for (int index = 0; index < latlngs.length; index++) {
			polylines.add(latlngs[index]);
		}
		if (isShowLine) {
			// 获取最简单的轨迹点边线
			PolylineOptions polylineOptions = new PolylineOptions().points(polylines).width(10).color(Color.BLUE);
			// Keeping the overlay in mPolyline lets a later toggle remove it and lets
			// getAngle(int) read its points.
			mPolyline = (Polyline) mBaiduMap.addOverlay(polylineOptions);
		} else {
			if (mPolyline != null) {
				mPolyline.remove();
			}
		}
		if (isFirstDraw) {
			// 设置覆盖物的轨迹点
			OverlayOptions markerOptions = new MarkerOptions().flat(true)
					.anchor(0.5f, 0.5f)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_my_car))
					.position(showLatlng == null ? polylines.get(0) : showLatlng)
					.rotate((float) getAngle(0));
			// 插入到地图
			mMoveMarker = (Marker) mBaiduMap.addOverlay(markerOptions);
		}

		// 起始显示的图标
		mBaiduMap.addOverlay(new MarkerOptions().position(polylines.get(0)).icon(
				BitmapDescriptorFactory.fromResource(R.drawable.icon_track_navi_end)));
		// 结束显示的图标
		mBaiduMap.addOverlay(new MarkerOptions().position(polylines.get(latlngs.length - 1)).icon(
				BitmapDescriptorFactory.fromResource(R.drawable.icon_track_navi_start)));

	}

	/**
	 * 计算角度
	 */
	private double getAngle(int index) {
		if ((index + 1) < mPolyline.getPoints().size()) {
			LatLng startPoint = mPolyline.getPoints().get(index);
			LatLng endPoint = mPolyline.getPoints().get(index + 1);
			return getAngle(startPoint, endPoint);
		}
		throw new RuntimeException("index out of bonds");
	}

	/**
	 * 根据两点算取图标转的角度
	 */
	private double getAngle(LatLng fromPoint, LatLng toPoint) {
		double slope = getSlope(fromPoint, toPoint);
		if (slope == Double.MAX_VALUE) {
			if (toPoint.latitude > fromPoint.latitude) {
				return 0;
			} else {
				return 180;
			}

		}
		float deltAngle = 0;
		// The latitude change times the slope has the sign of the longitude change, so this adds
		// 180 exactly when the move is westward with some north–south change.
		if ((toPoint.latitude - fromPoint.latitude) * slope < 0) {
			deltAngle = 180;
		}
		double radio = Math.atan(slope);
		double angle = 180 * (radio / Math.PI) + deltAngle - 90;
		return angle;

	}

	/**
	 * 算取斜率
	 */
	private double getSlope(LatLng fromPoint, LatLng toPoint) {
		if (toPoint.longitude == fromPoint.longitude) {
			return Double.MAX_VALUE;
		}
		double slope = ((toPoint.latitude - fromPoint.latitude) / (toPoint.longitude - fromPoint.longitude));
		return slope;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_showline:
			Intent intent = new Intent(VehicleTrackSrchActivity.this, LineListActivity.class);
			intent.putExtra("gps_code", gGPSNo);
			intent.putExtra("car_code", gCarCode);
			intent.putExtra("car_no", gCarNo);
			intent.putExtra("vehicle_vid", gVID);
			intent.putExtra("vehicle_vkey", gVKey);
			intent.putExtra("vehicle_device_remark", gDeviceRemark);

			String timeBegin = txtStartTime.getText().toString();
			String timeEnd = txtEndTime.getText().toString();
			// The date part is the text before the first space. The route list gets searchTime
			// only when the start and end fall on the same date.
			if (timeBegin.split(" ")[0].equals(timeEnd.split(" ")[0])) {
				// 时间跨度为一天, 传递时间去数据

				intent.putExtra("searchTime", timeBegin.split(" ")[0]);
			}

			startActivityForResult(intent, LINESELECT);
			break;
		case R.id.iv_speed_level:
			// isTooFastClick suppresses rapid taps. Each accepted tap cycles the speed 0, 1, 2, 0,
			// and the change takes effect at the playback thread's next sleep.
			if (!AndroidUtils.isTooFastClick()) {
				selIndex++;
				if (selIndex >= levelInt.length) {
					selIndex = 0;
				}
				showTextByLevel();
			}
			break;
		case R.id.iv_start:
			// A tap does nothing until a track has been loaded; otherwise it toggles play and
			// pause.
			if (latlngs == null || latlngs.length == 0) {
			} else {
				moviePoint();
			}
			break;
		case R.id.rll_start_time:
			TimePickerDialog mDialogHourMinute = new TimePickerDialog.Builder().setType(Type.ALL)
					.setCurrentMillseconds(gLBeginTime).setCallBack(new OnDateSetListener() {
						@Override
						public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
							// The picker value is kept for the next opening and shown in the sf
							// pattern, so the field holds the minute and drops the seconds.
							gLBeginTime = millseconds;
							String text = getDateToString(millseconds);
							txtStartTime.setText(text);
						}
					}).build();
			mDialogHourMinute.show(getSupportFragmentManager(), "all");
			break;
		case R.id.rll_end_time:
			TimePickerDialog mDialogHourMinute2 = new TimePickerDialog.Builder().setType(Type.ALL)
					.setCurrentMillseconds(gLEndTime).setCallBack(new OnDateSetListener() {
						@Override
						public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
							gLEndTime = millseconds;
							String text = getDateToString(millseconds);
							txtEndTime.setText(text);
						}
					}).build();
			mDialogHourMinute2.show(getSupportFragmentManager(), "all2");
			break;
		case R.id.rll_srch:
			// The checks run in order: both fields are filled, the end is not after now, the start
			// is not after the end, and the span is at most one day. The first failure shows its
			// toast and stops the search.
			if (!AndroidUtils.isFastClick()) {
				String strTmpDate1 = txtStartTime.getText().toString();
				if (strTmpDate1.equals("")) {
					ToastUtils.showToast(this, "开始时间不能为空！");
					return;
				}

				String strTmpDate2 = txtEndTime.getText().toString();
				if (strTmpDate2.equals("")) {
					ToastUtils.showToast(this, "结束时间不能为空！");
					return;
				}

				// dateTimeCompare(a, b) is true when a is strictly earlier than b. Here now
				// earlier than the end means the end lies in the future.
				if (dateTimeCompare(sf.format(new Date()), txtEndTime.getText().toString())) {
					ToastUtils.showToast(getBaseContext(), "结束时间不能大于当前时间!");
					return;
				}

				if (dateTimeCompare(strTmpDate2, strTmpDate1)) {
					ToastUtils.showToast(getBaseContext(), "开始时间不能大于结束时间!");
					return;
				}
				// The getMinithes value divided by 60 and by 24 exceeds 1 exactly when it is above
				// 1440, so a span of one full day still passes.
				if ((CalendarUtil.getMinithes(txtEndTime.getText().toString(), txtStartTime.getText().toString()))
						/ 60.0 / 24.0 > 1.0) {
					ToastUtils.showToast(getBaseContext(), "时间跨度不能超过1天!");
					return;
				}
				// Stops any playback first, then clears the map and loads the range after one step
				// delay.
				reStart(false);
			}
			break;
		case R.id.rll_cancel:
			layout_line.setVisibility(View.VISIBLE);
			layout_search.setVisibility(View.GONE);
			break;
		case R.id.rll_goneline:
			// Toggling needs points, because drawPolyLine reads the first and last entries of
			// latlngs.
			if (latlngs == null || latlngs.length < 1) {
				return;
			}
			isShowPointLine = !isShowPointLine;
			drawPolyLine(isShowPointLine, false);
			showTextByPointLineIsShow();
			break;
		case R.id.tv_after_yesterday:
			selectSeach(R.id.tv_after_yesterday);
			break;
		case R.id.tv_changetime:
			layout_line.setVisibility(View.GONE);
			layout_search.setVisibility(View.VISIBLE);
			break;
		case R.id.rll_restart:
			// Replays from point 0 after stopping any running playback.
			if (latlngs != null && latlngs.length >= 1) {
				reStart(true);
			}
			break;
		case R.id.tv_yesterday:
			selectSeach(R.id.tv_yesterday);
			break;
		case R.id.tv_today:
			selectSeach(R.id.tv_today);
			break;
		}

	}

	/**
	 * 选择时间
	 */
	public String getDateToString(long time) {
		Date d = new Date(time);
		return sf.format(d);
	}

	/**
	 * 比较时间 开始时间(strDate1) 结束时间(strDate2)
	 */
	private boolean dateTimeCompare(String strDate1, String strDate2) {
		boolean bResult = false;

		try {
			Date dt1 = sf.parse(strDate1);
			Date dt2 = sf.parse(strDate2);
			if (dt1.getTime() < dt2.getTime()) {
				bResult = true;
			} else {
				bResult = false;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return bResult;
	}

	// Receives the worker thread's message on the main thread, shows the summed distance, and
	// draws the track with the flag and point count from the bundle.
	Handler h = new Handler(new Handler.Callback() {

		public boolean handleMessage(Message msg) {
			// 显示距离 写在界面上或者弹出对话框
			setDistance(allKil);
			Bundle bundle = msg.getData();
			Boolean isSearch = bundle.getBoolean("isSearch");
			int iArrSize = bundle.getInt("ArrSize");
			drawlines(isSearch, iArrSize);
			return false;
		}
	});

	// Toggles playback. A second call clears isRun and interrupts the running thread, which then
	// stops.
	private void moviePoint() {
		if (isRun) {
			// 暂停
			iv_start.setBackgroundResource(R.drawable.start);
			isRun = false;
			moveThread.interrupt();
		} else {
			// The icon is switched before the thread starts, so a quick second tap sees isRun true
			// and pauses.
			isRun = true;
			iv_start.setBackgroundResource(R.drawable.icon_pause);
			moveThread = new Thread(new Runnable() {
				@Override
				public void run() {
					if (latlngs == null) {
						isRun = false;
					}

					if (latlngs == null || latlngs.length == 0) {
						return;
					}
					// Resumes from showIndex. This is 0 after a restart, the seek position after a
					// drag, or the point reached before a pause.
					index = showIndex;
					while (index < latlngs.length) {
						if (!isRun) {
							break;
						}
						if (mBaiduMap != null && mMoveMarker != null) {
							Log.v("tag", "" + index);
							showIndex = index;
							try {
								final LatLng latlng = latlngs[index];

								showLatlng = latlng;
								if (seekbar != null) {
									// Progress mirrors the point index, which the seek bar
									// listener converts back.
									seekbar.setProgress(index);
								}

								if (mMoveMarker != null) {
									mMoveMarker.remove();
								}
								MarkerOptions markerOptions = new MarkerOptions().flat(true).anchor(0.5f, 0.5f)
										.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_my_car))
										.position(showLatlng == null ? latlngs[0] : showLatlng);
								if (mBaiduMap != null) {
									mMoveMarker = (Marker) mBaiduMap.addOverlay(markerOptions);
								}

								MapStatus.Builder builder = new MapStatus.Builder();
								builder.target(new LatLng(showLatlng.latitude, showLatlng.longitude));
								if (mBaiduMap != null) {
									mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
								}

								// The marker is turned toward the next point. The last point has
								// none, so its new marker keeps the default rotation.
								if (index + 1 < latlngs.length) {
									LatLng startPoint = latlngs[index];
									LatLng endPoint = latlngs[index + 1];
									if (mMoveMarker != null) {
										mMoveMarker.setRotate((float) getAngle(startPoint, endPoint));

									}
								}
								// The step delay is read on every point, so speed changes apply
								// mid-playback.
								Thread.sleep(levelInt[selIndex]);
								// 通知显示内容, 并刷新界面
								Message message = Message.obtain();
								message.obj = index;
								uiHandler.sendMessage(message);

							} catch (InterruptedException e) {
								e.printStackTrace();
								return;
							} catch (Exception e) {

							}
						}
						index++;
					}

					// Reached on finish or when isRun is cleared; the next tap starts a new thread.
					isRun = false;
				}

			});
			moveThread.start();
		}
	}

	// Clears isRun on a worker thread, then sleeps one step interval so a running playback loop
	// can see the flag and leave before restartHandler acts on the main thread.
	private void reStart(final boolean isMove) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					isRun = false;

					Thread.sleep(levelInt[selIndex]);
					// 通知显示内容, 并刷新界面
					Message message = Message.obtain();
					message.obj = isMove;
					restartHandler.sendMessage(message);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}).start();
	}

	/**
	 * 设置距离
	 */
	public void setDistance(Double meters) {
		DecimalFormat df = new DecimalFormat("#.00");
		String value;
		if (meters > 1000) {
			value = df.format(meters / 1000) + "公里";
		} else {
			value = df.format(meters) + "米";
		}
		tv_kill.setText("总里程：" + value);
	}

	// Centres on the first point at zoom 15 and sizes the seek bar to the point count before
	// drawing.
	private void drawlines(Boolean isSearch, int iArrSize) {
		// 标准点
		MapStatus.Builder builder = new MapStatus.Builder();
		builder.target(new LatLng(latlngs[0].latitude, latlngs[0].longitude));
		builder.zoom(15);
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));

		seekbar.setMax(iArrSize);

		try {
			// 开始画线
			drawPolyLine(true, true);
		} catch (Exception e) {
			mBaiduMap.addOverlay(new MarkerOptions().position(latlngs[0]).icon(
					BitmapDescriptorFactory.fromResource(R.drawable.icon_mark_dingwei)));
			ToastUtils.showToast(getBaseContext(), "当前时间段无轨迹数据, 请重新输入!");
			return;
		}

		if (isSearch) {
			layout_line.setVisibility(View.VISIBLE);
			layout_search.setVisibility(View.GONE);
		}
	}

	// Unwraps an UndeclaredThrowableException to its cause's message, returning null when there is
	// no cause; any other throwable gives its own message.
	public static String getExceptionMessage(Throwable e) {

		String msg = null; // 错误信息
		if (e instanceof java.lang.reflect.UndeclaredThrowableException) {

			Throwable targetEx = ((java.lang.reflect.UndeclaredThrowableException) e).getUndeclaredThrowable();

			if (targetEx != null) {
				msg = targetEx.getMessage();
			}

		} else {
			msg = e.getMessage();
		}
		return msg;

	}

	
	
}
