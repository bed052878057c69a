/*
 * Turns a vehicle status code and an elapsed time in minutes into a Chinese display string. go
 * splits the minutes into 30-day months, days, hours and minutes; STOP and OFFLINE pick a pattern
 * by time range, MOVING and INACTIVE give fixed text, and any other status gives an empty string.
 * main runs go with STOP over a list of range-edge values.
 */
package cn.nj.suberbtechoa.vehicle;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GpsStatus {
	
	/**
	 * 停止
	 */
	public static final int STOP 		= 0;
	
	/**
	 * 行驶中
	 */
	public static final int MOVING 		= 1;
	
	/**
	 * 离线
	 */
	public static final int OFFLINE 	= 3;
	
	/**
	 * 未激活
	 */
	public static final int INACTIVE 	= 4;	
	
	
	/**
	 * Each output line shows go's own breakdown print followed by the display text, since go
	 * prints without a newline.
	 */
	public static void main(String[] args) {
		int status = STOP;
		List<Integer> idle = new ArrayList<Integer>();
		idle.add(0);
		idle.add(1);
		idle.add(59);
		idle.add(60);
		idle.add(61);
		idle.add(1439);
		idle.add(1440);
		idle.add(1441);
		idle.add(1499);
		idle.add(1500);
		idle.add(1559);
		idle.add(1619);
		idle.add(43200);
		idle.add(43201);
		idle.add(43259);
		idle.add(43260);
		idle.add(44639);
		idle.add(44640);
		idle.add(47639);
		idle.add(259199);
		idle.add(259200);
		idle.add(259201);
		for (Integer iTime : idle) {
			try {
				System.out.println("\t\t|\t显示:"+ new GpsStatus().go(status, iTime));
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	}

	
	/**
	 * With no arguments the pattern is returned untouched rather than passed through
	 * MessageFormat.
	 */
	public String format(String pattern,Object... arguments){
		if(arguments == null || arguments.length == 0){
			return pattern;
		}else{
			return MessageFormat.format(pattern, arguments);
		}
	}
	
	/**
	 * 解析show 
	 * @throws Exception 
	 */
	public String go(int status, int time) throws Exception{
		String print = "";
		if( time < 0)
			throw new Exception();
		String patternMM = "{0}{1}分钟";
		String patternHH = "{0}{1}小时";
		String patternDD = "{0}{1}天";
		String patternMon = "{0}{1}月";
		
		String patternHHMM = "{0}{1}小时{2}分";
		String patternDDHH = "{0}{1}天{2}小时";
		String patternMonDD = "{0}{1}月{2}天";
		String patternLL = "{0}长期";
		
		Map<String, Integer> dms = new HashMap<String, Integer>();
		// Worked: 1500 gives mm 0, hh 25%24 = 1, dd 1, mon 0; 44640 gives hh 0, dd 31%30 = 1, mon
		// 1.
		int mm = time%60;
		int hh = (time - mm)/60%24;
		int dd = (time - mm - hh*60)/(24*60)%30;
		int mon = (time - mm - hh*60 - dd*24*60)/(30*24*60);
		dms.put("mm", mm);
		dms.put("hh", hh);
		dms.put("dd", dd);
		dms.put("mon", mon);
		System.out.print("实际:"+mon+"月"+dd+"天"+hh+"小时"+mm+"分钟");
		switch(status){
		case STOP :
			//停止
			if(time == 0 ) 
				print = format("静止");
			// Ranges: under an hour, under a day (1440), under 30 days (43200), under six 30-day
			// months (259200), then long-term. Only the two largest units are shown, and the
			// second is dropped when zero, so 1441 shows "静止1天" and its minute is lost.
			if( 0 < time && time < 60) 
				print = format(patternMM,"静止",dms.get("mm"));
			if( 60 <= time && time < 24*60) 
				if( dms.get("mm") == 0)
					print = format(patternHH,"静止",dms.get("hh"));
				else
					print = format(patternHHMM,"静止",dms.get("hh"),dms.get("mm"));
			if( 24*60 <= time && time < 30*24*60) 
				if( dms.get("hh") == 0)
					print = format(patternDD,"静止",dms.get("dd"));
				else
					print = format(patternDDHH,"静止",dms.get("dd"),dms.get("hh"));
			// Every number formatted in these branches is below 60, so MessageFormat adds no digit
			// grouping.
			if( 30*24*60 <= time && time < 30*24*60*6) 
				if( dms.get("dd") == 0)
					print = format(patternMon,"静止",dms.get("mon"));
				else
					print = format(patternMonDD,"静止",dms.get("mon"),dms.get("dd"));
			if( 30*24*60*6 <= time) 
				print = format(patternLL,"静止");
			
			break;
		case MOVING :
			//行驶中
			print = format("行驶中");
			break;
		case OFFLINE :
			//离线
			if(time == 0 )
				print = format("离线");
			if( 0 < time && time < 60) 
				print = format(patternMM,"离线",dms.get("mm"));
			if( 60 <= time && time < 24*60) 
				if( dms.get("mm") == 0)
					print = format(patternHH,"离线",dms.get("hh"));
				else
					print = format(patternHHMM,"离线",dms.get("hh"),dms.get("mm"));
			if( 24*60 <= time && time < 30*24*60) 
				if( dms.get("hh") == 0)
					print = format(patternDD,"离线",dms.get("dd"));
				else
					print = format(patternDDHH,"离线",dms.get("dd"),dms.get("hh"));
			if( 30*24*60 <= time && time < 30*24*60*6) 
				if( dms.get("dd") == 0)
					print = format(patternMon,"离线",dms.get("mon"));
				else
					print = format(patternMonDD,"离线",dms.get("mon"),dms.get("dd"));
			if( 30*24*60*6 <= time) 
				print = format(patternLL,"离线");
			
			break;
		case INACTIVE :
			//未激活
			print = format("未激活");
			break;
		}
		return print;
	}

	

}
