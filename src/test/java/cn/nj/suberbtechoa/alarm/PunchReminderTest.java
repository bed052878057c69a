/*
 * Checks punch reminders end to end: saving the reminder screen, the AlarmManager entry it leaves,
 * and what happens when the receiver fires. Tests and app share the "alarm_setting" preferences.
 * The keys alarm_week_0 to alarm_week_6 say which weekdays remind, and alarm_begin_time holds the
 * HH:mm time. The tests write these directly or through RemindActivity. Alarms are read and fired
 * through Robolectric's ShadowAlarmManager, then the notification and the reminder screen are
 * checked.
 */
package cn.nj.suberbtechoa.alarm;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.receiver.AlarmBeginReceiver;
import cn.nj.suberbtechoa.timechk.RemindActivity;
import cn.nj.suberbtechoa.widget.SwitchButton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Punch reminders (RemindActivity, AlarmUtils, AlarmBeginReceiver, AlarmBeginActivity). */
public class PunchReminderTest extends OaTestCase {

	/**
	 * Looks the shadow up on each call, so callers always read the current scheduled list.
	 */
	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Sets the master switch and the on-duty switch to the same value, types the time and presses
	 * save. It returns the activity so callers can check whether the save finished it.
	 */
	private RemindActivity save(boolean onDuty, String begin) {
		RemindActivity activity = open(RemindActivity.class);
		((SwitchButton) activity.findViewById(R.id.sb_on_off)).setChecked(onDuty);
		((SwitchButton) activity.findViewById(R.id.sb_shangban)).setChecked(onDuty);
		type(activity, R.id.tv_begin_time, begin);
		activity.findViewById(R.id.rll_save).performClick();
		return activity;
	}

	/**
	 * Matches on the class name of the explicit component in the PendingIntent's saved intent. An
	 * intent without a component never matches.
	 */
	private static boolean isFor(ShadowAlarmManager.ScheduledAlarm alarm, Class<?> receiver) {
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		return intent.getComponent() != null && receiver.getName().equals(intent.getComponent().getClassName());
	}

	@Test
	public void onDutyReminderIsScheduledAndOpensTheReminderWhenItFires() {
		// set for the current minute, every day of the week, so that it is due when delivered
		String now = new SimpleDateFormat("HH:mm").format(new Date());
		// All seven weekday flags are on, so whatever day the test runs counts as a reminder day.
		for (int i = 0; i < 7; i++) {
			context().getSharedPreferences("alarm_setting", Context.MODE_PRIVATE).edit().putBoolean("alarm_week_" + i, true).commit();
		}
		assertTrue(save(true, now).isFinishing());
		assertEquals(now, context().getSharedPreferences("alarm_setting", Context.MODE_PRIVATE).getString("alarm_begin_time", ""));
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
		// Exactly one alarm, so saving does not leave a second entry.
		assertEquals(1, scheduled.size());
		ShadowAlarmManager.ScheduledAlarm alarm = scheduled.get(0);
		assertTrue(isFor(alarm, AlarmBeginReceiver.class));
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);

		if (!now.equals(new SimpleDateFormat("HH:mm").format(new Date()))) {
			return; // the minute turned over in between; the reminder would rightly not show
		}
		// fireAlarm delivers the PendingIntent to AlarmBeginReceiver, and idle lets what the
		// receiver posts run.
		alarms().fireAlarm(alarm);
		idle();
		Application app = RuntimeEnvironment.getApplication();
		// The intent the receiver started is kept and passed to open below, so the reminder screen
		// sees what the receiver sent.
		Intent opened = nextIntent(AlarmBeginActivity.class);
		NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		// "android.text" is Notification.EXTRA_TEXT, the body of the first posted notification.
		assertEquals("上班请打卡", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text"));
		// the receiver sets itself again for the next day
		assertEquals(1, alarms().getScheduledAlarms().size());
		assertTrue(isFor(alarms().getScheduledAlarms().get(0), AlarmBeginReceiver.class));

		AlarmBeginActivity reminder = open(AlarmBeginActivity.class, opened);
		assertEquals("上班请打卡", textOf(reminder, R.id.txt_tips));
		reminder.findViewById(R.id.rll_ok).performClick();
		assertTrue(reminder.isFinishing());
	}

	@Test
	public void switchingTheReminderOffCancelsItsAlarm() {
		// The alarm is captured after the first save so its PendingIntent can still be inspected
		// after the second save switches the reminder off.
		save(true, "08:30");
		assertEquals(1, alarms().getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getScheduledAlarms().get(0);
		assertTrue(save(false, "08:30").isFinishing());
		// the alarm's PendingIntent is cancelled, which takes the alarm off the AlarmManager on a device
		assertTrue(shadowOf(alarm.operation).isCanceled());
	}

	@Test
	public void remindersSwitchedOffSetNoAlarmWhateverTheOnDutySwitch() {
		RemindActivity activity = open(RemindActivity.class);
		((SwitchButton) activity.findViewById(R.id.sb_on_off)).setChecked(false);
		((SwitchButton) activity.findViewById(R.id.sb_shangban)).setChecked(true);
		// With the master switch off, the on-duty switch and a valid time still leave nothing
		// scheduled.
		type(activity, R.id.tv_begin_time, "08:30");
		activity.findViewById(R.id.rll_save).performClick();
		assertTrue(activity.isFinishing());
		assertNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void aDeliveryOnADayOffStillSetsTheNextReminderAtItsTime() {
		SharedPreferences.Editor settings = context().getSharedPreferences("alarm_setting", Context.MODE_PRIVATE).edit();
		for (int i = 0; i < 7; i++) {
			settings.putBoolean("alarm_week_" + i, false);
		}
		// Every weekday is off and the time is 08:30.
		settings.putString("alarm_begin_time", "08:30").commit();
		// onReceive is called directly with an empty intent, as a delivery on a day with no
		// reminder.
		new AlarmBeginReceiver().onReceive(context(), new Intent());
		ShadowAlarmManager.ScheduledAlarm next = alarms().peekNextScheduledAlarm();
		assertTrue(isFor(next, AlarmBeginReceiver.class));
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(next.triggerAtTime);
		assertEquals("08:30", new SimpleDateFormat("HH:mm").format(at.getTime()));
		assertTrue(next.triggerAtTime > System.currentTimeMillis());
	}

	@Test
	public void reminderWithoutATimeIsNotSaved() {
		// An empty time is refused with a toast. The screen stays open and no alarm is set.
		RemindActivity activity = save(true, "");
		assertEquals("请选择上班提醒时间!", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertNull(alarms().peekNextScheduledAlarm());
	}
}
