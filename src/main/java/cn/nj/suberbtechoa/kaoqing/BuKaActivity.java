/*
 * Lets the logged-in user file a missed attendance record (a date, on-duty and off-duty times, and
 * overtime start and end times) for the employee whose id arrives in the "userId" intent extra.
 * onCreate calls initView, which loads the stored company info and login data, wires the rows and
 * then calls getInitDate. That request fetches the server time and a cutoff day, and its success
 * calls setBginDay to derive the default makeup date and the starting millis for each time picker.
 * Row clicks open a DateWindow or, through setTime, a TimePickerDialog whose callback checks the
 * new time against the other fields. The confirm row calls submitData, which validates and posts;
 * both requests are repeated once after a 401.
 */
package cn.nj.suberbtechoa.kaoqing;

import android.app.Dialog;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.EnterpriceInfo;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.CalendarUtil;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.SharedPerferenceUtil;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.DateWindow;
import cn.nj.suberbtechoa.widget.pickview.TimePickerDialog;
import cn.nj.suberbtechoa.widget.pickview.data.Type;
import cn.nj.suberbtechoa.widget.pickview.listener.OnDateSetListener;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 考勤补卡界面
 */
public class BuKaActivity extends FragmentActivity implements View.OnClickListener {

    private RelativeLayout layout_riqi;
    private RelativeLayout layout_shangban;
    private RelativeLayout layout_xiaban;
    private RelativeLayout layout_jianbankaishi;
    private RelativeLayout layout_jianbanjiesu;
    private TextView txt_riqi;
    private TextView txt_shangban;
    private TextView txt_xiaban;
    private TextView txt_jianbankaishi;
    private TextView txt_jianbanjiesu;
    private TextView txt_caozuo;
    private RelativeLayout rll_ok;
    /**
     * Shared "loading" dialog, built in initView; shown by submitData and dismissed in the
     * response handlers of both requests.
     */
    private Dialog progressDialog;
    /**
     * Month string from CalendarUtil.getMonth, set in setBginDay with offset 0 or -1 depending on
     * the cutoff day.
     */
    private String beginDay;
    /**
     * Current time as "yyyy-MM-dd HH:mm:ss": the device clock at first, then overwritten by the
     * server's "severTime" before setBginDay runs; the date row rejects any date not strictly
     * before its day.
     */
    private String strCurTime2;
    private PopupWindow popDateMenu;

    /**
     * Replaced in setBginDay by a window opened on the computed makeup date, so the listener set
     * in onClick attaches to whichever instance is current.
     */
    private DateWindow dateWin; // 日期对话框
    private EnterpriceInfo mEnterpriceInfo;
    private String userId;// 要补卡员工id
    String gUserId;// 当前登录用户id
    private String gUserName;// 当前登录用户name
    private String gEnterpriseId;// 当前登录用户所在企业id
    /**
     * Day of month taken from the server's "lastDate"; stays 0 when that field is empty or "null",
     * in which case every day of the month counts as past the cutoff.
     */
    private int jieZhiDay;// 日期截至到号数
    /**
     * One-retry guards for the two requests: set before a retry after a 401 and cleared on any
     * final success or failure, so each later request again gets one retry.
     */
    private boolean submitRetried = false;
    private boolean initDateRetried = false;

    /**
     * Registered for connectivity changes in initView and unregistered in onDestroy; these two
     * calls must stay paired or the receiver leaks.
     */
    NetReceiver mReceiver = new NetReceiver();
    IntentFilter mFilter = new IntentFilter();

