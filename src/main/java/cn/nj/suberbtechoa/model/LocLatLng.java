/*
 * One allowed check-in place: a name, a latitude and longitude pair, and a radius in meters. The
 * doubles read 0.0 until set, and the fixed version id lets a list of places be stored and
 * restored whole.
 */
package cn.nj.suberbtechoa.model;

import java.io.Serializable;

/**
 * 考勤地点：名称、纬度、经度和有效范围（米）
 */
public class LocLatLng implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private double lat;
	private double lng;
	private double precisionRange;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public double getPrecisionRange() {
		return precisionRange;
	}

	public void setPrecisionRange(double precisionRange) {
		this.precisionRange = precisionRange;
	}
}
