package cn.nj.suberbtechoa.log;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.alarm.AlarmLogActivity;
import cn.nj.suberbtechoa.notice.AreaTestCase;
import cn.nj.suberbtechoa.receiver.LogAlarmReceiver;
import cn.nj.suberbtechoa.utils.SharedPerferenceUtil;
import cn.nj.suberbtechoa.widget.SwitchButton;
import cn.nj.suberbtechoa.widget.pickview.TimePickerDialog;
import cn.nj.suberbtechoa.widget.pickview.listener.OnDateSetListener;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The daily log reminder: setting it schedules the alarm, and the alarm at that minute opens the reminder. */
public class LogRemindTest extends AreaTestCase {

	@Test
	public void aReminderSetForNowOpensTheLogReminder() throws Exception {
		if (Calendar.getInstance().get(Calendar.SECOND) >= 55) {
			Thread.sleep(6000); // keep setting and firing within one minute
		}
		LogRemindActivity remind = start(LogRemindActivity.class, new Intent());
		SwitchButton on = (SwitchButton) remind.findViewById(R.id.sb_on_off);
		on.setChecked(true);

		click(remind.findViewById(R.id.rll_begin_time));
		TimePickerDialog picker = (TimePickerDialog) remind.getSupportFragmentManager().findFragmentByTag("hour_minute");
		Field callBack = TimePickerDialog.class.getDeclaredField("callBack");
		callBack.setAccessible(true);
		String now = new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime());
		((OnDateSetListener) callBack.get(picker)).onDateSet(picker, new SimpleDateFormat("HH:mm").parse(now).getTime());
		picker.dismiss();
		idle();
		assertEquals(now, text(remind.getWindow().getDecorView(), R.id.tv_begin_time));

		// every day of the week, weekend included
		click(remind.findViewById(R.id.rll_repeat_setting));
		AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = days.getListView();
		tap(items, "周六");
		tap(items, "周日");
		days.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("周一,周二,周三,周四,周五,周六,周日,", text(remind.getWindow().getDecorView(), R.id.tv_repeat_setting));

		click(remind.findViewById(R.id.rll_save));
		assertTrue(remind.isFinishing());
		SharedPreferences sp = remind.getSharedPreferences(SharedPerferenceUtil.LOG, Context.MODE_PRIVATE);
		assertTrue(sp.getBoolean(SharedPerferenceUtil.LOGTX, false));
		assertEquals(now, sp.getString(SharedPerferenceUtil.LOGBEGINTIME, ""));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) remind.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertNotNull("no alarm scheduled", alarm);
		assertEquals(LogAlarmReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// the alarm goes off: within the chosen minute the receiver opens the reminder screen
		new LogAlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), shadowOf(alarm.operation).getSavedIntent());
		Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AlarmLogActivity.class.getName(), shown.getComponent().getClassName());
		AlarmLogActivity tip = start(AlarmLogActivity.class, shown);
		assertEquals("请填写日报", text(tip.getWindow().getDecorView(), R.id.txt_tips));
		click(tip.findViewById(R.id.rll_ok));
		assertTrue(tip.isFinishing());
	}
}
