/*
 * Lets the user choose which menu functions appear in a personal shortcut grid, then sends that
 * choice to the server. onCreate reads the cached menu groups keyed "01" to "05" (or builds one
 * fixed group when isWeihuyuan is set) plus two lists from the intent. It runs them through the
 * Menu helpers into parallel picture, text and code arrays, and initView wraps those arrays in
 * MenuModel lists bound to six grid adapters. The top grid (menuData0) holds the chosen items, and
 * each lower grid marks its entries by whether their code is already in menuData0. clickItem keeps
 * menuData0 and those marks in step, and the save button joins menuData0's codes and posts them
 * through SaveModule.
 */
package cn.nj.suberbtechoa.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.main.adapter.AdapterGridModuleEdit;
import cn.nj.suberbtechoa.model.Menu;
import cn.nj.suberbtechoa.model.MenuEntity;
import cn.nj.suberbtechoa.model.MenuModel;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.SharedPerferenceUtil;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.MyGridView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts one editable "chosen" grid and five candidate grids, and handles its own back and save
 * clicks through onClick.
 */
public class WorkModuleActivity extends Activity implements View.OnClickListener {
	/**
	 * Per-group icon resources built in onCreate; suffix 0 is the currently chosen set and
	 * suffixes 1 to 5 follow the menu group keys "01" to "05". Within a suffix the pic, txt and
	 * code arrays are index-aligned, so entry i of each describes the same item.
	 */
	private int[] pic_path_0, pic_path_1, pic_path_2, pic_path_3, pic_path_4,
			pic_path_5;
	/**
	 * Display names per group, aligned index by index with the pic_path and txt_code arrays of the
	 * same suffix.
	 */
	private String[] txt_path_0, txt_path_1, txt_path_2, txt_path_3,
			txt_path_4, txt_path_5;
	/**
	 * Function codes per group; the first two characters of a code are its group key, which
	 * clickItem uses to find the grid that shows it.
	 */
	private String[] txt_code_0, txt_code_1, txt_code_2, txt_code_3,
			txt_code_4, txt_code_5;
	private Dialog progressDialog;
	SwipeRefreshLayout swipeRefreshLayout;
	ImageView imgBack;
	TextView tv_save;

