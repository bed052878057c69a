/*
 * Runs an attendance check-in/check-out screen. On start it takes one device location fix,
 * reverse-geocodes it into an address and marks it on a Baidu map; the user can also receive a
 * place picked on another screen, choose customers, attach photos and type a remark. Submitting
 * requires a non-empty address and nonzero coordinates, and the coordinates must fall inside a
 * stored office range. It then uploads the photos through FileUpload, whose completion message
 * reaches the handler, which posts the check-in request. The fields lat, lng, gCheckAddr,
 * gCheckTime, customerIds and date are shared state written by the listeners and read at submit
 * time.
 */
package cn.nj.suberbtechoa.timechk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.file.FileSelectActivity;
import cn.nj.suberbtechoa.file.FileUpload;
import cn.nj.suberbtechoa.file.adapter.ImageAdapter;
import cn.nj.suberbtechoa.model.Filepaths;
import cn.nj.suberbtechoa.model.LocLatLng;
import cn.nj.suberbtechoa.model.SelectValue;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.CalendarUtil;
import cn.nj.suberbtechoa.utils.EZUtil;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.SharedPerferenceUtil;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.SelectItemDialog;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.DistanceUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeCheckActivity extends FragmentActivity implements
		View.OnClickListener, OnGetGeoCoderResultListener {
	/**
	 * Limits token refresh to one retry per request: set on the first 401, cleared on success or
	 * on the next failure.
	 */
	private boolean checkRetried = false;
	LocationClient mLocClient; // 定位
	public MyLocationListenner myListener;
	ProgressBar progressBar;
	EditText etBeizhu;
	RelativeLayout rllMyLocation, rllTiXing;// 我的位置、提醒
	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to index 0 and Saturday (7) to
	 * index 6.
	 */
	String[] weekDaysName = new String[] { "星期日", "星期一", "星期二", "星期三", "星期四",
			"星期五", "星期六" };
	TextView txtSubTitle; 
	TextView txtAddress;
	IntentFilter intentFilter;
	GeoCoder mSearch = null;
	/**
	 * Coordinates that are submitted. Zero means no location yet, and the submit and map-view
	 * clicks test for that. A place picked on the location screen overwrites them.
	 */
	double lat = 0, lng = 0;
	/**
	 * gCheckAddr is the address sent with the check-in, and gCheckTime is the timestamp sent with
	 * it. gCheckTime is first set in initView and reset at each submit tap.
	 */
	String gCheckAddr = "", gCheckTime; // 灵活考勤签到、签退
	String gUsrName; // 用户登录ID
	/**
	 * The raw GPS fix, kept apart from lat/lng so the location screen can show both the device
	 * position and the chosen point.
	 */
	double lat0 = 0.0, lng0 = 0.0;
	/**
	 * Address reverse-geocoded from the GPS fix. It keeps that value even after a picked place
	 * replaces gCheckAddr.
	 */
	String gLocationAddr = "";
	private LinearLayout layout_map;
	private RelativeLayout layout_top;
	private RelativeLayout layout_submit;
	private RelativeLayout llayout_customer;
	private TextView txt_customer;
	/**
	 * Request and result codes for the customer picker. Only this pair, matched together, is
	 * treated as a customer selection.
	 */
	private final int REQUEST_SELCUSTOMER = 100;
	private final int RESULT_SELCUSTOMER = 101;
	private List<SelectValue> selValues;
	private String customerIds = "";// 选中的客户ID
	private TextView tv_weektime;// 日期，星期
	private TimeChangeReceiver timeChangeReceiver;
	private TextView tv_time;// 时间，时：分
	/**
	 * Empty when no successful check-in is stored. Otherwise it is compared with now to block
	 * repeats within fifteen minutes.
	 */
	private String date;// 上次签到或签退的时间
	// 图片选择
	private final int SELECTIMAGE = 1000;// 上传图片
	/**
	 * Request code for file selection, not referenced elsewhere on this screen.
	 */
	private final int SELECTFILE = 2000;// 上传文件
	private RelativeLayout add_image;
	private GridView gv;
	private ImageAdapter imageAdapter;
	private List<Filepaths> imageList;
	private FileUpload fileUpload;
	private Dialog progressDialog;
	// 百度地图
	MapView mMapView = null;
	BaiduMap mBaiduMap;
	/**
	 * Receives FileUpload's completion message. A message with what == -1 dismisses the progress
	 * dialog, shows the expired-user toast and sends no check-in. Any other message ends in
	 * CheckInAndOut using the current address and coordinates, so the check-in always follows the
	 * upload step.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@SuppressWarnings("unchecked")
		public boolean handleMessage(Message msg) {
			if (msg.what == -1) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				ToastUtils.showToast(TimeCheckActivity.this, "用户过期！");
				return false;
			}
			List<String> fileIds = (List<String>) msg.obj;
			String ids = "";
			if (fileIds != null && fileIds.size() > 0) {
				for (String s : fileIds) {
					ids += s + ",";
				}
			}
			for (Filepaths filePath : imageList) {
				if (filePath.getFile_path() instanceof String) {
					ids += filePath.getPkId() + ",";
				}
			}
			if (!"".equals(ids)) {
				String str = ids.toString();
				// 删除最后一个逗号
				str = str.substring(0, str.length() - 1);
			}
			// 请求
			CheckInAndOut(gCheckAddr, lat, lng);
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_time_check);
		// Stored office ranges (centre plus radius). If none are cached yet, submit stays disabled
		// until OfficePlace fetches them.
		List<LocLatLng> latLngs = (List<LocLatLng>) SharedPerferenceUtil
				.readObject(this, SharedPerferenceUtil.LATLNG,
						SharedPerferenceUtil.LATLNG_OBJ);
		// Restores the time of the last successful check-in so the fifteen-minute rule survives
		// restarts of the screen.
		SharedPreferences sp = this.getSharedPreferences("waiqinqiandao",
				Context.MODE_PRIVATE);
		date = sp.getString("dateTime", "");
		sp = this.getSharedPreferences("myuser", Context.MODE_PRIVATE);
		String strUsrId = sp.getString("my_user_id", "");
		// 获取传过来的title头标题
		String title = TextUtils.getNotEmptyString(getIntent().getStringExtra(
				"title"));
		if (!TextUtils.isEmptyString(title)) {
			TextView tb = (TextView) findViewById(R.id.txt_tips);
			tb.setText(title);
		}
		// Must run before the range check below, because it assigns layout_submit.
		initView();
		// When the range fetch fails, only a toast is shown and the button stays disabled, so no
		// check-in can be sent without ranges.
		if (null == latLngs || latLngs.size() == 0) {
			layout_submit.setEnabled(false);
			OfficePlace.getOfficePlace(this, strUsrId, new OfficePlace.Befor() {

				@Override
				public void onSucces() {
					layout_submit.setEnabled(true);
				}

				@Override
				public void onError() {
					ToastUtils.showToast(TimeCheckActivity.this, "考勤范围获取失败！");
				}
			});
		} else {
			layout_submit.setEnabled(true);
		}

		// ACTION_TIME_TICK arrives once a minute and keeps the HH:mm clock current. The receiver
		// is unregistered in onDestroy.
		intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_TIME_TICK);
		timeChangeReceiver = new TimeChangeReceiver();
		registerReceiver(timeChangeReceiver, intentFilter);
	};

	@SuppressLint("SimpleDateFormat")
	private void initView() {
		// Registers the network receiver. onDestroy unregisters it, so each onCreate pairs with
		// one onDestroy.
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// 监听网络状态
		registerReceiver(mReceiver, mFilter);
		SharedPreferences sp = this.getSharedPreferences("myuser",
				Context.MODE_PRIVATE);
		gUsrName = sp.getString("my_user_code", "");// 用户名
		TextView tv_title = (TextView) findViewById(R.id.tv_name);
		tv_title.setText("签到/签退");
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		layout_top = (RelativeLayout) findViewById(R.id.layout_top);
		layout_map = (LinearLayout) findViewById(R.id.layout_map);
		layout_top.setVisibility(View.VISIBLE);
		layout_map.setVisibility(View.GONE);
		findViewById(R.id.txt_paizhao).setVisibility(View.GONE);
		tv_weektime = (TextView) findViewById(R.id.tv_weektime);
		txtSubTitle = (TextView) findViewById(R.id.tv_sub_title);
		Date now = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String dateNowStr = sdf.format(now);
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy年MM月dd日");
		tv_weektime
				.setText(sdf2.format(now) + " " + CalendarUtil.getWeek(dateNowStr));
		Calendar calendar = Calendar.getInstance();
		// Example: on a Wednesday DAY_OF_WEEK is 4, giving index 3 and "星期三".
		int intWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		String strWeek = weekDaysName[intWeek];
		// 设置时间
		txtSubTitle.setText(strWeek + "  " + dateNowStr);
		// ---地图设置---
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.showScaleControl(false);
		mMapView.showZoomControls(false);
		mBaiduMap = mMapView.getMap(); // 拿到 百度map实例化对象
		mBaiduMap.getUiSettings().setScrollGesturesEnabled(false);
		mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		// Initial timestamp of page opening. It is handed to the location screen before submit and
		// replaced when the user submits.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String strCurDateTime = formatter.format(curDate);
		gCheckTime = strCurDateTime;
		// ---我的位置查看---
		rllMyLocation = (RelativeLayout) this
				.findViewById(R.id.llayout_my_location);
		rllMyLocation.setOnClickListener(this);
		// 反地理查询地址
		txtAddress = (TextView) findViewById(R.id.txt_address); // 设置定位结果
		progressBar = (ProgressBar) this.findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.VISIBLE);
		// ---选择所处客户---
		llayout_customer = (RelativeLayout) this
				.findViewById(R.id.llayout_customer);
		llayout_customer.setOnClickListener(this);
		txt_customer = (TextView) findViewById(R.id.txt_customer);
		// ---签到备注---
		etBeizhu = (EditText) findViewById(R.id.edit_content);
		// ---签到/签退按钮---
		layout_submit = (RelativeLayout) this
				.findViewById(R.id.btn_check_in_out);
		layout_submit.setOnClickListener(this);

		// ---当前时间---
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_time.setText(new CalendarUtil().getNowTime("HH:mm"));
		// ----------------------location settings----------------------
		mLocClient = new LocationClient(this);
		// The listener stops the client on the first non-null fix, so the 1000 ms scan span yields
		// only one used location per screen.
		myListener = new MyLocationListenner();
		mLocClient.registerLocationListener(myListener); // 注册监听函数

		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(1000);

		mLocClient.setLocOption(option);
		mLocClient.start();
		// 文件上传
		progressDialog = new Dialog(this, R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog_progress);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		// Upload results come back through the handler above, which is how the check-in request is
		// chained after the photos.
		fileUpload = new FileUpload(this, handler, "phone/apply_file_up.action");
		imageList = new ArrayList<Filepaths>();
		imageList = new ArrayList<Filepaths>();
		imageList = new ArrayList<Filepaths>();
		gv = (GridView) findViewById(R.id.gv_image);
		imageAdapter = new ImageAdapter(TimeCheckActivity.this, imageList, true);// 查看大图，删除图片
		gv.setAdapter(imageAdapter);
		add_image = (RelativeLayout) this.findViewById(R.id.layout_image);
		add_image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Caps attachments at five. A sixth tap only shows the full-list message.
				if (imageList.size() >= 5) {
					ToastUtils.showToast(TimeCheckActivity.this, getResources()
							.getString(R.string.image_full));
				} else {
					String[] items = { "拍照", "取消" };

					SelectItemDialog itemDialog = new SelectItemDialog(items,
							new SelectItemDialog.ItemSelect() {
								@Override
								public void onItemClickListener(String itemValue) {
									if ("拍照".equals(itemValue)) {
										Intent intent = new Intent(
												TimeCheckActivity.this,
												FileSelectActivity.class);
										intent.putExtra("type", 2);
										// Camera results use request code 3000, and
										// onActivityResult handles them separately from
										// SELECTIMAGE.
										startActivityForResult(intent, 3000);
									} else if ("相册".equals(itemValue)) {
										Intent intent = new Intent(
												TimeCheckActivity.this,
												FileSelectActivity.class);
										intent.putExtra("type", 0);
										startActivityForResult(intent,
												SELECTIMAGE);
									}
								}
							});
					itemDialog.show(getSupportFragmentManager(), "all");
				}
			}
		});
		// Reverse-geocode results are delivered to onGetReverseGeoCodeResult of this activity.
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(TimeCheckActivity.this);
		// Only MyLocationActivity in this app sends the chosen place.
		IntentFilter filter = new IntentFilter("location.broadcast.action");
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
	}

	// 接收选择的位置
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A picked place replaces the displayed and submitted address. The coordinates change
			// only when both latitude and longitude strings are non-empty; otherwise the previous
			// lat/lng remain with the new address.
			String strPoiAddr = intent.getExtras().getString("poi_addr");
			gCheckAddr = strPoiAddr;
			txtAddress.setText(strPoiAddr);
			String strLat = intent.getExtras().getString("poi_lat");
			String strLng = intent.getExtras().getString("poi_lng");
			if (!TextUtils.isEmptyString(strLat)
					&& !TextUtils.isEmptyString(strLng)) {
				lat = Double.parseDouble(strLat);
				lng = Double.parseDouble(strLng);
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_check_in_out:
			// Blocks submission until an address is known and both coordinates are nonzero, so a
			// failed geocode or a missing fix stops the request here.
			if (gCheckAddr.equalsIgnoreCase("") || lat == 0 || lng == 0) {
				ToastUtils.showToast(getBaseContext(), "地址不能为空!");
				break;
			}
			// Ranges are read again at tap time, so ranges fetched by OfficePlace after onCreate
			// are used.
			List<LocLatLng> latLngs = (List<LocLatLng>) SharedPerferenceUtil
					.readObject(this, SharedPerferenceUtil.LATLNG,
							SharedPerferenceUtil.LATLNG_OBJ);
			// An empty or missing range list passes isInCheck, so only a non-empty list can reject
			// the location.
			if (!isInCheck(latLngs)) {
				ToastUtils.showToast(TimeCheckActivity.this, "打卡地点不在范围内!");
				break;
			}
			// When EZUtil.isFastClick reports a rapid repeat tap, no upload or check-in is
			// started.
			if (!EZUtil.isFastClick()) {
				// The upload gets a copy, so later changes to imageList do not alter the list
				// being uploaded.
				List<Filepaths> list = new ArrayList<Filepaths>();
				list.addAll(imageList);
				// 签到时间取提交时刻，而非打开页面的时刻
				gCheckTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
						.format(new Date());
				// 先上传图片，上传完成后 handler 再发起签到
				fileUpload.upload(list);
			}
			break;
		// 所属客户
		case R.id.llayout_customer:
			Intent intent = new Intent(TimeCheckActivity.this,
					CustomerManageActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("selValues", (Serializable) selValues);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_SELCUSTOMER);
			break;
		case R.id.llayout_my_location:
			// Opens the location view only after a fix has arrived. It passes the raw fix
			// (Lat_0/Lng_0), the fix address, and the currently chosen coordinates, time and
			// address.
			if (lat != 0 && lng != 0) {
				Intent i = new Intent(getBaseContext(), MyLocationActivity.class);
				i.putExtra("FlagType", "1");
				i.putExtra("Lat_0", lat0);
				i.putExtra("Lng_0", lng0);
				i.putExtra("location_address", gLocationAddr);
				i.putExtra("Lat", lat);
				i.putExtra("Lng", lng);
				i.putExtra("Time", gCheckTime);
				i.putExtra("Address", gCheckAddr);
				startActivity(i);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 客户名称返回
		if (requestCode == REQUEST_SELCUSTOMER
				&& resultCode == RESULT_SELCUSTOMER) {
			// Rebuilds both strings from the returned list. Names A,B with codes 1,2 give "A,B" on
			// screen and customerIds "1,2".
			selValues = (List<SelectValue>) data.getExtras().getSerializable(
					"selValues");
			String value = "";
			customerIds = "";
			for (SelectValue sv : selValues) {
				value += sv.getName() + ",";
				customerIds += sv.getCode() + ",";
			}
			// Trims the trailing comma. An empty selection leaves customerIds empty, and
			// CheckInAndOut then omits the customerIDs parameter.
			if (!"".equals(customerIds)) {
				// 删除最后一个逗号
				customerIds = customerIds
						.substring(0, customerIds.length() - 1);
			}
			if ("".equals(value)) {
				txt_customer.setText("");
			} else {
				txt_customer.setText(value
						.substring(0, value.length() - 1));
			}
		} else if (resultCode == RESULT_OK && requestCode == SELECTIMAGE) {// 相册选择
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				Filepaths filePath = (Filepaths) bundle.get("file");
				String uriStr = "";
				// The returned path is converted to a Uri via its string form. An empty path adds
				// nothing to the list.
				if (filePath.getFile_path() != null) {
					uriStr = filePath.getFile_path().toString();
				}
				if (!"".equals(uriStr)) {
					Uri uri = Uri.parse(uriStr);
					filePath.setFile_path(uri);
					imageList.add(filePath);
					imageAdapter.notifyDataSetChanged();
				}
			}
		} else if (resultCode == RESULT_OK && requestCode == 3000) {// 拍照
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				Filepaths filePath = (Filepaths) bundle.get("file");
				String uriStr = "";
				if (filePath.getFile_path() != null) {
					uriStr = filePath.getFile_path().toString();
				}
				if (!"".equals(uriStr)) {
					Uri uri = Uri.parse(uriStr);
					filePath.setFile_path(uri);
					imageList.add(filePath);
					imageAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Centres the map on the GPS fix (lat0/lng0), not on a picked place, at zoom level 18.
	 */
	private void showMapLocation() {
		LatLng latlng = new LatLng(lat0, lng0);
		MapStatus.Builder builder = new MapStatus.Builder();
		builder.target(latlng).zoom(18);
		mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder
				.build()));// 设置中心点
		// Clears earlier overlays so that repeated calls leave a single marker.
		mBaiduMap.clear(); // 清除图标（已经添加到 在地图上）
		// 将自己的位置标注到 地图上 ---overlay 覆盖物（叠加图标）
		OverlayOptions options = new MarkerOptions()
				.position(latlng)
				// 必传 设置位置
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.icon_mark_dingwei));// 必传 设置图标
		// 在地图上 添加自己的位置信息
		mBaiduMap.addOverlay(options);
		// 设置自己的位置为定位中心
		MapStatusUpdate statusUpdate = MapStatusUpdateFactory.newLatLng(latlng);
		mBaiduMap.setMapStatus(statusUpdate);
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// On failure gCheckAddr keeps its previous value, which is empty on first load, so submit
		// stays blocked by the empty-address check.
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			txtAddress.setText("未能找到当前地址!");
			progressBar.setVisibility(View.GONE);
		} else {
			// Sets both the submitted address and the fix address from the geocode result.
			gCheckAddr = result.getAddress();
			gLocationAddr = gCheckAddr;
			txtAddress.setText(gCheckAddr);
			progressBar.setVisibility(View.GONE);
		}
	}

	NetReceiver mReceiver = new NetReceiver();// 监听网络广播
	IntentFilter mFilter = new IntentFilter();

	/**
	 * Releases the geocoder, location client, map view, broadcast receivers and the progress
	 * dialog created in onCreate and initView.
	 */
	public void onDestroy() {
		unregisterReceiver(mReceiver); // 取消监听 清空内存
		mSearch.destroy();
		mLocClient.stop();
		mMapView.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
		super.onDestroy();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		unregisterReceiver(timeChangeReceiver);
	}

	/**
	 * Refreshes the HH:mm label on each minute tick and ignores other actions.
	 */
	class TimeChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
			case Intent.ACTION_TIME_TICK:
				tv_time.setText(new CalendarUtil().getNowTime("HH:mm"));
				break;
			}
		}

	}

	/**
	 * 签到/签退请求
	 */
	private void CheckInAndOut(final String parmAddr, final Double parmLat,
			final Double parmLng) {
		// Skips the interval check when no previous check-in is stored. Otherwise a value below 15
		// from CalendarUtil.getDays5 between now and the stored time cancels the request.
		if (!"".equals(date)) {
			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			long i = CalendarUtil.getDays5(sdf.format(date), this.date);
			if (i < 15) {
				ToastUtils.showToast(TimeCheckActivity.this, "15分钟之内不能重复签到！");
				return;
			}
		}
		// Disabled while the request is in flight. It is re-enabled on failure, on a non-success
		// result code and on a parse error.
		layout_submit.setEnabled(false);
		String parmBeizhu = etBeizhu.getText().toString();
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/addattendbycode.action";
		RequestParams params = new RequestParams();
		params.put("code", gUsrName);
		params.put("area", parmAddr);
		params.put("time", gCheckTime);
		params.put("remark", parmBeizhu);
		params.put("latitude", parmLat + "");
		params.put("longitude", parmLng + "");
		// Customers are optional, and the parameter is sent only when at least one was chosen.
		if (!"".equals(customerIds)) {
			params.put("customerIDs", customerIds);
		}
		client.post(url, params, new AsyncHttpResponseHandler() {
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				layout_submit.setEnabled(true);
				// On the first 401 the token is exchanged and the same request re-posted once. If
				// that retry fails too, the flag is reset, so a later tap can retry again.
				if (statusCode == 401 && !checkRetried) {
					checkRetried = true;
					AsyncHttpUtils.ExchangeToken(TimeCheckActivity.this);
					CheckInAndOut(parmAddr, parmLat, parmLng);
				} else {
					checkRetried = false;
				}
			}

			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				checkRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						ToastUtils.showToast(getBaseContext(), return_info,
								Gravity.CENTER);
						// Only this result code counts as success. It stores the check-in time
						// under "dateTime" in "waiqinqiandao", which feeds the fifteen-minute
						// check, and closes the screen.
						if (return_status.equalsIgnoreCase("10000001")) {
							SharedPreferences sp = TimeCheckActivity.this
									.getSharedPreferences("waiqinqiandao",
											Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							Date date = new Date();
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							editor.putString("dateTime", sdf.format(date));
							editor.commit();
							TimeCheckActivity.this.date = sdf.format(date);
							finish();
						} else {
							// Any other result leaves the screen open with the server message
							// already shown and lets the user retry.
							layout_submit.setEnabled(true);
						}
					} catch (JSONException e) {
						layout_submit.setEnabled(true);
						ToastUtils.showToast(TimeCheckActivity.this, "签到失败！");
						e.printStackTrace();
					} catch (Exception e) {
						layout_submit.setEnabled(true);
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Returns true when the current lat/lng lies within the radius of at least one point. For
	 * example, a point with radius 200 and a distance of 150 passes.
	 */
	private boolean isInCheck(List<LocLatLng> points) {
		// No configured ranges means no restriction.
		if (null == points || points.size() == 0) {
			return true;
		}
		LatLng ptCenter = new LatLng(lat, lng);
		boolean isShow = false;
		for (LocLatLng point : points) {
			double relKill = DistanceUtil.getDistance(ptCenter, new LatLng(
					point.getLat(), point.getLng()));
			// Distance is in metres from DistanceUtil, compared inclusively, so exactly on the
			// radius counts as inside.
			if (relKill <= point.getPrecisionRange()) {
				isShow = true;
				break;
			}
		}
		return isShow;
	}

	/**
	 * Handles the one location fix used by this screen: it records coordinates, starts address
	 * lookup and draws the marker.
	 */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;

			// Stopping here keeps later fixes from overwriting lat/lng, including a place chosen
			// on the location screen.
			mLocClient.stop();
			lat = location.getLatitude();
			lng = location.getLongitude();
			lat0 = lat;
			lng0 = lng;
			LatLng ptCenter = new LatLng(lat, lng);
			// 反Geo搜索获取自己地址
			mSearch.reverseGeoCode((new ReverseGeoCodeOption())
					.location(ptCenter));
			// Runs right after the geocode request is issued, so the marker appears before the
			// address text arrives.
			showMapLocation();
		}

		public void onReceivePoi(BDLocation poiLocation) {

		}
	}
}
