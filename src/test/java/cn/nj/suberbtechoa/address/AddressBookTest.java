/*
 * Drives the address book through the app against the OA server the tests start, and checks both
 * the screens and the server's store. Each test signs in with contactsTab, which also fills the
 * shared field main. From there a test reaches the department tree, a colleague's page, the
 * starred list or the search results. Tests that change the store put the seeded values back in a
 * finally block, because later tests read those values.
 */
package cn.nj.suberbtechoa.address;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.address.adapter.SortAdapter;
import cn.nj.suberbtechoa.address.fragment.AddressBook_F;
import cn.nj.suberbtechoa.main.MainActivity;
import cn.nj.suberbtechoa.model.UserInfo;
import cn.nj.suberbtechoa.my.PersonalDataActivity;
import cn.nj.suberbtechoa.utils.PinyinComparator;
import cn.nj.suberbtechoa.utils.PinyinUtils;
import cn.nj.suberbtechoa.widget.SearchEditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The address book: the contacts tab, the department tree, a colleague's page, stars, search and phone edits. */
public class AddressBookTest extends OaTestCase {

	/**
	 * Holds the main screen opened by contactsTab. It stays null until that call runs, and later
	 * steps read it for started intents and for the search field.
	 */
	private MainActivity main;

	/** Signs in and opens the contacts tab of the main screen; returns its list once the colleagues show. */
	private ListView contactsTab(String account, String password) {
		main = openMain(account, password);
		tab(main, R.id.rl_tab4, AddressBook_F.class);
		ListView list = (ListView) main.findViewById(R.id.listView1);
		// Waits for 张三's row, a seeded colleague, so no caller sees the list before the colleagues
		// have been filled in.
		waitUntil(() -> row(list, "张三") >= 0);
		return list;
	}

	private AddressBook_PeopleActivity departments(ListView tab) {
		// The 组织架构 header row opens the tree. Waiting for 研发部 means at least the department rows
		// have arrived.
		tap(tab, "组织架构");
		AddressBook_PeopleActivity tree = next(AddressBook_PeopleActivity.class);
		ListView list = (ListView) tree.findViewById(R.id.listView1);
		waitUntil(() -> row(list, "研发部") >= 0);
		return tree;
	}

	private PersonalDataActivity profile() {
		PersonalDataActivity page = next(PersonalDataActivity.class);
		// The phone text is the last field checked elsewhere, so waiting for it to be non-empty
		// means the page has loaded.
		waitUntil(() -> textOf(page, R.id.tv_lxfs_name).length() > 0);
		return page;
	}

	@Test
	public void theContactsTabListsColleaguesInPinyinOrder() {
		ListView tab = contactsTab("zhangsan", "zs123456");
		// Rows 0 to 2 are fixed header rows (company, 组织架构, 星标同事), so colleagues start at index 3.
		assertEquals("南京示例科技有限公司", textOf(tab.getAdapter().getView(0, null, tab), R.id.tv_lv_item_name));
		assertEquals("组织架构", textOf(tab.getAdapter().getView(1, null, tab), R.id.tv_lv_item_name));
		assertEquals("星标同事", textOf(tab.getAdapter().getView(2, null, tab), R.id.tv_lv_item_name));
		// Pinyin order puts li before wang and wang before zhang.
		assertTrue(row(tab, "李四") < row(tab, "王经理"));
		assertTrue(row(tab, "王经理") < row(tab, "张三"));

		// The expected number comes from the store rather than a literal, so the test follows the
		// seeded data.
		String lisiPhone = (String) store().find("employees", "code", "E002").get("mobile");
		// getView with a null convertView builds a fresh row whose icons carry the same click
		// listeners as the shown one.
		View lisi = tab.getAdapter().getView(row(tab, "李四"), null, tab);
		click(lisi.findViewById(R.id.iv_tel));
		// getNextStartedActivity removes the intent from the queue, so the next call returns the
		// SMS intent and not the dial intent again.
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + lisiPhone, dial.getDataString());
		click(lisi.findViewById(R.id.iv_short_message));
		assertEquals("smsto:" + lisiPhone, shadowOf(main).getNextStartedActivity().getDataString());

