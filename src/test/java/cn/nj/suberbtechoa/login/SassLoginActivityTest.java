package cn.nj.suberbtechoa.login;

import android.content.Context;
import android.webkit.WebView;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.main.MainActivity;
import cn.nj.suberbtechoa.oaserver.Json;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SaaS log-in: the authorisation page redirects with ?code=, which logs in through the OA stand-in. */
public class SassLoginActivityTest extends OaTestCase {

	@Test
	public void redirectWithCodeLogsInAndOpensMain() {
		// the sign-in service granted a code for zhangsan (the stand-in takes each code once)
		store().insert("sassCodes", Json.map("code", "saas-code-sass-test", "account", "zhangsan"));
		LoginActivity login = open(LoginActivity.class);
		login.findViewById(R.id.sass_login_btn).performClick();
		SassLoginActivity sass = next(SassLoginActivity.class);
		WebView web = sass.findViewById(R.id.webView);
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("/account/authorize"));
		boolean handled = shadowOf(web).getWebViewClient()
				.shouldOverrideUrlLoading(web, "saascloudapp007://pushoa?code=saas-code-sass-test&state=2012");
		assertTrue(handled);
		waitUntil(sass::isFinishing);
		nextIntent(MainActivity.class);
		assertEquals(2, sass.getSharedPreferences("myuser", Context.MODE_PRIVATE).getInt("LoginType", 0));
		assertEquals("E003", sass.getSharedPreferences("myuser", Context.MODE_PRIVATE).getString("my_user_code", ""));
	}
}
