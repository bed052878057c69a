/*
 * Drives the archive screens against the simulated OA server. Each test files a request and passes
 * it through the apply endpoints, then opens the archive activities and checks grid counts, list
 * rows, read markers and the stored apply record. Setup empties the apply table before signing in,
 * so every count on screen comes only from requests the test itself creates.
 */
package cn.nj.suberbtechoa.archives;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.approval.ApprovalTestCase;
import cn.nj.suberbtechoa.oaserver.ApplyEndpoints;

import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** Requests archived to 王经理, opened and answered with a receipt. */
public class ArchivesTest extends ApprovalTestCase {

	@Before
	public void signInAsAdmin() {
		// Clearing comes before sign-in so that requests left by other tests cannot raise the
		// badge count of "1" checked on the finance tile.
		store().table(ApplyEndpoints.APPLY).clear();
		signIn("admin", "admin123");
	}

	/** A request of 张三 that 李四 passed and archived to 王经理; returns its id. */
	private String archived(String type, String main) throws Exception {
		// The returned id is the key that later lookups through apply(id) and reader(id) use.
		String id = request("E003", "/phone/saveApply.action", type, main, "E002");
		// The pass call names the id that was just saved, so it has to follow the save call.
		post("/phone/passApply.action", "apply_Id", id, "pass", "1", "apply_passer_main", "同意", "emp_code", "E002",
				"apply_passer_code", "E001", "sender_code", "E003", "sender_name", "张三");
		return id;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> reader(String id) {
		// Only the first entry of the record's readers list is read; each request here names one
		// passer code, so one reader is expected.
		return ((List<Map<String, Object>>) apply(id).get("readers")).get(0);
	}

	@Test
	public void anArchivedExpenseIsOpenedAndAnsweredWithAReceipt() throws Exception {
		String id = archived("05", "报销差旅费");
		ArchivesActivity archives = open(ArchivesActivity.class,
				new Intent(context(), ArchivesActivity.class).putExtra("title", "存档管理"));
		GridView grid = (GridView) archives.findViewById(R.id.gridview);
		// The grid fills after the screen opens, so the test polls until the adapter exists and
		// holds all three tiles.
		waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
		// getView builds a fresh row from the adapter at position 1, the tile that is then checked
		// as the finance tile.
		View finance = grid.getAdapter().getView(1, null, grid);
		assertEquals("财务申请", textOf(finance, R.id.tv_apply_name));
		assertEquals("1", textOf(finance, R.id.tv_budge_nums));
		grid.performItemClick(finance, 1, 1);
		ArchivesApply2ListActivity list = next(ArchivesApply2ListActivity.class);

		ListView lv = list(list, 1);
		assertEquals(View.VISIBLE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.read_dot).getVisibility());
		ArchivesApplyDetailActivity detail = openRow(lv, 0, ArchivesApplyDetailActivity.class);
		// After the detail screen opens, the same row is rebuilt without its dot, and the server
		// record's readed flag reads "1". Opening a request marks it read both on screen and on
		// the server.
		assertEquals(View.GONE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.read_dot).getVisibility());
		View form = form(detail).getView();
		waitUntil(() -> "张三".equals(textOf(form, R.id.txt_apply_name)));
		assertEquals("1", reader(id).get("readed"));

		// The confirm button opens the reply dialog. Once its result reaches the detail screen,
		// the record's pass field turns "5", the reply text is stored on the reader, and the
		// button hides.
		click(form.findViewById(R.id.rll_ok));
		ReplyDialogActivity reply = next(ReplyDialogActivity.class);
		type(reply, R.id.et_content, "已收到，下周付款");
		click(reply, R.id.rll_submit);
		answer(detail, reply);
		waitUntil(() -> "5".equals(apply(id).get("pass")));
		assertEquals("已收到，下周付款", reader(id).get("replyContent"));
		waitUntil(() -> form.findViewById(R.id.rll_ok).getVisibility() == View.GONE);
	}

	@Test
	public void theAdminListFiltersReceiptsFromPlainArchives() throws Exception {
		String answered = archived("07", "已回执的申请");
		archived("01", "未回执的申请");
		// A reply is posted straight to the server for only the first request, so the receipt
		// filter has exactly one of the two listed rows to keep.
		post("/phone/replyApplyReader.action", "apply_id", answered, "reader_code", "E001", "reader_content", "收到");
		ArchivesApplyListActivity list = open(ArchivesApplyListActivity.class,
				new Intent(context(), ArchivesApplyListActivity.class).putExtra("title", "行政申请").putExtra("type", "1"));
		list(list, 2);

		click(list, R.id.filter_status);
		// Choosing the receipt option shrinks the list from 2 rows to 1, and that row shows its
		// content with the "内容: " prefix.
		tap(popupList(R.id.popwin_supplier_list_lv), "回执");
		ListView lv = list(list, 1);
		assertEquals("内容: 已回执的申请", textOf(lv.getAdapter().getView(0, null, lv), R.id.txt_content));
	}
}
