/*
 * Tests the vehicle screens reached from the vehicle list. Before each test an administrator is
 * signed in and location permissions are granted. The store is then seeded with one car, three GPS
 * fixes one minute apart, one trip joining the first and last fix, and one alarm, all timed
 * against the current clock. carId and today carry that setup into the tests. Each screen test
 * goes through fromList, which clicks a button on the car's row and takes the screen it starts,
 * while GpsStatus is checked on its own.
 */
package cn.nj.suberbtechoa.vehicle;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.LineEntity;
import cn.nj.suberbtechoa.oaserver.Json;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Vehicles (work tile 0302): the list and each row's position, track, trips, GPS details and alarms.
 */
public class VehicleTest extends OaTestCase {

	private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private String carId;
	private String today;

	@Before
	public void vehicleWithTodaysTrack() {
		signIn("admin", "admin123");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION);
		long now = System.currentTimeMillis();
		today = new SimpleDateFormat("yyyy-MM-dd").format(new Date(now));
		Map<String, Object> car = store().insert("sysCars", Json.map("enterpriseId", "1",
				"no", "000000000000761", "carNo", "苏A00761", "carUser", "王经理", "carNumber", "ENG761",
				"gpsNo", "000000000000761", "gpsName", "商务车GPS", "phone", "13900000761", "gpsFactoryType", "1",
				"gpsPasscode", "", "status", "3", "locateType", "GPS", "lastTime", at(now - 60000), "end_time", "2030-01-01"));
		carId = String.valueOf(car.get("pkId"));
		// three fixes a minute apart, the last one a minute ago (today, unless the test runs in the first minutes)
		for (int i = 0; i < 3; i++) {
			// Fix i has speed 30+10i and moves 0.002° north and 0.003° east per step: i=0 is 30 at
			// 32.04,118.78 and i=2 is 50 at 32.044,118.786, timed 3, 2 and 1 minutes ago.
			store().insert("gpsPoints", Json.map("carID", carId, "speed", String.valueOf(30 + i * 10),
					"latiTude", String.valueOf(32.04 + i * 0.002), "longiTude", String.valueOf(118.78 + i * 0.003),
					"createTime", at(now - (3 - i) * 60000), "locateType", "GPS"));
		}
		// The trip's ends match the first and last fix's positions and times; its miles value 0.8
		// is what the trip list must show.
		store().insert("gpsWays", Json.map("carID", carId, "sLatiTude", "32.04", "sLongiTude", "118.78",
				"eLatiTude", "32.044", "eLongiTude", "118.786", "startTime", at(now - 180000), "endTime", at(now - 60000),
				"miles", "0.8"));
		store().insert("gpsWarns", Json.map("carID", carId, "gpsNo", "000000000000761",
				"content", "急刹车报警", "warnTime", at(now - 120000)));
	}

	@Test
	public void trackShowsTheLatestPositionAndAddress() {
		VehicleLocationSrchActivity track = fromList(R.id.layout_track, VehicleLocationSrchActivity.class);
		// 50 is the speed of the newest fix, i=2.
		waitUntil(() -> textOf(track, R.id.tv_speed).contains("50") && textOf(track, R.id.txt_location).startsWith("地址: 纬度"));
		assertEquals("行驶中", textOf(track, R.id.tv_carstatus));
	}

	@Test
	public void trajectoryReplaysEveryPointAtTheChosenSpeed() throws Exception {
		VehicleTrackSrchActivity trajectory = fromList(R.id.layout_trajectory, VehicleTrackSrchActivity.class);
		waitUntil(() -> textOf(trajectory, R.id.tv_kill).startsWith("总里程："));
		SeekBar seekbar = trajectory.findViewById(R.id.seekbar);
		// A maximum of 3 matches the three seeded fixes.
		assertEquals(3, seekbar.getMax());
		// before playing, the speed shown is the first fix's
		assertEquals("时速:30km/h", textOf(trajectory, R.id.tv_speed));

		// the speed button steps 慢 → 中 → 快 (1000, 500, 250 ms per point); it takes one tap per half second
		assertEquals("慢", textOf(trajectory, R.id.tv_speed_level));
		// Sleeping 600 ms, longer than the half second the button needs between taps, lets each
		// tap count.
		Thread.sleep(600);
		trajectory.findViewById(R.id.iv_speed_level).performClick();
		assertEquals("中", textOf(trajectory, R.id.tv_speed_level));
		Thread.sleep(600);
		trajectory.findViewById(R.id.iv_speed_level).performClick();
		assertEquals("快", textOf(trajectory, R.id.tv_speed_level));

		trajectory.findViewById(R.id.iv_start).performClick();
		// Playing at the fast step must move the bar to progress 2, the index of the last fix;
		// waitUntil gives the timed steps room to run.
		waitUntil(() -> seekbar.getProgress() == 2);
	}

	@Test
	public void tripsOfTheDayOpenTheirOwnTrack() {
		VehicleTrackSrchActivity trajectory = fromList(R.id.layout_trajectory, VehicleTrackSrchActivity.class);
		trajectory.findViewById(R.id.layout_showline).performClick();
		// The trip list is started for a result, which is checked before the started screen is
		// taken.
		assertNotNull(shadowOf(trajectory).getNextStartedActivityForResult());
		LineListActivity lines = next(LineListActivity.class);
		// substring(5) drops the yyyy- part of today, leaving the MM-dd the list shows.
		assertEquals(today.substring(5), textOf(lines, R.id.txt_date_ball));
		ListView lv = lines.findViewById(R.id.listView1);
		waitUntil(() -> lv.getAdapter().getCount() == 1);
		assertEquals("0.8", ((LineEntity) lv.getAdapter().getItem(0)).getMiles());

		clickRow(lv, 0);
		VehicleTrackSrchActivity tripTrack = next(VehicleTrackSrchActivity.class);
		assertEquals(View.GONE, tripTrack.findViewById(R.id.layout_showline).getVisibility());
		waitUntil(() -> textOf(tripTrack, R.id.tv_kill).startsWith("总里程："));
		// the trip's times are to the minute, so its track keeps its first fix (at the trip's start)
		assertEquals(3, ((SeekBar) tripTrack.findViewById(R.id.seekbar)).getMax());
	}

	@Test
	public void detailsAndAlarmsOfTheVehicle() {
		VehicleGPSInfoActivity details = fromList(R.id.layout_details, VehicleGPSInfoActivity.class);
		// The plate text appears once the details have loaded; status and GPS number are read
		// after it.
		waitUntil(() -> "苏A00761".equals(textOf(details, R.id.txt_carno)));
		assertEquals("行驶中", textOf(details, R.id.txt_zt));
		assertEquals("000000000000761", textOf(details, R.id.txt_no));

		VehicleWarnningInfoActivity alarms = fromList(R.id.layout_warnning, VehicleWarnningInfoActivity.class);
		ListView lv = alarms.findViewById(R.id.listView1);
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
		assertTrue(String.valueOf(lv.getAdapter().getItem(0)).contains("急刹车报警"));
	}

	/** GpsStatus: minutes since the last fix shown as 分钟/小时/天/月 (30-day months), 长期 from 180 days. */
	@Test
	public void gpsStatusTextByStatusAndIdleMinutes() throws Exception {
		// Expected texts use 1440 minutes a day and 43200 a month. 61 gives 1小时1分, 1441 drops the
		// spare minute to 1天, and 1500 = 1440+60 gives 1天1小时. 44640 = 31 days gives 1月1天, and
		// 259200 = 180 days gives 长期.
		GpsStatus s = new GpsStatus();
		assertEquals("静止", s.go(GpsStatus.STOP, 0));
		assertEquals("静止59分钟", s.go(GpsStatus.STOP, 59));
		assertEquals("静止1小时", s.go(GpsStatus.STOP, 60));
		assertEquals("静止1小时1分", s.go(GpsStatus.STOP, 61));
		assertEquals("离线1天", s.go(GpsStatus.OFFLINE, 1441));
		assertEquals("离线1天1小时", s.go(GpsStatus.OFFLINE, 1500));
		assertEquals("离线1月", s.go(GpsStatus.OFFLINE, 43200));
		assertEquals("离线1月1天", s.go(GpsStatus.OFFLINE, 44640));
		assertEquals("静止长期", s.go(GpsStatus.STOP, 259200));
		// The moving and inactive texts ignore the minutes.
		assertEquals("行驶中", s.go(GpsStatus.MOVING, 5000));
		assertEquals("未激活", s.go(GpsStatus.INACTIVE, 5000));
		// A negative minute count must throw; any exception type passes.
		try {
			s.go(GpsStatus.STOP, -1);
			fail("negative minutes accepted");
		} catch (Exception expected) {
			// refused
		}
	}

	/** The vehicle list, as the work tile opens it, then a button of this test's vehicle row. */
	private <T extends Activity> T fromList(int button, Class<T> screen) {
		// The list is opened with the title extra as the work tile gives it, and the row is found
		// by its vehicle_number field.
		VehicleManageActivity list = open(VehicleManageActivity.class,
				new Intent(context(), VehicleManageActivity.class).putExtra("title", "车辆管理"));
		ListView lv = list.findViewById(R.id.listView1);
		waitUntil(() -> row(lv, "vehicle_number", "苏A00761") >= 0);
		// The row view is built from the adapter so its buttons can be clicked without the list
		// being laid out.
		View row = lv.getAdapter().getView(row(lv, "vehicle_number", "苏A00761"), null, lv);
		click(row.findViewById(button));
		return next(screen);
	}

	/**
	 * Formats a time to the second in the pattern the seeded time fields use.
	 */
	private static String at(long millis) {
		return TIME.format(new Date(millis));
	}
}
