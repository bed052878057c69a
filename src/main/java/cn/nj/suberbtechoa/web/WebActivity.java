/*
 * Shows, in a WebView, the page whose address comes in the launching intent's "url" extra, with
 * JavaScript and DOM storage turned on. onCreate reads the address and initView sets up the view;
 * setupWebView runs before the first load, so the client, key listener and JavaScript bridge are
 * in place from the start. The client cancels pages that have SSL errors, closes the activity for
 * links using the backworkingmenuhandle scheme, and stores each starting page in pageUrl. The
 * bridge object, exposed as "android", checks pageUrl before it gives out the stored employee id
 * and login token, and it can send the user to the login screen.
 */
package cn.nj.suberbtechoa.web;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.login.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WebActivity extends Activity {

    private WebView webView;
    /**
     * May be null or empty when the intent has no "url" extra; in that case nothing is loaded.
     */
    private String url;
    /** The page now loading or shown, set on the UI thread as each page starts. */
    private volatile String pageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //取消标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web);
        url = getIntent().getStringExtra("url");
        initView();
    }

    private void initView() {
        webView = (WebView) this.findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);  //支持js
        settings.setJavaScriptCanOpenWindowsAutomatically(true);  //允许js自动打开窗口
        // Clearing the cache here and using LOAD_NO_CACHE below makes each load come from the
        // network instead of from stored copies.
        webView.clearCache(true);
        webView.clearHistory();
        webView.requestFocus(); //获取焦点
        WebSettings webSettings = webView.getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webSettings.setSafeBrowsingEnabled(false);  //禁用安全浏览
        }
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);// 不加载缓存内容
        webSettings.setDomStorageEnabled(true);// 开启DOM storage API功能
        webSettings.setDatabaseEnabled(true);// 开启database storage API功能
        webSettings.setAppCacheEnabled(true);// 开启Application Caches缓存机制开关
        webSettings.setAllowFileAccess(true);// 设置可以访问文件
        webSettings.setSavePassword(true);// 保存密码
        webSettings.setSupportZoom(false);// 不支持缩放
        webSettings.setBuiltInZoomControls(false);// 设置是否显示缩放控制工具
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);



        // This must come before loadUrl so that the first navigation already goes through the
        // client and can reach the bridge.
        setupWebView();

        if(url!=null && !url.equals("")){
            webView.loadUrl(url);
        }

    }

    private void setupWebView() {
        WebViewClient wvc = new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView webView, final SslErrorHandler sslErrorHandler, SslError sslError) {
                // cancel() stops the load instead of going ahead, so a page with a bad certificate
                // never shows.
                sslErrorHandler.cancel();//拒绝无效证书
            }

            //shouldOverrideUrlLoading在webView载入新的url网页时被调用，返回true自行处理url，返回false由webview载入url
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Returning true means the app has handled the URL. Only the custom scheme keeps
                // true; every other URL uses the superclass answer, which by default lets the
                // WebView load it.
                boolean b = true;
                Uri urii = Uri.parse(url);
                if (urii.getScheme().contentEquals("backworkingmenuhandle")) {
                    callNative(urii);
                } else {
                    b = super.shouldOverrideUrlLoading(webView, url);
                }
                return b;
            }

            // WebView on API 24 and later calls this overload instead of the String one, and it
            // runs the same scheme test on request.getUrl().
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                boolean b = true;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    b = super.shouldOverrideUrlLoading(webView, request);
                } else {
                    Uri luri = request.getUrl();
                    if (luri.getScheme().contentEquals("backworkingmenuhandle")) {
                        callNative(luri);
                    } else {
                        b = super.shouldOverrideUrlLoading(webView, request);
                    }
                }
                return b;
            }


            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
                // Set for each page start, redirects included, so the bridge checks the page now
                // loading and not the first url. It is volatile because bridge methods run on a
                // WebView background thread, not on the UI thread.
                pageUrl = url;
            }

            @Override//webView载入完成
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
            }
        };

        webView.setWebViewClient(wvc);
        // Page scripts reach this object as window.android, and only its @JavascriptInterface
        // methods are exposed.
        webView.addJavascriptInterface(new JavaFuckJSInterface(), "android");

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    // Back goes through web history only when there is history and the address
                    // doesn't contain "appMain". Otherwise false passes the key to the activity's
                    // own back handling.
                    if (webView.getUrl() != null && !webView.getUrl().contains("appMain") && webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            }
        });
    }


    public class JavaFuckJSInterface {
        // 获取userAuth详细信息的json字符串
        @JavascriptInterface
        public String getUserAuthForPsi() {
            JSONObject jsonObjectUserAuth = new JSONObject();
            // Only a page on the OA server's own host is given the user's id and token.
            if (pageUrl == null || !Uri.parse(ContentLink.URL_PATH).getHost().equalsIgnoreCase(Uri.parse(pageUrl).getHost())) {
                // Returns "{}" before any page has started, when the page is on another host, or
                // when the page URL has no host, because equalsIgnoreCase(null) is false.
                return jsonObjectUserAuth.toString();
            }
            try {
                SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
                // Values that are missing default to "", so the JSON still has all three keys,
                // with empty strings.
                String strUsrId = sp.getString("my_user_id", "");
                String LoginToken;
                SharedPreferences spToken = getSharedPreferences("jsessionid", MODE_PRIVATE);
                LoginToken=spToken.getString("LoginToken","");
                jsonObjectUserAuth.put("employeeid", strUsrId);
                jsonObjectUserAuth.put("accesstoken", LoginToken);
                jsonObjectUserAuth.put("devicetype", "Android");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObjectUserAuth.toString();
        }

        @JavascriptInterface
        public void accesDeniedForPsi() {
            Intent intent = new Intent(WebActivity.this,LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }
    /**
     * The Uri is not read, so the path and query of a backworkingmenuhandle link have no effect;
     * each such link just closes the activity.
     */
    private void callNative(Uri req_uri) {
        finish();
    }
}
