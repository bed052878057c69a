/*
 * Builds the work tab of the main screen. It shows five grids of menu tiles, filled from a menu
 * map cached in preferences, or from a fixed group for maintenance staff, and turns a tile tap
 * into the matching screen, permission request, external app or web page. Creating the view reads
 * the stored login values, starts an asynchronous load of the enterprise member list and lays out
 * the grids. Each resume re-reads the user values and fetches pending-item counts, saves them to
 * preferences and then tells each grid adapter to redraw. The fragment also serves RongIM: it
 * answers user-info lookups from the loaded member list, connects on demand, and rebuilds the
 * third grid's adapter whenever the unread message count changes.
 */
package cn.nj.suberbtechoa.main.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.EzvizApplication;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.apply.ApplyListActivity;
import cn.nj.suberbtechoa.approval.ApprovalActivity;
import cn.nj.suberbtechoa.archives.ArchivesActivity;
import cn.nj.suberbtechoa.assets.AssetsMainActivity;
import cn.nj.suberbtechoa.camera.EZCameraMainActivity;
import cn.nj.suberbtechoa.camera.TokenControllerTest;
import cn.nj.suberbtechoa.customer.CustomerListActivity;
import cn.nj.suberbtechoa.customer.NewBaiFangActivity;
import cn.nj.suberbtechoa.kaoqing.KaoQingActivity;
import cn.nj.suberbtechoa.kaoqing.PeopleInfoActivity;
import cn.nj.suberbtechoa.location.LocationActivity;
import cn.nj.suberbtechoa.log.LogActivity;
import cn.nj.suberbtechoa.main.MainActivity;
import cn.nj.suberbtechoa.main.adapter.AdapterGridView;
import cn.nj.suberbtechoa.model.EnterpriceInfo;
import cn.nj.suberbtechoa.model.GroupMemberBean;
import cn.nj.suberbtechoa.model.Menu;
import cn.nj.suberbtechoa.model.MenuEntity;
import cn.nj.suberbtechoa.model.MenuModel;
import cn.nj.suberbtechoa.outsidesign.OutSideSignActivity;
import cn.nj.suberbtechoa.product.ProductManageActivity;
import cn.nj.suberbtechoa.qiye.QiyeBangdingListActivity;
import cn.nj.suberbtechoa.qiye.QiyeInfoActivity;
import cn.nj.suberbtechoa.regi.RegiReviewActivity;
import cn.nj.suberbtechoa.report.ReportManageActivity;
import cn.nj.suberbtechoa.shebei.AssetsSettingMainActivity;
import cn.nj.suberbtechoa.timechk.MyDakafanweiActivity;
import cn.nj.suberbtechoa.timechk.TimeCheckActivity;
import cn.nj.suberbtechoa.utils.AndroidUtils;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.BDLocation;
import cn.nj.suberbtechoa.utils.EZUtil;
import cn.nj.suberbtechoa.utils.SharedPerferenceUtil;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.utils.UIUtil;
import cn.nj.suberbtechoa.vehicle.VehicleManageActivity;
import cn.nj.suberbtechoa.web.WebActivity;

import com.baidu.mapapi.SDKInitializer;
import com.hitomi.cslibrary.CrazyShadow;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;
import io.rong.imkit.RongIM;
import io.rong.imkit.manager.IUnReadMessageObserver;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with RongIM both as the user-info provider (getUserInfo) and as the
 * unread-count observer (onCountChanged). Nearly all state lives in instance fields that
 * onCreateView and onResume fill and that clickItem reads later.
 */
public class WorkFragment extends Fragment implements View.OnClickListener, RongIM.UserInfoProvider, IUnReadMessageObserver {
	/**
	 * 即时会话
	 */
	private static final int CHAT = 100;
	/**
	 * 视频监控
	 */
	private static final int VIDEO = 200;
	private static final int NULL = -1;

	/**
	 * 海康配置相关参数
	 */
	public static String accessToken;

	/**
	 * 系统id
	 */
	private String strUsrId;
	/**
	 * 系统账号
	 */
	String gUsrCode = "";
	/**
	 * Employee display name and picture path, read only in onResume. clickItem hands them to
	 * requestLocationPermissions, and they become the RongIM current user there and in
	 * linkRongCloud, with the picture path appended to ContentLink.URL_PATH.
	 */
	String gEmpName = "";
	String gEmpPicUrl = "";
	/**
	 * 用户名
	 */
	String strUsrName = "";
	/**
	 * 密码
	 */
	String strUsrPwd = "";
	/**
	 * Unread chat count as text. It is empty until the first onCountChanged call and is the badge
	 * argument given to the third grid's adapter.
	 */
	private String gChatUnReadNums = "";
	/**
	 * GroupMemberBean对象的集合
	 */
	private List<GroupMemberBean> memberData = null;
	/**
	 * Enterprise id from the myuser preferences, sent as the enterpriseId parameter by
	 * InitMemberData.
	 */
	private String gEnterpriseId;
	/**
	 * 员工角色id
	 */
	private String gEmployeeRoleID;

	/**
	 * Shadow that initView draws around main_top_layout.
	 */
	private CrazyShadow drawCrazyShadow;

	private File apkFile;

	/**
	 * 声明对象
	 */
	private Dialog myDlg;
	/**
	 * Loading dialog shown while the video-monitor tile waits for its token. closeProgressDialog
	 * dismisses it, and onDestroy calls closeProgressDialog.
	 */
	private Dialog progressDialog;
	/**
	 * The myuser preferences handle, set once in onCreateView. clickItem reads appKey from it
	 * again on each video or device tap, so a key stored later is still picked up there.
	 */
	SharedPreferences sp;
	private ProgressDialog mPb;

	/**
	 * 是否为维护员
	 */
	private boolean isWeihuyuan;
	/**
	 * Retry guards for the two requests. Each is set before the single retry after a 401 and
	 * cleared on any success or other failure, so a later call may again retry once. They are
	 * fields, so overlapping calls of the same request share one guard.
	 */
	private boolean unApprovalNumsRetried = false;
	private boolean initMemberRetried = false;

	/**
	 * For each menu group n (1 to 5), three arrays share one index: tile picture, tile label and
	 * menu code. initView walks the picture array and reads the other two at the same index, and
	 * each grid's click handler indexes the label and code arrays by the tapped position, so all
	 * three must have equal length.
	 */
	private int[] pic_path_1;
	private String[] txt_path_1;
	private String[] txt_code_1;
	private int[] pic_path_2;
	private String[] txt_path_2;
	private String[] txt_code_2;
	private int[] pic_path_3;
	private String[] txt_path_3;
	private String[] txt_code_3;
	private int[] pic_path_4;
	private String[] txt_path_4;
	private String[] txt_code_4;
	private int[] pic_path_5;
	private String[] txt_path_5;
	private String[] txt_code_5;

	MainActivity mainActivity;

	private List<Map<String, String>> wallPapers;

	private TextView txt_titles;
	/**
	 * Tile models behind gridView_1 to gridView_5 in that order. menuData1 holds group 3,
	 * menuData2 group 1 and menuData3 group 2, while groups 4 and 5 keep their own numbers.
	 */
	private List<MenuModel> menuData1;
	private List<MenuModel> menuData2;
	private List<MenuModel> menuData3;
	private List<MenuModel> menuData4;
	private List<MenuModel> menuData5;

