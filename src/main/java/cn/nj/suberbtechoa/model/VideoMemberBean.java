/*
 * Plain value object for a member's image URL, name and code; the no-argument constructor leaves
 * all three null until the setters run.
 */
package cn.nj.suberbtechoa.model;

public class VideoMemberBean {
	private String memberImgUrl;
	private String memberName;
	private String memberCode;

	public VideoMemberBean()
	{
		
	}
	/**
	 * Arguments come in url, name, code order and each is stored in its own field, whatever order
	 * the assignments use.
	 */
	public VideoMemberBean(String url,String name,String code)
	{
		this.memberCode=code;
		this.memberImgUrl=url;
		this.memberName=name;
	}
	public String getMemberCode() {
		return memberCode;
	}

	public void setMemberCode(String code) {
		this.memberCode = code;
	}
	
	/**
	 * The URL accessors read and write memberImgUrl.
	 */
	public String getMemberUrl() {
		return memberImgUrl;
	}

	public void setMemberUrl(String url) {
		this.memberImgUrl = url;
	}

	public String getMemberName() {
		return memberName;
	}

	public void setMemberName(String name) {
		this.memberName = name;
	}
}
