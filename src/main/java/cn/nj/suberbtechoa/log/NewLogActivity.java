/*
 * Screen for writing a daily, weekly or monthly report: title, summary, plan and difficulties
 * fields, plus image and file attachments. Confirming or saving a draft copies the text into the
 * gXxxA fields and hands all attachments to FileUpload. Its handler collects the returned ids and
 * then calls UpdateData, SubmitData or SubmitUpJR, based on isTrue and the "type" extra. Opening
 * with isNew "1" loads the saved draft through GetDownJRData. The gDefault fields and num record
 * the loaded state, which back() uses to decide whether to offer saving a draft. Each request is
 * resent once after a token exchange on a 401.
 */
package cn.nj.suberbtechoa.log;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import cn.nj.suberbtechoa.utils.ImageType;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.MyListView;
import cn.nj.suberbtechoa.widget.pickview.TimePickerDialog;
import cn.nj.suberbtechoa.widget.pickview.data.Type;
import cn.nj.suberbtechoa.widget.pickview.listener.OnDateSetListener;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 写日志
 */
public class NewLogActivity extends BaseActivity implements OnClickListener {

	TextView txtTitle, txtDeptName, txtEmpName, txtSendDate;// 标题、部门名称、姓名、时间

	RelativeLayout rllSendDate, rllOK;// 时间、完成
	TextView tv_title_now, tv_title_next;// 日或者周和月标题 （今日，明日）
	EditText etTitle, etNow, etNext, etHard; // 标题，当日总结、下一工作计划和困难与建议文本标签

	private ImageAdapter imageAdapter;// 展示图片（最多5张）数据
	private List<Filepaths> imageList;
	private FileAdapter fileAdapter;// 展示文件（最多5张）数据
	private List<Filepaths> fileList;
	private GridView gv;
	private MyListView lv;
	private FileUpload fileUpload;// 附件文件上传
	/**
	 * Request code for the file picker; onActivityResult uses it to tell file results apart from
	 * the image results coded 1001 and 1002.
	 */
	private final int SELECTFILE = 2000;// 选择附件的请求码
	private Dialog progressDialog;// 进度框

	/**
	 * Read by the upload handler: true sends UpdateData or SubmitData, false saves a draft through
	 * SubmitUpJR.
	 */
	private boolean isTrue = false;// 提交:true、保存草稿:false
	/**
	 * Number of attachments passed to the latest fileUpload.upload call; when a request fails or
	 * the server rejects it, this is subtracted from fileUpload's up-count.
	 */
	private int size = 0;// 附件加图片个数
	/**
	 * Each of these four flags guards one request type, so a 401 causes at most one token exchange
	 * and one resend; success or any other failure clears the flag.
	 */
	private boolean submitRetried = false;
	private boolean updateRetried = false;
	private boolean submitUpJRRetried = false;
	private boolean downJRRetried = false;
	/**
	 * Attachment count at load time: set from the edit-mode lists or the downloaded draft,
	 * otherwise 0; back() compares it with the current count.
	 */
	private int num;// 后台传过来的文件个数
	NetReceiver mNet = new NetReceiver(); // 网络广播接收者
	IntentFilter mFilter = new IntentFilter(); // 网络广播过滤器

	/**
	 * Baseline texts that back() compares the fields against; they are reset wherever the fields
	 * are filled programmatically.
	 */
	private String gDefaultTitle, gDefaultContent, gDefaultContent2, gDefaultContent3;// 默认标题，文件内容、下一工作计划内容、困难与建议内容

