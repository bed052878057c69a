/*
 * Opens the form for one new request whose kind comes from the "title" and "code" extras. onCreate
 * calls initView, which registers a connectivity receiver, reads the saved user's name, code and
 * department, and asks the server whether a workflow exists for that request kind. Only when that
 * answer parses does InitFragment place a form fragment into main_frame_layout, passing it the
 * user details and the workflow flag. onDestroy unregisters the receiver that initView registered.
 */
package cn.nj.suberbtechoa.apply;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.apply.fragment.Baoxiao_F;
import cn.nj.suberbtechoa.apply.fragment.Caigou_F;
import cn.nj.suberbtechoa.apply.fragment.Fee_F;
import cn.nj.suberbtechoa.apply.fragment.Jiekuan_F;
import cn.nj.suberbtechoa.apply.fragment.ShenQing_F;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplyNew2Activity extends FragmentActivity {

    private ShenQing_F shenqing_f;
    private Jiekuan_F jiekuan_f;
    private Baoxiao_F baoxiao_f;
    private Caigou_F caigou_f;
    private Fee_F fee_f;
    private String strTitle;
    private String codeItem;
    /**
     * Registered in initView and unregistered in onDestroy. The two calls must stay paired,
     * because unregistering a receiver that was never registered throws.
     */
    NetReceiver mReceiver = new NetReceiver();
    IntentFilter mFilter = new IntentFilter();
    /**
     * Allows one token exchange and retry per activity instance; unlike the list screen's flag, it
     * is never reset.
     */
    private boolean mTokenRetried = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_apply_new);
        /*注册广播接收器*/
        initView();
    }

    private void initView() {
        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(mReceiver, mFilter);

        SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
        String strPson = sp.getString("my_employee_name", "");
        String strPsonCode = sp.getString("my_user_code", "");
        String strDept = sp.getString("my_depment_name", "");

        Intent intent1 = getIntent();
        // The title picks the fragment in InitFragment and the applyType sent to the server, while
        // the code is passed on only to ShenQing_F.
        strTitle = intent1.getStringExtra("title");
        codeItem = intent1.getStringExtra("code");
        findStatusOfWorkFlow(strTitle, strPson, strPsonCode, strDept);
    }

    /**
     * Four titles get dedicated fragments. Every other title, such as the asset requests, falls
     * through to ShenQing_F, which also receives the code, the title and the add operation type.
     * Each fragment is created once per activity and reused with fresh arguments if this runs
     * again.
     */
    private void InitFragment(String strTitle, String strPson, String strPsonCode, String strDept, Boolean isWorkFlow) {
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();

        if (strTitle.equalsIgnoreCase("借款申请")){
            if (jiekuan_f == null) {
                jiekuan_f = new Jiekuan_F();
            }
            Bundle bundle = new Bundle();
            bundle.putString("person", strPson);
            bundle.putString("person_code", strPsonCode);
            bundle.putString("deptment", strDept);
            bundle.putBoolean("isWorkFlow",isWorkFlow);
            jiekuan_f.setArguments(bundle);
            transaction.replace(R.id.main_frame_layout, jiekuan_f);
        } else if (strTitle.equalsIgnoreCase("报销申请")) {
            if (baoxiao_f == null) {
                baoxiao_f = new Baoxiao_F();
            }
            Bundle bundle = new Bundle();
            bundle.putString("person", strPson);
            bundle.putString("person_code", strPsonCode);
            bundle.putString("deptment", strDept);
            bundle.putBoolean("isWorkFlow",isWorkFlow);
            baoxiao_f.setArguments(bundle);
            transaction.replace(R.id.main_frame_layout, baoxiao_f);

        } else if (strTitle.equalsIgnoreCase("采购申请")) {
            if (caigou_f == null) {
                caigou_f = new Caigou_F();
            }
            Bundle bundle = new Bundle();
            bundle.putString("person", strPson);
            bundle.putString("person_code", strPsonCode);
            bundle.putString("deptment", strDept);
            bundle.putBoolean("isWorkFlow",isWorkFlow);
            caigou_f.setArguments(bundle);
            transaction.replace(R.id.main_frame_layout, caigou_f);
        } else if (strTitle.equalsIgnoreCase("费用申请")) {
            if (fee_f == null) {
                fee_f = new Fee_F();
            }
            Bundle bundle = new Bundle();
            bundle.putString("person", strPson);
            bundle.putString("person_code", strPsonCode);
            bundle.putString("deptment", strDept);
            bundle.putBoolean("isWorkFlow",isWorkFlow);
            fee_f.setArguments(bundle);
            transaction.replace(R.id.main_frame_layout, fee_f);
        }else {
            if (shenqing_f == null) {
                shenqing_f = new ShenQing_F();
            }
            Bundle bundle = new Bundle();
            bundle.putString("person", strPson);
            bundle.putString("person_code", strPsonCode);
            bundle.putString("deptment", strDept);
            bundle.putString("code", codeItem);
            bundle.putString("title", strTitle);
            bundle.putBoolean("isWorkFlow",isWorkFlow);
            bundle.putString("caozuo_type", Dictionary.SHENGQINGTYPE_ADD);
            shenqing_f.setArguments(bundle);
            transaction.replace(R.id.main_frame_layout, shenqing_f);
        }

        transaction.commit();
    }

    //读取工作流是否存在
    private void findStatusOfWorkFlow(final String strTitle, final String strPson, final String strPsonCode, final String strDept) {
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/findStatusOfWorkFlow.action";
        RequestParams params = new RequestParams();

        // The server looks up the workflow by the request-kind code derived from the title and by
        // the enterprise id stored in the myuser preferences, which is empty when absent.
        params.put("applyType", Dictionary.getShenQingCodeByName(strTitle));
        SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
        String enterpriseId = sp.getString("my_enterprise_id", "");

        params.put("enterpriseId", enterpriseId);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // On 401 the token is exchanged and the lookup is repeated once with the same
                // arguments; a further 401 is not retried.
                if (statusCode == 401 && !mTokenRetried) {
                    mTokenRetried = true;
                    AsyncHttpUtils.ExchangeToken(ApplyNew2Activity.this);
                    findStatusOfWorkFlow(strTitle, strPson, strPsonCode, strDept);
                } else {
                    // Any other failure, including a second 401, only shows a toast, and no form
                    // is loaded.
                    ToastUtils.showToast(ApplyNew2Activity.this, "网络请求失败，请稍后重试");
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Non-200 success responses load no form.
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        // A missing or non-boolean success value counts as no workflow.
                        Boolean success = jsonObject.optBoolean("success",false);
                        // The value is discarded, but a response without a message key throws
                        // JSONException here, so no fragment is loaded at all.
                        jsonObject.getString("message");
                        if (success){
                            //有工作流载入
                            InitFragment(strTitle, strPson, strPsonCode, strDept,true);
                        }else{
                            //无工作流载入
                            InitFragment(strTitle, strPson, strPsonCode, strDept,false);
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

    @Override
    protected void onDestroy() {
        // 注销广播接收器
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }
}
