/*
 * Shows a report summary for one user and one date, defaulting to yesterday, by posting to the
 * report endpoint and drawing a ring for submitted versus unsubmitted counts. The response fills
 * three pairs of count fields, one pair for each report type. The checked radio button picks which
 * pair the ring shows. Picking a date in the drop-down reloads the counts for that date. Tapping a
 * tile opens ReportInfoActivity with the tile's type, the current report type and the shown date.
 * A request that fails with 401 is retried once after a token exchange.
 */
package cn.nj.suberbtechoa.report;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.main.fragment.MainFragment;
import cn.nj.suberbtechoa.model.ReportType;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.widget.ColorfulRingProgressView;
import cn.nj.suberbtechoa.widget.DateWindow;
import cn.nj.suberbtechoa.widget.datepicker.views.DatePicker;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportManageActivity extends Activity implements View.OnClickListener {
	/**
	 * Limits the 401 retry to one per failing request chain; it is reset by any success or by any
	 * other failure.
	 */
	private boolean initRetried = false;

	/**
	 * Registered in initView and unregistered in onDestroy, so the two calls must stay paired.
	 */
	NetReceiver mReceiver = new NetReceiver();
	IntentFilter mFilter = new IntentFilter();

	/**
	 * Count fields stay null until the first successful load; the radio listener that reads them
	 * is only installed after that load.
	 */
	String strUp1Nums; // 日报上交 
	String strUnUp1Nums;
	String strUp2Nums; // 周报上交 
	String strUnUp2Nums;
	String strUp3Nums; // 月报上交 
	String strUnUp3Nums;
	private RelativeLayout relayout_zaotui,relayout_weidaka,relayout_chidao,relayout_qingjia,relayout_tuogang,relayout_chuchai;
	private RelativeLayout relayout_yijiao,relayout_weijiao;
	ColorfulRingProgressView crpv, crpv2;
	TextView tvPercent, tvYiJiaoNums, tvWeiJiaoNums, tvPercent2,txtZaotuiNums,txtWeidakaNums,
			txtChidaoNums, txtQinjiaNums, txtTuogangNums, txtChuchaiNums;

	RelativeLayout rll1, rll2, rll3, rll4, rll5, rll6;
	RadioGroup rgLogType;
	RadioButton rbDaily,rbMonthly, rbWeekly;
	
	DateWindow mPopupWindowDate = null;
	View showPupWindowDate = null;
	private LinearLayout llFilterDate;
	private TextView txtFilterDate;
	private ImageView imgFilterDate;
	private DatePicker datepicker;
	String gUsrCode = "";
	/**
	 * 1 for daily, 2 for weekly, 3 for monthly, the same codes that jumpToInfo sends as
	 * "report_type".
	 */
	int report_type = 1; //默认日报表
	String func_lev = "";
	String gDate = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_report_manage);
		
		// Read before initView because InitData sends it as "func_level" on every report request.
		func_lev = MainFragment.getModuleFunLev(this, "02", "0203");
		
		String title = TextUtils.getNotEmptyString(getIntent().getStringExtra("title"));
		if (!TextUtils.isEmptyString(title)){
			((TextView)findViewById(R.id.txt_tips)).setText(title);
		}
		
		initView();
	}

	private void initView() {
		// The receiver is registered here, not in onCreate, so onDestroy's unregister depends on
		// initView having run.
		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(mReceiver, mFilter);
		
		Date curDate =new Date();
		//默认日期为昨天
		Calendar calendar=Calendar.getInstance();
        calendar.setTime(curDate);
        calendar.add(Calendar.DATE,-1);//-1表示昨天
        curDate =calendar.getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String strPrevDate = sdf.format(curDate);
		// Falls back to an empty code if no user is saved; it is also kept in gUsrCode so
		// date-picker reloads ask for the same user.
		String strUsrCode = getSharedPreferences("myuser",MODE_PRIVATE).getString("my_user_code", "");
		gUsrCode = strUsrCode;
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReportManageActivity.this.finish();
			}
		});
		llFilterDate = (LinearLayout)findViewById(R.id.filter_date);
		llFilterDate.setOnClickListener(this);
		txtFilterDate = (TextView) findViewById(R.id.txt_filter_date);
		imgFilterDate = (ImageView)findViewById(R.id.img_filter_date);
		imgFilterDate.setBackgroundResource(R.drawable.icon_arrow_down);
		txtFilterDate.setText(strPrevDate);		
		
		crpv = (ColorfulRingProgressView) findViewById(R.id.crpv);
		tvPercent = (TextView) findViewById(R.id.tvPercent);
		tvYiJiaoNums = (TextView) findViewById(R.id.txt_yijiao_nums);
		tvWeiJiaoNums = (TextView) findViewById(R.id.txt_weijiao_nums);

		crpv2 = (ColorfulRingProgressView) findViewById(R.id.crpv2);
		tvPercent2 = (TextView) findViewById(R.id.tvPercent2);
		txtZaotuiNums = (TextView) findViewById(R.id.tv_zaotui_nums);
		rll1 = (RelativeLayout) findViewById(R.id.rll_zaotui);
		rll1.setBackgroundColor(Color.rgb(191, 141, 236));

		txtWeidakaNums = (TextView) findViewById(R.id.tv_weidaka_nums);
		rll2 = (RelativeLayout) findViewById(R.id.rll_weidaka);
		rll2.setBackgroundColor(Color.rgb(244, 110, 106));

		txtChidaoNums = (TextView) findViewById(R.id.tv_chidao_nums);
		rll3 = (RelativeLayout) findViewById(R.id.rll_chidao);
		rll3.setBackgroundColor(Color.rgb(191, 141, 236));
		
		txtQinjiaNums = (TextView) findViewById(R.id.tv_qingjia_nums);
		rll4 = (RelativeLayout) findViewById(R.id.rll_qingjia);
		rll4.setBackgroundColor(Color.rgb(244, 110, 106));

		txtTuogangNums = (TextView) findViewById(R.id.tv_tuogang_nums);
		rll5 = (RelativeLayout) findViewById(R.id.rll_tuogang);
		rll5.setBackgroundColor(Color.rgb(106, 172, 226));

		txtChuchaiNums = (TextView) findViewById(R.id.tv_chuchai_nums);
		rll6 = (RelativeLayout) findViewById(R.id.rll_chuchai);
		rll6.setBackgroundColor(Color.rgb(249, 167, 58));
		
		relayout_zaotui = (RelativeLayout)findViewById(R.id.relayout_zaotui);
		relayout_weidaka = (RelativeLayout)findViewById(R.id.relayout_weidaka);
		relayout_chidao = (RelativeLayout)findViewById(R.id.relayout_chidao);
		relayout_qingjia = (RelativeLayout)findViewById(R.id.relayout_qingjia);
		relayout_tuogang = (RelativeLayout)findViewById(R.id.relayout_tuogang);
		relayout_chuchai = (RelativeLayout)findViewById(R.id.relayout_chuchai);
		relayout_yijiao = (RelativeLayout)findViewById(R.id.relayout_yijiao);
		relayout_weijiao = (RelativeLayout)findViewById(R.id.relayout_weijiao);
		
		relayout_zaotui.setOnClickListener(this);
		relayout_weidaka.setOnClickListener(this);
		relayout_chidao.setOnClickListener(this);
		relayout_qingjia.setOnClickListener(this);
		relayout_tuogang.setOnClickListener(this);
		relayout_chuchai.setOnClickListener(this);
		relayout_yijiao.setOnClickListener(this);
		relayout_weijiao.setOnClickListener(this);

		rgLogType = (RadioGroup) findViewById(R.id.rg_log_type);
		rbDaily = (RadioButton) findViewById(R.id.daily);
		rbWeekly = (RadioButton) findViewById(R.id.weekly);
		rbMonthly = (RadioButton) findViewById(R.id.monthly);

		// The first load uses yesterday's date, which matches the text already shown in
		// txtFilterDate.
		InitData(strUsrCode, strPrevDate);

	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.filter_date:
			imgFilterDate.setBackgroundResource(R.drawable.icon_arrow_up);
			txtFilterDate.setTextColor(Color.parseColor("#444444"));
			showPupupWindowDate();
			break;
		case R.id.relayout_zaotui:	
			jumpToInfo(ReportType.ZAOTUI);
			break;
		case R.id.relayout_weidaka:
			jumpToInfo(ReportType.WEIDAKA);
			break;
		case R.id.relayout_chidao:
			jumpToInfo(ReportType.CHIDAO);
			break;
		case R.id.relayout_qingjia:
			jumpToInfo(ReportType.QINJIA);
			break;
		case R.id.relayout_tuogang:
			jumpToInfo(ReportType.TUOGANG);
			break;
		case R.id.relayout_chuchai:
			jumpToInfo(ReportType.CHUCHAI);
			break;
		case R.id.relayout_yijiao:
			jumpToInfo(ReportType.YIJIAO);
			break;
		case R.id.relayout_weijiao:
			jumpToInfo(ReportType.WEIJIAO);
			break;
		default:
			break;
		}
	}
	
	private void jumpToInfo(int type){
		Intent intent = new Intent(ReportManageActivity.this, ReportInfoActivity.class);
		intent.putExtra("type", type);
		// Worked out from the buttons at tap time rather than trusted from the field, so a type
		// chosen before any load, when no listener is set yet, is still sent: weekly gives 2,
		// monthly 3, anything else 1.
		report_type = rbWeekly.isChecked() ? 2 : (rbMonthly.isChecked() ? 3 : 1);
		intent.putExtra("report_type", report_type);
		// Sends the displayed text, so the detail screen gets the same date the counts were loaded
		// for.
		intent.putExtra("date", txtFilterDate.getText().toString());
		startActivity(intent);
	}

	// 显示日期的popupWindow
	private void showPupupWindowDate(){
		// A new window is built on each tap, and its listeners close over this activity's views.
		mPopupWindowDate = new DateWindow(ReportManageActivity.this, null);
		mPopupWindowDate.setOnDatePickedListener(new DateWindow.OnDatePickedListener() {
			@Override
			public void onDatePicked(String date) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				try {
					// Parsing and then formatting turns the picked text into yyyy-MM-dd; if
					// parsing fails, gDate keeps its previous value (empty at first), and that
					// value is both shown and requested.
					gDate = sdf.format(sdf.parse(date));
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// Dismissing first runs the dismiss listener, which turns the arrow back down
				// before the new date is shown and loaded.
				mPopupWindowDate.dismiss();
				txtFilterDate.setText(gDate);
				InitData(gUsrCode,gDate);
			}
		});
		mPopupWindowDate.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				imgFilterDate.setBackgroundResource(R.drawable.icon_arrow_down);
				txtFilterDate.setTextColor(Color.parseColor("#444444"));
			}
		});
		mPopupWindowDate.showAsDropDown(llFilterDate, 0, 2);
	}
	
	private void InitData(String parmEmpCode,String parmDate) {
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/report.action";
		RequestParams params = new RequestParams();
		params.put("emp_code", parmEmpCode);
		params.put("date", parmDate);
		params.put("func_level", func_lev);
		// Callbacks update views directly, so each response redraws the ring for the date it was
		// requested with, whichever arrives last.
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				if (statusCode == 401 && !initRetried) {
					initRetried = true;
					// The same employee and date are requested again once after the token exchange.
					AsyncHttpUtils.ExchangeToken(ReportManageActivity.this);
					//换取令牌后重新请求
					InitData(parmEmpCode,parmDate);
				} else {
					initRetried = false;
				}
			}

			@SuppressLint("DefaultLocale")
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				initRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						// The message value is not used, but getString throws JSONException when
						// the key is missing, and that skips the update.
						jsonObject.getString("message");
						// Only this result string leads to an update; any other value leaves the
						// fields and the ring as they were.
						if (return_status.equalsIgnoreCase("10000001")) // 判断返回的状态码
						{
							// optJSONObject gives null when "report" is missing, and the
							// NullPointerException that follows is caught by the generic catch
							// below. optString gives an empty string for a missing count, and
							// setCircle skips drawing in that case.
							JSONObject jsonReportObject = jsonObject
									.optJSONObject("report");
							strUp1Nums = jsonReportObject.optString("up1Num");
							strUnUp1Nums = jsonReportObject
									.optString("unUp1Num");
							strUp2Nums = jsonReportObject.optString("up2Num");
							strUnUp2Nums = jsonReportObject
									.optString("unUp2Num");
							strUp3Nums = jsonReportObject.optString("up3Num");
							strUnUp3Nums = jsonReportObject
									.optString("unUp3Num");
							// 初始化设置上方环形图的数据并展示出来，默认为日报表
							tvYiJiaoNums.setText("已交   ");
							// Only the labels are set here; the counts beside them are not written
							// by this method.
							tvWeiJiaoNums.setText("未交   ");
							// After each load the ring shows the figures for whichever button
							// is checked.
							if (rbWeekly.isChecked()) {
								setCircle(strUp2Nums, strUnUp2Nums);
							} else if (rbMonthly.isChecked()) {
								setCircle(strUp3Nums, strUnUp3Nums);
							} else {
								setCircle(strUp1Nums, strUnUp1Nums);
							}
							// The listener is installed only after a successful load, so switching
							// type before then does not redraw the ring. Each load replaces it, and it
							// reads the fields, so it always uses the latest figures.
							rgLogType
									.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
										@Override
										public void onCheckedChanged(
												RadioGroup group, int checkedId) {
											if (rbDaily.getId() == checkedId) // 日报表
											{
												report_type = 1; //日报
												setCircle(strUp1Nums,
														strUnUp1Nums);

											} else if (rbWeekly.getId() == checkedId) // 周报表
											{
												report_type = 2;
												setCircle(strUp2Nums,
														strUnUp2Nums);
											} else if (rbMonthly.getId() == checkedId) // 月报表
											{
												report_type = 3;
												setCircle(strUp3Nums,
														strUnUp3Nums);
											}
										}
									});

						}

					} catch (JSONException e) {
						// Any parse or number error is only logged, so the screen keeps whatever
						// it showed before.
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		});
	}

	// 设置数据: 日期日、周、月的上交率，递交数据，未交数据
	public void setCircle(String strUpNums, String strUnUpNums) {
		// Both values must be present; an empty string leaves the ring and the label as they were.
		// A non-numeric value makes parseFloat throw, which the caller's catch handles when the
		// call comes from onSuccess.
		if (!strUpNums.equalsIgnoreCase("")
				&& !strUnUpNums.equalsIgnoreCase("")) {
			float fUpNmus = Float.parseFloat(strUpNums);
			float fUnUpNums = Float.parseFloat(strUnUpNums);
			float fTotalNums = fUpNmus + fUnUpNums;
			// With up 8 and not-up 2, the total is 10, the percent is 80 and the label reads
			// "8/10". If both are 0, the percent is 0.
			float fPercent = fTotalNums == 0 ? 0 : fUpNmus / fTotalNums * 100;
			// The cast truncates, so a total of 9.5 is shown as 9, while the numerator keeps its
			// original text.
			int iTotalNums = (int) fTotalNums;
			String strPercent = strUpNums + "/" + iTotalNums;
			tvPercent.setText(strPercent);
			crpv.setPercent(fPercent);
		}
	}

	// 根据输入的分子和分母，计算百分比并且四舍五入
	private int GetPercentData(String strInNums, String strTotalNums) {
		int iRet = 0;
		if (!strInNums.equalsIgnoreCase("")
				&& !strTotalNums.equalsIgnoreCase("")) {
			float fInNums = Float.parseFloat(strInNums);
			float fTotalNums = Float.parseFloat(strTotalNums);
			iRet = (int) Math.rint(fInNums / fTotalNums * 100);
		}
		return iRet;
	}

	@Override
	protected void onDestroy() {
		// Matches the registerReceiver call in initView.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
}
