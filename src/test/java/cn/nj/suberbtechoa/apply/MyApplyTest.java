package cn.nj.suberbtechoa.apply;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.oaserver.ApplyEndpoints;
import cn.nj.suberbtechoa.widget.swipyrefreshlayout.SwipyRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My requests listed, opened, edited, revoked, sent to archive; loan renewals. */
public class MyApplyTest extends ApplyTestCase {

	@Before
	public void signInAsZhangsan() {
		signIn("zhangsan", "zs123456");
		store().remove(ApplyEndpoints.APPLY, "emp_code", "E003");
	}

	/** A request as a form sends it (apply_passer_code 李四); returns its id. */
	private String request(String type, String name, String... more) throws Exception {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		String[] all = {"apply_type", type, "apply_name", name, "emp_code", "E003", "apply_passer_code", "E002",
				"apply_main", name + "事由", "apply_remark", "", "apply_file", "", "s_time", monday(0) + " 09:00", "e_time", ""};
		for (String[] kv : new String[][]{all, more}) {
			for (int i = 0; i + 1 < kv.length; i += 2) {
				fields.put(kv[i], kv[i + 1]);
			}
		}
		List<String> kv = new ArrayList<String>();
		for (Map.Entry<String, String> e : fields.entrySet()) {
			kv.add(e.getKey());
			kv.add(e.getValue());
		}
		post("/phone/saveApply.action", kv.toArray(new String[0]));
		List<Map<String, Object>> rows = applies("E003");
		return String.valueOf(rows.get(rows.size() - 1).get("pkId"));
	}

	private Map<String, Object> row(String id) {
		return store().find(ApplyEndpoints.APPLY, "pkId", id);
	}

	/** The detail screen of a request, opened with the extras the list sends. */
	private ApplyDetailActivity detail(String id, String type) {
		ApplyDetailActivity detail = open(ApplyDetailActivity.class, new Intent(context(), ApplyDetailActivity.class)
				.putExtra("apply_id", id).putExtra("apply_type", type).putExtra("apply_passer_code", "E002"));
		form(detail);
		waitUntil(() -> !"".equals(textOf(detail, R.id.et_reason_name)));
		return detail;
	}

	/** "我的申请" on the hub lists the request; its detail saves an edit, and the list shows it. */
	@Test
	public void myListOpensARequestWhoseEditIsSaved() throws Exception {
		String id = request("07", "其它申请");
		ApplyListActivity hub = open(ApplyListActivity.class,
				new Intent(context(), ApplyListActivity.class).putExtra("title", "行政申请").putExtra("type", 1));
		click(hub, R.id.tv_my_list);
		ApplyActivity mine = next(ApplyActivity.class);
		ListView lv = list(mine, 1);
		lv.performItemClick(null, 0, 0);
		ApplyDetailActivity detail = next(ApplyDetailActivity.class);
		form(detail);
		waitUntil(() -> "其它申请事由".equals(textOf(detail, R.id.et_reason_name)));

		type(detail, R.id.et_reason_name, "改期领取");
		click(detail, R.id.rll_ok);
		waitUntil(detail::isFinishing);
		assertEquals("改期领取", row(id).get("apply_main"));
		waitUntil(() -> lv.getAdapter().getCount() == 1
				&& "改期领取".equals(((Map<?, ?>) lv.getAdapter().getItem(0)).get("apply_content")));
	}

	/** A passed request is read-only and can be sent to archivers, who then read it. */
	@Test
	public void aPassedRequestIsSentToArchive() throws Exception {
		String id = request("07", "其它申请");
		row(id).put("pass", "1"); // as the approver leaves it
		ApplyDetailActivity detail = detail(id, "07");
		assertEquals(View.GONE, detail.findViewById(R.id.rll_ok).getVisibility());
		assertFalse(detail.findViewById(R.id.btn_apply_discharge).isShown()); // 撤销 only while pending
		click(detail, R.id.rl_forward);
		ForwardDialogActivity forward = next(ForwardDialogActivity.class);
		click(forward, R.id.rll_select_forwarder);
		Intent picker = shadowOf(forward).getNextStartedActivity();
		shadowOf(forward).receiveResult(picker, 10003, new Intent()
				.putStringArrayListExtra("pson_names_array_list", new ArrayList<String>(Arrays.asList("王经理")))
				.putStringArrayListExtra("pson_codes_array_list", new ArrayList<String>(Arrays.asList("E001"))));
		assertEquals("王经理", textOf(forward, R.id.tv_value_type));
		click(forward, R.id.rll_submit);
		answer(detail, forward);
		waitUntil(detail::isFinishing);

		assertEquals("4", row(id).get("pass"));
		assertEquals("E001", ((List<Map<String, Object>>) row(id).get("readers")).get(0).get("reader_code"));
		assertEquals("张三", row(id).get("sender"));
	}

	/** Picking the applicant as archiver is refused; the archiver still shown is the one returned. */
	@Test
	public void aRefusedArchiverPickKeepsTheOneShown() {
		ForwardDialogActivity forward = open(ForwardDialogActivity.class);
		String[][] picks = {{"王经理", "E001"}, {"张三", "E003"}};
		for (String[] pick : picks) {
			click(forward, R.id.rll_select_forwarder);
			shadowOf(forward).receiveResult(shadowOf(forward).getNextStartedActivity(), 10003, new Intent()
					.putStringArrayListExtra("pson_names_array_list", new ArrayList<String>(Arrays.asList(pick[0])))
					.putStringArrayListExtra("pson_codes_array_list", new ArrayList<String>(Arrays.asList(pick[1]))));
		}
		assertEquals("存档人不能是申请人，请重新选择!", ShadowToast.getTextOfLatestToast());
		assertEquals("王经理", textOf(forward, R.id.tv_value_type));
		click(forward, R.id.rll_submit);
		assertEquals("E001", shadowOf(forward).getResultIntent().getStringExtra("leader_code"));
	}

