/*
 * File helpers: a check that external storage is mounted, directory creation, turning a file or
 * content Uri into a path, and spotting images by file extension.
 */
package cn.nj.suberbtechoa.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtil {

	/**
	 * 外部存储（SD卡）是否可用
	 */
	public static boolean ExistSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 创建目录（含上级目录），已存在时不做什么
	 */
	public static void createDir(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			// The result of mkdirs is not checked, so a failure passes silently.
			dir.mkdirs();
		}
	}

	/**
	 * Uri 对应的本地文件路径：file:// 或无 scheme 的取路径，content:// 的从媒体库查，查不到时为 null
	 */
	public static String getRealPathFromUri(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		String scheme = uri.getScheme();
		// A Uri with no scheme is treated as a plain file path.
		if (scheme == null || "file".equalsIgnoreCase(scheme)) {
			return uri.getPath();
		}
		if ("content".equalsIgnoreCase(scheme)) {
			Cursor cursor = null;
			try {
				String[] projection = { MediaStore.MediaColumns.DATA };
				// A content Uri is looked up through its DATA column. The method returns null if
				// the cursor is empty, the column is missing or the query throws.
				cursor = context.getContentResolver().query(uri, projection, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
					if (index >= 0) {
						return cursor.getString(index);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The finally block closes the cursor even after the early return inside the try.
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return null;
	}

	/**
	 * 按扩展名判断是否图片（见 ImageType.images），例如 "a.jpg" 为 true
	 */
	public static boolean isImage(String fileName) {
		if (fileName == null) {
			return false;
		}
		int dot = fileName.lastIndexOf(".");
		// A name with no dot, or one ending in a dot, has no extension.
		if (dot < 0 || dot == fileName.length() - 1) {
			return false;
		}
		// lastIndexOf picks the final extension, and it is upper-cased before the exact match, so
		// "a.tar.jpg" is checked as "JPG".
		String ext = fileName.substring(dot + 1).toUpperCase();
		for (String type : ImageType.images) {
			if (type.equals(ext)) {
				return true;
			}
		}
		return false;
	}
}
