/*
 * Shows passenger-flow line charts for one camera device. The hourly chart sets a selected day
 * against the day seven days earlier. The week and month charts set the current period against the
 * one before. Each load starts in getData, from onResume or the date picker, and runs as a chain:
 * the day endpoint is called twice, and only its second reply sends the week and month requests,
 * which each fetch their current period and then the previous one. The shared flags isCurrDay,
 * isCurrWeek and isCurrMonth tell each reply which list to fill, and loadGen lets replies from an
 * earlier load be dropped. Today's hourly total, CurrDayNum, replaces the server figure for
 * today's row in the week and month data.
 */
package cn.nj.suberbtechoa.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.EzvizApplication;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.camera.format.MyAxisValueFormatterDay;
import cn.nj.suberbtechoa.camera.format.MyAxisValueFormatterMonth;
import cn.nj.suberbtechoa.camera.format.MyAxisValueFormatterWeek;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.CalendarUtil;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.DateWindow;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客流统计Activity
 */
public class PfsChartActivity extends Activity implements OnChartValueSelectedListener{
	/**
	 * Allows the week request one token-refresh retry. It is set before the retry and cleared on
	 * any success or on a second failure, so each new run of failures gets one more retry.
	 */
	private boolean weekDataRetried = false;
	/**
	 * The same one-retry guard for the month request, kept apart so that a week retry never blocks
	 * a month retry.
	 */
	private boolean monthDataRetried = false;
	//设备信息
	private EZDeviceInfo mDeviceInfo = null;
	private EZCameraInfo mCameraInfo = null;

	/**
	 * Each Curr list holds the period being viewed and its Before list holds the comparison
	 * period. A reply replaces the list picked by the matching isCurr flag with a new one. The
	 * charts draw data set 0 from Curr and data set 1 from Before.
	 */
	List<PfsHourInfo> CurrDayInfoList;//当日信息
	List<PfsDayInfo> CurrWeekInfoList;//本周信息
	List<PfsDayInfo> CurrMonthInfoList;//当月信息
	List<PfsHourInfo> BeforeDayInfoList;//日信息
	List<PfsDayInfo> BeforeWeekInfoList;//周信息
	List<PfsDayInfo> BeforeMonthInfoList;//月信息
	/**
	 * The three flags start true because each chained fetch begins with the current period.
	 * getData sets them true again for each new load.
	 */
	Boolean isCurrDay = true;
	Boolean isCurrWeek = true;
	Boolean isCurrMonth = true;
	/**
	 * SelectedDay is the yyyy-MM-dd date being shown. It starts as today, changes only when the
	 * picker accepts a date, and is reloaded on every onResume.
	 */
	String SelectedDay = "";
	/**
	 * CurrDay is today's date, fixed when the activity is created. Week and month replies compare
	 * each row's date with it to decide where CurrDayNum goes.
	 */
	String CurrDay = "";
	/**
	 * CurrDayNum is written only when a day load targets today, and it keeps its last value while
	 * other days are loaded. Week and month rows dated today show this number, and their
	 * current-period totals add it.
	 */
	int CurrDayNum = 0;
	//当前加载批次，旧批次的回复将被忽略
	int loadGen = 0;

	private DateWindow dateWin;
	private RelativeLayout rll_date_ball;
	TextView tv_today_refresh_time;
	TextView tv_today_num;

	LineChart dayChart;
	LineChart weekChart;
	LineChart monthChart;
	ImageView imgBack;
	TextView tv_week_title;
	TextView tv_month_title;

	TextView tv_currmonth_info;
	TextView tv_beforemonth_info;
	TextView tv_currweek_info;
	TextView tv_beforeweek_info;
	
