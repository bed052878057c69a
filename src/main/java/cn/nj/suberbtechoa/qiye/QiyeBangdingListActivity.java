/*
 * Shows a server-side, paged search of enterprises and lets the user bind their account to one of
 * them. Each enterprise is held as a string map in listData, which ZicanListAdapter wraps and
 * edits in place, so a check box toggled in a row is what onClick later reads to pick the
 * enterprise for band. InitData("0") replaces both listData and the adapter, and its reply handler
 * compares list identity so that replies for an older list are dropped. Requests that fail with
 * 401 get one retry after a token exchange. A successful bind writes employee, enterprise, camera
 * and token values to SharedPreferences and closes the screen.
 */
package cn.nj.suberbtechoa.qiye;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.EzvizApplication;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.login.LoginTokenSharepreference;
import cn.nj.suberbtechoa.main.fragment.MainFragment;
import cn.nj.suberbtechoa.model.EnterpriceInfo;
import cn.nj.suberbtechoa.model.LoginTokenModel;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.BDLocation;
import cn.nj.suberbtechoa.utils.EZUtil;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.SharedPerferenceUtil;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.utils.UIUtil;
import cn.nj.suberbtechoa.utils.UserLoginUtil;
import cn.nj.suberbtechoa.widget.SearchEditText;
import cn.nj.suberbtechoa.widget.swipyrefreshlayout.SwipyRefreshLayout;

import com.baidu.mapapi.SDKInitializer;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, but onClick only handles the submit row. The back image
 * and the row content use their own anonymous listeners.
 */
