/*
 * Schedules and cancels alarms that broadcast to a receiver class in the app's "receiver"
 * subpackage, looked up by simple name, and posts reminder notifications. A saved "HH:mm" setting
 * becomes a trigger time either through getAlarmRealTime, for setAlarmRealTime's
 * elapsed-since-boot clock, or through setAlarmRtcNext, for setAlarmRtcTime's wall clock. On API
 * 19 and later each alarm fires once, so a later call is needed to arm the next one. The pair of
 * alarmId and receiver name identifies an alarm: scheduling again with the same pair replaces it,
 * and cancelAlarm needs the same pair.
 */
package cn.nj.suberbtechoa.utils;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import cn.nj.suberbtechoa.R;

import java.util.Calendar;
import java.util.TimeZone;

public class AlarmUtils {

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; it only takes effect as the repeat interval in
     * the pre-API-19 setRepeating branch.
     */
    public static final int ALARM_INTERVAL = 1000 * 60 * 60 * 24;//一天执行一次

    /*当前时间开始执行闹钟*/
    @SuppressLint("WrongConstant")
    public static void setAlarmRealTime(Context context, long triggerTime, String receivername, int intervalTime, int alarmId) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        try {
            // The receiver class is found by name, e.g. "AlarmReceiver" becomes
            // "<package>.receiver.AlarmReceiver"; if no such class exists the exception is
            // swallowed and no alarm is set.
            Intent i = new Intent(context, Class.forName(context.getPackageName() + ".receiver." + receivername));
            // FLAG_CANCEL_CURRENT with the same alarmId and intent cancels any earlier
            // PendingIntent, so a new call with the same pair takes the place of the previous
            // alarm.
            PendingIntent pi = PendingIntent.getBroadcast(context, alarmId, i, PendingIntent.FLAG_CANCEL_CURRENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // triggerTime is read on the elapsed-since-boot clock, as produced by
                // getAlarmRealTime, not as wall-clock time; the alarm wakes the device and also
                // fires in Doze.
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pi);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pi);
            } else {
                am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, intervalTime, pi); // 设置一个警报，重复
            }
        } catch (Exception e) {

        }
    }

    /*设置执行闹钟的时间*/
    @SuppressLint("WrongConstant")
    public static void setAlarmRtcTime(Context context, long triggerTime, String receivername, int intervalTime, int alarmId) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        try {
            Intent i = new Intent(context, Class.forName(context.getPackageName() + ".receiver." + receivername));
            PendingIntent pi = PendingIntent.getBroadcast(context, alarmId, i, PendingIntent.FLAG_CANCEL_CURRENT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Here triggerTime is wall-clock milliseconds since the epoch, as computed by
                // setAlarmRtcNext.
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pi);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pi);
            } else {
                am.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, intervalTime, pi); // 设置一个警报，重复
            }
        } catch (Exception e) {

        }
    }

    /**
     * Sets the receiver's alarm for the next time the device clock shows hour:minute, today if
     * that is still ahead, else tomorrow. The receivers call this to re-arm themselves.
     */
    public static void setAlarmRtcNext(Context context, int hour, int minute, String receivername, int alarmId) {
        // Fields are set in the device's default zone. Example: called at 09:30 with 8 and 0 gives
        // 08:00 today, which is not after now, so the alarm goes to 08:00 tomorrow; a target equal
        // to now also moves to tomorrow.
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() <= now) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        setAlarmRtcTime(context, calendar.getTimeInMillis(), receivername, ALARM_INTERVAL, alarmId);
    }

    /*获取闹钟执行时间*/
    public static long getAlarmRealTime(Context context, String spAlarmTypeKey, String spKey) {
        // Reads an "HH:mm" string from the preferences file spAlarmTypeKey under spKey and returns
        // the elapsed-since-boot time of its next occurrence. If the value is empty or has no
        // colon, the current elapsedRealtime is returned, so an alarm using it fires at once; a
        // non-numeric part throws NumberFormatException.
        SharedPreferences sp = context.getSharedPreferences(spAlarmTypeKey, context.MODE_PRIVATE);
        String strSettingTime = sp.getString(spKey, "");
        long firstTime = SystemClock.elapsedRealtime();
        long systemTime = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The calendar's zone is set to GMT+8 before the hour and minute are set, so the setting
        // is read as GMT+8 time.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        if (!strSettingTime.equals("") && strSettingTime.contains(":")) {
            calendar.set(Calendar.MINUTE, Integer.parseInt(strSettingTime.split(":")[1]));
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(strSettingTime.split(":")[0]));
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long selectTime = calendar.getTimeInMillis();
            // Example: at 21:00 GMT+8 with "08:30", today's 08:30 is past, so one day is added and
            // the gap is 11.5 h = 41,400,000 ms; an equal time is not moved and adds 0.
            if (systemTime > selectTime) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                selectTime = calendar.getTimeInMillis();
            }
            long time = selectTime - systemTime;
            // The wall-clock gap is carried over to the boot clock by adding it to
            // elapsedRealtime, which was sampled just before the wall clock.
            firstTime += time;

        }
        return firstTime;
    }

    /*通知提示*/
    @SuppressLint("NewApi")
    public static void showNotification(Context mContext, String mTitle, String mContent) {
        // Builds the notification by API level; on API 26 and later it first registers the
        // "suberbtechoa" high-importance channel, which newer systems require before posting.
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notification = null;
        // API 22 (LOLLIPOP_MR1) satisfies this first test, so the second branch only runs for API
        // 16 to 21.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            notification = new NotificationCompat.Builder(mContext)
                    .setContentTitle(mTitle)
                    .setContentText(mContent)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(R.drawable.mis_tt_app_logo)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            notification = new NotificationCompat.Builder(mContext)
                    .setAutoCancel(false)
                    .setContentTitle(mTitle)
                    .setContentText(mContent)
                    .setSmallIcon(R.drawable.mis_tt_app_logo)
                    .setWhen(System.currentTimeMillis())
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setDefaults(Notification.DEFAULT_ALL);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "suberbtechoa";
            CharSequence name = "企业智管家";
            String Description = "企业智管家定时提醒通知渠道";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setDescription(Description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            mChannel.canShowBadge();
            mChannel.setShowBadge(true);
            mChannel.canBypassDnd();
            mChannel.setBypassDnd(true);
            mChannel.shouldShowLights();
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            notificationManager.createNotificationChannel(mChannel);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                    .setSmallIcon(R.drawable.mis_tt_app_logo)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentText(mContent)
                    .setContentTitle(mTitle);
            notification = builder;
        }
        // Every call uses the same tag and id 12234, so a new notification replaces the one
        // already shown instead of adding another.
        notificationManager.notify("企业智管家", 12234, notification.build()); // 通过通知管理器发送通知消息
    }

    /*取消闹钟*/
    @SuppressLint("WrongConstant")
    public static void cancelAlarm(Context context, int alarmId, String receivername) {
        try {
            // alarmId and receivername must match those used when scheduling (the same intent, so
            // no package is set here either). A receiver class that is not found is silently ignored.
            Intent i = new Intent(context, Class.forName(context.getPackageName() + ".receiver." + receivername));
            // alarmId and the intent must equal those used when scheduling so AlarmManager.cancel
            // matches the alarm.
            PendingIntent pi = PendingIntent.getBroadcast(context, alarmId, i, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pi); // 取消报警服务
        } catch (Exception e) {

        }
    }

}
