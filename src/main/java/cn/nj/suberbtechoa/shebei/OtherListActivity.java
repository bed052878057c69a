/*
 * Shows a paged, pull-to-refresh list of one kind of device, chosen by the "type" extra, and keeps
 * the rows in listData as string maps. initView wires the views and the broadcast receivers, then
 * calls InitData, which posts a page request; its handler turns the JSON "root" array into maps
 * through setCheZai, setDayinji or setKaoqingji and refreshes CaozuoListAdapter. Tapping a row or
 * the new button opens EditSheBeiActivity. The update, add and delete broadcasts then edit, reload
 * or remove the row at selectIndex. Every receiver registered in initView is unregistered in
 * onDestroy.
 */
package cn.nj.suberbtechoa.shebei;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.UIUtil;
import cn.nj.suberbtechoa.widget.MyListView;
import cn.nj.suberbtechoa.widget.PopupMenu;
import cn.nj.suberbtechoa.widget.TopTwoMenu;
import cn.nj.suberbtechoa.widget.swipyrefreshlayout.SwipyRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备 车载，摄像头，打印机，考勤机
 */
@SuppressWarnings("deprecation")
public class OtherListActivity extends Activity implements View.OnClickListener, TopTwoMenu.SelectedLeftButton, TopTwoMenu.SelectedRightButton {

