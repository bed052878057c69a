/*
 * Shows one employee's attendance summary for a date range and lets the user drill into each
 * category's day-by-day records. onCreate reads the employee id, range, range type and an optional
 * category to auto-expand from the launching intent. initView then binds the views, may replace
 * the range in initFilterDatePopMenu, and calls initData. initData posts the range to the summary
 * endpoint and, when the response has a root object, builds ten SelectValue rows with codes "1" to
 * "10" that addPatientItem renders and openItem can expand. Tapping a row fetches its records
 * through getChildData, caches them in childMap by code, and renders them through showSelectedItem
 * and addItem. Choosing a new range from the date dialog or the month popup updates gBeginTime,
 * gEndTime and timeType and reruns initData, which also empties the cache.
 */
package cn.nj.suberbtechoa.kaoqing;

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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.kaoqing.adapter.KaoQingDateAdapter;
import cn.nj.suberbtechoa.model.SelectValue;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.CalendarUtil;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.widget.BeDateDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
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
 * Handles clicks for the date label, its arrow and the rll_ok button; the back button and each
 * summary row install their own listeners.
 */
public class PeopleInfoActivity extends FragmentActivity implements View.OnClickListener {

    private ImageView iv_jt, ivHead;

    /**
     * Category code of the row to expand automatically after each summary load; empty means none.
     * It comes from the intent's key extra translated by Dictionary.getXiangqingTypeForNum and is
     * compared with SelectValue codes in openItem.
     */
    private String key = "";

    private TextView txt_name, txt_dept, txt_yinchuqingnum, txt_date;

    private LinearLayout layout_content;

    /**
     * isSel comes from the intent and makes initFilterDatePopMenu replace the incoming range with
     * this or last month. isToday is handed to the date dialog and, when true, ends the
     * current-month range on today.
     */
    private boolean isSel, isToday;

    /**
     * Registered in initView for connectivity changes and unregistered in onDestroy; the two calls
     * must stay paired, because unregisterReceiver throws for a receiver that is not registered.
     */
    NetReceiver mReceiver = new NetReceiver();  //广播监听类
    IntentFilter mFilter = new IntentFilter();

    // 0=今天；1=昨天；2=本周；3=上周；4=本月；5=上月；其他=时间段
    private String strDate = "", userId, userName, img, deptname, timeType;

    /**
     * Summary rows in display order. Cleared at the start of every initData and refilled only from
     * a successful response; openItem and addPatientItem both depend on this order.
     */
    private List<SelectValue> list;

    private RelativeLayout layout_geren, rll_ok;

    /**
     * Month picker popup built once in initFilterDatePopMenu; its item handler rewrites the range
     * and reloads.
     */
    private PopupWindow popDateMenu;

    /**
     * Epoch milliseconds of the start of the current month, found by formatting now as yyyy-MM and
     * parsing it back, which drops the day and time; stays 0 if parsing fails.
     */
    long gLTime = 0;

    /**
     * Logged-in user's id from the myuser preferences, or empty when none is stored; used as the
     * employee when the intent has no userId.
     */
    String gUserId;

    private Dialog progressDialog;

    /**
     * Detail records per category code for the current range. initData replaces it with a new
     * empty map on every load, so nothing cached for an earlier range is reused.
     */
    private Map<String, List<Object>> childMap;

    private BeDateDialog bd;

    /**
     * Range sent as startSearchDate and endSearchDate. The format depends on the source: the date
     * dialog supplies yyyy-MM-dd, while the month popup appends " 00:00" and " 23:59", which is
     * why onClick splits on a space before passing them back to the dialog.
     */
    private String gBeginTime, gEndTime;
    /**
     * One-shot guards for the 401 retry in initData and getChildData: set before the retry,
     * cleared on any success or on a second failure, so a request is re-sent at most once per
     * failure.
     */
    private boolean initRetried = false;
    private boolean childRetried = false;

    /**
     * Writes the label for timeType to txt_date. Any code outside "0" to "5", including null,
     * shows 时间段, the custom-range label. It needs txt_date bound, so it only runs after initView
     * has found that view.
     */
    private void setSelectType() {
        if ("0".equals(timeType)) {
            txt_date.setText("今天");
        } else if ("1".equals(timeType)) {
            txt_date.setText("昨天");
        } else if ("2".equals(timeType)) {
            txt_date.setText("本周");
        } else if ("3".equals(timeType)) {
            txt_date.setText("上周");
        } else if ("4".equals(timeType)) {
            txt_date.setText("本月");
        } else if ("5".equals(timeType)) {
            txt_date.setText("上月");
        } else {
            txt_date.setText("时间段");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_people_info);
        // Only this line assigns isToday, so the current-month range in initFilterDatePopMenu ends
        // on CalendarUtil.getyd(null) rather than on today.
        isToday = false;
        // 入参员工id和年月日
        Intent intent = getIntent();
        userId = intent.getStringExtra("userId"); //员工id
        strDate = intent.getStringExtra("date");
        // The isMonth extra carries the range type code used by setSelectType, not a boolean.
        timeType = intent.getStringExtra("isMonth");
        isSel = intent.getBooleanExtra("isSel", false);
        gBeginTime = intent.getStringExtra("beginTime");
        gEndTime = intent.getStringExtra("endTime");
        key = Dictionary.getXiangqingTypeForNum(intent.getStringExtra("key"));

        initView();
    }

