/*
 * Checks the handled tab of the approval screen as 李四. decide() posts decisions straight to the
 * pass endpoint instead of going through the dialogs, and the tests then filter the tab through
 * its popups and follow the unread dot.
 */
package cn.nj.suberbtechoa.approval;

import android.view.View;
import android.widget.ListView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.approval.fragment.Approvaled_F;
import cn.nj.suberbtechoa.oaserver.ApplyEndpoints;

import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** The requests 李四 handled, their filters and read marks. */
public class ApprovaledTest extends ApprovalTestCase {

	@Before
	public void signInAsLisi() {
		signIn("lisi", "lisi123");
		store().table(ApplyEndpoints.APPLY).clear();
		store().remove("customerChecks", "checkerId", "102");
	}

	/**
	 * Pass codes follow ApprovalTest: "1" agrees, "2" refuses, "3" forwards to the approvers given
	 * in codes.
	 */
	private void decide(String id, String approver, String pass, String codes) throws Exception {
		post("/phone/passApply.action", "apply_Id", id, "pass", pass, "apply_passer_main", "意见", "emp_code", approver,
				"apply_passer_code", codes);
	}

	/** Picks an entry of the filter popup the tap on filterId opened. */
	private void filter(ApprovalActivity approvals, int filterId, String entry) {
		click(approvals, filterId);
		ListView menu = popupList(R.id.popwin_supplier_list_lv);
		// Taps only once row() finds the entry in the popup's list.
		waitUntil(() -> row(menu, entry) >= 0);
		tap(menu, entry);
	}

	@Test
	public void handledRequestsFilterByStatusAndDepartment() throws Exception {
		// Two handled requests: 张三's agreed one and E001's refused one, so each filter should
		// leave a different one.
		decide(request("E003", "/phone/saveApply.action", "07", "研发部的申请", "E002"), "E002", "1", "");
		decide(request("E001", "/phone/saveApply.action", "07", "总经办的申请", "E002"), "E002", "2", "");
		ApprovalActivity approvals = approvals();
		list(approvals, Approvaled_F.class, 2);

		// The status filter sits behind the filter_date view; 拒绝 keeps only the refused request.
		filter(approvals, R.id.filter_date, "拒绝");
		ListView handled = list(approvals, Approvaled_F.class, 1);
		assertEquals("王经理", ((Map<?, ?>) handled.getAdapter().getItem(0)).get("approval_name"));

		filter(approvals, R.id.filter_depment, "研发部");
		waitUntil(() -> "张三".equals(((Map<?, ?>) list(approvals, Approvaled_F.class, 1).getAdapter().getItem(0)).get("approval_name")));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aForwardedRequestShowsNewsUntilOpened() throws Exception {
		String id = request("出差住宿", "E002");
		// 李四 forwards the request to E001, who then agrees. This later decision is what lights the
		// dot on 李四's handled row.
		decide(id, "E002", "3", "E001");
		decide(id, "E001", "1", "");
		ApprovalActivity approvals = approvals();
		ListView handled = list(approvals, Approvaled_F.class, 1);
		assertEquals(View.VISIBLE, handled.getAdapter().getView(0, null, handled).findViewById(R.id.read_dot).getVisibility());

		ApprovalDetailActivity detail = openRow(handled, 0, ApprovalDetailActivity.class);
		// Opening the row clears the dot and hides the operation controls, and 李四's passer entry
		// is then stored as read "1".
		assertEquals(View.GONE, handled.getAdapter().getView(0, null, handled).findViewById(R.id.read_dot).getVisibility());
		assertEquals(View.GONE, form(detail).getView().findViewById(R.id.ll_operation).getVisibility());
		Map<String, Object> mine = ((List<Map<String, Object>>) apply(id).get("passers")).get(0);
		waitUntil(() -> "1".equals(mine.get("readed")));
	}
}
