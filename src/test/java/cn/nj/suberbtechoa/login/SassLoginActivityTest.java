package cn.nj.suberbtechoa.login;

import android.content.Intent;
import android.webkit.WebView;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.main.MainActivity;
import cn.nj.suberbtechoa.oaserver.Json;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SaaS log-in: the authorisation page redirects with ?code=, which logs in through the OA stand-in. */
public class SassLoginActivityTest extends OaTestCase {

	@Test
	public void redirectWithCodeLogsInAndOpensMain() {
		// the sign-in service granted a code for zhangsan (the stand-in takes each code once)
		server().store().insert("sassCodes", Json.map("code", "saas-code-sass-test", "account", "zhangsan"));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.sass_login_btn).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(SassLoginActivity.class.getName(), next.getComponent().getClassName());

		SassLoginActivity sass = Robolectric.buildActivity(SassLoginActivity.class, next).setup().get();
		WebView web = sass.findViewById(R.id.webView);
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("/account/authorize"));
		boolean handled = shadowOf(web).getWebViewClient()
				.shouldOverrideUrlLoading(web, "saascloudapp007://pushoa?code=saas-code-sass-test&state=2012");
		assertTrue(handled);
		waitUntil(sass::isFinishing);
		assertEquals(MainActivity.class.getName(), shadowOf(sass).getNextStartedActivity().getComponent().getClassName());
		assertEquals(2, sass.getSharedPreferences("myuser", 0).getInt("LoginType", 0));
		assertEquals("E003", sass.getSharedPreferences("myuser", 0).getString("my_user_code", ""));
	}
}
