/*
 * Shows the cameras of one device group in a pull-to-refresh list and lets a row be opened for
 * editing. On first animated entry, on a pull, or on an add broadcast, GetCamersInfoListTask posts
 * the group and enterprise ids, rebuilds result from the JSON reply ordered by group name, fills
 * EZCameraListAdapter with those same model objects and starts one setStatus thread per row. Each
 * thread asks the open SDK for its device and hands the reply to handler, which writes the online
 * status into the matching row. A row click records selectIndex and sEditingFragment before the
 * edit screen opens, so later update and delete broadcasts change that row in that fragment only.
 */
package cn.nj.suberbtechoa.shebei.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.EzvizApplication;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.camera.EZCameraMainActivity;
import cn.nj.suberbtechoa.model.EZDeviceInfoModel;
import cn.nj.suberbtechoa.shebei.EditSheBeiActivity;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.EZUtil;
import cn.nj.suberbtechoa.widget.pulltorefresh.IPullToRefresh;
import cn.nj.suberbtechoa.widget.pulltorefresh.LoadingLayout;
import cn.nj.suberbtechoa.widget.pulltorefresh.PullToRefreshBase;
import cn.nj.suberbtechoa.widget.pulltorefresh.PullToRefreshFooter;
import cn.nj.suberbtechoa.widget.pulltorefresh.PullToRefreshHeader;
import cn.nj.suberbtechoa.widget.pulltorefresh.PullToRefreshListView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.util.LogUtil;
import com.videogo.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraListFragment extends Fragment implements View.OnClickListener {

    /**
     * Log tag used by the add-device receiver in initData.
     */
    protected static final String TAG = "CameraListActivity";

    private View layout;
    private BroadcastReceiver mReceiver = null;
    private PullToRefreshListView mListView = null;
    private View mNoMoreView;
    private EZCameraListAdapter mAdapter = null;

    private LinearLayout mGetCameraFailTipLy = null;

    private TextView mCameraFailTipTv = null;
    private boolean bIsFromSetting = false;

    private static final int LOAD_MY_DEVICE = 0;
    private static final int LOAD_SHARE_DEVICE = 1;

    private int mLoadType = LOAD_MY_DEVICE;
    /**
     * Position of the last clicked row, set in the row click handler. The update and delete
     * receivers apply it to whatever list the adapter holds when the broadcast arrives.
     */
    int selectIndex = 0;

    /**
     * 点击项
     */
    public static final int TAG_CLICK_PLAY = 1;
    public static final int TAG_CLICK_REMOTE_PLAY_BACK = 2;
    public static final int TAG_CLICK_SET_DEVICE = 3;
    public static final int TAG_CLICK_ALARM_LIST = 4;
    private int mClickType;

    /**
     * Local broadcast actions for a renamed, added or deleted device. The update intent carries
     * the new name in its "name" extra.
     */
    public static final String action_update = "cameralistactivityupdate.broadcast.action";
    public static final String action_add = "cameralistactivityadd.broadcast.action";
    public static final String action_delete = "cameralistactivitydelete.broadcast.action";
    /**
     * Names of all groups, from the fragment arguments. A copy of it, without the row's own group,
     * is handed to the edit screen on each row click.
     */
    ArrayList<String> GroupNameList;
    String groupId = "";
    String entId = "";
    /**
     * Set when a load starts from onCreateAnimation and cleared on exit or in onPause, so each
     * entry into the fragment triggers only one load.
     */
    private boolean isGetData = false;
    /**
     * Limits the 401 token exchange to one retry per request. It is cleared on every success and
     * on the final failure, so the next request may retry again.
     */
    private boolean cameraListRetried = false;
    // The fragment whose row was last opened for editing. Every group fragment gets the local
    // update and delete broadcasts, and only this one applies them.
    private static CameraListFragment sEditingFragment = null;

    /**
     * Renames the row at selectIndex with the "name" extra. If the intent has no such extra,
     * getStringExtra gives null and null is stored as the device name.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (sEditingFragment != CameraListFragment.this) {
                return;
            }
            String name = intent.getStringExtra("name");

            mAdapter.getDeviceInfoList().get(selectIndex).setDeviceName(name);
            mAdapter.notifyDataSetChanged();

        }
    };

    /**
     * Reloads the current group. Unlike the update and delete receivers it has no sEditingFragment
     * check, so every group fragment with a registered view reloads.
     */
    BroadcastReceiver addBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            refreshButtonClicked(groupId);

        }
    };
    /**
     * Removes the row at selectIndex; the rows after it move up one place.
     */
    BroadcastReceiver deleteBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (sEditingFragment != CameraListFragment.this) {
                return;
            }
            mAdapter.getDeviceInfoList().remove(selectIndex);
            mAdapter.notifyDataSetChanged();

        }
    };

    // 更新指定位置设备的在线状态
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            EZDeviceInfo deviceInfo = (EZDeviceInfo) msg.obj;
            // msg.what is the row index passed to setStatus, and it indexes result, the list built
            // by the latest successful response. A reply from a thread of an earlier load is
            // dropped unless that row still holds the same device. The status is written onto the
            // same model object the adapter holds, because addCameraList adds those very objects.
            if (msg.what < result.size() && result.get(msg.what).getCameraInfoList().get(0).getDeviceSerial().equals(deviceInfo.getDeviceSerial())) {
                result.get(msg.what).setStatus(deviceInfo.getStatus());
                mAdapter.notifyDataSetChanged();
            }
            // Returning false lets the Handler's own handleMessage run as well, and that method
            // does nothing for a plain Handler.
            return false;
        }
    });

    /**
     * Puts the group id and group names under the keys that onCreateView reads back from
     * getArguments.
     */
    public static CameraListFragment newInstance(int position, String groupId, ArrayList<String> groupNameArray) {
        CameraListFragment f = new CameraListFragment();

        Bundle b = new Bundle();
        b.putInt("position", position);
        b.putString("groupId", groupId);
        b.putStringArrayList("groupName", groupNameArray);
        f.setArguments(b);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated before initView runs, because initView looks up the list and the
        // tip views inside layout.
        super.onCreate(savedInstanceState);

        layout = inflater.inflate(
                R.layout.activity_shebei_cameralist, container, false);
        // initView and initData register four local receivers, and onDestroyView unregisters each
        // of them, so a recreated view registers them only once.
        initView();
        initData();
        Utils.clearAllNotification(EZCameraMainActivity.ezMain);
        Bundle bundle = getArguments();
        // The group id and enterprise id are read here, after initView, and every later request
        // reads them from these fields.
        groupId = bundle.getString("groupId");
        GroupNameList = bundle.getStringArrayList("groupName");

        SharedPreferences sp = EZCameraMainActivity.ezMain.getSharedPreferences("myuser", Context.MODE_PRIVATE);
        entId = sp.getString("my_enterprise_id", "");
        boolean isweihuyuan = sp.getBoolean("weihu", false);
        // The listener must be set after initView, which assigns mListView. The header/footer flag
        // of the pull is passed on, and true takes the header path in the reply handler.
        mListView.setOnRefreshListener(new IPullToRefresh.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView, boolean headerOrFooter) {

                getCameraInfoList(headerOrFooter, groupId, entId);

            }

        });
        String my_enterprise_name = sp.getString("my_enterprise_name", "");
        // When the "weihu" flag is true, the enterprise name from preferences is shown above the
        // list; otherwise that line is hidden.
        if(isweihuyuan){
            layout.findViewById(R.id.tv_qiye).setVisibility(View.VISIBLE);
            ((TextView)layout.findViewById(R.id.tv_qiye)).setText("所属企业: "+my_enterprise_name);
        }else {
            layout.findViewById(R.id.tv_qiye).setVisibility(View.GONE);
        }
        return layout;
    }

    /**
     * Registers the update, add and delete receivers, prepares the "no more" footer view, and sets
     * up the list with its adapter and loading layouts.
     */
    private void initView() {
        IntentFilter intentFilter = new IntentFilter(action_update);
        LocalBroadcastManager.getInstance(EZCameraMainActivity.ezMain).registerReceiver(broadcastReceiver, intentFilter);
        IntentFilter intentFilter2 = new IntentFilter(action_add);
        LocalBroadcastManager.getInstance(EZCameraMainActivity.ezMain).registerReceiver(addBroadcastReceiver, intentFilter2);
        IntentFilter intentFilter3 = new IntentFilter(action_delete);
        LocalBroadcastManager.getInstance(EZCameraMainActivity.ezMain).registerReceiver(deleteBroadcastReceiver, intentFilter3);
        mNoMoreView = getLayoutInflater().inflate(R.layout.no_device_more_footer, null);

        mAdapter = new EZCameraListAdapter(EZCameraMainActivity.ezMain);
        mListView = (PullToRefreshListView) layout.findViewById(R.id.camera_listview);

        mListView.setLoadingLayoutCreator(new PullToRefreshBase.LoadingLayoutCreator() {
            @Override
            public LoadingLayout create(Context context, boolean headerOrFooter, PullToRefreshBase.Orientation orientation) {
                // Header pulls use PullToRefreshHeader. The reply handler casts header layouts to
                // that class, which holds only because of this creator.
                return headerOrFooter ? new PullToRefreshHeader(context) :
                        new PullToRefreshFooter(context, PullToRefreshFooter.Style.EMPTY_NO_MORE);
            }
        });
        // BOTH allows both a header pull, which reloads, and a footer pull.
        mListView.setMode(IPullToRefresh.Mode.BOTH);
        entId = EZCameraMainActivity.ezMain.getSharedPreferences("myuser", Context.MODE_PRIVATE).getString("my_enterprise_id", "");

        // On Android before 4.4 a footer view can only be added before setAdapter, because that is
        // when the ListView wraps the adapter. Adding and then removing mNoMoreView here lets
        // later addFooterView calls in the reply handler work.
        mListView.getRefreshableView().addFooterView(mNoMoreView);
        mListView.setAdapter(mAdapter);
        mListView.getRefreshableView().removeFooterView(mNoMoreView);

        mGetCameraFailTipLy = (LinearLayout) layout.findViewById(R.id.get_camera_fail_tip_ly);
        mCameraFailTipTv = (TextView) layout.findViewById(R.id.get_camera_list_fail_tv);

    }

    /**
     * 数据初始化
     */
    private void initData() {
        // The fourth receiver: a device-added broadcast with this action reloads the current
        // group.
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                LogUtil.debugLog(TAG, "onReceive:" + action);
                if (action.equals("com.videogo.action.ADD_DEVICE_SUCCESS_ACTION")) {
                    refreshButtonClicked(groupId);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.videogo.action.ADD_DEVICE_SUCCESS_ACTION");
        LocalBroadcastManager
                .getInstance(EZCameraMainActivity.ezMain)
                .registerReceiver(mReceiver, filter);
    }

    /**
     * Loads the list when the fragment enters with a transition and no load has started yet. The
     * list and tip are hidden until the reply arrives. Any exit transition clears the flag, so the
     * next entry loads again.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        if (enter && !isGetData) {
            isGetData = true;
            mListView.setVisibility(View.GONE);
            mGetCameraFailTipLy.setVisibility(View.GONE);
            getCameraInfoList(false, groupId, entId);
        } else {
            isGetData = false;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * Clearing isGetData here makes the next entry reload. The adapter's executor is also shut
     * down.
     */
    @Override
    public void onPause() {
        super.onPause();
        isGetData = false;
        if (mAdapter != null) {
            mAdapter.shutDownExecutorService();
        }
    }

    /**
     * No request is sent once the host activity is finishing.
     */
    private void getCameraInfoList(boolean headerOrFooter, String groupId, String entId) {

        if (!EZCameraMainActivity.ezMain.isFinishing()) {

            GetCamersInfoListTask(headerOrFooter, groupId, entId);
        }
    }

    /**
     * Each call first empties the adapter, hides the failure tip and removes the "no more" footer.
     * The list stays visible but empty until the reply fills it. The 401 path calls this method
     * again with the same arguments.
     */
    private void GetCamersInfoListTask(Boolean headerOrFooter, String groupId, String entId) {
        final boolean mHeaderOrFooter = headerOrFooter;
        this.mListView.setVisibility(View.VISIBLE);
        this.mAdapter.clearItem();
        this.mAdapter.notifyDataSetChanged();
        this.mGetCameraFailTipLy.setVisibility(View.GONE);
        this.mListView.getRefreshableView().removeFooterView(this.mNoMoreView);

        if (!EZCameraMainActivity.ezMain.isFinishing()) {
            AsyncHttpUtils client = new AsyncHttpUtils(EZCameraMainActivity.ezMain);
            final String url = ContentLink.URL_PATH + "/phone/deviceGroup/findCarmraByGroupId.action";
            RequestParams params = new RequestParams();
            params.put("groupId", groupId);
            params.put("entId", entId);
            // loopj delivers onSuccess and onFailure on the Looper of the thread that created the
            // response handler. That is why the callbacks change views directly.
            client.post(url, params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      byte[] responseBody) {
                    cameraListRetried = false;
                    // The refresh indicator is stopped on every reply, before the rows are
                    // rebuilt, for both header and footer pulls.
                    mListView.onRefreshComplete();
                    if (statusCode == 200) {
                        // The body is decoded with the platform default charset.
                        String retData = new String(responseBody);

                        // result is replaced before parsing. The status handler compares every
                        // late reply against this new list, so replies from an earlier load only
                        // update a row that still holds the same serial.
                        result = new ArrayList<EZDeviceInfoModel>();
                        try {
                            JSONObject jsonObject = new JSONObject(retData);
                            // Only this result code leads to building rows; any other code shows
                            // the failure tip with "获取数据失败".
                            if (jsonObject.getString("result").equals("10000001")) {
                                JSONArray arrAfter = new JSONArray();
                                JSONArray arr = jsonObject.getJSONArray("root");
                                // Four passes over root build arrAfter: names containing the first
                                // city name, then the second, then the third, then all others,
                                // keeping root order within each pass. Example: groupnames [常州A,
                                // 其他, 南京B] become [南京B, 常州A, 其他].
                                if (arr.length() > 0) {
                                    // 按分组名排序：南京、宿迁、常州在前，其余在后
                                    for (int i = 0; i < arr.length(); i++) {
                                        JSONObject obj = arr.getJSONObject(i);
                                        if (obj.optString("groupname").contains("南京")) {
                                            arrAfter.put(obj);
                                        }
                                    }
                                    for (int i = 0; i < arr.length(); i++) {
                                        JSONObject obj = arr.getJSONObject(i);
                                        if (obj.optString("groupname").contains("宿迁")) {
                                            arrAfter.put(obj);
                                        }
                                    }
                                    for (int i = 0; i < arr.length(); i++) {
                                        JSONObject obj = arr.getJSONObject(i);
                                        if (obj.optString("groupname").contains("常州")) {
                                            arrAfter.put(obj);
                                        }
                                    }

                                    // The last pass takes only names containing none of the three.
                                    // A name that contains two of them is added once in each pass
                                    // it matches, so it shows up as two rows.
                                    for (int i = 0; i < arr.length(); i++) {
                                        JSONObject obj = arr.getJSONObject(i);
                                        if (!obj.optString("groupname").contains("常州") && !obj.optString("groupname").contains("宿迁") && !obj.optString("groupname").contains("南京")) {
                                            arrAfter.put(obj);
                                        }
                                    }
                                    // One model per object, each holding exactly one camera.
                                    // getView and the click handler read index 0 of that list.
                                    for (int i = 0; i < arrAfter.length(); i++) {
                                        JSONObject obj = arrAfter.getJSONObject(i);
                                        EZDeviceInfoModel deviceInfo = new EZDeviceInfoModel();
                                        deviceInfo.setCameraNum(1);
                                        deviceInfo.setGroupId(obj.optString("groupid"));
                                        String groupname = obj.optString("groupname");
                                        if(groupname.equals(null)){
                                            groupname="";
                                        }
                                        deviceInfo.setGroupName(groupname);

                                        EZCameraInfo cameraInfo = new EZCameraInfo();
                                        List<EZCameraInfo> cameraInfos = new ArrayList<EZCameraInfo>();
                                        // The device serial comes from "cameraNum" and the display
                                        // name from "setName". optString gives an empty string
                                        // when a key is missing.
                                        cameraInfo.setDeviceSerial(obj.optString("cameraNum"));
                                        cameraInfo.setCameraName(obj.optString("setName"));

                                        cameraInfos.add(cameraInfo);
                                        deviceInfo.setCameraInfoList(cameraInfos);
                                        result.add(deviceInfo);
                                    }
                                    if (!EZCameraMainActivity.ezMain.isFinishing() && result != null) {
                                        // A header pull stamps the refresh time on every header
                                        // layout. Any other load decides whether footer loading
                                        // stays on.
                                        if (mHeaderOrFooter) {

                                            CharSequence dateText = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date());
                                            for (LoadingLayout layout : mListView.getLoadingLayoutProxy(true, false).getLayouts()) {
                                                ((PullToRefreshHeader) layout).setLastRefreshTime(":" + dateText);
                                            }
                                            mAdapter.clearItem();
                                        } else {
                                            // A reply of fewer than 100 rows, say 37, turns footer
                                            // refresh off and shows the "no more" view. At 100 or
                                            // more rows footer refresh stays on.
                                            if (result.size() < 100) {
                                                mListView.setFooterRefreshEnabled(false);
                                                mListView.getRefreshableView().addFooterView(mNoMoreView);
                                            } else {
                                                mListView.setFooterRefreshEnabled(true);
                                                mListView.getRefreshableView().removeFooterView(mNoMoreView);
                                            }
                                        }
                                        addCameraList(result);
                                        mAdapter.notifyDataSetChanged();

                                        // One status thread per row, each tagged with its row
                                        // index. The replies may come back in any order.
                                        for (int i = 0; i < result.size(); i++) {
                                            EZDeviceInfoModel info = result.get(i);
                                            setStatus(i, info.getCameraInfoList().get(0).getDeviceSerial());

                                        }

                                    }
                                } else {
                                    // An empty root hides the list and shows "该分组下无摄像头" in the
                                    // tip.
                                    mAdapter.clearItem();
                                    mAdapter.notifyDataSetChanged();
                                    mListView.setVisibility(View.GONE);
                                    mGetCameraFailTipLy.setVisibility(View.VISIBLE);
                                    mListView.getRefreshableView().removeFooterView(mNoMoreView);
                                    mCameraFailTipTv.setText("该分组下无摄像头");
                                }
                            } else {
                                mAdapter.clearItem();
                                mAdapter.notifyDataSetChanged();
                                mListView.setVisibility(View.GONE);
                                mCameraFailTipTv.setText("获取数据失败");
                                mGetCameraFailTipLy.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mAdapter.clearItem();
                            mAdapter.notifyDataSetChanged();
                            mListView.setVisibility(View.GONE);
                            mCameraFailTipTv.setText("解析数据失败");
                            mGetCameraFailTipLy.setVisibility(View.VISIBLE);
                        }
                    } else {
                        mAdapter.clearItem();
                        mAdapter.notifyDataSetChanged();
                        mListView.setVisibility(View.GONE);
                        mCameraFailTipTv.setText("获取数据失败");
                        mGetCameraFailTipLy.setVisibility(View.VISIBLE);
                    }
                }

                // Any failure other than the first 401 stops the refresh indicator, empties the
                // list and shows "获取数据失败".
                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] responseBody, Throwable error) {
                    error.printStackTrace();
                    // On 401 the token is exchanged, then the same request is sent again once with
                    // the original arguments.
                    if (statusCode == 401 && !cameraListRetried) {
                        cameraListRetried = true;
                        AsyncHttpUtils.ExchangeToken(EZCameraMainActivity.ezMain);
                        GetCamersInfoListTask(headerOrFooter, groupId, entId);
                    } else {
                        cameraListRetried = false;
                        mListView.onRefreshComplete();
                        mAdapter.clearItem();
                        mAdapter.notifyDataSetChanged();
                        mListView.setVisibility(View.GONE);
                        mCameraFailTipTv.setText("获取数据失败");
                        mGetCameraFailTipLy.setVisibility(View.VISIBLE);
                    }
                }

            });
        }
    }

    /**
     * 将获取的摄像头的数据添加到摄像头列表
     * <p>
     * 参数：@param result 从平台获取的最新的所有数据
     */
    private void addCameraList(List<EZDeviceInfoModel> result) {
        int count = result.size();
        for (int i = 0; i < count; i++) {
            EZDeviceInfoModel item = result.get(i);
            mAdapter.addItem(item);
        }
    }

    /**
     * The static editing pointer is cleared only if it points at this fragment. The four receivers
     * registered in onCreateView are then removed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (sEditingFragment == this) {
            sEditingFragment = null;
        }
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(EZCameraMainActivity.ezMain)
                    .unregisterReceiver(mReceiver);
        }
        LocalBroadcastManager.getInstance(EZCameraMainActivity.ezMain).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(EZCameraMainActivity.ezMain).unregisterReceiver(addBroadcastReceiver);
        LocalBroadcastManager.getInstance(EZCameraMainActivity.ezMain).unregisterReceiver(deleteBroadcastReceiver);
    }

    /**
     * A click on the no-camera tip reloads the current group.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.no_camera_tip_ly: {
                refreshButtonClicked(groupId);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Holds the rows of the current group and binds each to a list item. The list is filled and
     * cleared by the outer fragment.
     */
    public class EZCameraListAdapter extends BaseAdapter {
        private Context mContext = null;
        private List<EZDeviceInfoModel> mCameraInfoList = null;
        // 线程池对象
        private ExecutorService mExecutorService = null;

        public Map<String, EZDeviceInfoModel> mExecuteItemMap = null;

        private View.OnClickListener mListener;

        public EZCameraListAdapter(Context context) {
            mContext = context;
            mCameraInfoList = new ArrayList<EZDeviceInfoModel>();
            mExecuteItemMap = new HashMap<String, EZDeviceInfoModel>();
        }

        public List<EZDeviceInfoModel> getDeviceInfoList() {

            return mCameraInfoList;
        }

        public void setOnClickListener(View.OnClickListener l) {
            mListener = l;
        }

        public void addItem(EZDeviceInfoModel item) {

            mCameraInfoList.add(item);

        }

        /**
         * Matches by identity, not equals, so only the very object passed in is removed.
         */
        public void removeItem(EZDeviceInfoModel item) {
            for (int i = 0; i < mCameraInfoList.size(); i++) {
                if (item == mCameraInfoList.get(i)) {
                    mCameraInfoList.remove(i);
                }
            }
        }

        public void clearItem() {
            mCameraInfoList.clear();

        }

        @Override
        public int getCount() {
            return mCameraInfoList.size();
        }

        /**
         * Returns null for a position outside 0 to getCount() - 1.
         */
        @Override
        public EZDeviceInfoModel getItem(int position) {
            EZDeviceInfoModel item = null;
            if (position >= 0 && getCount() > position) {
                item = mCameraInfoList.get(position);
            }
            return item;
        }

        /**
         * Every row has id 0, so rows cannot be told apart by id.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * 关闭线程池对象
         */
        public void shutDownExecutorService() {
            if (mExecutorService != null) {
                if (!mExecutorService.isShutdown()) {
                    mExecutorService.shutdown();
                }
                mExecutorService = null;
            }
        }

        /**
         * Rows are recycled through ViewHolder. The click listener is set again on every bind
         * because it captures this position and model.
         */
        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            ViewHolder viewHolder = null;
            // Inflated with a null parent, so the item root's layout params from XML are not
            // applied.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.shebei_list_item, null);
                viewHolder.iv_heard = (ImageView) convertView.findViewById(R.id.iv_heard);
                viewHolder.camera_item_rl = (RelativeLayout) convertView.findViewById(R.id.camera_item_rl);
                viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
                viewHolder.tv_xlh = (TextView) convertView.findViewById(R.id.tv_xlh);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Every row shows the same camera icon, with the employee icon if the load fails.
            Glide.with(mContext).load(R.drawable.icon_list_shexiangtou).error(R.drawable.icon_employee).diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.iv_heard);


            final EZDeviceInfoModel deviceInfo = getItem(position);

            EZCameraInfo cameraInfo = deviceInfo.getCameraInfoList().get(0);
            if (null != cameraInfo) {

                // Status 1 shows "在线"; any other value, including a row whose status thread has
                // not replied, shows "离线".
                if (deviceInfo.getStatus() == 1) {
                    viewHolder.tv_status.setText("在线");
                } else {
                    viewHolder.tv_status.setText("离线");
                }
                viewHolder.tv_name.setText(cameraInfo.getCameraName());
                viewHolder.tv_xlh.setText(cameraInfo.getDeviceSerial());
            }
            viewHolder.camera_item_rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isFastClick filters repeated taps, so one burst of taps opens the edit
                    // screen once.
                    if (!EZUtil.isFastClick()) {
                        Intent intent = new Intent(EZCameraMainActivity.ezMain, EditSheBeiActivity.class);
                        intent.putExtra("isAdd", false);
                        intent.putExtra("type", Dictionary.SHEBEI_SHEXIANGTOU);
                        intent.putExtra("num", deviceInfo.getCameraInfoList().get(0).getDeviceSerial());
                        intent.putExtra("name", deviceInfo.getCameraInfoList().get(0).getCameraName());
                        intent.putExtra("groupName", deviceInfo.getGroupName());
                        intent.putExtra("groupId", deviceInfo.getGroupId());
                        intent.putExtra("deviceType", deviceInfo.getDeviceType());
                        // 其他分组名称列表，不修改原列表
                        ArrayList<String> groupNames = new ArrayList<>(GroupNameList);
                        groupNames.remove(deviceInfo.getGroupName().toString());
                        intent.putStringArrayListExtra("groupNameArray", groupNames);
                        // The map is passed as a Serializable extra. terminalNum and pkId both
                        // hold the device serial, and the time and online fields are empty
                        // strings.
                        Map<String, String> item = new HashMap<>();
                        item.put("endTime", "");
                        item.put("startTime", "");
                        item.put("model", deviceInfo.getDeviceType());
                        item.put("terminalNum", deviceInfo.getCameraInfoList().get(0).getDeviceSerial());
                        item.put("isOnline", "");
                        item.put("name", deviceInfo.getCameraInfoList().get(0).getCameraName());
                        item.put("pkId",deviceInfo.getCameraInfoList().get(0).getDeviceSerial());
                        item.put("groupId", deviceInfo.getGroupId());
                        item.put("groupName", deviceInfo.getGroupName());
                        intent.putExtra("item", (Serializable) item);
                        EZCameraMainActivity.ezMain.startActivity(intent);
                        // Recorded after the activity starts. The update or delete broadcast that
                        // follows will act on this row of this fragment.
                        selectIndex = position;
                        sEditingFragment = CameraListFragment.this;
                    }
                }
            });
            return convertView;
        }

        /**
         * Caches the five child views of a row, so findViewById runs only when a row is inflated.
         */
        public class ViewHolder {

            public ImageView iv_heard;
            public RelativeLayout camera_item_rl;
            public TextView tv_name;
            public TextView tv_status;
            public TextView tv_xlh;
        }
    }

    //刷新事件
    public void refreshButtonClicked(String groupId) {
        this.groupId = groupId;
        this.mListView.setVisibility(View.VISIBLE);
        this.mGetCameraFailTipLy.setVisibility(View.GONE);
        this.mListView.setMode(IPullToRefresh.Mode.BOTH);
        this.mListView.setRefreshing();
    }

    /**
     * Rows built from the latest successful reply; the status handler reads it by row index.
     */
    List<EZDeviceInfoModel> result;

    /**
     * Runs the SDK lookup on a new thread and posts the device to handler with the row index in
     * what. If the SDK is null or the lookup throws, no message is sent and the row keeps its
     * current status.
     */
    public void setStatus(final int position, final String deviceSerial) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (EzvizApplication.getOpenSDK() != null) {
                        EZDeviceInfo deviceInfo = EzvizApplication.getOpenSDK().getDeviceInfo(deviceSerial);
                        Message message = Message.obtain();
                        message.what = position;
                        message.obj = deviceInfo;
                        handler.sendMessage(message);
                    }
                } catch (BaseException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
