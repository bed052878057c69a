/*
 * Exercises MainActivity through MainTestCase's helpers: the five bottom tabs, the expiry dialog,
 * the screen's repeated log-in with saved credentials, the smaller tab set of a maintainer and the
 * chat connection being kicked offline. Tests that need only a normal start call openMain. Tests
 * that change saved state first call signIn, then edit the myuser preferences, and only then open
 * the activity, so the screen reads the edited values when it is created.
 */
package cn.nj.suberbtechoa.main;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.address.fragment.AddressBook_F;
import cn.nj.suberbtechoa.login.LoginActivity;
import cn.nj.suberbtechoa.main.fragment.MainFragment;
import cn.nj.suberbtechoa.main.fragment.MyFragment;
import cn.nj.suberbtechoa.main.fragment.WorkFragment;
import cn.nj.suberbtechoa.notice.fragment.NoticeType_F;

import io.rong.imlib.RongIMClient;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The main screen: log-in again, the five tabs, the enterprise's expiry check, chat kicked offline. */
public class MainActivityTest extends MainTestCase {

	@Test
	public void fiveTabsSwitchAndHomeIsFirst() {
		MainActivity main = openMain("zhangsan", "zs123456");
		assertTrue(shown(main) instanceof MainFragment);
		tab(main, R.id.rl_tab1, WorkFragment.class);
		tab(main, R.id.rl_tab2, NoticeType_F.class);
		tab(main, R.id.rl_tab3, MyFragment.class);
		tab(main, R.id.rl_tab4, AddressBook_F.class);
		// Ends on tab 5, so the check below sees that tab's label in the pressed colour after all
		// the others were chosen.
		tab(main, R.id.rl_tab5, MainFragment.class);
		assertEquals(main.getResources().getColor(R.color.tab_text_press),
				((TextView) main.findViewById(R.id.tv_tab5)).getCurrentTextColor());
	}

	@Test
	public void endedTermShowsExpiryDialog() {
		// the stand-in's enterprise term ended on 2020-12-31
		MainActivity main = openMain("zhangsan", "zs123456");
		// The dialog appears only after a server answer, so the test polls for it.
		waitUntil(() -> shownDialog("账号到期提醒") != null);
		Dialog dialog = shownDialog("账号到期提醒");
		assertEquals("该账号已过期，部分功能将不能正常使用！",
				textOf(dialog, R.id.content));
		// Cancel only closes the dialog; the home fragment stays shown.
		dialog.findViewById(R.id.btn_cancel).performClick();
		assertTrue(!dialog.isShowing());
		assertTrue(shown(main) instanceof MainFragment);
	}

	@Test
	public void saasSessionLogsInAgainWithItsToken() {
		signIn("zhangsan", "zs123456");
		// LoginType 2 makes the screen log in again the SaaS way instead of with the saved
		// password.
		context().getSharedPreferences("myuser", Context.MODE_PRIVATE).edit().putInt("LoginType", 2).commit();
		MainActivity main = open(MainActivity.class);
		waitUntil(() -> shown(main) instanceof MainFragment);
	}

	@Test
	public void refusedLogInAgainReturnsToLogin() {
		signIn("zhangsan", "zs123456");
		// the password was changed elsewhere since this device logged in
		context().getSharedPreferences("myuser", Context.MODE_PRIVATE).edit().putString("my_password", "old-password").commit();
		MainActivity main = open(MainActivity.class);
		waitUntil(main::isFinishing);
		assertNotNull(started(main, LoginActivity.class));
		SharedPreferences sp = main.getSharedPreferences("myuser", Context.MODE_PRIVATE);
		// The refused log-in clears the current user code but keeps it as last_user_code.
		assertEquals("", sp.getString("my_user_code", ""));
		assertEquals("E003", sp.getString("last_user_code", ""));
	}

	@Test
	public void maintainerSeesWorkAndMyTabsOnly() {
		// signIn with true is how these tests log in the maintainer account.
		signIn("weihu", "weihu123", true);
		MainActivity main = open(MainActivity.class);
		// A maintainer starts on the work tab, not on home.
		waitUntil(() -> shown(main) instanceof WorkFragment);
		assertEquals(android.view.View.GONE, main.findViewById(R.id.rl_tab5).getVisibility());
		assertEquals(android.view.View.GONE, main.findViewById(R.id.rl_tab2).getVisibility());
		assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.rl_tab3).getVisibility());
	}

	@Test
	public void kickedOfflineAsksToLogInAgain() {
		MainActivity main = openMain("zhangsan", "zs123456");
		// Calls the screen's connection listener directly with the kicked-offline status, as the
		// chat client would.
		main.listener.onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT);
		Intent kicked = started(main, ConnectStatusDialogActivity.class);
		assertNotNull(kicked);

		// Runs the dialog screen from the very intent MainActivity started.
		ConnectStatusDialogActivity dialog = open(ConnectStatusDialogActivity.class, kicked);
		dialog.findViewById(R.id.btn_ok).performClick();
		assertTrue(dialog.isFinishing());
		assertNotNull(started(dialog, LoginActivity.class));
		SharedPreferences sp = dialog.getSharedPreferences("myuser", Context.MODE_PRIVATE);
		// Confirming clears the current user but keeps its code as last_user_code.
		assertEquals("", sp.getString("my_user_code", ""));
		assertEquals("E003", sp.getString("last_user_code", ""));
	}
}
