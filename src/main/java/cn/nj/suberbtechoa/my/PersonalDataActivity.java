/*
 * Shows one employee's profile, fetched from the server by the user code in the launching intent,
 * and lets the viewer star or unstar that contact, call or mail them through a shared dialog,
 * start a RongIM private chat, and edit the remark when the profile is their own. InitData fills
 * the shared fields (pkId, strUsrName, gEmpPicUrl, strPhone and others) that the star requests,
 * the chat start, getUserInfo and SaveData read later, so those paths depend on a successful load
 * first. Each of the four server calls has its own retry flag, so a 401 triggers exactly one token
 * exchange and resend of that call. Starring flips the icon before the request and flips it back
 * when the request is rejected or fails.
 */
package cn.nj.suberbtechoa.my;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.BaseActivity;
import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.EzvizApplication;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.address.AddressControllDialog;
import cn.nj.suberbtechoa.main.MainActivity;
import cn.nj.suberbtechoa.main.fragment.MainFragment;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.BDLocation;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.CircleImageView;
import cn.nj.suberbtechoa.widget.MyTextView;

import com.baidu.mapapi.SDKInitializer;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;
import io.rong.imkit.RongIM;
import io.rong.imkit.manager.IUnReadMessageObserver;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人资料
 */
public class PersonalDataActivity extends BaseActivity implements View.OnClickListener, RongIM.UserInfoProvider, IUnReadMessageObserver {

	private CircleImageView headImg;
	private TextView name, company, tv_bm_name, tv_zw_name, tv_gh_name,
			tv_lxfs_name, tv_yx_name, tv_bz_name;
	private Button btn_private_chat;
	RelativeLayout ll_bz_name;
	/**
	 * Optimistic star state: qufan flips it before the request is sent, and failure paths call
	 * qufan again to restore the previous value.
	 */
	private boolean isShouCang = false;// 是否收藏
	private ImageView collection;
	ImageView iv_arrow;
	RelativeLayout ll_tel, ll_mail;
	AddressControllDialog mAddressControllDialog;// 拨打电话，发邮件框；
	private RelativeLayout rll1;
	private MyTextView tv_status_name;
	/**
	 * Logged-in user's id, read from the "myuser" preferences in onCreate; sent as empId and
	 * compared with pkId to detect viewing one's own profile.
	 */
	private String selfId;
	/**
	 * Server-side id of the shown employee, set only by a successful InitData; sent as contactsId
	 * by both star requests.
	 */
	private String pkId;
	/**
	 * One-shot retry guards, one per request kind: set when a 401 triggers a token exchange and
	 * resend, cleared on success or on the next failure so later calls may retry again.
	 */
	private boolean initRetried = false;
	private boolean shouCangRetried = false;
	private boolean shouCangQuxiaoRetried = false;
	private boolean saveRetried = false;
	/**
	 * Code of the shown user, taken from the intent; used for SaveData, as the chat target in
	 * linkRongCloud and as the only id getUserInfo answers.
	 */
	String gUsrCode = "";// 对方的；
	String strUsrName = "";
	/**
	 * Holds the raw image path from the server, then the full URL with ContentLink.URL_PATH
	 * prefixed, unless the server sent "null".
	 */
	String gEmpPicUrl = "";// 对方的
	/**
	 * These keep the server strings as-is, including a literal "null"; onActivityResult maps
	 * "null" to "" before saving.
	 */
	String strPhone = "";
	String strQianMing = "";
	String strBeizhu = "";
	private MyTextView.OnOverLineChangerListener onOverLineChangerListener = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView; Android rejects window features requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题
		setContentView(R.layout.activity_personal_data);

		SharedPreferences my_share = getSharedPreferences("myuser",
				MODE_PRIVATE);
		// Falls back to "" when no id is stored, which then never matches a non-empty pkId.
		this.selfId = my_share.getString("my_user_id","");

