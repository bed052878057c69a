/*
 * Tests customer visits: recordVisit fills NewBaiFangActivity by picking a customer, a visit type
 * and the current location, and saves it. The first test checks the stored VISITS row, then opens
 * the visit records list and the newest visit's details. The second test records a visit as 张三 and
 * signs in as admin, whose unread visits are shown by CustomerFragment inside Host; opening one
 * makes the fragment report through OnChangeUnReadNums, removes the row from the list and adds
 * E001 to the visit's readers.
 */
package cn.nj.suberbtechoa.customer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.customer.fragment.CustomerFragment;
import cn.nj.suberbtechoa.main.OnChangeUnReadNums;
import cn.nj.suberbtechoa.oaserver.CustomerAssetsEndpoints;
import cn.nj.suberbtechoa.timechk.CustomerManageActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A visit recorded, listed, opened, and read from the unread visits list. */
public class VisitTest extends OaTestCase {

	/** Hosts the unread visits as the program's host would: it learns when a visit has been read. */
	public static class Host extends FragmentActivity implements OnChangeUnReadNums {
		/**
		 * Every index passed to setUnReadRecordNums, in call order; the unread test waits for
		 * index 2.
		 */
		final List<Integer> changed = new ArrayList<Integer>();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// commitNow runs the transaction at once, so the fragment's views exist when the
			// activity is open.
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new CustomerFragment()).commitNow();
		}

		@Override
		public void setUnReadRecordNums(int index, String nums) {
			changed.add(index);
		}
	}

	private Map<String, Object> visitWith(String content) {
		return store().find(CustomerAssetsEndpoints.VISITS, "content", content);
	}

	private void recordVisit(String content) {
		NewBaiFangActivity visit = open(NewBaiFangActivity.class, new Intent().putExtra("title", "客户拜访"));
		click(visit.findViewById(R.id.layout_customer));
		CustomerManageActivity customers = next(CustomerManageActivity.class);
		ListView lv = (ListView) customers.findViewById(R.id.listView1);
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
		tap(lv, "南京示例贸易公司");
		click(customers.findViewById(R.id.rl_new));
		// rl_new on the customer screen returns the tapped customer, which answer hands back to
		// the visit form.
		answer(visit, customers);
		assertEquals("南京示例贸易公司", textOf(visit, R.id.txt_customer));

		click(visit.findViewById(R.id.layout_type));
		// The visit type is picked from the list in the dialog that layout_type opens.
		tap((ListView) latestDialog().findViewById(R.id.widget_select_item_list), "当面拜访");
		type(visit, R.id.et_sy, content);
		type(visit, R.id.et_jg, "客户有意向");
		click(visit.findViewById(R.id.rll_ok));
		// Saving is refused until a location has been fetched.
		assertEquals("请获取所在的位置！", ShadowToast.getTextOfLatestToast());

		click(visit.findViewById(R.id.layout_local));
		// Once located, tv_loc shows text starting with 纬度, and saving then succeeds and finishes
		// the form.
		waitUntil(() -> textOf(visit, R.id.tv_loc).startsWith("纬度"));
		click(visit.findViewById(R.id.rll_ok));
		waitUntil(visit::isFinishing);
		assertEquals("添加拜访客户成功！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void visitIsRecordedListedAndOpened() {
		signIn("zhangsan", "zs123456");
		recordVisit("介绍考勤机");
		Map<String, Object> saved = visitWith("介绍考勤机");
		// 当面拜访 is stored as visit_type "1" and 南京示例贸易公司 as customerId "831"; the location text
		// starts with the latitude.
		assertEquals("1", saved.get("visit_type"));
		assertEquals("831", saved.get("customerId"));
		assertTrue(String.valueOf(saved.get("locationArea")).startsWith("纬度32.06"));

		CustomerListActivity hub = open(CustomerListActivity.class, new Intent().putExtra("title", "客户管理"));
		click(hub.findViewById(R.id.layout_baifang));
		BaiFangJiLuActivity records = next(BaiFangJiLuActivity.class);
		ListView lv = (ListView) records.findViewById(R.id.listView1);
		waitUntil(() -> lv.getAdapter().getCount() > 0);
		// Position 0 holds the newest visit; no row view is needed for the click.
		lv.performItemClick(null, 0, 0); // the newest visit
		BaiFangDetailActivity detail = next(BaiFangDetailActivity.class);
		assertEquals("介绍考勤机", textOf(detail, R.id.content));
		assertEquals("当面拜访", textOf(detail, R.id.baifang_type));
		assertEquals("南京示例贸易公司", textOf(detail, R.id.txt_company));
	}

	@Test
	public void anotherEmployeesVisitIsUnreadUntilOpened() {
		signIn("zhangsan", "zs123456");
		recordVisit("回访打印机客户");
		signIn("admin", "admin123");
		Host host = open(Host.class);
		RecyclerView rv = (RecyclerView) host.findViewById(R.id.listview);
		// As in the customer list, position 0 is not a visit, so more than one item means visits
		// have loaded.
		waitUntil(() -> rv.getAdapter().getItemCount() > 1);
		int rows = rv.getAdapter().getItemCount();
		// Layout binds the rows so the holder at position 1 exists to click.
		rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 1080, 1920);
		click(rv.findViewHolderForAdapterPosition(1).itemView);
		BaiFangDetailActivity detail = next(BaiFangDetailActivity.class);
		waitUntil(() -> host.changed.contains(2));
		// The opened visit is no longer unread, so the list is one row shorter.
		assertEquals(rows - 1, rv.getAdapter().getItemCount());
		// The visit shown is found by its content, and E001, the signed-in admin, is now among its
		// readers.
		assertTrue(((List<?>) visitWith(textOf(detail, R.id.content)).get("readers")).contains("E001"));
	}
}
