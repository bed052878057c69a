/*
 * Drives MyWatchLogActivity as a leader over logs that sendLog first saves for employee E003, and
 * checks the default list and the three filters of the filter drop-down. Each test posts a log,
 * signs in, opens the screen, picks a filter through filter(), and then polls list() with
 * waitUntil until the expected row text shows, because the lists fill after requests. Two tests
 * end in openWritersProfile, which checks that a row's head picture leads to the profile of E003.
 */
package cn.nj.suberbtechoa.log;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.my.PersonalDataActivity;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

/** A leader's view of the subordinates' logs: the default list and the by-date, by-department and by-name filters. */
public class WatchLogTest extends LogTestCase {

	/**
	 * Set by openAsLeader and read by list(), filter() and openWritersProfile, so openAsLeader has
	 * to run first in each test.
	 */
	private MyWatchLogActivity watch;

	private ListView list() {
		return (ListView) watch.findViewById(R.id.listView1);
	}

	private void openAsLeader() {
		signIn("lisi", "lisi123");
		watch = open(MyWatchLogActivity.class);
	}

	private void filter(String by) {
		click(watch.findViewById(R.id.rl_filter));
		choose(by);
	}

	/** Taps the head picture of the row showing text; the profile page must open for zhangsan. */
	private void openWritersProfile(String text) {
		ListView list = list();
		// Builds the row view straight from the adapter at the index row() finds, so the head
		// picture's click listener can be exercised without the list being laid out.
		View row = list.getAdapter().getView(row(list, text), null, list);
		click(row.findViewById(R.id.img_head));
		Intent profile = nextIntent(PersonalDataActivity.class);
		assertEquals("E003", profile.getStringExtra("personal_user_code"));
	}

	@Test
	public void findsTodaysLogsByDate() throws Exception {
		sendLog("整理部门周计划");
		openAsLeader();
		waitUntil(() -> row(list(), "整理部门周计划") >= 0);

		filter("按日期");
		Calendar now = Calendar.getInstance();
		// Builds the entry the way the date list shows it, adding one because Calendar months
		// start at zero; on 5 March, for example, the text is 日报(3月5日).
		String day = "日报(" + (now.get(Calendar.MONTH) + 1) + "月" + now.get(Calendar.DAY_OF_MONTH) + "日)";
		waitUntil(() -> row(list(), day) >= 0);
		tap(list(), day);
		// the date list's "M月d日" comes back as the search date of the result list
		waitUntil(() -> row(list(), "整理部门周计划") >= 0);
		tap(list(), "整理部门周计划");
		LogDetailActivity detail = next(LogDetailActivity.class);
		waitUntil(() -> textOf(detail, R.id.txt_usr_today).equals("整理部门周计划"));
	}

	@Test
	public void countsWhoSentTodaysLogByDepartment() throws Exception {
		sendLog("修复登录超时");
		openAsLeader();
		filter("按部门");
		waitUntil(() -> row(list(), "研发部") >= 0);
		View dept = list().getAdapter().getView(row(list(), "研发部"), null, list());
		// Every employee of department 12 except the one who sent a log counts as not submitted;
		// with 5 in the department, the label must read 未提交: 4人.
		int others = store().findAll("employees", "deptId", "12").size() - 1;
		assertEquals("已提交: 1人", textOf(dept, R.id.txt_yitijiao));
		assertEquals("未提交: " + others + "人", textOf(dept, R.id.txt_weitijiao));

		tap(list(), "研发部");
		waitUntil(() -> row(list(), "修复登录超时") >= 0);
		openWritersProfile("修复登录超时");
	}

	@Test
	public void findsLogsByName() throws Exception {
		sendLog("联调通讯录搜索");
		openAsLeader();
		filter("按名字");
		type(watch, R.id.searchEditText1, "张三");
		waitUntil(() -> row(list(), "联调通讯录搜索") >= 0);
		openWritersProfile("联调通讯录搜索");
	}
}
