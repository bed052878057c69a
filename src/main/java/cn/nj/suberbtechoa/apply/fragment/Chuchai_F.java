/*
 * Collects an application form with start and end times, a server-computed duration, start and
 * destination places, a transport choice, a reason, a remark, an approver and up to five images
 * and five files, and posts it as apply_type "03". onCreateView builds the views once; initView
 * then asks the server for its time, which sets the picker defaults and the earliest month the end
 * picker accepts. Picking a valid time pair calls fetchApplyHours, which fills the duration.
 * Submitting validates the fields and copies them into the strXxxA fields, and FileUpload uploads
 * the attachments. The handler then receives the attachment ids and calls SubmitData with those
 * fields. A JSON draft is kept under key "chuchai" in a SharedPreferences file named by the user
 * id: it is written on back, restored on create and cleared after the server accepts the form.
 */
package cn.nj.suberbtechoa.apply.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.BaseFragment;
import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.apply.JiaoTongListActivity;
import cn.nj.suberbtechoa.apply.SelectLeaderActivity;
import cn.nj.suberbtechoa.file.FileSelectActivity;
import cn.nj.suberbtechoa.file.FileUpload;
import cn.nj.suberbtechoa.file.adapter.FileAdapter;
import cn.nj.suberbtechoa.file.adapter.ImageAdapter;
import cn.nj.suberbtechoa.model.ApplyInfoModule;
import cn.nj.suberbtechoa.model.EnterpriceInfo;
import cn.nj.suberbtechoa.model.Filepaths;
import cn.nj.suberbtechoa.model.JsonBean;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.CalendarUtil;
import cn.nj.suberbtechoa.utils.FileUtil;
import cn.nj.suberbtechoa.utils.GetJsonDataUtil;
import cn.nj.suberbtechoa.utils.QinjiaUtil;
import cn.nj.suberbtechoa.utils.SharedPerferenceUtil;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.DialogNPV;
import cn.nj.suberbtechoa.widget.MyListView;
import cn.nj.suberbtechoa.widget.pickview.TimePickerDialog;
import cn.nj.suberbtechoa.widget.pickview.data.Type;
import cn.nj.suberbtechoa.widget.pickview.listener.OnDateSetListener;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.google.gson.Gson;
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
 * Registered as the click listener for the time rows, place fields, transport row, leader row and
 * submit row; onClick dispatches on the view id.
 */
public class Chuchai_F extends BaseFragment implements OnClickListener {
	TextView txtPson;
	TextView txtDept;
	TextView txtTimeBegin;
	TextView txtTimeEnd;
	EditText etHours;
	TextView etAddr;
	TextView etAddr2;
	EditText etReason;
	EditText etBeizhu;
	TextView txtLeaderName;
	/**
	 * Inflated root, cached so that a second onCreateView call returns the same views and their
	 * entered values instead of inflating again.
	 */
	private View layout;
	TextView txt_jt;
	private DialogNPV mDialogNPV;
	private MyListView lv;
	
	/**
	 * Draft holder serialized by saveData; content slots 1–6 and 8–12 carry the form fields, and
	 * getDataFromSP reads back the same slots.
	 */
	ApplyInfoModule applyInfoModule;
	/**
	 * User id read from the "myuser" preferences; it names the SharedPreferences file that holds
	 * this user's draft.
	 */
	private String pkId;

	RelativeLayout rllTimeBegin;
	RelativeLayout rllTimeEnd;
	RelativeLayout rll_jt;
	RelativeLayout rllSelectLeader;
	RelativeLayout rllOK;

	/**
	 * Starts as device time in initView and is replaced by the server's "severTime" once
	 * getInitDate succeeds; setBginDay derives its defaults from it.
	 */
	private String strCurTime;
	private String beginDay;
	/**
	 * Day of month taken from the server's "lastDate"; it stays 0 when the server sends none.
	 */
	private int jieZhiDay;
	/**
	 * Initial millis shown by the begin and end pickers; each picker overwrites its own value with
	 * the last pick.
	 */
	long gLBeginTime = 0;
	long gLEndTime = 0;
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Leader selection uses 100, although onActivityResult tests the literal 100 with result 200.
	 * Transport selection uses 300 and expects result 301.
	 */
	private int requestCode = 100;
	private int requestJTCode = 300;
	private int resultJTCode = 301;

	/**
	 * Applicant code from the arguments; a chosen leader with the same code is rejected.
	 */
	String gPsonCode = "";
	/**
	 * Set by a leader pick or restored from draft slot 12; it must be non-empty to submit unless
	 * isWorkFlow is true.
	 */
	String gLeaderCode = "";

	/**
	 * Read from the arguments; true hides the leader row, drops the leader requirement and
	 * switches SubmitData to the userDefined endpoint.
	 */
	Boolean isWorkFlow;
	private String gUserId;
	private GridView gv;
	private ImageAdapter imageAdapter;
	private List<Filepaths> imageList;
	/**
	 * Request code for FileSelectActivity; its result is handled in the file branch of
	 * onActivityResult.
	 */
	private final int SELECTFILE = 2000;
	private FileAdapter fileAdapter;
	private List<Filepaths> fileList;
	private FileUpload fileUpload;
	private Dialog progressDialog;
	/**
	 * Sent as applyType to the duration request; SubmitData sends the literal "03" separately.
	 */
	private String applyType = "03";
	private EnterpriceInfo mEnterpriceInfo;
	/**
	 * Number of attachments in the last submit, subtracted from FileUpload's upload count when the
	 * submission fails or is refused.
	 */
	private int size = 0;
	/**
	 * Each flag allows one token exchange and resend per request type after a 401; it is reset on
	 * success or on the second failure.
	 */
	private boolean submitRetried = false;
	private boolean initDateRetried = false;
	private boolean fetchHoursRetried = false;
	/**
	 * Turns the transport names shown on screen into the codes sent to the server.
	 */
	private Dictionary dictionary;

