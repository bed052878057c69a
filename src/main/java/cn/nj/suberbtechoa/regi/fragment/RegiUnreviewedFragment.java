package cn.nj.suberbtechoa.regi.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.approval.OnChangeMainActivityDatas;
import cn.nj.suberbtechoa.regi.RegiDetailActivity;
import cn.nj.suberbtechoa.regi.adapter.RegiReviewAdapter;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.widget.swipyrefreshlayout.SwipyRefreshLayout;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 访客登记待审核列表
 */
public class RegiUnreviewedFragment extends Fragment {
    /**
     * Cached root view; onCreateView hands this same view back, so initView and its receiver
     * registration run only once per fragment instance.
     */
    private View layout;
    SwipyRefreshLayout swipeRefreshLayout;
    ListView lv;
    RelativeLayout rllCnt;
    RegiReviewAdapter adapter = null;
    private List<Map<String, String>> approvalData = null;

    // Bumped on every fresh load so responses of earlier requests are ignored.
    private int gLoadSeq = 0;
    private TextView gTvNoData = null;
    private boolean initRetried = false;

    /**
     * Action string the receiver below is registered for in initView.
     */
    public static final String action = "waitapproval.broadcast.action";

    public OnChangeMainActivityDatas changeData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Returning the cached layout keeps the list, adapter and listeners intact when the view
        // is requested again.
        if (layout != null) {
            return layout;
        } else {
            layout = inflater.inflate(R.layout.fragment_regi_review, container,
                    false);
            initView();
            return layout;
        }
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // The host activity must implement OnChangeMainActivityDatas, or this cast throws
        // ClassCastException; onSuccess uses it to report the unread count.
        changeData = (OnChangeMainActivityDatas) context;
    }

    private void initView() {
        IntentFilter filter = new IntentFilter(action);
        // Registered once here and unregistered in onDestroy, so the two calls stay paired per
        // instance.
        getActivity().registerReceiver(broadcastReceiver, filter);
        SharedPreferences preferences = getActivity().getSharedPreferences(
                "myuser", Context.MODE_PRIVATE);
        String strUsrCode = preferences.getString("my_user_code", "");
        gUsrCode = strUsrCode;

        rllCnt = (RelativeLayout) layout.findViewById(R.id.rll_cnt);

        swipeRefreshLayout = (SwipyRefreshLayout) layout
                .findViewById(R.id.swipe_container);
        swipeRefreshLayout.setFirstIndex(0);
        swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(int index) {
                // A pull-to-refresh discards the saved scroll position along with the rows.
                gCurrentPosition = 0;
                gCurrentTop = 0;
                if (approvalData != null) {
                    approvalData.clear();
                }
                InitData("0", gUsrCode, gBeginTime, gEndTime);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onLoad(int index) {
                // The load index is sent as the server's "start" value.
                String strIndex = index + "";
                InitData(strIndex, gUsrCode, gBeginTime, gEndTime);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        lv = (ListView) layout.findViewById(R.id.listView1);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Remembers the first visible row and its pixel offset before the detail screen
                // opens.
                gCurrentPosition = lv.getFirstVisiblePosition();
                View v = lv.getChildAt(0);
                gCurrentTop = (v == null) ? 0 : v.getTop();

                // position indexes approvalData directly, so the list and the adapter must hold
                // the same rows in the same order.
                String strPkId = approvalData.get(position).get("regi_pkid");

                selIndex = position;
                Intent it = new Intent(getActivity(), RegiDetailActivity.class);
                it.putExtra("type", 1);
                it.putExtra("pkid", strPkId);
                startActivity(it);
            }
        });
        approvalData = new ArrayList<Map<String, String>>();
        adapter = new RegiReviewAdapter(getActivity(), approvalData);
        lv.setAdapter(adapter);
    }

    private int selIndex;

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads from the first page, so returning from the detail screen shows
        // fresh rows.
        InitData("0", gUsrCode, gBeginTime, gEndTime);
    }

    int gCurrentPosition = 0, gCurrentTop = 0;

    private String gUsrCode = "";
    private String gBeginTime = "", gEndTime = "";

    private void InitData(final String parmIndex, final String parmUsrCode, final String parmStartTime, final String parmEndTime) {
        // A start of "0" means a fresh load: the rows are cleared and the refresh layout's index
        // is reset to 0 before the request goes out.
        if ("0".equals(parmIndex)) {
            if (approvalData != null) {
                approvalData.clear();
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            swipeRefreshLayout.index = 0;
            gLoadSeq++;
        }
        final int seq = gLoadSeq;
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        rllCnt.setVisibility(View.GONE);
        AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
        String url = ContentLink.URL_PATH
                + "/phone/seachAudits.action";
        RequestParams params = new RequestParams();

        params.put("start", parmIndex);
        // Each request asks for at most 10 rows.
        params.put("limit", "10");
        params.put("sort", "");
        params.put("dir", "desc");
        params.put("auditStatus", "0");
        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // On 401 the token is exchanged and the same page is requested again once with the
                // same arguments.
                if (statusCode == 401 && !initRetried) {
                    initRetried = true;
                    AsyncHttpUtils.ExchangeToken(getActivity());
                    InitData(parmIndex, parmUsrCode, parmStartTime, parmEndTime);
                } else {
                    initRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                initRetried = false;
                if (statusCode == 200 && seq == gLoadSeq) {

                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        // getString throws JSONException if "message" or "totalProperty" is
                        // missing, so the whole response is dropped even though these values are
                        // unused.
                        jsonObject.getString("message");
                        jsonObject.getString("totalProperty");

                        // Only this result code updates the unread count and the rows; any other
                        // code leaves the list as it is.
                        if (return_status.equalsIgnoreCase("10000001")) {
                            // The unread count is reported before the rows are read, so it is
                            // updated even if parsing "root" fails afterwards.
                            int unreadcount=jsonObject.getInt("unreadcount");
                            changeData.GetUnReadRecordNums(unreadcount+"");
                            // optJSONArray returns null when "root" is absent; the exception from
                            // length() is then caught by the handler below.
                            JSONArray jsonArray = jsonObject.optJSONArray("root");
                            int iArrSize = jsonArray.length();
                            if (iArrSize == 0) {
                                // The placeholder is shown only when an empty page arrives and no
                                // earlier rows are held; an empty later page keeps the existing
                                // rows.
                                if (approvalData.size() <= 0) {
                                    swipeRefreshLayout.setVisibility(View.GONE);
                                    rllCnt.setVisibility(View.VISIBLE);

                                    TextView tvNoData = new TextView(getActivity());
                                    tvNoData.setTextColor(Color.BLACK);
                                    tvNoData.setTextSize(18);
                                    tvNoData.setText("没有数据!");
                                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout
                                            .LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                    if (gTvNoData != null) {
                                        rllCnt.removeView(gTvNoData);
                                    }
                                    rllCnt.addView(tvNoData, layoutParams);
                                    gTvNoData = tvNoData;
                                }
                            } else {
                                swipeRefreshLayout.setVisibility(View.VISIBLE);
                                rllCnt.setVisibility(View.GONE);
                                JSONObject jsonItemObj = null;
                                Map<String, String> map = null;
                                for (int i1 = 0; i1 < iArrSize; i1++) {
                                    jsonItemObj = jsonArray.optJSONObject(i1);
                                    String strPkId = jsonItemObj.optString("pkId");
                                    String strCreateTime = jsonItemObj.optString("createTime");

                                    SimpleDateFormat sdf = new SimpleDateFormat(
                                            "yyyy-MM-dd HH:mm");
                                    SimpleDateFormat sdf2 = new SimpleDateFormat(
                                            "MM-dd HH:mm");
                                    try {
                                        // Drops the year, so text in "yyyy-MM-dd HH:mm" is shown
                                        // as "MM-dd HH:mm".
                                        strCreateTime = sdf2.format(sdf.parse(strCreateTime));
                                    } catch (Exception ex) {
                                        // keep the original time text if it cannot be parsed
                                    }
                                    String strChineseName = jsonItemObj.optString("chineseName");
                                    String strMobile = jsonItemObj.optString("mobile");
                                    String strTagRead = jsonItemObj.optString("tagRead");

                                    map = new HashMap<String, String>();
                                    // These keys are what the adapter and onItemClick read back.
                                    map.put("regi_pkid", strPkId);
                                    map.put("regi_time", strCreateTime);
                                    map.put("regi_mobile", strMobile);
                                    map.put("regi_ChineseName", strChineseName);
                                    map.put("regi_tagRead", strTagRead);
                                    approvalData.add(map);
                                }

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

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(broadcastReceiver);
    }
}
