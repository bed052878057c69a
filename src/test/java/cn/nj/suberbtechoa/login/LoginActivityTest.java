package cn.nj.suberbtechoa.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.main.MainActivity;
import cn.nj.suberbtechoa.utils.AndroidUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Issue 2's login test: LoginActivity's own checks, and logging in against the OA stand-in. */
public class LoginActivityTest extends OaTestCase {

	@Before
	public void allowClick() throws Exception {
		// AndroidUtils.isTooFastClick drops a click within 500 ms of the last one (static, so across tests too)
		Field last = AndroidUtils.class.getDeclaredField("lastClickTime");
		last.setAccessible(true);
		last.setLong(null, 0L);
	}

	private LoginActivity login(String account, String password) {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.et_userName)).setText(account);
		((EditText) activity.findViewById(R.id.et_password)).setText(password);
		activity.findViewById(R.id.login_btn).performClick();
		return activity;
	}

	@Test
	public void emptyAccountIsRefused() {
		LoginActivity activity = login("", "zs123456");
		assertEquals("账号不能为空", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void emptyPasswordIsRefused() {
		LoginActivity activity = login("zhangsan", "");
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void seededAccountOpensMainActivity() {
		LoginActivity activity = login("zhangsan", "zs123456");
		waitUntil(activity::isFinishing);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		SharedPreferences sp = activity.getSharedPreferences("myuser", 0);
		assertEquals("E003", sp.getString("my_user_code", ""));
		assertEquals("张三", sp.getString("my_employee_name", ""));
		assertEquals(1, sp.getInt("LoginType", 0));
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() {
		LoginActivity activity = login("zhangsan", "wrong-password");
		waitUntil(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
