/*
 * Dialog for choosing a folder under external storage. show() lists the root and opens the dialog.
 * A row tap calls listFolder with either the parent or the chosen child, which rebuilds
 * folderNames in place and refreshes the adapter that wraps that same list. mCurrent always holds
 * the folder on screen, and the OK row hands its absolute path to PickPathEvent. show() must run
 * before any tap, because mCurrent is null until the first listFolder call.
 */
package cn.nj.suberbtechoa.product;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 文件夹选择框：从存储根目录开始逐级进入子文件夹，确定后把当前文件夹的路径交给 PickPathEvent。
 */
public class FolderFilePicker {

	/**
	 * Name of the sentinel row. It cannot clash with a real folder, because listFolder skips every
	 * name that starts with a dot.
	 */
	private static final String PARENT = "..";

	private Activity mActivity;
	private PickPathEvent mPickPathEvent;
	private Dialog dialog;
	private TextView txtFolderPath;
	private ArrayAdapter<String> adapter;
	private List<String> folderNames = new ArrayList<String>();
	/**
	 * 根目录以上不再返回
	 */
	private File mRoot = Environment.getExternalStorageDirectory();
	private File mCurrent;

	public FolderFilePicker(Activity activity, PickPathEvent pickPathEvent) {
		this.mActivity = activity;
		this.mPickPathEvent = pickPathEvent;
		initDialog();
	}

	private void initDialog() {
		dialog = new Dialog(mActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_folder_picker);
		txtFolderPath = (TextView) dialog.findViewById(R.id.tv_folder_path);
		ListView lvFolder = (ListView) dialog.findViewById(R.id.lv_folder);
		adapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1, folderNames);
		lvFolder.setAdapter(adapter);
		lvFolder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = folderNames.get(position);
				if (PARENT.equals(name)) {
					// The ".." row exists only below the root, and navigation starts at the root,
					// so going up never passes above mRoot.
					listFolder(mCurrent.getParentFile());
				} else {
					listFolder(new File(mCurrent, name));
				}
			}
		});
		RelativeLayout rllOk = (RelativeLayout) dialog.findViewById(R.id.rll_ok);
		rllOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Dismisses first, then reports the folder currently listed, which is the root if
				// the user never moved.
				mPickPathEvent.onPickEvent(mCurrent.getAbsolutePath());
			}
		});
		RelativeLayout rllCancel = (RelativeLayout) dialog.findViewById(R.id.rll_cancel);
		rllCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * 列出文件夹下的子文件夹（不含隐藏文件夹），不在根目录时第一行是返回上一级
	 */
	private void listFolder(File folder) {
		mCurrent = folder;
		folderNames.clear();
		// Compared by absolute path, so the root gets no ".." row and navigation cannot climb out
		// of it.
		if (!mRoot.getAbsolutePath().equals(folder.getAbsolutePath())) {
			folderNames.add(PARENT);
		}
		List<String> names = new ArrayList<String>();
		// listFiles returns null for a folder it cannot read. In that case only the ".." row is
		// shown.
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory() && !f.getName().startsWith(".")) {
					names.add(f.getName());
				}
			}
		}
		// Sorted in plain String order, so uppercase names come first: "Music" sorts before
		// "download".
		Collections.sort(names);
		folderNames.addAll(names);
		adapter.notifyDataSetChanged();
		// The root prefix is swapped for a display label. With root /storage/emulated/0, the
		// folder /storage/emulated/0/DCIM shows as /内部存储设备/DCIM.
		txtFolderPath.setText(folder.getAbsolutePath().replace(mRoot.getAbsolutePath(), "/内部存储设备"));
	}

	public void show() {
		listFolder(mRoot);
		dialog.show();
	}

	public interface PickPathEvent {
		void onPickEvent(String resultPath);
	}
}
