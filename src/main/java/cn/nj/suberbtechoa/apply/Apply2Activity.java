/*
 * Shows the signed-in employee's own applications as a paged list, loaded in pages of ten from the
 * server's findOwnApplyPage action. The "type" intent extra narrows both the set of application
 * type codes and the type filter menu. Every reload goes through InitData: a start of "0" clears
 * the list and then fetches the first page, and any other start appends rows from the next page. A
 * type filter, a status filter, a picked day, pull-to-refresh and an incoming broadcast all reload
 * from "0" with their own mix of filters. The shared fields gType, gStatus, gBeginTime and
 * gEndTime hold the active filters between calls.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.apply.adapter.ApplyListAdapter;
import cn.nj.suberbtechoa.utils.AndroidUtils;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.UIUtil;
import cn.nj.suberbtechoa.widget.DateWindow;
import cn.nj.suberbtechoa.widget.PopupMenu3;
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

/**
 * Handles clicks for both filter bars and the new-application button itself; the back button, the
 * list rows and the date ball use anonymous listeners.
 */
public class Apply2Activity extends Activity implements OnClickListener {

    /**
     * Sending a broadcast with this action makes the list reload from the first page with the
     * status filter cleared; see broadcastReceiver.
     */
    public static final String action = "applyactivity2.content.broadcast.action";
    /**
     * Registered for connectivity changes in initView and unregistered in onDestroy.
     */
    NetReceiver mReceiver = new NetReceiver();
    IntentFilter mFilter = new IntentFilter();

    TextView txtTitle;
    private PopupWindow popMenu, popMenuStatus;
    private ListView popListView, popListViewStatus;
    private List<Map<String, String>> menuData, menuDataStatus;
    private SimpleAdapter menuAdapter, menuAdapterStatus;
    SwipyRefreshLayout swipeRefreshLayout;
    RelativeLayout rllNewApply, rllCnt;

    ListView lv;
    ApplyListAdapter adapter = null;
    private List<Map<String, String>> applyData = null;
    /**
     * With no usable "type" extra, the list covers all eight type codes joined by commas; onCreate
     * narrows this to four codes for type 2 or 3.
     */
    private String gUsrCode = "", gType = Dictionary.JIEKUAN+","+Dictionary.BAOXIAO+","+Dictionary.CAIGOU+","+Dictionary.FEIYONG+","+Dictionary.LINGYONG+","+Dictionary.TUIKU+","+Dictionary.JIEYONG+","+Dictionary.GUIHUAN;
    /**
     * An empty string means no status filter, so InitData sends no "pass" parameter.
     */
    private String gStatus = "";

    private LinearLayout llFilterApply, llFilterStatus;
    private ImageView imgFilterApply;
    private TextView txtFilterApply;
    private ImageView imgFilterStatus;
    private TextView txtFilterStatus;

    /**
     * Scroll position and row offset, saved when a row is tapped and reset to 0 on
     * pull-to-refresh.
     */
    int gCurrentPosition = 0;
    int gCurrentTop = 0;

    private DateWindow dateWin;
    private RelativeLayout rll_date_ball;
    private TextView txt_date_ball;

