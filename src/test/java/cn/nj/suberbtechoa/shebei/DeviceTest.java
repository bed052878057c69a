/*
 * Drives the device screens end to end as an administrator through Robolectric. Each test reaches
 * EditSheBeiActivity in one of two ways: through the hub grid and a device list, or by opening a
 * list with a Dictionary type extra. It then acts in the editor and checks the toast, the rows of
 * the shared test store, and what the lists and history show afterwards. Devices that must already
 * exist are put into the store with store().insert, and each new screen is taken with next() right
 * after the action that starts it.
 */
package cn.nj.suberbtechoa.shebei;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.oaserver.Json;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Devices: the hub (work tile 0402) → device lists → the device editor, and the change history.
 */
public class DeviceTest extends OaTestCase {

	/**
	 * Every test runs as the administrator account, signed in before each one.
	 */
	@Before
	public void signInAsAdmin() {
		signIn("admin", "admin123");
	}

	@Test
	public void addsPrinterFromTheHub() {
		AssetsSettingMainActivity hub = open(AssetsSettingMainActivity.class);
		tap((GridView) hub.findViewById(R.id.gridview), "打印机");
		OtherListActivity list = next(OtherListActivity.class);
		ListView lv = list.findViewById(R.id.listView1);
		// A printer row that is already on the server shows the list's first load has arrived
		// before anything is added.
		waitUntil(() -> row(lv, "name", "行政部打印机") >= 0);

		list.findViewById(R.id.rl_new).performClick();
		EditSheBeiActivity add = next(EditSheBeiActivity.class);
		type(add, R.id.et_name, "财务部打印机");
		// The stored printer is looked up below by printerNum 000000731, the tail of this code.
		type(add, R.id.et_xlh, "PRTQS0058D002000000000000731");
		add.findViewById(R.id.btn_begin_add).performClick();

		// The editor finishing marks the save as answered; only then are the toast and the store
		// checked.
		waitUntil(add::isFinishing);
		assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("财务部打印机", store().find("sysPrinters", "printerNum", "000000731").get("setName"));
		// the list reloads on the add broadcast
		waitUntil(() -> row(lv, "name", "财务部打印机") >= 0);
	}

	@Test
	public void renamedTerminalShowsInTheChangeHistory() {
		// The terminal is put straight into the store so the test can rename it without adding it
		// through the UI; its terminalNum is what the editor must show in et_xlh.
		store().insert("sysTerminals", Json.map("enterpriseId", "1", "terminalNum", "0000000009001",
				"setName", "三楼考勤机", "model", "ZK-F18", "isOnline", "1", "startTime", "", "endTime", ""));
		OtherListActivity list = open(OtherListActivity.class, new Intent(context(), OtherListActivity.class)
				.putExtra("type", Dictionary.SHEBEI_KAOQINJI));
		ListView lv = list.findViewById(R.id.listView1);
		waitUntil(() -> row(lv, "name", "三楼考勤机") >= 0);

		clickRow(lv, row(lv, "name", "三楼考勤机"));
		EditSheBeiActivity edit = next(EditSheBeiActivity.class);
		assertEquals("0000000009001", textOf(edit, R.id.et_xlh));
		type(edit, R.id.et_name, "四楼考勤机");
		edit.findViewById(R.id.btn_begin_add).performClick();
		waitUntil(edit::isFinishing);
		assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
		waitUntil(() -> row(lv, "name", "四楼考勤机") >= 0);

		// The change history is a separate grid on the hub, gridview2; its 考勤机 tile opens the
		// history list.
		AssetsSettingMainActivity hub = open(AssetsSettingMainActivity.class);
		tap((GridView) hub.findViewById(R.id.gridview2), "考勤机");
		ChangeOtherListActivity history = next(ChangeOtherListActivity.class);
		ListView hv = history.findViewById(R.id.listView1);
		waitUntil(() -> row(hv, "sheBeiName", "四楼考勤机") >= 0);
		clickRow(hv, row(hv, "sheBeiName", "四楼考勤机"));
		ChangeOtherInfoActivity info = next(ChangeOtherInfoActivity.class);
		// The history entry must record the rename as a change (修改), keep the name from before it
		// and show its update section.
		assertEquals("修改", textOf(info, R.id.txt_caozuo_type));
		assertEquals("三楼考勤机", textOf(info, R.id.txt_old_name));
		assertEquals(View.VISIBLE, info.findViewById(R.id.layout_update).getVisibility());
	}

	@Test
	public void deletesVehicleAfterConfirming() {
		Map<String, Object> car = store().insert("sysCars", Json.map("enterpriseId", "1", "no", "000000000000741",
				"carNo", "苏A00741", "carUser", "王经理", "carNumber", "ENG741", "gpsNo", "000000000000741",
				"gpsName", "待删GPS", "phone", "13900000741", "gpsFactoryType", "1", "status", "3"));
		EditSheBeiActivity edit = openVehicle("苏A00741");

		edit.findViewById(R.id.btn_begin_del).performClick();
		// Delete asks for confirmation in a dialog; its rll_ok control is what goes on with the
		// delete.
		latestDialog().findViewById(R.id.rll_ok).performClick();
		waitUntil(edit::isFinishing);
		assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
		assertNull(store().find("sysCars", "pkId", car.get("pkId")));
	}

