/*
 * One field check-in record: employee id and name, time, area, remark, and a list of attached file
 * strings. Every field starts null until its setter runs.
 */
package cn.nj.suberbtechoa.model;

import java.util.List;

/**
 * 外勤签到记录
 */
public class OutSideListBean {

	private String employeeId;
	private String employeeName;
	private String signInTime;
	private String signInArea;
	private String remark;
	private List<String> signInFile;

	public String getEmployeeId() {
		return employeeId;
	}

	public void setEmployeeId(String employeeId) {
		this.employeeId = employeeId;
	}

	public String getEmployeeName() {
		return employeeName;
	}

	public void setEmployeeName(String employeeName) {
		this.employeeName = employeeName;
	}

	public String getSignInTime() {
		return signInTime;
	}

	public void setSignInTime(String signInTime) {
		this.signInTime = signInTime;
	}

	public String getSignInArea() {
		return signInArea;
	}

	public void setSignInArea(String signInArea) {
		this.signInArea = signInArea;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * Null when never set rather than an empty list, so callers must check before looping over the
	 * attachments.
	 */
	public List<String> getSignInFile() {
		return signInFile;
	}

	public void setSignInFile(List<String> signInFile) {
		this.signInFile = signInFile;
	}
}
