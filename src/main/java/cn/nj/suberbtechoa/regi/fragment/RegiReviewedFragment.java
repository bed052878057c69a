/*
 * Shows registration audits requested with audit status "1", loaded page by page from the server
 * into a list of row maps that RegiReviewAdapter displays. InitData is the only loading path.
 * Index "0" starts a fresh load that empties the list and bumps a sequence number, while other
 * indexes append a page; each response is applied only if no fresh load began after its request.
 * Pull-to-refresh, load-more and every onResume all go through InitData, and tapping a row opens
 * RegiDetailActivity for that row's key. The host activity receives the server's unread count
 * through OnChangeMainActivityDatas.
 */
package cn.nj.suberbtechoa.regi.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import cn.nj.suberbtechoa.widget.DateWindow;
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

public class RegiReviewedFragment extends Fragment {
    /**
     * Created once in initView over approvalData. Every change to approvalData must be followed by
     * notifyDataSetChanged on this adapter.
     */
    RegiReviewAdapter adapter = null;

    ListView lv;
    private View layout;
    RelativeLayout rllCnt;

    /**
     * Owned here and shared by reference with the adapter. It is cleared on fresh loads and
     * extended by each accepted response.
     */
    private List<Map<String, String>> approvalData = null;

    private String gUsrCode = "";
    public OnChangeMainActivityDatas changeData;

    private RelativeLayout rll_date_ball;
    private TextView txt_date_ball;

    private DateWindow dateWin;

    SwipyRefreshLayout swipeRefreshLayout;

    /**
     * Scroll position and pixel offset of the first visible row. They are recorded when a row is
     * tapped and set to zero on refresh.
     */
    int gCurrentPosition = 0;
    int gCurrentTop = 0;

    private int selIndex;

    public static final String action = "waitapproval.broadcast.action";

    private String gBeginTime = "";
    private String gEndTime = "";

    // Bumped on every fresh load so responses of earlier requests are ignored.
    private int gLoadSeq = 0;
    private TextView gTvNoData = null;
    /**
     * Set after one 401-driven retry so that a second 401 is not retried. The flag is shared by
     * all requests of this fragment and is reset by any success or by the next failure.
     */
    private boolean initRetried = false;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept when the view is recreated, so later calls return the same
        // tree. As a result, initView and its receiver registration run once per fragment
        // instance.
        if (layout != null) {
            return layout;
        }

        layout = inflater.inflate(R.layout.fragment_regi_review, container, false);

        initView();

