/*
 * Covers the company-settings screens that deal with the enterprise itself. A maintainer account
 * searches the enterprise list, opens a match's details and binds it, which stores the
 * enterprise's code and ids in shared preferences. The search box's refusal of empty and
 * wildcard-only text is checked on its own. An administrator changes the enterprise's attendance
 * weekdays through WeekListActivity, whose result is handed back to the settings screen by hand.
 * The week picker's four-day minimum is also checked directly.
 */
package cn.nj.suberbtechoa.qiye;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.SelectValue;
import cn.nj.suberbtechoa.widget.SearchEditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Company settings: a maintainer binds an enterprise; the enterprise's attendance days. */
public class EnterpriseTest extends QiyeTestCase {

	private QiyeBangdingListActivity enterpriseList() {
		signIn("weihu", "weihu123", true);
		// Location permissions are granted before the screen is built, so its setup already runs
		// with them held.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION);
		// work tile 0401 of a maintainer
		return Robolectric.buildActivity(QiyeBangdingListActivity.class,
				new Intent(context(), QiyeBangdingListActivity.class).putExtra("title", "企业信息")).setup().get();
	}

	private static void search(QiyeBangdingListActivity screen, String text) {
		SearchEditText box = (SearchEditText) screen.findViewById(R.id.searchEditText1);
		box.setText(text);
		// The query starts from the keyboard's search action, fired here after the text is set.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	@Test
	public void maintainerFindsAnEnterpriseAndBindsIt() {
		QiyeBangdingListActivity screen = enterpriseList();
		ListView list = (ListView) screen.findViewById(R.id.listView1);
		search(screen, "没有这家");
		// With no match, rll_cnt becomes visible and the adapter holds zero rows.
		waitUntil(() -> screen.findViewById(R.id.rll_cnt).getVisibility() == View.VISIBLE);
		assertEquals(0, list.getAdapter().getCount());
		// Wrapped in percent signs the text yields exactly one enterprise, while "%%" alone is
		// refused in enterpriseSearchNeedsRealText.
		search(screen, "%示例%");
		waitUntil(() -> list.getAdapter().getCount() == 1);

		// Builds a fresh row view from the adapter instead of relying on the ListView having laid
		// out its children.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("南京示例科技有限公司", ((TextView) row.findViewById(R.id.txt_name)).getText().toString());
		// The content area opens the details, while the check box in the same row is a separate
		// control.
		row.findViewById(R.id.layout_content).performClick();
		QiyeBangdingInfoActivity info = next(QiyeBangdingInfoActivity.class);
		assertEquals("E0001", ((TextView) info.findViewById(R.id.txt_qiye_no)).getText().toString());
		assertEquals("E001", ((TextView) info.findViewById(R.id.txt_code)).getText().toString());

		((CheckBox) row.findViewById(R.id.cb_sel)).setChecked(false);
		((CheckBox) row.findViewById(R.id.cb_sel)).setChecked(true);
		// Just above, the check box is set to false and then true, so its change listener fires
		// whatever state the row started in. Submitting then binds the ticked enterprise.
		screen.findViewById(R.id.rl_submit).performClick();
		waitUntil(screen::isFinishing);
		assertEquals("企业绑定成功！", ShadowToast.getTextOfLatestToast());
		// After binding, the user code and enterprise id are in the "myuser" preferences and the
		// user id is in "jsessionid".
		assertEquals("E001", screen.getSharedPreferences("myuser", Context.MODE_PRIVATE).getString("my_user_code", ""));
		assertEquals("1", screen.getSharedPreferences("myuser", Context.MODE_PRIVATE).getString("my_enterprise_id", ""));
		assertEquals("101", screen.getSharedPreferences("jsessionid", Context.MODE_PRIVATE).getString("LoginTokenUserId", ""));
	}

	@Test
	public void enterpriseSearchNeedsRealText() {
		QiyeBangdingListActivity screen = enterpriseList();
		search(screen, "");
		assertEquals("搜索内容不能为空！", ShadowToast.getTextOfLatestToast());
		search(screen, "%%");
		assertEquals("搜索内容错误！", ShadowToast.getTextOfLatestToast());
	}

	/** Ticks exactly the given rows (0 = 星期一 ... 6 = 星期日) of the week picker. */
	private static void choose(WeekListActivity week, int... rows) {
		ListView list = (ListView) week.findViewById(R.id.listview);
		// For each row, wanted is true only if its index is among rows. A row is clicked only when
		// its state differs from wanted. For example, with rows 0 and 2 already ticked,
		// choose(week, 0, 2, 4) clicks row 4 alone.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			boolean wanted = false;
			for (int r : rows) {
				wanted |= r == i;
			}
			if (((SelectValue) list.getAdapter().getItem(i)).isSelected() != wanted) {
				clickRow(list, i);
			}
		}
	}

