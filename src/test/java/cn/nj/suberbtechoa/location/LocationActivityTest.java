/*
 * Seeds clock-in rows (attendPunches) and a field sign-in (outSignIns) into the store, signs in as
 * administrator and opens LocationActivity, then reads the main list's adapter items as maps to
 * check what it holds. The department filter opens a popup with two lists: picking a department
 * loads its people into the second list, and picking a person narrows the main list and the filter
 * label. The field tab reuses the same list for sign-in rows. The second test drags up past the
 * only page and checks that the rows stay after the empty next page arrives.
 */
package cn.nj.suberbtechoa.location;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.oaserver.Json;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Staff locations (LocationActivity): clock-in records, field sign-ins, the department filter. */
public class LocationActivityTest extends OaTestCase {

	/**
	 * Each call stamps the current moment in the same pattern the rows use, so seeded records are
	 * dated at test time.
	 */
	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * Matches the displayed name by prefix because the name field carries the employee name, two
	 * spaces and the department; the area must match exactly.
	 */
	private static boolean shows(ListView list, String name, String area) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
			if (row.get("location_emp_name").toString().startsWith(name) && area.equals(row.get("location_area"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns false for an empty list, so waiting on it also waits for the filtered load to arrive
	 * with at least one row.
	 */
	private static boolean onlyShows(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (!((Map<?, ?>) list.getAdapter().getItem(i)).get("location_emp_name").toString().startsWith(name)) {
				return false;
			}
		}
		return list.getAdapter().getCount() > 0;
	}

	@Test
	public void recordsAreListedAndFilteredByEmployee() {
		store().insert("attendPunches", Json.map("empId", "102", "empCode", "E002", "empName", "李四",
				"deptId", "12", "deptName", "研发部", "enterpriseId", "1", "attdcTime", now(), "area", "研发中心前台",
				"dutyType", "1", "remark", ""));
		store().insert("attendPunches", Json.map("empId", "101", "empCode", "E001", "empName", "王经理",
				"deptId", "11", "deptName", "总经办", "enterpriseId", "1", "attdcTime", now(), "area", "公司总部大门",
				"dutyType", "1", "remark", ""));
		store().insert("outSignIns", Json.map("empId", "102", "empName", "李四", "deptId", "12",
				"deptName", "研发部", "enterpriseId", "1", "signInTime", now(), "signInArea", "南京南站",
				"latitude", "31.97", "longitude", "118.80", "remark", "出差返回", "signInFile", new ArrayList<String>()));
		signIn("admin", "admin123");

		LocationActivity activity = open(LocationActivity.class, new Intent().putExtra("title", "考勤查询"));
		assertEquals("考勤查询", textOf(activity, R.id.txt_tips));
		ListView list = (ListView) activity.findViewById(R.id.listView1);
		waitUntil(() -> shows(list, "李四  研发部", "研发中心前台") && shows(list, "王经理  总经办", "公司总部大门"));

		// department 研发部, then 李四
		activity.findViewById(R.id.filter_dept).performClick();
		ListView depts = popupList(R.id.listView1);
		ListView people = popupList(R.id.listView2);
		clickRow(depts, row(depts, "dept_name", "研发部"));
		// The people list has no adapter until the department's staff arrive, so the null check
		// must come before counting.
		waitUntil(() -> people.getAdapter() != null && people.getAdapter().getCount() == 3);
		clickRow(people, row(people, "employee_name", "李四"));
		assertEquals("李四", textOf(activity, R.id.txt_filter_dept));
		waitUntil(() -> onlyShows(list, "李四"));

		// the field tab lists his sign-ins with their remark
		activity.findViewById(R.id.layout_wq).performClick();
		waitUntil(() -> shows(list, "李四  研发部", "南京南站"));
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(textOf(row, R.id.txt_loc_beizhu).contains("出差返回"));
	}

	@Test
	public void pullingPastTheLastPageKeepsTheRowsShown() throws Exception {
		store().insert("attendPunches", Json.map("empId", "103", "empCode", "E003", "empName", "张三",
				"deptId", "12", "deptName", "研发部", "enterpriseId", "1", "attdcTime", now(), "area", "研发中心后门",
				"dutyType", "1", "remark", ""));
		signIn("admin", "admin123");
		LocationActivity activity = open(LocationActivity.class, new Intent().putExtra("title", "考勤查询"));
		ListView list = (ListView) activity.findViewById(R.id.listView1);
		activity.findViewById(R.id.filter_dept).performClick();
		ListView depts = popupList(R.id.listView1);
		ListView people = popupList(R.id.listView2);
		clickRow(depts, row(depts, "dept_name", "研发部"));
		waitUntil(() -> people.getAdapter() != null && people.getAdapter().getCount() == 3);
		clickRow(people, row(people, "employee_name", "张三"));
		waitUntil(() -> onlyShows(list, "张三") && list.getAdapter().getCount() == 1);

		// pulled up at the end of the list: the next page comes back empty
		View swipe = activity.findViewById(R.id.swipe_container);
		// All four events share one timestamp and x = 100: a press at y = 300, moves to 280 and
		// 50, and a release at 50, a 250-pixel upward drag on the swipe container.
		long t = SystemClock.uptimeMillis();
		for (float[] e : new float[][] {{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 280},
				{MotionEvent.ACTION_MOVE, 50}, {MotionEvent.ACTION_UP, 50}}) {
			swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) e[0], 100, e[1], 0));
		}
		// The empty page arrives on another thread; the sleep gives it time and idle() then runs
		// the callbacks it posted to the main looper.
		Thread.sleep(500); // the empty page has come by now
		idle();
		assertEquals(View.VISIBLE, swipe.getVisibility());
		// The row shown before the drag is still there after the empty page, and the container
		// stays visible.
		assertTrue(shows(list, "张三  研发部", "研发中心后门"));
	}
}
