/*
 * Tests clock-in and the clock-in range screen under Robolectric. The device location comes from
 * the LocationClient.LOCATION_PROPERTY system property as a latitude,longitude pair: it is set
 * before a screen opens and cleared after each test. Punches are checked through the server
 * store's attendPunches rows by employee code, counted before and after so rows already there do
 * not matter. openClockIn builds TimeCheckActivity directly with its title extra and waits for
 * loading. The photo test also registers MediaScanner to serve the camera's output address.
 */
package cn.nj.suberbtechoa.timechk;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.widget.GridView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.file.FileSelectActivity;
import cn.nj.suberbtechoa.kaoqing.PeopleInfoActivity;
import cn.nj.suberbtechoa.model.Filepaths;
import cn.nj.suberbtechoa.oaserver.ApplyEndpoints;
import cn.nj.suberbtechoa.utils.EZUtil;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Clock in/out (TimeCheckActivity, MyLocationActivity) and the clock-in range (MyDakafanweiActivity). */
public class TimeCheckActivityTest extends OaTestCase {

	/**
	 * A latitude,longitude pair in the property's format; the broadcast test sends the same two
	 * numbers as poi_lat and poi_lng.
	 */
	private static final String OFFICE = "32.0603,118.7969";

	/**
	 * The location is a JVM-wide system property, so it is cleared after each test to keep one
	 * test's fix from reaching the next.
	 */
	@After
	public void resetLocation() {
		System.clearProperty(LocationClient.LOCATION_PROPERTY);
	}

	/**
	 * Opened as the work tab's tile 0101 opens it; waits until the location and the office places are in.
	 * The punch button drops a tap within 1 s of the last one (EZUtil.isFastClick, a static that outlives a
	 * test), so a previous test's punch is cleared first.
	 */
	private TimeCheckActivity openClockIn() {
		ReflectionHelpers.setStaticField(EZUtil.class, "lastClickTime", 0L);
		TimeCheckActivity activity = Robolectric.buildActivity(TimeCheckActivity.class,
				new Intent().putExtra("title", "考勤打卡")).setup().get();
		final TextView address = (TextView) activity.findViewById(R.id.txt_address);
		waitUntil(() -> address.getText().toString().startsWith("纬度")
				&& activity.findViewById(R.id.btn_check_in_out).isEnabled());
		return activity;
	}

