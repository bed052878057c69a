/*
 * One node of an asset category tree. Nesting comes only from each node's childMenu list, while
 * parentCode and parentName point upward by value and are not checked against that nesting. The
 * two boolean flags start false and change only through their setters. The class is Serializable
 * with a fixed serialVersionUID of 1L, so whole subtrees can be passed as serialized objects.
 */
package cn.nj.suberbtechoa.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 资产分类（可有下级分类）
 */
public class ZiCanMenu implements Serializable {

	private static final long serialVersionUID = 1L;

	private String code;
	private String name;
	/**
	 * Depth as supplied by the caller. Nothing here checks it against how deep the node actually
	 * sits in childMenu.
	 */
	private int level;
	private String parentCode;
	private String parentName;
	private String createTime;
	private boolean selected;
	/**
	 * Independent of selected: setting one never touches the other.
	 */
	private boolean checkboxSelected;
	/**
	 * 没有下级时是空表（页面遍历每一级的下级）
	 */
	private List<ZiCanMenu> childMenu = new ArrayList<ZiCanMenu>();

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getParentCode() {
		return parentCode;
	}

	public void setParentCode(String parentCode) {
		this.parentCode = parentCode;
	}

	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isCheckboxSelected() {
		return checkboxSelected;
	}

	public void setCheckboxSelected(boolean checkboxSelected) {
		this.checkboxSelected = checkboxSelected;
	}

	public List<ZiCanMenu> getChildMenu() {
		return childMenu;
	}

	/**
	 * Stores the caller's list reference itself, so later changes to that list show up in this
	 * node. Passing null gives up the empty-list default described on the field.
	 */
	public void setChildMenu(List<ZiCanMenu> childMenu) {
		this.childMenu = childMenu;
	}
}
