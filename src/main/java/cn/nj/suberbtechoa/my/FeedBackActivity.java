/*
 * Collects a feedback text, a contact string and optional images and attachments, then submits
 * them. The confirm button checks both fields, merges the image and attachment lists and passes
 * them to FileUpload. The upload result arrives through handler, which builds a comma-separated id
 * string and calls proAsk. proAsk posts the form, retries once after a 401, and either closes the
 * screen on the success code or lowers the uploader's count by the batch size. Picked images and
 * attachments arrive in onActivityResult and are appended to the two lists shown by their
 * adapters.
 */
package cn.nj.suberbtechoa.my;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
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

public class FeedBackActivity extends BaseActivity implements OnClickListener {
	private RelativeLayout add_image;
	private RelativeLayout add_file;

	private GridView gv;
	private MyListView lv_fujian;

	private Dialog progressDialog;

	private FileUpload fileUpload;
	private ImageAdapter imageAdapter;
	private List<Filepaths> imageList;
	private FileAdapter fileAdapter;
	private List<Filepaths> fileList;

	/**
	 * Request code for the attachment picker; onActivityResult handles results under it apart from
	 * the image codes 1001 and 1002.
	 */
	private final int SELECTFILE = 2000;
	/**
	 * Entry count of the last submitted batch; it is subtracted from the uploader's upNum when
	 * proAsk fails or the server answers with a non-success result.
	 */
	private int size = 0;

	private EditText et_checkin_lianxi;
	private EditText et_checkin_beizhu;

