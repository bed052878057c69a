/*
 * Takes a refusal reason for a registration and posts it to the server, using the "mobile" and
 * "registerId" extras sent by RegiDetailActivity. Pressing submit checks the text, shows a
 * progress dialog and calls RegiAgreeSubmit. A response with success true sets result code 2000
 * and closes, which in turn closes the detail screen. A connectivity receiver is registered in
 * initView and unregistered in onDestroy, so the two calls must stay paired.
 */
package cn.nj.suberbtechoa.regi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.OneLineEditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RegiDisagreeDialogActivity extends Activity {
    OneLineEditText etAdvice;
    RelativeLayout rllCancel;
    RelativeLayout rllSubmit;
    NetReceiver mReceiver = new NetReceiver();
    IntentFilter mFilter = new IntentFilter();
    private int requestCode = 100;
    /**
     * The result code the detail screen looks for before closing itself after a refusal.
     */
    private int resultCode = 2000;
    String mobile = "";
    String registerId = "";
    private Dialog progressDialog;
    /**
     * Allows one resend after a 401: it is set on the first 401 and cleared on success or on a
     * failure that is not resent.
     */
    private boolean submitRetried = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_regi_disagree_layout);
        Intent intent = getIntent();
        mobile = intent.getStringExtra("mobile");
        registerId = intent.getStringExtra("registerId");
        initView();
    }

    private void initView() {
        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Paired with unregisterReceiver in onDestroy. initView runs once per onCreate, so each
        // instance registers exactly once.
        registerReceiver(mReceiver, mFilter);
        getSharedPreferences("myuser", MODE_PRIVATE);
        etAdvice = (OneLineEditText) findViewById(R.id.et_disagree_reason);
        rllCancel = (RelativeLayout) findViewById(R.id.rll_cancel);
        rllCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rllSubmit = (RelativeLayout) findViewById(R.id.rll_submit);
        rllSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String strAdvice = etAdvice.getText().toString();
                // Only a truly empty string is rejected; a reason made only of spaces passes and
                // is sent.
                if (strAdvice.equalsIgnoreCase("")) {
                    RegiDisagreeDialogActivity.this.getResources().getString(R.string.edittext_hini_tongyi);
                    ToastUtils.showToast(getBaseContext(), "审批意见不能为空!");
                    return;
                } else {
                    // Each submit builds a new dialog and stores it in the field, and the
                    // callbacks dismiss whichever one the field holds.
                    progressDialog = new Dialog(RegiDisagreeDialogActivity.this, R.style.progress_dialog);
                    progressDialog.setContentView(R.layout.dialog_progress);
                    progressDialog.setCancelable(true);
                    progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    TextView msg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
                    msg.setText("努力加载中");
                    progressDialog.show();
                    // mobile and registerId are the values read in onCreate, so every submit and
                    // resend posts the same pair.
                    RegiAgreeSubmit(mobile, strAdvice, registerId);
                }

            }
        });
    }

    /**
     * Posts mobile, the reason text as "content" and registerId to auditRefused.action. A 401
     * triggers a token exchange and a resend with the same arguments, once. A second 401 in a row
     * is not resent.
     */
    private void RegiAgreeSubmit(final String mobile, final String content, final String registerId) {
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/auditRefused.action";
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        params.put("content", content);
        params.put("registerId", registerId);
        client.post(url, params, new AsyncHttpResponseHandler() {

            public void onSuccess(int statusCode, Header[] header, byte[] responseBody) {
                // Any answer resets the guard, so a later 401 may again get one resend.
                submitRetried = false;
                if (statusCode == 200) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        Boolean return_status;
                        return_status = jsonObject.getBoolean("success");
                        // When success is false, the dialog is already dismissed and the screen
                        // stays open with no message, so the user can submit again.
                        if (return_status == true) {
                            Intent intent = new Intent();
                            // An empty intent is enough, because the caller checks only the code.
                            setResult(resultCode, intent);
                            RegiDisagreeDialogActivity.this.finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }


            public void onFailure(int statusCode, Header[] header, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Trace: the first 401 sets the guard, calls ExchangeToken and resends the same
                // three values. A second 401 in a row clears the guard and stops.
                if (statusCode == 401 && !submitRetried) {
                    submitRetried = true;
                    AsyncHttpUtils.ExchangeToken(RegiDisagreeDialogActivity.this);
                    RegiAgreeSubmit(mobile, content, registerId);
                } else {
                    submitRetried = false;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Must match the registration in initView, because unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        this.unregisterReceiver(mReceiver);
        super.onDestroy();
    }

}
