/*
 * Drives LogRemindActivity: a switch, a time picker fragment tagged "hour_minute", a multi-choice
 * weekday dialog and a save button that writes the SharedPreferences file SharedPerferenceUtil.LOG
 * and schedules an AlarmManager alarm whose PendingIntent targets LogAlarmReceiver. The first test
 * hands the receiver that saved intent directly and expects AlarmLogActivity to open, since the
 * receiver checks the chosen minute. The second checks that cancelling the dialog leaves the days
 * unchanged, and the third that recreating the screen drops the open picker.
 */
package cn.nj.suberbtechoa.log;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.alarm.AlarmLogActivity;
import cn.nj.suberbtechoa.receiver.LogAlarmReceiver;
import cn.nj.suberbtechoa.utils.SharedPerferenceUtil;
import cn.nj.suberbtechoa.widget.SwitchButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The daily log reminder: setting it schedules the alarm, and the alarm at that minute opens the reminder. */
public class LogRemindTest extends OaTestCase {

	@Test
	public void aReminderSetForNowOpensTheLogReminder() throws Exception {
		// Within the last five seconds of a minute the test sleeps six seconds, e.g. 10:14:57
		// becomes 10:15:03, so the minute picked and the minute the receiver sees are the same.
		if (Calendar.getInstance().get(Calendar.SECOND) >= 55) {
			Thread.sleep(6000); // keep setting and firing within one minute
		}
		LogRemindActivity remind = open(LogRemindActivity.class);
		SwitchButton on = (SwitchButton) remind.findViewById(R.id.sb_on_off);
		on.setChecked(true);

		click(remind.findViewById(R.id.rll_begin_time));
		// Read after the possible sleep, so it is the minute the receiver will run in.
		String now = new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime());
		pickTime(remind, "hour_minute", now);
		assertEquals(now, textOf(remind, R.id.tv_begin_time));

		// every day of the week, weekend included
		click(remind.findViewById(R.id.rll_repeat_setting));
		AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = days.getListView();
		tap(items, "周六");
		tap(items, "周日");
		days.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Monday to Friday are ticked already, so tapping Saturday and Sunday gives all seven,
		// each followed by a comma.
		assertEquals("周一,周二,周三,周四,周五,周六,周日,", textOf(remind, R.id.tv_repeat_setting));

		click(remind.findViewById(R.id.rll_save));
		assertTrue(remind.isFinishing());
		SharedPreferences sp = remind.getSharedPreferences(SharedPerferenceUtil.LOG, Context.MODE_PRIVATE);
		assertTrue(sp.getBoolean(SharedPerferenceUtil.LOGTX, false));
		assertEquals(now, sp.getString(SharedPerferenceUtil.LOGBEGINTIME, ""));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) remind.getSystemService(Context.ALARM_SERVICE));
		// Null here means saving scheduled nothing; the message names that case.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertNotNull("no alarm scheduled", alarm);
		assertEquals(LogAlarmReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// the alarm goes off: within the chosen minute the receiver opens the reminder screen
		new LogAlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), shadowOf(alarm.operation).getSavedIntent());
		AlarmLogActivity tip = next(AlarmLogActivity.class);
		assertEquals("请填写日报", textOf(tip, R.id.txt_tips));
		click(tip.findViewById(R.id.rll_ok));
		assertTrue(tip.isFinishing());
	}

	@Test
	public void daysTickedThenCancelledAreNotSaved() throws Exception {
		LogRemindActivity remind = open(LogRemindActivity.class);
		click(remind.findViewById(R.id.rll_begin_time));
		pickTime(remind, "hour_minute", "18:00");

		click(remind.findViewById(R.id.rll_repeat_setting));
		AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
		tap(days.getListView(), "周六");
		// The negative button throws away the Saturday tick, so the label keeps the five weekdays.
		days.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("周一,周二,周三,周四,周五,", textOf(remind, R.id.tv_repeat_setting));

		click(remind.findViewById(R.id.rll_save));
		assertTrue(remind.isFinishing());
		SharedPreferences sp = remind.getSharedPreferences(SharedPerferenceUtil.LOG, Context.MODE_PRIVATE);
		// The default passed is true, so the assertion holds only if saving wrote false under
		// LOGWEEK5.
		assertFalse(sp.getBoolean(SharedPerferenceUtil.LOGWEEK5, true));
	}

	/** The time picker that the system restores after a rotation has lost its caller, so it closes. */
	@Test
	public void timePickerClosesWhenTheScreenIsRecreated() {
		// setup() drives the screen to resumed, and the controller is kept so the same screen can
		// be recreated.
		ActivityController<LogRemindActivity> screen = Robolectric.buildActivity(LogRemindActivity.class).setup();
		click(screen.get().findViewById(R.id.rll_begin_time));
		assertNotNull(screen.get().getSupportFragmentManager().findFragmentByTag("hour_minute"));
		screen.recreate();
		idle();
		// After recreation no fragment with the picker's tag is left in the new activity's
		// fragment manager.
		assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("hour_minute"));
	}
}
