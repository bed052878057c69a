/*
 * Lists the enterprise's vehicles ten at a time from the car-page action in a pull-to-refresh
 * list. onCreate sets the optional title and reads the enterprise id from the myuser preferences.
 * initView then asks GetServerTime.isLastDate for a type value, and only its callback creates the
 * row list and VehicleListAdapter and loads the first page. InitData with start "0" replaces the
 * list and adapter, other starts append, and a response is dropped when its list has since been
 * replaced.
 */
package cn.nj.suberbtechoa.vehicle;

import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.GetServerTime;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.vehicle.adapter.VehicleListAdapter;
import cn.nj.suberbtechoa.widget.swipyrefreshlayout.SwipyRefreshLayout;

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

public class VehicleManageActivity extends FragmentActivity {
    /**
     * Allows one token exchange and resend per run of 401s; cleared by any success or by the
     * failure that gives up.
     */
    private boolean initRetried = false;

    NetReceiver mReceiver = new NetReceiver();
    IntentFilter mFilter = new IntentFilter();

    ListView lv;
    /**
     * adapter and vehicleData stay null until the isLastDate callback, which is why the refresh
     * handlers check adapter for null.
     */
    VehicleListAdapter adapter = null;
    RelativeLayout rllCnt;
    private List<Map<String, String>> vehicleData = null;
    SwipyRefreshLayout swipeRefreshLayout;

    /**
     * Scroll position saved on item click: first visible row index and its top offset in pixels,
     * reset to 0 on refresh.
     */
    int gCurrentPosition = 0, gCurrentTop = 0;
    
