/*
 * Reads a text file bundled in the app's assets and returns its whole content as one string,
 * decoded as UTF-8.
 */
package cn.nj.suberbtechoa.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 读取 assets 下的 json 文件
 */
public class GetJsonDataUtil {

	/**
	 * assets 下文件的全部内容（UTF-8），读不出时为 ""
	 */
	public String getJson(Context context, String fileName) {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine strips line endings, so each line gets "\n" back; the result ends with
				// "\n" whenever the file has at least one line.
				sb.append(line).append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// On a read failure this returns whatever was read before it, which is "" if the file
		// could not be opened at all.
		return sb.toString();
	}
}