    private void initView() {

        //检查网络状态
        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(mReceiver, mFilter);

        // 读取登录信息
        SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
        // Empty string when nothing is stored; with no userId extra, that empty value becomes
        // EMP_ID in every request.
        gUserId = sp.getString("my_user_id", "");
        sp.getString("my_depment_name", "");
        sp.getString("my_employee_name", "");
        sp.getString("my_employee_pic", "");

        // 返回按钮
        ImageView img_back = (ImageView) findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
        String strCurTime = sdf.format(d);

        try {
            Date dd = sdf.parse(strCurTime);
            gLTime = dd.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // 带出申请
        rll_ok = (RelativeLayout) findViewById(R.id.rll_ok);
        // Opens KaoQingXiangQinActivity with the current person and range; see the rll_ok case in
        // onClick.
        rll_ok.setOnClickListener(this);

        layout_geren = (RelativeLayout) findViewById(R.id.layout_geren);
        ivHead = (ImageView) findViewById(R.id.img_head);
        txt_name = (TextView) findViewById(R.id.txt_name);
        txt_dept = (TextView) findViewById(R.id.txt_dept);

        txt_date = (TextView) findViewById(R.id.txt_date);
        iv_jt = (ImageView) findViewById(R.id.iv_jt);

        txt_name.setText("");  //初始化人员信息
        txt_dept.setText("");

        txt_yinchuqingnum = (TextView) findViewById(R.id.txt_yinchuqingnum);

        txt_date.setOnClickListener(this);
        iv_jt.setOnClickListener(this);

        // One dialog is shared by both requests: shown before each post and dismissed in the
        // callbacks. It is cancelable, so the user can close it while a request is pending.
        progressDialog = new Dialog(this, R.style.progress_dialog);
        progressDialog.setContentView(R.layout.dialog_progress);
        progressDialog.setCancelable(true);
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView msg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
        msg.setText("努力加载中");

        // Without a userId extra the screen shows the logged-in user, and strDate becomes the
        // current month in sdf's yyyy-MM form.
        if (userId == null) {
            userId = gUserId;
            strDate = sdf.format(d);
        }
        // Must run after txt_date and iv_jt are bound, because it writes to them, and before
        // initData, because it may replace gBeginTime, gEndTime and timeType for the first
        // request.
        initFilterDatePopMenu();

        layout_content = (LinearLayout) findViewById(R.id.layout_content);
        // Created before initData, which clears it and then fills it in the response callback.
        list = new ArrayList<SelectValue>();
        initData();
    }

    // 时间段菜单
    private void initFilterDatePopMenu() {
        View contentView = View.inflate(this, R.layout.popwin_supplier_list, null);
        final ListView popDateListView = (ListView) contentView.findViewById(R.id.popwin_supplier_list_lv);
        // Four month entries from CalendarUtil.getMonth with offsets 0 to -3. The item handler
        // splits each entry on '-' into year and month, so entries must be year-month strings.
        // This local list shadows the list field.
        final List<String> list = new ArrayList<String>();
        list.add(CalendarUtil.getMonth(0));
        list.add(CalendarUtil.getMonth(-1));
        list.add(CalendarUtil.getMonth(-2));
        list.add(CalendarUtil.getMonth(-3));
        // With isSel the incoming range and type are replaced: on the first day of a month the
        // previous whole month is used, otherwise the current month from its first day.
        if(isSel){
            String time = new CalendarUtil().getNowTime("yyyy-MM-dd");
            // Day of month taken from the third dash-separated part of the yyyy-MM-dd string; a
            // string ending in "-01" gives 1 and selects the previous-month branch.
            int day = Integer.parseInt(time.split("-")[2]);

            if(day == 1) {  //如果是1号，则返回上月
                timeType = "5";
                txt_date.setText("上月");
                txt_date.setVisibility(View.VISIBLE);
                iv_jt.setVisibility(View.VISIBLE);

                gBeginTime = new CalendarUtil().getPreviousMonthFirst();   //返回上月第一天日期
                gEndTime = new CalendarUtil().getPreviousMonthEnd();   //返回上月最后一天日期

            }else{  //本月
                timeType = "4";
                txt_date.setText("本月");
                txt_date.setVisibility(View.VISIBLE);
                iv_jt.setVisibility(View.VISIBLE);

                // list.get(0) is the offset-0 entry, so appending "-01" gives that month's first
                // day in yyyy-MM-dd form.
                gBeginTime = list.get(0) + "-01";

                if (isToday) {
                    String nowtime = new CalendarUtil().getNowTime("yyyy-MM-dd");
                    gEndTime = nowtime;
                }else {
                    // trim strips any surrounding whitespace from the getyd result before it is
                    // sent as endSearchDate.
                    String nexttime = new CalendarUtil().getyd(null);
                    gEndTime = nexttime.trim();
                }
            }

        }else{
            // Without isSel the range and type from the intent are kept; only the label and the
            // arrow are shown.
            setSelectType();
            txt_date.setVisibility(View.VISIBLE);
            iv_jt.setVisibility(View.VISIBLE);
        }

        KaoQingDateAdapter adapter = new KaoQingDateAdapter(this, list);
        popDateListView.setAdapter(adapter);
        // Full-screen popup; focusable and outside-touchable so a tap elsewhere or the back key
        // closes it.
        popDateMenu = new PopupWindow(contentView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        popDateMenu.setOutsideTouchable(true);
        // A non-null background is what lets outside touches dismiss a PopupWindow on older
        // platform versions.
        popDateMenu.setBackgroundDrawable(new BitmapDrawable());
        popDateMenu.setFocusable(true);
        popDateMenu.setAnimationStyle(R.style.popwin_anim_style);

        // Restores the collapsed arrow and the normal label color whenever the popup closes,
        // however it was closed.
        popDateMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                iv_jt.setBackgroundResource(R.drawable.icon_arrow_down);
                txt_date.setTextColor(Color.parseColor("#444444"));
            }
        });
        // 菜单点击事件
        popDateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popDateMenu.dismiss();

