/*
 * Pairs an avatar address with a display name for one member. Both are set in the constructor and
 * can be changed later through the setters.
 */
package cn.nj.suberbtechoa.model;

/**
 * 建群时的成员头像和名字
 */
public class ChatMemberBean {

	private String memberUrl;
	private String memberName;

	public ChatMemberBean(String memberUrl, String memberName) {
		this.memberUrl = memberUrl;
		this.memberName = memberName;
	}

	public String getMemberUrl() {
		return memberUrl;
	}

	public void setMemberUrl(String memberUrl) {
		this.memberUrl = memberUrl;
	}

	public String getMemberName() {
		return memberName;
	}

	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}
}
