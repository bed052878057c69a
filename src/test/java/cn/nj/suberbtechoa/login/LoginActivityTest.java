/*
 * Tests LoginActivity on its own: the empty-field checks made before any request, a seeded
 * account's log-in that saves the user to the myuser preferences and moves on to MainActivity, a
 * refused password that shows the server's message, and the server address surviving a restart.
 * login() opens a fresh screen for each attempt, types both fields and clicks, so one test can try
 * several inputs.
 */
package cn.nj.suberbtechoa.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.main.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** LoginActivity's own checks, and logging in against the OA stand-in. */
public class LoginActivityTest extends OaTestCase {

	private LoginActivity login(String account, String password) {
		LoginActivity activity = open(LoginActivity.class);
		type(activity, R.id.et_userName, account);
		type(activity, R.id.et_password, password);
		click(activity, R.id.login_btn);
		return activity;
	}

	@Test
	public void emptyAccountOrPasswordIsRefused() {
		LoginActivity activity = login("", "zs123456");
		assertEquals("账号不能为空", ShadowToast.getTextOfLatestToast());
		// The empty-field checks run before any request, so no screen may have started.
		assertNull(shadowOf(activity).getNextStartedActivity());
		activity = login("zhangsan", "");
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void seededAccountOpensMainActivity() {
		LoginActivity activity = login("zhangsan", "zs123456");
		waitUntil(activity::isFinishing);
		Intent next = nextIntent(MainActivity.class);
		SharedPreferences sp = activity.getSharedPreferences("myuser", Context.MODE_PRIVATE);
		assertEquals("E003", sp.getString("my_user_code", ""));
		assertEquals("张三", sp.getString("my_employee_name", ""));
		// An account-and-password log-in stores LoginType 1; the SaaS log-in stores 2.
		assertEquals(1, sp.getInt("LoginType", 0));
	}

	@Test
	public void theSavedServerAddressOutlivesARestart() {
		String saved = ContentLink.URL_PATH;
		ContentLink.URL_PATH = "https://www.oa-server.example:9021/smeimp"; // the compiled address, as after a restart
		open(LoginActivity.class);
		// Opening the screen must put back the address saved under s_url in the url preferences in
		// place of the compiled one, and keep it stored there.
		assertEquals(saved, ContentLink.URL_PATH);
		assertEquals(saved, context().getSharedPreferences("url", Context.MODE_PRIVATE).getString("s_url", ""));
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() {
		LoginActivity activity = login("zhangsan", "wrong-password");
		waitUntil(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// After the refusal the screen stays open and starts nothing.
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