	/** The status filter sends pass and lists only those requests. */
	@Test
	public void statusFilterListsOnlyThatStatus() throws Exception {
		request("07", "其它申请");
		row(request("10", "印章申请")).put("pass", "1");
		ApplyActivity mine = open(ApplyActivity.class, new Intent(context(), ApplyActivity.class).putExtra("type", 0));
		list(mine, 2);
		click(mine, R.id.filter_status);
		ListView menu = popupList(R.id.popwin_supplier_list_lv);
		menu.performItemClick(null, 2, 2); // 通过
		ListView lv = list(mine, 1);
		assertEquals("10", ((Map<?, ?>) lv.getAdapter().getItem(0)).get("apply_type"));
		assertEquals("通过", textOf(mine, R.id.txt_filter_status));
	}

	/** On the asset list, a type picked after a status filter lists every status, on the pages loaded later too. */
	@Test
	public void typePickedAfterAStatusFilterListsEveryStatusOnLaterPages() throws Exception {
		for (int i = 0; i < 11; i++) {
			request("14", "借用申请", "apply_good", "相机" + i);
		}
		Apply2Activity assets = open(Apply2Activity.class, new Intent(context(), Apply2Activity.class).putExtra("type", 3));
		list(assets, 10);
		click(assets, R.id.filter_status);
		popupList(R.id.popwin_supplier_list_lv).performItemClick(null, 2, 2); // 通过: none has passed
		list(assets, 0);
		click(assets, R.id.filter_apply);
		tap(popupList(R.id.popwin_supplier_list_lv), "借用申请");
		list(assets, 10);
		SwipyRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(assets.findViewById(R.id.swipe_container), "listener");
		pull.onLoad(1);
		list(assets, 11);
	}

	/** The home counter's list (type 1) offers finance forms too; they open in ApplyNew2Activity with their code. */
	@Test
	public void newFinanceTitleFromTheFullListOpensItsForm() {
		ApplyActivity mine = open(ApplyActivity.class, new Intent(context(), ApplyActivity.class).putExtra("type", 1));
		click(mine, R.id.rl_new);
		ListView menu = popupList(R.id.widget_popup_menu_list);
		menu.performItemClick(null, 4, 4); // 报销申请
		Intent next = nextIntent(ApplyNew2Activity.class);
		assertEquals("05", next.getStringExtra("code"));
	}

	/** Revoking a pending request removes it; a finance detail opened from the type 1 list refreshes that list. */
	@Test
	public void financeDetailRefreshesTheFullList() throws Exception {
		String id = request("05", "报销申请", "apply_money", "88");
		ApplyActivity mine = open(ApplyActivity.class, new Intent(context(), ApplyActivity.class).putExtra("type", 1));
		ListView lv = list(mine, 1);
		lv.performItemClick(null, 0, 0);
		ApplyDetailActivity detail = next(ApplyDetailActivity.class);
		form(detail);
		waitUntil(() -> "88".equals(textOf(detail, R.id.et_money_nums)));
		assertTrue(detail.findViewById(R.id.btn_apply_discharge).isShown());
		click(detail, R.id.btn_apply_discharge);
		waitUntil(detail::isFinishing);
		assertEquals("撤销成功", ShadowToast.getTextOfLatestToast());
		list(mine, 0);
		assertEquals(null, row(id));
	}

	/** Changing a trip's end time sends the new length as days, where the trip's readers find it. */
	@Test
	public void tripEditKeepsItsLengthInDays() throws Exception {
		String id = request("03", "出差申请", "s_time", monday(0) + " 09:00:00", "e_time", monday(0) + " 18:00:00", "days", "1天",
				"s_adr", "江苏省-南京市-玄武区", "e_adr", "上海市-上海市-浦东新区", "transport", "2");
		ApplyDetailActivity detail = detail(id, "03");
		click(detail, R.id.rll_time_end);
		pickTime(detail, "all2", monday(1) + " 18:00");
		waitUntil(() -> "2天".equals(textOf(detail, R.id.et_time_total)));
		click(detail, R.id.rll_ok);
		waitUntil(detail::isFinishing);
		assertEquals("2天", row(id).get("days"));
	}

	/** From the asset list, a passed loan's menu lists the loan with its renewals. */
	@Test
	public void loanRenewalsAreListedFromTheLoansMenu() throws Exception {
		String loan = request("14", "借用申请", "apply_good", "投影仪", "e_time", monday(7) + " 00:00:00");
		row(loan).put("pass", "1"); // as the approver leaves it
		request("14", "借用申请", "apply_good", "投影仪", "e_time", monday(14) + " 00:00:00", "groupId", loan);
		request("14", "借用申请", "apply_good", "相机", "e_time", monday(14) + " 00:00:00");
		Apply2Activity assets = open(Apply2Activity.class, new Intent(context(), Apply2Activity.class).putExtra("type", 3));
		ListView lv = list(assets, 3);
		lv.performItemClick(null, 2, 2); // the oldest: the loan
		ApplyDetail2Activity detail = next(ApplyDetail2Activity.class);
		form(detail);
		waitUntil(() -> detail.findViewById(R.id.rl_menu).getVisibility() == View.VISIBLE);
		assertFalse(detail.findViewById(R.id.rll_agree).isShown()); // 同意 is the approver's
		click(detail, R.id.rl_menu);
		ListView menu = popupList(R.id.widget_popup_menu_list);
		menu.performItemClick(null, 1, 1); // 续借列表
		XujieListActivity renewals = next(XujieListActivity.class);
		list(renewals, 2);
	}
}
