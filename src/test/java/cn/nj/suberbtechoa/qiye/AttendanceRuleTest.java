/*
 * Drives the attendance-rule form through Robolectric. Each test signs in as the administrator and
 * taps the add button on the company-settings screen to reach a blank form. It then fills the form
 * through the shared date and time picker helpers. One test follows a rule through creation,
 * listing, viewing, editing and deletion, and checks the stored record after each step. The others
 * check the toasts for the execution date's lead time, the windows the times must fall in, and the
 * required name and cut-off day.
 */
package cn.nj.suberbtechoa.qiye;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import cn.nj.suberbtechoa.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** Company settings: attendance rules (KaoqinInfoActivity) and the checks on their dates and times. */
public class AttendanceRuleTest extends QiyeTestCase {

	/**
	 * Set by newRule and kept after the form closes, so the full test can return to the same
	 * settings screen and pause and resume it to reload the rules list.
	 */
	private ActivityController<QiyeInfoActivity> info;

	/** The rule form for a new rule, opened from the rules tab's + of the company-settings screen. */
	private KaoqinInfoActivity newRule() {
		signIn("admin", "admin123");
		// setup() runs create, start and resume, so the screen is laid out before its add button
		// is clicked.
		info = Robolectric.buildActivity(QiyeInfoActivity.class,
				new Intent(context(), QiyeInfoActivity.class).putExtra("title", "企业信息")).setup();
		info.get().findViewById(R.id.iv_add).performClick();
		return next(KaoqinInfoActivity.class);
	}

	/** Fills on-work, off-work, lunch start and end and overtime with the earliest time each allows. */
	private void fillTimes(KaoqinInfoActivity form) {
		// On-work goes first: the off-work, lunch and overtime windows are all derived from it,
		// and the off-work field refuses a click until on-work is set.
		pickTime(form, R.id.txt_sbsjb, 8, 30);
		pickTime(form, R.id.txt_xbsj, 17, 30);
		pickTime(form, R.id.txt_wxksb, 12, 0);
		pickTime(form, R.id.txt_wxjsb, 13, 0);
		// This 18:00 overtime start is what the first test later reads back as sApTime.
		pickTime(form, R.id.txt_jbksb, 18, 0);
	}

	@Test
	public void ruleIsAddedViewedEditedAndDeleted() {
		KaoqinInfoActivity form = newRule();
		type(form, R.id.et_guize, "夏季作息");
		// Ten days ahead is past the seven-day lead time that
		// executionDateMustBeMoreThanTheLeadTimeAhead checks.
		Calendar day = daysFromToday(10);
		form.findViewById(R.id.layout_date).performClick();
		pickDate(day);
		// The field shows ymd's zero-padded form, while pickDate clicks the picker cell by its
		// unpadded tag.
		assertEquals(ymd(day), textOf(form, R.id.txt_zxrq));
		fillTimes(form);
		assertEquals("08:30", textOf(form, R.id.txt_sbsjb));
		// 25 is the highest cut-off day the form accepts, as ruleNeedsANameAndACutOffDayFrom5To25
		// shows.
		type(form, R.id.et_day, "25");
		form.findViewById(R.id.rll_ok).performClick();
		// Saving waits for the server, so the toast and the store are only checked once the form
		// has finished.
		waitUntil(form::isFinishing);
		assertEquals("设置成功！", ShadowToast.getTextOfLatestToast());
		Map<String, Object> rule = store().find("attdcRules", "attdcName", "夏季作息");
		assertEquals(ymd(day), rule.get("useDate"));
		assertEquals("17:30", rule.get("offTime"));
		assertEquals("18:00", rule.get("sApTime"));

		// back on the rules list of that year
		QiyeInfoActivity screen = info.get();
		screen.findViewById(R.id.layout_kaoqin).performClick();
		// The list shows one year at a time. If ten days ahead falls in the next year, after_click
		// moves the list to that year. Otherwise pausing and resuming the settings screen makes
		// the tab load again.
		if (day.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR)) {
			screen.findViewById(R.id.after_click).performClick();
		} else {
			info.pause().resume();
		}
		ListView rules = (ListView) screen.findViewById(R.id.listView1);
		// Expects exactly one row, so no other rule may exist in that year's list.
		waitUntil(() -> rules.getAdapter().getCount() == 1);
		clickRow(rules, 0);
		KaoqinInfoActivity view = next(KaoqinInfoActivity.class);
		waitUntil(() -> "夏季作息".equals(textOf(view, R.id.et_guize)));
		// Opened from the list, the form is read-only: the name field is disabled and the edit
		// button is offered.
		assertFalse(view.findViewById(R.id.et_guize).isEnabled());
		assertEquals(View.VISIBLE, view.findViewById(R.id.rll_edit).getVisibility());

