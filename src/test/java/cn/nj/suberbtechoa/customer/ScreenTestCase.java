package cn.nj.suberbtechoa.customer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.utils.AndroidUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screen steps shared by the customer, product and asset tests: start a screen as the program starts it, follow
 * the screen it opens, hand a picker's answer back to the screen that asked, click as a user does.
 */
public abstract class ScreenTestCase extends OaTestCase {

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A tap: the app's own double-tap guard (AndroidUtils) is reset first, the looper idled after. */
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

	/** The screen `from` started last, which must be `screen`; it is started with the intent it was given. */
	protected static <T extends Activity> T follow(Activity from, Class<T> screen) {
		Intent next = shadowOf(from).peekNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return start(screen, shadowOf(from).getNextStartedActivity());
	}

	/** Hands the result `picker` finished with back to `caller`, which started it for a result. */
	protected static void answer(Activity caller, Activity picker) {
		ShadowActivity shadow = shadowOf(picker);
		shadowOf(caller).receiveResult(picker.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
		idle();
	}

	/** Taps the row of the list showing `text`. */
	protected static void pick(AdapterView<?> list, String text) {
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (text.equals(String.valueOf(adapter.getItem(i))) || contains(row, text)) {
				list.performItemClick(row, i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		fail("no row " + text);
	}

	/** The view under `root` showing exactly `text`. */
	protected static View find(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	protected static Dialog latestDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull("no dialog shown", dialog);
		return dialog;
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	private static boolean contains(View row, String text) {
		return find(row, text) != null;
	}
}
