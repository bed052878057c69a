/*
 * Static helpers for leave requests: a display label, a numeric length, and the next working day
 * after a date string.
 */
package cn.nj.suberbtechoa.utils;

import java.text.ParseException;

public class QinjiaUtil {

	/**
	 * 获取假别值
	 * 
	 * @param day
	 *            天
	 * @param hours
	 *            小时
	 * @param mins
	 *            分钟
	 * @param leave_name
	 *            假别类型(年假、调休、病假等)
	 * @return
	 */
	public static String getTypeValue(String day, String hours, String mins,
			String leave_name) {
		String value = "";
		// A "0" part is skipped, but nonzero minutes with hours "0" still add "0小时": day "1",
		// hours "0", mins "30" gives "1天0小时30分".
		if (!"0".equals(day)) {
			value += day + "天";
		}
		if (!"0".equals(hours)) {
			value += hours + "小时";
		}
		if (!"0".equals(mins)) {
			if ("0".equals(hours)) {
				value += hours + "小时";
			}
			value += mins + "分";
		}

		String type = "";
		if ("年假".equals(leave_name)  ||
				"调休".equals(leave_name)) {
			type = "剩余";
		} else if ("事假".equals(leave_name) ||
			"病假".equals(leave_name) || "工伤假".equals(leave_name)) {
			type = "累计";
		} else if ("婚假".equals(leave_name) ||
			"产假".equals(leave_name) ||
			"陪产假".equals(leave_name) ||
			"丧假".equals(leave_name)) {
			type = "总计";
		}
		// All three parts "0" gives "0天"; leave names outside the three lists get no prefix.
		if (!"".equals(value)) {
		} else {
			value += "0天";
		}
		return type+value;
		
	}
	
	
	/**
	 * 计算假别申请的时长，最终统一为分钟
	 * @param day 
	 * @param hours
	 * @param mins
	 * @return
	 */
	public static double getNum(String day, String hours, String mins, String leave_name){
		//婚产丧假以天为单位
		double num = Double.parseDouble(day)*8*60+Double.parseDouble(hours)*60+Double.parseDouble(mins);
		// Other types count minutes on an 8-hour day (1 day, 2 hours, 30 mins gives 630); these
		// four return the day count alone.
		if("婚假".equals(leave_name) ||
			"产假".equals(leave_name) ||
			"陪产假".equals(leave_name) ||
			"丧假".equals(leave_name)) {
			num = Double.parseDouble(day);
		}
		return num;
	}
	
	/**
	 * 获取下一个工作日
	 * @param day
	 * @return
	 */
	public static String getNextWorkDay(String day){
		String time = "";
		if(day.split(" ").length == 2){
			time = " "+day.split(" ")[1];
		}
		
		CalendarUtil utils = new CalendarUtil(day);
		String week = CalendarUtil.getWeek(day);
		String date = "";
		// Friday and Saturday use getNextWeekMonday, other days getSecondDay; on ParseException
		// only the kept time part is returned.
		if("星期五".equals(week)||"星期六".equals(week)){
			try {
				 date = utils.getNextWeekMonday();
			} catch (ParseException e) {
				date = "";
			}
		}else{
			 date = utils.getSecondDay();
		}
		
		return date+time;
	}

}
