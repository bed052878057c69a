/*
 * Covers notices through the app and the shared test store. The tests read a notice posted to the
 * server, publish one with a type, two departments and an attachment, and check that blank content
 * is refused and that a search answer arriving after a newer search is ignored. The notice helper
 * looks a notice up in the store by its content. The After method deletes the notices these tests
 * create, together with their read records. The last test starts its own local HTTP server and
 * points ContentLink.URL_PATH at it.
 */
package cn.nj.suberbtechoa.notice;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.main.MainActivity;
import cn.nj.suberbtechoa.notice.fragment.NoticeType_F;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Notices: reading them from the notice tab, publishing one with an attachment, the publish form's checks. */
public class NoticeTest extends OaTestCase {

	/**
	 * A linear scan of the notices table that returns the first notice with matching content, or
	 * null when there is none; the After method relies on that null.
	 */
	private Map<String, Object> notice(String content) {
		for (Map<String, Object> n : store().table("notices")) {
			if (content.equals(n.get("noticeContent"))) {
				return n;
			}
		}
		return null;
	}

	/** Other screens' tests count unread notices, so the notices made here go again. */
	@After
	public void removeTheNotices() {
		for (String content : new String[]{"本周五下午大扫除", "下周一上午九点例会"}) {
			Map<String, Object> n = notice(content);
			if (n != null) {
				// The notice's read records are removed along with it, matched by the notice's
				// pkId.
				store().remove("noticeReads", "noticeId", n.get("pkId"));
				store().remove("notices", "pkId", n.get("pkId"));
			}
		}
	}

	@Test
	public void readsANoticeFromTheNoticeTab() throws Exception {
		// Posted through the server action before the app opens, so the notice already exists when
		// the tab first loads its counts.
		post("/phone/saveNotice.action", "noticeType", "04", "noticeContent", "本周五下午大扫除",
				"deptIds", "12", "userCode", "E001");
		MainActivity main = openMain("zhangsan", "zs123456");
		tab(main, R.id.rl_tab2, NoticeType_F.class);
		ListView types = (ListView) main.findViewById(R.id.listView1);
		waitUntil(() -> row(types, "行政公告") >= 0);
		View typeRow = types.getAdapter().getView(row(types, "行政公告"), null, types);
		// img_point is the unread marker on the type row; it shows here because the new notice has
		// not been read.
		assertEquals(View.VISIBLE, typeRow.findViewById(R.id.img_point).getVisibility());

		tap(types, "行政公告");
		NoticeActivity list = next(NoticeActivity.class);
		assertEquals("行政公告", textOf(list, R.id.txt_titles));
		ListView notices = (ListView) list.findViewById(R.id.listView1);
		waitUntil(() -> row(notices, "本周五下午大扫除") >= 0);
		tap(notices, "本周五下午大扫除");
		NoticeDetailActivity detail = next(NoticeDetailActivity.class);
		waitUntil(() -> textOf(detail, R.id.tv_content).equals("本周五下午大扫除"));
		assertEquals("王经理", textOf(detail, R.id.txt_fb));
		assertEquals("研发部", textOf(detail, R.id.tv_obj));
		// Opening the detail is expected to record a read for the notice in noticeReads.
		assertNotNull(store().find("noticeReads", "noticeId", notice("本周五下午大扫除").get("pkId")));

		// back on the tab, the counts are reloaded: nothing of that type is unread any more
		controller.pause().resume();
		waitUntil(() -> row(types, "行政公告") >= 0 && types.getAdapter().getView(row(types, "行政公告"), null, types)
				.findViewById(R.id.img_point).getVisibility() == View.GONE);
	}

	@Test
	public void publishesANoticeWithAnAttachment() throws Exception {
		// The publish flow runs with external storage write permission already granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity main = openMain("admin", "admin123");
		tab(main, R.id.rl_tab2, NoticeType_F.class);
		View publishEntry = main.findViewById(R.id.rl_new);
		assertEquals(View.VISIBLE, publishEntry.getVisibility());
		click(publishEntry);
		PublishNewNoticeActivity publish = next(PublishNewNoticeActivity.class);

		click(publish.findViewById(R.id.rll_notice_type));
		NoticeTypeActivity type = next(NoticeTypeActivity.class);
		tap((ListView) type.findViewById(R.id.listView1), "会议通知");
		click(type.findViewById(R.id.rll_ok));
		answer(publish, type);
		assertEquals("会议通知", textOf(publish, R.id.tv_notice_type));

		click(publish.findViewById(R.id.rll_notice_send_scrope));
		NoticeScropeActivity scope = next(NoticeScropeActivity.class);
		ListView depts = (ListView) scope.findViewById(R.id.listView1);
		waitUntil(() -> row(depts, "市场部") >= 0);
		// With both departments pressed, the label joins their names with a comma and a space, and
		// the server stores their ids as "12,13".
		press(depts, "研发部");
		press(depts, "市场部");
		click(scope.findViewById(R.id.rll_ok));
		answer(publish, scope);
		assertEquals("研发部, 市场部", textOf(publish, R.id.tv_notice_send_scrope));

		File agenda = attach(publish, "agenda.txt", "议程：一、周报");

		type(publish, R.id.edit_content, "下周一上午九点例会");
		click(publish.findViewById(R.id.rll_release));
		waitUntil(publish::isFinishing);

		Map<String, Object> saved = notice("下周一上午九点例会");
		// The type picked earlier is saved as code "02".
		assertEquals("02", saved.get("noticeType"));
		assertEquals("12,13", saved.get("deptIds"));
		// fileIds holds the id of the single uploaded file; its stored bytes are decoded as UTF-8
		// to compare with the text that was written.
		Map<String, Object> upload = store().find("files", "pkId", saved.get("fileIds"));
		assertEquals(agenda.getName(), upload.get("file_name"));
		assertEquals("议程：一、周报", new String(store().file((String) upload.get("file_path")), "UTF-8"));

		// it shows in the list of its type, as the notice tab opens it
		NoticeActivity list = open(NoticeActivity.class,
				new Intent(publish, NoticeActivity.class).putExtra("type", "02").putExtra("name", "会议通知"));
		ListView notices = (ListView) list.findViewById(R.id.listView1);
		waitUntil(() -> row(notices, "下周一上午九点例会") >= 0);
	}

