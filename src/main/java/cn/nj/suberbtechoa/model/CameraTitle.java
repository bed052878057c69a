/*
 * Plain holder for one camera group: id, group name, enterprise id, employee id and gLevel. Every
 * field is a String and stays null until set, so a numeric level must be parsed by the caller.
 */
package cn.nj.suberbtechoa.model;

/**
 * 摄像头分组
 */
public class CameraTitle {

	private String pkId;
	private String groupName;
	private String entId;
	private String empId;
	private String gLevel;

	public String getPkId() {
		return pkId;
	}

	public void setPkId(String pkId) {
		this.pkId = pkId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getEntId() {
		return entId;
	}

	public void setEntId(String entId) {
		this.entId = entId;
	}

	public String getEmpId() {
		return empId;
	}

	public void setEmpId(String empId) {
		this.empId = empId;
	}

	public String getgLevel() {
		return gLevel;
	}

	public void setgLevel(String gLevel) {
		this.gLevel = gLevel;
	}
}
