/*
 * Holds one vehicle trip leg: start and end times, distance as text, start and end coordinates as
 * doubles, and start and end address strings. The only constructor takes the list adapter for the
 * leg, so each entry is tied to one adapter instance from creation.
 */
package cn.nj.suberbtechoa.model;

import cn.nj.suberbtechoa.vehicle.adapter.LineItemAdapter;

/**
 * 车辆的一段行程：起止时间、里程、起止坐标和地址
 */
public class LineEntity {

	private String beginTime;
	private String endTime;
	/**
	 * Distance is kept as text, so summing legs means parsing each value first.
	 */
	private String miles;
	private double beginjd;
	private double beginwd;
	private double endjd;
	private double endwd;
	/**
	 * Address strings start null and are independent of the coordinates, so setting one pair does
	 * not fill the other.
	 */
	private String strLoc;
	private String strEndLoc;

	private LineItemAdapter adapter;

	/**
	 * @param adapter 显示这段行程的列表
	 */
	public LineEntity(LineItemAdapter adapter) {
		this.adapter = adapter;
	}

	public String getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(String beginTime) {
		this.beginTime = beginTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getMiles() {
		return miles;
	}

	public void setMiles(String miles) {
		this.miles = miles;
	}

	public double getBeginjd() {
		return beginjd;
	}

	public void setBeginjd(double beginjd) {
		this.beginjd = beginjd;
	}

	public double getBeginwd() {
		return beginwd;
	}

	public void setBeginwd(double beginwd) {
		this.beginwd = beginwd;
	}

	public double getEndjd() {
		return endjd;
	}

	public void setEndjd(double endjd) {
		this.endjd = endjd;
	}

	public double getEndwd() {
		return endwd;
	}

	public void setEndwd(double endwd) {
		this.endwd = endwd;
	}

	public String getStrLoc() {
		return strLoc;
	}

	public void setStrLoc(String strLoc) {
		this.strLoc = strLoc;
	}

	public String getStrEndLoc() {
		return strEndLoc;
	}

	public void setStrEndLoc(String strEndLoc) {
		this.strEndLoc = strEndLoc;
	}
}
