/*
 * Works like the begin-time receiver but for the end of the working day. It reads "alarm_end_time"
 * (default "00:00") and the same seven weekday switches from "alarm_setting". It re-arms the next
 * end alarm with id 1. When today is selected and the current minute equals the end time, it posts
 * a clock-out notification and opens AlarmEndActivity.
 */
package cn.nj.suberbtechoa.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import cn.nj.suberbtechoa.alarm.AlarmEndActivity;
import cn.nj.suberbtechoa.utils.AlarmUtils;

import java.util.Calendar;

public class AlarmEndReceiver extends BroadcastReceiver {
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
        // The defaults give Monday to Friday on and Saturday and Sunday off. These are the same
        // keys the begin receiver reads, so both alarms share one weekday selection.
        isCheck[0] = sp.getBoolean("alarm_week_0", true);
        isCheck[1] = sp.getBoolean("alarm_week_1", true);
        isCheck[2] = sp.getBoolean("alarm_week_2", true);
        isCheck[3] = sp.getBoolean("alarm_week_3", true);
        isCheck[4] = sp.getBoolean("alarm_week_4", true);
        isCheck[5] = sp.getBoolean("alarm_week_5", false);
        isCheck[6] = sp.getBoolean("alarm_week_6", false);
        String strEndTime = sp.getString("alarm_end_time", "00:00");
        // Map Monday..Sunday settings to Calendar.DAY_OF_WEEK values (Sunday = 1)
        int i = 0, j = 2;
        while (i < 6) {
            if (isCheck[i]) {
                // Day i (Monday = 0) maps to Calendar value i + 2. For example, Wednesday at index
                // 2 stores 4, and an unchecked day stores 0, which never matches.
                iArrWeek[i] = j;
            } else {
                iArrWeek[i] = 0;
            }
            i++;
            j++;
        }
        if (isCheck[6]) {
            iArrWeek[6] = 1;
        } else {
            iArrWeek[6] = 0;
        }
        Calendar cal2 = Calendar.getInstance();
        int week_index = cal2.get(Calendar.DAY_OF_WEEK);
        // The search stops at the first slot equal to today's Calendar day.
        for (i = 0; i < iArrWeek.length; i++) {
            if (iArrWeek[i] == week_index) {
                isbingo = true;
                break;
            }
        }
        int iEndHour = 0;
        int iEndMinute = 0;
        if (!strEndTime.equals("")) {
            // "17:30" parses to 17 and 30. A value with no colon or with non-numeric parts throws
            // before the re-arm.
            String[] tmpEndHourArr = strEndTime.split(":");
            iEndHour = Integer.parseInt(tmpEndHourArr[0]);
            iEndMinute = Integer.parseInt(tmpEndHourArr[1]);
        }

        // This re-arms for the next end time on API 19 and later, with last argument 1. It runs
        // on every delivery, whatever the day or minute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AlarmUtils.setAlarmRtcNext(context, iEndHour, iEndMinute, "AlarmEndReceiver", 1);
        }
        if (isbingo) {
            Log.v("ttt", "在选定的星期内");
            int hour = cal2.get(Calendar.HOUR_OF_DAY);
            int minute = cal2.get(Calendar.MINUTE);
            int minuteOfDay = hour * 60 + minute;

            int end = iEndHour * 60 + iEndMinute;

            // "17:30" gives end = 1050. Only a delivery whose current minute is also 1050 shows
            // the reminder; any other minute just logs.
            if (minuteOfDay == end) {
                AlarmUtils.showNotification(context, "企业智管家", "下班请打卡");
                Intent intent1 = new Intent(context, AlarmEndActivity.class);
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