	@Test
	public void anEmptyNoticeIsRefused() {
		signIn("admin", "admin123");
		PublishNewNoticeActivity publish = open(PublishNewNoticeActivity.class,
				new Intent().putExtra("type", "01").putExtra("name", "全员公告"));
		click(publish.findViewById(R.id.rll_notice_send_scrope));
		NoticeScropeActivity scope = next(NoticeScropeActivity.class);
		ListView depts = (ListView) scope.findViewById(R.id.listView1);
		waitUntil(() -> row(depts, "总经办") >= 0);
		press(depts, "总经办");
		click(scope.findViewById(R.id.rll_ok));
		answer(publish, scope);

		// The count is taken before the attempt, so the last check proves that nothing was stored.
		int before = store().table("notices").size();
		// Content made only of spaces counts as empty, so release shows the empty-content toast
		// and the screen stays open.
		type(publish, R.id.edit_content, "   ");
		click(publish.findViewById(R.id.rll_release));
		assertEquals("公告内容不能为空!", ShadowToast.getTextOfLatestToast());
		assertFalse(publish.isFinishing());
		assertEquals(before, store().table("notices").size());
	}

	/** The answer for an earlier search text that comes last leaves the list of the current text. */
	@Test
	public void lateAnswerForAnEarlierSearchIsDropped() throws Exception {
		signIn("zhangsan", "zs123456");
		NoticeActivity list = open(NoticeActivity.class, new Intent().putExtra("type", "04").putExtra("name", "行政公告"));
		// from here the list comes from a server that answers the search 大扫除 only when released (one row),
		// and any other text at once (no rows), each on its own thread
		CountDownLatch release = new CountDownLatch(1);
		// Port 0 lets the system choose a free port.
		HttpServer late = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached thread pool lets the held request and later ones be answered at the same time,
		// so the second search is not queued behind the first.
		late.setExecutor(Executors.newCachedThreadPool());
		late.createContext("/smeimp/phone/noticeMapPage.action", exchange -> {
			// The body is URL-decoded before matching, so the search text can be found as plain
			// text.
			String form = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8");
			String rows = "[]";
			if (form.contains("searchName=大扫除")) {
				try {
					// The held answer waits at most 10 seconds, so a failing test cannot keep the
					// server thread waiting without end.
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				rows = "[{\"PK_ID\":\"1\",\"NOTICE_TYPE\":\"04\",\"CREATE_TIME\":\"2026-12-18 09:00:00\",\"NOTICE_CONTENT\":\"本周五下午大扫除\"}]";
			}
			// Both answers use the same success envelope; only the root array differs, either
			// empty or one row.
			byte[] body = ("{\"result\":\"10000001\",\"message\":\"\",\"root\":" + rows + "}").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		late.start();
		// From here on the app sends its requests to this server; the /smeimp prefix matches the
		// context registered above.
		ContentLink.URL_PATH = "http://127.0.0.1:" + late.getAddress().getPort() + "/smeimp";
		try {
			type(list, R.id.searchEditText1, "大扫除");
			type(list, R.id.searchEditText1, "例会");
			View none = list.findViewById(R.id.rll_cnt);
			// rll_cnt showing means the empty answer for the newer text has been applied.
			waitUntil(() -> none.getVisibility() == View.VISIBLE);
			release.countDown();
			Thread.sleep(500); // the late answer has come by now
			idle();
			// The panel still showing after the late one-row answer proves that the list for the
			// current text was kept.
			assertEquals(View.VISIBLE, none.getVisibility());
		} finally {
			// Counting down again is harmless when the latch is already at zero, and it frees a
			// held request if the test failed before the release.
			release.countDown();
			late.stop(0);
		}
	}
}
