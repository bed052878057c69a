/*
 * Drives the make-up punch screens through Robolectric-built activities. The daily punches
 * screen's rll_ok button opens a popup menu whose first entry starts BuKaActivity; the filled form
 * is submitted, then a freshly built daily punches screen and the BuKaListActivity records show
 * the change, and a record leads into KaoQingTypeListActivity. A second path taps a daily row to
 * open KaoQingDetailActivity, saves a remark and rebuilds the screen from the same intent to read
 * it back. A third checks that a plain employee gets a one-entry menu and that the form rejects an
 * empty start time and today's date. Every test signs in before building any screen and works on
 * YESTERDAY.
 */
package cn.nj.suberbtechoa.kaoqing;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.CalendarUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Make-up punches (BuKaActivity, BuKaListActivity) and the day remark (KaoQingDetailActivity). */
public class MakeUpPunchTest extends OaTestCase {

	/**
	 * Fixed once when the class loads, so every test compares against the same day; its first
	 * seven characters are the month passed as the date extra, e.g. "2020-06-09" gives "2020-06".
	 */
	private static final String YESTERDAY = CalendarUtil.getDay(-1);

	/** The daily punches of an employee for the month of YESTERDAY, as PeopleInfoActivity opens them. */
	private KaoQingXiangQinActivity dailyPunches(String userId) {
		// setup() runs the activity through create, start and resume, so loading has begun when
		// this returns; the same userName extra is passed whatever userId is asked for.
		return Robolectric.buildActivity(KaoQingXiangQinActivity.class, new Intent().putExtra("userId", userId)
				.putExtra("date", YESTERDAY.substring(0, 7)).putExtra("userName", "王经理")).setup().get();
	}

