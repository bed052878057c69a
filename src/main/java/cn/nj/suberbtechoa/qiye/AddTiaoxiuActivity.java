/*
 * Lets a user add a compensatory-leave workday or rest day and posts it to the server. onCreate
 * reads the mode and minimum lead time from the launching Intent, then initView binds the views
 * and registers a connectivity receiver that onDestroy unregisters. The date row opens a shared
 * DateWindow whose callback rejects dates closer than the lead time. The confirm row validates the
 * inputs and calls submitTiaoxiu, which retries once after a token exchange on 401 and finishes
 * the activity when the server reports success.
 */
package cn.nj.suberbtechoa.qiye;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.CalendarUtil;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.DateWindow;
import cn.nj.suberbtechoa.widget.MyEditText;
import cn.nj.suberbtechoa.widget.SelectItemDialog;
import cn.nj.suberbtechoa.widget.pickview.TimePickerDialog;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AddTiaoxiuActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * rll_shijianduan and txt_shijianduan hold a half-day selection; the row is hidden in initView
     * but its text is still sent with every submission.
     */
    private RelativeLayout rll_ok, rll_time, rll_shijianduan;
    private TimePickerDialog mDialogHourMinute;
    /**
     * strCurTime ends up as today's date in yyyy-MM-dd form, because initView overwrites whatever
     * onCreate read from the Intent; the date check in onClick measures against it.
     */
    private String strUserId, strAfterServerDay, strCurTime;
    private NetReceiver mReceiver = new NetReceiver();
    private IntentFilter mFilter = new IntentFilter();
    private MyEditText et_name, et_remark;
    private SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
    private TextView txt_day, txt_shijianduan, txt_title;
    /**
     * Choices offered by the time-segment dialog: whole day, morning, afternoon.
     */
    private String[] items = {"全天","上午","下午"};
    private DateWindow dateWin;
    /**
     * 1 titles the screen as a workday entry; any other value as a rest day. It is sent unchanged
     * as the "type" request parameter.
     */
    private int TYPE = 0;
    long gLTime = 0;
    /**
     * Minimum number of days ahead a date must be. The initial 7 is always replaced in onCreate,
     * where a missing "tql" extra gives 0 and so allows any date.
     */
    private int day = 7;
    /**
     * Shared by every submission from this screen so that a second 401 in a row stops instead of
     * looping; it is cleared on success and on any other failure.
     */
    private boolean submitRetried = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_qiye_add_tiaoxiu);
        Intent intent = getIntent();
        TYPE = intent.getIntExtra("type", 0);
        // Must be read before initView, which uses day to compute strAfterServerDay.
        day = intent.getIntExtra("tql", 0);
        strCurTime = intent.getStringExtra("day");

        dateWin = new DateWindow(AddTiaoxiuActivity.this, null);
        initView();
    }

    private void initView() {

        Date date = new Date();
        strCurTime = sf.format(date);
        // strAfterServerDay is then parsed with the same yyyy-MM-dd pattern into gLTime; a parse
        // failure only logs and leaves gLTime at 0.
        strAfterServerDay = CalendarUtil.getDay(strCurTime, day, "+");

        try {
            gLTime = sf.parse(strAfterServerDay).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // this activity.
        registerReceiver(mReceiver, mFilter);

        SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
        strUserId = sp.getString("my_user_id", "");

        ImageView img_back = (ImageView) findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddTiaoxiuActivity.this.finish();
            }
        });

        rll_ok = (RelativeLayout) findViewById(R.id.rll_ok);
        rll_ok.setOnClickListener(this);

        txt_title = (TextView) findViewById(R.id.txt_title);
        et_name = (MyEditText) findViewById(R.id.et_name);
        rll_time = (RelativeLayout) findViewById(R.id.rll_time);
        txt_day = (TextView) findViewById(R.id.txt_day);
        rll_shijianduan = (RelativeLayout) findViewById(R.id.rll_shijianduan);
        txt_shijianduan = (TextView) findViewById(R.id.txt_shijianduan);
        et_remark = (MyEditText) findViewById(R.id.et_remark);

        rll_time.setOnClickListener(this);

        //去掉时间段
        rll_shijianduan.setVisibility(View.GONE);
        rll_shijianduan.setOnClickListener(this);

        if (TYPE == 1) {
            txt_title.setText("新增调休工作日");
        } else {
            txt_title.setText("新增调休休息日");
        }
    }


    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rll_ok:
                // Validation order: a blank or whitespace-only name is reported first, then an
                // unpicked date; only when both pass is the request sent, with the name trimmed
                // but the remark sent as typed.
                if ("".equals(et_name.getText().toString().trim())) {
                    ToastUtils.showToast(this, "请输入名称！");
                } else if ("".equals(txt_day.getText().toString())) {
                    ToastUtils.showToast(this, "请选择日期！");
                } else {
                    submitTiaoxiu(strUserId, et_name.getText().toString().trim(), txt_day.getText().toString(), txt_shijianduan.getText().toString(), et_remark.getText().toString());
                }
                break;
            case R.id.rll_shijianduan:
                SelectItemDialog itemDialog = new SelectItemDialog(items, new SelectItemDialog.ItemSelect() {
                    @Override
                    public void onItemClickListener(String itemValue) {
                        txt_shijianduan.setText(itemValue);
                    }
                });
                itemDialog.show(getSupportFragmentManager(), "all");
                break;
            case R.id.rll_time:
                // The listener is set again on each click, replacing the previous one on the same
                // DateWindow instance created in onCreate.
                dateWin.setOnDatePickedListener(new DateWindow.OnDatePickedListener() {
                    @Override
                    public void onDatePicked(String text) {
                        long fff = CalendarUtil.getDays(text, strCurTime);
                        // Divides the value from CalendarUtil.getDays by 60 and then 24 (1440 in
                        // all) with integer division, so 10080 gives 7 and 10079 gives 6; with day
                        // = 7 the second is rejected.
                        long tt = fff / 60 / 24;
                        if (tt < day) {
                            ToastUtils.showToast(AddTiaoxiuActivity.this, "请提前" + day + "天进行设置!");
                        } else {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            // Re-parsing and formatting normalises the picked text to yyyy-MM-dd;
                            // if parsing fails the text is shown as it was picked.
                            try {
                                Date d = sdf.parse(text);
                                text = sdf.format(d);
                            } catch (ParseException e) {
                            }
                            txt_day.setText(text);
                        }
                    }
                });

                dateWin.showAtLocation(this.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);

                break;
            default:
                break;
        }
    }


    /**
     * long转化为字符串的日期格式
     */
    public String getDateToString(long time) {
        // Formats with the shared yyyy-MM-dd pattern, so the time of day is dropped: any
        // millisecond value within one local day gives the same string.
        Date d = new Date(time);
        return sf.format(d);
    }


    /**
     * 添加调休
     */
    private void submitTiaoxiu(final String parmEmpId, final String parmAttdcDayName, final String parmAttdcDay, final String parmAttdcDayTime, final String parmRemark) {
        // Sends the form fields as POST parameters; the arguments are final so the 401 retry can
        // call this method again with the same values.
        AsyncHttpUtils client = new AsyncHttpUtils(AddTiaoxiuActivity.this);
        String url = ContentLink.URL_PATH + "/phone/saveEntAttdcSet.action";
        RequestParams params = new RequestParams();
        params.put("EMP_ID", parmEmpId);
        params.put("attdcDayName", parmAttdcDayName);
        params.put("attdcDay", parmAttdcDay);
        params.put("attdcDayTime", parmAttdcDayTime);
        params.put("remark", parmRemark);

        params.put("type", TYPE);


        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // On 401 the token is exchanged and the same submission is sent again once with the
                // original arguments. Other failures are only logged.
                if (statusCode == 401 && !submitRetried) {
                    submitRetried = true;
                    AsyncHttpUtils.ExchangeToken(AddTiaoxiuActivity.this);
                    submitTiaoxiu(parmEmpId, parmAttdcDayName, parmAttdcDay, parmAttdcDayTime, parmRemark);
                } else {
                    submitRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                submitRetried = false;
                // Only HTTP 200 is processed; other success codes are ignored silently.
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        //获取返回状态
                        String return_status = jsonObject.getString("result");
                        String message = jsonObject.getString("message");
                        // Result code 10000001, compared ignoring case, closes the screen; any
                        // other code shows the server message unless it is empty.
                        if (return_status.equalsIgnoreCase("10000001")) {
                            finish();
                        } else {
                            if (!"".equals(message)) {
                                ToastUtils.showToast(AddTiaoxiuActivity.this, message);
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
