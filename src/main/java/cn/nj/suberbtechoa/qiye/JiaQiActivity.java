/*
 * Edits the description for one leave category, annual leave when the "type" extra is "1" and
 * compensatory leave otherwise. onCreate loads the saved description through
 * QiyeHttpMethod.getInfo and fills the text box. The adjustment row opens the company address book
 * tagged with the same category. The confirm row validates the text and submits it through
 * QiyeHttpMethod.submit, closing the screen on success.
 */
package cn.nj.suberbtechoa.qiye;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.address.AddressBookQiyeActivity;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.MyEditText;

import java.util.Map;

public class JiaQiActivity extends Activity implements View.OnClickListener {
    private RelativeLayout rll_ok, rll_jiaqitiaozhen;
    private String gUsrCode, strUserId;
    private TextView txt_title, txt_checkin_label;
    private MyEditText et_checkin_beizhu;
    /**
     * Category code from the launching Intent: "1" means annual leave; every other value,
     * including null, is treated as compensatory leave in requests.
     */
    private String type;
    /**
     * Shared helper for both the load in onCreate and the save in onClick; its callbacks arrive
     * through the HttpRequest interface.
     */
    private QiyeHttpMethod method;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_jiaqi);
        method = new QiyeHttpMethod(this);
        type = getIntent().getStringExtra("type");
        ImageView img_back = (ImageView) findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JiaQiActivity.this.finish();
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
        rll_jiaqitiaozhen = (RelativeLayout) findViewById(R.id.rll_jiaqitiaozhen);
        rll_jiaqitiaozhen.setOnClickListener(this);

        // Only "1" and "2" set the title and label; any other type keeps the layout's default text
        // while still using the compensatory-leave category for requests.
        if ("1".equals(type)) {
            txt_title.setText("年假管理");
            txt_checkin_label.setText("年假说明");
        } else if ("2".equals(type)){
            txt_title.setText("调休管理");
            txt_checkin_label.setText("调休说明");
        }

        // Only getInfo matters here: the returned map's "remark" value replaces the text box
        // content, and onSuccess does nothing.
        method.getInfo(strUserId, "1".equals(type) ? "年假" : "调休", new QiyeHttpMethod.HttpRequest() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void getInfo(Map<String, String> map) {
                et_checkin_beizhu.setText(map.get("remark"));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rll_jiaqitiaozhen:
                Intent it = new Intent(JiaQiActivity.this, AddressBookQiyeActivity.class);
                // Passes the category name rather than the numeric code, so the next screen
                // receives 年假 or 调休.
                it.putExtra("type","1".equals(type)?"年假":"调休");
                startActivity(it);
                break;
            case R.id.rll_ok:
                String remark = et_checkin_beizhu.getText().toString().trim();

                if ("".equals(remark)) {
                    ToastUtils.showToast(this, "请输入说明！");
                } else {
                    // This screen has no reset switch, so the reset flag is always "0" and the
                    // reset time empty; only the trimmed description varies.
                    method.submit(strUserId, "0", "", "1".equals(type) ? "年假" : "调休", remark, new QiyeHttpMethod.HttpRequest() {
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
            default:
                break;
        }
    }
}
