/*
 * Shows a picker list for a customer record and hands the chosen entry back to the calling
 * activity. The intent's "type" extra picks the source. A value of 1 or 2 posts an employee search
 * for follow-up people or reviewers, and any other value fetches all departments of the user's
 * enterprise. The user and enterprise ids come from the "myuser" preferences. Both requests append
 * parsed id and name pairs to mList, which the inner adapter renders, and a tap returns that entry
 * through setResult and closes the screen. A 401 response triggers one token exchange and a single
 * repeat of the request.
 */
package cn.nj.suberbtechoa.customer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.CustomerPersonModule;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own list click listener, so onItemClick receives taps from lvLevel once initView
 * registers it.
 */
public class CustomerPersonActivity extends Activity implements AdapterView.OnItemClickListener {
    @BindView(R.id.imgBack)
    ImageView imgBack;
    @BindView(R.id.lv_level)
    ListView lvLevel;
    MyAdapter myAdapter;
    /**
     * Shared by both response handlers, the adapter and onItemClick. Entries are only ever
     * appended in this class, never cleared.
     */
    List<CustomerPersonModule> mList;
    @BindView(R.id.txt_tips)
    TextView txtTips;
    //    1.跟进人；2.审核人
    private int type = 0;
    private String pkId;
    private String customerProfile;
    private String deptId;
    private String strEnterpriseId;
    /**
     * Limits each request to one repeat after a 401. It is set before the repeat and cleared on
     * any success or on a failure that is not repeated, so a later, separate 401 may repeat again.
     */
    private boolean departmentRetried = false;
    private boolean initRetried = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_customer_level);
        ButterKnife.bind(this);
        // A missing extra gives 0, which makes initView load the department list.
        type = getIntent().getIntExtra("type", 0);
        deptId = getIntent().getStringExtra("deptId");
        customerProfile = getIntent().getStringExtra("customerType");
        SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
        // These default to empty strings when nothing is stored, and they are sent to the server
        // as they are.
        pkId = sp.getString("my_user_id", "");
        strEnterpriseId = sp.getString("my_enterprise_id", "");

        initView();
    }

    private void initView() {
        // Type 1 filters by the passed department and sends an empty profile. Type 2 sends the
        // customer profile and an empty department.
        if (type == 1) {
            txtTips.setText("跟进人");
            InitData(type + "", pkId, deptId, "");
        } else if (type == 2) {
            txtTips.setText("审核人");
            InitData(type + "", pkId, "", customerProfile);
        } else {
            initDepartmentData(strEnterpriseId);
            txtTips.setText("部门");
        }

        // These are created after the request starts. The response handlers append to mList and
        // notify myAdapter, so both must be assigned before any response is handled.
        mList = new ArrayList<>();
        myAdapter = new MyAdapter();
        lvLevel.setAdapter(myAdapter);
        lvLevel.setOnItemClickListener(this);
    }

    /**
     * 获取所有部门名称
     *
     * @param enterpriseId my_enterprise_id
     */
    private void initDepartmentData(final String enterpriseId) {
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/department/findAllDepartment.action";
        RequestParams params = new RequestParams();
        params.put("enterpriseId", enterpriseId);
        client.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                departmentRetried = false;
                // Only status 200 is parsed. Any other success code leaves the list unchanged and
                // shows no message.
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.optString("result");
                        String return_info = jsonObject.optString("message");
                        // Only this result code counts as success. Any other code shows the
                        // server's "message" text as a toast.
                        if (return_status.equalsIgnoreCase("10000001")) {
                            // If "root" is absent, optJSONArray returns null, so length() throws
                            // and the catch below tells the user.
                            JSONArray jsonArray = jsonObject.optJSONArray("root");
                            int iArrSize = jsonArray.length();
                            // An empty department array returns without notifying the adapter, so
                            // the list stays as it was.
                            if (iArrSize == 0) return;
                            String deptPid, deptName;
                            for (int i = 0; i < iArrSize; i++) {
                                JSONObject jsonItemObj = jsonArray.optJSONObject(i);
                                deptPid = jsonItemObj.optString("pkId");
                                deptName = jsonItemObj.optString("deptName");
                                CustomerPersonModule customerPersonModule = new CustomerPersonModule();
                                customerPersonModule.setId(deptPid);
                                customerPersonModule.setName(deptName);
                                // Each department becomes one entry keyed by its pkId. For
                                // example, {"pkId":"3","deptName":"Sales"} adds id "3" with name
                                // "Sales".
                                mList.add(customerPersonModule);
                            }
                            myAdapter.notifyDataSetChanged();
                        } else {
                            ToastUtils.showToast(getBaseContext(), return_info);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.showToast(getBaseContext(), "数据解析失败");
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.showToast(getBaseContext(), "数据解析失败");
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // On a 401, the token is exchanged and the same request is sent again once. Other
                // failures are only logged.
                if (statusCode == 401 && !departmentRetried) {
                    departmentRetried = true;
                    // The request is issued again straight after this call, without waiting for
                    // any result from the exchange.
                    AsyncHttpUtils.ExchangeToken(CustomerPersonActivity.this);
                    initDepartmentData(enterpriseId);
                } else {
                    departmentRetried = false;
                }
            }
        });
    }

    /**
     * 获取 审核人 跟进人
     *
     * @param type            1.跟进人；2.审核人
     * @param empId           pkId
     * @param deptId          deptId
     * @param customerProfile customerType
     */
    private void InitData(final String type, final String empId, final String deptId, final String customerProfile) {
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/searchFollowOrPasserEmployee.action";
        RequestParams params = new RequestParams();
        params.put("type", type);
        params.put("empId", empId);
        params.put("deptId", deptId);
        // Empty department or profile values are still posted, as empty parameters under these
        // keys.
        params.put("customerprofile", customerProfile);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                initRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.optString("result");
                        String return_info = jsonObject.optString("message");
                        if (return_status.equalsIgnoreCase("10000001")) {
                            JSONArray jsonArray = jsonObject.optJSONArray("root");
                            // Unlike the department call, an empty array here still reaches
                            // notifyDataSetChanged. A missing chineseName or pkId becomes an empty
                            // string instead of failing.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonItemObj = jsonArray.optJSONObject(i);
                                String name = jsonItemObj.optString("chineseName", "");
                                String id = jsonItemObj.optString("pkId", "");
                                CustomerPersonModule customerPersonModule = new CustomerPersonModule();
                                customerPersonModule.setName(name);
                                customerPersonModule.setId(id);
                                mList.add(customerPersonModule);
                            }
                            myAdapter.notifyDataSetChanged();
                        } else {
                            ToastUtils.showToast(getBaseContext(), return_info);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.showToast(getBaseContext(), "数据解析失败");
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.showToast(getBaseContext(), "数据解析失败");
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // On a 401, the token is exchanged and the search is sent again once with the same
                // type, department and profile.
                if (statusCode == 401 && !initRetried) {
                    initRetried = true;
                    AsyncHttpUtils.ExchangeToken(CustomerPersonActivity.this);
                    // The repeat sends pkId as the employee id. initView always passes pkId as
                    // empId, so the value is the same.
                    InitData(type, pkId, deptId, customerProfile);
                } else {
                    initRetried = false;
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // The position indexes mList directly because the adapter shows mList in order with no
        // header rows.
        intent.putExtra("name", mList.get(position).getName());
        intent.putExtra("id", mList.get(position).getId());
        // The type is echoed back with the name and id, so the caller gets the same value it sent,
        // or 0 when it sent none.
        intent.putExtra("type", type);
        // RESULT_OK is set only here. Leaving through imgBack finishes without setting a result.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @OnClick(R.id.imgBack)
    public void onViewClicked() {
        finish();
    }

    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The count reads mList live, so rows appended by a response appear after
            // notifyDataSetChanged.
            return mList.size();
        }

        @Override
        public CustomerPersonModule getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0. onItemClick relies on the position, not on this id.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on each call and convertView is not reused. Each row
            // shows only the entry's name.
            View view = LayoutInflater.from(CustomerPersonActivity.this).inflate(R.layout.adapter_customer_level, null);
            TextView tv_level = (TextView) view.findViewById(R.id.tv_level);
            tv_level.setText(mList.get(position).getName());
            return view;
        }
    }

}
