/*
 * Tests the current customer screens: adding a customer from the list, the checks on the detail
 * form, and a staff member's change that only takes effect once reviewed. Helpers open the list
 * through the customer hub, pick values on CustomerLevelActivity and hand its result back, and
 * fill every field the form requires. The review test runs in two sign-ins: 张三 saves a change that
 * becomes a row in CHECKS while the customer row stays as it was, then admin opens that check by
 * its pkId, passes it, and the new address appears on the customer row.
 */
package cn.nj.suberbtechoa.customer;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.oaserver.CustomerAssetsEndpoints;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Customers listed, created, changed under review and reviewed, against the OA stand-in. */
public class CustomerInfoTest extends OaTestCase {

	/** The customer list as the customer hub (work tile 0306) opens it, loaded. */
	private CustomerInfoListActivity openList() {
		// The hub takes its title from the "title" extra; layout_customer leads to the customer
		// list.
		CustomerListActivity hub = open(CustomerListActivity.class, new Intent().putExtra("title", "客户管理"));
		click(hub.findViewById(R.id.layout_customer));
		CustomerInfoListActivity list = next(CustomerInfoListActivity.class);
		RecyclerView rv = (RecyclerView) list.findViewById(R.id.listview);
		// Position 0 is not a customer row (the loops over rows start at 1), so more than one item
		// means customers have loaded.
		waitUntil(() -> rv.getAdapter().getItemCount() > 1);
		return list;
	}

	/** Picks `name` in CustomerLevelActivity opened by tapping `field` of the detail screen. */
	private void chooseLevel(Activity detail, int field, String name) {
		click(detail.findViewById(field));
		CustomerLevelActivity level = next(CustomerLevelActivity.class);
		tap((ListView) level.findViewById(R.id.lv_level), name);
		// Delivers the picker's result to the detail screen, which shows the chosen name.
		answer(detail, level);
	}

	private void fillRequired(CustomerInfoDetailActivity detail, String name, String phone) {
		click(detail.findViewById(R.id.et_customer_area));
		// Accepting the area dialog as it opens takes its first choice, which starts with 北京市.
		click(find(latestDialog().getWindow().getDecorView(), "确定"));
		type(detail, R.id.et_customer_name, name);
		type(detail, R.id.et_customer_addr, "南京市秦淮区中山南路1号");
		type(detail, R.id.et_customer_pson, "刘经理");
		type(detail, R.id.et_phone, phone);
		// The two picks here are the ones the saved row stores as vip "2" and customerprofile "A".
		chooseLevel(detail, R.id.txt_type, "B级客户");
		chooseLevel(detail, R.id.txt_level, "普通客户");
	}

	private static Map<String, Object> customerNamed(String name) {
		return store().find(CustomerAssetsEndpoints.CUSTOMERS, "customer_name", name);
	}

	@Test
	public void newCustomerIsSavedAndListed() {
		signIn("admin", "admin123");
		CustomerInfoListActivity list = openList();
		RecyclerView rv = (RecyclerView) list.findViewById(R.id.listview);
		int rows = rv.getAdapter().getItemCount();
		click(list.findViewById(R.id.rl_new));
		CustomerInfoDetailActivity detail = next(CustomerInfoDetailActivity.class);

		fillRequired(detail, "南京新客户科技", "13911112222");
		assertTrue(textOf(detail, R.id.et_customer_area).startsWith("北京市"));
		click(detail.findViewById(R.id.txt_submit));
		waitUntil(detail::isFinishing);

		Map<String, Object> saved = customerNamed("南京新客户科技");
		assertEquals("2", saved.get("vip"));
		assertEquals("A", saved.get("customerprofile"));
		// The follower saved is 王经理, the same person later picked as checker with id "101".
		assertEquals("王经理", saved.get("followerName"));
		answer(list, detail);
		// Handing the result back makes the list reload, with exactly one row more.
		waitUntil(() -> rv.getAdapter().getItemCount() == rows + 1);
	}

