/*
 * Shows one device group's cameras, fetched from the app server, and routes each row's buttons to
 * live view, recorded playback, device settings, alarm messages or deletion. A load posts groupId
 * and entId, reorders the returned entries, builds one single-camera model per entry and passes
 * the list through a short-lived thread to handler, which replaces the adapter rows and
 * mCameraInfoList together. Row callbacks index mCameraInfoList by position, so both lists must
 * keep the same order. Online status arrives later from one SDK thread per entry, and the static
 * EZCameraMainActivity.ezMain is the Context for dialogs, toasts and launches.
 */
package cn.nj.suberbtechoa.camera.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.EzvizApplication;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.camera.ActivityUtils;
import cn.nj.suberbtechoa.camera.EZCameraMainActivity;
import cn.nj.suberbtechoa.camera.EZDeviceSettingActivity;
import cn.nj.suberbtechoa.camera.EZMessageActivity2;
import cn.nj.suberbtechoa.camera.EZRealPlayActivity;
import cn.nj.suberbtechoa.camera.EZUtils;
import cn.nj.suberbtechoa.camera.PlayBackListActivity;
import cn.nj.suberbtechoa.camera.SelectCameraDialog;
import cn.nj.suberbtechoa.camera.SelectCarmeraActivity;
import cn.nj.suberbtechoa.camera.adapter.EZCameraListAdapter;
import cn.nj.suberbtechoa.model.EZDeviceInfoModel;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.EZUtil;
import cn.nj.suberbtechoa.utils.GetServerTime;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.WaitDialog;
import cn.nj.suberbtechoa.widget.camerascanner.CaptureActivity;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZOpenSDKListener;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.openapi.bean.EZLeaveMessage;
import com.videogo.util.ConnectionDetector;
import com.videogo.util.DateTimeUtil;
import com.videogo.util.Utils;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SelectCameraDialog.CameraItemClick so that a camera picked from a multi-camera device
 * is opened according to mClickType, and View.OnClickListener for the company filter bar and the
 * refresh views.
 */
public class EZCameraListFragment extends Fragment implements View.OnClickListener, SelectCameraDialog.CameraItemClick {
    /**
     * Values for mLoadType, which the my-devices and shared-devices labels set before reloading.
     */
    private static final int LOAD_MY_DEVICE = 0;
    private static final int LOAD_SHARE_DEVICE = 1;
    /**
     * REQUEST_CODE tags live-view launches, and onActivityResult acts only when the player returns
     * RESULT_CODE for that request.
     */
    public static final int REQUEST_CODE = 100;
    public static final int RESULT_CODE = 101;

    /**
     * Dialog id that the delete callback hands to the host activity's showDialog.
     */
    private static final int SHOW_DIALOG_DEL_DEVICE = 1;

    /**
     * Values the row callbacks store in mClickType; onCameraItemClick reacts to TAG_CLICK_PLAY and
     * TAG_CLICK_REMOTE_PLAY_BACK and ignores the other two.
     */
    public static final int TAG_CLICK_PLAY = 1;
    public static final int TAG_CLICK_REMOTE_PLAY_BACK = 2;
    public static final int TAG_CLICK_SET_DEVICE = 3;
    public static final int TAG_CLICK_ALARM_LIST = 4;

    /**
     * Mirrors the adapter's rows in the same order, so a row position from an adapter callback
     * indexes the matching device here; handler clears and refills it on each load.
     */
    private List<EZDeviceInfo> mCameraInfoList = null;
    private XRecyclerView mListView = null;
    private EZCameraListAdapter mAdapter = null;
    private LinearLayout mNoCameraTipLy = null;
    private LinearLayout mGetCameraFailTipLy = null;
    private TextView mCameraFailTipTv = null;

    private View layout;
    private TextView mMyDevice;
    private TextView mShareDevice;
    private Button mAddBtn;
    private Button mUserBtn;
    private Button mPushCheckBtn;

    /**
     * Group whose cameras are listed, read from the fragment arguments in onCreateView and sent
     * with every load.
     */
    String groupId = "";
    /**
     * Enterprise id read from the "myuser" preferences under my_enterprise_id, sent as entId with
     * every load.
     */
    public String enterpriseId;
    /**
     * Set when the settings screen opens so that the next onResume reloads the list, then cleared
     * there.
     */
    private boolean bIsFromSetting = false;
    private int mLoadType = LOAD_MY_DEVICE;

