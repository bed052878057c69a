/*
 * Shows a paged, filterable list of asset records fetched from the server. The user can either
 * pick assets to hand back to the calling screen or start an operation on them. onCreate reads the
 * launch mode from the intent, and initView wires the widgets and broadcast receivers. Every
 * reload goes through InitData, which posts a page request and appends the parsed rows to listData
 * behind ZicanListAdapter. The filters gZcCode, gType and gStatus are shared state: the search
 * box, scanner result, type picker and status menu each rewrite them and then request page 0
 * again, and the checked rows are read back from each row's select value when a button is tapped.
 */
package cn.nj.suberbtechoa.assets;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.assets.adapter.ZicanListAdapter;
import cn.nj.suberbtechoa.main.fragment.MainFragment;
import cn.nj.suberbtechoa.model.ZiCanMenu;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.PopupMenu;
import cn.nj.suberbtechoa.widget.SearchEditText;
import cn.nj.suberbtechoa.widget.TopTwoMenu;
import cn.nj.suberbtechoa.widget.shebeiscanner.CaptureActivity;
import cn.nj.suberbtechoa.widget.swipyrefreshlayout.SwipyRefreshLayout;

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
 * Implements the click listener for the scan, new-operation and submit controls, and the two
 * TopTwoMenu callbacks that drive the type and status filters.
 */
