/*
 * Date helpers built on Calendar and SimpleDateFormat, producing "yyyy-MM-dd" strings for the most
 * part. Static methods work from the current time or from parsed strings. Instance methods clone
 * the base date, whose time is set to midnight, so base itself does not change. The comparison and
 * difference helpers go through parse, which tries each entry of PATTERNS when no format is given.
 * On a parse failure they return a neutral value (0, or null, which callers turn into false)
 * rather than throwing. Each call creates its own SimpleDateFormat.
 */
package cn.nj.suberbtechoa.utils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 日期工具。
 * 实例方法以构造时的日期为基准：无参构造是今天，(年, 月, 日) 的月从 1 开始，(String) 是 "yyyy-MM-dd[ HH:mm:ss]"。
 * 日期字符串都是 "yyyy-MM-dd"。
 */
public class CalendarUtil {

	/** 系统日历的内容地址 */
	public static String calanderURL = "content://com.android.calendar/calendars";
	public static String calanderEventURL = "content://com.android.calendar/events";
	public static String calanderRemiderURL = "content://com.android.calendar/reminders";

	private static final String DATE = "yyyy-MM-dd";
	/**
	 * Index 0 is Sunday because Calendar.DAY_OF_WEEK runs from SUNDAY = 1, and getWeekDay
	 * subtracts one.
	 */
	private static final String[] WEEK_NAMES = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
	/** 不带格式的时间字符串依次按这些格式解析 */
	private static final String[] PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "HH:mm:ss",
			"HH:mm" };

	/** 基准日期 */
	private Calendar base;

	public CalendarUtil() {
		base = Calendar.getInstance();
		clearTime(base);
	}

	/**
	 * @param month 1 到 12
	 */
	public CalendarUtil(int year, int month, int day) {
		base = setCalendar(year, month, day);
	}

	/**
	 * @param day "yyyy-MM-dd"，后面可带时间；解析不了时以今天为基准
	 */
	public CalendarUtil(String day) {
		base = Calendar.getInstance();
		try {
			base.setTime(new SimpleDateFormat(DATE).parse(day));
		} catch (Exception e) {
			e.printStackTrace();
		}
		clearTime(base);
	}

	private static void clearTime(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	private static String format(Calendar cal, String pattern) {
		return new SimpleDateFormat(pattern).format(cal.getTime());
	}

	/**
	 * 按格式解析；format 为 null 时依次尝试 PATTERNS
	 */
	private static Date parse(String value, String format) throws ParseException {
		if (format != null) {
			// With an explicit format, parsing stays lenient, so an out-of-range field rolls over
			// instead of failing.
			return new SimpleDateFormat(format).parse(value.trim());
		}
		ParseException last = null;
		// Longer patterns are tried first. "2020-05-06 08:30" fails the first pattern for lack of
		// seconds and matches the second. Time-only strings fall through to the last two patterns
		// and land on 1970-01-01, so two "HH:mm" values are compared within one day.
		for (String p : PATTERNS) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(p);
				sdf.setLenient(false);
				return sdf.parse(value.trim());
			} catch (ParseException e) {
				last = e;
			}
		}
		// PATTERNS is not empty, so if every pattern fails, last holds the final failure and it is
		// rethrown.
		throw last;
	}

	/**
	 * 两个时间相差的分钟数（value1 - value2），解析不了时为 0
	 */
	private static long minutesBetween(String value1, String value2, String format) {
		try {
			long t1 = parse(value1, format).getTime();
			long t2 = parse(value2, format).getTime();
			// Integer division truncates toward zero: a 90.5-minute gap gives 90, and a 30-second
			// negative gap gives 0.
			return (t1 - t2) / (60 * 1000);
		} catch (Exception e) {
			e.printStackTrace();
			// A 0 here cannot be told apart from two equal times.
			return 0;
		}
	}

	/**
	 * 比较两个时间：-1 前者早，0 相同，1 前者晚；解析不了时为 null
	 */
	private static Integer compare(String value1, String value2, String format) {
		try {
			long t1 = parse(value1, format).getTime();
			long t2 = parse(value2, format).getTime();
			return t1 < t2 ? -1 : (t1 == t2 ? 0 : 1);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/******************** 当前时间 ********************/

	/**
	 * 当前时间按格式输出，例如 getNowTime("HH:mm")
	 */
	public static String getNowTime(String format) {
		return new SimpleDateFormat(format).format(new Date());
	}

	/**
	 * 今天加 day 天，例如 getDay(-1) 是昨天
	 */
	public static String getDay(int day) {
		Calendar cal = Calendar.getInstance();
		// add rolls over month and year boundaries, so 2020-03-01 with -1 gives 2020-02-29.
		cal.add(Calendar.DATE, day);
		return format(cal, DATE);
	}

	/**
	 * date 加（type 为 "+"）或减（"-"）day 天。date 是 "yyyy-MM-dd"，后面可带时间
	 */
	public static String getDay(String date, int day, String type) {
		Calendar cal = Calendar.getInstance();
		try {
			// If parsing fails, cal keeps the current time, so the result is counted from today.
			cal.setTime(new SimpleDateFormat(DATE).parse(date));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Any type other than "-", including null, adds the days.
		cal.add(Calendar.DATE, "-".equals(type) ? -day : day);
		return format(cal, DATE);
	}

	/**
	 * 前天
	 */
	public static String getAfterYdDate() {
		return getDay(-2);
	}

	/**
	 * 昨天，后面带一个空格（可直接接时间）。format 为 null 时是 "yyyy-MM-dd "
	 */
	public String getyd(String format) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -1);
		// The default pattern ends with a space; any other format is used as given. The base date
		// is not used here.
		return format(cal, format == null ? DATE + " " : format);
	}

	/**
	 * 上个月第一天
	 */
	public String getPreviousMonthFirst() {
		Calendar cal = Calendar.getInstance();
		// Moving to day 1 first makes the result the first of the previous month: 2020-03-31 goes
		// to 2020-03-01 and then 2020-02-01.
		cal.set(Calendar.DATE, 1);
		cal.add(Calendar.MONTH, -1);
		return format(cal, DATE);
	}

	/**
	 * 上个月最后一天
	 */
	public String getPreviousMonthEnd() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DATE, 1);
		// Stepping back one day from the first of this month gives the last day of the previous
		// one, e.g. 2020-03-01 becomes 2020-02-29.
		cal.add(Calendar.DATE, -1);
		return format(cal, DATE);
	}

	/******************** 以基准日期计算 ********************/

	/**
	 * 基准日期所在月的第一天
	 */
	public String getFirstDayOfMonth() {
		// The clone keeps base unchanged for later calls.
		Calendar cal = (Calendar) base.clone();
		cal.set(Calendar.DATE, 1);
		return format(cal, DATE);
	}

	/**
	 * 基准日期的前一天
	 */
	public String getYesterday() {
		return getDay2(-1);
	}

	/**
	 * 基准日期的后一天
	 */
	public String getSecondDay() {
		return getDay2(1);
	}

	/**
	 * 基准日期加 day 天
	 */
	public String getDay2(int day) {
		Calendar cal = (Calendar) base.clone();
		cal.add(Calendar.DATE, day);
		return format(cal, DATE);
	}

	/**
	 * 基准日期之前最近的星期五（基准是星期五时为上周五）
	 */
	public String lastFirday() {
		Calendar cal = (Calendar) base.clone();
		// The do-while moves at least one day and at most seven, so a Friday base gives the Friday
		// seven days earlier.
		do {
			cal.add(Calendar.DATE, -1);
		} while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.FRIDAY);
		return format(cal, DATE);
	}

	/**
	 * 基准日期之后的下一个星期一
	 */
	public String getNextWeekMonday() throws ParseException {
		Calendar cal = (Calendar) base.clone();
		// A Monday base likewise gives the Monday seven days later.
		do {
			cal.add(Calendar.DATE, 1);
		} while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY);
		return format(cal, DATE);
	}

	/******************** 月份 ********************/

	/**
	 * 本月加 month 个月，"yyyy-MM"
	 */
	public static String getMonth(int month) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DATE, 1);
		cal.add(Calendar.MONTH, month);
		return format(cal, "yyyy-MM");
	}

	/**
	 * time（"yyyy-MM-dd ..."）所在月加 month 个月，"yyyy-MM"
	 */
	public static String getMonth(String time, int month) {
		Calendar cal = Calendar.getInstance();
		try {
			// Only the year and month are read. If parsing fails, cal stays in the current month.
			cal.setTime(new SimpleDateFormat("yyyy-MM").parse(time));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		cal.set(Calendar.DATE, 1);
		cal.add(Calendar.MONTH, month);
		return format(cal, "yyyy-MM");
	}

	/**
	 * 把 date 从格式 fromFormat 转成 toFormat，例如 ("2020-05-06", "yyyy-MM-dd", "yyyy-MM") 得到 "2020-05"
	 */
	public static String getMonth(String date, String fromFormat, String toFormat) {
		try {
			return new SimpleDateFormat(toFormat).format(new SimpleDateFormat(fromFormat).parse(date));
		} catch (ParseException e) {
			e.printStackTrace();
			// On failure the input comes back unchanged, so callers can't tell it apart from a
			// real conversion.
			return date;
		}
	}

	/**
	 * 上一个月，"yyyy-MM"
	 */
	public static String getBeforeMonth(String month) {
		return getMonth(month, -1);
	}

	/**
	 * 某年某月的天数
	 */
	public static int getDaysByYearMonth(int year, int month) {
		Calendar cal = Calendar.getInstance();
		// clear resets every field, so the day carried by the current time can't push the month
		// over; (2020, 2) gives 29.
		cal.clear();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month - 1);
		return cal.getActualMaximum(Calendar.DATE);
	}

	/**
	 * 年月日（月从 1 开始）的 Calendar；year 为 0 时是今天
	 */
	public static Calendar setCalendar(int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		// For year 0 or less, today's date is kept. Otherwise the month is shifted to Calendar's
		// 0-based months, and an out-of-range day rolls over, so (2020, 2, 30) becomes 2020-03-01.
		if (year > 0) {
			cal.set(year, month - 1, day);
		}
		clearTime(cal);
		return cal;
	}

	/******************** 星期 ********************/

	/**
	 * 日期（"yyyy-MM-dd"，后面可带时间）是星期几，例如 "星期一"
	 */
	public static String getWeek(String date) {
		return getWeekDay(date, DATE);
	}

	/**
	 * 按格式解析的日期是星期几，例如 "星期一"；解析不了时为 ""
	 */
	public static String getWeekDay(String date, String format) {
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTime(new SimpleDateFormat(format).parse(date));
			// DAY_OF_WEEK runs 1 to 7, so subtracting one indexes WEEK_NAMES from Sunday.
			return WEEK_NAMES[cal.get(Calendar.DAY_OF_WEEK) - 1];
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 一周中的第 index 天（0 是周一，6 是周日）
	 */
	public static String getWeekDay(int index) {
		String[] names = { "周一", "周二", "周三", "周四", "周五", "周六", "周日" };
		if (index < 0 || index >= names.length) {
			return "";
		}
		return names[index];
	}

	/**
	 * 星期几的序号：0 是星期日，1 到 6 是星期一到星期六
	 */
	public static int getWeekOfDate(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.DAY_OF_WEEK) - 1;
	}

	/**
	 * 日期所在周（周一到周日）的第一天和最后一天
	 */
	public static String[] convertWeekByDate(String date) {
		Calendar cal = Calendar.getInstance();
		try {
			// If parsing fails, the week containing today is returned.
			cal.setTime(new SimpleDateFormat(DATE).parse(date));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		// 星期日算作上一周的最后一天
		int offset = dayOfWeek == Calendar.SUNDAY ? -6 : Calendar.MONDAY - dayOfWeek;
		cal.add(Calendar.DATE, offset);
		String monday = format(cal, DATE);
		// Six days after that Monday is the Sunday that closes the same week.
		cal.add(Calendar.DATE, 6);
		String sunday = format(cal, DATE);
		return new String[] { monday, sunday };
	}

	/******************** 比较 ********************/

	/**
	 * 按格式比较，value1 早于 value2 时为 true
	 */
	public static boolean dateTimeCompare(String format, String value1, String value2) {
		Integer c = compare(value1, value2, format);
		// A null from compare, meaning a parse failure, counts as false.
		return c != null && c < 0;
	}

	/**
	 * end 晚于 begin 时为 true
	 */
	public static boolean onlyBig(String begin, String end, String format) {
		// The arguments go to compare in swapped order, so this is true when end is later than
		// begin.
		Integer c = compare(end, begin, format);
		return c != null && c > 0;
	}

	/**
	 * value 等于或晚于 begin 时为 true
	 */
	public static boolean onlySameAndBig(String begin, String value, String format) {
		Integer c = compare(value, begin, format);
		return c != null && c >= 0;
	}

	/**
	 * value 等于或早于 end 时为 true
	 */
	public static boolean onlySameAndSmall(String end, String value, String format) {
		Integer c = compare(value, end, format);
		return c != null && c <= 0;
	}

	/**
	 * 两个时间戳是否是同一天
	 */
	public static boolean isSameDay(long time1, long time2) {
		SimpleDateFormat sdf = new SimpleDateFormat(DATE);
		// Both timestamps are formatted in the default time zone, so "the same day" depends on the
		// device's zone.
		return sdf.format(new Date(time1)).equals(sdf.format(new Date(time2)));
	}

	/**
	 * 列表里最晚的日期（空值略过）；都没有时是 1970-01-01，即不限制
	 */
	public static String getBeginDate(List<String> dates, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		Date latest = null;
		if (dates != null) {
			for (String d : dates) {
				if (TextUtils.isEmptyString(d)) {
					continue;
				}
				try {
					// A value that fails to parse is skipped and does not affect latest.
					Date date = sdf.parse(d);
					if (latest == null || date.after(latest)) {
						latest = date;
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		return sdf.format(latest == null ? new Date(0) : latest);
	}

	/******************** 时间差 ********************/

	/**
	 * value1 - value2 的分钟数（时间字符串带不带秒、带不带日期都可以）
	 */
	public static long getMinithes(String value1, String value2) {
		return minutesBetween(value1, value2, null);
	}

	/**
	 * 按格式解析，value1 - value2 的分钟数
	 */
	public static long getMinithes(String value1, String value2, String format) {
		return minutesBetween(value1, value2, format);
	}

	/**
	 * value1 - value2 的分钟数
	 */
	public static long getDays(String value1, String value2) {
		return minutesBetween(value1, value2, null);
	}

	/**
	 * value1 - value2 的分钟数
	 */
	public static double getDays2(String value1, String value2) {
		return minutesBetween(value1, value2, null);
	}

	/**
	 * value1 - value2 的分钟数（"yyyy-MM-dd HH:mm:ss"）
	 */
	public static int getDays4(String value1, String value2) {
		return (int) minutesBetween(value1, value2, null);
	}

	/**
	 * value1 - value2 的分钟数（"yyyy-MM-dd HH:mm:ss"）
	 */
	public static long getDays5(String value1, String value2) {
		return minutesBetween(value1, value2, null);
	}

	/**
	 * end - begin 的小时数，最多两位小数，例如 "2.5"
	 */
	public static String getHours(String end, String begin) {
		// Minutes are converted to hours: end "18:00" and begin "08:30" give 570 minutes, which is
		// 9.5, shown as "9.5".
		return new DecimalFormat("0.##").format(minutesBetween(end, begin, null) / 60.0);
	}

	/**
	 * 按格式解析成毫秒数，解析不了时为 0
	 */
	public static long getStringToDate(String date, String format) {
		try {
			return new SimpleDateFormat(format).parse(date).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			// 0 is also the value for the epoch instant, so a failure can't be told apart from
			// that time.
			return 0;
		}
	}

	/**
	 * 毫秒数（字符串）转 "yyyy-MM-dd HH:mm"
	 */
	public static String timeFormatStr(String millis) {
		try {
			// A non-numeric or null string throws here and yields "".
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Long.parseLong(millis)));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * time（"HH:mm"）加（type 为 "+"）或减（"-"）minute 分钟，"HH:mm"
	 */
	public static String getTime(String time, int minute, String type) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		try {
			Calendar cal = Calendar.getInstance();
			// The time parses onto 1970-01-01, so the sum wraps past midnight: "23:50" plus 20
			// gives "00:10".
			cal.setTime(sdf.parse(time));
			cal.add(Calendar.MINUTE, "-".equals(type) ? -minute : minute);
			return sdf.format(cal.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
			return time;
		}
	}

	/******************** 时长显示 ********************/

	/**
	 * 分钟数显示成 "X小时Y分"，不足一小时时 "Y分"，例如 90 得到 "1小时30分"
	 */
	public static String formatTime(double minutes) {
		// Rounding happens before the split: 89.6 becomes 90 and gives "1小时30分". A negative total
		// such as -30 gives "-30分".
		long total = Math.round(minutes);
		long hours = total / 60;
		long mins = total % 60;
		if (hours > 0) {
			// A whole number of hours drops the minutes part, so 120 gives "2小时".
			return hours + "小时" + (mins > 0 ? mins + "分" : "");
		}
		return mins + "分";
	}

	/**
	 * 分钟数（字符串）显示成 "X小时Y分"；不是数字时原样返回
	 */
	public static String formatTime2(String minutes) {
		try {
			return formatTime(Double.parseDouble(minutes));
		} catch (Exception e) {
			// This also catches the exception thrown for null, so null comes back as null.
			return minutes;
		}
	}

	/**
	 * 服务器算好的时长（天、小时、分）拼成 "X天Y小时Z分"，为 0 或空的部分略去，全为 0 时是 "0分"
	 */
	public static String checkTime(double day, String hour, String minute) {
		StringBuilder sb = new StringBuilder();
		// NaN and non-positive days are left out, so (1.5, "2", "0") gives "1.5天2小时".
		if (!Double.isNaN(day) && day > 0) {
			sb.append(new DecimalFormat("0.##").format(day)).append("天");
		}
		if (isPositive(hour)) {
			sb.append(new DecimalFormat("0.##").format(Double.parseDouble(hour.trim()))).append("小时");
		}
		if (isPositive(minute)) {
			sb.append(new DecimalFormat("0.##").format(Double.parseDouble(minute.trim()))).append("分");
		}
		if (sb.length() == 0) {
			sb.append("0分");
		}
		return sb.toString();
	}

	private static boolean isPositive(String value) {
		try {
			// A null or non-numeric value counts as not positive.
			return value != null && Double.parseDouble(value.trim()) > 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
