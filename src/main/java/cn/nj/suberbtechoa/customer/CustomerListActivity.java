/*
 * Entry menu for customer management with two rows: customer information and visit records.
 * Tapping a row starts the matching list activity. The screen title can be overridden by a "title"
 * extra. On creation, the logged-in user code is read from the "myuser" preferences.
 */
package cn.nj.suberbtechoa.customer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.TextUtils;

/**
 * 客户管理列表界面
 */

public class CustomerListActivity extends Activity implements View.OnClickListener {
    private RelativeLayout layout_customer;// 客户信息
    private RelativeLayout layout_baifang;// 拜访
    private TextView txt_title2;
    private String gUsrCode;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 必须放在加载内容之前
        setContentView(R.layout.activity_customer_list);
        // The title extra replaces the layout's default title only when it is non-empty after
        // normalisation.
        String title = TextUtils.getNotEmptyString(getIntent().getStringExtra("title"));
        if (!TextUtils.isEmptyString(title)) {
            TextView txt_title = (TextView) findViewById(R.id.txt_title);
            txt_title.setText(title);
        }
        // 回退按钮
        ImageView img_back = (ImageView) findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        SharedPreferences sharedPreferences = getSharedPreferences("myuser", Context.MODE_PRIVATE);
        // Falls back to an empty string when no user code has been stored.
        String strUsrCode = sharedPreferences.getString("my_user_code", "");
        gUsrCode = strUsrCode;
        txt_title2 = (TextView) findViewById(R.id.txt_title2);

        if ("WEB".equals("")) {
            txt_title2.setBackgroundColor(Color.parseColor("#ffffff"));
        }
        // 客户信息管理
        layout_customer = (RelativeLayout) findViewById(R.id.layout_customer);
        // 客户拜访管理
        layout_baifang = (RelativeLayout) findViewById(R.id.layout_baifang);
        // 监听
        layout_customer.setOnClickListener(this);
        // 监听
        layout_baifang.setOnClickListener(this);

    }

    protected void onResume() {
        super.onResume();

    }

    /**
     * 客户信息管理/客户拜访记录 时间监听
     */
    public void onClick(View v) {
        // Both rows share this listener, and the view id picks the target screen. Clicks on other
        // views fall through without action.
        switch (v.getId()) {
            // 客户信息管理
            case R.id.layout_customer:
                Intent it = new Intent(this, CustomerInfoListActivity.class);
                startActivity(it);
                break;
            // 客户拜访记录
            case R.id.layout_baifang:
                Intent it2 = new Intent(this, BaiFangJiLuActivity.class);
                startActivity(it2);
                break;
        }
    }


}
