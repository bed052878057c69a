/*
 * Hosts the app's bottom-tab home screen and its session startup: onCreate restores the server
 * URL, signs the user in again with stored credentials or a stored token, and only on success
 * builds the tabs, connects the instant-messaging client and loads group names. setTabSelect swaps
 * one cached fragment into the content area per tab, and resetTab clears the previous highlight.
 * Group data, the enterprise group id and operation logs come from HTTP calls, each with its own
 * flag that allows one token exchange and one resend after a 401. IM listeners route connection
 * changes and group notices back here; the notices pass through a Handler to become toasts and
 * cache refreshes.
 */
package cn.nj.suberbtechoa.main;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.BaseMainActivity;
import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.EzvizApplication;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.address.fragment.AddressBook_F;
import cn.nj.suberbtechoa.login.LoginActivity;
import cn.nj.suberbtechoa.login.SassLoginActivity;
import cn.nj.suberbtechoa.main.fragment.FragmentActivityUtil;
import cn.nj.suberbtechoa.main.fragment.MainFragment;
import cn.nj.suberbtechoa.main.fragment.MyFragment;
import cn.nj.suberbtechoa.main.fragment.WorkFragment;
import cn.nj.suberbtechoa.model.EnterpriceInfo;
import cn.nj.suberbtechoa.model.LocLatLng;
import cn.nj.suberbtechoa.model.TermTimeInfo;
import cn.nj.suberbtechoa.my.AlterPwdActivity;
import cn.nj.suberbtechoa.notice.fragment.NoticeType_F;
import cn.nj.suberbtechoa.notice.fragment.Notice_F;
import cn.nj.suberbtechoa.timechk.OfficePlace;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.FileUtil;
import cn.nj.suberbtechoa.utils.GetServerTime;
import cn.nj.suberbtechoa.utils.GetToken;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.PathUtil;
import cn.nj.suberbtechoa.utils.SharedPerferenceUtil;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.utils.UserLoginUtil;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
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
 * The activity both shows the tabs and owns the IM listeners; it registers itself as
 * FragmentActivityUtil.mainActivity, which the dialogs, GetToken and the static operation-log call
 * then use.
 */
public class MainActivity extends BaseMainActivity implements View.OnClickListener {

    /**
     * Static, so it outlives this activity: set to true by the connect callback in linkRongCloud
     * and to false by its error callback, while a token rejection leaves it as it was.
     */
    public static boolean isConnection = false;

    /**
     * Each tab fragment is created on its first selection and kept here, so later selections reuse
     * the same instance with setTabSelect.
     */
    private Fragment addressBook_F;
    private Fragment main_F;
    private Fragment work_F,work2_F,work3_F;
    private Fragment my_F;
    private Fragment notice_F;
    private Fragment noticeType_F;

    // 广播接收者
    NetReceiver mReceiver = new NetReceiver();
    /**
     * Gets CONNECTIVITY_ACTION added in initView, and the receiver is registered with it only
     * there.
     */
    IntentFilter mFilter = new IntentFilter();

    /**
     * Filled from the "my_user_code" preference in initView, so it is still empty until a login
     * callback has run initView.
     */
    String gUsrCode = "";
    private String gEnterpriseId;
    private String strUsrId;
    private Dialog myDlg2;
    private Dialog myDlg3;

    private RelativeLayout mRlTab1;
    private RelativeLayout mRlTab2;
    private RelativeLayout mRlTab4;
    private RelativeLayout mRlTab3;
    private RelativeLayout mRlTab5;
    private ImageView mIvTab1;
    private ImageView mIvTab2;
    private ImageView mIvTab3;
    private ImageView mIvTab4;
    private ImageView mIvTab5;
    private TextView mTvTab1;
    private TextView mTvTab2;
    private TextView mTvTab3;
    private TextView mTvTab4;
    private TextView mTvTab5;
    private TextView tvBudge;

    /**
     * Read from "last_user_code" in onCreate and passed to the token auto-login.
     */
    String lastUsrCode;


    /**
     * Stays 0 when the stored role id is an empty string; otherwise initView sets it from
     * Integer.parseInt.
     */
    private int iEmployeeRoleID=0;

    /**
     * Time in milliseconds of the last back press that showed the exit hint; 0 means none yet.
     */
    private long exitTime = 0;
    private boolean isweihu;
    /**
     * Each of these three flags guards one request method so a 401 leads to only one resend; a
     * success or any other failure clears it so the next call can retry again.
     */
    private boolean groupDataRetried = false;
    private boolean entGroupIdRetried = false;
    private boolean groupDataForRefreshRetried = false;
    /**
     * Static because savePhoneOperatelog is static, so one flag is shared by every log call in
     * flight, not kept per activity.
     */
    private static boolean operateLogRetried = false;

