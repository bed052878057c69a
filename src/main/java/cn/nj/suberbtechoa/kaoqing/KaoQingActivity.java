/*
 * Shows attendance statistics for a date range and a department, loaded from the server and
 * filtered through a date dialog and a department popup. onCreate picks a default range and
 * timeType. initView then reads the logged-in user and permission level from shared preferences,
 * builds the filters and starts the department request. The first statistics search runs only when
 * that request succeeds. Each search clears the shared list, posts the range and optional
 * department, and fills the list from the reply, while a sequence counter drops replies to older
 * searches. Tapping a row, the info bar or the people bar opens another screen, passing the
 * current range and timeType as extras.
 */
package cn.nj.suberbtechoa.kaoqing;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.address.AddressBook_PeopleActivity;
import cn.nj.suberbtechoa.kaoqing.adapter.KaoQingDeptAdapter;
import cn.nj.suberbtechoa.main.fragment.MainFragment;
import cn.nj.suberbtechoa.model.EnterpriceInfo;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.CalendarUtil;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.SharedPerferenceUtil;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.BeDateDialog;
import cn.nj.suberbtechoa.widget.datepicker.views.DatePicker;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 考勤统计列表页面
 */
public class KaoQingActivity extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private BeDateDialog bd;
    /**
     * Registered for connectivity changes in initView and unregistered in onDestroy, so the two
     * calls must stay paired.
     */
    NetReceiver mReceiver = new NetReceiver();
    IntentFilter mFilter = new IntentFilter();
    String gUserCode, gCurDate, gUserId;
    private KaoQingDeptAdapter menuDeptAdapter;
    private EnterpriceInfo info;
    private DatePicker datepicker;
    private PopupWindow popDeptMenu;
    private PopupWindow popDateMenu;
    /**
     * Rows of the department popup, each a map with "dept_id" and "dept_name". Index 0 is the
     * all-departments entry added in InitDeptData.
     */
    private List<Map<String, String>> menuDataDept;
    /**
     * An empty string or "-1" makes searchData leave dept_id out of the request.
     */
    String gCurDeptId = "";
    private String gEnterpriseId;
    private Dialog progressDialog;
    private TextView txtFilterDept;
    private ImageView imgFilterDept, imgFilterDate;
    private LinearLayout llFilterDept;
    private LinearLayout llFilterDate;
    private TextView txtFilterDate;
    private ListView popDeptListView;
    private RelativeLayout rll_my_info, rll_ok;
    private ListView lv;
    private DataAdapter dataAdapter;
    /**
     * Backing list of DataAdapter. searchData clears it and refills it, so the adapter and this
     * field must stay the same instance.
     */
    private List<Map<String, String>> list;
    /**
     * Incremented by every searchData call. A callback acts only if the sequence it captured still
     * equals this value, meaning it belongs to the newest search.
     */
    private int searchSeq;
    /**
     * Permission level parsed from the module function level. 1 allows the department popup, 2 or
     * 3 lock the screen to the user's own department, and 0 stays when the level is empty.
     */
    private int iEmployeeRoleID = 0;
    /**
     * One-shot flags for the 401 retry: set before resending and cleared by the next success or by
     * a failure that is not retried.
     */
    private boolean searchRetried = false;
    private boolean deptRetried = false;

    private CalendarUtil calendarUtil;
    private boolean isToday;
    /**
     * Code from "0" to "5" that setSelectType turns into a label. Any other value shows the
     * custom-period label. It is also passed to other screens as "isMonth".
     */
    private String timeType; // 选择的时间
    private String gBeginTime, gEndTime; // 选择的开始时间 结束时间

    private String gTitle = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_kaoqing2);

        // 获取点击跳转页面的Title
        gTitle = TextUtils.getNotEmptyString(getIntent().getStringExtra("title"));

        // 得到当月一号
        calendarUtil = new CalendarUtil();
        // Start of the default range unless today is the first of the month. isToday is false
        // here, so the end comes from getyd rather than from today's date.
        String strDateBasic = calendarUtil.getFirstDayOfMonth();
        isToday = false;

        // 判断是否是本月第一天
        int day = Integer.parseInt(new CalendarUtil().getNowTime("yyyy-MM-dd").split("-")[2]);

        // On the first day of the month the current month would hold only today, so the range
        // becomes the whole previous month and timeType is "5", labelled as last month.
        if (day == 1) {
            // 返回上个月 1号 到 上个月的月末时间
            timeType = "5";
            gBeginTime = new CalendarUtil().getPreviousMonthFirst(); // 上月第一天
            gEndTime = new CalendarUtil().getPreviousMonthEnd(); // 上月最后一天
        } else {
            String endDate = "";
            if (isToday) {
                endDate = calendarUtil.getNowTime("yyyy-MM-dd");
            } else {
                endDate = calendarUtil.getyd(null).trim();
            }
            gBeginTime = strDateBasic;
            gEndTime = endDate;
            timeType = "4";
        }


        // The optional "title" extra replaces the header text. getNotEmptyString guards against a
        // missing extra.
        if (!TextUtils.isEmptyString(gTitle)) {
            ((TextView)findViewById(R.id.txt_tips)).setText(gTitle);
        }
        // initView must come before setSelectType, because txtFilterDate is only looked up there.
        // setSelectType also overwrites the month label set in initFilterDatePopMenu.
        initView();
        setSelectType();
    }

    /**
     * 设置按钮展示，根据点击不同的item 改变 timeType的类型
     */
    private void setSelectType() {
        // Maps timeType to the date filter label. It is called at start-up and after each date
        // dialog selection.
        if ("0".equals(timeType)) {
            txtFilterDate.setText("今天");

        } else if ("1".equals(timeType)) {
            txtFilterDate.setText("昨天");

        } else if ("2".equals(timeType)) {
            txtFilterDate.setText("本周");

        } else if ("3".equals(timeType)) {
            txtFilterDate.setText("上周");

        } else if ("4".equals(timeType)) {
            txtFilterDate.setText("本月");

        } else if ("5".equals(timeType)) {
            txtFilterDate.setText("上月");

        } else {
            txtFilterDate.setText("时间段");
        }
    }

    /**
     * 初始化页面
     */
    private void initView() {
        // Company info read from preferences. Its enterprise name is later sent as the "company"
        // extra when opening the people screen.
        info = (EnterpriceInfo) SharedPerferenceUtil.readObject(this, SharedPerferenceUtil.QIYEINFO,
                SharedPerferenceUtil.QIYEINFO_OBJ);


        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(mReceiver, mFilter);

        // 初始化登录信息
        SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
        String strUsrCode = sp.getString("my_user_code", "");

        gUserCode = strUsrCode;
        gUserId = sp.getString("my_user_id", "");
        String strEnterpriseId = sp.getString("my_enterprise_id", "");
        gEnterpriseId = strEnterpriseId;
        String strDeptId = sp.getString("my_employee_dept_id", "");
        String strDeptName = sp.getString("my_depment_name", "");
        sp.getString("my_employee_role_id", "");
        // Function level of module "0103" under "01". A non-empty value must be numeric, or
        // parseInt throws during start-up.
        String func_lev = MainFragment.getModuleFunLev(this, "01", "0103");


        if (!func_lev.equalsIgnoreCase("")) {

            iEmployeeRoleID = Integer.parseInt(func_lev);

        }

        ImageView img_back = (ImageView) findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }
        });
        llFilterDept = (LinearLayout) findViewById(R.id.filter_depment);
        llFilterDept.setOnClickListener(this);
        txtFilterDept = (TextView) findViewById(R.id.txt_filter_depment);
        imgFilterDept = (ImageView) findViewById(R.id.img_filter_depment);
        imgFilterDept.setBackgroundResource(R.drawable.icon_arrow_down);

        llFilterDate = (LinearLayout) findViewById(R.id.filter_date);
        llFilterDate.setOnClickListener(this);
        txtFilterDate = (TextView) findViewById(R.id.txt_filter_date);
        imgFilterDate = (ImageView) findViewById(R.id.img_filter_date);
        imgFilterDate.setBackgroundResource(R.drawable.icon_arrow_down);

        rll_my_info = (RelativeLayout) findViewById(R.id.rll_my_info);
        rll_my_info.setOnClickListener(this);

        lv = (ListView) findViewById(R.id.lv);
        lv.setOnItemClickListener(this);
        list = new ArrayList<Map<String, String>>();
        dataAdapter = new DataAdapter(this, list);
        lv.setAdapter(dataAdapter);

        rll_ok = (RelativeLayout) findViewById(R.id.rll_ok);
        rll_ok.setOnClickListener(this);

        // For levels 2 and 3 the people button is hidden and the department is fixed to the user's
        // own. gCurDeptId is set here, before InitDeptData, so the first search already filters on
        // it.
        if ((iEmployeeRoleID == 2) || (iEmployeeRoleID == 3)) {
            // 权限级别为2或3时不显示员工选择，只看本部门
            rll_ok.setVisibility(View.GONE);
            gCurDeptId = strDeptId;
            txtFilterDept.setText(strDeptName);
        }

        // A single loading dialog is reused by every search. searchData shows it and the callbacks
        // dismiss it.
        progressDialog = new Dialog(this, R.style.progress_dialog);
        progressDialog.setContentView(R.layout.dialog_progress);
        progressDialog.setCancelable(true);
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView msg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
        msg.setText("努力加载中");

        // Runs last because the popups use txtFilterDate and imgFilterDept, and the department
        // reply needs popDeptListView.
        initFilterMenu(strEnterpriseId);
    }

    @Override
    public void onClick(View v) {
        // Handles the date filter, the department filter, the own-info bar and the people bar.
        // Every branch carries the current gBeginTime, gEndTime and timeType onward.
        switch (v.getId()) {
            case R.id.filter_date:
                bd = new BeDateDialog();
                bd.setFormat("yyyy-MM-dd");
                bd.setShowFormat("yyyy-MM-dd");
                bd.setSelectToday(isToday);
                // The dialog receives only the date part before the first space. A value without a
                // space is passed whole.
                bd.setDate(gBeginTime.split(" ")[0], gEndTime.split(" ")[0], timeType);
                bd.setDateSelected(new BeDateDialog.DateSelected() {
                    @Override
                    public void onSelected(String beginDate,
                                           String endDate, String timeType) {
                        // The chosen range and type replace the screen state before setSelectType
                        // and the new search read them. The search keeps the current department.
                        KaoQingActivity.this.timeType = timeType;
                        gBeginTime = beginDate;
                        gEndTime = endDate;
                        setSelectType();
                        searchData(gUserId, gCurDeptId, KaoQingActivity.this.timeType);
                    }
                });
                bd.show(getSupportFragmentManager(), "all");
                break;
            case R.id.filter_depment:
                // Only level 1 opens the department list. Levels 2 and 3 get a toast, and any
                // other level does nothing.
                if (iEmployeeRoleID == 1) {
                    imgFilterDept.setBackgroundResource(R.drawable.icon_arrow_up);
                    txtFilterDept.setTextColor(getResources().getColor(R.color.syscolor));
                    // Dropped 2 pixels below the filter bar. The arrow and text colour set here
                    // are restored by the popup's dismiss listener.
                    popDeptMenu.showAsDropDown(llFilterDept, 0, 2);
                } else {
                    if ((iEmployeeRoleID == 2) || (iEmployeeRoleID == 3)) {
                        ToastUtils.showToast(getBaseContext(), "您没有权限使用此功能!");
                    }
                }
                break;

            case R.id.rll_my_info:
                Intent myInfoIntent = new Intent(this, PeopleInfoActivity.class);
                // Passes a truncated form of the begin time as "date" together with the full begin
                // and end times and the type code.
                myInfoIntent.putExtra("date", gBeginTime.split(" ")[0].substring(0, gBeginTime.lastIndexOf("-")));
                myInfoIntent.putExtra("beginTime", gBeginTime);
                myInfoIntent.putExtra("endTime", gEndTime);
                myInfoIntent.putExtra("isMonth", timeType);
                startActivity(myInfoIntent);
                break;
            case R.id.rll_ok:
                Intent intent = new Intent(this, AddressBook_PeopleActivity.class);
                intent.putExtra("lastpage", "KAOQINSEARCH");
                intent.putExtra("date", gBeginTime.split(" ")[0].substring(0, gBeginTime.lastIndexOf("-")));// 选择的时间
                intent.putExtra("isMonth", timeType);
                intent.putExtra("beginTime", gBeginTime); // 开始时间
                intent.putExtra("endTime", gEndTime); // 结束时间
                // info comes from stored preferences and is dereferenced directly, so the company
                // object must have been saved before this screen opens.
                intent.putExtra("company", info.getEnterpriseName());
                intent.putExtra("flag", 2);
                startActivity(intent);
                break;

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Rows map one-to-one to list entries built in searchData's success handler.
        Map<String, String> map = list.get(position);

        // Rows with a count of "0" do nothing. A missing count is stored as an empty string by
        // optString, so such a row still opens the detail screen.
        if ("0".equals(map.get("count"))) {
            return;
        }

        String deptId = map.get("deptId");
        String searchDate = map.get("searchDate");
        // Cuts a date to year and month when its first token has three dash parts. For example,
        // "YYYY-MM-DD 00:00:00" becomes "YYYY-MM". Other shapes pass through unchanged.
        if (!TextUtils.isEmptyString(searchDate)) {
            if (searchDate.split(" ")[0].split("-").length == 3) {
                searchDate = searchDate.split(" ")[0].split("-")[0] + "-"
                        + searchDate.split(" ")[0].split("-")[1];
            }
        }

        String type = map.get("type");
        Intent intent = new Intent(this, KaoQingTypeListActivity.class);
        intent.putExtra("deptId", deptId);
        intent.putExtra("searchDate", searchDate);
        intent.putExtra("isMonth", timeType);
        intent.putExtra("beginTime", gBeginTime); // 开始时间
        intent.putExtra("endTime", gEndTime); // 结束时间
        intent.putExtra("type", type);
        startActivity(intent);
    }

    /**
     * 初始化下部弹出菜单
     *
     * @param strEnterpriseId
     */
    private void initFilterMenu(String strEnterpriseId) {
        // The date popup is built first; it resets menuDataDept to an empty list. The department
        // popup must exist before InitDeptData, whose reply sets its adapter.
        initFilterDatePopMenu();
        initFilterDeptPopMenu();
        InitDeptData(strEnterpriseId);
    }

    /**
     * 初始化过滤部门
     */
    private void initFilterDeptPopMenu() {

        View contentView = View.inflate(this, R.layout.popwin_supplier_list,
                null);
        popDeptMenu = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        popDeptMenu.setOutsideTouchable(true);
        // A background drawable together with setOutsideTouchable lets a touch outside the popup
        // dismiss it.
        popDeptMenu.setBackgroundDrawable(new BitmapDrawable());
        popDeptMenu.setFocusable(true);
        popDeptMenu.setAnimationStyle(R.style.popwin_anim_style);
        popDeptMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                imgFilterDept.setBackgroundResource(R.drawable.icon_arrow_down);
                txtFilterDept.setTextColor(Color.parseColor("#444444"));
            }
        });

        popDeptListView = (ListView) contentView.findViewById(R.id.popwin_supplier_list_lv);

        View popBottom;
        // The area below the list also closes the popup, without changing the selection.
        popBottom = contentView.findViewById(R.id.popwin_supplier_list_bottom);
        popBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popDeptMenu.dismiss();
            }
        });

        popDeptListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                                    long id) {
                popDeptMenu.dismiss();
                // pos indexes menuDataDept. Picking position 0 sets gCurDeptId to "-1", so the
                // following search omits dept_id and covers all departments.
                String strDeptName = menuDataDept.get(pos).get("dept_name");
                String strDeptId = menuDataDept.get(pos).get("dept_id");
                gCurDeptId = strDeptId;
                txtFilterDept.setText(strDeptName);
                searchData(gUserId, gCurDeptId, timeType);
            }
        });

    }

    /**
     * Posts one statistics query. parmDeptId controls only the dept_id parameter, while the range
     * always comes from the fields gBeginTime and gEndTime, and the type argument is reused only
     * when retrying.
     */
    private void searchData(String parmEmpId, String parmDeptId, String type) {
        AsyncHttpUtils client = new AsyncHttpUtils(this);

        String url = ContentLink.URL_PATH + "/phone/entAttdcUserDefinedReport.action";

        RequestParams params = new RequestParams();// 设置请求参数
        params.put("EMP_ID", parmEmpId); // 员工ID
        // For example, "" or "-1" sends no dept_id, while "12" sends dept_id=12.
        if (!"".equals(parmDeptId)) {
            if (!"-1".equals(parmDeptId)) {
                params.put("dept_id", parmDeptId);// 部门ID
            }
        }
        params.put("startSearchDate", gBeginTime); // 参数从开始日期跟截止日期
        params.put("endSearchDate", gEndTime); // 参数从开始日期跟截止日期

        // The list is cleared and the adapter notified before the request. Responses to an older
        // request are ignored.
        final int seq = ++searchSeq;
        // The list empties at once, so while the request is pending the screen shows no rows
        // rather than the previous results.
        list.clear();//清
        dataAdapter.notifyDataSetChanged();
        progressDialog.show();
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // A stale failure returns here, so it neither dismisses the dialog nor retries.
                // The newer search owns both.
                if (seq != searchSeq) {
                    return;
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // On 401 the token is exchanged and the same query is sent again once with the
                // same arguments; a second 401 in a row is not resent.
                if (statusCode == 401 && !searchRetried) {
                    searchRetried = true;
                    System.out.println("token发生交换");
                    AsyncHttpUtils.ExchangeToken(KaoQingActivity.this);
                    searchData(parmEmpId, parmDeptId, type);
                } else {
                    searchRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                // Reset before the staleness check, so even a superseded success re-arms the 401
                // retry.
                searchRetried = false;

                if (seq != searchSeq) {
                    return;
                }
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        // A missing "result" throws and is caught below. Any other result value
                        // leaves the list empty, since it was cleared before the request.
                        if (jsonObject.getString("result").equalsIgnoreCase("10000001")) {
                            // 加载统计结果
                            JSONArray jsonArray = jsonObject
                                    .optJSONArray("root");
                            // If "root" is absent, optJSONArray yields null and the exception from
                            // length() lands in the general catch, leaving the list empty.
                            int iArrSize = jsonArray.length();
                            for (int i = 0; i < iArrSize; i++) {

                                JSONObject jsonItemObj = jsonArray
                                        .optJSONObject(i);
                                // Each field falls back to an empty string when absent, so every
                                // row map holds all four keys.
                                String dept_id = jsonItemObj.optString("dept_id");
                                String searchDate = jsonItemObj
                                        .optString("searchDate");
                                String type = jsonItemObj.optString("type");
                                String manCount = jsonItemObj
                                        .optString("manCount");
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("deptId", dept_id);
                                map.put("searchDate", searchDate);
                                map.put("type", type);
                                map.put("count", manCount);
                                list.add(map);
                            }
                            // Notified once after all rows are added, rather than per row.
                            dataAdapter.notifyDataSetChanged();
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
     * 加载部门数据
     *
     * @param parmEmpId
     */
    private void InitDeptData(String parmEmpId) {
        // Fetches the department list for the popup. The request sends the field gEnterpriseId;
        // the parameter is only handed on when the call is retried.
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/getadlist.action";

        RequestParams params = new RequestParams();// 设置请求参数
        params.put("enterpriseId", gEnterpriseId);

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // Same one-shot 401 handling as searchData, but with its own flag, so a department
                // retry and a search retry do not block each other.
                if (statusCode == 401 && !deptRetried) {
                    deptRetried = true;
                    System.out.print("token发生交换");
                    AsyncHttpUtils.ExchangeToken(KaoQingActivity.this);
                    InitDeptData(parmEmpId);
                } else {
                    deptRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                deptRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        // "message" is required: if it is missing, getString throws and neither
                        // the popup list nor the first search is built.
                        jsonObject.getString("message");
                        if (return_status.equalsIgnoreCase("10000001")) {
                            // 加载人员部门信息表
                            JSONArray jsonArray = jsonObject
                                    .optJSONArray("telList");
                            int iArrSize = jsonArray.length();

                            Map<String, String> map;
                            // A new list is built on every success, and the popup adapter is
                            // replaced to match it.
                            menuDataDept = new ArrayList<Map<String, String>>();
                            // 首先增加所有部门信息
                            map = new HashMap<String, String>();
                            // The synthetic "-1" entry comes first, so popup positions for real
                            // departments start at 1.
                            map.put("dept_id", "-1");
                            map.put("dept_name", "所有部门");
                            menuDataDept.add(map);
                            for (int i = 0; i < iArrSize; i++) {// 获取信息
                                JSONObject jsonItemObj = jsonArray
                                        .optJSONObject(i);
                                String strDeptId = jsonItemObj
                                        .optString("deptId"); // 部门id
                                String strDeptName = jsonItemObj
                                        .optString("deptname");
                                if (gCurDeptId.equals(strDeptId)) {
                                }

                                map = new HashMap<String, String>();
                                map.put("dept_id", strDeptId);
                                map.put("dept_name", strDeptName);

                                menuDataDept.add(map);
                            }
                            menuDeptAdapter = new KaoQingDeptAdapter(
                                    KaoQingActivity.this, menuDataDept);
                            popDeptListView.setAdapter(menuDeptAdapter); // 下拉列表

                            // The first statistics search starts here, so if the department
                            // request never succeeds, the statistics list stays empty until a
                            // filter is changed.
                            searchData(gUserId, gCurDeptId, timeType);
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
     * Builds a popup offering the current month and the three before it. Picking one dismisses the
     * popup and changes only the label; no search is sent.
     */
    private void initFilterDatePopMenu() {
        View contentView = View.inflate(this, R.layout.popwin_supplier_list,
                null);
        ListView popDateListView = (ListView) contentView
                .findViewById(R.id.popwin_supplier_list_lv);
        List<String> list = new ArrayList<String>();
        list.add(CalendarUtil.getMonth(0));
        list.add(CalendarUtil.getMonth(-1));
        list.add(CalendarUtil.getMonth(-2));
        list.add(CalendarUtil.getMonth(-3));

        // The current month label shown here is replaced when onCreate calls setSelectType after
        // initView returns.
        txtFilterDate.setText(list.get(0));
        KaoQingDateAdapter adapter = new KaoQingDateAdapter(this, list);
        popDateListView.setAdapter(adapter);
        // This empty list serves as the department rows until InitDeptData replaces it.
        menuDataDept = new ArrayList<Map<String, String>>();
        popDateMenu = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        popDateMenu.setOutsideTouchable(true);
        popDateMenu.setBackgroundDrawable(new BitmapDrawable());
        popDateMenu.setFocusable(true);
        popDateMenu.setAnimationStyle(R.style.popwin_anim_style);
        popDateMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                imgFilterDate.setBackgroundResource(R.drawable.icon_arrow_down);
                txtFilterDate.setTextColor(Color.parseColor("#444444"));
            }
        });
        popDateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                popDateMenu.dismiss();
                txtFilterDate.setText(list.get(position));
            }
        });
    }

    /**
     * Row adapter over the shared result list. Each row shows the report type through
     * Dictionary.getAttdcReport and the count followed by "人".
     */
    class DataAdapter extends ArrayAdapter<Map<String, String>> {
        private Context context;

        public DataAdapter(Context context, List<Map<String, String>> objects) {
            super(context, 0, objects);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call, so convertView is never used here.
            View view = LayoutInflater
                    .from(context)
                    .inflate(R.layout.activity_kaoqing_item, null);
            TextView txt_type = (TextView) view.findViewById(R.id.txt_type);
            TextView txt_num = (TextView) view.findViewById(R.id.txt_num);
            Map<String, String> map = getItem(position);
            txt_type.setText(Dictionary.getAttdcReport(map.get("type")));
            txt_num.setText(map.get("count") + "人");
            return view;
        }

    }

    /**
     * Adapter for the month strings of the date popup. It inflates a row only when convertView is
     * null and otherwise rebinds the recycled row.
     */
    class KaoQingDateAdapter extends ArrayAdapter<String> {
        private Context context;

        public KaoQingDateAdapter(Context context, List<String> list) {
            super(context, 0, list);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.item_listview_popwin, null);
            }

            TextView tv1 = (TextView) convertView
                    .findViewById(R.id.listview_popwind_tv);
            tv1.setText(getItem(position));
            return convertView;
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the registerReceiver call from initView. The loading dialog is then dismissed if
        // still visible, so it does not outlive the activity.
        unregisterReceiver(mReceiver);
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