    /**
     * Starts at 200 and is replaced when the GetServerTime.isLastDate callback fires; onPlayClick
     * passes it to GetServerTime.isGuoqi to decide whether live view may start.
     */
    public int type = 200;

    private LinearLayout llFilterCompany;
    private TextView txtFilterCompany;
    private ImageView imgFilterCompany;
    private PopupWindow popMenu;
    private ListView popListView;

    private SimpleAdapter menuAdapter;
    private List<Map<String, String>> menuData;

    private String currentSort;

    /**
     * Stores position and groupId in the arguments bundle. onCreateView reads back only groupId
     * and dereferences getArguments(), so the fragment must be built here or be given an
     * equivalent bundle.
     */
    public static EZCameraListFragment newInstance(int position, String groupId) {
        EZCameraListFragment fragment = new EZCameraListFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putString("groupId", groupId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCameraItemClick(EZDeviceInfo deviceInfo, int camera_index) {
        EZCameraInfo cameraInfo;
        switch (mClickType) {
            case TAG_CLICK_PLAY:
                cameraInfo = EZUtils.getCameraInfoFromDevice(deviceInfo, camera_index);
                if (cameraInfo != null) {
                    // use the getDeviceInfo interface which can
                    // get device alarm defence status
                    try {
                        // This SDK call blocks on the network on the calling thread, and the
                        // refetched device replaces the argument before it goes into the intent; a
                        // BaseException skips the launch and shows the failure toast.
                        deviceInfo = EzvizApplication.getOpenSDK().getDeviceInfo(
                                deviceInfo.getCameraInfoList().get(camera_index)
                                        .getDeviceSerial());
                        Intent intent = new Intent(EZCameraMainActivity.ezMain,
                                EZRealPlayActivity.class);
                        intent.putExtra("com.videogo.EXTRA_CAMERA_INFO", cameraInfo);
                        intent.putExtra("com.videogo.EXTRA_DEVICE_INFO", deviceInfo);
                        // Started from the fragment, so the player's result comes back to
                        // onActivityResult with REQUEST_CODE.
                        startActivityForResult(intent, REQUEST_CODE);
                    } catch (BaseException e) {
                        e.printStackTrace();
                        ToastUtils.showToast(EZCameraMainActivity.ezMain, "连接服务器失败！");
                    }
                }

                break;
            case TAG_CLICK_REMOTE_PLAY_BACK:
                cameraInfo = EZUtils.getCameraInfoFromDevice(deviceInfo,
                        camera_index);
                if (cameraInfo != null) {
                    Intent intent = new Intent(EZCameraMainActivity.ezMain,
                            PlayBackListActivity.class);
                    // queryDate is the current time from DateTimeUtil.getNow, so the playback list
                    // opens on today.
                    intent.putExtra("queryDate", DateTimeUtil.getNow());
                    intent.putExtra("com.videogo.EXTRA_CAMERA_INFO", cameraInfo);
                    // Launched from the activity without a request code, so no result comes back
                    // to this fragment.
                    EZCameraMainActivity.ezMain.startActivity(intent);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout = inflater.inflate(R.layout.cameralist_page, container, false);
        // urlList and mCameraInfoList are created here, before initView, so the listeners that
        // touch mCameraInfoList never find it null.
        urlList = new ArrayList<String>();
        mCameraInfoList = new ArrayList<EZDeviceInfo>();
        initView();
        SharedPreferences sp = EZCameraMainActivity.ezMain.getSharedPreferences("myuser", Context.MODE_PRIVATE);

        Utils.clearAllNotification(EZCameraMainActivity.ezMain);

        String gEnterpriseId = sp.getString("my_enterprise_id", "");
        enterpriseId = gEnterpriseId;

        groupId = getArguments().getString("groupId");

        return layout;

    }

    /**
     * Wires the views and listeners once per created view. The server-time check is asynchronous,
     * so until its callback sets type, onPlayClick tests the default value. Every adapter callback
     * indexes mCameraInfoList with the row position it receives.
     */
    private void initView() {
        GetServerTime.isLastDate(EZCameraMainActivity.ezMain, enterpriseId, new GetServerTime.LastDate() {
            @Override
            public void onSuccess(int type) {
                EZCameraListFragment.this.type = type;
            }
        });

        llFilterCompany = (LinearLayout) layout.findViewById(R.id.filter_company);
        llFilterCompany.setOnClickListener(this);
        txtFilterCompany = (TextView) layout.findViewById(R.id.txt_filter_company);
        imgFilterCompany = (ImageView) layout.findViewById(R.id.img_filter_company);
        imgFilterCompany.setBackgroundResource(R.drawable.icon_arrow_down);
        mMyDevice = (TextView) layout.findViewById(R.id.text_my);
        mShareDevice = (TextView) layout.findViewById(R.id.text_share);
        mAddBtn = (Button) layout.findViewById(R.id.btn_add);
        mUserBtn = (Button) layout.findViewById(R.id.btn_user);
        mUserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popLogoutDialog();
            }
        });

        mAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera permission is requested on each tap. When it is granted,
                // CaptureActivity opens for QR scanning unless EZUtil.isFastClick reports a
                // repeated tap; when it is refused, a toast is shown and the host activity is
                // finished.
                RxPermissions rxPermission = new RxPermissions(EZCameraMainActivity.ezMain);
                rxPermission.request("android.permission.CAMERA").subscribe(new Consumer<Boolean>() {
                    public void accept(Boolean granted) throws Exception {
                        if (granted) {
                            if (!EZUtil.isFastClick()) {
                                Intent intent = new Intent(EZCameraMainActivity.ezMain, CaptureActivity.class);
                                EZCameraMainActivity.ezMain.startActivity(intent);
                            }
                        } else {
                            ToastUtils.showToast(EZCameraMainActivity.ezMain, "请务必允许拍照权限,扫描二维码");
                            EZCameraMainActivity.ezMain.finish();
                        }
                    }
                });

            }
        });

        mShareDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Highlights the tapped label and empties the adapter so the old rows disappear at
                // once, then reloads with the same groupId and enterpriseId.
                mShareDevice.setTextColor(getResources().getColor(R.color.orange_text));
                mMyDevice.setTextColor(getResources().getColor(R.color.black_text));
                mAdapter.clearAll();

                mLoadType = LOAD_SHARE_DEVICE;
                getCameraInfoList(groupId, enterpriseId);
            }
        });

        mMyDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShareDevice.setTextColor(getResources().getColor(R.color.black_text));
                mMyDevice.setTextColor(getResources().getColor(R.color.orange_text));
                mAdapter.clearAll();

                mLoadType = LOAD_MY_DEVICE;
                getCameraInfoList(groupId, enterpriseId);
            }
        });

        // Every callback below receives the row position and reads the device from mCameraInfoList
        // at that index.
        mAdapter = new EZCameraListAdapter(EZCameraMainActivity.ezMain);
        mAdapter.setOnClickListener(new EZCameraListAdapter.OnClickListener() {

            @Override
            public void onPlayClick(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, View view,
                                    int position) throws BaseException {
                // Nothing happens unless isGuoqi accepts the current type; only then is mClickType
                // set and the device examined.
                if (GetServerTime.isGuoqi(EZCameraMainActivity.ezMain, type)) {
                    mClickType = TAG_CLICK_PLAY;

                    final EZDeviceInfo deviceInfo = mCameraInfoList.get(position);
                    // A null or empty camera list does nothing. Exactly one camera goes straight
                    // to live view. Two or more park the device in EzvizApplication.deviceInfo and
                    // open SelectCarmeraActivity. The models built by this fragment's own load
                    // carry one camera each, so for them the single-camera branch runs.
                    if (deviceInfo.getCameraInfoList() != null
                            && deviceInfo.getCameraInfoList().size() > 0)
                        if (deviceInfo.getCameraInfoList() != null
                                && deviceInfo.getCameraInfoList().size() == 1) {
                            final EZCameraInfo cameraInfo = deviceInfo.getCameraInfoList().get(0);

                            if (cameraInfo != null) {
                                // Without a serial there is nothing to look up, so the failure
                                // toast is shown at once.
                                if (deviceInfo.getCameraInfoList().get(0).getDeviceSerial() != null) {
                                    // getDeviceInfo is a network call, so it runs off the main
                                    // thread and hands its result to handler2, which starts the
                                    // player. A BaseException here shows a failure toast and does
                                    // not navigate.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            EZDeviceInfo deviceInfo_new = null;
                                            try {
                                                deviceInfo_new = EzvizApplication.getOpenSDK().getDeviceInfo(deviceInfo.getCameraInfoList().get(0).getDeviceSerial());
                                                Message msg = Message.obtain();
                                                handleinfo hi = new handleinfo();
                                                hi.cameraInfo = cameraInfo;
                                                hi.deviceInfo = deviceInfo_new;
                                                msg.obj = hi;
                                                handler2.sendMessage(msg);
                                            } catch (BaseException e) {
                                                e.printStackTrace();
                                                EZCameraMainActivity.ezMain.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ToastUtils.showToast(EZCameraMainActivity.ezMain, "连接服务器失败！");
                                                    }
                                                });
                                            }
                                        }
                                    }).start();


                                } else {
                                    ToastUtils.showToast(EZCameraMainActivity.ezMain, "连接服务器失败！");
                                }
                            }
                        } else {
                            // SelectCarmeraActivity gets the device through the static
                            // EzvizApplication.deviceInfo, which this overwrites.
                            EzvizApplication.deviceInfo = deviceInfo;
                            Intent intent = new Intent(EZCameraMainActivity.ezMain, SelectCarmeraActivity.class);
                            EZCameraMainActivity.ezMain.startActivity(intent);
                        }
                }
            }

            @Override
            public void onRemotePlayBackClick(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, View view, int position) {
                // Branches on the camera count like live view, but with no isGuoqi check and no
                // network call: a single camera opens PlayBackListActivity for today directly.
                mClickType = TAG_CLICK_REMOTE_PLAY_BACK;
                EZDeviceInfo deviceInfo = mCameraInfoList.get(position);
                if (deviceInfo.getCameraInfoList() != null
                        && deviceInfo.getCameraInfoList().size() > 0)
                    if (deviceInfo.getCameraInfoList() != null
                            && deviceInfo.getCameraInfoList().size() == 1) {
                        EZCameraInfo cameraInfo = EZUtils.getCameraInfoFromDevice(deviceInfo, 0);
                        if (cameraInfo != null) {
                            Intent intent = new Intent(EZCameraMainActivity.ezMain, PlayBackListActivity.class);
                            intent.putExtra("queryDate", DateTimeUtil.getNow());
                            intent.putExtra("com.videogo.EXTRA_CAMERA_INFO", cameraInfo);
                            EZCameraMainActivity.ezMain.startActivity(intent);
                        }
                    } else {
                        EzvizApplication.deviceInfo = deviceInfo;
                        Intent intent = new Intent(EZCameraMainActivity.ezMain, SelectCarmeraActivity.class);
                        EZCameraMainActivity.ezMain.startActivity(intent);
                    }
            }

            @Override
            public void onSetDeviceClick(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, View view, int position) {
                // The device travels as a Parcelable inside a nested Bundle under the "Bundle"
                // extra. bIsFromSetting makes onResume reload after the settings screen closes, so
                // edits made there show up in the list.
                mClickType = TAG_CLICK_SET_DEVICE;
                EZDeviceInfo deviceInfo = mCameraInfoList.get(position);

                Intent intent = new Intent(EZCameraMainActivity.ezMain, EZDeviceSettingActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("com.videogo.EXTRA_DEVICE_INFO", deviceInfo);

                intent.putExtra("Bundle", bundle);
                EZCameraMainActivity.ezMain.startActivity(intent);
                bIsFromSetting = true;

            }

            @Override
            public void onDeleteClick(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, View view, int position) {
                // The tapped device is parked in EzvizApplication.deviceInfo for the host
                // activity's dialog with id SHOW_DIALOG_DEL_DEVICE, which deletes it.
                EzvizApplication.deviceInfo = mCameraInfoList.get(position);
                EZCameraMainActivity.ezMain.showDialog(SHOW_DIALOG_DEL_DEVICE);
            }

            @Override
            public void onAlarmListClick(
                    RecyclerView.Adapter<RecyclerView.ViewHolder> adapter,
                    View view,
                    int position) {
                // Only the device serial is passed to the message screen.
                mClickType = TAG_CLICK_ALARM_LIST;
                final EZDeviceInfo deviceInfo = mCameraInfoList.get(position);

                Intent intent = new Intent(EZCameraMainActivity.ezMain, EZMessageActivity2.class);
                intent.putExtra("com.videogo.EXTRA_DEVICE_ID", deviceInfo.getDeviceSerial());
                EZCameraMainActivity.ezMain.startActivity(intent);

            }

            @Override
            public void onDevicePictureClick(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, View view, int position) {

            }

            @Override
            public void onDeviceVideoClick(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, View view, int position) {

            }

            @Override
            public void onDeviceDefenceClick(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, View view, int position) {

            }
        });

        // XRecyclerView adds pull-to-refresh and load-more to the RecyclerView; the vertical
        // LinearLayoutManager stacks the rows top to bottom.
        mListView = (XRecyclerView) layout.findViewById(R.id.camera_listview);

        LinearLayoutManager layoutManager = new LinearLayoutManager(EZCameraMainActivity.ezMain);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mListView.setLayoutManager(layoutManager);

        // Pull-to-refresh reloads the whole group. Load-more is closed immediately, so the list
        // never pages and each load replaces all rows.
        mListView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                getCameraInfoList(groupId, enterpriseId);
            }

            @Override
            public void onLoadMore() {
                mListView.loadMoreComplete();
            }
        });

        mListView.setAdapter(mAdapter);

        // The failure paths use these views: they hide the list and mNoCameraTipLy, then show
        // mGetCameraFailTipLy with a message in mCameraFailTipTv.
        mNoCameraTipLy = (LinearLayout) layout.findViewById(R.id.no_camera_tip_ly);
        mGetCameraFailTipLy = (LinearLayout) layout.findViewById(R.id.get_camera_fail_tip_ly);
        mCameraFailTipTv = (TextView) layout.findViewById(R.id.get_camera_list_fail_tv);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (bIsFromSetting
                || (mAdapter != null && mAdapter.getItemCount() == 0)) {
            refreshButtonClicked();
            bIsFromSetting = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdapter != null)
            mAdapter.shutDownExecutorService();
    }

    /**
     * Records the last row action, so onCameraItemClick knows what to do with the camera chosen in
     * SelectCameraDialog.
     */
    private int mClickType;

    /**
     * Skips the load once the host activity is finishing, since every callback updates views and
     * uses that activity as its Context.
     */
    private void getCameraInfoList(String groupId, String entId) {
        if (!EZCameraMainActivity.ezMain.isFinishing()) {
            GetCamersInfoListTask(groupId, entId);
        }
    }

    /**
     * Posts the group and enterprise ids to the server and fills the list from the answer. With no
     * network it returns before any request and changes no view. On success, the JSON field result
     * must equal "10000001" and root must hold the entries; every other outcome hides the list and
     * shows the failure tip with its own message.
     */
    private void GetCamersInfoListTask(String groupId, String entId) {
        if (!EZCameraMainActivity.ezMain.isFinishing()) {
            if (!ConnectionDetector.isNetworkAvailable(EZCameraMainActivity.ezMain)) {
                return;
            }
            // result is reset before the request and again when an answer arrives, so models from
            // an earlier load never mix in.
            result = new ArrayList<>();
            AsyncHttpUtils client = new AsyncHttpUtils(EZCameraMainActivity.ezMain);
            String url = ContentLink.URL_PATH + "/phone/deviceGroup/findCarmraByGroupId.action";

            RequestParams params = new RequestParams();
            params.put("groupId", groupId);
            params.put("entId", entId);

            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    error.printStackTrace();
                    mListView.refreshComplete();
                    mListView.setVisibility(View.GONE);
                    mNoCameraTipLy.setVisibility(View.GONE);
                    mCameraFailTipTv.setText("获取数据失败");
                    mGetCameraFailTipLy.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The spinner is stopped first, so every outcome below leaves the list idle.
                    mListView.refreshComplete();
                    if (statusCode == 200) {
                        String retData = new String(responseBody);
                        result = new ArrayList<>();

                        try {
                            JSONObject jsonObject = new JSONObject(retData);
                            // getString throws JSONException when result is missing, which leads
                            // to the parse-failure branch. Any value other than "10000001" empties
                            // the adapter and shows the failure tip.
                            String temps = jsonObject.getString("result");
                            if (!temps.equals("10000001")) {
                                mAdapter.clearItem();
                                mAdapter.notifyDataSetChanged();
                                mListView.setVisibility(View.GONE);
                                mNoCameraTipLy.setVisibility(View.GONE);
                                mCameraFailTipTv.setText("获取数据失败");
                                mGetCameraFailTipLy.setVisibility(View.VISIBLE);
                            } else {
                                // The four passes keep server order within each bucket. For
                                // example, server order [B with the third keyword, C with none, A
                                // with the first] becomes [A, B, C]. A name holding two of the
                                // keywords is appended once, in the first matching pass.
                                JSONArray arrAfter = new JSONArray();
                                // An empty root array is not treated as an error: it hides the
                                // list and shows the empty-group message instead.
                                JSONArray arr = jsonObject.getJSONArray("root");
                                if (arr.length() > 0) {
                                    // order groups: 南京 first, then 宿迁, then 常州, then all others
                                    for (int i = 0; i < arr.length(); i++) {
                                        JSONObject obj = arr.getJSONObject(i);
                                        if (obj.optString("groupname").contains("南京")) {
                                            arrAfter.put(obj);
                                        }
                                    }
                                    for (int i = 0; i < arr.length(); i++) {
                                        JSONObject obj = arr.getJSONObject(i);
                                        if (obj.optString("groupname").contains("宿迁")
                                                && !obj.optString("groupname").contains("南京")) {
                                            arrAfter.put(obj);
                                        }
                                    }

                                    for (int i = 0; i < arr.length(); i++) {
                                        JSONObject obj = arr.getJSONObject(i);
                                        if (obj.optString("groupname").contains("常州")
                                                && !obj.optString("groupname").contains("南京")
                                                && !obj.optString("groupname").contains("宿迁")) {
                                            arrAfter.put(obj);
                                        }
                                    }
                                    for (int i = 0; i < arr.length(); i++) {
                                        JSONObject obj = arr.getJSONObject(i);
                                        if (!obj.optString("groupname").contains("常州")
                                                && !obj.optString("groupname").contains("宿迁")
                                                && !obj.optString("groupname").contains("南京")) {
                                            arrAfter.put(obj);
                                        }
                                    }
                                    // Each sorted entry becomes one EZDeviceInfoModel with a
                                    // single EZCameraInfo numbered 1. The cameraNum field supplies
                                    // both the camera count, through optInt (0 when the field is
                                    // missing or not a number), and the serial that the status
                                    // lookup, the alarm list and onActivityResult match on.
                                    // optString returns an empty string for a missing key.
                                    for (int i = 0; i < arrAfter.length(); i++) {
                                        JSONObject obj = arrAfter.getJSONObject(i);
                                        final EZDeviceInfoModel device = new EZDeviceInfoModel();
                                        device.setCameraNum(obj.optInt("cameraNum"));
                                        device.setDeviceSerial(obj.optString("cameraNum"));
                                        device.setGroupId(obj.optString("groupid"));
                                        device.setCapture(obj.optString("capture"));
                                        device.setGroupName((obj.optString("groupname") != null ? obj.optString("groupname") : ""));
                                        EZCameraInfo camerainfo = new EZCameraInfo();
                                        List<EZCameraInfo> cameraInfos = new ArrayList<EZCameraInfo>();

                                        camerainfo.setCameraNo(1);
                                        camerainfo.setCameraCover(obj.optString("capture"));
                                        camerainfo.setDeviceSerial(obj.optString("cameraNum"));
                                        // The status lookup is a blocking SDK call, so each group
                                        // gets its own thread. The status is written into the
                                        // model on the main thread when the call returns, possibly
                                        // after the list is already shown, and the list is then
                                        // redrawn. A BaseException leaves the status unset.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if ((EzvizApplication.getOpenSDK() != null)) {
                                                        final EZDeviceInfo deviceInfo = EzvizApplication.getOpenSDK().getDeviceInfo(obj.optString("cameraNum"));
                                                        EZCameraMainActivity.ezMain.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // Runs on the main thread, where the adapter and its
                                                                // views must be touched; it updates the model built
                                                                // in this pass and redraws every row.
                                                                device.setStatus(deviceInfo.getStatus());
                                                                mAdapter.notifyDataSetChanged();
                                                            }
                                                        });
                                                    }
                                                } catch (BaseException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }).start();

                                        // setName becomes the camera name shown for the row.
                                        camerainfo.setCameraName(obj.optString("setName"));
                                        cameraInfos.add(camerainfo);
                                        device.setCameraInfoList(cameraInfos);
                                        result.add(device);
                                    }
                                    // result_length keeps the number of models built by this load.
                                    result_length = result.size();

                                    // setListData stops the spinner again and queues the list for
                                    // handler, which replaces the rows.
                                    setListData(result);
                                } else {
                                    mListView.setVisibility(View.GONE);
                                    mNoCameraTipLy.setVisibility(View.GONE);
                                    mCameraFailTipTv.setText("该组下没有摄像头");
                                    mGetCameraFailTipLy.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (JSONException e) {
                            // Malformed JSON or a missing required field hides the list and shows
                            // the parse-failure message.
                            mListView.setVisibility(View.GONE);
                            mNoCameraTipLy.setVisibility(View.GONE);
                            mCameraFailTipTv.setText("解析数据失败");
                            mGetCameraFailTipLy.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A success callback with a status other than 200 is treated as a fetch
                        // failure.
                        mListView.setVisibility(View.GONE);
                        mNoCameraTipLy.setVisibility(View.GONE);
                        mCameraFailTipTv.setText("获取数据失败");
                        mGetCameraFailTipLy.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Called with the models of a load; stops the refresh spinner and passes the list on to
     * setDeviceInfo.
     */
    public void setListData(List<EZDeviceInfo> result) {
        mListView.refreshComplete();
        setDeviceInfo(result);
    }

    /**
     * The thread only posts the list to handler, so the rows are replaced later on handler's
     * Looper, after the current HTTP callback has returned.
     */
    private void setDeviceInfo(final List<EZDeviceInfo> l) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = Message.obtain();
                msg.obj = l;
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Appends each model to the adapter and to mCameraInfoList in the same order, which keeps row
     * positions and list indexes equal. The parameter is typed as EZDeviceInfoModel and its items
     * are used as EZDeviceInfo, so the model type extends EZDeviceInfo.
     */
    private void addCameraList(List<EZDeviceInfoModel> result) {
        int count = result.size();
        for (int i = 0; i < count; ++i) {

            EZDeviceInfo item = result.get(i);
            mAdapter.addItem(item);

            mCameraInfoList.add(item);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.camera_list_refresh_btn:
            case R.id.no_camera_tip_ly:
                refreshButtonClicked();
                break;
            case R.id.filter_company:
                // Flips the arrow up, recolours the label and drops the company popup 2 pixels
                // below the filter bar.
                imgFilterCompany.setBackgroundResource(R.drawable.icon_arrow_up);
                txtFilterCompany.setTextColor(getResources().getColor(R.color.syscolor));
                popListView.setAdapter(menuAdapter);
                popMenu.showAsDropDown(llFilterCompany, 0, 2);
                break;
            default:
                break;
        }
    }

    /**
     * Resets the tips so the list is visible again, then starts XRecyclerView's refresh, which
     * calls the loading listener's onRefresh and so reloads the group.
     */
    public void refreshButtonClicked() {
        mListView.setVisibility(View.VISIBLE);
        mNoCameraTipLy.setVisibility(View.GONE);
        mGetCameraFailTipLy.setVisibility(View.GONE);
        mListView.refresh();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                popLogoutDialog();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * logout from open SDK
     */
    private void popLogoutDialog() {
        // Asks for confirmation: confirm runs LogoutTask, and cancel only closes the dialog.
        AlertDialog.Builder exitDialog = new AlertDialog.Builder(EZCameraMainActivity.ezMain);
        exitDialog.setTitle(R.string.exit);
        exitDialog.setMessage(R.string.exit_tip);
        exitDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new LogoutTask().execute();
            }
        });
        exitDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        exitDialog.show();
    }

    /**
     * Carries the camera and the refetched device from the worker thread in onPlayClick to
     * handler2 in a single Message.
     */
    class handleinfo {
        EZCameraInfo cameraInfo;
        EZDeviceInfo deviceInfo;
    }

    /**
     * Created with the fragment, so it runs on the Looper of the constructing thread. It starts
     * the player with both objects for a result, which onActivityResult handles.
     */
    Handler handler2 = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            Intent intent = new Intent(EZCameraMainActivity.ezMain,
                    EZRealPlayActivity.class);
            handleinfo obj = (handleinfo) message.obj;

            intent.putExtra("com.videogo.EXTRA_CAMERA_INFO", obj.cameraInfo);
            intent.putExtra("com.videogo.EXTRA_DEVICE_INFO", obj.deviceInfo);
            startActivityForResult(intent, REQUEST_CODE);
            return false;
        }
    });

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CODE && requestCode == REQUEST_CODE) {
            final String device_id = data.getStringExtra("com.videogo.EXTRA_DEVICE_ID");
            final int camera_no = data.getIntExtra("com.videogo.EXTRA_CAMERA_NO", -1);
            final int video_level = data.getIntExtra("video_level", -1);
            if (TextUtils.isEmpty(device_id) || video_level == -1 || camera_no == -1 || mAdapter.getDeviceInfoList() == null) {
                return;
            }
            // An exception from one device is swallowed, so the scan goes on. Example: serial X,
            // camera 1 and level 2 set level 2 on camera 1 of the row whose serial is X; rows
            // built by this fragment all use camera number 1.
            for (final EZDeviceInfo deviceInfo : mAdapter.getDeviceInfoList()) {
                try {
                    if (deviceInfo.getDeviceSerial().equals(device_id) && deviceInfo.getCameraInfoList() != null) {
                        for (EZCameraInfo cameraInfo : deviceInfo.getCameraInfoList()) {
                            if (cameraInfo.getCameraNo() == camera_no) {
                                cameraInfo.setVideoLevel(video_level);
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Shows a non-cancelable wait dialog and logs out of the open SDK off the main thread. It then
     * dismisses the dialog, sends the user to login through ActivityUtils and finishes the host
     * activity.
     */
    private class LogoutTask extends AsyncTask<Void, Void, Void> {

        private Dialog mWaitDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mWaitDialog = new WaitDialog(EZCameraMainActivity.ezMain, android.R.style.Theme_Translucent_NoTitleBar);
            mWaitDialog.setCancelable(false);
            mWaitDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            EzvizApplication.getOpenSDK().logout();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mWaitDialog.dismiss();
            ActivityUtils.goToLoginAgain(EZCameraMainActivity.ezMain);
            EZCameraMainActivity.ezMain.finish();
        }
    }

    /**
     * 下载留言文件
     *
     * @param deviceId
     */
    private void downloadLeaveMassage(String deviceId) {
        // On a worker thread, lists up to 20 leave messages from offset 0 for the device, from the
        // start of the same day one month back to the end of today. It then streams each message's
        // data into a file named serial-msgId under EZOpenSDK/LeaveMessage on external storage. A
        // BaseException from the SDK abandons the rest.
        final String deviceSerial = deviceId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.AM_PM, 0);
                // Subtracting one month relies on Calendar's lenient fields. In January the month
                // becomes -1, which rolls to December of the previous year. On the 31st of March
                // it gives February 31, which moves into early March.
                calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) - 1, calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                final Calendar startCalendar = calendar;

                Calendar endCalendar = Calendar.getInstance();
                endCalendar.set(Calendar.AM_PM, 0);
                // The end bound is 23:59:59 of the current day.
                endCalendar.set(endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH), 23, 59, 59);

                try {
                    List<EZLeaveMessage> leaveList = EzvizApplication.getOpenSDK().getLeaveMessageList(deviceSerial, 0, 20, startCalendar, endCalendar);
                    if (leaveList != null && leaveList.size() <= 0) {
                    }
                    for (EZLeaveMessage msg : leaveList) {
                        // One file per message, keyed by serial and message id, so messages from
                        // different devices never share a path.
                        File file = new File(Environment.getExternalStorageDirectory(), "EZOpenSDK/LeaveMessage/" + deviceSerial + "-" + msg.getMsgId());
                        File parent = file.getParentFile();
                        if (parent == null || !parent.exists() || parent.isFile()) {
                            parent.mkdirs();
                        }
                        final File file2 = file;
                        // The data arrives through the flow callback, and mHandler is given to the
                        // SDK as its handler argument.
                        EzvizApplication.getOpenSDK().getLeaveMessageData(mHandler, msg, new EZOpenSDKListener.EZLeaveMessageFlowCallback() {
                            @Override
                            public void onLeaveMessageFlowCallback(int messageId, byte[] bytes, int index, String errorMessage) {
                                if (!file2.exists() || !file2.isFile()) {
                                    try {
                                        file2.createNewFile();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // The stream is opened without append, and it is flushed and
                                // closed in finally whether or not the write succeeded.
                                FileOutputStream fos = null;
                                try {
                                    fos = new FileOutputStream(file2, false);
                                    // 每次都是从开头写入
                                    if (fos != null) {
                                        fos.write(bytes);
                                    }
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    if (fos != null) {
                                        try {
                                            fos.flush();
                                            fos.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        });

                    }
                } catch (BaseException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Handler passed to getLeaveMessageData in downloadLeaveMassage, bound to the Looper of the
     * thread that constructs the fragment.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 301: {
                    String info = (String) msg.obj;
                    break;
                }
                case 302: {
                    String info = (String) msg.obj;
                    break;
                }
                default:
                    break;
            }
        }
    };
    /**
     * Runs on the Looper of the thread that constructed the fragment. It empties the adapter and
     * mCameraInfoList before adding, so each load replaces the shown rows and the row callbacks
     * keep finding the row's device. Returning false also lets Handler.handleMessage run, which
     * does nothing for a plain Handler.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            mAdapter.clearItem();
            mCameraInfoList.clear();
            List<EZDeviceInfoModel> result = (List<EZDeviceInfoModel>) message.obj;
            addCameraList(result);
            mAdapter.notifyDataSetChanged();
            return false;
        }
    });
    int result_length = 0;
    /**
     * Models built by the current load; replaced when a request starts and again on each answer,
     * then handed to setListData.
     */
    List<EZDeviceInfo> result = null;
    List<String> urlList = null;
    int camera_cover_index = 0;


}