        return layout;
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnChangeMainActivityDatas; otherwise this cast throws
        // and attaching fails.
        changeData = (OnChangeMainActivityDatas) activity;
    }

    private void initView() {
        IntentFilter filter = new IntentFilter(action);
        // Registered once here and unregistered in onDestroy. The two calls must stay paired,
        // because unregistering a receiver that is not registered throws.
        getActivity().registerReceiver(broadcastReceiver, filter);//注册BroadcastReceiver
        String strUsrCode = getActivity().getSharedPreferences("myuser",
                getActivity().MODE_PRIVATE).getString("my_user_code", "");
        gUsrCode = strUsrCode;
        rllCnt = (RelativeLayout) layout.findViewById(R.id.rll_cnt);

        swipeRefreshLayout = (SwipyRefreshLayout) layout
                .findViewById(R.id.swipe_container);
        swipeRefreshLayout.setFirstIndex(0);
        swipeRefreshLayout
                .setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh(int index) {
                        // A refresh restarts from index "0", which clears the list, resets the
                        // paging index and invalidates any page response still in flight.
                        // setRefreshing(false) runs right after the request is sent, so the
                        // spinner hides before the data arrives.
                        gCurrentPosition = 0;
                        gCurrentTop = 0;
                        if (approvalData != null)
                            approvalData.clear();
                        InitData("0", gUsrCode, gBeginTime, gEndTime);
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onLoad(int index) {
                        // The layout supplies the page index, which is sent unchanged as the
                        // "start" parameter. Non-zero indexes append to the existing rows without
                        // bumping the sequence.
                        String strIndex = index + "";
                        InitData(strIndex, gUsrCode, gBeginTime, gEndTime);
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        swipeRefreshLayout.setRefreshing(false);

                    }
                });

        lv = (ListView) layout.findViewById(R.id.listView1);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // Scroll state is captured before leaving for the detail screen.
                gCurrentPosition = lv.getFirstVisiblePosition();
                View v = lv.getChildAt(0);
                gCurrentTop = (v == null) ? 0 : v.getTop();

                String strPkId = "";
                // A row without a key opens nothing.
                if (approvalData.get(position).get("regi_pkid") != null) {
                    strPkId = approvalData.get(position).get("regi_pkid");
                } else {
                    return;
                }

                selIndex = position;
                Intent it = new Intent(getActivity(), RegiDetailActivity.class);
                // The detail screen receives the row key together with type 0.
                it.putExtra("type", 0);
                it.putExtra("pkid", strPkId);
                startActivity(it);
            }
        });

        approvalData = new ArrayList<Map<String, String>>();
        adapter = new RegiReviewAdapter(getActivity(), approvalData);
        lv.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume, including a return from the detail screen, reloads from the first page, so
        // changes made there show up in the list.
        InitData("0", gUsrCode, gBeginTime, gEndTime);
    }

    private void InitData(final String parmIndex, final String parmUsrCode, final String parmStartTime, final String parmEndTime) {
        // The list is cleared synchronously and the adapter notified, so the ListView never draws
        // rows that no longer exist. Resetting the layout's index restarts paging, and bumping
        // gLoadSeq marks older requests as stale.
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
        // Captured per request. For example, a load-more sent while gLoadSeq is 3 carries seq 3;
        // if a refresh raises gLoadSeq to 4 before that request answers, its rows are dropped
        // instead of mixing into the new list.
        final int seq = gLoadSeq;
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        rllCnt.setVisibility(View.GONE);
        AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
        String url = ContentLink.URL_PATH + "/phone/seachAudits.action";
        RequestParams params = new RequestParams();
        params.put("start", parmIndex);
        // Ten rows per page, newest first, filtered to audit status "1".
        params.put("limit", "10");
        params.put("sort", "");
        params.put("dir", "desc");
        params.put("auditStatus", "1");
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                error.printStackTrace();
                // A 401 exchanges the token and reissues the same request once with the same index.
                // Any other failure is only logged.
                if (statusCode == 401 && !initRetried) {
                    initRetried = true;
                    AsyncHttpUtils.ExchangeToken(getActivity());
                    // The retry reuses the same index. With "0" it clears the list and bumps the
                    // sequence again, so only the retry's response can be applied.
                    InitData(parmIndex, parmUsrCode, parmStartTime, parmEndTime);
                } else {
                    initRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                initRetried = false;
                // Only a 200 answer to a request that belongs to the latest fresh load is applied.
                // Anything else leaves the list untouched.
                if (statusCode == 200 && seq == gLoadSeq) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        // getString and getInt throw when a key is missing, so a response lacking
                        // result, message, totalProperty or unreadcount adds no rows; the
                        // exception is only logged.
                        String return_status = jsonObject.getString("result");
                        jsonObject.getString("message");
                        jsonObject.getString("totalProperty");
                        // Rows and the unread count are applied only when result equals this code;
                        // any other code changes nothing on screen.
                        if (return_status.equalsIgnoreCase("10000001")) {
                            /** 未读签签收条目数更新 Start */
                            int unreadcount = jsonObject.getInt("unreadcount");
                            // The server's unread count is pushed to the host activity on every
                            // accepted response, including empty pages.
                            changeData.GetUnReadRecordedNums("" + unreadcount);

                            /** 未读签签收条目数更新 End */

                            JSONArray jsonArray = jsonObject
                                    .optJSONArray("root");
                            int iArrSize = jsonArray.length();
                            if (iArrSize != 0) {
                                swipeRefreshLayout.setVisibility(View.VISIBLE);
                                rllCnt.setVisibility(View.GONE);
                                for (int i = 0; i < iArrSize; i++) {
                                    JSONObject jsonItemObj = jsonArray
                                            .optJSONObject(i);
                                    String strPkId = jsonItemObj
                                            .optString("pkId");

                                    String strCreateTime = jsonItemObj
                                            .optString("createTime");
                                    // Reformats "yyyy-MM-dd HH:mm" to "MM-dd HH:mm", dropping the
                                    // year. Text that does not parse keeps its raw server value.
                                    SimpleDateFormat sdf = new SimpleDateFormat(
                                            "yyyy-MM-dd HH:mm");
                                    SimpleDateFormat sdf2 = new SimpleDateFormat(
                                            "MM-dd HH:mm");
                                    try {
                                        strCreateTime = sdf2.format(sdf
                                                .parse(strCreateTime));
                                    } catch (Exception ex) {
                                    }

                                    String strChineseName = jsonItemObj
                                            .optString("chineseName");

                                    String strMobile = jsonItemObj
                                            .optString("mobile");

                                    String strTagRead = jsonItemObj
                                            .optString("tagRead");

                                    String auditStatus = jsonItemObj
                                            .optString("auditStatus");

                                    // These keys are the ones RegiReviewAdapter reads; renaming
                                    // one on only one side blanks that column.
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("regi_pkid", strPkId);
                                    map.put("regi_time", strCreateTime);
                                    map.put("regi_mobile", strMobile);
                                    map.put("regi_ChineseName", strChineseName);
                                    map.put("regi_tagRead", strTagRead);
                                    map.put("auditStatus", auditStatus);
                                    approvalData.add(map);
                                }

                                // One notify after the whole page is appended, rather than one per
                                // row.
                                adapter.notifyDataSetChanged();
                            } else {
                                // An empty page after earlier rows changes nothing. Only an empty
                                // list switches to the no-data placeholder.
                                if (approvalData.size() <= 0) {
                                    swipeRefreshLayout.setVisibility(View.GONE);
                                    rllCnt.setVisibility(View.VISIBLE);
                                    TextView tvNoData = new TextView(getActivity());
                                    tvNoData.setTextColor(Color.BLACK);
                                    tvNoData.setTextSize(18f);
                                    tvNoData.setText("没有数据!");
                                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT);
                                    layoutParams
                                            .addRule(RelativeLayout.CENTER_IN_PARENT);
                                    // The previous placeholder is removed first, so repeated empty
                                    // loads leave exactly one label in the container.
                                    if (gTvNoData != null) {
                                        rllCnt.removeView(gTvNoData);
                                    }
                                    rllCnt.addView(tvNoData, layoutParams);
                                    gTvNoData = tvNoData;
                                }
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
        // Pairs with the registration in initView.
        getActivity().unregisterReceiver(broadcastReceiver);//销毁页面时取消Receiver注册
    }

}
