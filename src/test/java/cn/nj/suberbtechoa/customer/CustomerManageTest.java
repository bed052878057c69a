/*
 * Tests the older customer screens: a customer typed into CustomerDetailActivity gets its level
 * from CustomerLevelActivity and is saved. The saved row stores B级客户 as vip "2"; the list then
 * reloads and, tapped, opens the customer again with that stored level shown under its display
 * name.
 */
package cn.nj.suberbtechoa.customer;

import android.widget.ListView;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.oaserver.CustomerAssetsEndpoints;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;

/** The older customer screens, with the customer level chosen in CustomerLevelActivity. */
public class CustomerManageTest extends OaTestCase {

	@Test
	public void customerSavedWithTheChosenLevelIsListedAndShown() {
		signIn("admin", "admin123");
		CustomerManageActivity manage = open(CustomerManageActivity.class);
		ListView lv = (ListView) manage.findViewById(R.id.listView1);
		// The adapter is null until the first load.
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
		click(manage.findViewById(R.id.rl_new));
		CustomerDetailActivity detail = next(CustomerDetailActivity.class);
		type(detail, R.id.et_customer_name, "老界面新客户");
		type(detail, R.id.et_customer_addr, "南京市建邺区江东中路5号");
		type(detail, R.id.et_customer_pson, "周经理");
		type(detail, R.id.et_phone, "13700001111");

		click(detail.findViewById(R.id.layout_level));
		CustomerLevelActivity level = next(CustomerLevelActivity.class);
		// Opened from layout_level, the picker is titled 客户类型.
		assertEquals("客户类型", textOf(level, R.id.txt_tips));
		tap((ListView) level.findViewById(R.id.lv_level), "B级客户");
		answer(detail, level);
		assertEquals("B级客户", textOf(detail, R.id.txt_level));
		click(detail.findViewById(R.id.txt_submit));
		waitUntil(detail::isFinishing);

		Map<String, Object> saved = store().find(CustomerAssetsEndpoints.CUSTOMERS, "customer_name", "老界面新客户");
		assertEquals("2", saved.get("vip"));
		// the list reloads on the screen's broadcast and opens the customer with its level
		waitUntil(() -> row(lv, "老界面新客户") >= 0);
		tap(lv, "老界面新客户");
		CustomerDetailActivity shown = next(CustomerDetailActivity.class);
		waitUntil(() -> "老界面新客户".equals(textOf(shown, R.id.et_customer_name)));
		// The stored vip "2" picked as B级客户 is shown as 重要客户 when the customer is reopened.
		assertEquals("重要客户", textOf(shown, R.id.txt_level));
	}
}