	@Test
	public void requiredFieldsAreRefused() {
		signIn("admin", "admin123");
		CustomerInfoDetailActivity detail = open(CustomerInfoDetailActivity.class,
				new Intent().putExtra("type", "isnew"));
		assertFalse(detail.findViewById(R.id.btn_confirm).isShown()); // 确定 is the review's, in commit_layout
		type(detail, R.id.et_customer_name, "没有区域的客户");
		click(detail.findViewById(R.id.txt_submit));
		// The area is checked before the other fields, so a form with only a name is refused for
		// it.
		assertEquals("请输入区域信息！", ShadowToast.getTextOfLatestToast());

		// "1391111" has seven digits, which fails the phone check once every other field is
		// filled.
		fillRequired(detail, "号码不对的客户", "1391111");
		click(detail.findViewById(R.id.txt_submit));
		assertEquals("手机号格式有误！", ShadowToast.getTextOfLatestToast());
		// After pending work runs the screen is still open and no row carries the name.
		idle();
		assertFalse(detail.isFinishing());
		assertEquals(null, customerNamed("号码不对的客户"));
	}

	@Test
	public void staffChangeWaitsForTheCheckerAndIsAppliedWhenPassed() {
		signIn("zhangsan", "zs123456"); // role "03": a change to a company customer is reviewed
		CustomerInfoListActivity list = openList();
		RecyclerView rv = (RecyclerView) list.findViewById(R.id.listview);
		// Measuring and laying out at 1080x1920 makes the RecyclerView bind its rows; without it
		// findViewHolderForAdapterPosition gives null.
		rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 1080, 1920);
		String name = "南京示例贸易公司"; // a company-owned (kind C) customer
		// Starts at 1 to skip position 0, which is not a customer.
		for (int i = 1; i < rv.getAdapter().getItemCount(); i++) {
			View row = rv.findViewHolderForAdapterPosition(i).itemView;
			if (find(row, name) != null) {
				click(row);
				break;
			}
		}
		CustomerInfoDetailActivity detail = next(CustomerInfoDetailActivity.class);
		waitUntil(() -> name.equals(textOf(detail, R.id.et_customer_name)));

		// Edit makes the fields changeable and btn_confirm pressable.
		click(detail.findViewById(R.id.txt_edit));
		type(detail, R.id.et_customer_addr, "南京市江宁区新地址9号");
		click(detail.findViewById(R.id.btn_confirm));
		// A change under review needs a reason, so confirming without one is refused.
		assertEquals("请输入修改事由！", ShadowToast.getTextOfLatestToast());
		type(detail, R.id.et_customer_reason, "客户搬迁");
		// The follower field opens the list of checkers to pick from.
		click(detail.findViewById(R.id.txt_follow_pson));
		CustomerPersonActivity checkers = next(CustomerPersonActivity.class);
		ListView lv = (ListView) checkers.findViewById(R.id.lv_level);
		waitUntil(() -> lv.getAdapter().getCount() > 0);
		tap(lv, "王经理");
		answer(detail, checkers);
		click(detail.findViewById(R.id.btn_confirm));
		waitUntil(detail::isFinishing);

		// One CHECKS row holds the change, with the picked 王经理 (101) as checker.
		List<Map<String, Object>> checks = store().findAll(CustomerAssetsEndpoints.CHECKS, "reason", "客户搬迁");
		assertEquals(1, checks.size());
		assertEquals("101", checks.get(0).get("checkerId"));
		// Until the check is passed, the customer row keeps its old address.
		assertFalse("南京市江宁区新地址9号".equals(customerNamed(name).get("customer_addr")));

		// the checker opens the change from the approval list and passes it
		signIn("admin", "admin123");
		// In isApproval mode the screen loads the check row named by apply_id and shows the
		// proposed values with their reason.
		CustomerInfoDetailActivity review = open(CustomerInfoDetailActivity.class, new Intent()
				.putExtra("type", "isApproval").putExtra("apply_id", String.valueOf(checks.get(0).get("pkId"))));
		waitUntil(() -> "南京市江宁区新地址9号".equals(textOf(review, R.id.et_customer_addr)));
		assertEquals("客户搬迁", textOf(review, R.id.et_customer_reason));
		// The review result is picked on the same level screen; 通过 passes the change.
		chooseLevel(review, R.id.txt_follow_result, "通过");
		type(review, R.id.et_beizhu2, "同意修改");
		click(review.findViewById(R.id.btn_confirm));
		waitUntil(review::isFinishing);
		// Passing copies the new address onto the customer and sets the check's isAgree to "1".
		assertEquals("南京市江宁区新地址9号", customerNamed(name).get("customer_addr"));
		assertEquals("1", checks.get(0).get("isAgree"));
	}
}
