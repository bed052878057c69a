/*
 * Covers leave management in company settings, reached from the settings screen's leave tile. For
 * annual leave, the description is edited, and a department's employees get extra days through the
 * address-book picker, a popup of adjustment kinds and an amount dialog. Each adjustment is logged
 * per employee and then listed and filtered in the change log. The other tests check that
 * compensatory leave cannot drop below zero, that personal leave with reset on needs a reset date,
 * and that marriage-leave days stay within 0 to 60.
 */
package cn.nj.suberbtechoa.qiye;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.address.AddressBookQiyeActivity;
import cn.nj.suberbtechoa.oaserver.Json;
import cn.nj.suberbtechoa.widget.SwitchButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Company settings: leave policies, employees' leave days and the log of their changes. */
public class LeavePolicyTest extends QiyeTestCase {

	/** 假期管理 on the company-settings screen. */
	private JiaQiListActivity leaveList() {
		signIn("admin", "admin123");
		qiyeInfo().findViewById(R.id.layout_jqgl).performClick();
		return next(JiaQiListActivity.class);
	}

	/** The row of the named department in the address book's list. */
	private static View department(LinearLayout departments, String name) {
		// Scans only the direct children and skips rows without a textView label. It returns null
		// when no row matches, which lets callers wait in waitUntil until the departments have
		// loaded.
		for (int i = 0; i < departments.getChildCount(); i++) {
			View row = departments.getChildAt(i);
			View label = row.findViewById(R.id.textView);
			if (label != null && name.equals(((TextView) label).getText().toString())) {
				return row;
			}
		}
		return null;
	}