	@Test
	public void administratorSetsTheWorkingDays() {
		signIn("admin", "admin123");
		// ent is the server's enterprise row. Its attdcDays is saved in before and put back in the
		// finally block, even when an assertion fails.
		Map<String, Object> ent = server().store().find("enterprises", "pkId", "1");
		Object before = ent.get("attdcDays");
		try {
			QiyeInfoActivity screen = qiyeInfo();
			TextView days = (TextView) screen.findViewById(R.id.txt_kqrq);
			waitUntil(() -> "南京示例科技有限公司".equals(((TextView) screen.findViewById(R.id.txt_name)).getText().toString()));
			// The expected label is the dictionary's weekday names for the stored number list.
			assertEquals(Dictionary.getWeekByNum(String.valueOf(before)), days.getText().toString());
			assertEquals(ent.get("onTime"), ((TextView) screen.findViewById(R.id.txt_sbsjb)).getText().toString());
			assertEquals(ent.get("sApTime"), ((TextView) screen.findViewById(R.id.txt_jbksb)).getText().toString());
			assertEquals(ent.get("lastDate"), ((TextView) screen.findViewById(R.id.et_day)).getText().toString());
			assertFalse(screen.findViewById(R.id.year_show).isShown()); // the rules tab's year stays in its tab

			screen.findViewById(R.id.layout_kq).performClick();
			// Peeking leaves the started intent queued for next to consume, and keeps it for
			// routing the week picker's result back.
			Intent weekIntent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
			WeekListActivity week = next(WeekListActivity.class);
			// Rows 0 to 5 are Monday to Saturday. The stored days below, "2,3,4,5,6,7", number
			// each weekday one higher than its row, so row 0 becomes 2 and row 5 becomes 7.
			choose(week, 0, 1, 2, 3, 4, 5);
			week.findViewById(R.id.btn_selected).performClick();
			assertTrue(week.isFinishing());
			// Robolectric does not deliver activity results by itself, so the picker's code and
			// intent are passed to the settings screen here.
			shadowOf(screen).receiveResult(weekIntent, shadowOf(week).getResultCode(), shadowOf(week).getResultIntent());
			waitUntil(() -> "设置成功！".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals("2,3,4,5,6,7", ent.get("attdcDays"));
			assertEquals("星期一,星期二,星期三,星期四,星期五,星期六", days.getText().toString());
			// Saving the weekdays leaves the on-work time at 09:00.
			assertEquals("09:00", ent.get("onTime"));
		} finally {
			ent.put("attdcDays", before);
		}
	}

	@Test
	public void fewerThanFourWorkingDaysAreRefused() {
		// Started directly with a preset value, so rows 0 and 2 open ticked.
		WeekListActivity week = Robolectric.buildActivity(WeekListActivity.class,
				new Intent(context(), WeekListActivity.class).putExtra("value", "星期一,星期三")).setup().get();
		ListView list = (ListView) week.findViewById(R.id.listview);
		assertTrue(((SelectValue) list.getAdapter().getItem(0)).isSelected());
		assertTrue(((SelectValue) list.getAdapter().getItem(2)).isSelected());
		// Three days are refused with a toast and the picker stays open. Four days close it, and
		// its result holds a list of four.
		choose(week, 0, 2, 4);
		week.findViewById(R.id.btn_selected).performClick();
		assertEquals("工作天数不够", ShadowToast.getTextOfLatestToast());
		assertFalse(week.isFinishing());
		choose(week, 0, 2, 4, 6);
		week.findViewById(R.id.btn_selected).performClick();
		assertTrue(week.isFinishing());
		assertEquals(4, ((java.util.List<?>) shadowOf(week).getResultIntent().getSerializableExtra("value")).size());
	}
}
