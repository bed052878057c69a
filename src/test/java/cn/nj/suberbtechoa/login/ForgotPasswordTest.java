package cn.nj.suberbtechoa.login;

import android.content.Intent;
import android.widget.EditText;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Forgot password: LoginActivity → CheckAccountActivity (SMS code) → UpdatePwdActivity, against the OA stand-in. */
public class ForgotPasswordTest extends OaTestCase {

	@After
	public void restorePassword() {
		server().store().find("employees", "account", "lisi").put("password", "lisi123");
	}

	private CheckAccountActivity checkAccount() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.txt_tips).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(CheckAccountActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(CheckAccountActivity.class, next).setup().get();
	}

	private void type(android.app.Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private String smsCode(String tel) {
		Map<String, Object> sms = server().store().find("smsCodes", "tel", tel);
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
		waitUntil(() -> shadowOf(check).peekNextStartedActivity() != null);
		Intent next = shadowOf(check).getNextStartedActivity();
		assertEquals(UpdatePwdActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("13800000002", next.getStringExtra("id"));

		UpdatePwdActivity update = Robolectric.buildActivity(UpdatePwdActivity.class, next).setup().get();
		type(update, R.id.et_pwd, "newpass2024");
		type(update, R.id.et_pwd2, "newpass2024");
		update.findViewById(R.id.btn_submit).performClick();
		waitUntil(update::isFinishing);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(),
				shadowOf(update).getNextStartedActivity().getComponent().getClassName());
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
		type(check, R.id.et_yzm, "000000".equals(smsCode("13800000001")) ? "111111" : "000000");
		check.findViewById(R.id.btn_submit).performClick();
		waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(check).getNextStartedActivity());
	}

	@Test
	public void badPhoneNumberIsRefusedBeforeSending() {
		CheckAccountActivity check = checkAccount();
		type(check, R.id.et_num, "12345");
		check.findViewById(R.id.tv_send).performClick();
		assertEquals("手机号格式错误", ((android.widget.TextView) check.findViewById(R.id.tv_num_msg)).getText().toString());
		assertNull(smsCode("12345"));
	}

	@Test
	public void newPasswordRulesAreChecked() {
		Intent intent = new Intent().putExtra("id", "13800000003").putExtra("isIn", false);
		UpdatePwdActivity update = Robolectric.buildActivity(UpdatePwdActivity.class, intent).setup().get();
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
		assertTrue("zs123456".equals(server().store().find("employees", "account", "zhangsan").get("password")));
	}
}
