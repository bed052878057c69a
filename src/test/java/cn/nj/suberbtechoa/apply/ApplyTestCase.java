package cn.nj.suberbtechoa.apply;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.oaserver.ApplyEndpoints;
import cn.nj.suberbtechoa.oaserver.Store;
import cn.nj.suberbtechoa.widget.pickview.TimePickerDialog;
import cn.nj.suberbtechoa.widget.pickview.listener.OnDateSetListener;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Steps the apply tests share: open screens as the program does, answer the pickers, read the stand-in's store. */
public abstract class ApplyTestCase extends OaTestCase {

	protected Store store() {
		return server().store();
	}

	/** The stand-in's applications of one applicant, oldest first. */
	protected List<Map<String, Object>> applies(String empCode) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : new ArrayList<Map<String, Object>>(store().table(ApplyEndpoints.APPLY))) {
			if (empCode.equals(row.get("emp_code"))) {
				rows.add(row);
			}
		}
		return rows;
	}

	protected <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Opens the screen the activity started last, checking it is of the given class. */
	protected <T extends Activity> T openNext(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + next);
		}
		return open(type, next);
	}

	/** Hands a finished picker's result back to the screen that started it for a result. */
	protected void answer(Activity from, Activity picker) {
		Intent request = picker.getIntent();
		shadowOf(from).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
	}

	protected void idle() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	protected void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	protected void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Waits until the activity's form fragment is in place (it comes after findStatusOfWorkFlow answers). */
	protected Fragment form(FragmentActivity activity) {
		waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_frame_layout) != null
				&& activity.getSupportFragmentManager().findFragmentById(R.id.main_frame_layout).getView() != null);
		return activity.getSupportFragmentManager().findFragmentById(R.id.main_frame_layout);
	}

	/** Turns the open time picker (shown under tag) to "yyyy-MM-dd HH:mm" and confirms it. */
	protected void pickTime(FragmentActivity activity, String tag, String time) throws Exception {
		idle();
		TimePickerDialog dialog = (TimePickerDialog) activity.getSupportFragmentManager().findFragmentByTag(tag);
		Field callBack = TimePickerDialog.class.getDeclaredField("callBack");
		callBack.setAccessible(true);
		long millis = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time).getTime();
		dialog.dismiss();
		((OnDateSetListener) callBack.get(dialog)).onDateSet(dialog, millis);
		idle();
	}

	/** Picks an employee in SelectLeaderActivity (started by from) and hands the choice back. */
	protected void pickLeader(Activity from, String dept, String name) {
		click(from, R.id.rll_select_leader);
		SelectLeaderActivity picker = openNext(from, SelectLeaderActivity.class);
		ListView list = (ListView) picker.findViewById(R.id.listView1);
		waitUntil(() -> list.getAdapter() != null && row(list, R.id.textView, dept) >= 0);
		list.performItemClick(null, row(list, R.id.textView, dept), 0);
		idle();
		int at = row(list, R.id.contact_list_item_name, name);
		list.getAdapter().getView(at, null, list).findViewById(R.id.rll_child).performClick();
		answer(from, picker);
	}

	/** Sends a form to the stand-in as the app's forms do (to set up requests a test starts from); returns the answer. */
	protected String post(String path, String... keysAndValues) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			body.append(body.length() == 0 ? "" : "&").append(java.net.URLEncoder.encode(keysAndValues[i], "UTF-8"))
					.append('=').append(java.net.URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
		}
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server().baseUrl() + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		String answer = in.hasNext() ? in.next() : "";
		in.close();
		if (!answer.contains("10000001")) {
			throw new AssertionError(path + " refused: " + answer);
		}
		return answer;
	}

	/** "yyyy-MM-dd" of the Monday one to two weeks ahead plus days (dates the forms accept whatever today is). */
	protected static String monday(int days) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.add(java.util.Calendar.DAY_OF_MONTH, 7);
		while (c.get(java.util.Calendar.DAY_OF_WEEK) != java.util.Calendar.MONDAY) {
			c.add(java.util.Calendar.DAY_OF_MONTH, 1);
		}
		c.add(java.util.Calendar.DAY_OF_MONTH, days);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/** The position of the list row whose view id shows text, or -1. */
	protected int row(ListView list, int id, String text) {
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list).findViewById(id);
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
				return i;
			}
		}
		return -1;
	}
}
