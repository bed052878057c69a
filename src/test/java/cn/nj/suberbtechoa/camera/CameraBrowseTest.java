/*
 * Drives the browse mode of the camera screen. Setup adds a camera, opens the screen, waits until
 * the 全部 tab's list shows that camera, and keeps the tab's XRecyclerView. Helpers find the tab
 * fragment by its empty groupId argument, read its adapter from the private mAdapter field, and
 * lay the list out at a fixed size so a row's view holder exists to click. A camera at adapter
 * position p sits at list position p+1, because the refresh header holds position 0.
 */
package cn.nj.suberbtechoa.camera;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.camera.adapter.EZCameraListAdapter;
import cn.nj.suberbtechoa.camera.fragment.EZCameraListFragment;
import cn.nj.suberbtechoa.oaserver.Json;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.videogo.openapi.bean.EZDeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Browsing cameras (EZCameraMainActivity, fragmentType 0): group tabs, the camera list and its row actions.
 */
public class CameraBrowseTest extends CameraTestCase {

	private EZCameraMainActivity main;
	/**
	 * Taken from the 全部 tab once loaded; row() lays it out and the delete test refreshes it.
	 */
	private XRecyclerView list;

	@Before
	public void openBrowser() {
		addCamera("CBRW00001", "前台摄像头");
		main = open(EZCameraMainActivity.class,
				new Intent(context(), EZCameraMainActivity.class).putExtra("fragmentType", 0));
		// tab 0 is 全部: every camera of the enterprise
		waitUntil(() -> allTab() != null && position("前台摄像头") >= 0);
		list = firstList();
		assertEquals("全部", ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getPageTitle(0));
	}

	@Test
	public void liveViewHandsTheChosenQualityBackToTheList() {
		row("前台摄像头").findViewById(R.id.item_play_btn).performClick();
		// The play button starts the live view for a result, which may happen only after the
		// click's own work, so the test waits and then opens that activity with the same intent.
		waitUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult forResult = shadowOf(main).getNextStartedActivityForResult();
		EZRealPlayActivity play = open(EZRealPlayActivity.class, forResult.intent);
		assertEquals(View.INVISIBLE, play.findViewById(R.id.realplay_loading_rl).getVisibility());

		// Choosing HD and then going back sets RESULT_CODE. Handing that result to the main screen
		// sets the listed camera's video level to 2.
		play.findViewById(R.id.btn_level_hd).performClick();
		play.findViewById(R.id.imgBack).performClick();
		assertEquals(EZRealPlayActivity.RESULT_CODE, shadowOf(play).getResultCode());
		shadowOf(main).receiveResult(forResult.intent, shadowOf(play).getResultCode(), shadowOf(play).getResultIntent());

		// The level is read from the adapter's device list by adapter position, not from the
		// shifted list position.
		EZDeviceInfo device = adapter().getDeviceInfoList().get(position("前台摄像头"));
		assertEquals(2, device.getCameraInfoList().get(0).getVideoLevel());
	}

	@Test
	public void alarmListShowsTheDeviceAlarms() {
		// One alarm is stored for this serial with the current time, so the alarm list must show
		// exactly one row.
		store().insert("ezAlarms", Json.map("deviceSerial", "CBRW00001", "alarmName", "人体感应报警",
				"alarmTime", System.currentTimeMillis()));
		row("前台摄像头").findViewById(R.id.tab_alarmlist_btn).performClick();
		EZMessageActivity2 alarms = next(EZMessageActivity2.class);
		ListView lv = alarms.findViewById(R.id.lv_message);
		waitUntil(() -> lv.getAdapter().getCount() == 1);
		assertEquals("人体感应报警", ((Map<?, ?>) lv.getAdapter().getItem(0)).get("alarmName"));
	}

	@Test
	public void settingsOpenTheRecorderSettingsOfTheDevice() {
		row("前台摄像头").findViewById(R.id.tab_setdevice_btn).performClick();
		EZDeviceSettingActivity settings = next(EZDeviceSettingActivity.class);
		// The serial and the online status both have to load before the recorder row is clicked.
		waitUntil(() -> "CBRW00001".equals(textOf(settings, R.id.tv_device_serial))
				&& "在线".equals(textOf(settings, R.id.tv_device_status)));
		settings.findViewById(R.id.rl_device_setting).performClick();
		// Only the started intent is checked. Its parcelled device info must carry this camera's
		// serial.
		Intent next = nextIntent(SettingLuXiangActivity.class);
		assertEquals("CBRW00001", ((EZDeviceInfo) next.getParcelableExtra("com.videogo.EXTRA_DEVICE_INFO")).getDeviceSerial());
	}

	@Test
	public void deleteAsksThenRemovesTheCamera() {
		addCamera("CBRW00002", "待删摄像头");
		// This camera is added after the list has loaded, so a refresh is needed before it shows.
		list.refresh();
		waitUntil(() -> position("待删摄像头") >= 0);
		row("待删摄像头").findViewById(R.id.tab_delete_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		waitUntil(() -> "删除成功！".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertNull(store().find("sysEyeCameras", "cameraNum", "CBRW00002"));
		// Only the deleted camera leaves the list; the camera from setup stays.
		waitUntil(() -> position("待删摄像头") < 0 && position("前台摄像头") >= 0);
	}

	private EZCameraListFragment allTab() {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof EZCameraListFragment && f.getView() != null
					&& "".equals(f.getArguments().getString("groupId"))) {
				return (EZCameraListFragment) f;
			}
		}
		return null;
	}

	private XRecyclerView firstList() {
		EZCameraListFragment tab = allTab();
		return tab == null ? null : (XRecyclerView) tab.getView().findViewById(R.id.camera_listview);
	}

	/** The list's own adapter (the list view wraps it below a header row). */
	private EZCameraListAdapter adapter() {
		// Reads the private field by name through reflection, so the tab's adapter field must keep
		// the name mAdapter.
		return ReflectionHelpers.getField(allTab(), "mAdapter");
	}

	/** Position of the camera with that name in the list's adapter, or -1. */
	private int position(String name) {
		EZCameraListAdapter a = adapter();
		for (int i = 0; i < a.getItemCount(); i++) {
			if (name.equals(a.getDeviceInfoList().get(i).getCameraInfoList().get(0).getCameraName())) {
				return i;
			}
		}
		return -1;
	}

	/** The laid-out row of that camera. */
	private View row(String name) {
		int position = position(name);
		// A RecyclerView creates view holders only during layout. Measuring at exactly 480 by 4000
		// and laying out at that size leaves room for every row, so
		// findViewHolderForAdapterPosition can return one.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		// the list view shows its refresh header above the first row
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position + 1);
		assertNotNull("row of " + name, holder);
		assertEquals(name, textOf(holder.itemView, R.id.camera_name_tv));
		return holder.itemView;
	}
}