    /**
     * Starting millis for the pickers: gLTime for on-duty, eLTime for off-duty, jLTime for both
     * overtime rows. Each picker callback writes its picked value back, so reopening a row starts
     * at the last picked time.
     */
    long gLTime = 0l;
    long eLTime = 0l;
    long jLTime = 0l;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since the window feature cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_buka);
        // Id of the employee the record is for; sent as "empId", while the logged-in user's id
        // goes as "EMP_ID".
        userId = getIntent().getStringExtra("userId");
        initView();
    }

    private void initView() {
        // Company settings stored earlier under QIYEINFO; setBginDay reads the on-duty, off-duty
        // and overtime start times from this object.
        mEnterpriceInfo = (EnterpriceInfo) SharedPerferenceUtil
                .readObject(this, SharedPerferenceUtil.QIYEINFO, SharedPerferenceUtil.QIYEINFO_OBJ);

        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(mReceiver, mFilter);

        // Login data saved under "myuser"; missing keys become empty strings, which are then sent
        // as they are in both requests.
        SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
        gUserId = sp.getString("my_user_id", "");
        gUserName = sp.getString("my_employee_name", "");
        String strEnterpriseId = sp.getString("my_enterprise_id","");
        gEnterpriseId = strEnterpriseId;

        ImageView img_back = (ImageView) findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Formatting to "yyyy-MM" and parsing back drops day and clock, so gLTime starts at
        // midnight on the first day of the current month; setBginDay replaces it once the server
        // answers.
        Date date = new Date();
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM");
        String strCurTime = sdf2.format(date);
        try {
            gLTime = sdf2.parse(strCurTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Device-time placeholder used only until getInitDate succeeds.
        sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        strCurTime2 = sdf2.format(date);

        rll_ok = (RelativeLayout) findViewById(R.id.rll_ok);
        rll_ok.setOnClickListener(this);
        layout_riqi = (RelativeLayout) findViewById(R.id.layout_riqi);
        layout_shangban = (RelativeLayout) findViewById(R.id.layout_shangban);
        layout_xiaban = (RelativeLayout) findViewById(R.id.layout_xiaban);
        layout_jianbankaishi = (RelativeLayout) findViewById(R.id.layout_jianbankaishi);
        layout_jianbanjiesu = (RelativeLayout) findViewById(R.id.layout_jianbanjiesu);
        layout_riqi.setOnClickListener(this);
        layout_shangban.setOnClickListener(this);
        layout_xiaban.setOnClickListener(this);
        layout_jianbankaishi.setOnClickListener(this);
        layout_jianbanjiesu.setOnClickListener(this);
        txt_riqi = (TextView) findViewById(R.id.txt_riqi);
        txt_shangban = (TextView) findViewById(R.id.txt_shangban);
        txt_xiaban = (TextView) findViewById(R.id.txt_xiaban);
        txt_jianbankaishi = (TextView) findViewById(R.id.txt_jianbankaishi);
        txt_jianbanjiesu = (TextView) findViewById(R.id.txt_jianbanjiesu);
        txt_caozuo = (TextView) findViewById(R.id.txt_caozuo);
        txt_caozuo.setText(gUserName);
        progressDialog = new Dialog(this, R.style.progress_dialog);
        progressDialog.setContentView(R.layout.dialog_progress);
        progressDialog.setCancelable(true);
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView msg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
        msg.setText("努力加载中");
        // Window without a preset date, so the date row still opens if the server-time request
        // fails.
        dateWin = new DateWindow(BuKaActivity.this, null);
        // Must run last: its success path calls setBginDay, which needs mEnterpriceInfo and
        // strCurTime2 set above.
        getInitDate();
    }

    //根据服务器时间计算可补卡日期、默认时间及起始月份
    private void setBginDay() {
        // Splits the date part of strCurTime2 into year, month and day for CalendarUtil. If
        // anything in the first try block throws (e.g. mEnterpriceInfo is null), the three strings
        // keep the full strCurTime2 and the pickers start at the server's current time.
        new CalendarUtil();
        String bcurTime = strCurTime2;
        String ecurTime = strCurTime2;
        String jcurTime = strCurTime2;
        try {
            CalendarUtil cu1 = new CalendarUtil(
                    Integer.parseInt(bcurTime.split(" ")[0].split("-")[0]),
                    Integer.parseInt(bcurTime.split(" ")[0].split("-")[1]),
                    Integer.parseInt(bcurTime.split(" ")[0].split("-")[2]));
            // Default is yesterday; a Monday picks the previous Friday via lastFirday and a Sunday
            // uses getDay2(-2), so the weekend days are skipped as the Chinese comment says.
            String week = CalendarUtil.getWeek(strCurTime2);
            String cur = cu1.getYesterday();
            // 如果是星期一,只能补本次周5,否则只能补上一个天(其中包含的周六,周日休息日)
            if ("星期一".equals(week)) {
                cur = cu1.lastFirday();
            } else if ("星期日".equals(week)) {
                cur = cu1.getDay2(-2);
            }
            // Company times are "HH:mm", so appending ":00" gives the full "yyyy-MM-dd HH:mm:ss"
            // pattern parsed below; e.g. a start of 09:00 gives "<makeup date> 09:00:00".
            bcurTime = cur + " " + mEnterpriceInfo.getBeginTimeShangBan() + ":00";
            ecurTime = cur + " " + mEnterpriceInfo.getEndTimeShangBan() + ":00";
            jcurTime = cur + " " + mEnterpriceInfo.getBeginTimeJiaBan() + ":00";
            dateWin = new DateWindow(BuKaActivity.this, null, bcurTime.split(" ")[0]);
        } catch (Exception e) {

        }
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // The three parses run in order; if one string fails to parse, the later fields keep
            // their previous values.
            gLTime = sdf2.parse(bcurTime).getTime();
            eLTime = sdf2.parse(ecurTime).getTime();
            jLTime = sdf2.parse(jcurTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        try {
            // Compares today's day of month with the cutoff. Example: cutoff 5 and server day 10
            // gives offset 0 (current month); server day 3 gives offset -1 (previous month). Equal
            // days also give -1.
            int today = Integer.parseInt(strCurTime2.split(" ")[0].split("-")[2]);
            if (today > jieZhiDay) {
                beginDay = CalendarUtil.getMonth(strCurTime2, 0);
            } else {
                beginDay = CalendarUtil.getMonth(strCurTime2, -1);
            }
        } catch (Exception e) {

        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_riqi:
                // The listener is set again on every click, so it always belongs to the current
                // dateWin.
                dateWin.setOnDatePickedListener(new DateWindow.OnDatePickedListener() {
                    @Override
                    public void onDatePicked(String dateString) {
                        String selectedDate = dateString;
                        // Only dates strictly before the server day are shown; the same day, a
                        // later day or an unparseable string gives false and a toast instead.
                        if (dateTimeCompare(dateString, strCurTime2) == false) {
                            ToastUtils.showToast(BuKaActivity.this, "请补签昨天及更早！");
                        } else {
                            txt_riqi.setText(selectedDate);
                        }
                    }
                });
                dateWin.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0); // 设置日期窗口的弹出位置
                break;
            case R.id.layout_shangban:
                // Each time row passes its own starting millis; both overtime rows share jLTime.
                setTime(R.id.layout_shangban, gLTime);
                break;
            case R.id.layout_xiaban:
                setTime(R.id.layout_xiaban, eLTime);
                break;
            case R.id.layout_jianbankaishi:
                setTime(R.id.layout_jianbankaishi, jLTime);
                break;
            case R.id.layout_jianbanjiesu:
                setTime(R.id.layout_jianbanjiesu, jLTime);
                break;

            case R.id.rll_ok:
                try {
                    // A malformed date in the date field throws from the parse in submitData and
                    // is only printed here, so nothing is sent.
                    submitData();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * 时间选择器
     */
    private void setTime(final int id, long time) {
        // Hour-and-minute picker opened at the given millis; the callback's id says which row to
        // fill and which checks to run.
        TimePickerDialog mDialogHourMinute =
                new TimePickerDialog.Builder().setType(Type.HOURS_MINS).setCurrentMillseconds(time)
                        .setCallBack(new OnDateSetListener() {
                            @Override
                            public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
                                String text = "";
                                Date d = new Date(millseconds);
                                SimpleDateFormat sf = new SimpleDateFormat("HH:mm");
                                // The picked time is formatted as "HH:mm"; every check below
                                // compares this string with the other fields' texts.
                                text = sf.format(d);
                                boolean isOk = true;
                                String showMsg = "时间错误！";
                                switch (id) {
                                    case R.id.layout_shangban:
                                        // The stored millis is updated before validation, so a
                                        // rejected pick still moves where this picker reopens.
                                        gLTime = millseconds;
                                        // Changing on-duty clears both overtime fields so they
                                        // must be picked again against the new times.
                                        txt_jianbankaishi.setText("");
                                        txt_jianbanjiesu.setText("");
                                        if (!"".equals(txt_xiaban.getText().toString())) {
                                            // When CalendarUtil.dateTimeCompare returns true for
                                            // (current off-duty, new on-duty), the off-duty field
                                            // is cleared rather than the pick refused; the new
                                            // on-duty time is always shown.
                                            if (CalendarUtil.dateTimeCompare("HH:ss",
                                                    txt_xiaban.getText().toString(), text)) {
                                                txt_xiaban.setText("");
                                                txt_shangban.setText(text);
                                            } else {
                                                txt_shangban.setText(text);
                                            }
                                        } else {
                                            txt_shangban.setText(text);
                                        }
                                        break;
                                    case R.id.layout_xiaban:
                                        // Off-duty clears both overtime fields as well, then keeps
                                        // its old text with an error toast when the comparison of
                                        // (new off-duty, on-duty) returns true.
                                        eLTime = millseconds;
                                        txt_jianbankaishi.setText("");
                                        txt_jianbanjiesu.setText("");
                                        if (!"".equals(txt_shangban.getText().toString())) {
                                            if (CalendarUtil.dateTimeCompare("HH:ss", text,
                                                    txt_shangban.getText().toString())) {
                                                ToastUtils.showToast(BuKaActivity.this, showMsg);
                                            } else {
                                                txt_xiaban.setText(text);
                                            }
                                        } else {
                                            txt_xiaban.setText(text);
                                        }
                                        break;
                                    case R.id.layout_jianbankaishi:
                                        jLTime = millseconds;
                                        // With the other three fields empty there is nothing to
                                        // check, so the time is taken as is.
                                        if ("".equals(txt_shangban.getText().toString())
                                                && "".equals(txt_xiaban.getText().toString())
                                                && "".equals(txt_jianbanjiesu.getText().toString())) {
                                            txt_jianbankaishi.setText(text);
                                        } else {
                                            // The checks run in order and stop at the first true
                                            // comparison: (new, on-duty), (new, off-duty), then
                                            // (overtime end, new). Any true result refuses the
                                            // pick.
                                            if (!"".equals(txt_shangban.getText().toString())
                                                    && isOk) {
                                                if (CalendarUtil.dateTimeCompare("HH:ss", text,
                                                        txt_shangban.getText().toString())) {
                                                    isOk = false;
                                                }
                                            }
                                            if (!"".equals(txt_xiaban.getText().toString()) && isOk) {
                                                if (CalendarUtil.dateTimeCompare("HH:ss", text,
                                                        txt_xiaban.getText().toString())) {
                                                    isOk = false;
                                                }
                                            }
                                            if (!"".equals(txt_jianbanjiesu.getText().toString())
                                                    && isOk) {
                                                if (CalendarUtil.dateTimeCompare("HH:ss",
                                                        txt_jianbanjiesu.getText().toString(),
                                                        text)) {
                                                    isOk = false;
                                                }
                                            }
                                            if (isOk) {
                                                txt_jianbankaishi.setText(text);
                                            } else {
                                                ToastUtils.showToast(BuKaActivity.this, showMsg);
                                            }
                                        }
                                        break;
                                    case R.id.layout_jianbanjiesu:
                                        jLTime = millseconds;
                                        // Same pattern as overtime start, but the last check is
                                        // (new, overtime start), with the new time first in every
                                        // pair.
                                        if ("".equals(txt_shangban.getText().toString())
                                                && "".equals(txt_xiaban.getText().toString())
                                                && "".equals(txt_jianbankaishi.getText().toString())) {
                                            txt_jianbanjiesu.setText(text);
                                        } else {
                                            if (!"".equals(txt_shangban.getText().toString())
                                                    && isOk) {
                                                if (CalendarUtil.dateTimeCompare("HH:ss", text,
                                                        txt_shangban.getText().toString())) {
                                                    isOk = false;
                                                }
                                            }
                                            if (!"".equals(txt_xiaban.getText().toString()) && isOk) {
                                                if (CalendarUtil.dateTimeCompare("HH:ss", text,
                                                        txt_xiaban.getText().toString())) {
                                                    isOk = false;
                                                }
                                            }
                                            if (!"".equals(txt_jianbankaishi.getText().toString())
                                                    && isOk) {
                                                if (CalendarUtil.dateTimeCompare("HH:ss", text,
                                                        txt_jianbankaishi.getText().toString())) {
                                                    isOk = false;
                                                }
                                            }
                                            if (isOk) {
                                                txt_jianbanjiesu.setText(text);
                                            } else {
                                                ToastUtils.showToast(BuKaActivity.this, showMsg);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }).build();
        mDialogHourMinute.show(getSupportFragmentManager(), "all");
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in initView.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    // 提交数据
    private void submitData() throws ParseException {
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/attdcrecord/changeAttdc.action";
        RequestParams params = new RequestParams();
        // The params are built before validation, but no request is sent unless every field is
        // filled.
        params.put("EMP_ID", gUserId);
        params.put("empId", userId);
        String sangban = txt_shangban.getText().toString();
        String xiaban = txt_xiaban.getText().toString();
        String jbkaishi = txt_jianbankaishi.getText().toString();
        String jbjiesu = txt_jianbanjiesu.getText().toString();
        // Checks run in this order, on-duty, off-duty, overtime start, overtime end, then date;
        // the first empty field shows its toast and ends the method without a request.
        if ("".equals(sangban)) {
            ToastUtils.showToast(BuKaActivity.this, "上班时间不能为空");
        } else {
            params.put("starttime", sangban);
            if ("".equals(xiaban)) {
                ToastUtils.showToast(BuKaActivity.this, "下班时间不能为空");

            } else {
                params.put("endtime", xiaban);
                if ("".equals(jbkaishi)) {
                    ToastUtils.showToast(BuKaActivity.this, "加班开始不能为空");

                } else {
                    params.put("estarttime", jbkaishi);
                    if ("".equals(jbjiesu)) {
                        ToastUtils.showToast(BuKaActivity.this, "加班结束不能为空");

                    } else {
                        params.put("eendtime", jbjiesu);
                        if ("".equals(txt_riqi.getText().toString())) {
                            ToastUtils.showToast(BuKaActivity.this, "日期不能为空");
                        } else {
                            // The date text is parsed and formatted again so it is sent as
                            // "yyyy-MM-dd"; a ParseException leaves this method before the dialog
                            // is shown.
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                            Date fkdate = formatter.parse(txt_riqi.getText().toString());
                            String dateString = formatter.format(fkdate);
                            params.put("date", dateString);
                            progressDialog.show();
                            client.post(url, params, new AsyncHttpResponseHandler() {
                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                                      Throwable error) {
                                    error.printStackTrace();
                                    // On 401 the token is exchanged and the whole submit runs
                                    // again once, re-reading the current field values. The progress
                                    // dialog is dismissed only on other failures.
                                    if (statusCode == 401 && !submitRetried) {
                                        submitRetried = true;
                                        AsyncHttpUtils.ExchangeToken(BuKaActivity.this);
                                        try {
                                            submitData();
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // Clearing the flag lets a later tap retry once on its own
                                        // 401.
                                        submitRetried = false;
                                        progressDialog.dismiss();
                                    }
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    submitRetried = false;
                                    // Dismissal and parsing happen only for status 200. The
                                    // server's message is always shown, and result "10000001"
                                    // closes the screen.
                                    if (statusCode == 200) {
                                        String retData = new String(responseBody);
                                        progressDialog.dismiss();
                                        try {
                                            JSONObject jsonObject = new JSONObject(retData);
                                            String return_status = jsonObject.getString("result");
                                            String message = jsonObject.getString("message");
                                            ToastUtils.showToast(BuKaActivity.this, message);
                                            if (return_status.equalsIgnoreCase("10000001")) {
                                                finish();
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
                }
            }
        }

    }

    /*
     * 获取服务器时间及补卡截至日期
     */
    private void getInitDate() {
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/getServerTime.action";
        RequestParams params = new RequestParams();
        // The server needs the enterprise id to return its cutoff day as "lastDate".
        params.put("enterpriseId", gEnterpriseId);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // The dialog is dismissed before the retry decision, so a 401 retry runs without
                // it.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // On 401 the request is repeated once after ExchangeToken. The dialog has already
                // been dismissed above for every failure.
                if (statusCode == 401 && !initDateRetried) {
                    initDateRetried = true;
                    AsyncHttpUtils.ExchangeToken(BuKaActivity.this);
                    getInitDate();
                } else {
                    initDateRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                initDateRetried = false;
                if (statusCode == 200) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        String return_info = jsonObject.getString("message");
                        // Only result "10000001" updates strCurTime2 and the cutoff and runs
                        // setBginDay; other results show the server message and leave the
                        // device-time defaults in place.
                        if (return_status.equalsIgnoreCase("10000001")) {
                            strCurTime2 = jsonObject.getString("severTime");
                            String jizhirq = jsonObject.getString("lastDate");
                            // lastDate can come as null, empty or the text "null"; in those cases
                            // jieZhiDay keeps its previous value. A non-numeric value throws and
                            // is caught below, so setBginDay is then skipped.
                            if (jizhirq != null && !"".equals(jizhirq) && !"null".equalsIgnoreCase(jizhirq)) {
                                jieZhiDay = Integer.parseInt(jizhirq);
                            }
                            setBginDay();
                        } else {
                            ToastUtils.showToast(BuKaActivity.this, return_info);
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

    //strDate1小于strDate2返回true
    private boolean dateTimeCompare(String strDate1, String strDate2) {
        // Returns true only if the first day is strictly earlier than the second. DateFormat.parse
        // reads from the start of the string and may ignore trailing text, so a "yyyy-MM-dd
        // HH:mm:ss" value compares by its day alone; a parse failure returns false.
        boolean bResult = false;
        SimpleDateFormat sf2 = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date dt1 = sf2.parse(strDate1);
            Date dt2 = sf2.parse(strDate2);
            if (dt1.getTime() < dt2.getTime()) {
                bResult = true;
            } else
                bResult = false;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return bResult;
    }

    //strDate1小于strDate2返回true
    private boolean dateTimeCompare2(String strDate1, String strDate2) {
        // Same rule at month level, with the "yyyy-MM" pattern: strings in the same month give
        // false, and a parse failure also returns false.
        boolean bResult = false;
        SimpleDateFormat sf2 = new SimpleDateFormat("yyyy-MM");
        try {
            Date dt1 = sf2.parse(strDate1);
            Date dt2 = sf2.parse(strDate2);
            if (dt1.getTime() < dt2.getTime()) {
                bResult = true;
            } else
                bResult = false;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return bResult;
    }
}
