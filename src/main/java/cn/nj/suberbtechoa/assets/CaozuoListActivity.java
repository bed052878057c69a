/*
 * Shows a paged list of asset operation records loaded from the server's searchTUsePage action.
 * When an "id" extra is passed it shows one asset's records; otherwise it shows all records with
 * search, asset-type, operation-type and date filters. The filters are kept in the fields
 * searchName, gType, gStatus and gTime, and each path that changes them ends in InitData, either
 * directly or through onResume, which reloads page "0" each time the screen comes back to the
 * foreground. InitData swaps in a fresh list and adapter for a first page and appends to the
 * current list for later pages, and its response handler ignores results whose list has since been
 * replaced. Tapping a row opens CaozuoActivity for that record, and the scan button and left menu
 * start child activities whose results reset the filters in onActivityResult.
 */
package cn.nj.suberbtechoa.assets;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.main.fragment.MainFragment;
import cn.nj.suberbtechoa.model.ZiCanMenu;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.DateWindow;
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
import java.text.ParseException;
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
 * Activity that owns the record list, the two-button filter menu and the request cycle. It is its
 * own TopTwoMenu listener for left and right taps, and handles the scan and new-entry buttons in
 * onClick.
 */
@SuppressLint("SimpleDateFormat")
public class CaozuoListActivity extends Activity implements View.OnClickListener, TopTwoMenu.SelectedLeftButton,
        TopTwoMenu.SelectedRightButton {
    /**
     * Date picker popup. It is created after the date ball's click listener is attached, but that
     * listener only runs on a later tap, so the popup exists by the time it is shown.
     */
    private DateWindow dateWin;
    int gCurrentPosition = 0;
    int gCurrentTop = 0;
    /**
     * Connectivity receiver. initView registers it for CONNECTIVITY_CHANGE and onDestroy
     * unregisters it; the two calls must stay paired, because unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    NetReceiver mReceiver = new NetReceiver();
    IntentFilter mFilter = new IntentFilter();
    SwipyRefreshLayout swipeRefreshLayout;
    ListView lv;
    CaozuoListAdapter adapter = null;
    /**
     * Rows behind the adapter, one map per record with the keys id, tDate, createTime, names,
     * tNumbers, tUseType and status. InitData replaces this object on each first-page load, so
     * response callbacks compare references to tell whether their request is still current.
     */
    private List<Map<String, String>> listData = null;
    private String gUsrCode = "";
    /**
     * Function level of module "0303" read from MainFragment. It stays null when that level is
     * empty, and only the value "1" lets a successful load rebuild the popup menu.
     */
    private String gEmployeeRoleID;
    private String gZicanType;
    private String gEnterpriseId;
    String gUserId;
    private ImageView iv_scan;
    /**
     * Request code for the asset-type chooser; onActivityResult accepts its result only together
     * with result code 101.
     */
    private int ZICANTYPESELECT = 100;
    /**
     * Request code for the QR scanner; onActivityResult accepts its result only together with
     * result code 301.
     */
    private int SEARCHERWEIMA = 300;
    private TextView txt_date_ball;
    private RelativeLayout rll_date_ball;
    private RelativeLayout layout_search;
    SearchEditText srchEt;
    RelativeLayout rllNewApply;
    private PopupMenu popupMenu;
    TopTwoMenu towMenu;
    RelativeLayout rllCnt;
    /**
     * gTime, searchName, gType and gStatus hold the current filters and are sent as searchDate,
     * searchName, tType and tUseType. An empty string is sent for any filter that is not set.
     */
    private String gTime = "";
    private String searchName = "";
    private String gType = "";
    private String gStatus = "";
    private ZiCanMenu selectZicanType;
    /**
     * Values taken from the launching intent. A non-empty zcId switches the screen into
     * single-asset mode and is sent as tID on every request. onCreate forces zcId to "" when it is
     * missing, but name, status and repair may stay null.
     */
    private String zcId = "";
    private String zcName = "";
    private String status = "";
    private String repair = "";
    /**
     * One-shot guard so that a 401 leads to at most one token exchange and resend. It is cleared
     * on every success and on every failure that is not retried.
     */
    private boolean tokenRetried = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_zican_caozuo);
        Intent intent = getIntent();
        zcId = intent.getStringExtra("id");
        zcName = intent.getStringExtra("name");
        status = intent.getStringExtra("status");
        repair = intent.getStringExtra("repair");
        // Later checks test zcId against "", so a null id is normalised here before initView reads
        // it to choose the screen mode.
        if (zcId == null) {
            zcId = "";
        }
        initView();
    }
    private String leftDefaultTitle = "资产类别";
    private String rightDefaultTitle = "操作类别";
    /**
     * Left menu title chosen in initView: the date label in single-asset mode, leftDefaultTitle
     * otherwise. onLeftClick compares it with leftDefaultTitle to choose between the type chooser
     * and the date picker.
     */
    String value;
    private void initView() {
        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        this.registerReceiver(mReceiver, mFilter);
        SharedPreferences sp = CaozuoListActivity.this.getSharedPreferences("myuser", MODE_PRIVATE);
        String strRoleId = sp.getString("my_employee_role_id", "");
        // The role field is set only when the module level is non-empty, so an empty level leaves
        // gEmployeeRoleID null.
        String func_lev = MainFragment.getModuleFunLev(this, "03", "0303");
        if (!func_lev.equalsIgnoreCase("")) {
            gEmployeeRoleID = func_lev;
        }
        String strEnterpriseId = sp.getString("my_enterprise_id", "");
        gEnterpriseId = strEnterpriseId;
        String strUsrCode = sp.getString("my_user_code", "");
        gUsrCode = strUsrCode;
        layout_search = (RelativeLayout) this.findViewById(R.id.layout_search);
        iv_scan = (ImageView) this.findViewById(R.id.iv_scan);
        iv_scan.setOnClickListener(this);
        ImageView img_back = (ImageView) this.findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rll_date_ball = (RelativeLayout) this.findViewById(R.id.rll_date_ball);
        rllNewApply = (RelativeLayout) findViewById(R.id.rl_new);
        rllNewApply.setOnClickListener(this);
        rllNewApply.setVisibility(View.GONE);
        // In single-asset mode the search box and date ball are hidden, and the date filter is
        // reached through the left menu button (onLeftClick opens dateWin). In list mode both stay
        // visible and the left button opens the asset-type chooser.
        if (zcId != null && !"".equals(zcId)) {
            value = "操作日期";
            if (!"1".equals(gEmployeeRoleID)) {
                rllNewApply.setVisibility(View.GONE);
            }
            layout_search.setVisibility(View.GONE);
            rll_date_ball.setVisibility(View.GONE);
        } else {
            value = leftDefaultTitle;
            rllNewApply.setVisibility(View.GONE);
            layout_search.setVisibility(View.VISIBLE);
            rll_date_ball.setVisibility(View.VISIBLE);
        }
        // Right menu labels. onRightClick turns the chosen label into a tUseType code through
        // Dictionary.getZCCaozuoToCode.
        towMenu = new TopTwoMenu(this, null, new String[] {"全部", "新增", "领用", "退库", "借用", "归还", "维修", "已维修", "报废",
                "还原"});
        towMenu.setLeftTitle(value);
        towMenu.setRightTitle(rightDefaultTitle);
        towMenu.setLeftButton(this);
        towMenu.setRightButton(this);
        rllCnt = (RelativeLayout) this.findViewById(R.id.rll_cnt);
        // The popup starts with a single blank entry. initMenu replaces it with real options after
        // a successful load, and clearMenu resets it before each request in single-asset mode.
        String[] abs = {""};
        popupMenu = new PopupMenu(this, abs);
        srchEt = (SearchEditText) findViewById(R.id.searchEditText1);
        srchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean ret = false;
                // Only the search action is consumed; returning false for other actions leaves
                // them to the editor. A search keeps only the typed text as a filter, clears the
                // date, type and operation filters, and loads page "0".
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(srchEt.getWindowToken(), 0);
                    String strInput = srchEt.getText().toString();
                    gTime = "";
                    searchName = strInput;
                    gType = "";
                    gStatus = "";
                    InitData("0", searchName, gType, gStatus, gTime,zcId);
                    ret = true;
                }
                return ret;
            }
        });
        swipeRefreshLayout = (SwipyRefreshLayout) this.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setFirstIndex(0);
        swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            // Pull-down reload: clears the rows and requests page "0" with the current filters.
            // The spinner is stopped as soon as the request is queued, not when the response
            // arrives, because the post is asynchronous.
            @Override
            public void onRefresh(int index) {
                gCurrentPosition = 0;
                gCurrentTop = 0;
                if (listData != null) {
                    listData.clear();
                }
                InitData("0", searchName, gType, gStatus, gTime,zcId);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                swipeRefreshLayout.setRefreshing(false);
            }
            @Override
            public void onLoad(int index) {
                String strIndex = index + "";
                InitData(strIndex, searchName, gType, gStatus, gTime,zcId);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        lv = (ListView) this.findViewById(R.id.listView1);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // listData is always the list the current adapter holds, because InitData replaces
                // both together, so the tapped position points at the shown row.
                Map<String, String> map = listData.get(position);
                String tUseType = map.get("tUseType");
                String name = map.get("names");
                String number = map.get("tNumbers");
                // names and tNumbers are split on commas and paired by position. tNumbers must
                // have at least as many parts as names, or numbers[i] throws
                // ArrayIndexOutOfBoundsException.
                String[] names = name.split(",");
                String[] numbers = number.split(",");
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                for (int i = 0; i < names.length; i++) {
                    Map<String, String> m = new HashMap<String, String>();
                    m.put("name", names[i]);
                    m.put("code", numbers[i]);
                    list.add(m);
                }
                Intent intent = new Intent(CaozuoListActivity.this, CaozuoActivity.class);
                // Opens the detail screen with "资产" plus the label for the record's tUseType, the
                // record id, and isAdd false to mark an existing record.
                intent.putExtra("type", "资产" + Dictionary.getZCCaozuo(tUseType));
                intent.putExtra("id", map.get("id"));
                intent.putExtra("isAdd", false);
                startActivity(intent);
            }
        });
        // The date ball shows today's month and day until a date is picked.
        Date dateNow = new Date();
        SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd");
        txt_date_ball = (TextView) findViewById(R.id.txt_date_ball);
        txt_date_ball.setText(sdf2.format(dateNow));
        rll_date_ball.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateWin.showAtLocation(CaozuoListActivity.this.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
            }
        });
        dateWin = new DateWindow(CaozuoListActivity.this, null);
        dateWin.setOnDatePickedListener(new DateWindow.OnDatePickedListener() {
            @Override
            public void onDatePicked(String dateString) {
                // The picked string is parsed and re-formatted with the same yyyy-MM-dd pattern,
                // so a single-digit month or day comes back zero-padded in gTime. The ball then
                // shows MM-dd, and page "0" reloads with the new date while the other filters stay
                // as they were.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date date = null;
                try {
                    date = sdf.parse(dateString);
                    gTime = sdf.format(sdf.parse(dateString));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd");
                txt_date_ball.setText(sdf2.format(date));
                InitData("0", searchName, gType, gStatus, gTime,zcId);
            }
        });
        // Initial empty list and adapter, so the ListView has an adapter before the first
        // response. The onResume load replaces both again.
        listData = new ArrayList<Map<String, String>>();
        adapter = new CaozuoListAdapter(this, listData);
        lv.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        InitData("0", searchName, gType, gStatus, gTime, zcId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_scan:
                // Camera permission is requested at runtime before the scanner is opened for a
                // result with type "returnValue". If the permission is refused, a toast is shown
                // and this whole activity finishes.
                RxPermissions rxPermission = new RxPermissions(this);
                rxPermission.request(Manifest.permission.CAMERA).subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (granted){
                            Intent intent = new Intent(CaozuoListActivity.this, CaptureActivity.class);
                            intent.putExtra("type", "returnValue");
                            startActivityForResult(intent, SEARCHERWEIMA);
                        } else {
                            ToastUtils.showToast(CaozuoListActivity.this, "请务必允许拍照权限,扫描二维码");
                            finish();
                        }
                    }
                });
                break;
            case R.id.rl_new:
                // The listener is attached after the popup is shown. On a pick it sends this
                // asset's id and name as a one-item "item" list to CaozuoActivity in add mode.
                popupMenu.showLocation(R.id.rl_new);
                popupMenu.setOnItemClickListener(new PopupMenu.OnItemClickListener() {
                    @Override
                    public void onClick(String typeText) {
                        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                        Map<String, String> m = new HashMap<String, String>();
                        m.put("code", zcId);
                        m.put("name", zcName);
                        list.add(m);
                        Intent intent = new Intent(CaozuoListActivity.this, CaozuoActivity.class);
                        // Only the last two characters of the chosen label are passed as the type:
                        // a label ending in "领用" sends "领用". Labels shorter than two characters
                        // would throw StringIndexOutOfBoundsException.
                        intent.putExtra("type", typeText.substring(typeText.length() - 2));
                        intent.putExtra("isAdd", true);
                        intent.putExtra("item", (Serializable) list);
                        startActivity(intent);
                    }
                });
                break;
        }
    }

    /**
     * Posts one page request with a fixed limit of 10 rows. parmIndex is sent as start, and "0"
     * means a first page, which resets the list, the adapter and the swipe layout's index before
     * sending.
     */
    private void InitData(String parmIndex, String searchName, String parmType, final String parmStatus, String searchDate, String zcId) {
        if ("0".equals(parmIndex)) {
            if (listData != null) {
                listData.clear();
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // The new list object makes any request still in flight hold a different requestList,
            // so its response fails the reference check in onSuccess and is dropped.
            listData = new ArrayList<Map<String, String>>();
            adapter = new CaozuoListAdapter(this, listData);
            lv.setAdapter(adapter);
            swipeRefreshLayout.index = 0;
        }
        // Captures the list this request belongs to, for the staleness check in onSuccess.
        final List<Map<String, String>> requestList = listData;
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/searchTUsePage.action";
        RequestParams params = new RequestParams();
        params.put("start", parmIndex);
        params.put("limit", "10");
        params.put("enterpriseId", gEnterpriseId);
        params.put("userId", TextUtils.getNotEmptyString(gUserId));
        params.put("searchName", searchName);
        params.put("tType", parmType);
        // With no type filter, the left title goes back to the date label in single-asset mode or
        // to the default title otherwise. With no operation filter, the right title goes back to
        // its default.
        if (parmType.equalsIgnoreCase("")){
            if (zcId != null && !"".equals(zcId)) {
                towMenu.setLeftTitle("操作日期");
            } else {
                towMenu.setLeftTitle(leftDefaultTitle);
            }
        }
        params.put("tUseType", parmStatus);
        if (parmStatus.equalsIgnoreCase("")) {
            towMenu.setRightTitle(rightDefaultTitle);
        }
        params.put("searchDate", searchDate);
        params.put("tID", zcId);
        // Before sending, the popup is reset, the list is shown and the empty placeholder is
        // hidden. The placeholder comes back only if the response is empty and no rows are held.
        clearMenu();
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        rllCnt.setVisibility(View.GONE);
        client.post(url, params, new AsyncHttpResponseHandler() {
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                if (statusCode == 401 && !tokenRetried) {
                    tokenRetried = true;
                    AsyncHttpUtils.ExchangeToken(CaozuoListActivity.this);
                    // After a 401 the token is exchanged and the same request is sent again once with
                    // the same arguments. A first-page retry clears the list again before it
                    // loads.
                    InitData(parmIndex, searchName, parmType, parmStatus, searchDate, zcId);
                } else {
                    // Any failure other than a first 401 resets the flag, so a later request may
                    // retry again. The list is left as it was.
                    tokenRetried = false;
                }
            }
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Rows are read only for HTTP 200 and only while listData is still the list this
                // request started with.
                tokenRetried = false;
                if (statusCode == 200 && requestList == listData) {
                    String retData = new String(responseBody);
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        String msg = jsonObject.getString("message");
                        // Rows are read only when result is "10000001"; any other result leaves
                        // the list unchanged. getString throws JSONException when result or
                        // message is absent, and the catch below absorbs it.
                        if (return_status.equalsIgnoreCase("10000001")) {
                            // If root is absent, optJSONArray returns null and the length call
                            // throws. The catch-all below absorbs that, so nothing is added.
                            JSONArray jsonArray = jsonObject.optJSONArray("root");
                            int iArrSize = jsonArray.length();
                            if (iArrSize != 0) {
                                swipeRefreshLayout.setVisibility(View.VISIBLE);
                                rllCnt.setVisibility(View.GONE);
                                for (int i = 0; i < iArrSize; i++) {
                                    JSONObject jsonItemObj = jsonArray.optJSONObject(i);
                                    String status = jsonItemObj.optString("status");
                                    String tDate = jsonItemObj.optString("tDate");
                                    String tCost = jsonItemObj.optString("tCost");
                                    String tContent = jsonItemObj.optString("tContent");
                                    String returnTime = jsonItemObj.optString("returnTime");
                                    String tNumbers = jsonItemObj.optString("tNumbers");
                                    String names = jsonItemObj.optString("names");
                                    String tRemark = jsonItemObj.optString("tRemark");
                                    String tAdminName = jsonItemObj.optString("tAdminName");
                                    String tUserName = jsonItemObj.optString("tUserName");
                                    String enterpriseId = jsonItemObj.optString("enterpriseId");
                                    String tUseType = jsonItemObj.optString("tUseType");
                                    String tAdminId = jsonItemObj.optString("tAdminId");
                                    String tUserId = jsonItemObj.optString("tUserId");
                                    String create_time = jsonItemObj.optString("create_time");
                                    String pkId = jsonItemObj.optString("pkId");
                                    // Each row keeps seven keys, each passed through
                                    // getNotEmptyString. The adapter and the item click handler
                                    // read these keys.
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("id", TextUtils.getNotEmptyString(pkId));
                                    map.put("tDate", TextUtils.getNotEmptyString(tDate));
                                    map.put("createTime", TextUtils.getNotEmptyString(create_time));
                                    map.put("names", TextUtils.getNotEmptyString(names));
                                    map.put("tNumbers", TextUtils.getNotEmptyString(tNumbers));
                                    map.put("tUseType", TextUtils.getNotEmptyString(tUseType));
                                    map.put("status", TextUtils.getNotEmptyString(status));
                                    listData.add(map);
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                // An empty page shows the "没有数据!" placeholder only when no rows
                                // are held at all. An empty later page keeps the rows already
                                // loaded.
                                if (listData.size() <= 0) {
                                    swipeRefreshLayout.setVisibility(View.GONE);
                                    rllCnt.setVisibility(View.VISIBLE);
                                    TextView tvNoData = new TextView(CaozuoListActivity.this);
                                    tvNoData.setTextColor(Color.BLACK);
                                    tvNoData.setTextSize(18);
                                    tvNoData.setText("没有数据!");
                                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                    rllCnt.removeAllViews();
                                    rllCnt.addView(tvNoData, layoutParams);
                                }
                            }
                            // The popup is rebuilt only for function level "1", after the rows
                            // have been added, because initMenu needs a non-empty list.
                            if ("1".equals(gEmployeeRoleID)) {
                                initMenu();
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
        // Undoes the registration made in initView before the activity is torn down.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }
    /**
     * Renders one record per row from its map. It inflates a new view on every call and does not
     * reuse convertView.
     */
    class CaozuoListAdapter extends ArrayAdapter<Map<String, String>> {
        private Context mContext;
        public CaozuoListAdapter(Context context, List<Map<String, String>> objects) {
            super(context, 0, objects);
            mContext = context;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_list_zican_caozuo, parent, false);
            RelativeLayout layout_first = (RelativeLayout) view.findViewById(R.id.layout_first);
            TextView tv_first = (TextView) view.findViewById(R.id.tv_first);
            RelativeLayout layout_second = (RelativeLayout) view.findViewById(R.id.layout_second);
            TextView tv_second = (TextView) view.findViewById(R.id.tv_second);
            TextView txt_time = (TextView) view.findViewById(R.id.txt_time);
            TextView txt_name = (TextView) view.findViewById(R.id.txt_name);
            TextView txt_code = (TextView) view.findViewById(R.id.txt_code);
            Map<String, String> map = getItem(position);
            String tUseType = map.get("tUseType");
            String statusValue = map.get("status");
            // createTime is parsed as yyyy-MM-dd HH:mm and shown as MM-dd HH:mm without the year.
            // If parsing fails, the time view keeps its layout default.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd HH:mm");
            try {
                String timeText = sdf2.format(sdf.parse(map.get("createTime")));
                txt_time.setText(timeText);
            } catch (ParseException e) {
            }
            // The last character is dropped, so a value such as "A,B," is shown as "A,B".
            if (map.get("names") != null && !"".equals(map.get("names"))) {
                txt_name.setText(map.get("names").substring(0, map.get("names").length() - 1));
            }
            if (map.get("tNumbers") != null && !"".equals(map.get("tNumbers"))) {
                txt_code.setText(map.get("tNumbers").substring(0, map.get("tNumbers").length() - 1));
            }
            // Maps the tUseType code to a badge. Codes 1 to 4 and 6 to 9 each get a label and
            // background in layout_first, code 5 shows layout_second instead, and any other value
            // shows an empty label on the icon_bg_y background.
            if ("1".equalsIgnoreCase(tUseType)) {
                layout_first.setBackgroundResource(R.drawable.icon_bg_b);
                tv_first.setText("领用");
                layout_first.setVisibility(View.VISIBLE);
                layout_second.setVisibility(View.GONE);
            } else if ("2".equalsIgnoreCase(tUseType)) {
                layout_first.setBackgroundResource(R.drawable.icon_bg_z);
                tv_first.setText("借用");
                layout_first.setVisibility(View.VISIBLE);
                layout_second.setVisibility(View.GONE);
            } else if ("3".equalsIgnoreCase(tUseType)) {
                layout_first.setBackgroundResource(R.drawable.icon_bg_r);
                tv_first.setText("维修");
                layout_first.setVisibility(View.VISIBLE);
                layout_second.setVisibility(View.GONE);
            } else if ("4".equalsIgnoreCase(tUseType)) {
                layout_first.setBackgroundResource(R.drawable.icon_bg_k);
                tv_first.setText("报废");
                layout_first.setVisibility(View.VISIBLE);
                layout_second.setVisibility(View.GONE);
            } else if ("5".equalsIgnoreCase(tUseType)) {
                layout_first.setVisibility(View.GONE);
                layout_second.setVisibility(View.VISIBLE);
            } else if ("6".equalsIgnoreCase(tUseType)) {
                layout_first.setBackgroundResource(R.drawable.icon_bg_y);
                tv_first.setText("还原");
                layout_first.setVisibility(View.VISIBLE);
                layout_second.setVisibility(View.GONE);
            } else if ("7".equalsIgnoreCase(tUseType)) {
                layout_first.setBackgroundResource(R.drawable.icon_bg_b_d);
                tv_first.setText("新增");
                layout_first.setVisibility(View.VISIBLE);
                layout_second.setVisibility(View.GONE);
            } else if ("8".equalsIgnoreCase(tUseType)) {
                layout_first.setBackgroundResource(R.drawable.icon_bg_g_d);
                tv_first.setText("退库");
                layout_first.setVisibility(View.VISIBLE);
                layout_second.setVisibility(View.GONE);
            } else if ("9".equalsIgnoreCase(tUseType)) {
                layout_first.setBackgroundResource(R.drawable.icon_bg_y_d);
                tv_first.setText("归还");
                layout_first.setVisibility(View.VISIBLE);
                layout_second.setVisibility(View.GONE);
            } else {
                layout_first.setBackgroundResource(R.drawable.icon_bg_y);
                tv_first.setText("");
                layout_first.setVisibility(View.VISIBLE);
                layout_second.setVisibility(View.GONE);
            }

            return view;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Asset-type chooser result. A null type clears the type filter and restores the default
        // title; otherwise its code becomes gType and its name becomes the title. The other
        // filters, the search box and the rows are cleared, and onResume then runs the reload.
        if (requestCode == ZICANTYPESELECT && resultCode == 101) {//资产类型
            selectZicanType = (ZiCanMenu) data.getSerializableExtra("type");
            if (selectZicanType == null) {
                gType = "";
                towMenu.setLeftTitle(leftDefaultTitle);
            } else {
                gType = selectZicanType.getCode();
                towMenu.setLeftTitle(selectZicanType.getName());
            }
            if (listData != null) {
                listData.clear();
            }
            gStatus = "";
            gTime = "";
            searchName = "";
            srchEt.setText("");
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            swipeRefreshLayout.index = 0;
        } else if (requestCode == SEARCHERWEIMA && resultCode == 301) {
            String ziCanType = data.getStringExtra("search_key");
            srchEt.setText(ziCanType);
            gTime = "";
            searchName = ziCanType;
            gType = "";
            gStatus = "";
            if (listData != null) {
                listData.clear();
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            swipeRefreshLayout.index = 0;
        }
    }
    @Override
    public void onLeftClick(String selectValue) {
        // In list mode the left button opens the asset-type chooser, passing the current selection
        // so it can be shown there. In single-asset mode it opens the date picker instead.
        if (leftDefaultTitle.equals(value)) {
            Intent it = new Intent(getBaseContext(), ZicanTypeActivity.class);
            it.putExtra("type", "SELECTTYPE");
            it.putExtra("menu", selectZicanType);
            startActivityForResult(it, ZICANTYPESELECT);
        } else {
            dateWin.showAtLocation(this.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        }
    }
    @Override
    public void onRightClick(String selectValue) {
        // The chosen label becomes the right title, and its code from the dictionary becomes
        // gStatus. Page "0" then reloads with the search, type and date filters kept.
        towMenu.setRightTitle(selectValue);
        if (listData != null) {
            listData.clear();
        }
        gStatus = Dictionary.getZCCaozuoToCode(selectValue);
        InitData("0", searchName, gType, gStatus, gTime, zcId);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        swipeRefreshLayout.index = 0;
    }
    /**
     * Only in single-asset mode, the popup goes back to one blank entry before each request, so no
     * options from an earlier load remain while the new one is pending.
     */
    private void clearMenu() {
        if (zcId != null && !"".equals(zcId)) {
            String[] abs = {""};
            popupMenu = new PopupMenu(this, abs);
        }
    }
    private void initMenu() {
        // Options are built only in single-asset mode with at least one loaded row. They come from
        // CaozuoUtils.getMenu, given the status and repair values from the launching intent.
        if (zcId != null && !"".equals(zcId) && listData != null && listData.size() > 0) {
            List<Map<String, String>> list = new ArrayList<Map<String, String>>();
            Map<String, String> map = new HashMap<String, String>();
            map.put("status", status);
            map.put("repair", repair);
            list.add(map);
            String[] abs = CaozuoUtils.getMenu(list);
            popupMenu = new PopupMenu(this, abs);
            if (abs == null || abs.length == 0) {
                rllNewApply.setVisibility(View.GONE);
            } else {
                rllNewApply.setVisibility(View.GONE);
            }
        } else {
            rllNewApply.setVisibility(View.GONE);
        }
    }
}