    public String gEnterpriseId;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_vehicle_manage);

        String title = TextUtils.getNotEmptyString(getIntent().getStringExtra("title"));
        if (!TextUtils.isEmptyString(title)) {
        	TextView txtTips = (TextView)findViewById(R.id.txt_tips);
        	txtTips.setText(title);
        }

        // 读取登录的企业号
        SharedPreferences settings = getSharedPreferences("myuser", MODE_PRIVATE);
        String strEnterpriseId = settings.getString("my_enterprise_id", "");
        gEnterpriseId = strEnterpriseId;

        initView();
    }

    /**
     * Passed to every new VehicleListAdapter; it holds 200 until isLastDate's callback overwrites
     * it.
     */
    public int type =200;
    private void initView() {
        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

        // Paired with the unregisterReceiver in onDestroy.
        registerReceiver(mReceiver, mFilter);

        ImageView img_back = (ImageView) findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rllCnt = (RelativeLayout) findViewById(R.id.rll_cnt);

        swipeRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefreshLayout.setFirstIndex(0);
        swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(int index) {
                // Empties the current rows at once, then InitData("0") swaps in a new list and
                // adapter. The request is still in flight when setRefreshing(false) runs, so the
                // spinner stops before rows arrive.
                gCurrentPosition = 0;
                gCurrentTop = 0;
                if (vehicleData != null)
                    vehicleData.clear();
                InitData("0");
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onLoad(int index) {
                // Sends the layout's index as the start parameter; rows are appended to the
                // current list when the response arrives.
                InitData("" + index);
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        lv = (ListView) findViewById(R.id.listView1);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // If row 3 is first visible and scrolled 30px up, gCurrentPosition becomes 3 and
                // gCurrentTop -30.
                gCurrentPosition = lv.getFirstVisiblePosition();
                View v = lv.getChildAt(0);
                gCurrentTop = (v == null) ? 0 : v.getTop();
                String s = vehicleData.get(position).get("vehicle_serial_no");
            }

        });
        
    	// Nothing is requested until the type value is known; the first list, adapter and page are
    	// made in this callback.
    	GetServerTime.isLastDate(
    			this,gEnterpriseId, 
    			new GetServerTime.LastDate() {			
				@Override
				public void onSuccess(int type) {
					VehicleManageActivity.this.type = type;
					vehicleData = new ArrayList<Map<String, String>>();
			        adapter = new VehicleListAdapter(VehicleManageActivity.this, vehicleData,type);
			        lv.setAdapter(adapter);
					InitData("0");
				}
			});
        
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Start "0" first replaces vehicleData and the adapter with empty ones and resets the layout's
     * first index, so a refresh never mixes old and new rows.
     */
    private void InitData(final String parmIndex) {

        if ("0".equals(parmIndex)) {

            vehicleData = new ArrayList<Map<String, String>>();
            adapter = new VehicleListAdapter(VehicleManageActivity.this, vehicleData,type);
            lv.setAdapter(adapter);

            swipeRefreshLayout.setFirstIndex(0);
        }

        // Captures the list this request will fill; onSuccess compares it to detect a later
        // start-"0" call.
        final List<Map<String, String>> requestData = vehicleData;
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        final String url = ContentLink.URL_PATH + "/phone/searchCarPage.action";

        RequestParams params = new RequestParams();
        params.put("start", parmIndex);
        params.put("limit", "10");

        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                    Throwable error) {
            	error.printStackTrace();
                // Only a 401 is retried, once, with the same start value, after exchanging the
                // token.
                if (statusCode == 401 && !initRetried) {
                    initRetried = true;
                    AsyncHttpUtils.ExchangeToken(VehicleManageActivity.this);
                    InitData(parmIndex);
                } else {
                    initRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                initRetried = false;

                // A page-2 load still pending when the user refreshes would otherwise append its
                // rows to the fresh list, possibly ahead of page 1; such a response is discarded.
                if (requestData != vehicleData)
                    return;
                if (statusCode == 200) {

                    String retData = new String(responseBody);

                    try {

                        JSONObject jsonObject = new JSONObject(retData);

                        String return_status = jsonObject.getString("result");

                        jsonObject.getString("message");

                        // Other codes, a missing root array or malformed JSON leave the list
                        // unchanged, with exceptions only printed.
                        if (return_status.equalsIgnoreCase("10000001")) {

                            JSONArray jsonArray = jsonObject.optJSONArray("root");

                            int iArrSize = jsonArray.length();

                            if (iArrSize != 0) {
                                swipeRefreshLayout.setVisibility(View.VISIBLE);
                                rllCnt.setVisibility(View.GONE);

                                for (int i = 0; i < iArrSize; i++) {
                                    JSONObject jsonItemObj = jsonArray.optJSONObject(i);
                                    
                                    String strSerialNo = jsonItemObj.optString("no");
                                    String strCarNo = jsonItemObj.optString("carNo");
                                    String strEngineNo = jsonItemObj.optString("carNumber");
                                    String strCarOwner = jsonItemObj.optString("carUser");
                                    String strGPSNo = jsonItemObj.optString("gpsNo");
                                    String gpsFactoryType = jsonItemObj.optString("gpsFactoryType");
                                    String gpsPasscode = jsonItemObj.optString("gpsPasscode");
                                    String carCode = jsonItemObj.optString("pkId");
                                    
                                    String locateType = jsonItemObj.optString("locateType");
                                    String status = jsonItemObj.optString("status");
                                    String lastTime = jsonItemObj.optString("lastTime");

                                    Map<String, String> map = new HashMap<String, String>();
                                    
                                    map.put("vehicle_serial_no", strSerialNo);
                                    map.put("vehicle_number", strCarNo);
                                    map.put("vehicle_engine_number", strEngineNo);
                                    map.put("vehicle_owner", strCarOwner);
                                    map.put("vehicle_gps_number", strGPSNo);
                                    map.put("gpsFactoryType", gpsFactoryType);
                                    map.put("gpsPasscode", gpsPasscode);
                                    map.put("locateType", locateType);
                                    map.put("status", status);
                                    // A lastTime holding the text "null" is stored as an empty
                                    // string.
                                    map.put("lastTime", "null".equals(lastTime)?"":lastTime);
                                    map.put("carCode", carCode);

                                    vehicleData.add(map);

                                }

                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            } else if (vehicleData.size() <= 0) {
                                swipeRefreshLayout.setVisibility(View.GONE);
                                rllCnt.setVisibility(View.VISIBLE);
                                TextView tvNoData = new TextView(VehicleManageActivity.this);
                                tvNoData.setTextColor(Color.BLACK);
                                tvNoData.setTextSize(18);
                                tvNoData.setText("没有数据!");
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                                rllCnt.addView(tvNoData, layoutParams);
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
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

}
