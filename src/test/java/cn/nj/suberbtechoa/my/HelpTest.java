/*
 * Drives the help screen as a test: after sign-in it checks that the feedback row leads to the
 * feedback screen, then opens the help-file list and waits for its three entries. It downloads the
 * third entry into the app download folder and opens it in the PDF viewer screen, checking the
 * path passed in the "filePath" extra.
 */
package cn.nj.suberbtechoa.my;

import android.view.View;
import android.widget.ListView;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.PathUtil;

import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Help: HelpActivity → the help documents (getHelperInfo) → download → the manual in the PDF view. */
public class HelpTest extends OaTestCase {

	@Test
	public void helpDocumentDownloadsAndOpensAsPdf() {
		signIn("zhangsan", "zs123456");
		HelpActivity help = open(HelpActivity.class);
		help.findViewById(R.id.rll_feedback).performClick();
		nextIntent(FeedBackActivity.class);
		help.findViewById(R.id.rll_help_file).performClick();
		HelperListActivity list = next(HelperListActivity.class);
		ListView files = list.findViewById(R.id.listView1);
		// The list fills asynchronously, so the test polls until the adapter holds three entries
		// before building a row.
		waitUntil(() -> files.getAdapter().getCount() == 3);

		View row = files.getAdapter().getView(2, null, files);
		File local = new File(PathUtil.appDownPath, "移动办公操作手册.pdf");
		// Any earlier copy is deleted first, so the wait below proves that this click downloaded
		// the file; delete just returns false when there is none.
		local.delete();
		row.findViewById(R.id.rll_download).performClick();
		waitUntil(() -> local.exists() && local.length() > 0);

		files.getAdapter().getView(2, null, files).findViewById(R.id.rll_open).performClick();
		UserManualActivity pdf = next(UserManualActivity.class);
		assertEquals(local.getPath(), pdf.getIntent().getStringExtra("filePath"));
		assertNotNull((PDFView) pdf.findViewById(R.id.pdfView));
		assertTrue(!pdf.isFinishing());
	}
}