    /**
     * The order matters: the URL is fixed first so every later request uses it, then the login
     * runs, and the tab views exist only after a login callback calls initView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 最顶部占位白色视图是否显示 ，默认是显示，false不显示
        setStatusBarPlaceVisible(false);
        // 顶部状态栏颜色视图设置，默认背景色为全画面白色背景，false:字体黑色，true:字体白色
        // 底色黑，字体白
        setViewColorStatusBar(false, getResources().getColor(
                R.color.syscolor));
        setContentView(R.layout.activity_main);
        // Lets network and disk work run on the main thread without StrictMode flagging it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Set before any dialog or static helper reads it, since they inflate views and build HTTP
        // clients from this reference.
        FragmentActivityUtil.mainActivity = this;
        // With no stored "s_url" the current ContentLink.URL_PATH comes back and is written
        // straight back; a stored empty string leaves URL_PATH as it is and is then replaced by it
        // in the preferences.
        SharedPreferences spConfig = getSharedPreferences("url", MODE_PRIVATE);
       String  s_url=spConfig.getString("s_url",ContentLink.URL_PATH);
        if(!"".equals(s_url)){
            ContentLink.URL_PATH=s_url;
        }

        SharedPreferences.Editor editor = spConfig.edit();
        editor.putString("s_url", ContentLink.URL_PATH);
        editor.commit();

        // Loads the saved enterprise object; the "不再提醒" button later seeds a new term-time record
        // from its term time.
        mEnterpriceInfo = (EnterpriceInfo) SharedPerferenceUtil.readObject(this, SharedPerferenceUtil.QIYEINFO, SharedPerferenceUtil.QIYEINFO_OBJ);


        SharedPreferences spUsr = getSharedPreferences("myuser", MODE_PRIVATE);
        lastUsrCode=spUsr.getString("last_user_code","");
        // 1 selects the credential login and 2 the token login; any other value, including the
        // default 0, starts no login, so initView, the IM connection and the group load never run
        // from here.
        loginType=spUsr.getInt("LoginType",0);

        RequestParams params = new RequestParams();
        // The stored user name and password are reused for the silent login, and initView later
        // compares the stored password with "123456".
        String code = spUsr.getString("my_user_name", "");
        String pwd = spUsr.getString("my_password", "");
        String strEnterpriseId = spUsr.getString("my_enterprise_id", "");
        gEnterpriseId=strEnterpriseId;
        strUsrId = spUsr.getString("my_user_id", "");
        isweihu = spUsr.getBoolean("weihu",false);
        boolean isweihuyuan = spUsr.getBoolean("weihu",false);

        // The token login reads its user id and token from the "jsessionid" preferences.
        SharedPreferences spSession = getSharedPreferences("jsessionid", MODE_PRIVATE);
        String  LoginTokenUserId =spSession.getString("LoginTokenUserId","");
        String  LoginToken =spSession.getString("LoginToken","");
        if (loginType==1) {
            UserLoginUtil.Login(MainActivity.this,null, code, pwd, isweihuyuan, new UserLoginUtil.UserLoginAfter() {
                @Override
                public void onSuccess(int statusCode, byte[] responseBody) {
                    // initView must run before GetGroupData: it sets gUsrCode from the
                    // preferences, and the group request sends that code as emp_code.
                    initView(); // 初始化主页面
                    // 创建做根目录
                    FileUtil.createDir(PathUtil.appDownPath);
                    FileUtil.createDir(PathUtil.appTempPath);

                    SharedPreferences sp = getSharedPreferences("imtoken", MODE_PRIVATE);
                    String strIMToken = sp.getString("my_token_value", "");
                    // The IM token is read from the "imtoken" preferences at this moment; an empty
                    // string is passed on as it is.
                    linkRongCloud(strIMToken);
                    GetGroupData(gUsrCode);

                    RongIM.setOnReceiveMessageListener(receiveMessagListener);


                }

                @Override
                public void onError(String errorMessage) {


                    // A rejected login sends the user back to the credential login screen as the
                    // only activity left in a new task, then closes this one.
                    Intent t = new Intent(MainActivity.this, LoginActivity.class);
                    t.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(t);
                    finish();

                    //清空用户信息
                    SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
                    // The "myuser" preferences are cleared, but the current user code is written
                    // back as "last_user_code" so the next login can use it.
                    String strUsrCode = sp.getString("my_user_code", "");

                    SharedPreferences.Editor editor = sp.edit();
                    editor.clear();
                    editor.putString("last_user_code", strUsrCode);
                    editor.commit();
                }

                // onFail does nothing, so the main screen stays without tabs when the login
                // request fails.
                @Override
                public void onFail(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                }

            });
        }else if(loginType==2){
            // Same success path as the credential login; only the call and, on error, the login
            // screen differ (SassLoginActivity).
            UserLoginUtil.sassAutoLogin(this,LoginTokenUserId,LoginToken,lastUsrCode,new UserLoginUtil.UserLoginAfter() {
                @Override
                public void onSuccess(int statusCode, byte[] responseBody) {
                    initView(); // 初始化主页面
                    // 创建做根目录
                    FileUtil.createDir(PathUtil.appDownPath);
                    FileUtil.createDir(PathUtil.appTempPath);

                    SharedPreferences sp = getSharedPreferences("imtoken", MODE_PRIVATE);
                    String strIMToken = sp.getString("my_token_value", "");
                    linkRongCloud(strIMToken);
                    GetGroupData(gUsrCode);

                    RongIM.setOnReceiveMessageListener(receiveMessagListener);

                }
                @Override
                public void onError(String errorMessage) {
                    // The error path here is the same as for the credential login, with the same
                    // clearing that keeps only "last_user_code".
                    Intent t = new Intent(MainActivity.this, SassLoginActivity.class);
                    t.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(t);
                    finish();

                    //清空用户信息
                    SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
                    String strUsrCode = sp.getString("my_user_code", "");

                    SharedPreferences.Editor editor = sp.edit();
                    editor.clear();
                    editor.putString("last_user_code", strUsrCode);
                    editor.commit();
                }

                @Override
                public void onFail(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                }
            });
        }



        // Runs on every start whatever the login type or result, using the stored user id; both
        // callbacks are empty.
        OfficePlace.getOfficePlace(this,strUsrId,new OfficePlace.Befor(){

            @Override
            public void onSucces() {

            }

            @Override
            public void onError() {

            }});

    }

    // 显示周期提示
    private  void showNoticeDialog(final int type, String title, String content) {
        // 创建提示对话框
        View view_custom_dlg = LayoutInflater.from(
                FragmentActivityUtil.mainActivity).inflate(R.layout.item_dialog_update,
                null);
        // Built on FragmentActivityUtil.mainActivity and kept in myDlg2 so onDestroy can dismiss
        // it if it is still showing.
        myDlg2 = new Dialog(FragmentActivityUtil.mainActivity,
                R.style.mydialog);
        myDlg2.setContentView(view_custom_dlg);

        Window dialogWindow = myDlg2.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();

        dialogWindow.setGravity(Gravity.CENTER); // 此处可以设置dialog显示的位置为居中
        lp.x = 0; // 新位置X坐标
        lp.y = 0; // 新位置Y坐标

        // The title and content views are filled after show(), which is possible because the view
        // is already set as the dialog's content.
        myDlg2.show(); // 显示
        TextView txtTitle = (TextView) view_custom_dlg
                .findViewById(R.id.title);
        txtTitle.setText(title);


        TextView txtcontent = (TextView) view_custom_dlg
                .findViewById(R.id.content);
        txtcontent.setText(content);

        Button btnClose = (Button) view_custom_dlg
                .findViewById(R.id.btn_cancel);
        btnClose.setText("知道了");
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                myDlg2.dismiss();
            }
        });

        Button btndownload = (Button) view_custom_dlg
                .findViewById(R.id.btn_download);
        btndownload.setText("不再提醒");
        // "不再提醒" stores a flag in the saved TermTimeInfo: type 3 turns off the expiry reminder and
        // -4 the near-expiry reminder; any other type only closes the dialog.
        btndownload.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("DefaultLocale")
            public void onClick(View v) {
                myDlg2.dismiss();

                TermTimeInfo mTermTime = new TermTimeInfo();
                TermTimeInfo mTime = (TermTimeInfo) SharedPerferenceUtil
                        .readObject(MainActivity.this, SharedPerferenceUtil.ISGUOQI,
                                SharedPerferenceUtil.TERMTIME);
                // When nothing is stored yet, a record is made from the enterprise term time with
                // both reminder flags on, and the chosen flag is then turned off in it.
                if (mTime == null) {
                    mTime = new TermTimeInfo();
                    mTermTime.setNowTermTime(mEnterpriceInfo.getTermTime());
                    mTermTime.setToast(true);
                    mTermTime.setGuoQiToast(true);
                    mTime = mTermTime;
                }
                // The record is saved only for types 3 and -4, so the other flag keeps its stored
                // value.
                if (type == 3) {
                    mTime.setGuoQiToast(false);
                    SharedPerferenceUtil.saveObject(MainActivity.this, mTime,
                            SharedPerferenceUtil.ISGUOQI, SharedPerferenceUtil.TERMTIME);
                }else if(type == -4){
                    mTime.setToast(false);
                    SharedPerferenceUtil.saveObject(MainActivity.this, mTime,
                            SharedPerferenceUtil.ISGUOQI, SharedPerferenceUtil.TERMTIME);
                }
            }
        });

    }

    // 显示密码通知
    private void showNoticeDialog2(String title, String content) {
        // Uses the same layout as the term dialog but keeps its own field, myDlg3, so both can be
        // open and both get dismissed in onDestroy.
        View view_custom_dlg = LayoutInflater.from(FragmentActivityUtil.mainActivity).inflate(R.layout.item_dialog_update,null);
        myDlg3 = new Dialog(FragmentActivityUtil.mainActivity, R.style.mydialog);
        myDlg3.setContentView(view_custom_dlg);

        Window dialogWindow = myDlg3.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();

        dialogWindow.setGravity(Gravity.CENTER); // 此处可以设置dialog显示的位置为居中
        lp.x = 0; // 新位置X坐标
        lp.y = 0; // 新位置Y坐标

        myDlg3.show(); // 显示
        TextView txtTitle = (TextView) view_custom_dlg
                .findViewById(R.id.title);
        txtTitle.setText(title);

        TextView txtcontent = (TextView) view_custom_dlg
                .findViewById(R.id.content);
        txtcontent.setText(content);

        Button btnClose = (Button) view_custom_dlg
                .findViewById(R.id.btn_cancel);
        btnClose.setText("暂时忽略");
        // "暂时忽略" stores isDefaultPswDialogShow = false, so the check in initView fails on later
        // starts and the dialog stays hidden.
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                myDlg3.dismiss();
                SharedPreferences spUsr = getSharedPreferences("myuser", MODE_PRIVATE);
                spUsr.edit().putBoolean("isDefaultPswDialogShow", false).commit();
            }
        });

        Button btndownload = (Button) view_custom_dlg
                .findViewById(R.id.btn_download);
        btndownload.setText("修改密码");
        // "修改密码" opens the password screen without changing the flag, so the dialog shows again
        // next start if the stored password still matches.
        btndownload.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("DefaultLocale")
            public void onClick(View v) {
                myDlg3.dismiss();

                Intent intent = new Intent(MainActivity.this, AlterPwdActivity.class);
                startActivity(intent);

            }
        });   }

    // 初始化界面
    private void initView() {

        // 获取服务器时间，显示周期到期前几天提醒
        GetServerTime.isAmonth(this, gEnterpriseId, new GetServerTime.AMonth() {
            @Override
            public void onSuccess(int type, String termDate) {
                // Only type 3 and type -4 from GetServerTime bring up a dialog; any other type
                // shows nothing.
                if ( type == 3) {
                    showNoticeDialog(type, "账号到期提醒",
                            "该账号已过期，部分功能将不能正常使用！");
                } else if (type == -4) {
                    // Keeps only the text before the first space, so a date with a time part after
                    // it is shown as the date alone.
                    String term=termDate.split(" ")[0];
                    showNoticeDialog(type, "账号到期提醒", "该账号到"+term+"到期！为了不影响使用，请尽快联系客服人员！");
                }

            }
        });

        // 判断是否使用默认密码，显示修改密码通知
        SharedPreferences spUsr = getSharedPreferences("myuser", MODE_PRIVATE);
        // Both conditions must hold: the flag, which is true when unset, and a stored password
        // equal to "123456".
        if (spUsr.getBoolean("isDefaultPswDialogShow", true)
                && spUsr.getString("my_password", "").equals("123456")) {
            showNoticeDialog2(
                    "温馨提示",
                    "初始密码不安全,请去修改密码");
        }

        // Registered only here, which is why onDestroy has to cope with a receiver that was never
        // registered.
        mFilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        this.registerReceiver(mReceiver, mFilter);

        mRlTab1 = (RelativeLayout) findViewById(R.id.rl_tab1);
        mRlTab1.setOnClickListener(this);
        mRlTab2 = (RelativeLayout) findViewById(R.id.rl_tab2);
        mRlTab2.setOnClickListener(this);
        mRlTab3 = (RelativeLayout) findViewById(R.id.rl_tab3);
        mRlTab3.setOnClickListener(this);
        mRlTab4 = (RelativeLayout) findViewById(R.id.rl_tab4);
        mRlTab4.setOnClickListener(this);
        mRlTab5 = (RelativeLayout) findViewById(R.id.rl_tab5);
        mRlTab5.setOnClickListener(this);

        mTvTab1 = (TextView) findViewById(R.id.tv_tab1);
        mTvTab2 = (TextView) findViewById(R.id.tv_tab2);
        mTvTab3 = (TextView) findViewById(R.id.tv_tab3);
        mTvTab4 = (TextView) findViewById(R.id.tv_tab4);
        mTvTab5 = (TextView) findViewById(R.id.tv_tab5);

        mIvTab1 = (ImageView) findViewById(R.id.iv_tab1);
        mIvTab2 = (ImageView) findViewById(R.id.iv_tab2);
        mIvTab3 = (ImageView) findViewById(R.id.iv_tab3);
        mIvTab4 = (ImageView) findViewById(R.id.iv_tab4);
        mIvTab5 = (ImageView) findViewById(R.id.iv_tab5);

        // 扩展的徽章view
        tvBudge = (TextView) findViewById(R.id.tv_budge);


        // Role id parsing uses Integer.parseInt, so a non-empty value that is not a number throws
        // out of initView before the tabs are selected.
        SharedPreferences spUser = getSharedPreferences("myuser", MODE_PRIVATE);
        String strUsrCode = spUser.getString("my_user_code", "");
        gUsrCode = strUsrCode;
        String strEmployeeRoleID = spUser.getString("my_employee_role_id", "");
        if (!strEmployeeRoleID.equalsIgnoreCase("")) {
            iEmployeeRoleID = Integer.parseInt(strEmployeeRoleID);
        }



        // works
        if ("WEB".equals("")) {
            mRlTab1.setVisibility(View.VISIBLE);
            mRlTab2.setVisibility(View.GONE);
            mRlTab3.setVisibility(View.VISIBLE);
            mRlTab4.setVisibility(View.VISIBLE);
            mRlTab5.setVisibility(View.VISIBLE);
        } else {
            mRlTab1.setVisibility(View.VISIBLE);
            // When the "weihu" flag is set only tabs 1 and 3 are visible; otherwise all five are.
            if(isweihu){
                mRlTab2.setVisibility(View.GONE);
                mRlTab4.setVisibility(View.GONE);

                mRlTab5.setVisibility(View.GONE);
            }else {
                mRlTab2.setVisibility(View.VISIBLE);
                mRlTab4.setVisibility(View.VISIBLE);

                mRlTab5.setVisibility(View.VISIBLE);
            }

            mRlTab3.setVisibility(View.VISIBLE);
        }
        if ("WEB".equals("")) {
            setTabSelect(5);
        } else {
            // The first tab follows the same flag: index 3 shows the work fragment for "weihu"
            // users, and index 7 shows the main fragment for everyone else.
            if(isweihu){
                setTabSelect(3);
            }else {
                setTabSelect(7);
            }

        }

       // Fetches the enterprise group id and stores it as "entGroup_id" for other screens to read.
       setEntGroupId();

        // The status listener is set here and cleared in onDestroy, so it only exists while a
        // successful login has built this screen.
        RongIM.setConnectionStatusListener(listener);
        RongIM.getInstance().enableUnreadMessageIcon(true);

    }
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the reflection in closeAndroidPDialog is repeated each time the
        // screen comes back.
        closeAndroidPDialog();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing both IM listeners keeps the client from calling into an activity that is gone.
        RongIM.setOnReceiveMessageListener(null);
        RongIM.setConnectionStatusListener(null);
        if (mReceiver != null) {
            try {
                unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                // This message appears when initView never ran, such as after a login error or an
                // unknown login type; other IllegalArgumentExceptions are thrown again.
                if (e.getMessage().contains("Receiver not registered")) {

                } else {
                    throw e;
                }
            }
        }
        // Open dialogs are dismissed so their windows are not leaked when the activity is
        // destroyed.
        if (myDlg2 != null && myDlg2.isShowing()) {
            myDlg2.dismiss();
        }
        if (myDlg3 != null && myDlg3.isShowing()) {
            myDlg3.dismiss();
        }
    }


    @Override
    public void onClick(View v) {
        // Maps each tab view to a setTabSelect index: tab1 to 0, tab2 to 5, tab3 to 2, tab4 to 6
        // and tab5 to 7, with the status bar style set per tab.
        switch (v.getId()) {
            case R.id.rl_tab1:
                // 视屏模块是否发起请求
                EzvizApplication.isReq=false;
                setStatusBarPlaceVisible(true);
                setViewColorStatusBar(true, 0);
                setTabSelect(0);

                break;
            // Unlike the other tabs, this branch leaves EzvizApplication.isReq unchanged.
            case R.id.rl_tab2:
                setStatusBarPlaceVisible(true);
                // 底色白，字体黑
                setViewColorStatusBar(true, 0);
                setTabSelect(5);

                break;
            case R.id.rl_tab3:
                EzvizApplication.isReq=false;
                setStatusBarPlaceVisible(false);

                setViewColorStatusBar(true, 0);
                setTabSelect(2);
                break;
            case R.id.rl_tab4:
                EzvizApplication.isReq=false;
                setStatusBarPlaceVisible(true);
                setViewColorStatusBar(true, 0);
                setTabSelect(6);

                break;
            case R.id.rl_tab5:
                EzvizApplication.isReq=false;
                setTabSelect(7);
                setStatusBarPlaceVisible(false);
                setViewColorStatusBar(false, 0);



                break;

            default:
                break;
        }
    }

    /**
     * Requires initView to have run, since resetTab and the highlight steps use tab views that are
     * only looked up there.
     */
    public void setTabSelect(int index) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Every tab is reset to normal first, so only the tab chosen below keeps the pressed icon
        // and text color.
        resetTab();
        switch (index) {
            // Indexes 0, 3 and 4 all show the same cached work fragment and highlight tab 1; both
            // arms of the literal check create a WorkFragment.
            case 0:
                if (work_F == null) {
                    if ("WEB".equals("")) {
                        work_F = new WorkFragment();
                    } else {
                        work_F = new WorkFragment();
                    }

                }
                transaction.replace(R.id.content, work_F);
                mIvTab1.setImageResource(R.drawable.icon_work_pressed);
                mTvTab1.setTextColor(getResources().getColor(R.color.tab_text_press));
                break;
            case 1:
                if (notice_F == null) {
                    notice_F = new Notice_F();
                }
                transaction.replace(R.id.content, notice_F);
                mIvTab2.setImageResource(R.drawable.icon_notice_pressed);
                mTvTab2.setTextColor(getResources().getColor(R.color.tab_text_press));
                break;
            // Same outcome as index 0.
            case 4:
                if (work_F == null) {
                    if ("WEB".equals("")) {
                        work_F = new WorkFragment();
                    } else {
                        work_F = new WorkFragment();
                    }

                }
                transaction.replace(R.id.content, work_F);
                mIvTab1.setImageResource(R.drawable.icon_work_pressed);
                mTvTab1.setTextColor(getResources().getColor(R.color.tab_text_press));
                break;
            // Index 5 shows the notice-type fragment while index 1 shows the notice fragment; both
            // highlight tab 2, and onClick uses 5.
            case 5:
                if (noticeType_F== null) {
                    noticeType_F = new NoticeType_F();
                }
                transaction.replace(R.id.content, noticeType_F);
                mIvTab2.setImageResource(R.drawable.icon_notice_pressed);
                mTvTab2.setTextColor(getResources().getColor(R.color.tab_text_press));
                break;
            // Index 6 shows the address-book fragment and highlights tab 4.
            case 6:
                if (addressBook_F == null) {
                    addressBook_F = new AddressBook_F();
                }
                transaction.replace(R.id.content, addressBook_F);
                mIvTab4.setImageResource(R.drawable.icon_address_pressed);
                mTvTab4.setTextColor(getResources().getColor(R.color.tab_text_press));
                break;
            // Index 7 shows the main fragment and highlights tab 5; initView selects it for
            // non-"weihu" users.
            case 7:
                if (main_F == null) {
                    main_F = new MainFragment();
                }
                transaction.replace(R.id.content, main_F);
                mIvTab5.setImageResource(R.drawable.icon_home_pressed);
                mTvTab5.setTextColor(getResources().getColor(R.color.tab_text_press));
                break;
            case 2:
                if (my_F == null) {
                    my_F = new MyFragment();
                }
                transaction.replace(R.id.content, my_F);
                mIvTab3.setImageResource(R.drawable.icon_my_pressed);
                mTvTab3.setTextColor(getResources().getColor(R.color.tab_text_press));
                break;
            // Index 3 is what initView selects for "weihu" users.
            case 3:
                if (work_F == null) {
                    if ("WEB".equals("")) {
                        work_F = new WorkFragment();
                    } else {
                        work_F = new WorkFragment();
                    }

                }
                transaction.replace(R.id.content, work_F);
                mIvTab1.setImageResource(R.drawable.icon_work_pressed);
                mTvTab1.setTextColor(getResources().getColor(R.color.tab_text_press));
                break;


            // Any other index commits an empty transaction: the old fragment stays, but every tab
            // is left unhighlighted.
            default:
                break;
        }
        // replace removes the current fragment's view, but the instance stays in its field, so the
        // same object returns on the next selection.
        transaction.commit();
    }

    /**
     * Sets all five icons to their normal drawables and all five labels to tab_text; setTabSelect
     * then presses one of them.
     */
    private void resetTab() {
        // work
        mIvTab1.setImageResource(R.drawable.icon_work_normal);
        // notice
        mIvTab2.setImageResource(R.drawable.icon_notice_normal);
        // my
        mIvTab3.setImageResource(R.drawable.icon_my_normal);
        // 通讯录
        mIvTab4.setImageResource(R.drawable.icon_address_normal);
        // 主页
        mIvTab5.setImageResource(R.drawable.icon_home_normal);

        mTvTab1.setTextColor(getResources()
                .getColor(R.color.tab_text));
        mTvTab2.setTextColor(getResources()
                .getColor(R.color.tab_text));
        mTvTab3.setTextColor(getResources()
                .getColor(R.color.tab_text));
        mTvTab4.setTextColor(getResources()
                .getColor(R.color.tab_text));
        mTvTab5.setTextColor(getResources()
                .getColor(R.color.tab_text));
    }

    /**
     * 隐藏fragment
     *
     * @param transaction2
     *            Fragment事务
     */
    private void hideTab(FragmentTransaction transaction2) {
        // Hides each listed fragment that is not null in the given transaction; the caller has to
        // commit it.
        if (work_F != null) {
            transaction2.hide(work_F);
        }
        if (notice_F != null) {
            transaction2.hide(notice_F);
        }
        if (my_F != null) {
            transaction2.hide(my_F);
        }
        if (work2_F != null) {
            transaction2.hide(work2_F);
        }
        if (work3_F != null) {
            transaction2.hide(work3_F);
        }
    }

    // 拦截系统返回键：连按两次回到桌面
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of the back key is handled here; key-ups and other keys go on to
        // super.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

            // Example: exitTime starts at 0, so a press at 10000 ms shows the hint and stores
            // 10000; a second press at 11500 ms is 1500 ms later, under 2000, and goes to the home
            // screen.
            if (System.currentTimeMillis() - exitTime > 2000) {
                ToastUtils.showToast(MainActivity.this, "再按一次退出程序");
                exitTime = System.currentTimeMillis();
            } else {

                // Going to the home screen sends the app to the background without finishing this
                // activity.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            }

            // Returning without calling super keeps the back press from reaching the default
            // handling, so it never finishes the activity.
            return false;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Replaced by a new list each time GetGroupData gets a non-empty group array, and read by the
     * group info provider whenever it is asked.
     */
    private List<Map<String,String>>groupData=null;

    /**
     * Read from "LoginType" in onCreate; it decides which auto-login runs.
     */
    private int loginType=0;
    // 获取群组信息
    private void GetGroupData(final String parmEmpCode) {
        // Loads the user's groups, puts each one into the IM group cache, and installs a provider
        // that answers group lookups from this list.
        AsyncHttpUtils client = new AsyncHttpUtils(MainActivity.this);
        String url = ContentLink.URL_PATH + "/phone/showGroup.action";
        RequestParams params = new RequestParams();
        // parmEmpCode is gUsrCode, which initView sets, so this must be called after initView.
        params.put("emp_code", parmEmpCode);
        client.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // A 401 exchanges the token and then sends the same request again once; a second
                // 401 in a row is not resent.
                if (statusCode == 401 && !groupDataRetried) {
                    groupDataRetried = true;
                    AsyncHttpUtils.ExchangeToken(MainActivity.this);
                    GetGroupData(parmEmpCode);
                } else {
                    // A second 401 in a row, or any other failure, clears the flag so the next
                    // call may retry again.
                    groupDataRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                // Any success clears the retry flag, whatever the body holds.
                groupDataRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String strCode = jsonObject.getString("result");
                        // Only the result code "10000001" is processed; any other code leaves
                        // groupData and the provider as they were.
                        if (strCode.equalsIgnoreCase("10000001")) {
                            // A missing "root" array gives null here, and the NullPointerException
                            // from length() is caught by the generic catch below and only printed.
                            JSONArray jsonArray = jsonObject.optJSONArray("root");
                            int iArrSize = jsonArray.length();

                            // An empty array leaves groupData as it was (null at first) and
                            // installs no provider.
                            if (iArrSize != 0) {
                                groupData=new ArrayList<Map<String,String>>();
                                for (int i = 0; i < iArrSize; i++) {
                                    JSONObject jsonItem = jsonArray.optJSONObject(i);
                                    String strGroupId=jsonItem.optString("pkId");
                                    String strGroupName=jsonItem.optString("group_name");
                                    Map<String,String>map=new HashMap<String,String>();
                                    map.put("group_id",strGroupId);
                                    map.put("group_name",strGroupName);
                                    // 刷新缓存数据
                                    RongIM.getInstance().refreshGroupInfoCache(new Group(strGroupId, strGroupName, null));
                                    // Each entry maps "group_id" to the item's pkId and
                                    // "group_name" to its group_name; a missing field becomes an
                                    // empty string through optString.
                                    groupData.add(map);
                                }

                                // 按群组id提供群组信息
                                RongIM.setGroupInfoProvider(new RongIM.GroupInfoProvider() {
                                    // Linear search over the group list loaded at startup. If
                                    // several entries share an id, the last match wins. If none
                                    // matches, null is returned; an
                                    // empty list never reaches here, because the provider is only
                                    // set when iArrSize != 0.
                                    @Override
                                    public Group getGroupInfo(String groupId) {
                                        // Reads the groupData field each time it is called, so a
                                        // later successful load changes its answers without
                                        // installing the provider again.
                                        int iArrSize = groupData.size();
                                        int result=-1;
                                        for (int i = 0; i < iArrSize; i++) {
                                            String strid=groupData.get(i).get("group_id");
                                            if(strid.equals(groupId)){
                                                result=i;
                                            }
                                        }
                                        if(result<0){
                                            return null;
                                        }
                                       return new Group(groupData.get(result).get("group_id"),groupData.get(result).get("group_name"),null);
                                    }}, true);


                            }
                        } else {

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
    // 获取组织id
    private void setEntGroupId() {
        // Fetches the enterprise's group record and stores its pkId as "entGroup_id" in the
        // "myuser" preferences.
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH
                + "/phone/enterprise/entGroup.action";
        final SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
        String strEnterpriseId = sp.getString("my_enterprise_id", "");

        RequestParams params = new RequestParams();
        // The stored enterprise id is sent as pkId; an unset one is sent as an empty string.
        params.put("pkId", strEnterpriseId);
        client.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // The same one-resend-after-401 rule as in GetGroupData, with its own flag.
                if (statusCode == 401 && !entGroupIdRetried) {
                    entGroupIdRetried = true;
                    AsyncHttpUtils.ExchangeToken(MainActivity.this);
                    setEntGroupId();
                } else {
                    entGroupIdRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                entGroupIdRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String strCode = jsonObject.getString("result");
                        if (strCode.equalsIgnoreCase("10000001")) {
                            // The "root" of this reply is an object, not an array; when it is
                            // missing, the null access is caught below and nothing is stored.
                            JSONObject jsonArray = jsonObject.optJSONObject("root");
                            String entGroupId=jsonArray.optString("pkId");

                            SharedPreferences sp=getSharedPreferences("myuser", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            // Written only when the result code is "10000001", so on any other
                            // code the value stored before is kept.
                            editor.putString("entGroup_id", entGroupId);
                            editor.commit();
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
    // 用token连接融云
    private void linkRongCloud(String parmToken) {
        // The outcome only updates isConnection; no retry is made here, and reconnects come from
        // the status listener.
        RongIM.connect(parmToken, new RongIMClient.ConnectCallback() {
            @Override
            public void onTokenIncorrect() {
                // A token rejection is only logged and leaves isConnection unchanged.
                Log.d("融云", "onTokenIncorrect::::::");
            }

            @Override
            public void onSuccess(String userid) {
                Log.d("融云用户id", "融云用户id=" + userid);
                isConnection = true;
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                Log.d("融云", "融云错误码" + errorCode);
                isConnection = false;
            }
        });
    }

    // 根据群组，刷新数据
    private void GetGroupDataFroRefrace(final String parmEmpCode, final String targetId) {
        // Fetches the full group list again but refreshes only the cache entry whose pkId equals
        // targetId.
        AsyncHttpUtils client = new AsyncHttpUtils(MainActivity.this);
        String url = ContentLink.URL_PATH + "/phone/showGroup.action";
        RequestParams params = new RequestParams();
        params.put("emp_code", parmEmpCode);
        client.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // Its own retry flag, following the same one-resend rule as the other requests.
                if (statusCode == 401 && !groupDataForRefreshRetried) {
                    groupDataForRefreshRetried = true;
                    AsyncHttpUtils.ExchangeToken(MainActivity.this);
                    GetGroupDataFroRefrace(parmEmpCode, targetId);
                } else {
                    groupDataForRefreshRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                groupDataForRefreshRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String strCode = jsonObject.getString("result");
                        if (strCode.equalsIgnoreCase("10000001")) {
                            // groupData is not updated here, so the group info provider still
                            // answers from the list GetGroupData stored.
                            JSONArray jsonArray = jsonObject.optJSONArray("root");
                            int iArrSize = jsonArray.length();
                            if (iArrSize != 0) {
                                for (int i = 0; i < iArrSize; i++) {
                                    JSONObject jsonItem = jsonArray.optJSONObject(i);
                                    String strGroupId=jsonItem.optString("pkId");
                                    String strGroupName=jsonItem.optString("group_name");
                                    // 刷新缓存数据
                                    if(targetId.equals(strGroupId)){
                                        // Runs only for the matching group; if no pkId equals
                                        // targetId, no cache entry changes.
                                        RongIM.getInstance().refreshGroupInfoCache(new Group(strGroupId, strGroupName, null));
                                    }

                                }
                            }
                        } else {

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
    EnterpriceInfo mEnterpriceInfo;

    /**
     * Overwrites the stored LATLNG entry with a list holding one fixed point that has a precision
     * range of 100.
     */
    private void saveSampleLatLng() {
        List<LocLatLng> list = new ArrayList<LocLatLng>();
        LocLatLng latlng = new LocLatLng();
        latlng.setName("a");
        latlng.setLat(39.99999);
        latlng.setLng(121.99999);
        latlng.setPrecisionRange(100);
        list.add(latlng);
        SharedPerferenceUtil.saveObject(MainActivity.this, list,
                SharedPerferenceUtil.LATLNG, SharedPerferenceUtil.LATLNG_OBJ);
    }


    // 记录切换模块的记录
    public static void savePhoneOperatelog(final Context context,final String parentId,final String  childId){
        // The client is built from FragmentActivityUtil.mainActivity, while the user id and token
        // exchange use the context passed in, so the main activity must have been created before
        // this is called.
        AsyncHttpUtils client = new AsyncHttpUtils(FragmentActivityUtil.mainActivity);
        String url = ContentLink.URL_PATH + "/phone/savePhoneOperatelog.action";

        // The operation time is the device's local time formatted as year-month-day
        // hours:minutes:seconds, taken when the call is made.
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String operateTime = sdf.format(new Date());
        RequestParams params = new RequestParams();
        // The employee id is read from the "myuser" preferences of the given context; when unset
        // it is sent as an empty string.
        String strUsrId = context.getSharedPreferences("myuser", MODE_PRIVATE).getString("my_user_id", "");
        //父id模块名称
        params.put("appType", "ANDROID");
        params.put("parentId", parentId);
        params.put("childId", childId);
        params.put("empId",strUsrId);
        params.put("operateTime",operateTime);

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // The flag is static and shared: if two log calls fail with 401 at the same time,
                // only the first resends; the second finds the flag set, clears it and gives up.
                if (statusCode == 401 && !operateLogRetried) {
                    operateLogRetried = true;
                    AsyncHttpUtils.ExchangeToken(context);
                    savePhoneOperatelog(context,parentId,childId);
                } else {
                    operateLogRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                operateLogRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String strCode = jsonObject.getString("result");
                        // Any result code other than "10000001" shows the server's "message" text
                        // as a toast; a missing "message" is caught and only printed.
                        if (strCode.equalsIgnoreCase("10000001")) {
                        } else {
                            ToastUtils.showToast(context,jsonObject.getString("message"));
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
     * Reacts to IM connection changes: it reconnects after a disconnect and starts the notice
     * screen after a remote login; every other status is ignored.
     */
    RongIMClient.ConnectionStatusListener listener = new RongIMClient.ConnectionStatusListener(){

        @Override
        public void onChanged(ConnectionStatus connectionStatus) {
            Log.e("monkey","融云连接状态监听--> "+connectionStatus.toString());
            // Both branches below read the "myuser" preferences for the user code or the login
            // flag.
            SharedPreferences sp2 = getSharedPreferences("myuser", MODE_PRIVATE);
            switch (connectionStatus){
                case DISCONNECTED:
                    // 断开链接后重连
                   final String strUsrCode = sp2.getString("my_user_code", "");
                    // Requests a fresh token for the stored user code, then connects with whatever
                    // token is in "imtoken" at that moment.
                    GetToken token = new GetToken(FragmentActivityUtil.mainActivity);
                   token.GetTokenVaule(strUsrCode);
                    SharedPreferences sp = getSharedPreferences("imtoken", MODE_PRIVATE);
                    String strIMToken = sp.getString("my_token_value", "");
                    linkRongCloud(strIMToken);
                    break;
                case NETWORK_UNAVAILABLE:

                    break;
                // The notice activity is started only when "isLogin" is true, so a user who is not
                // logged in sees nothing.
                case KICKED_OFFLINE_BY_OTHER_CLIENT:
                    // 判断是否登录
                   Boolean islogin= sp2.getBoolean("isLogin",false);
                    // NEW_TASK with EXCLUDE_FROM_RECENTS starts the notice in its own task and
                    // keeps it out of the recent-apps list.
                    if(islogin){
                        Intent intent = new Intent(MainActivity.this, ConnectStatusDialogActivity.class);
                        intent. setFlags(Intent. FLAG_ACTIVITY_NEW_TASK |Intent. FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
                        startActivity(intent);
                    }

                    break;

            }

        }

    };

    /**
     * Turns three known group notices into Handler messages; all other messages pass through
     * untouched.
     */
    RongIMClient.OnReceiveMessageListener receiveMessagListener =new RongIMClient.OnReceiveMessageListener(){

        @Override
        public boolean onReceived(Message message, int left) {
            if(MainActivity.this != null){
                // The content is encoded to bytes and read as JSON; content that is not JSON, or
                // has no "message" field, ends in the JSONException catch and nothing is posted.
                byte[] msgByte = message.getContent().encode();
                String msg = new String(msgByte);
                try {
                    JSONObject object = new JSONObject(msg);
                    String msgStr =object.getString("message");
                    // The trimmed text must equal one of three literals exactly: the first gives
                    // what = 1, the second 2, the third 3, each with the conversation target id as
                    // obj.
                    if("群名称已更改！".equals(msgStr.trim())){
                        android.os.Message mes=android.os.Message.obtain();
                        mes.obj=message.getTargetId();
                        mes.what = 1;
                        handler.sendMessage(mes);
                    }else if("欢迎您加入本群！".equals(msgStr.trim())){
                        android.os.Message mes=android.os.Message.obtain();
                        mes.obj=message.getTargetId();
                        mes.what = 2;

                        handler.sendMessage(mes);
                    }else if("！".equals(msgStr.trim())){
                        android.os.Message mes=android.os.Message.obtain();
                        mes.obj=message.getTargetId();
                        mes.what = 3;

                        handler.sendMessage(mes);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            // Returning false leaves the message for the IM library's normal handling.
            return false;
        }
    };

    /**
     * Built while the activity is constructed on the main thread, so the toasts and refresh
     * requests run there even when messages come from other threads.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(android.os.Message msg) {
            if(msg.what == 1){
                ToastUtils.showToast(MainActivity.this,"群名称已更改！");
            }else if(msg.what == 2){
                ToastUtils.showToast(MainActivity.this,"欢迎您加入本群！");
            }else if(msg.what == 3){
                ToastUtils.showToast(MainActivity.this,"本群已解散！");
            }
            // Every message that reaches here has what 1 to 3 and a target id in obj, so each
            // toast is followed by a refresh of that one group's cache entry.
            GetGroupDataFroRefrace(gUsrCode,msg.obj.toString());
            return false;
        }

    });

    /**
     * Two separate tries, so a failure in the first lookup does not stop the second step; all
     * exceptions are only printed.
     */
    private void closeAndroidPDialog(){
        try {
            // Only looks up the constructor of this hidden class and makes it accessible; the
            // constructor is never called.
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Gets the current ActivityThread object through its static currentActivityThread
            // method, so its field can be set.
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            // Setting mHiddenApiWarningShown to true marks the platform's hidden-API warning as
            // already shown for this process.
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
