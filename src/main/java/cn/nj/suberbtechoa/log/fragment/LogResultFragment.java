/*
 * Shows a paged list of work logs fetched from the server and lets the user switch between daily,
 * weekly and monthly logs. Search conditions arrive as fragment arguments and are kept in fields.
 * InitData loads the first page and rebuilds the list and adapter, while GetData appends later
 * pages to the same logData list for pull-to-load. Tapping a row records the scroll position and
 * selected index, then opens LogDetailActivity with this fragment's broadcast action; the
 * registered receiver later edits that row's comment and reply counts in place. Both requests
 * retry once after exchanging the token when the server answers 401.
 */
package cn.nj.suberbtechoa.log.fragment;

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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.log.LogDetailActivity;
import cn.nj.suberbtechoa.log.adapter.LogListResultAdapter;
import cn.nj.suberbtechoa.my.PersonalDataActivity;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.UIUtil;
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

/**
 * A simple {@link Fragment} subclass.
 */
public class LogResultFragment extends Fragment {

    /**
     * 广播用到
     */
    public static final String action = "logresultfragment.broadcast.action";

    /**
     * Inflated once and then reused, because onCreateView returns it as-is on later calls. As a
     * result initView, and with it the receiver registration, runs only once per fragment
     * instance.
     */
    private View layout;

    LogListResultAdapter adapter = null;
    SwipyRefreshLayout swipeRefreshLayout;

    /**
     * Row data shared by the adapter, the click handler and the broadcast receiver; each map uses
     * the log_* keys filled in by InitData and GetData. InitData replaces the list, GetData
     * appends to it, and a pull-to-refresh clears it.
     */
    private List<Map<String, String>> logData = null;
    ListView lv;
    /**
     * 以用户(自己)为条件传递的值
     */
    String gUsrCode = "";
    /**
     * Sent as report_type: "1" is daily, "2" weekly and "3" monthly, matching the three radio
     * buttons; the search_log_type argument overrides this default.
     */
    String gLogType = "1";
    RadioButton rbDaily, rbWeekly, rbMonthly;
    String gSrchDate = "";
    String gSrchDeptID = "";
    String gSrchKeyName = "";
    /**
     * 登录者所属权限
     */
    String gEmployeeRoleID = "";
    //登录者所属部门
    String gDeptId = "";

    RadioGroup rgLogType;
    RelativeLayout rllCnt;

