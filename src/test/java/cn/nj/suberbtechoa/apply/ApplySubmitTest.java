package cn.nj.suberbtechoa.apply;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.approval.ApprovalDetailActivity;
import cn.nj.suberbtechoa.assets.ZicanGLActivity;
import cn.nj.suberbtechoa.oaserver.ApplyEndpoints;
import cn.nj.suberbtechoa.oaserver.Json;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Filling in and submitting requests, and what reaches the approver. */
public class ApplySubmitTest extends ApplyTestCase {

	@Before
	public void signInAsZhangsan() {
		signIn("zhangsan", "zs123456");
		store().remove(ApplyEndpoints.APPLY, "emp_code", "E003");
		store().remove("empLeaveDays", "empId", "103"); // as 假期调整 (qiye tests) may have left them
	}

	/** The hub of a group (as the work tab opens it) and the form its tile opens. */
	private <T extends Activity> T openForm(int type, String title, Class<T> form) {
		Intent hub = new Intent(context(), ApplyListActivity.class).putExtra("title", "申请").putExtra("type", type);
		ApplyListActivity list = open(ApplyListActivity.class, hub);
		tap((GridView) list.findViewById(R.id.gridview), title);
		T activity = next(form);
		form((android.support.v4.app.FragmentActivity) activity);
		return activity;
	}

	private void pickLeaveType(ApplyNewActivity form, String name) {
		click(form, R.id.layout_nianjia);
		QingjiaTypeActivity types = next(QingjiaTypeActivity.class);
		ListView list = (ListView) types.findViewById(R.id.listView1);
		waitUntil(() -> row(list, name) >= 0);
		list.getAdapter().getView(row(list, name), null, list).findViewById(R.id.tv_type).performClick();
		answer(form, types);
	}

	/** Picks the form's begin and end times ("yyyy-MM-dd HH:mm"). */
	private void pickTimes(ApplyNewActivity form, String begin, String end) throws Exception {
		click(form, R.id.rll_time_begin);
		pickTime(form, "all", begin);
		click(form, R.id.rll_time_end);
		pickTime(form, "all2", end);
	}

	/** A leave request filled in from the 行政申请 hub, with an attachment, ends up in the stand-in as sent. */
	@Test
	public void leaveRequestIsSubmittedWithTypeTimesApproverAndFile() throws Exception {
		ApplyNewActivity form = openForm(1, "请假申请", ApplyNewActivity.class);
		assertEquals("张三", textOf(form, R.id.txt_apply_name));
		pickLeaveType(form, "年假");
		assertEquals("年假", textOf(form, R.id.txt_qingjia_type));
		pickTimes(form, monday(0) + " 09:00", monday(1) + " 12:00");
		// a working day (lunch excluded) and the morning after
		waitUntil(() -> "1天3小时".equals(textOf(form, R.id.et_time_total)));
		type(form, R.id.et_reason_name, "回老家");
		pickLeader(form, R.id.rll_select_leader, "研发部", "李四");
		assertEquals("李四", textOf(form, R.id.tv_value_type));
		attach(form, "行程.txt", "南京-上海");
		click(form, R.id.rll_ok);
		waitUntil(form::isFinishing);

		Map<String, Object> row = applies("E003").get(0);
		assertEquals("01", row.get("apply_type"));
		assertEquals("年假", row.get("leaveApplyType"));
		assertEquals(monday(0) + " 09:00:00", row.get("s_time"));
		assertEquals(monday(1) + " 12:00:00", row.get("e_time"));
		assertEquals("660", row.get("days"));
		assertEquals("E002", row.get("apply_passer_code"));
		assertEquals("行程.txt", ((List<Map<String, Object>>) row.get("filepaths")).get(0).get("file_name"));

		// the approver's detail screen reads the same request back
		signIn("lisi", "lisi123");
		ApprovalDetailActivity approval = open(ApprovalDetailActivity.class, new Intent(context(), ApprovalDetailActivity.class)
				.putExtra("approval_type", "01").putExtra("apply_id", String.valueOf(row.get("pkId")))
				.putExtra("approval_flag", "1").putExtra("type", 1));
		form(approval);
		waitUntil(() -> "年假".equals(textOf(approval, R.id.txt_qingjia_type)));
		assertEquals(monday(0) + " 09:00:00", textOf(approval, R.id.txt_time_begin));
		assertEquals(monday(1) + " 12:00:00", textOf(approval, R.id.txt_time_end));
		assertEquals(1, ((ListView) approval.findViewById(R.id.lv_file)).getAdapter().getCount());
	}

