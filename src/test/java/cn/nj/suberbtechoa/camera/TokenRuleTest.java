package cn.nj.suberbtechoa.camera;

import android.content.Context;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.EzvizApplication;
import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.main.fragment.WorkFragment;
import cn.nj.suberbtechoa.utils.EZUtil;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * TokenControllerTest: the camera token of the enterprise's sub-account is what the work tile 0301 reads; an
 * enterprise without a sub-account gets none (the tile then says it has no permission).
 */
public class TokenRuleTest extends OaTestCase {

	@Before
	public void cameraCloud() {
		signIn("admin", "admin123");
		ContentLink.setEzCameraUrl(server().baseUrl());
	}

	@Test
	public void subAccountTokenIsSetForTheWorkTile() {
		token("ram-ent-1");
		assertTrue(WorkFragment.accessToken.startsWith("at."));
		assertEquals(WorkFragment.accessToken, EzvizApplication.accessToken);
		assertEquals("ram-ent-1", server().store().find("ezTokens", "accessToken", WorkFragment.accessToken).get("accountId"));
	}

	@Test
	public void noSubAccountOrWrongSecretGivesNoToken() {
		token("");
		assertEquals("", WorkFragment.accessToken);
		context().getSharedPreferences("myuser", Context.MODE_PRIVATE).edit().putString(EZUtil.APPSECRET, "wrong").commit();
		token("ram-ent-1");
		assertEquals("", EzvizApplication.accessToken);
	}

	private void token(String hikAccountId) {
		final boolean[] done = {false};
		new TokenControllerTest().getAccessToken(context(), hikAccountId, new TokenControllerTest.GetTokenAfter() {
			@Override
			public void onSucess() {
				done[0] = true;
			}
		});
		waitUntil(() -> done[0]);
	}
}
