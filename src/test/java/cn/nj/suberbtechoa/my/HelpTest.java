package cn.nj.suberbtechoa.my;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.PathUtil;

import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Help: HelpActivity → the help documents (getHelperInfo) → download → the manual in the PDF view. */
public class HelpTest extends OaTestCase {

	@Test
	public void helpDocumentDownloadsAndOpensAsPdf() {
		signIn("zhangsan", "zs123456");
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		help.findViewById(R.id.rll_feedback).performClick();
		assertEquals(FeedBackActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
		help.findViewById(R.id.rll_help_file).performClick();
		Intent docs = shadowOf(help).getNextStartedActivity();
		assertEquals(HelperListActivity.class.getName(), docs.getComponent().getClassName());

		HelperListActivity list = Robolectric.buildActivity(HelperListActivity.class, docs).setup().get();
		ListView files = list.findViewById(R.id.listView1);
		waitUntil(() -> files.getAdapter().getCount() == 3);

		View row = files.getAdapter().getView(2, null, files);
		File local = new File(PathUtil.appDownPath, "移动办公操作手册.pdf");
		local.delete();
		row.findViewById(R.id.rll_download).performClick();
		waitUntil(() -> local.exists() && local.length() > 0);

		files.getAdapter().getView(2, null, files).findViewById(R.id.rll_open).performClick();
		Intent manual = shadowOf(list).getNextStartedActivity();
		assertEquals(UserManualActivity.class.getName(), manual.getComponent().getClassName());
		assertEquals(local.getPath(), manual.getStringExtra("filePath"));
		UserManualActivity pdf = Robolectric.buildActivity(UserManualActivity.class, manual).setup().get();
		assertNotNull((PDFView) pdf.findViewById(R.id.pdfView));
		assertTrue(!pdf.isFinishing());
	}
}