public class ZicanGLActivity extends Activity implements View.OnClickListener,
        TopTwoMenu.SelectedLeftButton, TopTwoMenu.SelectedRightButton{
    /**
     * Guards the single retry after a 401. It is set before the retried request and cleared by any
     * success or by a second failure, so one failing chain triggers at most one token exchange.
     */
    private boolean initRetried = false;
    /**
     * Broadcast action that carries an edited asset's new name and type name;
     * updateInfobroadcastReceiver handles it by patching the row at selectIndex.
     */
    public static final String action = "zicanglactivity.broadcast.action";
    /**
     * Broadcast action that only triggers a reload of page 0 with the current filters.
     */
    public static final String sxaction = "zicanglactivity.sx.broadcast.action";
    NetReceiver mReceiver = new NetReceiver();
    IntentFilter mFilter = new IntentFilter();
    ListView lv;
    ZicanListAdapter adapter = null;
    /**
     * Row maps shown by the adapter. InitData replaces this with a fresh list on every page-0
     * load, and pending responses compare against it to tell whether they are stale.
     */
    private List<Map<String, String>> listData = null;
    private String gUsrCode = "";
    SearchEditText srchEt;
    SwipyRefreshLayout swipeRefreshLayout;
    /**
     * Current filters: gType is the type code sent as tType, gStatus is a status label that
     * InitData converts with Dictionary.getZCTypeToCode, and gZcCode is the search text.
     */
    private String gType = "";
    private String gStatus = "";
    private String gZcCode = "";
    /**
     * Request codes for startActivityForResult; onActivityResult pairs 100 with result code 101
     * from the type picker and 300 with result code 301 from the scanner.
     */
    private int ZICANTYPESELECT = 100;
    private int SEARCHERWEIMA = 300;
    RelativeLayout rllCnt;
    TopTwoMenu towMenu;
    RelativeLayout rllNewApply;

    private RelativeLayout layout_search;

    RelativeLayout rl_submit;
    private PopupMenu popupMenu;

    private String CAOZUOTYPE = "";
    /**
     * Last type chosen in the type picker, passed back to it so it can show the current choice;
     * null means no type filter.
     */
    private ZiCanMenu selectZicanType;


    /**
     * Launch mode from the intent. The two select modes turn this screen into a picker that
     * returns checked assets through rl_submit instead of offering operations.
     */
    private String caozuo_type = "";
    private ImageView iv_scan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because requestWindowFeature throws once content has
        // been set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_zican);
        Intent intent = getIntent();
        caozuo_type = intent.getStringExtra("caozuo_type");
        // Fixed status label for the select modes: it becomes the status filter and the right menu
        // title, and the values 退库 or 归还 lift the five-asset submit limit.
        tg = intent.getStringExtra("tuiku_guihuan");
        // When true, InitData leaves out userId, so the list is not narrowed to the current user.
        isALL = intent.getBooleanExtra("isALL", false);
        initView();
    }
    private String tg ;

    private void initView() {
        // All three receivers are registered here and unregistered in onDestroy; initView runs
        // once, from onCreate, so the registrations stay paired.
        IntentFilter filter = new IntentFilter(action);
        registerReceiver(updateInfobroadcastReceiver, filter);
        IntentFilter filter2 = new IntentFilter(sxaction);
        registerReceiver(sxbroadcastReceiver, filter2);
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mReceiver, mFilter);

        SharedPreferences sp = getSharedPreferences("myuser",
                MODE_PRIVATE);

        gUsrCode = sp.getString("my_user_code", "");
        gUserId = sp.getString("my_user_id", "");
        gEnterpriseId = sp.getString("my_enterprise_id", "");
        sp.getString("my_employee_role_id", "");
        // A non-empty module function level becomes the role id; levels 2 and 3 hide the
        // new-operation button and are also handed to the adapter. If the level is empty,
        // gEmployeeRoleID stays null, which the string comparisons against 2 and 3 handle without
        // error.
        String func_lev = MainFragment.getModuleFunLev(this, "03", "0303");
        if (!func_lev.equalsIgnoreCase("")) {
            gEmployeeRoleID = func_lev;
        }
        layout_search = (RelativeLayout) findViewById(R.id.layout_search);

        iv_scan = (ImageView) findViewById(R.id.iv_scan);
        iv_scan.setOnClickListener(this);

        ImageView img_back = (ImageView)findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // In the select modes the status is fixed by tg, so the right menu gets no entries and no
        // right listener, and only the type filter can change.
        if(Dictionary.ZICANCAOZUO_TYPE_TUIKUGUIHUANSELECT.equals(caozuo_type)
                || Dictionary.ZICANCAOZUO_TYPE_SELECT.equals(caozuo_type)){
            towMenu = new TopTwoMenu(this, null, null);
            towMenu.setLeftTitle("资产分类");
            gStatus = tg;
            towMenu.setRightTitle(gStatus);
            towMenu.setLeftButton(this);

        }else {
            // Normal mode: the right menu offers status labels that onRightClick stores in
            // gStatus.
            towMenu = new TopTwoMenu(this,
                    null, new String[] { "全部", "闲置", "借用", "领用", "报废" });
            towMenu.setLeftTitle("资产分类");
            towMenu.setRightTitle("资产状态");
            towMenu.setLeftButton(this);
            towMenu.setRightButton(this);
        }

        rllCnt = (RelativeLayout) findViewById(R.id.rll_cnt);
        // Placeholder menu; the rl_new handler replaces it with a menu built from the selected
        // assets.
        String strs[] = new String[1];
        strs[0] = "";
        popupMenu = new PopupMenu(this, strs);
        rl_submit = (RelativeLayout) findViewById(R.id.rl_submit);
        rl_submit.setOnClickListener(this);
        rllNewApply = (RelativeLayout) findViewById(R.id.rl_new);
        rllNewApply.setOnClickListener(this);

        // Roles 2 and 3 may not start operations outside the plain select mode. The visibility
        // block after the adapter setup applies the final rule again.
        if (!Dictionary.ZICANCAOZUO_TYPE_SELECT.equals(caozuo_type)) {
            if ("2".equals(gEmployeeRoleID)
                    || "3".equals(gEmployeeRoleID)) {
                rllNewApply.setVisibility(View.GONE);
            }
        }


        srchEt = (SearchEditText) findViewById(R.id.searchEditText1);
        srchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean ret = false;
                // A search replaces the type and status filters rather than combining with them,
                // and restarts at page 0.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(srchEt.getWindowToken(), 0);
                    String strInput = srchEt.getText().toString();
                    gZcCode = strInput;
                    gType = "";
                    gStatus = "";
                    InitData("0", gZcCode, gType, gStatus);
                    ret = true;
                }

                return ret;
            }
        });

        swipeRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefreshLayout.setFirstIndex(0);
        swipeRefreshLayout
                .setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh(int index) {
                        // Pull-down refresh clears the list and reloads from page 0. The request
                        // is asynchronous, so setRefreshing(false) stops the spinner before the
                        // new rows arrive.
                        if (listData != null) {
                            listData.clear();
                        }

                        InitData("0", gZcCode, gType, gStatus);

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onLoad(int index) {
                        // Pull-up load sends the layout's index as the start parameter, and the
                        // response rows are appended to the current listData.
                        String strIndex = index + "";
                        InitData(strIndex, gZcCode, gType, gStatus);

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        swipeRefreshLayout.setRefreshing(false);

                    }
                });

        lv = (ListView) findViewById(R.id.listView1);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // 点击的哪一项
                Intent intent = new Intent(ZicanGLActivity.this,
                        EditZiCanActivity.class);
                intent.putExtra("isAdd", false);
                intent.putExtra("type", "edit");
                // The row is looked up by position in the current listData, so the adapter must be
                // showing that same list.
                intent.putExtra("id", listData.get(position).get("id"));
                if (caozuo_type != null
                        && !"".equals(caozuo_type)) {
                    intent.putExtra("caozuo_type", caozuo_type);
                }
                startActivity(intent);
                // Remembers the tapped row so updateInfobroadcastReceiver can patch it when the
                // edit screen broadcasts the new name and type.
                selectIndex = position;
            }
        });

        Date nowDate = new Date();
        SimpleDateFormat sdFormatter = new SimpleDateFormat("MM-dd");

        // Initial list and adapter. The InitData call at the end of this method replaces both with
        // fresh instances, because it starts at 0.
        listData = new ArrayList<Map<String, String>>();
        adapter = new ZicanListAdapter(this,
                caozuo_type, gEmployeeRoleID, listData);
        lv.setAdapter(adapter);

        // Select modes show only the submit button and hide search; normal mode shows the
        // new-operation button except for roles 2 and 3.
        if (caozuo_type != null && (Dictionary.ZICANCAOZUO_TYPE_SELECT.equals(caozuo_type) || Dictionary.ZICANCAOZUO_TYPE_TUIKUGUIHUANSELECT.equals(caozuo_type))) {
            rl_submit.setVisibility(View.VISIBLE);
            rllNewApply.setVisibility(View.GONE);
            layout_search.setVisibility(View.GONE);
        }else {
            rl_submit.setVisibility(View.GONE);
            if (!"2".equals(gEmployeeRoleID) && !"3".equals(gEmployeeRoleID)) {
                rllNewApply.setVisibility(View.VISIBLE);
            }
        }
        InitData("0", gZcCode, gType, gStatus);
    }

    BroadcastReceiver updateInfobroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the name and type name are updated in place, avoiding a full reload; the row's
            // other fields keep their old values.
            String tName = intent.getStringExtra("tName");
            String tTypeName = intent.getStringExtra("tTypeName");
            if (listData != null && adapter != null) {
                listData.get(selectIndex).put("tName", tName);
                listData.get(selectIndex).put("tTypeName", tTypeName);
                adapter.notifyDataSetChanged();
            }
        }
    };



    BroadcastReceiver sxbroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads from page 0 with whatever filters are current, discarding any pages already
            // loaded.
            InitData("0", gZcCode, gType, gStatus);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_scan:
                // Camera permission is requested on each tap. A denial shows a toast and closes
                // the whole activity, not just the scan.
                RxPermissions rxPermission = new RxPermissions(this);
                rxPermission.request(Manifest.permission.CAMERA).subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if (aBoolean) {
                            Intent it = new Intent(ZicanGLActivity.this,
                                    CaptureActivity.class);
                            it.putExtra("type", "returnValue");
                            // The scanner answers with result code 301 and a search_key extra,
                            // which onActivityResult turns into a search.
                            startActivityForResult(it, SEARCHERWEIMA);
                        }else {
                            ToastUtils.showToast(ZicanGLActivity.this,"请务必允许拍照权限,扫描二维码");
                            ZicanGLActivity.this.finish();
                        }
                    }
                });
                break;

            case R.id.rl_new:
                 List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                // Only rows whose select value parses as true are kept; rows with an empty select
                // value are skipped before any map is built. Each kept row is copied into a map
                // keyed code, name, status, repair, buyTime and tNumber for CaozuoActivity.
                for (Map<String, String> map : listData) {
                    String flag = map.get("select");
                    if (!"".equals(flag)) {
                        Map<String, String> m = new HashMap<String, String>();
                        m.put("code", map.get("id"));
                        m.put("name", map.get("tName"));
                        m.put("status", map.get("status"));
                        m.put("repair", map.get("repair"));
                        m.put("buyTime", map.get("buyTime"));
                        m.put("tNumber", map.get("tNumber"));

                        boolean isSelect = Boolean.parseBoolean(flag);
                        if (isSelect == true) {
                            list.add(m);
                        }
                    }
                }
                // Between one and five assets must be checked; with six checked, the toast is
                // shown and nothing opens.
                if (list == null || list.size() == 0) {
                    ToastUtils.showToast(this, "请选择要操作的资产！");
                    return;
                }
                if(list.size()>5){
                    ToastUtils.showToast(this, "最多不能超过5个资产！");
                    return;
                }
                final List<Map<String, String>> item = list;
                // The operations offered depend on the combination of selected assets.
                // CaozuoUtils.getMenu decides them, and an empty result means no operation
                // applies.
                String menu[] = CaozuoUtils.getMenu(list);
                popupMenu = new PopupMenu(this, menu);
                if (menu == null || menu.length == 0) {
                    ToastUtils.showToast(this, "该组合没有相关操作！");
                    return;
                }
                // The menu is shown before its listener is attached; the listener is only used
                // once the user taps an entry.
                popupMenu.showLocation(rllNewApply
                        .getId());
                popupMenu
                        .setOnItemClickListener(new PopupMenu.OnItemClickListener() {
                            @Override
                            public void onClick(String menuItem) {
                                Intent intent = new Intent(
                                        ZicanGLActivity.this,
                                        CaozuoActivity.class);
                                // The operation type is the menu label without its first two
                                // characters, so the labels must carry a two-character prefix.
                                intent.putExtra("type", menuItem.substring(2));
                                intent.putExtra("isAdd", true);
                                // The selected-asset list is an ArrayList of HashMaps, which is
                                // what lets it pass as a Serializable extra.
                                intent.putExtra("item", (Serializable) item);
                                startActivity(intent);
                            }
                        });
                break;
            case R.id.rl_submit:
                // Each checked row becomes a code plus a display name; tName A with tNumber 7
                // gives the name A(7).
                List<Map<String, String>> Extra = new ArrayList<Map<String, String>>();
                boolean isok = true;
                String message = "";
                for (Map<String, String> map : listData) {
                    String flag = map.get("select");
                    if (!"".equals(flag)) {
                        Map<String, String> m = new HashMap<String, String>();
                        m.put("code", map.get("id"));
                        m.put("name", map.get("tName") + "(" + map.get("tNumber") + ")");
                        boolean isSelect = Boolean.parseBoolean(flag);
                        if (isSelect == true) {
                            // In TYPE_SELECT mode every checked asset needs repair other than 2
                            // and status 1. The first asset that fails stops the loop, its message
                            // is shown, and nothing is returned.
                            if(Dictionary.ZICANCAOZUO_TYPE_SELECT.equals(caozuo_type)){
                                if("2".equals(map.get("repair"))){
                                    isok = false;
                                    message = "请选择正常状态的资产！";
                                    break;
                                }else {
                                    if(!"1".equals(map.get("status"))){
                                        isok = false;
                                        message = "请选择闲置的资产！";
                                        break;
                                    }
                                }
                            }

                            Extra.add(m);
                        }
                    }
                }
                if(!isok){
                    ToastUtils.showToast(this, message);
                    return;
                }
                // The five-asset cap is skipped in the return/give-back select mode and whenever
                // tg is 退库 or 归还.
                if (!Dictionary.ZICANCAOZUO_TYPE_TUIKUGUIHUANSELECT.equals(caozuo_type) && !"退库".equals(tg) && !"归还".equals(tg)) {
                    if(Extra.size()>5){
                        ToastUtils.showToast(this, "最多不能超过5个资产！");
                        return;
                    }
                }
                Intent mIntent = new Intent();
                mIntent.putExtra("zican", (Serializable) Extra);
                // 设置结果，并进行传送
                this.setResult(1000, mIntent);
                this.finish();
                break;
        }
    }

    String gUserId;
    String gEmployeeRoleID;
    private String gEnterpriseId;

    /**
     * Loads one page of assets: parmIndex 0 starts a fresh query, and any other value appends to
     * the current list. parmStatus is a label that is converted to a server status code here.
     */
    private void InitData(String parmIndex, String searchName, String parmType,
                          String parmStatus) {
        // A fresh query swaps in a new list and adapter and resets the paging index. The new list
        // identity is what makes older in-flight responses get dropped in onSuccess.
        if ("0".equals(parmIndex)) {
            if (listData != null) {
                listData.clear();
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            listData = new ArrayList<Map<String, String>>();
            adapter = new ZicanListAdapter(this, caozuo_type,
                    gEmployeeRoleID, listData);
            lv.setAdapter(adapter);
            swipeRefreshLayout.index = 0;
        }

        AsyncHttpUtils client = new AsyncHttpUtils(this);

        String url = ContentLink.URL_PATH + "/phone/searchTUPage.action";
        RequestParams params = new RequestParams();
        params.put("start", parmIndex);
        // Page size is fixed at 10 rows.
        params.put("limit", "10");
        params.put("enterpriseId", gEnterpriseId);
        // userId narrows the results to the current user unless the screen was opened with isALL
        // or no user id is stored.
        if (!isALL && !"".equals(TextUtils.getNotEmptyString(gUserId))) {
            params.put("userId", TextUtils.getNotEmptyString(gUserId));
        }
        if (!"".equalsIgnoreCase(searchName)) {
            params.put("searchName", searchName);
        }
        // An empty filter is left out of the request, and its menu title is reset to the default
        // caption.
        if (!"".equalsIgnoreCase(parmType)) {
            params.put("tType", parmType);
        } else {
            towMenu.setLeftTitle("资产分类");
        }
        String zcTypeToCode = Dictionary.getZCTypeToCode(parmStatus);
        if (!"".equalsIgnoreCase(zcTypeToCode)) {
            params.put("status", zcTypeToCode);
        } else {
            towMenu.setRightTitle("资产状态");
        }
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        rllCnt.setVisibility(View.GONE);

        final String finalParmStatus = zcTypeToCode;
        // Captures the list this request belongs to; onSuccess applies rows only if listData is
        // still that same list.
        final List<Map<String, String>> requestList = listData;
        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // On 401 the token exchange is started and the same page request is issued again once.
                if(statusCode==401 && !initRetried){
                    initRetried = true;
                    AsyncHttpUtils.ExchangeToken(ZicanGLActivity.this);
                    InitData(parmIndex, searchName, parmType, finalParmStatus);
                } else {
                    // Any other failure, or a second 401, clears the flag so a later request may
                    // retry again; the list is left unchanged.
                    initRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                initRetried = false;

                // Responses with any other status, or for a list that a newer page-0 load has
                // replaced, are ignored.
                if (statusCode == 200 && requestList == listData) {
                    String retData = new String(responseBody);

                    try {
                        JSONObject jsonObject = new JSONObject(retData);

                        String return_status = jsonObject.getString("result");
                        String return_message = jsonObject
                                .getString("message");

                        // Only the result value 10000001 is treated as success; any other value
                        // leaves the list unchanged and shows no message.
                        if (return_status.equalsIgnoreCase("10000001")) {
                            JSONArray jsonArray = jsonObject
                                    .optJSONArray("root");
                            int iArrSize = jsonArray.length();

                            if (iArrSize != 0) {
                                swipeRefreshLayout.setVisibility(View.VISIBLE);
                                rllCnt.setVisibility(View.GONE);

                                JSONObject jsonItemObj;

                                String id;
                                String tTypeName;
                                String tName;
                                String tNumber;
                                String status;
                                String repair;
                                String buy_time;

                                // Each server item becomes a row map whose fields pass through
                                // TextUtils.getNotEmptyString, and each row starts with select
                                // false.
                                for (int k = 0; k < iArrSize; k++) {
                                    jsonItemObj = jsonArray.optJSONObject(k);
                                    id = jsonItemObj.optString("pkId");
                                    tTypeName = jsonItemObj.optString("tTypeName");
                                    tName = jsonItemObj.optString("tName");
                                    tNumber = jsonItemObj.optString("tNumber");
                                    status = jsonItemObj.optString("status");
                                    repair = jsonItemObj.optString("repair");
                                    buy_time = jsonItemObj.optString("buy_time");
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("id", TextUtils.getNotEmptyString(id));
                                    map.put("tTypeName", TextUtils.getNotEmptyString(tTypeName));
                                    map.put("tName", TextUtils.getNotEmptyString(tName));
                                    map.put("tNumber", TextUtils.getNotEmptyString(tNumber));
                                    map.put("status", TextUtils.getNotEmptyString(status));
                                    map.put("repair", TextUtils.getNotEmptyString(repair));
                                    map.put("buyTime", TextUtils.getNotEmptyString(buy_time));
                                    map.put("select", "false");
                                    listData.add(map);
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                // An empty page shows the no-data message only when nothing is
                                // loaded at all; an empty later page leaves the existing rows
                                // visible.
                                if (listData.size() <= 0) {
                                    swipeRefreshLayout.setVisibility(View.GONE);
                                    rllCnt.setVisibility(View.VISIBLE);

                                    TextView tvNoData = new TextView(ZicanGLActivity.this);
                                    tvNoData.setTextColor(Color.BLACK);
                                    tvNoData.setTextSize(18);
                                    tvNoData.setText("没有数据!");

                                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    layoutParams
                                            .addRule(RelativeLayout.CENTER_IN_PARENT);
                                    // Clearing the container first keeps repeated empty results
                                    // from stacking several messages.
                                    rllCnt.removeAllViews();
                                    rllCnt.addView(tvNoData, layoutParams);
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
    protected void onDestroy() {
        // Unregisters the three receivers registered in initView.
        unregisterReceiver(mReceiver);
        unregisterReceiver(updateInfobroadcastReceiver);

        unregisterReceiver(sxbroadcastReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Choosing a type clears the search text but keeps the status filter, then reloads page 0;
        // a null type means the picker cleared the filter.
        if (requestCode == ZICANTYPESELECT && resultCode == 101) {
            selectZicanType = (ZiCanMenu) data.getSerializableExtra("type");
            if (selectZicanType == null) {
                gType = "";
                towMenu.setLeftTitle("资产分类");
            } else {
                gType = selectZicanType.getCode();
                towMenu.setLeftTitle(selectZicanType.getName());
            }

            if (listData != null) {
                listData.clear();
            }
            gZcCode = "";
            srchEt.setText("");
            InitData("0", gZcCode, gType, gStatus);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            swipeRefreshLayout.index = 0;
        } else if (requestCode == SEARCHERWEIMA && resultCode == 301) {
            // A scanned code becomes the search text and clears both the type and status filters,
            // the same as a typed search.
            String ziCanType = data.getStringExtra("search_key");
            srchEt.setText(ziCanType);
            gZcCode = ziCanType;
            gType = "";
            gStatus = "";
            towMenu.setLeftTitle("资产分类");
            towMenu.setRightTitle("资产状态");
            if (listData != null) {
                listData.clear();
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            swipeRefreshLayout.index = 0;

            InitData("0", gZcCode, gType, gStatus);
        }
    }

    /**
     * Row last opened for editing; it starts at 0.
     */
    int selectIndex = 0;
    private boolean isALL = false;

    @Override
    public void onLeftClick(String selectValue) {
        // The current selection is passed so the picker can start from it; its answer arrives in
        // onActivityResult with request code 100 and result code 101.
        Intent it = new Intent(getBaseContext(), ZicanTypeActivity.class);
        it.putExtra("type", "SELECTTYPE");
        it.putExtra("menu", selectZicanType);
        startActivityForResult(it, ZICANTYPESELECT);
    }

    @Override
    public void onRightClick(String selectValue) {
        // Choosing a status clears the search text but keeps the type filter; gStatus stores the
        // label, which InitData converts to a code.
        gZcCode = "";
        srchEt.setText("");
        if (listData != null) {
            listData.clear();
        }
        gStatus = selectValue;

        InitData("0", gZcCode, gType, gStatus);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        swipeRefreshLayout.index = 0;
    }
}