    /**
     * Both empty means no date range; once a day is picked they hold that day's start and end with
     * times appended.
     */
    private String gBeginTime = "", gEndTime = "";
    private PopupMenu3 popupMenu;
    private int type;
    /**
     * Set when a 401 triggers a token exchange and a resend, so a second 401 in a row is not
     * resent; any success or other failure clears it.
     */
    private boolean initRetried = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_apply);
        // Defaults to -1 when the extra is absent, which keeps all eight codes in gType and leaves
        // the type filter menu empty.
        type = getIntent().getIntExtra("type", -1);
        // Must run before initView, because initView builds the menus from type and sends the
        // first request with gType.
        if (type == 2) {
            gType = Dictionary.JIEKUAN + "," + Dictionary.BAOXIAO + "," + Dictionary.CAIGOU + "," + Dictionary.FEIYONG;
        } else if (type == 3) {
            gType = Dictionary.LINGYONG + "," + Dictionary.TUIKU + "," + Dictionary.JIEYONG + "," + Dictionary.GUIHUAN;
        }
        initView();
    }

    private void initView() {
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Both receivers registered here are paired with unregisterReceiver calls in onDestroy;
        // registering them anywhere else as well would throw on the second unregister.
        registerReceiver(mReceiver, mFilter);
        //注册广播接收者，收到广播时刷新数据
        IntentFilter filter = new IntentFilter(action);
        registerReceiver(broadcastReceiver, filter);
        // An empty user code is still sent as emp_code, because InitData always adds that
        // parameter.
        SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
        String strUsrCode = sp.getString("my_user_code", "");
        gUsrCode = strUsrCode;
        txtTitle = (TextView) findViewById(R.id.txt_tips);
        // Both branches set the same title; any other type keeps the text from the layout.
        if (type == 2) {
            txtTitle.setText("我的申请");
        } else if (type == 3) {
            txtTitle.setText("我的申请");
        }

        ImageView img_back = (ImageView) findViewById(R.id.imgBack);
        img_back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Apply2Activity.this.finish();
            }

        });

        llFilterApply = (LinearLayout) findViewById(R.id.filter_apply);
        llFilterApply.setOnClickListener(this);
        txtFilterApply = (TextView) findViewById(R.id.txt_filter_apply);
        imgFilterApply = (ImageView) findViewById(R.id.img_filter_apply);
        // Arrows start pointing down; onClick flips them up and each popup's dismiss listener
        // flips them back.
        imgFilterApply.setBackgroundResource(R.drawable.icon_arrow_down);
        llFilterStatus = (LinearLayout) findViewById(R.id.filter_status);
        llFilterStatus.setOnClickListener(this);
        txtFilterStatus = (TextView) findViewById(R.id.txt_filter_status);
        imgFilterStatus = (ImageView) findViewById(R.id.img_filter_status);
        imgFilterStatus.setBackgroundResource(R.drawable.icon_arrow_down);
        rllCnt = (RelativeLayout) findViewById(R.id.rll_cnt);

        // The new-application menu always offers these four titles, whatever the type extra is.
        String[] sp3TitleArr = { "借款申请","报销申请","采购申请","费用申请"};
        popupMenu = new PopupMenu3(this,sp3TitleArr);
        rllNewApply = (RelativeLayout) findViewById(R.id.rl_new);
        rllNewApply.setOnClickListener(this);

        swipeRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefreshLayout.setFirstIndex(0);
        swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(int index) {
                // Pull-to-refresh resets the saved scroll position and the status filter, but the
                // type filter and date range stay in force.
                gCurrentPosition = 0;
                gCurrentTop = 0;
                if(applyData != null) {
                    applyData.clear();
                }
                txtFilterApply.setText("全部申请");
                txtFilterStatus.setText("全部状态");
                gStatus = "";
                // InitData only starts the request, so the notify and setRefreshing(false) below
                // run at once on the cleared list; the rows arrive later in onSuccess.
                InitData("0", gType,gUsrCode,"",gBeginTime,gEndTime);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onLoad(int index) {
                // The layout's index is passed as the start parameter; InitData resets it to 0 on
                // every reload from the start.
                String strIndex = "" + index;
                InitData(strIndex,gType,gUsrCode,gStatus,gBeginTime,gEndTime);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                swipeRefreshLayout.setRefreshing(false);
            }

        });

        lv = (ListView) findViewById(R.id.listView1);
        lv.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stores the first visible row and its pixel offset before leaving for the detail
                // screen.
                gCurrentPosition = lv.getFirstVisiblePosition();
                View v = lv.getChildAt(0);
                gCurrentTop = (v == null) ? 0 : v.getTop();
                // position indexes applyData directly. This holds only while the ListView has no
                // header views.
                String strApplyID = applyData.get(position).get("apply_id");
                String strApplyType = applyData.get(position).get("apply_type");
                String strApplyPasserCode = applyData.get(position).get("apply_passer_code");

                Intent it = new Intent(getBaseContext(), ApplyDetail2Activity.class);
                it.putExtra("apply_id", strApplyID);
                it.putExtra("apply_type", strApplyType);
                it.putExtra("apply_passer_code", strApplyPasserCode);
                startActivity(it);
                // The row is marked as read only in the local map, so the list redraws it at once
                // without a new request.
                selectIndex = position;
                applyData.get(selectIndex).put("readed", "1");
                adapter.notifyDataSetChanged();
            }
        });

        // The date ball shows today's month and day at first, even though no date range applies
        // until a day is picked.
        Date dateNow = new Date();
        SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd");
        txt_date_ball = (TextView) findViewById(R.id.txt_date_ball);
        txt_date_ball.setText(sdf2.format(dateNow));
        rll_date_ball = (RelativeLayout) findViewById(R.id.rll_date_ball);
        rll_date_ball.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // dateWin is read when the click happens, so creating it after this listener is
                // fine.
                dateWin.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
            }
        });

        dateWin = new DateWindow(this, null);
        dateWin.setOnDatePickedListener(new DateWindow.OnDatePickedListener() {

            @Override
            public void onDatePicked(String dateString) {
                // The start comes from AndroidUtils.getStartDate, and the end is the picked day
                // itself rewritten as yyyy-MM-dd.
                gBeginTime = AndroidUtils.getStartDate(dateString);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date date = null;
                try {
                    date = sdf.parse(dateString);
                    gEndTime = sdf.format(sdf.parse(dateString));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The times widen the range to whole days, so the start and end read as "<start
                // day> 00:00:00" and "<picked day> 23:59:59".
                gBeginTime = gBeginTime+ " 00:00:00";
                gEndTime = gEndTime + " 23:59:59";
                SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd");
                txt_date_ball.setText(sdf2.format(date));

                // Picking a day reloads from the first page and keeps the current type and status
                // filters.
                InitData("0",gType,gUsrCode,gStatus,gBeginTime,gEndTime);
            }
        });

        // The list and adapter must exist before the first InitData call, which clears the list
        // and notifies the adapter.
        applyData = new ArrayList<Map<String, String>>();
        adapter = new ApplyListAdapter(this, applyData);
        lv.setAdapter(adapter);

        // Each popup builder calls its menu data builder again, so the lists bound to the adapters
        // are the ones made inside initFilterPopMenu and initFilterStatusPopMenu.
        initFilterMenuData();
        initFilterPopMenu();
        initFilterStatusMenuData();
        initFilterStatusPopMenu();

        // Clears any range so the first load is unfiltered by date.
        gBeginTime = "";
        gEndTime = "";
        InitData("0",gType,gUsrCode,gStatus,gBeginTime,gEndTime);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.filter_apply:
                imgFilterApply.setBackgroundResource(R.drawable.icon_arrow_up);
                txtFilterApply.setTextColor(getResources().getColor(R.color.syscolor));
                // The adapter is reattached each time before the popup drops down beneath its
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
                // The item listener is replaced on every click; the chosen title goes to
                // ApplyNew2Activity as its "title" extra.
                popupMenu.showLocation(R.id.rl_new);
                popupMenu.setOnItemClickListener(new PopupMenu3.OnItemClickListener() {
                    @Override
                    public void onClick(PopupMenu3.MENUITEM item, String str) {
                        Intent intent = new Intent();
                        intent.setClass(getBaseContext(), ApplyNew2Activity.class);
                        intent.putExtra("title", str);
                        startActivity(intent);
                    }
                });
                break;
        }
    }

    private void initFilterMenuData() {
        menuData = new ArrayList<Map<String, String>>();
        // Builds the type menu for the current type; for any other type the menu stays empty.
        if (type == 2) {
            String[] menuStr = new String[]{"全部申请", "借款申请", "报销申请", "采购申请", "费用申请"};

            int len = menuStr.length;
            for (int i = 0; i < len; i++) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("name", menuStr[i]);
                menuData.add(map);
            }
        } else if (type == 3) {
            String[] menuStr = new String[]{"全部申请", "领用申请", "退库申请", "借用申请", "归还申请"};

            int len = menuStr.length;
            for (int i = 0; i < len; i++) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("name", menuStr[i]);
                menuData.add(map);
            }
        }
    }

    private void initFilterStatusMenuData() {
        menuDataStatus = new ArrayList<Map<String, String>>();
        // The position in this array decides the status code sent to the server; see the status
        // item click handler.
        String[] menuStr = new String[]{"全部状态",  "未审批", "通过", "拒绝", "转发", "存档", "回执"};
        int len = menuStr.length;
        for (int i = 0; i < len; i++) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("name", menuStr[i]);
            menuDataStatus.add(map);
        }
    }

    private void initFilterPopMenu() {
        // Rebuilds menuData, replacing the list made in initView, before the adapter below is
        // bound to it.
        initFilterMenuData();
        View contentView = View.inflate(this,R.layout.popwin_supplier_list, null);
        popMenu = new PopupWindow(contentView,LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        popMenu.setOutsideTouchable(true);
        // Together with outside touch and focus, a background drawable lets taps outside the popup
        // and the back key dismiss it.
        popMenu.setBackgroundDrawable(new BitmapDrawable());
        popMenu.setFocusable(true);
        popMenu.setAnimationStyle(R.style.popwin_anim_style);
        // 消失时恢复箭头和文字颜色
        popMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                imgFilterApply.setBackgroundResource(R.drawable.icon_arrow_down);
                txtFilterApply.setTextColor(Color.parseColor("#444444"));
            }
        });
        // menu项布局
        popListView = (ListView) contentView.findViewById(R.id.popwin_supplier_list_lv);
        // 点击提示外消失
        contentView.findViewById(R.id.popwin_supplier_list_bottom).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The area below the list closes the popup without changing the filter.
                popMenu.dismiss();
            }
        });
        // Each menu row shows the map's "name" value in the popup's single text view.
        menuAdapter = new SimpleAdapter(this, menuData,R.layout.item_listview_popwin, new String[]{"name"},new int[]{R.id.listview_popwind_tv});
        popListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,long id) {
                popMenu.dismiss();
                // The filter works on the label text, so the labels here must match the strings in
                // initFilterMenuData exactly.
                String strSelect = menuData.get(pos).get("name");
                txtFilterApply.setText(strSelect);
                // For a type other than 2 or 3 this branch leaves gType unchanged.
                if (strSelect.equalsIgnoreCase("全部申请")) {
                    if (type == 2) {
                        gType = Dictionary.JIEKUAN + "," + Dictionary.BAOXIAO + "," + Dictionary.CAIGOU + "," + Dictionary.FEIYONG;
                    } else if (type == 3) {
                        gType = Dictionary.LINGYONG + "," + Dictionary.TUIKU + "," + Dictionary.JIEYONG + "," + Dictionary.GUIHUAN;
                    }
                } else if (strSelect.equalsIgnoreCase("借款申请")) {
                    // Each single type label maps to one code, replacing the comma-joined list.
                    gType = "04";//借款
                } else if (strSelect.equalsIgnoreCase("报销申请")) {
                    gType = "05";//报销
                } else if (strSelect.equalsIgnoreCase("采购申请")) {
                    gType = "06";//采购
                } else if (strSelect.equalsIgnoreCase("费用申请")) {
                    gType = "09";//费用
                } else if (strSelect.equalsIgnoreCase("领用申请")) {
                    gType = "12";
                } else if (strSelect.equalsIgnoreCase("退库申请")) {
                    gType = "13";
                } else if (strSelect.equalsIgnoreCase("借用申请")) {
                    gType = "14";
                } else if (strSelect.equalsIgnoreCase("归还申请")) {
                    gType = "15";
                }

                // InitData clears the list again when start is "0"; clearing here as well empties
                // the list before the menu work ends.
                if(applyData != null) {
                    applyData.clear();
                }

                gBeginTime = "";
                gEndTime = "";
                gStatus = "";
                // A type selection drops the date range and the status filter. Because the
                // status is empty, InitData also resets the status label.
                InitData("0", gType,gUsrCode,"",gBeginTime,gEndTime);
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                swipeRefreshLayout.index = 0;
            }
        });
    }

    private void initFilterStatusPopMenu() {
        // Rebuilds menuDataStatus, replacing the list made in initView, before the adapter below
        // is bound to it.
        initFilterStatusMenuData();
        View contentView = View.inflate(this,R.layout.popwin_supplier_list, null);

        popMenuStatus = new PopupWindow(contentView,LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        popMenuStatus.setOutsideTouchable(true);
        popMenuStatus.setBackgroundDrawable(new BitmapDrawable());
        popMenuStatus.setFocusable(true);
        popMenuStatus.setAnimationStyle(R.style.popwin_anim_style);

        // 消失时恢复箭头和文字颜色
        popMenuStatus.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                imgFilterStatus.setBackgroundResource(R.drawable.icon_arrow_down);
                txtFilterStatus.setTextColor(Color.parseColor("#444444"));
            }
        });
        // menu项布局
        popListViewStatus = (ListView) contentView.findViewById(R.id.popwin_supplier_list_lv);

        // 点击提示外消失
        contentView.findViewById(R.id.popwin_supplier_list_bottom).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popMenuStatus.dismiss();
            }
        });

        menuAdapterStatus = new SimpleAdapter(this, menuDataStatus,R.layout.item_listview_popwin, new String[]{"name"},new int[]{R.id.listview_popwind_tv});
        popListViewStatus.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,long id) {
                popMenuStatus.dismiss();
                String strSelect = menuDataStatus.get(pos).get("name");
                txtFilterStatus.setText(strSelect);
                // Position 0 means all statuses, so no pass parameter is sent.
                if (pos == 0) {
                    gStatus = "";
                } else {
                    // The code is one less than the menu position: "未审批" at position 1 sends "0",
                    // and "通过" at position 2 sends "1".
                    gStatus = ""+(pos - 1);
                }
                if(applyData != null) {
                    applyData.clear();
                }
                InitData("0", gType,gUsrCode,gStatus,gBeginTime,gEndTime);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                swipeRefreshLayout.index = 0;
            }
        });
    }

    /**
     * Position of the most recently tapped row in applyData.
     */
    int selectIndex = 0;
    /**
     * Receives the action broadcast registered in initView and reloads the first page with the
     * current type and date range but no status filter.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Clearing gStatus keeps later page loads in line with the reset status label.
            gStatus = "";
            InitData("0",gType,gUsrCode,"",gBeginTime,gEndTime);
        }
    };

    private void InitData(String parmIndex,String parmApplyType,String parmUsrCode,String parmFilterType,String parmStartTime,String parmEndTime) {
        // A start of "0" also resets the swipe layout's index, so the next load-more starts from
        // the beginning of the new result.
        if ("0".equals(parmIndex)){//刷新数据的时候，都要重置applyData的数据
            if(applyData != null) {
                applyData.clear();
            }
            if (adapter != null)
                adapter.notifyDataSetChanged();
            swipeRefreshLayout.index=0;
        }

        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/findOwnApplyPage.action";
        RequestParams params = new RequestParams();
        // start is the value passed in ("0" or the swipe layout's index), and limit is fixed at 10
        // rows per page.
        params.put("start", parmIndex);
        params.put("limit", "10");
        // An empty type, status or time is left out of the request, so the server applies no
        // filter for it.
        if(!parmApplyType.equalsIgnoreCase("")) {
            params.put("apply_type", parmApplyType);
        }
        params.put("emp_code", parmUsrCode);
        if(!parmFilterType.equalsIgnoreCase("")) {
            params.put("pass", parmFilterType);
        } else {
            // Any call with an empty status resets the status label, which keeps the label in line
            // with the request.
            txtFilterStatus.setText("全部状态");
        }
        if(!parmStartTime.equalsIgnoreCase("")) {
            params.put("startTime", parmStartTime);
        }
        if(!parmEndTime.equalsIgnoreCase("")) {
            params.put("endTime", parmEndTime);
        }
        // Shows the list and hides the no-data area before each request; onSuccess shows the
        // no-data area again only when the result is empty.
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        rllCnt.setVisibility(View.GONE);
        // 请求Http，并作出响应
        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,Throwable error) {
                error.printStackTrace();
                // error is logged first, so it must not be null; only the first 401 leads to a
                // token exchange and a resend.
                if (statusCode == 401 && !initRetried) {
                    initRetried = true;
                    AsyncHttpUtils.ExchangeToken(Apply2Activity.this);
                    // After a token exchange, the same request is sent again once with identical
                    // arguments. A further 401 in a row is not resent.
                    InitData(parmIndex,parmApplyType,parmUsrCode,parmFilterType,parmStartTime,parmEndTime); //续接token
                } else {
                    // Clears the flag after any other failure so a later 401 can be resent once
                    // again.
                    initRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Cleared on success so a later 401 can start a new single resend.
                initRetried = false;
                // Other 2xx codes leave the list as it is.
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        // getString throws if "result" or "message" is missing, so such a response
                        // ends in the JSONException catch with no rows added.
                        String return_status = jsonObject.getString("result"); //得到返回的结果
                        jsonObject.getString("message");
                        // Rows are read only when result equals "10000001"; any other value leaves
                        // the list and views unchanged.
                        if (return_status.equalsIgnoreCase("10000001")) {//正确
                            JSONArray jsonArray = jsonObject.optJSONArray("root");
                            int iArrSize = jsonArray.length();
                            // A non-empty page is appended to whatever the list already holds,
                            // which is how load-more extends the list.
                            if(iArrSize != 0) {
                                swipeRefreshLayout.setVisibility(View.VISIBLE);
                                rllCnt.setVisibility(View.GONE);
                                for (int i = 0; i < iArrSize; i++) {
                                    // 遍历 jsonArray 数组，把每一个对象转成 json 对象 ,放入list集合
                                    JSONObject jsonItemObj = jsonArray.optJSONObject(i);
                                    String strApplyID = jsonItemObj.optString("pkId");
                                    String strCreateTime = jsonItemObj.optString("create_time");
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                    SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd HH:mm");
                                    try {
                                        // Drops the year, turning "yyyy-MM-dd HH:mm" into "MM-dd
                                        // HH:mm"; text that fails to parse is kept as it came.
                                        strCreateTime = sdf2.format(sdf.parse(strCreateTime));
                                    } catch (Exception e) {
                                        // 解析失败时保留原始时间文本
                                    }
                                    String strDept = jsonItemObj.optString("dept_name");
                                    String strName = jsonItemObj.optString("emp_name");
                                    String strType = jsonItemObj.optString("apply_type");
                                    String strCnt = jsonItemObj.optString("apply_main");
                                    String strPass = jsonItemObj.optString("pass");
                                    String strLeaderID = jsonItemObj.optString("apply_passer_code");
                                    String sended = jsonItemObj.optString("sended");
                                    String readed = jsonItemObj.optString("readed");

                                    // The adapter reads these keys, and the row click handler
                                    // reads apply_id, apply_type and apply_passer_code back out.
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
                                    // Rows are only appended here; clearing happens in InitData
                                    // when start is "0".
                                    applyData.add(map);
                                }
                                // One notify after the loop redraws the list once for the whole
                                // page.
                                adapter.notifyDataSetChanged();
                            } else if (applyData.size() <= 0){
                                rllCnt.setVisibility(View.VISIBLE);
                                TextView tvNoData = new TextView(Apply2Activity.this);
                                tvNoData.setTextColor(Color.BLACK);
                                tvNoData.setTextSize(18);
                                tvNoData.setText("没有数据!");
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                // UIUtil.showNoData gets the no-data area, a centred black text
                                // view and its layout rules.
                                UIUtil.showNoData(rllCnt, tvNoData, layoutParams);
                            }
                        }
                    } catch (JSONException e) {
                        // Parse and other errors are only logged; rows appended before the error
                        // stay in the list.
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });


    }

    @Override
    protected void onDestroy() {
        // Both receivers were registered once in initView, so each is unregistered once here
        // before the activity is torn down.
        unregisterReceiver(mReceiver);
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }
}
