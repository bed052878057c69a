package cn.nj.suberbtechoa.customer;

import android.content.Intent;
import android.widget.ListView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.oaserver.CustomerAssetsEndpoints;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;

/** Job 3 of issue 8: the older customer screens, with the customer level chosen in CustomerLevelActivity. */
public class CustomerManageTest extends ScreenTestCase {

	@Test
	public void customerSavedWithTheChosenLevelIsListedAndShown() {
		signIn("admin", "admin123");
		CustomerManageActivity manage = start(CustomerManageActivity.class, new Intent());
		ListView lv = (ListView) manage.findViewById(R.id.listView1);
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
		click(manage.findViewById(R.id.rl_new));
		CustomerDetailActivity detail = follow(manage, CustomerDetailActivity.class);
		type(detail, R.id.et_customer_name, "老界面新客户");
		type(detail, R.id.et_customer_addr, "南京市建邺区江东中路5号");
		type(detail, R.id.et_customer_pson, "周经理");
		type(detail, R.id.et_phone, "13700001111");

		click(detail.findViewById(R.id.layout_level));
		CustomerLevelActivity level = follow(detail, CustomerLevelActivity.class);
		assertEquals("客户类型", text(level, R.id.txt_tips));
		pick((ListView) level.findViewById(R.id.lv_level), "B级客户");
		answer(detail, level);
		assertEquals("B级客户", text(detail, R.id.txt_level));
		click(detail.findViewById(R.id.txt_submit));
		waitUntil(detail::isFinishing);

		Map<String, Object> saved = server().store().find(CustomerAssetsEndpoints.CUSTOMERS, "customer_name", "老界面新客户");
		assertEquals("2", saved.get("vip"));
		// the list reloads on the screen's broadcast and opens the customer with its level
		waitUntil(() -> rowShown(lv));
		pick(lv, "老界面新客户");
		CustomerDetailActivity shown = follow(manage, CustomerDetailActivity.class);
		waitUntil(() -> "老界面新客户".equals(text(shown, R.id.et_customer_name)));
		assertEquals("重要客户", text(shown, R.id.txt_level));
	}

	private static boolean rowShown(ListView lv) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (find(lv.getAdapter().getView(i, null, lv), "老界面新客户") != null) {
				return true;
			}
		}
		return false;
	}
}
