package cn.nj.suberbtechoa.file;

import android.content.Context;
import android.widget.BaseAdapter;

import cn.nj.suberbtechoa.model.Filepaths;
import cn.nj.suberbtechoa.utils.ToastUtils;

import java.io.File;
import java.util.List;

/**
 * 帮助文件下载：和 FileDownLoad 相同，下载到 PathUtil.appDownPath（文件名不变）；另可删除已下载的文件
 */
public class HelperFileDownLoad {

	private Context context;
	private List<Filepaths> list;
	private BaseAdapter adapter;

	/**
	 * @param list    帮助文件，file_path 是服务器上的路径
	 * @param adapter 显示这些文件的列表，下载完成后刷新
	 */
	public HelperFileDownLoad(Context context, List<Filepaths> list, BaseAdapter adapter) {
		this.context = context;
		this.list = list;
		this.adapter = adapter;
	}

	/**
	 * 下载第 position 个文件
	 */
	public void start(int position) {
		if (list == null || position < 0 || position >= list.size()) {
			return;
		}
		Filepaths filepath = list.get(position);
		Object path = filepath.getFile_path();
		if (path == null || "".equals(path.toString())) {
			ToastUtils.showToast(context, "文件地址为空");
			return;
		}
		FileDownLoad.download(context, FileDownLoad.fileUrl(path.toString()), filepath.getFile_name(), adapter);
	}

	/**
	 * 打开已下载的文件
	 */
	public void OpenDownFile(String fileName) {
		FileDownLoad.openFile(context, fileName);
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
