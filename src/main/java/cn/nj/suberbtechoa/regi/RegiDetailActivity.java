/*
 * Shows one registration's details, fetched from the server with the "pkid" extra, and lets the
 * user open the agree or refuse screen for it. onCreate reads the extra. initView binds the views,
 * shows a progress dialog and calls RegiDetail, whose response fills both the text views and the
 * string fields that onClick later passes on as extras. Both follow-up screens start with request
 * code 1000, and a result code of 2000 from either closes this screen too. The agree button gets
 * its listener only after a successful load, so before the data arrives it does nothing.
 */
package cn.nj.suberbtechoa.regi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RegiDetailActivity extends Activity implements View.OnClickListener {
    /**
     * pkId is the key from the launching intent and is only used as the request parameter. strPkId
     * is the key the server returns, and it is what the follow-up screens receive as registerId.
     */
    String pkId = "";
    String strPkId = "";
    /**
     * These fields are filled from the response root by RegiDetail and reused as extras in
     * onClick. They stay empty until a load succeeds.
     */
    String mobile = "";
    String enterpriseId = "";
    String strName = "";
    String strSex = "";
    String strBirth_place = "";
    String strEmail = "";
    String strHiredate = "";
    private Dialog progressDialog;
    /**
     * Set once a 401 has caused one resend, so a second 401 stops instead of looping. It is
     * cleared on any success and on a failure that is not resent.
     */
    private boolean detailRetried = false;

    private LinearLayout tx_regi_agree, tx_regi_disagree;
    private TextView tx_regi_name, tx_regi_sex, tx_regi_birth_place, tx_regi_phonenum, tx_regi_email, tx_regi_hiredate, tx_regi_promoteName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_regi_review_detail);
        // getStringExtra yields null when the extra is absent, and the value goes straight into
        // the request.
        pkId = getIntent().getStringExtra("pkid");
        initView();
    }

    private void initView() {
        ImageView img_back = (ImageView) findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tx_regi_promoteName = (TextView) findViewById(R.id.tx_regi_promote);
        tx_regi_name = (TextView) findViewById(R.id.tx_regi_name);
        tx_regi_sex = (TextView) findViewById(R.id.tx_regi_sex);
        tx_regi_birth_place = (TextView) findViewById(R.id.tx_regi_birth_place);
        tx_regi_phonenum = (TextView) findViewById(R.id.tx_regi_phonenum);
        tx_regi_email = (TextView) findViewById(R.id.tx_regi_email);
        tx_regi_hiredate = (TextView) findViewById(R.id.tx_regi_hiredate);
        tx_regi_agree = (LinearLayout) findViewById(R.id.tx_regi_agree);
        tx_regi_disagree = (LinearLayout) findViewById(R.id.tx_regi_disagree);
        // Defaults to -1 when the extra is missing, which keeps the bottomlayout view visible;
        // only 0 hides it.
        int type = getIntent().getIntExtra("type", -1);
        if (type == 0) {
            findViewById(R.id.bottomlayout).setVisibility(View.GONE);
        }
        // Only the refuse button is wired here. The agree button is wired in RegiDetail after the
        // data loads, because its extras depend on the loaded fields.
        tx_regi_disagree.setOnClickListener(this);
        progressDialog = new Dialog(this, R.style.progress_dialog);
        progressDialog.setContentView(R.layout.dialog_progress);
        // Cancelable, so the back key can close the dialog while the request is still running.
        progressDialog.setCancelable(true);
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView msg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
        msg.setText("努力加载中");
        progressDialog.show();
        // The dialog is shown before the request starts so that either callback can dismiss it.
        RegiDetail(pkId);
    }

    @Override
    public void onClick(View v) {
        Intent intent_agree;
        Intent intent_disagree;
        switch (v.getId()) {
            case R.id.tx_regi_agree:
                intent_agree = new Intent(RegiDetailActivity.this, RegiAgreeDialogActivity.class);
                intent_agree.putExtra("enterpriseId", enterpriseId);
                intent_agree.putExtra("chineseName", strName);
                // Sex is sent as text, not as a code: "1" becomes 男 and any other value, empty
                // included, becomes 女.
                intent_agree.putExtra("sex", strSex.equals("1") ? "男" : "女");
                intent_agree.putExtra("birthplace", strBirth_place);
                intent_agree.putExtra("email", strEmail);
                intent_agree.putExtra("entryDate", strHiredate);
                intent_agree.putExtra("mobile", mobile);
                intent_agree.putExtra("registerId", strPkId);
                // Both screens share request code 1000, and onActivityResult checks only the
                // result code.
                startActivityForResult(intent_agree, 1000);
                break;
            case R.id.tx_regi_disagree:
                intent_disagree = new Intent(RegiDetailActivity.this, RegiDisagreeDialogActivity.class);
                intent_disagree.putExtra("mobile", mobile);
                intent_disagree.putExtra("registerId", strPkId);
                startActivityForResult(intent_disagree, 1000);
                break;
            default:
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2000 is the code RegiDisagreeDialogActivity sets after a successful refusal, so this
        // screen closes along with it. Any other result, such as leaving the dialog with cancel,
        // keeps this screen open.
        if (resultCode == 2000) {
            this.finish();
        }
    }

    /**
     * Posts pkId to auditDetail.action and fills the fields from "root". A 401 triggers a token
     * exchange and a new request with the same pkId, once. A second 401 in a row is not resent.
     */
    private void RegiDetail(final String pkId) {
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/auditDetail.action";
        RequestParams params = new RequestParams();
        params.put("pkId", pkId);
        client.post(url, params, new AsyncHttpResponseHandler() {

            public void onSuccess(int statusCode, Header[] header, byte[] responseBody) {
                // Any answer resets the retry guard, so a later 401 may again get one resend.
                detailRetried = false;
                // Any other status reaching onSuccess leaves the fields empty and the progress
                // dialog showing.
                if (statusCode == 200) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        Boolean return_status;
                        // getBoolean throws JSONException when "success" is missing, which lands
                        // in the catch below. A false value leaves the screen unfilled and shows
                        // no message.
                        return_status = jsonObject.getBoolean("success");
                        if (return_status == true) {
                            JSONObject root = jsonObject.getJSONObject("root");
                            // optString returns an empty string for absent keys, so missing fields
                            // show as blank instead of failing the parse.
                            strName = root.optString("chineseName");
                            strSex = root.optString("sex");
                            strBirth_place = root.optString("birthplace");
                            strPkId = root.optString("pkId");
                            enterpriseId = root.optString("enterpriseId");
                            mobile = root.optString("mobile");
                            strEmail = root.optString("email");
                            strHiredate = root.optString("entryDate");
                            String promoterName = root.optString("promoterName");
                            tx_regi_name.setText(strName);
                            tx_regi_sex.setText(strSex.equals("1") ? "男" : "女");
                            tx_regi_birth_place.setText(strBirth_place);
                            tx_regi_phonenum.setText(mobile);
                            tx_regi_email.setText(strEmail);
                            tx_regi_hiredate.setText(strHiredate);
                            tx_regi_promoteName.setText(promoterName);
                            // Wiring agree here guarantees its extras come from a successful
                            // response.
                            tx_regi_agree.setOnClickListener(RegiDetailActivity.this);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                    }
                }
            }


            public void onFailure(int statusCode, Header[] header, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Trace: the first 401 sets the guard, calls ExchangeToken and resends with the
                // same pkId. If that request also returns 401, the guard is cleared and nothing
                // more is sent. Non-401 failures only dismiss the dialog.
                if (statusCode == 401 && !detailRetried) {
                    detailRetried = true;
                    AsyncHttpUtils.ExchangeToken(RegiDetailActivity.this);
                    RegiDetail(pkId);
                } else {
                    detailRetried = false;
                }
            }
        });
    }
}