	@Test
	public void annualLeaveIsDescribedAndEmployeesDaysAreAdjustedAndLogged() {
		JiaQiListActivity leave = leaveList();
		leave.findViewById(R.id.layout_nianjia).performClick();
		JiaQiActivity annual = next(JiaQiActivity.class);
		assertEquals("年假管理", textOf(annual, R.id.txt_title));
		// The description comes from the server, so the test waits until it appears before going
		// on.
		waitUntil(() -> "入职满一年享有".equals(textOf(annual, R.id.et_checkin_beizhu)));

		// 假期调整: all of 研发部 gets two more days
		annual.findViewById(R.id.rll_jiaqitiaozhen).performClick();
		AddressBookQiyeActivity people = next(AddressBookQiyeActivity.class);
		LinearLayout departments = (LinearLayout) people.findViewById(R.id.layout_content);
		waitUntil(() -> department(departments, "研发部") != null);
		// Ticking the department's box selects it as a whole for the adjustment.
		department(departments, "研发部").findViewById(R.id.cb_sel).performClick();
		people.findViewById(R.id.rll_ok).performClick();
		// Popup row 0 is the kind that adds days, logged as 增加. Row 1, used in the next test,
		// takes days away.
		clickRow(popupList(R.id.listView1), 0);
		Dialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.et_time_total)).setText("2");
		dialog.findViewById(R.id.rll_ok).performClick();
		waitUntil(() -> "保存成功！".equals(ShadowToast.getTextOfLatestToast()));
		List<Map<String, Object>> changes = store().findAll("empLeaveChanges", "leave_name", "年假");
		// One change record is written per affected employee, and this department yields two.
		assertEquals(2, changes.size());
		assertEquals("5", changes.get(0).get("beforeDays"));
		// 5 before plus the 2 entered in the dialog gives 7 after.
		assertEquals("7", changes.get(0).get("affterDays"));

		// the description itself
		type(annual, R.id.et_checkin_beizhu, "入职满一年享有五天");
		annual.findViewById(R.id.rll_ok).performClick();
		waitUntil(annual::isFinishing);
		// The edited description is saved as the remark of the annual-leave set.
		assertEquals("入职满一年享有五天", store().find("leaveSets", "leave_name", "年假").get("remark"));

		// 调整记录, filtered to 增加
		leave.findViewById(R.id.layout_liebiao).performClick();
		TiaoZhengJiLuActivity log = next(TiaoZhengJiLuActivity.class);
		ListView rows = (ListView) log.findViewById(R.id.listView1);
		// At least the two records just made must be listed.
		waitUntil(() -> rows.getAdapter().getCount() >= 2);
		View first = rows.getAdapter().getView(0, null, rows);
		assertTrue(textOf(first, R.id.txt_name_dept).endsWith("研发部"));
		// Row 0's new duration of 7 days matches the 5 + 2 adjustment above.
		assertEquals("新时长: 7天", textOf(first, R.id.txt_shichang_n));
		assertEquals("增加", textOf(first, R.id.tv_status));
		log.findViewById(R.id.filter_status).performClick();
		// Popup row 3 is the 减少 filter, as the next check confirms. No reduction was logged, so
		// the list empties and rll_cnt's last child shows the no-data text.
		clickRow(popupList(R.id.popwin_supplier_list_lv), 3);
		assertEquals("减少", textOf(log, R.id.txt_filter_status));
		ViewGroup none = (ViewGroup) log.findViewById(R.id.rll_cnt);
		waitUntil(() -> "没有数据!".equals(((TextView) none.getChildAt(none.getChildCount() - 1)).getText().toString()));
		assertEquals(0, rows.getAdapter().getCount());
	}

	@Test
	public void leaveDaysCannotBeReducedBelowNothing() {
		JiaQiListActivity leave = leaveList();
		leave.findViewById(R.id.layout_tiaoxiu).performClick();
		JiaQiActivity comp = next(JiaQiActivity.class);
		comp.findViewById(R.id.rll_jiaqitiaozhen).performClick();
		AddressBookQiyeActivity people = next(AddressBookQiyeActivity.class);
		LinearLayout departments = (LinearLayout) people.findViewById(R.id.layout_content);
		waitUntil(() -> department(departments, "总经办") != null);
		people.findViewById(R.id.rll_ok).performClick();
		// Confirming with nobody ticked is refused with a toast.
		assertEquals("请选择人员!", ShadowToast.getTextOfLatestToast());
		department(departments, "总经办").findViewById(R.id.cb_sel).performClick();
		people.findViewById(R.id.rll_ok).performClick();
		clickRow(popupList(R.id.listView1), 1);
		Dialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.et_time_total)).setText("1");
		dialog.findViewById(R.id.rll_ok).performClick();
		// Taking away one day more than the balance holds is refused with a toast naming the
		// employee. The dialog stays open and no change record is written.
		waitUntil(() -> "王经理的调休不足1天".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(dialog.isShowing());
		assertTrue(store().findAll("empLeaveChanges", "leave_name", "调休").isEmpty());
	}

	@Test
	public void personalLeaveNeedsAResetDateWhenSwitchedOn() {
		// Gives the personal-leave screen a stored remark, with reset off ("0") and no reset time.
		store().insert("leaveSets", Json.map("enterpriseId", "1", "leave_name", "事假", "leave_days", "0",
				"remark", "按小时扣薪", "resetType", "0", "resetTime", ""));
		JiaQiListActivity leave = leaveList();
		leave.findViewById(R.id.layout_shijia).performClick();
		JiaQiActivity2 personal = next(JiaQiActivity2.class);
		assertEquals("事假管理", textOf(personal, R.id.txt_title));
		EditText remark = (EditText) personal.findViewById(R.id.et_checkin_beizhu);
		waitUntil(() -> "按小时扣薪".equals(remark.getText().toString()));
		remark.setText("");
		personal.findViewById(R.id.rll_ok).performClick();
		// An empty remark is refused before anything else is checked.
		assertEquals("请输入信息！", ShadowToast.getTextOfLatestToast());
		SwitchButton reset = (SwitchButton) personal.findViewById(R.id.sb_on);
		reset.setChecked(true);
		personal.findViewById(R.id.rll_ok).performClick();
		// Once reset is switched on, a reset date becomes required.
		assertEquals("请选择清零时间！", ShadowToast.getTextOfLatestToast());
		assertFalse(personal.isFinishing());

		// Left on the wheels' opening values, the saved resetTime equals today's date and
		// resetType becomes "1".
		pickTime(personal, R.id.rll_time, null, null);
		personal.findViewById(R.id.rll_ok).performClick();
		waitUntil(personal::isFinishing);
		Map<String, Object> set = store().find("leaveSets", "leave_name", "事假");
		assertEquals("1", set.get("resetType"));
		assertEquals(ymd(daysFromToday(0)), set.get("resetTime"));
	}

	@Test
	public void marriageLeaveDaysStayWithin60() {
		JiaQiListActivity leave = leaveList();
		leave.findViewById(R.id.layout_hunjia).performClick();
		JiaQiActivity3 marriage = next(JiaQiActivity3.class);
		EditText days = (EditText) marriage.findViewById(R.id.et_shichang);
		// The stored 3 days must load before the value is changed.
		waitUntil(() -> "3".equals(days.getText().toString()));
		days.setText("61");
		marriage.findViewById(R.id.rll_ok).performClick();
		// 61 is refused, while 60 is accepted and stored, so the upper bound is inclusive.
		assertEquals("超出[0-60]", ShadowToast.getTextOfLatestToast());
		days.setText("60");
		marriage.findViewById(R.id.rll_ok).performClick();
		waitUntil(marriage::isFinishing);
		assertEquals("60", store().find("leaveSets", "leave_name", "婚假").get("leave_days"));
	}
}
