/*
 * Work log screens tested with helpers from LogTestCase (sendLog, log, choose, row) between screen
 * steps. LogActivity lists one's own logs and its rl_new button leads through a type choice to
 * NewLogActivity; a listed log opens in LogDetailActivity, and MyWatchLogActivity lists the logs a
 * leader receives. Assertions read both the screens and the workLogs and logComments rows in the
 * store, so each change is checked where it is saved as well as where it is shown. Screens load
 * asynchronously, so each read waits with waitUntil first.
 */
package cn.nj.suberbtechoa.log;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import cn.nj.suberbtechoa.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;
import java.util.stream.IntStream;

import static org.junit.Assert.assertEquals;

/** Work logs: writing, reading and editing one's own, drafts, comments and replies. */
public class LogTest extends LogTestCase {

	private LogActivity myLogs() {
		return open(LogActivity.class, new Intent().putExtra("title", "工作日志"));
	}

	@Test
	public void writesADailyLogAndReadsItBack() {
		signIn("zhangsan", "zs123456");
		LogActivity logs = myLogs();
		click(logs.findViewById(R.id.rl_new));
		choose("日报");
		NewLogActivity write = next(NewLogActivity.class);
		View form = write.getWindow().getDecorView();
		assertEquals("写日报", textOf(form, R.id.txt_tips));
		// A new daily log is titled with today's date and the suffix _日报, and dated today.
		assertEquals(today() + "_日报", textOf(form, R.id.et_checkin_title));
		assertEquals(today(), textOf(form, R.id.txt_send_date));
		type(write, R.id.et_checkin_now, "完成通讯录联调");
		type(write, R.id.et_checkin_next, "编写接口测试");
		click(write.findViewById(R.id.rll_ok));
		waitUntil(write::isFinishing);
		Map<String, Object> saved = log("完成通讯录联调");
		// Daily logs are stored with report_type "1".
		assertEquals("1", saved.get("report_type"));
		assertEquals(today(), saved.get("sent_time"));

		ListView list = (ListView) logs.findViewById(R.id.listView1);
		waitUntil(() -> row(list, "完成通讯录联调") >= 0);
		tap(list, "完成通讯录联调");
		LogDetailActivity detail = next(LogDetailActivity.class);
		View page = detail.getWindow().getDecorView();
		waitUntil(() -> textOf(page, R.id.txt_usr_tomorrow).equals("编写接口测试"));
		assertEquals("日报详情", textOf(page, R.id.txt_tips));
		assertEquals("完成通讯录联调", textOf(page, R.id.txt_usr_today));
		// the writer may still edit it: nobody has read it and there are no comments
		assertEquals(View.VISIBLE, detail.findViewById(R.id.rll_ok).getVisibility());

		click(detail.findViewById(R.id.rll_ok));
		NewLogActivity edit = next(NewLogActivity.class);
		assertEquals("完成通讯录联调", textOf(edit, R.id.et_checkin_now));
		type(edit, R.id.et_checkin_now, "完成通讯录与日志联调");
		click(edit.findViewById(R.id.rll_ok));
		waitUntil(edit::isFinishing);
		// The row fetched before the edit is read again; the assertion expects it to carry the new
		// content, so the edit updated the same log rather than adding one.
		assertEquals("完成通讯录与日志联调", saved.get("report_content"));
	}

	@Test
	public void aLogReadByTheLeaderCanNoLongerBeEdited() throws Exception {
		Map<String, Object> sent = sendLog("梳理考勤需求");
		signIn("lisi", "lisi123");
		// The leader's detail screen is opened directly with the extras it needs: the writer's
		// code E003 and the log's pkId.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LogDetailActivity.class)
				.putExtra("title_type", "1").putExtra("head_img_url", "").putExtra("log_emp_code", "E003")
				.putExtra("log_detail_id", String.valueOf(sent.get("pkId"))).putExtra("action", LogActivity.action2);
		LogDetailActivity leader = open(LogDetailActivity.class, intent);
		waitUntil(() -> textOf(leader, R.id.txt_usr_today).equals("梳理考勤需求"));
		// Seen by the leader, the edit button is hidden.
		assertEquals(View.GONE, leader.findViewById(R.id.rll_ok).getVisibility());

		signIn("zhangsan", "zs123456");
		ListView list = (ListView) myLogs().findViewById(R.id.listView1);
		waitUntil(() -> row(list, "梳理考勤需求") >= 0);
		// Waits long enough for any second load of the list, then counts matching rows so a
		// duplicate would fail the test.
		Thread.sleep(500); // a second load of the list would have come by now
		idle();
		assertEquals(1, IntStream.range(0, list.getCount())
				.filter(i -> "梳理考勤需求".equals(((Map<?, ?>) list.getItemAtPosition(i)).get("log_content"))).count());
		tap(list, "梳理考勤需求");
		LogDetailActivity writer = next(LogDetailActivity.class);
		waitUntil(() -> textOf(writer, R.id.txt_usr_today).equals("梳理考勤需求"));
		// Once the leader has read it, the writer no longer gets the edit button either.
		assertEquals(View.GONE, writer.findViewById(R.id.rll_ok).getVisibility());
	}

