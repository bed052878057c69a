/*
 * Measures and empties the app's internal and external cache directories by walking their files
 * recursively. getCacheSize also saves the total it computes to the "myuser" preferences.
 */
package cn.nj.suberbtechoa.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * 应用缓存（内部和外部缓存目录，包括图片缓存）的大小和清理
 */
public class DataCleanManager {

	/**
	 * 计算缓存大小（字节），存到 "myuser" 的 "cache_size" 并返回
	 */
	public static long getCacheSize(Context context) {
		long size = getFolderSize(context.getCacheDir());
		// getExternalCacheDir can return null when external storage is unavailable, and
		// getFolderSize counts that as 0.
		size += getFolderSize(context.getExternalCacheDir());
		SharedPreferences sp = context.getSharedPreferences("myuser", Context.MODE_PRIVATE);
		// commit writes synchronously, so the value is stored before the method returns.
		sp.edit().putLong("cache_size", size).commit();
		return size;
	}

	/**
	 * 清除内部和外部缓存目录下的所有文件
	 */
	public static void cleanInternalCache(Context context) {
		deleteFilesIn(context.getCacheDir());
		deleteFilesIn(context.getExternalCacheDir());
	}

	private static long getFolderSize(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		// listFiles returns null when the directory can't be read, and that case adds nothing.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += getFolderSize(child);
			}
		}
		return size;
	}

	private static void deleteFilesIn(File dir) {
		if (dir == null || !dir.isDirectory()) {
			return;
		}
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					// A directory is emptied first because File.delete fails on a non-empty one.
					// The two cache roots are never deleted, only their contents.
					deleteFilesIn(child);
				}
				child.delete();
			}
		}
	}
}
