/*
 * Shows the leave types for the user saved as my_user_id in the "myuser" preferences and returns
 * the one the user taps to the caller. onCreate attaches an Adapter to the shared list field, then
 * InitData posts the request. On a 200 reply it appends one map per JSON row and notifies the
 * adapter. Taps on a row go back through the OnItemClick given to the adapter: the name or amount
 * ends this screen with result 201 and the chosen values, and the arrow opens
 * QingjiaTypeInfoActivity with the row's name and remark.
 */
package cn.nj.suberbtechoa.apply;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.QinjiaUtil;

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

/**
 * 请假类型界面
 */

public class QingjiaTypeActivity extends Activity implements View.OnClickListener {


    private ImageView imageBack;
    private ListView listView;
    private Adapter adapter;
    private List<Map<String, String>> list;
    /**
     * Result code passed to setResult when a type is picked; the caller has to test for 201 to
     * read the leave_name, leave_days and num extras.
     */
    private int resultQinjia = 201;
    /**
     * Set on the first 401 and never cleared, so during this screen's life at most one token
     * exchange and resend takes place.
     */
    private boolean tokenRetried = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_qingjia_type);
        imageBack = (ImageView) findViewById(R.id.imgBack);
        imageBack.setOnClickListener(this);
        listView = (ListView) findViewById(R.id.listView1);


        SharedPreferences sp = this.getSharedPreferences("myuser", Context.MODE_PRIVATE);
        sp.getString("my_user_code", "");
        final String strUsrId = sp.getString("my_user_id", "");
        // The adapter keeps this same list object, so rows that InitData appends show up after
        // notifyDataSetChanged without building a new adapter.
        list = new ArrayList<>();
       adapter = new Adapter(QingjiaTypeActivity.this, list, new OnItemClick() {
            @Override
            public void OnShowInfo(Map<String, String> map) {
                Intent intent = new Intent(QingjiaTypeActivity.this, QingjiaTypeInfoActivity.class);
                intent.putExtra("remark", map.get("remark"));
                intent.putExtra("leave_name", map.get("leave_name"));
                startActivity(intent);
            }

            @Override
            public void OnSelected(String leave_name, String value, double num) {
                Intent intent = new Intent();
                intent.putExtra("leave_name", leave_name);
                // leave_days here is the display text built by QinjiaUtil.getTypeValue, not the
                // raw day count; num is the getNum result that getView parsed back from text.
                intent.putExtra("leave_days", value);
                intent.putExtra("num", num);
                setResult(resultQinjia, intent);
                finish();
            }
        });
        listView.setAdapter(adapter);
        // Called after the adapter is attached, so the response callback can append to list and
        // refresh the view.
        InitData(strUsrId);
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

    /**
     * Posts EMP_ID to the leave list endpoint; the handler callbacks run later, after this method
     * has returned.
     */
    private void InitData(final String pramEmpId) {
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/leaveApplyList.action";
        RequestParams params = new RequestParams();
        params.put("EMP_ID", pramEmpId);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // A 401 asks for a token exchange and then sends the same request again. This
                // happens only once, so a further 401 ends the retries.
                if (statusCode == 401 && !tokenRetried) {//token无效时重新获取token，并重新发送请求
                    tokenRetried = true;
                    AsyncHttpUtils.ExchangeToken(QingjiaTypeActivity.this);
                    // Resends right after ExchangeToken returns, with the same employee id.
                    InitData(pramEmpId);
                }
            }


            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        // getString throws if "result" is absent; the JSONException catch then
                        // drops the whole response and the list stays empty.
                        String return_status = jsonObject.getString("result");
                        jsonObject.getString("message");

                        // Rows are read only when result equals "10000001", compared ignoring
                        // case; any other value leaves the list unchanged.
                        if (return_status.equalsIgnoreCase("10000001")) {
                            JSONArray arrayJson = jsonObject.getJSONArray("root");

                            if (arrayJson.length() > 0) {
                                for (int i = 0; i < arrayJson.length(); i++) {
                                    JSONObject object = arrayJson.getJSONObject(i);
                                    // optString gives "" for a missing key and "null" for a JSON
                                    // null, so the checks below turn a null value into "0": for
                                    // example leave_days: null is stored as "0".
                                    String leave_hours = object.optString("leave_hours");
                                    String leave_mins = object.optString("leave_mins");
                                    String remark = object.optString( "remark");
                                    String leave_name = object.optString("leave_name");
                                    String leave_days = object.optString("leave_days");
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("leave_hours", leave_hours != null && !"null".equals(leave_hours) ? leave_hours : "0");
                                    map.put("leave_mins", leave_mins != null && !"null".equals(leave_mins) ? leave_mins : "0");
                                    map.put("remark", remark );
                                    map.put("leave_name", leave_name );
                                    map.put("leave_days", leave_days != null && !"null".equals(leave_days) ? leave_days : "0");

                                    // The same normalized strings are worked out again here so
                                    // that getNum never receives the text "null".
                                    String days =  leave_days != null && !"null".equals(leave_days) ? leave_days : "0";
                                    String hour = leave_hours != null && !"null".equals(leave_hours) ? leave_hours : "0";
                                    String min = leave_mins != null && !"null".equals(leave_mins) ? leave_mins : "0";

                                    // num is stored as text, so a double of 1.5 becomes "1.5";
                                    // getView parses it back to a double.
                                    map.put("num",String.valueOf(QinjiaUtil.getNum(days,hour,min,leave_name)));
                                    list.add(map);

                                }
                                // Runs only when the array has rows; an empty root array leaves
                                // the list as it was.
                                adapter.notifyDataSetChanged();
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


    public interface OnItemClick {
        void OnShowInfo(Map<String, String> map);

        void OnSelected(String leave_name, String value, double num);

    }

    /**
     * Builds one row per map in list and sends taps on that row to the OnItemClick it was created
     * with.
     */
    class Adapter extends ArrayAdapter<Map<String, String>> {
        private Context context;
        private OnItemClick onitemClick;

        public Adapter(Context context, List<Map<String, String>> objects, OnItemClick onitemClick) {
            // Resource id 0 is passed because getView inflates its own layout and never uses the
            // ArrayAdapter default.
            super(context, 0, objects);
            this.context = context;
            this.onitemClick = onitemClick;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.activity_qingjia_type_item, null);

            TextView tv_type = (TextView) view.findViewById(R.id.tv_type);
            TextView tv_number = (TextView) view.findViewById(R.id.tv_number);
            RelativeLayout layout_arrow = (RelativeLayout) view.findViewById(R.id.layout_arrow);


            Map<String, String> map = getItem(position);
            String hours = map.get("leave_hours");
            String mins = map.get("leave_mins");
            String day = map.get("leave_days");
            String leave_name = map.get("leave_name");
            double num = 0;
            try {
                // Parses the num text stored by InitData; a missing or unparsable value leaves num
                // at 0.
                num = Double.parseDouble(map.get("num"));
            }catch (Exception e){

            }
            tv_type.setText(map.get("leave_name"));
            // The amount text comes from QinjiaUtil.getTypeValue over days, hours, minutes and
            // name, and this same string is what OnSelected returns as leave_days.
            tv_number.setText(QinjiaUtil.getTypeValue(day, hours, mins, leave_name));

            // Both the name and the amount pick the type; only the arrow area opens its
            // description.
            tv_type.setOnClickListener(new OnSelectedClick(leave_name,
                    QinjiaUtil.getTypeValue(day, hours, mins, leave_name),num));
            tv_number.setOnClickListener(new OnSelectedClick(leave_name,
                    QinjiaUtil.getTypeValue(day, hours, mins, leave_name),num));
            layout_arrow.setOnClickListener(new OnShowInfoClick(map));
            return view;
        }

        class OnShowInfoClick implements View.OnClickListener {
            Map<String, String> map;

            public OnShowInfoClick(Map<String, String> map) {
                this.map = map;
            }

            @Override
            public void onClick(View v) {
                onitemClick.OnShowInfo(map);
            }
        }

        class OnSelectedClick implements View.OnClickListener {
            private String leave_name, value;
            private Map<String, String> map;
            private double num;
            public OnSelectedClick(String leave_name, String value, double num) {
                this.leave_name = leave_name;
                this.value = value;
                this.num = num;
            }

            @Override
            public void onClick(View v) {
                onitemClick.OnSelected(leave_name, value, num);
            }
        }
    }


}
