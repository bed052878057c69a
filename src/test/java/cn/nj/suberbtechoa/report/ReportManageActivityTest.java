/*
 * Seeds yesterday's attendance for employee 103, with a 09:20 on-work time, plus a sent work log,
 * then opens the daily report screen as administrator. It checks that the screen defaults to
 * yesterday and that the ring shows a nonzero count over a total. It then follows the late tile
 * into the late list, which must contain the seeded arrival with its on-work time.
 */
package cn.nj.suberbtechoa.report;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.ReportType;
import cn.nj.suberbtechoa.oaserver.Json;
import cn.nj.suberbtechoa.utils.CalendarUtil;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The daily report (ReportManageActivity) and its late list (ReportInfoActivity). */
public class ReportManageActivityTest extends OaTestCase {

	@Test
	public void yesterdaysFiguresAndLateArrivalsAreShown() {
		String yesterday = CalendarUtil.getDay(-1);
		store().insert("attdcDays", Json.map("empId", "103", "enterpriseId", "1", "reportDay", yesterday,
				"sDutyTime", yesterday + " 09:20:00", "sDutyType", "1", "eDutyTime", yesterday + " 18:00:00",
				"eDutyType", "1"));
		store().insert("workLogs", Json.map("draft", "0", "emp_code", "E003", "report_type", "1",
				"report_content", "完成考勤统计", "sent_time", yesterday + " 17:30:00", "create_time", yesterday + " 17:30:00"));
		signIn("admin", "admin123");

		ReportManageActivity activity = open(ReportManageActivity.class, new Intent().putExtra("title", "日志统计"));
		assertEquals(yesterday, textOf(activity, R.id.txt_filter_date));
		TextView ring = (TextView) activity.findViewById(R.id.tvPercent);
		// Requires a count of at least one: "1/5" matches, while "0/5" does not.
		waitUntil(() -> ring.getText().toString().matches("[1-9]\\d*/\\d+"));

		activity.findViewById(R.id.relayout_chidao).performClick();
		// The tile's intent is taken from the queue and opened by hand, after checking that it
		// asks for the late type.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ReportType.CHIDAO, next.getIntExtra("type", -1));
		ReportInfoActivity late = open(ReportInfoActivity.class, next);
		ListView list = (ListView) late.findViewById(R.id.listView1);
		waitUntil(() -> list.getAdapter().getCount() > 0);
		assertTrue(textOf(late, R.id.tv_title)
				.startsWith(yesterday + " 迟到人员  合计"));
		boolean shown = false;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
			if ("张三".equals(row.get("CHINESE_NAME"))) {
				assertEquals(yesterday + " 09:20:00", row.get("ON_TIME"));
				assertEquals("上班：" + yesterday + " 09:20:00", ((TextView) list.getAdapter().getView(i, null, list)
						.findViewById(R.id.txt_on_time)).getText().toString());
				shown = true;
			}
		}
		// Fails if no row for the seeded employee appeared in the late list.
		assertTrue(shown);
	}
}