	/**
	 * Backing lists for the adapters. menuData0 is the chosen set, but menuData1 holds group "03",
	 * menuData2 group "01" and menuData3 group "02", while menuData4 and menuData5 match groups
	 * "04" and "05".
	 */
	private List<MenuModel> menuData0, menuData1, menuData2, menuData3,
			menuData4, menuData5;
	private GridView gridView_1, gridView_2, gridView_3, gridView_4, gridView_5;
	/**
	 * Adapter N renders menuDataN; after a list's contents or optType flags change, the matching
	 * adapter must be notified or the grid keeps showing stale state.
	 */
	private AdapterGridModuleEdit adapter_GridView_0, adapter_GridView_1,
			adapter_GridView_2,
			adapter_GridView_3, adapter_GridView_4, adapter_GridView_5;
	/**
	 * Grid for the chosen items (menuData0); tapping one of its cells removes that item.
	 */
	MyGridView gridView_work_module;
	/**
	 * optType values stored on each MenuModel. A chosen-grid cell is DELETE_ITEM; a candidate cell
	 * is FOOTER_ADD_ITEM when not chosen and FOOTER_DELETE_ITEM when it is already in menuData0.
	 */
	public static int DELETE_ITEM = 0,
			FOOTER_ADD_ITEM = 1,
			FOOTER_DELETE_ITEM = 2;
	/**
	 * User id read from the "myuser" preferences in onCreate and sent as empId when saving.
	 */
	String strUsrCode = "";
	/**
	 * Comma-joined codes of menuData0, rebuilt on each save click; if menuData0 is empty it keeps
	 * its earlier value, initially the empty string.
	 */
	String funcIds = "";
	SharedPreferences sp;
	private boolean isWeihuyuan;
	// number of items that can still be picked (7 minus the fixed ones)
	int maxSize=0;
	/**
	 * Limits the 401 token-exchange resend to one per save click; onClick clears it before every
	 * new save.
	 */
	private boolean tokenRetried = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_work_module);
		// An empty user id is used when no "my_user_id" is stored.
		sp = getSharedPreferences("myuser", MODE_PRIVATE);
		strUsrCode = sp.getString("my_user_id", "");

		// Cached menu tree: each group key maps to that group's MenuEntity list, and the per-group
		// lists are taken from it in the else branch below.
		Map<String, List<MenuEntity>> menuEntityMap = (Map<String, List<MenuEntity>>) SharedPerferenceUtil
				.readObject(this, SharedPerferenceUtil.MENU,
						SharedPerferenceUtil.KEY);

		// "menuData" fills the chosen grid, while "menuData0" is passed to every Menu helper call
		// below along with each group list.
		List<MenuEntity> list0=(ArrayList<MenuEntity>) getIntent().getSerializableExtra("menuData");
		List<MenuEntity> list00=(ArrayList<MenuEntity>) getIntent().getSerializableExtra("menuData0");
		
		// Example: if the intent list "menuData0" holds 3 entries, maxSize is 7 - 3 = 4, so
		// clickItem stops adding once menuData0 reaches 4 items.
		maxSize=7-list00.size();

		List<MenuEntity> list1;
		List<MenuEntity> list2;
		List<MenuEntity> list3;
		List<MenuEntity> list4;
		List<MenuEntity> list5;
		// When isWeihuyuan is set, the groups are built locally: only list3 gets entries (a parent
		// with id "04" and two children whose pid is "04"), and the other four lists stay empty.
		if (isWeihuyuan) {
			list1=new ArrayList<MenuEntity>();
			list2=new ArrayList<MenuEntity>();
			list3=new ArrayList<MenuEntity>();
			list4=new ArrayList<MenuEntity>();
			
			MenuEntity entity=new MenuEntity();
			entity.setFuncName("\u65e5\u5e38\u529e\u516c");
			entity.setFuncPid("0");
			entity.setFuncStatus("0");
			entity.setPkId("04");
			
			MenuEntity entity1=new MenuEntity();
			entity1.setFuncName("\u4f01\u4e1a\u7ed1\u5b9a");
			entity1.setFuncPid("04");
			entity1.setFuncStatus("0");
			entity1.setPkId("0401");
			
			MenuEntity entity2=new MenuEntity();
			entity2.setFuncName("\u8bbe\u5907\u7ba1\u7406");
			entity2.setFuncPid("04");
			entity2.setFuncStatus("0");
			entity2.setPkId("0402");
			
			list3.add(entity);
			list3.add(entity1);
			list3.add(entity2);
			
			list5=new ArrayList<MenuEntity>();
		}else {
			// Any group key missing from the cached map yields null here, and that null list is
			// passed straight to the Menu helpers.
			list1 = menuEntityMap.get("01");
			list2 = menuEntityMap.get("02");
			list3 = menuEntityMap.get("03");
			list4 = menuEntityMap.get("04");
			list5 = menuEntityMap.get("05");
		}
		
		// The chosen-grid arrays are only built when the intent carried "menuData"; otherwise
		// pic_path_0 stays null and initView leaves menuData0 empty.
		if (list0!=null) {
			pic_path_0 = Menu.getPicsEdit(Menu.getPic_path_1(), Menu.getCode_path_1(),
					list0, list00);
			txt_path_0 = Menu.getTxtsEdit(
					(TextView) findViewById(R.id.tv_title), Menu.getTxt_path_1(),
					Menu.getCode_path_1(), list0, list00);
			txt_code_0 = Menu.getCodesEdit(Menu.getCode_path_1(), list0, list00);
		}

		// Every group uses the same full picture, text and code tables from Menu; the helpers get
		// the group's entity list and list00 to pick the matching entries for that group.
		pic_path_1 = Menu.getPicsEdit(Menu.getPic_path_1(), Menu.getCode_path_1(), list1,
				list00);
		txt_path_1 = Menu.getTxtsEdit(
				(TextView) findViewById(R.id.tv_title2), Menu.getTxt_path_1(),
				Menu.getCode_path_1(), list1, list00);
		txt_code_1 = Menu.getCodesEdit(Menu.getCode_path_1(), list1, list00);

		pic_path_2 = Menu.getPicsEdit(Menu.getPic_path_1(), Menu.getCode_path_1(), list2,
				list00);
		txt_path_2 = Menu.getTxtsEdit(
				(TextView) findViewById(R.id.tv_title3), Menu.getTxt_path_1(),
				Menu.getCode_path_1(), list2, list00);
		txt_code_2 = Menu.getCodesEdit(Menu.getCode_path_1(), list2, list00);

		// Group 3 shares the tv_title view with group 0, while groups 1, 2, 4 and 5 each pass
		// their own title view.
		pic_path_3 = Menu.getPicsEdit(Menu.getPic_path_1(), Menu.getCode_path_1(), list3,
				list00);
		txt_path_3 = Menu.getTxtsEdit(
				(TextView) findViewById(R.id.tv_title), Menu.getTxt_path_1(),
				Menu.getCode_path_1(), list3, list00);
		txt_code_3 = Menu.getCodesEdit(Menu.getCode_path_1(), list3, list00);

		pic_path_4 = Menu.getPicsEdit(Menu.getPic_path_1(), Menu.getCode_path_1(), list4,
				list00);
		txt_path_4 = Menu.getTxtsEdit(
				(TextView) findViewById(R.id.tv_title4), Menu.getTxt_path_1(),
				Menu.getCode_path_1(), list4, list00);
		txt_code_4 = Menu.getCodesEdit(Menu.getCode_path_1(), list4, list00);

		pic_path_5 = Menu.getPicsEdit(Menu.getPic_path_1(), Menu.getCode_path_1(), list5,
				list00);
		txt_path_5 = Menu.getTxtsEdit(
				(TextView) findViewById(R.id.tv_title5), Menu.getTxt_path_1(),
				Menu.getCode_path_1(), list5, list00);
		txt_code_5 = Menu.getCodesEdit(Menu.getCode_path_1(), list5, list00);

		// initView must run after the arrays above are filled, because it reads every pic_path,
		// txt_path and txt_code field.
		initView();
	}

	/**
	 * Builds "value"/"drawable" maps from aligned full tables, keeping index i when
	 * code_path_all[i] appears in code_path or when map holds a non-empty title for that code.
	 * Example: with code_path_all = {"A","B","C"}, code_path = {"B"} and map holding "C" mapped to
	 * a title, the result holds the entries for indices 1 and 2 in table order.
	 */
	private List<Map<String, Object>> getMenu1(String[] code_path_all,
			String[] txt_path_all, int[] pic_path_all, String[] code_path,
			Map<String, String> map) {
		List<Map<String, Object>> list0 = new ArrayList<Map<String, Object>>();
		// The output follows code_path_all's order, not code_path's, and a code that matches both
		// tests is still added only once.
		for (int i = 0; i < code_path_all.length; i++) {
			String code = code_path_all[i];
			boolean flag = false;
			for (String str : code_path) {
				if (str.equals(code)) {
					flag = true;
					break;
				}
			}
			// The map lookup only runs when the code was not found in code_path; a null or empty
			// title does not select the entry.
			if (!flag) {
				String title = map.get(code);
				if (title != null && !"".equals(title)) {
					flag = true;
				}
			}
			// Both values come from index i, so txt_path_all and pic_path_all must be at least as
			// long as code_path_all.
			if (flag) {
				Map<String, Object> map1 = new HashMap<String, Object>();
				map1.put("value", txt_path_all[i]);
				map1.put("drawable", pic_path_all[i]);
				list0.add(map1);
			}
		}
		return list0;
	}

	private void initView() {
		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setOnClickListener(this);
		
		
		progressDialog = new Dialog(this, R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog_progress);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeRefreshLayout.setColorSchemeResources(
				android.R.color.holo_blue_light,
				android.R.color.holo_red_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_green_light);
		// Pull-to-refresh reloads nothing; the listener just stops the spinner at once.
		swipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						swipeRefreshLayout.setRefreshing(false);
					}
				});

		// Each chosen cell is a new MenuModel carrying code, picture and name from the same index
		// i, and is marked DELETE_ITEM so a tap removes it.
		menuData0 = new ArrayList<MenuModel>();
		gridView_work_module = (MyGridView) findViewById(R.id.my_gridview_work_module);
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		gridView_work_module.setSelector(dw);
		gridView_work_module.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				clickItem(menuData0, position, DELETE_ITEM);
			}
		});
		// Only filled when onCreate built the group-0 arrays; txt_code_0 and txt_path_0 must be at
		// least as long as pic_path_0.
		if (pic_path_0 != null) {
			for (int i = 0, size = pic_path_0.length; i < size; i++) {
				MenuModel bean = new MenuModel();
				bean.setMenuCode(txt_code_0[i]);
				bean.setMenuPic(pic_path_0[i]);
				bean.setMenuName(txt_path_0[i]);
				bean.setOptType(DELETE_ITEM);
				menuData0.add(bean);
			}
		}
		adapter_GridView_0 = new AdapterGridModuleEdit(this, menuData0);
		gridView_work_module.setAdapter(adapter_GridView_0);

		menuData1 = new ArrayList<MenuModel>();
		gridView_1 = (GridView) findViewById(R.id.my_gridview_1);
		ColorDrawable dw1 = new ColorDrawable(Color.TRANSPARENT);
		gridView_1.setSelector(dw1);
		gridView_1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				clickItem(menuData1, position, FOOTER_ADD_ITEM);
			}
		});
		// Candidate grid 1 shows group "03" (the txt_code_3 arrays); later grids use groups 1, 2,
		// 4 and 5 in that order, matching clickItem's prefix dispatch.
		for (int i = 0, size = txt_code_3.length; txt_code_3 != null
				&& txt_code_3.length > 0 && i < size; i++) {
			if (menuData0 != null && menuData0.size() > 0) {
				MenuModel bean = new MenuModel();
				bean.setMenuCode(txt_code_3[i]);
				bean.setMenuPic(pic_path_3[i]);
				bean.setMenuName(txt_path_3[i]);
				// The flag is rewritten on every comparison, but the loop breaks on the first
				// match, so the final flag is FOOTER_DELETE_ITEM exactly when the code is already
				// in menuData0 and FOOTER_ADD_ITEM otherwise.
				for (int j = 0; j < menuData0.size(); j++) {
					if (txt_code_3[i].equals(menuData0.get(j).getMenuCode())) {
						bean.setOptType(FOOTER_DELETE_ITEM);
						break;
					} else
						bean.setOptType(FOOTER_ADD_ITEM);
				}
				menuData1.add(bean);
			} else {
				MenuModel bean = new MenuModel();
				bean.setMenuCode(txt_code_3[i]);
				bean.setMenuPic(pic_path_3[i]);
				bean.setMenuName(txt_path_3[i]);
				bean.setOptType(FOOTER_ADD_ITEM);
				menuData1.add(bean);
			}
		}
		// A group with no items hides its header, divider and grid so no empty section is shown.
		if(menuData1.size()==0){
			findViewById(R.id.layout_1).setVisibility(View.GONE);
			findViewById(R.id.line_1).setVisibility(View.GONE);
			gridView_1.setVisibility(View.GONE);
		}
		
		adapter_GridView_1 = new AdapterGridModuleEdit(this, menuData1);
		gridView_1.setAdapter(adapter_GridView_1);

		menuData2 = new ArrayList<MenuModel>();
		gridView_2 = (GridView) findViewById(R.id.my_gridview_2);
		ColorDrawable dw2 = new ColorDrawable(Color.TRANSPARENT);
		gridView_2.setSelector(dw2);
		gridView_2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				clickItem(menuData2, position, FOOTER_ADD_ITEM);
			}
		});
		// Grid 2 shows group "01", built from the txt_code_1, pic_path_1 and txt_path_1 arrays
		// with the same chosen-or-not flag rule as grid 1.
		for (int i = 0, size = txt_code_1.length; txt_code_1 != null
				&& txt_code_1.length > 0 && i < size; i++) {
			if (menuData0 != null && menuData0.size() > 0) {
				MenuModel bean = new MenuModel();
				bean.setMenuCode(txt_code_1[i]);
				bean.setMenuPic(pic_path_1[i]);
				bean.setMenuName(txt_path_1[i]);
				for (int j = 0; j < menuData0.size(); j++) {
					if (txt_code_1[i].equals(menuData0.get(j).getMenuCode())) {
						bean.setOptType(FOOTER_DELETE_ITEM);
						break;
					} else
						bean.setOptType(FOOTER_ADD_ITEM);
				}
				menuData2.add(bean);
			} else {
				MenuModel bean = new MenuModel();
				bean.setMenuCode(txt_code_1[i]);
				bean.setMenuPic(pic_path_1[i]);
				bean.setMenuName(txt_path_1[i]);
				bean.setOptType(FOOTER_ADD_ITEM);
				menuData2.add(bean);
			}
		}
		if(menuData2.size()==0){
			findViewById(R.id.layout_2).setVisibility(View.GONE);
			findViewById(R.id.line_2).setVisibility(View.GONE);
			gridView_2.setVisibility(View.GONE);
		}
		
		adapter_GridView_2 = new AdapterGridModuleEdit(this, menuData2);
		gridView_2.setAdapter(adapter_GridView_2);

		menuData3 = new ArrayList<MenuModel>();
		gridView_3 = (GridView) findViewById(R.id.my_gridview_3);
		ColorDrawable dw3 = new ColorDrawable(Color.TRANSPARENT);
		gridView_3.setSelector(dw3);
		gridView_3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				clickItem(menuData3, position, FOOTER_ADD_ITEM);
			}
		});
		// Grid 3 shows group "02", built from the suffix-2 arrays.
		for (int i = 0, size = txt_code_2.length; txt_code_2 != null
				&& txt_code_2.length > 0 && i < size; i++) {
			if (menuData0 != null && menuData0.size() > 0) {
				MenuModel bean = new MenuModel();
				bean.setMenuCode(txt_code_2[i]);
				bean.setMenuPic(pic_path_2[i]);
				bean.setMenuName(txt_path_2[i]);
				for (int j = 0; j < menuData0.size(); j++) {
					if (txt_code_2[i].equals(menuData0.get(j).getMenuCode())) {
						bean.setOptType(FOOTER_DELETE_ITEM);
						break;
					} else
						bean.setOptType(FOOTER_ADD_ITEM);
				}
				menuData3.add(bean);
			} else {
				MenuModel bean = new MenuModel();
				bean.setMenuCode(txt_code_2[i]);
				bean.setMenuPic(pic_path_2[i]);
				bean.setMenuName(txt_path_2[i]);
				bean.setOptType(FOOTER_ADD_ITEM);
				menuData3.add(bean);
			}
		}
		if(menuData3.size()==0){
			findViewById(R.id.layout_3).setVisibility(View.GONE);
			findViewById(R.id.line_3).setVisibility(View.GONE);
			gridView_3.setVisibility(View.GONE);
		}
		
		adapter_GridView_3 = new AdapterGridModuleEdit(this, menuData3);
		gridView_3.setAdapter(adapter_GridView_3);

		menuData4 = new ArrayList<MenuModel>();
		gridView_4 = (GridView) findViewById(R.id.my_gridview_4);
		ColorDrawable dw4 = new ColorDrawable(Color.TRANSPARENT);
		gridView_4.setSelector(dw4);
		gridView_4.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				clickItem(menuData4, position, FOOTER_ADD_ITEM);
			}
		});
		// Grid 4 shows group "04", built from the suffix-4 arrays.
		for (int i = 0, size = txt_code_4.length; txt_code_4 != null
				&& txt_code_4.length > 0 && i < size; i++) {
			if (menuData0 != null && menuData0.size() > 0) {
				MenuModel bean = new MenuModel();
				bean.setMenuCode(txt_code_4[i]);
				bean.setMenuPic(pic_path_4[i]);
				bean.setMenuName(txt_path_4[i]);
				for (int j = 0; j < menuData0.size(); j++) {
					if (txt_code_4[i].equals(menuData0.get(j).getMenuCode())) {
						bean.setOptType(FOOTER_DELETE_ITEM);
						break;
					} else
						bean.setOptType(FOOTER_ADD_ITEM);
				}
				menuData4.add(bean);
			} else {
				MenuModel bean = new MenuModel();
				bean.setMenuCode(txt_code_4[i]);
				bean.setMenuPic(pic_path_4[i]);
				bean.setMenuName(txt_path_4[i]);
				bean.setOptType(FOOTER_ADD_ITEM);
				menuData4.add(bean);
			}
		}
		if(menuData4.size()==0){
			findViewById(R.id.layout_4).setVisibility(View.GONE);
			findViewById(R.id.line_4).setVisibility(View.GONE);
			gridView_4.setVisibility(View.GONE);
		}
		
		adapter_GridView_4 = new AdapterGridModuleEdit(this, menuData4);
		gridView_4.setAdapter(adapter_GridView_4);

		menuData5 = new ArrayList<MenuModel>();
		gridView_5 = (GridView) findViewById(R.id.my_gridview_5);
		ColorDrawable dw5 = new ColorDrawable(Color.TRANSPARENT);
		gridView_5.setSelector(dw5);
		gridView_5.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				clickItem(menuData5, position, FOOTER_ADD_ITEM);
			}
		});
		// Grid 5 shows group "05", built from the suffix-5 arrays.
		for (int i = 0, size = txt_code_5.length; txt_code_5 != null
				&& txt_code_5.length > 0 && i < size; i++) {
			if (menuData0.size() > 0 && menuData0 != null) {
				MenuModel bean = new MenuModel();
				bean.setMenuCode(txt_code_5[i]);
				bean.setMenuPic(pic_path_5[i]);
				bean.setMenuName(txt_path_5[i]);
				for (int j = 0; j < menuData0.size(); j++) {
					if (txt_code_5[i].equals(menuData0.get(j).getMenuCode())) {
						bean.setOptType(FOOTER_DELETE_ITEM);
						break;
					} else
						bean.setOptType(FOOTER_ADD_ITEM);
				}
				menuData5.add(bean);
			} else {
				MenuModel bean = new MenuModel();
				bean.setMenuCode(txt_code_5[i]);
				bean.setMenuPic(pic_path_5[i]);
				bean.setMenuName(txt_path_5[i]);
				bean.setOptType(FOOTER_ADD_ITEM);
				menuData5.add(bean);
			}
		}
		// This section hides its title view tv_title5 rather than separate layout and divider
		// views.
		if(menuData5.size()==0){
			findViewById(R.id.tv_title5).setVisibility(View.GONE);
			gridView_5.setVisibility(View.GONE);
		}
		
		adapter_GridView_5 = new AdapterGridModuleEdit(this, menuData5);
		gridView_5.setAdapter(adapter_GridView_5);
		
		// The save button is wired last, after all six lists and adapters exist.
		tv_save=(TextView) findViewById(R.id.tv_save);
		tv_save.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBack:
			finish();
			break;
		case R.id.tv_save:
			// Example: chosen codes "0301" and "0102" append to "0301,0102,", and deleting the
			// last character leaves "0301,0102".
			if (menuData0 != null) {
				StringBuffer sb = new StringBuffer();
				if (menuData0.size()>0) {
					for(MenuModel model : menuData0){
						sb.append(model.getMenuCode()).append(",");
					}
					funcIds=sb.deleteCharAt(sb.length() - 1).toString();
					
				}
			}
			// Clearing the flag gives this save attempt its own single 401 resend.
			tokenRetried = false;
			SaveModule(funcIds, strUsrCode);
			break;
		default:
			break;
		}
	}

	/**
	 * Keeps the chosen list and the candidate flags in step. DELETE_ITEM removes a chosen item and
	 * re-marks its candidate cell as addable. FOOTER_ADD_ITEM toggles a candidate: it adds the
	 * item when it is absent (subject to maxSize) and removes it when present. The chosen grid is
	 * refreshed at the end in every case.
	 */
	private void clickItem(List<MenuModel> menuData, int position,
			int operateType) {
		// The prefix picks the candidate list: "03" goes to menuData1, "01" to menuData2, "02" to
		// menuData3, "04" to menuData4 and "05" to menuData5. Example: "0402" has prefix "04", so
		// menuData4 is searched for "0402" and that cell is reset to FOOTER_ADD_ITEM.
		if (operateType == DELETE_ITEM) {
			String head = menuData.get(position).getMenuCode().substring(0, 2),
					all = menuData.get(position).getMenuCode();
			// Candidates are matched by full code, since a chosen item's position need not equal
			// its candidate's position.
			if (head.equals("03")) {
				for (int i = 0; i < menuData1.size(); i++) {
					if (all.equals(menuData1.get(i).getMenuCode())) {
						menuData1.get(i).setOptType(FOOTER_ADD_ITEM);
						adapter_GridView_1.notifyDataSetChanged();
						break;
					}
				}
			} else if (head.equals("01")) {
				for (int i = 0; i < menuData2.size(); i++) {
					if (all.equals(menuData2.get(i).getMenuCode())) {
						menuData2.get(i).setOptType(FOOTER_ADD_ITEM);
						adapter_GridView_2.notifyDataSetChanged();
						break;
					}
				}
			} else if (head.equals("02")) {
				for (int i = 0; i < menuData3.size(); i++) {
					if (all.equals(menuData3.get(i).getMenuCode())) {
						menuData3.get(i).setOptType(FOOTER_ADD_ITEM);
						adapter_GridView_3.notifyDataSetChanged();
						break;
					}
				}
			} else if (head.equals("04")) {
				for (int i = 0; i < menuData4.size(); i++) {
					if (all.equals(menuData4.get(i).getMenuCode())) {
						menuData4.get(i).setOptType(FOOTER_ADD_ITEM);
						adapter_GridView_4.notifyDataSetChanged();
						break;
					}
				}
			} else if (head.equals("05")) {
				for (int i = 0; i < menuData5.size(); i++) {
					if (all.equals(menuData5.get(i).getMenuCode())) {
						menuData5.get(i).setOptType(FOOTER_ADD_ITEM);
						adapter_GridView_5.notifyDataSetChanged();
						break;
					}
				}
			}
			// The chosen entry is removed only after its candidate cell has been reset, because
			// the lookup above reads menuData0.get(position).
			if (menuData0 != null) {
				menuData0.remove(position);
			}
			
			
			
		} else if (operateType == FOOTER_ADD_ITEM) {
			// isAdd ends true only when no chosen code matches the tapped one; removeposition
			// records where the match sits so it can be removed.
			Boolean isAdd = false;
			int removeposition = 0;
			// Chosen list non-empty: scan it for the tapped code to decide between adding and
			// removing.
			if (menuData0.size() > 0) {
				for (int i = 0; i < menuData0.size(); i++) {
					if (menuData.get(position).getMenuCode().equals(menuData0
							.get(i).getMenuCode())) {
						isAdd = false;
						removeposition = i;
						break;
					} else {
						isAdd = true;
					}
				}
				// The tapped code is not chosen yet, so it is added unless the limit is reached.
				if (isAdd) {
					// Example: with maxSize 4 and four items already chosen, a fifth tap shows the
					// limit toast and returns before changing any list.
					if (menuData0.size() >=maxSize) {
						ToastUtils.showToast(WorkModuleActivity.this, "\u6700\u591a\u80fd\u9009\u62e9"+maxSize+"\u4e2a");
						return;
					} else {
						MenuModel model = new MenuModel();
						model.setMenuPic(menuData.get(position).getMenuPic());
						model.setOptType(DELETE_ITEM);
						model.setMenuName(menuData.get(position).getMenuName());
						model.setMenuCode(menuData.get(position).getMenuCode());
						menuData0.add(model);
						// After the copy is added to menuData0, the list chosen by the code prefix
						// is flipped at the same position, and the clicked cell is then set to
						// FOOTER_DELETE_ITEM.
						String head = menuData.get(position).getMenuCode()
								.substring(0, 2);
						if (head.equals("03")) {
							if (menuData1.get(position).getOptType() == FOOTER_ADD_ITEM) {
								menuData1.get(position).setOptType(
										FOOTER_DELETE_ITEM);
							} else {
								menuData1.get(position).setOptType(
										FOOTER_ADD_ITEM);
							}
							adapter_GridView_1.notifyDataSetChanged();
						} else if (head.equals("01")) {
							if (menuData2.get(position).getOptType() == FOOTER_ADD_ITEM) {
								menuData2.get(position).setOptType(
										FOOTER_DELETE_ITEM);
							} else {
								menuData2.get(position).setOptType(
										FOOTER_ADD_ITEM);
							}
							adapter_GridView_2.notifyDataSetChanged();
						} else if (head.equals("02")) {
							if (menuData3.get(position).getOptType() == FOOTER_ADD_ITEM) {
								menuData3.get(position).setOptType(
										FOOTER_DELETE_ITEM);
							} else {
								menuData3.get(position).setOptType(
										FOOTER_ADD_ITEM);
							}
							adapter_GridView_3.notifyDataSetChanged();
						} else if (head.equals("04")) {
							if (menuData4.get(position).getOptType() == FOOTER_ADD_ITEM) {
								menuData4.get(position).setOptType(
										FOOTER_DELETE_ITEM);
							} else {
								menuData4.get(position).setOptType(
										FOOTER_ADD_ITEM);
							}
							adapter_GridView_4.notifyDataSetChanged();
						} else if (head.equals("05")) {
							if (menuData5.get(position).getOptType() == FOOTER_ADD_ITEM) {
								menuData5.get(position).setOptType(
										FOOTER_DELETE_ITEM);
							} else {
								menuData5.get(position).setOptType(
										FOOTER_ADD_ITEM);
							}
							adapter_GridView_5.notifyDataSetChanged();
						}
						// When menuData is the prefix list itself, this overrides the flip just
						// above, so the tapped cell always ends as FOOTER_DELETE_ITEM.
						menuData.get(position).setOptType(FOOTER_DELETE_ITEM);
					}
				} else {
					// The tapped code is already chosen: flip the prefix list at this position,
					// drop the chosen copy found by the scan, and mark the tapped cell addable
					// again.
					String head = menuData.get(position).getMenuCode()
							.substring(0, 2);
					if (head.equals("03")) {
						if (menuData1.get(position).getOptType() == FOOTER_ADD_ITEM) {
							menuData1.get(position).setOptType(
									FOOTER_DELETE_ITEM);
						} else {
							menuData1.get(position).setOptType(FOOTER_ADD_ITEM);
						}
						adapter_GridView_1.notifyDataSetChanged();
					} else if (head.equals("01")) {
						if (menuData2.get(position).getOptType() == FOOTER_ADD_ITEM) {
							menuData2.get(position).setOptType(
									FOOTER_DELETE_ITEM);
						} else {
							menuData2.get(position).setOptType(FOOTER_ADD_ITEM);
						}
						adapter_GridView_2.notifyDataSetChanged();
					} else if (head.equals("02")) {
						if (menuData3.get(position).getOptType() == FOOTER_ADD_ITEM) {
							menuData3.get(position).setOptType(
									FOOTER_DELETE_ITEM);
						} else {
							menuData3.get(position).setOptType(FOOTER_ADD_ITEM);
						}
						adapter_GridView_3.notifyDataSetChanged();
					} else if (head.equals("04")) {
						if (menuData4.get(position).getOptType() == FOOTER_ADD_ITEM) {
							menuData4.get(position).setOptType(
									FOOTER_DELETE_ITEM);
						} else {
							menuData4.get(position).setOptType(FOOTER_ADD_ITEM);
						}
						adapter_GridView_4.notifyDataSetChanged();
					} else if (head.equals("05")) {
						if (menuData5.get(position).getOptType() == FOOTER_ADD_ITEM) {
							menuData5.get(position).setOptType(
									FOOTER_DELETE_ITEM);
						} else {
							menuData5.get(position).setOptType(FOOTER_ADD_ITEM);
						}
						adapter_GridView_5.notifyDataSetChanged();
					}

					// Removes by the index found in the scan, not by position, because the tapped
					// candidate's position is unrelated to its place in menuData0.
					menuData0.remove(removeposition);
					menuData.get(position).setOptType(FOOTER_ADD_ITEM);
				}
			} else {
				if (menuData0.size() > 2) {
					ToastUtils.showToast(WorkModuleActivity.this, "\u6700\u591a\u80fd\u9009\u62e93\u4e2a");
					return;
				} else {
					// With menuData0 empty the tapped item is copied in as a DELETE_ITEM entry,
					// and its candidate cell ends as FOOTER_DELETE_ITEM.
					MenuModel model = new MenuModel();
					model.setMenuPic(menuData.get(position).getMenuPic());
					model.setOptType(DELETE_ITEM);
					model.setMenuName(menuData.get(position).getMenuName());
					model.setMenuCode(menuData.get(position).getMenuCode());
					menuData0.add(model);
					String head = menuData.get(position).getMenuCode()
							.substring(0, 2);
					if (head.equals("03")) {
						if (menuData1.get(position).getOptType() == FOOTER_ADD_ITEM) {
							menuData1.get(position).setOptType(
									FOOTER_DELETE_ITEM);
						} else {
							menuData1.get(position).setOptType(FOOTER_ADD_ITEM);
						}
						adapter_GridView_1.notifyDataSetChanged();
					} else if (head.equals("01")) {
						if (menuData2.get(position).getOptType() == FOOTER_ADD_ITEM) {
							menuData2.get(position).setOptType(
									FOOTER_DELETE_ITEM);
						} else {
							menuData2.get(position).setOptType(FOOTER_ADD_ITEM);
						}
						adapter_GridView_2.notifyDataSetChanged();
					} else if (head.equals("02")) {
						if (menuData3.get(position).getOptType() == FOOTER_ADD_ITEM) {
							menuData3.get(position).setOptType(
									FOOTER_DELETE_ITEM);
						} else {
							menuData3.get(position).setOptType(FOOTER_ADD_ITEM);
						}
						adapter_GridView_3.notifyDataSetChanged();
					} else if (head.equals("04")) {
						if (menuData4.get(position).getOptType() == FOOTER_ADD_ITEM) {
							menuData4.get(position).setOptType(
									FOOTER_DELETE_ITEM);
						} else {
							menuData4.get(position).setOptType(FOOTER_ADD_ITEM);
						}
						adapter_GridView_4.notifyDataSetChanged();
					} else if (head.equals("05")) {
						if (menuData5.get(position).getOptType() == FOOTER_ADD_ITEM) {
							menuData5.get(position).setOptType(
									FOOTER_DELETE_ITEM);
						} else {
							menuData5.get(position).setOptType(FOOTER_ADD_ITEM);
						}
						adapter_GridView_5.notifyDataSetChanged();
					}
					menuData.get(position).setOptType(FOOTER_DELETE_ITEM);
				}
			}
		}
		// Runs on every path that gets past the early returns, so the chosen grid redraws after
		// each add or remove.
		adapter_GridView_0.notifyDataSetChanged();
	}

	/**
	 * Dismisses only when the dialog exists and is showing, so it can be called at any time.
	 */
	private void closeProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closing the dialog here keeps a showing dialog from outliving the activity window.
		closeProgressDialog();
	}
	
	/**
	 * Posts the chosen codes for empId with type "1". funcIds and empId are final so the failure
	 * handler can resend the same values after a token exchange.
	 */
	private void SaveModule(final String funcIds,final String empId){
		final AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/setEmpPhoneFunction.action";
		RequestParams params = new RequestParams();
		params.put("funcIds", funcIds);
		params.put("empId", empId);
		params.put("type", "1");
		
		// Both callbacks report to the user only through toasts; only a success response with a
		// true "success" flag ends the activity.
		client.post(url,params,new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On 401 a token exchange is started and the same request is sent again once. Other
				// failures are only logged.
				if (statusCode==401 && !tokenRetried) {
					tokenRetried = true;
					AsyncHttpUtils.ExchangeToken(WorkModuleActivity.this);
					SaveModule(funcIds, empId);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// Only status 200 is parsed; any other status reaching onSuccess is ignored.
				if (statusCode==200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						// getString throws JSONException when "result" is missing, which is caught
						// below; "message" falls back to an empty string.
						String return_status = jsonObject.getString("result");
						String message = jsonObject.optString("message", "");
						// Success needs both the fixed result code and success == true; otherwise
						// the server's message is shown and the screen stays open for another try.
						if (return_status.equalsIgnoreCase("10000001")) {
							Boolean success=jsonObject.optBoolean("success", false);
							if (success) {
								ToastUtils.showToast(WorkModuleActivity.this, "\u8bbe\u7f6e\u6210\u529f");
								WorkModuleActivity.this.finish();
							}else{
								ToastUtils.showToast(WorkModuleActivity.this, message);
							}
							
						}else{
							ToastUtils.showToast(WorkModuleActivity.this, message);
						}
						
					} catch (JSONException e) {
						// A malformed response is only logged, so the user sees no toast and stays
						// on the screen.
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			}
		});
	}

}
