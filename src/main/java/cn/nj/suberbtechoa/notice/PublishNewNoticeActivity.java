/*
 * Lets the user compose and publish a notice. The user picks a notice type and a department scope
 * on two child screens (request codes 601 and 602), types the content, and attaches up to five
 * images and five files. Tapping release checks the inputs, shows a progress dialog and hands
 * every attachment to FileUpload. FileUpload reports back through handler, which joins the
 * returned ids with the pkIds of listed attachments whose path is a String and then posts
 * saveNotice. A 401 reply gets one token exchange and one retry. Any other failure subtracts this
 * batch's attachment count from the uploader's upNum counter.
 */
package cn.nj.suberbtechoa.notice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import cn.nj.suberbtechoa.file.FileSelectActivity;
import cn.nj.suberbtechoa.file.FileUpload;
import cn.nj.suberbtechoa.file.adapter.FileAdapter;
import cn.nj.suberbtechoa.file.adapter.ImageAdapter;
import cn.nj.suberbtechoa.model.Filepaths;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.FileUtil;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.MyListView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishNewNoticeActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Registered in initView and unregistered in onDestroy, so every created activity must reach
	 * onDestroy to release it.
	 */
	NetReceiver mReceiver;
	IntentFilter mFilter;

	RelativeLayout rllType;  //选择公告类型
	RelativeLayout rllScrope; //选择公告范围
	RelativeLayout rllRelease;

	TextView txtType;  //显示公告类型
	TextView txtScrope; //显示公告范围
	EditText etContent; //公告内容

	/**
	 * Overwritten in onCreate by the "type" extra, which may be null; a selection on the type
	 * screen replaces it again.
	 */
	String gNoticeType = "0";
	String gContent;
	String gUsrCode = "";
	/**
	 * Comma-separated department ids taken from the scope screen with the outer characters and
	 * spaces removed; sent as deptIds.
	 */
	String gDeptIds = "";
	String gName;
	/**
	 * Sent back to the scope screen so it can restore an "all selected" state.
	 */
	boolean isSelcetAll;
	/**
	 * Limits the 401 token-refresh retry to one per publish attempt; it is reset on success and on
	 * the final failure.
	 */
	private boolean publicNoticeRetried = false;
	/**
	 * Cast to ArrayList when passed to the scope screen; it is created as an ArrayList and later
	 * replaced by getStringArrayListExtra, so the cast holds.
	 */
	List<String> deptArr;



	/**
	 * 附件上传
	 */
    private RelativeLayout add_image;
    private GridView gv;
    private ImageAdapter imageAdapter;
    private List<Filepaths> imageList;
    //上传附件
    private RelativeLayout add_file;
    private MyListView lv_fujian;
    private FileAdapter fileAdapter;
    private List<Filepaths> fileList;
    private FileUpload fileUpload;// 文件上传
    private Dialog progressDialog;
    /**
     * Request code for FileSelectActivity; handled in the last branch of onActivityResult.
     */
    private final int SELECTFILE = 2000; // 选取文件

    /**
     * Attachment count of the last upload batch, subtracted from fileUpload's upNum when
     * publishing fails.
     */
    private int size = 0;                 // 文件个数

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_publish_new_notice);

		//获取传来的数据
		gNoticeType = getIntent().getStringExtra("type");
		gName = getIntent().getStringExtra("name");
		initView();
		initFileView();
	}

	private void initView(){
		mReceiver = new NetReceiver();
		mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver, mFilter);

		deptArr = new ArrayList<String>();
		isSelcetAll = false;
		// The user code read here is sent as userCode with the notice.
		SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
		sp.getString("my_enterprise_id", "");
		String strUsrCode = sp.getString("my_user_code", "");
		gUsrCode = strUsrCode;

		ImageView img_back = (ImageView)findViewById(R.id.imgBack);
		img_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		rllType = (RelativeLayout)findViewById(R.id.rll_notice_type);
		rllType.setOnClickListener(this);
		txtType = (TextView)findViewById(R.id.tv_notice_type);
		// The passed name is shown only when a type id came with it; otherwise the layout's
		// default label stays, and release checks that label text.
		if (null != gNoticeType){
			txtType.setText(gName);
		}


		rllScrope = (RelativeLayout)findViewById(R.id.rll_notice_send_scrope);
		rllScrope.setOnClickListener(this);
		txtScrope = (TextView)findViewById(R.id.tv_notice_send_scrope);

		etContent = (EditText)findViewById(R.id.edit_content);

		rllRelease = (RelativeLayout)findViewById(R.id.rll_release);
		rllRelease.setOnClickListener(this);
	}

	/**
	 *
	 * 初始化
	 *
	 */
	private void initFileView() {
		// Shown when release starts and dismissed on expiry, on failure and on an HTTP 200 reply.
		progressDialog = new Dialog(PublishNewNoticeActivity.this,
				R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog_progress);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		TextView msg = (TextView) progressDialog
				.findViewById(R.id.id_tv_loadingmsg);
		msg.setText("努力发布中");

		// Upload results arrive as Messages on handler; handler is a field initializer, so it
		// already exists when this runs.
		fileUpload = new FileUpload(PublishNewNoticeActivity.this, handler,
                "phone/notice_file_up.action");

		imageList = new ArrayList<Filepaths>();
		gv = (GridView) findViewById(R.id.gv_image);
		imageAdapter = new ImageAdapter(PublishNewNoticeActivity.this,
				imageList, true);
		gv.setAdapter(imageAdapter);

        fileList = new ArrayList<Filepaths>();
		lv_fujian = (MyListView) findViewById(R.id.lv_file);
		fileAdapter = new FileAdapter(PublishNewNoticeActivity.this, fileList,
				true);
		lv_fujian.setAdapter(fileAdapter);

        add_image = (RelativeLayout) findViewById(R.id.btn_add_image);
        add_image.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Caps the image grid at five entries; picked or captured images come back
                        // through onActivityResult with request code 1001 or 1002.
                        if (imageList.size() >= 5) {
                            ToastUtils.showToast(PublishNewNoticeActivity.this,
                                    getResources().getString(R.string.image_full));
                        } else {
                            setPicDialog(PublishNewNoticeActivity.this, "上传图片");
                        }
                    }
                });
        add_file = (RelativeLayout) findViewById(R.id.btn_add_file);
        add_file.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (fileList.size() >= 5) {
                            ToastUtils.showToast(PublishNewNoticeActivity.this,
                                    getResources().getString(R.string.file_full));
                        } else {
                            // Caps attachments at five; the chosen file comes back under
                            // SELECTFILE.
                            Intent intent = new Intent(PublishNewNoticeActivity.this,
                                    FileSelectActivity.class);
                            intent.putExtra("type", 1);
                            startActivityForResult(intent, SELECTFILE);
                        }

                    }
                });
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.rll_notice_type: {
			Intent intent = new Intent();
			intent.setClass(getBaseContext(), NoticeTypeActivity.class);
			// The current label is passed so the type screen knows the present choice; its answer
			// is read under 601 with result 10001.
			intent.putExtra("notice_type_name",txtType.getText().toString());
			startActivityForResult(intent, 601);
		}
			break;
		case R.id.rll_notice_send_scrope: {
			Intent intent1 = new Intent();
			intent1.setClass(getBaseContext(), NoticeScropeActivity.class);
            // The previous names and the select-all flag let the scope screen reopen with the
            // earlier selection; the answer is read under 602 with result 10002.
            intent1.putStringArrayListExtra("dept_names_array", (ArrayList<String>) deptArr);
            intent1.putExtra("dept_select_all", isSelcetAll);
            startActivityForResult(intent1, 602);
		}
			break;
		case R.id.rll_release:{
			// The type and scope checks look at the displayed labels, not at gNoticeType or
			// gDeptIds.
			if (txtType.getText().toString().equalsIgnoreCase("")){
				ToastUtils.showToast(getBaseContext(), "公告类型不能为空!");
				break;
			}
			if (txtScrope.getText().toString().equalsIgnoreCase("")){
				ToastUtils.showToast(getBaseContext(),"发送范围不能为空!");
				break;
			}
			gContent = etContent.getText().toString();
			if (!TextUtils.isNotBlank(gContent)){
				ToastUtils.showToast(getBaseContext(),"公告内容不能为空!");
				break;
			}

			// Images are placed before files in the batch. size is recorded before the upload so a
			// failed publish can roll back the counter.
			List<Filepaths> list = new ArrayList<Filepaths>();
            list.addAll(imageList);
            list.addAll(fileList);
			progressDialog.show();
			size = list.size();
			// Publishing continues in handler once the upload reports back.
			fileUpload.upload(list);

		}
			break;
		default: break;
		}
	}

	/**
	 *
	 * 附件上传完成后发布公告
	 *
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// what == -1 signals an expired session: the dialog closes and the notice is not
			// published.
			if (msg.what == -1){
				if (progressDialog!=null && progressDialog.isShowing()) {progressDialog.dismiss();}
				ToastUtils.showToast(PublishNewNoticeActivity.this, "用户过期，重新登录！");
				return false;
			}

            // The ids the upload returned; may be null or empty.
            List<String> files = (List<String>) msg.obj;

            // Example: returned ids "12" and "15", plus one image with a String path and pkId 7,
            // give "12,15,7,", which is trimmed below to "12,15,7".
            String ids = "";
            if (files != null && files.size() > 0) {
                for (String file : files) {
                    ids += file + ",";
                }
            }
            // 合并已存入数据库的image的id
            for (Filepaths file_image : imageList) {
                if (file_image.getFile_path() instanceof String) {
                    ids += file_image.getPkId() + ",";
                }
            }

            // 合并已存入数据库的file的id
            for (Filepaths file_file : fileList) {
                if (file_file.getFile_path() instanceof String) {
                    ids += file_file.getPkId() + ",";
                }
            }

			// Only drops the trailing comma; an empty result stays empty, so no notice_file
			// parameter is sent.
			if (! "".equals(ids)) {
				ids = ids.toString().substring(0, ids.length() - 1);
			}


			publicNotice(gNoticeType,gDeptIds,gContent,gUsrCode,ids);
			return false;
		}
	});

	/**
	 * The arguments are final so the 401 retry can resend the identical request.
	 */
	private void publicNotice(final String parmType, final String parmScrope, final String parmCnt, final String parmUsrCode, final String ids){
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/saveNotice.action";
		RequestParams params = new RequestParams();
		params.put("noticeType",parmType);
		params.put("noticeContent",parmCnt);
		params.put("deptIds", parmScrope);
		params.put("userCode", parmUsrCode);
		if (!"".equals(ids)) {
			params.put("notice_file", ids);
		}
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
				error.printStackTrace();
				if (progressDialog!=null && progressDialog.isShowing()) {progressDialog.dismiss();}

				// 判断是否过期 过期-刷新token后重试   否则-回退已上传数量
				if (statusCode==401 && !publicNoticeRetried){
					publicNoticeRetried = true;
					AsyncHttpUtils.ExchangeToken(PublishNewNoticeActivity.this);
					publicNotice(parmType, parmScrope, parmCnt, parmUsrCode, ids);
				} else {
					publicNoticeRetried = false;
					// Subtracts this batch's attachment count only while the counter is positive.
					if (fileUpload.getUpNum() > 0){
						fileUpload.setUpNum(fileUpload.getUpNum() - size);
					}
				}
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				publicNoticeRetried = false;
				// Only HTTP 200 replies are parsed.
				if (statusCode == 200) {
					if (progressDialog!=null && progressDialog.isShowing()) {progressDialog.dismiss();}

					String retData = new String(responseBody);

					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						ToastUtils.showToast(getBaseContext(), return_info);

						// Result "10000001" closes the screen. Any other result shows the server
						// message and rolls back the upload counter.
						if (return_status.equalsIgnoreCase("10000001")) {
							finish();
						} else {
							if (fileUpload.getUpNum() > 0){
								fileUpload.setUpNum(fileUpload.getUpNum() - size);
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

	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in initView.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		if (requestCode==601 && resultCode==10001){
			String strNoticeType =intent.getStringExtra("notice_type");
			String strNoticeTypeName = intent.getStringExtra("notice_type_name");
			// Stores the type id to send and shows its name in the label.
			gNoticeType = strNoticeType;
			txtType.setText(strNoticeTypeName);
		}

		if (requestCode==602 && resultCode==10002){
			String strDeptName = intent.getStringExtra("dept_name");
			String strDeptIDs = intent.getStringExtra("dept_id");
          	deptArr = intent.getStringArrayListExtra("dept_array");
			// Drops the first and last characters and then every space; for "[3, 5]" this gives
			// "3,5".
			gDeptIds = strDeptIDs.substring(1,strDeptIDs.length()-1);
			gDeptIds = gDeptIds.replace(" ","");

			isSelcetAll = intent.getBooleanExtra("is_select_all",false);

			// Names are stripped the same way for display; for "[A, B]" the label shows "A, B".
			txtScrope.setText(strDeptName.substring(1,strDeptName.length()-1));
		}
		// 选取图片或拍照后返回
		if (resultCode == Activity.RESULT_OK
				&& (requestCode == 1002 || requestCode == 1001)) {
            Filepaths filepath = new Filepaths();
			Uri uri;

			if (null != intent) {
				if (intent.getData() != null) {
					uri = intent.getData();
					if (uri != null && uri.toString().indexOf("content://") == 0) {
						String path = FileUtil.getRealPathFromUri(this,	uri);
						uri = Uri.parse(path);
					}
				} else {
					uri = mTempPhotoUri;
				}

			} else {
				uri = mTempPhotoUri;
			}

            String pathname = "";
            if (uri != null) {
                pathname = Uri.decode(uri.getPath());
            }

            // 过滤文件类型
            if (FileUtil.isImage(pathname)) {

                String fileName = "";
                if ("".equals(pathname)) {
                    fileName = "";
                } else {
                    fileName = pathname.substring(pathname.lastIndexOf("/") + 1);
                }
				filepath.setFile_name(fileName);
                try {
                    if (FileUtil.isImage(fileName)) {
                        // 选取的图片与拍照的图片分别处理, 指定uri路径
                        if (null != intent) {
                            if (intent.getData() != null) {
								String p = ys(uri,fileName);
								filepath.setFile_path(Uri.parse(p));
                            } else {
                                String p = compressImage(uri, fileName); // 压缩
								filepath.setFile_path(Uri.parse(p));
                            }
                        } else {
                            String p = compressImage(uri, fileName); // 压缩
							filepath.setFile_path(Uri.parse(p));
                        }

                    } else {

						filepath.setFile_path(Uri.parse(uri.toString()));
                    }

                    // Added only if processing did not throw; an IO failure leaves the grid
                    // unchanged.
                    imageList.add(filepath);
                    imageAdapter.notifyDataSetChanged();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else {
                ToastUtils.showToast(this, "图片格式不正确，请重新选择！");
            }
        } else if (resultCode == Activity.RESULT_OK
                && requestCode == SELECTFILE) {
            // 附件选择后返回
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }
			Filepaths filePath = (Filepaths) bundle.get("file");
			String p = "";
			// A null path becomes "", and the selection is then dropped without a message.
			if (filePath.getFile_path() == null) {
				p = "";
			} else {
				p = filePath.getFile_path().toString();
			}

			if (!"".equals(p)) {
                // Images are refused as file attachments; they go through the image grid instead.
                boolean isImage = FileUtil.isImage(p);
                if (isImage) {
                    ToastUtils.showToast(this, "附件上传不支持图片！");
                } else {
                    Uri uri = Uri.parse(p);
					filePath.setFile_path(uri);
                    fileList.add(filePath);
                    fileAdapter.notifyDataSetChanged();
                }
            }
        }
	}
}
