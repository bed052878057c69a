/*
 * Shows a paged list of visit records from the server, filtered by employee, customer and month,
 * and opens a detail screen for a tapped record. onCreate reads the isSelf flag and calls
 * initView, which reads the stored user from the "myuser" preferences, wires the month picker, the
 * department/employee popup and the customer popup, and loads the first page through
 * initBaiFangData. InitParentDeptData fills menuDataDept and renyuanMap for the two-level popup,
 * and GetCustomerData fills menuDataStatus and builds the customer popup. Choosing an employee, a
 * customer, a month or the first department row stores the value in selUser, selCustomer or
 * selDate and reloads from start "0", which first empties locData, the list the adapter shows.
 * Each request kind resends once after a 401 by exchanging the token, guarded by its own boolean
 * flag.
 */
package cn.nj.suberbtechoa.customer;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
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
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.customer.adapter.BaiFangAdapter;
import cn.nj.suberbtechoa.location.adapter.ChildAdapter;
import cn.nj.suberbtechoa.location.adapter.GroupAdapter;
import cn.nj.suberbtechoa.main.fragment.MainFragment;
import cn.nj.suberbtechoa.model.Filepaths;
import cn.nj.suberbtechoa.model.SelectValue;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.FileUtil;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.utils.UIUtil;
import cn.nj.suberbtechoa.widget.pickview.TimePickerDialog;
import cn.nj.suberbtechoa.widget.pickview.data.Type;
import cn.nj.suberbtechoa.widget.pickview.listener.OnDateSetListener;
import cn.nj.suberbtechoa.widget.swipyrefreshlayout.SwipyRefreshLayout;
import cn.nj.suberbtechoa.widget.swipyrefreshlayout.SwipyRefreshLayout.OnRefreshListener;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.text.DateFormat;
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
 * The activity is also the click listener for the "my records" entry and both filter headers, and
 * onClick tells them apart by view id.
 */
