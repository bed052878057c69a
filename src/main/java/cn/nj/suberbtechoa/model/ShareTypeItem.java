/*
 * Public-field holder pairing a share type's label text with an int image value.
 */
package cn.nj.suberbtechoa.model;

public class ShareTypeItem {

	public String shareTypeText;

	public int shareTypeImg;

}
