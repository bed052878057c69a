/*
 * Shows one shared location on a Baidu map. onCreate reads the LocLatLng extra, places a pin at
 * its coordinates, centres the map there at zoom 18 and shows the place name. Without the extra,
 * the map and the address label keep their layout defaults. The resume, pause and destroy
 * callbacks are passed on to the MapView so it follows the activity's lifecycle.
 */
package cn.nj.suberbtechoa.chat;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.LocLatLng;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;

/**
 * 查看会话中的位置消息：在地图上标出 "location" 传入的位置，并显示地点名称
 */
public class BaiDuLocationActivity extends Activity {

    private MapView mMapView;
    private BaiduMap mBaiduMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_baidu_location);

        ImageView img_back = (ImageView) findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.txt_tips)).setText("位置信息");

        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();

        LocLatLng location = (LocLatLng) getIntent().getSerializableExtra("location");
        if (location != null) {
            LatLng point = new LatLng(location.getLat(), location.getLng());
            // Clearing first makes this marker the only overlay.
            mBaiduMap.clear();
            mBaiduMap.addOverlay(new MarkerOptions().position(point)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_mark_dingwei)));
            // setMapStatus applies the new centre and zoom at once, with no animation.
            mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(
                    new MapStatus.Builder().target(point).zoom(18).build()));
            ((TextView) findViewById(R.id.txt_address)).setText(location.getName());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        // The map is paused before the activity, and destroyed before super.onDestroy, which is
        // the reverse of the order in onResume.
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mMapView.onDestroy();
        super.onDestroy();
    }
}