	String gUsrCode = "";// 用户code
	/**
	 * Set only in edit mode; UpdateData sends it as JR_Id.
	 */
	private String gJRId;// 更新的日志id
	/**
	 * Stays "" when the title extra matches none of the three report names, and so do the two
	 * section headings.
	 */
	String gReportType = "";// 日报或者周报或者月报 1,2,3
	String gTitleNow = "";// 当日总结
	String gTitleNext = "";// 下一工作计划
	String gTitle = "";// 标题


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or the window feature cannot be requested.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_new_log);
		initView();
	}

	/**
	 * Milliseconds of the chosen send date at local midnight; it is the date picker's starting
	 * point and is replaced whenever a date is picked.
	 */
	long gLTime = 0;
	/**
	 * Same yyyy-MM-dd pattern as the initial date text, so a picked date is shown in the same
	 * form.
	 */
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");

	@SuppressLint("SimpleDateFormat")
	private void initView() {
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNet, mFilter); // 注册广播接收者

		// User code, department and name come from the "myuser" preferences; missing keys become
		// "".
		SharedPreferences sp = getSharedPreferences("myuser",
				Activity.MODE_PRIVATE);
		String strUsrCode = sp.getString("my_user_code", ""); // 用户账号
		gUsrCode = strUsrCode;
		String strDept = sp.getString("my_depment_name", "");
		String strEmpName = sp.getString("my_employee_name", "");

		Date date = new Date();
		// Formatting and then parsing the day drops the time of day, so a moment at 14:30 becomes
		// that day at 00:00 local time. If parsing fails, gLTime stays 0.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String strCurTime = format.format(date);
		try {
			gLTime = format.parse(strCurTime).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// 接受数据，日，周，月
		Intent intent2 = getIntent();
		// The "title" extra selects the report type, the headings and the default title, so it
		// must be one of 日报, 周报 or 月报 for those to be set.
		String strTitle = intent2.getStringExtra("title");
		gTitle = strTitle;

		tv_title_now = (TextView) findViewById(R.id.tv_title_now);
		tv_title_next = (TextView) findViewById(R.id.tv_title_next);
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				back();
			}
		});

		txtTitle = (TextView) findViewById(R.id.txt_tips);
		txtTitle.setText("写" + strTitle);

		txtDeptName = (TextView) findViewById(R.id.txt_depmnt_name);
		txtDeptName.setText(strDept);
		txtEmpName = (TextView) findViewById(R.id.txt_employee_name);
		txtEmpName.setText(strEmpName);

		rllSendDate = (RelativeLayout) findViewById(R.id.rll_send_date);
		rllSendDate.setOnClickListener(this);
		txtSendDate = (TextView) findViewById(R.id.txt_send_date);
		txtSendDate.setText(strCurTime);

		etTitle = (EditText) findViewById(R.id.et_checkin_title);
		// The default title is the date joined to the report name, in the form yyyy-MM-dd_日报.
		etTitle.setText(strCurTime + "_" + gTitle);
		// Captured after setText so that back() sees the generated title as unchanged.
		gDefaultTitle = etTitle.getText().toString().trim();

		etNow = (EditText) findViewById(R.id.et_checkin_now);
		// These defaults are captured before edit content is loaded; initFileView captures them
		// again after filling the fields.
		gDefaultContent = etNow.getText().toString().trim();

		etNext = (EditText) findViewById(R.id.et_checkin_next);
		gDefaultContent2 = etNext.getText().toString().trim();

		etHard = (EditText) findViewById(R.id.et_checkin_hard);
		gDefaultContent3 = etHard.getText().toString().trim();

		// 根据点击的报告类型设置标题
		if (strTitle.equalsIgnoreCase("日报")) {
			gReportType = "1";
			gTitleNow = "今日总结:";
			gTitleNext = "明日计划:";
		} else if (strTitle.equalsIgnoreCase("周报")) {
			gReportType = "2";
			gTitleNow = "本周总结:";
			gTitleNext = "下周计划:";
		} else if (strTitle.equalsIgnoreCase("月报")) {
			gReportType = "3";
			gTitleNow = "本月总结:";
			gTitleNext = "下月计划:";
		}
		// Headings are always set, even when empty because no type matched.
		tv_title_now.setText(gTitleNow);
		tv_title_next.setText(gTitleNext);

		rllOK = (RelativeLayout) findViewById(R.id.rll_ok);
		rllOK.setOnClickListener(this);

		// 初始化
		initFileView();

		// The draft download runs asynchronously; its response overwrites the fields and appends
		// to the attachment lists already built by initFileView.
		String isNew = intent2.getStringExtra("isNew");
		if ("1".equals(isNew)) {
			// 下载已保存的草稿
			GetDownJRData(gUsrCode, gReportType);
		}

	}

	private void initFileView() {
		// Progress dialog with transparent background; the upload handler dismisses it in its -1
		// branch.
		progressDialog = new Dialog(this, R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog_progress);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		TextView msg = (TextView) progressDialog
				.findViewById(R.id.id_tv_loadingmsg);
		msg.setText("努力提交中");

		// FileUpload reports back through this activity's handler: what == -1, or a message whose
		// obj is the list of new attachment ids.
		fileUpload = new FileUpload(this, handler, "phone/apply_file_up.action");

		imageList = new ArrayList<Filepaths>();
		gv = (GridView) findViewById(R.id.gv_image);
		imageAdapter = new ImageAdapter(this, imageList, true);
		gv.setAdapter(imageAdapter);

		fileList = new ArrayList<Filepaths>();
		lv = (MyListView) findViewById(R.id.lv_file);
		fileAdapter = new FileAdapter(this, fileList, true);
		lv.setAdapter(fileAdapter);

		// Edit mode requires the nowContent, nextContent, hardContent and JRId extras; the
		// attachment lists are optional.
		if (getIntent().getStringExtra("type") != null
				&& getIntent().getStringExtra("type").equals("edit")) {
			etNow.setText(getIntent().getStringExtra("nowContent").toString());
			etNext.setText(getIntent().getStringExtra("nextContent").toString());
			etHard.setText(getIntent().getStringExtra("hardContent").toString());

			gJRId = getIntent().getStringExtra("JRId").toString();

			if (getIntent().getSerializableExtra("fileList") != null) {
				fileList.clear();
				// The passed lists replace the empty ones in place, so the adapters keep pointing
				// at the same list objects.
				fileList.addAll((ArrayList<Filepaths>) getIntent()
						.getSerializableExtra("fileList"));
				fileAdapter.notifyDataSetChanged();
			}
			if (getIntent().getSerializableExtra("imageList") != null) {
				imageList.clear();
				imageList.addAll((ArrayList<Filepaths>) getIntent()
						.getSerializableExtra("imageList"));
				imageAdapter.notifyDataSetChanged();
			}
			// Captured again after the edit content is filled, so unchanged edit content does not
			// trigger the draft prompt.
			gDefaultContent = etNow.getText().toString().trim();
			gDefaultContent2 = etNext.getText().toString().trim();
			gDefaultContent3 = etHard.getText().toString().trim();
			// Records the loaded attachment count so back() only reacts to attachments added or
			// removed afterwards.
			num = imageList.size() + fileList.size();
		}
		// 上传图片
		findViewById(R.id.btn_add_image).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The five-item limit is checked only before opening the picker.
						if (imageList.size() >= 5) {
							ToastUtils.showToast(NewLogActivity.this,
									getResources().getString(R.string.image_full));
						} else {
							setPicDialog(NewLogActivity.this, "上传图片");
						}
					}
				});
		// 上传附件
		findViewById(R.id.btn_add_file).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (fileList.size() >= 5) {
							ToastUtils.showToast(NewLogActivity.this, getResources().getString(R.string.file_full));
						} else {
							Intent intent = new Intent(NewLogActivity.this,FileSelectActivity.class);
							// Passes type 1 to FileSelectActivity; the result comes back under
							// SELECTFILE.
							intent.putExtra("type", 1);
							startActivityForResult(intent, SELECTFILE);
						}
					}
				});
	}

	/**
	 * 事件监听
	 */
	@SuppressLint("SimpleDateFormat")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 完成
		case R.id.rll_ok:
			// Only an exactly empty title is rejected; the text is not trimmed here.
			String strTitle = etTitle.getText().toString();// 标题
			if (strTitle.equalsIgnoreCase("")) {
				ToastUtils.showToast(this, "标题不能为空!");
				return;
			}
			Date date = new Date();
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String strCreateTime = format.format(date);

			String strNow = etNow.getText().toString();// 当日总结
			String strNext = etNext.getText().toString();// 下一工作计划
			String strHard = etHard.getText().toString();// 困难与建议

			if (strNow.equalsIgnoreCase("")) {
				ToastUtils.showToast(this, "内容不能为空!");
				return;
			}
			// Disabled until a request callback or the handler's -1 branch re-enables it, so a
			// second tap cannot start another upload meanwhile.
			rllOK.setEnabled(false);

			String strSendDate = txtSendDate.getText().toString();// 发送时间

			// The values are stored in fields because the upload finishes asynchronously and the
			// handler reads them later.
			isTrue = true;
			gCntNowA = strNow;
			gCntNextA = strNext;
			gCntHardA = strHard;
			gCreateTimeA = strCreateTime;
			gSendDateA = strSendDate;
			gTitleA = strTitle;

			// Images come before files in the upload list; size records the combined count for the
			// up-count adjustment on failure.
			List<Filepaths> list = new ArrayList<Filepaths>();
			list.addAll(imageList);
			list.addAll(fileList);
			size = list.size();
			fileUpload.upload(list);
			break;
		case R.id.rll_send_date:// 时间选择器
			// The picker opens at gLTime. Choosing a date rewrites both the date text and the
			// title, which replaces any title the user typed.
			TimePickerDialog mDialogHourMinute = new TimePickerDialog.Builder()
					.setType(Type.YEAR_MONTH_DAY).setCurrentMillseconds(gLTime)
					.setCallBack(new OnDateSetListener() {

						@Override
						public void onDateSet(TimePickerDialog timePickerView,
								long millseconds) {
							gLTime = millseconds;
							String text = getDateToString(millseconds);
							txtSendDate.setText(text);
							etTitle.setText(text + "_" + gTitle);
						}
					}).build();
			mDialogHourMinute.show(getSupportFragmentManager(), "all");
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results for request codes 1001 and 1002 are treated as images.
		if (resultCode == RESULT_OK && (requestCode == 1002 || requestCode == 1001)) {
			Filepaths filepath = new Filepaths();
			Uri uri = null;
			if (data != null) {
				if (data.getData() != null) {
					uri = data.getData();
					if(uri != null && uri.toString().indexOf("content://") == 0){
						uri = Uri.parse(FileUtil.getRealPathFromUri(this, uri));
					}
				} else {
					uri = mTempPhotoUri;
				}
			} else {
				uri = mTempPhotoUri;
			}
			String uriStr = "";
			if (uri != null)
				uriStr = Uri.decode(uri.getPath());
			if (!FileUtil.isImage(uriStr)) {
				ToastUtils.showToast(this, "图片格式不正确，请重新选择！");
			} else {
				String fileName = uriStr.equals("") ? "" : uriStr
						.substring(uriStr.lastIndexOf("/") + 1);

				filepath.setFile_name(fileName);
				try {
					if (FileUtil.isImage(fileName)) {
						if (data != null) {
							// Images picked from a file result go through ys, others through
							// compressImage. The returned path string becomes the stored Uri.
							if (data.getData() != null) {// 是从文件选中的图片压缩
								filepath.setFile_path(Uri.parse(ys(uri,
										fileName)));
							} else {
								filepath.setFile_path(Uri.parse(compressImage(uri,
										fileName)));
							}
						} else {
							filepath.setFile_path(Uri
									.parse(compressImage(uri, fileName)));
						}
					} else {
						filepath.setFile_path(Uri.parse(uri.toString()));
					}
					// Added only when preparing the image threw no IOException; otherwise the list
					// is unchanged.
					imageList.add(filepath);
					imageAdapter.notifyDataSetChanged();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else if (resultCode == RESULT_OK && requestCode == SELECTFILE) {
			// The result is read only when an extras bundle is present; the "file" entry is then
			// expected to be non-null.
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				Filepaths filePath = (Filepaths) bundle.get("file");
				String uriStr = "";
				if (filePath.getFile_path() == null) {
					uriStr = "";
				} else {
					uriStr = filePath.getFile_path().toString();
				}

				// An empty path is ignored silently, and an image path is refused with a toast.
				if (!"".equals(uriStr)) {
					if (FileUtil.isImage(uriStr)) {
						ToastUtils.showToast(this, "附件上传不支持图片！");
					} else {
						// Stored as a Uri, not a String: the upload handler treats String paths as
						// already on the server and sends only their pkId.
						Uri uri = Uri.parse(uriStr);

						filePath.setFile_path(uri);

						fileList.add(filePath);
						fileAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * 显示时间
	 */
	public String getDateToString(long time) {
		// Formats the milliseconds with sf, so the output is a yyyy-MM-dd string in local time.
		Date d = new Date(time);
		return sf.format(d);
	}

	// 异步提交数据到服务器:日，周，月报
	private void SubmitData(final String parmUsrCode, final String parmReportType,
			final String parmCntNow, final String parmCntNext,
			final String parmHard, final String parmCreateTime,
			final String parmSendDate, final String parmTitle, final String ids) {
		// 创建网络请求类
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		// 发送POST请求:完整的url
		String url = ContentLink.URL_PATH + "/phone/saveJR.action";
		// 设置需要发送的参数，封装成RequestParams
		RequestParams params = new RequestParams();
		// emp_code identifies the author of a new report; create_time is when the user confirmed.
		params.put("emp_code", parmUsrCode);// 账号
		params.put("report_type", parmReportType); // 日报:1,周报:2,月报:3
		params.put("report_content", parmCntNow);// 当日总结
		params.put("report_mrjh", parmCntNext);// 下一工作计划
		params.put("report_knqz", parmHard);// 困难与建议
		params.put("create_time", parmCreateTime);// 当前时间
		params.put("sent_time", parmSendDate);// 发送时间
		params.put("report_title", parmTitle);// 报告标题
		// A comma-separated list of attachment ids built by the handler, or "" when there are
		// none.
		params.put("jr_file", ids);// 附件ID

		// Success means a 200 status and a result equal to the success code, which triggers a
		// broadcast and finish. Any other result shows the message and leaves the screen open for
		// another try.
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// The button is re-enabled before parsing, so any outcome here lets the user tap
				// again.
				submitRetried = false;
				rllOK.setEnabled(true);
				if (statusCode == 200) {
					// 解析：返回结果
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						// Both result and message must be present; if either is missing, the
						// JSONException is printed and nothing else happens.
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						ToastUtils.showToast(getBaseContext(), return_info);
						if (return_status.equalsIgnoreCase("10000001")) {
							broadcast();
							finish();
						} else {
							// Subtracted only while the up-count is positive.
							if (fileUpload.getUpNum() > 0)
								fileUpload.setUpNum(fileUpload.getUpNum()
										- size);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// 连接失败时
				error.printStackTrace();
				// After the token exchange, the request is sent again once with the same arguments. The
				// error toast is still shown for this attempt.
				if (statusCode == 401 && !submitRetried) {
					// The flag is set before resending, so a second 401 takes the else branch
					// instead of looping.
					submitRetried = true;
					AsyncHttpUtils.ExchangeToken(NewLogActivity.this);
					SubmitData(parmUsrCode, parmReportType, parmCntNow, parmCntNext, parmHard, parmCreateTime, parmSendDate, parmTitle, ids);
				} else {
					submitRetried = false;
					if (fileUpload.getUpNum() > 0)
						fileUpload.setUpNum(fileUpload.getUpNum() - size);
				}
				ToastUtils.showToast(NewLogActivity.this, "网络异常、无法正常发送！");
				rllOK.setEnabled(true);
			}
		});
	}

	// 异步更新服务器上的日，周，月报
	private void UpdateData(final String parmUsrCode, final String parmReportType,
			final String parmCntNow, final String parmCntNext,
			final String parmHard, final String parmJRId,
			final String parmSendDate, final String parmTitle, final String ids) {
		// 创建网络请求类
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		// 发送POST请求:完整的url
		String url = ContentLink.URL_PATH + "/phone/updateJR.action";
		// 设置需要发送的参数，封装成RequestParams
		RequestParams params = new RequestParams();
		// An update is identified by JR_Id and sends no emp_code or create_time.
		params.put("JR_Id", parmJRId);// 日志ID
		params.put("report_type", parmReportType); // 日报:1,周报:2,月报:3
		params.put("report_content", parmCntNow);// 当日总结
		params.put("report_mrjh", parmCntNext);// 下一工作计划
		params.put("report_knqz", parmHard);// 困难与建议
		params.put("sent_time", parmSendDate);// 发送时间
		params.put("report_title", parmTitle);// 报告标题
		params.put("jr_file", ids);// 附件ID

		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				updateRetried = false;
				rllOK.setEnabled(true);
				if (statusCode == 200) {
					// 解析：返回结果
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						ToastUtils.showToast(getBaseContext(), return_info);
						// Same success handling as SubmitData: broadcast and finish on the success
						// code, otherwise subtract size from the up-count.
						if (return_status.equalsIgnoreCase("10000001")) {
							broadcast();
							finish();
						} else {
							if (fileUpload.getUpNum() > 0)
								fileUpload.setUpNum(fileUpload.getUpNum()
										- size);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// 连接失败时
				error.printStackTrace();
				// On 401 the same update is resent once after the token exchange.
				if (statusCode == 401 && !updateRetried) {
					// The flag is set before the resend, so a second 401 falls through to the else
					// branch.
					updateRetried = true;
					AsyncHttpUtils.ExchangeToken(NewLogActivity.this);
					UpdateData(parmUsrCode, parmReportType, parmCntNow, parmCntNext, parmHard, parmJRId, parmSendDate, parmTitle, ids);
				} else {
					updateRetried = false;
					if (fileUpload.getUpNum() > 0)
						fileUpload.setUpNum(fileUpload.getUpNum() - size);
				}
				ToastUtils.showToast(NewLogActivity.this, "网络异常、无法正常发送！");
				rllOK.setEnabled(true);
			}
		});
	}

	/**
	 * 销毁
	 */
	@Override
	protected void onDestroy() {
		// The receiver registered in initView is released here; the draft dialog is dismissed if
		// still showing so its window does not outlive the activity.
		unregisterReceiver(mNet); // 注销广播接收者
		super.onDestroy();
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}

	/**
	 * 物理返回键
	 */
	@SuppressLint("InflateParams")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and routed to back(); every other key goes to the default
		// handling.
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * The draft prompt, kept in a field so onDestroy can dismiss it.
	 */
	Dialog dialog;

	private void back() {
		// 内容有改动时提示保存草稿
		String title = etTitle.getText().toString();//标题
		String strNow = etNow.getText().toString();// 当日总结
		String strNext = etNext.getText().toString();// 下一工作计划
		String strHard = etHard.getText().toString();// 困难与建议
		// A field counts as changed only when it is non-blank and differs from its recorded
		// default, so clearing a field never triggers the prompt on its own. The attachment check
		// compares against num, which is 0 unless a draft or a report to edit was loaded.
		if ((!"".equals(title.trim()) && !gDefaultTitle.equals(title.trim()))
			|| (!"".equals(strNow.trim()) && !gDefaultContent.equals(strNow.trim()))
			|| (!"".equals(strNext.trim()) && !gDefaultContent2.equals(strNext.trim()))
			|| (!"".equals(strHard.trim()) && !gDefaultContent3.equals(strHard.trim()))
			|| num != imageList.size() + fileList.size()) {
			// 退出编辑
			View view_custom = LayoutInflater.from(this).inflate(R.layout.title_view5, null);
			// 提示
			((TextView) view_custom.findViewById(R.id.tv_ts)).setText("退出编辑");
			// 退出编辑
			((TextView) view_custom.findViewById(R.id.tv_message)).setText("是否保存草稿?");
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialog);
			builder.setView(view_custom);

			// show() both builds and displays the dialog, and its result is kept for the button
			// handlers and onDestroy.
			dialog = builder.show();
			RelativeLayout rllOk = (RelativeLayout) view_custom.findViewById(R.id.rll_ok);
			rllOk.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Saving a draft skips the title and content checks and does not disable
					// rllOK; otherwise it follows the same upload path as confirming.
					dialog.dismiss();

					String strTitle = etTitle.getText().toString();// 标题

					Date date = new Date();
					DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String strCreateTime = format.format(date);

					String strNow = etNow.getText().toString();// 当日总结
					String strNext = etNext.getText().toString();// 下一工作计划
					String strHard = etHard.getText().toString();// 困难与建议

					String strSendDate = txtSendDate.getText().toString();// 发送时间

					gCntNowA = strNow;
					gCntNextA = strNext;
					gCntHardA = strHard;
					gCreateTimeA = strCreateTime;
					gSendDateA = strSendDate;
					gTitleA = strTitle;

					// false routes the upload handler to SubmitUpJR instead of submitting.
					isTrue = false;
					List<Filepaths> list = new ArrayList<Filepaths>();
					list.addAll(imageList);
					list.addAll(fileList);
					size = list.size();
					fileUpload.upload(list);
				}
			});
			RelativeLayout rll_cancel = (RelativeLayout) view_custom.findViewById(R.id.rll_cancel);
			rll_cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Declining closes the screen without saving anything.
					dialog.dismiss();
					finish();
				}
			});
		} else {
			// 直接取消
			finish();
		}
	}

	// 附件上传完成后，拼接附件ID并提交或保存草稿
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// -1 means the upload reported an expired login; no report request is sent, and the
			// button is re-enabled for a retry.
			if (msg.what == -1) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				ToastUtils.showToast(NewLogActivity.this, "用户过期，重新登录！");
				rllOK.setEnabled(true);
				return false;
			}
			// msg.obj is expected to hold the ids of the newly uploaded attachments, possibly null
			// or empty.
			List<String> list = (List<String>) msg.obj;
			String ids = "";
			if (list != null && list.size() > 0) {
				for (String s : list) {
					ids = ids + s + ",";
				}
			}
			// Entries whose path is still a String, such as those built by GetDownJRData, are sent
			// by their pkId. For example, uploaded ids 11 and 12 plus a draft entry with pkId 7
			// give 11,12,7 after the trim below.
			for(Filepaths f : imageList){
				if(f.getFile_path() instanceof String){
					ids = ids + f.getPkId() + ",";
				}
			}
			for(Filepaths f : fileList){
				if(f.getFile_path() instanceof String){
					ids = ids + f.getPkId() + ",";
				}
			}
			if (!"".equals(ids)) {
				// Removes the trailing comma; an empty id string is left as "".
				ids = ids.toString().substring(0, ids.length() - 1);
			}

			if (isTrue) {
				// Any non-null "type" extra selects UpdateData, not only "edit".
				if (getIntent().getStringExtra("type") != null) {
					UpdateData(gUsrCode, gReportType, gCntNowA, gCntNextA,
							gCntHardA, gJRId, gSendDateA, gTitleA, ids);
				} else {
					SubmitData(gUsrCode, gReportType, gCntNowA, gCntNextA,
							gCntHardA, gCreateTimeA, gSendDateA, gTitleA, ids);
				}
			} else {
				SubmitUpJR(gUsrCode, gReportType, gCntNowA, gCntNextA, gCntHardA, gCreateTimeA, gSendDateA, gTitleA, ids);
			}
			return false;
		}
	});

	/**
	 * Written by onClick or the draft dialog just before fileUpload.upload, and read by the
	 * handler when the upload finishes.
	 */
	private String gCntNowA, gCntNextA, gCntHardA, gCreateTimeA, gSendDateA, gTitleA;

	// 异步保存草稿到服务器:日，周，月报
	private void SubmitUpJR(final String parmUsrCode, final String parmReportType,
			final String parmCntNow, final String parmCntNext,
			final String parmHard, final String parmCreateTime,
			final String parmSendDate, final String parmTitle, final String ids) {
		// 创建网络请求类
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		// 发送POST请求:完整的url
		String url = ContentLink.URL_PATH + "/phone/upJR.action";
		// 设置需要发送的参数，封装成RequestParams
		RequestParams params = new RequestParams();
		// Same fields as SubmitData, but posted to the draft endpoint.
		params.put("emp_code", parmUsrCode);// 账号
		params.put("report_type", parmReportType); // 日报:1,周报:2,月报:3
		params.put("report_content", parmCntNow);// 当日总结
		params.put("report_mrjh", parmCntNext);// 下一工作计划
		params.put("report_knqz", parmHard);// 困难与建议
		params.put("create_time", parmCreateTime);// 当前时间
		params.put("sent_time", parmSendDate);// 发送时间
		params.put("report_title", parmTitle);// 报告标题
		params.put("jr_file", ids);// 附件ID

		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				submitUpJRRetried = false;
				if (statusCode == 200) {
					// 解析：返回结果
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						ToastUtils.showToast(getBaseContext(), return_info);
						// On the success code the draft is saved, listeners are notified and the
						// screen closes; otherwise size is subtracted from the up-count.
						if (return_status.equalsIgnoreCase("10000001")) {
							broadcast();
							finish();
						} else {
							if (fileUpload.getUpNum() > 0)
								fileUpload.setUpNum(fileUpload.getUpNum()
										- size);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// 连接失败时
				error.printStackTrace();
				// The toast is shown first, including on an attempt that will be resent after the
				// token exchange.
				ToastUtils.showToast(NewLogActivity.this, "网络异常、无法正常发送！");
				if (statusCode == 401 && !submitUpJRRetried) {
					submitUpJRRetried = true;
					AsyncHttpUtils.ExchangeToken(NewLogActivity.this);
					SubmitUpJR(parmUsrCode, parmReportType, parmCntNow, parmCntNext, parmHard, parmCreateTime, parmSendDate, parmTitle, ids);
				} else {
					submitUpJRRetried = false;
					if (fileUpload.getUpNum() > 0)
						fileUpload.setUpNum(fileUpload.getUpNum() - size);
				}
			}
		});
	}

	/**
	 * 下载已保存的草稿
	 */
	private void GetDownJRData(final String emp_code, final String report_type) {
		// 创建网络请求类
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		// 发送POST请求:完整的url
		String url = ContentLink.URL_PATH + "/phone/downJR.action";
		// 设置需要发送的参数，封装成RequestParams
		RequestParams params = new RequestParams();
		// A draft is looked up by employee code and report type only.
		params.put("emp_code", emp_code);// 员工编码
		params.put("report_type", report_type);// 报告类型:1,2,3

		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				downJRRetried = false;
				if (statusCode == 200) {
					// 解析：返回结果
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject2 = new JSONObject(retData);
						// If root is absent, jsonObject is null and the first optString throws;
						// the generic catch absorbs it and the screen stays unchanged.
						JSONObject jsonObject = jsonObject2
								.optJSONObject("root");

						String sent_time = jsonObject.optString("sent_time");// 时间
						String report_title = jsonObject
								.optString("report_title");// 标题
						String report_content = jsonObject
								.optString("report_content");// 日报内容
						String report_mrjh = jsonObject.optString("report_mrjh");
						String report_knqz = jsonObject.optString("report_knqz");
						JSONArray jsonPathArray = jsonObject.optJSONArray("filepaths");
						txtSendDate.setText(sent_time);
						// A JSON null comes back from optString as the text "null", which is shown
						// as an empty field.
						etTitle.setText(report_title == null || "null".equals(report_title) ? "" : report_title);
						// The defaults are reset after filling, so an untouched draft does not
						// trigger the save prompt on exit.
						gDefaultTitle = etTitle.getText().toString().trim();
						etNow.setText(report_content == null || "null".equals(report_content) ? "" : report_content);
						etNext.setText(report_mrjh == null || "null".equals(report_mrjh) ? "" : report_mrjh);
						etHard.setText(report_knqz == null || "null".equals(report_knqz) ? "" : report_knqz);
						
						gDefaultContent = etNow.getText().toString().trim();
						gDefaultContent2 = etNext.getText().toString().trim();
						gDefaultContent3 = etHard.getText().toString().trim();// 困难与建议

						if (jsonPathArray != null) {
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
								// Stored as a String with the server base prefixed, which marks
								// the entry as already uploaded for the upload handler.
								filePath.setFile_path(ContentLink.URL_PATH + file_path);
								filePath.setDeptId(deptId);
								filePath.setEnterpriseId(enterpriseId);
								filePath.setEmp_code(emp_code);
								filePath.setPkId(pkId);
								boolean isImage = false;
								// Classified by the text after the last dot, compared against
								// ImageType.images ignoring case: for example, plan.PNG yields
								// PNG. A name without a dot is compared whole, and any exception
								// leaves it as a file.
								for (String imageType : ImageType.images) {
									try{
										String fileType = file_name.substring(file_name.lastIndexOf(".") + 1);
										if(imageType.equalsIgnoreCase(fileType)){
											isImage  = true;
											break;
										}
									}catch(Exception e){
										
									}
								}
								if(isImage){
									// Appended to whatever the lists already hold, since edit mode
									// may have filled them first.
									imageList.add(filePath);
								}else{
									fileList.add(filePath);
								}
							}
						}
						// Counts every loaded attachment, so back() prompts only when attachments
						// are later added or removed.
						num = imageList.size() + fileList.size();
						imageAdapter.notifyDataSetChanged();
						fileAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// 连接失败时
				error.printStackTrace();
				// Resent once after the token exchange; other failures leave the screen as it is.
				if (statusCode == 401 && !downJRRetried) {
					downJRRetried = true;
					AsyncHttpUtils.ExchangeToken(NewLogActivity.this);
					GetDownJRData(emp_code, report_type);
				} else {
					downJRRetried = false;
				}
			}
		});
	}
	
	private void broadcast(){
    	// Sent after each accepted submit, update or draft save, just before the activity
    	// finishes.
    	Intent intent = new Intent("logactivity.broadcast.action");
    	sendBroadcast(intent);
	}
}
