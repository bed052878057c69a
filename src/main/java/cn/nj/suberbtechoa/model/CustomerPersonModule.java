/*
 * Id and display-name pair for one picker option. Both start null.
 */
package cn.nj.suberbtechoa.model;

/**
 * 客户级别/人员选择的一项
 */
public class CustomerPersonModule {

	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
