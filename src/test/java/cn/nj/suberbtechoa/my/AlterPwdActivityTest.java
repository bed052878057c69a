/*
 * Tests AlterPwdActivity for an employee account and a maintainer account. It covers the checks on
 * the three fields made before sending, a refused old password, and a saved change that ends in
 * logging in again. change() opens a fresh screen, fills the old password, the new one and its
 * repeat, and presses ok. The store rows of E003 and W001 are fetched when each test instance is
 * created, so assertions read the maps the server updates, and restore puts both seeded passwords
 * back after each test.
 */
package cn.nj.suberbtechoa.my;

import android.content.Context;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.login.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Change password: the rules the screen checks, the employee's and the maintainer's change, back to log-in. */
public class AlterPwdActivityTest extends OaTestCase {

	/**
	 * Fetched in the field initialisers, which JUnit runs for every test method, so store() must
	 * already be usable at construction.
	 */
	private final Map<String, Object> employee = store().find("employees", "code", "E003");
	private final Map<String, Object> maintainer = store().find("maintainers", "code", "W001");

	@After
	public void restore() {
		employee.put("password", "zs123456");
		maintainer.put("password", "weihu123");
	}

	private AlterPwdActivity change(String old, String pwd, String again) {
		AlterPwdActivity activity = open(AlterPwdActivity.class);
		type(activity, R.id.et_input1, old);
		type(activity, R.id.et_input2, pwd);
		type(activity, R.id.et_input3, again);
		activity.findViewById(R.id.rll_ok).performClick();
		return activity;
	}

	@Test
	public void newPasswordIsSavedAndLoginAsked() {
		signIn("zhangsan", "zs123456");
		AlterPwdActivity activity = change("zs123456", "abc123456", "abc123456");
		waitUntil(activity::isFinishing);
		// The server wrote the new password into the same employee map held above.
		assertEquals("abc123456", employee.get("password"));
		nextIntent(LoginActivity.class);
		assertEquals("", activity.getSharedPreferences("myuser", Context.MODE_PRIVATE).getString("my_user_code", ""));
		// The user code is cleared but kept as last_user_code, so log-in must happen again.
		assertEquals("E003", activity.getSharedPreferences("myuser", Context.MODE_PRIVATE).getString("last_user_code", ""));
	}

	@Test
	public void maintainerChangesThroughUpdateMaintainer() {
		signIn("weihu", "weihu123", true);
		AlterPwdActivity activity = change("weihu123", "weihu2024", "weihu2024");
		waitUntil(activity::isFinishing);
		// A maintainer's change lands in the maintainers row, not in employees.
		assertEquals("weihu2024", maintainer.get("password"));
	}

	@Test
	public void wrongOldPasswordShowsServersMessage() {
		signIn("zhangsan", "zs123456");
		AlterPwdActivity activity = change("not-mine1", "abc123456", "abc123456");
		waitUntil(() -> "原始密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.isFinishing());
		assertEquals("zs123456", employee.get("password"));
	}

	@Test
	public void rulesAreCheckedBeforeSending() {
		signIn("zhangsan", "zs123456");
		// Each input breaks one rule only: first the mismatch, then the 8 to 20 length, then the
		// letter-and-digit rule.
		change("zs123456", "abc12345", "abc12346");
		assertEquals("两次输入的新密码不一致", ShadowToast.getTextOfLatestToast());
		change("zs123456", "ab12", "ab12");
		assertEquals("请输入8-20位的新密码", ShadowToast.getTextOfLatestToast());
		AlterPwdActivity activity = change("zs123456", "abcdefgh", "abcdefgh");
		assertEquals("新密码必须包含数字和字母", ShadowToast.getTextOfLatestToast());
		// None of these cases leaves the screen.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
