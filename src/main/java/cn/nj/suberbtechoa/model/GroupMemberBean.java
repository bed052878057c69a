/*
 * Public fields let the member picker toggle isCheck in place. It is false for every newly built
 * member.
 */
package cn.nj.suberbtechoa.model;

/**
 * 群成员选择里的一个人：编码、头像地址、姓名及其是否选中
 */
public class GroupMemberBean {

	public String usrCode;
	public String imgUrl;
	public String psonName;
	public boolean isCheck;

	public GroupMemberBean(String usrCode, String imgUrl, String psonName) {
		this.usrCode = usrCode;
		this.imgUrl = imgUrl;
		this.psonName = psonName;
	}
}
