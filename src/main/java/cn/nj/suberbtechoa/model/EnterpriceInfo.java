/*
 * Carries company-wide settings as plain strings. These are names, the end date of the usage term,
 * the work, lunch and overtime clock times, a camera sub-account and a group size limit. Being
 * Serializable lets the whole object be written out as one value and read back elsewhere.
 */
package cn.nj.suberbtechoa.model;

import java.io.Serializable;

/**
 * 企业信息：登录时保存（SharedPerferenceUtil QIYEINFO），考勤、申请、通讯录等处读取
 */
public class EnterpriceInfo implements Serializable {

	/** 企业名称 */
	private String enterpriseName;
	/** 企业简称 */
	private String smipleName;
	/** 使用期限截止日 yyyy-MM-dd */
	private String termTime;
	/** 上班时间 HH:mm */
	private String beginTimeShangBan;
	/** 下班时间 HH:mm */
	private String endTimeShangBan;
	/** 午休开始 HH:mm */
	private String beginTimewuxiu;
	/** 午休结束 HH:mm */
	private String endTimewuxiu;
	/** 加班开始 HH:mm */
	private String beginTimeJiaBan;
	/** 摄像头平台子账号 */
	private String hikAccountId;
	/** 群人数上限 */
	private String numOfGroup;

	public String getEnterpriseName() {
		return enterpriseName;
	}

	public void setEnterpriseName(String enterpriseName) {
		this.enterpriseName = enterpriseName;
	}

	public String getSmipleName() {
		return smipleName;
	}

	public void setSmipleName(String smipleName) {
		this.smipleName = smipleName;
	}

	/**
	 * The zero-padded yyyy-MM-dd form means two such strings compare by date with a plain
	 * String.compareTo.
	 */
	public String getTermTime() {
		return termTime;
	}

	public void setTermTime(String termTime) {
		this.termTime = termTime;
	}

	/**
	 * Times are kept as "HH:mm" text, so "09:00" versus "18:30" compares correctly as strings. Any
	 * arithmetic on them needs parsing first.
	 */
	public String getBeginTimeShangBan() {
		return beginTimeShangBan;
	}

	public void setBeginTimeShangBan(String beginTimeShangBan) {
		this.beginTimeShangBan = beginTimeShangBan;
	}

	public String getEndTimeShangBan() {
		return endTimeShangBan;
	}

	public void setEndTimeShangBan(String endTimeShangBan) {
		this.endTimeShangBan = endTimeShangBan;
	}

	public String getBeginTimewuxiu() {
		return beginTimewuxiu;
	}

	public void setBeginTimewuxiu(String beginTimewuxiu) {
		this.beginTimewuxiu = beginTimewuxiu;
	}

	public String getEndTimewuxiu() {
		return endTimewuxiu;
	}

	public void setEndTimewuxiu(String endTimewuxiu) {
		this.endTimewuxiu = endTimewuxiu;
	}

	public String getBeginTimeJiaBan() {
		return beginTimeJiaBan;
	}

	public void setBeginTimeJiaBan(String beginTimeJiaBan) {
		this.beginTimeJiaBan = beginTimeJiaBan;
	}

	public String getHikAccountId() {
		return hikAccountId;
	}

	public void setHikAccountId(String hikAccountId) {
		this.hikAccountId = hikAccountId;
	}

	/**
	 * Returned as text, so callers must parse it before comparing it with a member count. A null
	 * or non-numeric value fails that parse.
	 */
	public String getNumOfGroup() {
		return numOfGroup;
	}

	public void setNumOfGroup(String numOfGroup) {
		this.numOfGroup = numOfGroup;
	}
}