	// 附件上传完成后，拼接附件id并提交表单
	Handler handler = new Handler(new Handler.Callback() {

		@SuppressWarnings("unchecked")
		@Override
		public boolean handleMessage(Message msg) {
			// A message with what == -1 ends the submit with a re-login toast and no form post.
			if (msg.what == -1) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				ToastUtils.showToast(getActivity(), "用户过期，重新登录！");
				return false;
			}
			// msg.obj is the list of uploaded attachment ids, joined with commas; ["12","15"]
			// becomes "12,15", and a null or empty list gives "".
			List<String> list = (List<String>) msg.obj;
			String ids = "";
			if (list != null && list.size() > 0) {
				for (String s : list) {
					ids = ids + s + ",";
				}
				// Drops the trailing comma left by the loop.
				ids = ids.substring(0, ids.length() - 1);
			}
			// Uses the values captured when submit was tapped, so those fields must be assigned
			// before the upload starts.
			SubmitData(strBeginTimeA, strEndTimeA, strHoursA, strAddrA, strAddr2A, strJtA, strReasonA, strBeizhuA,
					strLeaderCodeA, ids);
			return false;
		}
	});

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returning the cached root keeps the form state and skips the setup below.
		if (layout != null) {
			return layout;
		}
		layout = inflater.inflate(R.layout.chuchai_f, container, false);
		dictionary = new Dictionary();

		applyInfoModule = new ApplyInfoModule();
		// The region lists must be filled before any city picker can open.
		initJsonData();
		initView();
		initFileView();
		// Runs last so that a saved draft overwrites the defaults set in initView, and after
		// initView has set pkId and found the views.
		getDataFromSP();
		return layout;
	}

	private String gEnterpriseId;

	/**
	 * Reads the enterprise info object, enterprise id and user id, binds the arguments and views,
	 * and ends by requesting the server time.
	 */
	private void initView() {
		mEnterpriceInfo = (EnterpriceInfo) SharedPerferenceUtil
				.readObject(getActivity(), SharedPerferenceUtil.QIYEINFO, SharedPerferenceUtil.QIYEINFO_OBJ);
		// 读取指定的参数
		SharedPreferences preferences = getActivity().getSharedPreferences("myuser", getActivity().MODE_PRIVATE);
		String strEnterpriseId = preferences.getString("my_enterprise_id", "");
		pkId = preferences.getString("my_user_id", "");
		gEnterpriseId = strEnterpriseId;
		ImageView img_back = (ImageView) layout.findViewById(R.id.imgBack);
		img_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back saves or clears the draft and closes the activity.
				saveData();
			}
		});
		Bundle bundle = getArguments();// 从activity传过来的Bundle
		String strPson = "";
		String strDept = "";
		if (bundle != null) {
			strPson = bundle.getString("person");
			gPsonCode = bundle.getString("person_code");
			strDept = bundle.getString("deptment");
			gUserId = bundle.getString("user_id");
			isWorkFlow = bundle.getBoolean("isWorkFlow");
		}
		// 设置初始时间
		Date date = new Date();
		// Format-then-parse drops milliseconds; both picker defaults equal the device time until
		// setBginDay replaces them.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		strCurTime = format.format(date);
		try {
			gLBeginTime = format.parse(strCurTime).getTime();
			gLEndTime = format.parse(strCurTime).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		txtPson = (TextView) layout.findViewById(R.id.txt_apply_name);
		txtPson.setText(strPson);

		txtDept = (TextView) layout.findViewById(R.id.txt_depmnt_name);
		txtDept.setText(strDept);

		rllTimeBegin = (RelativeLayout) layout.findViewById(R.id.rll_time_begin);
		rllTimeBegin.setOnClickListener(this);

		txtTimeBegin = (TextView) layout.findViewById(R.id.txt_time_begin);

		rllTimeEnd = (RelativeLayout) layout.findViewById(R.id.rll_time_end);
		rllTimeEnd.setOnClickListener(this);

		txtTimeEnd = (TextView) layout.findViewById(R.id.txt_time_end);

		etHours = (EditText) layout.findViewById(R.id.et_time_total);

		etAddr = (TextView) layout.findViewById(R.id.et_chuchai_addr);
		etAddr.setOnClickListener(this);

		etAddr2 = (TextView) layout.findViewById(R.id.et_chuchai_addr2); // 目的地
		etAddr2.setOnClickListener(this);
		rll_jt = (RelativeLayout) layout.findViewById(R.id.rll_jt);
		rll_jt.setOnClickListener(this);

		txt_jt = (TextView) layout.findViewById(R.id.txt_jt);

		etReason = (EditText) layout.findViewById(R.id.et_reason_name);

		etBeizhu = (EditText) layout.findViewById(R.id.et_checkin_beizhu);

		rllSelectLeader = (RelativeLayout) layout.findViewById(R.id.rll_select_leader);
		rllSelectLeader.setOnClickListener(this);
		LinearLayout rllLeaderName = (LinearLayout) layout.findViewById(R.id.rll_leader_name);
		// In workflow mode the approver is not chosen here, so the leader row is hidden.
		if (isWorkFlow) {
			rllLeaderName.setVisibility(View.GONE);
		}
		txtLeaderName = (TextView) layout.findViewById(R.id.tv_value_type);

		rllOK = (RelativeLayout) layout.findViewById(R.id.rll_ok);
		rllOK.setOnClickListener(this);
		getInitDate();
	}

	/**
	 * Treats the form as empty when every field except the duration is blank. An empty form
	 * removes the draft key, because putString with null removes it. Any other form is stored as
	 * JSON with a synchronous commit.
	 */
	private void saveData() {
		String startTimeStr = txtTimeBegin.getText().toString().trim();// 开始时间
		String endTimeStr = txtTimeEnd.getText().toString().trim();// 结束时间
		String hourStr = etHours.getText().toString().trim();
		String startAddrStr = etAddr.getText().toString().trim();
		String endAddrStr = etAddr2.getText().toString().trim();
		String jtStr = txt_jt.getText().toString().trim();
		String reasonStr = etReason.getText().toString().trim();
		String remarkStr = etBeizhu.getText().toString().trim();
		String leaderNameStr = txtLeaderName.getText().toString().trim();

		if (startTimeStr.equalsIgnoreCase("") && endTimeStr.equalsIgnoreCase("") && startAddrStr.equalsIgnoreCase("")
				&& endAddrStr.equalsIgnoreCase("") && jtStr.equalsIgnoreCase("") && reasonStr.equalsIgnoreCase("")
				&& remarkStr.equalsIgnoreCase("") && leaderNameStr.equalsIgnoreCase("")) {
			if (startTimeStr.equalsIgnoreCase("") && endTimeStr.equalsIgnoreCase("") && startAddrStr.equalsIgnoreCase("")
					&& endAddrStr.equalsIgnoreCase("") && jtStr.equalsIgnoreCase("") && reasonStr.equalsIgnoreCase("")
					&& remarkStr.equalsIgnoreCase("") && leaderNameStr.equalsIgnoreCase("")) {
				SharedPreferences sp = getActivity().getSharedPreferences(pkId, android.content.Context.MODE_PRIVATE);
				sp.edit().putString("chuchai", null).commit();
			}
			getActivity().finish();
		} else {
			getActivity().finish();
			// Slot 3 holds the duration text and slot 11 holds strHoursA; slot 6 keeps the
			// transport name, not its code.
			applyInfoModule.setContent1(startTimeStr);
			applyInfoModule.setContent2(endTimeStr);
			applyInfoModule.setContent3(hourStr);
			applyInfoModule.setContent4(startAddrStr);
			applyInfoModule.setContent5(endAddrStr);
			applyInfoModule.setContent6(jtStr);
			applyInfoModule.setContent8(reasonStr);
			applyInfoModule.setContent9(remarkStr);
			applyInfoModule.setContent10(leaderNameStr);
			applyInfoModule.setContent11(strHoursA);
			applyInfoModule.setContent12(gLeaderCode);

			SharedPreferences sp = getActivity().getSharedPreferences(pkId, android.content.Context.MODE_PRIVATE);
			android.content.SharedPreferences.Editor editor = sp.edit();
			Gson gson = new Gson();
			String str = gson.toJson(applyInfoModule);
			editor.putString("chuchai", str).commit();
		}
	}

	private void getDataFromSP() {
		SharedPreferences sp2 = getActivity().getSharedPreferences(pkId, android.content.Context.MODE_PRIVATE);
		Gson gson = new Gson();
		// An empty stored string gives a null object from Gson, so nothing is restored when no
		// draft exists. The local variable shadows the field.
		ApplyInfoModule applyInfoModule = gson.fromJson(sp2.getString("chuchai", ""), ApplyInfoModule.class);
		if (applyInfoModule != null) {
			txtTimeBegin.setText(applyInfoModule.getContent1());
			txtTimeEnd.setText(applyInfoModule.getContent2());
			etHours.setText(applyInfoModule.getContent3());
			etAddr.setText(applyInfoModule.getContent4());
			etAddr2.setText(applyInfoModule.getContent5());
			txt_jt.setText(applyInfoModule.getContent6());
			etReason.setText(applyInfoModule.getContent8());
			etBeizhu.setText(applyInfoModule.getContent9());
			txtLeaderName.setText(applyInfoModule.getContent10());
			// Submitting replaces strHoursA with the duration field's text, so this restored value
			// only carries into the next draft save.
			strHoursA = applyInfoModule.getContent11();
			gLeaderCode = applyInfoModule.getContent12();
		}
	}

	private void initFileView() {
		// Shared by all network calls; each success or failure handler dismisses it when it is
		// showing.
		progressDialog = new Dialog(getActivity(), R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog_progress);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		TextView msg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
		msg.setText("努力提交中");

		// Upload results come back through handler, which is what starts SubmitData.
		fileUpload = new FileUpload(getActivity(), handler, "phone/apply_file_up.action");
		imageList = new ArrayList<Filepaths>();
		gv = (GridView) layout.findViewById(R.id.gv_image);
		imageAdapter = new ImageAdapter(getActivity(), imageList, true);
		gv.setAdapter(imageAdapter);

		fileList = new ArrayList<Filepaths>();
		lv = (MyListView) layout.findViewById(R.id.lv_file);
		fileAdapter = new FileAdapter(getActivity(), fileList, true);
		lv.setAdapter(fileAdapter);

		layout.findViewById(R.id.btn_add_image).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Caps images at five; the button shows a toast instead of opening the picker.
				if (imageList.size() >= 5) {
					ToastUtils.showToast(getActivity(), getResources().getString(R.string.image_full));
					return;
				}
				setPicDialog(getActivity(), "上传图片");
			}
		});
		layout.findViewById(R.id.btn_add_file).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Caps files at five; type 1 is passed to the selector and the result returns
				// under SELECTFILE.
				if (fileList.size() >= 5) {
					ToastUtils.showToast(getActivity(), getResources().getString(R.string.file_full));
					return;
				}
				Intent intent = new Intent(getActivity(), FileSelectActivity.class);
				intent.putExtra("type", 1);
				startActivityForResult(intent, SELECTFILE);
			}
		});
	}

	/**
	 * Sets the picker defaults to the next work day at the enterprise's start and end times, so
	 * "08:30" gives "<next work day> 08:30:00". An empty enterprise time keeps the time QinjiaUtil
	 * returned. It also sets beginDay.
	 */
	private void setBginDay() {
		String timeb = mEnterpriceInfo.getBeginTimeShangBan();
		String timee = mEnterpriceInfo.getEndTimeShangBan();
		String strCurTime2_1 = QinjiaUtil.getNextWorkDay(strCurTime);
		String strCurTime2_2 = QinjiaUtil.getNextWorkDay(strCurTime);
		if (!"".equals(timeb)) {
			strCurTime2_1 = strCurTime2_1.split(" ")[0] + " " + timeb + ":00";
		}
		if (!"".equals(timee)) {
			strCurTime2_2 = strCurTime2_2.split(" ")[0] + " " + timee + ":00";
		}

		try {
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			gLBeginTime = format.parse(strCurTime2_1).getTime();
			gLEndTime = format.parse(strCurTime2_2).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		try {
			// 当前日在截止日期之前选上月，之后选本月
			int today = Integer.parseInt(strCurTime.split(" ")[0].split("-")[2]);
			if (today > jieZhiDay) {
				beginDay = CalendarUtil.getMonth(strCurTime, 0);
			} else {
				beginDay = CalendarUtil.getMonth(strCurTime, -1);
			}
		} catch (Exception e) {

		}
	}

	private DialogNPV.MyInterface myListener = new DialogNPV.MyInterface() {

		@Override
		public void setResult(int Type, String text) {
			if (Type == 0) {
				etAddr.setText(text);
				mDialogNPV = null;
			} else {
				etAddr2.setText(text);
				mDialogNPV = null;
			}
		}
	};

	/**
	 * Three parallel lists share indexes: options2Items.get(p) holds province p's cities and
	 * options3Items.get(p).get(c) holds city c's areas.
	 */
	private ArrayList<JsonBean> options1Items = new ArrayList<>();
	private ArrayList<ArrayList<String>> options2Items = new ArrayList<>();
	private ArrayList<ArrayList<ArrayList<String>>> options3Items = new ArrayList<>();

	/**
	 * Each array element is converted with Gson; an exception stops the loop and returns the
	 * entries parsed so far, which may be none.
	 */
	public ArrayList<JsonBean> parseData(String result) {// Gson
															// 解析
		ArrayList<JsonBean> detail = new ArrayList<>();
		try {
			JSONArray data = new JSONArray(result);
			Gson gson = new Gson();
			for (int i = 0; i < data.length(); i++) {
				// 遍历JsonArray
				JsonBean entity = gson.fromJson(data.optJSONObject(i).toString(), JsonBean.class);
				detail.add(entity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return detail;
	}

	private void initJsonData() {// 解析数据

		/**
		 * 获取assets目录下的json文件数据
		 */

		String JsonData = new GetJsonDataUtil().getJson(getActivity(), "province2.json");

		// 用Gson 转成实体
		ArrayList<JsonBean> jsonBean = parseData(JsonData);

		options1Items = jsonBean;

		for (int i = 0; i < jsonBean.size(); i++) {// 遍历省份
			ArrayList<String> CityList = new ArrayList<>();// 该省的城市列表（第二级）
			ArrayList<ArrayList<String>> Province_AreaList = new ArrayList<>();// 该省的所有地区列表（第三极）

			// Builds the city names and, for each city, its area list in the same order, so the
			// picker's indexes line up.
			for (int c = 0; c < jsonBean.get(i).getChildren().size(); c++) {// 遍历该省份的所有城市
				String CityName = jsonBean.get(i).getChildren().get(c).getName();
				CityList.add(CityName);// 添加城市
				ArrayList<String> City_AreaList = new ArrayList<>();// 该城市的所有地区列表
				if (jsonBean.get(i).getChildren().get(c).getChildren() != null
						&& jsonBean.get(i).getChildren().get(c).getChildren().size() != 0) {
					for (int d = 0; d < jsonBean.get(i).getChildren().get(c).getChildren().size(); d++) {
						String AreaName = jsonBean.get(i).getChildren().get(c).getChildren().get(d).getName();
						City_AreaList.add(AreaName);
					}
				} else {
					// A city without areas gets one "" entry so the third column is never empty;
					// the picked text then ends with a space.
					City_AreaList.add("");
				}
				Province_AreaList.add(City_AreaList);
			}

			/**
			 * 添加城市数据
			 */
			options2Items.add(CityList);

			/**
			 * 添加地区数据
			 */
			options3Items.add(Province_AreaList);
		}
	}

	/**
	 * 城市选择
	 *
	 * @param type 0是等于起点字段设置，1是等于目的地字段设置
	 */
	private void showCityPicker(final int type) {

		// Joins the three picked names with spaces, for example "P C A".
		OptionsPickerView pvOptions = new OptionsPickerBuilder(getActivity(), new OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int options1, int options2, int options3, View v) {
				// 返回的分别是三个级别的选中位置
				String tx = options1Items.get(options1).getPickerViewText() + " "
						+ options2Items.get(options1).get(options2) + " "
						+ options3Items.get(options1).get(options2).get(options3);
				// 设置文字
				if (type == 0) {
					// A pick equal to the other field's text, ignoring case, shows a toast and
					// clears this field, so start and destination never match.
					if (tx.equalsIgnoreCase(etAddr2.getText().toString())) {
						ToastUtils.showToast(getActivity(), "起始点和目的地不能一样！");
						etAddr.setText("");
					} else {
						etAddr.setText(tx);
					}
				} else {
					if (tx.equalsIgnoreCase(etAddr.getText().toString())) {
						ToastUtils.showToast(getActivity(), "起始点和目的地不能一样！");
						etAddr2.setText("");
					} else {
						etAddr2.setText(tx);
					}
				}
			}
		}).setTitleText("城市选择").setDividerColor(0xFF000000).setTextColorCenter(0xFF000000).setContentTextSize(20).build();

		pvOptions.setPicker(options1Items, options2Items, options3Items);
		pvOptions.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.et_chuchai_addr:
			showCityPicker(0);
			break;
		case R.id.et_chuchai_addr2:
			showCityPicker(1);
			break;
		case R.id.rll_jt: {// 跳转 交通工具选择
			Intent it2 = new Intent(getActivity(), JiaoTongListActivity.class);
			// Passes the current transport text as "value"; the selector returns the new text
			// under the same key.
			it2.putExtra("value", txt_jt.getText().toString().trim());
			startActivityForResult(it2, requestJTCode);
			break;
		}
		case R.id.rll_ok: { // 提交表单
			// The checks run in form order, and the first blank or invalid field shows its toast
			// and stops the submit.
			String strBeginTime = txtTimeBegin.getText().toString();
			if (strBeginTime.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "开始时间不能为空!");
				return;
			}
			String strEndTime = txtTimeEnd.getText().toString();
			if (strEndTime.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "结束时间不能为空!");
				return;
			}
			String strHours = etHours.getText().toString();
			if (strHours.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "出差时间合计不能为空!");
				return;
			}
			String strAddr = etAddr.getText().toString();
			if (strAddr.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "出差起始地不能为空!");
				return;
			}
			// Place names may contain only CJK ideographs, Latin letters, digits, hyphens,
			// underscores and whitespace.
			if (!this.isConSpeCharacters(etAddr.getText().toString().trim())) {
				ToastUtils.showToast(getActivity(), "地名不能包含特殊字符！");
				return;
			}
			String strAddr2 = etAddr2.getText().toString();
			if (strAddr2.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "出差目的地不能为空!");
				return;
			}
			if (!this.isConSpeCharacters(etAddr2.getText().toString().trim())) {
				ToastUtils.showToast(getActivity(), "地名不能包含特殊字符！");
				return;
			}
			String strJt = txt_jt.getText().toString();
			if (strJt.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "交通工具不能为空!");
				return;
			}
			String strReason = etReason.getText().toString();
			if (strReason.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "出差事由不能为空!");
				return;
			}
			String strBeizhu = etBeizhu.getText().toString();
			String strLeaderCode = gLeaderCode;
			// The approver code is needed only outside workflow mode; workflow submissions don't
			// send it.
			if (!isWorkFlow) {
				if (strLeaderCode.equalsIgnoreCase("")) {
					ToastUtils.showToast(getActivity(), "审核领导不能为空!");
					return;
				}
			}
			// Snapshot read later by the handler when the upload finishes.
			strBeginTimeA = strBeginTime;
			strEndTimeA = strEndTime;
			strHoursA = strHours;
			strReasonA = strReason;
			strBeizhuA = strBeizhu;
			strLeaderCodeA = strLeaderCode;
			strAddrA = strAddr;
			strAddr2A = strAddr2;
			// The transport name is mapped to its code here; the draft keeps the name.
			strJtA = dictionary.getjtcodesByNames(strJt);
			// Images go before files. size records the count so that a failed submit can undo it
			// on FileUpload's counter.
			List<Filepaths> list = new ArrayList<>();
			list.addAll(imageList);
			list.addAll(fileList);
			progressDialog.show();
			size = list.size();
			fileUpload.upload(list);
			break;
		}
		case R.id.rll_select_leader: {// 跳转 审核领导选择
			Intent it = new Intent(getActivity(), SelectLeaderActivity.class);
			startActivityForResult(it, requestCode);
			break;
		}
		case R.id.rll_time_begin: {// 真滑轮开始时间选择
			TimePickerDialog mDialogHourMinute = new TimePickerDialog.Builder().setType(Type.ALL)
					.setCurrentMillseconds(gLBeginTime).setCallBack(new OnDateSetListener() {

						@Override
						public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
							// The pick is stored even when rejected, so the picker reopens at the
							// rejected time.
							gLBeginTime = millseconds;
							String text = getDateToString(millseconds);
							Date date = new Date();
							boolean flag = false;
							// flag is true when the current end is earlier than the new begin; an
							// equal time passes here and is then judged by the four-hour check.
							if (!"".equals(txtTimeEnd.getText().toString().trim())) {
								flag = dateTimeCompare(txtTimeEnd.getText().toString().trim(), text);
							}
							if (flag) {
								ToastUtils.showToast(getActivity(), "不能大于结束时间!");
							} else {
								// The displayed text gains ":00", but dateTimeCompare's minute
								// pattern parses only the leading part and ignores it.
								txtTimeBegin.setText(text + ":00");
								if (!"".equals(txtTimeEnd.getText().toString().trim())) {
									setEditTextHour(txtTimeBegin.getText().toString(), txtTimeEnd.getText().toString().trim());
								}
							}
						}
					}).build();
			mDialogHourMinute.show(getActivity().getSupportFragmentManager(), "all");
			break;
		}
		case R.id.rll_time_end: {// 真滑轮结束时间选择
			TimePickerDialog mDialogHourMinute2 = new TimePickerDialog.Builder().setType(Type.ALL)
					.setCurrentMillseconds(gLEndTime).setCallBack(new OnDateSetListener() {

						@Override
						public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
							gLEndTime = millseconds;
							String text = getDateToString(millseconds);
							boolean flag = false;
							// The pattern "yyyy-MM" reads only the month part of each string. When
							// beginDay is known, a pick in an earlier month is dropped with no
							// toast.
							if (beginDay == null || !dateTimeCompare2(text, beginDay)) {
								if (!"".equals(txtTimeBegin.getText().toString().trim())) {
									// flag is true when the new end is earlier than the begin.
									flag = dateTimeCompare(text, txtTimeBegin.getText().toString().trim());
								}
								if (flag) {
									ToastUtils.showToast(getActivity(), "不能小于开始时间!");
								} else {
									txtTimeEnd.setText(text + ":00");
									if (!"".equals(txtTimeBegin.getText().toString().trim())) {
										setEditTextHour(txtTimeBegin.getText().toString().trim(), txtTimeEnd.getText().toString().trim());
									}
								}
							}
						}
					}).build();
			mDialogHourMinute2.show(getActivity().getSupportFragmentManager(), "all2");
			break;
		}
		default:
			break;
		}
	}

	// -------------------时间点设定方法------------------
	public String getDateToString(long time) {
		Date d = new Date(time);
		return sf.format(d);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A leader whose code equals the applicant's is refused; otherwise both the name and the
		// code are kept.
		if (requestCode == 100 && resultCode == 200) {
			String strLeaderName = data.getStringExtra("leader_name");
			String LeaderCode = data.getStringExtra("leader_code");
			if (LeaderCode.equalsIgnoreCase(gPsonCode)) {
				ToastUtils.showToast(getActivity(), "审批领导不能是申请人，请重新选择!");
			} else {
				gLeaderCode = LeaderCode;
				txtLeaderName.setText(strLeaderName);
			}
		} else if (resultCode == Activity.RESULT_OK && (requestCode == 1002 || requestCode == 1001)) {
			Filepaths filepath = new Filepaths();
			Uri uri = null;
			if (data != null) {
				if (data.getData() != null) {
					uri = data.getData();
					if (uri != null && uri.toString().indexOf("content://") == 0) {
						uri = Uri.parse(FileUtil.getRealPathFromUri(getActivity(), uri));
					}
				} else {
					uri = mTempPhotoUri;
				}
			} else {
				uri = mTempPhotoUri;
			}
			String uriStr = "";
			if (uri != null) {
				// The decoded path must look like an image; the file name is the text after the
				// last '/'.
				uriStr = Uri.decode(uri.getPath());
			}
			if (!FileUtil.isImage(uriStr)) {
				ToastUtils.showToast(getActivity(), "图片格式不正确，请重新选择！");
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
						// Picks that came with a data URI go through ys; the others go through
						// compressImage. Either result becomes the stored path.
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
					// Only images that were read without an exception reach the list, and the grid
					// is refreshed.
					imageList.add(filepath);
					imageAdapter.notifyDataSetChanged();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					ToastUtils.showToast(getActivity(), "图片读取失败，请重新选择！");
				} catch (IOException e) {
					e.printStackTrace();
					ToastUtils.showToast(getActivity(), "图片读取失败，请重新选择！");
				}
			}
		} else if (resultCode == Activity.RESULT_OK && requestCode == SELECTFILE) {
			// Selected files with an empty path are ignored, and image files are refused because
			// images have their own list.
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				Filepaths filePath = (Filepaths) bundle.get("file");
				String uriStr;
				if (filePath.getFile_path() == null) {
					uriStr = "";
				} else {
					uriStr = filePath.getFile_path().toString();
				}
				if (!"".equals(uriStr)) {
					if (FileUtil.isImage(uriStr)) {
						ToastUtils.showToast(getActivity(), "附件上传不支持图片！");
					} else {
						Uri uri = Uri.parse(uriStr);
						filePath.setFile_path(uri);
						fileList.add(filePath);
						fileAdapter.notifyDataSetChanged();
					}
				}
			}
		} else if (requestCode == requestJTCode && resultCode == resultJTCode) {
			// Transport text comes back under "value" with result 301.
			txt_jt.setText(data.getStringExtra("value"));
		}
	}

	// ------------------数据上传
	private void SubmitData(final String parmBeginTime, final String parmEndTime, final String parmHours,
			final String parmAddr, final String parmAddr2, final String parmJt, final String parmReason,
			final String parmBeizhu, final String parmLeaderCode, final String ids) {
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = "";
		// Workflow mode posts to the userDefined endpoint and leaves out apply_passer_code.
		if (!isWorkFlow) {
			url = ContentLink.URL_PATH + "/phone/saveApply.action";
		} else {
			url = ContentLink.URL_PATH + "/phone/userDefined/saveApply.action";
		}
		RequestParams params = new RequestParams();
		params.put("apply_name", "出差申请");
		params.put("apply_type", "03");
		params.put("emp_code", gPsonCode);
		params.put("s_time", parmBeginTime);
		params.put("e_time", parmEndTime);
		params.put("days", parmHours);
		params.put("s_adr", parmAddr);
		params.put("e_adr", parmAddr2);
		params.put("transport", parmJt);
		params.put("apply_main", parmReason);
		params.put("apply_remark", parmBeizhu);
		if (!isWorkFlow) {
			params.put("apply_passer_code", parmLeaderCode);
		}
		// Comma-joined attachment ids from the handler; "" when nothing was uploaded.
		params.put("apply_file", ids);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On 401 the token is exchanged and the same submission is sent again once with
				// the same attachment ids.
				if (statusCode == 401 && !submitRetried) {
					submitRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					SubmitData(parmBeginTime, parmEndTime, parmHours, parmAddr, parmAddr2, parmJt, parmReason, parmBeizhu, parmLeaderCode, ids);
				}else{
					// On final failure the upload counter is lowered by this submit's attachment
					// count, provided it is positive.
					submitRetried = false;
					if(fileUpload.getUpNum()>0){
						fileUpload.setUpNum(fileUpload.getUpNum()-size);
					}
				}
				// Runs after either branch, so the dialog is closed even while the retry is in
				// flight.
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				submitRetried = false;
				// Only HTTP 200 is handled; the dialog is closed before the body is parsed.
				if (statusCode == 200) {
					if (progressDialog != null) {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
					String retData = new String(responseBody);
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						// Only result "10000001" removes the draft and finishes the activity; any
						// other result lowers the upload counter and shows the server message.
						if (return_status.equalsIgnoreCase("10000001")) {
							SharedPreferences sp = getActivity().getSharedPreferences(pkId, android.content.Context.MODE_PRIVATE);
							sp.edit().putString("chuchai", null).commit();
							getActivity().finish();
						} else {
							if(fileUpload.getUpNum()>0){
								fileUpload.setUpNum(fileUpload.getUpNum()-size);
							}
							ToastUtils.showToast(getActivity(), return_info);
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
	 * Values captured at submit time for the handler. strHoursA is also written by fetchApplyHours
	 * and by draft restore.
	 */
	private String strJtA;
	private String strLeaderCodeA;
	private String strReasonA;
	private String strBeizhuA;
	private String strEndTimeA;
	private String strBeginTimeA;
	private String strHoursA;
	private String strAddrA;
	private String strAddr2A;

	// 转化时间单位
	private String getFormatCCTime(double v) {
		int vInt = (int) v;
		if (v > vInt) {
			return vInt + ".5";
		} else {
			return (vInt + "");
		}
	}

	/**
	 * The code treats the value from CalendarUtil.getDays2 as minutes. 240 gives 4 hours and
	 * triggers the duration request, while 210 gives 3.5 hours and clears both times and the
	 * duration.
	 */
	private boolean setEditTextHour(String pStrBT, String pStrET) {
		boolean isFlag = false;
		String strBT = pStrBT;
		String strET = pStrET;
		double minutes = CalendarUtil.getDays2(strET, strBT);
		double hours = minutes / 60;
		if (hours >= 4) {
			isFlag = true;
			fetchApplyHours(strBT, strET, applyType);
		} else {
			txtTimeBegin.setText("");
			txtTimeEnd.setText("");
			etHours.setText("");
			ToastUtils.showToast(getActivity(), "出差时长不能小于4小时");
		}
		return isFlag;
	}

	/**
	 * True only when the first time is strictly earlier; a parse failure returns false.
	 */
	private boolean dateTimeCompare(String strDate1, String strDate2) {
		Date dt1;
		Date dt2;
		boolean bResult = false;

		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		try {
			dt1 = sf.parse(strDate1);
			dt2 = sf.parse(strDate2);
			if (dt1.getTime() < dt2.getTime()) {
				bResult = true;
			} else {
				bResult = false;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return bResult;
	}

	/**
	 * 判断字符串中是否包含特殊字符，不包含时返回 true
	 */
	private boolean isConSpeCharacters(String string) {
		// replaceAll removes runs of allowed characters in any order, and the rest must be empty.
		// "A B-1" gives true, while "A,B" keeps the comma and gives false.
		return string.replaceAll("[\u4E00-\u9FA5]*[a-z]*[A-Z]*\\d*-*_*\\s*", "").length() == 0;
	}

	// get current time
	private void getInitDate() {
		final AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH + "/phone/getServerTime.action";
		RequestParams params = new RequestParams();
		params.put("enterpriseId", gEnterpriseId);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
				// A 401 exchanges the token and asks once more; a second failure resets the flag.
				if (statusCode == 401 && !initDateRetried) {
					initDateRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					getInitDate();
				} else {
					initDateRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				initDateRetried = false;
				if (statusCode == 200) {
					if (progressDialog != null) {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
					String retData = new String(responseBody);
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						if (return_status.equalsIgnoreCase("10000001")) {
							strCurTime = jsonObject.getString("severTime");
							String jizhirq = jsonObject.optString("lastDate");
							// An empty or "null" lastDate keeps the previous jieZhiDay. A
							// non-integer value throws, is caught below, and setBginDay is never
							// reached.
							if (jizhirq != null && !"".equals(jizhirq) && !"null".equalsIgnoreCase(jizhirq)) {
								jieZhiDay = Integer.parseInt(jizhirq);
							}
							setBginDay();
						} else {
							ToastUtils.showToast(getActivity(), return_info);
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
	 * Compares at month level; the pattern reads only the year and month from each string.
	 */
	private boolean dateTimeCompare2(String strDate1, String strDate2) {
		Date dt1;
		Date dt2;
		boolean bResult = false;

		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM");

		try {
			dt1 = sf.parse(strDate1);
			dt2 = sf.parse(strDate2);
			if (dt1.getTime() < dt2.getTime()) {
				bResult = true;
			} else {
				bResult = false;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return bResult;
	}

	// ---------fetchApplyHours----小时-------
	private void fetchApplyHours(final String parmBeginTime, final String parmEndTime, final String applyType) {
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH + "/phone/leaveApplyTime.action";
		RequestParams params = new RequestParams();
		params.put("EMP_ID", gUserId);
		params.put("startTime", getDateTime(parmBeginTime));
		params.put("endTime", getDateTime(parmEndTime));
		params.put("applyType", applyType);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
				if (statusCode == 401 && !fetchHoursRetried) {
					fetchHoursRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					fetchApplyHours(parmBeginTime, parmEndTime, applyType);
				} else {
					fetchHoursRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				fetchHoursRetried = false;
				if (statusCode == 200) {
					if (progressDialog != null) {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
					String retData = new String(responseBody);
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						if (return_status.equalsIgnoreCase("10000001")) {
							// Clears the earlier result first, so a rejected or unparsable answer
							// never keeps an old duration.
							strHoursA = "";
							etHours.setText("");
							String dayStr=jsonObject.optString("day");
							String hourStr=jsonObject.optString("hour");
							String minStr=jsonObject.optString("miniute");
							String totalMin=jsonObject.optString("totalMiniutes");
							// A missing totalMiniutes counts as 0 and gets the zero-duration
							// toast.
							totalMin = TextUtils.isEmptyString(totalMin)?"0":totalMin;
							try {
								// 365*1440 = 525600 minutes, one year; a longer span and a span of
								// zero or less both leave the duration blank.
								if (Double.parseDouble(totalMin) > 365*1440) {
									ToastUtils.showToast(getActivity(), "时间跨度太大！");
									return;
								} else if (Double.parseDouble(totalMin) <= 0) {
									ToastUtils.showToast(getActivity(), "时长为0不用申请");
									return;
								}
								strHoursA = totalMin+"";
								// A day value whose text after the '.' is exactly "0" shows as an
								// integer, so "2.0" gives "2天" while "1.5" and "3" show unchanged.
								// Without a '.', indexOf gives -1 and the whole string is
								// compared.
								if (dayStr.substring(dayStr.indexOf(".")+1, dayStr.length()).equalsIgnoreCase("0")) {
										etHours.setText((new Double(dayStr).intValue()) + "天");
								} else {
									etHours.setText(dayStr + "天");

								}
							} catch (Exception e) {
								// 时长无法解析时只保留分钟数，清空天数显示
								strHoursA = totalMin+"";
								etHours.setText("");
							}
						} else {
							strHoursA = "";
							etHours.setText("");
							ToastUtils.showToast(getActivity(), return_info);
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
	 * A value with no space is taken as a date alone and gets " 00:00:00"; the picker strings from
	 * this form already carry a time and pass through unchanged.
	 */
	private String getDateTime(String time) {
		String dateTime = time;
		String[] times = dateTime.split(" ");
		if (times.length == 1) {
			dateTime += " 00:00:00";
		}
		return dateTime;
	}

}
