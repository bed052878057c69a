/*
 * Exercises registration review as the administrator, who is signed in before each test.
 * registered adds a registration row with a given audit status. detail waits for a tab's list to
 * hold the person, taps the row and waits for the detail to show the name. Agreeing goes through a
 * dialog activity whose department and employee-type pickers return results that answer passes
 * back by hand, and ends with the person stored as an employee. Refusing requires a reason, and
 * the badge test recounts unread registrations per status from the store and compares them with
 * the two tab badges.
 */
package cn.nj.suberbtechoa.regi;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.approval.ApprovalTestCase;
import cn.nj.suberbtechoa.oaserver.ApprovalEndpoints;
import cn.nj.suberbtechoa.oaserver.Json;
import cn.nj.suberbtechoa.regi.fragment.RegiReviewedFragment;
import cn.nj.suberbtechoa.regi.fragment.RegiUnreviewedFragment;
import cn.nj.suberbtechoa.widget.magicindicator.buildins.commonnavigator.titles.badge.BadgePagerTitleView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** 王经理 reviews people who registered: agrees (they become employees) or refuses. */
public class RegiReviewTest extends ApprovalTestCase {

	@Before
	public void signInAsAdmin() {
		signIn("admin", "admin123");
	}

	/**
	 * Status "0" marks a pending registration, which becomes "2" when agreed and "3" when refused.
	 * tagRead "false" keeps it counted as unread.
	 */
	private Map<String, Object> registered(String name, String mobile, String status) {
		return store().insert(ApprovalEndpoints.REGISTERS, Json.map("enterpriseId", "1", "chineseName", name, "sex", "1",
				"birthplace", "江苏南京", "mobile", mobile, "email", "", "entryDate", "2020-07-01", "promoterName", "李四",
				"createTime", "2020-06-20 10:00:00", "tagRead", "false", "auditStatus", status));
	}

	/** The review screen as the work tab opens it (menu 0308). */
	private RegiReviewActivity review() {
		return open(RegiReviewActivity.class, new Intent(context(), RegiReviewActivity.class).putExtra("title", "注册审核"));
	}

	/** The detail of the named person, opened from the tab's list. */
	private RegiDetailActivity detail(RegiReviewActivity review, Class<? extends Fragment> tab, String name) {
		// A one-element array lets the lambda keep the list it found. The list is looked up again
		// on each poll, since the tab may not be ready yet.
		ListView[] list = {null};
		waitUntil(() -> (list[0] = tabList(review, tab)) != null && row(list[0], name) >= 0);
		tap(list[0], name);
		RegiDetailActivity detail = next(RegiDetailActivity.class);
		waitUntil(() -> name.equals(textOf(detail, R.id.tx_regi_name)));
		return detail;
	}

	/** Picks an entry in RegiAgreeListActivity (started from the agree screen by tapping rowId). */
	private void choose(RegiAgreeDialogActivity agree, int rowId, String entry) {
		click(agree, rowId);
		RegiAgreeListActivity picker = next(RegiAgreeListActivity.class);
		ListView lv = (ListView) picker.findViewById(R.id.listview);
		// Waits for the adapter to be set and the entry to be listed. After confirming, answer
		// passes the picker's result back to the agree screen.
		waitUntil(() -> lv.getAdapter() != null && row(lv, entry) >= 0);
		tap(lv, entry);
		click(picker, R.id.btn_selected);
		answer(agree, picker);
	}

	@Test
	public void agreeingMakesThePersonAnEmployee() {
		Map<String, Object> person = registered("孙悦", "13900000801", "0");
		RegiReviewActivity review = review();
		RegiDetailActivity detail = detail(review, RegiUnreviewedFragment.class, "孙悦");
		// Opening the detail marks the registration read.
		assertEquals("true", person.get("tagRead"));
		click(detail, R.id.tx_regi_agree);
		RegiAgreeDialogActivity agree = next(RegiAgreeDialogActivity.class);
		choose(agree, R.id.rll_depart_name, "研发部");
		choose(agree, R.id.rrl_employee_type, "普通员工");
		click(agree, R.id.rll_submit);
		waitUntil(agree::isFinishing);
		// Passing the agree screen's result to the detail is what closes the detail.
		answer(detail, agree);

		assertEquals(true, detail.isFinishing());
		assertEquals("2", person.get("auditStatus"));
		Map<String, Object> employee = store().find("employees", "mobile", "13900000801");
		// The picked department and employee type are stored as ids 12 and 03.
		assertEquals("12", employee.get("deptId"));
		assertEquals("03", employee.get("roleId"));
		assertEquals("孙悦", employee.get("chineseName"));
		// A newly opened review screen now lists the person under the reviewed tab.
		detail(review(), RegiReviewedFragment.class, "孙悦");
	}

	@Test
	public void refusingNeedsAReasonAndClosesTheRegistration() {
		Map<String, Object> person = registered("周琪", "13900000802", "0");
		RegiDetailActivity detail = detail(review(), RegiUnreviewedFragment.class, "周琪");
		click(detail, R.id.tx_regi_disagree);
		RegiDisagreeDialogActivity disagree = next(RegiDisagreeDialogActivity.class);
		click(disagree, R.id.rll_submit);
		// Submitting without a reason is refused with a toast.
		assertEquals("审批意见不能为空!", ShadowToast.getTextOfLatestToast());

		type(disagree, R.id.et_disagree_reason, "资料不全");
		click(disagree, R.id.rll_submit);
		waitUntil(disagree::isFinishing);
		answer(detail, disagree);
		assertEquals(true, detail.isFinishing());
		assertEquals("3", person.get("auditStatus"));
		// The reason is stored on the registration along with status "3".
		assertEquals("资料不全", person.get("refuseReason"));
	}

	@Test
	public void eachTabShowsItsOwnUnreadCount() {
		// Adds an unread refused registration, so the reviewed count is at least one.
		registered("吴昊", "13900000803", "3");
		int pending = 0;
		int reviewed = 0;
		for (Map<String, Object> r : new ArrayList<Map<String, Object>>(store().table(ApprovalEndpoints.REGISTERS))) {
			if (!"true".equals(r.get("tagRead"))) {
				// Unread rows with status "0" count for the pending tab, and every other status
				// counts for the reviewed tab.
				if ("0".equals(r.get("auditStatus"))) {
					pending++;
				} else {
					reviewed++;
				}
			}
		}
		RegiReviewActivity review = review();
		// The pending badge is expected to be empty at zero, while the reviewed badge is compared
		// as a number even when it is 0.
		String[] expected = {pending == 0 ? "" : String.valueOf(pending), String.valueOf(reviewed)};
		waitUntil(() -> expected[0].equals(badge(review, 0)) && expected[1].equals(badge(review, 1)));
	}

	/** The text of a tab's count badge ("" without one). */
	private String badge(RegiReviewActivity review, int tab) {
		// The badge titles are taken in order from the indicator. A tab without a title, or a
		// title without a badge, reads as "".
		List<View> titles = views(review.findViewById(R.id.magic_indicator1), BadgePagerTitleView.class::isInstance);
		View badge = titles.size() <= tab ? null : ((BadgePagerTitleView) titles.get(tab)).getBadgeView();
		return badge == null ? "" : ((TextView) badge).getText().toString();
	}
}