		tap(tab, "王经理");
		PersonalDataActivity page = profile();
		assertEquals("王经理", textOf(page, R.id.name));
		assertEquals("总经办", textOf(page, R.id.tv_bm_name));
		assertEquals("总经理", textOf(page, R.id.tv_zw_name));
		// to the chat, the page describes 王经理 alone, not the user who reads it
		assertEquals("王经理", page.getUserInfo("E001").getName());
		// E003 is 张三's code, as the administrator test below shows, so the reader's own code
		// resolves to nothing.
		assertNull(page.getUserInfo("E003"));
	}

	@Test
	public void theDepartmentTreeOpensAColleaguesPageWhereTheNumberCanBeDialled() {
		ListView tab = contactsTab("zhangsan", "zs123456");
		AddressBook_PeopleActivity tree = departments(tab);
		ListView list = (ListView) tree.findViewById(R.id.listView1);
		assertEquals("组织架构", textOf(tree, R.id.txt_tips));
		// Department rows start collapsed: 李四 appears only after 研发部 is tapped, and below it.
		assertEquals(-1, row(list, "李四"));
		tap(list, "研发部");
		assertTrue(row(list, "李四") > row(list, "研发部"));
		// only an administrator may edit a number: a long press does nothing for zhangsan
		View lisi = list.getAdapter().getView(row(list, "李四"), null, list);
		// The latest dialog is captured before the long press. assertSame then proves no new
		// dialog opened for a non-administrator.
		Dialog shown = ShadowDialog.getLatestDialog();
		lisi.findViewById(R.id.cpntact_list_item_state).performLongClick();
		assertSame(shown, ShadowDialog.getLatestDialog());
		// A second tap collapses the department, and the tap after it expands it again for the
		// click on 李四.
		tap(list, "研发部");
		assertEquals(-1, row(list, "李四"));

		tap(list, "研发部");
		click(list.getAdapter().getView(row(list, "李四"), null, list));
		PersonalDataActivity page = profile();
		assertEquals("李四", textOf(page, R.id.name));
		assertEquals("研发部", textOf(page, R.id.tv_bm_name));
		String phone = textOf(page, R.id.tv_lxfs_name);

		click(page.findViewById(R.id.ll_tel));
		Dialog sheet = ShadowDialog.getLatestDialog();
		ListView actions = (ListView) sheet.findViewById(R.id.lv_address_controll);
		tap(actions, "复制");
		ClipboardManager clip = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(phone, clip.getText().toString());
		assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
		click(page.findViewById(R.id.ll_tel));
		tap(actions, "拨打");
		Intent dial = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + phone, dial.getDataString());
	}

	@Test
	public void aStarredColleagueIsListedUntilUnstarred() {
		ListView tab = contactsTab("zhangsan", "zs123456");
		tap(tab, "王经理");
		PersonalDataActivity page = profile();
		click(page.findViewById(R.id.collection));
		waitUntil(() -> "添加星标成功！".equals(ShadowToast.getTextOfLatestToast()));
		// Counting the rows for empId 103, rather than checking for one, also catches a duplicate
		// star row.
		assertEquals(1, store().findAll("contacts", "empId", "103").size());

		tap(tab, "星标同事");
		// The starred list is an AddressBook screen titled 星标同事.
		AddressBook starred = next(AddressBook.class);
		ListView list = (ListView) starred.findViewById(R.id.listView1);
		waitUntil(() -> row(list, "王经理") >= 0);
		assertEquals("星标同事", textOf(starred, R.id.txt_tips));

		tap(list, "王经理");
		PersonalDataActivity again = profile();
		click(again.findViewById(R.id.collection));
		waitUntil(() -> "已取消星标！".equals(ShadowToast.getTextOfLatestToast()));
		// Unstarring deletes the contacts row outright, so none is left.
		assertEquals(0, store().findAll("contacts", "empId", "103").size());
	}

	@Test
	public void searchFindsAColleagueByName() {
		ListView tab = contactsTab("zhangsan", "zs123456");
		SearchEditText search = (SearchEditText) main.findViewById(R.id.searchEditText1);
		search.setText("李");
		// onEditorAction with IME_ACTION_SEARCH stands for the keyboard's search key. idle lets
		// the resulting activity start be recorded before next() looks for it.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		AddressSrchResultActivity results = next(AddressSrchResultActivity.class);
		ListView list = (ListView) results.findViewById(R.id.listView1);
		waitUntil(() -> row(list, "李四") >= 0);
		// "李" matches 李四 but not 张三, so the results are filtered and not the full list.
		assertEquals(-1, row(list, "张三"));
		tap(list, "李四");
		assertEquals("李四", textOf(profile(), R.id.name));
	}

	@Test
	public void anAdministratorChangesAColleaguesNumber() {
		ListView tab = contactsTab("admin", "admin123");
		AddressBook_PeopleActivity tree = departments(tab);
		ListView list = (ListView) tree.findViewById(R.id.listView1);
		tap(list, "研发部");
		View zhangsan = list.getAdapter().getView(row(list, "张三"), null, list);
		// For an administrator, the same long press that did nothing for zhangsan opens the edit
		// dialog.
		zhangsan.findViewById(R.id.cpntact_list_item_state).performLongClick();
		Dialog edit = ShadowDialog.getLatestDialog();
		assertNotNull(edit);
		assertEquals("张三", textOf(edit, R.id.tv_name));
		((EditText) edit.findViewById(R.id.et_tel)).setText("13912345678");
		((EditText) edit.findViewById(R.id.et_beizhu)).setText("驻场");
		// row is the store's own map for 张三 (E003), so waitUntil sees the server's update, and the
		// finally block can restore it in place.
		Map<String, Object> row = store().find("employees", "code", "E003");
		Object mobile = row.get("mobile");
		// A reload installs a new adapter, so comparing against the old instance tells the reload
		// apart from the list as it was.
		Object before = list.getAdapter();
		click(edit.findViewById(R.id.widget_dialog_positive));
		try {
			waitUntil(() -> "13912345678".equals(row.get("mobile")));
			assertEquals("驻场", row.get("remark"));
			// the tree is reloaded and shows the new number
			waitUntil(() -> list.getAdapter() != before && row(list, "研发部") >= 0);
			tap(list, "研发部");
			// The new number is looked up among the rows of the expanded 研发部 group.
			assertTrue(row(list, "13912345678") >= 0);
		} finally {
			row.put("mobile", mobile); // the seeded number, which other tests read
			row.remove("remark");
		}
	}

	@Test
	public void aColleagueWithoutANameLeavesTheOthersListed() {
		// An employee with an empty chineseName in department 12 of enterprise 1, added through
		// the store before signing in.
		Map<String, Object> nameless = new HashMap<String, Object>();
		nameless.put("code", "E099");
		nameless.put("chineseName", "");
		nameless.put("mobile", "13800000099");
		nameless.put("deptId", "12");
		nameless.put("enterpriseId", "1");
		store().insert("employees", nameless);
		try {
			ListView tab = contactsTab("zhangsan", "zs123456");
			assertTrue(row(tab, "李四") < row(tab, "张三"));
			// The count is fixed at 7 with the nameless entry present.
			assertEquals(7, tab.getAdapter().getCount());
			// Building every row checks that rendering does not fail on the empty name, including
			// its pinyin letter.
			for (int i = 0; i < tab.getAdapter().getCount(); i++) {
				tab.getAdapter().getView(i, null, tab);
			}
		} finally {
			// The nameless employee is removed even on failure, so later tests see only the seeded
			// colleagues.
			store().remove("employees", "code", "E099");
		}
	}

	@Test
	public void colleaguesAreSortedAndGroupedByTheirPinyin() {
		String[] names = {"周杰", "Tom", "李四", "阿敏", "刘备", "张三"};
		List<UserInfo> people = new ArrayList<UserInfo>();
		for (String name : names) {
			UserInfo u = new UserInfo();
			u.setName(name);
			// firstPinyin comes from the first character only, and pinyin from the whole
			// lower-cased name, so Tom gets "tom".
			u.setFirstPinyin(PinyinUtils.getPingYin(name.substring(0, 1)));
			u.setPinyin(PinyinUtils.getPingYin(name.toLowerCase()));
			people.add(u);
		}
		Collections.sort(people, new PinyinComparator());
		List<String> order = new ArrayList<String>();
		for (UserInfo u : people) {
			order.add(u.getName());
		}
		// The exact string pins the comparator's whole output, not just the grouping by first
		// letter.
		assertEquals("[阿敏, 刘备, 李四, Tom, 周杰, 张三]", order.toString());

		// the tab shows three header rows first; each letter's group starts at its first colleague
		List<UserInfo> rows = new ArrayList<UserInfo>();
		// Three blank UserInfo rows take the header positions, as on the contacts tab.
		for (int i = 0; i < 3; i++) {
			rows.add(new UserInfo());
		}
		rows.addAll(people);
		SortAdapter adapter = new SortAdapter(context(), rows, true);
		// Position 3 is 阿敏, so the first L colleague, 刘备, is at position 4.
		assertEquals(4, adapter.getPositionForSection('L'));
		// Position 5 is 李四. Its section is L, which maps back to 刘备 at position 4.
		assertEquals(4, adapter.getPositionForSection(adapter.getSectionForPosition(5)));
		// Tom sits at position 6, so Z starts at position 7 with 周杰.
		assertEquals(7, adapter.getPositionForSection('Z'));
		// No name starts with B, so the lookup gives -1.
		assertEquals(-1, adapter.getPositionForSection('B'));
	}
}