	/** Back on a half-filled form keeps a draft; opening the form again restores it. */
	@Test
	public void leavingAFormKeepsADraftThatReopeningRestores() {
		ApplyNewActivity form = openForm(1, "请假申请", ApplyNewActivity.class);
		pickLeaveType(form, "事假");
		type(form, R.id.et_reason_name, "看病");
		pickLeader(form, R.id.rll_select_leader, "研发部", "李四");
		click(form, R.id.imgBack);
		assertTrue(form.isFinishing());

		ApplyNewActivity again = openForm(1, "请假申请", ApplyNewActivity.class);
		assertEquals("事假", textOf(again, R.id.txt_qingjia_type));
		assertEquals("看病", textOf(again, R.id.et_reason_name));
		assertEquals("李四", textOf(again, R.id.tv_value_type));
		// the draft is gone once the form is left empty
		type(again, R.id.et_reason_name, "");
		type(again, R.id.txt_qingjia_type, "");
		type(again, R.id.tv_value_type, "");
		click(again, R.id.imgBack);
		ApplyNewActivity third = openForm(1, "请假申请", ApplyNewActivity.class);
		assertEquals("", textOf(third, R.id.et_reason_name));
	}

	/** An expense claim from the 财务申请 hub carries its amount. */
	@Test
	public void financeRequestCarriesItsAmount() throws Exception {
		ApplyNew2Activity form = openForm(2, "报销申请", ApplyNew2Activity.class);
		type(form, R.id.et_money_nums, "320.50");
		click(form, R.id.rll_time);
		pickTime(form, "all2", monday(2) + " 10:00");
		type(form, R.id.et_reason_name, "差旅报销");
		pickLeader(form, R.id.rll_select_leader, "研发部", "李四");
		click(form, R.id.rll_ok);
		waitUntil(form::isFinishing);

		Map<String, Object> row = applies("E003").get(0);
		assertEquals("05", row.get("apply_type"));
		assertEquals("320.50", row.get("apply_money"));
		assertEquals("差旅报销", row.get("apply_main"));
	}

	/** Chooses the levels' rows in the open city picker and confirms. */
	private void pickCity(int... rows) {
		View dialog = latestDialog().getWindow().getDecorView();
		List<View> levels = views(dialog, ListView.class::isInstance);
		for (int level = 0; level < rows.length && level < levels.size(); level++) {
			((ListView) levels.get(level)).performItemClick(null, rows[level], rows[level]);
		}
		for (View v : views(dialog, v -> v instanceof Button && "确定".equals(((Button) v).getText().toString()))) {
			v.performClick();
		}
		idle();
	}

	/** A business trip carries its cities (from the city picker), its transport and its length. */
	@Test
	public void tripCarriesCitiesTransportAndLength() throws Exception {
		ApplyNewActivity form = openForm(1, "出差申请", ApplyNewActivity.class);
		click(form, R.id.et_chuchai_addr);
		pickCity(0, 0, 0);
		click(form, R.id.et_chuchai_addr2);
		pickCity(1, 0, 0);
		String from = textOf(form, R.id.et_chuchai_addr);
		String to = textOf(form, R.id.et_chuchai_addr2);
		assertFalse(from.isEmpty() || from.equals(to));
		pickTimes(form, monday(0) + " 09:00", monday(1) + " 18:00");
		waitUntil(() -> "2天".equals(textOf(form, R.id.et_time_total)));
		click(form, R.id.rll_jt);
		JiaoTongListActivity transport = next(JiaoTongListActivity.class);
		((ListView) transport.findViewById(R.id.listview)).performItemClick(null, 1, 1); // 火车
		click(transport, R.id.btn_selected);
		answer(form, transport);
		type(form, R.id.et_reason_name, "客户现场");
		pickLeader(form, R.id.rll_select_leader, "研发部", "李四");
		click(form, R.id.rll_ok);
		waitUntil(form::isFinishing);

		Map<String, Object> row = applies("E003").get(0);
		assertEquals("03", row.get("apply_type"));
		assertEquals(from, row.get("s_adr"));
		assertEquals(to, row.get("e_adr"));
		assertEquals("2", row.get("transport"));
		assertEquals("2天", row.get("days"));
	}

