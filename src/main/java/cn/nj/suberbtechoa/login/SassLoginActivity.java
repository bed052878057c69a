/*
 * Runs the SassLoginActivity web login. It loads an authorization page in a WebView with cookies
 * cleared. It watches each navigation for a "code" query parameter and hands that code, with the
 * stored last user code, to UserLoginUtil.sassLogin. On success it opens MainActivity and records
 * login type 2 in the "myuser" preferences.
 */
package cn.nj.suberbtechoa.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.main.MainActivity;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.UserLoginUtil;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;

public class SassLoginActivity extends Activity {
    /**
     * The authorization page loaded at start; its query asks for a code and names a custom-scheme
     * redirect, which shouldOverrideUrlLoading catches.
     */
    String url ="https://saas.ecloud.10086.cn/account/authorize?response_typ=code&client_id=YOUR_CLIENT_ID&state=2012&redirect_uri=saascloudapp007://pushoa&appcode=YOUR_APP_CODE";
    String code ="";
    WebView mWebView;
    List<NameValuePair> urlNameValuePair;
    String lastUsrCode;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_webview_login);
        SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
        // Read from the same "last_user_code" preference as LoginActivity and passed to sassLogin.
        lastUsrCode = sp.getString("last_user_code", "");
        initView();
    }

    private void initView() {
        mWebView = (WebView) findViewById(R.id.webView);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Blocks http content inside https pages on API 21 and later; older versions keep the
            // WebView default.
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        // Clears every WebView cookie, so the authorization page starts without any earlier web
        // session.
        cookieManager.removeAllCookie();

        WebSettings settings = mWebView.getSettings();
        settings.setDomStorageEnabled(true);
        // The page needs JavaScript and DOM storage to run its login form.
        settings.setJavaScriptEnabled(true);
        mWebView.loadUrl(url);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // Any navigation carrying a non-empty "code" parameter starts the login. For
                // example, a redirect to the custom scheme with "?code=abc" passes "abc" to
                // sassLogin.
                String code = uri.getQueryParameter("code");
                if(!TextUtils.isEmptyString(code)){
                    UserLoginUtil.sassLogin(SassLoginActivity.this, code, lastUsrCode, new UserLoginUtil.UserLoginAfter() {
                        @Override
                        public void onSuccess(int statusCode, byte[] responseBody) {
                            Intent intent = new Intent(SassLoginActivity.this,MainActivity.class);
                            startActivity(intent);
                            finish();
                            // These preference writes come after finish(); they still run, because
                            // finish() only schedules the activity to close.
                            SharedPreferences sp   = getSharedPreferences("myuser", MODE_PRIVATE);
                            SharedPreferences.Editor  editor = sp.edit();
                            editor.putBoolean("isLogin",true);
                            editor.putInt("LoginType",2);
                            editor.commit();
                        }

                        @Override
                        public void onError(String errorMessage) {
                        }

                        @Override
                        public void onFail(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                        }
                    });
                }

             // Web URLs (startsWith("http") also covers https) return false, so the WebView loads
             // them itself. Any other scheme, such as the custom-scheme redirect, returns true and
             // is not loaded.
             return !(url.startsWith("http") || url.startsWith("https"));
            }


            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels that load instead of continuing it.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });


    }
}
