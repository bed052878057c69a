/*
 * Fixed paths under the external storage root, computed once when the class loads; the download
 * and temp folders sit inside the superb folder.
 */
package cn.nj.suberbtechoa.utils;

import android.os.Environment;

public class PathUtil {

	/**
	 * 得到一个app的存放目录
	 */
	public static String appPath = Environment.getExternalStorageDirectory()
			+ "/superb";
	/**
	 * SD卡根目录路径
	 */
	public static String appPath2 = Environment.getExternalStorageDirectory()
			+ "";
	/**
	 * 下载路径
	 */
	public static String appDownPath = appPath + "/download";
	/**
	 * 临时存放路径
	 */
	public static String appTempPath = appPath + "/temp";
}
