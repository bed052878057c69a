/*
 * Holds one member's code, avatar image URL and name. It is filled either by the three-argument
 * constructor or by the setters after the no-argument one.
 */
package cn.nj.suberbtechoa.model;

public class SetMemberBean {
	
	
	public SetMemberBean()
	{
		
	}
	public SetMemberBean(String memberCode,String memberImgUrl,String memberName)
	{
		super();
		this.memberCode = memberCode;
		this.memberImgUrl = memberImgUrl;
		this.memberName = memberName;
	}
	/**
	 * 人员编码
	 */
	private String memberCode;
	/**
	 * 人员头像
	 */
	private String memberImgUrl;
	/**
	 * 人员姓名
	 */
	private String memberName;
	
	public String getMemberCode() {
		return memberCode;
	}
	public void setMemberCode(String memberCode) {
		this.memberCode = memberCode;
	}
	/**
	 * The getMemberUrl/setMemberUrl pair reads and writes memberImgUrl.
	 */
	public String getMemberUrl() {
		return memberImgUrl;
	}
	public void setMemberUrl(String memberUrl) {
		this.memberImgUrl = memberUrl;
	}
	public String getMemberName() {
		return memberName;
	}
	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}
	
	
}
