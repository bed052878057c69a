package cn.nj.suberbtechoa.main;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.camera.EZCameraMainActivity;
import cn.nj.suberbtechoa.chat.ConversationListActivity;
import cn.nj.suberbtechoa.log.LogActivity;
import cn.nj.suberbtechoa.main.fragment.WorkFragment;
import cn.nj.suberbtechoa.model.MenuModel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The work tab: module grids from the menu the log-in stored, each tile opening its module. */
public class WorkFragmentTest extends MainTestCase {

	@Test
	public void gridsFollowTheRolesMenuAndTilesOpenModules() {
		MainActivity main = openMain("zhangsan", "zs123456");
		View work = tab(main, R.id.rl_tab1, WorkFragment.class);
		assertEquals("  考勤管理", textOf(work, R.id.tv_title2));
		GridView attendance = work.findViewById(R.id.my_gridview_2);
		assertEquals(5, attendance.getAdapter().getCount());
		// the employee role has no 日常办公 functions, so that section is hidden
		assertEquals(View.GONE, work.findViewById(R.id.my_gridview_4).getVisibility());

		GridView office = work.findViewById(R.id.my_gridview_3);
		assertEquals("工作日志", ((MenuModel) office.getAdapter().getItem(0)).getMenuName());
		office.performItemClick(null, 0, 0);
		assertEquals("工作日志", started(main, LogActivity.class).getStringExtra("title"));
	}

	/** 即时会话 while the chat is not connected: the tile connects first, then opens the conversation list. */
	@Test
	public void chatTileConnectsAndThenOpensTheConversationList() {
		MainActivity main = openMain("zhangsan", "zs123456");
		GridView office = tab(main, R.id.rl_tab1, WorkFragment.class).findViewById(R.id.my_gridview_3);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION);
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// screens the main screen started before
		}
		MainActivity.isConnection = false;
		tap(office, "即时会话");
		nextIntent(ConversationListActivity.class);
		assertTrue(MainActivity.isConnection);
	}

	@Test
	public void cameraTileTakesTheEnterprisesTokenAndOpensTheCameraList() {
		ContentLink.setEzCameraUrl(server().baseUrl());
		MainActivity main = openMain("zhangsan", "zs123456");
		// section 03 (业务管理) is the first grid; the app key and sub-account come from the log-in
		GridView business = tab(main, R.id.rl_tab1, WorkFragment.class).findViewById(R.id.my_gridview_1);
		tap(business, "视频监控");
		Intent[] camera = {null};
		waitUntil(() -> (camera[0] = started(main, EZCameraMainActivity.class)) != null);
		assertEquals(0, camera[0].getIntExtra("fragmentType", -1));
		assertEquals("ram-ent-1", store().find("ezTokens", "accessToken", WorkFragment.accessToken).get("accountId"));
	}
}
