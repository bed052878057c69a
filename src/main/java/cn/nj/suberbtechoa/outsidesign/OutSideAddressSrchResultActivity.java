/*
 * An Android screen that searches employees on the server by name and returns the one the user
 * picks to the calling screen. onCreate calls initView, which reads the enterprise and department
 * ids from shared preferences and the search key from the launching intent, wires the back button,
 * the search field and the list clicks, and then starts the first search. initData posts the
 * query, retries once after a token exchange on 401, and turns the JSON employee list into maps.
 * Those maps feed both the list adapter and the item-click handler, which puts selected fields
 * into the result intent. A connectivity receiver is registered in initView and unregistered in
 * onDestroy.
 */
package cn.nj.suberbtechoa.outsidesign;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.outsidesign.adapter.OutSideAddressSrchResultAdapter;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.utils.UIUtil;
import cn.nj.suberbtechoa.widget.SearchEditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutSideAddressSrchResultActivity extends Activity {
    /**
     * Keeps a 401 from looping: it is set before the single retry and cleared on any success or on
     * the next failure, so each new search again gets one retry.
     */
    private boolean initRetried = false;

    /**
     * Registered in initView and unregistered in onDestroy; the two calls must stay paired.
     */
    NetReceiver mReceiver = new NetReceiver();
    IntentFilter mFilter = new IntentFilter();

    LinearLayout llayout;
    RelativeLayout rllCnt;
    ListView listView;
    SearchEditText srchEt;
    private String TYPE;

    /**
     * Replaced by a fresh list on each successful response, holding one map per employee; the
     * item-click handler reads the user_id, strDptId, usr_dept and usr_name keys from these maps.
     */
    private List<Map<String, String>> contactData = null;
    private OutSideAddressSrchResultAdapter srchAdapter = null;
    private String gEnterpriseId; //企业id

    /**
     * Stays 0 when the telLevel preference is empty; a stored "3" becomes 3 through
     * Integer.parseInt, which throws NumberFormatException on non-numeric text.
     */
    private int iEmployeeRoleID = 0;
    private boolean flag = false;
    private TextView txt_tips;
    private String func_lev;

    /**
     * Sent to the server as deptId only when func_lev is "2".
     */
    private String depId = ""; //部门id

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_address_srch_result);
        initView();

    }

    private void initView() {

        //实时监测网络变化
        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(mReceiver, mFilter);

        SharedPreferences sp = this.getSharedPreferences("myuser", Context.MODE_PRIVATE);
        sp.getString("my_employee_role_id", "");
        SharedPreferences sharedPreferences = getSharedPreferences("tel_notice_lev",
                Context.MODE_PRIVATE);
        String FuncLevel = sharedPreferences.getString("telLevel", "");
        // Guards parseInt against the empty default that getString returns when the key is absent.
        if (!FuncLevel.equalsIgnoreCase("")) {
            iEmployeeRoleID = Integer.parseInt(FuncLevel);
        }
        String strEnterpriseId = sp.getString("my_enterprise_id", "");
        gEnterpriseId = strEnterpriseId;

        //部门id
        depId = sp.getString("my_employee_dept_id", "");

        Intent it = getIntent();

        func_lev = it.getStringExtra("func_lev");
        flag = it.getBooleanExtra("flag", false);

        String strSrchCnt = it.getStringExtra("search_key");
        // Not used for the search itself; it is only passed to the adapter each time results are
        // shown.
        TYPE = it.getStringExtra("lastpage");
        ImageView img_back = (ImageView) findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OutSideAddressSrchResultActivity.this.finish();
            }
        });

        txt_tips = (TextView) findViewById(R.id.txt_tips);
        srchEt = (SearchEditText) findViewById(R.id.searchEditText1);
        // Prefills the field with the intent's key, so the user can edit the first query and
        // search again.
        srchEt.setText(strSrchCnt);
        srchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the keyboard's search action is handled and consumed; other actions return
                // false and keep their default behaviour.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(srchEt.getWindowToken(), 0);

                    String strInput = srchEt.getText().toString();
                    // An empty query sends no request and only shows a toast.
                    if (strInput.equalsIgnoreCase("")) {
                       ToastUtils.showToast(OutSideAddressSrchResultActivity.this.getBaseContext(), "搜索内容不能为空！");
                    } else {
                        initData(strInput, depId);
                    }
                    return true;
                }
                return false;
            }
        });

        llayout = (LinearLayout) findViewById(R.id.llayout01);
        rllCnt = (RelativeLayout) findViewById(R.id.rll_cnt);
        listView = (ListView) findViewById(R.id.listView1);

        // 点击条目，返回所选人员信息
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The adapter's items are the maps built in onSuccess, so these keys must match
                // the ones put there.
                Map<String, String> map = (Map<String, String>) parent.getAdapter().getItem(position);
                //与父类通讯
                Intent it = new Intent();
                //将信息传出去
                it.putExtra("employeeId", map.get("user_id"));
                it.putExtra("strDptId", map.get("strDptId"));
                it.putExtra("strDptName", map.get("usr_dept"));
                it.putExtra("strUserName", map.get("usr_name"));

                // Marks the result as a single-person pick for the caller.
                it.putExtra("type", "single");
                // The result is set before finish so the caller receives it in onActivityResult.
                setResult(RESULT_OK, it);

                OutSideAddressSrchResultActivity.this.finish();

            }
        });

        txt_tips.setText("搜索");
        // The first search runs at once with the intent's key, without the empty check that typed
        // searches get.
        initData(strSrchCnt, depId);
    }

    /**
     * Posts chineseName (the search text) and enterpriseId, plus deptId for level "2", to the
     * findEmployee action; results are handled on the callback, not returned.
     */
    private void initData(final String parmSrchCnt, final String depId) {
        final AsyncHttpUtils client = new AsyncHttpUtils(this);
        final String url = ContentLink.URL_PATH + "/phone/findEmployee.action";
        RequestParams params = new RequestParams();
        params.put("chineseName", parmSrchCnt);
        params.put("enterpriseId", gEnterpriseId);

        // Only this level adds the department id to the request parameters.
        if (func_lev.equalsIgnoreCase("2")) {
            params.put("deptId", depId);
        }

        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // On 401 the token is exchanged, then the same search runs again once, with the
                // same arguments.
                if (statusCode == 401 && !initRetried) {
                    // Setting the flag before the retry makes a second 401 fall into the else
                    // branch, for example: 401, then flag true and one retry; 401 again, then flag
                    // reset and no further request.
                    initRetried = true;
                    AsyncHttpUtils.ExchangeToken(OutSideAddressSrchResultActivity.this);
                    initData(parmSrchCnt, depId);
                } else {
                    initRetried = false;
                }

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Success ends the retry cycle, so a later 401 can retry again.
                initRetried = false;
                // Other success codes leave the screen unchanged.
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        // getString throws JSONException when "result" or "message" is missing;
                        // the catch below then leaves the current list as it is.
                        String return_status = jsonObject.getString("result");
                        jsonObject.getString("message");

                        //请求成功!
                        if (return_status.equalsIgnoreCase("10000001")) {
                            // If employeeList is absent, optJSONArray gives null, and the
                            // exception from length() lands in the generic catch, leaving the view
                            // unchanged.
                            JSONArray jsonArray = jsonObject.optJSONArray("employeeList");
                            int iArrSize = jsonArray.length();
                            contactData = new ArrayList<>();

                            // Results show the list container and hide the no-data area; an empty
                            // array does the reverse.
                            if (iArrSize != 0) {
                                llayout.setVisibility(View.VISIBLE);
                                rllCnt.setVisibility(View.GONE);

                                for (int i = 0; i < iArrSize; i++) {
                                    // optString yields an empty string for any missing field, so
                                    // every map has all eight keys.
                                    JSONObject jsonItem = jsonArray.optJSONObject(i);

                                    String strUsrCode = jsonItem.optString("code");
                                    String strPsonName = jsonItem.optString("chineseName");
                                    String strDptName = jsonItem.optString("deptName");
                                    String strDptId = jsonItem.optString("deptId");
                                    String strPsonTel = jsonItem.optString("mobile");
                                    String strBeizhu = jsonItem.optString("remark");
                                    String pkId = jsonItem.optString("pkId");
                                    String img = jsonItem.optString("img");
                                    Map<String, String> map = new HashMap<>();
                                    map.put("usr_code", strUsrCode);
                                    map.put("usr_name", strPsonName);
                                    map.put("usr_dept", strDptName);
                                    map.put("strDptId", strDptId);
                                    map.put("usr_phone", strPsonTel);
                                    map.put("usr_beizhu", strBeizhu);
                                    map.put("user_id", pkId);
                                    map.put("usr_img", img);
                                    contactData.add(map);
                                }
                                // A new adapter is built on each response, so old results are
                                // fully replaced rather than appended.
                                srchAdapter = new OutSideAddressSrchResultAdapter(OutSideAddressSrchResultActivity.this, contactData, TYPE);
                                listView.setAdapter(srchAdapter);
                            } else {
                                llayout.setVisibility(View.GONE);
                                rllCnt.setVisibility(View.VISIBLE);
                                // A plain black, centred label that UIUtil.showNoData places
                                // inside rllCnt.
                                TextView tvNoData = new TextView(OutSideAddressSrchResultActivity.this);
                                tvNoData.setTextColor(Color.BLACK);
                                tvNoData.setTextSize(18);
                                tvNoData.setText("没有数据!");
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                UIUtil.showNoData(rllCnt, tvNoData, layoutParams);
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


    @Override
    protected void onDestroy() {
        // Undoes the registration made in initView before the activity is torn down.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

}
