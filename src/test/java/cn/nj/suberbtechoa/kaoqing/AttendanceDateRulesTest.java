package cn.nj.suberbtechoa.kaoqing;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.utils.CalendarUtil;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The date arithmetic the attendance screens rest on: CalendarUtil as BuKaActivity, TimeCheckActivity and the
 *  statistics screens use it. */
public class AttendanceDateRulesTest extends OaTestCase {

	@Test
	public void makeUpDayDefaultsToTheLastWorkingDay() {
		// BuKaActivity.setBginDay: on a Monday the default make-up day is the Friday before, on a Sunday the Friday
		assertEquals("2020-06-05", new CalendarUtil(2020, 6, 8).lastFirday());
		assertEquals("2020-06-05", new CalendarUtil(2020, 6, 7).getDay2(-2));
		assertEquals("2020-06-09", new CalendarUtil(2020, 6, 10).getYesterday());
		assertEquals("星期一", CalendarUtil.getWeek("2020-06-08"));
		// the month the make-up window starts in, and month ends for the month popups
		assertEquals("2020-05", CalendarUtil.getMonth("2020-06-10 09:00:00", -1));
		assertEquals("2019-12", CalendarUtil.getMonth("2020-01-31 09:00:00", -1));
		assertEquals(29, CalendarUtil.getDaysByYearMonth(2020, 2));
	}

	@Test
	public void fifteenMinuteGuardCountsWholeMinutes() {
		// TimeCheckActivity refuses a punch while getDays5(now, last) < 15
		assertEquals(14, CalendarUtil.getDays5("2020-06-08 09:14:59", "2020-06-08 09:00:00"));
		assertEquals(15, CalendarUtil.getDays5("2020-06-08 09:15:00", "2020-06-08 09:00:00"));
		assertEquals("1小时30分", CalendarUtil.formatTime(90));
	}
}