	/**
	 * 主页GridView数据展示适配器
	 */
	private AdapterGridView adapter_GridView_1;
	/**
	 * Adapters for the five grids. adapter_GridView_3 alone carries the chat count, and
	 * onCountChanged replaces it rather than updating it.
	 */
	private AdapterGridView adapter_GridView_2;
	private AdapterGridView adapter_GridView_3;
	private AdapterGridView adapter_GridView_4;
	private AdapterGridView adapter_GridView_5;
	private GridView gridView_1;
	private GridView gridView_2;
	private GridView gridView_3;
	private GridView gridView_4;
	private GridView gridView_5;

	/**
	 * Root view, inflated on the first onCreateView and returned unchanged on later calls, so the
	 * arrays, grids and listeners are built once per fragment instance.
	 */
	private View layout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The early return skips every preference read below. Values that change while the
		// fragment lives are picked up again only by the reads in onResume.
		if (layout != null) {
			return layout;
		}
		// The host activity must be a MainActivity, because this cast throws for any other host.
		mainActivity = (MainActivity) getActivity();
		// Enterprise info object stored in preferences. The video and device tiles need its
		// getHikAccountId value, and onResume reads the object again.
		mEnterpriceInfo = (EnterpriceInfo) SharedPerferenceUtil.readObject(FragmentActivityUtil.mainActivity,SharedPerferenceUtil.QIYEINFO, SharedPerferenceUtil.QIYEINFO_OBJ);

		if ("WEB".equals("")) {
			layout = inflater.inflate(R.layout.main_work_f2, container, false);
		} else {
			layout = inflater.inflate(R.layout.main_work_f, container, false);
		}
		// Login values saved under myuser supply the user code, name, password, enterprise id and
		// role id used by the requests and tiles below.
		sp = FragmentActivityUtil.mainActivity.getSharedPreferences("myuser", Context.MODE_PRIVATE);
		String strUsrCode = sp.getString("my_user_code", "");
		strUsrName = sp.getString("my_user_name", "");
		strUsrPwd = sp.getString("my_password", "");
		gUsrCode = strUsrCode;
		String strEnterpriseId = sp.getString("my_enterprise_id", "");
		gEnterpriseId = strEnterpriseId;
		String strEmployeeRoleID = sp.getString("my_employee_role_id", "");
		// Maintenance staff (the weihu flag) are identified by employee_main_id, and everyone else
		// by my_user_id.
		isWeihuyuan = sp.getBoolean("weihu", false);
		if (isWeihuyuan) {
			strUsrId = sp.getString("employee_main_id", "");
		} else {
			strUsrId = sp.getString("my_user_id", "");
		}
		gEmployeeRoleID = strEmployeeRoleID;

		// 获取appKey
		ezAppKey = sp.getString("appKey", "");

		// 初始化员工信息表
		InitMemberData();
		// Cached menu map keyed by group code 01 to 05. Only the non-maintainer branch reads it,
		// taking each group's list with get, so a group missing from the map yields null for that
		// list.
		Map<String, List<MenuEntity>> map = (Map<String, List<MenuEntity>>) SharedPerferenceUtil.readObject(FragmentActivityUtil.mainActivity, SharedPerferenceUtil.MENU, SharedPerferenceUtil.KEY);

