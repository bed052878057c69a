/*
 * Loads one product from goodDetail.action by its product_id and shows its name, type, remark and
 * documents. Document rows are kept in documentData, and the matching download entries in fileList
 * at the same index; both are rebuilt together on each successful load. The adapter is subclassed
 * so that every notifyDataSetChanged first recomputes each row's file_download flag against the
 * download folder. That covers refreshes from the load, from FileDownLoad and from a folder
 * change. The folder is PathUtil.appDownPath, which FilePathSetActivity can change.
 */
package cn.nj.suberbtechoa.product;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.BaseActivity;
import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.file.FileDownLoad;
import cn.nj.suberbtechoa.model.Filepaths;
import cn.nj.suberbtechoa.product.adapter.DocumentListAdapter;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.PathUtil;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 产品详情：产品名称、类别、说明和产品文档。文档下载到下载路径（可在 FilePathSetActivity 中更改），下载后可打开。
 */
public class ProductDetailActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Limits the token refresh to one retry per load. It is set on the first 401 and cleared on
	 * success or final failure, so the next load may retry once again.
	 */
	private boolean initRetried = false;

	/**
	 * FilePathSetActivity 返回的结果码就是 400
	 */
	private static final int FOLDER_PATH = 400;

	private String productId;
	TextView txtProductName;
	TextView txtProductType;
	TextView txtProductRemark;
	TextView txtFolderPath;
	RelativeLayout rllFolder;
	ListView lvDocument;
	TextView txtNoData;
	private Dialog progressDialog;
	/**
	 * 文档行：file_name、file_path、file_download（"true" 已下载到下载路径，"false" 未下载）
	 */
	private List<Map<String, String>> documentData;
	/**
	 * 与 documentData 一一对应，交给 FileDownLoad 下载
	 */
	private List<Filepaths> fileList;
	private DocumentListAdapter documentAdapter;
	private FileDownLoad fileDownload;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_product_detail);
		// A missing or empty title keeps the layout's own header text.
		String title = TextUtils.getNotEmptyString(getIntent().getStringExtra("title"));
		if (!TextUtils.isEmptyString(title)) {
			((TextView) findViewById(R.id.txt_tips)).setText(title);
		}
		productId = getIntent().getStringExtra("product_id");
		initView();
		// initView must run first, because InitData uses the progress dialog, lists and adapter it
		// creates.
		InitData(productId);
	}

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
		// The user can close the loading dialog with back. The request is not cancelled and still
		// fills the screen when it returns.
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		TextView msg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
		msg.setText("努力加载中");

		txtProductName = (TextView) findViewById(R.id.txt_product_name);
		txtProductType = (TextView) findViewById(R.id.txt_product_type);
		txtProductRemark = (TextView) findViewById(R.id.txt_product_remark);
		txtFolderPath = (TextView) findViewById(R.id.tv_folder_path);
		rllFolder = (RelativeLayout) findViewById(R.id.rll_folder);
		rllFolder.setOnClickListener(this);
		lvDocument = (ListView) findViewById(R.id.lv_document);
		txtNoData = (TextView) findViewById(R.id.txt_no_data);
		txtFolderPath.setText(PathUtil.appDownPath);

		documentData = new ArrayList<Map<String, String>>();
		fileList = new ArrayList<Filepaths>();
		// 下载完成后 FileDownLoad 刷新列表，刷新前重新看一遍哪些文档已经下载
		documentAdapter = new DocumentListAdapter(this, documentData) {
			@Override
			public void notifyDataSetChanged() {
				markDownloaded();
				super.notifyDataSetChanged();
			}
		};
		lvDocument.setAdapter(documentAdapter);
		// FileDownLoad gets these same fileList and adapter objects. It downloads by position in
		// fileList and refreshes rows through the overridden notifyDataSetChanged.
		fileDownload = new FileDownLoad(this, fileList, documentAdapter);
	}

	/**
	 * 按下载路径中是否已有同名文件设置每行的 file_download
	 */
	private void markDownloaded() {
		for (Map<String, String> map : documentData) {
			// Decided only by file name in the current folder. With appDownPath /sdcard/Download
			// and file_name a.pdf, the row becomes "true" whenever /sdcard/Download/a.pdf exists,
			// whatever created it.
			boolean exists = new File(PathUtil.appDownPath, map.get("file_name")).exists();
			map.put("file_download", exists ? "true" : "false");
		}
	}

	private void InitData(final String parmProductId) {
		progressDialog.show();
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/goodDetail.action";
		RequestParams params = new RequestParams();
		params.put("good_id", parmProductId);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				initRetried = false;
				progressDialog.dismiss();
				// Any other success code only closes the progress dialog and leaves the screen as
				// it was.
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.optString("message");
						// The server reports success as result "10000001". Any other value shows
						// its message and keeps the previous data on screen.
						if (!return_status.equalsIgnoreCase("10000001")) {
							ToastUtils.showToast(ProductDetailActivity.this, return_info);
							return;
						}
						JSONObject jsonItemObj = jsonObject.optJSONObject("root");
						txtProductName.setText(TextUtils.getNotEmptyString(jsonItemObj.optString("good_name")));
						txtProductType.setText(TextUtils.getNotEmptyString(jsonItemObj.optString("good_type")));
						txtProductRemark.setText(TextUtils.getNotEmptyString(jsonItemObj.optString("good_remark")));
						// Both lists are cleared and refilled in step, so row i of documentData
						// always matches entry i of fileList.
						documentData.clear();
						fileList.clear();
						JSONArray pathArray = jsonItemObj.optJSONArray("filepaths");
						if (pathArray != null) {
							for (int i = 0; i < pathArray.length(); i++) {
								JSONObject jsonPathObj = pathArray.optJSONObject(i);
								String file_name = jsonPathObj.optString("file_name");
								String file_path = jsonPathObj.optString("file_path");
								Map<String, String> map = new HashMap<String, String>();
								map.put("file_name", file_name);
								map.put("file_path", file_path);
								documentData.add(map);
								Filepaths filepaths = new Filepaths();
								filepaths.setFile_name(file_name);
								filepaths.setFile_path(file_path);
								fileList.add(filepaths);
							}
						}
						// The no-data text appears when the filepaths array is absent or empty.
						txtNoData.setVisibility(documentData.size() == 0 ? View.VISIBLE : View.GONE);
						documentAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On the first 401 the token is exchanged and the same request is sent again. A
				// second 401 or any other failure ends with the error toast.
				if (statusCode == 401 && !initRetried) {
					initRetried = true;
					AsyncHttpUtils.ExchangeToken(ProductDetailActivity.this);
					InitData(parmProductId);
				} else {
					initRetried = false;
					progressDialog.dismiss();
					ToastUtils.showToast(ProductDetailActivity.this, "数据接受异常!");
				}
			}
		});
	}

	/**
	 * 下载第 pos 个文档（DocumentListAdapter 的下载按钮）
	 */
	public void GetDownLoadFile(String name, String path, int pos) {
		// Downloads by position: pos indexes fileList, whose entry pos matches the tapped row of
		// documentData.
		fileDownload.start(pos);
	}

	/**
	 * 打开下载路径中的文档（DocumentListAdapter 的打开按钮）
	 */
	public void OpenDownFile(String name) {
		fileDownload.OpenDownFile(name);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rll_folder:
			Intent intent = new Intent(this, FilePathSetActivity.class);
			intent.putExtra("folder_path", PathUtil.appDownPath);
			startActivityForResult(intent, FOLDER_PATH);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 下载路径改为选中的文件夹，之后的下载和打开都用它
		if (requestCode == FOLDER_PATH && resultCode == FOLDER_PATH && data != null) {
			PathUtil.appDownPath = data.getStringExtra("folder_path");
			txtFolderPath.setText(PathUtil.appDownPath);
			documentAdapter.notifyDataSetChanged();
		}
	}
}
