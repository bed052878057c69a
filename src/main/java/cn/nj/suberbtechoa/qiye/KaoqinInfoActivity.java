/*
 * Edits one attendance rule: its name, start date, on-duty and off-duty times, lunch-break start
 * and end, overtime start and a monthly cut-off day. The isAdd Intent extra picks the mode. In add
 * mode the form starts blank and saving posts a new rule. Otherwise the rule named by the id extra
 * is loaded read-only, the edit button unlocks it, and saving posts an update or delete. Each time
 * field opens a picker through showHourMinute, whose callback runs setDate to check the pick
 * against a bounds array before storing it, and earlier fields feed the bounds of later ones. Each
 * of the four server calls retries once after a 401, guarded by its own flag.
 */
package cn.nj.suberbtechoa.qiye;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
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
import cn.nj.suberbtechoa.widget.pickview.TimePickerDialog;
import cn.nj.suberbtechoa.widget.pickview.data.Type;
import cn.nj.suberbtechoa.widget.pickview.listener.OnDateSetListener;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own OnClickListener, so one onClick switch on the view id serves every
 * tappable view that initView registers.
 */
public class KaoqinInfoActivity extends FragmentActivity implements
        OnClickListener, OnItemClickListener {
    /**
     * txt_sbsjb, txt_xbsjb, txt_wxksb, txt_wxjsb and txt_jbksb are passed to showHourMinute as
     * tv_begin, and only their values are checked and submitted. Their partner views passed as
     * tv_end, and the labels between them, are hidden in initView.
     */
    private MyEditText et_guize;
    private RelativeLayout rll_ok;
    private RelativeLayout layout_date;
    /**
     * Holds the rule's start date in yyyy-MM-dd form. It is set only by the date picker after the
     * lead-time check passes, or by the loaded rule details.
     */
    private TextView txt_zxrq;
    private TextView txt_sbsjb;
    private TextView txt_sb;
    private TextView txt_sbsje;
    private TextView txt_xbsjb;
    private TextView txt_xb;
    private TextView txt_xbsje;
    private TextView txt_wxksb;
    private TextView txt_wxks;
    private TextView txt_wxkse;
    private TextView txt_wxjsb;
    private TextView txt_wxjs;
    private TextView txt_wxjse;
    private TextView txt_jbksb;
    private TextView txt_jbks;
    private TextView txt_jbkse;
    private RelativeLayout rll_edit;
    private Button btn_del;
    private View layout;

    /**
     * Read from the "myuser" preferences in initView, with an empty string when the key is absent;
     * only submitErpriseInfo sends it.
     */
    private String gEnterpriseId;
    private String strUserId;
    private EditText et_day;

    /**
     * Today's date as yyyy-MM-dd, set in initView. Both the lead-time check on picked dates and
     * the edit-button decision in getErpriseInfo measure against it.
     */
    private String day;
    /**
     * Registered for connectivity broadcasts in initView and unregistered in onDestroy, so the two
     * calls must stay paired.
     */
    private NetReceiver mReceiver = new NetReceiver();
    private IntentFilter mFilter = new IntentFilter();
    /**
     * The picker shown most recently. Its own callback dismisses it, so it must be assigned before
     * the user can pick.
     */
    private TimePickerDialog mDialogHourMinute;
    private int year;
    /**
     * Shared HH:mm formatter. getDateToString writes picker results with it and dateTimeCompare
     * parses with it, so every stored time string has this two-digit hour and minute form.
     */
    private SimpleDateFormat sf = new SimpleDateFormat("HH:mm");
    /**
     * Defaults to true when the extra is missing, so a bare Intent opens the blank add form.
     */
    private boolean isAdd;
    /**
     * Primary key of the rule being viewed, taken from the "id" extra only in edit mode; update
     * and delete send it as pkId.
     */
    private String id;

    /**
     * Turns the rule name, date row, the five begin time views and the cut-off day field on or off
     * together. False gives the read-only view and true gives edit mode.
     */
    private void setEnable(boolean enabled) {
        et_guize.setEnabled(enabled);
        layout_date.setEnabled(enabled);
        txt_sbsjb.setEnabled(enabled);
        txt_xbsjb.setEnabled(enabled);
        txt_wxksb.setEnabled(enabled);
        txt_wxjsb.setEnabled(enabled);
        txt_jbksb.setEnabled(enabled);
        et_day.setEnabled(enabled);
        // Reads back the state just set, so the arrow icon shows exactly when the date row can be
        // tapped.
        if (!layout_date.isEnabled()) {
            findViewById(R.id.iv_arrow).setVisibility(View.GONE);
        } else {
            findViewById(R.id.iv_arrow).setVisibility(View.VISIBLE);
        }
    }

    private int requestKQCode = 100;
    private int resultKQCode = 101;
    /**
     * Bounds for each time pair: [0] is the earliest allowed time, [1] the latest, and [2] the
     * minimum gap in minutes as a decimal string for Integer.parseInt. setDate and showHourMinute
     * read them. onClick rewrites xbCheck[0], both wxbCheck and wxeCheck bounds, and jbCheck[0]
     * from earlier fields just before opening a picker, while sbCheck keeps these values.
     */
    private String[] sbCheck = new String[] { "06:00", "18:00", "0" };
    private String[] xbCheck = new String[] { "16:00", "23:00", "0" };
    private String[] wxbCheck = new String[] { "00:00", "00:00", "0" };
    private String[] wxeCheck = new String[] { "00:00", "00:00", "0" };
    private String[] jbCheck = new String[] { "00:00", "23:59", "0" };
    private int index = 0;
    private int nowYear;
    private int showKD = 1;
    /**
     * Required lead time in days for a new start date. It is replaced by the "tql" Intent extra
     * with the same default of 7.
     */
    private int tql = 7;
    /**
     * Built once in initView; onClick swaps in a fresh date listener on every tap of the date row.
     */
    private DateWindow dateWin;
    private boolean flag;
    /**
     * One retry flag per request type. Each is set before the single retry after a 401, and reset
     * on success or any other failure, so a later user action may retry again.
     */
    private boolean getRetried = false;
    private boolean submitRetried = false;
    private boolean updateRetried = false;
    private boolean deleteRetried = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android needs window features requested before setContentView; the order here matters.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_qiye_kaoqin_info);

        Intent intent = getIntent();
        // Both extras are read before initView, because initView branches on isAdd.
        isAdd = intent.getBooleanExtra("isAdd", true);
        tql = intent.getIntExtra("tql", 7);
        initView();

    }

    private void initView() {
        Date date = new Date();
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
        // The field day is today's date; year is the text before its first dash parsed as an int.
        day = sf.format(date);
        year = Integer.parseInt(day.split("-")[0]);
        nowYear = year;
        dateWin = new DateWindow(this, null);

        // 注册网络监听
        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Listens for connectivity changes for the activity's whole life; onDestroy undoes it.
        registerReceiver(mReceiver, mFilter);
        SharedPreferences sp = this.getSharedPreferences("myuser", MODE_PRIVATE);
        strUserId = sp.getString("my_user_id", "");
        gEnterpriseId = sp.getString("my_enterprise_id", "");
        ImageView img_back = (ImageView) findViewById(R.id.imgBack);
        img_back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rll_ok = (RelativeLayout) findViewById(R.id.rll_ok);
        rll_ok.setOnClickListener(this);
        rll_edit = (RelativeLayout) findViewById(R.id.rll_edit);
        rll_edit.setOnClickListener(this);
        et_guize = (MyEditText) findViewById(R.id.et_guize);
        layout_date = (RelativeLayout) findViewById(R.id.layout_date);
        layout_date.setOnClickListener(this);
        txt_zxrq = (TextView) findViewById(R.id.txt_zxrq);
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
        et_day = (EditText) findViewById(R.id.et_day);
        btn_del = (Button) findViewById(R.id.btn_del);
        btn_del.setOnClickListener(this);

        // Only the single-value begin views stay visible. The end views and labels are hidden, and
        // delete stays hidden until edit mode is entered.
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
        btn_del.setVisibility(View.GONE);
        txt_sbsjb.setHint("设置时间");
        txt_xbsjb.setHint("设置时间");
        txt_wxksb.setHint("设置时间");
        txt_wxjsb.setHint("设置时间");
        txt_jbksb.setHint("设置时间");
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

        // Edit mode starts read-only with save hidden and loads the rule; getErpriseInfo later
        // decides whether the edit button shows. Add mode hides the edit button instead.
        if (!isAdd) {
            rll_ok.setVisibility(View.GONE);
            id = getIntent().getStringExtra("id");
            setEnable(false);
            getErpriseInfo(id);
        } else {
            rll_ok.setVisibility(View.VISIBLE);
            rll_edit.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, mirroring the registerReceiver call in initView.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Converts the picker's millisecond value to HH:mm text using the shared sf, the form setDate
     * and dateTimeCompare expect.
     */
    public String getDateToString(long time) {
        Date d = new Date(time);
        return sf.format(d);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == requestKQCode) {
            if (resultCode == resultKQCode) {
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id. The cases for begin time views check earlier fields first and may
        // rebuild the bounds array before opening the picker.
        switch (v.getId()) {
        // 删除规则
        case R.id.btn_del:
            deleteErpriseInfo();
            break;
        // 执行日期
        case R.id.layout_date:
            // The listener is replaced on each tap, so it always reads the current tql and day.
            dateWin.setOnDatePickedListener(new DateWindow.OnDatePickedListener() {
                @Override
                public void onDatePicked(String dateString) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Date d = null;
                    try {
                        d = sdf.parse(dateString);
                        String s = sdf.format(d);
                        // The CalendarUtil.getDays result for the picked date against today is
                        // divided by 60 and then by 24, and compared with tql + 1. With tql 7, any
                        // quotient below 8 rejects the date; with tql 0 only quotients below 1 are
                        // rejected.
                        long check = CalendarUtil.getDays(s, day) / 60 / 24;
                        if (check < (tql + 1)) {
                            // With tql 0 the day count is left out of the message.
                            ToastUtils.showToast(
                                    KaoqinInfoActivity.this,
                                    "请提前" + (tql == 0 ? "" : tql + "天")
                                            + "进行设置!");
                        } else {
                            // Only an accepted date reaches the field, so txt_zxrq never holds a
                            // date that failed the lead-time check.
                            txt_zxrq.setText(s);
                        }
                    } catch (ParseException e) {
                    }
                }
            });
            // Shows the date window anchored to the bottom of the decor view.
            dateWin.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM,
                    0, 0);
            break;
        // 修改规则
        case R.id.rll_edit:
            // Edit mode swaps the edit button for save, shows delete and unlocks the fields.
            rll_ok.setVisibility(View.VISIBLE);
            rll_edit.setVisibility(View.GONE);
            btn_del.setVisibility(View.VISIBLE);
            setEnable(true);
            break;
        // 保存/修改
        case R.id.rll_ok:
            // Checks run in this order, and the first empty field shows its toast and stops the
            // save.
            if ("".equals(et_guize.getText().toString().trim())) {
                ToastUtils.showToast(this, "请设置规则名称");
                return;
            }

            if ("".equals(txt_zxrq.getText().toString())) {
                ToastUtils.showToast(this, "请设置执行日期");
                return;
            }

            if ("".equals(txt_sbsjb.getText().toString())) {
                ToastUtils.showToast(this, "请设置上班时间");
                return;
            }

            if ("".equals(txt_xbsjb.getText().toString())) {
                ToastUtils.showToast(this, "请设置下班时间");
                return;
            }

            if ("".equals(txt_wxksb.getText().toString())) {
                ToastUtils.showToast(this, "请设置午休开始时间");
                return;
            }

            if ("".equals(txt_wxjsb.getText().toString())) {
                ToastUtils.showToast(this, "请设置午休结束时间");
                return;
            }

            if ("".equals(txt_jbksb.getText().toString())) {
                ToastUtils.showToast(this, "请设置加班时间");
                return;
            }

            if ("".equals(et_day.getText().toString().trim())) {
                ToastUtils.showToast(this, "请设置考勤截至时间");
                return;
            }
            // This local day shadows the today field. The bounds are inclusive, so 5 and 25 pass
            // while 4 and 26 are rejected.
            int day = Integer.parseInt(et_day.getText().toString().trim());
            if (day < 5 || day > 25) {
                ToastUtils.showToast(this, "考勤截止时间请设置在[5-25]日期段");
                return;
            }

            if ("".equals(txt_jbksb.getText().toString())) {
                ToastUtils.showToast(this, "请设置考勤日期");
                return;
            }

            // isAdd picks between posting a new rule and updating the loaded one. Both get the
            // same trimmed name and cut-off day plus the raw time texts.
            if (isAdd) {
                submitErpriseInfo(et_guize.getText().toString().trim(),
                        txt_zxrq.getText().toString(), txt_sbsjb.getText()
                                .toString(), txt_xbsjb.getText().toString(),
                        txt_wxksb.getText().toString(), txt_wxjsb.getText()
                                .toString(), txt_jbksb.getText().toString(), et_day
                                .getText().toString().trim());
            } else {
                updateErpriseInfo(et_guize.getText().toString().trim(),
                        txt_zxrq.getText().toString(), txt_sbsjb.getText()
                                .toString(), txt_xbsjb.getText().toString(),
                        txt_wxksb.getText().toString(), txt_wxjsb.getText()
                                .toString(), txt_jbksb.getText().toString(), et_day
                                .getText().toString().trim());
            }

            break;
        // Overtime needs both on and off times. Its lower bound is rebuilt from the off time
        // through CalendarUtil.getTime with 30 and "+", and jbCheck[1] stays 23:59.
        case R.id.txt_jbksb:
            if ("".equals(txt_sbsjb.getText().toString())) {
                ToastUtils.showToast(KaoqinInfoActivity.this, "请选择上班时间!");
                return;
            }
            if ("".equals(txt_xbsjb.getText().toString())) {
                ToastUtils.showToast(KaoqinInfoActivity.this, "请选择下班时间!");
                return;
            }
            jbCheck[0] = CalendarUtil.getTime(txt_xbsjb.getText().toString(),
                    30, "+");
            showHourMinute(true, txt_jbksb, txt_jbkse, jbCheck, new OnSelected() {

                @Override
                public void onSelected() {
                }
            });
            break;
        case R.id.txt_jbkse:
            showHourMinute(false, txt_jbksb, txt_jbkse, jbCheck,
                    new OnSelected() {

                        @Override
                        public void onSelected() {
                        }
                    });
            break;

        // A new on-duty time clears off-duty, lunch and overtime, since their bounds are derived
        // from earlier fields and old values might now fall outside them.
        case R.id.txt_sbsjb:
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
        // Changing the on-duty end clears lunch and overtime values, but keeps the off-duty time.
        case R.id.txt_sbsje:
            showHourMinute(false, txt_sbsjb, txt_sbsje, sbCheck,
                    new OnSelected() {

                        @Override
                        public void onSelected() {
                            txt_wxksb.setText("");
                            txt_wxjsb.setText("");
                            txt_jbksb.setText("");
                        }
                    });
            break;
        // Lunch end needs on time, off time and lunch start. Its window comes from lunch start
        // with 30 "+" and off time with 60 "-".
        case R.id.txt_wxjsb:
            if ("".equals(txt_sbsjb.getText().toString())) {
                ToastUtils.showToast(KaoqinInfoActivity.this, "请选择上班时间!");
                return;
            }
            if ("".equals(txt_xbsjb.getText().toString())) {
                ToastUtils.showToast(KaoqinInfoActivity.this, "请选择下班时间!");
                return;
            }
            if ("".equals(txt_wxksb.getText().toString())) {
                ToastUtils.showToast(KaoqinInfoActivity.this, "请选择午休开始时间!");
                return;
            }
            wxeCheck[0] = CalendarUtil.getTime(txt_wxksb.getText().toString(),
                    30, "+");
            wxeCheck[1] = CalendarUtil.getTime(txt_xbsjb.getText().toString(),
                    60, "-");
            // Lunch end has nothing downstream to clear, so its callback is empty.
            showHourMinute(true, txt_wxjsb, txt_wxjse, wxeCheck, new OnSelected() {

                @Override
                public void onSelected() {

                }
            });
            break;
        case R.id.txt_wxjse:
            showHourMinute(false, txt_wxjsb, txt_wxjse, wxeCheck,
                    new OnSelected() {

                        @Override
                        public void onSelected() {
                        }
                    });
            break;
        // Lunch start needs on and off times. Its window comes from on time with 60 "+" and off
        // time with 90 "-".
        case R.id.txt_wxksb:
            if ("".equals(txt_sbsjb.getText().toString())) {
                ToastUtils.showToast(KaoqinInfoActivity.this, "请选择上班时间!");
                return;
            }
            if ("".equals(txt_xbsjb.getText().toString())) {
                ToastUtils.showToast(KaoqinInfoActivity.this, "请选择下班时间!");
                return;
            }
            wxbCheck[0] = CalendarUtil.getTime(txt_sbsjb.getText().toString(),
                    60, "+");
            wxbCheck[1] = CalendarUtil.getTime(txt_xbsjb.getText().toString(),
                    90, "-");
            // A new lunch start clears lunch end, whose lower bound depends on it.
            showHourMinute(true, txt_wxksb, txt_wxkse, wxbCheck, new OnSelected() {

                @Override
                public void onSelected() {
                    txt_wxjsb.setText("");
                }
            });
            break;
        case R.id.txt_wxkse:
            showHourMinute(false, txt_wxksb, txt_wxkse, wxbCheck,
                    new OnSelected() {

                        @Override
                        public void onSelected() {
                            txt_wxjsb.setText("");
                        }
                    });
            break;

        // Off-duty time needs an on-duty time. Its lower bound is on time with 180 "+", and
        // xbCheck[1] stays 23:00.
        case R.id.txt_xbsj:
            if ("".equals(txt_sbsjb.getText().toString())) {
                ToastUtils.showToast(KaoqinInfoActivity.this, "请选择上班时间!");
                return;
            }
            xbCheck[0] = CalendarUtil.getTime(txt_sbsjb.getText().toString(),
                    180, "+");
            // A new off-duty time clears lunch and overtime, whose bounds are derived from it.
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
            showHourMinute(false, txt_xbsjb, txt_xbsje, xbCheck,
                    new OnSelected() {

                        @Override
                        public void onSelected() {
                            txt_wxksb.setText("");
                            txt_wxjsb.setText("");
                            txt_jbksb.setText("");
                        }
                    });
            break;

        default:
            break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long rowId) {
    }

    /**
     * Tells setDate which half of a pair the pending pick is for. showHourMinute writes it before
     * showing a picker, and setDate reads and may override it when the pick arrives.
     */
    private boolean isBeginSet = true;

    /**
     * Callers use this hook to clear fields whose bounds depend on the value just stored.
     */
    interface OnSelected {
        /**
         * 时间设置完成回调
         */
        public void onSelected();
    }

    /**
     * Validates a picked HH:mm value against the bounds array and stores it in the begin or end
     * view. It returns true only when the value was stored; each rejection shows a toast and
     * returns false.
     */
    private boolean setDate(TextView tv_begin, TextView tv_end, String date,
            String[] checks) {
        boolean result = false;
        // 开始时间为空时按开始时间处理
        if ("".equals(tv_begin.getText().toString())) {
            isBeginSet = true;
        }
        if (isBeginSet) {
            // 开始时间
            if (!("".equals(tv_end.getText().toString()))) {
                if (dateTimeCompare(
                        CalendarUtil.getTime(tv_end.getText().toString(),
                                Integer.parseInt(checks[2]), "-"), date)) {
                    tv_end.setText("");
                }
            }
            // The begin is refused when it is earlier than checks[0] or later than checks[1] minus
            // the gap. With sbCheck, a pick of 05:30 is before 06:00, so the first test alone
            // rejects it.
            if ((dateTimeCompare(date, checks[0]))
                    || (dateTimeCompare(CalendarUtil.getTime(checks[1],
                            Integer.parseInt(checks[2]), "-"), date))) {
                ToastUtils.showToast(KaoqinInfoActivity.this, "请选择" + checks[0]
                        + "-"
                        + CalendarUtil.getTime(checks[1],
                                Integer.parseInt(checks[2]), "-") + "时间段!");
                return result;
            }
            tv_begin.setText(date);
            result = !("".equals(tv_end.getText().toString())) ? true : false;
            isBeginSet = true;
        } else {
            // 结束时间
            if (dateTimeCompare(date, CalendarUtil.getTime(tv_begin.getText()
                    .toString(), Integer.parseInt(checks[2]), "+"))) {
                String messageValue = "";
                // The gap is added to the message only when it is nonzero.
                if (!("0".equals(checks[2]))) {
                    messageValue = "且大于" + checks[2] + "分钟";
                }
                ToastUtils.showToast(KaoqinInfoActivity.this, "结束段不能小于开始段"
                        + messageValue + "！");
                return result;
            }
            // The end must also lie between checks[0] plus the gap and checks[1].
            if ((dateTimeCompare(date, CalendarUtil.getTime(checks[0],
                    Integer.parseInt(checks[2]), "+")))
                    || (dateTimeCompare(checks[1], date))) {
                ToastUtils.showToast(KaoqinInfoActivity.this, "请选择" + checks[0]
                        + "-"
                        + CalendarUtil.getTime(checks[1],
                                Integer.parseInt(checks[2]), "-") + "时间段!");
                return result;
            }
            tv_end.setText(date);
            isBeginSet = true;
        }
        // Every path reaching this line has set isBeginSet to true, so a stored value always
        // returns true.
        result = isBeginSet;
        return result;
    }

    /**
     * Opens the hour-minute picker for one half of a pair. It records the mode in the field,
     * chooses the starting time, and routes the pick through setDate before firing the caller's
     * hook.
     */
    private void showHourMinute(final boolean isBeginSet,
            final TextView tv_begin, final TextView tv_end,
            final String[] checks, final OnSelected selected) {
        this.isBeginSet = isBeginSet;
        String sValue;
        long gLTime = 0L;
        DateFormat format = new SimpleDateFormat("HH:mm");
        String vb = tv_begin.getText().toString();
        String ve = tv_end.getText().toString();
        // A begin picker starts at the current begin or checks[0]. An end picker starts at the
        // current end or checks[0] shifted by the gap with "+".
        if (isBeginSet) {
            sValue = "".equals(vb) ? checks[0] : vb;
        } else {
            sValue = "".equals(ve) ? CalendarUtil.getTime(checks[0],
                    Integer.parseInt(checks[2]), "+") : ve;
        }
        // If the start text cannot be parsed, gLTime stays 0 and the picker receives that.
        try {
            gLTime = format.parse(sValue).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        mDialogHourMinute = new TimePickerDialog.Builder()
                .setType(Type.HOURS_MINS).setCurrentMillseconds(gLTime)
                .setCallBack(new OnDateSetListener() {
                    @Override
                    public void onDateSet(TimePickerDialog timePickerView,
                            long millseconds) {
                        String text = getDateToString(millseconds);
                        // The hook and dismiss run only when setDate stored the value; on
                        // rejection the dialog is not dismissed.
                        if (setDate(tv_begin, tv_end, text, checks)) {
                            selected.onSelected();
                            mDialogHourMinute.dismiss();
                        }
                    }
                }).build();

        mDialogHourMinute.setIsClose(false);
        // Shown through the support fragment manager with tag "all".
        mDialogHourMinute.show(getSupportFragmentManager(), "all");
    }

    /**
     * 时间对比
     */
    private boolean dateTimeCompare(String strDate1, String strDate2) {
        // True only when the first HH:mm time is strictly earlier, so "08:00" against "08:00"
        // gives false. Unparseable text also gives false, which makes that bound test pass.
        boolean bResult = false;
        try {
            Date dt1 = sf.parse(strDate1);
            Date dt2 = sf.parse(strDate2);
            bResult = dt1.getTime() < dt2.getTime() ? true : false;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return bResult;
    }

    private void getErpriseInfo(final String id) {
        // Posts the pkId to the detail endpoint and fills the form from the returned "root"
        // object.
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url;
        url = ContentLink.URL_PATH + "/phone/attdcrecord/attdcRuleDetail.action";
        RequestParams params = new RequestParams();
        params.put("pkId", id);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                    byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // A 401 triggers a token exchange and the same request is sent again once.
                if (statusCode == 401 && !getRetried) {
                    getRetried = true;
                    AsyncHttpUtils.ExchangeToken(KaoqinInfoActivity.this);
                    getErpriseInfo(id);
                } else {
                    // Any other failure, or a second 401, resets the flag so a later load may
                    // retry.
                    getRetried = false;
                }

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                getRetried = false;
                // Non-200 successes and JSON errors leave the form as it was; errors are only
                // printed.
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        JSONObject rootObject = jsonObject
                                .getJSONObject("root");
                        // Only result "10000001" fills the form. getString throws when "result" or
                        // "root" is missing, which lands in the catch.
                        if (return_status.equalsIgnoreCase("10000001")) {
                            // optString returns "" for a missing key, so absent fields blank their
                            // views instead of throwing.
                            rootObject.optString("enterpriseName");
                            rootObject.optString("contact");
                            rootObject.optString("tel");
                            String attdcName = rootObject.optString("attdcName");
                            String useDate = rootObject.optString("useDate");
                            String onTime = rootObject.optString("onTime");
                            String offTime = rootObject.optString("offTime");
                            String sWaitTime = rootObject.optString("sWaitTime");
                            String eWaitTime = rootObject.optString("eWaitTime");
                            String sApTime = rootObject.optString("sApTime");
                            String lastDate = rootObject.optString("lastDate");
                            rootObject.optString("attdcDays");
                            
                            et_guize.setText(attdcName);
                            txt_zxrq.setText(useDate);
                            txt_sbsjb.setText(onTime);
                            txt_xbsjb.setText(offTime);
                            txt_wxksb.setText(sWaitTime);
                            txt_wxjsb.setText(eWaitTime);
                            et_day.setText(lastDate);
                            txt_jbksb.setText(sApTime);
                            // flag is the negation of CalendarUtil.dateTimeCompare over useDate
                            // and today shifted by tql + 1 days via CalendarUtil.getDay. The edit
                            // button shows only when flag is true.
                            boolean flag = !CalendarUtil.dateTimeCompare("yyyy-MM-dd", useDate, CalendarUtil.getDay(day, tql+1, "+")) ? true : false;
                            if (!flag) {
                                rll_edit.setVisibility(View.GONE);
                            } else {
                                rll_edit.setVisibility(View.VISIBLE);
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
     * Posts a new rule under gEnterpriseId; jiezhi carries the cut-off day and is sent as
     * lastDate.
     */
    private void submitErpriseInfo(final String name, final String useDate,
            final String onTime, final String offTime,
            final String sWaitTime, final String eWaitTime,
            final String sApTime, final String jiezhi) {
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url;
        url = ContentLink.URL_PATH + "/phone/attdcrecord/saveAttdcRule.action";
        RequestParams params = new RequestParams();
        params.put("enterpriseId", gEnterpriseId);
        params.put("attdcName", name);
        params.put("useDate", useDate);
        params.put("onTime", onTime);
        params.put("offTime", offTime);
        params.put("sWaitTime", sWaitTime);
        params.put("eWaitTime", eWaitTime);
        params.put("sApTime", sApTime);
        params.put("lastDate", jiezhi);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                    byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // The retry reposts with the same captured arguments, and the flag stops a second
                // 401 from looping.
                if (statusCode == 401 && !submitRetried) {
                    submitRetried = true;
                    AsyncHttpUtils.ExchangeToken(KaoqinInfoActivity.this);
                    submitErpriseInfo(name, useDate, onTime, offTime,
                            sWaitTime, eWaitTime, sApTime, jiezhi);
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
                        String message = jsonObject.getString("message");
                        // On result "10000001" it confirms and closes the screen. Any other result
                        // shows the server's message and keeps the form open for correction.
                        if ("10000001".equalsIgnoreCase(return_result)) {
                            ToastUtils.showToast(KaoqinInfoActivity.this,
                                    "设置成功！");
                            finish();
                        } else {
                            ToastUtils.showToast(KaoqinInfoActivity.this,
                                    message);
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
     * Same fields as submitErpriseInfo, but keyed by the loaded rule's pkId instead of the
     * enterprise id.
     */
    private void updateErpriseInfo(final String name, final String useDate,
            final String onTime, final String offTime,
            final String sWaitTime, final String eWaitTime,
            final String sApTime, final String jiezhi) {
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url;
        url = ContentLink.URL_PATH + "/phone/attdcrecord/updateAttdcRule.action";
        RequestParams params = new RequestParams();
        params.put("pkId", id);
        params.put("attdcName", name);
        params.put("useDate", useDate);
        params.put("onTime", onTime);
        params.put("offTime", offTime);
        params.put("sWaitTime", sWaitTime);
        params.put("eWaitTime", eWaitTime);
        params.put("sApTime", sApTime);
        params.put("lastDate", jiezhi);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                    byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // One retry after a 401 with the same arguments; updateRetried blocks further
                // repeats until it is reset.
                if (statusCode == 401 && !updateRetried) {
                    updateRetried = true;
                    AsyncHttpUtils.ExchangeToken(KaoqinInfoActivity.this);
                    updateErpriseInfo(name, useDate, onTime, offTime,
                            sWaitTime, eWaitTime, sApTime, jiezhi);
                } else {
                    updateRetried = false;
                }

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                updateRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_result = jsonObject.getString("result");
                        String message = jsonObject.getString("message");
                        // A successful update returns to read-only mode and reloads the rule, so
                        // the form and edit-button state match what the server now holds.
                        if ("10000001".equalsIgnoreCase(return_result)) {
                            ToastUtils.showToast(KaoqinInfoActivity.this,
                                    "修改成功！");
                            btn_del.setVisibility(View.GONE);
                            rll_ok.setVisibility(View.GONE);
                            setEnable(false);
                            getErpriseInfo(id);
                        } else {
                            ToastUtils.showToast(KaoqinInfoActivity.this,
                                    message);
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
     * Posts the current id to the delete endpoint; only edit mode shows the delete button, so id
     * is set here.
     */
    private void deleteErpriseInfo() {
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url;
        url = ContentLink.URL_PATH + "/phone/attdcrecord/DeleteAttdcRule.action";
        RequestParams params = new RequestParams();
        params.put("pkId", id);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                    byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // A 401 triggers one token exchange and a second delete post; deleteRetried blocks
                // further repeats.
                if (statusCode == 401 && !deleteRetried) {
                    deleteRetried = true;
                    AsyncHttpUtils.ExchangeToken(KaoqinInfoActivity.this);
                    deleteErpriseInfo();
                } else {
                    deleteRetried = false;
                }

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                deleteRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_result = jsonObject.getString("result");
                        String message = jsonObject.getString("message");
                        // A successful delete closes the screen; otherwise the server's message is
                        // shown.
                        if ("10000001".equalsIgnoreCase(return_result)) {
                            ToastUtils.showToast(KaoqinInfoActivity.this,
                                    "删除成功！");
                            finish();
                        } else {
                            ToastUtils.showToast(KaoqinInfoActivity.this,
                                    message);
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
