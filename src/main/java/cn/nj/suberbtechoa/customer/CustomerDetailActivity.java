/*
 * Creates a new customer record, or shows and edits an existing one, and sends the form to the
 * server. initView picks the mode from the customer_id extra: without it the form is editable and
 * submits a new customer; with it the fields start disabled, InitData fills them from the server,
 * and the edit button unlocks them. Submitting checks four required fields and hands a copy of the
 * image list to FileUpload. The handler given to FileUpload joins the returned ids with the ids of
 * images already on the server, then SaveCustomer or UpdateCustomer posts the form. Each of the
 * three requests repeats once after a token exchange on a 401, guarded by its own retry flag.
 */
package cn.nj.suberbtechoa.customer;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.BaseActivity;
import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.apply.SelectLeaderActivity;
import cn.nj.suberbtechoa.file.FileUpload;
import cn.nj.suberbtechoa.file.adapter.ImageAdapter;
import cn.nj.suberbtechoa.model.Filepaths;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.FileUtil;
import cn.nj.suberbtechoa.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新建/编辑客户界面
 * 
 */
public class CustomerDetailActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
	EditText et_customer_name;
	EditText et_customer_addr;
	EditText et_customer_pson;
	EditText et_phone;
	EditText et_qq;
	EditText et_weichat;
	EditText et_other;
	EditText et_mailbox;
	EditText et_website;
	EditText et_beizhu;
	TextView txtFollowPson;

	/**
	 * Code of the follow-up person chosen in SelectLeaderActivity; it stays empty until a choice
	 * returns, and only a non-empty code is sent as emp_code.
	 */
	private String gLeaderCode = "";
	private TextView txt_submit;
	private TextView txt_edit;
	private RelativeLayout layout;
	/**
	 * True while submitting should create a customer; initView clears it when a customer_id extra
	 * arrives, and the handler reads it to choose SaveCustomer or UpdateCustomer.
	 */
	private boolean isCreate;
	/**
	 * Filled from the required fields only after submit passes its checks, and read later by
	 * SaveCustomer or UpdateCustomer once the images finish uploading.
	 */
	private String gCustomerName;
	private String gCustomerAddr;
	private String gCustomerMan;
	private String gCustomerTel;
	/**
     * 客户级别：1最重要客户、2重要客户、3中等客户、4一般客户
     */
	private String gVip;
	/**
	 * Id of the customer being edited; set only in edit mode and sent only by UpdateCustomer.
	 */
	private String gCustomerID;

	private GridView gv;
	/**
	 * Holds two kinds of image. Entries loaded from the server carry a String file path and a
	 * pkId, while entries added on this device carry a Uri path; the handler tells them apart by
	 * that type.
	 */
	private List<Filepaths> imageList;
	private ImageAdapter imageAdapter;

	private FileUpload fileUpload;
	private Dialog progressDialog;
	private String fileName;
	private RelativeLayout layout_level;
	private TextView txt_level;
	/**
	 * Each flag allows one repeat of its request after a 401. It is set before the repeat and
	 * cleared on success or on any later failure, so a second 401 in a row stops the loop.
	 */
	private boolean initRetried = false;
	private boolean saveRetried = false;
	private boolean updateRetried = false;

	ImageView ivTel;
	ImageView ivShortMsg;
	/**
	 * 上传图片布局
	 */
	private RelativeLayout btn_add_image;

	/**
	 * Switches the form between read-only and editable; the add-image button is hidden rather than
	 * disabled, and layout is the follow-up person picker.
	 */
	private void setState(boolean flag) {
		et_customer_name.setEnabled(flag);
		et_customer_addr.setEnabled(flag);
		layout_level.setEnabled(flag);
		et_customer_pson.setEnabled(flag);
		et_phone.setEnabled(flag);
		et_qq.setEnabled(flag);
		et_weichat.setEnabled(flag);
		et_other.setEnabled(flag);
		et_mailbox.setEnabled(flag);
		btn_add_image.setVisibility(flag?View.VISIBLE:View.GONE);
		et_website.setEnabled(flag);
		et_beizhu.setEnabled(flag);
		layout.setEnabled(flag);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_customer_detail);
        initView();
	}

	/**
	 * Wires every view and picks the mode. The default level is "4" with its label, so a new
	 * customer whose level picker is never opened is saved at that level.
	 */
	private void initView() {
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		progressDialog = new Dialog(this, R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog_progress);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		TextView msg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
		msg.setText("努力提交中");
		
		layout_level = (RelativeLayout) findViewById(R.id.layout_level);
		txt_level = (TextView) findViewById(R.id.txt_level);
		layout_level.setOnClickListener(this);
		gVip = "4";
		txt_level.setText("一般客户");
		
		// The handler passed here receives the upload result and starts the save or update.
		fileUpload = new FileUpload(this, handler, "phone/good_file_up.action");
		String strCustomerID = getIntent().getStringExtra("customer_id");
		imageList = new ArrayList<Filepaths>();
		gv = (GridView) findViewById(R.id.gv_image);
		imageAdapter = new ImageAdapter(this, imageList, true);
		gv.setAdapter(imageAdapter);

		et_customer_name = (EditText) findViewById(R.id.et_customer_name);
		et_customer_addr = (EditText) findViewById(R.id.et_customer_addr);
		et_customer_pson = (EditText) findViewById(R.id.et_customer_pson);
		et_phone = (EditText) findViewById(R.id.et_phone);
		ivTel=(ImageView) findViewById(R.id.iv_tel);
		ivTel.setOnClickListener(this);
		ivShortMsg=(ImageView) findViewById(R.id.iv_short_message);
		ivShortMsg.setOnClickListener(this);
		et_qq = (EditText) findViewById(R.id.et_qq);
		et_weichat = (EditText) findViewById(R.id.et_weichat);
		et_other = (EditText) findViewById(R.id.et_other);
		et_mailbox = (EditText) findViewById(R.id.et_mailbox);
		et_website = (EditText) findViewById(R.id.et_website);
		et_beizhu = (EditText) findViewById(R.id.et_beizhu);
		txtFollowPson = (TextView) findViewById(R.id.txt_follow_pson);

		et_customer_name.setOnTouchListener(this);
		et_customer_addr.setOnTouchListener(this);
		et_customer_pson.setOnTouchListener(this);
		et_phone.setOnTouchListener(this);
		et_qq.setOnTouchListener(this);
		et_weichat.setOnTouchListener(this);
		et_other.setOnTouchListener(this);
		et_mailbox.setOnTouchListener(this);
		et_website.setOnTouchListener(this);
		et_beizhu.setOnTouchListener(this);

		txt_submit = (TextView) findViewById(R.id.txt_submit);
		txt_submit.setOnClickListener(this);
		txt_edit = (TextView) findViewById(R.id.txt_edit);
		txt_edit.setOnClickListener(this);
		layout = (RelativeLayout) findViewById(R.id.layout);
		layout.setOnClickListener(this);
		btn_add_image=(RelativeLayout) findViewById(R.id.btn_add_image);
		btn_add_image.setOnClickListener(this);
		
		isCreate = true;
		txt_submit.setVisibility(View.VISIBLE);
		txt_edit.setVisibility(View.GONE);
		// A null or empty customer_id keeps create mode; any other value switches to edit mode,
		// locks the form and the image grid, and loads the record.
		if (!"".equals(strCustomerID) && strCustomerID != null) {
			isCreate = false;
			txt_submit.setVisibility(View.GONE);
			txt_edit.setVisibility(View.VISIBLE);
			gCustomerID = strCustomerID;
			imageAdapter.isDo(false);
			setState(false);
			InitData(strCustomerID);
		}
	}

	/**
	 * Loads one customer and fills the form; the JSON must carry a result equal to the compared
	 * code and a root object, otherwise nothing on screen changes. Fields that come back as the
	 * text "null" are shown empty, except name, address, contact person and phone, which are shown
	 * as received.
	 */
	private void InitData(final String parmCustomerID) {
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/detailCustomer.action";
		RequestParams params = new RequestParams();
		params.put("customer_id", parmCustomerID);
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// A 401 exchanges the token and repeats the same request once with the same id. Other
				// failures are only logged.
				if (statusCode == 401 && !initRetried) {
					initRetried = true;
					AsyncHttpUtils.ExchangeToken(CustomerDetailActivity.this);
					InitData(parmCustomerID);
				} else {
					initRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Reset here so a later 401 gets its own retry.
				initRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						if (return_status.equalsIgnoreCase("10000001")) {
							JSONObject jsonItemObj = jsonObject.optJSONObject("root");
							String strCustomerName = jsonItemObj.optString("customer_name");
							String strCustomerAddr = jsonItemObj.optString("customer_addr");
							String strCustomerPson = jsonItemObj.optString("customer_man");
							String strPhone = jsonItemObj.optString("customer_tel");
							String strQQ = jsonItemObj.optString("customer_qq");
							String strWeichat = jsonItemObj.optString("customer_wei");
							String strOther = jsonItemObj.optString("customer_else");
							String strMailbox = jsonItemObj.optString("customer_mail");
							String strWebsite = jsonItemObj.optString("customer_web");
							String strBeizhu = jsonItemObj.optString("remark");
							String strFllowPson = jsonItemObj.optString("emp_name");
							// optString returns a JSON null as the text "null", so that word is
							// blanked here.
							if(strFllowPson.equalsIgnoreCase("null")){
								strFllowPson = "";
							}
							String strDept = jsonItemObj.optString("emp_deptname");
							//添加图片
							JSONArray pathArray = jsonItemObj.optJSONArray("filepaths");
							if (pathArray != null) {
								for (int i = 0; i < pathArray.length(); i++) {
									// Server images keep a String path prefixed with the server
									// base, e.g. "upload/a.jpg" becomes URL_PATH +
									// "/upload/a.jpg", and keep their pkId so they can be resent
									// as existing file ids.
									String file_path = pathArray.optJSONObject(i).getString("file_path");
									String pkId = pathArray.optJSONObject(i).optString("pkId");
									Filepaths filePath = new Filepaths();
									filePath.setPkId(pkId);
									filePath.setFile_path(ContentLink.URL_PATH + "/" + file_path);
									imageList.add(filePath);
									imageAdapter.notifyDataSetChanged();
								}
							}
							
							// The department is appended only when a follow-up person exists, e.g.
							// name X and department D give "X (D)".
							if(!"".equalsIgnoreCase(strFllowPson)){
								strFllowPson = strFllowPson + " "+"("+strDept+")";
							}
							
							// gVip takes the server value as it is; a value other than "1" to "4"
							// leaves the label at its default.
							String vip = jsonItemObj.optString("vip");
							gVip = vip;
							if("1".equals(vip)){
								txt_level.setText("最重要客户");
							}else if("2".equals(vip)){
								txt_level.setText("重要客户");
							}else if("3".equals(vip)){
								txt_level.setText("中等客户");
							}else if("4".equals(vip)){
								txt_level.setText("一般客户");
							}
							
							et_customer_name.setText(strCustomerName);
							et_customer_addr.setText(strCustomerAddr);
							et_customer_pson.setText(strCustomerPson);
							et_phone.setText(strPhone);
							if(strQQ.equalsIgnoreCase("null")){
								strQQ = "";
							}
							et_qq.setText(strQQ);
							if(strWeichat.equalsIgnoreCase("null")){
								strWeichat = "";
							}
							et_weichat.setText(strWeichat);
							if(strOther.equalsIgnoreCase("null")){
								strOther = "";
							}
							et_other.setText(strOther);
							if(strMailbox.equalsIgnoreCase("null")){
								strMailbox = "";
							}
							et_mailbox.setText(strMailbox);
							if(strWebsite.equalsIgnoreCase("null")){
								strWebsite = "";
							}
							et_website.setText(strWebsite);
							if(strBeizhu.equalsIgnoreCase("null")){
								strBeizhu = "";
							}
							et_beizhu.setText(strBeizhu);
							txtFollowPson.setText(strFllowPson);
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_add_image:
			// At most five images; once there are five or more, the picker is not offered.
			if (imageList.size() >= 5) {
				ToastUtils.showToast(this, getResources().getString(R.string.image_full));
			} else {
				setPicDialog(this, "上传图片");
			}
			break;
		case R.id.layout_level:
			Intent intent = new Intent(this,CustomerLevelActivity.class);
			intent.putExtra("flag", "type");
			startActivityForResult(intent, 4000);
			break;
		case R.id.txt_submit:
			gCustomerName = et_customer_name.getText().toString().trim();
			gCustomerAddr = et_customer_addr.getText().toString().trim();
			gCustomerMan = et_customer_pson.getText().toString().trim();
			gCustomerTel = et_phone.getText().toString().trim();
			if ("".equals(gCustomerName)) {
				ToastUtils.showToast(this, "请输入客户名称");
				return;
			}
			if ("".equals(gCustomerAddr)) {
				ToastUtils.showToast(this, "请输入联系地址");
				return;
			}
			if ("".equals(gCustomerMan)) {
				ToastUtils.showToast(this, "请输入联系人");
				return;
			}
			if ("".equals(gCustomerTel)) {
				ToastUtils.showToast(this, "请输入联系方式");
				return;
			}
			// FileUpload gets a copy, so it works on the images as they were at submit time. size
			// keeps their count for lowering the upload counter when saving fails.
			List<Filepaths> list = new ArrayList<Filepaths>();
			list.addAll(imageList);
			progressDialog.show();
			size = list.size();
			// Saving starts only after the handler gets the upload result, so the dialog opened
			// here is closed there or in the save callbacks.
			fileUpload.upload(list);
			break;
		case R.id.txt_edit:

			// Unlocks the form and the image grid and swaps the edit button for submit; isCreate
			// stays false, so submitting still updates.
			txt_submit.setVisibility(View.VISIBLE);
			txt_edit.setVisibility(View.GONE);
			imageAdapter.isDo(true);
			imageAdapter.notifyDataSetChanged();
			setState(true);

			break;
		case R.id.layout:
			Intent it = new Intent(this, SelectLeaderActivity.class);
			it.putExtra("isAll", true);
			it.putExtra("title", "选择审核人");
			startActivityForResult(it, 100);
			break;
		case R.id.iv_tel:
			String tel=et_phone.getText().toString().trim();
			// Empty text or the literal "null" does nothing; otherwise the dialer opens with the
			// number filled in, without placing a call.
			if(tel.equalsIgnoreCase("null") || tel.equalsIgnoreCase(""))
				return;
			
			Intent intent2=new Intent();
			intent2.setAction("android.intent.action.DIAL");
			Uri telURI=Uri.parse("tel:"+tel);
			intent2.setData(telURI);
			startActivity(intent2);
			break;
		case R.id.iv_short_message:
			String tel2=et_phone.getText().toString().trim();
			if(tel2.equalsIgnoreCase("null") || tel2.equalsIgnoreCase(""))
				return;
			
			Intent intent3=new Intent () ; 
			//意图 (动作)
			intent3.setAction(Intent. ACTION_SENDTO) ;
			//设置收件人及内容
			Uri uri2 =Uri. parse( "smsto:" +tel2) ; 
			intent3.setData(uri2) ;
			startActivity(intent3) ;
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result of the follow-up person picker: the code is kept for emp_code, and the label
		// shows the name followed by the department in brackets.
		if (requestCode == 100 && resultCode == 200) {// 选择审核人回调
			String strLeaderName = data.getStringExtra("leader_name");
			gLeaderCode = data.getStringExtra("leader_code");
			String leader_deptname = data.getStringExtra("leader_deptname");
			txtFollowPson.setText(strLeaderName + "(" + leader_deptname + ")");
		} else if (resultCode == RESULT_OK && (requestCode == 1002 || requestCode == 1001)) {// 添加图片回调
			Filepaths filepath = new Filepaths();
			Uri uri = null;
			if (data != null) {// 拍摄或者选择图片
				if (data.getData() != null) {
					uri = data.getData();// 选择
					if (uri != null && uri.toString().indexOf("content://") == 0) {// 将URI转换为绝对路径
						uri = Uri.parse(FileUtil.getRealPathFromUri(this, uri));
					} 
				} else {
					uri = mTempPhotoUri;
				}
			} else {
				uri = mTempPhotoUri;
			}
			String uriStr = "";
			if (uri != null) {
				uriStr = Uri.decode(uri.getPath());
			}
			if (!FileUtil.isImage(uriStr)) {// 判断是否为图片文件
				ToastUtils.showToast(this, "图片格式不正确，请重新选择！");
				return;
			}
			String fileName = "";
			if ("".equals(uriStr)) {
				fileName = "";
			} else {
				// The file name is the text after the last slash, e.g. "/sdcard/DCIM/a.jpg" gives
				// "a.jpg".
				fileName = uriStr.substring(uriStr.lastIndexOf("/") + 1);
			}
			filepath.setFile_name(fileName);
			try {
				if (FileUtil.isImage(fileName)) {
					if (data != null) {
						 if (data.getData() != null) {
							// Picked images go through ys and camera shots through compressImage;
							// both return a path string that is stored as a Uri, which marks the
							// entry as not yet uploaded.
							filepath.setFile_path(Uri.parse(ys(uri,fileName)));
						} else{
							filepath.setFile_path(Uri.parse(compressImage(uri,fileName)));
						}
					} else{
						filepath.setFile_path(Uri.parse(compressImage(uri,fileName)));
					}
				} else {
					filepath.setFile_path(Uri.parse(uri.toString()));
				}
				imageList.add(filepath);
				imageAdapter.notifyDataSetChanged();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				ToastUtils.showToast(CustomerDetailActivity.this, "图片处理失败，请重新选择！");
			} catch (IOException e) {
				e.printStackTrace();
				ToastUtils.showToast(CustomerDetailActivity.this, "图片处理失败，请重新选择！");
			} 
		}else if(requestCode == 4000 && resultCode == RESULT_OK){
			String level = data.getStringExtra("name");
			txt_level.setText(level);
			if("A级客户".equals(level)){
				gVip = "1";
			}else if("B级客户".equals(level)){
				gVip = "2";
			}else if("C级客户".equals(level)){
				gVip = "3";
			}else if("一般客户".equals(level)){
				gVip = "4";
			}
		}
	}

	/**
	 * 保存客户
	 * 
	 * @param ids
	 */
	private void SaveCustomer(final String ids) {
		// Sends a new customer. The four required fields and vip are always sent; the other
		// fields, and ids as customer_file, are sent only when non-empty.
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/saveCustomer.action";
		RequestParams params = new RequestParams();
		params.put("customer_name", gCustomerName);
		params.put("customer_addr", gCustomerAddr);
		params.put("customer_man", gCustomerMan);
		params.put("customer_tel", gCustomerTel);
		params.put("vip", gVip);
		String customerMail = et_mailbox.getText().toString().trim();
		if(!customerMail.equalsIgnoreCase(""))
			params.put("customer_mail", customerMail);
		
		String qq = et_qq.getText().toString().trim();
		if(!qq.equalsIgnoreCase(""))
			params.put("customer_qq",qq);
		String other = et_other.getText().toString().trim();
		if(!other.equalsIgnoreCase(""))
			params.put("customer_else", other);
		String web = et_website.getText().toString().trim();
		if(!web.equalsIgnoreCase(""))
			params.put("customer_web", web);
		String wei = et_weichat.getText().toString().trim();
		if(!wei.equalsIgnoreCase(""))
			params.put("customer_wei", wei);
		if(!ids.equalsIgnoreCase(""))
			params.put("customer_file", ids);
		if(!gLeaderCode.equalsIgnoreCase(""))
			params.put("emp_code", gLeaderCode);
		String remark = et_beizhu.getText().toString().trim();
		if(!remark.equalsIgnoreCase(""))
			params.put("remark", remark);
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// The dialog is closed before a retry, so the repeat runs with no dialog shown.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (statusCode == 401 && !saveRetried) {
					saveRetried = true;
					AsyncHttpUtils.ExchangeToken(CustomerDetailActivity.this);
					SaveCustomer(ids);
				} else {
					saveRetried = false;
					// When the save is not retried, the upload counter is lowered by the number of
					// images submitted, but only while it is positive.
					if(fileUpload.getUpNum()>0){
						fileUpload.setUpNum(fileUpload.getUpNum()-size);
					}
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				saveRetried = false;
				// Only a 200 response is handled; any other success code leaves the dialog open.
				if (statusCode == 200) {
					String retData = new String(responseBody);

					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						// getString throws when message is missing, so such a response skips both
						// finishing the screen and lowering the counter.
						jsonObject.getString("message");
						if (return_status.equalsIgnoreCase("10000001")) {
							//通知客户管理页面
							sendBroadcastByAdd();
							finish();
						}else{
							if(fileUpload.getUpNum()>0){
								fileUpload.setUpNum(fileUpload.getUpNum()-size);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		});
	}

	/**
	 * Sends the same form as SaveCustomer plus customer_id, but customer_file is always sent, as
	 * an empty string when there are no image ids.
	 */
	private void UpdateCustomer(String ids) {
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/updateCustomer.action";
		RequestParams params = new RequestParams();
		params.put("customer_id", gCustomerID);
		params.put("customer_name", gCustomerName);
		params.put("customer_addr", gCustomerAddr);
		params.put("customer_man", gCustomerMan);
		params.put("customer_tel", gCustomerTel);
		params.put("vip", gVip);
		String customerMail = et_mailbox.getText().toString().trim();
		if(!customerMail.equalsIgnoreCase(""))
			params.put("customer_mail", customerMail);
		
		String qq = et_qq.getText().toString().trim();
		if(!qq.equalsIgnoreCase(""))
			params.put("customer_qq",qq);
		String other = et_other.getText().toString().trim();
		if(!other.equalsIgnoreCase(""))
			params.put("customer_else", other);
		String web = et_website.getText().toString().trim();
		if(!web.equalsIgnoreCase(""))
			params.put("customer_web", web);
		String wei = et_weichat.getText().toString().trim();
		if(!wei.equalsIgnoreCase(""))
			params.put("customer_wei", wei);
		if(ids==null)
			ids = "";
		params.put("customer_file", ids);
		if(!gLeaderCode.equalsIgnoreCase(""))
			params.put("emp_code", gLeaderCode);
		String remark = et_beizhu.getText().toString().trim();
		if(!remark.equalsIgnoreCase(""))
			params.put("remark", remark);
		// ids is reassigned above, so the callback needs this final copy for its retry.
		final String t = ids;
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// Same single retry as SaveCustomer, repeating the request with the same ids after
				// a token exchange.
				if (statusCode == 401 && !updateRetried) {
					updateRetried = true;
					AsyncHttpUtils.ExchangeToken(CustomerDetailActivity.this);
					UpdateCustomer(t);
				} else {
					updateRetried = false;
					if(fileUpload.getUpNum()>0){
						fileUpload.setUpNum(fileUpload.getUpNum()-size);
					}
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				updateRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);

					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						jsonObject.getString("message");
						if (return_status.equalsIgnoreCase("10000001")) {
							
							sendBroadcast();
							finish();
						}else{
							if(fileUpload.getUpNum()>0){
								fileUpload.setUpNum(fileUpload.getUpNum()-size);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		});
	}

	/**
	 * Number of images in the last submit; set before the upload and subtracted from the upload
	 * counter when saving fails.
	 */
	private int size = 0;
	/**
	 * Created with the activity, so its messages run on the main thread. A what of -1 ends the
	 * submit with a login-expired toast and no save; any other message has obj read as the list of
	 * new file ids.
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == -1) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				ToastUtils.showToast(CustomerDetailActivity.this, "用户过期，重新登录！");
				return false;
			}
			// Joins the new ids and the pkIds of stored server images with commas, then drops the
			// trailing comma. For example, uploaded "7" and "9" plus stored "3" give "7,9,3"; with
			// no ids at all the result is "".
			String ids = "";
			List<String> list = (List<String>) msg.obj;
			if (list != null && list.size() > 0) {
				for (String s : list) {
					ids += s + ",";
				}
			}
			for (Filepaths f : imageList) {
				if (f.getFile_path() instanceof String) {
					ids += f.getPkId() + ",";
				}
			}
			if (!"".equals(ids)) {
				ids = ids.toString().substring(0, ids.length() - 1);
			}
			if (isCreate) {// 创建
				SaveCustomer(ids);
			} else {// 编辑
				UpdateCustomer(ids);
			}
			return false;
		}
	});

	/**
	 * When the touched field's text can scroll, the parent is told not to intercept, so dragging
	 * scrolls the field instead of the page; the lock is released on ACTION_UP. Returning false
	 * keeps the normal focus and cursor handling.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		if ((view.getId() == R.id.et_customer_name && canVerticalScroll(et_customer_name))
				|| (view.getId() == R.id.et_customer_addr && canVerticalScroll(et_customer_addr))
				|| (view.getId() == R.id.et_customer_pson && canVerticalScroll(et_customer_pson))
				|| (view.getId() == R.id.et_phone && canVerticalScroll(et_phone))
				|| (view.getId() == R.id.et_qq && canVerticalScroll(et_qq))
				|| (view.getId() == R.id.et_weichat && canVerticalScroll(et_weichat))
				|| (view.getId() == R.id.et_other && canVerticalScroll(et_other))
				|| (view.getId() == R.id.et_mailbox && canVerticalScroll(et_mailbox))
				|| (view.getId() == R.id.et_website && canVerticalScroll(et_website))
				|| (view.getId() == R.id.et_beizhu && canVerticalScroll(et_beizhu))) {
			view.getParent().requestDisallowInterceptTouchEvent(true);
			if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
				view.getParent().requestDisallowInterceptTouchEvent(false);
			}
		}
		return false;
	}

	/**
	 * Compares the scrolled distance with the hidden part of the text. With 300 px of content and
	 * 200 px visible the difference is 100, so any scrollY gives true, since either scrollY > 0 or
	 * 0 < 99. A difference of 0, or of 1 or below zero with scrollY 0, gives false.
	 */
	private boolean canVerticalScroll(EditText editText) {
		// 滚动的距离
		int scrollY = editText.getScrollY();
		// 控件内容的总高度
		int scrollRange = editText.getLayout().getHeight();
		// 控件实际显示的高度
		int scrollExtent = editText.getHeight() - editText.getCompoundPaddingTop() - editText.getCompoundPaddingBottom();
		// 控件内容总高度与实际显示高度的差值
		int scrollDifference = scrollRange - scrollExtent;

		if (scrollDifference == 0) {
			return false;
		}

		return (scrollY > 0) || (scrollY < scrollDifference - 1);
	}
	
	/**
	 * 通知更新 客户管理 页面
	 */
	private void sendBroadcast(){
		// The edit broadcast carries the edited name and contact person; the call below is
		// Context's sendBroadcast(Intent), not this method.
		Intent intent = new Intent("updatecustomermanageactivity.broadcast.action");
		intent.putExtra("customer_name", et_customer_name.getText().toString());
		intent.putExtra("customer_person", et_customer_pson.getText().toString());
		sendBroadcast(intent);
	}
	
	/**
	 * 通知更新 客户管理 页面
	 */
	private void sendBroadcastByAdd(){
		// The add broadcast carries no extras.
		Intent intent = new Intent("addcustomermanageactivity.broadcast.action");
		sendBroadcast(intent);
	}
}
