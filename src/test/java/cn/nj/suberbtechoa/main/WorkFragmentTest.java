package cn.nj.suberbtechoa.main;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.log.LogActivity;
import cn.nj.suberbtechoa.main.fragment.WorkFragment;
import cn.nj.suberbtechoa.model.MenuModel;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The work tab: module grids from the menu the log-in stored, each tile opening its module. */
public class WorkFragmentTest extends MainTestCase {

	@Test
	public void gridsFollowTheRolesMenuAndTilesOpenModules() {
		MainActivity main = openMain("zhangsan", "zs123456");
		main.findViewById(R.id.rl_tab1).performClick();
		waitUntil(() -> shown(main) instanceof WorkFragment);

		View work = shown(main).getView();
		assertEquals("  考勤管理", ((TextView) work.findViewById(R.id.tv_title2)).getText().toString());
		GridView attendance = work.findViewById(R.id.my_gridview_2);
		assertEquals(5, attendance.getAdapter().getCount());
		// the employee role has no 日常办公 functions, so that section is hidden
		assertEquals(View.GONE, work.findViewById(R.id.my_gridview_4).getVisibility());

		GridView office = work.findViewById(R.id.my_gridview_3);
		assertEquals("工作日志", ((MenuModel) office.getAdapter().getItem(0)).getMenuName());
		office.performItemClick(null, 0, 0);
		assertEquals("工作日志", started(main, LogActivity.class).getStringExtra("title"));
	}
}