	/** A 退库 request from the 资产申请 hub lists the picked assets; one removed before sending is not sent. */
	@Test
	public void assetReturnCarriesThePickedAssets() {
		ApplyNew2Activity form = openForm(3, "退库申请", ApplyNew2Activity.class);
		type(form, R.id.et_yuanying, "项目结束");
		click(form, R.id.rll_select_zc);
		Intent request = nextIntent(ZicanGLActivity.class);
		ArrayList<Map<String, String>> picked = new ArrayList<Map<String, String>>();
		picked.add(asset("501", "笔记本电脑"));
		picked.add(asset("502", "显示器"));
		shadowOf(form).receiveResult(request, 1000, new Intent().putExtra("zican", picked));
		idle();
		ListView assets = (ListView) form.findViewById(R.id.lv_zican);
		assertEquals(2, assets.getAdapter().getCount());
		assets.getAdapter().getView(1, null, assets).findViewById(R.id.iv_del).performClick();
		assertEquals(1, assets.getAdapter().getCount());
		pickLeader(form, R.id.rll_select_leader, "研发部", "李四");
		click(form, R.id.rll_ok);
		waitUntil(form::isFinishing);

		Map<String, Object> row = applies("E003").get(0);
		assertEquals("13", row.get("apply_type"));
		assertEquals("501", row.get("apply_goodIds"));
		assertEquals("项目结束", row.get("apply_main"));
	}

