/*
 * Runs the account-and-password login screen: it picks the layout, wires the views in Init, and
 * sends every tap through one onClick switch. A user-type toggle (isMaintainer) and the typed
 * credentials go to UserLoginUtil.Login. On success it opens MainActivity and records the login
 * type in the "myuser" preferences. A long press on the tips link edits the server URL, which is
 * kept in ContentLink.URL_PATH and the "url" preferences. The connectivity receiver registered in
 * onCreate and the last shown dialog are both released in onDestroy.
 */
package cn.nj.suberbtechoa.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.EzvizApplication;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.main.MainActivity;
import cn.nj.suberbtechoa.utils.AndroidUtils;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.utils.UserLoginUtil;

import org.apache.http.Header;

public class LoginActivity extends Activity implements View.OnClickListener {

    public static final int ERROR_GET_UPDATEINOF = 500;
    public static final int SUCESS_GET_UPDATEINOF = 501;
    public static final int ERROR_DOWNLOAD_APK = 502;
    public static final int SUCCESS_DOWNLOAD_APK = 503;
    public static final int ERROR_GET_UPDATEINOF2 = 504;
    TextView rllForgetPwd;
    Button btnLogin;
    EditText etUsrName;
    EditText etPwd;
    /**
     * Read from the "last_user_code" preference in onCreate and passed unchanged to
     * UserLoginUtil.Login.
     */
    String lastUsrCode;
    CheckBox chb_remenber_password;
    private Dialog myDlg;
    /**
     * Registered for connectivity changes in onCreate and unregistered in onDestroy, so the two
     * calls must stay paired.
     */
    NetReceiver mReceiver = new NetReceiver();

    IntentFilter mFilter = new IntentFilter();
    /**
     * Holds whichever dialog was shown last (server URL or device-string dialog), so onDestroy can
     * dismiss it if it is still showing.
     */
    private Dialog dialog;
    /**
     * Selects which user-type tab is active and is passed to UserLoginUtil.Login; it starts false,
     * so the screen opens on the layout_user_pt tab.
     */
    private boolean isMaintainer;

    private RelativeLayout layout_user_type;
    private TextView layout_user_pt, layout_user_cz;

    private ProgressDialog mPb;
    private TextView sass_login_btn, txt_copy,txt_tips;

    //密码是否可见
    private ImageView iv_meetpwd;
    boolean isShowPwd = false;

