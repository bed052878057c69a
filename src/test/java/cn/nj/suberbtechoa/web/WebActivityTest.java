package cn.nj.suberbtechoa.web;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.login.LoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web module: loads the tile's URL; the page's bridge, its back link and the back key. */
public class WebActivityTest extends OaTestCase {

	private static final String PSI = "https://www.oa-server.example:9021/smeimp/psi/index.html?employeeid=103";

	private WebActivity open() {
		signIn("zhangsan", "zs123456");
		return open(WebActivity.class, new Intent().putExtra("url", PSI));
	}

	@Test
	public void bridgeGivesTheUsersAuthAndBackLinkCloses() throws Exception {
		WebActivity activity = open();
		WebView web = activity.findViewById(R.id.webView);
		assertEquals(PSI, shadowOf(web).getLastLoadedUrl());

		Object bridge = shadowOf(web).getJavascriptInterface("android");
		JSONObject auth = new JSONObject((String) bridge.getClass().getMethod("getUserAuthForPsi").invoke(bridge));
		assertEquals("103", auth.getString("employeeid"));
		assertEquals(activity.getSharedPreferences("jsessionid", Context.MODE_PRIVATE).getString("LoginToken", ""), auth.getString("accesstoken"));
		assertEquals("Android", auth.getString("devicetype"));

		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "backworkingmenuhandle://close"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backKeyGoesBackInThePageAndDeniedAccessLogsIn() throws Exception {
		WebActivity activity = open();
		WebView web = activity.findViewById(R.id.webView);
		shadowOf(web).setCanGoBack(true); // the user has followed a link inside the page
		View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
		assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(web).getGoBackInvocations());

		Object bridge = shadowOf(web).getJavascriptInterface("android");
		Method denied = bridge.getClass().getMethod("accesDeniedForPsi");
		denied.invoke(bridge);
		nextIntent(LoginActivity.class);
		assertTrue(activity.isFinishing());
	}
}