	private static Map<String, String> asset(String code, String name) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("code", code);
		m.put("name", name);
		return m;
	}

	/** With a workflow for the type, the form hides the approver and the workflow's approver gets it. */
	@Test
	public void workflowRequestGoesToTheWorkflowApprover() throws Exception {
		store().insert(ApplyEndpoints.WORKFLOWS, Json.map("enterpriseId", "1", "applyType", "07", "passerCodes", "E001"));
		try {
			ApplyNewActivity form = openForm(1, "其它申请", ApplyNewActivity.class);
			assertEquals(View.GONE, form.findViewById(R.id.rll_leader_name).getVisibility());
			click(form, R.id.rll_time);
			pickTime(form, "all", monday(3) + " 14:00");
			type(form, R.id.et_reason_name, "领取证书");
			click(form, R.id.rll_ok);
			waitUntil(form::isFinishing);
			Map<String, Object> row = applies("E003").get(0);
			assertEquals("07", row.get("apply_type"));
			assertEquals("E001", row.get("apply_passer_code"));
		} finally {
			store().remove(ApplyEndpoints.WORKFLOWS, "applyType", "07");
		}
	}

	/** A seal request whose reason holds angle brackets reads back and is saved again as typed. */
	@Test
	public void sealReasonWithAngleBracketsIsKeptOnEdit() throws Exception {
		post("/phone/saveApply.action", "apply_type", "10", "apply_name", "印章申请", "emp_code", "E003", "apply_passer_code", "E002",
				"apply_main", "盖<财务章>", "apply_remark", "", "apply_file", "", "s_time", monday(0) + " 09:00:00", "e_time", "");
		String id = String.valueOf(applies("E003").get(0).get("pkId"));
		ApplyDetailActivity detail = open(ApplyDetailActivity.class, new Intent(context(), ApplyDetailActivity.class)
				.putExtra("apply_id", id).putExtra("apply_type", "10").putExtra("apply_passer_code", "E002"));
		form(detail);
		waitUntil(() -> !textOf(detail, R.id.et_reason_name).isEmpty());
		assertEquals("盖<财务章>", textOf(detail, R.id.et_reason_name));
		click(detail, R.id.rll_ok);
		waitUntil(detail::isFinishing);
		assertEquals("盖<财务章>", store().find(ApplyEndpoints.APPLY, "pkId", id).get("apply_main"));
	}

	// ---- the rules the forms rest on ----

	/** Submitting checks the fields in order and names the first one missing. */
	@Test
	public void leaveFormNamesTheFirstMissingField() throws Exception {
		ApplyNewActivity form = openForm(1, "请假申请", ApplyNewActivity.class);
		click(form, R.id.rll_ok);
		assertEquals("请选择请假类型!", ShadowToast.getTextOfLatestToast());
		pickLeaveType(form, "事假");
		click(form, R.id.rll_ok);
		assertEquals("开始时间不能为空!", ShadowToast.getTextOfLatestToast());
		assertTrue(applies("E003").isEmpty());
	}

	/** An end before the start is refused and not kept. */
	@Test
	public void leaveEndBeforeStartIsRefused() throws Exception {
		ApplyNewActivity form = openForm(1, "请假申请", ApplyNewActivity.class);
		pickLeaveType(form, "事假");
		pickTimes(form, monday(0) + " 14:00", monday(0) + " 10:00");
		assertEquals("不能小于开始时间!", ShadowToast.getTextOfLatestToast());
		assertEquals("", textOf(form, R.id.txt_time_end));
	}

	/** 年假 longer than the days left (5 days seeded) is refused when the length comes back. */
	@Test
	public void annualLeaveBeyondTheBalanceIsRefused() throws Exception {
		ApplyNewActivity form = openForm(1, "请假申请", ApplyNewActivity.class);
		pickLeaveType(form, "年假");
		pickTimes(form, monday(0) + " 09:00", monday(7) + " 18:00");
		waitUntil(() -> "休假时间不足！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", textOf(form, R.id.et_time_total));
	}

	/** 年假 counts the enterprise's working days (Monday to Friday) against the days 假期调整 gave the employee. */
	@Test
	public void annualLeaveCountsWorkingDaysAgainstTheAdjustedDays() throws Exception {
		store().insert("empLeaveDays", Json.map("empId", "103", "leave_name", "年假", "days", "10"));
		try {
			ApplyNewActivity form = openForm(1, "请假申请", ApplyNewActivity.class);
			pickLeaveType(form, "年假");
			pickTimes(form, monday(0) + " 09:00", monday(7) + " 18:00");
			waitUntil(() -> "6天".equals(textOf(form, R.id.et_time_total)));
		} finally {
			store().remove("empLeaveDays", "empId", "103");
		}
	}

	/** Overtime must start and end on the same day, and not meet approved overtime (a pending one, maybe edited, does not count). */
	@Test
	public void overtimeOverTwoDaysOrOverApprovedOvertimeIsRefused() throws Exception {
		ApplyNewActivity form = openForm(1, "加班申请", ApplyNewActivity.class);
		pickTimes(form, monday(0) + " 19:00", monday(1) + " 01:00");
		assertEquals("申请时间必须是同一天！", ShadowToast.getTextOfLatestToast());
		assertEquals("", textOf(form, R.id.txt_time_begin));
		assertFalse(form.isFinishing());

		Map<String, Object> pending = store().insert(ApplyEndpoints.APPLY, Json.map("apply_type", "02", "emp_code", "E003",
				"pass", "0", "s_time", monday(0) + " 19:00", "e_time", monday(0) + " 21:00"));
		pickTimes(form, monday(0) + " 19:30", monday(0) + " 20:30");
		waitUntil(() -> !textOf(form, R.id.et_time_total).isEmpty());
		pending.put("pass", "1");
		pickTimes(form, monday(0) + " 19:30", monday(0) + " 20:30");
		waitUntil(() -> "该时间段已有加班申请".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertEquals("", textOf(form, R.id.txt_time_begin));
	}
}
