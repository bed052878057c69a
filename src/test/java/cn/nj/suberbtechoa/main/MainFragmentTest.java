/*
 * Checks the home tab inside MainActivity. It covers the counters and banner filled from the
 * server, the screens each counter opens, the shortcut grid and the usage record a tap sends,
 * editing shortcuts in WorkModuleActivity, and the new-version dialog. Tests seed rows before
 * openMain and poll with waitUntil, since each view fills after a request. restoreStore undoes
 * every store change these tests can make: the pending apply row, the saved shortcut choice of
 * employee 103 and the server's app version.
 */
package cn.nj.suberbtechoa.main;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListAdapter;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.apply.ApplyActivity;
import cn.nj.suberbtechoa.approval.ApprovalActivity;
import cn.nj.suberbtechoa.log.LogActivity;
import cn.nj.suberbtechoa.model.MenuModel;
import cn.nj.suberbtechoa.oaserver.Json;
import cn.nj.suberbtechoa.widget.banner.Banner;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The home tab: banner, counters and the screens they open, the shortcut grid, choosing shortcuts, version check. */
public class MainFragmentTest extends MainTestCase {

	/**
	 * The apply row inserted by the counter test, kept so teardown can remove it by pkId; it stays
	 * null in the other tests.
	 */
	private Map<String, Object> pending;

	@After
	public void restoreStore() {
		if (pending != null) {
			store().remove("apply", "pkId", pending.get("pkId"));
		}
		// Removes any saved shortcut choice of employee 103, so later tests see the default grid.
		store().remove("empPhoneFunctions", "empId", "103");
		// Resets the server's Android version to 1, which the version test raises to 2.
		store().find("appVersions", "type", "0").put("android_app_version", "1");
	}

	private static GridView grid(MainActivity main) {
		return (GridView) main.findViewById(R.id.my_gridview_1);
	}

	/**
	 * Joins the menu names with a comma after each, for example A,B,; a grid without an adapter
	 * gives an empty string, so waitUntil can poll before the grid loads.
	 */
	private static String names(GridView grid) {
		StringBuilder sb = new StringBuilder();
		ListAdapter adapter = grid.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			sb.append(((MenuModel) adapter.getItem(i)).getMenuName()).append(',');
		}
		return sb.toString();
	}

	@Test
	public void bannerAndCountersLeadToTheirScreens() {
		// A request from E002 with pass 0 and E003 as approver is what the pending counter must
		// count as 1.
		pending = store().insert("apply", Json.map("emp_code", "E002", "apply_passer_code", "E003",
				"pass", "0", "apply_type", "01"));
		MainActivity main = openMain("zhangsan", "zs123456");
		waitUntil(() -> "1".equals(textOf(main, R.id.tv_unApply)));
		assertEquals("0", textOf(main, R.id.tv_sum));
		Banner banner = main.findViewById(R.id.banner);
		// The banner's first child is its ViewPager; the wait ends once its adapter holds two
		// pages.
		waitUntil(() -> ((ViewPager) banner.getChildAt(0)).getAdapter() != null
				&& ((ViewPager) banner.getChildAt(0)).getAdapter().getCount() == 2);

		main.findViewById(R.id.ll_unApply).performClick();
		assertNotNull(started(main, ApprovalActivity.class));
		main.findViewById(R.id.ll_sum).performClick();
		// The sum counter opens ApplyActivity with type 1.
		assertEquals(1, started(main, ApplyActivity.class).getIntExtra("type", 0));
		main.findViewById(R.id.ll_unRead).performClick();
		Intent unread = started(main, UnReaderMessageActivity.class);
		UnReaderMessageActivity messages = open(UnReaderMessageActivity.class, unread);
		assertEquals("0", textOf(messages, R.id.tv_notice_nums));
		messages.findViewById(R.id.rll_log).performClick();
		assertNotNull(started(messages, LogActivity.class));
	}

	@Test
	public void shortcutOpensItsModuleAndIsLogged() {
		MainActivity main = openMain("zhangsan", "zs123456");
		// The grid's exact order, with 更多 last, is part of what is checked.
		waitUntil(() -> names(grid(main)).equals("考勤打卡,工作日志,行政申请,审批管理,更多,"));
		tap(grid(main), "工作日志");
		assertEquals("工作日志", started(main, LogActivity.class).getStringExtra("title"));
		// Tapping a shortcut also sends a usage record, which lands in phoneOperateLogs under the
		// menu name with emp id 103.
		waitUntil(() -> store().find("phoneOperateLogs", "parentId", "工作日志") != null);
		assertEquals("103", store().find("phoneOperateLogs", "parentId", "工作日志").get("empId"));
	}

	@Test
	public void chosenShortcutsAreSavedAndShownOnHome() {
		MainActivity main = openMain("zhangsan", "zs123456");
		waitUntil(() -> names(grid(main)).endsWith("更多,"));
		tap(grid(main), "更多");
		Intent more = started(main, WorkModuleActivity.class);
		WorkModuleActivity module = open(WorkModuleActivity.class, more);
		// the attendance section: 考勤打卡 is fixed on home, so 考勤查询 comes first
		GridView attendance = module.findViewById(R.id.my_gridview_2);
		assertEquals("考勤查询", ((MenuModel) attendance.getAdapter().getItem(0)).getMenuName());
		// Choosing the first attendance entry adds it to the chosen-module grid, bringing that
		// grid to four entries.
		attendance.performItemClick(null, 0, 0);
		assertEquals(4, ((GridView) module.findViewById(R.id.my_gridview_work_module)).getAdapter().getCount());
		module.findViewById(R.id.tv_save).performClick();
		waitUntil(module::isFinishing);
		assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
		// Saving stores the chosen function ids, comma-joined, for employee 103.
		assertEquals("0201,0204,0304,0102", store().find("empPhoneFunctions", "empId", "103").get("funcIds"));

		// Pausing and resuming the main screen makes home reload the grid, which now shows 考勤查询
		// just before 更多.
		controller.pause().resume();
		waitUntil(() -> names(grid(main)).equals("考勤打卡,工作日志,行政申请,审批管理,考勤查询,更多,"));
	}

	@Test
	public void newerVersionOnTheServerShowsUpdateDialog() {
		// Raising the server's version to 2 makes the home tab offer an update; restoreStore sets
		// it back to 1.
		store().find("appVersions", "type", "0").put("android_app_version", "2");
		openMain("zhangsan", "zs123456");
		waitUntil(() -> shownDialog("发现新版本") != null);
		assertEquals("1.修复已知问题\n2.优化使用体验",
				textOf(shownDialog("发现新版本"), R.id.content));
	}
}