	/**
	 * Builds the row's view through the adapter with no view to reuse and reads one TextView of
	 * it, so rows can be read without the list being laid out.
	 */
	private static String rowText(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private List<Map<String, Object>> punchesOf(String code) {
		// Reads the server's store and matches empCode, the employee code each punch row carries.
		return server().store().findAll("attendPunches", "empCode", code);
	}

	@Test
	public void punchInTheOfficeIsSavedAndCountedInTheStatistics() {
		signIn("zhangsan", "zs123456");
		System.setProperty(LocationClient.LOCATION_PROPERTY, OFFICE);
		// Counting first lets the test hold whatever punches the seed data already has for E003,
		// the signed-in employee's code.
		int before = punchesOf("E003").size();
		TimeCheckActivity activity = openClockIn();
		assertEquals("考勤打卡", ((TextView) activity.findViewById(R.id.txt_tips)).getText().toString());
		((EditText) activity.findViewById(R.id.edit_content)).setText("早上打卡");
		activity.findViewById(R.id.btn_check_in_out).performClick();
		waitUntil(activity::isFinishing);

		// Either toast is accepted, since the test does not fix whether this punch signs in or
		// out.
		assertTrue(ShadowToast.getTextOfLatestToast().matches("签到成功|签退成功"));
		List<Map<String, Object>> punches = punchesOf("E003");
		assertEquals(before + 1, punches.size());
		// The newest punch is the last row; it must carry the remark typed above and dutyType 1.
		Map<String, Object> punch = punches.get(punches.size() - 1);
		assertEquals("早上打卡", punch.get("remark"));
		assertEquals("1", punch.get("dutyType"));

		// his own summary for today (as the employee search opens it) counts the punch as a day at work
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// Both ends set to today limit the summary to the day of the punch.
		PeopleInfoActivity info = Robolectric.buildActivity(PeopleInfoActivity.class, new Intent()
				.putExtra("beginTime", today).putExtra("endTime", today).putExtra("isMonth", "0")).setup().get();
		final LinearLayout rows = (LinearLayout) info.findViewById(R.id.layout_content);
		// The summary is complete once all ten rows are in; its first row counts days at work,
		// which the punch makes 1天.
		waitUntil(() -> rows.getChildCount() == 10);
		assertEquals("张三", ((TextView) info.findViewById(R.id.txt_name)).getText().toString());
		assertEquals("出勤", ((TextView) rows.getChildAt(0).findViewById(R.id.txt_type)).getText().toString());
		assertEquals("1天", ((TextView) rows.getChildAt(0).findViewById(R.id.txt_num)).getText().toString());
	}

	@Test
	public void pointChosenInMyLocationIsUsedAndAPunchOutsideEveryRangeIsRefused() {
		signIn("lisi", "lisi123");
		System.setProperty(LocationClient.LOCATION_PROPERTY, OFFICE);
		int before = punchesOf("E002").size();
		TimeCheckActivity activity = openClockIn();

		activity.findViewById(R.id.llayout_my_location).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MyLocationActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("1", started.getStringExtra("FlagType"));

		// the user has moved 30 km away since; "重新定位" lists the new place first
		System.setProperty(LocationClient.LOCATION_PROPERTY, "31.8000,118.5000");
		// Robolectric only records a started activity, so the test builds MyLocationActivity
		// itself from the captured intent, after moving the fix.
		MyLocationActivity myLocation = Robolectric.buildActivity(MyLocationActivity.class, started).setup().get();
		final ListView places = (ListView) myLocation.findViewById(R.id.lv_poi);
		// The place list must fill with its two entries before one is picked.
		waitUntil(() -> places.getAdapter().getCount() == 2);
		assertEquals(3, ((MapView) myLocation.findViewById(R.id.bmapView)).getMap().getOverlays().size());
		// Picking row 0 finishes the picker at once; the clock-in screen shows the point only
		// later, hence the wait on its address.
		places.performItemClick(null, 0, 0);
		assertTrue(myLocation.isFinishing());
		waitUntil(() -> ((TextView) activity.findViewById(R.id.txt_address)).getText().toString().contains("31.8"));
		// the same action broadcast by another app, naming the office, changes nothing
		context().sendBroadcast(new Intent("location.broadcast.action").putExtra("poi_addr", "办公室")
				.putExtra("poi_lat", "32.0603").putExtra("poi_lng", "118.7969"));
		// idle() runs the main looper, so a broadcast that was acted on would already have changed
		// the address before it is read again.
		idle();
		assertTrue(((TextView) activity.findViewById(R.id.txt_address)).getText().toString().contains("31.8"));

		activity.findViewById(R.id.btn_check_in_out).performClick();
		// The chosen point lies outside every office's range, so the punch is refused at once: the
		// screen stays open and no punch row is added.
		assertEquals("打卡地点不在范围内!", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertEquals(before, punchesOf("E002").size());
	}

	/** 添加图片 → 拍照: the camera writes where FileSelectActivity told it, the photo shows in the punch's list and is uploaded with it. */
	@Test
	public void photoTakenThroughTheCameraShowsInTheList() throws Exception {
		signIn("zhangsan", "zs123456");
		System.setProperty(LocationClient.LOCATION_PROPERTY, OFFICE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a phone's SD card
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		TimeCheckActivity activity = openClockIn();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.findViewById(R.id.layout_image).performClick();
		// idle() lets the dialog fragment commit, so it can be found by its tag all.
		idle();
		DialogFragment choice = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("all");
		// Row 0 of the choice dialog is 拍照; it opens FileSelectActivity, which starts the camera
		// intent straight away.
		clickRow((ListView) choice.getDialog().findViewById(R.id.widget_select_item_list), 0);
		FileSelectActivity select = next(FileSelectActivity.class);
		Intent camera = shadowOf(select).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the camera writes its photo to the address it was handed
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		// Writing through the content resolver goes to MediaScanner.openFile, which maps the
		// address back to the path it recorded, so the JPEG lands in the file FileSelectActivity
		// expects.
		try (OutputStream out = context().getContentResolver().openOutputStream(output)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The result intent is empty because a camera given EXTRA_OUTPUT leaves its photo in that
		// file; the select screen must then finish.
		shadowOf(select).receiveResult(camera, Activity.RESULT_OK, new Intent());
		assertTrue(select.isFinishing());
		answer(activity, select);
		GridView images = (GridView) activity.findViewById(R.id.gv_image);
		assertEquals(1, images.getAdapter().getCount());
		Filepaths shown = (Filepaths) images.getAdapter().getItem(0);
		// The grid item's file_path is a Uri whose path names the written file; a nonzero length
		// shows the photo's bytes reached it.
		assertTrue(new File(((Uri) shown.getFile_path()).getPath()).length() > 0);

		// punching uploads the photo first, then saves the punch
		int files = store().table(ApplyEndpoints.FILES).size();
		activity.findViewById(R.id.btn_check_in_out).performClick();
		waitUntil(activity::isFinishing);
		assertEquals(files + 1, store().table(ApplyEndpoints.FILES).size());
	}

	/**
	 * The device's media store, which the host lacks: for an app that targets below 30, starting an activity with
	 * a file address as EXTRA_OUTPUT has the media store scan that file and hands on the content address it gives.
	 */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Paths in the order call() received them; the address numbered n points at entry n-1.
		 */
		private final List<String> files = new ArrayList<String>();

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			files.add(path);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + files.size()));
			return out;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			File file = new File(files.get(Integer.parseInt(uri.getLastPathSegment()) - 1));
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public boolean onCreate() {
			// Returning true reports the provider as loaded.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void secondPunchWithinFifteenMinutesIsRefused() {
		signIn("admin", "admin123");
		System.setProperty(LocationClient.LOCATION_PROPERTY, OFFICE);
		// A last punch time five minutes ago, inside the 15-minute window, is written to the
		// waiqinqiandao preferences; commit() finishes the write before the screen opens.
		context().getSharedPreferences("waiqinqiandao", Context.MODE_PRIVATE).edit().putString("dateTime",
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 5 * 60000L)))
				.commit();
		int before = punchesOf("E001").size();
		TimeCheckActivity activity = openClockIn();
		activity.findViewById(R.id.btn_check_in_out).performClick();
		idle(); // the punch is sent once the photo upload (here none) has reported back
		assertEquals("15分钟之内不能重复签到！", ShadowToast.getTextOfLatestToast());
		// The screen stays open and no punch row is added, so the refusal comes before any punch
		// is saved.
		assertFalse(activity.isFinishing());
		assertEquals(before, punchesOf("E001").size());
	}

