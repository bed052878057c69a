/*
 * Exercises a camera's people-flow screens after the camera-cloud setup that CameraTestCase runs
 * before each test. The first test reads the device back through the cloud SDK, opens the counter
 * settings with it, saves an upright counting line and switches counting off, and checks each
 * change on the stored ezDevices row. The second seeds two hourly flow rows dated today, reaches
 * the charts from the device settings screen, and expects the totals for today, the week and the
 * month to match their in-flows.
 */
package cn.nj.suberbtechoa.camera;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import cn.nj.suberbtechoa.EzvizApplication;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.oaserver.Json;

import com.videogo.openapi.bean.EZDeviceInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * People flow of a camera: the counter switch and counting line (PfsConfigListActvitity → PfsConfigActivity) and the
 * charts (PfsChartActivity, from the device settings of a listed camera).
 */
public class PeopleFlowTest extends CameraTestCase {

	@Test
	public void counterSwitchAndCountingLineAreSaved() throws Exception {
		// addCamera returns the sysEyeCameras row, whose cameraNum is the serial, so this finds
		// the matching ezDevices row; the waits below poll this map for the values the screens
		// save.
		Map<String, Object> device = store().find("ezDevices", "deviceSerial",
				addCamera("CPFS00001", "收银台摄像头", "pfsEnable", "1").get("cameraNum"));
		// The SDK builds the device info from the registered device, and its first camera info
		// goes in as the second extra under the same key scheme.
		EZDeviceInfo info = EzvizApplication.getOpenSDK().getDeviceInfo("CPFS00001");
		PfsConfigListActvitity config = open(PfsConfigListActvitity.class, new Intent(context(), PfsConfigListActvitity.class)
				.putExtra("com.videogo.EXTRA_DEVICE_INFO", info)
				.putExtra("com.videogo.EXTRA_CAMERA_INFO", info.getCameraInfoList().get(0)));
		Button onOff = config.findViewById(R.id.btn_pfs_switch);
		// With pfsEnable "1" the button is labelled with the action it offers, so 关闭 shows the
		// enabled state has loaded.
		waitUntil(() -> "关闭".equals(onOff.getText().toString()));

		config.findViewById(R.id.rl_pfs_config).performClick();
		PfsConfigActivity line = next(PfsConfigActivity.class);
		// The 90-degree choice gives the upright line; saving writes both pfsLine and pfsDirection
		// to the device row.
		line.findViewById(R.id.rb_90degree).performClick();
		line.findViewById(R.id.btn_saveconfig).performClick();
		waitUntil(() -> device.get("pfsLine") != null);
		// the direction mark stands across the upright line: level with the centre, to its side
		assertTrue(String.valueOf(device.get("pfsDirection")).contains("\"y2\":\"0.5\""));

		// Pressing the switch now turns counting off, so the label flips to 开启 and the row's
		// pfsEnable becomes "0".
		onOff.performClick();
		waitUntil(() -> "开启".equals(onOff.getText().toString()));
		assertEquals("0", device.get("pfsEnable"));
		assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void chartsCountTodaysVisitors() throws Exception {
		addCamera("CPFS00002", "入口摄像头", "pfsEnable", "1");
		// Same yyyy-MM-dd form as the rows' date field, so both rows count as today.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// In-flows 5 and 7 add to 12; the out-flows 3 and 6 play no part in the expected totals.
		store().insert("pfsFlows", Json.map("deviceSerial", "CPFS00002", "date", today, "hourIndex", 9, "inFlow", 5, "outFlow", 3));
		store().insert("pfsFlows", Json.map("deviceSerial", "CPFS00002", "date", today, "hourIndex", 10, "inFlow", 7, "outFlow", 6));

		// Only the camera list is copied over, as for a camera from the list, so the status shown
		// must come from the settings screen's own load.
		EZDeviceInfo listed = new EZDeviceInfo();
		listed.setCameraInfoList(EzvizApplication.getOpenSDK().getDeviceInfo("CPFS00002").getCameraInfoList());
		Bundle bundle = new Bundle();
		bundle.putParcelable("com.videogo.EXTRA_DEVICE_INFO", listed);
		EZDeviceSettingActivity settings = open(EZDeviceSettingActivity.class,
				new Intent(context(), EZDeviceSettingActivity.class).putExtra("Bundle", bundle));
		waitUntil(() -> "在线".equals(textOf(settings, R.id.tv_device_status)));
		settings.findViewById(R.id.rl_pfs_chart).performClick();
		PfsChartActivity chart = next(PfsChartActivity.class);

		// 5 + 7 = 12 for today.
		waitUntil(() -> "12".equals(textOf(chart, R.id.tv_today_num)));
		// Both rows fall on today, so the current week and month also total 12.
		waitUntil(() -> "12".equals(textOf(chart, R.id.tv_currweek_info)) && "12".equals(textOf(chart, R.id.tv_currmonth_info)));
	}
}
