/*
 * Adds deleteFile() to FileDownLoad's download and open behaviour. Unlike openFile(), deleteFile()
 * takes a full path rather than a name under appDownPath. A missing file is skipped, and a failed
 * delete is not reported.
 */
package cn.nj.suberbtechoa.file;

import android.content.Context;
import android.widget.BaseAdapter;

import cn.nj.suberbtechoa.model.Filepaths;

import java.io.File;
import java.util.List;

/**
 * 帮助文件下载：和 FileDownLoad 相同，下载到 PathUtil.appDownPath（文件名不变）；另可删除已下载的文件
 */
public class HelperFileDownLoad extends FileDownLoad {

	/**
	 * @param list    帮助文件，file_path 是服务器上的路径
	 * @param adapter 显示这些文件的列表，下载完成后刷新
	 */
	public HelperFileDownLoad(Context context, List<Filepaths> list, BaseAdapter adapter) {
		super(context, list, adapter);
	}

	/**
	 * 删除本地文件
	 */
	public static void deleteFile(String path) {
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}
}
