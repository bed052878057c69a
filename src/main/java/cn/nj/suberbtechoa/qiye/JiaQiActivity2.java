/*
 * Manages personal, sick and work-injury leave settings chosen by the "type" extra. onCreate maps
 * the type to a category name, syncs the time row with the reset switch, and loads saved settings
 * through QiyeHttpMethod.getInfo into the switch, date and description. When the switch is on, the
 * time row opens a year-month-day picker that writes the chosen reset date. The confirm row
 * validates according to the switch and submits the flag, date, category and description, closing
 * on success.
 */
package cn.nj.suberbtechoa.qiye;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.MyEditText;
import cn.nj.suberbtechoa.widget.SwitchButton;
import cn.nj.suberbtechoa.widget.pickview.TimePickerDialog;
import cn.nj.suberbtechoa.widget.pickview.data.Type;
import cn.nj.suberbtechoa.widget.pickview.listener.OnDateSetListener;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * 事假、病假、工伤假管理
 */
public class JiaQiActivity2 extends FragmentActivity implements View.OnClickListener {
    private RelativeLayout rll_ok, rll_time;
    private String gUsrCode, strUserId;
    private MyEditText et_checkin_beizhu;
    private TextView txt_title, txt_checkin_label, txt_time;
    /**
     * strType is the category name sent to the server; it stays null when type is not "1", "2" or
     * "3".
     */
    private String type, strType;
    private QiyeHttpMethod method;
    /**
     * Initial position for the date picker, then the last picked time. It starts at now rounded
     * down to the second, because formatting to seconds and parsing back drops milliseconds, e.g.
     * 12:00:05.789 becomes 12:00:05.000.
     */
    long gLTime = 0;
    /**
     * Reset switch: when on, a reset date is required and sent; when off, the date row is disabled
     * and cleared.
     */
    private SwitchButton sb_on;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_jiaqi2);
        method = new QiyeHttpMethod(this);
        Date date = new Date();
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String strCurTime = format.format(date);
        try {
            gLTime = format.parse(strCurTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        type = getIntent().getStringExtra("type");
        ImageView img_back = (ImageView) findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JiaQiActivity2.this.finish();
            }
        });

        SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
        String strUsrCode = sp.getString("my_user_code", "");
        strUserId = sp.getString("my_user_id", "");
        gUsrCode = strUsrCode;

        txt_title = (TextView) findViewById(R.id.txt_title);
        txt_checkin_label = (TextView) findViewById(R.id.txt_checkin_label);
        et_checkin_beizhu = (MyEditText) findViewById(R.id.et_checkin_beizhu);
        rll_ok = (RelativeLayout) findViewById(R.id.rll_ok);
        rll_ok.setOnClickListener(this);
        rll_time = (RelativeLayout) findViewById(R.id.rll_time);
        rll_time.setOnClickListener(this);
        txt_time = (TextView) findViewById(R.id.txt_time);

        sb_on = (SwitchButton) findViewById(R.id.sb_on);

        if ("1".equals(type)) {
            txt_title.setText("事假管理");
            strType = "事假";
        } else if ("2".equals(type)) {
            txt_title.setText("病假管理");
            strType = "病假";
        } else if ("3".equals(type)) {
            txt_title.setText("工伤假管理");
            strType = "工伤假";
        }

        boolean flag = sb_on.isChecked();
        // Applied once here so the date row matches the switch's initial state before any change
        // event or server data arrives.
        timeStatus(flag);
        sb_on.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                timeStatus(isChecked);
            }
        });

        method.getInfo(strUserId, strType, new QiyeHttpMethod.HttpRequest() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void getInfo(Map<String, String> map) {
                // Only "1" turns the switch on; any other value or a missing key turns it off.
                String resetType = map.get("resetType");
                sb_on.setChecked("1".equals(resetType));
                // A missing resetTime and the literal text "null", in any case, both show as an
                // empty field.
                txt_time.setText(map.get("resetTime") != null && !"null".equalsIgnoreCase(map.get("resetTime")) ? map.get("resetTime") : "");
                et_checkin_beizhu.setText(map.get("remark"));
            }
        });
    }

    private void timeStatus(boolean flag) {
        // Disabling the row blocks the picker; clearing the text also means a stale date is never
        // shown while the switch is off.
        if (flag) {
            rll_time.setEnabled(true);
        } else {
            rll_time.setEnabled(false);
            txt_time.setText("");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rll_ok:
                String remark = et_checkin_beizhu.getText().toString().trim();
                // With the switch off a description is required; with it on only a date is
                // required and an empty description is allowed.
                if (!sb_on.isChecked() && "".equals(remark)) {
                    ToastUtils.showToast(this, "请输入信息！");
                } else if (sb_on.isChecked() && "".equals(txt_time.getText().toString())) {
                    ToastUtils.showToast(this, "请选择清零时间！");
                } else {
                    // The flag is "1" or "0" from the switch, and the date is sent only when the
                    // switch is on, otherwise an empty string.
                    method.submit(strUserId, sb_on.isChecked() ? "1" : "0", sb_on.isChecked() ? txt_time.getText().toString() : "", strType, remark, new QiyeHttpMethod.HttpRequest() {
                        @Override
                        public void onSuccess() {
                            finish();
                        }

                        @Override
                        public void getInfo(Map<String, String> map) {

                        }
                    });
                }
                break;
            case R.id.rll_time:
                // A new picker is built on each click, starting at gLTime so it reopens on the
                // last chosen date.
                TimePickerDialog mDialogHourMinute = new TimePickerDialog.Builder()
                        .setType(Type.YEAR_MONTH_DAY)
                        .setCurrentMillseconds(gLTime)
                        .setCallBack(new OnDateSetListener() {
                            @Override
                            public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
                                // Storing the choice makes the next picker open on it; the
                                // displayed text keeps only the yyyy-MM-dd date part.
                                gLTime = millseconds;
                                SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
                                Date d = new Date(millseconds);
                                String text = sf.format(d);
                                txt_time.setText(text);
                            }
                        })
                        .build();
                mDialogHourMinute.show(JiaQiActivity2.this.getSupportFragmentManager(), "all");
                break;
            default:
                break;
        }
    }
}
