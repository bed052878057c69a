/*
 * Builds the home screen: the header, a slideshow banner, three counters and a grid of work
 * modules, and routes a tap on each grid item to the matching screen. onCreateView reads the saved
 * user from the "myuser" preferences once and caches the inflated view, while every onResume posts
 * fresh requests for the menu grid and counters, the chat member directory, the server app version
 * and, for non-weihu users, the approval counters. Each request that fails with HTTP 401 exchanges
 * the token and retries once, guarded by its own retry flag. An app update runs from the version
 * check to the notice dialog, the static mHandler, the storage permission, DownloadApkTask on a
 * worker thread, mHandler again and finally installApk, with the static mPb, apkUrl and apkFile
 * carrying state between those steps.
 */
package cn.nj.suberbtechoa.main.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.EzvizApplication;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.apply.ApplyActivity;
import cn.nj.suberbtechoa.apply.ApplyListActivity;
import cn.nj.suberbtechoa.approval.ApprovalActivity;
import cn.nj.suberbtechoa.archives.ArchivesActivity;
import cn.nj.suberbtechoa.assets.AssetsMainActivity;
import cn.nj.suberbtechoa.camera.EZCameraMainActivity;
import cn.nj.suberbtechoa.camera.TokenControllerTest;
import cn.nj.suberbtechoa.camera.TokenControllerTest.GetTokenAfter;
import cn.nj.suberbtechoa.chat.SealExtensionModule;
import cn.nj.suberbtechoa.customer.CustomerListActivity;
import cn.nj.suberbtechoa.customer.NewBaiFangActivity;
import cn.nj.suberbtechoa.kaoqing.KaoQingActivity;
import cn.nj.suberbtechoa.kaoqing.PeopleInfoActivity;
import cn.nj.suberbtechoa.location.LocationActivity;
import cn.nj.suberbtechoa.log.LogActivity;
import cn.nj.suberbtechoa.main.MainActivity;
import cn.nj.suberbtechoa.main.UnReaderMessageActivity;
import cn.nj.suberbtechoa.main.WorkModuleActivity;
import cn.nj.suberbtechoa.main.adapter.AdapterGridView;
import cn.nj.suberbtechoa.model.EnterpriceInfo;
import cn.nj.suberbtechoa.model.GroupMemberBean;
import cn.nj.suberbtechoa.model.Menu;
import cn.nj.suberbtechoa.model.MenuEntity;
import cn.nj.suberbtechoa.model.MenuModel;
import cn.nj.suberbtechoa.outsidesign.OutSideSignActivity;
import cn.nj.suberbtechoa.product.ProductManageActivity;
import cn.nj.suberbtechoa.qiye.QiyeBangdingListActivity;
import cn.nj.suberbtechoa.qiye.QiyeInfoActivity;
import cn.nj.suberbtechoa.regi.RegiReviewActivity;
import cn.nj.suberbtechoa.report.ReportManageActivity;
import cn.nj.suberbtechoa.shebei.AssetsSettingMainActivity;
import cn.nj.suberbtechoa.timechk.MyDakafanweiActivity;
import cn.nj.suberbtechoa.timechk.TimeCheckActivity;
import cn.nj.suberbtechoa.utils.AndroidUtils;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.BDLocation;
import cn.nj.suberbtechoa.utils.EZUtil;
import cn.nj.suberbtechoa.utils.SharedPerferenceUtil;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.utils.UIUtil;
import cn.nj.suberbtechoa.utils.glide.GlideImageLoader;
import cn.nj.suberbtechoa.vehicle.VehicleManageActivity;
import cn.nj.suberbtechoa.web.WebActivity;
import cn.nj.suberbtechoa.widget.MyGridView;
import cn.nj.suberbtechoa.widget.banner.Banner;
import cn.nj.suberbtechoa.widget.banner.listener.OnBannerListener;

import com.baidu.mapapi.SDKInitializer;
import com.hitomi.cslibrary.CrazyShadow;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;
import io.rong.imkit.DefaultExtensionModule;
import io.rong.imkit.IExtensionModule;
import io.rong.imkit.RongExtensionManager;
import io.rong.imkit.RongIM;
import io.rong.imkit.RongIM.UserInfoProvider;
import io.rong.imkit.manager.IUnReadMessageObserver;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.RongIMClient.ConnectCallback;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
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
 * Acts as the chat library's user-info provider, so chat screens get names and avatars from
 * memberData, and as its unread-count observer, so the grid adapter receives the total unread
 * count.
 */
