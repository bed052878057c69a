/*
 * Orders users by their full getPinyin string using case-sensitive String.compareTo, and logs each
 * compared pair to standard output.
 */
package cn.nj.suberbtechoa.utils;

import cn.nj.suberbtechoa.model.UserInfo;

import java.util.Comparator;

public class PinyinComparator implements Comparator<UserInfo> {

	@Override
	public int compare(UserInfo o1, UserInfo o2) {
		o1.getFirstPinyin().toUpperCase().charAt(0);
		o2.getFirstPinyin().toUpperCase().charAt(0);

		System.out.println("o1" + o1.getPinyin() + "---o2" + o2.getPinyin());

		return o1.getPinyin().compareTo(o2.getPinyin());
	}

}