	@Test
	public void replacesVehicleGpsAndListsTheReplacement() {
		Map<String, Object> car = store().insert("sysCars", Json.map("enterpriseId", "1", "no", "000000000000751",
				"carNo", "苏A00751", "carUser", "李四", "carNumber", "ENG751", "gpsNo", "000000000000751",
				"gpsName", "货车GPS", "phone", "13900000751", "gpsFactoryType", "1", "status", "0"));
		EditSheBeiActivity edit = openVehicle("苏A00751");

		edit.findViewById(R.id.rl_new).performClick();
		tap(popupList(R.id.widget_popup_menu_list), "GPS更换");
		// Picking GPS更换 starts the replace screen for a result; that request is captured here so
		// the result can be handed back later.
		ShadowActivity.IntentForResult forResult = shadowOf(edit).getNextStartedActivityForResult();
		EditSheBeiActivity replace = next(EditSheBeiActivity.class);
		assertEquals("000000000000751", textOf(replace, R.id.et_xlh));
		type(replace, R.id.et_new_xlh, "GPSAY0001D002000000000000752");
		type(replace, R.id.et_newphone_name, "13900000752");
		replace.findViewById(R.id.btn_begin_add).performClick();
		waitUntil(replace::isFinishing);

		assertEquals(401, shadowOf(replace).getResultCode());
		// Robolectric does not pass a finished activity's result to its caller, so receiveResult
		// delivers the 401 code and the result intent to the editor by hand.
		shadowOf(edit).receiveResult(forResult.intent, shadowOf(replace).getResultCode(), shadowOf(replace).getResultIntent());
		// The editor and the car row now hold the tail of the new code; the test expects the map
		// returned by insert to see the server's change.
		assertEquals("000000000000752", textOf(edit, R.id.et_xlh));
		assertEquals("000000000000752", car.get("gpsNo"));

		edit.findViewById(R.id.rl_new).performClick();
		tap(popupList(R.id.widget_popup_menu_list), "更换列表");
		ChangeGpsListActivity changes = next(ChangeGpsListActivity.class);
		ListView lv = changes.findViewById(R.id.listView1);
		// This car has exactly one replacement, so the wait is for that single row before it is
		// opened.
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
		lv.performItemClick(null, 0, 0);
		ChangeGpsInfoActivity info = next(ChangeGpsInfoActivity.class);
		assertEquals("000000000000751", textOf(info, R.id.txt_originalGpsNo));
		assertEquals("000000000000752", textOf(info, R.id.txt_newGpsNo));
	}

	/** The 28-character device code is checked on the phone (length, type, platform, factory), then by the server. */
	@Test
	public void wrongDeviceCodesAreRefused() {
		EditSheBeiActivity add = open(EditSheBeiActivity.class, new Intent(context(), EditSheBeiActivity.class)
				.putExtra("isAdd", true).putExtra("type", Dictionary.SHEBEI_DAYINJI));
		type(add, R.id.et_name, "新打印机");
		int printers = store().table("sysPrinters").size();

		// Each code fails one of the phone's checks in turn; assertRefused reads the toast at
		// once, without waiting, because these refusals need no server reply.
		assertRefused(add, "PRTQS0058D00200000000000073", "条码格式错误！");
		assertRefused(add, "GPSQS0058D002000000000000733", "非打印机设备！");
		assertRefused(add, "PRTQS0058D001000000000000733", "非该平台设备！");
		assertRefused(add, "PRTZK0058D002000000000000733", "非规定厂家设备！");
		// accepted on the phone, refused by the server: that printer is already registered
		type(add, R.id.et_xlh, "PRTQS0058D002000000000000001");
		add.findViewById(R.id.btn_begin_add).performClick();
		waitUntil(() -> "该设备已被添加！".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

		// The editor stays open and the printer table keeps its size, so nothing was stored on
		// refusal.
		assertFalse(add.isFinishing());
		assertEquals(printers, store().table("sysPrinters").size());
	}

	/**
	 * Types a code into et_xlh, taps save and expects the given toast straight away.
	 */
	private void assertRefused(EditSheBeiActivity add, String code, String toast) {
		type(add, R.id.et_xlh, code);
		click(add, R.id.btn_begin_add);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	/** The vehicle list (hub tile 车辆管理) → the row of that plate → the editor. */
	private EditSheBeiActivity openVehicle(String plate) {
		// The plate's row is found by its carno field and clicked; the editor must show the same
		// plate before it is returned.
		OtherListActivity list = open(OtherListActivity.class, new Intent(context(), OtherListActivity.class)
				.putExtra("type", Dictionary.SHEBEI_CHEZAI));
		ListView lv = list.findViewById(R.id.listView1);
		waitUntil(() -> row(lv, "carno", plate) >= 0);
		clickRow(lv, row(lv, "carno", plate));
		EditSheBeiActivity edit = next(EditSheBeiActivity.class);
		assertEquals(plate, textOf(edit, R.id.et_carno_name));
		return edit;
	}
}