	@Test
	public void myClockInRangeShowsTheOfficePlacesOnTheMap() {
		signIn("zhangsan", "zs123456");
		// This fix lies 0.0007° of latitude, about 78 m, north of OFFICE.
		System.setProperty(LocationClient.LOCATION_PROPERTY, "32.0610,118.7969");
		MyDakafanweiActivity activity = Robolectric.buildActivity(MyDakafanweiActivity.class,
				new Intent().putExtra("title", "打卡范围")).setup().get();
		final ListView offices = (ListView) activity.findViewById(R.id.lv_office);
		// Distances are filled in after the rows appear, so both the two rows and a non-empty
		// distance are awaited.
		waitUntil(() -> offices.getAdapter().getCount() == 2 && rowText(offices, 0, R.id.txt_office_distance).length() > 0);
		assertEquals("公司总部", rowText(offices, 0, R.id.txt_office_name));
		// The first office has a 500 m range and must count the user inside it; the second must
		// not.
		assertEquals("打卡范围：500米", rowText(offices, 0, R.id.txt_office_range));
		assertTrue(rowText(offices, 0, R.id.txt_office_distance).endsWith("在范围内"));
		assertTrue(rowText(offices, 1, R.id.txt_office_distance).endsWith("不在范围内"));
		// two offices (marker and circle each) and the user's own marker
		BaiduMap map = ((MapView) activity.findViewById(R.id.bmapView)).getMap();
		assertEquals(5, map.getOverlays().size());
	}
}