		initView();
	}

	private void initView() {
		rll1 = (RelativeLayout) findViewById(R.id.rll1);
		headImg = (CircleImageView) findViewById(R.id.head_img);
		name = (TextView) findViewById(R.id.name);
		company = (TextView) findViewById(R.id.company);
		collection = (ImageView) findViewById(R.id.collection);
		// The icon is flipped first, so isShouCang already holds the desired new state when
		// choosing which request to send.
		collection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				qufan();// 改变星标形状；
				if (isShouCang) {
					shouCang();// 收藏；
				} else {
					shouCang_quxiao();// 取消收藏
				}
			}
		});
		btn_private_chat = (Button) findViewById(R.id.btn_private_chat);
		tv_bm_name = (TextView) findViewById(R.id.tv_bm_name);
		tv_zw_name = (TextView) findViewById(R.id.tv_zw_name);
		tv_gh_name = (TextView) findViewById(R.id.tv_gh_name);
		tv_lxfs_name = (TextView) findViewById(R.id.tv_lxfs_name);
		// 员工状态
		tv_status_name = (MyTextView) findViewById(R.id.tv_status_name);
		// Only switches to left alignment when the text wraps; nothing switches it back for a
		// later shorter status.
		onOverLineChangerListener = new MyTextView.OnOverLineChangerListener() {
			@Override
			public void onOverLine(boolean isOverLine) {
				if (isOverLine) {// 如果超过一行
					tv_status_name.setGravity(Gravity.LEFT);
				}
			}
		};
		tv_status_name.setOnOverLineChangerListener(onOverLineChangerListener);


		ll_tel = (RelativeLayout) findViewById(R.id.ll_tel);
		ll_tel.setOnClickListener(this);
		ll_mail = (RelativeLayout) findViewById(R.id.ll_mail);
		ll_mail.setOnClickListener(this);
		tv_yx_name = (TextView) findViewById(R.id.tv_yx_name);
		tv_bz_name = (TextView) findViewById(R.id.tv_bz_name);
		iv_arrow=(ImageView)findViewById(R.id.iv_arrow);
		ll_bz_name=(RelativeLayout)findViewById(R.id.ll_bz_name);
		// Disabled until InitData finds that pkId equals selfId, so only one's own remark can be
		// edited.
		ll_bz_name.setEnabled(false);//设置编辑是否可用。
		ll_bz_name.setOnClickListener(this);
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// May be null when the extra is missing; it is stored before loading so later calls see
		// the same code.
		String strUsrCode = getIntent().getStringExtra("personal_user_code");
		gUsrCode = strUsrCode;
		InitData(strUsrCode);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Reuses this instance for a new user code; gUsrCode is replaced before reloading so chat
		// and getUserInfo follow the new profile.
		String strUsrCode = intent.getStringExtra("personal_user_code");
		gUsrCode = strUsrCode;
		InitData(strUsrCode);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_bz_name:
			// Request code 503 pairs with result code 601 in onActivityResult; other results are
			// ignored.
			Intent it2 = new Intent(PersonalDataActivity.this, EmpInfoInputActivity.class);
			it2.putExtra("input_type", "3");//输入类型：备注
			it2.putExtra("input_data", tv_bz_name.getText().toString());//需要输入的内容
			startActivityForResult(it2, 503);
			break;
		case R.id.ll_tel:// 拨打电话，发邮件；
			// The dialog is created lazily on the first tap and then shared by the phone and mail
			// rows.
			if (mAddressControllDialog == null) {
				mAddressControllDialog = new AddressControllDialog(this);
			}
			mAddressControllDialog.show();
			// Reads the number from the view at tap time, so it shows whatever the last successful
			// load displayed.
			mAddressControllDialog.setTel(0, tv_lxfs_name.getText().toString());
			break;
		case R.id.ll_mail:
			if (mAddressControllDialog == null) {
				mAddressControllDialog = new AddressControllDialog(this);
			}
			mAddressControllDialog.show();
			mAddressControllDialog.setMail(1,tv_yx_name.getText().toString());
			break;
		default:
			break;
		}
	}

	/*
	 * 改变星标形状；
	 */
	private void qufan() {
		// Purely local: flips the flag and redraws the icon without contacting the server.
		isShouCang = !isShouCang;// 取反；
		showIsShouCang();
	}

	/*
	 * 根据是否收藏，显示相应的形状；
	 */
	private void showIsShouCang() {
		if (isShouCang) {
			collection.setBackgroundResource(R.drawable.collection_icon);// 点亮的星星；
		} else {
			collection.setBackgroundResource(R.drawable.collection_cancel);// 熄灭的星星；
		}
	}

	/**
	 * 初始化个人信息；
	 * 
	 * @param parmUsrCode
	 */
	private void InitData(final String parmUsrCode) {
		// A new client is built per call, and the handler re-enters InitData for a retry with the
		// same code.
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/employeeDetail.action";
		RequestParams params = new RequestParams();
		params.put("code", parmUsrCode);
		params.put("empId", selfId);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On 401 the token is exchanged and the same request is sent again once with the same
				// code; a second 401 in a row is not resent.
				if (statusCode == 401 && !initRetried) {
					initRetried = true;
					AsyncHttpUtils.ExchangeToken(PersonalDataActivity.this);
					InitData(parmUsrCode);
				} else {
					initRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] responseBody) {
				// Any success clears the guard so a later 401 can trigger a fresh token exchange.
				initRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);

						// getString throws when "result" is absent, landing in the JSONException
						// catch; any result other than "10000001" leaves all views unchanged.
						String result = jsonObject.getString("result");
						if (result.equalsIgnoreCase("10000001")) {
							// When "root" is absent this is null and the next line throws, which
							// the generic Exception catch swallows.
							JSONObject jsonRootObj = jsonObject.optJSONObject("root");
							gEmpPicUrl = jsonRootObj.optString("img");
							strUsrName = jsonRootObj.optString("chineseName");
							strQianMing = jsonRootObj.optString("sign");
							String strEnterPrise = jsonRootObj.optString("enterpriseName");//公司;
							String strDept = jsonRootObj.optString("deptName");//部门
							String strDuty = jsonRootObj.optString("jobDuty");//职务
							String strWorkNumber = jsonRootObj.optString("jobNumber");//工号
							strPhone = jsonRootObj.optString("mobile");//联系方式
							strBeizhu = jsonRootObj.optString("emp_remark");//备注
							String strShouCang = jsonRootObj.optString("collected");// 是否收藏；
							String strEmail = jsonRootObj.optString("email");//邮箱
							pkId = jsonRootObj.optString("pkId");

							// For example, with selfId "" and pkId "42" the chat button appears; a
							// matching id instead enables the remark row and shows its arrow.
							if (!pkId.equals(selfId)) {// 与自己不是同一个人，则显示发起会话；
								btn_private_chat.setVisibility(View.VISIBLE);
							} else {
								//否则，显示是当前登录用户，可以设置备注;
								ll_bz_name.setEnabled(true);
								iv_arrow.setVisibility(View.VISIBLE);
							}
							//----------员工状态开始--
							String workingStatus = jsonRootObj.optString("workingStatus");// 员工状态（01请假/03出差/08外出）
							// Expected form is code,start,end separated by commas.
							if (workingStatus.equalsIgnoreCase("")) {
								tv_status_name.setText("");
							} else {
								// Fewer than three parts show no status, and the later fields are
								// still set.
								String[] splitStatus = workingStatus.split("\\,");
								if (splitStatus.length < 3) {
									tv_status_name.setText("");
								} else if (splitStatus[0].equalsIgnoreCase("01")) {//请假
									tv_status_name.setText("请假中（" + splitStatus[1] + "-" + splitStatus[2] + "）");
								} else if (splitStatus[0].equalsIgnoreCase("03")) {//出差
									tv_status_name.setText("出差中（" + splitStatus[1] + "-" + splitStatus[2] + "）");
								} else if (splitStatus[0].equalsIgnoreCase("08")) {//外出
									tv_status_name.setText("外出中（" + splitStatus[1] + "-" + splitStatus[2] + "）");
								}
							}
							//---------员工状态结束--

							// 设置是否收藏；
							isShouCang = "1".equals(strShouCang) ? true : false;
							showIsShouCang();

							// A "null" image skips loading, so the head view keeps its earlier
							// picture; otherwise the server path is made absolute and loaded with
							// the default icon as fallback.
							if (!gEmpPicUrl.equalsIgnoreCase("null")) {
								gEmpPicUrl = ContentLink.URL_PATH + gEmpPicUrl;
								// 设置头像
								Glide.with(PersonalDataActivity.this).load(gEmpPicUrl)
										.error(R.drawable.default_head_icon)
										.diskCacheStrategy(DiskCacheStrategy.ALL) // 设置缓存
										.into(headImg);
							}
							if (strUsrName.equalsIgnoreCase("null")) {
								name.setText("");
							} else {
								name.setText(strUsrName);
							}

							// Re-registered on each successful load, capturing this request's code
							// together with the name and image URL just parsed.
							btn_private_chat.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									//跳进即时会话之前，先测试定位权限，如果在权限弹窗了还没有给定位权限，那么会话里的位置分享就不能用了；
									requestLocationPermissions(PersonalDataActivity.this, "位置分享消息需要定位权限,请允许该权限", parmUsrCode, strUsrName, gEmpPicUrl);

								}
							});
							// 设置公司
							if (strEnterPrise.equalsIgnoreCase("null")) {
								company.setText("");
							} else {
								company.setText(strEnterPrise);
							}
							// 设置部门
							if (strDept.equalsIgnoreCase("null")) {
								tv_bm_name.setText("");
							} else {
								tv_bm_name.setText(strDept);
							}

							// 设置职务
							if (strDuty.equalsIgnoreCase("null")) {
								tv_zw_name.setText("");
							} else {
								tv_zw_name.setText(strDuty);
							}
							// 设置工号
							if (strWorkNumber.equalsIgnoreCase("null")) {
								tv_gh_name.setText("");
							} else {

								tv_gh_name.setText(strWorkNumber);
							}
							// 联系方式
							if (strPhone.equalsIgnoreCase("null")) {
								tv_lxfs_name.setText("");
							} else {
								tv_lxfs_name.setText(strPhone);
							}
							//设置备注
							if (strBeizhu.equalsIgnoreCase("null")) {
								tv_bz_name.setText("");
							} else {
								tv_bz_name.setText(strBeizhu);
							}
							//邮箱地址
							if (strEmail.equalsIgnoreCase("null")) {
								tv_yx_name.setText("");
							} else {
								tv_yx_name.setText(strEmail);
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

	/*
	 * 收藏私密信息；
	 */
	private void shouCang() {
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		// Needs pkId from a prior successful InitData; the star icon already shows the lit state
		// when this is sent.
		String url = ContentLink.URL_PATH + "/phone/collectContacts.action";
		RequestParams params = new RequestParams();
		params.put("empId", selfId);
		params.put("contactsId", pkId);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On the first 401 the token is exchanged and the same request resent; the star is
				// left lit until that resent call settles.
				if (statusCode == 401 && !shouCangRetried) {
					shouCangRetried = true;
					AsyncHttpUtils.ExchangeToken(PersonalDataActivity.this);
					shouCang();
				} else {
					shouCangRetried = false;
					// This runs on failures other than a re-sent 401, whose re-sent request settles the star.
					qufan();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] responseBody) {
				shouCangRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);

						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						if (return_status.equalsIgnoreCase("10000001")) {
							ToastUtils.showToast(PersonalDataActivity.this, "添加星标成功！");
						} else {
							// Server rejection undoes the optimistic flip and shows the server's
							// message.
							qufan();
							ToastUtils.showToast(PersonalDataActivity.this, return_info);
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

	/*
	 * 取消收藏私密信息；
	 */
	private void shouCang_quxiao() {
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		// Mirror of shouCang against the delete endpoint: the icon already shows unlit, and
		// failures or rejections relight it via qufan.
		String url = ContentLink.URL_PATH + "/phone/deleteContacts.action";
		RequestParams params = new RequestParams();
		params.put("empId", selfId);
		params.put("contactsId", pkId);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// Same one-shot 401 retry as shouCang, guarded by its own flag.
				if (statusCode == 401 && !shouCangQuxiaoRetried) {
					shouCangQuxiaoRetried = true;
					AsyncHttpUtils.ExchangeToken(PersonalDataActivity.this);
					shouCang_quxiao();
				} else {
					shouCangQuxiaoRetried = false;
					qufan();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] responseBody) {
				shouCangQuxiaoRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);

						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						if (return_status.equalsIgnoreCase("10000001")) {
							ToastUtils.showToast(PersonalDataActivity.this, "已取消星标！");
						} else {
							qufan();
							ToastUtils.showToast(PersonalDataActivity.this, return_info);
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

	/*
	 * 测试是否有定位权限，并且启动BDLocation，防止定位失败，上传不了位置信息；
	 */
	private void requestLocationPermissions(final Activity context, final String message, final String gUsrCode, final String gEmpName, final String gEmpPicUrl) {
		// The parameter gUsrCode shadows the field of the same name; the direct chat start below
		// uses this parameter, while the linkRongCloud path uses the field.
		RxPermissions rxPermission = new RxPermissions(context);
		// Location and storage permissions are requested together; RxPermissions emits true only
		// when all of them are granted.
		rxPermission
				.request(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				.subscribe(new Consumer<Boolean>() {
					@Override
					public void accept(Boolean granted) throws Exception {
						if (granted) {
							// The Baidu map SDK is initialised with the application instance
							// before BDLocation starts, so location sharing inside the chat can
							// work.
							SDKInitializer.initialize(EzvizApplication.getInstance());
							BDLocation bdlocation = BDLocation.getInstance();
							bdlocation.init(context);
							// When the IM connection is already flagged as up, the chat opens at
							// once; otherwise the stored IM token is used to connect first.
							if (MainActivity.isConnection) {
								RongIM.getInstance();
								RongIM.setUserInfoProvider(PersonalDataActivity.this, true);
								RongIM.getInstance().startPrivateChat(PersonalDataActivity.this, gUsrCode, strUsrName);
								MainFragment.setInputProvider();
								MainActivity.savePhoneOperatelog(context, "即时会话", "0207");
							} else {
								SharedPreferences myShar = getSharedPreferences("imtoken", MODE_PRIVATE);
								// The token is read from the "imtoken" preferences; linkRongCloud
								// opens the chat only if the connect succeeds.
								String strIMToken = myShar.getString("my_token_value", "");
								//初始化融云连接
								linkRongCloud(strIMToken);
							}
						} else {
							ToastUtils.showToast(context, message);
						}
					}
				});
	}

	/**
	 * 连接融云
	 *
	 */
	public void linkRongCloud(String parmToken) {
		// Each callback only toasts on failure; the chat is opened solely from onSuccess.
		RongIM.connect(parmToken, new RongIMClient.ConnectCallback() {

			@Override
			public void onError(RongIMClient.ErrorCode errorCode) {
				ToastUtils.showToast(PersonalDataActivity.this, "连接服务器失败,请检查网络设置");
			}

			@Override
			public void onSuccess(String userId) {
				ToastUtils.showToast(PersonalDataActivity.this, "成功登陆");
				// Sets the shared flag so later chat starts skip reconnecting.
				MainActivity.isConnection = true;
				if (RongIM.getInstance() != null) {
					// The unread-count observer is registered only on this connect path; onDestroy
					// removes it regardless.
					initRongMessage();
					RongIM.getInstance();
					RongIM.setUserInfoProvider(PersonalDataActivity.this, true);
					RongIM.getInstance().startPrivateChat(PersonalDataActivity.this, gUsrCode, strUsrName);
					MainActivity.savePhoneOperatelog(PersonalDataActivity.this,"即时会话", "0207");
					MainFragment.setInputProvider();
				}
			}

			@Override
			public void onTokenIncorrect() {

				ToastUtils.showToast(PersonalDataActivity.this, "身份认证失败");

			}
		});
	}
	/**
	 * 融云聊天
	 * 添加接口，获取未读消息数量。
	 */
	public void initRongMessage() {
		// Six conversation types are watched; the counts reach onCountChanged, which does nothing
		// with them.
		Conversation.ConversationType[] conversationTypes = {
				Conversation.ConversationType.PRIVATE, Conversation.ConversationType.DISCUSSION,
				Conversation.ConversationType.GROUP, Conversation.ConversationType.SYSTEM,
				Conversation.ConversationType.PUBLIC_SERVICE, Conversation.ConversationType.APP_PUBLIC_SERVICE};
		RongIM.getInstance().addUnReadMessageCountChangedObserver(this, conversationTypes);

	}
	@Override
	public void onCountChanged(int count) {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removal runs even when initRongMessage was never called for this activity.
		RongIM.getInstance().removeUnReadMessageCountChangedObserver(this);
	}

	@Override
	public UserInfo getUserInfo(String userId) {
		// Only the profile currently loaded is described here; other ids get no info.
		if (!gUsrCode.equals(userId)) {
			return null;
		}
		// The name and picture come from the last successful InitData; the picture string may
		// still be "null" when the server sent no image.
		UserInfo ui = new UserInfo(gUsrCode, strUsrName, Uri.parse(gEmpPicUrl));
		return ui;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both codes must match: request 503 comes from the remark row and result 601 is the
		// editor's save result; data is read without a null check.
		if (resultCode==601&&requestCode== 503){// 备注编辑返回；
			String strCnt=data.getStringExtra("content");
			tv_bz_name.setText(strCnt);
			//保存资料；
			SaveData(gUsrCode,"",strQianMing.equalsIgnoreCase("null") ? "" : strQianMing,strPhone.equalsIgnoreCase("null") ? "" : strPhone,tv_bz_name.getText().toString());
		}
	}

	/**
	 * 保存信息；
	 * @param parmUsrCode
	 * @param parmPhone
	 * @param parmBeizhu
	 */
	private void SaveData(final String parmUsrCode,final String parmImagePath,final String parmSign,final String parmPhone,final String parmBeizhu) {
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		// Saves the given user's profile fields; the remark view has already been updated locally
		// before this request returns.
		String url = ContentLink.URL_PATH + "/phone/employeeSave.action";
		RequestParams params = new RequestParams();
		params.put("code", parmUsrCode);
		// The image field is sent only when a path is given.
		if (!parmImagePath.equalsIgnoreCase("")) {
			params.put("img", parmImagePath);
		}
		params.put("sign", parmSign);
		params.put("tel", parmPhone);
		params.put("remark", parmBeizhu);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] responseBody) {
				saveRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);

						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						// Success is silent; any other result code shows the server message, while
						// the locally shown remark stays as edited.
						if (return_status.equalsIgnoreCase("10000001")) {
						}else {
							ToastUtils.showToast(PersonalDataActivity.this, return_info);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// A single 401 retry with the same arguments after a token exchange; a second
				// failure only clears the guard.
				if (statusCode == 401 && !saveRetried) {
					saveRetried = true;
					AsyncHttpUtils.ExchangeToken(PersonalDataActivity.this);
					SaveData(parmUsrCode,parmImagePath,parmSign,parmPhone,parmBeizhu);
				} else {
					saveRetried = false;
				}
			}


		});
	}
}
