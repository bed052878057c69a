/*
 * One arming window for a camera, with text fields for the on flag, start, stop and weekday codes.
 * For example, start "22:00" and stop "06:00" with second set to true describe an overnight
 * window.
 */
package cn.nj.suberbtechoa.model;

import java.io.Serializable;

/**
 * 摄像头布防时间段：enable "1" 开启，period 是星期代码（逗号分隔），second 表示结束时间在第二天
 */
public class TimeQuantum implements Serializable {

	private static final long serialVersionUID = 1L;

	private String enable;
	private String startTime;
	private String stopTime;
	private String period;
	/**
	 * Defaults to false, so a window counts as same-day unless a caller sets it.
	 */
	private boolean second;

	public String getEnable() {
		return enable;
	}

	public void setEnable(String enable) {
		this.enable = enable;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getStopTime() {
		return stopTime;
	}

	public void setStopTime(String stopTime) {
		this.stopTime = stopTime;
	}

	public String getPeriod() {
		return period;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public boolean isSecond() {
		return second;
	}

	public void setSecond(boolean second) {
		this.second = second;
	}
}
