/*
 * Wraps one static loopj async client that every instance shares, attaching the stored token and
 * employee headers and refreshing the token first when the stored expiry looks passed.
 * Constructors read the "jsessionid" preferences and may call ExchangeToken. They then copy the
 * possibly refreshed LoginToken and LoginTokenUserId onto the shared client, so the get and post
 * methods send them. ExchangeToken calls the token endpoint through a blocking SyncHttpClient and
 * writes the new token and expiry both to preferences and to the LoginTokenSharepreference model,
 * while ExchangeToken2 does the same without blocking. A failed or unsuccessful refresh logs the
 * user out unless flag is set.
 */
package cn.nj.suberbtechoa.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.login.LoginTokenSharepreference;
import cn.nj.suberbtechoa.model.LoginTokenModel;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncHttpUtils {

    /**
     * Shared by every instance and by ExchangeToken2, so headers and the timeout set by one
     * constructor stay in force for all later requests from any instance.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    /**
     * When true, a failed token request does not log the user out.
     */
    public static boolean flag = false;
    /**
     * Last token stored by either ExchangeToken overload; ExchangeToken2 keeps its new token in a
     * local variable and leaves this unchanged.
     */
    public static String accessToken = "";// api请求凭证
    /**
     * Built by InitCookieString; stays empty when no js_sessid is stored.
     */
    private String cookieString = "";
    String AccessToken = "";
    String EmployeeId = "";
    Context mContext;

    /**
     * Expiry read from preferences in the constructor and compared against nowtime()/10000, not
     * against raw milliseconds.
     */
    Long expireTime;

    // 构造函数，cnt为环境
    public AsyncHttpUtils(final Context cnt) {
        // With a null context nothing is set up, yet the instance still sends through the static
        // client with whatever headers earlier constructions left on it.
        if (cnt != null) {
            // The timeout is in milliseconds, so this is 10 seconds.
            client.setTimeout(10000);// 设置连接超时
            mContext = cnt;
            SharedPreferences sp = cnt.getSharedPreferences("jsessionid", Context.MODE_PRIVATE);
            // A missing expiry defaults to 1000000000, so the check below needs nowtime() above
            // about 10^13 ms before it triggers a refresh.
            expireTime = sp.getLong("expireTime", 1000000000);
            // Example: nowtime() 2000000 gives 200, and with a stored expireTime of 150 the token
            // is refreshed. The refresh runs on a SyncHttpClient, so it finishes, including its
            // preference writes, before the next line reads LoginToken.
            if ((nowtime() / 10000) > expireTime) {
                ExchangeToken(mContext);
            }
            AccessToken = sp.getString("LoginToken", "");
            EmployeeId = sp.getString("LoginTokenUserId", "");
            // The headers go on the static client, so every later get or post from any instance
            // sends them, not just this instance.
            client.addHeader("accesstoken", AccessToken);// 签名 请求头中一定要加入请求凭证
            client.addHeader("employeeid", EmployeeId);
        }
    }

    /**
     * Same setup as the one-argument constructor but without the null check, so cnt must be
     * non-null; action is only printed.
     */
    public AsyncHttpUtils(final Context cnt, String action) {
        client.setTimeout(10000);// 设置链接超时
        mContext = cnt;
        SharedPreferences sp = cnt.getSharedPreferences("jsessionid", Context.MODE_PRIVATE);
        expireTime = sp.getLong("expireTime", 1000000000);
        if ((nowtime() / 10000) > expireTime) {
            ExchangeToken(mContext);
        }
        AccessToken = sp.getString("LoginToken", "");
        EmployeeId = sp.getString("LoginTokenUserId", "");
        client.addHeader("accesstoken", AccessToken);// 签名 请求头中一定要加入请求凭证
        client.addHeader("employeeid", EmployeeId);

        System.out.println("请求的token action====" + action);
    }

    // 请求参数 和响应handler监听anc
    public void get(String urlString, RequestParams params,
                    AsyncHttpResponseHandler res) // 用一个完整url获取一个string对象
    {
        // All four request methods queue the request on the shared client and return at once; res
        // is called when the request completes.
        client.get(urlString, params, res);
    }

    public void get(String urlString, AsyncHttpResponseHandler res) // 用一个完整url获取一个string对象
    {
        client.get(urlString, res);
    }

    /**
     * The library sends params as the request body; like get, this returns before the response
     * arrives.
     */
    public void post(String urlString, RequestParams params,
                     AsyncHttpResponseHandler res) // 带参数
    {
        client.post(urlString, params, res);
    }

    public void post(String urlString, AsyncHttpResponseHandler res) // 不带参数，获取json对象或者数组
    {
        client.post(urlString, res);
    }

    /**
     * Example: a stored session id abc gives "JSESSIONID=abc;". URL encoding turns = and ; into
     * %3D and %3B, so those two are put back and only other special characters stay encoded.
     */
    private void InitCookieString() {

        String strJSessid = mContext.getSharedPreferences("jsessionid", Context.MODE_PRIVATE)
                .getString("js_sessid", "");
        // With no stored session id, cookieString keeps its previous value.
        if (!strJSessid.equalsIgnoreCase("")) {
            cookieString = "JSESSIONID=";
            cookieString = cookieString + strJSessid;
            cookieString = cookieString + ";";
            try {
                cookieString = URLEncoder.encode(cookieString, "UTF-8");
                cookieString = cookieString.replace("%3D", "=");
                cookieString = cookieString.replace("%3B", ";");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Blocks the calling thread until the token request finishes, because SyncHttpClient runs the
     * handler callbacks before get returns. The constructor relies on this to read the new token
     * straight after. A null context does nothing.
     */
    public static void ExchangeToken(final Context context) {
        if (context != null) {
            // 重新获取token，成功更改保存
            final LoginTokenModel loginTokenModel = LoginTokenSharepreference
                    .getToken(context);

            SharedPreferences sp = context.getSharedPreferences("jsessionid",
                    Context.MODE_PRIVATE);
            String LoginTokenUserId = sp.getString("LoginTokenUserId", "");
            String LoginToken = sp.getString("LoginToken", "");
            final String url = ContentLink.URL_PATH + "/phone/token/trans.action";
            // A new client for each call, so the shared client's lowercase headers and timeout do
            // not apply to it.
            SyncHttpClient client = new SyncHttpClient();
            client.addHeader("AccessToken", LoginToken);
            client.addHeader("EmployeeId", LoginTokenUserId);
            client.get(url, new AsyncHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] responseBody, Throwable error) {
                    error.printStackTrace();
                    error.getMessage();
                    // Any transport error or HTTP error status logs the user out unless flag is
                    // true.
                    if (!AsyncHttpUtils.flag) {
                        UserLoginUtil.outLogin(context);
                    }

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      byte[] responseBody) {
                    // The lock is the class object, so every caller synchronizes on the same
                    // monitor.
                    synchronized (AsyncHttpUtils.class) {
                        // A success callback with a status other than 200 changes nothing and does
                        // not log out.
                        if (statusCode == 200) {
                            String retData = new String(responseBody);
                            try {
                                JSONObject jsonObject = new JSONObject(retData);
                                Boolean success = jsonObject.optBoolean(
                                        "success", false);
                                // optBoolean defaults to false, so a body with no success field
                                // also logs out.
                                if (!success) {
                                    // 此处退出登录
                                    UserLoginUtil.outLogin(context);
                                } else {
                                    // The static field is set before expireTime is read. A body
                                    // that has a token but no expireTime therefore leaves
                                    // accessToken changed while preferences keep the old values.
                                    accessToken = jsonObject
                                            .getString("token");
                                    Long expireTime = jsonObject.getLong("expireTime");
                                    SharedPreferences sharedPreferences = context
                                            .getSharedPreferences(
                                                    "jsessionid", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPreferences
                                            .edit();
                                    editor.putString("LoginToken",
                                            accessToken);
                                    editor.putLong("expireTime", expireTime);
                                    // commit writes synchronously, so the new token is in
                                    // preferences by the time the blocking get returns to the
                                    // caller.
                                    editor.commit();
                                    loginTokenModel
                                            .setAccessToken(accessToken);
                                    loginTokenModel.setExpireTime(expireTime);
                                    try {
                                        // Saved apart from the plain preference keys; if this
                                        // throws, the exception is logged and the values already
                                        // committed stay.
                                        LoginTokenSharepreference.saveToken(
                                                context, loginTokenModel);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }
            });

        }
    }

    /**
     * Sends the same request and handles it the same way as ExchangeToken(Context), including the
     * class-level lock and the update of the static accessToken.
     */
    public static void ExchangeToken(final Context context, String action) {
        if (context != null) {
            // 重新获取token，成功更改保存
            final LoginTokenModel loginTokenModel = LoginTokenSharepreference
                    .getToken(context);

            SharedPreferences sp = context.getSharedPreferences("jsessionid",
                    Context.MODE_PRIVATE);
            String LoginTokenUserId = sp.getString("LoginTokenUserId", "");
            String LoginToken = sp.getString("LoginToken", "");
            final String url = ContentLink.URL_PATH + "/phone/token/trans.action";
            SyncHttpClient client = new SyncHttpClient();
            client.addHeader("AccessToken", LoginToken);
            client.addHeader("EmployeeId", LoginTokenUserId);
            client.get(url, new AsyncHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] responseBody, Throwable error) {
                    error.printStackTrace();
                    error.getMessage();
                    if (!AsyncHttpUtils.flag) {
                        UserLoginUtil.outLogin(context);
                    }

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      byte[] responseBody) {
                    synchronized (AsyncHttpUtils.class) {
                        if (statusCode == 200) {
                            String retData = new String(responseBody);
                            try {
                                JSONObject jsonObject = new JSONObject(retData);
                                Boolean success = jsonObject.optBoolean(
                                        "success", false);
                                if (!success) {
                                    // 此处退出登录
                                    UserLoginUtil.outLogin(context);
                                } else {
                                    accessToken = jsonObject
                                            .getString("token");
                                    Long expireTime = jsonObject.getLong("expireTime");
                                    SharedPreferences sharedPreferences = context
                                            .getSharedPreferences(
                                                    "jsessionid", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPreferences
                                            .edit();
                                    editor.putString("LoginToken",
                                            accessToken);
                                    editor.putLong("expireTime", expireTime);
                                    editor.commit();
                                    loginTokenModel
                                            .setAccessToken(accessToken);
                                    loginTokenModel.setExpireTime(expireTime);
                                    try {
                                        LoginTokenSharepreference.saveToken(
                                                context, loginTokenModel);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }
            });

        }
    }

    /**
     * Refreshes through the shared async client instead, so it returns before the refresh
     * completes. Its capitalized AccessToken/EmployeeId headers are sent with this request
     * only.
     */
    public static void ExchangeToken2(final Context context, final String action) {
        if (context != null) {
            // 重新获取token，成功更改保存
            final LoginTokenModel loginTokenModel = LoginTokenSharepreference
                    .getToken(context);
            // The lock covers only reading preferences and queuing the request. The callback runs
            // later, outside this lock, and takes no class lock, so it does not serialize with the
            // blocking ExchangeToken overloads.
            synchronized (loginTokenModel) {
                SharedPreferences sp = context.getSharedPreferences(
                        "jsessionid", Context.MODE_PRIVATE);
                String LoginTokenUserId = sp
                        .getString("LoginTokenUserId", "");
                String LoginToken = sp.getString("LoginToken", "");
                String url = ContentLink.URL_PATH + "/phone/token/trans.action";
                Header[] tokenHeaders = new Header[]{
                        new BasicHeader("AccessToken", LoginToken),
                        new BasicHeader("EmployeeId", LoginTokenUserId)};
                System.out.println("token action====" + action);
                // The null argument means the request carries no parameters.
                client.get(context, url, tokenHeaders, null, new AsyncHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        error.printStackTrace();
                        error.getMessage();
                        if (!AsyncHttpUtils.flag) {
                            UserLoginUtil.outLogin(context);
                        }

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
                        if (statusCode == 200) {
                            String retData = new String(responseBody);
                            try {
                                JSONObject jsonObject = new JSONObject(retData);
                                Boolean success = jsonObject.optBoolean(
                                        "success", false);
                                if (!success) {
                                    // 此处退出登录
                                    UserLoginUtil.outLogin(context);
                                } else {
                                    // A local variable, so this path does not update the static
                                    // accessToken.
                                    String accessToken = jsonObject
                                            .getString("token");
                                    Long expireTime = jsonObject.getLong("expireTime");
                                    System.out.println("token action====" + action);
                                    SharedPreferences sharedPreferences = context
                                            .getSharedPreferences(
                                                    "jsessionid", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPreferences
                                            .edit();
                                    editor.putString("LoginToken",
                                            accessToken);
                                    editor.putLong("expireTime", expireTime);
                                    editor.commit();
                                    loginTokenModel
                                            .setAccessToken(accessToken);
                                    loginTokenModel.setExpireTime(expireTime);
                                    try {
                                        LoginTokenSharepreference.saveToken(
                                                context, loginTokenModel);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                });
            }
        }
    }

    /**
     * Formatting to whole seconds and parsing back drops the milliseconds, so the result is a
     * multiple of 1000; for example, 12:00:05.789 becomes the timestamp of 12:00:05.000.
     */
    public static long nowtime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        String timenow = sdf.format(calendar.getTime());
        Date date = null;
        try {
            date = sdf.parse(timenow);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long ts = date.getTime();
        return ts;
    }

}
