/*
 * One node of a region tree: an id, a name, and children of the same type. A node whose children
 * were never set returns null, not an empty list.
 */
package cn.nj.suberbtechoa.model;

import java.util.List;

/**
 * 省市区数据（assets/province2.json）的一项：省的 children 是市，市的 children 是区
 */
public class JsonBean {

	private String id;
	private String name;
	private List<JsonBean> children;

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

	public List<JsonBean> getChildren() {
		return children;
	}

	public void setChildren(List<JsonBean> children) {
		this.children = children;
	}

	/**
	 * 选择器里显示的文字
	 */
	public String getPickerViewText() {
		// Returns the bare name, so the picker shows the place name without its id.
		return name;
	}
}
