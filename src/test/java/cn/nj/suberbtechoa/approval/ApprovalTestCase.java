package cn.nj.suberbtechoa.approval;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.apply.ApplyTestCase;
import cn.nj.suberbtechoa.oaserver.ApplyEndpoints;

import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

/** Steps the approval, archive and registration tests share. */
public abstract class ApprovalTestCase extends ApplyTestCase {

	/** 张三 (E003) asks for something of type 07 as the forms send it, waiting for approver; returns its id. */
	protected String request(String main, String approver) throws Exception {
		return request("/phone/saveApply.action", "07", main, approver);
	}

	protected String request(String path, String type, String main, String approver) throws Exception {
		return request("E003", path, type, main, approver);
	}

	protected String request(String applicant, String path, String type, String main, String approver) throws Exception {
		post(path, "apply_type", type, "apply_name", "", "emp_code", applicant, "apply_passer_code", approver,
				"apply_main", main, "apply_remark", "", "apply_file", "", "s_time", monday(0) + " 09:00",
				"e_time", "", "apply_money", "100");
		List<Map<String, Object>> rows = applies(applicant);
		return String.valueOf(rows.get(rows.size() - 1).get("pkId"));
	}

	protected Map<String, Object> apply(String id) {
		return store().find(ApplyEndpoints.APPLY, "pkId", id);
	}

	/** The approval screen as the work tab opens it (menu 0304). */
	protected ApprovalActivity approvals() {
		return open(ApprovalActivity.class, new Intent(context(), ApprovalActivity.class).putExtra("title", "审批管理"));
	}

	/** The list of a tab (WaitApproval_F or Approvaled_F) once it shows rows rows. */
	protected ListView list(FragmentActivity activity, Class<? extends Fragment> tab, int rows) {
		waitUntil(() -> tabList(activity, tab) != null && tabList(activity, tab).getAdapter().getCount() == rows);
		return tabList(activity, tab);
	}

	protected ListView tabList(FragmentActivity activity, Class<? extends Fragment> tab) {
		Fragment f = fragment(activity, tab);
		ListView lv = f == null ? null : (ListView) f.getView().findViewById(R.id.listView1);
		return lv == null || lv.getAdapter() == null ? null : lv;
	}

	/** Taps a list row and opens the screen it starts. */
	protected <T extends Activity> T openRow(ListView list, int position, Class<T> screen) {
		clickRow(list, position);
		return next(screen);
	}

	/** The approval detail of the first pending row, with its fragment loaded. */
	protected ApprovalDetailActivity openPending(ApprovalActivity approvals, Class<? extends Fragment> tab) {
		ApprovalDetailActivity detail = openRow(list(approvals, tab, 1), 0, ApprovalDetailActivity.class);
		Fragment form = form(detail);
		waitUntil(() -> !"".equals(textOf(form.getView(), R.id.txt_pson_name)));
		return detail;
	}

	/** Taps a button of the detail fragment; returns the dialog it opened (agree / reject), if any. */
	protected Dialog tap(ApprovalDetailActivity detail, int id) {
		click(form(detail).getView().findViewById(id));
		return ShadowDialog.getLatestDialog();
	}
}