	/** The row of YESTERDAY in the daily punches, once loaded. */
	private View yesterdayRow(KaoQingXiangQinActivity activity) {
		ListView daily = (ListView) activity.findViewById(R.id.lv);
		// A one-element array lets the lambda hand the matching row out, since a lambda may only
		// capture effectively final locals.
		View[] found = {null};
		waitUntil(() -> {
			// Rows are rebuilt with getView on every poll, so the scan sees whatever the adapter
			// holds once the asynchronous load lands.
			for (int i = 0; i < daily.getAdapter().getCount(); i++) {
				View row = daily.getAdapter().getView(i, null, daily);
				if (YESTERDAY.equals(text(row, R.id.tv_date))) {
					found[0] = row;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/**
	 * Throws ClassCastException if the id names a view that is not a TextView.
	 */
	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Taps 补签 in the daily punches and returns the entries of the menu that opens. */
	private ListView menu(KaoQingXiangQinActivity activity) {
		activity.findViewById(R.id.rll_ok).performClick();
		// Reads whichever popup window was shown last, so it has to run straight after the click
		// that opens the menu.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return (ListView) popup.getContentView().findViewById(R.id.widget_popup_menu_list);
	}

	/**
	 * Writes straight into the form's TextViews instead of going through its pickers; an empty
	 * string leaves a field blank for the validation checks, and the activity is returned so the
	 * call can wrap the build.
	 */
	private BuKaActivity fill(BuKaActivity buka, String day, String on, String off, String extraOn, String extraOff) {
		((TextView) buka.findViewById(R.id.txt_riqi)).setText(day);
		((TextView) buka.findViewById(R.id.txt_shangban)).setText(on);
		((TextView) buka.findViewById(R.id.txt_xiaban)).setText(off);
		((TextView) buka.findViewById(R.id.txt_jianbankaishi)).setText(extraOn);
		((TextView) buka.findViewById(R.id.txt_jianbanjiesu)).setText(extraOff);
		return buka;
	}

	@Test
	public void makeUpPunchChangesTheDailyRecordAndIsListed() {
		signIn("admin", "admin123");
		KaoQingXiangQinActivity punches = dailyPunches("101");
		ListView menu = menu(punches);
		// An administrator gets two entries, the first being the make-up card form.
		assertEquals(2, menu.getAdapter().getCount());
		assertEquals("补签卡", menu.getAdapter().getItem(0).toString());
		menu.performItemClick(null, 0, 0);
		Intent started = shadowOf(punches).getNextStartedActivity();
		assertEquals(BuKaActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("101", started.getStringExtra("userId"));

		// Yesterday is used because the server refuses a make-up punch for today, as the last test
		// shows.
		BuKaActivity buka = fill(Robolectric.buildActivity(BuKaActivity.class, started).setup().get(),
				YESTERDAY, "08:55", "18:10", "18:30", "20:30");
		buka.findViewById(R.id.rll_ok).performClick();
		// Submission is asynchronous; the activity only finishes after the server answers, and the
		// toast is read after that.
		waitUntil(buka::isFinishing);
		assertEquals("补签卡成功", ShadowToast.getTextOfLatestToast());

		// A new screen is built so the row comes from a fresh load; the entered "08:55" comes back
		// with seconds as "08:55:00".
		View row = yesterdayRow(dailyPunches("101"));
		assertEquals("08:55:00", text(row, R.id.txt_shangban));
		assertEquals("20:30:00", text(row, R.id.txt_jiabanjs));
		assertEquals(View.VISIBLE, row.findViewById(R.id.layout_isbuka_sb).getVisibility());

		BuKaListActivity records = Robolectric.buildActivity(BuKaListActivity.class, new Intent()
				.putExtra("userId", "101").putExtra("date", YESTERDAY.substring(0, 7))).setup().get();
		ListView list = (ListView) records.findViewById(R.id.lv);
		waitUntil(() -> list.getAdapter().getCount() >= 4);
		View first = list.getAdapter().getView(0, null, list);
		assertEquals(YESTERDAY, text(first, R.id.tv_date));
		assertEquals("王经理", text(first, R.id.txt_caozuo));

		// a record opens the people with make-up punches (补卡) of the period
		list.performItemClick(null, 0, 0);
		Intent next = shadowOf(records).getNextStartedActivity();
		// The record opens the type list with type "6", whose title the test expects to read 补卡.
		assertEquals("6", next.getStringExtra("type"));
		KaoQingTypeListActivity madeUp = Robolectric.buildActivity(KaoQingTypeListActivity.class, next).setup().get();
		ListView people = (ListView) madeUp.findViewById(R.id.lv);
		waitUntil(() -> people.getAdapter().getCount() > 0);
		assertEquals("补卡", ((TextView) madeUp.findViewById(R.id.txt_title)).getText().toString());
		boolean listed = false;
		for (int i = 0; i < people.getAdapter().getCount(); i++) {
			// |= keeps the flag true once any row's emp_name matches, so order in the list does
			// not matter.
			listed |= "王经理".equals(((Map<?, ?>) people.getAdapter().getItem(i)).get("emp_name"));
		}
		assertTrue(listed);
	}

	@Test
	public void dayRemarkIsSavedFromTheDailyPunches() {
		signIn("admin", "admin123");
		// Makes a record for employee 103 first, so yesterday has a 09:00 check-in that the detail
		// screen can show.
		BuKaActivity buka = fill(Robolectric.buildActivity(BuKaActivity.class, new Intent().putExtra("userId", "103"))
				.setup().get(), YESTERDAY, "09:00", "18:00", "18:30", "19:00");
		buka.findViewById(R.id.rll_ok).performClick();
		waitUntil(buka::isFinishing);

		// the administrator looks at 张三's days: the tapped day is 张三's
		KaoQingXiangQinActivity punches = dailyPunches("103");
		yesterdayRow(punches);
		ListView daily = (ListView) punches.findViewById(R.id.lv);
		int position = 0;
		// Terminates because yesterdayRow has already waited for the row; the position is found
		// from the item map's reportDay because performItemClick needs an adapter index.
		while (!YESTERDAY.equals(((Map<?, ?>) daily.getAdapter().getItem(position)).get("reportDay"))) {
			position++;
		}
		daily.performItemClick(null, position, 0);
		Intent started = shadowOf(punches).getNextStartedActivity();
		assertEquals(KaoQingDetailActivity.class.getName(), started.getComponent().getClassName());
		KaoQingDetailActivity detail = Robolectric.buildActivity(KaoQingDetailActivity.class, started).setup().get();
		// The detail loads asynchronously; its check-in time is the full date plus the
		// seconds-padded time.
		waitUntil(() -> (YESTERDAY + " 09:00:00").equals(((TextView) detail.findViewById(R.id.tv_checkin_time)).getText().toString()));
		assertEquals("张三", ((TextView) detail.findViewById(R.id.tv_psn_name)).getText().toString());

		((EditText) detail.findViewById(R.id.et_checkin_beizhu)).setText("");
		// An empty remark is refused with a toast and nothing is sent.
		detail.findViewById(R.id.rll_in_ok).performClick();
		assertEquals("签到备注不能为空！", ShadowToast.getTextOfLatestToast());
		((EditText) detail.findViewById(R.id.et_checkin_beizhu)).setText("设备故障未能打卡");
		detail.findViewById(R.id.rll_in_ok).performClick();
		waitUntil(detail::isFinishing);

		// A second screen built from the same intent shows the remark only if it was stored, not
		// just left in the first screen.
		KaoQingDetailActivity again = Robolectric.buildActivity(KaoQingDetailActivity.class, started).setup().get();
		waitUntil(() -> "设备故障未能打卡".equals(((EditText) again.findViewById(R.id.et_checkin_beizhu)).getText().toString()));
	}

	@Test
	public void makeUpMenuAndItsRules() {
		// a plain employee only gets the record list
		signIn("zhangsan", "zs123456");
		ListView menu = menu(dailyPunches("103"));
		assertEquals(1, menu.getAdapter().getCount());
		assertEquals("补签记录", menu.getAdapter().getItem(0).toString());

		signIn("lisi", "lisi123");
		BuKaActivity buka = fill(Robolectric.buildActivity(BuKaActivity.class, new Intent().putExtra("userId", "103"))
				.setup().get(), YESTERDAY, "", "18:00", "18:30", "19:00");
		buka.findViewById(R.id.rll_ok).performClick();
		assertEquals("上班时间不能为空", ShadowToast.getTextOfLatestToast());
		// the server takes no make-up punch for today
		fill(buka, CalendarUtil.getNowTime("yyyy-MM-dd"), "09:00", "18:00", "18:30", "19:00");
		buka.findViewById(R.id.rll_ok).performClick();
		waitUntil(() -> "请补签昨天及更早！".equals(ShadowToast.getTextOfLatestToast()));
		// On the server's refusal the form stays open and nothing is written to attdcChanges for
		// today.
		assertFalse(buka.isFinishing());
		assertTrue(server().store().findAll("attdcChanges", "dateTime", CalendarUtil.getNowTime("yyyy-MM-dd")).isEmpty());
	}
}