	 protected Typeface mTfLight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Wires the views and charts and sets SelectedDay to today, but sends no request.
		// onResume, which Android runs after onCreate, starts the first load.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pfs_chart);
		// The device serial from mDeviceInfo is sent with every request below.
		Intent intent = getIntent();
		if (intent != null) {
			mCameraInfo = (EZCameraInfo) intent
					.getParcelableExtra("com.videogo.EXTRA_CAMERA_INFO");
			mDeviceInfo = (EZDeviceInfo) intent
					.getParcelableExtra("com.videogo.EXTRA_DEVICE_INFO");
		}
		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});
		dayChart = (LineChart) findViewById(R.id.dayChart);
		weekChart = (LineChart) findViewById(R.id.weekChart);
		monthChart = (LineChart) findViewById(R.id.monthChart);
		dayChart.setOnChartValueSelectedListener(this);
        weekChart.setOnChartValueSelectedListener(this);
        monthChart.setOnChartValueSelectedListener(this);
        
		tv_currmonth_info = (TextView) findViewById(R.id.tv_currmonth_info);
		tv_beforemonth_info = (TextView) findViewById(R.id.tv_beforemonth_info);
		tv_beforeweek_info = (TextView) findViewById(R.id.tv_beforeweek_info);
		tv_currweek_info = (TextView) findViewById(R.id.tv_currweek_info);

		tv_today_refresh_time = (TextView) findViewById(R.id.tv_today_refresh_time);
		tv_today_num = (TextView) findViewById(R.id.tv_today_num);

		tv_month_title = (TextView) findViewById(R.id.tv_month_title);
		tv_week_title = (TextView) findViewById(R.id.tv_week_title);

		// The second argument sets the initial horizontal zoom: 24 points for the day chart, 7 for
		// the week chart, 31 for the month chart.
		initChart(dayChart,24);
		initChart(weekChart,7);
		initChart(monthChart,31);
		//默认当日
		Date dateNow = new Date();
		// CurrDay and SelectedDay share the yyyy-MM-dd format that getData hands to CalendarUtil
		// and that week and month rows are matched against.
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
		CurrDay = sdf2.format(dateNow);
		SelectedDay = CurrDay;

		tv_today_refresh_time.setText(SelectedDay);
		//注册日期选择事件
		rll_date_ball = (RelativeLayout) findViewById(R.id.rll_date_ball);
		// The listener reads dateWin only when tapped, which is after it has been assigned below.
		rll_date_ball.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dateWin.showAtLocation(getWindow().getDecorView(),
						Gravity.BOTTOM, 0, 0);
			}
		});
		dateWin = new DateWindow(PfsChartActivity.this, null);
		dateWin.setOnDatePickedListener(new DateWindow.OnDatePickedListener() {
			@Override
			public void onDatePicked(String date) {
				// The picked string is parsed and formatted again so SelectedDay keeps the
				// zero-padded yyyy-MM-dd form even if the picker gives unpadded month or day
				// fields.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date par_date = null;
				try {
					par_date = sdf.parse(date);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
				String picked = sdf2.format(par_date);
				// When CalendarUtil.dateTimeCompare returns true for today against the pick, a
				// toast asks for today or an earlier date and SelectedDay is kept. Otherwise the
				// label updates and a new load starts.
				if(CalendarUtil.dateTimeCompare("yyyy-MM-dd", CurrDay, picked)){
					ToastUtils.showToast(PfsChartActivity.this, "请选择当天或之前的日期");
				}else{
					SelectedDay = picked;
					tv_today_refresh_time.setText(SelectedDay);
					getData(SelectedDay);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads every time the activity comes back to the foreground, not only the first time,
		// so the charts follow the server after the user leaves and returns.
		getData(SelectedDay);
	}

	/**
	 * 
	 * <Summary>
	 *         初始化数据
	 *         根据所选日期的时间戳请求日数据，再依次请求周、月数据
	 * @param DateStr
	 */
	public  void getData(String DateStr){
		// Incrementing loadGen makes every reply still pending from an earlier load fail its gen
		// check. A slow reply for an old date therefore cannot overwrite the lists of the new
		// load.
		loadGen++;
		// The flags are reset so the first reply of each chain is read as the current period, even
		// if an earlier chain stopped halfway with a flag left false.
		isCurrDay = true;
		isCurrWeek = true;
		isCurrMonth = true;
		//获取所选日期的时间戳
		long timeStamp = CalendarUtil.getStringToDate(DateStr, "yyyy-MM-dd");
		GetDayData(timeStamp,DateStr);
	}

	/**
	 * 
	 * <Summary>
	 *         创建图表，基本设置
	 * @param lineChart 
	 */
	private void initChart(LineChart lineChart,int MaxCount){
		 // Widens the view by MaxCount/10, so the day chart opens at 2.4× and the month chart at
		 // 3.1× and the user drags to see the rest. The week's 7 points fit at 1×.
		 Matrix m = new Matrix();
		 if(MaxCount==7){
			// 高度1倍显示 
		     m.postScale(1.0f, 1.0f);
		 }else{
		     // 按数据点数横向缩放
		     m.postScale(MaxCount/10f, 1.0f);
		 }
	     lineChart.getViewPortHandler().refresh(m, lineChart, false);
		lineChart.setNoDataText("未获取到数据");
		lineChart.getDescription().setEnabled(false);
		lineChart.setTouchEnabled(true);
		lineChart.setDragDecelerationFrictionCoef(0.9f);
		lineChart.setDragEnabled(true);
		lineChart.setScaleEnabled(true);
		lineChart.setDrawGridBackground(false);
		lineChart.setHighlightPerDragEnabled(true);
		lineChart.setPinchZoom(true);
		lineChart.animateX(2500);
		Legend l = lineChart.getLegend();
		l.setForm(Legend.LegendForm.LINE);
		l.setTypeface(mTfLight);
		l.setTextSize(11f);
		l.setTextColor(Color.BLACK);
		l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
		l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
		l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
		l.setDrawInside(false);
		IAxisValueFormatter customWeek = new MyAxisValueFormatterWeek();
		IAxisValueFormatter customDay = new MyAxisValueFormatterDay();
		IAxisValueFormatter customMonth = new MyAxisValueFormatterMonth();
		XAxis xAxis = lineChart.getXAxis();
		xAxis.setTypeface(mTfLight);
		xAxis.setTextSize(11f);
		//不绘制网格线
		xAxis.setDrawGridLines(false);
		// The axis formatter is picked by view id, so only these three layout charts get custom
		// labels. Any other id keeps the library default.
		if(lineChart.getId()==R.id.weekChart){
			xAxis.setValueFormatter(customWeek);
		}else if(lineChart.getId()==R.id.monthChart){
			xAxis.setValueFormatter(customMonth);
		}else if(lineChart.getId()==R.id.dayChart){
			xAxis.setValueFormatter(customDay);
		}
		//指定X轴位置
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setLabelRotationAngle(-60);
		xAxis.setGranularityEnabled(false);
		//指定Y轴
		YAxis leftAxis = lineChart.getAxisLeft();
		leftAxis.setTypeface(mTfLight);
		// Pins the Y axis at 0 so a line of small counts is not stretched to fill the whole
		// height.
		leftAxis.setStartAtZero(true);
		//保证从0开始
		leftAxis.setAxisMinValue(0f);
		leftAxis.setDrawGridLines(false);
		leftAxis.setGranularityEnabled(false);
		YAxis rightAxis = lineChart.getAxisRight();
		rightAxis.setEnabled(false);
	}
	
	/**
	 * 
	 * <Summary>
	 *         为日折线图填充数据
	 */
	private void setHourData(List<PfsHourInfo> pfsInfoCurrList,List<PfsHourInfo> pfsInfoBeforeList){
		// The X value is the list position. It equals the hour because GetDayData always fills 24
		// slots in hour order.
		List<PfsHourInfo> pfsInfoList = pfsInfoCurrList;
		ArrayList<Entry> yVals1 = new ArrayList<Entry>();
		int i = 0;
		for(i = 0;i<pfsInfoList.size();i++){
			yVals1.add(new Entry(i, pfsInfoList.get(i).getInFlow()));
		}
		pfsInfoList = pfsInfoBeforeList;
		ArrayList<Entry> yVals2 = new ArrayList<Entry>();
		for(i = 0;i<pfsInfoList.size();i++){
			yVals2.add(new Entry(i, pfsInfoList.get(i).getInFlow()));
		}
		// After the first fill the two data sets are reused: only their values change, and both
		// notify calls make the chart recompute its range. Colours and labels set in the else
		// branch stay, and index 1 exists because that branch always builds two sets.
		if (dayChart.getData() != null &&
                dayChart.getData().getDataSetCount() > 0) {
            LineDataSet set1 = (LineDataSet) dayChart.getData().getDataSetByIndex(0);
            LineDataSet set2 = (LineDataSet) dayChart.getData().getDataSetByIndex(1);
            set1.setValues(yVals1);
            set2.setValues(yVals2);
            dayChart.getData().notifyDataChanged();
            dayChart.notifyDataSetChanged();
        } else {
        	//上条数据
        	LineDataSet set1 = new LineDataSet(yVals1, "当日客流");
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setColor(Color.RED);
            set1.setLineWidth(1f);
            set1.setCircleRadius(3f);
            set1.setFillAlpha(65);
            set1.setCircleColor(Color.RED);
            set1.setDrawCircleHole(false);
        	 //下条数据
            LineDataSet set2 = new LineDataSet(yVals2, "上周同期");
            set2.setAxisDependency(YAxis.AxisDependency.LEFT);
            set2.setColor(Color.parseColor("#FFBF0C"));
            set2.setCircleColor(Color.parseColor("#FFBF0C"));
            set2.setLineWidth(1f);
            set2.setCircleRadius(3f);
            set2.setFillAlpha(65);
            set2.setDrawCircleHole(false);
        	 LineData data = new LineData(set1,set2);
             data.setValueTextColor(Color.BLACK);
             data.setValueTextSize(9f);
             // With highlighting off, tapping a point does not mark it.
             data.setHighlightEnabled(false);
             dayChart.setData(data);
        }
	}
	
	/**
	 * 
	 * <Summary>
	 *         为 周、月 折线图填充数据
	 */
	private void setDayData(LineChart lineChart,List<PfsDayInfo> pfsInfoCurrList,List<PfsDayInfo> pfsInfoBeforeList){
		// Points are placed by list position, not by date, so the Nth day of one period lines up
		// with the Nth day of the other. The two lines can differ in length, for example 31 points
		// against 30 when the server returns one row per day.
		List<PfsDayInfo> pfsInfoList = pfsInfoCurrList;
		ArrayList<Entry> yVals1 = new ArrayList<Entry>();
		int i = 0;
		for(i = 0;i<pfsInfoList.size();i++){
			yVals1.add(new Entry(i, pfsInfoList.get(i).getInFlow()));
		}
		pfsInfoList = pfsInfoBeforeList;
		ArrayList<Entry> yVals2 = new ArrayList<Entry>();
		for(i = 0;i<pfsInfoList.size();i++){
			yVals2.add(new Entry(i, pfsInfoList.get(i).getInFlow()));
		}
		// Same reuse as in setHourData. The month or week labels are chosen by chart id only on
		// the first fill.
		if (lineChart.getData() != null &&
				lineChart.getData().getDataSetCount() > 0) {
			LineDataSet set1 = (LineDataSet) lineChart.getData().getDataSetByIndex(0);
			LineDataSet set2 = (LineDataSet) lineChart.getData().getDataSetByIndex(1);
			set1.setValues(yVals1);
			set2.setValues(yVals2);
			lineChart.getData().notifyDataChanged();
			lineChart.notifyDataSetChanged();
		} else {
        	LineDataSet set1;
        	if(lineChart.getId()==R.id.monthChart){
        		set1 = new LineDataSet(yVals1, "本月客流");
        	}else{
        		set1 = new LineDataSet(yVals1, "本周客流");
        	}
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setColor(Color.RED);
            set1.setCircleColor(Color.RED);
            set1.setLineWidth(1f);
            set1.setCircleRadius(3f);
            set1.setFillAlpha(65);
            set1.setDrawCircleHole(false);
        	//下条数据
            LineDataSet set2;
            if(lineChart.getId()==R.id.monthChart){
            	set2 = new LineDataSet(yVals2, "上月客流");
            }else{
            	set2 = new LineDataSet(yVals2, "上周客流");
            }
            set2.setAxisDependency(YAxis.AxisDependency.LEFT);
            set2.setColor(Color.parseColor("#FFBF0C"));
            set2.setCircleColor(Color.parseColor("#FFBF0C"));
            set2.setLineWidth(1f);
            set2.setCircleRadius(3f);
            set2.setFillAlpha(65);
            set2.setDrawCircleHole(false);
            LineData data = new LineData(set1,set2);
            data.setValueTextColor(Color.BLACK);
            data.setHighlightEnabled(false);
            data.setValueTextSize(9f);
            lineChart.setData(data);
		}
	}

	/**
	 * 获取客流数据 - 当日
	 * <Summary>
	 * @param mDate
	 * @param mDayString
	 */
	private void GetDayData(long mDate,String mDayString){
		// Captures the load this request belongs to. The reply is compared with loadGen to drop it
		// if a newer load has started.
		final int gen = loadGen;
		AsyncHttpClient client = new AsyncHttpClient();
		String url = ContentLink.URL_EZ_CAMERA_PFS_HOUR;
		RequestParams params = new RequestParams();
		// The access token is added only when it is set and non-empty. This endpoint uses a plain
		// AsyncHttpClient and has no 401 retry, unlike the week and month requests.
		if(EzvizApplication.accessToken != null && !"".equals(EzvizApplication.accessToken)){
			params.put("accessToken", EzvizApplication.accessToken);
		}
		params.put("deviceSerial", mDeviceInfo.getDeviceSerial());
		params.put("channelNo", 1);
		params.put("date", mDate);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] responseBody, Throwable error) {
				// A failed day request ends the chain: no comparison-day, week or month request is
				// sent, and the flags stay as they are until the next getData.
				error.printStackTrace();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] responseBody) {
				if(gen != loadGen) return;
				if(statusCode == 200){
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("code");
						String return_info = jsonObject.getString("msg");
						if("200".equals(return_status)){
							JSONArray arr = jsonObject.optJSONArray("data");
							// true means this is the selected-day reply; false means the
							// comparison-day reply. The second request is sent only from the first
							// reply, so the two cannot swap.
							if(isCurrDay){
								CurrDayInfoList = new ArrayList<>();
							}else{
								BeforeDayInfoList = new ArrayList<>();
							}
							int total = 0;//获取总流量数字调用
							if(arr!=null) {
								// Maps array position to the row's hourIndex. With rows for hours
								// 9 and 14 the map is {0=9, 1=14}; at i=14 containsValue is true,
								// getKey returns 1 and row 1 is read. Hours with no row become 0.
								// If two rows share an hour, only the one getKey meets first is
								// used.
								Map<Integer,Integer> map = new HashMap<>();
								for (int i = 0; i < arr.length(); i++) {
									JSONObject obj = arr.getJSONObject(i);
									int hourIndex = obj.optInt("hourIndex");
									map.put(i, hourIndex);
								}
								for (int i = 0; i < 24; i++) {
									PfsHourInfo pfsInfo = new PfsHourInfo();
									if (map.containsValue(i)) {
										JSONObject obj = arr.getJSONObject(getKey(map, i));
										float outFlow = Float.parseFloat(obj.optString("outFlow"));
										float inFlow = Float.parseFloat(obj.optString("inFlow"));
										pfsInfo.setHourIndex(i);
										pfsInfo.setInFlow(inFlow);
										// The total is truncated after each addition: inflows 2.5
										// and 3.5 give (int)2.5 = 2, then (int)5.5 = 5, not 6.
										total = (int) (total + inFlow);
									} else {
										pfsInfo.setHourIndex(i);
										pfsInfo.setInFlow(0);
									}
									if (isCurrDay) {
										CurrDayInfoList.add(pfsInfo);
									} else {
										BeforeDayInfoList.add(pfsInfo);
									}
								}
							}else{
								// With no data array all 24 hours are zero, so both lines still
								// have 24 points.
								for (int i = 0; i < 24; i++) {
									PfsHourInfo pfsInfo = new PfsHourInfo();
									pfsInfo.setHourIndex(i);
									pfsInfo.setInFlow(0);
									if (isCurrDay) {
										CurrDayInfoList.add(pfsInfo);
									} else {
										BeforeDayInfoList.add(pfsInfo);
									}
									total = 0;
								}
							}
							// The flag flips before the comparison request is sent, so that
							// request's reply fills BeforeDayInfoList.
							if(isCurrDay){
								//获取上周同期的数据
								isCurrDay = false;
								// The date from getDay(SelectedDay, 7, "-") is used both as the
								// timestamp for the request and as its string.
								long beforDate = CalendarUtil.getStringToDate(CalendarUtil.getDay(SelectedDay,7,"-"),"yyyy-MM-dd");
								String beforDayString = CalendarUtil.getDay(SelectedDay,7,"-");
								GetDayData(beforDate,beforDayString);
								// CurrDayNum is set before any week or month request exists. Those
								// requests are sent only from the second day reply, so they read
								// today's total, which is only taken from a load of the current day.
								if(CurrDay.equals(SelectedDay)){
									CurrDayNum = total;
								}
								// The displayed figure is the selected day's total, even when that
								// day is not today.
								tv_today_num.setText(total+"");
							}else{
								// Restores the flag for the next load. The week and month requests
								// go out together, and their separate flags keep the two chains
								// apart.
								isCurrDay = true;
								//生成图表数据数据
								setHourData(CurrDayInfoList,BeforeDayInfoList);
								dayChart.invalidate();
								//继续获取本周数据信息
								String[] weekDay = CalendarUtil.convertWeekByDate(SelectedDay);
								// convertWeekByDate supplies the week's start at index 0 and its
								// end at index 1. The same pair is sent as startDate and endDate.
								tv_week_title.setText("周客流统计("+weekDay[0]+"至"+weekDay[1]+")");
								GetWeekData(weekDay[0],weekDay[1]);
								//继续获取本月数据信息
								String month = CalendarUtil.getMonth(SelectedDay, "yyyy-MM-dd", "yyyy-MM");
								tv_month_title.setText("月客流统计("+month+")");
								GetMonthData(month);
							}
						}else{
							ToastUtils.showToast(PfsChartActivity.this, return_info);
						}
					} catch (JSONException e) {
						ToastUtils.showToast(PfsChartActivity.this, "获取日数据失败");
					}
				}
			}
		});
	}

	/**
	 * 
	 * <Summary>
	 *         获取客流数据 - 本周/上周
	 */
	private void GetWeekData(String mStartDate,String mEndDate){
		// Marks this request with the current load, as in GetDayData.
		final int gen = loadGen;
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/passengerflow/weekly.action";
		RequestParams params = new RequestParams();
		params.put("deviceSerial", mDeviceInfo.getDeviceSerial());
		params.put("startDate", mStartDate);
		params.put("endDate", mEndDate);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				if(gen != loadGen) return;
				// On a 401 the token is exchanged once and the request is sent again with the same
				// dates. The new request reads loadGen afresh, so it stays valid unless another
				// load starts.
				if(statusCode==401 && !weekDataRetried){
					weekDataRetried = true;
					//如果是401：重新获取一次token，调用自身
					AsyncHttpUtils.ExchangeToken(PfsChartActivity.this);
					GetWeekData(mStartDate,mEndDate);
				} else {
					weekDataRetried = false;
				}
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// The guard is cleared before the gen check, so even a stale reply frees it.
				weekDataRetried = false;
				if(gen != loadGen) return;
				if(statusCode == 200){
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("code");
						String return_info = jsonObject.getString("msg");
						if("200".equals(return_status)){
							JSONArray arr = jsonObject.optJSONArray("data");
							// true means the current-week reply; false means the previous-week
							// reply sent from the first one.
							if(isCurrWeek){
								CurrWeekInfoList = new ArrayList<>();
							}else{
								BeforeWeekInfoList = new ArrayList<>();
							}
							Boolean haveCurrDay = false;
							for(int i = 0;arr!=null && i<arr.length();i++){
								JSONObject obj = arr.getJSONObject(i);
								String date = obj.optString("date");
								float inFlow;
								// A row dated today takes CurrDayNum instead of the server inflow,
								// and haveCurrDay records that.
								if(!date.equals(CurrDay)){
									float outFlow = Float.parseFloat(obj.optString("outFlow"));
									inFlow = Float.parseFloat(obj.optString("inFlow"));
								}else{
									inFlow = CurrDayNum;
									haveCurrDay = true;
								}
								PfsDayInfo pfsInfo = new PfsDayInfo();
								pfsInfo.setDate(date);
								pfsInfo.setInFlow(inFlow);
								if(isCurrWeek){
									CurrWeekInfoList.add(pfsInfo);
								}else{
									BeforeWeekInfoList.add(pfsInfo);
								}
							}
							// If totalInFlow is absent, getInt throws JSONException. The week
							// toast then shows and no follow-up request is sent.
							int totalInFlow = jsonObject.getInt("totalInFlow");
							if(isCurrWeek){
								//获取上周数据
								isCurrWeek = false;
								// The previous week shifts both ends by getDay with 7 and "-", as
								// the comparison day does.
								GetWeekData(CalendarUtil.getDay(mStartDate,7,"-"),CalendarUtil.getDay(mEndDate,7,"-"));
								//更改本周客流数
								if(haveCurrDay){
									tv_currweek_info.setText(""+(CurrDayNum+totalInFlow));
								}else{
									tv_currweek_info.setText(""+totalInFlow);
								}
							}else{
								isCurrWeek = true;
								//生成周图表数据
								setDayData(weekChart,CurrWeekInfoList,BeforeWeekInfoList);
								//更改上周客流数
								tv_beforeweek_info.setText(""+totalInFlow);
								weekChart.invalidate();
							}
						}else{
							ToastUtils.showToast(PfsChartActivity.this, return_info);
						}
					} catch (JSONException e) {
						ToastUtils.showToast(PfsChartActivity.this, "获取周数据失败");
					}
				}
			}
		});
	}

	/**
	 * 
	 * <Summary>
	 *         获取客流数据 - 本月/上月
	 * @param mMonth
	 */
	private void GetMonthData(String mMonth){
		// Marks this request with the current load. It follows the same two-step pattern as
		// GetWeekData, and the comparison month comes from getBeforeMonth.
		final int gen = loadGen;
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/passengerflow/monthly.action";
		RequestParams params = new RequestParams();
		params.put("deviceSerial", mDeviceInfo.getDeviceSerial());
		params.put("month", mMonth);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				if(gen != loadGen) return;
				// One token exchange and one re-send with the same month, guarded by
				// monthDataRetried.
				if(statusCode==401 && !monthDataRetried){
					monthDataRetried = true;
					//如果是401：重新获取一次token，调用自身
					AsyncHttpUtils.ExchangeToken(PfsChartActivity.this);
					GetMonthData(mMonth);
				} else {
					monthDataRetried = false;
				}
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				monthDataRetried = false;
				if(gen != loadGen) return;
				if(statusCode == 200){
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("code");
						String return_info = jsonObject.getString("msg");
						if("200".equals(return_status)){
							JSONArray arr = jsonObject.optJSONArray("data");
							if(isCurrMonth){
								CurrMonthInfoList = new ArrayList<>();
							}else{
								BeforeMonthInfoList = new ArrayList<>();
							}
							Boolean haveCurrDay = false;
							for(int i = 0;arr!=null && i<arr.length();i++){
								JSONObject obj = arr.getJSONObject(i);
								String date = obj.optString("date");
								float inFlow;
								// Today's row uses CurrDayNum, as in the week data.
								if(!date.equals(CurrDay)){
									float outFlow = Float.parseFloat(obj.optString("outFlow"));
									inFlow = Float.parseFloat(obj.optString("inFlow"));
								}else{
									inFlow = CurrDayNum;
									haveCurrDay = true;
								}
								PfsDayInfo pfsInfo = new PfsDayInfo();
								pfsInfo.setDate(date);
								pfsInfo.setInFlow(inFlow);
								if(isCurrMonth){
									CurrMonthInfoList.add(pfsInfo);
								}else{
									BeforeMonthInfoList.add(pfsInfo);
								}
							}
							int totalInFlow = jsonObject.getInt("totalInFlow");
							if(isCurrMonth){
								//获取上月数据
								isCurrMonth = false;
								GetMonthData(CalendarUtil.getBeforeMonth(mMonth));
								//更改本月客流数
								if(haveCurrDay){
									tv_currmonth_info.setText(""+(CurrDayNum+totalInFlow));
								}else{
									tv_currmonth_info.setText(""+totalInFlow);
								}
							}else{
								isCurrMonth = true;
								//生成月图表数据
								setDayData(monthChart,CurrMonthInfoList,BeforeMonthInfoList);
								//更改上月客流数
								tv_beforemonth_info.setText(""+totalInFlow);
								monthChart.invalidate();
							}
						}else{
							ToastUtils.showToast(PfsChartActivity.this, return_info);
						}
					} catch (JSONException e) {
						ToastUtils.showToast(PfsChartActivity.this, "获取月数据失败");
					}
				}
			}
		});
	}
	
	/**
	 * One hour slot. GetDayData sets hourIndex and inFlow, and setHourData reads only inFlow.
	 */
	private class PfsHourInfo{
		int hourIndex;
		float outFlow;
		float inFlow;
		public int getHourIndex() {
			return hourIndex;
		}
		public void setHourIndex(int hourIndex) {
			this.hourIndex = hourIndex;
		}
		public float getOutFlow() {
			return outFlow;
		}
		public void setOutFlow(float outFlow) {
			this.outFlow = outFlow;
		}
		public float getInFlow() {
			return inFlow;
		}
		public void setInFlow(float inFlow) {
			this.inFlow = inFlow;
		}
	}

	/**
	 * One day row. The date string is stored, but the charts place points by list position.
	 */
	private class PfsDayInfo{
		String date;
		float outFlow;
		float inFlow;
		public String getDate() {
			return date;
		}
		public void setDate(String date) {
			this.date = date;
		}
		public float getOutFlow() {
			return outFlow;
		}
		public void setOutFlow(float outFlow) {
			this.outFlow = outFlow;
		}
		public float getInFlow() {
			return inFlow;
		}
		public void setInFlow(float inFlow) {
			this.inFlow = inFlow;
		}
	}
	
	/**
	 * Required by OnChartValueSelectedListener, which is registered on all three charts in
	 * onCreate. Selection does nothing here.
	 */
	@Override  
    public void onValueSelected(Entry e, Highlight h) {}


	@Override  
    public void onNothingSelected() {}

	/**
	 * 根据value值获取key值
	 * @param map
	 * @param value
	 * @return
	 */
	public static int getKey(Map map, int value) {
		// Scans the entries in iteration order and returns the key of the first value equal to
		// value, or 0 when none matches. Because 0 is also a valid key, GetDayData checks
		// containsValue first. The int is boxed to Integer, so equals matches the map's Integer
		// values.
		int k = 0;
		Set set = map.entrySet();
		Iterator iterator = set.iterator();
		ArrayList result =new ArrayList();
		while (iterator.hasNext())
		{
			Map.Entry mapentry = (Map.Entry) iterator.next();
			if (mapentry.getValue().equals(value)) {
				k = (int) mapentry.getKey();
				break;
			}
		}
		return k;
	}
}