	/**
	 * Text and contact are captured at submit time and kept here because handler calls proAsk
	 * later, after the upload completes.
	 */
	private String gProAsk;
	private String gContact;
	/**
	 * Guards the single token-exchange retry in proAsk; it is reset on any success response and on
	 * the failure that follows a retry.
	 */
	private boolean proAskRetried = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_feed_back);
		initView();
		initFileView();

	}

	private void initView() {
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		RelativeLayout rll_ok = (RelativeLayout) findViewById(R.id.rll_ok);
		rll_ok.setOnClickListener(this);
		et_checkin_lianxi = (EditText) findViewById(R.id.et_checkin_lianxi);
		et_checkin_beizhu = (EditText) findViewById(R.id.et_checkin_beizhu);

	}

	private void initFileView() {

		// This dialog stays up from submit until proAsk gets a response or handler reports an
		// expired user; setCancelable lets the user dismiss it meanwhile.
		progressDialog = new Dialog(this, R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog_progress);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		TextView msg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
		msg.setText("努力提交中");

		// Upload results are delivered to handler, which carries out the rest of the submit.
		fileUpload = new FileUpload(this, handler, "phone/proask_file_up.action");

		imageList = new ArrayList<Filepaths>();
		gv = (GridView) findViewById(R.id.gv_image);
		imageAdapter = new ImageAdapter(FeedBackActivity.this, imageList, true);
		gv.setAdapter(imageAdapter);

		fileList = new ArrayList<Filepaths>();
		lv_fujian = (MyListView) findViewById(R.id.lv_file);
		fileAdapter = new FileAdapter(FeedBackActivity.this, fileList, true);
		lv_fujian.setAdapter(fileAdapter);

		add_image = (RelativeLayout) findViewById(R.id.btn_add_image);
		add_image.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The limit is checked before the picker opens, so with 4 images one more can
				// still be added, reaching 5.
				if (imageList.size() >= 5) {
					ToastUtils.showToast(FeedBackActivity.this, getResources().getString(R.string.image_full));
				} else {
					String name = "上传图片";
					setPicDialog(FeedBackActivity.this, name);
				}
			}

		});

		add_file = (RelativeLayout) findViewById(R.id.btn_add_file);
		add_file.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (fileList.size() >= 5) {
					ToastUtils.showToast(FeedBackActivity.this, getResources().getString(R.string.file_full));
				} else {
					Intent intent = new Intent(FeedBackActivity.this, FileSelectActivity.class);
					intent.putExtra("type", 1);
					startActivityForResult(intent, SELECTFILE);
				}
			}

		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.rll_ok:
			gProAsk = et_checkin_beizhu.getText().toString();
			gContact = et_checkin_lianxi.getText().toString();

			// The contact is checked first, so with both fields empty only the contact toast
			// appears, and break skips the upload; whitespace-only input passes both checks.
			if ("".equals(gContact)) {
				ToastUtils.showToast(this, "请输入联系方式！");
				break;
			}

			if ("".equals(gProAsk)) {
				ToastUtils.showToast(this, "请输入要描述的问题和意见！");
				break;
			}

			// Images come before attachments in the merged list, and size records the total, e.g.
			// 2 images and 1 file give 3.
			List<Filepaths> list = new ArrayList<Filepaths>();
			list.addAll(imageList);
			list.addAll(fileList);

			progressDialog.show();
			size = list.size();
			fileUpload.upload(list);

			break;

		default:
			break;
		}
	}

	// Collects the ids of uploaded and already stored files, then submits the feedback
	Handler handler = new Handler(new Handler.Callback() {
		@SuppressWarnings("unchecked")
		@Override
		public boolean handleMessage(Message msg) {
			// A what of -1 means the user has expired: the dialog is closed and nothing is
			// submitted.
			if (msg.what == -1) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				ToastUtils.showToast(FeedBackActivity.this, "用户过期，重新登录！");
				return false;
			}
			// obj is cast to a list of id strings for newly uploaded files; null or empty adds
			// nothing.
			List<String> list = (List<String>) msg.obj;
			String ids = "";
			if (list != null && list.size() > 0) {
				for (String s : list) {
					ids += s + ",";
				}
			}

			// Entries added in onActivityResult hold a Uri path, so only entries whose path is a
			// String add their pkId here.
			for (Filepaths f : imageList) {
				if (f.getFile_path() instanceof String) {
					ids += f.getPkId() + ",";
				}
			}
			for (Filepaths f : fileList) {
				if (f.getFile_path() instanceof String) {
					ids += f.getPkId() + ",";
				}
			}

			// This removes the trailing comma, so "a,b," becomes "a,b"; an empty string stays
			// empty, and proAsk then omits notice_file.
			if (!"".equals(ids)) {
				ids = ids.toString().substring(0, ids.length() - 1);
			}

			proAsk(gProAsk, gContact, ids);

			return false;
		}
	});

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			// When no intent or no data URI comes back, the image is read from mTempPhotoUri
			// instead.
			if (requestCode == 1002 || requestCode == 1001) {

				Filepaths filepath = new Filepaths();

				Uri uri = null;

				if (data != null) {
					if (data.getData() != null) {
						uri = data.getData();
						if (uri != null && uri.toString().indexOf("content://") == 0) {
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
				// The format check runs on the decoded path; a null uri gives an empty path and is
				// rejected here.
				if (!FileUtil.isImage(uriStr)) {
					ToastUtils.showToast(this, "图片格式不正确，请重新选择！");
				} else {
					String fileName = "";
					if ("".equals(uriStr)) {
						fileName = "";
					} else {
						fileName = uriStr.substring(uriStr.lastIndexOf("/") + 1);
					}
					filepath.setFile_name(fileName);

					try {
						if (FileUtil.isImage(fileName)) {
							// A picked URI goes through ys and the temporary photo through
							// compressImage; each returns a path string that is stored as the
							// entry's Uri.
							if (data != null) {
								if (data.getData() != null) {
									filepath.setFile_path(Uri.parse(ys(uri, fileName)));
								} else {
									filepath.setFile_path(Uri.parse(compressImage(uri, fileName)));
								}
							} else {
								filepath.setFile_path(Uri.parse(compressImage(uri, fileName)));
							}
						} else {
							filepath.setFile_path(Uri.parse(uri.toString()));
						}
						imageList.add(filepath);

						imageAdapter.notifyDataSetChanged();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else if (requestCode == SELECTFILE) {
				// Unlike the image branch, data is used here without a null check.
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					Filepaths filePath = (Filepaths) bundle.get("file");
					String uriStr = "";
					if (filePath.getFile_path() == null) {
						uriStr = "";
					} else {
						uriStr = filePath.getFile_path().toString();
					}
					if (!"".equals(uriStr)) {
						// Image files are rejected as attachments; they can only be added through
						// the image button with its own limit.
						if (FileUtil.isImage(uriStr)) {
							ToastUtils.showToast(this, "附件上传不支持图片！");
						} else {
							Uri uri = Uri.parse(uriStr);
							filePath.setFile_path(uri);
							fileList.add(filePath);
							fileAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	private void proAsk(final String parmProAsk, final String parmContact, final String ids) {

		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/saveProAsk.action";
		RequestParams params = new RequestParams();
		params.put("ProAskContent", parmProAsk);
		params.put("contact", parmContact);
		// notice_file is sent only when at least one id was collected.
		if (!"".equals(ids)) {
			params.put("notice_file", ids);
		}

		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On 401 the token is exchanged and the same request is sent again once with the same
				// arguments.
				if (statusCode == 401 && !proAskRetried) {
					proAskRetried = true;
					// The retry is sent right after ExchangeToken returns, and the dialog is still
					// dismissed below while that retry is pending.
					AsyncHttpUtils.ExchangeToken(FeedBackActivity.this);
					proAsk(parmProAsk, parmContact, ids);
				} else {
					proAskRetried = false;
					// On the final failure the uploader's count is lowered by the batch size, e.g.
					// upNum 5 and size 3 leaves 2.
					if (fileUpload.getUpNum() > 0) {
						fileUpload.setUpNum(fileUpload.getUpNum() - size);
					}
				}
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				proAskRetried = false;
				// A success callback with any status other than 200 leaves the dialog showing and
				// does nothing else.
				if (statusCode == 200) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						ToastUtils.showToast(getBaseContext(), return_info);

						// Only the result "10000001" closes the screen; any other result shows the
						// server message and lowers upNum as onFailure does.
						if (return_status.equalsIgnoreCase("10000001")) {
							finish();
						} else {
							if (fileUpload.getUpNum() > 0) {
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
}
