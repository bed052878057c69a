/*
 * Collects one customer-visit record (customer, visit method, location, main matters, result,
 * remark, up to five images and five files) and posts it to the server. Submitting validates the
 * form, hands all images and files to FileUpload in one list, and FileUpload reports back through
 * the handler. The handler joins the returned IDs, maps the visit method to a code from 1 to 4 and
 * calls SubmitData. The location comes from a Baidu LocationClient: the first fix stops the client
 * and starts a reverse geocode, whose address fills gLocationAddr. The chosen customers come back
 * from CustomerManageActivity as comma-joined codes in customerIds.
 */
package cn.nj.suberbtechoa.customer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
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
import cn.nj.suberbtechoa.model.SelectValue;
import cn.nj.suberbtechoa.timechk.CustomerManageActivity;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.FileUtil;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.MyEditText;
import cn.nj.suberbtechoa.widget.MyListView;
import cn.nj.suberbtechoa.widget.SelectItemDialog;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class NewBaiFangActivity extends BaseActivity implements
		OnClickListener, OnGetGeoCoderResultListener {
	private RelativeLayout rll_ok;
	private RelativeLayout layout_customer;
	private ImageView iv_customer;
	private TextView txt_customer;
	private RelativeLayout layout_type;
	private TextView txt_customer_type;
	private RelativeLayout layout_local;
	private TextView tv_loc;
	private MyEditText et_sy;
	private MyEditText et_jg;
	private MyEditText et_beizhu;
	private MyListView lv;
	private GridView gv;

	/**
	 * Registered for connectivity changes in initView and unregistered in onDestroy, so it lives
	 * exactly as long as the activity.
	 */
	NetReceiver mReceiver = new NetReceiver();
	IntentFilter mFilter = new IntentFilter();
	String gUsrCode = ""; // 当前登录人员编号
	String gUsrId = ""; // 当前登录人员ID
	private Dialog progressDialog;

	private FileUpload fileUpload;
	private List<Filepaths> imageList;
	private ImageAdapter imageAdapter;
	private List<Filepaths> fileList;
	private FileAdapter fileAdapter;
	/**
	 * Image picks are matched in onActivityResult by the literal request codes 1001 and 1002, not
	 * by SELECTIMAGE.
	 */
	private final int SELECTIMAGE = 1000;
	private final int SELECTFILE = 2000;
	private final int REQUEST_SELCUSTOMER = 100;
	/**
	 * Compared against resultCode, not requestCode, when the customer picker returns.
	 */
	private final int RESULT_SELCUSTOMER = 101;

	/**
	 * Null until a customer is picked; sent to the picker as the "selValues" extra and replaced
	 * wholesale when the picker returns.
	 */
	private List<SelectValue> selValues;
	/**
	 * Comma-joined customer codes; an empty value means no customer is chosen and blocks
	 * submission.
	 */
	private String customerIds = "";
	/**
	 * Number of attachments in the current submit, subtracted from FileUpload's up count when the
	 * visit is not saved.
	 */
	private int size = 0;
	/**
	 * Limits the 401 token-exchange retry to one attempt; reset after any success or any final
	 * failure.
	 */
	private boolean submitRetried = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before setContentView, or the window feature cannot be
		// applied.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		setContentView(R.layout.activity_new_baifang);

		initView();
	}

	@SuppressLint("SimpleDateFormat")
	private void initView() {
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver, mFilter);

		SharedPreferences sp = this.getSharedPreferences("myuser",
				MODE_PRIVATE);
		String strUsrCode = sp.getString("my_user_code", "");
		this.gUsrCode = strUsrCode;
		String strUsrId = sp.getString("my_user_id", "");
		this.gUsrId = strUsrId;
		// These two values are read but not kept.
		sp.getString("my_depment_name", "");
		sp.getString("my_employee_name", "");
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		initFileView();
	}

	private void initFileView() {
		// Shown on submit and dismissed by the handler for message codes 1 and -1, and again in
		// onDestroy.
		progressDialog = new Dialog(this, R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog_progress);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		TextView msg = (TextView) progressDialog
				.findViewById(R.id.id_tv_loadingmsg);
		msg.setText("努力提交中");

		rll_ok = (RelativeLayout) findViewById(R.id.rll_ok);
		rll_ok.setOnClickListener(this);

		layout_customer = (RelativeLayout) findViewById(R.id.layout_customer);
		iv_customer = (ImageView) findViewById(R.id.iv_customer);
		txt_customer = (TextView) findViewById(R.id.txt_customer);
		layout_type = (RelativeLayout) findViewById(R.id.layout_type);
		txt_customer_type = (TextView) findViewById(R.id.txt_customer_type);
		et_sy = (MyEditText) findViewById(R.id.et_sy);
		et_jg = (MyEditText) findViewById(R.id.et_jg);
		et_beizhu = (MyEditText) findViewById(R.id.et_beizhu);
		layout_local = (RelativeLayout) findViewById(R.id.layout_local);
		tv_loc = (TextView) findViewById(R.id.tv_loc);

		layout_customer.setOnClickListener(this);
		iv_customer.setOnClickListener(this);
		layout_type.setOnClickListener(this);
		layout_local.setOnClickListener(this);

		// FileUpload posts its results to handler, which is what triggers SubmitData after the
		// attachments are sent.
		fileUpload = new FileUpload(this, handler,
				"phone/customervisit_file_up.action");
		imageList = new ArrayList<Filepaths>();
		gv = (GridView) findViewById(R.id.gv_image);
		imageAdapter = new ImageAdapter(NewBaiFangActivity.this, imageList,
				true);
		gv.setAdapter(imageAdapter);

		fileList = new ArrayList<Filepaths>();
		lv = (MyListView) findViewById(R.id.lv_file);
		fileAdapter = new FileAdapter(NewBaiFangActivity.this, fileList, true);
		lv.setAdapter(fileAdapter);

		findViewById(R.id.btn_add_image).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The five-item cap is checked only when the button is tapped, before the
						// picker opens.
						if (imageList.size() >= 5) {
							ToastUtils.showToast(NewBaiFangActivity.this,
									getResources().getString(R.string.image_full));
						} else {
							setPicDialog(NewBaiFangActivity.this, "上传图片");
						}
					}
				});

		findViewById(R.id.btn_add_file).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (fileList.size() >= 5) {
							ToastUtils.showToast(NewBaiFangActivity.this,
									getResources().getString(R.string.file_full));
						} else {
							Intent intent = new Intent(NewBaiFangActivity.this,
									FileSelectActivity.class);
							// Opens the file picker with type 1; the chosen file returns under the
							// SELECTFILE request code.
							intent.putExtra("type", 1);
							startActivityForResult(intent, SELECTFILE);
						}
					}
				});

		// Starts false, so the address label is not filled in until the user taps the location
		// row.
		isShowAddr = false;

		length();
	}

	/**
	 * Each tap creates a new client and geocoder, after releasing the previous ones.
	 */
	private void local() {
		releaseLocation();
		// 定位初始化
		mLocClient = new LocationClient(this);
		myListener = new MyLocationListenner();
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// The scan span asks for a fix every 1000 ms, but the listener stops the client on the
		// first non-null fix, so each tap yields one location.
		option.setScanSpan(1000);
		mLocClient.setLocOption(option);
		mLocClient.start();
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);
	}

	private void length() {
		et_sy.setLength(400);
		et_sy.setTitle("主要事宜");

		et_jg.setLength(400);
		et_jg.setTitle("拜访结果");

		et_beizhu.setLength(800);
		et_beizhu.setTitle("备注");
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The icon and the row share one handler, so both open the customer picker.
		case R.id.iv_customer:
		case R.id.layout_customer:
			Intent intent3 = new Intent(this, CustomerManageActivity.class);
			Bundle bundle = new Bundle();
			// On the first open selValues is still null and is put into the bundle as null.
			bundle.putSerializable("selValues", (Serializable) selValues);
			bundle.putBoolean("isOnly", true);
			intent3.putExtras(bundle);
			startActivityForResult(intent3, REQUEST_SELCUSTOMER);
			break;
		case R.id.layout_local:
			local();
			// Set after local() starts the client, so the reverse-geocode callback writes the
			// address into tv_loc.
			isShowAddr = true;
			break;
		case R.id.layout_type:
			// These four labels are matched by exact text in the handler to produce visit_type 1
			// to 4; changing a label here requires the same change there.
			String[] items = new String[] { "当面拜访", "电话拜访", "聊天软件拜访", "其他" };
			SelectItemDialog itemDialog = new SelectItemDialog(items,
					new SelectItemDialog.ItemSelect() {
						@Override
						public void onItemClickListener(String itemValue) {
							txt_customer_type.setText(itemValue);
						}
					});
			itemDialog.show(getSupportFragmentManager(), "all");
			break;
		case R.id.rll_ok:
			if (TextUtils.isEmpty(customerIds)) {
				ToastUtils.showToast(this, "请选择拜访客户！");
				return;
			}
			if (TextUtils.isEmpty(txt_customer_type.getText().toString())) {
				ToastUtils.showToast(this, "请选择拜访方式！");
				return;
			}
			// Only a face-to-face visit needs an address; the other methods pass validation even
			// when gLocationAddr is still null.
			if (txt_customer_type.getText().toString().equalsIgnoreCase("当面拜访")&&TextUtils.isEmpty(gLocationAddr)) {
				ToastUtils.showToast(this, "请获取所在的位置！");
				return;
			}
			if (TextUtils.isEmpty(et_sy.getText().toString().trim())) {
				ToastUtils.showToast(this, "请输入主要事宜！");
				return;
			}
			if (TextUtils.isEmpty(et_jg.getText().toString().trim())) {
				ToastUtils.showToast(this, "请输入拜访结果！");
				return;
			}
			// Images come first, then files, in the single list uploaded; size records how many
			// this submit includes.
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

	// ==============================照片处理===========================
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// ==============================照片添加==========================
		if (resultCode == RESULT_OK
				&& (requestCode == 1002 || requestCode == 1001)) {
			Uri uri = null;
			Filepaths filepaths = new Filepaths();
			if (data != null) {
				if (data.getData() == null) {
					uri = mTempPhotoUri;
				} else {
					uri = data.getData();
					if (uri != null
							&& uri.toString().indexOf("content://") == 0) {
						uri = Uri.parse((FileUtil.getRealPathFromUri(this, uri)));
					}
				}
			} else {
				uri = mTempPhotoUri;
			}

			String url = "";
			// A null uri leaves url empty, which then goes through the same isImage check.
			if (uri != null)
				url = Uri.decode(uri.getPath());
			if (!FileUtil.isImage(url)) {
				ToastUtils.showToast(this, "图片格式不正确，请重新选择！");
			} else {
				String name = "";
				if (!"".equals(url)) {
					// The name is everything after the last slash, e.g. "/sdcard/DCIM/a.jpg" gives
					// "a.jpg".
					name = url.substring(url.lastIndexOf("/") + 1);
				}
				filepaths.setFile_name(name);

				try {
					// Photos read from mTempPhotoUri are processed by compressImage, and images
					// picked through a URI by ys; both return a path string that is stored as a
					// Uri.
					if (FileUtil.isImage(name)) {
						if (data != null) {
							if (data.getData() == null) {
								filepaths.setFile_path(Uri
										.parse(compressImage(uri, name)));
							} else {
								String imgPath = ys(uri, name);
								filepaths.setFile_path(Uri.parse(imgPath));
							}
						} else {
							String imgPath = compressImage(uri, name);
							filepaths.setFile_path(Uri.parse(imgPath));
						}
					} else {
						filepaths.setFile_path(Uri.parse(uri.toString()));
					}

					// The entry is added only if processing did not throw; on an IOException the
					// list is left unchanged and a toast asks the user to pick again.
					imageList.add(filepaths);
					imageAdapter.notifyDataSetChanged();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					ToastUtils.showToast(this, "图片处理失败，请重新选择！");
				} catch (IOException e) {
					e.printStackTrace();
					ToastUtils.showToast(this, "图片处理失败，请重新选择！");
				}

			}
		} else if (resultCode == RESULT_OK && requestCode == SELECTFILE) {
			// The picked file arrives as the "file" extra; image files are turned away here
			// because images have their own list and cap.
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				// A null file path becomes an empty url, and the file is silently not added.
				Filepaths filePath = (Filepaths) bundle.get("file");
				String url = "";
				if (filePath.getFile_path() == null)
					url = "";
				else {
					url = filePath.getFile_path().toString();
				}

				if (!"".equals(url)) {
					if (FileUtil.isImage(url)) {
						ToastUtils.showToast(this, "附件上传不支持图片！");
					} else {
						Uri uri = Uri.parse(url);
						filePath.setFile_path(uri);
						fileList.add(filePath);
						fileAdapter.notifyDataSetChanged();
					}
				}
			}
		}else if(requestCode == REQUEST_SELCUSTOMER&&resultCode== RESULT_SELCUSTOMER){
			// Rebuilds names and codes from scratch, e.g. values (A, 7) and (B, 9) give the label
			// "A,B" and customerIds "7,9".
			selValues = (List<SelectValue>) data.getExtras().getSerializable("selValues");
			String value = "";
			customerIds = "";
			for(SelectValue sv:selValues){
				value += sv.getName()+",";
				customerIds += sv.getCode()+",";
			}
			// Drops the trailing comma that the loop leaves after the last code.
			if(!"".equals(customerIds)){
				customerIds = customerIds.substring(0, customerIds.length()-1);
			}
			if("".equals(value)){
				txt_customer.setText("");
			}else{
				txt_customer.setText(value.substring(0, value.length()-1));
			}
		}
	}

	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Runs on the main thread because the Handler is created with the activity.
			if (msg.what == -1) {
				if (progressDialog != null && progressDialog.isShowing()) {
					// what == -1 closes the progress dialog, shows the expiry toast and stops;
					// any other message goes on to submit the visit.
					progressDialog.dismiss();
				}
				ToastUtils.showToast(NewBaiFangActivity.this, "用户过期，重新登录！");
				return false;
			}
			// Message code 1 dismisses the dialog before submitting; any other code except -1
			// submits with the dialog still showing.
			if (msg.what == 1) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			@SuppressWarnings("unchecked")
			List<String> li = (List<String>) msg.obj;
			String ids = "";
			if (li != null && li.size() > 0) {
				for (String s : li) {
					ids += s + ",";
				}
			}
			// Entries whose path is a String rather than a Uri add their stored pkId; entries
			// added on this screen hold a Uri path.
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
			// Strips the trailing comma, e.g. "12,15," becomes "12,15".
			if (!"".equals(ids))
				ids = ids.toString().substring(0, ids.length() - 1);
			// Stays empty if the label matches none of the four options, although validation
			// rejects an empty label before upload.
			String tString = "";
			if(txt_customer_type.getText().toString().equals("当面拜访")){
				tString = "1";
			}else if(txt_customer_type.getText().toString().equals("电话拜访")){
				tString = "2";
			}else if(txt_customer_type.getText().toString().equals("聊天软件拜访")){
				tString = "3";
			}else if(txt_customer_type.getText().toString().equals("其他")){
				tString = "4";
			}
			// lng and lat are still 0 when no fix was received, and are then sent as "0.0".
			SubmitData(gUsrId, customerIds, tString, et_sy.getText().toString().trim(), et_jg.getText()
					.toString().trim(), et_beizhu.getText().toString(),gLocationAddr,String.valueOf(lng), String.valueOf(lat),
					ids);
			return false;
		}
	});
	
	private void SubmitData(final String parmUsrId,final String parmCustomerId,
			final String parMvisitType,final  String parmContent,final String parmResult, final String parmRemark,final String parmLocationArea,
			final String parmLongitude,final String parmLatitude,final String ids) {
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH
				+ "/phone/visit/saveCustomerVisit.action";
		RequestParams params = new RequestParams();
		params.put("empId", parmUsrId);
		params.put("customerId", parmCustomerId);
		params.put("visit_type", parMvisitType);
		params.put("content", parmContent);
		params.put("result", parmResult);
		// Remark and visit_file are sent only when non-empty; all other parameters are always
		// sent.
		if (!TextUtils.isEmpty(parmRemark)) {
			params.put("remark", parmRemark);
		}
		if (!TextUtils.isEmpty(ids)) {
			params.put("visit_file", ids);
		}
		params.put("locationArea", parmLocationArea);
		params.put("longitude", parmLongitude);
		params.put("latitude", parmLatitude);
		client.post(url,params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On 401 the token is exchanged and the same parameters are posted again once.
				if (statusCode == 401 && !submitRetried) {
					submitRetried = true;
					// The retry reuses the final parameters captured by this call, so the resent
					// request is identical apart from the exchanged token.
					AsyncHttpUtils.ExchangeToken(NewBaiFangActivity.this);
					SubmitData(parmUsrId, parmCustomerId, parMvisitType, parmContent, parmResult, 
							parmRemark, parmLocationArea, parmLongitude, parmLatitude, ids);
				} else {
					// When the visit was not saved, FileUpload's up count is rolled back by this
					// submit's attachment count, as is also done when the server reports a
					// failure.
					submitRetried = false;
					if (fileUpload.getUpNum() > 0) {
						fileUpload.setUpNum(fileUpload.getUpNum() - size);
					}
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				submitRetried = false;
				// Only status 200 is parsed; other success codes leave the screen as it is.
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						// 正确，添加客户拜访成功
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						// The result code "10000001" means saved, and the activity closes; any
						// other code shows the server's message.
						if (return_status.equalsIgnoreCase("10000001")) {
							ToastUtils.showToast(NewBaiFangActivity.this, "添加拜访客户成功！");
							finish();
						} else {
							// 失败，返回错误信息
							if (fileUpload.getUpNum() > 0) {
								fileUpload.setUpNum(fileUpload.getUpNum()
										- size);
							}
							ToastUtils.showToast(NewBaiFangActivity.this,
									return_info);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The receiver and the location resources are released before the base teardown, and the
		// dialog is dismissed last so that it does not outlive the window.
		unregisterReceiver(mReceiver);
		releaseLocation();
		super.onDestroy();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Stops the location client and destroys the geocoder that local() started, if any.
	 */
	private void releaseLocation() {
		if (mLocClient != null) {
			mLocClient.stop();
		}
		if (mSearch != null) {
			mSearch.destroy();
		}
	}

	/**
	 * Null until local() runs; each tap replaces it after releaseLocation stops the previous one.
	 */
	LocationClient mLocClient;
	MyLocationListenner myListener;
	GeoCoder mSearch = null;
	/**
	 * Latitude and longitude of the last fix, read when the visit is submitted.
	 */
	double lat = 0;
	double lng = 0;
	double lat0 = 0;
	double lng0 = 0;
	/**
	 * Controls whether a reverse-geocode result is written into tv_loc.
	 */
	private boolean isShowAddr;
	/**
	 * Null until a reverse geocode succeeds; required for a face-to-face visit.
	 */
	private String gLocationAddr;
    /**
     * 定位SDK监听函数
     */
    public class MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Stopping on the first non-null fix keeps the periodic scan from triggering repeated
            // reverse geocodes.
            if (location != null) {
            	mLocClient.stop();
            	lat = location.getLatitude();
        		lng = location.getLongitude();
        		lat0 = lat;
        		lng0 = lng;
        		// The reverse geocode reports back in onGetReverseGeoCodeResult on this activity.
        		LatLng ptCenter = new LatLng((lat), (lng));
        		// 反Geo搜索
        		mSearch.reverseGeoCode(new ReverseGeoCodeOption()
        				.location(ptCenter));
            }
        }

        /**
         * POI callbacks are accepted and ignored.
         */
        public void onReceivePoi(BDLocation poiLocation) {
          }
    }

	/**
	 * Only reverse geocoding is requested, so forward results are ignored.
	 */
	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// A failed lookup returns early and keeps any earlier address in gLocationAddr.
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			return;
		} else {
			// 获取在地图上得某一位置的地理描述信息
			gLocationAddr = result.getAddress();
			// The address is always stored, but shown only after the user has tapped the location
			// row.
			if (isShowAddr)
				tv_loc.setText(gLocationAddr);
		}
	}
}