	@Test
	public void leavingAnUnsentLogKeepsItAsADraft() {
		signIn("zhangsan", "zs123456");
		LogActivity logs = myLogs();
		// The monthly tab is chosen before writing so the new log is a monthly one.
		click(logs.findViewById(R.id.monthly));
		click(logs.findViewById(R.id.rl_new));
		choose("月报");
		NewLogActivity write = next(NewLogActivity.class);
		type(write, R.id.et_checkin_now, "本月完成公告模块");
		click(write.findViewById(R.id.imgBack));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否保存草稿?", textOf(ask, R.id.tv_message));
		// Confirming the dialog saves the unsent log with draft "1" and closes the form.
		click(ask.findViewById(R.id.rll_ok));
		waitUntil(write::isFinishing);
		assertEquals("1", log("本月完成公告模块").get("draft"));

		ListView list = (ListView) logs.findViewById(R.id.listView1);
		waitUntil(() -> row(list, "本月完成公告模块") >= 0);
		tap(list, "本月完成公告模块");
		NewLogActivity again = next(NewLogActivity.class);
		waitUntil(() -> textOf(again, R.id.et_checkin_now).equals("本月完成公告模块"));
		type(again, R.id.et_checkin_next, "下月做日志统计");
		click(again.findViewById(R.id.rll_ok));
		waitUntil(again::isFinishing);
		Map<String, Object> sent = log("本月完成公告模块");
		assertEquals("0", sent.get("draft"));
		assertEquals("下月做日志统计", sent.get("report_mrjh"));
		// Sending the draft updates its row, so only one row holds this content.
		assertEquals(1, store().findAll("workLogs", "report_content", "本月完成公告模块").size());
	}

	@Test
	public void theLeaderCommentsAndRepliesOnALog() throws Exception {
		Map<String, Object> sent = sendLog("完成公告发布接口");
		signIn("lisi", "lisi123");
		MyWatchLogActivity watch = open(MyWatchLogActivity.class);
		ListView list = (ListView) watch.findViewById(R.id.listView1);
		waitUntil(() -> row(list, "完成公告发布接口") >= 0);
		tap(list, "完成公告发布接口");
		LogDetailActivity detail = next(LogDetailActivity.class);
		ListView comments = (ListView) detail.findViewById(R.id.listview_comment);

		type(detail, R.id.et_comment, "请补充测试用例");
		click(detail.findViewById(R.id.rll_send));
		waitUntil(() -> row(comments, "请补充测试用例") >= 0);
		Map<String, Object> comment = store().find("logComments", "repeat_content", "请补充测试用例");
		// A comment is stored with send_type "1" and addressed to the log's writer, E003, linked
		// through JR_Id to the log's pkId.
		assertEquals("1", comment.get("send_type"));
		assertEquals("E003", comment.get("recive_emp_code"));
		assertEquals(sent.get("pkId").toString(), comment.get("JR_Id"));

		// Tapping an existing comment makes the next send a reply to it.
		tap(comments, "请补充测试用例");
		type(detail, R.id.et_comment, "下周一前给我");
		click(detail.findViewById(R.id.rll_send));
		waitUntil(() -> row(comments, "下周一前给我") >= 0);
		Map<String, Object> reply = store().find("logComments", "repeat_content", "下周一前给我");
		assertEquals("2", reply.get("send_type"));
		// A reply quotes its target as the commenter's name, the comment's create_time and its
		// first five characters plus "...", e.g. 请补充测试用例 becomes 请补充测试...
		assertEquals("李四（" + comment.get("create_time") + " 请补充测试...）", reply.get("old_content"));
		assertEquals("评论(1)", textOf(detail, R.id.txt_pinglun));
		assertEquals("回复(1)", textOf(detail, R.id.txt_huifu));

		View row = comments.getAdapter().getView(row(comments, "下周一前给我"), null, comments);
		// The delete link is shown on the leader's own reply.
		assertEquals(View.VISIBLE, row.findViewById(R.id.deletetext).getVisibility());
		click(row.findViewById(R.id.deletetext));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deleting is confirmed in a dialog and goes to the server, so the test waits until the
		// stored reply is gone.
		waitUntil(() -> store().find("logComments", "repeat_content", "下周一前给我") == null);
	}
}