    /**
     * Broadcast action that makes this screen overwrite the display name of the row last tapped
     * (selectIndex) with the intent's "name" extra.
     */
    public static final String action_update = "otherlistactivityupdate.broadcast.action";
    /**
     * Broadcast action that makes this screen reload the list from the first page.
     */
    public static final String action_add = "otherlistactivityadd.broadcast.action";
    /**
     * Broadcast action that makes this screen drop the row last tapped from listData.
     */
    public static final String action_delete = "otherlistactivitydelete.broadcast.action";
    /**
     * Read from preferences only when the role id is "2" or "3"; otherwise it stays null.
     */
    String gUserId;
    SwipyRefreshLayout swipeRefreshLayout;
    String value;
    boolean isweihuyuan;
    /**
     * Watches connectivity changes while the screen exists; registered with mFilter in initView
     * and unregistered in onDestroy.
     */
    NetReceiver mReceiver = new NetReceiver();
    IntentFilter mFilter = new IntentFilter();
    private PopupMenu popupMenu;
    TopTwoMenu towMenu;
    private TextView txt_tips;
    MyListView lv;
    CaozuoListAdapter adapter = null;
    RelativeLayout rllNewApply;
    /**
     * Backing list for the adapter. InitData replaces it with a new list on every first-page load,
     * so no other object should keep the old reference.
     */
    private List<Map<String, String>> listData = null;
    private String gEnterpriseId;
    private String gUsrCode = "";
    private String gEmployeeRoleID;
    private String gZicanType;
    /**
     * Reset to 0 on pull-to-refresh together with gCurrentTop.
     */
    int gCurrentPosition = 0;
    int gCurrentTop = 0;
    /**
     * Device kind from the launching intent. It drives the title, request URL, request parameters,
     * JSON parser, icons and status text. -1 matches no Dictionary type.
     */
    private int shebeiType = -1;
    private String leftDefaultTitle = "资产类别";
    private String rightDefaultTitle = "操作类别";
    /**
     * Guards the single retry after a 401 response. It is set before the retry and cleared on any
     * success or any other failure, so each request chain retries at most once.
     */
    private boolean initRetried = false;
    /**
     * Index of the row most recently opened for editing; the update and delete receivers act on
     * this index.
     */
    int selectIndex = 0;
    RelativeLayout rllCnt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // shebeiType must be read before initView, because the title, adapter and first request
        // all depend on it.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_shebei_otherlist);
        shebeiType = getIntent().getIntExtra("type", -1);
        initView();
    }

    /**
     * Writes the edited name back into the stored row map. Car rows show "carno" in the name
     * column and other types show "name", so the key follows what the adapter displays.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String name = intent.getStringExtra("name");
            if (Dictionary.SHEBEI_CHEZAI == shebeiType) {
                listData.get(selectIndex).put("carno", name);
            } else {
                listData.get(selectIndex).put("name", name);
            }
            // Redraws the list so the changed map shows up without a new request.
            adapter.notifyDataSetChanged();


        }
    };
    BroadcastReceiver addBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads from page 0 so the new device appears in server order, instead of being
            // inserted locally.
            InitData("0");

        }
    };
    BroadcastReceiver deleteBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Removes by position, so it assumes listData has not been reloaded or reordered since
            // the row was tapped.
            listData.remove(selectIndex);
            adapter.notifyDataSetChanged();

        }
    };

    /**
     * Registers the three list receivers and the network receiver, loads user and enterprise
     * values from the "myuser" preferences, sets up the header, refresh layout and list, and then
     * starts the first load.
     */
    private void initView() {

        // Each receiver is registered once here, which matches the single unregister call for each
        // in onDestroy.
        IntentFilter intentFilter = new IntentFilter(action_update);
        this.registerReceiver(broadcastReceiver, intentFilter);

        IntentFilter intentFilter2 = new IntentFilter(action_add);
        this.registerReceiver(addBroadcastReceiver, intentFilter2);

        IntentFilter intentFilter3 = new IntentFilter(action_delete);
        this.registerReceiver(deleteBroadcastReceiver, intentFilter3);

        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(mReceiver, mFilter);


        SharedPreferences sp = this.getSharedPreferences("myuser", MODE_PRIVATE);
        gEmployeeRoleID = sp.getString("my_employee_role_id", "");
        gEnterpriseId = sp.getString("my_enterprise_id", "");
        gUsrCode = sp.getString("my_user_code", "");
        isweihuyuan = sp.getBoolean("weihu", false);
        String my_enterprise_name = sp.getString("my_enterprise_name", "");

        // Role ids "2" and "3" are the only ones for which the user id is loaded.
        if ("2".equals(gEmployeeRoleID) || "3".equals(gEmployeeRoleID)) {
            gUserId = sp.getString("my_user_id", "");
        }
        // The enterprise-name line is shown only when the stored "weihu" flag is true.
        if (isweihuyuan) {
            findViewById(R.id.tv_qiye).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_qiye)).setText("所属企业: " + my_enterprise_name);
        } else {
            findViewById(R.id.tv_qiye).setVisibility(View.GONE);
        }

        txt_tips = (TextView) findViewById(R.id.txt_tips);

        ImageView img_back = (ImageView) findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });


        rllNewApply = (RelativeLayout) findViewById(R.id.rl_new);
        rllNewApply.setOnClickListener(this);

        rllCnt = (RelativeLayout) findViewById(R.id.rll_cnt);

        popupMenu = new PopupMenu(this, new String[]{""});
        swipeRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipe_container);
        // First index 0 matches the "start" value InitData("0") sends for the first page.
        swipeRefreshLayout.setFirstIndex(0);
        swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(int index) {
                // A pull from the top restarts paging. The scroll markers are cleared, the list is
                // emptied and page 0 is requested.
                gCurrentPosition = 0;
                gCurrentTop = 0;
                if (listData != null) listData.clear();
                InitData("0");
                if (null != adapter) adapter.notifyDataSetChanged();
                // The indicator is switched off right after the request is sent, without waiting
                // for the response handler.
                swipeRefreshLayout.setRefreshing(false);

            }

            @Override
            public void onLoad(int index) {

                String strIndex = "" + index;
                InitData(strIndex);
                if (null != adapter) adapter.notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);


            }
        });

        // Picks the header title by device type. A type that matches none of the four keeps the
        // layout's default text.
        if (Dictionary.SHEBEI_CHEZAI == shebeiType) {
            txt_tips.setText("车辆管理");

        } else if (Dictionary.SHEBEI_DAYINJI == shebeiType) {
            txt_tips.setText("打印机管理");

        } else if (Dictionary.SHEBEI_KAOQINJI == shebeiType) {
            txt_tips.setText("考勤机管理");

        } else if (Dictionary.SHEBEI_SHEXIANGTOU == shebeiType) {
            txt_tips.setText("摄像头管理");

        }


        lv = (MyListView) findViewById(R.id.listView1);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                Intent intent = new Intent(OtherListActivity.this, EditSheBeiActivity.class);
                intent.putExtra("type", shebeiType);
                intent.putExtra("isAdd", false);

                // The row map is passed as a Serializable extra, so the edit screen gets a copy
                // and changes come back only through the broadcasts above.
                intent.putExtra("item", (Serializable) listData.get(position));
                startActivity(intent);
                // Remembered after the edit screen is started. The update and delete receivers
                // later use it to find the row.
                selectIndex = position;

            }
        });


        // An empty list and adapter are attached before the first request, so the item click
        // listener and receivers have a list to work on.
        listData = new ArrayList<>();
        adapter = new CaozuoListAdapter(this, listData, shebeiType);

        lv.setAdapter(adapter);
        // Sizes the list from its current rows, which are still empty at this point.
        setListViewHeightBasedOnChildren(lv);

        InitData("0");


    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only the new-item button is handled; it opens the edit screen in add mode for the current
     * device type.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_new:
                Intent intent = new Intent(OtherListActivity.this, EditSheBeiActivity.class);
                intent.putExtra("isAdd", true);
                intent.putExtra("type", shebeiType);
                startActivity(intent);
                break;

        }
    }

    /**
     * Requests one page of devices. parmIndex is sent as "start" with a fixed "limit" of 10. A
     * value of "0" first throws away the old list and adapter and resets the layout's paging
     * index, so the response fills a fresh list. Any other value appends to the current list.
     */
    private void InitData(final String parmIndex) {
        if ("0".equals(parmIndex)) {
            if (listData != null) listData.clear();
            if (adapter != null) adapter.notifyDataSetChanged();

            // A new list and adapter are created rather than reused, so any reference to the
            // previous listData becomes detached.
            listData = new ArrayList<Map<String, String>>();
            adapter = new CaozuoListAdapter(OtherListActivity.this,
                    listData, shebeiType);

            lv.setAdapter(adapter);

            // Resets the refresh layout's paging counter so the next load-more starts after the
            // first page.
            swipeRefreshLayout.index = 0;
        }
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = "";
        // Maps each device type to its endpoint. Car, printer and attendance terminal each have
        // one; for any other type the URL stays empty.
        if (Dictionary.SHEBEI_CHEZAI == shebeiType) {
            url = ContentLink.URL_PATH + "/phone/searchCarPage.action";
        } else if (Dictionary.SHEBEI_DAYINJI == shebeiType) {
            url = ContentLink.URL_PATH + "/phone/SysPrinter/searchSysPrinterPage.action";
        } else if (Dictionary.SHEBEI_KAOQINJI == shebeiType) {
            url = ContentLink.URL_PATH + "/phone/SysTerminal/searchSysTerminalPage.action";
        }

        RequestParams params = new RequestParams();
        params.put("start", parmIndex);
        params.put("limit", "10");
        // The enterprise filter key differs by type: attendance terminals send "enterpriseId", the
        // other types except cars send "enterpriseID", and car requests send no enterprise filter.
        if (Dictionary.SHEBEI_KAOQINJI == shebeiType) {
            params.put("enterpriseId", gEnterpriseId);
        } else if (Dictionary.SHEBEI_CHEZAI != shebeiType) {
            params.put("enterpriseID", gEnterpriseId);
        }


        // The list is shown and the no-data area hidden before each request. The response may
        // switch them back when nothing is found.
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        rllCnt.setVisibility(View.GONE);


        AsyncHttpResponseHandler insertHandler = new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // token expired: exchange it and retry
                if (statusCode == 401 && !initRetried) {
                    initRetried = true;
                    AsyncHttpUtils.ExchangeToken(OtherListActivity.this);
                    InitData(parmIndex);
                } else {
                    initRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                // Any success ends the retry chain, so the next 401 may retry again.
                initRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        jsonObject.getString("message");
                        // Rows are read only when "result" equals "10000001"; for any other code
                        // the list is left as it is.
                        if (return_status.equalsIgnoreCase("10000001")) {
                            JSONArray jsonArray = jsonObject
                                    .optJSONArray("root");
                            int iArrSize = jsonArray.length();
                            if (iArrSize != 0) {
                                swipeRefreshLayout.setVisibility(View.VISIBLE);
                                rllCnt.setVisibility(View.GONE);

                                // Each parser appends maps with the same eleven keys. The adapter
                                // and edit screen can therefore read any key without checking the
                                // device type.
                                if (Dictionary.SHEBEI_CHEZAI == shebeiType) {
                                    setCheZai(jsonArray, iArrSize);
                                } else if (Dictionary.SHEBEI_DAYINJI == shebeiType) {
                                    setDayinji(jsonArray, iArrSize);
                                } else if (Dictionary.SHEBEI_KAOQINJI == shebeiType) {
                                    setKaoqingji(jsonArray, iArrSize);
                                }

                                adapter.notifyDataSetChanged();


                            } else {
                                // An empty page replaces the list with the "no data" text only
                                // when no rows are already loaded. An empty later page leaves the
                                // earlier rows visible.
                                if (listData.size() <= 0) {
                                    swipeRefreshLayout.setVisibility(View.GONE);
                                    rllCnt.setVisibility(View.VISIBLE);

                                    TextView tvNoData = new TextView(OtherListActivity.this);
                                    tvNoData.setTextColor(Color.BLACK);
                                    tvNoData.setTextSize(18);
                                    tvNoData.setText("没有数据!");
                                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                    UIUtil.showNoData(rllCnt, tvNoData, layoutParams);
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
        };
        // The handler callbacks above run only after this post is made. Everything in them depends
        // on listData and adapter as they stand when the response arrives.
        client.post(url, params, insertHandler);
    }

    /**
     * Parses attendance-terminal items. "setName" goes to the shared "name" key, and the car-only
     * keys "phone", "carno", "people" and "fdj" are filled with empty strings.
     */
    private void setKaoqingji(JSONArray jsonArray, int iArrSize) {
        for (int i = 0; i < iArrSize; i++) {
            JSONObject jsonItemObj = jsonArray.optJSONObject(i);
            String endTime = jsonItemObj.optString("endTime");
            String startTime = jsonItemObj.optString("startTime");
            String model = jsonItemObj.optString("model");
            String terminalNum = jsonItemObj.optString("terminalNum");
            String isOnline = jsonItemObj.optString("isOnline");
            String setName = jsonItemObj.optString("setName");
            String pkId = jsonItemObj.optString("pkId");

            Map<String, String> map = new HashMap<>();
            map.put("endTime", TextUtils.getNotEmptyString(endTime));
            map.put("startTime", TextUtils.getNotEmptyString(startTime));
            map.put("model", TextUtils.getNotEmptyString(model));
            map.put("terminalNum", TextUtils.getNotEmptyString(terminalNum));
            map.put("isOnline", TextUtils.getNotEmptyString(isOnline));
            map.put("name", TextUtils.getNotEmptyString(setName));
            map.put("pkId", TextUtils.getNotEmptyString(pkId));

            // Car-only keys are set to empty strings so every row map has the same key set.
            map.put("phone","");
            map.put("carno","");
            map.put("people","");
            map.put("fdj","");

            listData.add(map);


        }
    }

    /**
     * Parses car-unit items into the shared keys. "gpsFactoryType" becomes "model", "gpsNo"
     * becomes "terminalNum", "status" becomes "isOnline" and "gpsName" becomes "name". The plate,
     * user and "carNumber" fields go to "carno", "people" and "fdj". The start and end times are
     * left empty.
     */
    private void setCheZai(JSONArray jsonArray, int iArrSize) {
        for (int i = 0; i < iArrSize; i++) {
            JSONObject jsonItemObj = jsonArray.optJSONObject(i);
            String model = jsonItemObj.optString("gpsFactoryType");
            String terminalNum = jsonItemObj.optString("gpsNo");
            // For cars this status code is read later with the car rules: "0" not activated, "2"
            // offline, anything else online.
            String isOnline = jsonItemObj.optString("status");
            String setName = jsonItemObj.optString("gpsName");
            String phone = jsonItemObj.optString("phone");
            String pkId = jsonItemObj.optString("pkId");


            String plateNo = jsonItemObj.optString("carNo");
            String owner = jsonItemObj.optString("carUser");
            String engineNo = jsonItemObj.optString("carNumber");

            Map<String, String> map = new HashMap<>();
            map.put("endTime", "");
            map.put("startTime", "");
            map.put("model", TextUtils.getNotEmptyString(model));
            map.put("terminalNum", TextUtils.getNotEmptyString(terminalNum));
            map.put("isOnline", TextUtils.getNotEmptyString(isOnline));
            map.put("name", TextUtils.getNotEmptyString(setName));
            map.put("phone", TextUtils.getNotEmptyString(phone));
            map.put("pkId", TextUtils.getNotEmptyString(pkId));


            map.put("carno", TextUtils.getNotEmptyString(plateNo));
            map.put("people", TextUtils.getNotEmptyString(owner));
            map.put("fdj", TextUtils.getNotEmptyString(engineNo));
            listData.add(map);

        }
    }

    /**
     * Parses printer items. "printerType" becomes "model" and "printerNum" becomes "terminalNum",
     * so the adapter's serial-number column works unchanged. The time and car-only keys are set
     * empty.
     */
    private void setDayinji(JSONArray jsonArray, int iArrSize) {
        for (int i = 0; i < iArrSize; i++) {
            JSONObject jsonItemObj = jsonArray.optJSONObject(i);
            String model = jsonItemObj.optString("printerType");
            String printerNum = jsonItemObj.optString("printerNum");
            String isOnline = jsonItemObj.optString("isOnline");
            String setName = jsonItemObj.optString("setName");
            String pkId = jsonItemObj.optString("pkId");


            Map<String, String> map = new HashMap<>();
            map.put("endTime", "");
            map.put("startTime", "");
            map.put("model", TextUtils.getNotEmptyString(model));
            map.put("terminalNum", TextUtils.getNotEmptyString(printerNum));
            map.put("isOnline", TextUtils.getNotEmptyString(isOnline));
            map.put("name", TextUtils.getNotEmptyString(setName));
            map.put("pkId", TextUtils.getNotEmptyString(pkId));

            map.put("phone","");
            map.put("carno","");
            map.put("people","");
            map.put("fdj","");
            listData.add(map);

        }
    }


    @Override
    protected void onDestroy() {
        // Unregisters the same four receivers registered in initView, so each receiver is
        // unregistered exactly once.
        unregisterReceiver(mReceiver);
        unregisterReceiver(broadcastReceiver);
        unregisterReceiver(addBroadcastReceiver);
        unregisterReceiver(deleteBroadcastReceiver);

        super.onDestroy();
    }

    @Override
    public void onRightClick(String selectValue) {
        // 右侧按钮
    }

    @Override
    public void onLeftClick(String selectValue) {
        // 左侧按钮
        if (leftDefaultTitle.equals(value)) {
        }
    }

    /**
     * 动态设置listview的高度
     *
     * @param listView
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取listview的adapter
        ListAdapter listAdapter = listView.getAdapter();
        // Without an adapter there is nothing to measure, so the current height is kept.
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;

        // Builds and measures a fresh view for each row with unspecified size, so the result is
        // each row's natural height.
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds one divider between each pair of rows. Example: three rows of 100 px with a 2 px
        // divider give 300 + 2 × 2 = 304 px.
        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1)); // listView.getDividerHeight()获取子项间分隔符的高度
        // params.height设置ListView完全显示需要的高度
        listView.setLayoutParams(params);
    }

    /**
     * Binds each row map to the device item layout: the icon, name, online status and serial
     * number. The labels and status rules follow shebeiType.
     */
    class CaozuoListAdapter extends ArrayAdapter<Map<String, String>> {
        private Context mContext;
        private int type;

        public CaozuoListAdapter(Context context, List<Map<String, String>> objects, int type) {
            // Resource id 0 is passed because getView inflates the item layout itself and never
            // uses the default text view.
            super(context, 0, objects);
            this.mContext = context;
            this.type = type;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row view is inflated only when there is none to recycle. Its child views are
            // cached in a ViewHolder stored as the tag.
            if (null == convertView) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.shebei_list_item, null);
                viewHolder.iv_heard = (ImageView) convertView.findViewById(R.id.iv_heard);
                viewHolder.tv_name_label = (TextView) convertView.findViewById(R.id.tv_name_label);
                viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);

                viewHolder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
                // Keeps the layout's original status colour so each bind can restore it before
                // choosing a highlight.
                viewHolder.statusColors = viewHolder.tv_status.getTextColors();
                viewHolder.tv_xlh = (TextView) convertView.findViewById(R.id.tv_xlh);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The condition compares two different fixed strings, so only the else branch runs. It
            // loads one icon per device type. The branch shown here would rotate four icons by
            // position % 4; for example, position 5 gives 1 and the second icon.
            if ("WEB".equals("")) {
                int indexImg = position % 4;
                if (0 == indexImg) {

                    if (Dictionary.SHEBEI_CHEZAI == shebeiType) {
                        Glide.with(mContext).load(R.drawable.icon_list_chezai1).error(R.drawable.icon_employee).diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.iv_heard);
                    } else if (Dictionary.SHEBEI_DAYINJI == shebeiType) {
                        Glide.with(mContext).load(R.drawable.icon_list_dayinji1).error(R.drawable.icon_employee).diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.iv_heard);
                    } else if (Dictionary.SHEBEI_KAOQINJI == shebeiType) {
                        Glide.with(mContext).load(R.drawable.icon_list_kaoqinji1).error(R.drawable.icon_employee).diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.iv_heard);
                    } else if (Dictionary.SHEBEI_SHEXIANGTOU == shebeiType) {
                        Glide.with(mContext).load(R.drawable.icon_list_shexiangtou1).error(R.drawable.icon_employee).diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.iv_heard);
                    }
                } else if (1 == indexImg) {

                    if (Dictionary.SHEBEI_CHEZAI == shebeiType) {
                        Glide.with(mContext).load(R.drawable.icon_list_chezai2).error(R.drawable.icon_employee).diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.iv_heard);
                    } else if (Dictionary.SHEBEI_DAYINJI == shebeiType) {
                        Glide.with(mContext).load(R.drawable.icon_list_dayinji2).error(R.drawable.icon_employee).diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.iv_heard);
                    } else if (Dictionary.SHEBEI_KAOQINJI == shebeiType) {
                        Glide.with(mContext).load(R.drawable.icon_list_kaoqinji2).error(R.drawable.icon_employee).diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.iv_heard);
                    } else if (Dictionary.SHEBEI_SHEXIANGTOU == shebeiType) {
                        Glide.with(mContext).load(R.drawable.icon_list_shexiangtou2).error(R.drawable.icon_employee).diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.iv_heard);
                    }
                } else if (2 == indexImg) {

                    if (Dictionary.SHEBEI_CHEZAI == shebeiType) {
                        Glide.with(mContext).load(R.drawable.icon_list_chezai3).error(R.drawable.icon_employee).diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.iv_heard);
                    } else if (Dictionary.SHEBEI_DAYINJI == shebeiType) {
                        Glide.with(mContext).load(R.drawable.icon_list_dayinji3).error(R.drawable.icon_employee).diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.iv_heard);
                    } else if (Dictionary.SHEBEI_KAOQINJI == shebeiType) {
                        Glide.with(mContext).load(R.drawable.icon_list_kaoqinji3).error(R.drawable.icon_employee).diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.iv_heard);
                    } else if (Dictionary.SHEBEI_SHEXIANGTOU == shebeiType) {
                        Glide.with(mContext).load(R.drawable.icon_list_shexiangtou3).error(R.drawable.icon_employee).diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.iv_heard);
                    }
                } else if (3 == indexImg) {

                    if (Dictionary.SHEBEI_CHEZAI == shebeiType) {
                        Glide.with(mContext).load(R.drawable.icon_list_chezai4).error(R.drawable.icon_employee).diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.iv_heard);
                    } else if (Dictionary.SHEBEI_DAYINJI == shebeiType) {
                        Glide.with(mContext).load(R.drawable.icon_list_dayinji4).error(R.drawable.icon_employee).diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.iv_heard);
                    } else if (Dictionary.SHEBEI_KAOQINJI == shebeiType) {
                        Glide.with(mContext).load(R.drawable.icon_list_kaoqinji4).error(R.drawable.icon_employee).diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.iv_heard);
                    } else if (Dictionary.SHEBEI_SHEXIANGTOU == shebeiType) {
                        Glide.with(mContext).load(R.drawable.icon_list_shexiangtou4).error(R.drawable.icon_employee).diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.iv_heard);
                    }
                }
            } else {

                if (Dictionary.SHEBEI_CHEZAI == shebeiType) {
                    Glide.with(mContext).load(R.drawable.icon_list_chezai).error(R.drawable.icon_employee).diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.iv_heard);
                } else if (Dictionary.SHEBEI_DAYINJI == shebeiType) {
                    Glide.with(mContext).load(R.drawable.icon_list_dayinji).error(R.drawable.icon_employee).diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.iv_heard);
                } else if (Dictionary.SHEBEI_KAOQINJI == shebeiType) {
                    Glide.with(mContext).load(R.drawable.icon_list_kaoqinji).error(R.drawable.icon_employee).diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.iv_heard);
                } else if (Dictionary.SHEBEI_SHEXIANGTOU == shebeiType) {
                    Glide.with(mContext).load(R.drawable.icon_list_shexiangtou).error(R.drawable.icon_employee).diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.iv_heard);
                }
            }

            // Rows come from the list given to the adapter, which is the listData in use when this
            // adapter was created.
            Map<String, String> map = getItem(position);

            // Printers have no status text; every other type shows it.
            if (Dictionary.SHEBEI_DAYINJI == shebeiType) {
                viewHolder.tv_status.setVisibility(View.GONE);

            } else {
                viewHolder.tv_status.setVisibility(View.VISIBLE);

            }
            // Resets the colour first because row views are recycled; otherwise a row reused from
            // an "online" entry would keep the highlight.
            viewHolder.tv_status.setTextColor(viewHolder.statusColors);
            // Car status uses three codes: "0" means not activated, "2" means offline, and any
            // other value, including an empty one, is shown as online in the highlight colour.
            // Other types show online only for "1".
            if (Dictionary.SHEBEI_CHEZAI == shebeiType) {
                if ("0".equals(map.get("isOnline"))) {
                    viewHolder.tv_status.setText("未激活");

                } else if ("2".equals(map.get("isOnline"))) {
                    viewHolder.tv_status.setText("离线");

                } else {
                    viewHolder.tv_status.setText("在线");
                    viewHolder.tv_status.setTextColor(getResources().getColor(R.color.syscolor));

                }
            } else {
                if ("1".equals(map.get("isOnline"))) {
                    viewHolder.tv_status.setText("在线");
                    viewHolder.tv_status.setTextColor(getResources().getColor(R.color.syscolor));

                } else {
                    viewHolder.tv_status.setText("离线");

                }
            }

            // Car rows label the name column as plate number and show "carno". Other types show
            // "name" under the layout's own label, which is fine because one screen shows one
            // device type.
            if (Dictionary.SHEBEI_CHEZAI == shebeiType) {
                viewHolder.tv_name_label.setText("车牌号:");
                viewHolder.tv_name.setText(map.get("carno"));

            } else {
                viewHolder.tv_name.setText(map.get("name"));

            }
            // The serial column always reads "terminalNum"; the printer parser stores "printerNum"
            // under that key.
            viewHolder.tv_xlh.setText(map.get("terminalNum"));
            return convertView;
        }

        /**
         * Caches one row's child views and the original status colours, so getView skips
         * findViewById on recycled rows.
         */
        public class ViewHolder {
            public ImageView iv_heard;
            public TextView tv_name,tv_status,tv_xlh;
            public ColorStateList statusColors;
            private TextView tv_name_label;
        }
    }


}
