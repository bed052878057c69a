/*
 * Exercises the camera management screen against the fake OA server and the simulated camera
 * cloud. Records are read back from the sysEyeCameras, ezDevices and deviceGroups store tables.
 * Setup opens the management screen and waits until a known camera is listed, so each test starts
 * from a loaded list. Screens that return results are bridged by hand: the caller's
 * started-for-result intent is taken from its shadow, the next activity is opened, and that
 * activity's result code and intent are fed back through receiveResult.
 */
package cn.nj.suberbtechoa.camera;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.CameraTitle;
import cn.nj.suberbtechoa.model.EZDeviceInfoModel;
import cn.nj.suberbtechoa.shebei.EditSheBeiActivity;
import cn.nj.suberbtechoa.shebei.fragment.CameraListFragment;
import cn.nj.suberbtechoa.widget.pulltorefresh.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Managing cameras (EZCameraMainActivity, fragmentType 1, from the device hub): the list, adding a camera and its
 * group.
 */
public class CameraAddTest extends CameraTestCase {

	/**
	 * Set in setup and searched by listed() for the cameras in the 全部 tab.
	 */
	private EZCameraMainActivity main;

	@Before
	public void openManagement() {
		main = open(EZCameraMainActivity.class,
				new Intent(context(), EZCameraMainActivity.class).putExtra("fragmentType", 1));
		waitUntil(() -> listed("大门摄像头") != null);
	}

	@Test
	public void addsCameraByCableAndTheListReloads() {
		main.findViewById(R.id.rl_new).performClick();
		EditSheBeiActivity add = next(EditSheBeiActivity.class);
		type(add, R.id.et_name, "后门摄像头");
		type(add, R.id.et_xlh, "CADD00001");
		type(add, R.id.et_yzm, "QWERTY");

		add.findViewById(R.id.rll_camera_group).performClick();
		// The intent is kept so that the group screen's result can later be delivered back to the
		// add screen.
		ShadowActivity.IntentForResult choose = shadowOf(add).getNextStartedActivityForResult();
		ChooseCameraGroupActivity groups = next(ChooseCameraGroupActivity.class);
		ListView lv = groups.findViewById(R.id.lv_camera_group);
		waitUntil(() -> group(lv, "常州仓库") >= 0);
		// The position comes from group() and the click needs no row view. Delivering the result
		// afterwards fills the group label on the add screen.
		lv.performItemClick(null, group(lv, "常州仓库"), 0);
		shadowOf(add).receiveResult(choose.intent, shadowOf(groups).getResultCode(), shadowOf(groups).getResultIntent());
		assertEquals("常州仓库", textOf(add, R.id.tv_camera_group));

		// the server checks the serial, then the connection menu opens
		add.findViewById(R.id.btn_begin_add).performClick();
		waitUntil(() -> add.getSupportFragmentManager().findFragmentByTag("all") != null);
		DialogFragment menu = (DialogFragment) add.getSupportFragmentManager().findFragmentByTag("all");
		ListView items = menu.getDialog().findViewById(R.id.widget_select_item_list);
		// The index comes from the fixed label order "连接WiFi", "连接网线", "取消", which gives 1 for the
		// cable option. Reordering the menu would make this click a different item.
		items.performItemClick(null, Arrays.asList("连接WiFi", "连接网线", "取消").indexOf("连接网线"), 0);
		// Lets the work posted by the click run before the started activity is read.
		idle();

		ShadowActivity.IntentForResult cable = shadowOf(add).getNextStartedActivityForResult();
		OptionLineFinish finish = next(OptionLineFinish.class);
		finish.findViewById(R.id.rll_submit).performClick();
		waitUntil(finish::isFinishing);
		assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
		// The typed verification code is stored as cameraCode, and the simulated cloud records the
		// device with version "V2.2.0".
		assertEquals("QWERTY", store().find("sysEyeCameras", "cameraNum", "CADD00001").get("cameraCode"));
		assertEquals("V2.2.0", store().find("ezDevices", "deviceSerial", "CADD00001").get("version"));

		// Handing the finish screen's result to the add screen makes the add screen finish as
		// well.
		shadowOf(add).receiveResult(cable.intent, shadowOf(finish).getResultCode(), shadowOf(finish).getResultIntent());
		assertTrue(add.isFinishing());
		// the camera list hears the add through the local broadcast and reloads; the SDK finds the camera online in the cloud
		waitUntil(() -> listed("后门摄像头") != null && listed("后门摄像头").getStatus() == 1);
	}

