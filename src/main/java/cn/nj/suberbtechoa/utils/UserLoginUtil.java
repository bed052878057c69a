/*
 * Runs the three login flows against the server and, when the server accepts, writes the session
 * into several SharedPreferences files before notifying the caller. Login, sassLogin and
 * sassAutoLogin differ only in endpoint and request parameters, and all three go through login.
 * That method posts asynchronously, shows a toast on failure or rejection, and on a "10000001"
 * result calls saveLogin and then the UserLoginAfter callback. outLogin undoes the session by
 * clearing the user and credential files and restarting at the login screen.
 */
package cn.nj.suberbtechoa.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.login.LoginActivity;
import cn.nj.suberbtechoa.login.LoginTokenSharepreference;
import cn.nj.suberbtechoa.model.EnterpriceInfo;
import cn.nj.suberbtechoa.model.LoginTokenModel;
import cn.nj.suberbtechoa.model.MenuEntity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录：账号密码登录、SaaS 授权码登录、凭证自动登录，成功后保存用户、企业、凭证和菜单；退出登录
 */
public class UserLoginUtil {

	/**
	 * Each request ends in one of these: onSuccess after the data is saved, onError for a rejected
	 * or unreadable reply, or onFail for a transport failure.
	 */
	public interface UserLoginAfter {
		/** 登录成功，用户信息已保存 */
		void onSuccess(int statusCode, byte[] responseBody);

		/** 服务器拒绝登录，errorMessage 为服务器的提示（已 Toast） */
		void onError(String errorMessage);

		/** 请求失败（网络等） */
		void onFail(int statusCode, Header[] headers, byte[] responseBody, Throwable error);
	}

	/**
	 * 账号密码登录
	 *
	 * @param lastUsrCode 上次登录的用户编号，换了用户时清掉上个用户留下的设置（可为 null）
	 * @param isMaintainer 维护员登录
	 */
	public static void Login(Context context, String lastUsrCode, String userName, String password,
			boolean isMaintainer, UserLoginAfter after) {
		RequestParams params = new RequestParams();
		params.put("userName", userName);
		params.put("password", password);
		// Sent as the text "true" or "false".
		params.put("isMaintainer", String.valueOf(isMaintainer));
		// The user name and password are passed on so saveLogin can store them; the SaaS flows
		// pass null, so the account name then comes from the reply and no password is written.
		login(context, "/phone/login.action", params, lastUsrCode, userName, password, isMaintainer, after);
	}

	/**
	 * SaaS 登录：用授权页回调的 code 登录
	 */
	public static void sassLogin(Context context, String code, String lastUsrCode, UserLoginAfter after) {
		RequestParams params = new RequestParams();
		params.put("code", code);
		// The SaaS flows always record the login as a non-maintainer login.
		login(context, "/phone/sassLogin.action", params, lastUsrCode, null, null, false, after);
	}

	/**
	 * SaaS 自动登录：用保存的凭证登录
	 */
	public static void sassAutoLogin(Context context, String loginTokenUserId, String loginToken,
			String lastUsrCode, UserLoginAfter after) {
		RequestParams params = new RequestParams();
		params.put("employeeId", loginTokenUserId);
		params.put("token", loginToken);
		login(context, "/phone/sassAutoLogin.action", params, lastUsrCode, null, null, false, after);
	}

