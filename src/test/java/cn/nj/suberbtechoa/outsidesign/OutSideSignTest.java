/*
 * Tests field sign-in. A sign-in at a location given through a system property is confirmed with a
 * remark and appears in the host's list, and a confirm without an address is refused. The remark
 * editor's length limit and touch handling are checked, and a member picked through search narrows
 * the list. The lists helper scans the list's adapter for an entry by area and remark, and row
 * builds a store entry for today. The location property is cleared after each test, so later tests
 * do not inherit it.
 */
package cn.nj.suberbtechoa.outsidesign;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.OutSideListBean;
import cn.nj.suberbtechoa.oaserver.Json;
import cn.nj.suberbtechoa.widget.MyEditText;
import cn.nj.suberbtechoa.widget.SearchEditText;

import com.baidu.location.LocationClient;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Field sign-in (OutSideSignActivity, ConfirmOutSideSignActicity) and its list filtered by member. */
public class OutSideSignTest extends OaTestCase {

	@After
	public void resetLocation() {
		System.clearProperty(LocationClient.LOCATION_PROPERTY);
	}

	/**
	 * Reads the adapter afresh on each call and treats a missing adapter as an empty list and a
	 * null remark as an empty string, so waitUntil can poll it while data loads.
	 */
	private static boolean lists(ListView list, String area, String remark) {
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			OutSideListBean bean = (OutSideListBean) list.getAdapter().getItem(i);
			if (bean.getSignInArea().equals(area) && remark.equals(bean.getRemark() == null ? "" : bean.getRemark())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void signInIsSavedAndShowsInTodaysList() {
		signIn("zhangsan", "zs123456");
		// The value is latitude then longitude; the place text is then expected to start with the
		// latitude.
		System.setProperty(LocationClient.LOCATION_PROPERTY, "32.1000,118.9000");
		OutSideSignActivity host = open(OutSideSignActivity.class, new Intent().putExtra("title", "外出签到"));
		ListView list = (ListView) host.findViewById(R.id.location_list);

		host.findViewById(R.id.btn_check_in_out).performClick();
		Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
		assertEquals(ConfirmOutSideSignActicity.class.getName(), started.getComponent().getClassName());
		ConfirmOutSideSignActicity confirm = open(ConfirmOutSideSignActicity.class, started);
		TextView place = (TextView) confirm.findViewById(R.id.txt_place);
		waitUntil(() -> place.getText().toString().startsWith("[当前位置]纬度32.1"));
		// the same action broadcast by another app leaves the place as it is
		context().sendBroadcast(new Intent("location.broadcast.action").putExtra("poi_addr", "别处"));
		idle();
		assertTrue(place.getText().toString().startsWith("[当前位置]纬度32.1"));
		type(confirm, R.id.edit_content, "拜访南京示例贸易公司");
		confirm.findViewById(R.id.confirm).performClick();
		waitUntil(confirm::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());

		// The OK result is handed back to the host, and the test then waits for the new entry in
		// its list.
		shadowOf(host).receiveResult(started, Activity.RESULT_OK, null);
		// The stored area is the place text without its leading marker, just as the confirm screen
		// showed it.
		String area = place.getText().toString().substring("[当前位置]".length());
		waitUntil(() -> lists(list, area, "拜访南京示例贸易公司"));
		// Only item 0 is checked for the employee name, so the new sign-in is expected to be the
		// first row.
		assertEquals("张三", ((OutSideListBean) list.getAdapter().getItem(0)).getEmployeeName());
	}

	@Test
	public void signInWithoutAnAddressIsRefused() {
		signIn("zhangsan", "zs123456");
		// The activity is only created, so no location arrives and the address stays empty.
		ConfirmOutSideSignActicity confirm = Robolectric.buildActivity(ConfirmOutSideSignActicity.class).create().get();
		confirm.findViewById(R.id.confirm).performClick();
		assertEquals("地址不能为空!", ShadowToast.getTextOfLatestToast());
		assertFalse(confirm.isFinishing());
	}

	/** The remark (a MyEditText) whose weighted limit is set below its text takes no more text, yet can be shortened. */
	@Test
	public void remarkPastItsLimitTakesNoMoreTextButCanBeShortened() {
		ConfirmOutSideSignActicity confirm = Robolectric.buildActivity(ConfirmOutSideSignActicity.class).create().get();
		MyEditText remark = (MyEditText) confirm.findViewById(R.id.edit_content);
		remark.setText("abcdefgh");
		// The limit of 5 is below the 8 characters already present: the append is rejected, while
		// deleting one character still goes through.
		remark.setLength(5);
		remark.append("x");
		assertEquals("abcdefgh", remark.getText().toString());
		// delete(7, 8) removes the last character, which leaves seven.
		remark.getText().delete(7, 8);
		assertEquals("abcdefg", remark.getText().toString());
	}

	/** A long remark scrolled to its bottom hands the rest of the gesture back to the page, from its first measure on. */
	@Test
	public void remarkScrolledToItsBottomHandsTheGestureBack() {
		ConfirmOutSideSignActicity confirm = Robolectric.buildActivity(ConfirmOutSideSignActicity.class).create().get();
		MyEditText remark = (MyEditText) confirm.findViewById(R.id.edit_content);
		StringBuilder lines = new StringBuilder();
		for (int i = 1; i <= 30; i++) {
			lines.append("第").append(i).append("行\n");
		}
		remark.setText(lines);
		// An exact 400 by 100 measure with 30 lines makes the text taller than the view, so it can
		// scroll.
		remark.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
		remark.layout(0, 0, 400, 100);
		// The bottom scroll offset is the text layout height plus the top and bottom padding,
		// minus the 100-pixel view height.
		int bottom = remark.getLayout().getHeight() + remark.getTotalPaddingTop() + remark.getTotalPaddingBottom() - 100;
		remark.scrollTo(0, bottom);
		MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 10, 0);
		remark.dispatchTouchEvent(move);
		// The editor's handling changes the action of the same event object to ACTION_CANCEL, so
		// the event passed in is checked after dispatch.
		assertEquals(MotionEvent.ACTION_CANCEL, move.getAction());
	}

	@Test
	public void memberPickedBySearchNarrowsTheSignInList() throws Exception {
		// Two of today's sign-ins by different members of department 12 give the filter something
		// to remove.
		store().insert("outSignIns", row("103", "张三", "12", "研发部", "南京南站"));
		store().insert("outSignIns", row("102", "李四", "12", "研发部", "南京禄口机场"));
		signIn("admin", "admin123");
		OutSideSignActivity host = open(OutSideSignActivity.class);
		allowClick();
		host.findViewById(R.id.pug_text).performClick();
		idle();
		ListView list = (ListView) host.findViewById(R.id.location_list);
		// level 1 sees everybody's sign-ins of the day
		waitUntil(() -> lists(list, "南京南站", "") && lists(list, "南京禄口机场", ""));

		host.findViewById(R.id.right_layout).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(OutSideChosePeapleActivity.class.getName(), pick.intent.getComponent().getClassName());
		OutSideChosePeapleActivity people = open(OutSideChosePeapleActivity.class, pick.intent);
		SearchEditText search = (SearchEditText) people.findViewById(R.id.searchEditText1);
		search.setText("李四");
		// The keyboard search action starts the result screen for a result.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ShadowActivity.IntentForResult srch = shadowOf(people).getNextStartedActivityForResult();
		OutSideAddressSrchResultActivity result = open(OutSideAddressSrchResultActivity.class, srch.intent);
		ListView found = (ListView) result.findViewById(R.id.listView1);
		waitUntil(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
		// Clicking the only match finishes the result screen and leaves the chosen member in its
		// result intent.
		found.performItemClick(null, 0, 0);
		assertTrue(result.isFinishing());

		// Each result is passed up by hand: the search result goes to the people screen, whose own
		// result, typed "single", goes to the host.
		shadowOf(people).receiveResult(srch.intent, Activity.RESULT_OK, shadowOf(result).getResultIntent());
		assertTrue(people.isFinishing());
		assertEquals("single", shadowOf(people).getResultIntent().getStringExtra("type"));
		shadowOf(host).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(people).getResultIntent());
		// After the filter the list holds only the picked member's sign-in.
		waitUntil(() -> lists(list, "南京禄口机场", "") && !lists(list, "南京南站", ""));
	}

	/** A sign-in of today, as saveSysGoOutSignIn stores it. */
	private static Map<String, Object> row(String empId, String name, String deptId, String dept, String area) {
		// The time is formatted from now, so the entry falls in today's list; signInFile is an
		// empty list, meaning no attachments.
		return Json.map("empId", empId, "empName", name, "deptId", deptId, "deptName", dept, "enterpriseId", "1",
				"signInTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "signInArea", area,
				"latitude", "32.0", "longitude", "118.8", "remark", "", "signInFile", new ArrayList<String>());
	}
}