		List<MenuEntity> list1;
		List<MenuEntity> list2;
		List<MenuEntity> list3;
		List<MenuEntity> list4;
		List<MenuEntity> list5;
		// Maintenance staff get no cached menu. Group 3 holds a parent entry 04 with children 0401
		// and 0402, which are the codes clickItem handles for enterprise binding and device
		// management, and every other group is an empty list. gridView_1 displays group 3.
		if (isWeihuyuan) {
			list1 = new ArrayList<MenuEntity>();
			list2 = new ArrayList<MenuEntity>();
			list3 = new ArrayList<MenuEntity>();
			list4 = new ArrayList<MenuEntity>();
			MenuEntity menuEntity = new MenuEntity();
			menuEntity.setFuncName("日常办公");
			menuEntity.setFuncPid("0");
			menuEntity.setFuncStatus("0");
			menuEntity.setPkId("04");
			MenuEntity menuEntity2 = new MenuEntity();
			menuEntity2.setFuncName("企业绑定");
			menuEntity2.setFuncPid("04");
			menuEntity2.setFuncStatus("0");
			menuEntity2.setPkId("0401");
			MenuEntity menuEntity3 = new MenuEntity();
			menuEntity3.setFuncName("设备管理");
			menuEntity3.setFuncPid("04");
			menuEntity3.setFuncStatus("0");
			menuEntity3.setPkId("0402");
			list3.add(menuEntity);
			list3.add(menuEntity2);
			list3.add(menuEntity3);
			list5 = new ArrayList<MenuEntity>();

		} else {
			list1 = map.get("01");
			list2 = map.get("02");
			list3 = map.get("03");
			list4 = map.get("04");
			list5 = map.get("05");
		}
		// 初始化各菜单的图片、名称和编码
		pic_path_1 = Menu.getPics(Menu.getPic_path_1(), Menu.getCode_path_1(), list1);
		// All five groups are filtered from the same master tables (getPic_path_1, getTxt_path_1,
		// getCode_path_1), and only the entry list differs. Each group's labels are computed
		// together with its own title view: tv_title2 for group 1, tv_title3 for group 2, tv_title
		// for group 3, tv_title4 for group 4 and tv_title5 for group 5.
		txt_path_1 = Menu.getTxts((TextView) layout.findViewById(R.id.tv_title2), Menu.getTxt_path_1(), Menu.getCode_path_1(), list1);
		txt_code_1 = Menu.getCodes(Menu.getCode_path_1(), list1);
		pic_path_2 = Menu.getPics(Menu.getPic_path_1(), Menu.getCode_path_1(), list2);
		txt_path_2 = Menu.getTxts((TextView) layout.findViewById(R.id.tv_title3), Menu.getTxt_path_1(), Menu.getCode_path_1(), list2);
		txt_code_2 = Menu.getCodes(Menu.getCode_path_1(), list2);
		pic_path_3 = Menu.getPics(Menu.getPic_path_1(), Menu.getCode_path_1(), list3);
		txt_path_3 = Menu.getTxts((TextView) layout.findViewById(R.id.tv_title), Menu.getTxt_path_1(), Menu.getCode_path_1(), list3);
		txt_code_3 = Menu.getCodes(Menu.getCode_path_1(), list3);
		pic_path_4 = Menu.getPics(Menu.getPic_path_1(), Menu.getCode_path_1(), list4);
		txt_path_4 = Menu.getTxts((TextView) layout.findViewById(R.id.tv_title4), Menu.getTxt_path_1(), Menu.getCode_path_1(), list4);
		txt_code_4 = Menu.getCodes(Menu.getCode_path_1(), list4);
		pic_path_5 = Menu.getPics(Menu.getPic_path_1(), Menu.getCode_path_1(), list5);
		txt_path_5 = Menu.getTxts((TextView) layout.findViewById(R.id.tv_title5), Menu.getTxt_path_1(), Menu.getCode_path_1(), list5);
		txt_code_5 = Menu.getCodes(Menu.getCode_path_1(), list5);
		
		
		// initView must run after every array above is filled, since it reads them to build the
		// tiles and click handlers.
		initView();
		return layout;
	}

	/**
	 * Builds a tile list from the master tables. A code in code_path_all is kept when it appears
	 * in code_path or has a non-empty value in notifyMap, and each kept code gives a map with
	 * "value" (label) and "drawable" (picture) taken at the same index. Example: codes {A,B,C},
	 * code_path {A} and notifyMap {C: "2"} give two maps, for A then C, in master-table order.
	 */
	private List<Map<String, Object>> getMenu1(String[] code_path_all, String[] txt_path_all, int[] pic_path_all, String[] code_path, Map<String, String> notifyMap) {
		List<Map<String, Object>> listmap = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < code_path_all.length; i++) {
			String code = code_path_all[i];
			boolean flag = false;
			for (String linkCode : code_path) {
				if (linkCode.equals(code)) {
					flag = true;
					break;
				}
			}
			// A code missing from code_path still qualifies through a non-empty notifyMap value,
			// so notifyMap must be non-null whenever some code is not linked.
			if (flag == false) {
				String value = notifyMap.get(code);
				if (value == null || "".equals(value)) {

				} else {
					flag = true;
				}
			}
			if (flag) {
				Map<String, Object> map = new HashMap<String, Object>();
				// Labels and pictures are read at the code's index, so both arrays must be at
				// least as long as code_path_all.
				map.put("value", txt_path_all[i]);
				map.put("drawable", pic_path_all[i]);
				listmap.add(map);
			}

		}
		return listmap;
	}

	private void initView() {
		// The loading dialog is built here, before any tile can be tapped. Its transparent window
		// background leaves only the dialog_progress layout visible, and it can be cancelled by
		// the user.
		progressDialog = new Dialog(getActivity(), R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog_progress);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		// From here on, RongIM calls getUserInfo for the user ids it needs to display.
		RongIM.setUserInfoProvider(this, true);
		LinearLayout main_top_layout = (LinearLayout) layout.findViewById(R.id.main_top_layout);
		// The spread radius and the corner radius are both 6 dp, converted to pixels for the
		// current screen before the shadow is applied.
		drawCrazyShadow = new CrazyShadow.Builder().setContext(FragmentActivityUtil.mainActivity).setDirection(2048).setShadowRadius(UIUtil.dip2px(FragmentActivityUtil.mainActivity, 6))// 6dp的扩散半径
				.setCorner(UIUtil.dip2px(FragmentActivityUtil.mainActivity, 6))// 6dp的圆角半径
				.setBackground(Color.WHITE).setBaseShadowColor(Color.parseColor("#CCCCCC")).setImpl("drawer").action(main_top_layout);
		txt_titles = (TextView) layout.findViewById(R.id.txt_titles);
		menuData1 = new ArrayList<MenuModel>();
		gridView_1 = (GridView) layout.findViewById(R.id.my_gridview_1);
		gridView_1.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// gridView_1 displays group 3, so its handler reads txt_code_3 and txt_path_3 at the
		// tapped position.
		gridView_1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				clickItem(txt_code_3[position], txt_path_3[position]);
			}
		});

		// Creates one MenuModel per picture entry, pairing the code, picture and label at the same
		// index.
		for (int i = 0, iArrSize = pic_path_3.length; i < iArrSize; i++) {
			MenuModel bean = new MenuModel();
			bean.setMenuCode(txt_code_3[i]);
			bean.setMenuPic(pic_path_3[i]);
			bean.setMenuName(txt_path_3[i]);

			menuData1.add(bean);
		}
		// An empty group hides its header layout, its divider line and its grid, so no blank
		// section is left on screen.
		if (menuData1.size() == 0) {
			layout.findViewById(R.id.layout_1).setVisibility(View.GONE);
			layout.findViewById(R.id.line_1).setVisibility(View.GONE);
			gridView_1.setVisibility(View.GONE);
		}
		adapter_GridView_1 = new AdapterGridView(FragmentActivityUtil.mainActivity, menuData1, "");
		gridView_1.setAdapter(adapter_GridView_1);

		menuData2 = new ArrayList<MenuModel>();
		gridView_2 = (GridView) layout.findViewById(R.id.my_gridview_2);
		gridView_2.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// gridView_2 displays group 1, so taps resolve through txt_code_1 and txt_path_1.
		gridView_2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				clickItem(txt_code_1[position], txt_path_1[position]);
			}
		});
		for (int i = 0, iArrSize = pic_path_1.length; i < iArrSize; i++) {
			MenuModel bean = new MenuModel();
			bean.setMenuCode(txt_code_1[i]);
			bean.setMenuPic(pic_path_1[i]);
			bean.setMenuName(txt_path_1[i]);

			menuData2.add(bean);
		}
		if (menuData2.size() == 0) {
			layout.findViewById(R.id.layout_2).setVisibility(View.GONE);
			layout.findViewById(R.id.line_2).setVisibility(View.GONE);
			gridView_2.setVisibility(View.GONE);
		}
		adapter_GridView_2 = new AdapterGridView(FragmentActivityUtil.mainActivity, menuData2, "");
		gridView_2.setAdapter(adapter_GridView_2);

		menuData3 = new ArrayList<MenuModel>();
		gridView_3 = (GridView) layout.findViewById(R.id.my_gridview_3);
		gridView_3.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// gridView_3 displays group 2 and is the grid that carries the chat unread count.
		gridView_3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				clickItem(txt_code_2[position], txt_path_2[position]);
			}
		});
		for (int i = 0, iArrSize = pic_path_2.length; i < iArrSize; i++) {
			MenuModel bean = new MenuModel();
			bean.setMenuCode(txt_code_2[i]);
			bean.setMenuPic(pic_path_2[i]);
			bean.setMenuName(txt_path_2[i]);

			menuData3.add(bean);
		}
		if (menuData3.size() == 0) {
			layout.findViewById(R.id.layout_3).setVisibility(View.GONE);
			layout.findViewById(R.id.line_3).setVisibility(View.GONE);
			gridView_3.setVisibility(View.GONE);
		}
		// Only this adapter receives gChatUnReadNums. At this point the value is the empty string
		// unless onCountChanged has already run.
		adapter_GridView_3 = new AdapterGridView(FragmentActivityUtil.mainActivity, menuData3, gChatUnReadNums);
		gridView_3.setAdapter(adapter_GridView_3);

		menuData4 = new ArrayList<MenuModel>();
		gridView_4 = (GridView) layout.findViewById(R.id.my_gridview_4);
		gridView_4.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridView_4.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				clickItem(txt_code_4[position], txt_path_4[position]);
			}
		});
		for (int i = 0, iArrSize = pic_path_4.length; i < iArrSize; i++) {
			MenuModel bean = new MenuModel();
			bean.setMenuCode(txt_code_4[i]);
			bean.setMenuPic(pic_path_4[i]);
			bean.setMenuName(txt_path_4[i]);

			menuData4.add(bean);
		}
		if (menuData4.size() == 0) {
			layout.findViewById(R.id.layout_4).setVisibility(View.GONE);
			layout.findViewById(R.id.line_4).setVisibility(View.GONE);
			gridView_4.setVisibility(View.GONE);
		}
		adapter_GridView_4 = new AdapterGridView(FragmentActivityUtil.mainActivity, menuData4, "");
		gridView_4.setAdapter(adapter_GridView_4);

		menuData5 = new ArrayList<MenuModel>();
		gridView_5 = (GridView) layout.findViewById(R.id.my_gridview_5);
		gridView_5.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridView_5.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				clickItem(txt_code_5[position], txt_path_5[position]);
			}
		});
		for (int i = 0, iArrSize = pic_path_5.length; i < iArrSize; i++) {
			MenuModel bean = new MenuModel();
			bean.setMenuCode(txt_code_5[i]);
			bean.setMenuPic(pic_path_5[i]);
			bean.setMenuName(txt_path_5[i]);

			menuData5.add(bean);
		}
		// Group 5 hides line_4 and view_fz along with its own header and grid. line_4 therefore
		// disappears when either group 4 or group 5 is empty.
		if ("WEB".equals("") || menuData5.size() == 0) {
			layout.findViewById(R.id.line_4).setVisibility(View.GONE);
			layout.findViewById(R.id.view_fz).setVisibility(View.GONE);
			layout.findViewById(R.id.layout_5).setVisibility(View.GONE);
			gridView_5.setVisibility(View.GONE);
		}
		adapter_GridView_5 = new AdapterGridView(FragmentActivityUtil.mainActivity, menuData5, "");
		gridView_5.setAdapter(adapter_GridView_5);

		// The unread-count observer is registered last, after gridView_3 and menuData3 exist,
		// because onCountChanged uses both.
		initRongMessage();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Opens a fresh myuser handle and re-reads the user code, display name and picture path,
		// so the chat and visit paths use current values after the user returns to this tab.
		SharedPreferences sp = FragmentActivityUtil.mainActivity.getSharedPreferences("myuser", Context.MODE_PRIVATE);
		sp.getString("my_user_name", "");
		sp.getString("my_password", "");
		String strUsrCode = sp.getString("my_user_code", "");
		gUsrCode = strUsrCode;
		gEmpName = sp.getString("my_employee_name", "");
		gEmpPicUrl = sp.getString("my_employee_pic", "");

		// 获取appKey
		ezAppKey = sp.getString("appKey", "");
		// 重新获取企业实体类
		mEnterpriceInfo = (EnterpriceInfo) SharedPerferenceUtil.readObject(FragmentActivityUtil.mainActivity, SharedPerferenceUtil.QIYEINFO, SharedPerferenceUtil.QIYEINFO_OBJ);
		// Counts are fetched on every resume with the user code just read. The result goes into
		// preferences and then into the adapters.
		GetUnApprovalNums(gUsrCode);

	}

	@Override
	public void onClick(View view) {

	}

	// 回调融云及时消息数
	@Override
	public void onCountChanged(int count) {
		// Converts the count to text, e.g. 3 becomes "3" and 0 becomes "0". A new adapter is built
		// over the same menuData3 so that gridView_3 shows the new value.
		gChatUnReadNums = count + "";
		adapter_GridView_3 = new AdapterGridView(FragmentActivityUtil.mainActivity, menuData3, gChatUnReadNums);
		gridView_3.setAdapter(adapter_GridView_3);

	}

	/**
	 * 海康摄像头请求Token
	 */
	private void openPlatformLoginDialog2() {
		// Checks this class's static accessToken, not EzvizApplication.accessToken. A null or
		// empty token posts to errorHandler, which shows the no-permission toast instead of
		// opening the camera screen.
		if (accessToken == null || "".equals(accessToken)) {
			errorHandler.sendEmptyMessage(0);
		} else {
			// The token is pushed into the open SDK only when the SDK object exists, but the
			// camera screen opens in either case.
			if (EzvizApplication.getOpenSDK() != null) {
				EzvizApplication.getOpenSDK().setAccessToken(accessToken);
			}
			Intent toIntent = new Intent(FragmentActivityUtil.mainActivity, EZCameraMainActivity.class);
			toIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			toIntent.putExtra("fragmentType", 0);
			FragmentActivityUtil.mainActivity.startActivity(toIntent);
			// 保存日志动作
			MainActivity.savePhoneOperatelog(getActivity(), "视频监控", "");
		}
	}

	/**
	 * The handler takes the Looper of the thread that constructs the fragment, so the toast runs
	 * there whichever thread sends the message. Returning false lets the plain Handler's own
	 * handleMessage run, and that method does nothing.
	 */
	Handler errorHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			ToastUtils.showToast(FragmentActivityUtil.mainActivity, "该企业没有相关权限！");
			return false;
		}
	});
	/**
	 * AppKey read in onCreateView and onResume. The video tile only logs when it is empty, and the
	 * device tile requests a token only when both this key and EzvizApplication.accessToken are
	 * empty.
	 */
	String ezAppKey;
	EnterpriceInfo mEnterpriceInfo;

	/**
	 * 获取未审批、未处理档案个数
	 */
	private void GetUnApprovalNums(String parmEmpCode) {
		// Copied into a final local so the retry inside the callback resends the same employee
		// code.
		final String empcode = parmEmpCode;
		AsyncHttpUtils client = new AsyncHttpUtils(FragmentActivityUtil.mainActivity);
		String url = ContentLink.URL_PATH + "/phone/index.action";
		RequestParams params = new RequestParams();
		params.put("emp_code", parmEmpCode);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On 401 the token is exchanged and the same request is sent again once with the same
				// employee code. Any other failure is only logged.
				if (statusCode == 401 && !unApprovalNumsRetried) {
					unApprovalNumsRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					GetUnApprovalNums(empcode);
				} else {
					unApprovalNumsRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// A success clears the retry guard before any parsing, so the next failing call
				// can retry again.
				unApprovalNumsRetried = false;
				// Only status 200 is parsed, and counts are taken only when result equals
				// 10000001. A missing result field throws JSONException, which is printed, and
				// nothing is stored. A missing count comes back from optString as an empty string.
				if (statusCode == 200) {
					String retData = new String(responseBody);
					JSONObject jsonObject = null;
					String strUnApprovalNums = "";
					String strArchivesNums = "";
					String strPaApplyNums="";
					String strApUnMoneyApplyNums="";
					String strApMoneyApplyNums="";
					String strApUnZiChanApplyNums="";
					String strSumNums = "";

					try {
						jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						if (return_status.equalsIgnoreCase("10000001")) {
							strUnApprovalNums = jsonObject.optString("unApply");
							strArchivesNums = jsonObject.optString("sended");
							strPaApplyNums = jsonObject.optString("paApply");
							strApUnMoneyApplyNums = jsonObject.optString("apUnMoneyApply");
							strApMoneyApplyNums = jsonObject.optString("apMoneyApply");
							strApUnZiChanApplyNums = jsonObject.optString("apThingApply");
							strSumNums = jsonObject.optString("sum");
							// Counts are stored under myapproval with commit, which writes
							// synchronously, before any adapter is notified. The preference keys
							// differ from the JSON names, e.g. sended becomes archives_nums and
							// apThingApply becomes un_zichan_nums.
							SharedPreferences sp = FragmentActivityUtil.mainActivity.getSharedPreferences("myapproval", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();// 获取编辑器
							editor.putString("un_approval_nums", strUnApprovalNums);
							editor.putString("archives_nums", strArchivesNums);
							editor.putString("paapply_nums", strPaApplyNums);
							editor.putString("un_money_nums", strApUnMoneyApplyNums);
							editor.putString("money_nums", strApMoneyApplyNums);
							editor.putString("un_zichan_nums", strApUnZiChanApplyNums);
							editor.putString("sum_nums", strSumNums);
							editor.commit();// 提交修改

							// Notifies each adapter that exists so that every grid redraws after
							// the counts are saved.
							if (adapter_GridView_1 != null) {
								adapter_GridView_1.notifyDataSetChanged();
							}
							
							if (adapter_GridView_2 != null) {
								adapter_GridView_2.notifyDataSetChanged();
							}if (adapter_GridView_3 != null) {
								adapter_GridView_3.notifyDataSetChanged();
							}if (adapter_GridView_4 != null) {
								adapter_GridView_4.notifyDataSetChanged();
							}if (adapter_GridView_5 != null) {
								adapter_GridView_5.notifyDataSetChanged();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * 初始化员工信息表
	 */
	private void InitMemberData() {
		// Requests the member list for gEnterpriseId with GET. onCreateView calls this before the
		// grids exist, and getUserInfo returns null until this response has been parsed.
		AsyncHttpUtils client = new AsyncHttpUtils(FragmentActivityUtil.mainActivity);
		String url = ContentLink.URL_PATH + "/phone/getadlist.action";
		RequestParams params = new RequestParams();
		params.put("enterpriseId", gEnterpriseId);
		client.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On 401 the token is exchanged and the whole member list is requested again once.
				if (statusCode == 401 && !initMemberRetried) {
					initMemberRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					InitMemberData();
				} else {
					initMemberRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				initMemberRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					JSONObject jsonObject = null;
					String strUsrCode = "";
					String strUsrImgUrl = "";
					String strPsonName = "";
					JSONArray jsonArray = null;
					JSONObject jsonItem = null;
					JSONArray jsonPsonArr = null;
					JSONObject jsonPsonItem = null;
					try {
						jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						if (return_status.equalsIgnoreCase("10000001")) {
							// Expected shape: telList is an array of groups, and each group has an
							// employee array of objects with usercode, img and chineseName. A
							// missing telList or employee array makes length() throw inside the
							// try. The exception is printed, and memberData keeps whatever had
							// been built up to that point.
							jsonArray = jsonObject.optJSONArray("telList");
							int iArrSize = jsonArray.length();
							// An empty telList leaves memberData untouched, which is null on the
							// first load.
							if (iArrSize != 0) {
								// A fresh list replaces the previous one, so a reload drops
								// members the server no longer returns.
								memberData = new ArrayList<GroupMemberBean>();
								for (int i = 0; i < iArrSize; i++) {
									jsonItem = jsonArray.optJSONObject(i);
									jsonPsonArr = jsonItem.optJSONArray("employee");
									int iArrPsonSize = jsonPsonArr.length();
									if (iArrPsonSize != 0) {
										for (int k = 0; k < iArrPsonSize; k++) {
											jsonPsonItem = jsonPsonArr.optJSONObject(k);
											strUsrCode = jsonPsonItem.optString("usercode");
											strUsrImgUrl = jsonPsonItem.optString("img");
											strPsonName = jsonPsonItem.optString("chineseName");
											GroupMemberBean dataBean = new GroupMemberBean(strUsrCode, strUsrImgUrl, strPsonName);
											// Each member also goes into RongIM's user-info cache,
											// with the image path appended to
											// ContentLink.URL_PATH, so RongIM holds that name and
											// picture under the member's user code.
											RongIM.getInstance().refreshUserInfoCache(new UserInfo(strUsrCode, strPsonName, Uri.parse(ContentLink.URL_PATH + strUsrImgUrl)));
											memberData.add(dataBean);
										}
									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * 融云连接
	 */
	private void linkRongCloud(String parmToken, final int type, String clickName) {
		// Connects RongIM with the given IM token. After success, CHAT opens the conversation list
		// and VIDEO does nothing. Each failure case only shows a toast.
		RongIM.connect(parmToken, new RongIMClient.ConnectCallback() {

			@Override
			public void onTokenIncorrect() {
				ToastUtils.showToast(FragmentActivityUtil.mainActivity, "身份认证失败");
			}

			@Override
			public void onSuccess(String userid) {
				ToastUtils.showToast(FragmentActivityUtil.mainActivity, "成功登陆");
				// Sets the shared connection flag, so later chat taps in
				// requestLocationPermissions open the conversation list without connecting again.
				MainActivity.isConnection = true;
				if (type == CHAT) {
					if (RongIM.getInstance() != null) {
						// 初始化消息监听
						initRongMessage();
						// The current user is built from gUsrCode, gEmpName and gEmpPicUrl as last
						// read in onResume.
						RongIM.getInstance().setCurrentUserInfo(new UserInfo(gUsrCode, gEmpName, Uri.parse(ContentLink.URL_PATH + gEmpPicUrl)));
						// Only PRIVATE conversations are listed, each mapped to false.
						Map<String, Boolean> supportedConversation = new HashMap	<String, Boolean>();
						supportedConversation.put(Conversation.ConversationType.PRIVATE.getName(), false);
						RongIM.getInstance().startConversationList(FragmentActivityUtil.mainActivity, supportedConversation);

						// 保存日志动作
						MainActivity.savePhoneOperatelog(getActivity(), "即时会话", "");
						// 连接成功，及时更新title
						MainFragment.setInputProvider();
						// 定位服务初始化
						SDKInitializer.initialize(EzvizApplication.getInstance());
						BDLocation bdlocation = BDLocation.getInstance();
						bdlocation.init(getActivity());
					}
				} else if (type == VIDEO) {

				}

			}

			@Override
			public void onError(RongIMClient.ErrorCode errorcode) {
				// Shows two toasts in sequence: the raw error code first, then the network hint.
				ToastUtils.showToast(FragmentActivityUtil.mainActivity, "网络错误码" + errorcode);
				ToastUtils.showToast(FragmentActivityUtil.mainActivity, "连接服务器失败,请检查网络设置");
			}
		});
	}

	/**
	 * 根据用户ID获取用户信息以及头像信息
	 *
	 * @param userId
	 *            用户ID
	 * @return 返回的用户
	 */
	@Override
	public UserInfo getUserInfo(String userId) {
		// Scans memberData linearly by user code and returns the first match, with the image path
		// appended to ContentLink.URL_PATH; e.g. img "/p.png" gives URL_PATH + "/p.png". It
		// returns null when memberData is still null or when no member matches.
		if (memberData != null) {
			String strTmpName;
			String strTmpImgUrl;
			int iTmpLen = memberData.size();
			for (int i = 0; i < iTmpLen; i++) {
				String strTmpCode = memberData.get(i).usrCode;
				strTmpName = memberData.get(i).psonName;
				strTmpImgUrl = memberData.get(i).imgUrl;
				strTmpImgUrl = ContentLink.URL_PATH + strTmpImgUrl;
				if (memberData.get(i).usrCode.equals(userId)) {
					return new UserInfo(strTmpCode, strTmpName, Uri.parse(strTmpImgUrl));
				}
			}
		} else {
			return null;
		}
		return null;
	}

	/**
	 * Dispatches a tile by its four-character menu code, whose first two characters are the group
	 * (0103 belongs to group 01). clickName is the tile label, used as the screen title and as the
	 * logged action. A code that matches no branch does nothing.
	 */
	private void clickItem(String id, String clickName) {
		if ("0101".equals(id)) {
			// Codes 0101, 0104 and 0105 go through MainFragment's location-and-storage permission
			// request, which receives the target screen, the denial message and the label.
			MainFragment.requestLocationStoragePermissions(FragmentActivityUtil.mainActivity, TimeCheckActivity.class,"考勤打卡请开启相关权限，否则无法使用该功能", clickName);
		} else if ("0103".equals(id)) {
			// The function level for this code chooses the screen. An empty level becomes -1; 1 or
			// 2 opens KaoQingActivity, 3 opens PeopleInfoActivity in selection mode, and any other
			// value opens nothing but is still logged. The level must be empty or an integer,
			// because parseInt throws on anything else.
			String func_lev = MainFragment.getModuleFunLev(FragmentActivityUtil.mainActivity, id.substring(0, 2), id);
			int iEmployeeRoleID = -1;
			if (!func_lev.equalsIgnoreCase("")) {
				iEmployeeRoleID = Integer.parseInt(func_lev);
			}
			if (iEmployeeRoleID == 1 || iEmployeeRoleID == 2) {
				Intent it0 = new Intent(FragmentActivityUtil.mainActivity, KaoQingActivity.class);
				it0.putExtra("title", clickName);
				startActivity(it0);
			} else if (iEmployeeRoleID == 3) {
				Intent intent = new Intent(FragmentActivityUtil.mainActivity, PeopleInfoActivity.class);
				intent.putExtra("isSel", true);
				startActivity(intent);
			}
			// 保存日志动作
			MainActivity.savePhoneOperatelog(getActivity(), clickName, "");
		} else if ("0102".equals(id)) {
			Intent it1 = new Intent(FragmentActivityUtil.mainActivity, LocationActivity.class);
			it1.putExtra("title", clickName);
			startActivity(it1);
			// 保存日志动作
			MainActivity.savePhoneOperatelog(getActivity(), clickName, "");
		} else if ("0104".equals(id)) {
			MainFragment.requestLocationStoragePermissions(FragmentActivityUtil.mainActivity, MyDakafanweiActivity.class, "打卡范围请开启相关权限，否则无法使用该功能", clickName);

		} else if ("0105".equals(id)) {
			MainFragment.requestLocationStoragePermissions(FragmentActivityUtil.mainActivity, OutSideSignActivity.class, "外勤签到请开启相关权限，否则无法使用该功能", clickName);

		} else if ("0202".equals(id)) {
			// Codes 0202 and 0207 both need location permission. requestLocationPermissions then
			// opens the visit screen, unless the label is exactly 即时会话, in which case it opens
			// chat.
			requestLocationPermissions(FragmentActivityUtil.mainActivity, "客户拜访需要定位权限,请允许该权限", gUsrCode, gEmpName, gEmpPicUrl, clickName);

		} else if ("0308".equals(id)) {
			Intent it5 = new Intent(FragmentActivityUtil.mainActivity, RegiReviewActivity.class);
			it5.putExtra("title", clickName);
			startActivity(it5);
			// 保存日志动作
			MainActivity.savePhoneOperatelog(getActivity(), clickName, "");
		} else if ("0201".equals(id)) {
			Intent it0 = new Intent(FragmentActivityUtil.mainActivity, LogActivity.class);
			it0.putExtra("title", clickName);
			startActivity(it0);
			// 保存日志动作
			MainActivity.savePhoneOperatelog(getActivity(), clickName, "");
		}

		else if ("0204".equals(id)) {
			Intent it2 = new Intent(FragmentActivityUtil.mainActivity, ApplyListActivity.class);
			it2.putExtra("title", clickName);
			it2.putExtra("type", 1);
			startActivity(it2);
			// 保存日志动作
			MainActivity.savePhoneOperatelog(getActivity(), clickName, "");
		}

		else if ("0205".equals(id)) {
			Intent it3 = new Intent(FragmentActivityUtil.mainActivity, ApplyListActivity.class);
			it3.putExtra("title", clickName);
			it3.putExtra("type", 2);
			startActivity(it3);
			// 保存日志动作
			MainActivity.savePhoneOperatelog(getActivity(), clickName, "");
		} 
		else if ("0206".equals(id)) {
			Intent it3 = new Intent(FragmentActivityUtil.mainActivity, ApplyListActivity.class);
			it3.putExtra("title", clickName);
			it3.putExtra("type", 3);
			startActivity(it3);
			// 保存日志动作
			MainActivity.savePhoneOperatelog(getActivity(), clickName, "");
		}
		else if ("0304".equals(id)) {
			Intent it4 = new Intent(FragmentActivityUtil.mainActivity, ApprovalActivity.class);
			it4.putExtra("title", clickName);
			startActivity(it4);
			// 保存日志动作
			MainActivity.savePhoneOperatelog(getActivity(), clickName, "");
		} else if ("0305".equals(id)) {
			Intent it5 = new Intent(FragmentActivityUtil.mainActivity, ArchivesActivity.class);
			it5.putExtra("title", clickName);
			startActivity(it5);
			// 保存日志动作
			MainActivity.savePhoneOperatelog(getActivity(), clickName, "");

		} else if ("0207".equals(id)) {
			requestLocationPermissions(FragmentActivityUtil.mainActivity, "位置分享消息需要定位权限,请允许该权限", gUsrCode, gEmpName, gEmpPicUrl, clickName);

			// 客户管理
		} else if ("0306".equals(id)) {
			Intent it3 = new Intent(FragmentActivityUtil.mainActivity, CustomerListActivity.class);
			it3.putExtra("title", clickName);
			startActivity(it3);
			// 保存日志动作
			MainActivity.savePhoneOperatelog(getActivity(), clickName, "");
		}

		// 资产管理
		else if ("0303".equals(id)) {
			Intent it6 = new Intent(FragmentActivityUtil.mainActivity, AssetsMainActivity.class);
			it6.putExtra("title", clickName);
			startActivity(it6);
			// 保存日志动作
			MainActivity.savePhoneOperatelog(getActivity(), clickName, "");
			// 货品管理
		} else if ("0307".equals(id)) {
			Intent it2 = new Intent(FragmentActivityUtil.mainActivity, ProductManageActivity.class);
			it2.putExtra("title", clickName);
			startActivity(it2);
			// 保存日志动作
			MainActivity.savePhoneOperatelog(getActivity(), clickName, "");
			// 车辆管理
		} else if ("0302".equals(id)) {
			Intent it7 = new Intent(FragmentActivityUtil.mainActivity, VehicleManageActivity.class);
			it7.putExtra("title", clickName);
			startActivity(it7);
			// 保存日志动作
			MainActivity.savePhoneOperatelog(getActivity(), clickName, "");
			// 视频监控
		} else if ("0301".equals(id)) {
			// isFastClick filters repeated taps, and a filtered tap does nothing at all, not even
			// the log.
			if (!AndroidUtils.isFastClick()) {
				// With an empty ezAppKey there is no dialog, no token request and no screen, but
				// the action is still logged below.
				if (!TextUtils.isEmptyString(ezAppKey)) {
					// 打开加载提示框
					progressDialog.show();
					// 获取appKey
					String appKey = sp.getString("appKey", "");
					// appKey is read again from preferences, so EZUtil is initialised with the key
					// currently stored.
					if (!TextUtils.isEmptyString(appKey)) {
						EZUtil.init(FragmentActivityUtil.mainActivity.getApplication(), appKey);
					}
					SharedPreferences sp = FragmentActivityUtil.mainActivity.getSharedPreferences("myuser", Context.MODE_PRIVATE);

					// 更新token start
					TokenControllerTest tokenControllerTest = new TokenControllerTest();
					// Only a success callback is passed. It closes the dialog through
					// closeProgressHandler and then calls openPlatformLoginDialog2, which decides
					// between the camera screen and the no-permission toast.
					tokenControllerTest.getAccessToken(FragmentActivityUtil.mainActivity, mEnterpriceInfo.getHikAccountId(), new TokenControllerTest.GetTokenAfter() {
						@Override
						public void onSucess() {
							closeProgressHandler.sendEmptyMessage(0);
							openPlatformLoginDialog2();
						}
					});
					// 更新token end
				}
				// 保存日志动作
				MainActivity.savePhoneOperatelog(getActivity(), clickName, "");
			}
		} else if ("0401".equals(id)) {
			// 企业绑定入口
			if (isWeihuyuan) {
				// 维护员
				Intent it0 = new Intent(FragmentActivityUtil.mainActivity, QiyeBangdingListActivity.class);
				it0.putExtra("title", clickName);
				startActivity(it0);
			} else {
				// Non-maintainers get the enterprise info screen, while maintenance staff get the
				// binding list.
				Intent it0 = new Intent(FragmentActivityUtil.mainActivity, QiyeInfoActivity.class);
				it0.putExtra("title", clickName);
				startActivity(it0);
			}
			// 保存日志动作
			MainActivity.savePhoneOperatelog(getActivity(), clickName, "");
		} else if ("0402".equals(id)) {
			// Maintenance staff must have bound an enterprise first. Without my_enterprise_id the
			// tap shows a toast and returns before anything is logged.
			if (isWeihuyuan) {
				// 维护员
				SharedPreferences sp = FragmentActivityUtil.mainActivity.getSharedPreferences("myuser", Context.MODE_PRIVATE);
				String strEntId = sp.getString("my_enterprise_id", "");
				if (TextUtils.isEmptyString(strEntId)) {
					ToastUtils.showToast(FragmentActivityUtil.mainActivity, "请先绑定企业！");
					return;
				}
			}
			// 获取appKey
			String appKey = sp.getString("appKey", "");
			if (!TextUtils.isEmptyString(appKey)) {
				EZUtil.init(FragmentActivityUtil.mainActivity.getApplication(), appKey);
			}

			// 更新token start
			if (TextUtils.isEmptyString(ezAppKey) && TextUtils.isEmptyString(EzvizApplication.accessToken)) {
				TokenControllerTest tokenControllerTest = new TokenControllerTest();
				tokenControllerTest.getAccessToken(FragmentActivityUtil.mainActivity, mEnterpriceInfo.getHikAccountId(), new TokenControllerTest.GetTokenAfter() {
					@Override
					public void onSucess() {
						if (EzvizApplication.accessToken != null && !"".equals(EzvizApplication.accessToken)) {
							if (EzvizApplication.getOpenSDK() != null) {
								EzvizApplication.getOpenSDK().setAccessToken(EzvizApplication.accessToken);
							}
						}
					}
				});
			}
			// 更新token end

			Intent toIntent = new Intent(FragmentActivityUtil.mainActivity, AssetsSettingMainActivity.class);
			toIntent.putExtra("title", clickName);
			FragmentActivityUtil.mainActivity.startActivity(toIntent);

			// 保存日志动作
			MainActivity.savePhoneOperatelog(getActivity(), clickName, "");
		}
		// 移动云盘
		else if ("0502".equals(id)) {
			// If the cloud-drive app is installed it is launched directly. Otherwise either the
			// first-use dialog or the web login page opens.
			if (AndroidUtils.isAppInstalled(FragmentActivityUtil.mainActivity, "com.chinamobile.mcloud")) {
				startActivity(FragmentActivityUtil.mainActivity.getPackageManager().getLaunchIntentForPackage("com.chinamobile.mcloud"));
			} else {
				SharedPreferences sp = FragmentActivityUtil.mainActivity.getSharedPreferences("NetDiskData", Context.MODE_PRIVATE);
				// isFirstUse in NetDiskData defaults to false, so the dialog keeps appearing until
				// its cancel button stores true; after that the web login page opens directly. The
				// go button opens the app-store search without storing the flag, so the dialog
				// appears again on the next tap.
				if (!sp.getBoolean("isFirstUse", false)){
					View view_netdisk_dlg = LayoutInflater.from(FragmentActivityUtil.mainActivity).inflate(R.layout.dialog_netdisk_layout, null);
					AlertDialog.Builder builder = new AlertDialog.Builder(FragmentActivityUtil.mainActivity, R.style.Theme_Transparent);
					builder.setView(view_netdisk_dlg);
					// show() returns the dialog, which both button handlers capture so they can
					// dismiss it.
					final Dialog dlg = builder.show();
					final RelativeLayout rllCancel = (RelativeLayout) view_netdisk_dlg.findViewById(R.id.rll_cancel);
					rllCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							SharedPreferences sp = FragmentActivityUtil.mainActivity.getSharedPreferences("NetDiskData", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							editor.putBoolean("isFirstUse", true);
							editor.commit();
							dlg.dismiss();
							Intent intent = new Intent();
							intent.setAction("android.intent.action.VIEW");
							Uri content_url = Uri.parse("http://caiyun.feixin.10086.cn:7070/portal/login.jsp");
							intent.setData(content_url);
							startActivity(intent);
						}
					});
					final RelativeLayout rllGo = (RelativeLayout) view_netdisk_dlg.findViewById(R.id.rll_go);
					rllGo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dlg.dismiss();
							Intent intent = new Intent();
							intent.setAction("android.intent.action.VIEW");
							Uri content_url = Uri.parse("http://mm.10086.cn/searchapp?st=0&q=和彩云");
							intent.setData(content_url);
							startActivity(intent);
						}
					});
				}else{
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri content_url = Uri.parse("http://caiyun.feixin.10086.cn:7070/portal/login.jsp");
					intent.setData(content_url);
					startActivity(intent);
				}

			}
			// 保存日志动作
			MainActivity.savePhoneOperatelog(getActivity(), clickName, "");
			// 139邮箱
		} else if ("0503".equals(id)) {
			// Two mail-app packages are tried in order before falling back to the first-use
			// dialog.
			if (AndroidUtils.isAppInstalled(FragmentActivityUtil.mainActivity, "cn.cj.pe")) {
				startActivity(FragmentActivityUtil.mainActivity.getPackageManager().getLaunchIntentForPackage("cn.cj.pe"));
			} else if (AndroidUtils.isAppInstalled(FragmentActivityUtil.mainActivity, "mail139.launcher")) {
				startActivity(FragmentActivityUtil.mainActivity.getPackageManager().getLaunchIntentForPackage("mail139.launcher"));
			} else {
				SharedPreferences sp = FragmentActivityUtil.mainActivity.getSharedPreferences("Mail139Data", Context.MODE_PRIVATE);
				// Same flag logic as the cloud-drive branch, kept in separate Mail139Data
				// preferences so the two dialogs are tracked independently.
				if (!sp.getBoolean("isFirstUse", false)){
					View view_139mail_dlg = LayoutInflater.from(FragmentActivityUtil.mainActivity).inflate(R.layout.dialog_139mail_layout, null);
					AlertDialog.Builder builder = new AlertDialog.Builder(FragmentActivityUtil.mainActivity, R.style.Theme_Transparent);
					builder.setView(view_139mail_dlg);
					final Dialog dlg = builder.show();
					final RelativeLayout rllCancel = (RelativeLayout) view_139mail_dlg.findViewById(R.id.rll_cancel);
					rllCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							SharedPreferences sp = FragmentActivityUtil.mainActivity.getSharedPreferences("Mail139Data", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							editor.putBoolean("isFirstUse", true);
							editor.commit();
							dlg.dismiss();
							Intent intent = new Intent();
							intent.setAction("android.intent.action.VIEW");
							Uri content_url = Uri.parse("http://mail.10086.cn/");
							intent.setData(content_url);
							startActivity(intent);
						}
					});
					final RelativeLayout rllGo = (RelativeLayout) view_139mail_dlg.findViewById(R.id.rll_go);
					rllGo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dlg.dismiss();
							Intent intent = new Intent();
							intent.setAction("android.intent.action.VIEW");
							Uri content_url = Uri.parse("http://mm.10086.cn/searchapp?st=0&q=139邮箱轻量版");
							intent.setData(content_url);
							startActivity(intent);
						}
					});
				}else{
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri content_url = Uri.parse("http://mail.10086.cn/");
					intent.setData(content_url);
					startActivity(intent);
				}
			}
			// 保存日志动作
			MainActivity.savePhoneOperatelog(getActivity(), clickName, "");
		} else if ("0504".equals(id)) {
			// No dialog here: without the app installed, the web login page opens at once.
			if (AndroidUtils.isAppInstalled(FragmentActivityUtil.mainActivity,"com.greenpoint.android.mc10086.activity")) {
				startActivity(FragmentActivityUtil.mainActivity.getPackageManager().getLaunchIntentForPackage("com.greenpoint.android.mc10086.activity"));
			} else {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse("https://login.10086.cn/");
				intent.setData(content_url);
				startActivity(intent);
			}
			// 保存日志动作
			MainActivity.savePhoneOperatelog(getActivity(), clickName, "");
		} else if ("0203".equals(id)) {
			// The report screen is started without a title extra, unlike most other tiles.
			Intent intent = new Intent(getActivity(), ReportManageActivity.class);
			getActivity().startActivity(intent);
			// 保存日志动作
			MainActivity.savePhoneOperatelog(getActivity(), clickName, "");
		} else if ("0309".equals(id)) {
			// The URL comes from the module configuration for this code, and the employee id and
			// login token are then appended as query parameters. For example, base U, id 12 and
			// token T give U?employeeid=12&accesstoken=T.
			String func_url = MainFragment.getModuleFunUrl(FragmentActivityUtil.mainActivity, id.substring(0, 2), id);
			Intent intent = new Intent(getActivity(), WebActivity.class);
			SharedPreferences sp = getActivity().getSharedPreferences("myuser", Context.MODE_PRIVATE);
			// Reads my_user_id here in every case, including for maintenance staff, whose strUsrId
			// comes from employee_main_id.
			String employeeid = sp.getString("my_user_id", "");
			SharedPreferences sp2 = getActivity().getSharedPreferences("jsessionid", Context.MODE_PRIVATE);
			String LoginToken = sp2.getString("LoginToken", "");
			intent.putExtra("url", func_url + "?employeeid=" + employeeid + "&accesstoken=" + LoginToken);
			getActivity().startActivity(intent);
			// 保存日志动作
			MainActivity.savePhoneOperatelog(getActivity(), clickName, "");
		}
	}

	/**
	 * Bound to the Looper of the thread that builds the fragment, so a message sent from the token
	 * callback dismisses the dialog on that thread.
	 */
	Handler closeProgressHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			closeProgressDialog();
			return false;
		}
	});

	/**
	 * 关闭loading
	 */
	private void closeProgressDialog() {
		// Acts only on a dialog that exists and is showing. A call before initView or a repeated
		// call has no effect.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		// Dismisses the loading dialog so it does not outlive the fragment.
		super.onDestroy();
		closeProgressDialog();
		// Unregisters the observer added in initRongMessage, so RongIM stops calling
		// onCountChanged on this fragment.
		RongIM.getInstance().removeUnReadMessageCountChangedObserver(this);
	}

	/**
	 * 初始化即时会话消息
	 */
	private void initRongMessage() {
		// Unread counts cover private, discussion, group, system, public-service and
		// app-public-service conversations.
		Conversation.ConversationType[] conversationTypes = {
				Conversation.ConversationType.PRIVATE, Conversation.ConversationType.DISCUSSION,
				Conversation.ConversationType.GROUP, Conversation.ConversationType.SYSTEM,
				Conversation.ConversationType.PUBLIC_SERVICE, Conversation.ConversationType.APP_PUBLIC_SERVICE };
		// Removing first keeps a single registration even though this method runs from initView
		// and again after each chat connect.
		RongIM.getInstance().removeUnReadMessageCountChangedObserver(this);
		RongIM.getInstance().addUnReadMessageCountChangedObserver(this, conversationTypes);// 动态更新消息数
	}

	/**
	 * 申请定位权限，获得后进入对应功能
	 *
	 * @param context
	 */
	private void requestLocationPermissions(final Activity context, final String message, final String gUsrCode,
			final String gEmpName, final String gEmpPicUrl, final String clickName) {
		// Requests coarse and fine location together. RxPermissions emits one Boolean, which is
		// true only when both are granted.
		RxPermissions rxPermission = new RxPermissions(context);
		rxPermission.request(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
				.subscribe(new Consumer<Boolean>() {
					@Override
					public void accept(Boolean aBoolean) throws Exception {
						if (aBoolean) {
							// 定位服务初始化
							SDKInitializer.initialize(EzvizApplication.getInstance());
							// The location SDK is initialised after the grant and before either
							// screen opens.
							BDLocation bdlocation = BDLocation.getInstance();
							bdlocation.init(context);
							// The label, not the menu code, decides whether the chat path is
							// taken.
							if (clickName.equals("即时会话")) {
								// 判断如果会话连接成功，则直接进入会话列表，否则重新连接
								if (MainActivity.isConnection) {
									// When already connected, this sets the current user and opens
									// the private conversation list straight away.
									RongIM.getInstance().setCurrentUserInfo(
											new UserInfo(gUsrCode, gEmpName, Uri.parse(ContentLink.URL_PATH + gEmpPicUrl)));
									Map<String, Boolean> supportedConversation = new HashMap<String, Boolean>();
									supportedConversation.put(Conversation.ConversationType.PRIVATE.getName(), false);
									RongIM.getInstance().startConversationList(FragmentActivityUtil.mainActivity,
											supportedConversation);
									// 连接成功，及时更新title
									MainFragment.setInputProvider();
									// 保存日志动作
									MainActivity.savePhoneOperatelog(context, clickName, "");
								} else {
									// 获得融云的用户信息
									String strIMToken = FragmentActivityUtil.mainActivity
											.getSharedPreferences("imtoken", Context.MODE_PRIVATE)
											.getString("my_token_value", "");
									// 连接融云
									linkRongCloud(strIMToken, CHAT, clickName);
								}
							} else {
								// Any other label opens the visit screen, with the label as its
								// title.
								Intent it5 = new Intent(FragmentActivityUtil.mainActivity, NewBaiFangActivity.class);
								it5.putExtra("title", clickName);
								context.startActivity(it5);
								// 保存日志动作
								MainActivity.savePhoneOperatelog(context, clickName, "");
							}

						} else {
							// On denial, the caller's message is shown and no screen opens.
							ToastUtils.showToast(context, message);
						}
					}
				});
	}
}
