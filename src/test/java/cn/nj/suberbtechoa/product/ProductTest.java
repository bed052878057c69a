/*
 * Tests the product screens. One test downloads a product's document into the download folder and
 * opens it with a view intent. The other picks a different download folder through the folder-path
 * screen, downloads into it and opens the file. The download folder is the static
 * PathUtil.appDownPath, so its value is saved when the test instance is made and restored after
 * each test, and FileProvider's static root cache is cleared at the same time.
 */
package cn.nj.suberbtechoa.product;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ListView;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.PathUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Products listed, a product's document downloaded and opened, the download folder changed. */
public class ProductTest extends OaTestCase {

	/**
	 * Read when the instance is constructed, before any test changes the static path.
	 */
	private final String downloads = PathUtil.appDownPath;

	/** Also forgets FileProvider's roots, which it keeps from the first call; each test has a storage root of its own. */
	@After
	public void restoreDownloadFolder() {
		PathUtil.appDownPath = downloads;
		// sCache is reached by reflection; clearing it makes the next FileProvider call build its
		// roots again from the current storage root.
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
	}

	/**
	 * Opens the product list, waits for its two products, taps the named one and waits until the
	 * detail screen shows that name.
	 */
	private ProductDetailActivity openProduct(String name) {
		ProductManageActivity products = open(ProductManageActivity.class, new Intent().putExtra("title", "文档管理"));
		ListView lv = (ListView) products.findViewById(R.id.listView1);
		waitUntil(() -> lv.getAdapter().getCount() == 2);
		tap(lv, name);
		ProductDetailActivity detail = next(ProductDetailActivity.class);
		waitUntil(() -> name.equals(textOf(detail, R.id.txt_product_name)));
		return detail;
	}

	@Test
	public void documentIsDownloadedAndOpened() {
		signIn("zhangsan", "zs123456");
		ProductDetailActivity detail = openProduct("智能考勤机");
		ListView docs = (ListView) detail.findViewById(R.id.lv_document);
		assertEquals(2, docs.getAdapter().getCount());
		View row = docs.getAdapter().getView(0, null, docs);
		assertEquals("下载", textOf(row, R.id.tv_download));

		click(row.findViewById(R.id.rll_download));
		File file = new File(PathUtil.appDownPath, "考勤机使用说明.txt");
		waitUntil(file::exists);
		// A new row view is built, so the label reflects the file that now exists and reads as
		// re-download.
		View again = docs.getAdapter().getView(0, null, docs);
		assertEquals("重新下载", textOf(again, R.id.tv_download));

		click(again.findViewById(R.id.rll_open));
		Intent open = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// The opened URI's path ends with the download folder and the file name.
		assertTrue(open.getData().getPath().endsWith("download/考勤机使用说明.txt"));
	}

	@Test
	public void downloadFolderIsPickedInFilePathSet() {
		signIn("zhangsan", "zs123456");
		File folder = new File(Environment.getExternalStorageDirectory(), "产品资料");
		// mkdirs returns false when the folder already exists, so either result is accepted.
		assertTrue(folder.mkdirs() || folder.isDirectory());
		ProductDetailActivity detail = openProduct("移动办公平台");

		click(detail.findViewById(R.id.rll_folder));
		FilePathSetActivity pathSet = next(FilePathSetActivity.class);
		click(pathSet.findViewById(R.id.rllayout_change));
		Dialog picker = latestDialog();
		tap((ListView) picker.findViewById(R.id.lv_folder), "产品资料");
		click(picker.findViewById(R.id.rll_ok));
		// The picker shows the storage root under a display name, so this label differs from the
		// absolute path checked after the screen returns.
		assertEquals("/内部存储设备/产品资料", textOf(pathSet, R.id.tv_file_path));
		click(pathSet.findViewById(R.id.rll_ok));
		answer(detail, pathSet);

		assertEquals(folder.getAbsolutePath(), PathUtil.appDownPath);
		assertEquals(folder.getAbsolutePath(), textOf(detail, R.id.tv_folder_path));
		ListView docs = (ListView) detail.findViewById(R.id.lv_document);
		click(docs.getAdapter().getView(0, null, docs).findViewById(R.id.rll_download));
		waitUntil(() -> new File(folder, "移动办公平台介绍.txt").exists());
		click(docs.getAdapter().getView(0, null, docs).findViewById(R.id.rll_open));
		// The file in the picked folder is opened through a content URI.
		assertEquals("content", shadowOf(detail).getNextStartedActivity().getData().getScheme());
	}
}
