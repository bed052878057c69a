/*
 * Public fields let callers toggle isCheck in place. It starts false on construction.
 */
package cn.nj.suberbtechoa.model;

/**
 * 公告范围里的一个部门及其是否选中
 */
public class DataBean {

	public String deptID;
	public String deptName;
	public boolean isCheck;

	public DataBean(String deptID, String deptName) {
		this.deptID = deptID;
		this.deptName = deptName;
	}
}
