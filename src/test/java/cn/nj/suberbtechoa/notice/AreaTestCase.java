package cn.nj.suberbtechoa.notice;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.oaserver.Store;
import cn.nj.suberbtechoa.utils.AndroidUtils;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps the notice, log and address-book tests share: start a screen as the program starts it, follow the screen
 * it opens, hand a picker's answer back, find and tap list rows by the text they show.
 */
public abstract class AreaTestCase extends OaTestCase {

	protected Store store() {
		return server().store();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A tap: the app's double-tap guard is reset first, the looper idled after. */
	protected static void click(View view) {
		try {
			Field last = AndroidUtils.class.getDeclaredField("lastClickTime");
			last.setAccessible(true);
			last.setLong(null, 0L);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		view.performClick();
		idle();
	}

	protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return activity;
	}

	/** The screen `from` started last, which must be `screen`, started with the intent it was given. */
	protected static <T extends Activity> T follow(Activity from, Class<T> screen) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return start(screen, next);
	}

	/** Hands the result `picker` finished with back to `caller`, which started it for a result. */
	protected static void answer(Activity caller, Activity picker) {
		shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
		idle();
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The position of the first row of the list that shows `text` somewhere, or -1. */
	protected static int row(AdapterView<?> list, String text) {
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (shows(adapter.getView(i, null, list), text)) {
				return i;
			}
		}
		return -1;
	}

	/** Taps the row of the list that shows `text`. */
	protected static void tap(AdapterView<?> list, String text) {
		int at = row(list, text);
		if (at < 0) {
			throw new AssertionError("no row shows " + text);
		}
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		list.performItemClick(adapter.getView(at, null, list), at, adapter.getItemId(at));
		idle();
	}

	/** Taps the row view itself that shows `text` (rows that handle their own clicks). */
	protected static void press(AdapterView<?> list, String text) {
		int at = row(list, text);
		if (at < 0) {
			throw new AssertionError("no row shows " + text);
		}
		click(((ListAdapter) list.getAdapter()).getView(at, null, list));
	}

	/** Sends a form to the stand-in as another user's app would (to set up what a test starts from). */
	protected String post(String path, String... keysAndValues) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(keysAndValues[i], "UTF-8"))
					.append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(server().baseUrl() + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		String answer = in.hasNext() ? in.next() : "";
		in.close();
		if (!answer.contains("10000001")) {
			throw new AssertionError(path + " refused: " + answer);
		}
		return answer;
	}

	/** Whether the view or one of its children is a TextView whose text contains `text`. */
	protected static boolean shows(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (shows(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
