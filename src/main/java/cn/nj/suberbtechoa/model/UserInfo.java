/*
 * Plain holder for one contact-list person: ids, display name, picture, phone, working status and
 * two pinyin strings. Every field is a String that starts as null and is read and written only
 * through its paired getter and setter.
 */
package cn.nj.suberbtechoa.model;

/**
 * 通讯录人员；pinyin、firstPinyin 用于排序和索引
 */
public class UserInfo {

	private String id;
	private String code;
	private String name;
	private String picture;
	private String telephone;
	private String workingStatus;
	private String pinyin;
	/**
	 * Kept exactly as given. Nothing here derives it or pinyin from name, so whoever fills the
	 * object must set both before any sorting or indexing.
	 */
	private String firstPinyin;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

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

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getWorkingStatus() {
		return workingStatus;
	}

	public void setWorkingStatus(String workingStatus) {
		this.workingStatus = workingStatus;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public String getFirstPinyin() {
		return firstPinyin;
	}

	public void setFirstPinyin(String firstPinyin) {
		this.firstPinyin = firstPinyin;
	}
}