	/**
	 * 退出登录：清空用户信息（保留 last_user_code）和凭证，回到登录页
	 */
	public static void outLogin(Context context) {
		SharedPreferences sp = context.getSharedPreferences("myuser", Context.MODE_PRIVATE);
		String strUsrCode = sp.getString("my_user_code", "");
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		// last_user_code survives the wipe so the next login can tell whether a different user
		// signed in.
		editor.putString("last_user_code", strUsrCode);
		editor.commit();
		// Clearing "jsessionid" removes the access token sent as request headers; other files such
		// as "imtoken", the menu and the enterprise info are left as they are.
		context.getSharedPreferences("jsessionid", Context.MODE_PRIVATE).edit().clear().commit();

		Intent intent = new Intent(context, LoginActivity.class);
		// NEW_TASK lets a non-activity context start the screen, and CLEAR_TASK removes every
		// activity left over from the signed-in session.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	private static void login(final Context context, String path, RequestParams params, final String lastUsrCode,
			final String userName, final String password, final boolean isMaintainer, final UserLoginAfter after) {
		AsyncHttpUtils client = new AsyncHttpUtils(context);
		client.post(ContentLink.URL_PATH + path, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.showToast(context, "网络连接失败，请稍后重试");
				after.onFail(statusCode, headers, responseBody, error);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String message;
				try {
					JSONObject jsonObject = new JSONObject(new String(responseBody));
					// The message is read before the result check so a rejection can show the
					// server's own text; an absent message gives "".
					message = jsonObject.optString("message");
					if ("10000001".equalsIgnoreCase(jsonObject.getString("result"))) {
						// If saveLogin throws JSONException because a required field is missing,
						// control goes to the catch and the caller gets onError with "登录失败"
						// instead of onSuccess.
						saveLogin(context, jsonObject.getJSONObject("root"), lastUsrCode, userName, password, isMaintainer);
						after.onSuccess(statusCode, responseBody);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					message = "登录失败";
				}
				// Reached for any result other than "10000001" and for an unparsable reply; a call
				// that got onSuccess never reaches this.
				ToastUtils.showToast(context, message);
				after.onError(message);
			}
		});
	}

	/**
	 * 保存登录结果：用户（myuser）、权限级别（tel_notice_lev）、即时通讯 token（imtoken）、接口凭证（jsessionid）、企业信息和菜单
	 */
	private static void saveLogin(Context context, JSONObject root, String lastUsrCode, String userName,
			String password, boolean isMaintainer) throws JSONException {
		// getJSONObject and getString throw when these fields are missing, which fails the whole
		// login, while the optString fields below fall back to "".
		JSONObject emp = root.getJSONObject("sysEmployee");
		JSONObject ent = root.getJSONObject("enterprise");
		String code = emp.getString("code");

		SharedPreferences sp = context.getSharedPreferences("myuser", Context.MODE_PRIVATE);
		// The previous messaging app key is read before anything is cleared so it can be compared
		// at the end.
		String oldRongKey = sp.getString(RongUtil.APPKEY, "");
		SharedPreferences.Editor editor = sp.edit();
		// 换了用户：上个用户的设置（如不再提醒修改密码）不沿用
		if (!TextUtils.isEmptyString(lastUsrCode) && !lastUsrCode.equals(code)) {
			// The remember-password choice defaults to true and is carried across the wipe.
			boolean remember = sp.getBoolean("remenber_psw", true);
			// On commit, Editor.clear is applied before the puts whatever the call order, so only
			// the values put below and remenber_psw survive.
			editor.clear();
			editor.putBoolean("remenber_psw", remember);
		}
		editor.putString("my_user_id", emp.getString("pkId"));
		// pkId is stored under two separate keys.
		editor.putString("employee_main_id", emp.getString("pkId"));
		editor.putString("my_user_code", code);
		editor.putString("my_user_name", userName != null ? userName : emp.optString("account"));
		if (password != null) {
			editor.putString("my_password", password);
		}
		editor.putString("my_employee_name", emp.optString("chineseName"));
		editor.putString("my_employee_pic", emp.optString("img"));
		editor.putString("my_employee_role_id", emp.optString("roleId"));
		editor.putString("my_employee_role", emp.optString("roleName"));
		editor.putString("my_employee_dept_id", emp.optString("deptId"));
		editor.putString("my_employee_dept_name", emp.optString("deptName"));
		editor.putString("my_depment_name", emp.optString("deptName"));
		editor.putString("my_enterprise_id", emp.optString("enterpriseId"));
		editor.putString("my_enterprise_name", emp.optString("enterpriseName"));
		editor.putBoolean("weihu", isMaintainer);
		editor.putString(RongUtil.APPKEY, ent.optString("rongAppKey"));
		// 摄像头云平台的应用密钥（与绑定企业时存法相同），视频监控取令牌用
		editor.putString(EZUtil.APPKEY, ent.optString("appKey"));
		editor.putString(EZUtil.APPSECRET, ent.optString("appSecret"));
		editor.commit();

		context.getSharedPreferences("tel_notice_lev", Context.MODE_PRIVATE).edit()
				.putString("telLevel", root.optString("telLevel"))
				.putString("noticeLevel", root.optString("noticeLevel")).commit();

		context.getSharedPreferences("imtoken", Context.MODE_PRIVATE).edit()
				.putString("my_token_value", root.optString("imToken")).commit();

		// The access token, its user id and its expiry are saved twice: as plain keys in
		// "jsessionid", which request code such as GetToken reads for headers, and through
		// LoginTokenSharepreference, whose failure is only logged.
		JSONObject accessToken = root.getJSONObject("accessToken");
		String token = accessToken.getString("token");
		String tokenUserId = accessToken.getString("userId");
		long expireTime = accessToken.getLong("expireTime");
		context.getSharedPreferences("jsessionid", Context.MODE_PRIVATE).edit()
				.putString("LoginToken", token)
				.putString("LoginTokenUserId", tokenUserId)
				.putLong("expireTime", expireTime).commit();
		LoginTokenModel loginTokenModel = new LoginTokenModel();
		loginTokenModel.setAccessToken(token);
		loginTokenModel.setEmployeeId(tokenUserId);
		loginTokenModel.setExpireTime(expireTime);
		try {
			LoginTokenSharepreference.saveToken(context, loginTokenModel);
		} catch (Exception e) {
			e.printStackTrace();
		}

		EnterpriceInfo info = new EnterpriceInfo();
		info.setEnterpriseName(ent.optString("enterpriseName"));
		info.setSmipleName(ent.optString("smipleName"));
		info.setTermTime(ent.optString("termTime"));
		info.setBeginTimeShangBan(ent.optString("onTime"));
		info.setEndTimeShangBan(ent.optString("offTime"));
		info.setBeginTimewuxiu(ent.optString("sWaitTime"));
		info.setEndTimewuxiu(ent.optString("eWaitTime"));
		info.setBeginTimeJiaBan(ent.optString("sApTime"));
		info.setHikAccountId(ent.optString("hikAccountId"));
		info.setNumOfGroup(ent.optString("numOfGroup"));
		// saveObject logs and skips any failure, so the login still succeeds even if the
		// enterprise info is not stored.
		SharedPerferenceUtil.saveObject(context, info, SharedPerferenceUtil.QIYEINFO, SharedPerferenceUtil.QIYEINFO_OBJ);

		// 菜单：模块编号 01~05 -> 该模块的标题和有权限的功能
		Map<String, ArrayList<MenuEntity>> menu = new Gson().fromJson(root.getJSONObject("menu").toString(),
				new TypeToken<HashMap<String, ArrayList<MenuEntity>>>() {
				}.getType());
		SharedPerferenceUtil.saveObject(context, menu, SharedPerferenceUtil.MENU, SharedPerferenceUtil.KEY);

		// 第一次拿到即时通讯的 app key 时初始化
		String rongKey = ent.optString("rongAppKey");
		// Initialization runs only when the key is non-empty and differs from the one stored
		// before this login, so repeat logins with the same key skip it.
		if (!TextUtils.isEmptyString(rongKey) && !rongKey.equals(oldRongKey)) {
			RongUtil.init(context.getApplicationContext(), rongKey);
		}
	}
}
