/*
 * Shows a single-choice list picked by the intentType extra. Type 1 loads the enterprise's
 * departments from the server and type 2 loads roles; types 3 to 5 show fixed Dictionary arrays.
 * The chosen entries live in the is_statistic array, which the row click handler, the adapter's
 * checkbox listener and the select button all share; the two handlers clear every mark and then
 * mark one row. The select button returns the marked entry's name as "value", plus its code as
 * "id" for types 1 and 2, with the intentType as the result code. Both server loads retry once
 * after a 401 with a token exchange.
 */
package cn.nj.suberbtechoa.regi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.SelectValue;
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

public class RegiAgreeListActivity extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private ImageView imgBack;
    private ListView listview;
    private Button btn_selected;
    private Adapter adapter;
    /**
     * Null until a list is loaded; while null, the select button shows a toast instead of
     * returning.
     */
    private SelectValue[] is_statistic;
    private TextView tv_title;
    // 意图：1，2，3，4，5
    int intentType = 0;
    /**
     * One retry guard per request, so a 401 on one load does not block the other load's retry.
     */
    private boolean departmentRetried = false;
    private boolean employTypeRetried = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_regi_agree_info_list);
        // Read before initView, because initView branches on it to pick the title and data source.
        intentType = getIntent().getIntExtra("intentType", 0);
        initView();
    }

    private void initView() {
        getIntent().getStringExtra("value");
        imgBack = (ImageView) findViewById(R.id.imgBack);
        listview = (ListView) findViewById(R.id.listview);
        btn_selected = (Button) findViewById(R.id.btn_selected);
        tv_title = (TextView) findViewById(R.id.tv_title);

        imgBack.setOnClickListener(this);
        btn_selected.setOnClickListener(this);

        SharedPreferences sp = this.getSharedPreferences("myuser", MODE_PRIVATE);

        if (intentType == 1) //部门
        {
            tv_title.setText("选择部门");
            String enterpriseId = getIntent().getStringExtra("enterpriseId");
            initDepartmentData(enterpriseId);
        } else if (intentType == 2) //员工类型
        {
            tv_title.setText("员工类型	");
            //员工ID
            String pkId = sp.getString("my_user_id", "");
            //角色名称
            String roleName = sp.getString("my_employee_role", "");
            // Asks for the first page, from offset "0" with a limit of "100000", so that one
            // response holds the whole role list.
            initEmployTypeData("0", "100000", pkId, roleName);
        } else if (intentType == 3) //考勤统计
        {
            tv_title.setText("考勤统计");
            // The fixed lists are set up here without a network call, and their entries become
            // selectable at once.
            is_statistic = Dictionary.NQTJ;
            adapter = new Adapter(this, is_statistic);
            listview.setAdapter(adapter);
            listview.setOnItemClickListener(this);
        } else if (intentType == 4) //日报统计
        {
            tv_title.setText("日报统计");
            is_statistic = Dictionary.RBTJ;
            adapter = new Adapter(this, is_statistic);
            listview.setAdapter(adapter);
            listview.setOnItemClickListener(this);
        } else if (intentType == 5) //外勤统计
        {
            tv_title.setText("外勤统计");
            is_statistic = Dictionary.WQTJ;
            adapter = new Adapter(this, is_statistic);
            listview.setAdapter(adapter);
            listview.setOnItemClickListener(this);
        }

    }

    //获取部门列表
    private void initDepartmentData(String enterpriseId) {
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/department/findAllDepartment.action";
        RequestParams params = new RequestParams();
        params.put("enterpriseId", enterpriseId);
        // Sent as a GET with enterpriseId as a query parameter.
        client.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // After a 401 the token is exchanged and the same request is sent again once.
                if (statusCode == 401 && !departmentRetried) {
                    departmentRetried = true;
                    AsyncHttpUtils.ExchangeToken(RegiAgreeListActivity.this);
                    initDepartmentData(enterpriseId);
                } else {
                    departmentRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Cleared on any success so a later 401 may retry again.
                departmentRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject allDataObject = new JSONObject(retData);
                        // If "root" is missing, optJSONArray returns null and length() throws; the
                        // general catch only prints it, so no adapter is set.
                        JSONArray jsonArray = allDataObject.optJSONArray("root");
                        int iArrSize = jsonArray.length();
                        // An empty array leaves is_statistic as it was, so the adapter is built
                        // from the earlier array, if any.
                        if (iArrSize != 0) {
                            List<SelectValue> list = new ArrayList<SelectValue>();
                            for (int i = 0; i < iArrSize; i++) {
                                // Each department's "id" becomes the code returned as "id", and
                                // its "deptName" is the shown and returned "value".
                                SelectValue selectValue = new SelectValue(jsonArray.getJSONObject(i).getString("id"), jsonArray.getJSONObject(i).getString("deptName"), false);
                                list.add(selectValue);
                            }
                            is_statistic = list.toArray(new SelectValue[iArrSize]);
                        }
                        adapter = new Adapter(RegiAgreeListActivity.this, is_statistic);
                        listview.setAdapter(adapter);
                        // The row click handler is attached only after data arrives, so taps
                        // before the load finishes do nothing.
                        listview.setOnItemClickListener(RegiAgreeListActivity.this);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    //获取员工类型列表
    private void initEmployTypeData(final String start, final String limit, final String pkId, final String roleName) {
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/role/findByPage.action";
        RequestParams params = new RequestParams();
        params.put("start", start);
        params.put("limit", limit);
        params.put("pkId", "");
        params.put("roleName", "");
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // After a 401 the token is exchanged and the same page is requested again once.
                if (statusCode == 401 && !employTypeRetried) {
                    employTypeRetried = true;
                    AsyncHttpUtils.ExchangeToken(RegiAgreeListActivity.this);
                    initEmployTypeData(start, limit, pkId, roleName);
                } else {
                    employTypeRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                employTypeRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject allDataObject = new JSONObject(retData);
                        JSONArray jsonArray = allDataObject.optJSONArray("root");
                        int iArrSize = jsonArray.length();
                        if (iArrSize != 0) {
                            List<SelectValue> list = new ArrayList<SelectValue>();
                            for (int i = 0; i < iArrSize; i++) {
                                // Roles map "pkId" to the code and "roleName" to the name, which
                                // become the "id" and "value" extras.
                                SelectValue selectValue = new SelectValue(jsonArray.getJSONObject(i).getString("pkId"), jsonArray.getJSONObject(i).getString("roleName"), false);
                                list.add(selectValue);
                            }
                            is_statistic = list.toArray(new SelectValue[iArrSize]);
                        }
                        adapter = new Adapter(RegiAgreeListActivity.this, is_statistic);
                        listview.setAdapter(adapter);
                        listview.setOnItemClickListener(RegiAgreeListActivity.this);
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
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_selected:
                String selV = "";
                String id = "";
                if (is_statistic != null) {
                    // The last marked entry wins; the handlers keep at most one marked. If none is
                    // marked, "value" and "id" go back as empty strings.
                    for (SelectValue jt : is_statistic) {
                        if (jt.isSelected()) {
                            selV = jt.getName();
                            id = jt.getCode();
                        }
                    }
                    Intent intent = new Intent();
                    intent.putExtra("value", selV);
                    // Only departments and roles carry a server id; the statistics lists return
                    // their display text alone.
                    if (intentType == 1 || intentType == 2) {
                        intent.putExtra("id", id);
                    }
                    // The result code doubles as the list type, which is how the caller tells
                    // replies apart, since every request shares one request code.
                    setResult(intentType, intent);
                    finish();

                } else {
                    ToastUtils.showToast(this, "未选择任意一项");
                }
                break;
            case R.id.imgBack:
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The outer loop repeats the same clear-and-mark step once per entry, so only the tapped
        // position ends up selected, whatever the length.
        for (int i = 0; i < is_statistic.length; i++) {
            for (SelectValue bean : is_statistic) {
                bean.setSelected(false);
            }
            is_statistic[position].setSelected(true);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Wraps the shared is_statistic array; the checkbox state comes from that array, so a redraw
     * after notifyDataSetChanged shows the current choice.
     */
    class Adapter extends ArrayAdapter<SelectValue> {
        private Context context;

        public Adapter(Context context, SelectValue[] objects) {
            super(context, 0, objects);
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            // A new row is inflated on every call; convertView is not reused, so checkbox
            // listeners from earlier rows are not carried over.
            View view = LayoutInflater.from(context).inflate(
                    R.layout.activity_regi_agree_info_list_item, null);
            CheckBox cb = (CheckBox) view.findViewById(R.id.cb_sel);
            TextView tv_name = (TextView) view.findViewById(R.id.tv_name);

            SelectValue jt = getItem(position);

            // ArrayAdapter over an array is backed by that same array, so getItem(position) and
            // is_statistic[position] are the same entry here.
            if (is_statistic[position].isSelected()) {

                cb.setChecked(true);
            } else {
                cb.setChecked(false);
            }

            tv_name.setText(jt.getName());

            // Attached after setChecked, so setting the initial state above does not fire it.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // Any check change, including unchecking, marks this row as the only
                    // selection; the redraw then shows it checked again.
                    for (int i = 0; i < is_statistic.length; i++) {
                        for (SelectValue bean : is_statistic) {
                            bean.setSelected(false);
                        }
                        is_statistic[position].setSelected(true);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            return view;
        }

    }

}
