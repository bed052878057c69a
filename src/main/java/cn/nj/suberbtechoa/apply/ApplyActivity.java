/*
 * Shows a paged list of the applications belonging to the employee whose code is stored in
 * preferences, narrowed by application type, approval status and a single day. From this list the
 * user can open a detail screen or start a new application. onCreate reads the type extra, then
 * initView wires the views, popups and receivers and loads the first page. Every load goes through
 * InitData, which builds the request from the filter fields gType, gStatus, gBeginTime and
 * gEndTime and appends the parsed rows to applyData, the list the adapter shows. A load from start
 * "0" bumps gRequestSeq and clears the list, so replies to older requests are dropped.
 */
package cn.nj.suberbtechoa.apply;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.apply.adapter.ApplyListAdapter;
import cn.nj.suberbtechoa.utils.AndroidUtils;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.widget.DateWindow;
import cn.nj.suberbtechoa.widget.PopupMenu2;
import cn.nj.suberbtechoa.widget.swipyrefreshlayout.SwipyRefreshLayout;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on the two filter bars and the new-application button itself; the other views get
 * anonymous listeners in initView.
 */
public class ApplyActivity extends Activity implements View.OnClickListener{

    /**
     * Intent action that makes this screen reload page 0 with its current filters; it is
     * registered together with Apply2Activity.action in initView.
     */
    public static final String action = "applyactivity.content.broadcast.action";

    /**
     * Registered for connectivity changes in initView and unregistered in onDestroy.
     */
    NetReceiver mReceiver = new NetReceiver();
    IntentFilter mFilter = new IntentFilter();

    TextView txtTitle;
    ListView lv;
    ApplyListAdapter adapter = null;
    private List<Map<String,String>> applyData = null;
    private String gUsrCode = "";
    /**
     * Status code sent as pass; empty means no status filter. Set from the status menu as position
     * minus one.
     */
    private String gStatus = "";
    /**
     * Comma-joined application type codes sent as apply_type: either the full list for this
     * screen's type or the one code picked in the type filter.
     */
    String gType;
    /**
     * Copy of the full code list built in initView, restored when the type filter's first entry is
     * picked.
     */
    private String gAllType;

    /**
     * First visible row and its pixel offset, recorded each time a row is opened.
     */
    int gCurrentPosition = 0;
    int gCurrentTop = 0;

    RelativeLayout rllCnt;//无数据
    private TextView gNoDataView;

    private RelativeLayout rll_date_ball;
    private TextView txt_date_ball;
    private DateWindow dateWin;

    private LinearLayout llFilterApply;
    private TextView txtFilterApply;
    private ImageView imgFilterApply;//过滤按钮

    private LinearLayout llFilterStatus;
    private TextView txtFilterStatus;
    private ImageView imgFilterStatus;//过滤按钮

    private List<Map<String,String>> menuData;
    private List<Map<String,String>> menuDataStatus;
    private ListView popListView;
    private ListView popListViewStatus;

    private PopupWindow popMenu;
    private PopupWindow popMenuStatus;
    private android.widget.SimpleAdapter menuAdapter;
    private android.widget.SimpleAdapter menuAdapterStatus;

    /**
     * Day bounds from the date picker, each a yyyy-MM-dd day plus a time of day; empty strings
     * leave the range out of the request.
     */
    private String gBeginTime = "";
    private String gEndTime = "";
    /**
     * Bumped by every load from start "0"; a reply whose captured value no longer matches is
     * ignored.
     */
    private int gRequestSeq = 0;
    /**
     * Set after one token exchange and retry on a 401, and cleared by any success or other
     * failure, so a run of 401s is retried only once.
     */
    private boolean gTokenRetried = false;

    SwipyRefreshLayout swipeRefreshLayout;

    RelativeLayout rllNewApply;
    private PopupMenu2 popupMenu;

