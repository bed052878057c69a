/*
 * Shows an enterprise's profile and attendance settings on two tabs, plus a per-year list of
 * attendance rules, all loaded through AsyncHttpUtils POST requests. initView loads the profile
 * via getErpriseInfo. onResume, pull-to-refresh and the year arrows reload the rules through
 * InitData, which drops replies from superseded loads by a sequence number. Time fields open a
 * picker in showHourMinute, and setDate checks each pick against a {lower, upper, precision}
 * array; the bounds of later fields derive from earlier picks. Weekdays chosen in WeekListActivity
 * return via onActivityResult, which submits the times through submitErpriseInfo. Each request
 * retries once after a 401.
 */
package cn.nj.suberbtechoa.qiye;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.SelectValue;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.CalendarUtil;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.utils.UIUtil;
import cn.nj.suberbtechoa.widget.pickview.TimePickerDialog;
import cn.nj.suberbtechoa.widget.pickview.data.Type;
import cn.nj.suberbtechoa.widget.pickview.listener.OnDateSetListener;
import cn.nj.suberbtechoa.widget.swipyrefreshlayout.SwipyRefreshLayout;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 企业资料界面
 */
public class QiyeInfoActivity extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private RelativeLayout rll_del;
    private RelativeLayout rll_ok;
    private ImageView iv_add;
    RelativeLayout rllCnt;
    SwipyRefreshLayout swipeRefreshLayout;
    ListView lv;
    private TextView tv_jiben;
    private TextView tv_kaoqin;
    private RelativeLayout layout_jiben;
    private RelativeLayout layout_kaoqin;
    private LinearLayout layout_jiben_all;
    private LinearLayout layout_kaoqin_all;
    private RelativeLayout layout_kq;
    private RelativeLayout layout_dx;
    private RelativeLayout layout_jqgl;

    private TextView txt_name;//企业名称
    private TextView txt_lxr;//联系人
    private TextView txt_tel;//联系电话
    private TextView txt_sbsjb;//上班时间起
    private TextView txt_sb;//上班时间需数字参数
    private TextView txt_sbsje;//上班时间止
    private TextView txt_xbsjb;//下班时间起
    private TextView txt_xb;//需数字参数
    private TextView txt_xbsje;//下班时间止
    private TextView txt_wxksb;//午休开始时间起--- 需数字参数
    private TextView txt_wxks;
    private TextView txt_wxkse;//午休开始时间止
    private TextView txt_wxjsb;//午休结束时间起--
    private TextView txt_wxjs;
    private TextView txt_wxjse;//午休结束时间止
    private TextView txt_jbksb;//晚就餐开始时间起---
    private TextView txt_jbks;
    private TextView txt_jbkse;//晚就餐开始时间止
    private TextView txt_kqrq;//考勤日期

    /**
     * Holds the weekday codes joined by commas, for example "1,2". getErpriseInfo fills it from
     * attdcDays and onActivityResult rebuilds it from the returned selection.
     */
    private String selkqrq;//考勤日期参数
    private EditText et_day;//考勤日期-结转

    private ImageView befor_click, after_click;
    private TextView year_show;
    /**
     * Request code for WeekListActivity; onActivityResult acts only when both this and
     * resultKQCode match, so any other result is ignored.
     */
    private int requestKQCode = 100;
    private int resultKQCode = 101;

    //上班时间起 止 精度  若再添加可再增项  精度为分钟
    private String[] sbCheck = {"06:00", "18:00", "0"};

    //下班时间起 止 精度
    private String[] xbCheck = {"16:00", "23:00", "0"};

    //午休开始时间起 止 精度  不要出现相同的因为文本框为空时做为起始点
    private String[] wxbCheck = {"00:00", "00:00", "0"};

    //午休结束时间起止 精度
    private String[] wxeCheck = {"00:00", "00:00", "0"};

    //晚就餐时间起 止 精度
    private String[] jbCheck = {"00:00", "23:59", "0"};

    /**
     * Registered in initView and unregistered in onDestroy, so each registration made by this
     * activity has a matching removal.
     */
    private NetReceiver mReceiver = new NetReceiver();
    private IntentFilter mFilter = new IntentFilter();
    private boolean flag;
    private String strUserId;
    private String gEnterpriseId;
    private List<SelectValue> guizeList;
    /**
     * Currently shown tab, 0 for the profile and 1 for attendance. It starts at -1 so the first
     * selectChecked call always applies its styling.
     */
    private int index = -1;
    private GuizeAdapter adapter = null;
    private String day;
    private int year;
    private TimePickerDialog mDialogHourMinute;
    private int nowYear;
    /**
     * Shared HH:mm formatter used by getDateToString and dateTimeCompare, so picker values and
     * stored times are formatted and compared the same way.
     */
    private SimpleDateFormat sf = new SimpleDateFormat("HH:mm");
    //日期跨度
    private int showKD = 1;
    /**
     * Passed as the "tql" extra to KaoqinInfoActivity. It is 7 unless setSystem parses another
     * value from its days argument.
     */
    private int tql = 7;
    /**
     * Set by showHourMinute before the picker opens and read by setDate in the picker callback, to
     * decide whether a pick fills the begin view or the end view.
     */
    private boolean isBeginSet = true;
    /**
     * One-shot 401 retry guards, for getErpriseInfo, submitErpriseInfo and InitData in turn. Each
     * is set before its retry and reset on success or on a failure that is not retried.
     */
    private boolean getRetried = false;
    private boolean submitRetried = false;
    private boolean initRetried = false;
    /**
     * Bumped on every fresh list load; a reply belonging to an earlier load is dropped.
     */
    private int gLoadSeq = 0;

    /**
     * requestWindowFeature has to run before setContentView, so the title bar is removed first.
     * The optional "title" extra replaces the header text only when it is non-empty.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_qiye_info);
        String title = TextUtils.getNotEmptyString(getIntent().getStringExtra("title"));
        if (!TextUtils.isEmptyString(title)) {
            ((TextView) findViewById(R.id.txt_tips)).setText(title);
        }
        initView();
    }

    /**
     * Wires every view and listener, then starts the profile request and shows the profile tab. It
     * must run before onResume's InitData, which dereferences swipeRefreshLayout and rllCnt
     * assigned here.
     */
    private void initView() {
        Date date = new Date();
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
        day = sf.format(date);
        // The year is the first part of the yyyy-MM-dd string. nowYear keeps it as the centre of
        // the range the year arrows move through.
        year = Integer.parseInt(day.split("-")[0]);
        nowYear = year;
        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(mReceiver, mFilter);
        // The user id read from the "myuser" preferences goes with the profile requests, and the
        // enterprise id goes with the rule-list request.
        SharedPreferences sp = getSharedPreferences("myuser", Context.MODE_PRIVATE);
        strUserId = sp.getString("my_user_id", "");
        String strEnterpriseId = sp.getString("my_enterprise_id", "");
        gEnterpriseId = strEnterpriseId;

        ImageView img_back = (ImageView) findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rll_ok = (RelativeLayout) findViewById(R.id.rll_ok);
        rll_ok.setOnClickListener(this);
        rll_del = (RelativeLayout) findViewById(R.id.rll_del);
        rll_del.setOnClickListener(this);
        rllCnt = (RelativeLayout) findViewById(R.id.rll_cnt);
        iv_add = (ImageView) findViewById(R.id.iv_add);
        iv_add.setOnClickListener(this);

        befor_click = (ImageView) findViewById(R.id.befor_click);
        year_show = (TextView) findViewById(R.id.year_show);
        after_click = (ImageView) findViewById(R.id.after_click);
        befor_click.setOnClickListener(this);
        after_click.setOnClickListener(this);
        year_show.setText(year + "");

        swipeRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefreshLayout.setFirstIndex(0);
        // A pull clears the list and starts a fresh load for the year on screen. The spinner is
        // stopped right away, before the reply arrives, and InitData clears the list again itself.
        swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(int request) {
                if (guizeList != null) {
                    guizeList.clear();
                }
                InitData("0", year + "");
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onLoad(int direction) {
                String msg = "" + direction;
            }
        });

        // The adapter wraps guizeList directly, so InitData only has to change that list and call
        // notifyDataSetChanged.
        lv = (ListView) findViewById(R.id.listView1);
        lv.setOnItemClickListener(this);
        guizeList = new ArrayList<SelectValue>();
        adapter = new GuizeAdapter(this, guizeList);
        lv.setAdapter(adapter);

        layout_jiben_all = (LinearLayout) findViewById(R.id.layout_jiben_all);
        layout_kaoqin_all = (LinearLayout) findViewById(R.id.layout_kaoqin_all);
        // Only the profile section is visible at start; selectChecked switches between the two
        // sections.
        layout_kaoqin_all.setVisibility(View.GONE);

        layout_jiben = (RelativeLayout) findViewById(R.id.layout_jiben);
        layout_kaoqin = (RelativeLayout) findViewById(R.id.layout_kaoqin);

        tv_jiben = (TextView) findViewById(R.id.tv_jiben);
        tv_kaoqin = (TextView) findViewById(R.id.tv_kaoqin);

        rll_ok.setVisibility(View.GONE);
        rll_del.setVisibility(View.GONE);

        layout_jiben.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectChecked(0);
            }
        });

        layout_kaoqin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectChecked(1);//考勤规则
            }
        });

        txt_name = (TextView) findViewById(R.id.txt_name);
        txt_lxr = (TextView) findViewById(R.id.txt_lxr);

        txt_tel = (TextView) findViewById(R.id.txt_tel);
        txt_sbsjb = (TextView) findViewById(R.id.txt_sbsjb);
        txt_sb = (TextView) findViewById(R.id.txt_sb);
        txt_sbsje = (TextView) findViewById(R.id.txt_sbsje);
        txt_xbsjb = (TextView) findViewById(R.id.txt_xbsj);
        txt_xb = (TextView) findViewById(R.id.txt_xb);
        txt_xbsje = (TextView) findViewById(R.id.txt_xbsje);

        txt_wxksb = (TextView) findViewById(R.id.txt_wxksb);
        txt_wxks = (TextView) findViewById(R.id.txt_wxks);
        txt_wxkse = (TextView) findViewById(R.id.txt_wxkse);
        txt_wxjsb = (TextView) findViewById(R.id.txt_wxjsb);
        txt_wxjs = (TextView) findViewById(R.id.txt_wxjs);
        txt_wxjse = (TextView) findViewById(R.id.txt_wxjse);

        txt_jbksb = (TextView) findViewById(R.id.txt_jbksb);
        txt_jbks = (TextView) findViewById(R.id.txt_jbks);
        txt_jbkse = (TextView) findViewById(R.id.txt_jbkse);

        layout_kq = (RelativeLayout) findViewById(R.id.layout_kq);
        et_day = (EditText) findViewById(R.id.et_day);
        txt_kqrq = (TextView) findViewById(R.id.txt_kqrq);
        layout_dx = (RelativeLayout) findViewById(R.id.layout_dx);
        layout_jqgl = (RelativeLayout) findViewById(R.id.layout_jqgl);

        // The end view of each time pair starts hidden, so each setting shows a single time with
        // the placeholder hint set below.
        txt_sb.setVisibility(View.GONE);
        txt_xb.setVisibility(View.GONE);
        txt_wxks.setVisibility(View.GONE);
        txt_wxjs.setVisibility(View.GONE);
        txt_jbks.setVisibility(View.GONE);

        txt_sbsje.setVisibility(View.GONE);
        txt_xbsje.setVisibility(View.GONE);
        txt_wxkse.setVisibility(View.GONE);
        txt_wxjse.setVisibility(View.GONE);
        txt_jbkse.setVisibility(View.GONE);

        txt_sbsjb.setHint("设置时间");
        txt_xbsjb.setHint("设置时间");
        txt_wxksb.setHint("设置时间");
        txt_wxjsb.setHint("设置时间");
        txt_jbksb.setHint("设置时间");

        layout_kq.setOnClickListener(this);
        layout_dx.setOnClickListener(this);

        txt_sbsjb.setOnClickListener(this);
        txt_sbsje.setOnClickListener(this);
        txt_xbsjb.setOnClickListener(this);
        txt_xbsje.setOnClickListener(this);
        txt_wxksb.setOnClickListener(this);
        txt_wxkse.setOnClickListener(this);
        txt_wxjsb.setOnClickListener(this);
        txt_wxjse.setOnClickListener(this);
        txt_jbksb.setOnClickListener(this);
        txt_jbkse.setOnClickListener(this);

        layout_jqgl.setOnClickListener(this);

        // The profile request and the initial tab come last, after every view is bound, because
        // the reply writes into these text views.
        getErpriseInfo();
        selectChecked(0);
    }

    /***
     * 页面切换实现
     *
     * @param flag
     */
    private void selectChecked(int flag) {
        // Styles the two tab headers and shows the matching section. A repeat tap on the current
        // tab does nothing because of the index check. Tab 1 hides rll_ok but leaves rll_del as it
        // was.
        switch (flag) {
            case 0:
                if (flag != index) {
                    rll_ok.setVisibility(View.GONE);
                    rll_del.setVisibility(View.GONE);
                    tv_jiben.setTextColor(this.getResources().getColor(R.color.select));
                    layout_jiben.setBackgroundResource(R.drawable.select_left_check);
                    tv_kaoqin.setTextColor(this.getResources().getColor(R.color.black));
                    layout_kaoqin.setBackgroundResource(R.drawable.select_right_uncheck);

                    layout_jiben_all.setVisibility(View.VISIBLE);
                    layout_kaoqin_all.setVisibility(View.GONE);
                    index = 0;
                }
                break;
            case 1:
                if (flag != index) {
                    rll_ok.setVisibility(View.GONE);
                    tv_jiben.setTextColor(this.getResources().getColor(R.color.black));
                    layout_jiben.setBackgroundResource(R.drawable.select_left_uncheck);
                    tv_kaoqin.setTextColor(this.getResources().getColor(R.color.select));
                    layout_kaoqin.setBackgroundResource(R.drawable.select_right_check);

                    layout_jiben_all.setVisibility(View.GONE);
                    layout_kaoqin_all.setVisibility(View.VISIBLE);
                    index = 1;
                }
                break;
        }
    }

    /**
     * Reloads the rule list on every resume, so the list is refetched after returning from
     * KaoqinInfoActivity or any other screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        InitData("0", year + "");
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);

        super.onDestroy();
    }

    /**
     * Turns a picker's millisecond value into HH:mm with the shared formatter, in the same default
     * time zone that showHourMinute parses in.
     */
    public String getDateToString(long time) {
        Date d = new Date(time);
        return sf.format(d);
    }

    /***
     * 获取带回参数
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Joins the returned SelectValue names for display and their codes into selkqrq, then
        // submits at once. For members A with code 1 and B with code 2, the loop yields "A,B," and
        // "1,2,", and the trailing comma is cut to give "A,B" and "1,2". The data intent must
        // carry a "value" extra holding that list.
        if (requestCode == requestKQCode && resultCode == resultKQCode) {
            selkqrq = "";
            Bundle bundle = data.getExtras();
            Serializable as = bundle.getSerializable("value");
            List<SelectValue> memberList = (List<SelectValue>) as;
            String text = "";
            for (SelectValue member : memberList) {
                text += member.getName() + ",";
                selkqrq += member.getCode() + ",";
            }
            // An empty selection leaves both strings empty, so nothing is cut and an empty
            // attdcDays is submitted.
            if (!"".equals(text)) {
                text = text.substring(0, text.length() - 1);
                selkqrq = selkqrq.substring(0, selkqrq.length() - 1);
            }
            // Only the begin views are sent, along with the trimmed carry-over day from et_day.
            // The text argument is not sent; it is shown in txt_kqrq after a successful save.
            submitErpriseInfo(txt_sbsjb.getText().toString(), txt_xbsjb.getText().toString(), txt_wxksb.getText().toString(),
                    txt_wxjsb.getText().toString(), txt_jbksb.getText().toString(), selkqrq, et_day.getText().toString().trim(), text);
        }
    }

    /**
     * Dispatches taps on the year arrows, the add button, the settings rows and the time fields.
     * Each time-field case checks its prerequisite fields, recomputes the bound array it passes to
     * showHourMinute, and hands over an OnSelected that clears the fields whose bounds depend on
     * the one just changed.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.after_click:
                // Years cycle within nowYear plus or minus showKD. With showKD 1 and nowYear N,
                // forward goes N, N+1, then wraps to N-1. Backward from N-1 drops to N-2, which
                // exceeds the span, so it wraps to N+1.
                year++;
                //超出显示跨度则循环到另一端
                if (year > nowYear + showKD) {
                    year = nowYear - showKD;
                }
                year_show.setText(year + "");
                InitData("0", year + "");
                break;
            case R.id.befor_click:
                year--;
                if (nowYear - year > showKD) {
                    year = nowYear + showKD;
                }
                year_show.setText(year + "");
                InitData("0", year + "");
                break;
            case R.id.iv_add:
                // Opens a blank rule editor; the list is refetched through onResume on return.
                Intent intent = new Intent(this, KaoqinInfoActivity.class);
                intent.putExtra("isAdd", true);
                intent.putExtra("tql", tql);
                startActivity(intent);
                break;
            case R.id.rll_ok:
                if ("".equals(selkqrq)) {
                    ToastUtils.showToast(this, "请设置考勤日期");
                }
                break;
            case R.id.rll_del:
                if (guizeList != null && guizeList.size() > 0) {
                    String ids = "";
                    for (SelectValue value : guizeList) {

                    }
                    if ("".equals(ids)) {
                        ToastUtils.showToast(this, "请选择要删除的规则！");
                    }
                } else {
                    ToastUtils.showToast(this, "没有规则可以删除！");
                }
                break;
            case R.id.layout_kq://设置考勤日期
                // The current weekday text is passed in as "value", and the choice comes back
                // through onActivityResult under requestKQCode.
                Intent it = new Intent(this, WeekListActivity.class);
                it.putExtra("value", txt_kqrq.getText().toString().trim());
                startActivityForResult(it, requestKQCode);
                break;
            case R.id.layout_jqgl:
                Intent it3 = new Intent(this, JiaQiListActivity.class);
                startActivity(it3);
                break;
            case R.id.layout_dx://调休
                Intent it2 = new Intent(this, TiaoxiuActivity.class);
                startActivity(it2);
                break;
            case R.id.txt_sbsjb:
                // A new work start invalidates everything bounded by it, so the off, lunch and
                // evening begin times are cleared once the pick is accepted.
                showHourMinute(true, txt_sbsjb, txt_sbsje, sbCheck, new OnSelected() {

                    @Override
                    public void onSelected() {
                        txt_xbsjb.setText("");
                        txt_wxksb.setText("");
                        txt_wxjsb.setText("");
                        txt_jbksb.setText("");
                    }
                });
                break;
            case R.id.txt_sbsje:
                showHourMinute(false, txt_sbsjb, txt_sbsje, sbCheck, new OnSelected() {
                    @Override
                    public void onSelected() {
                        txt_wxksb.setText("");
                        txt_wxjsb.setText("");
                        txt_jbksb.setText("");
                    }
                });
                break;
            case R.id.txt_xbsj:
                // The lower bound for off time derives from the chosen start time, so a start time
                // is required and the bound is rebuilt on every tap. The upper bound stays at
                // 23:00.
                if ("".equals(txt_sbsjb.getText().toString())) {
                    ToastUtils.showToast(this, "请选择上班时间!");
                    return;
                }
                xbCheck[0] = CalendarUtil.getTime(txt_sbsjb.getText().toString(), 180, "+");
                showHourMinute(true, txt_xbsjb, txt_xbsje, xbCheck, new OnSelected() {
                    @Override
                    public void onSelected() {
                        txt_wxksb.setText("");
                        txt_wxjsb.setText("");
                        txt_jbksb.setText("");
                    }
                });
                break;
            case R.id.txt_xbsje:
                showHourMinute(false, txt_xbsjb, txt_xbsje, xbCheck, new OnSelected() {
                    @Override
                    public void onSelected() {
                        txt_wxksb.setText("");
                        txt_wxjsb.setText("");
                        txt_jbksb.setText("");
                    }
                });
                break;
            case R.id.txt_wxksb:
                if ("".equals(txt_sbsjb.getText().toString())) {
                    ToastUtils.showToast(this, "请选择上班时间!");
                    return;
                }
                if ("".equals(txt_xbsjb.getText().toString())) {
                    ToastUtils.showToast(this, "请选择下班时间!");
                    return;
                } else {
                    // Lunch start is bounded on both sides by earlier picks, the start time below
                    // and the off time above, which is why both are checked before the bounds are
                    // built.
                    wxbCheck[0] = CalendarUtil.getTime(txt_sbsjb.getText().toString(), 60, "+");
                    wxbCheck[1] = CalendarUtil.getTime(txt_xbsjb.getText().toString(), 90, "-");
                    showHourMinute(true, txt_wxksb, txt_wxkse, wxbCheck, new OnSelected() {
                        @Override
                        public void onSelected() {
                            txt_wxjsb.setText("");
                        }
                    });
                }
                break;
            case R.id.txt_wxkse:
                // End pickers reuse the bound array left by the last tap on the matching begin
                // field.
                showHourMinute(false, txt_wxksb, txt_wxkse, wxbCheck, new OnSelected() {
                    @Override
                    public void onSelected() {
                        txt_wxjsb.setText("");
                    }
                });
                break;
            case R.id.txt_wxjsb:
                if ("".equals(txt_sbsjb.getText().toString())) {
                    ToastUtils.showToast(this, "请选择上班时间!");
                    return;
                }
                if ("".equals(txt_xbsjb.getText().toString())) {
                    ToastUtils.showToast(this, "请选择下班时间!");
                    return;
                }
                if ("".equals(txt_wxksb.getText().toString())) {
                    ToastUtils.showToast(this, "请选择午休开始时间!");
                    return;
                }
                // Lunch end is bounded below by the lunch start and above by the off time, so all
                // three earlier fields must be set first.
                wxeCheck[0] = CalendarUtil.getTime(txt_wxksb.getText().toString(), 30, "+");
                wxeCheck[1] = CalendarUtil.getTime(txt_xbsjb.getText().toString(), 60, "-");

                showHourMinute(true, txt_wxjsb, txt_wxjse, wxeCheck, new OnSelected() {

                    @Override
                    public void onSelected() {

                    }
                });
                break;
            case R.id.txt_wxjse:
                showHourMinute(false, txt_wxjsb, txt_wxjse, wxeCheck, new OnSelected() {

                    @Override
                    public void onSelected() {

                    }
                });
                break;
            case R.id.txt_jbksb:
                if ("".equals(txt_sbsjb.getText().toString())) {
                    ToastUtils.showToast(this, "请选择上班时间!");
                    return;
                }
                if ("".equals(txt_xbsjb.getText().toString())) {
                    ToastUtils.showToast(this, "请选择下班时间!");
                    return;
                }
                // Only the lower evening bound follows the off time; the upper bound stays at
                // 23:59.
                jbCheck[0] = CalendarUtil.getTime(txt_xbsjb.getText().toString(), 30, "+");

                showHourMinute(true, txt_jbksb, txt_jbkse, jbCheck, new OnSelected() {

                    @Override
                    public void onSelected() {

                    }
                });
                break;
            case R.id.txt_jbkse:
                showHourMinute(false, txt_jbksb, txt_jbkse, jbCheck, new OnSelected() {
                    @Override
                    public void onSelected() {

                    }
                });
                break;

            default:
                break;
        }
    }

    /**
     * Opens the editor for the tapped rule, passing its pkId, stored as the SelectValue code, as
     * "id".
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, KaoqinInfoActivity.class);
        intent.putExtra("isAdd", false);
        intent.putExtra("tql", tql);
        intent.putExtra("id", guizeList.get(position).getCode());
        startActivity(intent);
    }

    /***
     * 设置选择时间
     * @param tv_begin
     * @param tv_end
     * @param date
     * @param checks
     * @return
     */
    private boolean setDate(TextView tv_begin, TextView tv_end, String date, String[] checks) {
        //如果被设位空串则强制为起始段
        if ("".equals(tv_begin.getText().toString())) {
            isBeginSet = true;
        }
        // Validates a picked HH:mm value against checks {lower, upper, precision as a decimal
        // string} and writes it into the begin or end view. It returns true when accepted and
        // false after showing a toast. In begin mode, a set end that would fall before the new
        // begin after the precision shift is cleared. Example with sbCheck: 05:30 is rejected
        // because dateTimeCompare("05:30", "06:00") is true.
        if (isBeginSet) {//选起始点 仅比较后一个起始段
            if (!"".equals(tv_end.getText().toString())) {
                String start_date = CalendarUtil.getTime(tv_end.getText().toString(), Integer.parseInt(checks[2]), "-");
                if (dateTimeCompare(start_date, date)) {
                    tv_end.setText("");
                }
            }
            if (dateTimeCompare(date, checks[0]) || dateTimeCompare(CalendarUtil.getTime(checks[1], Integer.parseInt(checks[2]), "-"), date)) {
                ToastUtils.showToast(this, "请选择" + checks[0] + "-" + CalendarUtil.getTime(checks[1], Integer.parseInt(checks[2]), "-") + "时间段!");
                return false;
            }
            // After a begin value is stored, isBeginSet ends as true either way, so the next pick
            // defaults to begin mode.
            tv_begin.setText(date);
            if (!"".equals(tv_end.getText().toString())) {
                isBeginSet = false;
            }
            isBeginSet = true;
        } else { //选结束点(结束段大于起始段)
            // In end mode, the end must not be earlier than the begin shifted by the precision.
            // With precision "0" the toast leaves out the minutes clause.
            if (dateTimeCompare(date, CalendarUtil.getTime(tv_begin.getText().toString(), Integer.parseInt(checks[2]), "+"))) {
                String messageValue = "";
                if (!"0".equals(checks[2]))
                    messageValue = "且大于" + checks[2] + "分钟";
                ToastUtils.showToast(this, "结束段不能小于开始段" + messageValue + "！");
                return false;
            }
            //结束点小于限制起始段或大于限制结束段
            if (dateTimeCompare(date, CalendarUtil.getTime(checks[0], Integer.parseInt(checks[2]), "+"))
                    || dateTimeCompare(checks[1], date)) {
                ToastUtils.showToast(this, "请选择" + checks[0] + "-" + CalendarUtil.getTime(checks[1], Integer.parseInt(checks[2]), "-") + "时间段!");
                return false;
            }
            tv_end.setText(date);
            isBeginSet = true;
        }
        // Reached only after a successful write, where isBeginSet is true, so callers read the
        // return value as acceptance.
        return isBeginSet;
    }

    /**
     * Callback that showHourMinute runs only after setDate accepts a value; onClick uses it to
     * clear dependent fields.
     */
    interface OnSelected {
        public void onSelected();
    }

    /**
     * 显示时间选择器
     */
    private void showHourMinute(boolean isBeginSet, TextView tv_begin, TextView tv_end, String[] checks, final OnSelected selected) {
        // Stores the mode for setDate, then seeds the picker. The seed is the view's current text;
        // an empty begin uses the lower bound, and an empty end uses the lower bound shifted by
        // the precision. If parsing the seed as HH:mm fails, gLTime stays 0 and the picker starts
        // at that instant.
        this.isBeginSet = isBeginSet;
        long gLTime = 0;
        DateFormat format = new SimpleDateFormat("HH:mm");
        String sValue = "";
        String vb = tv_begin.getText().toString();
        String ve = tv_end.getText().toString();
        if (isBeginSet) {
            if ("".equals(vb)) {
                sValue = checks[0];
            } else
                sValue = vb;
        } else {
            if ("".equals(ve)) {
                sValue = CalendarUtil.getTime(checks[0], Integer.parseInt(checks[2]), "+");
            } else
                sValue = ve;
        }
        try {
            gLTime = format.parse(sValue).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The callback formats the pick back to HH:mm. Only an accepted value runs the OnSelected
        // hook and dismisses the dialog, so dismissal happens only for a value setDate took.
        mDialogHourMinute = new TimePickerDialog.Builder()
                .setType(Type.HOURS_MINS)
                .setCurrentMillseconds(gLTime)
                .setCallBack(new OnDateSetListener() {
                    @Override
                    public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
                        String text = getDateToString(millseconds);
                        if (setDate(tv_begin, tv_end, text, checks)) {
                            selected.onSelected();
                            mDialogHourMinute.dismiss();
                        }
                    }
                }).build();
        mDialogHourMinute.setIsClose(false);
        mDialogHourMinute.show(getSupportFragmentManager(), "all");
    }

    /**
     * Returns true only when strDate1 is strictly earlier than strDate2 as HH:mm. For example,
     * ("08:00", "09:30") is true and ("09:30", "09:30") is false. An unparsable argument also
     * yields false, which setDate treats as passing that check.
     */
    private boolean dateTimeCompare(String strDate1, String strDate2) {
        boolean bResult = false;
        try {
            Date dt1 = sf.parse(strDate1);
            Date dt2 = sf.parse(strDate2);

            if (dt1.getTime() < dt2.getTime()) {
                bResult = true;//dt1在dt2前
            } else {
                bResult = false;//dt1不在dt2前
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return bResult;
    }

    /**
     * 企业基本信息
     */
    private void getErpriseInfo() {
        // Fetches the enterprise profile for the stored user id and copies its fields into the
        // profile and attendance views. selkqrq takes the raw attdcDays value, while txt_kqrq
        // shows it converted by Dictionary.getWeekByNum.
        final AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/enterpriseDetail.action";
        RequestParams params = new RequestParams();
        params.put("EMP_ID", strUserId);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // On 401 the token is exchanged and the same request is issued again once with the
                // same arguments.
                if (statusCode == 401 && !getRetried) {
                    getRetried = true;
                    AsyncHttpUtils.ExchangeToken(QiyeInfoActivity.this);
                    getErpriseInfo();
                } else {
                    // A second 401, or any other failure, resets the guard so a later call can
                    // retry once again.
                    getRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                getRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        // getString throws when "result" is missing and getJSONObject throws when
                        // "root" is missing, both before the status check. The catch blocks
                        // swallow these, so the views keep their previous text.
                        String return_status = jsonObject.getString("result");

                        JSONObject rootObject = jsonObject.getJSONObject("root");
                        if (return_status.equalsIgnoreCase("10000001")) {
                            // optString yields an empty string for absent keys, so a missing field
                            // blanks its view instead of aborting the whole update.
                            String enterpriseName = rootObject.optString("enterpriseName");
                            String contact = rootObject.optString("contact");
                            String tel = rootObject.optString("tel");
                            String onTime = rootObject.optString("onTime");
                            String offTime = rootObject.optString("offTime");
                            String sWaitTime = rootObject.optString("sWaitTime");
                            String eWaitTime = rootObject.optString("eWaitTime");
                            String sApTime = rootObject.optString("sApTime");
                            String lastDate = rootObject.optString("lastDate");
                            String attdcDays = rootObject.optString("attdcDays");

                            selkqrq = attdcDays;

                            txt_name.setText(enterpriseName);
                            txt_lxr.setText(contact);
                            txt_tel.setText(tel);
                            txt_kqrq.setText(Dictionary.getWeekByNum(selkqrq));
                            txt_sbsjb.setText(onTime);
                            txt_xbsjb.setText(offTime);
                            txt_wxksb.setText(sWaitTime);
                            txt_wxjsb.setText(eWaitTime);
                            txt_jbksb.setText(sApTime);
                            et_day.setText(lastDate);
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
     * Posts the attendance times, weekday codes and lastDate. The value argument is kept only for
     * the display update after a success reply, and the 401 retry passes every argument again
     * unchanged.
     */
    private void submitErpriseInfo(final String onTime, final String offTime, final String sWaitTime, final String eWaitTime,
                                   final String sApTime, final String attdcDays, final String jiezhi, final String value) {
        final AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/enterpriseAttdcDaySet.action";
        RequestParams params = new RequestParams();
        params.put("EMP_ID", strUserId);
        params.put("onTime", onTime);
        params.put("offTime", offTime);
        params.put("sWaitTime", sWaitTime);
        params.put("eWaitTime", eWaitTime);
        params.put("sApTime", sApTime);
        params.put("attdcDays", attdcDays);
        params.put("lastDate", jiezhi);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // Same 401 handling as getErpriseInfo: exchange the token, then resend once with
                // identical values.
                if (statusCode == 401 && !submitRetried) {
                    submitRetried = true;
                    AsyncHttpUtils.ExchangeToken(QiyeInfoActivity.this);
                    submitErpriseInfo(onTime, offTime, sWaitTime, eWaitTime, sApTime, attdcDays, jiezhi, value);
                } else {
                    submitRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                submitRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_result = jsonObject.getString("result");

                        if ("10000001".equalsIgnoreCase(return_result)) {
                            // The weekday label changes only on a success result, so a rejected
                            // save leaves the old label in place.
                            txt_kqrq.setText(value);
                            ToastUtils.showToast(QiyeInfoActivity.this, "设置成功！");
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

    //设置系统时间
    private void setSystem(String sysTime, String days) throws ParseException {
        // Resets day, year and nowYear from a yyyy-MM-dd string, and tql from days. Each part is
        // skipped when its input is empty or the text "null". A malformed date throws
        // ParseException to the caller, and a non-numeric days throws NumberFormatException.
        if (!"".equals(sysTime) && !"null".equalsIgnoreCase(sysTime)) {
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
            Date date = sf.parse(sysTime);
            day = sf.format(date);
            year = Integer.parseInt(day.split("-")[0]);
            nowYear = year;
        }
        //考勤日期值
        if (!"".equals(days) && !"null".equalsIgnoreCase(days))
            tql = Integer.parseInt(days);
    }

    /**
     * parmIndex "0" means a fresh load: the list is emptied and the swipe layout's index is reset
     * before the request. Rows from the response are then appended to guizeList, unless a newer
     * fresh load has started meanwhile.
     */
    private void InitData(final String parmIndex, final String year) {
        // Every caller here passes "0", so each call clears the list, bumps gLoadSeq and captures
        // it; a reply applies only if no newer load has started. Example: two quick year taps
        // start loads 5 and 6. If load 5's reply arrives late, seq 5 differs from gLoadSeq 6 and
        // the reply is dropped.
        if ("0".equals(parmIndex)) {
            if (guizeList != null) guizeList.clear();
            if (adapter != null) adapter.notifyDataSetChanged();
            swipeRefreshLayout.index = 0;
            gLoadSeq++;
        }
        final int seq = gLoadSeq;
        final AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/attdcrecord/attdcRuleList.action";
        RequestParams params = new RequestParams();
        params.put("year", year);
        params.put("enterpriseId", gEnterpriseId);
        // The list is shown and the no-data area hidden before the request. The reply reverses
        // this only when both the response and the list are empty.
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        rllCnt.setVisibility(View.GONE);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // Only the current load retries. The retry calls InitData with the same "0", which
                // starts a newer load with a new sequence number.
                if (statusCode == 401 && !initRetried && seq == gLoadSeq) {
                    initRetried = true;
                    AsyncHttpUtils.ExchangeToken(QiyeInfoActivity.this);
                    InitData(parmIndex, year);
                } else {
                    initRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                initRetried = false;
                // initRetried is cleared even for a stale reply, before the sequence check decides
                // whether the rows are applied.
                if (statusCode == 200 && seq == gLoadSeq) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        // getString("message") throws if the key is absent, so such a reply is
                        // dropped through the catch even when its status matches.
                        String msg = jsonObject.getString("message");

                        if (return_status.equalsIgnoreCase("10000001")) {
                            JSONArray jsonArray = jsonObject.optJSONArray("root");
                            int iArrSize = jsonArray.length();
                            // Each row maps pkId to the code, attdcName to the name and useDate to
                            // zd1. The adapter shows the name and zd1, and onItemClick sends the
                            // code.
                            if (iArrSize != 0) {
                                swipeRefreshLayout.setVisibility(View.VISIBLE);
                                rllCnt.setVisibility(View.GONE);
                                for (int i = 0; i < iArrSize; ++i) {
                                    JSONObject jsonItemObject = jsonArray.getJSONObject(i);
                                    String pkId = jsonItemObject.optString("pkId");
                                    String attdcName = jsonItemObject.optString("attdcName");
                                    String useDate = jsonItemObject.optString("useDate");

                                    SelectValue sv = new SelectValue();
                                    sv.setSelected(false);
                                    sv.setCode(pkId);
                                    sv.setName(attdcName);
                                    sv.setZd1(useDate);

                                    guizeList.add(sv);
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                // The no-data message appears only while the list is still empty,
                                // so an empty response never hides rows already in the list.
                                if (guizeList.size() <= 0) {
                                    swipeRefreshLayout.setVisibility(View.GONE);
                                    rllCnt.setVisibility(View.VISIBLE);
                                    TextView tvNoData = new TextView(QiyeInfoActivity.this);
                                    tvNoData.setTextColor(Color.BLACK);
                                    tvNoData.setTextSize(18.0f);
                                    tvNoData.setText("没有数据!");
                                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                    UIUtil.showNoData(rllCnt, tvNoData, layoutParams);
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

    /***
     * 规则列表
     */
    class GuizeAdapter extends ArrayAdapter<SelectValue> {
        /**
         * Context kept for inflating rows in getView.
         */
        private Context context;

        public GuizeAdapter(Context context, List<SelectValue> datas) {
            super(context, 0, datas);
            this.context = context;
        }

        /**
         * Inflates a new row on each call and fills in the name and the date held in zd1. The
         * row's check box keeps its layout default.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_list_kaoqin, null);
            CheckBox box = (CheckBox) view.findViewById(R.id.cb_sel);
            TextView txt_name = (TextView) view.findViewById(R.id.txt_name);
            TextView tv_date = (TextView) view.findViewById(R.id.tv_date);

            SelectValue sv = getItem(position);
            txt_name.setText(sv.getName());
            tv_date.setText(sv.getZd1());

            return view;
        }
    }
}
