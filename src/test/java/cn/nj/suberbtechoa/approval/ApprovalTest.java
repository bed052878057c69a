/*
 * Drives the approval screens as 李四 against the in-memory store. Each test posts a request through
 * request(), opens it from the pending tab, and acts through the detail fragment's agree, reject
 * or forward controls. It then waits for the detail screen to finish and reads the stored
 * request's pass code, its passers trail and its readers. The pass codes these tests expect are
 * "0" still pending, "1" passed, "2" refused and "4" archived; a passer entry gets "3" once it is
 * forwarded.
 */
package cn.nj.suberbtechoa.approval;

import android.app.Dialog;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.approval.fragment.Approvaled_F;
import cn.nj.suberbtechoa.approval.fragment.WaitApproval_F;
import cn.nj.suberbtechoa.oaserver.ApplyEndpoints;
import cn.nj.suberbtechoa.oaserver.CustomerAssetsEndpoints;
import cn.nj.suberbtechoa.oaserver.Json;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** A pending request approved, refused or forwarded by its approver (李四). */
public class ApprovalTest extends ApprovalTestCase {

	@Before
	public void signInAsLisi() {
		signIn("lisi", "lisi123");
		// Clearing the whole apply table, not just one applicant's rows, keeps the tab counts
		// exact, since every row the tabs show was posted by the running test.
		store().table(ApplyEndpoints.APPLY).clear();
		store().remove("customerChecks", "checkerId", "102");
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> passer(String id, int i) {
		// The passers list is the approval trail: entry 0 is the first approver's decision, and a
		// forward appends the new approver's entry after it.
		return ((List<Map<String, Object>>) apply(id).get("passers")).get(i);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void agreeingWithAnArchiverArchivesTheRequest() throws Exception {
		String id = request("采购打印纸", "E002");
		ApprovalActivity approvals = approvals();
		ApprovalDetailActivity detail = openPending(approvals, WaitApproval_F.class);
		// tap returns the latest dialog, which here is the agree dialog that the button just
		// opened.
		Dialog dialog = tap(detail, R.id.rll_agree);
		dialog.findViewById(R.id.rll_select_leader).performClick();
		pickPeople(detail, "王经理");
		assertEquals("王经理", textOf(dialog, R.id.tv_value_type));
		((TextView) dialog.findViewById(R.id.et_shengpi_name)).setText("同意采购");
		dialog.findViewById(R.id.rll_submit).performClick();
		waitUntil(detail::isFinishing);

		// With an archiver picked, agreeing archives the request ("4") instead of only passing it,
		// and records the archiver as its reader.
		assertEquals("4", apply(id).get("pass"));
		assertEquals("张三", apply(id).get("sender"));
		assertEquals("E001", ((List<Map<String, Object>>) apply(id).get("readers")).get(0).get("reader_code"));
		assertEquals("同意采购", passer(id, 0).get("apply_passer_main"));
		// The decided request leaves the pending tab and appears under the handled tab.
		list(approvals, WaitApproval_F.class, 0);
		assertEquals(1, list(approvals, Approvaled_F.class, 1).getCount());
	}

	/** An archiver picked and then cancelled with the agree dialog is neither shown nor sent on the next agree. */
	@Test
	public void cancellingTheAgreeDialogForgetsThePickedArchiver() throws Exception {
		String id = request("采购白板", "E002");
		ApprovalDetailActivity detail = openPending(approvals(), WaitApproval_F.class);
		Dialog dialog = tap(detail, R.id.rll_agree);
		dialog.findViewById(R.id.rll_select_leader).performClick();
		pickPeople(detail, "王经理");
		dialog.findViewById(R.id.rll_cancel).performClick();
		Dialog again = tap(detail, R.id.rll_agree);
		// The empty value field shows that the pick was dropped with the cancelled dialog.
		assertEquals("", textOf(again, R.id.tv_value_type));
		again.findViewById(R.id.rll_submit).performClick();
		waitUntil(detail::isFinishing);

		// "1" rather than "4" proves that no archiver was sent; compare the archiving test above.
		assertEquals("1", apply(id).get("pass"));
	}

	/** Agreeing to 张三's 归还 of a borrowed asset returns it: idle again, and the 归还 is among the operations. */
	@Test
	public void agreeingToAnAssetReturnFreesTheAsset() throws Exception {
		Map<String, Object> laptop = store().find(CustomerAssetsEndpoints.THINGS, "pkId", "821");
		// Marks asset 821 as lent to 张三 (status "3") so that agreeing to the type 15 request has
		// something to give back.
		laptop.putAll(Json.map("status", "3", "tUserId", "103", "tUserName", "张三"));
		// request() posts no goods, so the asset id is attached to the stored row after posting.
		apply(request("E003", "/phone/saveApply.action", "15", "项目结束", "E002")).put("apply_goodIds", "821");
		ApprovalDetailActivity detail = openRow(list(approvals(), WaitApproval_F.class, 1), 0, ApprovalDetailActivity.class);
		waitUntil(() -> "张三".equals(textOf(form(detail).getView(), R.id.txt_apply_name)));
		tap(detail, R.id.rll_agree).findViewById(R.id.rll_submit).performClick();
		waitUntil(detail::isFinishing);

		// Agreeing returns the asset to status "1", and the newest row of the uses table records
		// the return as type "9" by 张三.
		assertEquals("1", laptop.get("status"));
		List<Map<String, Object>> uses = store().table(CustomerAssetsEndpoints.USES);
		assertEquals("9", uses.get(uses.size() - 1).get("tUseType"));
		assertEquals("张三", uses.get(uses.size() - 1).get("tUserName"));
	}

	@Test
	public void rejectingWithAnEmptyOpinionRefusesTheRequest() throws Exception {
		String id = request("报名培训", "E002");
		ApprovalDetailActivity detail = openPending(approvals(), WaitApproval_F.class);
		Dialog dialog = tap(detail, R.id.rll_reject);
		// Rejecting offers no leader picker, and an empty opinion is still accepted and stored as
		// "".
		assertEquals(android.view.View.GONE, dialog.findViewById(R.id.rll_leader_name).getVisibility());
		dialog.findViewById(R.id.rll_submit).performClick();
		waitUntil(detail::isFinishing);

		assertEquals("2", apply(id).get("pass"));
		assertEquals("2", passer(id, 0).get("pass"));
		assertEquals("", passer(id, 0).get("apply_passer_main"));
	}

	@Test
	public void forwardingHandsTheRequestToTheChosenLeader() throws Exception {
		String id = request("申请新电脑", "E002");
		ApprovalActivity approvals = approvals();
		ApprovalDetailActivity detail = openPending(approvals, WaitApproval_F.class);
		tap(detail, R.id.rll_reforward_relay);
		RelayDialogActivity relay = next(RelayDialogActivity.class);
		pickLeader(relay, R.id.rll_select_leader, "总经办", "王经理");
		type(relay, R.id.et_shengpi_name, "请王经理定");
		click(relay, R.id.rll_submit);
		answer(detail, relay);
		waitUntil(detail::isFinishing);

		// A forward keeps the request pending ("0") but moves its approver to E001. It marks 李四's
		// entry "3" and appends 王经理's entry.
		assertEquals("0", apply(id).get("pass"));
		assertEquals("E001", apply(id).get("apply_passer_code"));
		assertEquals("王经理", apply(id).get("forward_object_name"));
		assertEquals("3", passer(id, 0).get("pass"));
		assertEquals("王经理", passer(id, 1).get("apply_passer_name"));
		list(approvals, Approvaled_F.class, 1);
	}

	@Test
	public void underAWorkflowAgreeingPassesToTheNextApprover() throws Exception {
		// A workflow for type 07 routes approval E002 then E001. The finally block removes it so
		// other tests' type 07 requests keep their single approver.
		store().insert(ApplyEndpoints.WORKFLOWS, Json.map("enterpriseId", "1", "applyType", "07", "passerCodes", "E002,E001"));
		try {
			// The workflow picks the approvers, so the request is posted to the user-defined path
			// with an empty approver.
			String id = request("/phone/userDefined/saveApply.action", "07", "团建经费", "");
			ApprovalDetailActivity detail = openPending(approvals(), WaitApproval_F.class);
			// Under a workflow the forward button is hidden and the agree dialog offers no
			// archiver.
			assertEquals(android.view.View.GONE, form(detail).getView().findViewById(R.id.rll_reforward_relay).getVisibility());
			Dialog dialog = tap(detail, R.id.rll_agree);
			assertEquals(android.view.View.GONE, dialog.findViewById(R.id.rll_leader_name).getVisibility());
			dialog.findViewById(R.id.rll_submit).performClick();
			waitUntil(detail::isFinishing);

			// After 李四 agrees, the request stays pending and moves on to E001, the next code in
			// the workflow.
			assertEquals("0", apply(id).get("pass"));
			assertEquals("E001", apply(id).get("apply_passer_code"));
			assertEquals("1", passer(id, 0).get("pass"));
		} finally {
			store().remove(ApplyEndpoints.WORKFLOWS, "applyType", "07");
		}
	}

	@Test
	public void aRequestRevokedMeanwhileClosesItsDetail() throws Exception {
		String id = request("借用投影仪", "E002");
		ApprovalActivity approvals = approvals();
		// The tab is loaded before the revoke, so it still holds a row that is no longer stored.
		list(approvals, WaitApproval_F.class, 1);
		post("/phone/applyRevoke.action", "applyId", id);
		ApprovalDetailActivity detail = openRow(list(approvals, WaitApproval_F.class, 1), 0, ApprovalDetailActivity.class);
		// Opening the stale row closes the detail with the revoked toast, and the refreshed tab is
		// then empty.
		waitUntil(detail::isFinishing);
		assertEquals("该申请已撤销", ShadowToast.getTextOfLatestToast());
		assertNull(apply(id));
		list(approvals, WaitApproval_F.class, 0);
	}
}
