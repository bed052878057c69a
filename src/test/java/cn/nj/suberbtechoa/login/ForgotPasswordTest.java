/*
 * Walks the forgot-password path from LoginActivity's tips link through CheckAccountActivity's SMS
 * code to UpdatePwdActivity, and checks what each screen refuses. A code is read back from the
 * smsCodes table once the send click has reached the server, so each test waits for that row
 * before typing it. checkAccount keeps the CheckAccountActivity controller in a field so the
 * @After step can destroy it. That step also resets the lisi password, which the first test
 * changes.
 */
package cn.nj.suberbtechoa.login;

import android.content.Intent;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Forgot password: LoginActivity → CheckAccountActivity (SMS code) → UpdatePwdActivity, against the OA stand-in. */
public class ForgotPasswordTest extends OaTestCase {

	/**
	 * Holds the controller of the screen built last by checkAccount, or null when a test opened
	 * UpdatePwdActivity directly; only restorePassword reads it.
	 */
	private ActivityController<CheckAccountActivity> check;

	@After
	public void restorePassword() {
		// Runs after every test; where the password never changed, it only rewrites the same
		// value.
		store().find("employees", "account", "lisi").put("password", "lisi123");
		// onDestroy stops the resend countdown, whose messages would otherwise reach the next test
		if (check != null) {
			check.pause().stop().destroy();
		}
	}

	private CheckAccountActivity checkAccount() {
		LoginActivity login = open(LoginActivity.class);
		login.findViewById(R.id.txt_tips).performClick();
		// Builds the screen from the intent the tips click started rather than with open(), so the
		// controller itself can be kept for teardown; setup() brings it to resumed.
		check = Robolectric.buildActivity(CheckAccountActivity.class, nextIntent(CheckAccountActivity.class)).setup();
		idle();
		return check.get();
	}

	private String smsCode(String tel) {
		Map<String, Object> sms = store().find("smsCodes", "tel", tel);
		// Null means no code has been sent to that number yet; otherwise the stored code comes
		// back as text, whatever type the store holds.
		return sms == null ? null : String.valueOf(sms.get("code"));
	}

	@Test
	public void newPasswordSetAfterSmsCheckLogsIn() {
		CheckAccountActivity check = checkAccount();
		type(check, R.id.et_num, "13800000002");
		check.findViewById(R.id.tv_send).performClick();
		waitUntil(() -> smsCode("13800000002") != null);
		type(check, R.id.et_yzm, smsCode("13800000002"));
		check.findViewById(R.id.btn_submit).performClick();
		UpdatePwdActivity update = next(UpdatePwdActivity.class);
		// The checked phone number is handed to the password screen under the id extra.
		assertEquals("13800000002", update.getIntent().getStringExtra("id"));
		type(update, R.id.et_pwd, "newpass2024");
		type(update, R.id.et_pwd2, "newpass2024");
		update.findViewById(R.id.btn_submit).performClick();
		waitUntil(update::isFinishing);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		// Success sends the user back to log-in, where the new password must now be accepted.
		nextIntent(LoginActivity.class);
		signIn("lisi", "newpass2024");
	}

	@Test
	public void unboundPhoneAndWrongCodeAreRefused() {
		CheckAccountActivity check = checkAccount();
		type(check, R.id.et_num, "13900000000");
		check.findViewById(R.id.tv_send).performClick();
		waitUntil(() -> "该手机号未绑定账号".equals(ShadowToast.getTextOfLatestToast()));

		type(check, R.id.et_num, "13800000001");
		check.findViewById(R.id.tv_send).performClick();
		waitUntil(() -> smsCode("13800000001") != null);
		// Picks a code sure to differ from the stored one: 111111 when the real code happens to be
		// 000000, otherwise 000000.
		type(check, R.id.et_yzm, "000000".equals(smsCode("13800000001")) ? "111111" : "000000");
		check.findViewById(R.id.btn_submit).performClick();
		waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A refused code must leave the user on this screen.
		assertNull(shadowOf(check).getNextStartedActivity());
	}

	@Test
	public void badPhoneNumberIsRefusedBeforeSending() {
		CheckAccountActivity check = checkAccount();
		type(check, R.id.et_num, "12345");
		check.findViewById(R.id.tv_send).performClick();
		assertEquals("手机号格式错误", textOf(check, R.id.tv_num_msg));
		// A malformed number never reaches the server, so no code row exists for it.
		assertNull(smsCode("12345"));
	}

	@Test
	public void newPasswordRulesAreChecked() {
		// Opens the password screen directly for a phone that never passed the SMS check, with
		// isIn set to false.
		Intent intent = new Intent().putExtra("id", "13800000003").putExtra("isIn", false);
		UpdatePwdActivity update = open(UpdatePwdActivity.class, intent);
		type(update, R.id.et_pwd, "abc12345");
		type(update, R.id.et_pwd2, "abc12346");
		update.findViewById(R.id.btn_submit).performClick();
		assertEquals("两次输入的新密码不一致", ShadowToast.getTextOfLatestToast());
		type(update, R.id.et_pwd, "12345678");
		type(update, R.id.et_pwd2, "12345678");
		update.findViewById(R.id.btn_submit).performClick();
		assertEquals("新密码必须包含数字和字母", ShadowToast.getTextOfLatestToast());
		// a phone that has not passed the SMS check is refused by the stand-in
		type(update, R.id.et_pwd, "abc12345");
		type(update, R.id.et_pwd2, "abc12345");
		update.findViewById(R.id.btn_submit).performClick();
		waitUntil(() -> "请先验证手机号".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(update.isFinishing());
		// The refused request leaves the zhangsan password as seeded.
		assertTrue("zs123456".equals(store().find("employees", "account", "zhangsan").get("password")));
	}
}
