/*
 * Checks the my tab reached through tab(): the signed-in name and department, each row opening its
 * personal page, and logging out. myTab switches to tab 3 and returns the fragment's view, in
 * which the tests look up rows.
 */
package cn.nj.suberbtechoa.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.login.LoginActivity;
import cn.nj.suberbtechoa.main.fragment.MyFragment;
import cn.nj.suberbtechoa.my.AlterPwdActivity;
import cn.nj.suberbtechoa.my.HelpActivity;
import cn.nj.suberbtechoa.my.MyQrCodeActivity;
import cn.nj.suberbtechoa.my.PersonalSettingActivity;
import cn.nj.suberbtechoa.my.SettingActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The "my" tab: who is signed in, the entries to the personal pages, and logging out. */
public class MyFragmentTest extends MainTestCase {

	private View myTab(MainActivity main) {
		return tab(main, R.id.rl_tab3, MyFragment.class);
	}

	@Test
	public void showsUserAndOpensPersonalPages() {
		MainActivity main = openMain("zhangsan", "zs123456");
		View my = myTab(main);
		assertEquals("张三", textOf(my, R.id.tv_usr_name));
		assertEquals("研发部", textOf(my, R.id.tv_dept));
		// rows and screens pair by index, so clicking rows[i] must start screens[i]; started()
		// skips any other starts in between.
		int[] rows = {R.id.llayout_setting, R.id.llayout_qrcode, R.id.llayout_sys_setting, R.id.llayout_help,
				R.id.llayout_alter_pwd};
		Class<?>[] screens = {PersonalSettingActivity.class, MyQrCodeActivity.class, SettingActivity.class,
				HelpActivity.class, AlterPwdActivity.class};
		for (int i = 0; i < rows.length; i++) {
			my.findViewById(rows[i]).performClick();
			// The class name serves as the assertion message, so a failure names the page that did
			// not open.
			assertNotNull(screens[i].getSimpleName(), started(main, screens[i]));
		}
	}

	@Test
	public void logOutClearsUserAndOpensLogin() {
		MainActivity main = openMain("zhangsan", "zs123456");
		myTab(main).findViewById(R.id.llayout_exit).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Confirms the log-out dialog; idle() then runs the queued work before the checks.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNotNull(started(main, LoginActivity.class));
		// Log-out empties the myuser preferences entirely, whereas a refused log-in keeps
		// last_user_code.
		assertTrue(main.getSharedPreferences("myuser", Context.MODE_PRIVATE).getAll().isEmpty());
	}
}
