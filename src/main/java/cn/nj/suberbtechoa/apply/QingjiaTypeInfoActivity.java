/*
 * Shows one leave type's name as the title and its remark as body text, both read from the intent
 * extras that QingjiaTypeActivity sets. A missing value, or the text "null" in any letter case, is
 * shown as empty, and showType then hides the blank parts.
 */
package cn.nj.suberbtechoa.apply;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;

public class QingjiaTypeInfoActivity extends Activity implements View.OnClickListener {

    private ImageView imageBack;
    private TextView txt_title,tv_content1,tv_content2;
    private RelativeLayout layout_line;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_qingjia_info);
        imageBack = (ImageView) findViewById(R.id.imgBack);
        txt_title = (TextView) findViewById(R.id.txt_title);
        tv_content1 = (TextView) findViewById(R.id.tv_content1);
        tv_content2 = (TextView) findViewById(R.id.tv_content2);
        layout_line = (RelativeLayout) findViewById(R.id.layout_line);
        imageBack.setOnClickListener(this);

        Intent intent = getIntent();
        String leave_name = intent.getStringExtra("leave_name");
        String remark = intent.getStringExtra("remark");

        txt_title.setText(leave_name == null || "null".equalsIgnoreCase(leave_name) ? "" : leave_name);
        tv_content2.setText(remark == null || "null".equalsIgnoreCase(remark) ? "" :remark);
        showType();
    }

    /**
     * Hides each content view whose trimmed text is empty, and hides layout_line as soon as either
     * one is hidden, so it must run after onCreate sets the texts. tv_content1 is never set in
     * this class and keeps whatever text the layout gives it.
     */
    private void showType() {
        boolean flag =false;
        if ("".equals(tv_content1.getText().toString().trim())){
            tv_content1.setVisibility(View.GONE);
            flag = true;
        }
        if ("".equals(tv_content2.getText().toString().trim())){
            tv_content2.setVisibility(View.GONE);
            flag = true;
        }
        if (flag){
            layout_line.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.imgBack:
                finish();
                break;
            default:
                break;
        }
    }
}
