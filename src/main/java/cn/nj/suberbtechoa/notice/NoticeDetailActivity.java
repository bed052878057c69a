/*
 * Shows one notice fetched from the server and lists its attachments, sorted into images and other
 * files. onCreate runs initView, which reads the stored user code and the incoming notice id and
 * starts the request in InitData. It then runs initFileView, which builds the image and file lists
 * and their adapters. The success callback fills the text views and those lists. A 401 response
 * triggers one token exchange and one repeat of the request, tracked by initRetried.
 */
package cn.nj.suberbtechoa.notice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.file.FileSelectActivity;
import cn.nj.suberbtechoa.file.FileUpload;
import cn.nj.suberbtechoa.file.adapter.FileAdapter;
import cn.nj.suberbtechoa.file.adapter.ImageAdapter;
import cn.nj.suberbtechoa.model.Filepaths;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.ImageType;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.MyListView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeDetailActivity extends Activity implements OnClickListener{
	TextView txtType, txt_fb, txtTime, txtObj, txtCnt;
	
	/**
	 * Attachments whose extension matches ImageType.images go here and are shown in the grid; all
	 * others go to fileList. Each list is the one its adapter was built on, so both must be filled
	 * in place and followed by notifyDataSetChanged.
	 */
	private List<Filepaths> imageList;
	private ImageAdapter imageAdapter;
	private GridView gv;
	private RelativeLayout add_image, add_file;
	private List<Filepaths> fileList;
	private MyListView lv_fujian;
	private FileUpload fileUpload;
	private FileAdapter fileAdapter;
	private Dialog progressDialog;
	/**
	 * Request codes that tell the image picker launch apart from the file picker launch.
	 */
	private final int SELECTIMAGE = 1000;
	private final int SELECTFILE = 2000;
	/**
	 * Allows a single token-refresh retry per request chain. It is cleared on success and after a
	 * failure that is not retried, so a later request gets its own retry.
	 */
	private boolean initRetried = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_notice_detail);
		
		// InitData only starts the request here, and its response is handled in a later callback.
		// initFileView runs first, so the lists and adapters that the callback fills already
		// exist.
		initView();
		initFileView();
	}

	private void initView() {
		// The user code defaults to an empty string if none is stored, and is sent to the server
		// as empCode.
		SharedPreferences share = this.getSharedPreferences("myuser",MODE_PRIVATE);
		final String strUsrCode = share.getString("my_user_code", "");
		
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		txtType = (TextView) findViewById(R.id.txt_type);
		txt_fb = (TextView) findViewById(R.id.txt_fb);
		txtTime = (TextView) findViewById(R.id.txt_time);
		txtObj = (TextView) findViewById(R.id.tv_obj);
		txtCnt = (TextView) findViewById(R.id.tv_content);

		Intent intent = getIntent();
		// The id passed in as apply_id is what the server receives as noticeId.
		final String strId = intent.getStringExtra("apply_id");
		InitData(strId, strUsrCode);
	}
	
	private void initFileView(){
		// A cancellable loading dialog with a transparent window background, showing a publishing
		// message.
		progressDialog = new Dialog(this, R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog_progress);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		TextView msg = (TextView) progressDialog
				.findViewById(R.id.id_tv_loadingmsg);
		msg.setText("努力发布中");

		imageList = new ArrayList<Filepaths>();
		imageList = new ArrayList<Filepaths>();
		gv = ((GridView) findViewById(R.id.gv_image));
		imageAdapter = new ImageAdapter(this, imageList, false);
		gv.setAdapter(imageAdapter);

		fileList = new ArrayList<Filepaths>();
		lv_fujian = (MyListView) findViewById(R.id.lv_file);
		fileAdapter = new FileAdapter(this, fileList, true);
		fileAdapter.isDo(false);
		lv_fujian.setAdapter(fileAdapter);

		add_image = (RelativeLayout) findViewById(R.id.btn_add_image);
		add_image.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both pickers cap their list at five entries; at five or more, only a toast is
				// shown.
				if (imageList.size() >= 5) {
					ToastUtils
							.showToast(NoticeDetailActivity.this, getResources()
									.getString(R.string.image_full));
				} else {
					Intent intent = new Intent(NoticeDetailActivity.this,
							FileSelectActivity.class);
					intent.putExtra("type", 0);
					startActivityForResult(intent, SELECTIMAGE);
				}
			}
		});

		add_file = (RelativeLayout) findViewById(R.id.btn_add_file);
		add_file.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (fileList.size() >= 5) {
					ToastUtils.showToast(NoticeDetailActivity.this,
							getResources().getString(R.string.file_full));
				} else {
					Intent intent = new Intent(NoticeDetailActivity.this,
							FileSelectActivity.class);
					intent.putExtra("type", 1);
					startActivityForResult(intent, SELECTFILE);
				}
			}
		});

		// Both add buttons are hidden, so this screen shows attachments without offering to add
		// any, even though their handlers are wired up above.
		add_image.setVisibility(View.GONE);
		add_file.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		
	}

	private void InitData(final String parmApplyID, final String parmUsrCode){
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		//首先得到网络请求的路径
		String url = ContentLink.URL_PATH + "/phone/showNotice.action";
		RequestParams params = new RequestParams();
		params.put("noticeId", parmApplyID);
		params.put("empCode", parmUsrCode);
		//异步post请求
		client.post(url, params, new AsyncHttpResponseHandler() {
			//请求失败的回调函数
			@Override
			public void onFailure(int statusCode,
					Header[] headers,byte[] responseBody, Throwable error) {
				error.printStackTrace();
				//失败后的token刷新
				if(statusCode==401 && !initRetried){
					initRetried = true;
					// On 401 the token is exchanged and the same request is sent again once with the
					// same id and user code.
					AsyncHttpUtils.ExchangeToken(NoticeDetailActivity.this);
					InitData(parmApplyID, parmUsrCode);
				} else {
					initRetried = false;
				}
			}
			//请求成功的回调函数
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				initRetried = false;
				//status 返回的状态码 200
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						// Only this result value is treated as success. Any other value leaves the
						// screen empty without a message.
						if (return_status.equalsIgnoreCase("10000001")){
							// This broadcast is sent before the fields are read, so it still goes
							// out if parsing below throws.
							Intent mIntent = new Intent("notice.broadcast.action");
							sendBroadcast(mIntent);
							
							JSONObject jsonItemObj = jsonObject.optJSONObject("root");
							String strNoticeType = jsonItemObj.optString("noticeType");
							String strCreateTime = jsonItemObj.optString("createTime");
							String strNoticeObj = jsonItemObj.optString("deptNames");
							String strNoticeCnt = jsonItemObj.optString("noticeContent");
							String noticeName = jsonItemObj.optString("noticeName");

							// Codes 01 to 05 become display labels; any other value is shown as
							// the raw code. The same label goes into txtType and txt_tips.
							if (strNoticeType.equalsIgnoreCase("01")){
								strNoticeType = "全员公告";
							}else if (strNoticeType.equalsIgnoreCase("02")){
								strNoticeType = "会议通知";
							}else if (strNoticeType.equalsIgnoreCase("03")){
								strNoticeType = "人事通告";
							}else if (strNoticeType.equalsIgnoreCase("04")){
								strNoticeType = "行政公告";
							}else if (strNoticeType.equalsIgnoreCase("05")){
								strNoticeType = "其他公告";
							}

							txtType.setText(strNoticeType);
							TextView txt_tips = (TextView) findViewById(R.id.txt_tips);
							txt_tips.setText(strNoticeType);
							txt_fb.setText(noticeName);
							txtTime.setText(strCreateTime);
							txtObj.setText(strNoticeObj);
							// Html.fromHtml treats plain newlines as spaces, so they are turned
							// into <br> first to keep the line breaks.
							strNoticeCnt = strNoticeCnt.replace("\n", "<br>");
							txtCnt.setText(Html.fromHtml(strNoticeCnt));
							JSONArray jsonPathArray = jsonItemObj.getJSONArray("filepaths");
							if (jsonPathArray!=null){
								for (int i = 0; i < jsonPathArray.length(); i++) {
									JSONObject jsonPathObj = jsonPathArray.getJSONObject(i);
									String type = jsonPathObj.optString("type");
									String file_name = jsonPathObj.optString("file_name");
									String create_time = jsonPathObj.optString("create_time");
									String file_path = jsonPathObj.optString("file_path");
									String deptId = jsonPathObj.optString("deptId");
									String enterpriseId = jsonPathObj.optString("enterpriseId");
									String emp_code = jsonPathObj.optString("emp_code");
									String pkId = jsonPathObj.optString("pkId");
									
									Filepaths filePath = new Filepaths();
									filePath.setType(type);
									filePath.setFile_name(file_name);
									filePath.setCreate_time(create_time);
									// The server returns a path, which is prefixed with
									// ContentLink.URL_PATH. For example, /upload/a.png becomes
									// URL_PATH/upload/a.png.
									filePath.setFile_path(ContentLink.URL_PATH + file_path);
									filePath.setDeptId(deptId);
									filePath.setEnterpriseId(enterpriseId);
									filePath.setEmp_code(emp_code);
									filePath.setPkId(pkId);
									
									boolean isImage = false;  
									for (String img : ImageType.images) {  
										try{
											// The extension is the text after the last dot,
											// compared without case. "plan.PNG" gives "PNG". A
											// name with no dot gives lastIndexOf -1, so
											// substring(0) compares the whole name.
											String fileType = file_name.substring(file_name.lastIndexOf(".") + 1);
											if (img.equalsIgnoreCase(fileType)) {  
												isImage = true;  
												break;  
											}
										}catch (Exception ex) {
											
										}
									}  

									if (isImage){
										imageList.add(filePath);
									}else{
										fileList.add(filePath);
									}
								}
								// Both adapters are refreshed once after the loop, not per item.
								imageAdapter.notifyDataSetChanged();
								fileAdapter.notifyDataSetChanged();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}			
		});
	}
}