                // The chosen month string replaces the label and is the source of the new range.
                txt_date.setText(list.get(position));

                // Guards against parsing an empty label, which would make the year and month
                // parses fail.
                if (!"".equals(txt_date.getText().toString())) {
                    gBeginTime = txt_date.getText().toString() + "-01 00:00";

                    // Worked example: for an entry "YYYY-MM" whose month has 30 days, gBeginTime
                    // becomes "YYYY-MM-01 00:00" and gEndTime "YYYY-MM-30 23:59"; the last day
                    // comes from getDaysByYearMonth.
                    int day = CalendarUtil.getDaysByYearMonth(Integer.parseInt(txt_date.getText().toString().split("-")[0]), Integer.parseInt(txt_date.getText().toString().split("-")[1]));
                    gEndTime = txt_date.getText().toString() + "-" + day + " 23:59";
                }

                // Reloads the summary for the picked month; initData also discards cached detail
                // records.
                initData();

            }
        });

    }

    @Override
    public void onClick(View v) {
        // txt_date and iv_jt share one case, so tapping either the label or its arrow opens the
        // same dialog.
        switch (v.getId()) {
            case R.id.txt_date:   // 时间段选择
            case R.id.iv_jt:
                // A fresh BeDateDialog each time, seeded with the current range and timeType.
                // split(" ")[0] drops any time part, so "YYYY-MM-01 00:00" is passed as
                // "YYYY-MM-01".
                bd = new BeDateDialog();
                bd.setFormat("yyyy-MM-dd");
                bd.setShowFormat("yyyy-MM-dd");
                bd.setSelectToday(isToday);
                bd.setDate(gBeginTime.split(" ")[0], gEndTime.split(" ")[0],timeType);
                // On a choice the type and both bounds are replaced together, the label is
                // refreshed, and the summary is reloaded for the new range.
                bd.setDateSelected(new BeDateDialog.DateSelected() {
                    @Override
                    public void onSelected(String beginDate, String endDate,String type) {
                        timeType = type;
                        gBeginTime = beginDate;
                        gEndTime = endDate;
                        setSelectType();

                        initData();
                    }
                });
                bd.show(getSupportFragmentManager(), "all");
                break;
            case R.id.rll_ok:  // 带出申请表
                // Passes on the current employee, range and range type. userName, img and deptname
                // stay null until a summary load has succeeded.
                Intent intent = new Intent(this, KaoQingXiangQinActivity.class);
                intent.putExtra("userId",userId);
                intent.putExtra("date",strDate);
                intent.putExtra("userName",userName);
                intent.putExtra("img",img);
                intent.putExtra("deptname",deptname);
                intent.putExtra("beginTime",gBeginTime);
                intent.putExtra("endTime",gEndTime);
                intent.putExtra("isMonth",timeType);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the receiver registered in initView before the activity is torn down.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Expands the row whose SelectValue code equals key, fetching its records first unless
     * childMap already holds them. Rows are added in list order, so index i in list is child i of
     * layout_content. Does nothing when list is empty; key is expected to equal one of the codes
     * built in initData.
     */
    private void openItem(String key) {

        int index = -1;

        if (list.size() != 0) {

            for (int i = 0; i < list.size(); i++) {
                if (key.equals(list.get(i).getCode())) {
                    index = i;
                    break;
                }
            }
            final View view = layout_content.getChildAt(index);

            List<Object> lists = childMap.get(key);
            if (lists == null) {
                // 请求数据
                getChildData(list.get(index), view, key);
            } else {
                // 已经有了数据则展开
                showSelectedItem(list.get(index), view, lists);
            }
        }
    }

    //设置信息
    private void addPatientItem() {
        // Rebuilds one inflated row per SelectValue in list order, which openItem relies on when
        // it finds a row's view by index.
        layout_content.removeAllViews();

        for (int i = 0; i < list.size(); i++) {
            final int position = i;
            final View view = LayoutInflater.from(this).inflate(R.layout.activity_people_patient_item, null);
            RelativeLayout layout_item = (RelativeLayout) view.findViewById(R.id.layout_item);
            TextView txt_type = (TextView) view.findViewById(R.id.txt_type);
            TextView txt_num = (TextView) view.findViewById(R.id.txt_num);
            ImageView iv_jt = (ImageView) view.findViewById(R.id.iv_jt);
            iv_jt.setBackgroundResource(R.drawable.icon_arrow_down);
            final SelectValue sv = list.get(position);
            // Each row's handler captures its own SelectValue and view, so the tap works on that
            // row regardless of later changes to the list field.
            layout_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // zd2的值不等于0，才展开详细列表信息，否则不展开
                    if (!"0".equals(sv.getZd2())) {
                        // Looks up the current load's cache by category code. Only an exact "0" in
                        // zd2 blocks expansion, so "null" or an empty zd2 still lets the row open.
                        List<Object> list = childMap.get(sv.getCode());
                        if (list == null) {
                            // 请求数据
                            getChildData(sv, view, sv.getCode());
                        } else {
                            // 已经有了数据则展开
                            showSelectedItem(sv, view, list);
                        }
                    }
                }
            });
            txt_type.setText(list.get(position).getName());
            txt_num.setText(list.get(position).getZd1());   // zd1 出勤天数/迟到次数（时间）

            layout_content.addView(view);
        }
    }

    // 打开某项的时候
    private void showSelectedItem(SelectValue sv, View view, List<Object> childList) {
        // Toggles a row's detail area using sv's selected flag. When closed, it shows the area,
        // rebuilds the children from childList and points the arrow up; when open, it hides the
        // area and points the arrow down. The flag is flipped last, so the next tap does the
        // opposite.
        LinearLayout layout_item_content = (LinearLayout) view.findViewById(R.id.layout_content);

        ImageView iv = (ImageView) view.findViewById(R.id.iv_jt);
        if (!sv.isSelected()) {
            layout_item_content.setVisibility(View.VISIBLE);
            addChildItem(layout_item_content, childList);
            iv.setBackgroundResource(R.drawable.icon_arrow_up);
        } else {
            layout_item_content.setVisibility(View.GONE);
            iv.setBackgroundResource(R.drawable.icon_arrow_down);
        }
        sv.setSelected(!sv.isSelected());
    }


    /**
     * Replaces the detail lines in the given container, which is the row's own layout_content and
     * not the activity field of the same name, with one view per record.
     */
    private void addChildItem(LinearLayout layout_content, List<Object> list) {
        layout_content.removeAllViews();

        for (Object s : list) {
            layout_content.addView(addItem(s));
        }
    }

    //设置信息详细信息
    private View addItem(Object s) {
        // Builds one detail line for a record. The first text is a duty range for types "9" and
        // "10" and the report day with its weekday otherwise. The second text depends on type,
        // which is the category code the records were requested with, not a value read from the
        // response.
        View view = LayoutInflater.from(this).inflate(R.layout.activity_people_child_item, null);
        TextView txt_value = (TextView) view.findViewById(R.id.txt_value);
        TextView txt_value2 = (TextView) view.findViewById(R.id.txt_value2);
        ObjectValue ov = (ObjectValue) s;
        // Null bounds become empty strings, so a missing end shows as "<start>至".
        if ("9".equals(ov.type) || "10".equals(ov.type)) {
            String sDutyTime = "";
            String eDutyTime = "";
            if (ov.sDutyTime != null){
                sDutyTime = ov.sDutyTime;
            }
            if (ov.eDutyTime != null){
                eDutyTime = ov.eDutyTime;
            }
            txt_value.setText(sDutyTime + "至" + eDutyTime);
        } else {
            txt_value.setText(ov.reportDay + "  " + "(" + CalendarUtil.getWeek(ov.reportDay) + ")");
        }

        String secondValue = "";

        // Types "1", "2" and "6" show only the first text.
        if ("1".equals(ov.type)) {// 出勤
            txt_value2.setVisibility(View.GONE);

        } else if ("2".equals(ov.type)) {  // 休假
            txt_value2.setVisibility(View.GONE);

        } else if ("3".equals(ov.type)) {
            txt_value2.setVisibility(View.VISIBLE);

            String value;
            // Keeps only the time after the space when the value is "date time", then drops
            // seconds: a time part "08:59:30" splits into three parts and becomes "08:59", while
            // "08:59" is kept as is. The line then reads "08:59  迟到" followed by formatTime of
            // lateTime.
            if (ov.sDutyTime.split(" ").length == 2) {
                value = ov.sDutyTime.split(" ")[1];
            } else {
                value = ov.sDutyTime;
            }
            if (value.split(":").length == 3) {
                value = value.split(":")[0] + ":" + value.split(":")[1];
            }
            secondValue = value + "  " + "迟到" + CalendarUtil.formatTime(Double.parseDouble(ov.lateTime));

        } else if ("4".equals(ov.type)) {
            // Same trimming as type "3", applied to the clock-out time and followed by 早退 and
            // formatTime of earlyTime.
            txt_value2.setVisibility(View.VISIBLE);

            String value;
            if (ov.eDutyTime.split(" ").length == 2) {
                value = ov.eDutyTime.split(" ")[1];
            } else {
                value = ov.eDutyTime;
            }
            if (value.split(":").length == 3) {
                value = value.split(":")[0] + ":" + value.split(":")[1];
            }
            secondValue = value + "  早退" + CalendarUtil.formatTime(Double.parseDouble(ov.earlyTime));

        } else if ("5".equals(ov.type)) {  // 上班时间  下班时间 上下班时间需拼接

            txt_value2.setVisibility(View.VISIBLE);

            String value;
            // Clock-in and clock-out become separate lines; a value that is empty or the text
            // "null" is skipped instead of shown.
            if (!"".equals(ov.sDutyTime) && !"null".equalsIgnoreCase(ov.sDutyTime)) {

                if (ov.sDutyTime.split(" ").length == 2) {
                    value = ov.sDutyTime.split(" ")[1];
                } else {
                    value = ov.sDutyTime;
                }
                if (value.split(":").length == 3) {
                    value = value.split(":")[0] + ":" + value.split(":")[1];
                }
                secondValue += value + "\n";
            }
            if (!"".equals(ov.eDutyTime) && !"null".equalsIgnoreCase(ov.eDutyTime)) {

                if (ov.eDutyTime.split(" ").length == 2) {
                    value = ov.eDutyTime.split(" ")[1];
                } else {
                    value = ov.eDutyTime;
                }
                if (value.split(":").length == 3) {
                    value = value.split(":")[0] + ":" + value.split(":")[1];
                }
                secondValue += value + "\n";
            }
            if (!"".equals(secondValue)) {

                // Drops the final newline: "08:59\n18:02\n" becomes "08:59\n18:02". When both
                // values were skipped the text stays empty and nothing is cut.
                secondValue = secondValue.substring(0, secondValue.length() - 1);
            }
        }

        else if ("6".equals(ov.type)) {
            txt_value2.setVisibility(View.GONE);

        } else if ("7".equals(ov.type)) {  // 上班时间  下班时间  加班开始 加班结束
            // Up to four labelled lines, each with its time part trimmed to hours and minutes and
            // each skipped when empty or the text "null".
            txt_value2.setVisibility(View.VISIBLE);

            if (!"".equals(ov.sDutyTime) && !"null".equalsIgnoreCase(ov.sDutyTime)) {

                String time;
                if (ov.sDutyTime.split(" ").length == 2) {
                    time = ov.sDutyTime.split(" ")[1];
                } else {
                    time = ov.sDutyTime;
                }

                if (time.split(":").length == 3) {
                    secondValue += "上班时间:" + time.split(":")[0] + ":" + time.split(":")[1] + "\n";
                } else {
                    secondValue += "上班时间:" + time + "\n";
                }
            }

            if (!"".equals(ov.eDutyTime) && !"null".equalsIgnoreCase(ov.eDutyTime)) {
                String time;
                if (ov.eDutyTime.split(" ").length == 2) {
                    time = ov.eDutyTime.split(" ")[1];
                } else {
                    time = ov.eDutyTime;
                }

                if (time.split(":").length == 3) {
                    secondValue += "下班时间:" + time.split(":")[0] + ":" + time.split(":")[1] + "\n";
                } else {
                    secondValue += "下班时间:" + time + "\n";
                }
            }

            if (!"".equals(ov.sExtraTime) && !"null".equalsIgnoreCase(ov.sExtraTime)) {

                String time;
                if (ov.sExtraTime.split(" ").length == 2) {
                    time = ov.sExtraTime.split(" ")[1];
                } else {
                    time = ov.sExtraTime;
                }

                if (time.split(":").length == 3) {
                    secondValue += "加班开始:" + time.split(":")[0] + ":" + time.split(":")[1] + "\n";
                } else {
                    secondValue += "加班开始:" + time + "\n";
                }
            }

            if (!"".equals(ov.eExtraTime) && !"null".equalsIgnoreCase(ov.eExtraTime)) {

                String time;
                if (ov.eExtraTime.split(" ").length == 2) {
                    time = ov.eExtraTime.split(" ")[1];
                } else {
                    time = ov.eExtraTime;
                }

                if (time.split(":").length == 3) {
                    secondValue += "加班结束:" + time.split(":")[0] + ":" + time.split(":")[1] + "\n";
                } else {
                    secondValue += "加班结束:" + time + "\n";
                }
            }
            if (!"".equals(secondValue)) {
                // Removes the trailing newline of the last labelled line, as in type "5".
                secondValue = secondValue.substring(0, secondValue.length() - 1);
            }

        } else if ("8".equals(ov.type)) {
            txt_value2.setVisibility(View.VISIBLE);
            // Overtime start and end are joined as given, with no date or seconds trimming.
            secondValue = ov.sExtraTime + "-" + ov.eExtraTime;

        }
        // Types "9" and "10" reach this point with empty text and the visibility txt_value2 had
        // when inflated.
        txt_value2.setText(secondValue);
        return view;
    }

    // 初始请求，主要显示人员信息，考勤天数
    private void initData() {
        // Loads the summary for userId over gBeginTime to gEndTime. childMap is replaced and list
        // cleared before posting, so details cached for an earlier range are never reused; the
        // rows already on screen stay until addPatientItem redraws them.
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/empAttdcDefinedReport.action";
        RequestParams params = new RequestParams();
        params.put("EMP_ID", userId);
        params.put("startSearchDate", gBeginTime);
        params.put("endSearchDate", gEndTime);
        childMap = new HashMap<String, List<Object>>();
        progressDialog.show();
        list.clear();
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                progressDialog.dismiss();

                // A 401 swaps the token and then re-sends the same request once.
                if (statusCode == 401 && !initRetried){
                    initRetried = true;
                    AsyncHttpUtils.ExchangeToken(PeopleInfoActivity.this);
                    initData();
                } else {
                    initRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] res) {
                // A success ends any retry chain, so a later 401 can trigger its own single retry.
                initRetried = false;

                // The body is parsed only for status 200.
                if (statusCode == 200) {
                    String retData = new String(res);
                    progressDialog.dismiss();
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        // Only a result equal, ignoring case, to "10000001" fills the rows. Any
                        // other result leaves list empty, so addPatientItem below clears the rows
                        // and openItem does nothing.
                        if (return_status.equalsIgnoreCase("10000001")) {

                            userName = jsonObject.optString("name");
                            img = jsonObject.optString("img");
                            deptname = jsonObject.optString("deptname");

                            // The image path from the response is appended to the server base URL;
                            // a failed load shows the default employee icon.
                            Glide.with(PeopleInfoActivity.this).load(ContentLink.URL_PATH+img).error(R.drawable.icon_employee).diskCacheStrategy(DiskCacheStrategy.ALL).into(ivHead);

                            txt_dept.setText(deptname);
                            txt_name.setText(userName);
                            txt_yinchuqingnum.setText("");

                            JSONObject jsonItemObj = jsonObject.optJSONObject("root");
                            if (jsonItemObj != null) {

                                jsonItemObj.optString("pkId");
                                jsonItemObj.optString("reportDay");
                                jsonItemObj.optString("empId");
                                jsonItemObj.optString("enterpriseId");
                                String dutyDays = jsonItemObj.optString("dutyDays");
                                String onDutyDays = jsonItemObj.optString("onDutyDays");
                                String leaveDays = jsonItemObj.optString("leaveDays");
                                String lateDays = jsonItemObj.optString("lateDays");
                                String earlyDays = jsonItemObj.optString("earlyDays");
                                String lateTime = jsonItemObj.optString("lateTime");
                                String earlyTime = jsonItemObj.optString("earlyTime");
                                String vacancyDays = jsonItemObj.optString("vacancyDays");
                                String unworkDays = jsonItemObj.optString("unworkDays");

                                String chuchaiTime = jsonItemObj.optString("chuchaiTime");
                                String waichuTime = jsonItemObj.optString("waichuTime");
                                String outDays = jsonItemObj.optString("outDays");
                                String extraDays = jsonItemObj.optString("extraDays");
                                jsonItemObj.optString("create_time");
                                jsonItemObj.optString("dept_id");
                                jsonItemObj.optString("extraTime");
                                String actualTravelTime = jsonItemObj.optString("actualTravelTime");

                                // Total expected days; a missing value or the text "null" shows as
                                // "0", so "22" becomes "22天" and a missing value "0天".
                                txt_yinchuqingnum.setText((dutyDays == null || "null".equals(dutyDays) ? "0" : dutyDays) + "天");

                                // Each row carries a code, a name from Dictionary, zd1 as its
                                // display text with a "0" fallback and a 天 or 次 unit, and zd2 as
                                // the raw value that decides whether the row can expand. The codes
                                // are the type sent by getChildData and switched on in addItem.
                                SelectValue sv = new SelectValue();
                                sv.setCode("1");
                                sv.setName(Dictionary.getChuQinType("onDutyDays"));

                                sv.setZd1((onDutyDays == null || "null".equals(onDutyDays) ? "0" : onDutyDays) + "天");
                                sv.setZd2(onDutyDays);

                                SelectValue sv2 = new SelectValue();
                                sv2.setCode("2");
                                sv2.setName(Dictionary.getChuQinType("leaveDays"));
                                sv2.setZd1((leaveDays == null || "null".equals(leaveDays) ? "0" : leaveDays) + "天");
                                sv2.setZd2(leaveDays);

                                SelectValue sv3 = new SelectValue();
                                sv3.setCode("3");
                                sv3.setName(Dictionary.getChuQinType("lateDays"));
                                // Worked example: lateDays "2" with a numeric lateTime gives
                                // "2次,共" plus formatTime of that number, and with lateTime "null"
                                // just "2次". A non-numeric lateTime makes parseDouble throw, which
                                // the catch below only prints.
                                sv3.setZd1((lateDays == null || "null".equals(lateDays) ? "0" : lateDays) + "次" + ((lateTime == null || "null".equals(lateTime)) ? "" : ",共" + CalendarUtil.formatTime(Double.parseDouble(lateTime))));
                                sv3.setZd2(lateDays);

                                SelectValue sv4 = new SelectValue();
                                sv4.setCode("4");
                                sv4.setName(Dictionary.getChuQinType("earlyDays"));
                                sv4.setZd1((earlyDays == null || "null".equals(earlyDays) ? "0" : earlyDays) + "次" + ((earlyTime == null || "null".equals(earlyTime)) ? "" : ",共" + CalendarUtil.formatTime(Double.parseDouble(earlyTime))));
                                sv4.setZd2(earlyDays);

                                SelectValue sv5 = new SelectValue();
                                sv5.setCode("5");
                                sv5.setName(Dictionary.getChuQinType("vacancyDays"));
                                sv5.setZd1((vacancyDays == null || "null".equals(vacancyDays) ? "0" : vacancyDays) + "次");
                                sv5.setZd2(vacancyDays);

                                SelectValue sv6 = new SelectValue();
                                sv6.setCode("6");
                                sv6.setName(Dictionary.getChuQinType("unworkDays"));
                                sv6.setZd1((unworkDays == null || "null".equals(unworkDays) ? "0" : unworkDays) + "天");
                                sv6.setZd2(unworkDays);

                                SelectValue sv7 = new SelectValue();
                                sv7.setCode("7");
                                sv7.setName(Dictionary.getChuQinType("outDays"));
                                sv7.setZd1((outDays == null || "null".equals(outDays) ? "0" : outDays) + "次");
                                sv7.setZd2(outDays);

                                SelectValue sv8 = new SelectValue();
                                sv8.setCode("8");
                                sv8.setName(Dictionary.getChuQinType("extraDays"));
                                sv8.setZd1((extraDays == null || "null".equals(extraDays) ? "0" : extraDays) + "次");
                                sv8.setZd2(extraDays);

                                SelectValue sv9 = new SelectValue();
                                sv9.setCode("9");
                                sv9.setName(Dictionary.getChuQinType("chuchaiTime"));
                                // Worked example: chuchaiTime "3" with actualTravelTime "2.5"
                                // gives "3(2.5)天"; an actualTravelTime of "0", "null" or missing
                                // gives "3天".
                                sv9.setZd1((chuchaiTime == null || "null".equals(chuchaiTime) ? "0" : chuchaiTime) + ((actualTravelTime == null || "null".equals(actualTravelTime)||actualTravelTime.equals("0")) ? "" : "(" + actualTravelTime + ")") + "天");
                                sv9.setZd2(chuchaiTime);

                                SelectValue sv10 = new SelectValue();
                                sv10.setCode("10");
                                sv10.setName(Dictionary.getChuQinType("waichuTime"));
                                sv10.setZd1((waichuTime == null || "null".equals(waichuTime) ? "0" : waichuTime) + "次");
                                sv10.setZd2(waichuTime);

                                // The add order is the on-screen order and the index openItem uses
                                // to find a row's view.
                                list.add(sv);
                                list.add(sv2);
                                list.add(sv3);
                                list.add(sv4);
                                list.add(sv5);
                                list.add(sv6);
                                list.add(sv7);
                                list.add(sv8);
                                list.add(sv9);
                                list.add(sv10);
                            }
                        }
                        // Runs even when no rows were built, which clears the previous rows; the
                        // auto-expand follows only when key is set.
                        addPatientItem();
                        if (key != null && !"".equals(key)) {
                            openItem(key);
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


    // 初始请求分类数据
    private void getChildData(final SelectValue sv, final View view, final String type) {

        // Fetches the day records for one category, with type as the row's code, over the current
        // range, then stores them in the map captured at call time and opens the row.
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/empAttdcDefinedReportList.action";
        RequestParams params = new RequestParams();
        params.put("EMP_ID", userId);
        params.put("startSearchDate", gBeginTime);
        params.put("endSearchDate", gEndTime);
        params.put("type", type);
        // Captured before posting: if initData replaces childMap while this request is in flight,
        // the late result lands in the discarded map and cannot mix an older range into the new
        // cache.
        final Map<String, List<Object>> cache = childMap;
        progressDialog.show();
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                progressDialog.dismiss();

                if (statusCode == 401 && !childRetried){
                    childRetried = true;
                    AsyncHttpUtils.ExchangeToken(PeopleInfoActivity.this);
                    // The retry reuses the same row, view and type, so a successful second attempt
                    // opens the row that was tapped.
                    getChildData(sv,view,type);
                } else {
                    childRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] res) {
                // Clears the retry guard so a later 401 on any category can retry once again.
                childRetried = false;

                if (statusCode == 200) {
                    String retData = new String(res);
                    progressDialog.dismiss();
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");

                        if (return_status.equalsIgnoreCase("10000001")) {

                            // Each element of root becomes one ObjectValue in server order, tagged
                            // with the requested type rather than any field from the response.
                            JSONArray jsonArray = jsonObject.optJSONArray("root");
                            int iArrSize = jsonArray.length(); // 元素个数
                            List<Object> values = new ArrayList<Object>();
                            for (int i = 0; i < iArrSize; i++) {
                                JSONObject jsonItemObj = jsonArray.optJSONObject(i);

                                String reportDay = jsonItemObj.optString("reportDay");
                                String empId = jsonItemObj.optString("empId");
                                String enterpriseId = jsonItemObj.optString("enterpriseId");
                                String sDutyTime = jsonItemObj.optString("sDutyTime");
                                String sDutyType = jsonItemObj.optString("sDutyType");
                                String eDutyTime = jsonItemObj.optString("eDutyTime");
                                String eDutyType = jsonItemObj.optString("eDutyType");
                                String lateTime = jsonItemObj.optString("lateTime");
                                String earlyTime = jsonItemObj.optString("earlyTime");
                                String sExtraTime = jsonItemObj.optString("sExtraTime");
                                String sExtraType = jsonItemObj.optString("sExtraType");
                                String eExtraTime = jsonItemObj.optString("eExtraTime");
                                String eExtraType = jsonItemObj.optString("eExtraType");
                                String extraTime = jsonItemObj.optString("extraTime");
                                String dutyType = jsonItemObj.optString("dutyType");
                                String leaveType = jsonItemObj.optString("leaveType");

                                ObjectValue ov = new ObjectValue(type,reportDay,empId,enterpriseId,sDutyTime, sDutyType, eDutyTime,  eDutyType,  lateTime,  earlyTime,  sExtraTime,  sExtraType, eExtraTime,  eExtraType,  extraTime,  dutyType,  leaveType);
                                values.add(ov);
                            }
                            // Caching before opening means the next tap on this row toggles it
                            // without another request, until initData replaces the map.
                            cache.put(type, values);
                            showSelectedItem(sv, view, values);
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

    // 自定义类
    class ObjectValue {

        public String type;  //分类编号
        public String reportDay;  //出勤日期
        public String empId;  //员工id
        public String enterpriseId;  //企业编号
        public String sDutyTime;  //上班打卡时间
        public String sDutyType;  //上班打卡状态
        public String eDutyTime;  //下班打卡时间
        public String eDutyType;  //下班打卡状态
        public String lateTime;  //迟到时长 （Double类型）
        public String earlyTime;  //早退时长 (Double类型)
        public String sExtraTime;  //加班开始时间
        public String sExtraType;  //加班开始打卡状态
        public String eExtraTime;  //加班结束时间
        public String eExtraType;  //加班结束打卡状态
        public String extraTime;  //加班时长
        public String dutyType;  //出勤类型
        public String leaveType;  //休假类型


        /**
         * Copies each argument to the field of the same name. The parameters are all strings and
         * positional, so callers must keep exactly this order, as getChildData does.
         */
        public ObjectValue(String type, String reportDay,String empId,String enterpriseId,String sDutyTime, String sDutyType, String eDutyTime, String eDutyType, String lateTime, String earlyTime, String sExtraTime, String sExtraType, String eExtraTime, String eExtraType, String extraTime, String dutyType, String leaveType) {
            this.type = type;
            this.reportDay = reportDay;
            this.empId = empId;
            this.enterpriseId = enterpriseId;
            this.sDutyTime = sDutyTime;
            this.sDutyType = sDutyType;
            this.eDutyTime = eDutyTime;
            this.eDutyType = eDutyType;
            this.lateTime = lateTime;
            this.earlyTime = earlyTime;
            this.sExtraTime = sExtraTime;
            this.sExtraType = sExtraType;
            this.eExtraTime = eExtraTime;
            this.eExtraType = eExtraType;
            this.extraTime = extraTime;
            this.dutyType = dutyType;
            this.leaveType = leaveType;
        }
    }
}
