/*
 * Walks the asset screens under Robolectric, backed by the fake server's stored data. It covers
 * adding an asset, taking one into use and opening its record, adding and deleting categories, and
 * the older search and detail screens. Each test signs in, drives a screen with clicks and typed
 * text, and polls with waitUntil for loads that finish later. It then reads what was saved from
 * the THINGS or TYPES tables through thing() or store().find().
 */
package cn.nj.suberbtechoa.assets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.oaserver.CustomerAssetsEndpoints;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Assets added, taken into use, their records, categories and the older asset search. */
public class AssetsTest extends OaTestCase {

	/** The screen the asset home (work tile 0303) opens for one of its tiles. */
	private <T extends Activity> T fromAssetHome(String tile, Class<T> screen) {
		// A fresh home screen is opened on each call, so a second call in the same test starts
		// from the home screen again, not from whatever screen is current.
		AssetsMainActivity home = open(AssetsMainActivity.class, new Intent().putExtra("title", "资产管理"));
		GridView grid = (GridView) home.findViewById(R.id.gridview);
		// The home screen must offer exactly four tiles before tap(grid, tile) picks one by its
		// text.
		assertEquals(4, grid.getAdapter().getCount());
		tap(grid, tile);
		return next(screen);
	}

	/** The category name (txt_type) shown in the tree of ZicanTypeActivity, or null. */
	private static TextView category(View tree, String name) {
		// Scans the whole tree for txt_type views whose text equals the name. The first match is
		// returned, so a duplicate name yields the one found first.
		List<View> found = views(tree, v -> v.getId() == R.id.txt_type && name.equals(((TextView) v).getText().toString()));
		return found.isEmpty() ? null : (TextView) found.get(0);
	}

	private static Map<String, Object> thing(String key, String value) {
		return store().find(CustomerAssetsEndpoints.THINGS, key, value);
	}

	@Test
	public void assetAddedFromTheAssetHomeIsStoredIdle() {
		signIn("admin", "admin123");
		EditZiCanActivity edit = fromAssetHome("资产新增", EditZiCanActivity.class);
		assertEquals("资产新增", textOf(edit, R.id.txt_title));
		click(edit.findViewById(R.id.rll_ok));
		// Saving with no category chosen is refused with a toast, and the screen stays open for
		// the rest of the test.
		assertEquals("请选择资产类别！", ShadowToast.getTextOfLatestToast());

		click(edit.findViewById(R.id.layout_zctype));
		ZicanTypeActivity types = next(ZicanTypeActivity.class);
		LinearLayout tree = (LinearLayout) types.findViewById(R.id.layout_content);
		waitUntil(() -> category(tree, "办公家具") != null);
		View row = (View) category(tree, "办公家具").getParent();
		// The checkbox belongs to an ancestor row rather than to the label itself, so the walk
		// climbs through parents until a view that contains cb_sel is reached.
		while (row.findViewById(R.id.cb_sel) == null) {
			row = (View) row.getParent();
		}
		click(row.findViewById(R.id.cb_sel));
		click(types.findViewById(R.id.rl_submit));
		answer(edit, types);
		assertEquals("办公家具", textOf(edit, R.id.txt_zc_type));

		type(edit, R.id.et_zc_name, "会议桌");
		type(edit, R.id.et_xh_name, "HY-1200");
		click(edit.findViewById(R.id.rll_time));
		// The date popup's "1" cell picks day one, which is why the shown date must end in "-01".
		click(find(popup().getContentView(), "1"));
		String bought = textOf(edit, R.id.txt_time);
		assertTrue(bought.endsWith("-01"));
		click(edit.findViewById(R.id.rll_ok));
		waitUntil(edit::isFinishing);
		assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());

