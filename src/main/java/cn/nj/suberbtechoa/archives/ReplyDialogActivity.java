/*
 * Dialog-style screen for writing a reply receipt, which returns the text to the activity that
 * started it. It shows the stored employee name, and submitting non-empty text finishes with
 * result code 800 and the extras "gPsonCode" and "content". Cancel finishes without setting a
 * result, so the caller receives the default cancelled result.
 */
package cn.nj.suberbtechoa.archives;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.BaseActivity;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;

public class ReplyDialogActivity extends BaseActivity {

    /**
     * Callers must compare against this value: it is the only code ever set, and only on a valid
     * submit.
     */
    public static int resultCode = 800;
    RelativeLayout rllCancel;
    RelativeLayout rllSubmit;
    TextView tv_value;
    EditText et_content;
    String emp_code;

    /**
     * gPsonCode holds the user code from preferences and is returned as the "gPsonCode" extra.
     */
    String gLeaderCode = "", gPsonCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);            //去掉标题
        setContentView(R.layout.dialog_reply_layout);
        initView();
    }

    private void initView() {
        SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
        // Displayed only for the user to see; it is not returned with the result.
        String strUsr = sp.getString("my_employee_name", "");
        String strPsonCode = sp.getString("my_user_code", "");
        gPsonCode = strPsonCode;
        et_content = (EditText) findViewById(R.id.et_content);
        tv_value = (TextView) findViewById(R.id.tv_value);
        tv_value.setText(strUsr);

        rllCancel = (RelativeLayout) findViewById(R.id.rll_cancel);
        rllCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        rllSubmit = (RelativeLayout) findViewById(R.id.rll_submit);
        rllSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Empty input keeps the dialog open and shows a toast; nothing is returned.
                if (TextUtils.isEmptyString(et_content.getText().toString())) {
                    ToastUtils.showToast(ReplyDialogActivity.this, "请输入回执内容");
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("gPsonCode", gPsonCode);
                    intent.putExtra("content", et_content.getText().toString());
                    // The result is set before finish so the caller receives it in
                    // onActivityResult.
                    setResult(resultCode, intent);
                    finish();
                }
            }
        });

    }
}
