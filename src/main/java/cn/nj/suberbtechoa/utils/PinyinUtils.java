/*
 * Turns a string into lowercase initials: ASCII characters are lowercased, and any other character
 * is mapped through its two-byte GB2312 code to a letter, falling back to "#".
 */
package cn.nj.suberbtechoa.utils;

import java.io.UnsupportedEncodingException;

/**
 * 汉字转拼音首字母。
 * 按 GB2312 一级汉字（按拼音排序）的编码区间查首字母；英文字母转小写，其他字符原样保留。
 * 不在一级汉字里的字（二级汉字按部首排序）得到 "#"。
 */
public class PinyinUtils {

	/** 各拼音首字母在 GB2312 一级汉字中的起始编码 */
	private static final int[] GB_CODES = { 45217, 45253, 45761, 46318, 46826, 47010, 47297, 47614, 48119,
			49062, 49324, 49896, 50371, 50614, 50622, 50906, 51387, 51446, 52218, 52698, 52980, 53689, 54481 };
	/**
	 * Index i here goes with GB_CODES[i], so both arrays must keep the same length and order.
	 */
	private static final char[] GB_LETTERS = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k', 'l', 'm',
			'n', 'o', 'p', 'q', 'r', 's', 't', 'w', 'x', 'y', 'z' };
	/** 一级汉字的结束编码（不含） */
	private static final int GB_END = 55290;

	/**
	 * 字符串中每个汉字换成拼音首字母，例如 "张三" 得到 "zs"，"Tom" 得到 "tom"
	 */
	public static String getPingYin(String input) {
		if (input == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (char c : input.toCharArray()) {
			if (c < 128) {
				sb.append(Character.toLowerCase(c));
			} else {
				sb.append(getFirstLetter(c));
			}
		}
		return sb.toString();
	}

	/**
	 * A character that GB2312 cannot encode becomes a single replacement byte, so the length check
	 * gives "#" for it. The table is searched from the end for the last start code not above the
	 * character's code; for example, a code of 45300 is ≥ 45253 but < 45761, which gives 'b'.
	 */
	private static char getFirstLetter(char c) {
		try {
			byte[] bytes = String.valueOf(c).getBytes("GB2312");
			if (bytes.length < 2) {
				return '#';
			}
			// Joins the two bytes into an unsigned big-endian value; & 0xff stops bytes above 127
			// from sign-extending into negative numbers.
			int code = ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff);
			if (code < GB_CODES[0] || code >= GB_END) {
				return '#';
			}
			for (int i = GB_CODES.length - 1; i >= 0; i--) {
				if (code >= GB_CODES[i]) {
					return GB_LETTERS[i];
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return '#';
	}
}