    /**
     * First visible row and its pixel offset, saved before leaving the list. InitData restores
     * them with setSelectionFromTop after it rebuilds the adapter, and a refresh resets both to 0
     * so the list returns to the top.
     */
    int gCurrentPosition = 0;
    int gCurrentTop = 0;
    /**
     * One-shot guards for the 401 retry, one per request method, so an InitData retry does not
     * block a GetData retry. Each is cleared on any success and on any failure other than 401.
     */
    private boolean initRetried = false;
    private boolean getRetried = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (layout != null) {
            return layout;
        }
        layout = inflater.inflate(R.layout.fragment_log_search_result, container, false);
        initView();
        return layout;
    }

    /**
     * Reads the search arguments, wires the tabs, the refresh layout and the list, then checks the
     * tab for gLogType and loads the first page. The radio button fields must be assigned before
     * check() fires the tab listener, because the listener compares against them.
     */
    private void initView() {
        // 注册广播
        IntentFilter filter = new IntentFilter(action);
        // Paired with the unregister in onDestroy; this holds because initView runs once per
        // instance, as the cached layout ensures.
        getActivity().registerReceiver(broadcastReceiver, filter);

        //接受搜索条件
        Bundle bundle;
        // Bundle.getString gives null for a missing key, so the field defaults above are kept only
        // when there are no arguments at all.
        bundle = getArguments();
        if (bundle != null) {
            String strUsrCode = bundle.getString("user_code");
            gUsrCode = strUsrCode;

            String StrSrchDate = bundle.getString("search_date");
            gSrchDate = StrSrchDate;

            String strSrchDeptID = bundle.getString("search_deptid");
            gSrchDeptID = strSrchDeptID;

            String strSrchKeyName = bundle.getString("search_keyname");
            gSrchKeyName = strSrchKeyName;

            gLogType = bundle.getString("search_log_type");

            //登录者权限
            String strEmpRoleID = bundle.getString("emp_role_id");
            gEmployeeRoleID = strEmpRoleID;
            //登录者所属部门
            gDeptId = bundle.getString("login_dept_id");
        }
        //日 周 月tab选择
        rgLogType = (RadioGroup) layout.findViewById(R.id.rg_log_type);
        // Each tab change reloads from start 0 with the new type and keeps the other search
        // conditions. The radio fields are read when the listener fires, not when it is set.
        rgLogType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (rbDaily.getId() == checkedId) {
                    gLogType = "1";
                } else if (rbWeekly.getId() == checkedId) {
                    gLogType = "2";
                } else if (rbMonthly.getId() == checkedId) {
                    gLogType = "3";
                }// end if
                InitData("0", gUsrCode, gLogType, gSrchDate, gSrchDeptID, gSrchKeyName);
            }
        });
        // end RadioGroup

        rbDaily = (RadioButton) layout.findViewById(R.id.daily);
        rbWeekly = (RadioButton) layout.findViewById(R.id.weekly);
        rbMonthly = (RadioButton) layout.findViewById(R.id.monthly);

        //设置下拉刷新和自动加载更多相关属性
        swipeRefreshLayout = (SwipyRefreshLayout) layout.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setFirstIndex(0);
        swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(int index) {

                // Resetting the saved position makes the reload scroll to the top. Clearing
                // logData and notifying the adapter empties the visible list at once, because
                // InitData only fills a new list when its response arrives; setRefreshing(false)
                // also runs before that response.
                gCurrentPosition = 0;
                gCurrentTop = 0;
                if (logData != null) {
                    logData.clear();
                }
                InitData("0", gUsrCode, gLogType, gSrchDate, gSrchDeptID, gSrchKeyName);

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onLoad(int index) {

                // The index from the layout is sent unchanged as the start parameter. The notify
                // below runs before the response, so the new rows actually appear through the
                // notify in GetData's success handler.
                String strIndex = "" + index;
                GetData(strIndex, gUsrCode, gLogType, gSrchDate, gSrchDeptID, gSrchKeyName);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                swipeRefreshLayout.setRefreshing(false);

            }
        });

        rllCnt = (RelativeLayout) layout.findViewById(R.id.rll_cnt);
        lv = (ListView) layout.findViewById(R.id.listView1);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // Captured so that a later InitData can restore the scroll. getTop() of the first
                // child is its offset and is negative when the row is partly scrolled off, for
                // example -40 for a row 40 pixels above the top.
                gCurrentPosition = lv.getFirstVisiblePosition();
                View v = lv.getChildAt(0);
                gCurrentTop = (v == null) ? 0 : v.getTop();

                // position is the row index, which matches an index in logData because the adapter
                // is built on that same list.
                String strEmpImgUrl = logData.get(position).get("log_head_imgurl");
                String strEmpName = logData.get(position).get("log_emp_name");
                String strEmpCode = logData.get(position).get("log_emp_code");
                String strCreateTime = logData.get(position).get("log_create_time");
                String strReportTitle = logData.get(position).get("log_title");
                String strLogCntToday = logData.get(position).get("log_content");
                String strLogCntTomorrow = logData.get(position).get("log_content_tomorow");
                String strLogCntHard = logData.get(position).get("log_content_hard");
                String strPinlunNums = logData.get(position).get("log_discuss_nums");
                String strSendTime = logData.get(position).get("log_send_time");
                String strLogID = logData.get(position).get("log_id");

                // The extras copy the tapped row's map values; title_type carries the current tab
                // type rather than the row's own log_type.
                Intent intent = new Intent();
                intent.setClass(LogResultFragment.this.getActivity(), LogDetailActivity.class);
                intent.putExtra("title_type", gLogType);//用title_type判断是日，周，月的显示
                intent.putExtra("head_img_url", strEmpImgUrl);
                intent.putExtra("log_detail_emp_name", strEmpName);
                intent.putExtra("log_emp_code", strEmpCode);
                intent.putExtra("log_detail_create_time", strCreateTime);
                intent.putExtra("log_detail_title", strReportTitle);
                intent.putExtra("log_detail_today", strLogCntToday);
                intent.putExtra("log_detail_tomorrow", strLogCntTomorrow);
                intent.putExtra("log_detail_hard", strLogCntHard);
                intent.putExtra("log_detail_pinlun_nums", strPinlunNums);
                intent.putExtra("log_detail_send_time", strSendTime);
                intent.putExtra("log_detail_id", strLogID);
                //详情页回传用的广播action
                intent.putExtra("action", action);
                LogResultFragment.this.getActivity().startActivity(intent);

                // Remembered for the broadcast receiver, which updates this row when the detail
                // page sends back a comment change.
                selectIndex = position;
            }
        });

        // check() fires the tab listener, which calls InitData with the chosen type. A value
        // outside "1" to "3" checks no button and triggers no listener call.
        if (gLogType.equalsIgnoreCase("1")) {
            rgLogType.check(rbDaily.getId());
        } else if (gLogType.equalsIgnoreCase("2")) {
            rgLogType.check(rbWeekly.getId());
        } else if (gLogType.equalsIgnoreCase("3")) {
            rgLogType.check(rbMonthly.getId());
        }

        InitData("0", gUsrCode, gLogType, gSrchDate, gSrchDeptID, gSrchKeyName);
    }

    /**
     * Only defers to the superclass. Nothing reloads on resume, so coming back from the detail
     * page relies on the broadcast receiver for row updates.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Posts a first-page search and, on success, rebuilds logData and a fresh adapter from the
     * root array. The arguments are passed explicitly so that a 401 retry can resend exactly the
     * same request.
     */
    private void InitData(String parmIndex, String parmEmpCode, String parmReportType, String parmSrchDate, String parmSrchDeptId, String parmSrchKeyName) {
        AsyncHttpUtils client = new AsyncHttpUtils(LogResultFragment.this.getActivity());
        // 用于请求的客户端
        String url = ContentLink.URL_PATH + "/phone/searchJRList.action";

        RequestParams params = new RequestParams();
        params.put("start", parmIndex);
        params.put("limit", "10"); // 取固定10条数据
        params.put("emp_code", parmEmpCode);
        params.put("report_type", parmReportType);


        // Optional filters: date and emp_name are sent only when non-empty.
        if (!parmSrchDate.equalsIgnoreCase("")) {
            params.put("date", parmSrchDate);
        }
        // Role "2" ignores the searched department and always sends the login department; any
        // other role sends search_deptid only when it is non-empty.
        if (gEmployeeRoleID.equalsIgnoreCase("2")) {
            //用户在查询时候，始终查询自己所属部门
            params.put("dept_id", gDeptId);
        } else {
            if (!parmSrchDeptId.equalsIgnoreCase("")) {
                params.put("dept_id", parmSrchDeptId);
            }
        }
        if (!parmSrchKeyName.equalsIgnoreCase("")) {
            params.put("emp_name", parmSrchKeyName);
        }


        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                initRetried = false;
                // Only status 200 with result "10000001" is processed. Other statuses or result
                // values leave the list and the view visibility as they were.
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        // The value is not used, but getString throws JSONException when message
                        // is absent, so such a response is dropped at this point.
                        jsonObject.getString("message");
                        if (return_status.equalsIgnoreCase("10000001")) {

                            JSONArray jsonArray = jsonObject.optJSONArray("root");
                            int iArrSize = jsonArray.length();

                            // A new list is assigned even when root is empty, so logData never
                            // keeps rows from the previous query here.
                            logData = new ArrayList<>();

                            // A non-empty result shows the list and hides the no-data container;
                            // the else branch does the reverse.
                            if (iArrSize != 0) {
                                swipeRefreshLayout.setVisibility(View.VISIBLE);
                                rllCnt.setVisibility(View.GONE);
                                for (int i = 0; i < iArrSize; i++) {
                                    JSONObject jsonItemObj = jsonArray.optJSONObject(i);

                                    // optString returns an empty string for a missing field, so
                                    // each map built in this loop has all fifteen keys, some
                                    // possibly empty.
                                    String strLogID = jsonItemObj.optString("PK_ID");
                                    String strHeadImgUrl = jsonItemObj.optString("EMP_IMG");
                                    String strEmpName = jsonItemObj.optString("EMP_NAME");
                                    String strEmpCode = jsonItemObj.optString("EMP_CODE");
                                    String strLogType = jsonItemObj.optString("REPORT_TYPE");
                                    String strCreateTime = jsonItemObj.optString("CREATE_TIME");
                                    String strSndTime = jsonItemObj.optString("SENT_TIME");
                                    String strLogTitle = jsonItemObj.optString("REPORT_TITLE");
                                    String strLogCnt = jsonItemObj.optString("REPORT_CONTENT");
                                    String strLogTomorrow = jsonItemObj.optString("REPORT_MRJH");
                                    String strLogHard = jsonItemObj.optString("REPORT_KNQZ");
                                    String strIsDisscuss = jsonItemObj.optString("NEW_REPEAT");
                                    String strDisscussNums = jsonItemObj.optString("REPEAT_NUM");
                                    String strReplyNums = jsonItemObj.optString("REPLY_NUM");
                                    String strIsSeen = jsonItemObj.optString("READED");

                                    //保存到列表中
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("log_id", strLogID);
                                    map.put("log_head_imgurl", strHeadImgUrl);
                                    map.put("log_emp_name", strEmpName);
                                    map.put("log_emp_code", strEmpCode);
                                    map.put("log_type", strLogType);
                                    map.put("log_create_time", strCreateTime);
                                    map.put("log_send_time", strSndTime);
                                    map.put("log_title", strLogTitle);
                                    map.put("log_content", strLogCnt);
                                    map.put("log_content_tomorow", strLogTomorrow);
                                    map.put("log_content_hard", strLogHard);
                                    map.put("log_is_discuss", strIsDisscuss);
                                    map.put("log_discuss_nums", strDisscussNums);
                                    map.put("log_reply_nums", strReplyNums);
                                    map.put("log_is_seen", strIsSeen);

                                    logData.add(map);
                                }

                                // The adapter receives this fragment along with the new list.
                                // Setting it resets the scroll, which is why the saved position is
                                // reapplied right after.
                                adapter = new LogListResultAdapter(
                                        LogResultFragment.this.getActivity(), logData, LogResultFragment.this);
                                lv.setAdapter(adapter);
                                lv.setSelectionFromTop(gCurrentPosition, gCurrentTop);
                            } else {
                                swipeRefreshLayout.setVisibility(View.GONE);
                                rllCnt.setVisibility(View.VISIBLE);
                                // Builds a centered, black, 18-unit text view that UIUtil places
                                // inside rllCnt.
                                TextView tvNoData = new TextView(getActivity());
                                tvNoData.setTextColor(Color.BLACK);
                                tvNoData.setTextSize(18);
                                tvNoData.setText("没有数据!");
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // On 401 the token is exchanged and the same request is sent again once with
                // identical arguments.
                if (statusCode == 401) {
                    AsyncHttpUtils.ExchangeToken(LogResultFragment.this
                            .getActivity());
                    // Trace: the first 401 sets initRetried and resends. If that retry also gets
                    // 401, the flag is cleared and nothing more is sent, so one call chain makes
                    // at most two requests.
                    if (!initRetried) {
                        initRetried = true;
                        InitData(parmIndex, parmEmpCode, parmReportType, parmSrchDate, parmSrchDeptId, parmSrchKeyName);
                    } else {
                        initRetried = false;
                    }
                } else {
                    initRetried = false;
                }
            }

        });

    }


    /**
     * Sends the same request as InitData for a later page. On success it appends rows to the
     * existing logData and notifies the current adapter instead of rebuilding it, so the scroll
     * position is kept and the no-data view is left alone.
     */
    private void GetData(String parmIndex, String parmEmpCode, String parmReportType, String parmSrchDate, String parmSrchDeptId, String parmSrchKeyName) {
        AsyncHttpUtils client = new AsyncHttpUtils(LogResultFragment.this.getActivity());
        // 用于请求的客户端
        String url = ContentLink.URL_PATH + "/phone/searchJRList.action";

        RequestParams params = new RequestParams();
        params.put("start", parmIndex);
        params.put("limit", "10"); // 取固定10条数据
        params.put("emp_code", parmEmpCode);
        params.put("report_type", parmReportType);


        if (!parmSrchDate.equalsIgnoreCase("")) {
            params.put("date", parmSrchDate);
        }
        if (gEmployeeRoleID.equalsIgnoreCase("2")) {
            //用户在查询时候，始终查询自己所属部门
            params.put("dept_id", gDeptId);
        } else {
            if (!parmSrchDeptId.equalsIgnoreCase("")) {
                params.put("dept_id", parmSrchDeptId);
            }
        }

        if (!parmSrchKeyName.equalsIgnoreCase("")) {
            params.put("emp_name", parmSrchKeyName);
        }


        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                // The guard is cleared as soon as any response succeeds, even one with a non-200
                // status or a non-success result, so the next 401 gets a fresh retry.
                getRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        jsonObject.getString("message");
                        if (return_status.equalsIgnoreCase("10000001")) {

                            JSONArray jsonArray = jsonObject.optJSONArray("root");
                            int iArrSize = jsonArray.length();

                            // An empty root adds nothing and changes no visibility, so the list
                            // simply stays as it was.
                            for (int i = 0; i < iArrSize; i++) {
                                JSONObject jsonItemObj = jsonArray.optJSONObject(i);

                                String strLogID = jsonItemObj.optString("PK_ID");
                                String strHeadImgUrl = jsonItemObj.optString("EMP_IMG");
                                String strEmpName = jsonItemObj.optString("EMP_NAME");
                                String strEmpCode = jsonItemObj.optString("EMP_CODE");
                                String strLogType = jsonItemObj.optString("REPORT_TYPE");
                                String strCreateTime = jsonItemObj.optString("CREATE_TIME");
                                String strSndTime = jsonItemObj.optString("SENT_TIME");
                                String strLogTitle = jsonItemObj.optString("REPORT_TITLE");
                                String strLogCnt = jsonItemObj.optString("REPORT_CONTENT");
                                String strLogTomorrow = jsonItemObj.optString("REPORT_MRJH");
                                String strLogHard = jsonItemObj.optString("REPORT_KNQZ");
                                String strIsDisscuss = jsonItemObj.optString("NEW_REPEAT");
                                String strDisscussNums = jsonItemObj.optString("REPEAT_NUM");
                                String strReplyNums = jsonItemObj.optString("REPLY_NUM");
                                String strIsSeen = jsonItemObj.optString("READED");
                                //保存到列表中
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("log_id", strLogID);
                                map.put("log_head_imgurl", strHeadImgUrl);
                                map.put("log_emp_name", strEmpName);
                                map.put("log_emp_code", strEmpCode);
                                map.put("log_type", strLogType);
                                map.put("log_create_time", strCreateTime);
                                map.put("log_send_time", strSndTime);
                                map.put("log_title", strLogTitle);
                                map.put("log_content", strLogCnt);
                                map.put("log_content_tomorow", strLogTomorrow);
                                map.put("log_content_hard", strLogHard);
                                map.put("log_is_discuss", strIsDisscuss);
                                map.put("log_discuss_nums", strDisscussNums);
                                map.put("log_reply_nums", strReplyNums);
                                map.put("log_is_seen", strIsSeen);
                                // Rows are appended after the existing ones, so their positions
                                // continue the indexes that the click handler and selectIndex use.
                                logData.add(map);
                            }

                            if (adapter != null) {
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

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // Same 401 handling as InitData(): exchange the token, then retry the same page once.
                if (statusCode == 401) {
                    AsyncHttpUtils.ExchangeToken(LogResultFragment.this
                            .getActivity());
                    // Same trace as InitData: one resend after the first 401, then the guard is
                    // cleared if the resend also fails with 401.
                    if (!getRetried) {
                        getRetried = true;
                        GetData(parmIndex, parmEmpCode, parmReportType, parmSrchDate, parmSrchDeptId, parmSrchKeyName);
                    } else {
                        getRetried = false;
                    }
                } else {
                    getRetried = false;
                }
            }

        });

    }

    /**
     * 发送广播后，列表相对应的项的回复数及其他数的修改
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // isPJ defaults to 0 and isDelete to false when the sender leaves these extras out.
            int isPJ = intent.getIntExtra("isPJ", 0);
            boolean isDelete = intent.getBooleanExtra("isDelete", false);

            // Works on the row recorded in selectIndex by the last item click, and reads both
            // counts before any of them is changed.
            String strPinlunNums = logData.get(selectIndex).get("log_discuss_nums");
            String strHuiFuNums = logData.get(selectIndex).get("log_reply_nums");
            //是否点评过
            logData.get(selectIndex).put("log_is_discuss", "1");
            //评论数
            if (TextUtils.isEmptyString(strPinlunNums)) {
                // An empty count becomes "1" whether or not isDelete is set.
                logData.get(selectIndex).put("log_discuss_nums", "1");
            } else {
                // Otherwise the count moves by one: for example "3" becomes "4", or "2" when
                // isDelete is true.
                int nums = Integer.valueOf(strPinlunNums);
                if (isDelete) {
                    logData.get(selectIndex).put("log_discuss_nums", String.valueOf(nums - 1));
                } else {
                    logData.get(selectIndex).put("log_discuss_nums", String.valueOf(nums + 1));
                }
            }
            //回复数
            if (isPJ == 2) {
                // The reply count changes only when isPJ is 2, using the same empty, increment and
                // decrement rule as the comment count.
                if (TextUtils.isEmptyString(strHuiFuNums)) {
                    logData.get(selectIndex).put("log_reply_nums", "1");
                } else {
                    int huifuNums = Integer.parseInt(strHuiFuNums);
                    if (isDelete) {
                        logData.get(selectIndex).put("log_reply_nums", String.valueOf(huifuNums - 1));
                    } else {
                        logData.get(selectIndex).put("log_reply_nums", String.valueOf(huifuNums + 1));
                    }
                }
            }
            // Redraws rows from the edited maps; nothing is reloaded from the server.
            adapter.notifyDataSetChanged();
        }
    };
    /**
     * Row index set by the item click and read by the receiver; it stays 0 until a row is tapped.
     */
    int selectIndex = 0;

    /**
     * Public entry point that saves the scroll position the same way as the item click, then opens
     * PersonalDataActivity for the given employee code.
     */
    public void ToPersonalPage(String strEmpCode) {

        gCurrentPosition = lv.getFirstVisiblePosition();
        View v = lv.getChildAt(0);
        gCurrentTop = (v == null) ? 0 : v.getTop();

        Intent it1 = new Intent(getActivity(), PersonalDataActivity.class);
        it1.putExtra("personal_user_code", strEmpCode);
        startActivity(it1);
    }

    /**
     * Unregisters in onDestroy rather than onDestroyView, matching the registration that is done
     * once per instance while the layout is kept across view recreation.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // 注销广播
        getActivity().unregisterReceiver(broadcastReceiver);
    }

}