public class BaiFangJiLuActivity extends FragmentActivity implements
        OnClickListener {
    /**
     * A pull from the top reloads page 0 and a pull from the bottom loads more; its public index
     * field is set back to 0 whenever a filter change restarts the list.
     */
    SwipyRefreshLayout swipeRefreshLayout;

    ListView lvLoc;
    /**
     * Holds the centred "no data" or error text and is shown in place of the swipe layout when
     * there are no records.
     */
    RelativeLayout rllCnt;

    // 广播接受者，监听网络
    NetReceiver mReceiver = new NetReceiver();
    /**
     * The receiver is registered with this filter in initView and unregistered in onDestroy, so
     * the two calls must stay paired.
     */
    IntentFilter mFilter = new IntentFilter();

    /**
     * Built over locData itself, so clearing or appending to locData followed by
     * notifyDataSetChanged is enough to refresh the rows.
     */
    BaiFangAdapter baifangAdapter = null;
    /**
     * Records for the current filters, in page order; a start index of "0" clears it and any other
     * index appends to it.
     */
    private List<SelectValue> locData = null;
    /**
     * Closed when a record load finishes parsing or finally fails.
     */
    private Dialog progressDialog;

    private ListView popListViewStatus;
    /**
     * Customer popup; initFilterStatusPopMenu replaces it with a new instance on each call.
     */
    private PopupWindow popMenuStatus;
    private SimpleAdapter menuAdapterStatus;
    /**
     * Customer rows with keys customer_name, customer_person and customer_id; row 0 is the "all
     * customers" entry whose id is empty.
     */
    private List<Map<String, String>> menuDataStatus;
    /**
     * Department rows with keys dept_id and dept_name; row 0 is the "全部" entry with an empty
     * dept_id, which MyDeptItemClick treats as "no department filter".
     */
    private List<Map<String, String>> menuDataDept;

    // 筛选用的员工ID
    private String selUser;
    /**
     * Customer id sent as customerId; it stays null until a customer is picked, and the "all
     * customers" row sets it to the empty string, which initBaiFangData leaves out of the request.
     */
    private String selCustomer;
    /**
     * Month filter in "yyyy-MM" form, sent as the month parameter; it starts as the current month.
     */
    private String selDate;
    private String sort;// 排序字段
    private String dir;// 排序字段
    /**
     * Read from the "isSelf" intent extra; when true the screen shows only the logged-in user's
     * own records.
     */
    private boolean isSelf;

    /**
     * Logged-in user id from the preferences; sent as EMP_ID with every record request.
     */
    private String userId;

    private TextView txtFilterDept;
    private TextView txtFilterCustomer;

    /**
     * Each arrow points up while its popup is open and goes back down in that popup's dismiss
     * listener.
     */
    private ImageView imgFilterDept;
    private ImageView imgFilterCustomer;

    private RelativeLayout rll_date_ball;
    private TextView txt_date_ball;

    private LinearLayout llFilterDept;
    private LinearLayout llFilterCustomer;

    /**
     * Opens a second instance of this activity in self mode.
     */
    private RelativeLayout rll_my_info;

    // 菜单层级相应的ListView初始化设定
    ListView groupListView = null;
    /**
     * Two-level department popup: groupListView lists departments and childListView lists the
     * employees of the department tapped there.
     */
    ListView childListView = null;
    GroupAdapter groupAdapter = null;
    ChildAdapter childAdapter = null;
    PopupWindow mPopupWindow = null;

    /**
     * Current value of the month picker in milliseconds; it starts as "now" cut to whole seconds
     * and takes each picked value, so the picker reopens on the last choice.
     */
    long gLTime = 0;

    /**
     * Enterprise id from the preferences, sent as enterpriseId when the department list is
     * requested.
     */
    String gEnterpriseId = "";
    /**
     * These employee fields are filled from the chosen employee row and cleared when the first
     * department row is picked.
     */
    String gEmployeeCode = "";
    String gEmployeeName = "";
    String gDeptId = "";
    String gDate = "";
    String gEnterpriseId2 = "";
    /**
     * One resend guard per request kind: it is set when a 401 triggers a resend and cleared on any
     * success or any other failure, so each run of 401s gets at most one immediate resend.
     */
    private boolean parentDeptRetried = false;
    private boolean employeeRetried = false;
    private boolean baiFangRetried = false;
    private boolean customerRetried = false;

    // 按部门ID保存员工列表
    private Map<String, List<Map<String, String>>> renyuanMap;

    // 用来保存所有图片文件
    private List<List<Filepaths>> allImageList;
    // 用来保存所有非图片文件
    private List<List<Filepaths>> allFileList;

    /**
     * Employee rows shown in the child list, with keys employee_name, employee_code,
     * employee_deptid, employee_enterpriseId and userId; MyDeptItemClick points it at one
     * department's list from renyuanMap, and the child click handler reads the row by position.
     */
    List<Map<String, String>> menuChildName;

    /**
     * Function level of module "0306" in "03": 1 and 2 may open the department popup, 2 also
     * limits the department list to the user's own department, 3 hides the department filter, and
     * 0 means no level was stored.
     */
    private int iEmployeeRoleID = 0;

    /**
     * "MM" gives the two-digit month shown in the round date label, while format2's "yyyy-MM"
     * gives the value sent to the server.
     */
    private SimpleDateFormat format = new SimpleDateFormat("MM");
    private SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView; Android rejects window features requested after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_baifang_list);

        // Read before initView, which uses it to hide the department filter and fix selUser.
        isSelf = getIntent().getBooleanExtra("isSelf", false);
        // Created before initView starts the department request, whose response fills this map.
        renyuanMap = new HashMap<String, List<Map<String, String>>>();
        allImageList = new ArrayList<List<Filepaths>>();
        allFileList = new ArrayList<List<Filepaths>>();
        initView();
    }

    private void initView() {

        // Connectivity changes go to mReceiver for as long as this activity lives.
        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // 注册广播
        registerReceiver(mReceiver, mFilter);

        // Per-user values saved under "myuser"; a missing key reads as the empty string.
        SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);

        String strEnterpriseId = sp.getString("my_enterprise_id", "");
        gEnterpriseId = strEnterpriseId;

        String my_employee_name = sp.getString("my_employee_name", "");
        userId = sp.getString("my_user_id", "");
        sp.getString("my_user_code", "");

        sp.getString("my_employee_role_id", "");

        // Formatting and parsing with a seconds-only pattern drops the milliseconds, so a time
        // ending in .750 s becomes .000 s; if parsing failed, gLTime would stay 0.
        Date date = new Date();
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String strCurTime = sdf.format(date);

        try {
            gLTime = sdf.parse(strCurTime).getTime();
        } catch (ParseException e1) {
            e1.printStackTrace();
        }

        ImageView img_back = (ImageView) findViewById(R.id.imgBack);
        // The back arrow only closes this screen.
        img_back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rllCnt = (RelativeLayout) findViewById(R.id.rll_cnt);

        // 下拉过滤按钮(过滤部门等)
        llFilterDept = (LinearLayout) findViewById(R.id.filter_dept);
        llFilterDept.setOnClickListener(this);
        // 首页显示部门名称
        txtFilterDept = (TextView) findViewById(R.id.txt_filter_dept);
        imgFilterDept = (ImageView) findViewById(R.id.img_filter_dept);
        imgFilterDept.setBackgroundResource(R.drawable.icon_arrow_down);

        llFilterCustomer = (LinearLayout) findViewById(R.id.filter_customer);
        llFilterCustomer.setOnClickListener(this);
        // 首页显示客户
        txtFilterCustomer = (TextView) findViewById(R.id.txt_filter_customer);
        imgFilterCustomer = (ImageView) findViewById(R.id.img_filter_customer);
        imgFilterCustomer.setBackgroundResource(R.drawable.icon_arrow_down);

        rll_my_info = (RelativeLayout) findViewById(R.id.rll_my_info);
        rll_my_info.setOnClickListener(this);
        // Self mode shows the user's own name, hides the department filter, the "my records" entry
        // and its divider, and fixes selUser to the own user id, so every load is limited to that
        // user.
        if (isSelf) {
            txtFilterDept.setText(my_employee_name);
            llFilterDept.setVisibility(View.GONE);
            rll_my_info.setVisibility(View.GONE);
            findViewById(R.id.view_line).setVisibility(View.GONE);
            selUser = userId;
        }

        Date dateNow = new Date();
        format.format(dateNow);
        // The first load covers the current month.
        selDate = format2.format(dateNow);

        txt_date_ball = (TextView) findViewById(R.id.txt_date_ball);
        // The label shows only the month number, while selDate carries the year as well.
        txt_date_ball.setText(format.format(dateNow));
        rll_date_ball = (RelativeLayout) findViewById(R.id.rll_date_ball);
        rll_date_ball.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A year-and-month picker opened on gLTime; its callback stores the picked time,
                // updates the label and selDate, and reloads from the first page with the current
                // employee and customer filters.
                TimePickerDialog mDialogHourMinute = new TimePickerDialog.Builder()
                        .setType(Type.YEAR_MONTH)
                        .setCurrentMillseconds(gLTime)
                        .setCallBack(new OnDateSetListener() {
                            @Override
                            public void onDateSet(
                                    TimePickerDialog timePickerView,
                                    long millseconds) {

                                gLTime = millseconds;
                                Date d = new Date(millseconds);
                                String text = format.format(d);
                                selDate = format2.format(d);
                                txt_date_ball.setText(text);

                                // Start "0" makes initBaiFangData clear locData and reset the
                                // paging index before the new month is requested.
                                initBaiFangData("0", BaiFangJiLuActivity.this.selUser,
                                        BaiFangJiLuActivity.this.selCustomer,
                                        selDate);

                            }
                        }).build();
                mDialogHourMinute.show(getSupportFragmentManager(), "all");
            }
        });

        // 等待加载用的变量
        progressDialog = new Dialog(this, R.style.progress_dialog);
        // The dialog can be cancelled, and its transparent window background leaves only the
        // loading layout visible.
        progressDialog.setContentView(R.layout.dialog_progress);
        progressDialog.setCancelable(true);
        progressDialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        TextView msg = (TextView) progressDialog
                .findViewById(R.id.id_tv_loadingmsg);
        msg.setText("努力加载中");

        // 初始化菜单(菜单ListView初始化)
        initFilterMenu(strEnterpriseId);

        swipeRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipe_container);
        // Paging starts from index 0.
        swipeRefreshLayout.setFirstIndex(0);
        swipeRefreshLayout.setOnRefreshListener(new OnRefreshListener() {

            @Override
            public void onRefresh(int index) {
                if (locData != null) {
                    // Clearing here and notifying below removes the old rows at once;
                    // initBaiFangData is asynchronous and returns before new rows arrive.
                    locData.clear();
                }

                // 刷新操作
                initBaiFangData("0", BaiFangJiLuActivity.this.selUser,
                        BaiFangJiLuActivity.this.selCustomer, selDate);

                if (baifangAdapter != null) {
                    baifangAdapter.notifyDataSetChanged();
                }

                // The spinner stops right away instead of when the response comes back.
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onLoad(int index) {
                // 加载更多操作
                String strIndex = index + "";
                // The widget's index is passed unchanged as the start parameter, and rows from the
                // response are appended to locData.
                initBaiFangData(strIndex, BaiFangJiLuActivity.this.selUser,
                        BaiFangJiLuActivity.this.selCustomer, selDate);

                // 数据更新
                if (baifangAdapter != null) {
                    baifangAdapter.notifyDataSetChanged();
                }

                swipeRefreshLayout.setRefreshing(false);

            }
        });

        lvLoc = (ListView) findViewById(R.id.listView1);
        // Created here and never replaced, so the adapter and every handler in this class work on
        // the same list instance.
        locData = new ArrayList<SelectValue>();
        baifangAdapter = new BaiFangAdapter(BaiFangJiLuActivity.this, locData);
        lvLoc.setAdapter(baifangAdapter);
        // A tap passes the tapped record as the Serializable extra "data" to
        // BaiFangDetailActivity; the position indexes locData directly because the adapter shows
        // that list in order.
        lvLoc.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent(BaiFangJiLuActivity.this,
                        BaiFangDetailActivity.class);
                intent.putExtra("data", (Serializable) locData.get(position));
                startActivity(intent);
            }
        });

        // An empty level leaves iEmployeeRoleID at 0; a non-numeric level would make parseInt
        // throw NumberFormatException.
        String func_lev = MainFragment.getModuleFunLev(this, "03", "0306");
        if (!func_lev.equalsIgnoreCase("")) {
            iEmployeeRoleID = Integer.parseInt(func_lev);
        }

        // 按权限等级调整部门筛选
        if (iEmployeeRoleID == 2) {
            // Level 2 shows the generic department label instead of a name; level 3 hides the
            // filter, and any other level leaves it visible and unchanged.
            txtFilterDept.setText("所属部门");
        } else if (iEmployeeRoleID == 3) { // 不能切换部门
            llFilterDept.setVisibility(View.GONE);
        }

        // First page with the starting filters: selUser is the own id in self mode and null
        // otherwise, and selCustomer is null.
        initBaiFangData("0", selUser, selCustomer, selDate);
    }

    @Override
    public void onClick(View v) {
        // For the department header, levels 1 and 2 open the popup 2 pixels below it and level 3
        // shows a toast; level 0 does nothing. The customer popup opens only once it has been
        // built by GetCustomerData or by a failed record load.
        switch (v.getId()) {
            case R.id.rll_my_info:
                Intent intent = new Intent(this, BaiFangJiLuActivity.class);
                intent.putExtra("isSelf", true);
                startActivity(intent);
                break;
            case R.id.filter_dept:
                if (iEmployeeRoleID == 1 || iEmployeeRoleID == 2) {
                    imgFilterDept.setBackgroundResource(R.drawable.icon_arrow_up);
                    /* 按钮选中字体变色 */
                    txtFilterDept.setTextColor(getResources().getColor(R.color.syscolor));
                    mPopupWindow.showAsDropDown(llFilterDept, 0, 2);
                } else if (iEmployeeRoleID == 3) {
                    ToastUtils.showToast(getBaseContext(), "您没有权限使用此功能!");
                }
                break;
            case R.id.filter_customer:
                // The arrow and colour change even when the popup isn't built yet; they go back
                // only when that popup is dismissed.
                imgFilterCustomer.setBackgroundResource(R.drawable.icon_arrow_up);
                /* 按钮选中字体变色 */
                txtFilterCustomer.setTextColor(getResources().getColor(R.color.syscolor));
                if (popListViewStatus != null && menuAdapterStatus != null) {
                    popListViewStatus.setAdapter(menuAdapterStatus);
                    popMenuStatus.showAsDropDown(llFilterCustomer, 0, 2);
                }
                break;
        }
    }

    private void initFilterMenu(String strEnterpriseId) {
        // The popup and its list views must exist before the department response arrives, because
        // that response sets groupListView's adapter.
        initFilterPupupWindow();

        // The request sends gEnterpriseId, which holds the same preference value; the argument is
        // only passed along on a resend.
        InitParentDeptData(strEnterpriseId);
        GetCustomerData();
    }

    private void initFilterPupupWindow() {
        // The popup and its list views are built once; the click listeners below are set again on
        // each call.
        if (mPopupWindow == null) {
            // 加载popupWindow的布局文件
            View showPupWindow = LayoutInflater.from(this).inflate(
                    R.layout.bottom_layout, null);

            mPopupWindow = new PopupWindow(showPupWindow, LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            // A background together with focusable lets the back key and outside touches dismiss
            // the popup.
            mPopupWindow.setBackgroundDrawable(this.getResources()
                    .getDrawable(R.drawable.mypop_bg));
            mPopupWindow.update();
            mPopupWindow.setTouchable(true);
            mPopupWindow.setFocusable(true);

            // Dismissing puts the department arrow and text colour back however the popup was
            // closed.
            mPopupWindow.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss() {
                    imgFilterDept.setBackgroundResource(R.drawable.icon_arrow_down);
                    /* 取消按钮字体发生变化 */
                    txtFilterDept.setTextColor(Color.parseColor("#444444"));
                }
            });

            showPupWindow.setFocusableInTouchMode(true);

            groupListView = (ListView) showPupWindow.findViewById(R.id.listView1);
            childListView = (ListView) showPupWindow.findViewById(R.id.listView2);
        }

        groupListView.setOnItemClickListener(new MyDeptItemClick());

        // Picking an employee closes the popup, shows the name, copies the row's fields into the
        // g-fields and selUser, and reloads page 0; a row without a "userId" key leaves selUser
        // null.
        childListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                mPopupWindow.dismiss();

                // 点击后显示所选员工名称
                txtFilterDept.setText(menuChildName.get(position).get(
                        "employee_name"));

                gEmployeeCode = menuChildName.get(position).get(
                        "employee_code");
                selUser = menuChildName.get(position).get(
                        "userId");
                gEmployeeName = menuChildName.get(position).get(
                        "employee_name");
                // The "全部" row means no single employee, so its name is stored as empty.
                if (gEmployeeName.equalsIgnoreCase("全部")) {
                    gEmployeeName = "";
                }
                gDeptId = menuChildName.get(position).get(
                        "employee_deptid");
                gEnterpriseId2 = menuChildName.get(position).get(
                        "employee_enterpriseId");

                // Rows are cleared before the request so the previous employee's records don't
                // stay on screen while it runs.
                if (locData != null) {
                    locData.clear();
                }

                initBaiFangData("0", selUser, selCustomer, selDate);

                // 数据更新
                if (baifangAdapter != null) {
                    baifangAdapter.notifyDataSetChanged();
                }

                swipeRefreshLayout.index = 0;

            }
        });
    }

    private void initFilterStatusPopMenu() {
        // 加载popupWindow的布局文件
        View contentView = View.inflate(this, R.layout.popwin_supplier_list,
                null);
        // Full-screen popup whose empty BitmapDrawable background, together with outside touch and
        // focus, lets it close on an outside tap or the back key.
        popMenuStatus = new PopupWindow(contentView, LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        popMenuStatus.setOutsideTouchable(true);
        popMenuStatus.setBackgroundDrawable(new BitmapDrawable());
        popMenuStatus.setFocusable(true);
        popMenuStatus.setAnimationStyle(R.style.popwin_anim_style);
        popMenuStatus.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                imgFilterCustomer.setBackgroundResource(R.drawable.icon_arrow_down);
                /* 取消按钮字体发生变化 */
                txtFilterCustomer.setTextColor(Color.parseColor("#444444"));
            }
        });
        popListViewStatus = (ListView) contentView
                .findViewById(R.id.popwin_supplier_list_lv);
        // The bottom area of the popup only closes it.
        contentView.findViewById(R.id.popwin_supplier_list_bottom)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popMenuStatus.dismiss();
                    }
                });

        // The adapter is bound to the menuDataStatus list held at this moment; GetCustomerData
        // assigns a new list and then calls this method again.
        menuAdapterStatus = new SimpleAdapter(BaiFangJiLuActivity.this,
                menuDataStatus, R.layout.item_listview_popwin,
                new String[]{"customer_name"}, new int[]{R.id.listview_popwind_tv});
        // Picking a customer stores its id, shows its name and reloads page 0; the "all customers"
        // row stores an empty id, which initBaiFangData leaves out of the request.
        popListViewStatus.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                                    long id) {
                popMenuStatus.dismiss();
                String strSelect = menuDataStatus.get(pos).get("customer_name");
                selCustomer = menuDataStatus.get(pos).get("customer_id");
                txtFilterCustomer.setText(strSelect);

                // Clearing and notifying first removes the old rows while the new request runs.
                if (locData != null) {
                    locData.clear();
                }
                if (baifangAdapter != null) {
                    baifangAdapter.notifyDataSetChanged();
                }
                swipeRefreshLayout.index = 0;
                // 刷新
                initBaiFangData("0", selUser, selCustomer, selDate);
            }
        });
    }

    private void InitParentDeptData(String parmEmpId) {
        // Asks for the enterprise's departments, each with its employees inline; on result
        // "10000001" the "telList" array becomes menuDataDept with a leading "全部" row, and each
        // department's employees go into renyuanMap under its deptId.
        AsyncHttpUtils client = new AsyncHttpUtils(BaiFangJiLuActivity.this);
        String url = ContentLink.URL_PATH + "/phone/getadlist.action";
        RequestParams params = new RequestParams();

        params.put("enterpriseId", gEnterpriseId);

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                e.printStackTrace();
                // A 401 exchanges the token and sends the same request again once, right away. A
                // second 401 in a row is not resent.
                if (statusCode == 401 && !parentDeptRetried) {
                    parentDeptRetried = true;
                    AsyncHttpUtils.ExchangeToken(BaiFangJiLuActivity.this);
                    InitParentDeptData(parmEmpId);
                } else {
                    parentDeptRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                // Clearing the flag here lets a later 401 be resent again.
                parentDeptRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        // The message value is unused, but getString throws when "message" is
                        // missing, which sends control to the catch and stops the parse.
                        jsonObject.getString("message");

                        if (return_status.equalsIgnoreCase("10000001")) {
                            JSONArray jsonArray = jsonObject
                                    .optJSONArray("telList");
                            int iArrSize = jsonArray.length();

                            // A new list per response, so repeated calls don't duplicate rows; if
                            // "telList" is missing, jsonArray is null and the NullPointerException
                            // lands in the catch below.
                            menuDataDept = new ArrayList<Map<String, String>>();
                            Map<String, String> mapDept = new HashMap<String, String>();
                            mapDept.put("dept_id", "");
                            mapDept.put("dept_name", "全部");
                            menuDataDept.add(mapDept);

                            for (int i = 0; i < iArrSize; i++) {
                                JSONObject jsonItemObj = jsonArray
                                        .optJSONObject(i);
                                String strDeptId = jsonItemObj
                                        .optString("deptId");
                                String strDeptName = jsonItemObj
                                        .optString("deptname");

                                Map<String, String> map = new HashMap<String, String>();

                                // 权限为2时部门列表只显示本部门
                                if (iEmployeeRoleID == 2) {
                                    // Level 2 adds only the department matching
                                    // my_employee_dept_id to the menu but still stores every
                                    // department's employees; with departments A and B and own
                                    // department B, the menu shows "全部" and B while renyuanMap
                                    // holds both A and B.
                                    SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
                                    String DeptId = sp.getString("my_employee_dept_id", "");
                                    if (DeptId.equals(strDeptId)) {
                                        map.put("dept_id", strDeptId);
                                        map.put("dept_name", strDeptName);
                                        menuDataDept.add(map);
                                    }

                                    // read renyuan data
                                    JSONArray jsonArray2 = jsonItemObj
                                            .optJSONArray("employee");
                                    // This local list hides the field of the same name, so the
                                    // field is left as it is here; a department without an
                                    // "employee" array throws at length() and ends the whole parse
                                    // in the catch.
                                    List<Map<String, String>> menuChildName = new ArrayList<Map<String, String>>();

                                    for (int j = 0; j < jsonArray2.length(); j++) {
                                        jsonItemObj = jsonArray2.optJSONObject(j);
                                        String strEmployeeName = jsonItemObj
                                                .optString("chineseName");
                                        String strEmployeeCode = jsonItemObj
                                                .optString("usercode");
                                        String strEmployeeDeptId = jsonItemObj
                                                .optString("deptId");

                                        // 添加employeeId
                                        String userId = jsonItemObj
                                                .optString("employeeId");

                                        Map<String, String> map2 = new HashMap<String, String>();

                                        map2.put("employee_name", strEmployeeName);
                                        map2.put("employee_code", strEmployeeCode);
                                        map2.put("employee_deptid", strEmployeeDeptId);
                                        // Rows built here carry an empty enterprise id.
                                        map2.put("employee_enterpriseId", "");

                                        // 添加employeeId
                                        map2.put("userId", userId);

                                        menuChildName.add(map2);
                                    }
                                    // A repeated deptId replaces the earlier employee list under
                                    // that key.
                                    renyuanMap.put(strDeptId, menuChildName);
                                } else {
                                    // Every other level gets all departments in response order
                                    // after the "全部" row.
                                    map.put("dept_id", strDeptId);
                                    map.put("dept_name", strDeptName);
                                    menuDataDept.add(map);

                                    // read renyuan data
                                    JSONArray jsonArray2 = jsonItemObj
                                            .optJSONArray("employee");
                                    List<Map<String, String>> menuChildName = new ArrayList<Map<String, String>>();

                                    for (int j = 0; j < jsonArray2.length(); j++) {
                                        jsonItemObj = jsonArray2.optJSONObject(j);
                                        String strEmployeeName = jsonItemObj
                                                .optString("chineseName");
                                        String strEmployeeCode = jsonItemObj
                                                .optString("usercode");
                                        String strEmployeeDeptId = jsonItemObj
                                                .optString("deptId");

                                        // 添加employeeId
                                        String userId = jsonItemObj
                                                .optString("employeeId");

                                        Map<String, String> map2 = new HashMap<String, String>();

                                        map2.put("employee_name", strEmployeeName);
                                        map2.put("employee_code", strEmployeeCode);
                                        map2.put("employee_deptid", strEmployeeDeptId);
                                        map2.put("employee_enterpriseId", "");

                                        // 添加employeeId
                                        map2.put("userId", userId);

                                        menuChildName.add(map2);
                                    }
                                    renyuanMap.put(strDeptId, menuChildName);
                                }
                            }

                            // The department list gets an adapter only after a full parse with
                            // result "10000001"; otherwise it stays as it was.
                            groupAdapter = new GroupAdapter(
                                    BaiFangJiLuActivity.this, menuDataDept);
                            groupListView.setAdapter(groupAdapter);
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

    private void InitEmployeeData(final String parmEmpId,
                                  final String parmDeptId) {
        // Loads the employees of one department into the menuChildName field and shows them in the
        // child list; an empty "root" array yields a single "全部" row carrying the given department
        // and enterprise ids but no userId key.
        AsyncHttpUtils client = new AsyncHttpUtils(BaiFangJiLuActivity.this);
        String url = ContentLink.URL_PATH + "/phone/findEmployeByCondition.action";
        RequestParams params = new RequestParams();

        params.put("enterpriseId", parmEmpId);
        params.put("deptId", parmDeptId);

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                e.printStackTrace();
                if (statusCode == 401 && !employeeRetried) {
                    employeeRetried = true;
                    AsyncHttpUtils.ExchangeToken(BaiFangJiLuActivity.this);
                    InitEmployeeData(parmEmpId, parmDeptId);
                } else {
                    employeeRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                // A success clears the resend guard for this request kind.
                employeeRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        jsonObject.getString("message");

                        if (return_status.equalsIgnoreCase("10000001")) {
                            JSONArray jsonArray = jsonObject
                                    .optJSONArray("root");
                            int iArrSize = jsonArray.length();

                            // The field gets a new list, so an adapter built earlier keeps its old
                            // rows until it is replaced below.
                            menuChildName = new ArrayList<Map<String, String>>();
                            menuChildName.clear();

                            if (jsonArray.length() != 0) {
                                for (int j = 0; j < iArrSize; j++) {
                                    JSONObject jsonItemObj = jsonArray
                                            .optJSONObject(j);
                                    String strEmployeeName = jsonItemObj
                                            .optString("chineseName");
                                    String strEmployeeCode = jsonItemObj
                                            .optString("code");
                                    String strEmployeeDeptId = jsonItemObj
                                            .optString("deptId");
                                    String strEmployeeEnterpriseId = jsonItemObj
                                            .optString("enterpriseId");

                                    // 添加employeeId
                                    String userId = jsonItemObj
                                            .optString("pkId");

                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("employee_name", strEmployeeName);
                                    map.put("employee_code", strEmployeeCode);
                                    map.put("employee_deptid", strEmployeeDeptId);
                                    // Unlike the department response, these rows carry the
                                    // employee's enterprise id.
                                    map.put("employee_enterpriseId",
                                            strEmployeeEnterpriseId);
                                    // 添加employeeId
                                    map.put("userId", userId);

                                    menuChildName.add(map);
                                }
                            } else {
                                // The placeholder row keeps the department and enterprise ids so a
                                // later pick still records where it came from.
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("employee_name", "全部");
                                map.put("employee_code", "");
                                map.put("employee_deptid", parmDeptId);
                                map.put("employee_enterpriseId", parmEmpId);
                                menuChildName.add(map);
                            }

                            childAdapter = new ChildAdapter(
                                    BaiFangJiLuActivity.this, menuChildName);

                            childListView.setAdapter(childAdapter);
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
     * The parameters hide the fields of the same names, so the request and any 401 resend use the
     * values passed in even if a field changes meanwhile.
     */
    private void initBaiFangData(final String parmIndex, final String selUser,
                                 final String selCustomer, final String selDate) {
        // Start "0" means a fresh list: earlier rows are dropped and the widget's index goes back
        // to 0; any other start appends.
        if ("0".equals(parmIndex)) {
            if (locData != null) {
                locData.clear();
            }
            swipeRefreshLayout.index = 0;
        }

        AsyncHttpUtils client = new AsyncHttpUtils(BaiFangJiLuActivity.this);
        String url = ContentLink.URL_PATH + "/phone/visit/CustomerVisitPage.action";
        RequestParams params = new RequestParams();

        // Pages are ten records long, starting at the given index.
        params.put("start", parmIndex);
        params.put("limit", "10");
        // 当前用户ID
        params.put("EMP_ID", userId);

        // Each filter is added only when it isn't the empty string; for example an "all customers"
        // pick sets selCustomer to "" and sends no customerId.
        if (!"".equals(sort)) {
            params.put("sort", sort);
        }
        if (!"".equals(dir)) {
            params.put("dir", dir);
        }

        // 按员工筛选
        if (!"".equals(selUser)) {
            // Only the employee filter changes whose records come back; EMP_ID above is always the
            // logged-in user.
            params.put("employeeId", selUser);
        }
        if (!"".equals(selCustomer)) {
            params.put("customerId", selCustomer);
        }

        if (!"".equals(selDate)) {
            params.put("month", selDate);
        }

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                e.printStackTrace();

                // After the one resend, a further failure shows the error text centred in rllCnt
                // and closes the loading dialog.
                if (statusCode == 401 && !baiFangRetried) {
                    baiFangRetried = true;
                    AsyncHttpUtils.ExchangeToken(BaiFangJiLuActivity.this);
                    initBaiFangData(parmIndex, selUser, selCustomer, selDate);
                } else {
                    baiFangRetried = false;
                    TextView tvNoData = new TextView(BaiFangJiLuActivity.this);
                    tvNoData.setTextColor(Color.BLACK);
                    tvNoData.setTextSize(18f);
                    tvNoData.setText("数据接受异常!");
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    rllCnt.addView(tvNoData, layoutParams);
                    progressDialog.dismiss();
                    // Builds the customer popup on this path as well, from whatever menuDataStatus
                    // holds at that moment, once the customer list exists.
                    if (menuDataStatus != null) {
                        initFilterStatusPopMenu();
                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                // A success clears the resend guard for this request kind.
                baiFangRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        String strTotalNums = jsonObject
                                .getString("totalProperty");

                        // A total of "0" hides the list and shows the no-data text before the
                        // result code is checked; the total is read first, so a missing
                        // "totalProperty" throws and nothing below runs.
                        if (strTotalNums.equalsIgnoreCase("0")) {
                            swipeRefreshLayout.setVisibility(View.GONE);
                            rllCnt.setVisibility(View.VISIBLE);
                            TextView tvNoData = new TextView(
                                    BaiFangJiLuActivity.this);
                            tvNoData.setTextColor(Color.BLACK);
                            tvNoData.setTextSize(18f);
                            tvNoData.setText("没有数据!");
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            UIUtil.showNoData(rllCnt, tvNoData, layoutParams);
                        } else {
                            // Any other result code returns here, leaving the list and the dialog
                            // as they are.
                            if (!return_status.equalsIgnoreCase("10000001")) {
                                return;
                            }
                            JSONArray jsonArray = jsonObject
                                    .optJSONArray("root");
                            int iArrSize = jsonArray.length();

                            // A non-empty page shows the list again in case an earlier response
                            // had switched to the no-data view.
                            if (iArrSize != 0) {
                                swipeRefreshLayout.setVisibility(View.VISIBLE);
                                rllCnt.setVisibility(View.GONE);

                                for (int i = 0; i < iArrSize; i++) {
                                    JSONObject jsonItemObj = jsonArray.optJSONObject(i);
                                    // Each item becomes a SelectValue: employeeImg goes to zd1,
                                    // createTime to zd2, locationArea to zd3 and remark to zd4.
                                    String name = jsonItemObj.optString("employeeName");
                                    String employeeImg = jsonItemObj.optString("employeeImg");
                                    String locationTime = jsonItemObj.optString("createTime");
                                    String locationArea = jsonItemObj.optString("locationArea");
                                    String remark = jsonItemObj.optString("remark");
                                    String result = jsonItemObj.optString("result");
                                    String visitType = jsonItemObj.optString("visit_type");
                                    String content = jsonItemObj.optString("content");
                                    String pkId = jsonItemObj.optString("pkId");

                                    SelectValue sv = new SelectValue();
                                    sv.setName(name);
                                    sv.setZd1(employeeImg);
                                    sv.setZd2(locationTime);
                                    sv.setZd3(locationArea);
                                    sv.setZd4(remark);
                                    sv.setResult(result);
                                    sv.setVisitType(visitType);
                                    sv.setPkId(pkId);

                                    sv.setContent(content);
                                    List<Object> list = new ArrayList<Object>();
                                    // The customer is stored as a one-element list holding a map
                                    // with "company" and "customer"; a missing "customer" object
                                    // gives two empty strings.
                                    JSONObject customerItemObj = jsonItemObj.optJSONObject("customer");
                                    String company = "";
                                    String customer = "";
                                    if (customerItemObj != null) {
                                        company = customerItemObj
                                                .optString("customer_name");
                                        customer = customerItemObj
                                                .optString("customer_man");
                                    }
                                    Map<String, String> m = new HashMap<String, String>();
                                    m.put("company", company);
                                    m.put("customer", customer);
                                    list.add(m);
                                    sv.setObj(list);

                                    // Attachments are split by file name into images and other
                                    // files, and each path is prefixed with the server root; with
                                    // two files where FileUtil.isImage accepts the first and
                                    // rejects the second, the record's image list holds the first
                                    // and its file list the second.
                                    JSONArray fileArray = jsonItemObj.optJSONArray("filepaths");
                                    List<Filepaths> imageList = new ArrayList<Filepaths>();
                                    List<Filepaths> fileList = new ArrayList<Filepaths>();
                                    if (fileArray != null && fileArray.length() > 0) {
                                        for (int j = 0; j < fileArray.length(); j++) {
                                            JSONObject jsonPathObj = fileArray.optJSONObject(j);
                                            Filepaths filePath = new Filepaths();
                                            String file_name = jsonPathObj.optString("file_name");
                                            String file_path = jsonPathObj.optString("file_path");
                                            filePath.setFile_path(ContentLink.URL_PATH + file_path);
                                            filePath.setFile_name(file_name);
                                            if (FileUtil.isImage(file_name)) {
                                                imageList.add(filePath);
                                                // The setter receives the same list object each
                                                // time, so setting it again after each add leaves it
                                                // holding every image; a record with no attachments
                                                // never calls either setter.
                                                sv.setImgList(imageList);
                                            } else {
                                                fileList.add(filePath);
                                                sv.setFileList(fileList);
                                            }
                                        }
                                    }
                                    // Records are appended in response order, so paged loads keep
                                    // the server's order.
                                    locData.add(sv);
                                }
                            } else {
                                // 如果本身没有内容，加入一个没有内容的视图
                                if (locData.size() <= 0) {
                                    // An empty page shows the no-data text only when nothing is
                                    // loaded at all; an empty load-more page keeps the rows
                                    // already shown.
                                    swipeRefreshLayout.setVisibility(View.GONE);
                                    rllCnt.setVisibility(View.VISIBLE);
                                    TextView tvNoData = new TextView(
                                            BaiFangJiLuActivity.this);
                                    tvNoData.setTextColor(Color.BLACK);
                                    tvNoData.setTextSize(18f);
                                    tvNoData.setText("没有数据!");
                                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                    UIUtil.showNoData(rllCnt, tvNoData, layoutParams);
                                }
                            }

                            // The adapter is told after the whole page is in locData, so the list
                            // redraws once per page.
                            baifangAdapter.notifyDataSetChanged();
                        }

                        // Reached on both the no-data path and the normal path, but not after the
                        // early return or a parse exception.
                        progressDialog.dismiss();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });

    }

    private void GetCustomerData() {
        // Fetches every customer in one request (start 0, limit 10000) for the customer filter,
        // then builds the customer popup from the result.
        AsyncHttpUtils client = new AsyncHttpUtils(
                BaiFangJiLuActivity.this);
        String url = ContentLink.URL_PATH + "/phone/new/customerPage.action";
        RequestParams params = new RequestParams();
        params.put("start", 0);
        params.put("limit", "10000");

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                e.printStackTrace();
                if (statusCode == 401 && !customerRetried) {
                    customerRetried = true;
                    AsyncHttpUtils.ExchangeToken(BaiFangJiLuActivity.this);
                    GetCustomerData();
                } else {
                    customerRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                // A success clears the resend guard for this request kind.
                customerRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);

                    // A new list is assigned before parsing, so a non-200 status leaves an empty
                    // list and a parse error leaves the rows read so far.
                    menuDataStatus = new ArrayList<Map<String, String>>();
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        // A result other than "10000001" returns from onSuccess, which also skips
                        // building the popup at the end.
                        if (!return_status.equalsIgnoreCase("10000001")) {
                            return;
                        }
                        JSONArray jsonArray = jsonObject
                                .optJSONArray("root");
                        int iArrSize = jsonArray.length();

                        // add all
                        Map<String, String> map0 = new HashMap<String, String>();
                        // Row 0 has an empty id, so picking it drops the customer filter.
                        map0.put("customer_name", "所有客户");
                        map0.put("customer_person", "");
                        map0.put("customer_id", "");
                        menuDataStatus.add(map0);

                        for (int i = 0; i < iArrSize; i++) {
                            JSONObject jsonItemObj = jsonArray
                                    .optJSONObject(i);
                            String strCustomerName = jsonItemObj
                                    .optString("customer_name");
                            String strCustomerPson = jsonItemObj
                                    .optString("customer_man");
                            String strCustomerID = jsonItemObj
                                    .optString("pkId");

                            Map<String, String> map = new HashMap<String, String>();
                            map.put("customer_name", strCustomerName);
                            map.put("customer_person", strCustomerPson);
                            map.put("customer_id", strCustomerID);
                            menuDataStatus.add(map);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs for any success status except the early return, so the popup appears even
                // if the list holds only some rows or none.
                initFilterStatusPopMenu();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // 注销广播
        unregisterReceiver(mReceiver);
        // Pairs with registerReceiver in initView; unregistering a receiver that isn't registered
        // would throw IllegalArgumentException.
        super.onDestroy();
    }

    /**
     * Handles department taps: row 0 drops the employee filter and reloads at once, while any
     * other row only fills the child list with that department's employees and waits for an
     * employee to be picked.
     */
    class MyDeptItemClick implements OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Row 0 is the "全部" row, so the employee filter fields are cleared, the child list is
            // emptied and the label is reset before reloading.
            if (position == 0) {
                mPopupWindow.dismiss();

                gEmployeeCode = "";
                gEmployeeName = "";
                gDate = "";
                gDeptId = "";
                gEnterpriseId2 = "";
                selUser = "";

                childAdapter = new ChildAdapter(BaiFangJiLuActivity.this,
                        new ArrayList<Map<String, String>>());
                childListView.setAdapter(childAdapter);

                txtFilterDept.setText("所属部门");

                initBaiFangData("0", selUser, selCustomer, selDate);
            } else {
                // The position indexes menuDataDept, the same list the group adapter was built
                // from, so row and department line up; a department without a renyuanMap entry
                // gives a null list here.
                menuChildName = renyuanMap.get(menuDataDept.get(position).get(
                        "dept_id"));
                childAdapter = new ChildAdapter(BaiFangJiLuActivity.this,
                        menuChildName);
                childListView.setAdapter(childAdapter);
            }

            if (groupAdapter != null) {
                // The tapped row is marked as selected and the list is redrawn so the highlight
                // moves.
                groupAdapter.setSelectedPosition(position);
                groupAdapter.notifyDataSetChanged();
            }
        }
    }
}