public class QiyeBangdingListActivity extends Activity implements
        OnClickListener {

    SwipyRefreshLayout swipeRefreshLayout;
    ListView lv;
    RelativeLayout rllCnt;
    SearchEditText srchEt;

    /**
     * Registered for connectivity changes in initView and unregistered in onDestroy. The two calls
     * must stay paired, or the receiver leaks or unregisterReceiver throws.
     */
    NetReceiver mReceiver = new NetReceiver();
    IntentFilter mFilter = new IntentFilter();

    ZicanListAdapter adapter = null;
    /**
     * Holds one map per enterprise, plus a "select" key set to "true" or "false". InitData("0")
     * swaps in a new list object, so code that keeps a reference to it must compare by identity to
     * know whether it is still current.
     */
    private List<Map<String, String>> listData = null;
    RelativeLayout rl_submit;

    /**
     * Set only by a valid search, with every '%' removed, and sent as the enterpriseName filter on
     * each page request.
     */
    private String enterpriseNameInput;//企业名称

    private RelativeLayout layout_search;
    /**
     * Shared by every InitData request. It allows one retry after a 401 and is cleared again on
     * success or on a second failure. bandRetried plays the same role for band.
     */
    private boolean initRetried = false;
    private boolean bandRetried = false;

    /**
     * 定义企业id全局变量
     */
    private String gEnterpriseId;
    /**
     * 模块功能级别
     */
    String gEmployeeRoleID;
    String gUserId;
    String title;
    RelativeLayout rllNewApply;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_qiye_list);
        // The header text comes from the launching intent's "title" extra.
        title = getIntent().getStringExtra("title");
        ((TextView) findViewById(R.id.txt_tips)).setText(title);
        // Must run after setContentView, because initView looks up the views by id and starts the
        // first load.
        initView();
    }

    private void initView() {
        // The receiver is registered here rather than in onResume, so it stays active until
        // onDestroy, including while the activity is in the background.
        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(mReceiver, mFilter);
        SharedPreferences sp = getSharedPreferences("myuser", Context.MODE_PRIVATE);
        gEnterpriseId = sp.getString("my_enterprise_id", "");
        sp.getString("my_employee_role_id", "");
        // The level is read from MainFragment.getModuleFunLev with the codes "04" and "0401", not
        // from the preferences value read just above.
        gEmployeeRoleID=MainFragment.getModuleFunLev(this, "04", "0401");
        layout_search = (RelativeLayout)findViewById(R.id.layout_search);

        ImageView img_back	= (ImageView) findViewById(R.id.imgBack);
        img_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rllCnt = (RelativeLayout) findViewById(R.id.rll_cnt);

        rl_submit = (RelativeLayout) findViewById(R.id.rl_submit);
        rl_submit.setOnClickListener(this);

        rllNewApply = (RelativeLayout) findViewById(R.id.rl_new);
        rllNewApply.setOnClickListener(this);
        
        //隐藏新增入口
        rllNewApply.setVisibility(View.GONE);

        srchEt = (SearchEditText) findViewById(R.id.searchEditText1);
        srchEt.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Only the keyboard's search action is handled and consumed. Any other action
                // returns false, so the default editor handling still applies.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(srchEt.getWindowToken(), 0);

                    String strInput = srchEt.getText().toString();
                    // Empty input gets a toast. Input made only of '%' characters, such as "%%",
                    // becomes empty after removing '%' and gets an error toast. Any other input is
                    // searched with '%' stripped, so "%abc%" searches "abc".
                    if (strInput.equalsIgnoreCase("")) {
                        ToastUtils.showToast(getBaseContext(), "搜索内容不能为空！");
                    } else if (strInput.equalsIgnoreCase("%")
                            || "".equals(strInput.replace("%", ""))) {
                        ToastUtils.showToast(getBaseContext(), "搜索内容错误！");
                    } else {
                        enterpriseNameInput = strInput.replace("%", "");
                        // A search always starts a fresh list from start 0, which discards the
                        // rows already shown.
                        InitData("0");

                    }
                    return true;
                }
                return false;
            }

        });

        swipeRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefreshLayout.setFirstIndex(0);
        swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(int index) {

                // InitData("0") also clears and replaces the list. The request is asynchronous, so
                // the spinner is stopped here without waiting for the reply.
                if (listData != null) {
                    listData.clear();
                }
                InitData("0");
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onLoad(int index) {
                // The index handed over by the layout is sent unchanged as the "start" parameter.
                // The new rows are appended to the current list when the reply arrives.
                String strIndex = "" + index;
                InitData(strIndex);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                swipeRefreshLayout.setRefreshing(false);
            }
        });

        lv = (ListView) findViewById(R.id.listView1);

        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");

        // These give lv an adapter right away. The InitData("0") call below replaces this list and
        // adapter with fresh ones before the first reply can fill them.
        listData = new ArrayList<Map<String, String>>();

        adapter = new ZicanListAdapter(this, listData);
        lv.setAdapter(adapter);
        rl_submit.setVisibility(View.VISIBLE);
        InitData("0");


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // The first row whose "select" is "true" is bound. Since the adapter keeps at most one
            // row selected, there is normally at most one. If no row is selected, tapping submit
            // does nothing.
            case R.id.rl_submit:
                Map<String, String> selectMap = null;
                for (Map<String, String> m : listData) {
                    boolean flag = Boolean.parseBoolean(m.get("select"));
                    if (flag == true) {
                        selectMap = m;
                        break;
                    }
                }
                if (selectMap != null) {
                    band(selectMap);
                }

                break;
        }

    }


    /**
     * A parmIndex of "0" starts a new listing: it empties the old list, builds a new list and
     * adapter, and resets the layout's index. Any other value requests a further page and appends
     * it to the current list. The reply handler fills listData only while it is still the same
     * list this request was made for.
     */
    private void InitData(final String parmIndex) {
        if ("0".equals(parmIndex)) {
            if (listData != null) {
                listData.clear();
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            // Creating a new list object, rather than only clearing the old one, is what lets
            // requestList == listData reject replies to earlier requests.
            listData = new ArrayList<Map<String, String>>();
            adapter = new ZicanListAdapter(this, listData);
            lv.setAdapter(adapter);
            // Resets the layout's public index field at the same moment the list restarts.
            swipeRefreshLayout.index = 0;
        }

        // Replies that arrive after a newer "0" load replaced listData are dropped.
        final List<Map<String, String>> requestList = listData;
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/enterprise/findByPage.action";
        RequestParams params = new RequestParams();
        params.put("start", parmIndex);
        // Each request asks for up to 10 rows, starting at the position given in "start".
        params.put("limit", "10");
        params.put("enterpriseName", enterpriseNameInput);
        // The list is shown and the no-data container hidden before each request. A reply with
        // rows keeps this state, and an empty first page switches it back.
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        rllCnt.setVisibility(View.GONE);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                error.printStackTrace();
                // Retries only once, only on 401, and only if this request's list is still
                // current. ExchangeToken is called, and then the same page is requested again
                // straight away. For "0" the retry builds yet another new list, which makes any
                // late reply to this request stale.
                if (statusCode == 401 && !initRetried && requestList == listData) {
                    initRetried = true;
                    AsyncHttpUtils.ExchangeToken(QiyeBangdingListActivity.this);//刷新token后再调用本方法一次
                    InitData(parmIndex);
                } else {
                    // Clearing the flag here lets the next, unrelated 401 get its own retry.
                    initRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                initRetried = false;
                // Replies with another status, or that arrive after a newer "0" load, change
                // nothing on screen.
                if (statusCode == 200 && requestList == listData) {
                    SharedPreferences sp = getSharedPreferences("myuser",
                            Activity.MODE_PRIVATE);
                    // The id of the currently bound enterprise, used below to pre-check its row.
                    String selectedId = sp.getString("my_enterprise_id", "");
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = "10000001";
                        if (return_status.equalsIgnoreCase("10000001")) {
                            JSONArray jsonArray = jsonObject.optJSONArray("root");
                            // A missing or non-array "root" is treated the same as an empty page.
                            int iArrSize = jsonArray == null ? 0 : jsonArray.length();
                            if (iArrSize != 0) {
                                swipeRefreshLayout.setVisibility(View.VISIBLE);
                                rllCnt.setVisibility(View.GONE);
                                for (int i = 0; i < iArrSize; i++) {
                                    // If an element is not a JSON object, jsonItemObj is null and
                                    // the next call throws. The generic catch below only logs it,
                                    // so rows added before that element stay in the list.
                                    JSONObject jsonItemObj = jsonArray.optJSONObject(i);
                                    // optString returns an empty string for a missing key, so each
                                    // field read here has a value even when the server omits it.
                                    String address = jsonItemObj.optString("address");
                                    String status = jsonItemObj.optString("status");
                                    String createTime = jsonItemObj.optString("createTime");
                                    String remark = jsonItemObj.optString("remark");
                                    String areaId = jsonItemObj.optString("areaId");
                                    String areaName = jsonItemObj.optString("areaName");
                                    String enterpriseName = jsonItemObj.optString("enterpriseName");
                                    String corporation = jsonItemObj.optString("corporation");
                                    String sysCardType = jsonItemObj.optString("sysCardType");
                                    String subscriberID = jsonItemObj.optString("subscriberID");
                                    String serviceCode = jsonItemObj.optString("serviceCode");
                                    String corpStatusTime = jsonItemObj.optString("corpStatusTime");
                                    String enterpriseNO = jsonItemObj.optString("enterpriseNO");
                                    String contact = jsonItemObj.optString("contact");
                                    String sector = jsonItemObj.optString("sector");
                                    String sysCardPWD = jsonItemObj.optString("sysCardPWD");
                                    String entType = jsonItemObj.optString("entType");
                                    String gkey = jsonItemObj.optString("gkey");
                                    String bossId = jsonItemObj.optString("bossId");
                                    String ecid = jsonItemObj.optString("ecid");
                                    String oprCode = jsonItemObj.optString("oprCode");
                                    String oprEffTime = jsonItemObj.optString("oprEffTime");
                                    String net = jsonItemObj.optString("net");
                                    String tel = jsonItemObj.optString("tel");
                                    String shen = jsonItemObj.optString("shen");
                                    String shi = jsonItemObj.optString("shi");
                                    String adminCode = jsonItemObj.optString("adminCode");
                                    String onTime = jsonItemObj.optString("onTime");
                                    String offTime = jsonItemObj.optString("offTime");
                                    String sWaitTime = jsonItemObj.optString("sWaitTime");
                                    String eWaitTime = jsonItemObj.optString("eWaitTime");
                                    String qu = jsonItemObj.optString("qu");
                                    String hikAccountId = jsonItemObj.optString("hikAccountId");
                                    String pkId = jsonItemObj.optString("pkId");
                                    Map<String, String> m = new HashMap<String, String>();
                                    m.put("address", TextUtils.getNotEmptyString(address));
                                    m.put("status", TextUtils.getNotEmptyString(status));
                                    m.put("createTime", TextUtils.getNotEmptyString(createTime));
                                    m.put("remark", TextUtils.getNotEmptyString(remark));
                                    m.put("status", TextUtils.getNotEmptyString(status));
                                    m.put("areaId", TextUtils.getNotEmptyString(areaId));
                                    m.put("areaName", TextUtils.getNotEmptyString(areaName));
                                    m.put("enterpriseName", TextUtils.getNotEmptyString(enterpriseName));
                                    m.put("corporation", TextUtils.getNotEmptyString(corporation));
                                    m.put("sysCardType", TextUtils.getNotEmptyString(sysCardType));
                                    m.put("subscriberID", TextUtils.getNotEmptyString(subscriberID));
                                    m.put("serviceCode", TextUtils.getNotEmptyString(serviceCode));
                                    m.put("corpStatusTime", TextUtils.getNotEmptyString(corpStatusTime));
                                    m.put("enterpriseNO", TextUtils.getNotEmptyString(enterpriseNO));
                                    m.put("contact", TextUtils.getNotEmptyString(contact));
                                    m.put("sector", TextUtils.getNotEmptyString(sector));
                                    m.put("sysCardPWD", TextUtils.getNotEmptyString(sysCardPWD));
                                    m.put("entType", TextUtils.getNotEmptyString(entType));
                                    m.put("gkey", TextUtils.getNotEmptyString(gkey));
                                    m.put("bossId", TextUtils.getNotEmptyString(bossId));
                                    m.put("ecid", TextUtils.getNotEmptyString(ecid));
                                    m.put("oprCode", TextUtils.getNotEmptyString(oprCode));
                                    m.put("oprEffTime", TextUtils.getNotEmptyString(oprEffTime));
                                    m.put("net", TextUtils.getNotEmptyString(net));
                                    m.put("tel", TextUtils.getNotEmptyString(tel));
                                    m.put("shen", TextUtils.getNotEmptyString(shen));
                                    m.put("shi", TextUtils.getNotEmptyString(shi));
                                    m.put("adminCode", TextUtils.getNotEmptyString(adminCode));
                                    m.put("onTime", TextUtils.getNotEmptyString(onTime));
                                    m.put("offTime", TextUtils.getNotEmptyString(offTime));
                                    m.put("sWaitTime", TextUtils.getNotEmptyString(sWaitTime));
                                    m.put("eWaitTime", TextUtils.getNotEmptyString(eWaitTime));
                                    m.put("qu", TextUtils.getNotEmptyString(qu));
                                    m.put("hikAccountId", TextUtils.getNotEmptyString(hikAccountId));
                                    m.put("pkId", TextUtils.getNotEmptyString(pkId));
                                    // Marks the row for the enterprise already saved in
                                    // preferences. For example, if the saved id is "12", the row
                                    // whose pkId is "12" starts checked and all others start
                                    // unchecked.
                                    if (pkId.equals(selectedId)) {
                                        m.put("select", "true");
                                    } else {
                                        m.put("select", "false");
                                    }

                                    // listData is the same object as requestList here, so the rows
                                    // land in the list the adapter is showing.
                                    listData.add(m);
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                // An empty page shows the no-data text only when nothing is listed
                                // yet. A load-more that returns no rows leaves the existing rows
                                // on screen.
                                if (listData.size() <= 0) {
                                    swipeRefreshLayout.setVisibility(View.GONE);
                                    rllCnt.setVisibility(View.VISIBLE);
                                    // The message view is built in code and handed to
                                    // UIUtil.showNoData, which places it centred in rllCnt.
                                    TextView tvNoData = new TextView(QiyeBangdingListActivity.this);
                                    tvNoData.setTextColor(android.graphics.Color.BLACK);
                                    tvNoData.setTextSize(18);
                                    tvNoData.setText("没有数据!");
                                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                    UIUtil.showNoData(rllCnt, tvNoData, layoutParams);
                                }

                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.showToast(QiyeBangdingListActivity.this, "数据解析失败！");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            }
        });
    }

    /**
     * Keeps the list reference it was given, not a copy. So changes to a row's "select" value here
     * are seen by onClick through listData, as long as this adapter belongs to the current list.
     */
    class ZicanListAdapter extends BaseAdapter {
        private Context mContext;
        private List<Map<String, String>> list;

        public ZicanListAdapter(Context context, List<Map<String, String>> list) {
            mContext = context;
            this.list = list;

        }

        @Override
        public int getCount() {
            // Returns 0 when no list was given, so the ListView shows nothing instead of failing.
            return list != null ? list.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id, so ids are not stable when rows are added or
            // removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(mContext).inflate(
                    R.layout.item_list_qiye, parent, false);
            LinearLayout layout_content = (LinearLayout) view.findViewById(R.id.layout_content);
            TextView txt_name = (TextView) view.findViewById(R.id.txt_name);
            TextView txt_address = (TextView) view.findViewById(R.id.txt_address);
            TextView txt_code = (TextView) view.findViewById(R.id.txt_code);
            TextView txt_phone = (TextView) view.findViewById(R.id.txt_phone);
            final CheckBox cb_sel = (CheckBox) view.findViewById(R.id.cb_sel);

            final Map<String, String> map = list.get(position);
            // The check box is always shown. Its state comes only from the row's "select" value.
            cb_sel.setVisibility(View.VISIBLE);
            // The stored state is set before the listener is attached, so setting it does not run
            // the listener (which would redraw the list and set it again without end).
            boolean b = Boolean.parseBoolean(map.get("select"));
            cb_sel.setChecked(b);
            cb_sel.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Keeps at most one row selected. Checking row B while row A is checked sets
                    // every row to "false", then B to "true", and redraws. Unchecking a row leaves
                    // no row selected.
                    for (Map<String, String> m : list) {
                        m.put("select", "false");
                    }
                    map.put("select", String.valueOf(isChecked));
                    notifyDataSetChanged();

                }
            });
            // Only the name, address, admin code and phone are displayed. The other parsed fields
            // travel in the map to the detail screen and to band.
            txt_name.setText(map.get("enterpriseName"));
            txt_address.setText(map.get("address"));
            txt_code.setText(map.get("adminCode"));
            txt_phone.setText(map.get("tel"));
            // Tapping the row body, not the check box, opens the details, but only after the
            // location permissions are granted.
            layout_content.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    RxPermissions rxPermission = new RxPermissions(QiyeBangdingListActivity.this);
                    rxPermission
                            .request(Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION)
                            .subscribe(new Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean granted) throws Exception {
                                    // RxPermissions emits a single Boolean here, which is true
                                    // only when both location permissions are granted.
                                    if (granted) {
                                        // The map SDK and the location helper are set up before
                                        // the detail screen opens, so that screen can use
                                        // location.
                                        SDKInitializer.initialize(EzvizApplication.getInstance());
                                        BDLocation bdlocation = BDLocation.getInstance();
                                        bdlocation.init(QiyeBangdingListActivity.this);
                                        Intent intent = new Intent(mContext, QiyeBangdingInfoActivity.class);
                                        // The cast works because every row map is created as a
                                        // HashMap in InitData, and HashMap is Serializable.
                                        intent.putExtra("item", (Serializable) map);
                                        startActivity(intent);
                                    } else {
                                        // At least one denied
                                        ToastUtils.showToast(QiyeBangdingListActivity.this, "企业位置需要获取定位权限，请允许定位相关权限");
                                    }
                                }
                            });

                }
            });
            return view;
        }

    }

    /**
     * Posts the chosen enterprise's pkId to the bind endpoint. It uses the same 401 single-retry
     * pattern as InitData, with its own flag. The reply must carry employee and token data, or
     * nothing past the camera values is saved.
     */
    private void band(final Map<String, String> selectMap) {
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/maintainer/bind.action";
        RequestParams params = new RequestParams();
        params.put("pkId", selectMap.get("pkId"));
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                error.printStackTrace();
                // The retry reuses the same selectMap, so the same enterprise is bound again once
                // the token has been exchanged.
                if (statusCode == 401 && !bandRetried) {
                    bandRetried = true;
                    AsyncHttpUtils.ExchangeToken(QiyeBangdingListActivity.this);//刷新token后再调用本方法一次
                    band(selectMap);
                } else {
                    bandRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                bandRetried = false;
                // A non-200 success status is ignored with no message to the user.
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = "10000001";
                        if (return_status.equalsIgnoreCase("10000001")) {
                            // One editor collects all values. They are written only by the commit
                            // after the employee fields, so a parse error before that point stores
                            // nothing.
                            Editor editor = getSharedPreferences("myuser",
                                    Context.MODE_PRIVATE).edit();
                            JSONArray jsonCamera = jsonObject.optJSONArray("camera");
                            if (jsonCamera != null && jsonCamera.length() != 0) {
                                // Each camera entry writes to the same four keys, so with two
                                // entries the second one's values are the ones stored. EZUtil.init
                                // runs once for each entry whose appKey is not empty. A missing
                                // field in any entry throws and ends in the bind-failed toast.
                                for (int i = 0; i < jsonCamera.length(); i++) {
                                    String appType = jsonCamera.getJSONObject(i).getString("appType");
                                    String linkAccount = jsonCamera.getJSONObject(i).getString("linkAccount");
                                    String linkPass = jsonCamera.getJSONObject(i).getString("linkPass");
                                    String appKey = jsonCamera.getJSONObject(i).getString("appKey");
                                    String appSecret = jsonCamera.getJSONObject(i).getString("appSecret");
                                    editor.putString("linkAccount", linkAccount);
                                    editor.putString("linkPass", linkPass);
                                    editor.putString("appKey", appKey);
                                    editor.putString("appSecret", appSecret);
                                    if (!TextUtils.isEmptyString(appKey)) {
                                        EZUtil.init(getApplication(), appKey);
                                    }
                                }
                            }

                            // Missing sysEmployee or accessToken objects throw here, so nothing
                            // after the camera loop is stored and the user is told the bind failed.
                            JSONObject sysEmployee = jsonObject.getJSONObject("sysEmployee");
                            String id = sysEmployee.getString("pkId");
                            String code = sysEmployee.getString("code");
                            String name = sysEmployee.getString("chineseName");
                            String img = sysEmployee.getString("img");
                            editor.putString("my_employee_pic", img);
                            editor.putString("my_user_code", code);
                            editor.putString("my_user_id", id);
                            // The enterprise id and name come from the selected list row, not from
                            // the server reply.
                            editor.putString("my_enterprise_id", selectMap.get("pkId"));
                            editor.putString("my_enterprise_name", selectMap.get("enterpriseName"));
                            // The employee and enterprise values are committed here, before the
                            // token is checked. So they stay saved even when the expired branch
                            // below logs the user out.
                            editor.commit();
                            // The application's static accessToken is cleared once the new binding
                            // is saved.
                            EzvizApplication.accessToken = "";
                            // Working hours and the account id are copied from the row. This
                            // object is saved only when the token below is still valid.
                            EnterpriceInfo info = new EnterpriceInfo();
                            info.setBeginTimeShangBan(selectMap.get("onTime"));
                            info.setEndTimeShangBan(selectMap.get("offTime"));
                            info.setBeginTimewuxiu(selectMap.get("sWaitTime"));
                            info.setEndTimewuxiu(selectMap.get("eWaitTime"));
                            info.setHikAccountId(selectMap.get("hikAccountId"));

                            JSONObject accessToken = jsonObject.getJSONObject("accessToken");
                            // The default of true means a reply with no "expired" field is treated
                            // as expired and leads to logout. A missing expireTime becomes 0.
                            Boolean expired = accessToken.optBoolean("expired", true);
                            Long expireTime = accessToken.optLong("expireTime");
                            String userId = accessToken.optString("userId", "");
                            String token1 = accessToken.optString("token", "");

                            SharedPreferences spuser = getSharedPreferences("jsessionid", Context.MODE_PRIVATE);

                            // With a valid token, the token is stored both in the "jsessionid"
                            // preferences and through LoginTokenSharepreference. The working-time
                            // info is saved, and the screen closes.
                            if (!expired) {
                                Editor editoruser = spuser.edit();
                                editoruser.putString("LoginTokenUserId", userId);
                                editoruser.putString("LoginToken", token1);
                                editoruser.putLong("expireTime", expireTime);
                                editoruser.commit();
                                LoginTokenModel loginTokenModel = new LoginTokenModel();
                                loginTokenModel.setAccessToken(token1);
                                loginTokenModel.setExpireTime(expireTime);
                                loginTokenModel.setEmployeeId(userId);
                                LoginTokenSharepreference.saveToken(QiyeBangdingListActivity.this, loginTokenModel);
                                SharedPerferenceUtil.saveObject(QiyeBangdingListActivity.this, info, SharedPerferenceUtil.QIYEINFO, SharedPerferenceUtil.QIYEINFO_OBJ);
                                ToastUtils.showToast(QiyeBangdingListActivity.this, "企业绑定成功！");
                                finish();
                            } else {
                                // An expired token logs the user out and reports that the binding
                                // could not be completed.
                                UserLoginUtil.outLogin(QiyeBangdingListActivity.this);
                                ToastUtils.showToast(QiyeBangdingListActivity.this, "获取登录信息失败，无法绑定企业！");
                            }

                        }
                    } catch (JSONException e) {
                        // Both kinds of failure while handling the reply show the same bind-failed
                        // toast.
                        e.printStackTrace();
                        ToastUtils.showToast(QiyeBangdingListActivity.this, "企业绑定失败！");
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.showToast(QiyeBangdingListActivity.this, "企业绑定失败！");
                    }


                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Matches the registerReceiver call in initView, which always runs from onCreate, so the
        // receiver is registered whenever this runs.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }
}
