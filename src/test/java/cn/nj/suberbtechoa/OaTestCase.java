package cn.nj.suberbtechoa;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import cn.nj.suberbtechoa.oaserver.OaServer;
import cn.nj.suberbtechoa.utils.UserLoginUtil;

import org.apache.http.Header;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app against the OA stand-in: one server per JVM (per Robolectric sandbox),
 * the app's "url"/"s_url" setting and ContentLink.URL_PATH pointed at it before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class OaTestCase {

	private static OaServer server;

	protected static synchronized OaServer server() {
		if (server == null) {
			server = OaServer.start(0);
		}
		return server;
	}

	@Before
	public void pointAppAtServer() {
		String url = server().baseUrl();
		ContentLink.URL_PATH = url;
		context().getSharedPreferences("url", Context.MODE_PRIVATE).edit().putString("s_url", url).commit();
	}

	protected Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Logs in through UserLoginUtil as LoginActivity does; fails the test if the stand-in refuses. */
	protected void signIn(String account, String password) {
		signIn(account, password, false);
	}

	protected void signIn(String account, String password, boolean maintainer) {
		final SharedPreferences sp = context().getSharedPreferences("myuser", Context.MODE_PRIVATE);
		final String[] outcome = {null};
		UserLoginUtil.Login(context(), sp.getString("last_user_code", ""), account, password, maintainer,
				new UserLoginUtil.UserLoginAfter() {
					@Override
					public void onSuccess(int statusCode, byte[] responseBody) {
						sp.edit().putBoolean("isLogin", true).putInt("LoginType", 1).commit();
						outcome[0] = "";
					}

					@Override
					public void onError(String errorMessage) {
						outcome[0] = "refused: " + errorMessage;
					}

					@Override
					public void onFail(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						outcome[0] = "failed: " + error;
					}
				});
		waitUntil(() -> outcome[0] != null);
		if (!outcome[0].isEmpty()) {
			throw new AssertionError("sign-in of " + account + " " + outcome[0]);
		}
	}

	/** Runs the main looper (where HTTP answers arrive) until the condition holds; fails after about 10 s. */
	protected void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met within 10 s");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