    //切换密码可见性
    private void pwdEditStatus(){
        // The flag is flipped first, so the icon and input type chosen below describe the new
        // state; false shows the masked password, which matches the icon set in Init.
        isShowPwd = !isShowPwd;
        if (isShowPwd) {
            iv_meetpwd.setBackgroundResource(R.drawable.icon_pwd_meet);
            etPwd.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            iv_meetpwd.setBackgroundResource(R.drawable.icon_pwd_meet_no);
            etPwd.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isMaintainer = false;
        try {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            // Clears any access token held by the application before a new login.
            EzvizApplication.accessToken = "";
            SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
            lastUsrCode = sp.getString("last_user_code", "");
            mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mReceiver, mFilter);
            // With the literal comparisons as written, both earlier branches are skipped and
            // activity_login is the layout used.
            if ("WEB".equals("")) {
                setContentView(R.layout.activity_login2);
            } else if (!"crc".equals("crc")) {
                setContentView(R.layout.activity_webview_login);
            } else {
                setContentView(R.layout.activity_login);
            }

            // Seeds the stored server URL with the built-in default on first launch, so Init and
            // the long-press dialog always find an "s_url" value.
            if (!getSharedPreferences("url", MODE_PRIVATE).contains("s_url")) {
                setSp(ContentLink.URL_PATH);
            }
            Init();
        } catch (Exception e) {

            Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Paints the two user-type tabs from isMaintainer. The active tab gets the filled colour and
     * is disabled, while the other gets the rounded outline and stays enabled, so only the
     * inactive tab can be tapped to switch. The tips (forgot-password) link is hidden in
     * maintainer mode.
     */
    private void setIsMaintainer() {
        if (isMaintainer) {
            layout_user_cz.setBackgroundColor(ContextCompat.getColor(this, R.color.login_normal));
            layout_user_cz.setTextColor(ContextCompat.getColor(this, R.color.white));
            layout_user_pt.setBackgroundResource(R.drawable.round_corner_9);
            layout_user_pt.setTextColor(ContextCompat.getColor(this, R.color.login_normal));

            layout_user_pt.setEnabled(true);
            layout_user_cz.setEnabled(false);
            // Looked up directly because Init calls this method before the txt_tips field is
            // assigned.
            findViewById(R.id.txt_tips).setVisibility(View.INVISIBLE);

        } else {
            layout_user_cz.setBackgroundResource(R.drawable.round_corner_9);
            layout_user_cz.setTextColor(ContextCompat.getColor(this, R.color.login_normal));
            layout_user_pt.setBackgroundColor(ContextCompat.getColor(this, R.color.login_normal));
            layout_user_pt.setTextColor(ContextCompat.getColor(this, R.color.white));
            layout_user_pt.setEnabled(false);
            layout_user_cz.setEnabled(true);
            findViewById(R.id.txt_tips).setVisibility(View.VISIBLE);

        }
    }

    private void Init() {
        layout_user_type = (RelativeLayout) findViewById(R.id.layout_user_type);
        layout_user_pt = (TextView) findViewById(R.id.layout_user_pt);
        layout_user_pt.setOnClickListener(this);
        layout_user_cz = (TextView) findViewById(R.id.layout_user_cz);
        layout_user_cz.setOnClickListener(this);
        chb_remenber_password = (CheckBox) findViewById(R.id.chb_remenber_password);

        // Runs after both tab views are found, because setIsMaintainer dereferences them.
        setIsMaintainer();

        etUsrName = (EditText) findViewById(R.id.et_userName);
        // Index 0 of getCompoundDrawables is the left drawable. setCompoundDrawables only draws
        // drawables whose bounds are set, so the bounds are fixed at 39 by 48 pixels and the other
        // three drawables are passed back unchanged.
        Drawable leftDrawable = etUsrName.getCompoundDrawables()[0];
        if (leftDrawable != null) {
            leftDrawable.setBounds(0, 0, 39, 48);
            etUsrName.setCompoundDrawables(leftDrawable, etUsrName.getCompoundDrawables()[1], etUsrName.getCompoundDrawables()[2], etUsrName.getCompoundDrawables()[3]);
        }
        etPwd = (EditText) findViewById(R.id.et_password);

        final SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
        String code = sp.getString("my_user_name", "");
        final String pwd = sp.getString("my_password", "");
        // One editor is shared with the checkbox listener below, so staged values are only written
        // when that listener commits.
        final SharedPreferences.Editor editor = sp.edit();
        // Defaults to checked when the preference has never been saved.
        chb_remenber_password.setChecked(sp.getBoolean("remenber_psw", true));
        editor.putBoolean("remenber_psw", true); //刚进界面记住密码
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {//记住密码
                    editor.putBoolean("remenber_psw", true);
                } else {
                    editor.putBoolean("remenber_psw", false);
                }
                editor.commit();
            }
        };
        // Attached after setChecked, so restoring the saved state does not trigger a commit.
        chb_remenber_password.setOnCheckedChangeListener(onCheckedChangeListener);
        etUsrName.setText(code);

        // The saved password is only filled in when remember-password is on (true when unset); the
        // username is always filled in.
        if (sp.getBoolean("remenber_psw", true)) {
            etPwd.setText(pwd);
        }

        leftDrawable = etPwd.getCompoundDrawables()[0];
        if (leftDrawable != null) {
            leftDrawable.setBounds(0, 0, 39, 48);
            etPwd.setCompoundDrawables(leftDrawable, etPwd.getCompoundDrawables()[1], etPwd.getCompoundDrawables()[2], etPwd.getCompoundDrawables()[3]);
        }


        sass_login_btn = (TextView) findViewById(R.id.sass_login_btn);
        sass_login_btn.setOnClickListener(this);

        btnLogin = (Button) findViewById(R.id.login_btn);
        btnLogin.setOnClickListener(this);

        txt_tips = (TextView) findViewById(R.id.txt_tips);
        txt_tips.setOnClickListener(this);

        // 判断密码是否可见的按钮
        iv_meetpwd = (ImageView) findViewById(R.id.iv_meetpwd);
        iv_meetpwd.setBackgroundResource(R.drawable.icon_pwd_meet_no);
        iv_meetpwd.setOnClickListener(this);

        // This is the same view as txt_tips, so the second setOnClickListener replaces the first
        // with the same listener; a tap opens the account check and a long press opens the server
        // URL dialog.
        rllForgetPwd = (TextView) findViewById(R.id.txt_tips);
        rllForgetPwd.setOnClickListener(this);
        txt_copy = (TextView) findViewById(R.id.txt_copy);
        txt_copy.setOnClickListener(this);

        SharedPreferences sp2 = getSharedPreferences("url", MODE_PRIVATE);
        // Applies the saved server URL to the shared ContentLink.URL_PATH unless it is empty, so
        // later requests use it.
        String strUrl = sp2.getString("s_url", ContentLink.URL_PATH);
        if (!"".equals(strUrl)) {
            ContentLink.URL_PATH = strUrl;
        }

        // Long pressing the tips link opens a dialog to view and change the server URL, prefilled
        // with the stored value.
        rllForgetPwd.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                View view_custom = LayoutInflater.from(LoginActivity.this).inflate(R.layout.title_view6, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setView(view_custom);
                final Dialog dialog = builder.show();
                // Kept in the field as well, so onDestroy can dismiss it; the local final copy is
                // what the button listeners use.
                LoginActivity.this.dialog = dialog;

                final EditText et = (EditText) view_custom.findViewById(R.id.et_url);
                SharedPreferences sp = getSharedPreferences("url", MODE_PRIVATE);
                String strUrl = sp.getString("s_url", ContentLink.URL_PATH);
                et.setText(strUrl);

                Button btn_change = (Button) view_custom.findViewById(R.id.btn_change);
                btn_change.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Switches the text between two fixed addresses: any text other than the
                        // first address becomes the first, and the first becomes the second.
                        if (!et.getText().toString().equals("http://192.168.1.120:8080/smeimp")) {
                            et.setText("http://192.168.1.120:8080/smeimp");
                        } else {
                            et.setText("https://www.oa-server.example:9021/smeimp");
                        }

                    }
                });

                RelativeLayout rllOk = (RelativeLayout) view_custom.findViewById(R.id.rll_ok);
                rllOk.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String url = et.getText().toString().trim();
                        // An empty or blank entry is ignored and the dialog stays open; a
                        // non-empty one takes effect at once in URL_PATH and is also saved for
                        // later launches.
                        if (!"".equals(url)) {
                            ContentLink.URL_PATH = url;
                            setSp(url);
                            dialog.dismiss();
                        }
                    }
                });

                RelativeLayout rll_cancel = (RelativeLayout) view_custom.findViewById(R.id.rll_cancel);
                rll_cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // Returning true consumes the long press, so the normal click handler (account
                // check) does not also run.
                return true;
            }
        });

    }

    /**
     * Stores the server URL under "s_url" in the "url" preferences; commit writes it
     * synchronously.
     */
    private void setSp(String url) {
        SharedPreferences sp = getSharedPreferences("url", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("s_url", url);
        editor.commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_user_cz:
            case R.id.layout_user_pt:
                // Both tabs toggle the same flag; since setIsMaintainer disables the active tab,
                // only a tap on the other tab gets here.
                isMaintainer = !isMaintainer;
                setIsMaintainer();
                break;

            case R.id.iv_meetpwd:
                pwdEditStatus();
                break;
            case R.id.login_btn:
                // Repeated taps within the utility's short interval are ignored.
                if (!AndroidUtils.isTooFastClick()) {
                    String strName = etUsrName.getText().toString().trim();
                    String strPwd = etPwd.getText().toString().trim();
                    if (strName.equalsIgnoreCase("")) {
                        ToastUtils.showToast(getBaseContext(), "账号不能为空");
                    } else if (strPwd.equalsIgnoreCase("")) {
                        ToastUtils.showToast(getBaseContext(), "密码不能为空");
                    } else {

                        // Disabled until one of the three callbacks re-enables it, so a second
                        // request cannot start while one is pending.
                        btnLogin.setEnabled(false);
                        UserLoginUtil.Login(this, lastUsrCode, strName, strPwd, isMaintainer, new UserLoginUtil.UserLoginAfter() {
                            @Override
                            public void onSuccess(int statusCode, byte[] responseBody) {
                                btnLogin.setEnabled(true);

                                Intent intent = new Intent(LoginActivity.this,MainActivity.class);
                                startActivity(intent);
                                SharedPreferences sp   = getSharedPreferences("myuser", MODE_PRIVATE);
                                SharedPreferences.Editor  editor = sp.edit();
                                // Marks the user as logged in with login type 1; SassLoginActivity
                                // writes type 2 for its login path.
                                editor.putBoolean("isLogin",true);
                                editor.putInt("LoginType",1);
                                editor.commit();
                                finish();

                            }

                            @Override
                            public void onError(String errorMessage) {
                                btnLogin.setEnabled(true);
                            }

                            @Override
                            public void onFail(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                error.printStackTrace();
                                error.getMessage();
                                btnLogin.setEnabled(true);
                            }
                        });
                    }
                }

                break;
            case R.id.sass_login_btn:
                Intent intent = new Intent(this, SassLoginActivity.class);
                startActivity(intent);
                break;
            case R.id.txt_copy:
                View view_custom = LayoutInflater.from(this).inflate(R.layout.title_view7, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(view_custom);
                dialog = builder.show();

                // The string from AndroidUtils.getOnlyNumber is shown in the dialog and copied to
                // the clipboard on confirm.
                final String mime = AndroidUtils.getOnlyNumber(this);
                tv_message = (TextView) view_custom.findViewById(R.id.tv_message);
                tv_message.setText("复制字符串联系管理员可更新绑定信息" + "\n" + mime);

                RelativeLayout rllOk = (RelativeLayout) view_custom.findViewById(R.id.rll_ok);
                rllOk.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        // Places the string on the clipboard, then the toast confirms the copy and
                        // the dialog closes.
                        cm.setText(mime);
                        ToastUtils.showToast(LoginActivity.this, "复制成功！");
                        dialog.dismiss();
                    }
                });
                RelativeLayout rll_cancel = (RelativeLayout) view_custom.findViewById(R.id.rll_cancel);
                rll_cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                break;
            case R.id.txt_tips:
                checkAccount();
                break;
            default:
                break;
        }
    }

    /**
     * 忘记密码
     */
    private void checkAccount() {
        // Opens the account check screen; the "isIn" extra is false on this path.
        Intent intent = new Intent(this, CheckAccountActivity.class);
        intent.putExtra("isIn",false);
        startActivity(intent);
    }

    private TextView tv_message;

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in onCreate, then dismisses any dialog still showing
        // so its window is not left attached to the destroyed activity.
        unregisterReceiver(mReceiver);
        super.onDestroy();

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
