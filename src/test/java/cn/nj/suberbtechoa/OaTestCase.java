package cn.nj.suberbtechoa;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.nj.suberbtechoa.apply.SelectLeaderActivity;
import cn.nj.suberbtechoa.approval.MultipleListActivity;
import cn.nj.suberbtechoa.file.FileSelectActivity;
import cn.nj.suberbtechoa.main.MainActivity;
import cn.nj.suberbtechoa.model.Filepaths;
import cn.nj.suberbtechoa.oaserver.OaServer;
import cn.nj.suberbtechoa.oaserver.Store;
import cn.nj.suberbtechoa.utils.AndroidUtils;
import cn.nj.suberbtechoa.utils.UserLoginUtil;
import cn.nj.suberbtechoa.widget.pickview.TimePickerDialog;
import cn.nj.suberbtechoa.widget.pickview.listener.OnDateSetListener;

import org.apache.http.Header;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app against the OA stand-in: one server per JVM (per Robolectric sandbox),
 * the app's "url"/"s_url" setting and ContentLink.URL_PATH pointed at it before each test; and the steps the
 * areas' tests share: start and follow screens, tap, type and read views, find list rows, work the shared pickers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class OaTestCase {

	private static OaServer server;

	/** MainActivity as openMain left it. */
	protected ActivityController<MainActivity> controller;

	protected static synchronized OaServer server() {
		if (server == null) {
			server = OaServer.start(0);
		}
		return server;
	}

	protected static Store store() {
		return server().store();
	}

	/** Points the app at the stand-in; clears the double-tap guard, which a previous test may have set. */
	@Before
	public void pointAppAtServer() {
		String url = server().baseUrl();
		ContentLink.URL_PATH = url;
		context().getSharedPreferences("url", Context.MODE_PRIVATE).edit().putString("s_url", url).commit();
		allowClick();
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

	/** Signs in and opens MainActivity as the program does after LoginActivity (LoginType 1), its tab in place. */
	protected MainActivity openMain(String account, String password) {
		signIn(account, password);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity main = controller.get();
		waitUntil(() -> shown(main) != null);
		return main;
	}

	protected static Fragment shown(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	/** The activity's fragment of that class whose view is in place, or null. */
	protected static <F extends Fragment> F fragment(FragmentActivity activity, Class<F> type) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f) && f.getView() != null) {
				return type.cast(f);
			}
		}
		return null;
	}

	/** Taps a tab of MainActivity and waits until its fragment shows; returns the fragment's view. */
	protected View tab(MainActivity main, int id, Class<? extends Fragment> fragment) {
		click(main, id);
		waitUntil(() -> fragment.isInstance(shown(main)));
		return shown(main).getView();
	}

	/** Runs the main looper (where HTTP answers arrive) until the condition holds; fails after about 10 s. */
	protected void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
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

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clears the app's double-tap guard (AndroidUtils.lastClickTime, static, so it carries across tests). */
	protected static void allowClick() {
		ReflectionHelpers.setStaticField(AndroidUtils.class, "lastClickTime", 0L);
	}

	/** A tap: the double-tap guard is cleared first, the looper idled after. */
	protected static void click(View view) {
		allowClick();
		view.performClick();
		idle();
	}

	protected static void click(Activity activity, int id) {
		click(activity.findViewById(id));
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static String textOf(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String textOf(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String textOf(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Starts the screen with the intent (null: the plain one), set up and idle. */
	protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return activity;
	}

	protected static <T extends Activity> T open(Class<T> screen) {
		return open(screen, null);
	}

	/** Opens the screen the app started last, as nextIntent finds it, with the intent it was given. */
	protected <T extends Activity> T next(Class<T> screen) {
		return open(screen, nextIntent(screen));
	}

	/**
	 * The intent of the screen the app started last (waiting for a start, which may follow an HTTP answer); it must
	 * be for `screen` (an intent without a component is resolved through the manifest).
	 */
	protected Intent nextIntent(Class<?> screen) {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		waitUntil(() -> app.peekNextStartedActivity() != null);
		Intent intent = app.getNextStartedActivity();
		ComponentName component = intent.getComponent();
		String name = component != null ? component.getClassName() : null;
		if (name == null) {
			ResolveInfo info = context().getPackageManager().resolveActivity(intent, 0);
			assertNotNull("no activity for " + intent, info);
			name = info.activityInfo.name;
		}
		assertEquals(screen.getName(), name);
		return intent;
	}

	/** Hands the result `picker` finished with back to `caller`, which started it for a result. */
	protected static void answer(Activity caller, Activity picker) {
		shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
		idle();
	}

	/** The views under root (root included), depth first, that match. */
	protected static List<View> views(View root, Predicate<View> match) {
		List<View> found = new ArrayList<View>();
		if (match.test(root)) {
			found.add(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) root).getChildAt(i), match));
			}
		}
		return found;
	}

	/** The first view under root showing exactly `text`, or null. */
	protected static View find(View root, String text) {
		List<View> found = views(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
		return found.isEmpty() ? null : found.get(0);
	}

	/** Whether a view under root (root included) shows text containing `text`. */
	private static boolean shows(View root, String text) {
		return !views(root, v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text)).isEmpty();
	}

	/**
	 * The position of the list row showing `text`: the first whose item or one of whose views is exactly `text`,
	 * else the first a view of which contains it; -1 if none.
	 */
	protected static int row(AdapterView<?> list, String text) {
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		int containing = -1;
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View view = adapter.getView(i, null, list);
			if (text.equals(String.valueOf(adapter.getItem(i))) || find(view, text) != null) {
				return i;
			}
			if (containing < 0 && shows(view, text)) {
				containing = i;
			}
		}
		return containing;
	}

	/** The position of the first list row whose item (a map) has `value` under `key`, or -1. */
	protected static int row(AdapterView<?> list, String key, Object value) {
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (value.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get(key))) {
				return i;
			}
		}
		return -1;
	}

	/** Taps a list row as a user does. */
	protected static void clickRow(AdapterView<?> list, int position) {
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
		idle();
	}

	/** Taps the row of the list that shows `text`. */
	protected static void tap(AdapterView<?> list, String text) {
		int at = row(list, text);
		if (at < 0) {
			throw new AssertionError("no row shows " + text);
		}
		clickRow(list, at);
	}

	/** Taps the row view itself that shows `text` (rows that handle their own clicks). */
	protected static void press(AdapterView<?> list, String text) {
		int at = row(list, text);
		if (at < 0) {
			throw new AssertionError("no row shows " + text);
		}
		click(((ListAdapter) list.getAdapter()).getView(at, null, list));
	}

	protected static PopupWindow popup() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull("no popup shown", popup);
		return popup;
	}

	/** The list (by id) of the popup shown last. */
	protected static ListView popupList(int id) {
		return (ListView) popup().getContentView().findViewById(id);
	}

	protected static Dialog latestDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull("no dialog shown", dialog);
		return dialog;
	}

	/** Turns the open TimePickerDialog (shown under tag) to time ("yyyy-MM-dd HH:mm" or "HH:mm") and confirms it. */
	protected static void pickTime(FragmentActivity activity, String tag, String time) throws Exception {
		idle();
		TimePickerDialog dialog = (TimePickerDialog) activity.getSupportFragmentManager().findFragmentByTag(tag);
		long millis = new SimpleDateFormat(time.length() > 5 ? "yyyy-MM-dd HH:mm" : "HH:mm").parse(time).getTime();
		dialog.dismiss();
		((OnDateSetListener) ReflectionHelpers.getField(dialog, "callBack")).onDateSet(dialog, millis);
		idle();
	}

	/** Taps field of `from`, picks `name` under `dept` in the SelectLeaderActivity it opens and hands the choice back. */
	protected void pickLeader(Activity from, int field, String dept, String name) {
		click(from, field);
		SelectLeaderActivity picker = next(SelectLeaderActivity.class);
		ListView list = (ListView) picker.findViewById(R.id.listView1);
		waitUntil(() -> row(list, dept) >= 0);
		tap(list, dept);
		click(list.getAdapter().getView(row(list, name), null, list).findViewById(R.id.rll_child));
		answer(from, picker);
	}

	/**
	 * Ticks (or unticks) the named people in the MultipleListActivity `from` started, confirms and hands the choice
	 * back; returns the picker.
	 */
	protected MultipleListActivity pickPeople(Activity from, String... names) {
		MultipleListActivity picker = next(MultipleListActivity.class);
		ExpandableListView lv = (ExpandableListView) picker.findViewById(R.id.exlv);
		waitUntil(() -> lv.getExpandableListAdapter().getGroupCount() > 0);
		ExpandableListAdapter adapter = lv.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				View row = adapter.getChildView(g, c, false, null, lv);
				if (Arrays.asList(names).contains(textOf(row, R.id.name))) {
					((CheckBox) row.findViewById(R.id.cb_sel)).toggle();
				}
			}
		}
		click(picker, R.id.rll_ok);
		assertTrue(picker.isFinishing());
		answer(from, picker);
		return picker;
	}

	/**
	 * Writes a file into the cache and attaches it: taps btn_add_file of `form` and hands the file back from the
	 * FileSelectActivity it opens, as picking it there does (FileUpload's storage permission granted).
	 */
	protected File attach(Activity form, String name, String content) throws Exception {
		File file = new File(context().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content.getBytes("UTF-8"));
		}
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		click(form, R.id.btn_add_file);
		FileSelectActivity select = next(FileSelectActivity.class);
		Filepaths picked = new Filepaths();
		picked.setFile_name(name);
		picked.setFile_path(file.getAbsolutePath());
		Bundle bundle = new Bundle();
		bundle.putSerializable("file", picked);
		select.setResult(Activity.RESULT_OK, new Intent().putExtras(bundle));
		select.finish();
		answer(form, select);
		return file;
	}

	/** Sends a form to the stand-in as another user's app would (to set up what a test starts from). */
	protected static String post(String path, String... keysAndValues) throws Exception {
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
}
