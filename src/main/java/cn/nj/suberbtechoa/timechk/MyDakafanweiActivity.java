/*
 * Shows the user's allowed punch-in places on a Baidu map and in a list, and adds the distance to
 * each place and whether it is in range once the user's position is known. initView starts two
 * independent asynchronous steps: OfficePlace.getOfficePlace for the places, and a LocationClient
 * for one position fix. Both steps end in showOfficePlace, which rebuilds the map and list from
 * the places saved under SharedPerferenceUtil.LATLNG, so the result is complete whichever step
 * finishes last. myLatLng is shared by the map drawing and OfficeAdapter.
 */
package cn.nj.suberbtechoa.timechk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的打卡范围：取本人的考勤地点（OfficePlace.getOfficePlace），在地图上画出各地点和范围，
 * 列表显示地点名称、范围，定位到本人后再显示距离和是否在范围内
 */
public class MyDakafanweiActivity extends Activity {

	MapView mMapView = null;
	BaiduMap mBaiduMap;
	LocationClient mLocClient;
	private TextView txtNoData;
	private List<LocLatLng> officeData;
	private OfficeAdapter officeAdapter;
	/** 本人位置，定位前为 null */
	LatLng myLatLng;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_dakafanwei);
		String title = TextUtils.getNotEmptyString(getIntent().getStringExtra("title"));
		if (!TextUtils.isEmptyString(title)) {
			((TextView) findViewById(R.id.txt_tips)).setText(title);
		}
		initView();
	}

	private void initView() {
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		txtNoData = (TextView) findViewById(R.id.no_data);
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.showZoomControls(false);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		officeData = new ArrayList<LocLatLng>();
		officeAdapter = new OfficeAdapter(this, officeData);
		ListView lvOffice = (ListView) findViewById(R.id.lv_office);
		lvOffice.setAdapter(officeAdapter);

		SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
		String strUsrId = sp.getString("my_user_id", "");
		// On success the places are read back from the saved copy in showOfficePlace, not from
		// this callback. On error only a toast appears, and previously saved places are not shown
		// until a location fix triggers a redraw.
		OfficePlace.getOfficePlace(this, strUsrId, new OfficePlace.Befor() {

			@Override
			public void onSucces() {
				showOfficePlace();
			}

			@Override
			public void onError() {
				ToastUtils.showToast(MyDakafanweiActivity.this, "考勤范围获取失败！");
			}
		});

		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(new BDLocationListener() {

			@Override
			public void onReceiveLocation(BDLocation location) {
				// Null fixes are ignored and the client keeps running. The first real fix stops
				// it, so the position is taken once per screen.
				if (location == null) {
					return;
				}
				mLocClient.stop();
				myLatLng = new LatLng(location.getLatitude(), location.getLongitude());
				showOfficePlace();
			}
		});
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		// bd09ll requests coordinates in Baidu's own system, so the fix lines up with the map it
		// is drawn on.
		option.setCoorType("bd09ll");
		mLocClient.setLocOption(option);
		mLocClient.start();
	}

	/**
	 * 按缓存的考勤地点重画地图和列表
	 */
	private void showOfficePlace() {
		List<LocLatLng> latLngs = (List<LocLatLng>) SharedPerferenceUtil.readObject(this,
				SharedPerferenceUtil.LATLNG, SharedPerferenceUtil.LATLNG_OBJ);
		// The list is refilled in place, because the adapter wraps officeData itself.
		officeData.clear();
		if (latLngs != null) {
			officeData.addAll(latLngs);
		}
		officeAdapter.notifyDataSetChanged();
		txtNoData.setVisibility(officeData.size() == 0 ? View.VISIBLE : View.GONE);

		// Clearing removes every old overlay, including an earlier own-position marker, before all
		// overlays are drawn again.
		mBaiduMap.clear();
		for (LocLatLng point : officeData) {
			LatLng ll = new LatLng(point.getLat(), point.getLng());
			mBaiduMap.addOverlay(new MarkerOptions().position(ll)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_mark_dingwei)));
			// The circle's radius is the place's range in meters cut to an int, so 150.9 becomes
			// 150.
			mBaiduMap.addOverlay(new CircleOptions().fillColor(0x384D73B3).center(ll)
					.stroke(new Stroke(3, 0x784D73B3)).radius((int) point.getPrecisionRange()));
		}
		// The map centres on the user's position if known, otherwise on the first place, at zoom
		// 16. With neither, the camera is left as it was.
		LatLng center = myLatLng;
		if (center == null && officeData.size() > 0) {
			center = new LatLng(officeData.get(0).getLat(), officeData.get(0).getLng());
		}
		if (myLatLng != null) {
			mBaiduMap.addOverlay(new MarkerOptions().position(myLatLng)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_mark_dingwei)));
		}
		if (center != null) {
			MapStatus.Builder builder = new MapStatus.Builder();
			builder.target(center).zoom(16);
			mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The MapView must receive the activity's resume, pause and destroy events; these
		// overrides forward them.
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onDestroy() {
		mLocClient.stop();
		mMapView.onDestroy();
		super.onDestroy();
	}

	class OfficeAdapter extends ArrayAdapter<LocLatLng> {
		private Context context;

		public OfficeAdapter(Context context, List<LocLatLng> list) {
			super(context, 0, list);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_office_place, null);
			}
			TextView txtName = (TextView) convertView.findViewById(R.id.txt_office_name);
			TextView txtRange = (TextView) convertView.findViewById(R.id.txt_office_range);
			TextView txtDistance = (TextView) convertView.findViewById(R.id.txt_office_distance);
			LocLatLng point = getItem(position);
			txtName.setText(point.getName());
			txtRange.setText("打卡范围：" + (int) point.getPrecisionRange() + "米");
			// Before the first fix the distance text is left blank.
			if (myLatLng == null) {
				txtDistance.setText("");
			} else {
				// DistanceUtil gives meters as a double. The comparison uses the exact value while
				// the text truncates, so 99.8 m against a range of 100 shows "距离约99米，在范围内".
				double distance = DistanceUtil.getDistance(myLatLng,
						new LatLng(point.getLat(), point.getLng()));
				txtDistance.setText("距离约" + (int) distance + "米，"
						+ (distance <= point.getPrecisionRange() ? "在范围内" : "不在范围内"));
			}
			return convertView;
		}
	}
}
