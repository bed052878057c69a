package cn.nj.suberbtechoa.shebei;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.oaserver.Json;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Devices: the hub (work tile 0402) → device lists → the device editor, and the change history.
 */
public class DeviceTest extends OaTestCase {

	@Before
	public void signInAsAdmin() {
		signIn("admin", "admin123");
	}

	@Test
	public void addsPrinterFromTheHub() {
		AssetsSettingMainActivity hub = Robolectric.buildActivity(AssetsSettingMainActivity.class).setup().get();
		click((GridView) hub.findViewById(R.id.gridview), "打印机");
		OtherListActivity list = start(OtherListActivity.class, shadowOf(hub).getNextStartedActivity());
		ListView lv = list.findViewById(R.id.listView1);
		waitUntil(() -> row(lv, "name", "行政部打印机") >= 0);

		list.findViewById(R.id.rl_new).performClick();
		EditSheBeiActivity add = start(EditSheBeiActivity.class, shadowOf(list).getNextStartedActivity());
		type(add, R.id.et_name, "财务部打印机");
		type(add, R.id.et_xlh, "PRTQS0058D002000000000000731");
		add.findViewById(R.id.btn_begin_add).performClick();

		waitUntil(add::isFinishing);
		assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("财务部打印机", server().store().find("sysPrinters", "printerNum", "000000731").get("setName"));
		// the list reloads on the add broadcast
		waitUntil(() -> row(lv, "name", "财务部打印机") >= 0);
	}

	@Test
	public void renamedTerminalShowsInTheChangeHistory() {
		server().store().insert("sysTerminals", Json.map("enterpriseId", "1", "terminalNum", "0000000009001",
				"setName", "三楼考勤机", "model", "ZK-F18", "isOnline", "1", "startTime", "", "endTime", ""));
		OtherListActivity list = start(OtherListActivity.class, new Intent(context(), OtherListActivity.class)
				.putExtra("type", Dictionary.SHEBEI_KAOQINJI));
		ListView lv = list.findViewById(R.id.listView1);
		waitUntil(() -> row(lv, "name", "三楼考勤机") >= 0);

		lv.performItemClick(null, row(lv, "name", "三楼考勤机"), 0);
		EditSheBeiActivity edit = start(EditSheBeiActivity.class, shadowOf(list).getNextStartedActivity());
		assertEquals("0000000009001", text(edit, R.id.et_xlh));
		type(edit, R.id.et_name, "四楼考勤机");
		edit.findViewById(R.id.btn_begin_add).performClick();
		waitUntil(edit::isFinishing);
		assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
		waitUntil(() -> row(lv, "name", "四楼考勤机") >= 0);

		AssetsSettingMainActivity hub = Robolectric.buildActivity(AssetsSettingMainActivity.class).setup().get();
		click((GridView) hub.findViewById(R.id.gridview2), "考勤机");
		ChangeOtherListActivity history = start(ChangeOtherListActivity.class, shadowOf(hub).getNextStartedActivity());
		ListView hv = history.findViewById(R.id.listView1);
		waitUntil(() -> row(hv, "sheBeiName", "四楼考勤机") >= 0);
		hv.performItemClick(null, row(hv, "sheBeiName", "四楼考勤机"), 0);
		ChangeOtherInfoActivity info = start(ChangeOtherInfoActivity.class, shadowOf(history).getNextStartedActivity());
		assertEquals("修改", text(info, R.id.txt_caozuo_type));
		assertEquals("三楼考勤机", text(info, R.id.txt_old_name));
		assertEquals(View.VISIBLE, info.findViewById(R.id.layout_update).getVisibility());
	}

