/*
 * Static helpers for UI, files, device info and the system calendar. The calendar part reads,
 * inserts, updates and deletes events through the provider URIs held in CalendarUtil, parsing
 * "yyyy-MM-dd HH:mm" strings into event times; writeCalendar also adds a reminder row linked to
 * the new event's id. isFastClick and isTooFastClick share one timestamp, so a click accepted by
 * either one restarts the window for both. getImgPath and getImgBitmap form the avatar-by-mobile
 * pair, and getImgBitmap reads the file that getImgPath names. getCalendarEvent is an instance
 * method, unlike the rest.
 */
package cn.nj.suberbtechoa.utils;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.widget.EditText;
import android.widget.Toast;

import cn.nj.suberbtechoa.model.CalendarEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class AndroidUtils {

    public static void setToast(Context c, String content) {
        Toast.makeText(c, content, Toast.LENGTH_SHORT).show();
    }

    public static int getDeviceWidth(Resources res) {
        DisplayMetrics metrics = new DisplayMetrics();
        metrics = res.getDisplayMetrics();
        return metrics.widthPixels;

    }


    /**
     * Drops the first and last characters, removes every double quote and splits on commas, giving
     * one map per piece under the key "dataname". Example: ["a","b"] gives {dataname=a} and
     * {dataname=b}; "[]" gives one map holding an empty string, and input shorter than two
     * characters throws.
     */
    public static List<HashMap<String, String>> stringToList(String data) {
        List<HashMap<String, String>> list = new ArrayList<>();
        String[] datas = data.substring(1, data.length() - 1).replace("\"", "").split(",");
        for (int i = 0; i < datas.length; i++) {
            HashMap<String, String> map = new HashMap<>();
            map.put("dataname", datas[i]);
            list.add(map);
        }

        return list;
    }

    /**
     * @param editText 禁止editText弹出软键盘
     */
    public static void disableShowSoftInput(EditText editText) {
        // On API 10 and below the input type is cleared; later versions try both method names by
        // reflection, each failure is ignored, and whichever public method the platform has takes
        // effect.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
            editText.setInputType(InputType.TYPE_NULL);
        } else {
            Class<EditText> cls = EditText.class;
            Method method;
            try {
                method = cls.getMethod("setShowSoftInputOnFocus", boolean.class);
                method.setAccessible(true);
                method.invoke(editText, false);
            } catch (Exception e) {
            }

            try {
                method = cls.getMethod("setSoftInputShownOnFocus", boolean.class);
                method.setAccessible(true);
                method.invoke(editText, false);
            } catch (Exception e) {
            }
        }
    }



    /**
     * @param ips  输入流
     * @param path 存在路径
     *             将输入流转换成文件
     */
    public static void inputstreamtofile(InputStream ips, String path) {
        OutputStream os = null;
        try {

            os = new FileOutputStream(path);
            int bytesRead = 0;
            byte[] buffer = new byte[1024];

            // Copies in 1024-byte chunks until read returns -1; the caller's stream is closed here
            // on success and failure, and a failed copy can leave a partial file at path.
            while ((bytesRead = ips.read(buffer, 0, 1024)) != -1) {

                os.write(buffer, 0, bytesRead);

            }

            os.close();

            ips.close();

        } catch (Exception e) {

            e.printStackTrace();

        } finally {
            // The streams may already be closed by the success path; a second close has no effect
            // on a closed stream.
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
            }
            try {
                ips.close();
            } catch (Exception e) {
            }
        }
    }


    /**
     * 根据电话号码得到图片路径
     */
    public static String getImgPath(Context context, String mobile) {
        String path = "";
        try {
            PackageInfo info = null;
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            String package_name = info.packageName;
            // The path is in the app's data folder, with mobile as the file name plus ".png".
            // It is "" if the package lookup fails.
            path = info.applicationInfo.dataDir + "/" + mobile + ".png";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;


    }

    public static String getImgPath2(Context context, String mobile) {
        String path = "";
        try {
            PackageInfo info = null;
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            String package_name = info.packageName;
            // Unlike getImgPath, this joins "/data/data/", the package name and mobile with no
            // ".png", so the two methods name different files for the same mobile.
            path = "/data/data/" + package_name + "/" + mobile;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;


    }

    public static Bitmap getImgBitmap(Context c, String mobile) {
        Bitmap bitmap = null;
        try {
            File file = new File(getImgPath(c, mobile));
            // Returns null when the file is missing, cannot be decoded or the package lookup
            // failed; an empty path never exists, so it also yields null.
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(getImgPath(c, mobile));
            }
        } catch (Exception e) {

        }
        return bitmap;
    }

    public static Typeface setTextTypeface(Context c, String ttf_file) {
        // ttf_file is a path inside the app's assets; a missing or bad font file throws and is not
        // caught here.
        Typeface fontFace = Typeface.createFromAsset(c.getAssets(), ttf_file);
        return fontFace;
    }

    public static String getVersion(Context context) {
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = null;

            pi = pm.getPackageInfo(context.getPackageName(), 0);
            // versionName comes from the manifest; "" is returned if the lookup throws.
            versionName = pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();

        }

        return versionName;
    }


    /**
     * Time of the last accepted click, shared by isFastClick and isTooFastClick; it starts at 0,
     * so the first call is never treated as fast.
     */
    private static long lastClickTime;

    public static boolean isFastClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // Example: a click accepted at t=1000 ms makes a call at 2500 return true without moving
        // the reference, while a call at 3100 returns false and becomes the new reference. A
        // negative gap, such as after the clock moves back, counts as accepted.
        if (0 < timeD && timeD < 2000) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    public static boolean isTooFastClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // Same rule with a 500 ms window; a click accepted here also moves the reference for
        // isFastClick.
        if (0 < timeD && timeD < 500) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * * 判断某一应用是否安装 *
     *
     * @param context 上下文 *
     * @param packageName 应用包名 *
     * @return 返回该应用包名的安装情况 true 此应用已经安装 false
     * 此应用未安装
     */
    public static boolean isAppInstalled(Context context, String packageName) {

        try {
            // Only NameNotFoundException maps to false; any other exception propagates to the
            // caller.
            context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * 获取日期dstr前30天的日期
     *
     * @param dstr 日期，格式yyyy-MM-dd
     * @return 30天前的日期，格式yyyy-MM-dd；解析失败返回空串
     */
    public static String getStartDate(String dstr) {
        String startDate="";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal;
        Date dateNow = null;
        try {
            // SimpleDateFormat is lenient by default and parse reads from the start of the string,
            // so "2017-10-11 08:00" parses as 2017-10-11 and an out-of-range day rolls over.
            // Example: "2017-10-11" returns "2017-09-11"; unparseable input returns "".
            dateNow = sdf.parse(dstr);   //参数时间
            Date date = new Date();
            cal = Calendar.getInstance();
            cal.setTime(dateNow);
            cal.add(Calendar.DATE, -30);      // 设置为30天前
            Date dateBefore = cal.getTime();   //获得30天前日期dateBefore
            startDate = sdf.format(dateBefore);    //格式化30天前日期
        } catch (ParseException e) {
            e.printStackTrace();

        }
        return startDate;
    }

    public static String getConnectWifiSsid(Context context) {
        WifiManager mWifi =(WifiManager) context.getSystemService(context.WIFI_SERVICE);
        WifiInfo wifiInfo = mWifi.getConnectionInfo();
        String ssid = wifiInfo.getSSID();
        // On API 17 and later getSSID wraps a UTF-8 name in double quotes, which are removed here;
        // any other form is returned unchanged.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 && ssid.startsWith("\"") && ssid.endsWith("\"")){
            ssid = ssid.substring(1, ssid.length() -1);
        }
        return ssid;
    }

    /*检查金额是否符合标准*/
    public static boolean checkMoney(String maxMoney, String money) {
        // Compares digit counts, not values: with maxMoney "10000.00", "99999" passes (5 digits,
        // not more than 5) and "100000" fails. Then at most two decimals are allowed, so "12.345"
        // fails; "5." splits into one part and passes.
        if (money.split("\\.")[0].length() > maxMoney.split("\\.")[0].length()) {
            return false;
        }
        if (money.split("\\.").length == 2) {
            if (money.split("\\.")[1].length() > 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * 日历提醒
     **/
    public static String STARTTIME = Events.DTSTART;
    /**
     * Column names used to build the one-day filter in getCalendarEvent.
     */
    public static String ENDTIME = Events.DTEND;

    /**
     * 获取日历事件
     *
     * @param date 日期，where为空时按该日期查询
     * @return 事件列表，无事件时为null
     */
    public List<CalendarEvent> getCalendarEvent(Context context, String date, String where) {
        StringBuffer sb = new StringBuffer();
        List<CalendarEvent> list = null;
        // Only when where is empty and date is given is a filter built for that local day; the
        // first space-separated token is read as y-M-d, with the month reduced by 1 for Calendar's
        // zero-based months. Example: "2017-10-11 09:00" covers 2017-10-11 00:00:00 to 23:59:59.
        // Since AND binds tighter than OR, an event matches if its start or its end lies in that
        // day; in every other case where is passed on unchanged.
        if (TextUtils.isEmptyString(where) && !TextUtils.isEmptyString(date)) {//如果是搜索空事件则应该传入date
            //2017-10-11
            String startTime = date.split(" ")[0];
            Calendar beginTime = Calendar.getInstance();

            beginTime.set(Integer.parseInt(startTime.split("-")[0]), Integer.parseInt(startTime.split("-")[1]) - 1, Integer.parseInt(startTime.split("-")[2]), 0, 0, 0);
            beginTime.set(Calendar.MILLISECOND, 0);
            Calendar endTime = Calendar.getInstance();
            endTime.set(Integer.parseInt(startTime.split("-")[0]), Integer.parseInt(startTime.split("-")[1]) - 1, Integer.parseInt(startTime.split("-")[2]), 23, 59, 59);
            where = "((" + STARTTIME + " >= " + (beginTime.getTimeInMillis()) + ") AND (" + STARTTIME + " <= " + (endTime.getTimeInMillis()) + ") OR (" + ENDTIME + " >= " + (beginTime.getTimeInMillis()) + ") AND (" + ENDTIME + " <= " + (endTime.getTimeInMillis()) + "))";
        }
        // Returns null, not an empty list, when no rows match.
        Cursor eventCursor = context.getContentResolver().query(Uri.parse(CalendarUtil.calanderEventURL), null, where, null, null);
        if (eventCursor.getCount() > 0) {
            list = new ArrayList<>();
            if (eventCursor.moveToFirst()) {

                do {
                    String eventTitle = eventCursor.getString(eventCursor.getColumnIndex(Events.TITLE));//标题
                    String description = eventCursor.getString(eventCursor.getColumnIndex(Events.DESCRIPTION));//描述
                    // The raw start and end column values are kept next to the strings
                    // CalendarUtil.timeFormatStr builds from them.
                    String dtstart = eventCursor.getString(eventCursor.getColumnIndex(Events.DTSTART));//事件开始
                    String timeStart = CalendarUtil.timeFormatStr(dtstart);
                    String dtend = eventCursor.getString(eventCursor.getColumnIndex(Events.DTEND));//事件结束
                    String timeEnd = CalendarUtil.timeFormatStr(dtend);
                    String calendar_id = eventCursor.getString(eventCursor.getColumnIndex(Events.CALENDAR_ID));
                    String id = eventCursor.getString(eventCursor.getColumnIndex(Events._ID));

                    sb.append("事件: " + eventTitle + "  描术：" + description + "  时间：" + timeStart + " ~" + timeEnd + "\n");
                    CalendarEvent event = new CalendarEvent();
                    event.setId(id);
                    event.setEventTitle(eventTitle);
                    event.setDescription(description);
                    event.setDtstart(dtstart);
                    event.setTimeStart(timeStart);
                    event.setDtend(dtend);
                    event.setTimeEnd(timeEnd);
                    event.setCalendar_id(calendar_id);

                    list.add(event);

                } while (eventCursor.moveToNext());
            }
        }
        eventCursor.close();
        return list;
    }

    /*写入日历提醒*/
    public static boolean writeCalendar(Context context, CalendarEvent calendarEvent, int alarmM) {
        try {
            String calId = "";
            Cursor userCursor = context.getContentResolver().query(Uri.parse(CalendarUtil.calanderURL), null, null, null, null);
            try {
                // The first row the calendars URI returns supplies the calendar id; with no rows,
                // calId stays "" and that is what the event gets.
                if (userCursor.getCount() > 0) {
                    userCursor.moveToFirst();
                    calId = userCursor.getString(userCursor.getColumnIndex(Calendars._ID));
                }
            } finally {
                userCursor.close();
            }
            ContentValues event = new ContentValues();
            // 获取手机默认时区
            String timeZone = TimeZone.getDefault().getID();
            // The calendar provider requires an event time zone on insert; the device's default
            // zone is used.
            event.put("eventTimezone", timeZone);

            event.put(Events.TITLE, calendarEvent.getEventTitle());
            event.put(Events.DESCRIPTION, calendarEvent.getDescription());
            event.put(Events.CALENDAR_ID, calId);
            String startTime = calendarEvent.getTimeStart();
            String endTime = calendarEvent.getTimeEnd();

            String startYears = startTime.split(" ")[0];
            String startTimes = startTime.split(" ")[1];
            String endYears = endTime.split(" ")[0];
            String endTimes = endTime.split(" ")[1];
            Calendar eventStarTime = Calendar.getInstance();

            // getTimeStart and getTimeEnd must read "yyyy-MM-dd HH:mm"; other text throws and the
            // method returns false. Example: "2017-10-11 09:30" becomes month index 9, day 11,
            // 09:30:00; the end keeps seconds at 59.
            eventStarTime.set(Integer.parseInt(startYears.split("-")[0]), Integer.parseInt(startYears.split("-")[1]) - 1, Integer.parseInt(startYears.split("-")[2]), Integer.parseInt(startTimes.split(":")[0]), Integer.parseInt(startTimes.split(":")[1]), 0);
            Calendar eventEndTime = Calendar.getInstance();
            eventEndTime.set(Integer.parseInt(endYears.split("-")[0]), Integer.parseInt(endYears.split("-")[1]) - 1, Integer.parseInt(endYears.split("-")[2]), Integer.parseInt(endTimes.split(":")[0]), Integer.parseInt(endTimes.split(":")[1]), 59);
            event.put(Events.DTSTART, eventStarTime.getTime().getTime());
            event.put(Events.DTEND, eventEndTime.getTime().getTime());
            event.put(Events.HAS_ALARM, 1);
            //向事件表中插入事件
            Uri newEvent = context.getContentResolver().insert(Uri.parse(CalendarUtil.calanderEventURL), event);
            // The provider returns the new event's URI, and its last path segment is the event id
            // the reminder row must point to.
            long eventId = Long.parseLong(newEvent.getLastPathSegment());
            //向提醒表里添加提醒时间
            ContentValues values = new ContentValues();
            values.put(Reminders.EVENT_ID, eventId);
            // A negative alarmM falls back to a 10-minute reminder; 0 reminds at the start time.
            if (alarmM >= 0) {
                values.put(Reminders.MINUTES, alarmM);
            } else {
                values.put(Reminders.MINUTES, 10);
            }

            // If this insert fails, the event row already inserted stays and the method still
            // returns false.
            context.getContentResolver().insert(Uri.parse(CalendarUtil.calanderRemiderURL), values);//向提醒表中插入
            return true;
        } catch (Exception e) {
            return false;

        }

    }

    /**
     * 根据event id 修改日历提醒
     *
     * @param context
     */
    public static boolean updateCalendar(Context context, CalendarEvent calendarEvent) {
        try {
            ContentValues event = new ContentValues();

            event.put(Events.TITLE, calendarEvent.getEventTitle());
            event.put(Events.DESCRIPTION, calendarEvent.getDescription());
            String startTime = calendarEvent.getTimeStart();
            String endTime = calendarEvent.getTimeEnd();

            String startYears = startTime.split(" ")[0];
            String startTimes = startTime.split(" ")[1];
            String endYears = endTime.split(" ")[0];
            String endTimes = endTime.split(" ")[1];
            Calendar eventStarTime = Calendar.getInstance();

            eventStarTime.set(Integer.parseInt(startYears.split("-")[0]), Integer.parseInt(startYears.split("-")[1]) - 1, Integer.parseInt(startYears.split("-")[2]), Integer.parseInt(startTimes.split(":")[0]), Integer.parseInt(startTimes.split(":")[1]), 0);
            Calendar eventEndTime = Calendar.getInstance();
            eventEndTime.set(Integer.parseInt(endYears.split("-")[0]), Integer.parseInt(endYears.split("-")[1]) - 1, Integer.parseInt(endYears.split("-")[2]), Integer.parseInt(endTimes.split(":")[0]), Integer.parseInt(endTimes.split(":")[1]), 59);
            event.put(Events.DTSTART, eventStarTime.getTime().getTime());
            event.put(Events.DTEND, eventEndTime.getTime().getTime());
            event.put(Events.HAS_ALARM, 1);

            // Matches the row by calendarEvent.getId(); the number of rows changed is ignored, so
            // true is returned even when no event had that id. Reminders and the calendar id are
            // left as they were.
            context.getContentResolver().update(Uri.parse(CalendarUtil.calanderEventURL), event, Events._ID + "=?", new String[]{String.valueOf(calendarEvent.getId())});
            return true;
        } catch (Exception e) {
            return false;

        }

    }

    public static boolean deleteCalendar(Context context, String eventId) {
        try {
            // Returns true whether or not a row with eventId existed, since the delete count is
            // ignored.
            context.getContentResolver().delete(Uri.parse(CalendarUtil.calanderEventURL), Events._ID + "=?", new String[]{String.valueOf(eventId)});
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * 取得设备唯一号(imei)
     */
    public static String getOnlyNumber(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
        // Needs the READ_PHONE_STATE permission and can return null when no id is available.
        String imei = tm.getDeviceId();
        return imei;
    }

    /**
     * SIM串号
     * 需要配置读取权限：<uses-permission android:name="android.permission.READ_PHONE_STATE"/>
     */
    @SuppressLint("MissingPermission")
    public static String getSerialNumber(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
        // Returns null when no SIM serial is available, e.g. with no SIM inserted.
        return tm.getSimSerialNumber();
    }
}
