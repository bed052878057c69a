package cn.nj.suberbtechoa.web;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import cn.nj.suberbtechoa.ContentLink;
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

	/** The PSI page, which lies on the OA server, as the work tile 0309 opens it. */
	private static String psi() {
		return ContentLink.URL_PATH + "/psi/index.html?employeeid=103";
	}

	private WebActivity open() {
		signIn("zhangsan", "zs123456");
		return open(WebActivity.class, new Intent().putExtra("url", psi()));
	}

	/** What the page's script gets from the bridge once the WebView has started showing url. */
	private static JSONObject authOn(WebView web, String url) throws Exception {
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		Object bridge = shadowOf(web).getJavascriptInterface("android");
		return new JSONObject((String) bridge.getClass().getMethod("getUserAuthForPsi").invoke(bridge));
	}

	@Test
	public void bridgeGivesTheUsersAuthAndBackLinkCloses() throws Exception {
		WebActivity activity = open();
		WebView web = activity.findViewById(R.id.webView);
		assertEquals(psi(), shadowOf(web).getLastLoadedUrl());

		JSONObject auth = authOn(web, psi());
		assertEquals("103", auth.getString("employeeid"));
		assertEquals(activity.getSharedPreferences("jsessionid", Context.MODE_PRIVATE).getString("LoginToken", ""), auth.getString("accesstoken"));
		assertEquals("Android", auth.getString("devicetype"));
		// a link followed to another site gets neither the id nor the token
		assertEquals(0, authOn(web, "https://www.example.org/page.html").length());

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
