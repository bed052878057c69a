/*
 * Opens the detail screen for one application record. It reads the record id, type code and passer
 * code from the launching Intent, and the user code and name from the "myuser" preferences. It
 * then asks the server whether that application type runs through a workflow. Only a parseable 200
 * reply leads InitFragment to place one detail fragment, chosen by the type's display name, into
 * main_frame_layout with the workflow flag. A connectivity receiver registered in initView is
 * released in onDestroy, so those two calls stay paired.
 */
package cn.nj.suberbtechoa.apply;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.apply.fragment.BaoxiaoDetail_F;
import cn.nj.suberbtechoa.apply.fragment.CaigouDetail_F;
import cn.nj.suberbtechoa.apply.fragment.FeeDetail_F;
import cn.nj.suberbtechoa.apply.fragment.JiekuanDetail_F;
import cn.nj.suberbtechoa.apply.fragment.ShenQing_F;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplyDetail2Activity extends FragmentActivity {
    /**
     * Each fragment is created only when first needed and then kept in its field, so a later call
     * to InitFragment reuses the same instance.
     */
    private JiekuanDetail_F jiekuan_detail_f;
    private CaigouDetail_F caigou_detail_f;
    private FeeDetail_F fee_detail_f;
    private BaoxiaoDetail_F baoxiao_detail_f;
    private ShenQing_F shenqing_f;

    NetReceiver mReceiver = new NetReceiver();
    IntentFilter mFilter = new IntentFilter();
    /**
     * Holds the raw type code from the Intent. strApplyType is overwritten with the display name,
     * and the generic ShenQing_F still needs the code under the "code" key.
     */
    String strApply="";
    /**
     * Set on the first 401, so a second 401 after the token exchange shows the failure toast
     * instead of retrying again.
     */
    private boolean tokenRetried = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_apply_detail);
        initView();
    }

    private void initView() {
        // Paired with unregisterReceiver in onDestroy.
        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(mReceiver, mFilter);
        //获取用户信息
        SharedPreferences sp = getSharedPreferences("myuser",MODE_PRIVATE);
        // Missing preferences give empty strings rather than null, and these are passed to the
        // fragments unchanged.
        String strPsonCode = sp.getString("my_user_code", "");	//用户编码
        String strPsonName = sp.getString("my_employee_name", "");	//用户名称

        Intent intent1 = this.getIntent();
        String strApplyID = intent1.getStringExtra("apply_id");
        String strApplyType = intent1.getStringExtra("apply_type");
        String strApplyPasserCode = intent1.getStringExtra("apply_passer_code");

        strApply = strApplyType;
        // The code was saved just above. From here on, strApplyType holds the display name that
        // InitFragment compares against, and findStatusOfWorkFlow maps it back to a code.
        strApplyType = Dictionary.getShenQingNameByCode(strApplyType);
        //是否需要走流程
        findStatusOfWorkFlow(strApplyType, strApplyID, strApplyPasserCode, strPsonCode, strPsonName);
    }

    /**
     * 根据申请类型加载对应的Fragment
     */
    private void InitFragment(String strApplyType, String strApplyID, String strApplyPasserCode, String strPsonCode, String strPsonName, Boolean isWorkFlow){
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // Matching is by display name, ignoring case. Any name other than these four goes to the
        // generic ShenQing_F, including a name the dictionary could not resolve.
        if (strApplyType.equalsIgnoreCase("借款申请")) {
            //借款
            if (jiekuan_detail_f == null) {
                jiekuan_detail_f = new JiekuanDetail_F();
            }
            Bundle bundle=new Bundle();
            bundle.putString("apply_id", strApplyID);
            bundle.putString("apply_passer_code", strApplyPasserCode);
            bundle.putString("person_code", strPsonCode);
            bundle.putString("person_name", strPsonName);
            bundle.putBoolean("isWorkFlow", isWorkFlow);
            // The four specific detail fragments all get the same six arguments, with type fixed
            // at 1.
            bundle.putInt("type", 1);
            jiekuan_detail_f.setArguments(bundle);
            transaction.replace(R.id.main_frame_layout, jiekuan_detail_f);
        } else if (strApplyType.equalsIgnoreCase("报销申请")) {
            //报销
            if (baoxiao_detail_f == null) {
                baoxiao_detail_f = new BaoxiaoDetail_F();
            }
            Bundle bundle=new Bundle();
            bundle.putString("apply_id", strApplyID);
            bundle.putString("apply_passer_code", strApplyPasserCode);
            bundle.putString("person_code", strPsonCode);
            bundle.putString("person_name", strPsonName);
            bundle.putBoolean("isWorkFlow", isWorkFlow);
            bundle.putInt("type", 1);
            baoxiao_detail_f.setArguments(bundle);
            transaction.replace(R.id.main_frame_layout, baoxiao_detail_f);
        } else if (strApplyType.equalsIgnoreCase("采购申请")) {
            //采购
            if (caigou_detail_f == null) {
                caigou_detail_f = new CaigouDetail_F();
            }
            Bundle bundle=new Bundle();
            bundle.putString("apply_id", strApplyID);
            bundle.putString("apply_passer_code", strApplyPasserCode);
            bundle.putString("person_code", strPsonCode);
            bundle.putString("person_name", strPsonName);
            bundle.putBoolean("isWorkFlow", isWorkFlow);
            bundle.putInt("type", 1);
            caigou_detail_f.setArguments(bundle);
            transaction.replace(R.id.main_frame_layout, caigou_detail_f);
        } else if (strApplyType.equalsIgnoreCase("费用申请")) {
            //费用
            if (fee_detail_f == null) {
                fee_detail_f = new FeeDetail_F();
            }
            Bundle bundle=new Bundle();
            bundle.putString("apply_id", strApplyID);
            bundle.putString("apply_passer_code", strApplyPasserCode);
            bundle.putString("person_code", strPsonCode);
            bundle.putString("person_name", strPsonName);
            bundle.putBoolean("isWorkFlow", isWorkFlow);
            bundle.putInt("type", 1);
            fee_detail_f.setArguments(bundle);
            transaction.replace(R.id.main_frame_layout, fee_detail_f);
        } else {
            //其他
            if (shenqing_f == null) {
                shenqing_f = new ShenQing_F();
            }
            Bundle bundle=new Bundle();
            bundle.putString("apply_id", strApplyID);
            // The generic fragment uses a different key set. person repeats the user name,
            // deptment is empty, code carries the raw type code from strApply, title carries the
            // display name, and caozuo_type marks it as an update.
            bundle.putString("person", strPsonName);
            bundle.putString("person_code", strPsonCode);
            bundle.putString("deptment", "");
            bundle.putString("code", strApply);
            bundle.putString("title", strApplyType);
            bundle.putString("person_name", strPsonName);
            bundle.putBoolean("isWorkFlow", isWorkFlow);
            bundle.putString("caozuo_type", Dictionary.SHENGQINGTYPE_UPDATE);
            bundle.putInt("type", 1);
            shenqing_f.setArguments(bundle);
            transaction.replace(R.id.main_frame_layout, shenqing_f);
        }

        // replace leaves only this fragment in main_frame_layout. Nothing is put on the back
        // stack, so Back leaves the activity.
        transaction.commit();
    }

    /**
     * 是否需要走流程
     */
    private void findStatusOfWorkFlow(String strApplyType, String strApplyID, String strApplyPasserCode, String strPsonCode, String strPsonName){
        AsyncHttpUtils client = new AsyncHttpUtils(this);

        final String url = ContentLink.URL_PATH+"/phone/findStatusOfWorkFlow.action";
        RequestParams params = new RequestParams();
        // The server takes the type code, so the display name is mapped back through Dictionary.
        // The value sent therefore depends on getShenQingCodeByName reversing
        // getShenQingNameByCode.
        params.put("applyType", Dictionary.getShenQingCodeByName(strApplyType));
        SharedPreferences sp = getSharedPreferences("myuser",MODE_PRIVATE);
        // Empty if no enterprise id was stored.
        String enterpriseId =sp.getString("my_enterprise_id", "");
        params.put("enterpriseId",enterpriseId);
        client.post(url,params, new AsyncHttpResponseHandler(){
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // On 401 the token is exchanged and the same request is sent again with the
                // original arguments. This is done only once per screen.
                if (statusCode==401 && !tokenRetried){
                    tokenRetried = true;
                    AsyncHttpUtils. ExchangeToken(ApplyDetail2Activity.this);
                    // The retry runs right after ExchangeToken returns, with the same five
                    // arguments captured by this callback. Its response comes back through a new
                    // handler.
                    findStatusOfWorkFlow(strApplyType, strApplyID, strApplyPasserCode, strPsonCode, strPsonName);
                } else {
                    // Reached for every non-401 failure and for a 401 after the one retry. No
                    // fragment is loaded, so the frame stays empty.
                    ToastUtils.showToast(ApplyDetail2Activity.this, "网络请求失败，请稍后重试");
                }
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Any other success status loads no fragment.
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(retData);
                        // A missing or non-boolean success field counts as false. The fragment
                        // still loads, but with isWorkFlow false.
                        Boolean success = jsonObject.optBoolean("success",false);
                        // getString throws JSONException when message is absent, so a reply
                        // without it never reaches InitFragment.
                        jsonObject.getString("message");
                        if (success)
                            InitFragment(strApplyType, strApplyID, strApplyPasserCode, strPsonCode, strPsonName, true);
                        else
                            InitFragment(strApplyType, strApplyID, strApplyPasserCode, strPsonCode, strPsonName, false);
                    } catch (JSONException e) {
                        // Parse errors are only logged. The user gets neither a toast nor a detail
                        // fragment.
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
        // Unregistered before super.onDestroy, matching the registerReceiver call in initView.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }
}
