/*
 * Lists the cameras of the device held in EzvizApplication.deviceInfo and opens live preview for
 * the one tapped. onCreate copies that shared device into mDeviceInfo and shows one row per camera
 * name. A tap passes the row position to onCameraItemClick, which resolves the camera through
 * EZUtils, starts EZRealPlayActivity with both the camera and the device, and then closes this
 * list.
 */
package cn.nj.suberbtechoa.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import cn.nj.suberbtechoa.EzvizApplication;
import cn.nj.suberbtechoa.R;

import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备有多个摄像头时选择其中一个预览。设备由列表放在EzvizApplication.deviceInfo里
 */
public class SelectCarmeraActivity extends Activity implements SelectCameraDialog.CameraItemClick {

	private EZDeviceInfo mDeviceInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_select_camera);
		mDeviceInfo = EzvizApplication.deviceInfo;
		((ImageView) findViewById(R.id.imgBack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		List<String> names = new ArrayList<String>();
		// With no device or no camera list the list is simply empty, so nothing can be tapped.
		if (mDeviceInfo != null && mDeviceInfo.getCameraInfoList() != null) {
			for (EZCameraInfo cameraInfo : mDeviceInfo.getCameraInfoList()) {
				names.add(cameraInfo.getCameraName());
			}
		}
		ListView lv_camera = (ListView) findViewById(R.id.lv_camera);
		lv_camera.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		lv_camera.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows are built in getCameraInfoList order, so the row position is used directly
				// as the camera index.
				onCameraItemClick(mDeviceInfo, position);
			}
		});
	}

	@Override
	public void onCameraItemClick(EZDeviceInfo deviceInfo, int camera_index) {
		EZCameraInfo cameraInfo = EZUtils.getCameraInfoFromDevice(deviceInfo, camera_index);
		// If no camera is found for the index, the tap does nothing and this screen stays open.
		if (cameraInfo != null) {
			Intent intent = new Intent(this, EZRealPlayActivity.class);
			intent.putExtra("com.videogo.EXTRA_CAMERA_INFO", cameraInfo);
			intent.putExtra("com.videogo.EXTRA_DEVICE_INFO", deviceInfo);
			startActivity(intent);
			finish();
		}
	}
}
