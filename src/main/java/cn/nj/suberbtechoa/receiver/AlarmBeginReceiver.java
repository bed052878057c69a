/*
 * Each alarm broadcast reads the weekday switches and the begin time from the "alarm_setting"
 * preferences and re-arms the next begin alarm through AlarmUtils. If today is a selected weekday
 * and the current minute equals the stored begin time, it posts a clock-in notification and opens
 * AlarmBeginActivity. The weekday test turns the seven booleans into Calendar day numbers in
 * iArrWeek, then looks for today's DAY_OF_WEEK among them.
 */
package cn.nj.suberbtechoa.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import cn.nj.suberbtechoa.alarm.AlarmBeginActivity;
import cn.nj.suberbtechoa.utils.AlarmUtils;

import java.util.Calendar;

public class AlarmBeginReceiver extends BroadcastReceiver {
    int[] iArrWeek = new int[7];
    boolean isbingo = false;
    boolean[] isCheck = new boolean[7];
    String gUsrCode = "";

    @Override
    public void onReceive(final Context context, Intent intent) {
        SharedPreferences spp = context.getSharedPreferences(
                "myuser", Context.MODE_PRIVATE);
        String strUsrCode = spp.getString("my_user_code", "");
        gUsrCode = strUsrCode;

        SharedPreferences sp = context.getSharedPreferences(
                "alarm_setting", Context.MODE_PRIVATE);
        // The defaults switch on indices 0 to 4 (Monday to Friday) and switch off 5 and 6, so an
        // unconfigured device alarms on weekdays only.
        isCheck[0] = sp.getBoolean("alarm_week_0", true);
        isCheck[1] = sp.getBoolean("alarm_week_1", true);
        isCheck[2] = sp.getBoolean("alarm_week_2", true);
        isCheck[3] = sp.getBoolean("alarm_week_3", true);
        isCheck[4] = sp.getBoolean("alarm_week_4", true);
        isCheck[5] = sp.getBoolean("alarm_week_5", false);
        isCheck[6] = sp.getBoolean("alarm_week_6", false);
        String strBeginTime = sp.getString("alarm_begin_time", "00:00");
        // Map Monday..Sunday settings to Calendar.DAY_OF_WEEK values (Sunday = 1)
        int i = 0, j = 2;
        while (i < 6) {
            if (isCheck[i]) {
                // Index 0 stores 2 (Calendar.MONDAY) and index 5 stores 7 (Saturday). An unchecked
                // day stores 0, which never matches, because DAY_OF_WEEK runs from 1 to 7.
                iArrWeek[i] = j;
            } else {
                iArrWeek[i] = 0;
            }
            i++;
            j++;
        }
        // Sunday is handled on its own because its Calendar value, 1, does not continue the 2..7
        // run.
        if (isCheck[6]) {
            iArrWeek[6] = 1;
        } else {
            iArrWeek[6] = 0;
        }

        Calendar cal1 = Calendar.getInstance();
        int week_index = cal1.get(Calendar.DAY_OF_WEEK);

        for (i = 0; i < iArrWeek.length; i++) {
            if (iArrWeek[i] == week_index) {
                isbingo = true;
                break;
            }
        }
        int iStartHour = 0;
        int iStartMinute = 0;
        // The time must be "H:m" digits. "08:30" splits into 8 and 30. A value with no colon or
        // with non-digits throws here, before the re-arm below.
        if (!strBeginTime.equals("")) {
            String[] tmpStartHourArr = strBeginTime.split(":");
            iStartHour = Integer.parseInt(tmpStartHourArr[0]);
            iStartMinute = Integer.parseInt(tmpStartHourArr[1]);
        }

        // This re-arms for the next configured begin time, on API 19 and later only. It happens
        // before the weekday and minute checks. The last argument is 0 here,
        // 1 in AlarmEndReceiver and 2 in LogAlarmReceiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AlarmUtils.setAlarmRtcNext(context, iStartHour, iStartMinute, "AlarmBeginReceiver", 0);
        }
        if (isbingo) {
            Log.v("ttt", "在选定的星期内");
            int hour = cal1.get(Calendar.HOUR_OF_DAY);
            int minute = cal1.get(Calendar.MINUTE);
            int minuteOfDay = hour * 60 + minute;

            int start = iStartHour * 60 + iStartMinute;

            // The match is on the exact minute: "08:30" gives start = 510, so a delivery at 08:30
            // shows and one at 08:31 (511) only logs. Seconds are ignored.
            if (minuteOfDay == start) {
                AlarmUtils.showNotification(context, "企业智管家", "上班请打卡");
                Intent intent1 = new Intent(context, AlarmBeginActivity.class);
                // NEW_TASK is needed to start an activity from a receiver's context, which is not
                // an activity.
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                context.startActivity(intent1);
            } else {
                Log.v("ttt", "非选定时间");
            }
        } else {
            Log.v("ttt", "在选定的星期外");
        }
    }
}