	@Test
	public void registeredSerialIsRefusedBeforeConnecting() {
		main.findViewById(R.id.rl_new).performClick();
		EditSheBeiActivity add = next(EditSheBeiActivity.class);
		type(add, R.id.et_xlh, "C12345678");
		((EditText) add.findViewById(R.id.et_xlh)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		TextView refused = add.findViewById(R.id.btn_begin_checkerror);
		waitUntil(() -> refused.getVisibility() == View.VISIBLE);
		assertEquals("该摄像头已被添加", refused.getText().toString());
		// A refused serial shows the error text and hides the add button, so connecting cannot
		// start.
		assertEquals(View.GONE, add.findViewById(R.id.btn_begin_add).getVisibility());
	}

	/** A group name must not be empty nor one the enterprise already has (checked on the phone when it knows the names, else by the server). */
	@Test
	public void emptyOrDuplicateGroupNamesAreRefused() {
		ChooseCameraGroupActivity groups = open(ChooseCameraGroupActivity.class,
				new Intent(context(), ChooseCameraGroupActivity.class).putExtra("groupId", ""));
		groups.findViewById(R.id.rl_new).performClick();
		CreateCameraGroupActivity create = next(CreateCameraGroupActivity.class);
		// The table size is recorded so the test can show that neither refused name adds a group.
		int count = store().table("deviceGroups").size();

		create.findViewById(R.id.btn_new_group).performClick();
		// An empty name is refused on the phone, and the toast is already there with no wait.
		assertEquals("组名称不能为空", ShadowToast.getTextOfLatestToast());
		type(create, R.id.et_group_name, "南京总部");
		create.findViewById(R.id.btn_new_group).performClick();
		// This name already exists on the server, so the refusal arrives later as a toast and the
		// screen stays open.
		waitUntil(() -> "该分组名称已存在".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertFalse(create.isFinishing());

		// The groupNameArray extra gives the screen the known names, so the duplicate is caught
		// locally, with a different message.
		CreateCameraGroupActivity fromEdit = open(CreateCameraGroupActivity.class, new Intent(context(),
				CreateCameraGroupActivity.class).putStringArrayListExtra("groupNameArray", new ArrayList<>(Arrays.asList("常州仓库"))));
		type(fromEdit, R.id.et_group_name, "常州仓库");
		fromEdit.findViewById(R.id.btn_new_group).performClick();
		assertEquals("组名重复", ShadowToast.getTextOfLatestToast());
		assertEquals(count, store().table("deviceGroups").size());

		// Back on the first screen, an unused name is accepted and the screen finishes.
		type(create, R.id.et_group_name, "苏州分部");
		create.findViewById(R.id.btn_new_group).performClick();
		waitUntil(create::isFinishing);
		assertNotNull(store().find("deviceGroups", "groupName", "苏州分部"));
	}

	/** The camera with that name in the management list of tab 全部, or null. */
	private EZDeviceInfoModel listed(String name) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			// Only created fragments whose groupId argument is empty are searched, which is the 全部
			// tab. Each camera is matched by the name of its first camera info.
			if (f instanceof CameraListFragment && f.getView() != null && "".equals(f.getArguments().getString("groupId"))) {
				ListView lv = ((PullToRefreshListView) f.getView().findViewById(R.id.camera_listview)).getRefreshableView();
				// The adapter is checked on every pass, so a list with no adapter yet simply gives
				// null.
				for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
					Object item = lv.getAdapter().getItem(i);
					if (item instanceof EZDeviceInfoModel
							&& name.equals(((EZDeviceInfoModel) item).getCameraInfoList().get(0).getCameraName())) {
						return (EZDeviceInfoModel) item;
					}
				}
			}
		}
		return null;
	}

	private static int group(ListView lv, String name) {
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			if (name.equals(((CameraTitle) lv.getAdapter().getItem(i)).getGroupName())) {
				return i;
			}
		}
		// -1 means not loaded or not present; the add test polls for a non-negative position.
		return -1;
	}
}
