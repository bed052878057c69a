/*
 * Shows a pageable list of GPS warning records for the one vehicle whose car code and plate number
 * arrive in the launching intent. initView wires the back button, the list, the pull-to-refresh
 * widget and a connectivity receiver, then loads the first page. GetMyVehicleTrack posts carID,
 * start and a limit of 10 to the warning endpoint, then appends the parsed rows to the list that
 * the current adapter shows. A start of "0" swaps in a new list and adapter, and a reply is
 * applied only while the list it was sent for is still current. A 401 triggers one token exchange
 * and a repeat of the same request.
 */
package cn.nj.suberbtechoa.vehicle;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.vehicle.adapter.LineItemAdapter2;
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

public class VehicleWarnningInfoActivity extends Activity {
    /**
     * Set while the single retry after a 401 is pending. Any success and any other failure reset
     * it, so a second 401 in a row is not retried again.
     */
    private boolean trackRetried = false;
    private ListView listView;
    /**
     * Replaced, not cleared, on every first-page request; each reply compares its own captured
     * reference against this field to tell whether it is still current.
     */
    private List<Map<String, String>> list;
    private LineItemAdapter2 adapter;
    SwipyRefreshLayout swipeRefreshLayout;
    NetReceiver mReceiver = new NetReceiver();
    IntentFilter mFilter = new IntentFilter();
    /**
     * Car code sent as carID on every page request, including those made from the refresh
     * listener.
     */
    String gCarCode = "";
    String gCarNo = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android only accepts window features before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_warnning_list);

        initView();
    }

    private void initView() {
        // 监听网络状态广播
        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Registered here and released in onDestroy; the two calls must stay paired.
        registerReceiver(mReceiver, mFilter);
        ImageView img_back = (ImageView) findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Extras set by the warning-area click in VehicleListAdapter.
        String strCarCode = getIntent().getStringExtra("car_code");
        String strCarNo = getIntent().getStringExtra("car_no");
        getIntent().getStringExtra("gps_code");
        gCarCode = strCarCode;
        gCarNo = strCarNo;

        listView = (ListView) findViewById(R.id.listView1);
        list = new ArrayList<Map<String, String>>();

        // The plate number is given to the adapter once and shown on every row.
        adapter = new LineItemAdapter2(this, list, strCarNo);
        listView.setAdapter(adapter);

        swipeRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefreshLayout.setFirstIndex(0);
        swipeRefreshLayout
                .setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh(int index) {
                        if (list != null) {
                            // GetMyVehicleTrack with "0" then replaces this list with a new one,
                            // so the clear only empties the list held by the old adapter.
                            list.clear();
                        }

                        //向服务器请求数据
                        GetMyVehicleTrack("0", gCarCode);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        // The spinner stops right away, because the request is asynchronous and
                        // its rows arrive later.
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onLoad(int index) {
                        // The widget's index is sent unchanged as the start value.
                        String strIndex = "" + index;
                        GetMyVehicleTrack(strIndex, gCarCode);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
        //第一次刷新数据
        GetMyVehicleTrack("0", gCarCode);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * 获取车辆告警信息
     */
    private void GetMyVehicleTrack(String parmIndex, String carID) {
        // A start of "0" means a first page: a new list and adapter replace the old ones, so any
        // reply still pending for the old list is ignored.
        if ("0".equals(parmIndex)) {
            list = new ArrayList<Map<String, String>>();
            adapter = new LineItemAdapter2(VehicleWarnningInfoActivity.this, list, gCarNo);
            listView.setAdapter(adapter);
            swipeRefreshLayout.setFirstIndex(0);
        }
        AsyncHttpUtils client = new AsyncHttpUtils(VehicleWarnningInfoActivity.this);
        String url = ContentLink.URL_PATH + "/phone/GPS/newGPSWarn.action";
        RequestParams params = new RequestParams();
        params.put("carID", carID);
        params.put("start", parmIndex);
        // The page size is fixed at 10.
        params.put("limit", "10");

        // A reply is dropped once a newer "0" request (e.g. a pull refresh) has replaced the list.
        final List<Map<String, String>> reqList = list;
        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // On 401 the token is exchanged and the same page is requested again once, with the
                // same arguments.
                if (statusCode == 401 && !trackRetried && reqList == list) {
                    trackRetried = true;
                    AsyncHttpUtils.ExchangeToken(VehicleWarnningInfoActivity.this);
                    // This repeats the call with the outer arguments. With "0", the retry again
                    // replaces the list, so only the retry's own reply can be applied.
                    GetMyVehicleTrack(parmIndex, carID);
                } else {
                    trackRetried = false;
                }
                Log.v("ttt", "未收到数据");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                // Any reply that reaches onSuccess ends a retry chain, even a stale one.
                trackRetried = false;
                // Rows are applied only on status 200, and only if no newer first-page request has
                // replaced the list.
                if (statusCode == 200 && reqList == list) {
                    String retData = new String(responseBody);
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(retData);
                        String result = jsonObject.optString("result");
                        // Only result code "10000001", compared ignoring case, is treated as data;
                        // replies with other codes change nothing.
                        if (result.equalsIgnoreCase("10000001")) {
                            JSONArray jsonArray = jsonObject.optJSONArray("root");
                            int iArrSize = jsonArray.length();
                            if (iArrSize != 0) {
                                for (int i = 0; i < iArrSize; ++i) {
                                    JSONObject jsonItemObj = jsonArray.optJSONObject(i);
                                    String gpsNo  = jsonItemObj.optString("gpsNo");
                                    String carId    = jsonItemObj.optString("carID");
                                    String content     = jsonItemObj.optString("content");
                                    String warnTime          = jsonItemObj.optString("warnTime");
                                    // These keys match the ones LineItemAdapter2 reads; CAR_ID is
                                    // stored but not shown there.
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("GPS_NO", gpsNo);
                                    map.put("CAR_ID", carId);
                                    map.put("CONTENT", content);
                                    map.put("WARN_TIME", warnTime);

                                    // Appends to the list this request was sent for, which is
                                    // still the shown one.
                                    list.add(map);
                                }
                                // The list view is refreshed once, after the whole page has been
                                // appended.
                                adapter.notifyDataSetChanged();
                            } else {
                                // An empty root array gives this toast, including a later page
                                // from onLoad that comes back empty.
                                ToastUtils.showToast(getBaseContext(), "当前没有告警信息!");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }
}
