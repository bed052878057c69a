/*
 * Shows a paged, filterable list of archive applications fetched from the server, and opens a
 * detail screen for a tapped row. Each accepted filter choice (type menu, status menu, applicant
 * picker, date window) writes to shared fields and then calls InitData with start "0". That call
 * empties applyData, bumps gRequestSeq and posts the query. Swipe-down refresh does the same,
 * while swipe-up load passes the layout's index and appends rows. A response fills applyData only
 * if no newer first-page query began meanwhile, a 401 triggers one token exchange and resend, and
 * a broadcast on the action string marks the last opened row as read.
 */
package cn.nj.suberbtechoa.archives;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.nj.suberbtechoa.BaseActivity;
import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.apply.SelectLeaderActivity;
import cn.nj.suberbtechoa.archives.adapter.ArchivesApplyListAdapter;
import cn.nj.suberbtechoa.utils.AndroidUtils;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.UIUtil;
import cn.nj.suberbtechoa.widget.DateWindow;
import cn.nj.suberbtechoa.widget.swipyrefreshlayout.SwipyRefreshLayout;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArchivesApply2ListActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * Built in initView over applyData; several callbacks still check it for null before
     * notifying.
     */
    ArchivesApplyListAdapter adapter = null;

    /**
     * Rows shown in the list, one map per application. It is created once in initView and only
     * cleared or appended to afterwards, so the list handed to the adapter stays the one the
     * callbacks fill.
     */
    private List<Map<String, String>> applyData = null;

    String strCreateName = "";
    /**
     * Applicant code picked in SelectLeaderActivity and sent as applyerCode. It stays "" until a
     * pick is made, and neither refresh nor a type or status change resets it.
     */
    String strCreateCode = "";
    /**
     * User code read from the "myuser" preferences and sent as emp_code on every request.
     */
    private String gUsrCode = "";
    private String gTitle = "";
    /**
     * Sent as apply_type: either a comma-joined list or a single code from the type menu.
     * initView, refresh and the "全部申请" choice reset it to gCaiwu or gZiChan, depending on the
     * title.
     */
    private String gType = "";
    /**
     * Counts first-page queries. Each response compares the value it captured with the current one
     * and is dropped if a newer first page was requested since.
     */
    private int gRequestSeq = 0;
    /**
     * Set just before the resend after a 401. The next InitData reads it and clears it, so only
     * that one request counts as the retry.
     */
    private boolean gTokenRetry = false;
    /**
     * Eight Dictionary constants joined with commas, used as the "all types" filter when the title
     * is 财务申请. Its last four constants are the same ones that make up gZiChan.
     */
    private String gCaiwu = Dictionary.JIEKUAN + "," + Dictionary.BAOXIAO
            + "," + Dictionary.CAIGOU + "," + Dictionary.FEIYONG + ","
            + Dictionary.LINGYONG + "," + Dictionary.TUIKU + ","
            + Dictionary.JIEYONG + "," + Dictionary.GUIHUAN;
    /**
     * The four constants used as the "all types" filter for any title other than 财务申请.
     */
    private String gZiChan = Dictionary.LINGYONG + "," + Dictionary.TUIKU + ","
            + Dictionary.JIEYONG + "," + Dictionary.GUIHUAN;
    /**
     * Status filter. An empty value leaves pass out of the request, and the status menu sets it to
     * "4" or "5".
     */
    private String gPass = "";
    /**
     * Day bounds set by the date window, each with a time suffix. Both stay empty until a date is
     * picked and are cleared again when a type is chosen.
     */
    private String gBeginTime = "";
    private String gEndTime = "";

    TextView txtTitle;
    RelativeLayout rllCnt;
    SwipyRefreshLayout swipeRefreshLayout;
    ListView lv;

    private LinearLayout filter_person;
    private TextView txt_filter_person;
    private ImageView img_filter_person;

    // 申请类型列表
    private SimpleAdapter menuAdapter;
    private List<Map<String, String>> menuData;
    private PopupWindow popMenu;
    private ListView popListView;
    private LinearLayout llFilterApply;
    private TextView txtFilterApply;
    private ImageView imgFilterApply;

    // 选择状态列表
    private SimpleAdapter menuAdapter2;
    private List<Map<String, String>> menuData2;
    private PopupWindow popMenu2;
    private ListView popListView2;
    private LinearLayout filter_status;
    private TextView txt_filter_status;
    private ImageView img_filter_status;

    // 选择日期
    private RelativeLayout rll_date_ball;
    private TextView txt_date_ball;

    private DateWindow dateWin;

    // ListView 保存位置
    int gCurrentPosition = 0;
    int gCurrentTop = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because the window feature cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_archives_apply_list);

        initView();
    }

    /**
     * The order matters: the receiver is registered first, then the type list is chosen from the
     * title and the views are wired. The adapter is created over applyData before the menus are
     * built and before the final InitData, whose response appends to applyData.
     */
    private void initView() {
        // 注册广播监听器
        IntentFilter filter = new IntentFilter(action);
        // Paired with unregisterReceiver in onDestroy.
        this.registerReceiver(broadcastReceiver, filter);

        // An empty user code is still sent as emp_code, because no check
        // is made here.
        SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
        String strUsrCode = sp.getString("my_user_code", "");
        gUsrCode = strUsrCode;

        Intent intent2 = getIntent();
        String strTitle = intent2.getStringExtra("title");
        intent2.getStringExtra("type");

        gTitle = strTitle;
        // The title alone decides the default type set: any title other than 财务申请 gets gZiChan.
        if ("财务申请".equals(gTitle)) {
            gType = gCaiwu;
        } else {
            gType = gZiChan;
        }

        filter_person = (LinearLayout) findViewById(R.id.filter_person);
        filter_person.setOnClickListener(this);

        ImageView img_back = (ImageView) findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        txtTitle = (TextView) findViewById(R.id.txt_tips);
        txtTitle.setText(strTitle);

        llFilterApply = (LinearLayout) findViewById(R.id.filter_apply);
        llFilterApply.setOnClickListener(this);
        txtFilterApply = (TextView) findViewById(R.id.txt_filter_apply);
        imgFilterApply = (ImageView) findViewById(R.id.img_filter_apply);
        imgFilterApply.setBackgroundResource(R.drawable.icon_arrow_down);

        // 无数据时的提示容器
        rllCnt = (RelativeLayout) findViewById(R.id.rll_cnt);

        filter_status = (LinearLayout) findViewById(R.id.filter_status);
        filter_status.setOnClickListener(this);
        txt_filter_status = (TextView) findViewById(R.id.txt_filter_status);
        img_filter_status = (ImageView) findViewById(R.id.img_filter_status);

        img_filter_person = (ImageView) findViewById(R.id.img_filter_person);
        txt_filter_person = (TextView) findViewById(R.id.txt_filter_person);

        img_filter_status.setBackgroundResource(R.drawable.icon_arrow_down);
        img_filter_person.setBackgroundResource(R.drawable.icon_arrow_down);

        Date dateNow = new Date(); // 当前时间
        SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd");

        txt_date_ball = (TextView) findViewById(R.id.txt_date_ball);
        // The label shows today's month-day, but no date bound is sent until the user picks a
        // date.
        txt_date_ball.setText(sdf2.format(dateNow));
        rll_date_ball = (RelativeLayout) findViewById(R.id.rll_date_ball);
        rll_date_ball.setOnClickListener(this);

        swipeRefreshLayout = (SwipyRefreshLayout) this
                .findViewById(R.id.swipe_container);
        swipeRefreshLayout.setFirstIndex(0);
        swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(int index) {
                // A refresh discards the scroll position saved by the last row click.
                gCurrentPosition = 0;
                gCurrentTop = 0;

                if (applyData != null) {
                    applyData.clear();
                }

                // 重置申请类型的显示文字
                txtFilterApply.setText("全部申请");
                // Refresh restores the title's full type list and its label, but keeps gPass, the
                // date bounds and the applicant.
                if ("财务申请".equals(gTitle)) {
                    gType = gCaiwu;
                } else {
                    gType = gZiChan;
                }

                InitData("0", gUsrCode, gType, gPass, gBeginTime, gEndTime,
                        strCreateCode);
                // InitData only posts the request. At this point the list has just been cleared,
                // so this notify shows an empty list and the spinner stops before any rows arrive
                // in onSuccess.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onLoad(int index) {
                // The layout's index is passed as start. gRequestSeq is not bumped here, so this
                // page's response is accepted and appended unless a new first page starts before
                // it arrives.
                String strIndex = "" + index;
                InitData(strIndex, gUsrCode, gType, gPass, gBeginTime,
                        gEndTime, strCreateCode);
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
            }

        });

        lv = (ListView) findViewById(R.id.listView1);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Records the first visible row and its pixel offset before leaving for the detail
                // screen.
                gCurrentPosition = lv.getFirstVisiblePosition();
                View v = lv.getChildAt(0);
                gCurrentTop = (v == null) ? 0 : v.getTop();

                // position indexes applyData directly, the same list the adapter was built over.
                String strApplyID = applyData.get(position).get("apply_id");
                String strApplyType = applyData.get(position).get("apply_type");

                // 档案申请，查看详情
                Intent it = new Intent(getBaseContext(),
                        ArchivesApplyDetailActivity.class);
                it.putExtra("apply_id", strApplyID);
                it.putExtra("apply_type", strApplyType);
                startActivity(it);

                // selectIndex lets the broadcast receiver mark this row later. The row is also
                // marked read locally right away, without waiting for the detail screen.
                selectIndex = position;
                applyData.get(selectIndex).put("archives_readed", "1");
                adapter.notifyDataSetChanged();
            }
        });

        // Must exist before the menus and the first InitData, since every reset clears this list
        // and onSuccess adds to it.
        applyData = new ArrayList<Map<String, String>>();
        adapter = new ArchivesApplyListAdapter(this, applyData);
        lv.setAdapter(adapter);

        // 默认选择申请类型菜单
        initFilterMenuData();
        // initFilterPopMenu rebuilds menuData itself, so the adapter it creates binds the list
        // made in that call.
        initFilterPopMenu();

        // 选择申请状态菜单
        initFilterMenuData2();
        // Like the type menu, initFilterPopMenu2 rebuilds menuData2 before binding it.
        initFilterPopMenu2();

        // One date window is created here and reused each time the date label is tapped.
        dateWin = new DateWindow(this, null);
        dateWin.setOnDatePickedListener(new DateWindow.OnDatePickedListener() {

            @Override
            public void onDatePicked(String dateString) {
                // The end bound covers the whole picked day up to " 23:59:59". The begin bound is
                // whatever getStartDate returns, plus " 00:00:00".
                gBeginTime = AndroidUtils.getStartDate(dateString);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date date = null;
                try {
                    date = sdf.parse(dateString);
                    // Parsing and formatting again writes the date back as yyyy-MM-dd, so a
                    // single-digit month or day comes out with two digits.
                    gEndTime = sdf.format(sdf.parse(dateString));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                gBeginTime += " 00:00:00";
                gEndTime += " 23:59:59";
                SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd");

                txt_date_ball.setText(sdf2.format(date));
                // A date change keeps the current type, status and applicant filters and reloads
                // from the first page.
                InitData("0", gUsrCode, gType, gPass, gBeginTime, gEndTime,
                        strCreateCode);
            }
        });

        // First load: pass, dates and applicant are all empty, so only start, limit, emp_code,
        // applyerCode and apply_type carry values.
        InitData("0", gUsrCode, gType, gPass, gBeginTime, gEndTime,
                strCreateCode);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Tapping a filter bar highlights it with an up arrow and syscolor. The popup dismiss
     * listeners restore the two menu bars, and onActivityResult restores the person bar.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.filter_apply: // 筛选 申请类型菜单
                imgFilterApply
                        .setBackgroundResource(R.drawable.icon_arrow_up);
                txtFilterApply.setTextColor(getResources().getColor(
                        R.color.syscolor));
                // The adapter is reattached each time the menu opens.
                popListView.setAdapter(menuAdapter);

                popMenu.showAsDropDown(llFilterApply, 0, 2);
                break;

            // The status popup, like the date window, is anchored under the type bar rather than
            // under its own bar.
            case R.id.filter_status: // 筛选 申请状态菜单
                txt_filter_status.setTextColor(getResources().getColor(
                        R.color.syscolor));
                img_filter_status.setBackgroundResource(R.drawable.icon_arrow_up);

                popListView2.setAdapter(menuAdapter2);
                // 第一个参数 表示被依赖的view ， 第二个参数 x轴 偏移量 ，第三个参数 y轴偏移量,
                popMenu2.showAsDropDown(llFilterApply, 0, 2);
                break;
            case R.id.filter_person: // 选择人员
                txt_filter_person.setTextColor(getResources().getColor(R.color.syscolor));
                img_filter_person.setBackgroundResource(R.drawable.icon_arrow_up);

                Intent intent = new Intent(this, SelectLeaderActivity.class);
                intent.putExtra("isAll", true);
                intent.putExtra("title", "选择申请人");
                // 100 is matched in onActivityResult, which also requires result code 200 before
                // applying the pick.
                startActivityForResult(intent, 100);
                break;

            case R.id.rll_date_ball: // 选择时间
                dateWin.showAsDropDown(llFilterApply);
                break;
        }
    }

    // ( 申请类型 ) 菜单数据
    private void initFilterMenuData() {
        // The click handler maps a choice by its text, not its position, so this order only
        // affects what is displayed.
        menuData = new ArrayList<Map<String, String>>();

        String[] menuStr2 = { "全部申请", "借款申请", "报销申请", "采购申请", "费用申请",
                "领用申请", "退库申请", "借用申请", "归还申请", };

        int len = menuStr2.length;
        for (int i = 0; i < len; i++) {
            Map<String, String> map2 = new HashMap<String, String>();
            map2.put("name", menuStr2[i]);
            menuData.add(map2);
        }
    }

    /**
     * Builds the type popup. Its list view, dismiss listener and click handler all read the
     * menuData created by the call just below.
     */
    private void initFilterPopMenu() {
        // 加载popwin菜单数据
        initFilterMenuData();
        // 加载popwin视图
        // 加载布局
        View contentView = View.inflate(this, R.layout.popwin_supplier_list,
                null);
        // 声明popwin
        popMenu = new PopupWindow(contentView, LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        // Outside touches can close the popup; the background drawable is set along with it
        // because a PopupWindow without a background does not react to outside touches on older
        // platform versions.
        popMenu.setOutsideTouchable(true);
        popMenu.setBackgroundDrawable(new BitmapDrawable());
        // 使其聚集,不会使背后的View继续获取事件,如果为false则反之
        popMenu.setFocusable(true);
        popMenu.setAnimationStyle(R.style.popwin_anim_style);
        // Runs however the popup closes (item click, blank area or outside touch) and restores the
        // down arrow and the grey label.
        popMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                imgFilterApply
                        .setBackgroundResource(R.drawable.icon_arrow_down);
                txtFilterApply.setTextColor(Color.parseColor("#444444"));
            }
        });

        // 初始化popwin视图
        // 加载列表
        popListView = (ListView) contentView
                .findViewById(R.id.popwin_supplier_list_lv);
        // 点击空白处popwin消失
        contentView.findViewById(R.id.popwin_supplier_list_bottom)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on the blank area below the list closes the menu.
                        popMenu.dismiss();
                    }
                });

        // 绑定数据
        menuAdapter = new SimpleAdapter(this, menuData,
                R.layout.item_listview_popwin, new String[] { "name" },
                new int[] { R.id.listview_popwind_tv });
        // 设置分类列表item的点击事件
        popListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                                    long id) {
                popMenu.dismiss();

                // A name with no matching branch below leaves gType unchanged.
                String strSelect = menuData.get(pos).get("name");
                txtFilterApply.setText(strSelect);

                // "全部申请" goes back to the title's full type list, not to an empty filter.
                if (strSelect.equalsIgnoreCase("全部申请")) {
                    if ("财务申请".equals(gTitle)) {
                        gType = gCaiwu;
                    } else {
                        gType = gZiChan;
                    }
                } else if (strSelect.equalsIgnoreCase("借款申请")) {
                    // Each specific choice sends a single code instead of a comma-joined list.
                    gType = "04";
                } else if (strSelect.equalsIgnoreCase("报销申请")) {
                    gType = "05";
                } else if (strSelect.equalsIgnoreCase("采购申请")) {
                    gType = "06";
                } else if (strSelect.equalsIgnoreCase("费用申请")) {
                    gType = "09";

                } else if (strSelect.equalsIgnoreCase("领用申请")) {
                    gType = "12";
                } else if (strSelect.equalsIgnoreCase("退库申请")) {
                    gType = "13";
                } else if (strSelect.equalsIgnoreCase("借用申请")) {
                    gType = "14";
                } else if (strSelect.equalsIgnoreCase("归还申请")) {
                    gType = "15";
                }

                if (applyData != null) {
                    applyData.clear();
                }

                // 清空上次 筛选造成的条件
                txt_filter_status.setText("全部状态");

                // A type change clears the status and date filters but keeps the applicant, then
                // reloads from the first page.
                gPass = "";
                gBeginTime = "";
                gEndTime = "";

                InitData("0", gUsrCode, gType, gPass, gBeginTime, gEndTime,
                        strCreateCode);
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                // Resets the paging index, which InitData with "0" has already done.
                swipeRefreshLayout.index = 0;
            }
        });
    }

    // ( 申请状态 ) 菜单数据
    private void initFilterMenuData2() {
        // The click handler maps these three labels to the values of gPass.
        menuData2 = new ArrayList<Map<String, String>>();

        String[] menuStr2 = { "全部状态", "存档", "回执" };
        int len = menuStr2.length;
        for (int i = 0; i < len; i++) {
            Map<String, String> map2 = new HashMap<String, String>();
            map2.put("name", menuStr2[i]);
            menuData2.add(map2);
        }
    }

    /**
     * Built the same way as the type popup, but drives gPass and keeps the type and date filters.
     */
    private void initFilterPopMenu2() {
        // 加载popwin菜单数据
        initFilterMenuData2();
        // 加载popwin视图
        // 加载布局
        View contentView = View.inflate(this, R.layout.popwin_supplier_list,
                null);
        // 声明popwin
        popMenu2 = new PopupWindow(contentView, LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        popMenu2.setOutsideTouchable(true);
        popMenu2.setBackgroundDrawable(new BitmapDrawable());
        // 使其聚集,不会使背后的View继续获取事件,如果为false则反之
        popMenu2.setFocusable(true);
        popMenu2.setAnimationStyle(R.style.popwin_anim_style);
        popMenu2.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                img_filter_status
                        .setBackgroundResource(R.drawable.icon_arrow_down);
                txt_filter_status.setTextColor(Color.parseColor("#444444"));
            }
        });

        // 初始化popwin视图
        // 加载列表
        popListView2 = (ListView) contentView
                .findViewById(R.id.popwin_supplier_list_lv);
        // 点击空白处popwin消失
        contentView.findViewById(R.id.popwin_supplier_list_bottom)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popMenu2.dismiss();
                    }
                });

        // 绑定数据
        menuAdapter2 = new SimpleAdapter(this, menuData2,
                R.layout.item_listview_popwin, new String[] { "name" },
                new int[] { R.id.listview_popwind_tv });
        // 设置分类列表item的点击事件
        popListView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                                    long id) {
                popMenu2.dismiss();

                String strSelect = menuData2.get(pos).get("name");

                txt_filter_status.setText(strSelect);

                // "全部状态" clears gPass, so pass is left out of the request entirely.
                if (strSelect.equalsIgnoreCase("全部状态")) {
                    gPass = "";
                    txt_filter_status.setText("全部状态");
                } else if (strSelect.equalsIgnoreCase("存档")) {
                    // Picking "存档" or "回执" sends its code as pass.
                    gPass = "4";
                } else if (strSelect.equalsIgnoreCase("回执")) {
                    gPass = "5";
                }

                if (applyData != null) {
                    applyData.clear();
                }

                // A status change keeps the type, date and applicant filters and reloads from the
                // first page.
                InitData("0", gUsrCode, gType, gPass, gBeginTime, gEndTime,
                        strCreateCode);
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                // Resets the paging index again after the first-page reload, as in the type menu.
                swipeRefreshLayout.index = 0;
            }
        });
    }

    /**
     * Posts one page query. A start of "0" begins a new query: it clears the rows, resets paging
     * and increments gRequestSeq, so any responses still in flight for the previous query are
     * ignored. Any other start loads a further page of the current query. All filter arguments are
     * passed as values, and the response handler captures them for a possible resend.
     */
    private void InitData(String parmIndex, final String parmUsrCode,
                          final String parmApplyType, final String parmPass,
                          final String parmBeginTime, final String parmEndTime,
                          final String parmEmpCode) {
        // Only the exact string "0" counts as a first page; any other index appends to the current
        // rows.
        if ("0".equals(parmIndex)) {
            gRequestSeq++;
            if (applyData != null)
                applyData.clear();

            if (null != adapter) {
                adapter.notifyDataSetChanged();
            }
            this.swipeRefreshLayout.index = 0;
        }

        // The list is shown optimistically. onSuccess switches to the no-data view only when the
        // first page comes back empty.
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        rllCnt.setVisibility(View.GONE);

        final int reqSeq = gRequestSeq;
        // The retry flag is captured and then cleared at once, so only the InitData call made
        // right after a 401 is treated as the retry.
        final boolean isRetry = gTokenRetry;
        gTokenRetry = false;
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/findSendApplyPage.action";
        RequestParams params = new RequestParams();
        params.put("start", parmIndex);
        // Page size is fixed at 10 rows.
        params.put("limit", "10");
        params.put("emp_code", parmUsrCode);
        // applyerCode is always sent, even when it is "", which happens until an applicant is
        // picked.
        params.put("applyerCode", parmEmpCode);

        // Empty filters are left out. For example, with status "存档" and no date, pass=4 is sent
        // but startTime and endTime are not.
        if (!parmApplyType.equalsIgnoreCase(""))
            params.put("apply_type", parmApplyType);
        if (!parmPass.equalsIgnoreCase(""))
            params.put("pass", parmPass);
        if (!parmBeginTime.equalsIgnoreCase(""))
            params.put("startTime", parmBeginTime);
        if (!parmEndTime.equalsIgnoreCase(""))
            params.put("endTime", parmEndTime);

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // After a 401 the token is exchanged and the same page is requested again, once.
                // The retry reads strCreateCode at that moment, not parmEmpCode. A second 401 in
                // a row, or a 401 for a query a newer first page replaced, is not resent.
                if (statusCode == 401 && !isRetry && reqSeq == gRequestSeq) {
                    AsyncHttpUtils.ExchangeToken(ArchivesApply2ListActivity.this);
                    gTokenRetry = true;
                    InitData(parmIndex, parmUsrCode, parmApplyType, parmPass,
                            parmBeginTime, parmEndTime, strCreateCode);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                // Drops a response whose query was replaced by a newer first page after it was
                // sent.
                if (reqSeq != gRequestSeq) {
                    return;
                }
                // Only status 200 is parsed; any other success code leaves the list unchanged.
                if (statusCode == 200) {
                    String retData = new String(responseBody);

                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject
                                .getString("result");

                        // Rows are read only when result equals "10000001". Any other result
                        // leaves the list as it is, with no message shown.
                        if (return_status.equalsIgnoreCase("10000001")) {
                            JSONArray jsonArray = jsonObject.optJSONArray("root");
                            int iArrSize = jsonArray.length();

                            // A non-empty page is appended after the rows already in applyData.
                            if (iArrSize != 0) {
                                swipeRefreshLayout.setVisibility(View.VISIBLE);
                                rllCnt.setVisibility(View.GONE);

                                for (int i = 0; i < iArrSize; i++) {
                                    JSONObject jsonItemObj = jsonArray
                                            .optJSONObject(i);
                                    String strReaded = jsonItemObj.optString("readed");
                                    String strApplyID = jsonItemObj.optString("pkId");
                                    String strCreateTime = jsonItemObj
                                            .optString("create_time");

                                    // Create times arrive as yyyy-MM-dd HH:mm and are shown as
                                    // MM-dd HH:mm, dropping the year.
                                    SimpleDateFormat sdf = new SimpleDateFormat(
                                            "yyyy-MM-dd HH:mm");
                                    SimpleDateFormat sdf2 = new SimpleDateFormat(
                                            "MM-dd HH:mm");

                                    // If parsing fails, the raw create_time string is shown as it
                                    // is.
                                    try {
                                        strCreateTime = sdf2.format(sdf
                                                .parse(strCreateTime));
                                    } catch (Exception e) {
                                    }

                                    String strDept = jsonItemObj.optString("dept_name");
                                    String strEmpCode = jsonItemObj.optString("emp_code");
                                    String strName = jsonItemObj.optString("emp_name");
                                    String strType = jsonItemObj.optString("apply_type");
                                    String strCnt = jsonItemObj.optString("apply_main");
                                    String pass = jsonItemObj.optString("pass");
                                    String leaveApplyType = jsonItemObj.optString("leaveApplyType");

                                    Map<String, String> map = new HashMap<String, String>();

                                    // The detail click, this row and the broadcast all use
                                    // "archives_readed", the key the adapter reads.
                                    map.put("archives_readed", strReaded);
                                    map.put("apply_id", strApplyID);
                                    map.put("apply_time", strCreateTime);
                                    map.put("apply_dept", strDept);
                                    map.put("apply_emp_code", strEmpCode);
                                    map.put("apply_name", strName);
                                    map.put("apply_type", strType);
                                    map.put("apply_content", strCnt);
                                    map.put("pass", pass);
                                    map.put("leaveApplyType", leaveApplyType);

                                    applyData.add(map);
                                }
                                // One notify after the whole page is added, rather than one per
                                // row.
                                adapter.notifyDataSetChanged();
                            } else {
                                // An empty page shows the no-data view only if the list is still
                                // empty. For example, after two full pages of 10, an empty third
                                // page keeps the 20 rows and shows no message.
                                if (applyData.size() <= 0) {
                                    swipeRefreshLayout.setVisibility(View.GONE);
                                    rllCnt.setVisibility(View.VISIBLE);

                                    TextView tvNoData = new TextView(
                                            ArchivesApply2ListActivity.this);
                                    tvNoData.setTextColor(Color.BLACK);
                                    tvNoData.setTextSize(18f);
                                    tvNoData.setText("没有数据!");
                                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    layoutParams
                                            .addRule(RelativeLayout.CENTER_IN_PARENT);
                                    // Each empty result replaces the "no data" TextView in rllCnt
                                    // instead of adding another.
                                    UIUtil.showNoData(rllCnt, tvNoData, layoutParams);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // Parse failures are only logged, and the rows added before the failure
                        // stay in the list.
                        e.printStackTrace();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Index of the row most recently opened, written by the row click handler and read by the
     * broadcast receiver.
     */
    int selectIndex = 0;

    /**
     * A broadcast with this action marks the last opened row as read.
     */
    public static final String action = "archivesapplyactivity2.broadcast.action";

    /**
     * Registered in initView and unregistered in onDestroy.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Marks whichever row sits at selectIndex now, so it relies on the list not having
            // been reloaded since that row was opened.
            applyData.get(selectIndex).put("archives_readed", "1");
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in initView, so the receiver cannot be delivered to
        // after the activity is destroyed.
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result 200 from the picker started with code 100 applies a new applicant filter.
        if (requestCode == 100 && resultCode == 200) {
            img_filter_person.setBackgroundResource(R.drawable.icon_arrow_down);

            // strCreateName is compared with "" below, so the picker is expected to always return
            // leader_name.
            strCreateName = data.getStringExtra("leader_name");
            strCreateCode = data.getStringExtra("leader_code");

            // An empty name shows "全部人员"; the returned code is sent as applyerCode whatever it
            // holds.
            if (strCreateName.equals(""))
                txt_filter_person.setText("全部人员");
            else
                txt_filter_person.setText(strCreateName);

            // Keeps the current type, status and date filters and reloads from the first page.
            InitData("0", gUsrCode, gType, gPass, gBeginTime, gEndTime, strCreateCode);
        }
    }
}