public class MainFragment extends Fragment implements View.OnClickListener,
		UserInfoProvider, IUnReadMessageObserver {
	/**
	 * openPlatformLoginDialog2 treats null or an empty string here as "no permission" and shows a
	 * toast instead of opening the camera screen.
	 */
	public static String accessToken;
	private View layout;	
	String ezAppKey;
	/**
	 * CHAT and VIDEO are the type codes passed to linkRongCloud; only CHAT leads to the
	 * conversation list after connecting.
	 */
	private static final int NULL = -1, CHAT = 100, VIDEO = 200;
	private boolean isWeihuyuan;
	/**
	 * Each retry flag is set on the first 401 of its request and cleared on any success or on the
	 * next failure, so one run of a request is retried at most once after a token exchange.
	 */
	private boolean srversionCodeRetried = false;
	private boolean unApprovalNumsRetried = false;
	private boolean initMemberRetried = false;
	private boolean menusRetried = false;
	/**
	 * what-codes understood by mHandler: 501 starts the permission request and download, 502 and
	 * 503 end the download, and 500 is accepted but ignored.
	 */
	public static final int ERROR_GET_UPDATEINOF = 500;
	public static final int SUCESS_GET_UPDATEINOF = 501;
	public static final int ERROR_DOWNLOAD_APK = 502;
	public static final int SUCCESS_DOWNLOAD_APK = 503;
	/**
	 * Grid items built by GetMenus; null until the first successful menu response, which
	 * onCountChanged checks before touching the adapter.
	 */
	private List<MenuModel> menuData;
	/**
	 * Update notice dialog; GetSrversionCode returns early while it is showing, so repeated
	 * resumes do not stack dialogs.
	 */
	private Dialog myDlg;
	/**
	 * Static so that the static DownloadApkTask and requestStoragePermissions can post to it
	 * without holding a fragment; it is bound to the looper of the thread that loads this class.
	 */
	private static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCESS_GET_UPDATEINOF:
				requestStoragePermissions(FragmentActivityUtil.mainActivity,
						"未打开文件存储权限，请允许该权限自动更新");
				break;
			case ERROR_GET_UPDATEINOF:
				break;
			case ERROR_DOWNLOAD_APK:
				// mPb is always created in requestStoragePermissions before DownloadApkTask
				// starts, and only that task sends 502 or 503, so it is set by the time these
				// cases run.
				mPb.dismiss();
				ToastUtils.showToast(FragmentActivityUtil.mainActivity,
						"下载apk文件失败!");
				break;
			case SUCCESS_DOWNLOAD_APK:
				mPb.dismiss();
				installApk();
				break;
			}
		}
	};

	private AdapterGridView adapter_GridView;
	private MyGridView gridView;
	int versionCurrent;
	private String gUpdateMsg = "";
	/**
	 * Written by DownloadApkTask on the worker thread and read by installApk after the 503 message
	 * arrives.
	 */
	private static File apkFile;
	String gUsrCode = "";
	String gEmpName = "";
	String gEmpPicUrl = "";
	private String gEnterpriseId;
	private String gEmployeeRoleID;
	/**
	 * Download progress dialog, shared as a static between requestStoragePermissions,
	 * DownloadApkTask, downloadApk and mHandler.
	 */
	private static ProgressDialog mPb;
	/**
	 * Taken from the "androidpath" field of the version response; DownloadApkTask downloads from
	 * it.
	 */
	private static String apkUrl;
	/**
	 * Parallel arrays filled in GetMenus; the same index in each describes one grid tile (picture,
	 * label, menu code).
	 */
	private String[] txt_path_1;
	private int[] pic_path_1;
	private String[] txt_code_1;
	private CrazyShadow drawCrazyShadow;
	private Dialog progressDialog;
	EnterpriceInfo mEnterpriceInfo;
	private List<GroupMemberBean> memberData = null;
	 /**
	  * One map per banner slide with keys "img", "url" and "pressable", kept in the same order as
	  * the banner images so a banner position indexes it directly.
	  */
	 private List<Map<String ,String>> wallPapers;
	String strUsrName = "";
	String strUsrPwd = "";
	private String strUsrId;
	String strCompanyName = "";
	SharedPreferences sp;
	private TextView txt_titles;
	Banner banner;
	TextView tv_unRead;
    TextView tv_unApply;
    TextView tv_sum;
    LinearLayout ll_unRead;
    LinearLayout ll_unApply;
    LinearLayout ll_sum;
    /**
     * Editable menu entries, passed to WorkModuleActivity as "menuData" when non-empty.
     */
    private List<MenuEntity> menuDataIntent;
    /**
     * Non-editable menu entries, always passed to WorkModuleActivity as "menuData0".
     */
    private List<MenuEntity> menuDataIntent0;
    MainActivity mainActivity;
    float startY;
    float startX = 0.0F;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
    	// Returns the cached view when the fragment's view is created again, so initView does not
    	// run twice and re-register listeners or re-request the banner images.
    	if(layout!=null)
    		return layout;
    	// The host activity must be a MainActivity, or this cast throws ClassCastException.
    	mainActivity = (MainActivity) getActivity();
    	// initView calls getSmipleName on this object without a null check, so the enterprise info
    	// must already be saved in preferences before this fragment is shown.
    	mEnterpriceInfo = (EnterpriceInfo) SharedPerferenceUtil.readObject(FragmentActivityUtil.mainActivity,
				SharedPerferenceUtil.QIYEINFO, SharedPerferenceUtil.QIYEINFO_OBJ);
    	if ("WEB".equals("")) {
        	layout = inflater.inflate(R.layout.main_work_f2, container, false);
        }else {
			layout=inflater.inflate(R.layout.main_f, container, false);
		}
		sp = FragmentActivityUtil.mainActivity.getSharedPreferences("myuser", Context.MODE_PRIVATE);
		String strUsrCode = sp.getString("my_user_code", "");
		strUsrName = sp.getString("my_user_name", "");
		strUsrPwd = sp.getString("my_password", "");
		strCompanyName = sp.getString("my_enterprise_name", "");
		gUsrCode = strUsrCode;
		String strEmployeeRoleID = sp.getString("my_employee_role_id", "");
		// When the stored weihu flag is true the banner request is sent with employee_main_id,
		// otherwise with my_user_id; clickItem also branches on this flag for codes 0401 and 0402.
		isWeihuyuan = sp.getBoolean("weihu", false);
		if (isWeihuyuan) {
			strUsrId = sp.getString("employee_main_id", "");
		}else{
			strUsrId = sp.getString("my_user_id", "");
		}
		gEmployeeRoleID = strEmployeeRoleID;
		ezAppKey = sp.getString("appKey", "");
		// Must run after layout and sp are assigned, because initView looks up views in layout and
		// reads the enterprise id from sp.
		initView();
		return layout;
	}

	private void initView() {
		// Loading dialog shown when the 0301 item is tapped; closeProgressHandler or onDestroy
		// dismisses it, and since it is cancelable the user can also close it with back.
		progressDialog = new Dialog(getActivity(),R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog_progress);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		TextView msg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
		msg.setText("登录中");

		tv_unRead = (TextView) layout.findViewById(R.id.tv_unRead);
		tv_unApply = (TextView) layout.findViewById(R.id.tv_unApply);
		tv_sum = (TextView) layout.findViewById(R.id.tv_sum);

		ll_unRead = (LinearLayout) layout.findViewById(R.id.ll_unRead);
		ll_unApply = (LinearLayout) layout.findViewById(R.id.ll_unApply);
		ll_sum = (LinearLayout) layout.findViewById(R.id.ll_sum);
		String strEnterpriseId = sp.getString("my_enterprise_id", "");
		gEnterpriseId = strEnterpriseId;
		// The second argument asks the chat library to cache what getUserInfo returns.
		RongIM.setUserInfoProvider(this, true);// 设置用户信息提供者
		// Kept for comparison with the server version in GetSrversionCode on each resume; 0 if the
		// package lookup fails.
		versionCurrent = getVersionCode(FragmentActivityUtil.mainActivity);
		LinearLayout main_top_layout = (LinearLayout) layout.findViewById(R.id.main_top_layout);
		// Draws a white shadowed background of 6 dp radius and 6 dp corners, converted to pixels,
		// behind the header layout.
		drawCrazyShadow = new CrazyShadow.Builder().
				setContext(FragmentActivityUtil.mainActivity).
				setDirection(2048).
				setShadowRadius(UIUtil.dip2px(FragmentActivityUtil.mainActivity,6)).
				setCorner(UIUtil.dip2px(FragmentActivityUtil.mainActivity,6)).
				setBackground(Color.WHITE).
				setBaseShadowColor(Color.parseColor("#CCCCCC")).
				setImpl("drawer").
				action(main_top_layout);
		txt_titles=(TextView) layout.findViewById(R.id.txt_titles);
		// The layout's default title stays when the saved simple name is empty.
		if (!TextUtils.isEmptyString(mEnterpriceInfo.getSmipleName())) {
			txt_titles.setText(mEnterpriceInfo.getSmipleName());
		}
		banner = (Banner) layout.findViewById(R.id.banner);
        if ("WEB".equals("")) {
        	banner.setIndicatorGravity(8);
		}
		banner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
				// A slide opens in WebActivity only when its "pressable" value is exactly "1"; any
				// other value, including a missing one, makes the tap do nothing.
				if (wallPapers != null && wallPapers.size() > 0) {
					String pressable = wallPapers.get(position).get("pressable");
					if ("1".equals(pressable)) {
						Intent intent = new Intent(FragmentActivityUtil.mainActivity, WebActivity.class);
						intent.putExtra("title", "web");
						intent.putExtra("url", wallPapers.get(position).get("url"));
						startActivity(intent);
					}
				}
            }
        });
		banner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if (wallPapers != null && wallPapers.size() > 0) {
				}
			}
			@Override
			public void onPageSelected(int position) {

			}
			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
        // Banner images are requested only here, once per created view, not on every resume.
        getWallpapers();

		// 初始化 RongIM 消息监听
		initRongMessage();
	}
    /**
     * Every resume re-requests menus, members, the version and counters, so data changed on other
     * screens shows up when the user returns.
     */
    @Override
    public void onResume() {
    	super.onResume();
		GetMenus(gUsrCode);

    	// This local sp and these locals shadow the fields of the same names; only gUsrCode,
    	// gEmpName, gEmpPicUrl, ezAppKey and mEnterpriceInfo are written back.
    	SharedPreferences sp = FragmentActivityUtil.mainActivity.getSharedPreferences("myuser", Context.MODE_PRIVATE);
    	String strUsrName = sp.getString("my_user_name", "");
    	String strUsrPwd = sp.getString("my_password", "");
    	String strUsrCode = sp.getString("my_user_code", "");
    	gUsrCode = strUsrCode;
    	gEmpName = sp.getString("my_employee_name", "");
    	gEmpPicUrl = sp.getString("my_employee_pic", "");
    	ezAppKey = sp.getString("appKey", "");
    	mEnterpriceInfo = (EnterpriceInfo) SharedPerferenceUtil.readObject(FragmentActivityUtil.mainActivity,
				SharedPerferenceUtil.QIYEINFO, SharedPerferenceUtil.QIYEINFO_OBJ);
    	InitMemberData();
    	// Both branches check the version; only users without the weihu flag also fetch the
    	// approval counters.
    	if(isWeihuyuan){
    		GetSrversionCode(versionCurrent);
    	}else{
			GetSrversionCode(versionCurrent);
			GetUnApprovalNums(gUsrCode);	
    	}
    }

	/**
	 * Every view id falls through to default, so clicks routed to this listener do nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}

	/**
	 * Opens the camera screen once accessToken is set: it passes the token to the open SDK when
	 * the SDK instance exists, starts EZCameraMainActivity in a new task with fragmentType 0 and
	 * logs the operation; with no token it shows the no-permission toast through errorHandler
	 * instead.
	 */
	private void openPlatformLoginDialog2() {
		if (accessToken == null||"".equals(accessToken)) {
			errorHandler.sendEmptyMessage(0);
		} else {
			if (EzvizApplication.getOpenSDK() != null)
				EzvizApplication.getOpenSDK().setAccessToken(accessToken);
			Intent toIntent = new Intent(FragmentActivityUtil.mainActivity, EZCameraMainActivity.class);
			toIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			toIntent.putExtra("fragmentType", 0);
			FragmentActivityUtil.mainActivity.startActivity(toIntent);
			MainActivity.savePhoneOperatelog(getActivity(), "视频监控", "");
		}
	}

     /**
      * Bound to the looper of the thread that constructs the fragment; the token callback in
      * clickItem posts to it so the loading dialog is dismissed there rather than on the
      * callback's thread.
      */
     Handler closeProgressHandler = new Handler(new Callback() {  
		 @Override  
		 public boolean handleMessage(Message msg) {  
			 closeProgressDialog();
			 return false;  
		 }  
	 });

	/**
	 * Any message shows the same no-permission toast; the message contents are ignored.
	 */
	Handler errorHandler = new Handler(new Callback() {  
		@Override  
		public boolean handleMessage(Message msg) {  
			ToastUtils.showToast(FragmentActivityUtil.mainActivity, "该企业没有相关权限！");
			return false;  
		}  
	});
    
	/**
	 * Returns the installed versionCode, or 0 when the package manager cannot find this package.
	 */
	private int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            // 获取软件版本号，对应AndroidManifest.xml下android:versionCode
            versionCode = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
    
	/**
	 * Skips the request while the update dialog or the download progress dialog is showing; the
	 * "type" parameter is "1" for weihu users and "0" otherwise.
	 */
	private void GetSrversionCode(final int iCurVerCode){
		if((myDlg != null && myDlg.isShowing())||(mPb != null && mPb.isShowing())){
			return;
		}
		AsyncHttpUtils client = new AsyncHttpUtils(FragmentActivityUtil.mainActivity);
		String url = ContentLink.URL_PATH + "/phone/appVersion.action";
		SharedPreferences sp = getActivity().getSharedPreferences("myuser", Context.MODE_PRIVATE);
		Boolean isWeihuyuan = sp.getBoolean("weihu", false);
		String type = isWeihuyuan ? "1" : "0";
		RequestParams params=new RequestParams();   
		params.put("type", type);
		client.get(url,params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On the first 401 the token is exchanged and the same request is sent again with
				// the same version code; the flag stops a second 401 from looping.
				if(statusCode==401 && !srversionCodeRetried)
				{
					srversionCodeRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					GetSrversionCode(iCurVerCode);					
				}
				else
				{
					// Clears the flag for the next resume and reports 500, which mHandler ignores,
					// so a failed check is silent.
					srversionCodeRetried = false;
					Message msg=new Message();
					msg.what=ERROR_GET_UPDATEINOF;
					mHandler.sendMessage(msg);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				srversionCodeRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject;
						jsonObject = new JSONObject(retData);
						String strVersionCode = jsonObject.optString("android_app_version");
						// change String to float then to int
						int iSrvVersionCode = (int) Float.parseFloat(strVersionCode);
						String strAppPath = jsonObject.optString("androidpath");
						apkUrl = strAppPath;
						String strUpdateMsg = jsonObject.optString("android_app_change");
						gUpdateMsg = strUpdateMsg;
						String android_app_type = jsonObject.optString("android_app_type");
						SharedPreferences sp = getActivity().getSharedPreferences("myuser", Context.MODE_PRIVATE);
						// The notice appears only when the server version is higher,
						// android_app_type is not "0" and the user has not dismissed it before;
						// for example current 11, server "12.0" and type "1" shows a dismissible
						// dialog, while type "2" shows a forced one.
						if ((iCurVerCode < iSrvVersionCode)&&!"0".equals(android_app_type)&&sp.getBoolean("update_dialog_show", true)) {							
							showNoticeDialog(android_app_type);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
						Message msg=new Message();
						msg.what=ERROR_GET_UPDATEINOF;
						mHandler.sendMessage(msg);
					}
				}
			}
		});
	}

	private void showNoticeDialog(String android_app_type) {
		LayoutInflater inflater = LayoutInflater.from(FragmentActivityUtil.mainActivity);
		View view_custom_dlg = inflater.inflate(R.layout.item_dialog_update, null);
		myDlg = new Dialog(FragmentActivityUtil.mainActivity, R.style.mydialog);
		myDlg.setContentView(view_custom_dlg);
		// Type "2" makes the update mandatory: outside touches do not close the dialog and the key
		// listener consumes every key, including back.
		if("2".equals(android_app_type)){
			myDlg.setCanceledOnTouchOutside(false);
			myDlg.setOnKeyListener(new OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					return true;
				}
			});
		}
		myDlg.show();
		TextView txttitle = (TextView) view_custom_dlg.findViewById(R.id.title);
		txttitle.setText("发现新版本");
		TextView txtcontent = (TextView) view_custom_dlg.findViewById(R.id.content);
		txtcontent.setMovementMethod(ScrollingMovementMethod.getInstance());
		txtcontent.setText(gUpdateMsg);
		Button btnClose = (Button) view_custom_dlg.findViewById(R.id.btn_cancel);
		// Type "2" also hides the cancel button, leaving download as the only choice.
		if("2".equals(android_app_type))
			btnClose.setVisibility(View.GONE);
		// Cancelling stores update_dialog_show as false, which GetSrversionCode checks; nothing in
		// this class sets it back to true, so later versions are not announced here either.
		btnClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				myDlg.dismiss();
				Editor editor = sp.edit();
				editor.putBoolean("update_dialog_show", false);
				editor.commit();
			}
		});
		Button btndownload = (Button) view_custom_dlg.findViewById(R.id.btn_download);
		// Download sends 501 to mHandler, which asks for storage permission and then starts
		// DownloadApkTask.
		btndownload.setOnClickListener(new OnClickListener() {
			@SuppressLint("DefaultLocale")
			@Override
			public void onClick(View v) {
				myDlg.dismiss();		
				Message msg=new Message();
				msg.what=SUCESS_GET_UPDATEINOF;
				mHandler.sendMessage(msg);
			}
		});
	}
	/**
	 * Runs on a background thread and reads only static fields (apkUrl, mPb, apkFile), so it holds
	 * no reference to the fragment; its result reaches the UI only as message 503 or 502 posted to
	 * mHandler.
	 */
	private static final class DownloadApkTask implements Runnable {
		
		@Override
		public void run() {	
			// Without mounted external storage no download is tried and 502 is reported straight
			// away.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {// 在sd卡手机存储器上挂载使用
				try {
					SystemClock.sleep(2000);
					// Any network, HTTP or file error thrown here ends up as message 502, which
					// dismisses the progress dialog and shows the failure toast.
					apkFile = downloadApk(apkUrl, mPb);
					Message msg=new Message();
					msg.what=SUCCESS_DOWNLOAD_APK;
					mHandler.sendMessage(msg);					
				} catch (Exception e) {
					e.printStackTrace();
					Message msg=new Message();
					msg.what=ERROR_DOWNLOAD_APK;
					mHandler.sendMessage(msg);
				}
			} else {
				Message msg=new Message();
				msg.what=ERROR_DOWNLOAD_APK;
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Hands the downloaded file to the system installer through an ACTION_VIEW intent with the APK
	 * MIME type, then kills this app's own process.
	 */
	protected static void installApk() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(apkFile),"application/vnd.android.package-archive");
		FragmentActivityUtil.mainActivity.startActivity(intent);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

    // 未读消息接收事件实现
	@Override
	public void onCountChanged(final int count) {
		final String gChatUnReadNums = count + "";
		if (menuData != null) {
			adapter_GridView.setNum(gChatUnReadNums);
		}
	}

	/**
	 * Saves the file in the root of external storage under the last path segment of the URL,
	 * reporting progress in whole megabytes: a 15,728,640-byte file gives a maximum of 15, and
	 * after 5,242,880 bytes the bar shows 5; files under 1 MB show 0 of 0.
	 */
	public static File downloadApk(String path, ProgressDialog pd)throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(),getFileName(path));
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5000);
		conn.setChunkedStreamingMode(0);
		conn.setRequestMethod("GET");
		try {
			// Any status other than 200 becomes an exception carrying the status code, which
			// DownloadApkTask turns into message 502.
			if (conn.getResponseCode() == 200) {
				int max = conn.getContentLength();
				pd.setMax(max / 1024 / 1024);
				pd.setProgressNumberFormat("%1d MB/%2d MB");
				int count = 0;
				InputStream is = conn.getInputStream();
				// The nested finally blocks close the output file and the input stream even when a
				// read or write fails, and the outer one always disconnects.
				try {
					FileOutputStream fos = new FileOutputStream(file);
					try {
						byte[] buffer = new byte[1024];
						int len;
						while ((len = is.read(buffer)) != -1) {
							fos.write(buffer, 0, len);
							count += len;
							pd.setProgress(count / 1024 / 1024);
						}
					} finally {
						fos.close();
					}
				} finally {
					is.close();
				}
				return file;
			}
			throw new Exception("HTTP " + conn.getResponseCode());
		} finally {
			conn.disconnect();
		}
	}	
	/**
	 * Takes everything after the last slash, so "dir/sub/app.apk" gives "app.apk"; a path with no
	 * slash is returned whole because lastIndexOf gives -1 and the substring starts at 0.
	 */
	private static String getFileName(String path) {
		return path.substring(path.lastIndexOf("/") + 1);
	}

	/**
	 * Posts emp_code to the same index endpoint as GetMenus and, when the result field equals
	 * "10000001", stores eleven counters in the "myapproval" preferences and refreshes the grid
	 * adapter.
	 */
	private void GetUnApprovalNums(final String parmEmpCode){
		AsyncHttpUtils client = new AsyncHttpUtils(FragmentActivityUtil.mainActivity);
		String url=ContentLink.URL_PATH+"/phone/index.action";
		RequestParams params=new RequestParams();   
		params.put("emp_code", parmEmpCode); 
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				if(statusCode==401 && !unApprovalNumsRetried)
				{
					unApprovalNumsRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					GetUnApprovalNums(parmEmpCode);					
				}
				else
				{
					// After a non-401 failure or a second 401 the counters stay as last stored and
					// nothing is shown to the user.
					unApprovalNumsRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				unApprovalNumsRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject;
						jsonObject = new JSONObject(retData);
						String return_status = jsonObject
								.getString("result");
						if (return_status
								.equalsIgnoreCase("10000001")) {
							// optString returns "" for a missing key, so an absent counter is
							// stored as an empty string rather than skipped.
							String strUnApprovalNums = jsonObject.optString("unApply");
							String strArchivesNums = jsonObject.optString("sended");
							String strPaApplyNums = jsonObject.optString("paApply");
							String strApUnMoneyApplyNums = jsonObject.optString("apUnMoneyApply");
							String strApMoneyApplyNums = jsonObject.optString("apMoneyApply");
							String strApUnZiChanApplyNums = jsonObject.optString("apThingApply");
							String strSumNums = jsonObject.optString("sum");
							String strNoticeNums = jsonObject.optString("unRead");
							String strLogNums = jsonObject.optString("commentUnRead");
							String strCustomerNums = jsonObject.optString("customerVisitUnRead");
							String strCardNums = jsonObject.optString("cardForgotUnRead");
							
							SharedPreferences sp = FragmentActivityUtil.mainActivity
									.getSharedPreferences("myapproval", Context.MODE_PRIVATE);
							Editor sharedata = sp.edit();
							sharedata.putString("un_approval_nums", strUnApprovalNums);
							sharedata.putString("archives_nums", strArchivesNums);
							sharedata.putString("paapply_nums", strPaApplyNums);
							sharedata.putString("un_money_nums", strApUnMoneyApplyNums);
							sharedata.putString("money_nums", strApMoneyApplyNums);
							sharedata.putString("un_zichan_nums", strApUnZiChanApplyNums);
							sharedata.putString("sum_nums", strSumNums);
							sharedata.putString("notice_nums", strNoticeNums);
							sharedata.putString("log_nums", strLogNums);
							sharedata.putString("customer_nums", strCustomerNums);
							sharedata.putString("card_nums", strCardNums);
							// commit writes synchronously, so the values are on disk before the
							// adapter is told to refresh.
							sharedata.commit();
							if(adapter_GridView!=null)
								adapter_GridView.notifyDataSetChanged();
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
	 * 当服务器端返回当前登录的chat_token值，根据token值，连接融云服务器
	 * @param parmToken
	 *            接口请求返回的token值
	 * @param type
	 *            点击的条目类型
	 * @param clickName
	 *            点击的条目名字
	 * */
	public void linkRongCloud(final String parmToken, final int type, final String clickName) {
		// A successful connect sets MainActivity.isConnection, which makes
		// requestLocationPermissions open the chat list directly next time instead of
		// reconnecting.
		RongIM.connect(parmToken,new ConnectCallback() {
			@Override
			public void onTokenIncorrect() {
				// Only a toast; isConnection is left unchanged, so the next chat tap tries to
				// connect again.
				ToastUtils.showToast(FragmentActivityUtil.mainActivity, "身份认证失败");
			}
			@Override
			public void onSuccess(String userid) {
				ToastUtils.showToast(FragmentActivityUtil.mainActivity, "成功登陆");
				MainActivity.isConnection = true;
				if (type == CHAT) {
					if (RongIM.getInstance()!=null) {
						// For CHAT the unread observer is re-registered, the current user is set
						// with an avatar URL of URL_PATH plus the stored picture path, private
						// conversations are listed without aggregation, and the extension module
						// is swapped.
						initRongMessage();
						// 设置当前用户信息
						RongIM.getInstance().setCurrentUserInfo(
								new UserInfo(gUsrCode, gEmpName, Uri
										.parse(ContentLink.URL_PATH + gEmpPicUrl)));
						Map<String, Boolean> supportedConversation = new HashMap<String, Boolean>();
						// 设置列表中消息的类型及是否聚合显示
						supportedConversation.put(
								Conversation.ConversationType.PRIVATE.getName(),
								false);
						// 会话列表界面
						RongIM.getInstance().startConversationList(
								FragmentActivityUtil.mainActivity, supportedConversation);
						MainActivity.savePhoneOperatelog(getActivity(), "即时会话", "");
						MainFragment.setInputProvider();
					}
				} else if (type == VIDEO) {
				}

			}

			@Override
			public void onError(RongIMClient.ErrorCode errorCode) {
				ToastUtils.showToast(FragmentActivityUtil.mainActivity, "连接服务器失败,请检查网络设置");
			}
		});
	}

	// 设置用户信息的 listener（查看用户信息时，调用）
	@Override
	public UserInfo getUserInfo(String userId) {
		if (memberData != null) {
			int iTmpLen = memberData.size();
			for (int i = 0; i < iTmpLen; i++) {
				String strTmpCode = memberData.get(i).usrCode;
				String strTmpName = memberData.get(i).psonName;
				String strTmpImgUrl = memberData.get(i).imgUrl;
				strTmpImgUrl = ContentLink.URL_PATH + strTmpImgUrl;
				if (memberData.get(i).usrCode.equals(userId)) {
					return new UserInfo(strTmpCode, strTmpName,
							Uri.parse(strTmpImgUrl));
				}
			}
		} else {
			return null;
		}
		return null;
	}

	/**
	 * Fetches the enterprise directory and flattens each "employee" array of every "telList" group
	 * into memberData, pushing each person into the chat library's user cache so chat screens show
	 * names without asking getUserInfo.
	 */
	private void InitMemberData() {
		AsyncHttpUtils client = new AsyncHttpUtils(FragmentActivityUtil.mainActivity);
		String url=ContentLink.URL_PATH+"/phone/getadlist.action";
		RequestParams params =new RequestParams();
		params.put("enterpriseId", gEnterpriseId);
		client.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				if(statusCode==401 && !initMemberRetried)
				{
					initMemberRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					InitMemberData();					
				}
				else
				{
					initMemberRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				initMemberRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject;
						jsonObject = new JSONObject(retData);
						JSONArray jsonArray;
						String return_status = jsonObject
								.getString("result");
						if (return_status
								.equalsIgnoreCase("10000001")) {
							// A missing telList makes jsonArray null; the exception from length()
							// is caught and printed below, leaving memberData as it was.
							jsonArray = jsonObject.optJSONArray("telList");
							int iArrSize = jsonArray.length();
							JSONObject jsonItem;
							if (iArrSize != 0) {
								// The old list is replaced only when telList is non-empty; a
								// person listed in two groups is added twice, and getUserInfo
								// returns the first entry.
								memberData = new ArrayList<GroupMemberBean>();
								for (int i = 0; i < iArrSize; i++) {
									jsonItem = jsonArray.optJSONObject(i);								
									JSONArray jsonPsonArr = jsonItem.optJSONArray("employee");
									int iArrPsonSize = jsonPsonArr.length();
									JSONObject jsonPsonItem;
									if (iArrPsonSize != 0) {
										for(int k = 0; k < iArrPsonSize; k++){
											jsonPsonItem = jsonPsonArr.optJSONObject(k);	
											String strUsrCode = jsonPsonItem.optString("usercode");
											String strUsrImgUrl = jsonPsonItem.optString("img");
											String strPsonName = jsonPsonItem.optString("chineseName");
											GroupMemberBean dataBean = new GroupMemberBean(strUsrCode,strUsrImgUrl,strPsonName);
											RongIM.getInstance().refreshUserInfoCache(new UserInfo(strUsrCode,strPsonName, Uri.parse((new StringBuilder()).append(ContentLink.URL_PATH).append(strUsrImgUrl).toString())));
											memberData.add(dataBean);
										}											
									}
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

		});
	}

	/**
	 * Maps a grid item's menu code to its screen; most branches start an activity with a "title"
	 * extra and log the tap through savePhoneOperatelog, codes 0101, 0104 and 0105 go through
	 * requestLocationStoragePermissions, and an unknown code does nothing.
	 */
	private void clickItem(String id,final String clickName) {
	    if("0101".equals(id)){
	    	requestLocationStoragePermissions(FragmentActivityUtil.mainActivity,TimeCheckActivity.class,"考勤打卡请开启相关权限，否则无法使用该功能",clickName);
	    }else if("0103".equals(id)){
		    // The level comes from the saved menu map under root "01", the code's first two
		    // characters; levels 1 and 2 open KaoQingActivity, level 3 opens PeopleInfoActivity
		    // with isSel, and an empty or other level opens nothing but is still logged.
		    String func_lev = getModuleFunLev(FragmentActivityUtil.mainActivity, id.substring(0, 2), id);
			int iEmployeeRoleID = -1;
			if(!func_lev.equalsIgnoreCase(""))
			iEmployeeRoleID = Integer.parseInt(func_lev);
			if(iEmployeeRoleID == 1||iEmployeeRoleID == 2){
				 Intent it0 = new Intent(FragmentActivityUtil.mainActivity, KaoQingActivity.class);
				 it0.putExtra("title", clickName);
				 startActivity(it0);
			}else if(iEmployeeRoleID == 3){
			     Intent intent2 = new Intent(FragmentActivityUtil.mainActivity, PeopleInfoActivity.class);
					intent2.putExtra("isSel", true);
					startActivity(intent2);
				     
			}
			MainActivity.savePhoneOperatelog(getActivity(), clickName, "");

	    }else if("0102".equals(id)){
			Intent it1 = new Intent(FragmentActivityUtil.mainActivity, LocationActivity.class);
			it1.putExtra("title", clickName);
			startActivity(it1);
		    MainActivity.savePhoneOperatelog(getActivity(), clickName, "");

	    }
	    else if("0104".equals(id)){
	    	requestLocationStoragePermissions(FragmentActivityUtil.mainActivity,MyDakafanweiActivity.class,"打卡范围请开启相关权限，否则无法使用该功能",clickName);
	    }else if("0105".equals(id)){
	    	requestLocationStoragePermissions(FragmentActivityUtil.mainActivity,OutSideSignActivity.class,"外勤签到请开启相关权限，否则无法使用该功能",clickName);
	    }else if("0202".equals(id)){
	    	// Codes 0202 and 0207 both go through requestLocationPermissions, where the item's
	    	// display name and not the code decides between the chat list and NewBaiFangActivity.
	    	requestLocationPermissions(FragmentActivityUtil.mainActivity,"客户拜访需要定位权限,请允许该权限",gUsrCode,gEmpName,gEmpPicUrl,clickName);
	    }else if("0308".equals(id)){
	    	Intent it5;
	    	it5 = new Intent(FragmentActivityUtil.mainActivity, RegiReviewActivity.class);
	    	it5.putExtra("title", clickName);
			startActivity(it5);
			MainActivity.savePhoneOperatelog(getActivity(), clickName, "");
	    }else if("0201".equals(id)){
	    	Intent it0;
	    	it0 = new Intent(FragmentActivityUtil.mainActivity, LogActivity.class);
	    	it0.putExtra("title", clickName);
	    	startActivity(it0);
	    	MainActivity.savePhoneOperatelog(getActivity(), clickName, "");		
	    }else if("0204".equals(id))
	    {
	    	Intent it2 = new Intent(FragmentActivityUtil.mainActivity, ApplyListActivity.class);
            it2.putExtra("title", clickName);
	    	it2.putExtra("type", 1);
			startActivity(it2);
			MainActivity.savePhoneOperatelog(getActivity(), clickName, "");
	    }else if("0205".equals(id))
	    {
	    	Intent it3 = new Intent(FragmentActivityUtil.mainActivity, ApplyListActivity.class);
            it3.putExtra("title", clickName);
	    	it3.putExtra("type", 2);
			startActivity(it3);
			MainActivity.savePhoneOperatelog(getActivity(), clickName, "");
	    }else if("0206".equals(id))
	    {
	    	Intent it3 = new Intent(FragmentActivityUtil.mainActivity, ApplyListActivity.class);
	    	it3.putExtra("title", clickName);
	    	it3.putExtra("type", 3);
	    	startActivity(it3);
	    	MainActivity.savePhoneOperatelog(getActivity(), clickName, "");
	    }else if("0304".equals(id))
	    {
	    	Intent it4 = new Intent(FragmentActivityUtil.mainActivity, ApprovalActivity.class);
            it4.putExtra("title", clickName);
	    	startActivity(it4);
			MainActivity.savePhoneOperatelog(getActivity(), clickName, "");
	    }
	    else if("0305".equals(id))
	    {
	    	Intent it5;
	    	it5 = new Intent(FragmentActivityUtil.mainActivity, ArchivesActivity.class);
	    	it5.putExtra("title", clickName);
	    	startActivity(it5);
	    	MainActivity.savePhoneOperatelog(getActivity(), clickName, "");	
	    }
	    else if("0207".equals(id))
	    {
	    	requestLocationPermissions(FragmentActivityUtil.mainActivity,"位置分享消息需要定位权限,请允许该权限",gUsrCode,gEmpName,gEmpPicUrl,clickName);
	    }
	    else if("0306".equals(id))
	    {
	    	Intent it3;
		    it3 = new Intent(FragmentActivityUtil.mainActivity, CustomerListActivity.class);
            it3.putExtra("title", clickName);
	    	startActivity(it3);
			MainActivity.savePhoneOperatelog(getActivity(), clickName, "");
	    }
	    else if("0303".equals(id))
	    {
	    	Intent it6;
	    	it6 = new Intent(FragmentActivityUtil.mainActivity, AssetsMainActivity.class);
	    	it6.putExtra("title", clickName);
	    	startActivity(it6);
	    	MainActivity.savePhoneOperatelog(getActivity(), clickName, "");

	    }
	    else if("0307".equals(id))
	    {
	    	Intent it2;
		    it2 = new Intent(FragmentActivityUtil.mainActivity, ProductManageActivity.class);
            it2.putExtra("title", clickName);
	    	startActivity(it2);
			MainActivity.savePhoneOperatelog(getActivity(), clickName, "");
	    }
	    else if("0302".equals(id))
	    {
	    	Intent it7;
	    	it7 = new Intent(FragmentActivityUtil.mainActivity, VehicleManageActivity.class);
	    	it7.putExtra("title", clickName);
	    	startActivity(it7);
	    	MainActivity.savePhoneOperatelog(getActivity(), clickName, "");		
	    }
	    else if("0301".equals(id))
	    {
	    	// isFastClick filters rapid repeat taps; with an empty ezAppKey the tap is only
	    	// logged, otherwise the loading dialog shows, the SDK is initialised with the stored
	    	// key and a token is fetched for the enterprise's account id before the camera screen
	    	// opens.
	    	if (!AndroidUtils.isFastClick()) {
				if (!TextUtils.isEmptyString(ezAppKey)) {
					progressDialog.show();
					String appKey = sp.getString("appKey", "");
					if (!TextUtils.isEmptyString(appKey)) {
						EZUtil.init(FragmentActivityUtil.mainActivity.getApplication(), appKey);			
					}
					SharedPreferences sp = FragmentActivityUtil.mainActivity.getSharedPreferences("myuser", Context.MODE_PRIVATE);
					TokenControllerTest tokenControllerTest = new TokenControllerTest();
					tokenControllerTest.getAccessToken(FragmentActivityUtil.mainActivity, mEnterpriceInfo.getHikAccountId(), new GetTokenAfter() {

						@Override
						public void onSucess() {
							// If the token callback never fires, the loading dialog stays up until
							// the user cancels it or the fragment is destroyed.
							closeProgressHandler.sendEmptyMessage(0);
							openPlatformLoginDialog2();
						}

					});
				} 
				MainActivity.savePhoneOperatelog(getActivity(), clickName, "");		
			}
	    }else if("0401".equals(id)){
	    	// weihu users see the binding list, everyone else sees the enterprise info screen.
	    	if(isWeihuyuan){
		    	Intent it0 = new Intent(FragmentActivityUtil.mainActivity, QiyeBangdingListActivity.class);
		    	it0.putExtra("title", clickName);
				startActivity(it0);
	    	}else{
	    		Intent it0 = new Intent(FragmentActivityUtil.mainActivity, QiyeInfoActivity.class);
		    	it0.putExtra("title", clickName);
				startActivity(it0);
	    	}
	    	MainActivity.savePhoneOperatelog(getActivity(), clickName, "");	
	    }else if("0402".equals(id)){
	    	// A weihu user with no bound enterprise id gets a toast and returns before any screen
	    	// opens or the tap is logged.
	    	if(isWeihuyuan){
	    		SharedPreferences sp = FragmentActivityUtil.mainActivity.getSharedPreferences("myuser", Context.MODE_PRIVATE);
	    		if(TextUtils.isEmptyString(sp.getString("my_enterprise_id", ""))){
	    			ToastUtils.showToast(FragmentActivityUtil.mainActivity, "请先绑定企业！");
	    			return;
	    		}
	    	}
			// A token is requested only when both the app key and the shared access token are
			// empty; the settings screen below starts straight away without waiting for that
			// request.
			if (TextUtils.isEmptyString(ezAppKey)&&TextUtils.isEmptyString(EzvizApplication.accessToken)) {
				TokenControllerTest tokenControllerTest = new TokenControllerTest();
				tokenControllerTest.getAccessToken(FragmentActivityUtil.mainActivity, mEnterpriceInfo.getHikAccountId(), new GetTokenAfter() {

					@Override
					public void onSucess() {
						if (EzvizApplication.accessToken != null&&!"".equals(EzvizApplication.accessToken)) {
							if (EzvizApplication.getOpenSDK() != null)
								EzvizApplication.getOpenSDK().setAccessToken(EzvizApplication.accessToken);
						}
					}

				});
			} 
			String appKey = sp.getString("appKey", "");
			if (!TextUtils.isEmptyString(appKey)) {
				EZUtil.init(FragmentActivityUtil.mainActivity.getApplication(), appKey);			
			}
	        Intent toIntent = new Intent(FragmentActivityUtil.mainActivity, AssetsSettingMainActivity.class);
	        toIntent.putExtra("title", clickName);
	        FragmentActivityUtil.mainActivity.startActivity(toIntent);
	        MainActivity.savePhoneOperatelog(getActivity(), clickName, "");
	    }else if("0502".equals(id)){
	    	// Launches the installed app when present; otherwise a guide dialog appears until the
	    	// user has once chosen its cancel button, after which the web page opens directly.
	    	if(AndroidUtils.isAppInstalled(FragmentActivityUtil.mainActivity, "com.chinamobile.mcloud")){
	    		startActivity(FragmentActivityUtil.mainActivity.getPackageManager().getLaunchIntentForPackage("com.chinamobile.mcloud"));
	    	}else{
	    		Intent intent;
	    		SharedPreferences sp = FragmentActivityUtil.mainActivity.getSharedPreferences("NetDiskData", Context.MODE_PRIVATE);
	    		// isFirstUse defaults to false, and only the cancel button sets it to true; the go
	    		// button leaves it false, so the dialog appears again on the next tap.
	    		if(!sp.getBoolean("isFirstUse", false)){
	    			LayoutInflater inflater = LayoutInflater.from(FragmentActivityUtil.mainActivity);
					View view_netdisk_dlg = inflater.inflate(R.layout.dialog_netdisk_layout, null);
					Builder builder=new AlertDialog.Builder(FragmentActivityUtil.mainActivity, R.style.Theme_Transparent);
					builder.setView(view_netdisk_dlg);
					final Dialog dlg=builder.show();
					RelativeLayout rllCancel = (RelativeLayout)view_netdisk_dlg.findViewById(R.id.rll_cancel);
					rllCancel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							SharedPreferences sp = FragmentActivityUtil.mainActivity.getSharedPreferences("NetDiskData", Context.MODE_PRIVATE);
							Editor editor = sp.edit();
							editor.putBoolean("isFirstUse", true);
							editor.commit();
							dlg.dismiss();
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							Uri content_url = Uri.parse("http://caiyun.feixin.10086.cn:7070/portal/login.jsp");
							intent.setData(content_url);
							startActivity(intent);
						}
					});
					RelativeLayout rllGo = (RelativeLayout)view_netdisk_dlg.findViewById(R.id.rll_go);
					rllGo.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dlg.dismiss();
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							Uri content_url = Uri.parse("http://mm.10086.cn/searchapp?st=0&q=和彩云");
							intent.setData(content_url);
							startActivity(intent);
						}
					});
	    		}else{
	    			intent = new Intent();   
	    			intent.setAction(Intent.ACTION_VIEW);
	    			Uri content_url = Uri.parse("http://caiyun.feixin.10086.cn:7070/portal/login.jsp");
	    			intent.setData(content_url);
	    			startActivity(intent);  
	    		}
	    	}
	    	MainActivity.savePhoneOperatelog(getActivity(), clickName, "");
	    }else if("0503".equals(id)){
	    	// The two launcher packages are tried in order; when neither is installed it falls
	    	// back to the same guide-dialog pattern as code 0502, using the "Mail139Data"
	    	// preferences.
	    	if(AndroidUtils.isAppInstalled(FragmentActivityUtil.mainActivity, "cn.cj.pe")){
	    		startActivity(FragmentActivityUtil.mainActivity.getPackageManager().getLaunchIntentForPackage("cn.cj.pe"));
	    	}else if(AndroidUtils.isAppInstalled(FragmentActivityUtil.mainActivity, "mail139.launcher")){
	    		startActivity(FragmentActivityUtil.mainActivity.getPackageManager().getLaunchIntentForPackage("mail139.launcher"));
	    	}else{
	    		Intent intent;
	    		SharedPreferences sp = FragmentActivityUtil.mainActivity.getSharedPreferences("Mail139Data", Context.MODE_PRIVATE);
	    		if(!sp.getBoolean("isFirstUse", false)){
	    			LayoutInflater inflater = LayoutInflater.from(FragmentActivityUtil.mainActivity);
					View view_139mail_dlg = inflater.inflate(R.layout.dialog_139mail_layout, null);
					Builder builder=new AlertDialog.Builder(FragmentActivityUtil.mainActivity, R.style.Theme_Transparent);
					builder.setView(view_139mail_dlg);
					final Dialog dlg=builder.show();
					RelativeLayout rllCancel = (RelativeLayout)view_139mail_dlg.findViewById(R.id.rll_cancel);
					rllCancel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							SharedPreferences sp = FragmentActivityUtil.mainActivity.getSharedPreferences("Mail139Data", Context.MODE_PRIVATE);
							Editor editor = sp.edit();
							editor.putBoolean("isFirstUse", true);
							editor.commit();
							dlg.dismiss();
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							Uri content_url = Uri.parse("http://mail.10086.cn/");
							intent.setData(content_url);
							startActivity(intent);
						}
					});
					RelativeLayout rllGo = (RelativeLayout)view_139mail_dlg.findViewById(R.id.rll_go);
					rllGo.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dlg.dismiss();
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							Uri content_url = Uri.parse("http://mm.10086.cn/searchapp?st=0&q=139邮箱轻量版");
							intent.setData(content_url);
							startActivity(intent);
						}
					});
	    		}else{
	    			intent = new Intent();   
	    			intent.setAction(Intent.ACTION_VIEW);
	    			Uri content_url = Uri.parse("http://mail.10086.cn/");
	    			intent.setData(content_url);
	    			startActivity(intent);
	    		}
	    	}
	    	MainActivity.savePhoneOperatelog(getActivity(), clickName, "");
	    }else 
	    if("0504".equals(id)){
	    	// Launches the installed app, or opens the web login page when it is missing; no
	    	// dialog and no stored flag are involved.
	    	if(AndroidUtils.isAppInstalled(FragmentActivityUtil.mainActivity, "com.greenpoint.android.mc10086.activity")){
	    		startActivity(FragmentActivityUtil.mainActivity.getPackageManager().getLaunchIntentForPackage("com.greenpoint.android.mc10086.activity"));
	    	}else{
	    		Intent intent;
	    		intent = new Intent();   
	    		intent.setAction(Intent.ACTION_VIEW);
	    		Uri content_url = Uri.parse("https://login.10086.cn/");
	    		intent.setData(content_url);
	    		startActivity(intent);
	    	}
	    	MainActivity.savePhoneOperatelog(getActivity(), clickName, "");
	    }else if("0203".equals(id)){
	    	// Unlike most branches, no "title" extra is passed to this screen.
	    	Intent intent = new Intent(getActivity(), ReportManageActivity.class);
	    	getActivity().startActivity(intent);
	    	MainActivity.savePhoneOperatelog(getActivity(), clickName, "");
		}else if("0309".equals(id)){
	    	// The page URL comes from the saved menu map under root "03", and the employee id and
	    	// the LoginToken from the "jsessionid" preferences are appended as query parameters.
	    	String func_url = getModuleFunUrl(FragmentActivityUtil.mainActivity, id.substring(0, 2), id);
	    	Intent intent = new Intent(getActivity(), WebActivity.class);
			SharedPreferences sp = getActivity().getSharedPreferences("myuser", Context.MODE_PRIVATE);
			String employeeid = sp.getString("my_user_id", "");
			SharedPreferences sp2 =	getActivity().getSharedPreferences("jsessionid", Context.MODE_PRIVATE);
			String  LoginToken = sp2.getString("LoginToken", "");
	    	intent.putExtra("url",func_url + "?employeeid="+ employeeid+"&accesstoken="+LoginToken);
	    	getActivity().startActivity(intent);
	    	MainActivity.savePhoneOperatelog(getActivity(), clickName, "");
	    }else if("add".equals(id)){
	    	// Only reachable from the grid built in GetMenus, which assigns both lists first; the
	    	// editable list is passed only when it has entries.
	    	final Intent intent = new Intent(getActivity(), WorkModuleActivity.class);
	    	 intent.putExtra("menuData0", (Serializable) menuDataIntent0);
	    	 if (menuDataIntent != null && menuDataIntent.size() > 0) {
	    		 intent.putExtra("menuData", (Serializable) menuDataIntent);
			}
	    	getActivity().startActivity(intent);
	    }
  	}

	/**
	 * Safe to call repeatedly; it only dismisses a dialog that exists and is showing.
	 */
	private void closeProgressDialog(){
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}

	/**
	 * Dismisses the loading dialog and removes this fragment as unread observer, so the chat
	 * library no longer calls onCountChanged on a destroyed fragment.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		closeProgressDialog();
		RongIM.getInstance().removeUnReadMessageCountChangedObserver(this);
	}

	/**
	 * RongIM 消息监听
	 */
	public void initRongMessage() {
		//以下是设置未读消息数量观察者
		Conversation.ConversationType[] conversationTypes = {
				Conversation.ConversationType.PRIVATE,
				Conversation.ConversationType.DISCUSSION,
				Conversation.ConversationType.GROUP,
				Conversation.ConversationType.SYSTEM,
				Conversation.ConversationType.PUBLIC_SERVICE,
				Conversation.ConversationType.APP_PUBLIC_SERVICE};
		// Removing before adding keeps a single registration, since this runs both from initView
		// and after every CHAT connection.
		RongIM.getInstance().removeUnReadMessageCountChangedObserver(this);
		RongIM.getInstance().addUnReadMessageCountChangedObserver(this,
				conversationTypes);
	}


	/**
	 * Uses the same index endpoint as GetUnApprovalNums but rebuilds the UI: it fills the three
	 * counters and their click targets, then replaces the adapter, menuData and both intent lists
	 * with new ones built from "indexpage2".
	 */
	private void GetMenus(final String parmEmpCode) {
		AsyncHttpUtils client = new AsyncHttpUtils(FragmentActivityUtil.mainActivity);
		String url = ContentLink.URL_PATH + "/phone/index.action";
		RequestParams params=new RequestParams();
		params.put("emp_code", parmEmpCode);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] responseBody, Throwable error) {
				error.printStackTrace();
				if (statusCode == 401 && !menusRetried) {
					menusRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					GetMenus(parmEmpCode);
				} else {
					menusRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] responseBody) {
				menusRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject;
						jsonObject = new JSONObject(retData);
						String return_status = jsonObject
								.getString("result");
						if (return_status
								.equalsIgnoreCase("10000001")) {
							String unReadMessage = jsonObject.optString("messageUnRead");
							String unApply = jsonObject.optString("unApply");
							String apApply = jsonObject.optString("selfUnApply");
							// The three counters show whatever the server sends, including "" for
							// a missing field.
							tv_unRead.setText(unReadMessage);
							tv_unApply.setText(unApply);
							tv_sum.setText(apApply);
							ll_unRead.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(getActivity(),UnReaderMessageActivity.class);
									startActivity(intent);
								}
							});
							ll_unApply.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(getActivity(),ApprovalActivity.class);
									startActivity(intent);
								}
							});
							ll_sum.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(getActivity(),ApplyActivity.class);
									intent.putExtra("type",1);
									startActivity(intent);
								}
							});
							JSONArray indexArray = jsonObject.optJSONArray("indexpage2");
							List<MenuEntity> list = new ArrayList<>();
                            menuData = new ArrayList<>();
							String s = RongIM.getInstance().getTotalUnreadCount() + "";
							gridView = (MyGridView) layout.findViewById(R.id.my_gridview_1);
							gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
							// The adapter starts with the current total unread count as a string;
							// later changes arrive through onCountChanged.
							adapter_GridView = new AdapterGridView(FragmentActivityUtil.mainActivity,menuData, RongIM.getInstance().getTotalUnreadCount() + "");
							gridView.setAdapter(adapter_GridView);
							menuDataIntent = new ArrayList();
							menuDataIntent0 = new ArrayList();
							menuData.clear();
							if (indexArray != null && indexArray.length() > 0) {
								for (int i = 0; i < indexArray.length(); i++) {
									JSONObject object = indexArray.optJSONObject(i);
									String funcName = object.optString("funcName");
									String pkId = object.optString("pkId");
									String funcPid = object.optString("funcPid");
									String funcStatus = object.optString("funcStatus");
									String editable = object.optString("editable");
									MenuEntity menu = new MenuEntity();
									menu.setPkId(pkId);
									menu.setFuncName(funcName);
									menu.setFuncPid(funcPid);
									menu.setFuncStatus(funcStatus);
									// Only the exact string "0" marks an entry non-editable; any
									// other value, including a missing field, counts as editable.
									if (editable.equals("0")) {
										menu.setEditable(false);
									}else {
										menu.setEditable(true);
									}
									list.add(menu);
								}
								// The loop below walks pic_path_1 and indexes txt_code_1,
								// txt_path_1 and list with the same i, so these arrays must be
								// aligned with list and no longer than it; a mismatch throws and
								// is caught below, leaving the grid with no tiles.
								pic_path_1 = Menu.getPics(Menu.getPic_path_1(),Menu.getCode_path_1(),list);
								txt_path_1 = Menu.getHomeTxts(Menu.getTxt_path_1(),Menu.getCode_path_1(),list);
								txt_code_1 = Menu.getCodes(Menu.getCode_path_1(),list);
								int iArrSize1 = pic_path_1.length;
								for (int i = 0; i < iArrSize1; i++) {
									MenuModel bean = new MenuModel();
									bean.setMenuCode(txt_code_1[i]);
									bean.setMenuPic(pic_path_1[i]);
									bean.setMenuName(txt_path_1[i]);
									menuData.add(bean);
									// Each entry lands in exactly one of the two lists passed to
									// WorkModuleActivity, by its editable flag.
									if (!list.get(i).getEditable()) {
										menuDataIntent0.add(list.get(i));
									}else {
										menuDataIntent.add(list.get(i));
									}
								}
							}
							// The "更多" tile with code "add" is always appended last, even when
							// indexpage2 is empty, so the grid always has at least one item.
							MenuModel bean = new MenuModel();
							bean.setMenuCode("add");
							bean.setMenuPic(R.drawable.icon_edit_work_module);
							bean.setMenuName("更多");
							menuData.add(bean);
							adapter_GridView.notifyDataSetChanged();
							// A tap reads code and name from menuData at the tapped position and
							// hands them to clickItem.
							gridView.setOnItemClickListener(new OnItemClickListener(){
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									clickItem(menuData.get(position).getMenuCode(),menuData.get(position).getMenuName());
								}
							});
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
	 * Uses a plain AsyncHttpClient rather than the AsyncHttpUtils wrapper and has no 401 retry; it
	 * requests up to 100 slides for the user id chosen in onCreateView.
	 */
	private void getWallpapers(){
		AsyncHttpClient client = new AsyncHttpClient();
		String url = ContentLink.URL_PATH + "/phone/shows/SlideShowPage.action";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String strDate = sdf.format(new Date());
		
		RequestParams params =new RequestParams();
		params.put("start", "0");
		params.put("limit", "100");
		params.put("EMP_ID", strUsrId);
		params.put( "time", strDate);
		Date date = new Date();
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		final String strCurTime = format.format(date);
		System.out.println("1111"+strCurTime);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] responseBody, Throwable error) {
				error.printStackTrace();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] responseBody) {
				if (statusCode == 200) {
					Date date = new Date();
					DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					final String strCurTime = format.format(date);
					System.out.println("1111"+strCurTime);
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject;
						jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						if (return_status.equalsIgnoreCase("10000001")) {
							JSONArray jsonArray = jsonObject.optJSONArray("root");
							// wallPapers and urls are filled in the same loop, so slide i of the
							// banner matches map i used by the click listener.
							wallPapers = new ArrayList<>();
							List<String> urls =new ArrayList<>();
							int roundTime=50;
							if (jsonArray != null) {
								for(int i=0;i<jsonArray.length();i++){
									JSONObject object = jsonArray.optJSONObject(i);
									String img = object.optString("imgPath");
									String url = object.optString("imgLink");
									String pressable = object.optString("pressable");
									// The last slide's roundTime wins; a slide without the field
									// gives 0, and the default of 50 survives only when root is
									// missing or empty.
									roundTime = object.optInt("roundTime");
									Map<String, String> map = new HashMap<>();
									map.put("img", ContentLink.URL_PATH+img);
									map.put("url", url);
									map.put("pressable",pressable);
									urls.add(ContentLink.URL_PATH+img);
									wallPapers.add(map);
								}
							}
							// roundTime is in seconds: a value of 5 sets a 5000 ms delay between
							// slides.
							banner.setDelayTime(roundTime*1000);
							banner.setImages(urls).setImageLoader(new GlideImageLoader()).start();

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
	 * Static so mHandler can call it; it waits for the storage permission answer and, when
	 * granted, creates mPb before starting the download thread, because DownloadApkTask reads mPb;
	 * when denied it only shows the given message.
	 */
	public static void requestStoragePermissions(final Activity context, final String message){  
        RxPermissions rxPermission = new RxPermissions(context);
        rxPermission.request(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(new Consumer<Boolean>() {
        @Override
        public void accept(Boolean granted) throws Exception {
            if (granted) {
            	mPb = new ProgressDialog(FragmentActivityUtil.mainActivity);
				mPb.setCancelable(false);
				mPb.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mPb.setMessage("正在更新");
				mPb.show();
				new Thread(new DownloadApkTask()).start();
            } else {

            	ToastUtils.showToast(context, message);
            }
            }
        });
    }    
    /**
     * All three permissions are requested together and the single boolean is true only if every
     * one is granted; the map SDK and the location helper are initialised before the target
     * activity starts, and the tap is logged unless clickName is empty.
     */
    public static void requestLocationStoragePermissions(Activity context,
                                                         final Class ObjActivity, final String message, final String clickName){
        RxPermissions rxPermission = new RxPermissions(context);
        rxPermission.request(Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(new Consumer<Boolean>() {
        @Override
        public void accept(Boolean granted) throws Exception {
            if (granted) {
                SDKInitializer.initialize(EzvizApplication.getInstance());
                BDLocation bdlocation = BDLocation.getInstance();
                bdlocation.init(FragmentActivityUtil.mainActivity);
				Intent it1 = new Intent(context,ObjActivity);
				it1.putExtra("title", clickName);
				context.startActivity(it1);
                if(!"".equals(clickName)){
                	MainActivity.savePhoneOperatelog(context, clickName, "");
                }
            } else {

            	ToastUtils.showToast(context, message);
            }
            }
        });
    }
    /**
     * Reads the saved menu map, takes the list under rootId and returns the func_level of the last
     * entry whose pkId matches, or "" when none does; the map must be saved and contain rootId, or
     * this throws NullPointerException, for example clickItem("0103") looks under "01".
     */
    public static String getModuleFunLev(Context context,String rootId,String pkId){
		 Map<String, List<MenuEntity>> sharedMap = (Map<String, List<MenuEntity>>) SharedPerferenceUtil.readObject(context, SharedPerferenceUtil.MENU, SharedPerferenceUtil.KEY);
		 String func_level = "";
	      List<MenuEntity> list = sharedMap.get(rootId); 
		for (MenuEntity entity : list) {
	    		if (pkId.equals(entity.getPkId())) {
	    			func_level = entity.getFunc_level();
				}
		}
		return func_level;
    }
    /**
     * Same lookup as getModuleFunLev, returning the matching entry's function URL or "" when none
     * matches.
     */
    public static String getModuleFunUrl(Context context,String rootId,String pkId){
    	Map<String, List<MenuEntity>> sharedMap = (Map<String, List<MenuEntity>>) SharedPerferenceUtil.readObject(context, SharedPerferenceUtil.MENU, SharedPerferenceUtil.KEY);
    	String func_url = "";
    	List<MenuEntity> list = sharedMap.get(rootId); 
    	for (MenuEntity entity : list) {
    		if (pkId.equals(entity.getPkId())) {
    			func_url = entity.getFuncUrl();
			}
    	}
    	return func_url;
    }
    /**
     * Same lookup, returning the last matching entry's special levels, or a new empty list when no
     * entry matches.
     */
    public static List<String> getModuleFunSpeLev(Context context,String rootId,String pkId){
    	Map<String, List<MenuEntity>> sharedMap = (Map<String, List<MenuEntity>>) SharedPerferenceUtil.readObject(context, SharedPerferenceUtil.MENU, SharedPerferenceUtil.KEY);
    	List<MenuEntity> list = sharedMap.get(rootId); 
    	List<String> specialLevels = new ArrayList<>();
    	for (MenuEntity entity : list) {
    		if (pkId.equals(entity.getPkId())) {
				specialLevels = entity.getSpecial_level();
			}
    	}
    	return specialLevels;
    }
    /**
     * An instance method, unlike the other permission helpers, because the chat branch calls
     * linkRongCloud; the display name "即时会话" selects chat, and any other name opens
     * NewBaiFangActivity.
     */
    private void requestLocationPermissions(final Activity context, final String message,final String gUsrCode, final String gEmpName, final String gEmpPicUrl,final String clickName){
    	RxPermissions rxPermission = new RxPermissions(context);
        rxPermission.request(Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(new Consumer<Boolean>() {
        @Override
        public void accept(Boolean granted) throws Exception {
            if (granted) {
            	SDKInitializer.initialize(EzvizApplication.getInstance());
                BDLocation bdlocation = BDLocation.getInstance();
                bdlocation.init(context);
                if (clickName.equals("即时会话")) {
                    // When already connected the chat list opens at once; otherwise the saved IM
                    // token from the "imtoken" preferences is used to connect, and linkRongCloud
                    // opens the list on success.
                    if (MainActivity.isConnection) {
                        RongIM.getInstance().setCurrentUserInfo( new UserInfo(gUsrCode, gEmpName, Uri.parse(ContentLink.URL_PATH + gEmpPicUrl)));
                        Map<String, Boolean> supportedConversation = new HashMap<>();
                        supportedConversation.put(Conversation.ConversationType.PRIVATE.getName(),false);
                        RongIM.getInstance().startConversationList( FragmentActivityUtil.mainActivity,supportedConversation);
                        setInputProvider();
                        // 统计
                        MainActivity.savePhoneOperatelog(context, clickName, "");
                    } else {
                        // 获取连接融云服务器IMtoken
                        String strIMToken = FragmentActivityUtil.mainActivity.getSharedPreferences("imtoken", Context.MODE_PRIVATE).getString("my_token_value", "");
                        linkRongCloud(strIMToken,CHAT,clickName);                    }
                }else{
                	Intent it5 = new Intent(FragmentActivityUtil.mainActivity, NewBaiFangActivity.class);
                	it5.putExtra("title", clickName);
                	context.startActivity(it5);
                	MainActivity.savePhoneOperatelog(context, clickName, "");
                }
            } else {
            	ToastUtils.showToast(context, message);
            }
            }
        });
    }
    
    // 设置自定义的 RongExtension扩展栏
    public static void setInputProvider() {
        // Replaces the first DefaultExtensionModule found with a new SealExtensionModule; each
        // call swaps at most one module, and nothing changes when none is registered or the list
        // is null.
        List<IExtensionModule> moduleList = RongExtensionManager.getInstance().getExtensionModules();
        IExtensionModule defaultModule = null;
        if (moduleList != null) {
            for (IExtensionModule module : moduleList) {
                if (module instanceof DefaultExtensionModule) {
                    defaultModule = module;
                    break;
                }
            }
            if (defaultModule != null) {
                RongExtensionManager.getInstance().unregisterExtensionModule( defaultModule);
                RongExtensionManager.getInstance().registerExtensionModule( new SealExtensionModule());
            }
        }
    }
}
