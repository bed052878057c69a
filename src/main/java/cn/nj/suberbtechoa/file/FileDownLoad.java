/*
 * Downloads attachments described by Filepaths records into PathUtil.appDownPath and opens them
 * from there with another app. start() checks the index and the path, turns a relative server path
 * into a full URL with fileUrl(), and hands it to download(). download() writes to a ".download"
 * temp file, renames it to the attachment's bare file name on success, and refreshes the adapter.
 * openFile() looks up that same bare name, so a file saved by download() is found again by its
 * original name.
 */
package cn.nj.suberbtechoa.file;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.model.Filepaths;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.FileUtil;
import cn.nj.suberbtechoa.utils.PathUtil;
import cn.nj.suberbtechoa.utils.ToastUtils;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import org.apache.http.Header;

import java.io.File;
import java.util.List;

/**
 * 附件下载：把列表中的文件下载到 PathUtil.appDownPath（文件名不变），完成后刷新列表；打开已下载的文件
 */
public class FileDownLoad {

	private Context context;
	private List<Filepaths> list;
	private BaseAdapter adapter;

	/**
	 * @param list    附件，file_path 是文件地址（完整地址或服务器上的相对路径）
	 * @param adapter 显示这些附件的列表，下载完成后刷新
	 */
	public FileDownLoad(Context context, List<Filepaths> list, BaseAdapter adapter) {
		this.context = context;
		this.list = list;
		this.adapter = adapter;
	}

	/**
	 * 下载第 position 个附件
	 */
	public void start(int position) {
		// A null list or an out-of-range index, negative or too large, is ignored without any
		// message.
		if (list == null || position < 0 || position >= list.size()) {
			return;
		}
		Filepaths filepath = list.get(position);
		Object path = filepath.getFile_path();
		if (path == null || "".equals(path.toString())) {
			ToastUtils.showToast(context, "文件地址为空");
			return;
		}
		download(context, fileUrl(path.toString()), filepath.getFile_name(), adapter);
	}

	/**
	 * 打开已下载的文件
	 */
	public void OpenDownFile(String fileName) {
		openFile(context, fileName);
	}

	/**
	 * 服务器上的相对路径加上 ContentLink.URL_PATH，完整地址不变
	 */
	static String fileUrl(String path) {
		if (path.startsWith("http://") || path.startsWith("https://")) {
			return path;
		}
		return ContentLink.URL_PATH + (path.startsWith("/") ? "" : "/") + path;
	}

	/**
	 * 下载 url 到 PathUtil.appDownPath/fileName：先写临时文件，成功后改名，然后刷新 adapter
	 */
	static void download(final Context context, final String url, final String fileName, final BaseAdapter adapter) {
		download(context, url, fileName, adapter, true);
	}

	private static void download(final Context context, final String url, final String fileName, final BaseAdapter adapter, final boolean retry) {
		FileUtil.createDir(PathUtil.appDownPath);
		// Only the last path segment is kept, so "docs/a.pdf" is saved as appDownPath/a.pdf, with
		// a.pdf.download as its temp file.
		final String name = new File(fileName).getName();
		final File target = new File(PathUtil.appDownPath, name);
		final File temp = new File(PathUtil.appDownPath, name + ".download");
		ToastUtils.showToast(context, "开始下载");
		AsyncHttpUtils client = new AsyncHttpUtils(context);
		client.get(url, new FileAsyncHttpResponseHandler(temp) {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
				temp.delete();
				// 凭证过期时换取新凭证后重新下载一次
				if (statusCode == 401 && retry) {
					AsyncHttpUtils.ExchangeToken(context);
					download(context, url, fileName, adapter, false);
				} else {
					ToastUtils.showToast(context, "下载失败");
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				// Any existing file is deleted first, because File.renameTo is not guaranteed to
				// replace an existing target.
				if (target.exists()) {
					target.delete();
				}
				if (file.renameTo(target)) {
					ToastUtils.showToast(context, "下载完成");
				} else {
					ToastUtils.showToast(context, "下载失败");
				}
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * 用能打开该类型文件的应用打开 PathUtil.appDownPath/fileName
	 */
	static void openFile(Context context, String fileName) {
		File file = new File(PathUtil.appDownPath, new File(fileName).getName());
		if (!file.exists()) {
			ToastUtils.showToast(context, "文件不存在，请先下载");
			return;
		}
		Uri uri;
		try {
			uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
		} catch (RuntimeException e) {
			// 没有配置 FileProvider 时只能用文件地址
			uri = Uri.fromFile(file);
		}
		String type = null;
		int dot = fileName.lastIndexOf(".");
		if (dot >= 0) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase());
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, type == null ? "*/*" : type);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// Starting an activity from a context that is not an Activity requires
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			ToastUtils.showToast(context, "没有可以打开该文件的应用");
		}
	}
}
