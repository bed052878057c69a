package cn.nj.suberbtechoa.kaoqing;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.oaserver.Json;
import cn.nj.suberbtechoa.oaserver.Store;
import cn.nj.suberbtechoa.utils.CalendarUtil;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Attendance statistics from the company report down to one person's daily punches. */
public class AttendanceStatisticsTest extends OaTestCase {

	/** The first day of the range KaoQingActivity opens with (this month, or last month on the 1st). */
	static String firstDayOfRange() {
		CalendarUtil cu = new CalendarUtil();
		return "01".equals(CalendarUtil.getNowTime("dd")) ? cu.getPreviousMonthFirst() : cu.getFirstDayOfMonth();
	}

	/** Puts a working day of an employee into the stand-in, as clocking in and out there would. */
	static void seedDay(String empId, String day, String on, String off) {
		Store st = store();
		Map<String, Object> row = null;
		for (Map<String, Object> d : st.findAll("attdcDays", "empId", empId)) {
			if (day.equals(d.get("reportDay"))) {
				row = d;
			}
		}
		if (row == null) {
			row = st.insert("attdcDays", Json.map("empId", empId, "enterpriseId", "1", "reportDay", day));
		}
		row.put("sDutyTime", day + " " + on);
		row.put("sDutyType", "1");
		row.put("sDutySetname", "公司总部");
		row.put("eDutyTime", day + " " + off);
		row.put("eDutyType", "1");
		row.put("eDutySetname", "公司总部");
	}

	@Test
	public void lateArrivalShowsFromTheCompanyReportDownToTheDailyPunches() {
		String day = firstDayOfRange();
		seedDay("102", day, "09:40:00", "18:05:00");
		// an approved and archived trip of one and a half working days over two days, and a two-day leave answered
		// by a reader (every day working, whatever weekday the day is)
		String nextDay = java.time.LocalDate.parse(day).plusDays(1).toString();
		store().find("enterprises", "pkId", "1").put("attdcDays", "1,2,3,4,5,6,7");
		store().insert("apply", Json.map("apply_type", "03", "emp_code", "E002", "pass", "4",
				"s_time", day + " 14:00", "e_time", nextDay + " 18:00"));
		store().insert("apply", Json.map("apply_type", "01", "emp_code", "E002", "pass", "5",
				"s_time", day + " 00:00:00", "e_time", nextDay + " 00:00:00"));
		signIn("admin", "admin123");

		KaoQingActivity report = open(KaoQingActivity.class, new Intent().putExtra("title", "考勤统计"));
		ListView types = (ListView) report.findViewById(R.id.lv);
		waitUntil(() -> types.getAdapter().getCount() == 10);
		View late = types.getAdapter().getView(1, null, types);
		assertEquals("迟到", textOf(late, R.id.txt_type));
		assertTrue(textOf(late, R.id.txt_num), !"0人".equals(textOf(late, R.id.txt_num)));
		types.performItemClick(null, 1, 0);

		Intent next = shadowOf(report).getNextStartedActivity();
		assertEquals("2", next.getStringExtra("type"));
		KaoQingTypeListActivity lateList = open(KaoQingTypeListActivity.class, next);
		ListView people = (ListView) lateList.findViewById(R.id.lv);
		waitUntil(() -> people.getAdapter().getCount() > 0);
		tap(people, "李四");

		next = shadowOf(lateList).getNextStartedActivity();
		assertEquals("102", next.getStringExtra("userId"));
		PeopleInfoActivity person = open(PeopleInfoActivity.class, next);
		LinearLayout categories = (LinearLayout) person.findViewById(R.id.layout_content);
		// the category the report was opened for (迟到, the third) opens by itself with the late day
		waitUntil(() -> categories.getChildCount() == 10
				&& ((LinearLayout) categories.getChildAt(2).findViewById(R.id.layout_content)).getChildCount() > 0);
		assertEquals("李四", textOf(person, R.id.txt_name));
		assertTrue(!textOf(categories.getChildAt(2), R.id.txt_num).startsWith("0次"));
		LinearLayout lateDays = (LinearLayout) categories.getChildAt(2).findViewById(R.id.layout_content);
		assertEquals("09:40  迟到40分", textOf(lateDays.getChildAt(0), R.id.txt_value2));
		assertEquals("2(1.5)天", textOf(categories.getChildAt(8), R.id.txt_num));
		assertEquals("2天", textOf(categories.getChildAt(1), R.id.txt_num));

		person.findViewById(R.id.rll_ok).performClick();
		next = shadowOf(person).getNextStartedActivity();
		KaoQingXiangQinActivity punches = open(KaoQingXiangQinActivity.class, next);
		ListView daily = (ListView) punches.findViewById(R.id.lv);
		waitUntil(() -> daily.getAdapter().getCount() > 0);
		boolean shown = false;
		for (int i = 0; i < daily.getAdapter().getCount(); i++) {
			View row = daily.getAdapter().getView(i, null, daily);
			if (day.equals(textOf(row, R.id.tv_date))) {
				assertEquals("09:40:00", textOf(row, R.id.txt_shangban));
				assertEquals("18:05:00", textOf(row, R.id.txt_xiaban));
				assertEquals("公司总部", textOf(row, R.id.txt_address));
				shown = true;
			}
		}
		assertTrue(shown);
	}
}
