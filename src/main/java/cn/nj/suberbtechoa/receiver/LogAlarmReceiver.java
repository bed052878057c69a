/*
 * A daily log reminder. Weekday switches and a begin time are read from the
 * SharedPerferenceUtil.LOG preferences. Selected days are matched against today's DAY_OF_WEEK the
 * same way the clock-in receivers do it. Whenever a time is stored, rearmNextDay schedules the
 * next alarm for tomorrow at that time with a 24-hour interval and id 2, on selected and
 * unselected days alike. The notification and AlarmLogActivity appear only on a selected day whose
 * current minute equals the stored time.
 */
package cn.nj.suberbtechoa.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import cn.nj.suberbtechoa.alarm.AlarmLogActivity;
import cn.nj.suberbtechoa.utils.AlarmUtils;
import cn.nj.suberbtechoa.utils.SharedPerferenceUtil;

import java.util.Calendar;

public class LogAlarmReceiver extends BroadcastReceiver {
    int[] iArrWeek = new int[7];
    boolean isbingo = false;
    boolean[] isCheck = new boolean[7];
    String gUsrCode = "";

    @Override
    public void onReceive(final Context context, Intent intent) {
        SharedPreferences spp = context.getSharedPreferences("myuser", Context.MODE_PRIVATE);
        String strUsrCode = spp.getString("my_user_code", "");
        gUsrCode = strUsrCode;

        SharedPreferences sp =
                context.getSharedPreferences(SharedPerferenceUtil.LOG, Context.MODE_PRIVATE);
        // The defaults switch on Monday to Friday and switch off Saturday and Sunday.
        isCheck[0] = sp.getBoolean(SharedPerferenceUtil.LOGWEEK0, true);
        isCheck[1] = sp.getBoolean(SharedPerferenceUtil.LOGWEEK1, true);
        isCheck[2] = sp.getBoolean(SharedPerferenceUtil.LOGWEEK2, true);
        isCheck[3] = sp.getBoolean(SharedPerferenceUtil.LOGWEEK3, true);
        isCheck[4] = sp.getBoolean(SharedPerferenceUtil.LOGWEEK4, true);
        isCheck[5] = sp.getBoolean(SharedPerferenceUtil.LOGWEEK5, false);
        isCheck[6] = sp.getBoolean(SharedPerferenceUtil.LOGWEEK6, false);
        // The default is "" rather than "00:00". An empty value means no reminder time, so nothing
        // is shown and nothing is re-armed.
        String strBeginTime = sp.getString(SharedPerferenceUtil.LOGBEGINTIME, "");
        // Map Monday..Sunday settings to Calendar.DAY_OF_WEEK values (Sunday = 1)
        int i = 0, j = 2;
        while (i < 6) {
            if (isCheck[i]) {
                // Index i maps to Calendar value i + 2, so Friday at index 4 stores 6, and an
                // unchecked day stores 0.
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

        Calendar cal1 = Calendar.getInstance();
        int week_index = cal1.get(Calendar.DAY_OF_WEEK);
        for (i = 0; i < iArrWeek.length; i++) {
            if (iArrWeek[i] == week_index) {
                isbingo = true;
                break;
            }
        }
        if (isbingo) {
            Log.v("ttt", "在选定的星期内");
            int hour = cal1.get(Calendar.HOUR_OF_DAY);
            int minute = cal1.get(Calendar.MINUTE);
            int minuteOfDay = hour * 60 + minute;

            if (!strBeginTime.equals("")) {
                // A value that is not "H:m" throws here, before any re-arm, so the chain of alarms
                // stops.
                String[] tmpStartHourArr = strBeginTime.split(":");
                int iStartHour = Integer.parseInt(tmpStartHourArr[0]);
                int iStartMinute = Integer.parseInt(tmpStartHourArr[1]);
                int start = iStartHour * 60 + iStartMinute;

                // This re-arms for the stored time on the next day on API 19 and later, with last argument 2.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Re-arming comes before the minute check, so a delivery that misses the
                    // minute still schedules tomorrow.
                    rearmNextDay(context, strBeginTime);
                }
                if (minuteOfDay == start) {
                    AlarmUtils.showNotification(context, "企业智管家", "请填写日志");
                    Intent intent1 = new Intent(context, AlarmLogActivity.class);
                    intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    context.startActivity(intent1);
                }
            } else {
                // This branch is reached only when no begin time is stored.
                Log.v("ttt", "在选定的时间范围外： " + hour + ":" + minute);
            }
        } else {
            Log.v("ttt", "在选定的星期外");
            // Re-arming on unselected days keeps the daily chain going until the next selected
            // day.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !strBeginTime.equals("")) {
                rearmNextDay(context, strBeginTime);
            }
        }
    }

    /**
     * Builds today at H:m:00.000 from the stored time and moves it one day ahead. For example,
     * "18:00" read on day D gives 18:00 on day D+1. It then registers that time with a repeat of
     * 86400000 ms (24 h) and id 2.
     */
    private void rearmNextDay(Context context, String strBeginTime) {
        String[] tmpArr = strBeginTime.split(":");
        Calendar calender = Calendar.getInstance();
        calender.set(Calendar.HOUR_OF_DAY, Integer.parseInt(tmpArr[0]));
        calender.set(Calendar.MINUTE, Integer.parseInt(tmpArr[1]));
        calender.set(Calendar.SECOND, 0);
        calender.set(Calendar.MILLISECOND, 0);
        // Adding to DAY_OF_YEAR lets Calendar roll over into the next month or year.
        calender.add(Calendar.DAY_OF_YEAR, 1);
        AlarmUtils.setAlarmRtcTime(context, calender.getTimeInMillis(),
                "LogAlarmReceiver", 86400000, 2);
    }
}