	@Test
	public void deletesVehicleAfterConfirming() {
		Map<String, Object> car = server().store().insert("sysCars", Json.map("enterpriseId", "1", "no", "000000000000741",
				"carNo", "苏A00741", "carUser", "王经理", "carNumber", "ENG741", "gpsNo", "000000000000741",
				"gpsName", "待删GPS", "phone", "13900000741", "gpsFactoryType", "1", "status", "3"));
		EditSheBeiActivity edit = openVehicle("苏A00741");

		edit.findViewById(R.id.btn_begin_del).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.rll_ok).performClick();
		waitUntil(edit::isFinishing);
		assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
		assertNull(server().store().find("sysCars", "pkId", car.get("pkId")));
	}

	@Test
	public void replacesVehicleGpsAndListsTheReplacement() {
		Map<String, Object> car = server().store().insert("sysCars", Json.map("enterpriseId", "1", "no", "000000000000751",
				"carNo", "苏A00751", "carUser", "李四", "carNumber", "ENG751", "gpsNo", "000000000000751",
				"gpsName", "货车GPS", "phone", "13900000751", "gpsFactoryType", "1", "status", "0"));
		EditSheBeiActivity edit = openVehicle("苏A00751");

		edit.findViewById(R.id.rl_new).performClick();
		pick("GPS更换");
		ShadowActivity.IntentForResult forResult = shadowOf(edit).getNextStartedActivityForResult();
		EditSheBeiActivity replace = start(EditSheBeiActivity.class, forResult.intent);
		assertEquals("000000000000751", text(replace, R.id.et_xlh));
		type(replace, R.id.et_new_xlh, "GPSAY0001D002000000000000752");
		type(replace, R.id.et_newphone_name, "13900000752");
		replace.findViewById(R.id.btn_begin_add).performClick();
		waitUntil(replace::isFinishing);

		assertEquals(401, shadowOf(replace).getResultCode());
		shadowOf(edit).receiveResult(forResult.intent, shadowOf(replace).getResultCode(), shadowOf(replace).getResultIntent());
		assertEquals("000000000000752", text(edit, R.id.et_xlh));
		assertEquals("000000000000752", car.get("gpsNo"));

		edit.findViewById(R.id.rl_new).performClick();
		pick("更换列表");
		ChangeGpsListActivity changes = start(ChangeGpsListActivity.class, shadowOf(edit).getNextStartedActivity());
		ListView lv = changes.findViewById(R.id.listView1);
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
		lv.performItemClick(null, 0, 0);
		ChangeGpsInfoActivity info = start(ChangeGpsInfoActivity.class, shadowOf(changes).getNextStartedActivity());
		assertEquals("000000000000751", text(info, R.id.txt_originalGpsNo));
		assertEquals("000000000000752", text(info, R.id.txt_newGpsNo));
	}

	/** The 28-character device code is checked on the phone (length, type, platform, factory), then by the server. */
	@Test
	public void wrongDeviceCodesAreRefused() {
		EditSheBeiActivity add = start(EditSheBeiActivity.class, new Intent(context(), EditSheBeiActivity.class)
				.putExtra("isAdd", true).putExtra("type", Dictionary.SHEBEI_DAYINJI));
		type(add, R.id.et_name, "新打印机");
		int printers = server().store().table("sysPrinters").size();

		assertRefused(add, "PRTQS0058D00200000000000073", "条码格式错误！");
		assertRefused(add, "GPSQS0058D002000000000000733", "非打印机设备！");
		assertRefused(add, "PRTQS0058D001000000000000733", "非该平台设备！");
		assertRefused(add, "PRTZK0058D002000000000000733", "非规定厂家设备！");
		// accepted on the phone, refused by the server: that printer is already registered
		type(add, R.id.et_xlh, "PRTQS0058D002000000000000001");
		add.findViewById(R.id.btn_begin_add).performClick();
		waitUntil(() -> "该设备已被添加！".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

		assertFalse(add.isFinishing());
		assertEquals(printers, server().store().table("sysPrinters").size());
	}

	private void assertRefused(EditSheBeiActivity add, String code, String toast) {
		type(add, R.id.et_xlh, code);
		add.findViewById(R.id.btn_begin_add).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	/** The vehicle list (hub tile 车辆管理) → the row of that plate → the editor. */
	private EditSheBeiActivity openVehicle(String plate) {
		OtherListActivity list = start(OtherListActivity.class, new Intent(context(), OtherListActivity.class)
				.putExtra("type", Dictionary.SHEBEI_CHEZAI));
		ListView lv = list.findViewById(R.id.listView1);
		waitUntil(() -> row(lv, "carno", plate) >= 0);
		lv.performItemClick(null, row(lv, "carno", plate), 0);
		EditSheBeiActivity edit = start(EditSheBeiActivity.class, shadowOf(list).getNextStartedActivity());
		assertEquals(plate, text(edit, R.id.et_carno_name));
		return edit;
	}

	/** Taps the entry of the drop-down menu (widget.PopupMenu) that is showing. */
	private void pick(String item) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull(popup);
		ListView menu = popup.getContentView().findViewById(R.id.widget_popup_menu_list);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (item.equals(menu.getAdapter().getItem(i))) {
				menu.performItemClick(null, i, 0);
				shadowOf(android.os.Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no menu entry " + item);
	}

	private <T extends Activity> T start(Class<T> c, Intent intent) {
		assertNotNull(intent);
		assertEquals(c.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	private static void click(GridView grid, String label) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (label.equals(grid.getAdapter().getItem(i))) {
				grid.performItemClick(null, i, 0);
				shadowOf(android.os.Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no tile " + label);
	}

	/** Position of the list row whose map has key = value, or -1. */
	@SuppressWarnings("unchecked")
	private static int row(AdapterView<?> list, String key, String value) {
		if (list.getAdapter() == null) {
			return -1;
		}
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (value.equals(((Map<String, String>) list.getAdapter().getItem(i)).get(key))) {
				return i;
			}
		}
		return -1;
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
