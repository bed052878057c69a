package cn.nj.suberbtechoa.kaoqing;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.oaserver.Json;
import cn.nj.suberbtechoa.oaserver.Store;
import cn.nj.suberbtechoa.utils.CalendarUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4, job 4: attendance statistics from the company report down to one person's daily punches. */
public class AttendanceStatisticsTest extends OaTestCase {

	/** The first day of the range KaoQingActivity opens with (this month, or last month on the 1st). */
	static String firstDayOfRange() {
		CalendarUtil cu = new CalendarUtil();
		return "01".equals(CalendarUtil.getNowTime("dd")) ? cu.getPreviousMonthFirst() : cu.getFirstDayOfMonth();
	}

	/** Puts a working day of an employee into the stand-in, as clocking in and out there would. */
	static void seedDay(String empId, String day, String on, String off) {
		Store st = server().store();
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

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void lateArrivalShowsFromTheCompanyReportDownToTheDailyPunches() {
		String day = firstDayOfRange();
		seedDay("102", day, "09:40:00", "18:05:00");
		signIn("admin", "admin123");

		KaoQingActivity report = Robolectric.buildActivity(KaoQingActivity.class,
				new Intent().putExtra("title", "考勤统计")).setup().get();
		ListView types = (ListView) report.findViewById(R.id.lv);
		waitUntil(() -> types.getAdapter().getCount() == 10);
		View late = types.getAdapter().getView(1, null, types);
		assertEquals("迟到", text(late, R.id.txt_type));
		assertTrue(text(late, R.id.txt_num), !"0人".equals(text(late, R.id.txt_num)));
		types.performItemClick(null, 1, 0);

		Intent next = shadowOf(report).getNextStartedActivity();
		assertEquals("2", next.getStringExtra("type"));
		KaoQingTypeListActivity lateList = Robolectric.buildActivity(KaoQingTypeListActivity.class, next).setup().get();
		ListView people = (ListView) lateList.findViewById(R.id.lv);
		waitUntil(() -> people.getAdapter().getCount() > 0);
		int lisi = -1;
		for (int i = 0; i < people.getAdapter().getCount(); i++) {
			if ("李四".equals(text(people.getAdapter().getView(i, null, people), R.id.txt_name))) {
				lisi = i;
			}
		}
		assertTrue(lisi >= 0);
		people.performItemClick(null, lisi, 0);

		next = shadowOf(lateList).getNextStartedActivity();
		assertEquals("102", next.getStringExtra("userId"));
		PeopleInfoActivity person = Robolectric.buildActivity(PeopleInfoActivity.class, next).setup().get();
		LinearLayout categories = (LinearLayout) person.findViewById(R.id.layout_content);
		// the category the report was opened for (迟到, the third) opens by itself with the late day
		waitUntil(() -> categories.getChildCount() == 10
				&& ((LinearLayout) categories.getChildAt(2).findViewById(R.id.layout_content)).getChildCount() > 0);
		assertEquals("李四", text(person, R.id.txt_name));
		assertTrue(!text(categories.getChildAt(2), R.id.txt_num).startsWith("0次"));
		LinearLayout lateDays = (LinearLayout) categories.getChildAt(2).findViewById(R.id.layout_content);
		assertEquals("09:40  迟到40分", text(lateDays.getChildAt(0), R.id.txt_value2));

		person.findViewById(R.id.rll_ok).performClick();
		next = shadowOf(person).getNextStartedActivity();
		KaoQingXiangQinActivity punches = Robolectric.buildActivity(KaoQingXiangQinActivity.class, next).setup().get();
		ListView daily = (ListView) punches.findViewById(R.id.lv);
		waitUntil(() -> daily.getAdapter().getCount() > 0);
		boolean shown = false;
		for (int i = 0; i < daily.getAdapter().getCount(); i++) {
			View row = daily.getAdapter().getView(i, null, daily);
			if (day.equals(text(row, R.id.tv_date))) {
				assertEquals("09:40:00", text(row, R.id.txt_shangban));
				assertEquals("18:05:00", text(row, R.id.txt_xiaban));
				assertEquals("公司总部", text(row, R.id.txt_address));
				shown = true;
			}
		}
		assertTrue(shown);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
