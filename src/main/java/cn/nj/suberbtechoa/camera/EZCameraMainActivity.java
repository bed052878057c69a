/*
 * Shows camera groups as tabs over a ViewPager, with one list fragment per group, and deletes a
 * camera on request. onCreate reads the enterprise id and the fragmentType extra, builds the views
 * and registers a broadcast receiver. Each onResume then posts the enterprise id to the group
 * endpoint and rebuilds the shared TITLES, GroupName and fragmentList lists in place, which
 * MyPagerAdapter reads directly. fragmentType 0 selects a browsing mode with EZCameraListFragment
 * pages and no add button; any other value gives a management mode with CameraListFragment pages.
 * Deletion runs through dialog 1, the delete endpoint and a refresh of the EZCameraListFragment
 * pages, and both requests retry once after a 401 and a token exchange.
 */
package cn.nj.suberbtechoa.camera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.EzvizApplication;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.camera.fragment.EZCameraListFragment;
import cn.nj.suberbtechoa.model.CameraTitle;
import cn.nj.suberbtechoa.shebei.EditSheBeiActivity;
import cn.nj.suberbtechoa.shebei.fragment.CameraListFragment;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;

import com.library.tabstrip.PagerSlidingTabStrip;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EZCameraMainActivity extends FragmentActivity implements
        View.OnClickListener {
    /**
     * Separate one-shot retry flags for the two requests, so a 401 on one does not use up the
     * other's retry; each is reset after a success or a second failure.
     */
    private boolean initRetried = false;
    private boolean deleteRetried = false;

    private PagerSlidingTabStrip tabs;

    private ViewPager pager;

    private MyPagerAdapter adapter;

    private TextView txt_wifi;

    TextView txt_tips;

    /**
     * Tab entries in pager order, with the synthetic 全部 entry at position 0 after any successful
     * load. The adapter reads this field directly, so the list instance must stay the same;
     * initData clears and refills it.
     */
    private List<CameraTitle> TITLES;

    /**
     * Fragments built for TITLES, index for index. The adapter holds this same list, so refilling
     * it in place is what changes the pager's pages.
     */
    List<Fragment> fragmentList;

    /**
     * Static handle to the most recently created instance, set in onCreate and used as the Context
     * for the intents in onClick.
     */
    public static EZCameraMainActivity ezMain;

    private BroadcastReceiver mReceiver = null;

    /**
     * Mode from the fragmentType extra: 0 for browsing, anything else (default -1) for management.
     */
    int type = -1;
    /**
     * Group names in the same order as TITLES, passed to every CameraListFragment.
     */
    ArrayList<String> GroupName;
    RelativeLayout rl_new;

    String strEnterpriseId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ezcamera_main);
        ezMain = this;
        SharedPreferences sharedPreferences = EZCameraMainActivity.this.getSharedPreferences(
                "myuser", Context.MODE_PRIVATE);
        // An absent id becomes the empty string and is still posted as entId.
        strEnterpriseId = sharedPreferences.getString("my_enterprise_id", "");
        type = getIntent().getIntExtra("fragmentType", -1);
        initView();
        initBroadcast();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first, so returning from the add or setup screens
        // reloads the groups.
        initData(strEnterpriseId);
    }

    private void initView() {
        // The lists are created here, before the adapter constructor reads TITLES; later loads
        // reuse these instances.
        GroupName = new ArrayList<>();
        fragmentList = new ArrayList<>();
        TITLES = new ArrayList<>();

        ImageView img_back = (ImageView) findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EZCameraMainActivity.this.finish();
            }
        });

        txt_wifi = (TextView) findViewById(R.id.txt_wifi);
        txt_wifi.setOnClickListener(this);

        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setDividerColor(0x0);
        // Sizes are converted to pixels from 15 sp for the text and 2 dp for the indicator.
        tabs.setTextSize((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 15, getResources()
                        .getDisplayMetrics()));
        tabs.setIndicatorHeight((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 2, getResources()
                        .getDisplayMetrics()));
        tabs.setIndicatorColor(getResources().getColor(R.color.white));
        tabs.setTextColor(Color.parseColor("#515151"));
        tabs.setAllCaps(false);
        tabs.setSelectedTextColor(getResources().getColor(R.color.syscolor));

        pager = (ViewPager) findViewById(R.id.pager);
        adapter = new MyPagerAdapter(getSupportFragmentManager(), fragmentList);
        pager.setAdapter(adapter);
        // The listener goes on the tab strip rather than on the pager; setViewPager in initData
        // binds the strip to the pager.
        tabs.setOnPageChangeListener(mPageChangeListener);

        final int pageMargin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
                        .getDisplayMetrics());
        pager.setPageMargin(pageMargin);

        txt_tips = (TextView) findViewById(R.id.txt_tips);
        rl_new = (RelativeLayout) findViewById(R.id.rl_new);
        rl_new.setOnClickListener(this);
        // Browse mode hides the add-camera entry; management mode shows it.
        if (type == 0) {
            txt_tips.setText("监控浏览");
            rl_new.setVisibility(View.GONE);
        } else {
            txt_tips.setText("摄像头管理");
            rl_new.setVisibility(View.VISIBLE);
        }
    }

    private void initBroadcast() {
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(
                        "com.videogo.action.ADD_DEVICE_SUCCESS_ACTION")) {
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.videogo.action.ADD_DEVICE_SUCCESS_ACTION");
        // Registered on this instance and unregistered the same way in onDestroy, which does so
        // only when initBroadcast has set mReceiver.
        registerReceiver(mReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }


    /**
     * Fetches the enterprise's camera groups and rebuilds the tabs and pages from them. The 401
     * handler calls this again with the same entId.
     */
    private void initData(String entId) {
        AsyncHttpUtils client = new AsyncHttpUtils(EZCameraMainActivity.this);
        final String url = ContentLink.URL_PATH
                + "/phone/deviceGroup/getAllGroupsByEntId.action";
        RequestParams params = new RequestParams();
        params.put("entId", entId);
        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // A 401 exchanges the token and then posts the same request again once. Other
                // failures are only logged.
                if (statusCode == 401 && !initRetried) {
                    initRetried = true;
                    AsyncHttpUtils.ExchangeToken(EZCameraMainActivity.this);
                    initData(entId);
                } else {
                    initRetried = false;
                }

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                initRetried = false;
                // Only a 200 reply is parsed, and the lists change only when result equals
                // 10000001; any other reply leaves the current tabs as they are.
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String result = jsonObject.getString("result");
                        if (result.equalsIgnoreCase("10000001")) {
                            if (TITLES != null)
                                TITLES.clear();
                            GroupName.clear();
                            fragmentList.clear();
                            JSONArray rootArray = jsonObject.optJSONArray("root");

                            // Synthetic first tab with an empty pkId. With two groups in root, the
                            // pager gets three tabs: 全部 at 0 and the groups at 1 and 2.
                            CameraTitle camerTitleAll = new CameraTitle();
                            camerTitleAll.setEntId("");
                            camerTitleAll.setEmpId("");
                            camerTitleAll.setGroupName("全部");
                            camerTitleAll.setgLevel("");
                            camerTitleAll.setPkId("");
                            TITLES.add(camerTitleAll);
                            GroupName.add("全部");
                            if (rootArray != null && rootArray.length() > 0) {
                                for (int i = 0; i < rootArray.length(); i++) {
                                    CameraTitle camerTitle = new CameraTitle();
                                    JSONObject object = rootArray
                                            .optJSONObject(i);
                                    // Missing fields become empty strings. A root entry that is
                                    // not an object leaves object null. The resulting exception
                                    // goes to the generic catch before the adapter is notified,
                                    // leaving the lists partly refilled.
                                    String strEntId = object.optString(
                                            "entId", "");
                                    String strEmpId = object.optString(
                                            "empId", "");
                                    String strGroupName = object.optString(
                                            "groupName", "");
                                    String gLevel = object.optString("gLevel",
                                            "");
                                    String strPkId = object.optString("pkId",
                                            "");
                                    camerTitle.setEntId(strEntId);
                                    camerTitle.setEmpId(strEmpId);
                                    camerTitle.setGroupName(strGroupName);
                                    camerTitle.setgLevel(gLevel);
                                    camerTitle.setPkId(strPkId);
                                    TITLES.add(camerTitle);
                                    GroupName.add(strGroupName);
                                }
                            }

                            // One fragment per title, so getCount (from TITLES) and getItem (from
                            // fragmentList) agree. Each fragment gets its position i and its
                            // group's pkId.
                            for (int i = 0; i < TITLES.size(); i++) {
                                if (type == 0) {
                                    fragmentList.add(EZCameraListFragment
                                            .newInstance(i, TITLES.get(i).getPkId()));
                                } else {
                                    fragmentList
                                            .add(CameraListFragment
                                                    .newInstance(i, TITLES.get(
                                                                    i).getPkId(),
                                                            GroupName));
                                }
                            }
                            // notifyDataSetChanged makes the pager ask getItemPosition for each
                            // existing page; setViewPager then redraws the tab titles from the new
                            // list.
                            adapter.notifyDataSetChanged();
                            tabs.setViewPager(pager);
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

    /**
     * Serves the activity's lists to the ViewPager. It keeps a reference to the shared
     * fragmentList, but reads TITLES from the outer activity on every call.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {

        List<CameraTitle> titles;

        private List<Fragment> fragmentList;

        public MyPagerAdapter(FragmentManager fm, List<Fragment> fragmentList) {
            super(fm);
            this.fragmentList = fragmentList;
            this.titles = TITLES;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES.get(position).getGroupName();
        }

        @Override
        public int getCount() {
            return TITLES.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == ((Fragment) obj).getView();
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment tagged with
            // getItemId(position) is already in the manager. A page that survives a reload
            // therefore keeps its existing fragment rather than the newly built one.
            return fragmentList.get(position);
        }

        /**
         * Pages are keyed by their group's pkId, so after a reload a group keeps its page and a
         * new group gets a new one.
         */
        @Override
        public long getItemId(int position) {
            return TITLES.get(position).getPkId().hashCode();
        }

        @Override
        public int getItemPosition(Object object) {
            // Finds a page's new position through the groupId argument each fragment must carry. A
            // fragment whose group is gone gets POSITION_NONE and is removed. The 全部 page has an
            // empty pkId, so it maps back to 0, and with duplicate pkIds the first match wins.
            String groupId = ((Fragment) object).getArguments().getString("groupId");
            for (int i = 0; i < TITLES.size(); i++) {
                if (TITLES.get(i).getPkId().equals(groupId)) {
                    return i;
                }
            }
            return POSITION_NONE;
        }

    }

    /**
     * ViewPager切换监听方法
     */

    ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Remembers the selected group's pkId and makes the pager re-run getItemPosition for
            // its current pages.
            groupId = TITLES.get(position).getPkId();
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_wifi:
                Intent intent = new Intent(ezMain, SetupListActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_new:
                // Opens the device editor in add mode for the camera device type.
                Intent intentNew = new Intent(ezMain, EditSheBeiActivity.class);
                intentNew.putExtra("isAdd", true);
                intentNew.putExtra("type", Dictionary.SHEBEI_SHEXIANGTOU);
                startActivity(intentNew);
                break;
            default:
                break;
        }
    }

    /**
     * pkId of the last selected tab, empty until a page is selected; in this class only
     * mPageChangeListener writes it.
     */
    String groupId = "";

    /**
     * Dialog 1 is shown by EZCameraListFragment's delete button for the device it parked in
     * EzvizApplication.deviceInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != 1) {
            return super.onCreateDialog(id);
        }
        return new AlertDialog.Builder(this).setTitle("提示").setMessage("确定要删除该摄像头吗？")
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The device is read when confirm is clicked, not when the dialog is
                        // built. A dialog the activity reuses therefore acts on whichever device
                        // was parked most recently.
                        deleteCamera(EzvizApplication.deviceInfo.getDeviceSerial());
                    }
                }).setNegativeButton(R.string.cancel, null).create();
    }

    /**
     * Posts the device serial to the delete endpoint. Unlike initData, the success handler does
     * not check the status code. A body that is not JSON is only logged, and a non-matching result
     * shows the server's message, which is empty text when the reply has none.
     */
    private void deleteCamera(final String deviceSerial) {
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        RequestParams params = new RequestParams();
        params.put("deviceSerial", deviceSerial);
        client.post(ContentLink.URL_PATH + "/phone/deleteSysEyeCamera.action", params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // Same once-only 401 retry as initData, using its own flag.
                if (statusCode == 401 && !deleteRetried) {
                    deleteRetried = true;
                    AsyncHttpUtils.ExchangeToken(EZCameraMainActivity.this);
                    deleteCamera(deviceSerial);
                } else {
                    deleteRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                deleteRetried = false;
                try {
                    JSONObject jsonObject = new JSONObject(new String(responseBody));
                    if ("10000001".equals(jsonObject.getString("result"))) {
                        ToastUtils.showToast(EZCameraMainActivity.this, "删除成功！");
                        // Reloads the lists that are on screen.
                        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                            // instanceof also skips null entries in the manager's list; only
                            // EZCameraListFragment pages are refreshed.
                            if (fragment instanceof EZCameraListFragment) {
                                ((EZCameraListFragment) fragment).refreshButtonClicked();
                            }
                        }
                    } else {
                        ToastUtils.showToast(EZCameraMainActivity.this, jsonObject.optString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