		Map<String, Object> saved = thing("tName", "会议桌");
		// The stored record holds the chosen category's code, status "1", the same date text that
		// was shown, and a generated number that starts with "ZC".
		assertEquals("814", saved.get("tType"));
		assertEquals("1", saved.get("status"));
		assertEquals(bought, saved.get("buy_time"));
		assertTrue(String.valueOf(saved.get("tNumber")).startsWith("ZC"));
	}

	@Test
	public void idleAssetIsTakenIntoUseAndTheRecordOpens() {
		signIn("admin", "admin123");
		ZicanGLActivity list = fromAssetHome("资产列表", ZicanGLActivity.class);
		ListView lv = (ListView) list.findViewById(R.id.listView1);
		waitUntil(() -> lv.getAdapter().getCount() > 0);
		View laptop = lv.getAdapter().getView(row(lv, "联想笔记本(电脑)"), null, lv);
		((CheckBox) laptop.findViewById(R.id.cb_sel)).setChecked(true);
		click(list.findViewById(R.id.rl_new));
		// The chosen menu label also becomes the title of the operation screen, which is checked
		// next.
		tap(popupList(R.id.widget_popup_menu_list), "新增资产领用");
		CaozuoActivity use = next(CaozuoActivity.class);
		assertEquals("新增资产领用", textOf(use, R.id.txt_title));
		click(use.findViewById(R.id.rll_ok));
		// As with adding an asset, saving without the required person is refused before anything
		// is sent.
		assertEquals("请选择领用人！", ShadowToast.getTextOfLatestToast());

		pickLeader(use, R.id.layout_jyr, "研发部", "张三");
		assertEquals("张三", textOf(use, R.id.txt_jyr));
		click(use.findViewById(R.id.rll_ok));
		waitUntil(use::isFinishing);
		// Status "2" is the in-use code, which Dictionary names 在用. The holder's name is stored on
		// the same asset record.
		assertEquals("2", thing("pkId", "821").get("status"));
		assertEquals("张三", thing("pkId", "821").get("tUserName"));

		CaozuoListActivity records = fromAssetHome("操作记录", CaozuoListActivity.class);
		ListView recordList = (ListView) records.findViewById(R.id.listView1);
		waitUntil(() -> recordList.getAdapter().getCount() > 0);
		// Position 0 holds the newest record, which is the one the use operation just created.
		View newest = recordList.getAdapter().getView(0, null, recordList);
		assertEquals("联想笔记本", textOf(newest, R.id.txt_name));
		assertEquals("ZC20190103001", textOf(newest, R.id.txt_code));
		// A null view is accepted; performItemClick still calls the list's click listener for
		// position 0.
		recordList.performItemClick(null, 0, 0); // the newest record
		CaozuoActivity record = next(CaozuoActivity.class);
		assertEquals("资产领用详情", textOf(record, R.id.txt_title));
		waitUntil(() -> "张三".equals(textOf(record, R.id.txt_jyr)));
		// When opened from a record, the operation screen is read-only, so its confirm button is
		// hidden.
		assertEquals(View.GONE, record.findViewById(R.id.rll_ok).getVisibility());
	}

	@Test
	public void categoriesAreAddedAndOnlyEmptyOnesDeleted() {
		signIn("admin", "admin123");
		ZicanTypeActivity types = fromAssetHome("资产类别", ZicanTypeActivity.class);
		LinearLayout tree = (LinearLayout) types.findViewById(R.id.layout_content);
		waitUntil(() -> category(tree, "电脑") != null);

		click(types.findViewById(R.id.rl_new));
		EditZiCanTypeDialogActivity add = next(EditZiCanTypeDialogActivity.class);
		type(add, R.id.et_fl, "会议设备");
		click(add.findViewById(R.id.rll_submit));
		waitUntil(add::isFinishing);
		// The new category appears in the tree only after the dialog's result reaches the category
		// screen.
		answer(types, add);
		waitUntil(() -> category(tree, "会议设备") != null);

		// a category with sub-categories offers no delete
		click(category(tree, "办公设备"));
		// The choices are read from the select list in the latest dialog. A parent category's list
		// must not include "删除".
		ListView choices = (ListView) latestDialog().findViewById(R.id.widget_select_item_list);
		List<Object> offered = new ArrayList<Object>();
		for (int i = 0; i < choices.getAdapter().getCount(); i++) {
			offered.add(choices.getAdapter().getItem(i));
		}
		assertEquals(Arrays.asList("新增下级", "编辑", "取消"), offered);
		// Cancelling closes this dialog, so the next latestDialog() call finds the delete chooser
		// instead.
		tap(choices, "取消");

		// a category holding assets is refused by the server
		deleteCategory(category(tree, "电脑"));
		// The server refuses to delete a category that still holds assets, so the toast appears
		// and the stored type remains.
		waitUntil(() -> "该类别下还有资产，不能删除".equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(store().find(CustomerAssetsEndpoints.TYPES, "ttName", "电脑"));

		deleteCategory(category(tree, "会议设备"));
		// An empty category is removed both from the tree and from the TYPES table.
		waitUntil(() -> category(tree, "会议设备") == null);
		assertNull(store().find(CustomerAssetsEndpoints.TYPES, "ttName", "会议设备"));
	}

	/**
	 * Tap the label, choose delete, then confirm. The confirm dialog's message is checked first,
	 * so an unexpected dialog fails here instead of being confirmed.
	 */
	private void deleteCategory(TextView category) {
		click(category);
		tap((ListView) latestDialog().findViewById(R.id.widget_select_item_list), "删除");
		Dialog confirm = latestDialog();
		assertEquals("确定要删除该类别吗？", textOf(confirm, R.id.tv_message));
		click(confirm.findViewById(R.id.rll_ok));
	}

	@Test
	public void olderAssetSearchFindsEditsAndNamesAssets() {
		signIn("admin", "admin123");
		AssetManageActivity search = open(AssetManageActivity.class);
		type(search, R.id.searchEditText1, "ZC20190103001");
		click(search.findViewById(R.id.img_search1));
		AssetListActivity found = next(AssetListActivity.class);
		ListView lv = (ListView) found.findViewById(R.id.listView1);
		// Searching by the full asset number must list exactly one asset.
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
		tap(lv, "联想笔记本");
		AssetDetailActivity detail = next(AssetDetailActivity.class);
		assertEquals("ZC20190103001", textOf(detail, R.id.et_goods_number));
		// The edit button makes the fields editable, and saving stores the typed remark in
		// tRemark.
		click(detail.findViewById(R.id.rl_edit));
		type(detail, R.id.et_checkin_beizhu, "屏幕有划痕");
		click(detail.findViewById(R.id.rll_ok));
		waitUntil(detail::isFinishing);
		assertEquals("屏幕有划痕", thing("pkId", "821").get("tRemark"));

		// The second search field opens a name picker. Once its result comes back, the field shows
		// the picked name.
		click(search.findViewById(R.id.searchText2));
		GoodsNameListActivity names = next(GoodsNameListActivity.class);
		ListView nameList = (ListView) names.findViewById(R.id.listView1);
		waitUntil(() -> nameList.getAdapter() != null && nameList.getAdapter().getCount() > 0);
		tap(nameList, "联想笔记本");
		click(names.findViewById(R.id.rll_ok));
		answer(search, names);
		assertEquals("联想笔记本", textOf(search, R.id.searchText2));
		// Filling the name does not close the search screen.
		assertFalse(search.isFinishing());
	}

	@Test
	public void businessDateOfANewOperationIsPicked() {
		signIn("admin", "admin123");
		// This is the single-item extra the operation screen reads, with code, name and buyTime
		// keys. It is wrapped in an ArrayList so it can go into the intent as a Serializable
		// extra.
		Map<String, String> laptop = new HashMap<String, String>();
		laptop.put("code", "821");
		laptop.put("name", "联想笔记本");
		laptop.put("buyTime", "2019-01-03");
		CaozuoActivity borrow = open(CaozuoActivity.class, new Intent().putExtra("type", "资产借用").putExtra("isAdd", true)
				.putExtra("item", new ArrayList<Map<String, String>>(Collections.singletonList(laptop))));
		click(borrow.findViewById(R.id.layout_rq));
		click(find(popup().getContentView(), "1"));
		// As on the add screen, picking "1" in the date popup gives a date ending in "-01".
		assertTrue(textOf(borrow, R.id.txt_rq_type).endsWith("-01"));
	}

	@Test
	public void assetDetailSavesItsTextAsShown() {
		signIn("admin", "admin123");
		// The remark extra is the literal text "null", and the use condition holds two spaces. The
		// check below requires tUse to be saved exactly as shown, spaces included.
		AssetDetailActivity detail = open(AssetDetailActivity.class, new Intent().putExtra("pk_id", "821")
				.putExtra("goods_name", "联想笔记本").putExtra("goods_number", "ZC20190103001").putExtra("goods_owner", "")
				.putExtra("goods_use_condition", "A区  3号柜").putExtra("goods_beizhu", "null").putExtra("goods_qrcode", ""));
		click(detail.findViewById(R.id.rl_edit));
		click(detail.findViewById(R.id.rll_ok));
		waitUntil(detail::isFinishing);
		assertEquals("A区  3号柜", thing("pkId", "821").get("tUse"));
	}
}
