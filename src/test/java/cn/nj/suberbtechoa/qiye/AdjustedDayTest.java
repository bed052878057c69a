/*
 * Tests the company's screen for adjusted work days and rest days. A work day ten days ahead is
 * added through the add screen, stored with type "1", then ticked and deleted. A rest day three
 * days ahead, inside the seven-day lead time, cannot be ticked. The add screen refuses a missing
 * name, a missing date and a date only six days ahead. The rest day inserted straight into the
 * store is removed in finally, whatever the outcome.
 */
package cn.nj.suberbtechoa.qiye;

import android.widget.ListView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.SelectValue;
import cn.nj.suberbtechoa.oaserver.Json;
import cn.nj.suberbtechoa.qiye.fragment.GongzuoFragment;
import cn.nj.suberbtechoa.qiye.fragment.XiuxiFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Company settings: adjusted work days and rest days (调休). */
public class AdjustedDayTest extends QiyeTestCase {

	/** 调休管理 on the company-settings screen. */
	private TiaoxiuActivity adjustedDays() {
		// Signs in as the admin and opens the adjusted-day screen from the company info screen.
		signIn("admin", "admin123");
		qiyeInfo().findViewById(R.id.layout_dx).performClick();
		return next(TiaoxiuActivity.class);
	}

	/**
	 * Takes the list from the fragment's own view, so the fragment's view must already be created.
	 */
	private static ListView list(android.support.v4.app.Fragment page) {
		return (ListView) page.getView().findViewById(R.id.listView1);
	}

	@Test
	public void workDayIsAddedAndDeleted() {
		TiaoxiuActivity screen = adjustedDays();
		GongzuoFragment work = fragment(screen, GongzuoFragment.class);
		assertNotNull(work);
		work.getView().findViewById(R.id.iv_add).performClick();
		AddTiaoxiuActivity add = next(AddTiaoxiuActivity.class);
		assertEquals("新增调休工作日", textOf(add, R.id.txt_title));
		type(add, R.id.et_name, "国庆补班");
		Calendar day = daysFromToday(10);
		add.findViewById(R.id.rll_time).performClick();
		pickDate(day);
		add.findViewById(R.id.rll_ok).performClick();
		waitUntil(add::isFinishing);
		Map<String, Object> row = store().find("entAttdcSets", "attdcDayName", "国庆补班");
		assertEquals(ymd(day), row.get("attdcDay"));
		// Type "1" marks a work day; the rest day inserted in the other test uses type "2".
		assertEquals("1", row.get("type"));

		// the page reloads on return; a day past the lead time can be ticked and deleted
		work.onResume();
		// When ten days ahead falls in the next year, after_click is pressed to move the list to
		// that year, so the new day is listed.
		if (day.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR)) {
			work.getView().findViewById(R.id.after_click).performClick();
		}
		ListView days = list(work);
		waitUntil(() -> days.getAdapter().getCount() == 1);
		// Ten days is past the seven-day lead time, so the row takes the tick.
		clickRow(days, 0);
		assertTrue(((SelectValue) days.getAdapter().getItem(0)).isSelected());
		screen.findViewById(R.id.rll_ok).performClick();
		// The deletion is checked first in the store by pkId, then in the list.
		waitUntil(() -> store().find("entAttdcSets", "pkId", row.get("pkId")) == null);
		waitUntil(() -> days.getAdapter().getCount() == 0);
	}

	@Test
	public void daysWithinTheLeadTimeCanBeNeitherAddedNorTicked() {
		Calendar soon = daysFromToday(3);
		// Three days ahead falls inside the seven-day lead time.
		Map<String, Object> row = store().insert("entAttdcSets", Json.map("enterpriseID", "1", "type", "2",
				"attdcDayName", "临时休息", "attdcDay", ymd(soon), "attdcDayTime", "", "remark", "", "createTime", ""));
		try {
			TiaoxiuActivity screen = adjustedDays();
			screen.findViewById(R.id.layout_xiuxi).performClick();
			XiuxiFragment rest = fragment(screen, XiuxiFragment.class);
			if (soon.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR)) {
				rest.getView().findViewById(R.id.after_click).performClick();
			}
			ListView days = list(rest);
			waitUntil(() -> days.getAdapter().getCount() == 1);
			clickRow(days, 0);
			// A day inside the lead time refuses the tick.
			assertFalse(((SelectValue) days.getAdapter().getItem(0)).isSelected());

			rest.getView().findViewById(R.id.iv_add).performClick();
			AddTiaoxiuActivity add = next(AddTiaoxiuActivity.class);
			assertEquals("新增调休休息日", textOf(add, R.id.txt_title));
			// The checks run in order, name first and then date, each with its own toast.
			add.findViewById(R.id.rll_ok).performClick();
			assertEquals("请输入名称！", ShadowToast.getTextOfLatestToast());
			type(add, R.id.et_name, "调休");
			add.findViewById(R.id.rll_ok).performClick();
			assertEquals("请选择日期！", ShadowToast.getTextOfLatestToast());
			add.findViewById(R.id.rll_time).performClick();
			// Six days is one short of the seven required, so the date is refused, the day field
			// stays empty and nothing is stored.
			pickDate(daysFromToday(6));
			assertEquals("请提前7天进行设置!", ShadowToast.getTextOfLatestToast());
			assertEquals("", textOf(add, R.id.txt_day));
			assertNull(store().find("entAttdcSets", "attdcDayName", "调休"));

			rest.getView().findViewById(R.id.iv_question).performClick();
			QuestionActivity help = next(QuestionActivity.class);
			assertEquals("调休说明", textOf(help, R.id.txt_tips));
		} finally {
			// Removed in finally, so a failed assertion does not leave the row behind for other
			// tests.
			store().remove("entAttdcSets", "pkId", row.get("pkId"));
		}
	}
}