		view.findViewById(R.id.rll_edit).performClick();
		type(view, R.id.et_guize, "夏季作息（调整）");
		view.findViewById(R.id.rll_ok).performClick();
		// The update is checked in the store first, then the toast, because both arrive after the
		// server replies.
		waitUntil(() -> "夏季作息（调整）".equals(rule.get("attdcName")));
		waitUntil(() -> "修改成功！".equals(ShadowToast.getTextOfLatestToast()));

		// Delete is pressed only after entering edit mode again.
		view.findViewById(R.id.rll_edit).performClick();
		view.findViewById(R.id.btn_del).performClick();
		waitUntil(view::isFinishing);
		assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
		// Looked up by pkId because the name was changed by the edit.
		assertNull(store().find("attdcRules", "pkId", rule.get("pkId")));
	}

	@Test
	public void executionDateMustBeMoreThanTheLeadTimeAhead() {
		KaoqinInfoActivity form = newRule();
		form.findViewById(R.id.layout_date).performClick();
		// Exactly seven days ahead is refused and the date stays empty, while eight days is
		// accepted, so the lead time must be more than seven days.
		pickDate(daysFromToday(7));
		assertEquals("请提前7天进行设置!", ShadowToast.getTextOfLatestToast());
		assertEquals("", textOf(form, R.id.txt_zxrq));
		form.findViewById(R.id.layout_date).performClick();
		pickDate(daysFromToday(8));
		assertEquals(ymd(daysFromToday(8)), textOf(form, R.id.txt_zxrq));
	}

	@Test
	public void timesMustFollowEachOtherWithinTheirWindows() {
		KaoqinInfoActivity form = newRule();
		View root = form.getWindow().getDecorView();
		// Off-work clicked before on-work has a value gives a toast asking for the on-work time.
		form.findViewById(R.id.txt_xbsj).performClick();
		assertEquals("请选择上班时间!", ShadowToast.getTextOfLatestToast());

		// Hour 5 lies outside the 06:00-18:00 window, so the field stays empty.
		pickTime(form, R.id.txt_sbsjb, 5, 0);
		assertEquals("请选择06:00-18:00时间段!", ShadowToast.getTextOfLatestToast());
		assertEquals("", textOf(root, R.id.txt_sbsjb));
		// With both wheels left untouched the field reads 06:00, so the picker opens at the start
		// of the window.
		pickTime(form, R.id.txt_sbsjb, null, null);
		assertEquals("06:00", textOf(root, R.id.txt_sbsjb));

		// off-work no earlier than three hours after on-work
		pickTime(form, R.id.txt_xbsj, 8, 59);
		// The lower bound is on-work 06:00 plus three hours, which is 09:00, so 08:59 is refused.
		assertEquals("请选择09:00-23:00时间段!", ShadowToast.getTextOfLatestToast());
		pickTime(form, R.id.txt_xbsj, 18, 0);
		// lunch starts between on-work + 60 min and off-work - 90 min
		pickTime(form, R.id.txt_wxksb, 16, 31);
		// With on-work 06:00 and off-work 18:00, the window is 06:00+60 min = 07:00 to 18:00-90
		// min = 16:30, so 16:31 is refused.
		assertEquals("请选择07:00-16:30时间段!", ShadowToast.getTextOfLatestToast());
		pickTime(form, R.id.txt_wxksb, 12, 0);
		pickTime(form, R.id.txt_wxjsb, 12, 0);
		// Lunch end must fall between lunch start 12:00 plus 30 minutes (12:30) and off-work 18:00
		// minus an hour (17:00).
		assertEquals("请选择12:30-17:00时间段!", ShadowToast.getTextOfLatestToast());

		// changing on-work clears what was derived from it
		pickTime(form, R.id.txt_sbsjb, 9, 0);
		assertEquals("", textOf(root, R.id.txt_xbsj));
		assertEquals("", textOf(root, R.id.txt_wxksb));
	}

	@Test
	public void ruleNeedsANameAndACutOffDayFrom5To25() {
		KaoqinInfoActivity form = newRule();
		// With every field empty, the name is the first thing checked.
		form.findViewById(R.id.rll_ok).performClick();
		assertEquals("请设置规则名称", ShadowToast.getTextOfLatestToast());
		type(form, R.id.et_guize, "冬季作息");
		form.findViewById(R.id.layout_date).performClick();
		pickDate(daysFromToday(9));
		fillTimes(form);
		// 26 is one day past the allowed 5-25 range.
		type(form, R.id.et_day, "26");
		form.findViewById(R.id.rll_ok).performClick();
		assertEquals("考勤截止时间请设置在[5-25]日期段", ShadowToast.getTextOfLatestToast());
		// After a refused save the form stays open and nothing is written to the store.
		assertFalse(form.isFinishing());
		assertNull(store().find("attdcRules", "attdcName", "冬季作息"));
	}
}