    /**
     * Position of the row last opened; that row is marked read locally.
     */
    int selectIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去除title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_apply);

        // Must be read before initView, which picks the type codes and menu labels from it. A
        // value of 1 selects the longer list with the finance and asset types; any other value,
        // including the default 0, selects the short list.
        type = getIntent().getIntExtra("type", 0);

        initView();


    }

    private void initView() {
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mReceiver, mFilter);

        IntentFilter filter = new IntentFilter(
                action);
        // The finance and asset details opened from this list broadcast Apply2Activity's action.
        filter.addAction(Apply2Activity.action);
        registerReceiver(broadcastReceiver, filter);

        // The code stored under my_user_code is sent as emp_code on every request; if nothing is
        // stored it is an empty string.
        SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
        String strUsrCode = sp.getString("my_user_code", "");
        gUsrCode = strUsrCode;

        txtTitle = (TextView)findViewById(R.id.txt_tips);
        txtTitle.setText("我的申请");

        ImageView img_back = (ImageView) findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        llFilterApply = (LinearLayout)findViewById(R.id.filter_apply);
        llFilterApply.setOnClickListener(this);

        txtFilterApply = (TextView)findViewById(R.id.txt_filter_apply);
        imgFilterApply = (ImageView)findViewById(R.id.img_filter_apply);
        imgFilterApply.setBackgroundResource(R.drawable.icon_arrow_down);

        llFilterStatus = (LinearLayout)findViewById(R.id.filter_status);
        llFilterStatus.setOnClickListener(this);

        txtFilterStatus = (TextView)findViewById(R.id.txt_filter_status);
        imgFilterStatus = (ImageView)findViewById(R.id.img_filter_status);
        imgFilterStatus.setBackgroundResource(R.drawable.icon_arrow_down);

        rllCnt = (RelativeLayout)findViewById(R.id.rll_cnt);

        String[] items = null;
        // gType decides which types the unfiltered list returns, while items only fill the
        // new-application menu. With type 1 both hold fifteen entries; otherwise the menu has six
        // labels and gType seven codes, BUKA among them.
        if(type == 1){
            gType = Dictionary.QINJIA + "," + Dictionary.JIABAN + "," + Dictionary.CHUCHAI + "," + Dictionary.JIEKUAN + "," + Dictionary.BAOXIAO + "," + Dictionary.CAIGOU + "," + Dictionary.QITA + ","
                    + Dictionary.WAICHU + "," + Dictionary.FEIYONG + "," + Dictionary.YINZHANG + "," + Dictionary.BUKA + "," + Dictionary.LINGYONG + "," + Dictionary.TUIKU + "," + Dictionary.JIEYONG + ","
                    + Dictionary.GUIHUAN;
            items =new String[]{"请假申请","加班申请","出差申请","借款申请","报销申请","采购申请","其它申请","外出申请","费用申请","印章申请","补卡申请","领用申请","退库申请","借用申请","归还申请"};
        }else{
            items = new String[]{"请假申请", "加班申请", "出差申请", "外出申请", "印章申请", "其它申请"};

            gType = Dictionary.QINJIA + "," + Dictionary.JIABAN + ","+ Dictionary.CHUCHAI + ","+ Dictionary.QITA + ","+ Dictionary.WAICHU + ","
                    + Dictionary.YINZHANG + ","+ Dictionary.BUKA;
        }
        gAllType = gType;
        // The labels given here come back as the title extra of the form screen.
        popupMenu = new PopupMenu2(ApplyActivity.this, items);

        rllNewApply = (RelativeLayout)findViewById(R.id.rl_new);
        rllNewApply.setOnClickListener(this);

        swipeRefreshLayout = (SwipyRefreshLayout)findViewById(R.id.swipe_container);
        // Paging starts at index 0; InitData and both filter menus also set index back to 0
        // whenever the list restarts.
        swipeRefreshLayout.setFirstIndex(0);
        swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(int index) {
                // Pull to refresh reloads page 0 and resets both filter labels and the status, but
                // gType and the date range carry over unchanged.
                gCurrentPosition=0;
                gCurrentTop = 0;

                if (applyData != null)
                    applyData.clear();

                txtFilterApply.setText("全部申请");
                txtFilterStatus.setText("全部状态");
                gStatus = "";

                InitData("0",gType,gUsrCode,"",gBeginTime,gEndTime);
                if(adapter!=null) {
                    adapter.notifyDataSetChanged();
                }

                // The request is asynchronous, so the spinner stops before the rows arrive.
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onLoad(int index) {

                // The layout's current index is sent as start with all current filters. Since it
                // is not "0", InitData neither clears the list nor bumps gRequestSeq, so the new
                // rows are appended.
                String strIndex = index+"";

                InitData(strIndex,gType,gUsrCode,gStatus,gBeginTime,gEndTime);

                if(adapter!=null) {
                    adapter.notifyDataSetChanged();
                }

                swipeRefreshLayout.setRefreshing(false);
            }
        });

        lv = (ListView)findViewById(R.id.listView1);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // An apply_status of "0" marks a pending application; any other value adds the
                // extra type 1 to the detail intent.
                String strStatus = applyData.get(position).get("apply_status");

                // The first visible position and the top offset of the first child view are kept;
                // with no child view the offset is 0.
                gCurrentPosition = lv.getFirstVisiblePosition();

                View v = lv.getChildAt(0);
                gCurrentTop = (v == null) ? 0 : v.getTop();

                String strApplyID = applyData.get(position).get("apply_id");
                String strApplyType = applyData.get(position).get("apply_type");
                String strApplyPasserCode = applyData.get(position).get("apply_passer_code");

                // With type 1, the five codes LINGYONG, TUIKU, JIEYONG, GUIHUAN and FEIYONG open
                // ApplyDetail2Activity. Every other code, and every row when type is not 1, opens
                // ApplyDetailActivity.
                if(type == 1) {
                    if(strApplyType.equals(Dictionary.LINGYONG) || strApplyType.equals(Dictionary.TUIKU) || strApplyType.equals(Dictionary.JIEYONG) || strApplyType.equals(Dictionary.GUIHUAN) || strApplyType.equals(Dictionary.FEIYONG)){
                        Intent it = new Intent(getBaseContext(), ApplyDetail2Activity.class);
                        it.putExtra("apply_id",strApplyID);
                        it.putExtra("apply_type",strApplyType);
                        it.putExtra("apply_passer_code",strApplyPasserCode);

                        if(!strStatus.equalsIgnoreCase("0"))// 不是待审批
                            it.putExtra("type",1);
                        startActivity(it);
                    }else {
                        Intent it = new Intent(getBaseContext(), ApplyDetailActivity.class);
                        it.putExtra("apply_id", strApplyID);
                        it.putExtra("apply_type", strApplyType);
                        it.putExtra("apply_passer_code", strApplyPasserCode);

                        if (!strStatus.equalsIgnoreCase("0"))// 不是待审批
                            it.putExtra("type", 1);
                        startActivity(it);
                    }
                }else{
                    Intent it = new Intent(getBaseContext(), ApplyDetailActivity.class);
                    it.putExtra("apply_id",strApplyID);
                    it.putExtra("apply_type",strApplyType);
                    it.putExtra("apply_passer_code",strApplyPasserCode);

                    if(!strStatus.equalsIgnoreCase("0"))// 不是待审批
                        it.putExtra("type",1);
                    startActivity(it);
                }

                // ** 更新界面

                selectIndex = position;

                // Only the local row map changes, so the list redraws as read at once without a
                // reload.
                applyData.get(selectIndex).put("readed","1");
                adapter.notifyDataSetChanged();

            }
        });

        Date dateNow = new Date();
        SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd");

        txt_date_ball = (TextView)findViewById(R.id.txt_date_ball);
        txt_date_ball.setText(sdf2.format(dateNow));
        rll_date_ball = (RelativeLayout)findViewById(R.id.rll_date_ball);
        rll_date_ball.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker window is created further down in initView; it exists before any
                // click can reach this listener.
                dateWin.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
            }
        });

        dateWin = new DateWindow(ApplyActivity.this, null);
        dateWin.setOnDatePickedListener(new DateWindow.OnDatePickedListener() {
            @Override
            public void onDatePicked(String dateString) {

                // The start bound comes from AndroidUtils.getStartDate, and the end bound is the
                // picked day re-formatted as yyyy-MM-dd. Each then gets 00:00:00 or 23:59:59
                // appended, so the range covers whole days.
                gBeginTime = AndroidUtils.getStartDate(dateString);

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date date = null;
                try {
                     date = sdf.parse(dateString);
                    gEndTime = sdf.format(sdf.parse(dateString));
                } catch (ParseException e) {
                    e.printStackTrace();
                }


                gBeginTime = gBeginTime+" 00:00:00";
                gEndTime= gEndTime+" 23:59:59";

                SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd");
                txt_date_ball.setText(sdf2.format(date));

                // gType and gStatus are kept; because start is "0", InitData clears the list
                // before the reply arrives.
                InitData("0",gType,gUsrCode,gStatus,gBeginTime,gEndTime);
            }
        });

        // Created once. Later loads clear and refill this same list rather than replacing it, so
        // the adapter keeps showing it.
        applyData = new ArrayList<Map<String,String>>();
        adapter = new ApplyListAdapter(ApplyActivity.this, applyData);

        lv.setAdapter(adapter);

        // initFilterPopMenu and initFilterStatusPopMenu each rebuild their menu data again before
        // binding it to an adapter.
        initFilterMenuData();
        initFilterPopMenu();
        initFilterStatusMenuData();
        initFilterStatusPopMenu();

        // The first load has no date range, so the request carries no startTime or endTime.
        gBeginTime = "";
        gEndTime ="";
        InitData("0",gType,gUsrCode,gStatus,gBeginTime,gEndTime);
    }

    //接收listview刷新的消息
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {


            // Reloads page 0 with whatever type, status and dates are selected at that moment.
            InitData("0", gType, gUsrCode, gStatus, gBeginTime, gEndTime);
        }
    };
    private int type = 0;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Both receivers registered in initView must be released here.
        unregisterReceiver(mReceiver);
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.filter_apply:
                imgFilterApply.setBackgroundResource(R.drawable.icon_arrow_up);
                txtFilterApply.setTextColor(getResources().getColor(R.color.syscolor));
                // The adapter is set again on each opening, and the popup drops 2 pixels below the
                // filter bar.
                popListView.setAdapter(menuAdapter);
                popMenu.showAsDropDown(llFilterApply, 0, 2);
                break;
            case R.id.filter_status:
                imgFilterStatus.setBackgroundResource(R.drawable.icon_arrow_up);
                txtFilterStatus.setTextColor(getResources().getColor(R.color.syscolor));
                popListViewStatus.setAdapter(menuAdapterStatus);
                popMenuStatus.showAsDropDown(llFilterStatus, 0, 2);
                break;
            case R.id.rl_new:
                popupMenu.showLocation(R.id.rl_new);
                // The listener is replaced on every click; it receives the label that was tapped.
                popupMenu.setOnItemClickListener(new PopupMenu2.OnItemClickListener() {
                    @Override
                    public void onClick(PopupMenu2.MENUITEM item, String str) {
                        Intent intent = new Intent();
                        // The finance and asset forms live in ApplyNew2Activity, which also reads
                        // the code.
                        boolean isNew2 = Arrays.asList("借款申请", "报销申请", "采购申请", "费用申请", "领用申请", "退库申请", "借用申请", "归还申请").contains(str);
                        intent.setClass(getBaseContext(), isNew2 ? ApplyNew2Activity.class : ApplyNewActivity.class);
                        intent.putExtra("title",str);
                        // The type code is looked up from the same label, so the label text must
                        // match what Dictionary.getShenQingCodeByName expects.
                        intent.putExtra("code", Dictionary.getShenQingCodeByName(str));
                        startActivity(intent);
                    }
                });
                break;
        }
    }

    private void initFilterMenuData() {
        menuData = new ArrayList<Map<String,String>>();
        String[] menuItems = null;
        // The first entry, 全部申请, stands for no single type; the click handler maps every other
        // label to one Dictionary code.
        if(type == 1)
            menuItems = new String[] { "全部申请", "请假申请", "加班申请", "出差申请","借款申请","报销申请", "采购申请", "其它申请", "外出申请", "费用申请",
                "印章申请", "补卡申请","领用申请","退库申请","借用申请","归还申请"};
        else
            menuItems = new String[] { "全部申请", "请假申请", "加班申请", "补卡申请", "出差申请","外出申请", "印章申请", "其它申请"};
        int len = menuItems.length;
        for (int i = 0; i < len; i++) {
            Map<String,String> item = new HashMap<String,String>();
            item.put("name", menuItems[i]);
            menuData.add(item);
        }
    }

    private void initFilterStatusMenuData() {
        menuDataStatus = new ArrayList<Map<String,String>>();
        // A position minus one gives the pass code: 未审批 gives "0", 通过 gives "1", 拒绝 at position 3
        // gives "2", and 回执 gives "5". Position 0 sends no status.
        String[] menuItems = new String[] {"全部状态","未审批","通过","拒绝","转发","存档","回执"};
        int len = menuItems.length;
        for (int i = 0; i < len; i++) {
            Map<String,String> item = new HashMap<String,String>();
            item.put("name", menuItems[i]);
            menuDataStatus.add(item);
        }
    }

    private void initFilterPopMenu() {
        // menuData is rebuilt here, so the adapter below binds to this fresh list.
        initFilterMenuData();
        View contentView = View.inflate(ApplyActivity.this, R.layout.popwin_supplier_list, null);
        popMenu = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        popMenu.setOutsideTouchable(true);
        // A background drawable together with outside-touchable and focusable lets a tap outside
        // or the back key dismiss the popup.
        popMenu.setBackgroundDrawable(new BitmapDrawable());
        popMenu.setFocusable(true);
        popMenu.setAnimationStyle(R.style.popwin_anim_style);
        // Closing the popup by any route puts the arrow and text color back to their idle state.
        popMenu.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                imgFilterApply.setBackgroundResource(R.drawable.icon_arrow_down);
                txtFilterApply.setTextColor(Color.parseColor("#444444"));
            }
        });
        popListView = (ListView) contentView.findViewById(R.id.popwin_supplier_list_lv);
        // The area below the list closes the popup without changing the filter.
        contentView.findViewById(R.id.popwin_supplier_list_bottom).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popMenu.dismiss();
                    }
                });
        menuAdapter = new android.widget.SimpleAdapter(ApplyActivity.this, menuData,
                R.layout.item_listview_popwin, new String[] { "name" },
                new int[] { R.id.listview_popwind_tv });
        popListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                popMenu.dismiss();
                // A label that matches no branch leaves gType as it was.
                String strSelect = menuData.get(pos).get("name");
                txtFilterApply.setText(strSelect);
                // 全部申请 goes back to the full code list this screen's type started with.
                if(strSelect.equalsIgnoreCase("全部申请")){
                    gType = gAllType;
                }else if(strSelect.equalsIgnoreCase("请假申请")){
                    gType = Dictionary.QINJIA;
                }else if(strSelect.equalsIgnoreCase("加班申请")){
                    gType = Dictionary.JIABAN;
                }else if(strSelect.equalsIgnoreCase("出差申请")){
                    gType = Dictionary.CHUCHAI;
                }else if(strSelect.equalsIgnoreCase("外出申请")){
                    gType = Dictionary.WAICHU;
                }else if(strSelect.equalsIgnoreCase("其它申请")){
                    gType = Dictionary.QITA;
                }else if(strSelect.equalsIgnoreCase("印章申请")){
                    gType = Dictionary.YINZHANG;
                }else if(strSelect.equalsIgnoreCase("补卡申请")){
                    gType = Dictionary.BUKA;
                }
                else if(strSelect.equalsIgnoreCase("借款申请")){
                    gType = Dictionary.JIEKUAN;
                }
                else if(strSelect.equalsIgnoreCase("报销申请")){
                    gType = Dictionary.BAOXIAO;
                }
                else if(strSelect.equalsIgnoreCase("采购申请")){
                    gType = Dictionary.CAIGOU;
                }
                else if(strSelect.equalsIgnoreCase("费用申请")){
                    gType = Dictionary.FEIYONG;
                }
                else if(strSelect.equalsIgnoreCase("领用申请")){
                    gType = Dictionary.LINGYONG;
                }
                else if(strSelect.equalsIgnoreCase("退库申请")){
                    gType = Dictionary.TUIKU;
                }
                else if(strSelect.equalsIgnoreCase("借用申请")){
                    gType = Dictionary.JIEYONG;
                }
                else if(strSelect.equalsIgnoreCase("归还申请")){
                    gType = Dictionary.GUIHUAN;
                }

                // A new type choice clears the date range. It sends no status, and InitData then
                // resets the status label. The gStatus field is cleared to match.
                if(applyData!=null)
                    applyData.clear();

                gBeginTime = "";
                gEndTime = "";
                gStatus = "";

                InitData("0",gType,gUsrCode,"",gBeginTime,gEndTime);
                if(adapter!=null)
                    adapter.notifyDataSetChanged();

                // Paging restarts, so the next load-more continues from the first page.
                swipeRefreshLayout.index = 0;
            }
        });
    }

    private void initFilterStatusPopMenu() {
        // menuDataStatus is rebuilt here, so the adapter below binds to this fresh list.
        initFilterStatusMenuData();
        View contentView = View.inflate(ApplyActivity.this, R.layout.popwin_supplier_list, null);
        popMenuStatus = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        popMenuStatus.setOutsideTouchable(true);
        popMenuStatus.setBackgroundDrawable(new BitmapDrawable());
        popMenuStatus.setFocusable(true);
        popMenuStatus.setAnimationStyle(R.style.popwin_anim_style);
        popMenuStatus.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                imgFilterStatus.setBackgroundResource(R.drawable.icon_arrow_down);
                txtFilterStatus.setTextColor(Color.parseColor("#444444"));
            }
        });
        popListViewStatus = (ListView) contentView.findViewById(R.id.popwin_supplier_list_lv);
        contentView.findViewById(R.id.popwin_supplier_list_bottom).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popMenuStatus.dismiss();
                    }
                });
        menuAdapterStatus = new android.widget.SimpleAdapter(ApplyActivity.this, menuDataStatus,
                R.layout.item_listview_popwin, new String[] { "name" },
                new int[] { R.id.listview_popwind_tv });
        popListViewStatus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                popMenuStatus.dismiss();
                String strSelect = menuDataStatus.get(pos).get("name");
                txtFilterStatus.setText(strSelect);
                // The status filter keeps gType and the date range, and only changes gStatus.
                if(pos == 0) {
                    gStatus = "";
                }else{
                    gStatus = pos-1+ "";
                }

                if(applyData!=null)
                    applyData.clear();

                InitData("0",gType,gUsrCode,gStatus,gBeginTime,gEndTime);
                if(adapter!=null)
                    adapter.notifyDataSetChanged();

                // Paging restarts, so the next load-more continues from the first page.
                swipeRefreshLayout.index = 0;
            }
        });
    }

    private void InitData(final String parmIndex, final String parmApplyType, final String parmUsrCode, final String parmFilterType, final String parmStartTime, final String parmEndTime) {

        // Start "0" means a new list: the counter moves on, rows are cleared and paging goes back
        // to 0 before the request is sent.
        if("0".equals(parmIndex)){
            gRequestSeq++;
            if (applyData != null)
                applyData.clear();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            swipeRefreshLayout.index = 0;
        }

        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH +"/phone/findOwnApplyPage.action";

        RequestParams params = new RequestParams();
        params.put("start",parmIndex);
        // Pages hold ten rows.
        params.put("limit","10");

        // An empty value omits the parameter, so the server applies no filter on it; the same
        // holds for the status and both time bounds.
        if(!parmApplyType.equalsIgnoreCase(""))
            params.put("apply_type",parmApplyType);

        params.put("emp_code",parmUsrCode);

        if(!parmFilterType.equalsIgnoreCase("")){
            params.put("pass",parmFilterType);
        }else{
            // With no status sent, the status label is forced back to its first entry so it
            // matches the request.
            txtFilterStatus.setText("全部状态");
        }

        if(!parmStartTime.equalsIgnoreCase(""))
            params.put("startTime",parmStartTime);

        if(!parmEndTime.equalsIgnoreCase(""))
            params.put("endTime",parmEndTime);

        // The list is shown again before the reply, in case an earlier empty reply had replaced it
        // with the no-data view.
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        rllCnt.setVisibility(View.GONE);

        // Captured per request; a load-more captures the current value unchanged, so a page-0
        // reload started meanwhile makes its reply stale.
        final int seq = gRequestSeq;
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // Stale replies stop here, before any retry is tried.
                if (seq != gRequestSeq)
                    return;
                // On 401 the token is exchanged and the same request is sent again once with
                // identical arguments; a second 401 in a row is not retried. A retry of start "0"
                // clears the list again. Other failures only print the stack trace.
                if (statusCode == 401 && !gTokenRetried) {
                    gTokenRetried = true;
                    AsyncHttpUtils.ExchangeToken(ApplyActivity.this);
                    // 重试
                    InitData(parmIndex, parmApplyType, parmUsrCode, parmFilterType, parmStartTime, parmEndTime);
                } else {
                    gTokenRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A reply for a request that has since been replaced is discarded without touching
                // the list.
                if (seq != gRequestSeq)
                    return;
                gTokenRetried = false;
                if(statusCode == 200){
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        // getString throws JSONException when result or message is missing; that
                        // exception is caught below, and the reply adds nothing.
                        String return_status = jsonObject.getString("result");
                        jsonObject.getString("message");
                        // Only a result of 10000001 is processed; any other code leaves the list
                        // as it is.
                        if(return_status.equalsIgnoreCase("10000001")){
                            JSONArray jsonArray = jsonObject.optJSONArray("root");
                            // If root is missing, optJSONArray returns null and length throws; the
                            // general catch below prints it and the reply adds nothing.
                            int iArrSize = jsonArray.length();
                            if(iArrSize != 0) {

                                swipeRefreshLayout.setVisibility(View.VISIBLE);
                                rllCnt.setVisibility(View.GONE);

                                for (int i = 0; i < iArrSize; i++) {
                                    JSONObject jsonItemObj = jsonArray.optJSONObject(i);
                                    String strApplyID = jsonItemObj.optString("pkId");
                                    String strCreateTime = jsonItemObj.optString("create_time");

                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                    SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd HH:mm");
                                    try {
                                        // create_time in yyyy-MM-dd HH:mm form loses its year and
                                        // becomes MM-dd HH:mm; a value that does not parse is kept
                                        // as sent.
                                        strCreateTime = sdf2.format(sdf.parse(strCreateTime));
                                    }catch (Exception e){

                                    }

                                    String strDept = jsonItemObj.optString("dept_name");
                                    String strName = jsonItemObj.optString("emp_name");
                                    String strType = jsonItemObj.optString("apply_type");
                                    String strCnt = jsonItemObj.optString("apply_main");
                                    String strPass = jsonItemObj.optString("pass");
                                    String strLeaderID = jsonItemObj.optString("apply_passer_code");
                                    String leaveApplyType = jsonItemObj.optString("leaveApplyType");
                                    String sended = jsonItemObj.optString("sended");
                                    String readed = jsonItemObj.optString("readed");

                                    // The keys set here are the ones the row click handler and the
                                    // adapter read, so renaming one means changing its readers
                                    // too.
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("apply_id", strApplyID);
                                    map.put("apply_time", strCreateTime);
                                    map.put("apply_dept", strDept);
                                    map.put("apply_name", strName);
                                    map.put("apply_type", strType);
                                    map.put("apply_status", strPass);
                                    map.put("apply_content", strCnt);
                                    map.put("apply_passer_code", strLeaderID);

                                    map.put("sended", sended);
                                    map.put("readed", readed);
                                    map.put("leaveApplyType", leaveApplyType);
                                    applyData.add(map);
                                }
                                // Rows are appended to the shared list, so one refresh shows the
                                // whole page.
                                adapter.notifyDataSetChanged();

                            }else{
                                // An empty reply shows the no-data view only when the list is
                                // empty. An empty reply after earlier pages, which is the end of
                                // paging, leaves the list visible.
                                if (applyData.size() <= 0) {
                                    swipeRefreshLayout.setVisibility(View.GONE);
                                    rllCnt.setVisibility(View.VISIBLE);
                                    TextView tvNoData = new TextView(ApplyActivity.this);
                                    tvNoData.setTextColor(Color.BLACK);
                                    tvNoData.setTextSize(18f);
                                    tvNoData.setText("没有数据!");
                                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                    // The previous no-data view is removed first, so repeated
                                    // empty replies leave just one message in the container.
                                    if (gNoDataView != null)
                                        rllCnt.removeView(gNoDataView);
                                    gNoDataView = tvNoData;
                                    rllCnt.addView(tvNoData, layoutParams);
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
}
