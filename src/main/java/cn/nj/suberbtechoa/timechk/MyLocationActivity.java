/*
 * Shows the user's position on a map and builds a list of addresses found by reverse-geocoding
 * coordinates; tapping an entry broadcasts it within the app and closes the screen. onCreate reads
 * the extras, then initView wires the views, centres the map on the entry coordinates,
 * reverse-geocodes them when both are nonzero, and starts a location request. Each location fix
 * stops the client and is reverse-geocoded in turn. onGetReverseGeoCodeResult skips duplicates,
 * puts the new address at the top of poiData and recentres the map. The refresh button restarts
 * the client, and the lifecycle methods pass through to the MapView.
 */
package cn.nj.suberbtechoa.timechk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.LocLatLng;
import cn.nj.suberbtechoa.utils.SharedPerferenceUtil;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的位置：在地图上显示定位点，列出定位得到的地点（进入时的位置和重新定位的位置），
 * 点选一个地点后以广播 "location.broadcast.action"（poi_addr、poi_lat、poi_lng）告诉签到页面，然后关闭。
 * FlagType "1" 由考勤打卡打开（同时画出考勤范围），"3" 由外勤签到打开。
 */
public class MyLocationActivity extends Activity implements OnGetGeoCoderResultListener {

	MapView mMapView = null;
	BaiduMap mBaiduMap;
	GeoCoder mSearch = null;
	LocationClient mLocClient;
	private ListView lvPoi;
	private TextView txtAddress;
	private List<LocLatLng> poiData;
	private PoiAdapter poiAdapter;
	String gFlagType;
	double lat0 = 0.0, lng0 = 0.0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_location);
		Intent intent = getIntent();
		gFlagType = TextUtils.getNotEmptyString(intent.getStringExtra("FlagType"));
		lat0 = intent.getDoubleExtra("Lat_0", 0.0);
		lng0 = intent.getDoubleExtra("Lng_0", 0.0);
		initView(intent);
	}

	private void initView(Intent intent) {
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		txtAddress = (TextView) findViewById(R.id.txt_address);
		txtAddress.setText(TextUtils.getNotEmptyString(intent.getStringExtra("location_address")));
		TextView txtTime = (TextView) findViewById(R.id.tv_time);
		txtTime.setText(TextUtils.getNotEmptyString(intent.getStringExtra("Time")));

		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.showZoomControls(false);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);

		poiData = new ArrayList<LocLatLng>();
		poiAdapter = new PoiAdapter(this, poiData);
		lvPoi = (ListView) findViewById(R.id.lv_poi);
		lvPoi.setAdapter(poiAdapter);
		lvPoi.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes poiData directly because PoiAdapter wraps this same list,
				// so the list and the rows stay in step.
				LocLatLng poi = poiData.get(position);
				Intent it = new Intent("location.broadcast.action");
				it.putExtra("poi_addr", poi.getName());
				// The coordinates go out as strings built by concatenation (31.5 becomes "31.5"),
				// so a receiver must parse them back.
				it.putExtra("poi_lat", poi.getLat() + "");
				it.putExtra("poi_lng", poi.getLng() + "");
				// Only receivers registered through LocalBroadcastManager in this process get
				// this; a global receiver would not.
				LocalBroadcastManager.getInstance(MyLocationActivity.this).sendBroadcast(it);
				finish();
			}
		});

		RelativeLayout rllRefresh = (RelativeLayout) findViewById(R.id.rll_refresh);
		rllRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This restarts the client that the listener stopped, so each tap yields one more
				// fix through the same listener.
				mLocClient.start();
			}
		});

		mSearch = GeoCoder.newInstance();
		// The listener is set before the first reverseGeoCode call so that result reaches
		// onGetReverseGeoCodeResult.
		mSearch.setOnGetGeoCodeResultListener(this);
		// This runs even when lat0 and lng0 are 0, so the marker sits at (0, 0) until a geocode
		// result recentres the map.
		showMap(lat0, lng0);
		// 进入时的位置
		if (lat0 != 0 && lng0 != 0) {
			// Both values must be nonzero, so a point exactly on the equator or the prime meridian
			// counts as absent.
			mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(new LatLng(lat0, lng0)));
		}
		// 重新定位
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(new BDLocationListener() {

			@Override
			public void onReceiveLocation(BDLocation location) {
				if (location == null) {
					return;
				}
				// Stopping on the first fix means each start, initial or refresh, produces one
				// reverse-geocode request.
				mLocClient.stop();
				mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(new LatLng(location
						.getLatitude(), location.getLongitude())));
			}
		});
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		mLocClient.setLocOption(option);
		mLocClient.start();
	}

	/**
	 * 以 (lat, lng) 为中心标出位置；考勤打卡进来时再画出各考勤地点的范围
	 */
	private void showMap(double lat, double lng) {
		LatLng latlng = new LatLng(lat, lng);
		// Clearing removes the old marker and circles, so one marker is left after each redraw.
		mBaiduMap.clear();
		if ("1".equals(gFlagType)) {
			// A null read draws no circles. The radius is cast to int, which truncates it, so
			// 150.9 becomes 150.
			List<LocLatLng> latLngs = (List<LocLatLng>) SharedPerferenceUtil.readObject(this,
					SharedPerferenceUtil.LATLNG, SharedPerferenceUtil.LATLNG_OBJ);
			if (latLngs != null) {
				for (LocLatLng point : latLngs) {
					mBaiduMap.addOverlay(new CircleOptions().fillColor(0x384D73B3)
							.center(new LatLng(point.getLat(), point.getLng()))
							.stroke(new Stroke(3, 0x784D73B3)).radius((int) point.getPrecisionRange()));
				}
			}
		}
		mBaiduMap.addOverlay(new MarkerOptions().position(latlng)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_mark_dingwei)));
		MapStatus.Builder builder = new MapStatus.Builder();
		builder.target(latlng).zoom(18);
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// On failure the list and the map stay as they were; only the toast appears.
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			ToastUtils.showToast(this, "未能找到当前地址!");
			return;
		}
		LatLng ll = result.getLocation();
		// 同一坐标只列一次
		for (LocLatLng poi : poiData) {
			// The coordinates must be exactly equal as doubles, so a fix that differs in the last
			// digit is listed again.
			if (poi.getLat() == ll.latitude && poi.getLng() == ll.longitude) {
				return;
			}
		}
		LocLatLng poi = new LocLatLng();
		poi.setName(result.getAddress());
		poi.setLat(ll.latitude);
		poi.setLng(ll.longitude);
		// 最新定位的位置排在最前
		poiData.add(0, poi);
		// The adapter wraps poiData itself, so notifying is enough to show the inserted row.
		poiAdapter.notifyDataSetChanged();
		// Redrawing also restores the attendance circles that the clear inside showMap removes.
		showMap(ll.latitude, ll.longitude);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onDestroy() {
		// The location client and the geocoder are released before the map view, and
		// super.onDestroy is called last.
		mLocClient.stop();
		mSearch.destroy();
		mMapView.onDestroy();
		super.onDestroy();
	}

	/**
	 * Resource id 0 is passed to the super constructor because getView inflates its own layout for
	 * each row.
	 */
	class PoiAdapter extends ArrayAdapter<LocLatLng> {
		private Context context;

		public PoiAdapter(Context context, List<LocLatLng> list) {
			super(context, 0, list);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused, and both text fields are rewritten every time so old
			// values don't show through.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_my_location, null);
			}
			TextView txtName = (TextView) convertView.findViewById(R.id.txt_poi_name);
			TextView txtLatLng = (TextView) convertView.findViewById(R.id.txt_poi_latlng);
			LocLatLng poi = getItem(position);
			txtName.setText(poi.getName());
			// Each value is printed with six decimals, so 32.0412344 shows as "32.041234".
			txtLatLng.setText(String.format("纬度%.6f，经度%.6f", poi.getLat(), poi.getLng()));
			return convertView;
		}
	}
}
