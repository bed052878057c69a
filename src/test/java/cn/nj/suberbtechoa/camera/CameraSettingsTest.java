/*
 * Tests the recorder and motion-alarm settings screens of a camera against the simulated cloud.
 * The device's ezDevices record is held as a live map: assertions poll it for values the screens
 * write, and a test can edit it directly before opening a screen again. start() first checks that
 * an intent targets the expected class and then builds that screen with Robolectric.
 * settingsIntent builds the first intent from the SDK's device info, the same way the device
 * settings screen does.
 */
package cn.nj.suberbtechoa.camera;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.nj.suberbtechoa.EzvizApplication;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.qiye.WeekListActivity;
import cn.nj.suberbtechoa.widget.SwitchButton;

import com.videogo.openapi.bean.EZDeviceInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recorder settings (SettingLuXiangActivity, opened from the device settings of a listed camera) and the motion
 * alarm settings below it, read from and written to the camera cloud.
 */
public class CameraSettingsTest extends CameraTestCase {

	@Test
	public void recorderSwitchesFollowAndChangeTheDevice() throws Exception {
		// addCamera takes key/value pairs that seed the cloud device. cloudDevice returns the
		// stored map that the screen writes into.
		Map<String, Object> device = cloudDevice(addCamera("CSET00001", "会议室摄像头", "fullDayRecord", "1",
				"isEncrypt", "1", "defence", "1"));
		SettingLuXiangActivity settings = start(SettingLuXiangActivity.class, settingsIntent("CSET00001"));
		SwitchButton allDay = settings.findViewById(R.id.sb_isallday_on_off);
		SwitchButton encrypt = settings.findViewById(R.id.sb_jiamitx_on_off);
		waitUntil(() -> allDay.isChecked() && encrypt.isChecked() && "开启".equals(text(settings, R.id.tv_movestatus)));

		// Switching full-day recording off writes "0" to the device and then shows a toast.
		allDay.performClick();
		waitUntil(() -> "0".equals(device.get("fullDayRecord")));
		waitUntil(() -> "已关闭全天录像！".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

		// switching encryption off takes the device's verification code from the OA server
		encrypt.performClick();
		waitUntil(() -> "0".equals(device.get("isEncrypt")));
		assertFalse(encrypt.isChecked());
	}

	@Test
	public void motionAlarmLevelSoundAndScheduleAreSaved() throws Exception {
		// planStop "n06:00" is shown as "明天 06:00" with the next-day box ticked, so the "n" prefix
		// marks an end on the following day. Period "2,3,4,5,6" is shown as "工作日".
		Map<String, Object> device = cloudDevice(addCamera("CSET00002", "走廊摄像头", "defence", "1", "sensitivity", "2",
				"alarmSoundMode", "1", "planEnable", "1", "planStart", "22:00", "planStop", "n06:00", "planPeriod", "2,3,4,5,6"));
		SettingLuXiangActivity settings = start(SettingLuXiangActivity.class, settingsIntent("CSET00002"));
		waitUntil(() -> "开启".equals(text(settings, R.id.tv_movestatus)));
		settings.findViewById(R.id.layout_movestatus).performClick();
		SettingMoveLevelActivity motion = start(SettingMoveLevelActivity.class, shadowOf(settings).getNextStartedActivity());
		waitUntil(() -> "中".equals(text(motion, R.id.tv_tx_movetx)) && "报警音".equals(text(motion, R.id.tv_tx_shengyin))
				&& "明天 06:00".equals(text(motion, R.id.tv_closetime)));
		assertTrue(((SwitchButton) motion.findViewById(R.id.sb_tx_on_off)).isChecked());

		motion.findViewById(R.id.layout_movetx).performClick();
		SelectLevelActivity level = start(SelectLevelActivity.class, shadowOf(motion).getNextStartedActivity());
		// Picking the high level stores sensitivity "6", and picking rl_jingyin below stores
		// alarmSoundMode "2".
		level.findViewById(R.id.rl_high).performClick();
		waitUntil(level::isFinishing);
		assertEquals("6", device.get("sensitivity"));

		motion.findViewById(R.id.layout_tx_shengyin).performClick();
		SelectSoundActivity sound = start(SelectSoundActivity.class, shadowOf(motion).getNextStartedActivity());
		sound.findViewById(R.id.rl_jingyin).performClick();
		waitUntil(sound::isFinishing);
		assertEquals("2", device.get("alarmSoundMode"));

		motion.findViewById(R.id.layout_closetime).performClick();
		SettingTimeQuantumActivity schedule = start(SettingTimeQuantumActivity.class, shadowOf(motion).getNextStartedActivity());
		assertEquals("22:00", text(schedule, R.id.tv_begintime));
		assertTrue(((CheckBox) schedule.findViewById(R.id.cb_isSecondDay)).isChecked());
		assertEquals("工作日", text(schedule, R.id.tv_weeks));
		// four weekdays and Saturday, as the week picker names them, are not 工作日
		schedule.findViewById(R.id.layout_weeks).performClick();
		// peekNextStartedActivity leaves the intent in place and keeps it for receiveResult;
		// getNextStartedActivity then takes it to start the picker.
		Intent weekIntent = shadowOf(schedule).peekNextStartedActivity();
		WeekListActivity week = start(WeekListActivity.class, shadowOf(schedule).getNextStartedActivity());
		// Row i names day i+1 counted from Monday, so rows 0 to 3 and row 5 give 星期一 to 星期四 and
		// 星期六.
		for (int row : new int[]{0, 1, 2, 3, 5}) {
			clickRow((ListView) week.findViewById(R.id.listview), row);
		}
		week.findViewById(R.id.btn_selected).performClick();
		shadowOf(schedule).receiveResult(weekIntent, shadowOf(week).getResultCode(), shadowOf(week).getResultIntent());
		assertEquals("星期一,星期二,星期三,星期四,星期六", text(schedule, R.id.tv_weeks));
		((SwitchButton) schedule.findViewById(R.id.sb_time_on_off)).performClick();
		schedule.findViewById(R.id.rll_save).performClick();
		waitUntil(schedule::isFinishing);
		assertEquals("0", device.get("planEnable"));

		((SwitchButton) motion.findViewById(R.id.sb_tx_on_off)).performClick();
		// Turning the motion switch off writes defence "0".
		waitUntil(() -> "0".equals(device.get("defence")));
	}

	/** The version row starts an upgrade when the cloud has newer firmware, polls it to the end, then has none. */
	@Test
	public void firmwareIsUpgradedToTheLatestVersion() throws Exception {
		Map<String, Object> device = cloudDevice(addCamera("CSET00004", "前台摄像头", "version", "V2.1.0",
				"latestVersion", "V2.2.0"));
		SettingLuXiangActivity settings = start(SettingLuXiangActivity.class, settingsIntent("CSET00004"));
		waitUntil(() -> "当前版本号：V2.1.0".equals(text(settings, R.id.tv_version)));

		settings.findViewById(R.id.layout_version).performClick();
		waitUntil(() -> "开始更新".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// The test waits for both the new version text and the progress dialog to close, which
		// means polling has finished.
		waitUntil(() -> "当前版本号：V2.2.0".equals(text(settings, R.id.tv_version)) && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("V2.2.0", device.get("version"));

		settings.findViewById(R.id.layout_version).performClick();
		// With no newer firmware, a second click only shows a toast.
		assertEquals("已是最新版本，无需更新固件", ShadowToast.getTextOfLatestToast());
	}

	/** A schedule may not end before it starts on the same day, nor last over 24 hours across midnight. */
	@Test
	public void scheduleMustEndAfterItStartsWithin24Hours() throws Exception {
		Map<String, Object> device = cloudDevice(addCamera("CSET00003", "车库摄像头", "planEnable", "1",
				"planStart", "08:00", "planStop", "n09:00", "planPeriod", "1,2,3,4,5,6,7"));
		SettingTimeQuantumActivity schedule = openSchedule("CSET00003");
		assertEquals("每天", text(schedule, R.id.tv_weeks));
		schedule.findViewById(R.id.rll_save).performClick();
		assertEquals("时间段不能超过24小时！", ShadowToast.getTextOfLatestToast());

		// Unticking the next-day box turns it into 08:00 to 09:00 on the same day. That is
		// accepted and stored without the "n" prefix.
		schedule.findViewById(R.id.cb_isSecondDay).performClick();
		schedule.findViewById(R.id.rll_save).performClick();
		waitUntil(schedule::isFinishing);
		assertEquals("09:00", device.get("planStop"));

		// Editing the map directly changes what the reopened screens read.
		device.put("planStart", "22:00");
		device.put("planStop", "n06:00");
		SettingTimeQuantumActivity overnight = openSchedule("CSET00003");
		// Unticking makes the period 22:00 to 06:00 on the same day, so the end falls before the
		// start. Saving is refused, the stored stop keeps "n06:00", and the screen stays open.
		overnight.findViewById(R.id.cb_isSecondDay).performClick();
		overnight.findViewById(R.id.rll_save).performClick();
		assertEquals("结束时间必须大于开始时间！", ShadowToast.getTextOfLatestToast());
		assertEquals("n06:00", device.get("planStop"));
		assertFalse(overnight.isFinishing());
	}

	/** The motion screen of the camera, then its schedule once the period has been read. */
	private SettingTimeQuantumActivity openSchedule(String serial) throws Exception {
		// The motion screen is opened directly by reusing the recorder screen's extras under a new
		// class, with defence "1" added.
		Intent intent = settingsIntent(serial).setClass(context(), SettingMoveLevelActivity.class).putExtra("defence", "1");
		SettingMoveLevelActivity motion = start(SettingMoveLevelActivity.class, intent);
		// The close-time text stays empty until the period has been read, and the test waits for
		// it before opening the schedule.
		waitUntil(() -> !"".equals(text(motion, R.id.tv_closetime)));
		motion.findViewById(R.id.layout_closetime).performClick();
		return start(SettingTimeQuantumActivity.class, shadowOf(motion).getNextStartedActivity());
	}

	/** What EZDeviceSettingActivity puts when it opens the recorder settings: the device as the SDK knows it. */
	private Intent settingsIntent(String serial) throws Exception {
		EZDeviceInfo device = EzvizApplication.getOpenSDK().getDeviceInfo(serial);
		return new Intent(context(), SettingLuXiangActivity.class)
				.putExtra("com.videogo.EXTRA_DEVICE_INFO", device)
				.putExtra("com.videogo.EXTRA_CAMERA_INFO", device.getCameraInfoList().get(0));
	}

	private Map<String, Object> cloudDevice(Map<String, Object> camera) {
		Map<String, Object> device = server().store().find("ezDevices", "deviceSerial", camera.get("cameraNum"));
		assertNotNull(device);
		return device;
	}

	private <T extends Activity> T start(Class<T> c, Intent intent) {
		assertNotNull(intent);
		// Fails when a click started a different screen than the one the test expects.
		assertEquals(c.getName(), intent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, so the views are ready and
		// the first loads have begun.
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/**
	 * Any id used here must name a TextView on that screen, or the cast fails.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
