package cn.nj.suberbtechoa.approval;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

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

	private ListView tabList(FragmentActivity activity, Class<? extends Fragment> tab) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (tab.isInstance(f) && f.getView() != null) {
				ListView lv = (ListView) f.getView().findViewById(R.id.listView1);
				return lv.getAdapter() == null ? null : lv;
			}
		}
		return null;
	}

	/** Taps a list row and opens the screen it starts. */
	protected <T extends android.app.Activity> T openRow(android.app.Activity from, ListView list, int position, Class<T> next) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
		return openNext(from, next);
	}

	/** The approval detail of the first pending row, with its fragment loaded. */
	protected ApprovalDetailActivity openPending(ApprovalActivity approvals, Class<? extends Fragment> tab) {
		ApprovalDetailActivity detail = openRow(approvals, list(approvals, tab, 1), 0, ApprovalDetailActivity.class);
		Fragment form = form(detail);
		waitUntil(() -> !"".equals(((TextView) form.getView().findViewById(R.id.txt_pson_name)).getText().toString()));
		return detail;
	}

	/** Taps a button of the detail fragment; returns the dialog it opened (agree / reject), if any. */
	protected Dialog tap(ApprovalDetailActivity detail, int id) {
		form(detail).getView().findViewById(id).performClick();
		idle();
		return ShadowDialog.getLatestDialog();
	}

	/** The list of the filter popup shown last. */
	protected ListView popupList() {
		return (ListView) org.robolectric.Shadows.shadowOf((android.app.Application) context()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.popwin_supplier_list_lv);
	}

	/** Ticks the named people in the multiple picker the activity started and confirms. */
	protected void pickPeople(android.app.Activity from, String... names) {
		MultipleListActivity picker = openNext(from, MultipleListActivity.class);
		ExpandableListView lv = (ExpandableListView) picker.findViewById(R.id.exlv);
		waitUntil(() -> lv.getExpandableListAdapter().getGroupCount() > 0);
		ExpandableListAdapter adapter = lv.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				android.view.View row = adapter.getChildView(g, c, false, null, lv);
				String name = ((TextView) row.findViewById(R.id.name)).getText().toString();
				if (java.util.Arrays.asList(names).contains(name)) {
					((android.widget.CheckBox) row.findViewById(R.id.cb_sel)).setChecked(true);
				}
			}
		}
		click(picker, R.id.rll_ok);
		answer(from, picker);
	}
}
