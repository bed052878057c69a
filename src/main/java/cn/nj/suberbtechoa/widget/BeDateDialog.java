/*
 * Shows a date-range filter dialog anchored to the bottom of the screen. It offers preset ranges
 * (today, yesterday, this week, last week, this month, last month) and a custom mode, where start
 * and end are picked from an inline calendar or a TimePickerDialog. A caller first passes the
 * initial start and end text and a status code through setDate. initView then highlights the
 * matching preset and feeds both strings through setBeginTime and setEndTime, the same checks
 * every picked value goes through. Only values that pass those checks reach the text fields, and
 * the search button hands both texts and the status code to the DateSelected callback.
 */
package cn.nj.suberbtechoa.widget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.CalendarUtil;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.datepicker.cons.DPMode;
import cn.nj.suberbtechoa.widget.datepicker.views.DatePicker;
import cn.nj.suberbtechoa.widget.pickview.TimePickerDialog;
import cn.nj.suberbtechoa.widget.pickview.data.Type;
import cn.nj.suberbtechoa.widget.pickview.listener.OnDateSetListener;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BeDateDialog extends DialogFragment implements View.OnClickListener {
	private RelativeLayout rllStartTime;
	RelativeLayout rllEndTime;
	TextView txtEndTime,txtStartTime;
	/**
	 * sf parses and formats every value the pickers produce, and also the values in the limit
	 * comparison; setFormat replaces it.
	 */
	SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	SimpleDateFormat sf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private ImageView iv_begin_jt,iv_end_jt;
	private TextView tv_month,tv_today,tv_week,tv_yesterday,tv_last_week,tv_last_month,tv_zdy;
	private RelativeLayout rll_cancel;
	RelativeLayout rllSearch;
	/**
	 * Millisecond values that seed the TimePickerDialog for start and end. onCreate sets both to
	 * the current time, and each picker callback stores its latest choice.
	 */
	long gLBeginTime = 0;
	long gLEndTime = 0;
	/**
	 * Initial start and end text from setDate, checked and shown when initView runs.
	 */
	String gBeginTime;
	String gEndTime;
	/**
	 * isCal picks the inline calendar over the TimePickerDialog in custom mode. isSelectToday
	 * makes the current time, rather than yesterday, the latest allowed value and the end of this
	 * week and this month.
	 */
	private boolean isCal,isSelectToday;
	public void setDateSelected(DateSelected dateSelected) {
		this.dateSelected = dateSelected;
	}
	private DateSelected dateSelected;
	private CalendarUtil calendarUtil;
	/**
	 * Tells the inline calendar's listener whether a pick belongs to the start or end field; it is
	 * set just before the calendar opens.
	 */
	boolean isBeginTime;
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Activity dialog = getActivity();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// isCal is reset to true here, so a setIsCal call only takes effect once onCreate has run.
		isCal = true;
		calendarUtil= new CalendarUtil();
		Date date = new Date();
		// Formatting the current time to whole seconds and parsing it back drops the milliseconds,
		// so both seeds start at the current second.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String strCurTime = format.format(date);
		try {
			gLBeginTime=  format.parse(strCurTime).getTime();
			gLEndTime= format.parse(strCurTime).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	private String format = "yyyy-MM-dd HH:mm";
	private String format2 = "yyyy-MM-dd HH:mm";
	/**
	 * Replaces the parse pattern and picks the TimePickerDialog type from it: HH:mm or HH:mm:ss
	 * give hours and minutes, yyyy-MM-dd gives year-month-day, yyyy-MM gives year-month; any other
	 * pattern keeps the previous type, Type.ALL by default.
	 */
	public void setFormat(String string) {
		this.format = string;
		sf= new SimpleDateFormat(string);
		if("HH:mm".equals(string)|| "HH:mm:ss".equals(string)) {
			type = Type.HOURS_MINS;
		}else if("yyyy-MM-dd".equals(string)) {
			type = Type.YEAR_MONTH_DAY;
		}else if("yyyy-MM".equals(string)) {
			type = Type.YEAR_MONTH;
		}
	}
	/**
	 * format2, together with format, decides whether a date-only pick gets a time appended in
	 * setBeginTime and setEndTime.
	 */
	public void setShowFormat(String string) {
		this.format2=  string;
		sf2= new SimpleDateFormat(string);
	}
	public void setIsCal(boolean b) {
		this.isCal = b;
	}
	public void setSelectToday(boolean isSelectToday) {
		this.isSelectToday = isSelectToday;
	}
	@Override
	public void onResume() {
		super.onResume();
		int dimensionPixelSize = getResources().getDimensionPixelSize(R.dimen.picker_height);
		Window dialogWindow = getDialog().getWindow();
		// Stretches the dialog window over the whole screen with its content at the bottom.
		dialogWindow.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		dialogWindow.setGravity(Gravity.BOTTOM);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The dialog cancels on back or an outside touch; its content comes from initView.
		Dialog dialog = new Dialog(getActivity(), R.style.Dialog_NoTitle);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(initView());
		return dialog;
	}

	View initView() {
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_bedate, null);//窗口布局
		rllStartTime = (RelativeLayout) view.findViewById(R.id.rll_start_time);
		txtStartTime=(TextView) view.findViewById(R.id.txt_start_time);
		rllStartTime.setOnClickListener(this);
		rllEndTime = (RelativeLayout) view.findViewById(R.id.rll_end_time);
		rllEndTime.setOnClickListener(this);
		txtEndTime=(TextView) view.findViewById(R.id.txt_end_time);
		iv_begin_jt = (ImageView) view.findViewById(R.id.iv_begin_jt);
		iv_end_jt = (ImageView) view.findViewById(R.id.iv_end_jt);
		tv_last_week = (TextView) view.findViewById(R.id.tv_last_week);
		tv_week = (TextView) view.findViewById(R.id.tv_week);
		tv_yesterday = (TextView) view.findViewById(R.id.tv_yesterday);
		tv_today = (TextView) view.findViewById(R.id.tv_today);
		tv_month = (TextView) view.findViewById(R.id.tv_month);
		tv_last_month = (TextView) view.findViewById(R.id.tv_last_month);
		tv_zdy = (TextView) view.findViewById(R.id.tv_zdy);
		tv_last_week.setOnClickListener(this);
		tv_week.setOnClickListener(this);
		tv_yesterday.setOnClickListener(this);
		tv_today.setOnClickListener(this);
		tv_month.setOnClickListener(this);
		tv_last_month.setOnClickListener(this);
		tv_zdy.setOnClickListener(this);
		rllSearch=(RelativeLayout) view.findViewById(R.id.rll_srch);
		rllSearch.setOnClickListener(this);
		rll_cancel = (RelativeLayout) view.findViewById(R.id.rll_cancel);
		rll_cancel.setOnClickListener(this);
		
		// The edit arrows show only in custom mode "6"; in the other modes the start and end rows
		// ignore taps.
		if(!"6".equals(timeType)) {
			iv_begin_jt.setVisibility(View.INVISIBLE);
			iv_end_jt.setVisibility(View.INVISIBLE);
		}
		initPickDate(view);
		seachStatus();
		// Any status other than "0" to "5", including null, highlights the custom option.
		if("0".equals(timeType)){
			tv_today.setTextColor(getResources().getColor(R.color.blue_text));
		}else if("1".equals(timeType)){
			tv_yesterday.setTextColor(getResources().getColor(R.color.blue_text));
		}else if("2".equals(timeType)){
			tv_week.setTextColor(getResources().getColor(R.color.blue_text));
		}else if("3".equals(timeType)){
			tv_last_week.setTextColor(getResources().getColor(R.color.blue_text));
		}else if("4".equals(timeType)){
			tv_month.setTextColor(getResources().getColor(R.color.blue_text));
		}else if("5".equals(timeType)){
			tv_last_month.setTextColor(getResources().getColor(R.color.blue_text));
		}else{
			tv_zdy.setTextColor(getResources().getColor(R.color.blue_text));
		}

		// The initial strings pass the same checks as picked values, so a rejected one shows a
		// toast and leaves its field empty.
		boolean b = true;
		if(b){
			setBeginTime(gBeginTime);
			setEndTime(gEndTime);
		}
		return view;
	}
	private DatePicker datepicker;
	private boolean isShowPickerDate;
	Type type = Type.ALL;
	private void initPickDate(View view) {
		//获取日历实例
		Calendar cal = Calendar.getInstance();
		//获取年月
		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH counts from zero, so adding 1 gives the 1 to 12 month passed to the
		// calendar.
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);

		String s = year + "" +"-"+ month + ""+"-" + day + "";

		//创建日期选择视图
		datepicker = (DatePicker) view.findViewById(R.id.popwin_filter_date);
		datepicker.setDate(year, month );
		datepicker.setMode(DPMode.SINGLE);
		// The picked date arrives as text, is reparsed as yyyy-MM-dd and reformatted with sf, then
		// goes to the start or end field according to isBeginTime.
		datepicker.setOnDatePickedListener(new DatePicker.OnDatePickedListener() {

			@Override
			public void onDatePicked(String date) {

				 String text = getDateToString(date);
					if(isBeginTime) {
						setBeginTime(text);
					}else {
						setEndTime(text);
					}
			}
		});
		// The calendar starts hidden until a custom row is tapped.
		closeDatepicker();
	}
	private String timeType;
	/**
	 * Must be called before the view is built, since initView reads all three values; status is a
	 * preset code from "0" to "6".
	 */
	public void setDate(String gBeginTime2, String gEndTime2, String status) {
		timeType = status;
		gBeginTime = gBeginTime2;
		gEndTime = gEndTime2;

	}
	/**
	 * Resets every preset label to the normal colour so that only one is highlighted afterwards.
	 */
	private void seachStatus() {
		tv_last_week.setTextColor(getResources().getColor(R.color.systitle));
		tv_week.setTextColor(getResources().getColor(R.color.systitle));
		tv_yesterday.setTextColor(getResources().getColor(R.color.systitle));
		tv_today.setTextColor(getResources().getColor(R.color.systitle));
		tv_month.setTextColor(getResources().getColor(R.color.systitle));
		tv_last_month.setTextColor(getResources().getColor(R.color.systitle));
		tv_zdy.setTextColor(getResources().getColor(R.color.systitle));
	}

	/**
	 * Accepts text for the start field only if it passes three checks in order. It must be no
	 * later than the limit (now formatted with sf, or yesterday from getyd when isSelectToday is
	 * false). It must pass onlySameAndSmall against a non-empty end field, and it must lie within
	 * 30 days of that end. Each failure shows a toast and leaves the field and calendar as they
	 * were.
	 */
	private void setBeginTime(String text) {
		Date date = new Date();
		String now = sf.format(date);
		String yd = calendarUtil.getyd(null).trim();
		String time;
		if(isSelectToday) {
			time=now;
		}else {
			time=yd;
		}
		// dateTimeCompare is true when the limit is earlier than text, meaning text is too late.
		boolean bResult = dateTimeCompare(time,text);

		if (bResult) {
			ToastUtils.showToast(getActivity(),"不能大于"+ (isSelectToday? "当前":"昨日")+"时间!");
		} else {
			// When the parse pattern is date-only but the shown pattern has a time, a bare date
			// gets 00:00 so the start covers its whole day. This happens after the limit check.
			if(("yyyy-MM-dd".equals(format)&&"yyyy-MM-dd HH:mm:ss".equals(format2)
					)||("yyyy-MM-dd".equals(format)&&"yyyy-MM-dd HH:mm".equals(format2))) {
				if(text.split(" ").length==1){
					text=text+" 00:00";
				}
			}

			if (!(TextUtils.isEmpty(txtEndTime.getText().toString()))) {

				boolean bResult2 = CalendarUtil.onlySameAndSmall(txtEndTime.getText().toString(), text, format);

				if (!bResult2) {
					ToastUtils.showToast(getActivity(),"开始时间不能大于结束时间!");
					return;
				}

			}
			if (!(TextUtils.isEmpty(txtEndTime.getText().toString()))) {
				long minithes = CalendarUtil.getMinithes(txtEndTime.getText().toString(), text,format);
				// The getMinithes result divided by 60 and then 24 is compared with 30: 43200
				// gives exactly 30.0 and is accepted, 44640 gives 31.0 and is rejected.
				double dat =((double)minithes/60)/24;
				if (dat > 30) {
					ToastUtils.showToast(getActivity(),"时间跨度不能超过30天!");
				}else {
					txtStartTime.setText(text);
					closeDatepicker();
				}
			}else {
				txtStartTime.setText(text);
				closeDatepicker();
			}

		}

	}
	/**
	 * Mirrors setBeginTime for the end field: it checks against a non-empty start with
	 * onlySameAndBig and measures the span from that start to text.
	 */
	private void setEndTime(String text) {
		Date date = new Date();
		String now = sf.format(date);
		String yd = calendarUtil.getyd(null).trim();
		String time;
		if(isSelectToday) {
			time=now;
		}else {
			time=yd;
		}
		boolean bResult = dateTimeCompare(time,text);

		if (bResult) {
			ToastUtils.showToast(getActivity(),"不能大于"+ (isSelectToday? "当前":"昨日")+"时间!");
		} else {
if(("yyyy-MM-dd".equals(format)&&"yyyy-MM-dd HH:mm:ss".equals(format2)
		)||("yyyy-MM-dd".equals(format)&&"yyyy-MM-dd HH:mm".equals(format2))) {
	// A bare date equal to today's date formatted with sf gets the current HH:mm, so the end stops
	// at the present moment. Any other date gets 23:59 to include its whole day.
	if (text.split(" ").length == 1) {
		if(sf.format(date).equals(text)) {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			text = text +" " + sdf.format(date);
		}else {
			text = text + " 23:59";
		}
	}
}

			if (!(TextUtils.isEmpty(txtStartTime.getText().toString()))) {

				boolean bResult2 = CalendarUtil.onlySameAndBig( txtStartTime.getText().toString(), text,format);

				if (!bResult2) {
					ToastUtils.showToast(getActivity(),"开始时间不能大于结束时间!");
					return;
				}

			}
			if (!(TextUtils.isEmpty(txtStartTime.getText().toString()))) {
				long minithes = CalendarUtil.getMinithes(text, txtStartTime.getText().toString(),format);
				double dat =((double)minithes/60)/24;
				if (dat > 30) {
					ToastUtils.showToast(getActivity(),"时间跨度不能超过30天!");
				}else {
					txtEndTime.setText(text);
					closeDatepicker();
				}
			}else {
				txtEndTime.setText(text);
				closeDatepicker();
			}

		}

	}
	/**
	 * isShowPickerDate follows the calendar's visibility, and onClick reads it so an open calendar
	 * is not reopened.
	 */
	private void closeDatepicker() {
		datepicker.setVisibility(View.GONE);
		isShowPickerDate = false;
	}
	private void openDatepicker() {
		datepicker.setVisibility(View.VISIBLE);
		isShowPickerDate = true;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.rll_cancel:
				dismiss();
				break;

			case R.id.rll_start_time:
				// The start row acts only in custom mode. With isCal false it opens a
				// TimePickerDialog seeded from gLBeginTime; the millis are stored before
				// validation, so even a rejected pick becomes the next seed.
				if("6".equals(timeType)) {

					if (!isCal) {
						TimePickerDialog mDialogHourMinute = new TimePickerDialog.Builder()
								.setType(type)
								.setCurrentMillseconds(gLBeginTime)
								.setCallBack(new OnDateSetListener() {
									@Override
									public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
										gLBeginTime = millseconds;
										String text = getDateToString(millseconds);
											setBeginTime(text);
									}
								})
								.build();

						mDialogHourMinute.show(getActivity().getSupportFragmentManager(), "all");
					} else {
						// The calendar opens only if hidden, and isBeginTime is set first so its
						// listener fills the start field.
						if (!isShowPickerDate) {
							isBeginTime=true;
							openDatepicker();
						}
					}
				
				}
				break;
			case R.id.rll_end_time:
				if("6".equals(timeType)) {
					if (!isCal) {
						TimePickerDialog mDialogHourMinute2 = new TimePickerDialog.Builder()
								.setType(type)
								.setCurrentMillseconds(gLEndTime)
								.setCallBack(new OnDateSetListener() {
									@Override
									public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
										gLEndTime = millseconds;
										String text = getDateToString(millseconds);
										setEndTime(text);
									}
								})
								.build();

						mDialogHourMinute2.show(getActivity().getSupportFragmentManager(), "all2");
					} else {
						if (!isShowPickerDate) {
							isBeginTime=false;
							openDatepicker();
						}
					}

				
				}
				break;
			// Each preset closes the calendar, records its code and fills the fields through
			// selectSeach, which skips the checks in setBeginTime and setEndTime.
			case R.id.tv_last_week://上周
				closeDatepicker();
				timeType="3";
				selectSeach(R.id.tv_last_week);
				break;
			case R.id.tv_week://本周
				closeDatepicker();
				timeType="2";
				selectSeach(R.id.tv_week);
				break;

			case R.id.tv_yesterday://昨日
				closeDatepicker();
				timeType="1";
				selectSeach(R.id.tv_yesterday);
				break;
			case R.id.tv_today://今日
				closeDatepicker();
				timeType="0";
				selectSeach(R.id.tv_today);
				break;
			case R.id.tv_month://本月
				closeDatepicker();
				timeType="4";
				selectSeach(R.id.tv_month);
				break;
			case R.id.tv_last_month://上月
				closeDatepicker();
				timeType="5";
				selectSeach(R.id.tv_last_month);
				break;
				
			case R.id.tv_zdy://自定义
				closeDatepicker();
				timeType="6";
				selectSeach(R.id.tv_zdy);
				break;
			case R.id.rll_srch:

				// Search needs both fields non-empty. The callback set through setDateSelected is
				// then called without a null check, after the dialog is dismissed.
				if("".equals(txtStartTime.getText().toString()) ||"".equals(txtEndTime.getText().toString())){
					return;
				}
				dismiss();
				dateSelected.onSelected( txtStartTime.getText().toString().trim(), txtEndTime.getText().toString().trim(), timeType );
				break;
		}
	}

	/**
	 * Highlights the chosen preset and writes its range straight into both fields. The arrows are
	 * hidden except in custom mode, which clears both fields for manual picking.
	 */
	private void selectSeach(int id) {

		seachStatus();
		iv_begin_jt.setVisibility(View.INVISIBLE);
		iv_end_jt.setVisibility(View.INVISIBLE);
		String strTimeBegin,strTimeEnd;

		switch (id) {
			case R.id.tv_last_month:
				tv_last_month.setTextColor(getResources().getColor(R.color.blue_text));
				strTimeBegin = calendarUtil.getPreviousMonthFirst();
				strTimeEnd = calendarUtil.getPreviousMonthEnd();
				txtStartTime.setText(strTimeBegin);
				txtEndTime.setText(strTimeEnd);
				break;
			case R.id.tv_last_week:
				tv_last_week.setTextColor(getResources().getColor(R.color.blue_text));
				int weekNum2 = CalendarUtil.getWeekOfDate(new Date());
				// A 0 from getWeekOfDate is treated as 7. The range then runs from getDay(-(w+6))
				// to getDay(-w): with w at 3 that is -9 to -3, seven days inclusive.
				if(weekNum2==0){
					weekNum2= 7;
				}
				strTimeBegin = CalendarUtil.getDay(-(weekNum2 +7-1));
				strTimeEnd = CalendarUtil.getDay(-weekNum2);
				txtStartTime.setText(strTimeBegin);
				txtEndTime.setText(strTimeEnd);
				break;
			case R.id.tv_month:
				tv_month.setTextColor(getResources().getColor(R.color.blue_text));
				strTimeBegin = calendarUtil.getFirstDayOfMonth();
				// This month ends today when isSelectToday is set, otherwise yesterday.
				strTimeEnd = isSelectToday?calendarUtil.getNowTime("yyyy-MM-dd"):calendarUtil.getyd(null).trim();
				txtStartTime.setText(strTimeBegin);
				txtEndTime.setText(strTimeEnd);
				break;
			case R.id.tv_zdy:
				tv_zdy.setTextColor(getResources().getColor(R.color.blue_text));

			iv_begin_jt.setVisibility(View.VISIBLE);
			iv_end_jt.setVisibility(View.VISIBLE);
				txtStartTime.setText("");
				txtEndTime.setText("");
				break;
			case R.id.tv_today:
				tv_today.setTextColor(getResources().getColor(R.color.blue_text));
				strTimeBegin = calendarUtil.getNowTime("yyyy-MM-dd");
				strTimeEnd = calendarUtil.getNowTime("yyyy-MM-dd");
				txtStartTime.setText(strTimeBegin);
				txtEndTime.setText(strTimeEnd);
				break;
			case R.id.tv_week:
				tv_week.setTextColor(getResources().getColor(R.color.blue_text));
				int weekNum = CalendarUtil.getWeekOfDate(new Date());
				if(weekNum==0){
					weekNum= 7;
				}
				// Unless w is 1 or isSelectToday is set, w drops by one. With w at 3, the start is
				// getDay(-3) when today is allowed and getDay(-2) otherwise, and the end is today
				// or yesterday.
				if(weekNum!=1 && !isSelectToday){
					weekNum -=1;
				}
				strTimeBegin = CalendarUtil.getDay(-weekNum);
				strTimeEnd = isSelectToday?calendarUtil.getNowTime("yyyy-MM-dd"):calendarUtil.getyd(null).trim();
				txtStartTime.setText(strTimeBegin);
				txtEndTime.setText(strTimeEnd);
				break;
			case R.id.tv_yesterday:
				tv_yesterday.setTextColor(getResources().getColor(R.color.blue_text));
				strTimeBegin =  calendarUtil.getyd(null).trim();
				strTimeEnd =strTimeBegin;
				txtStartTime.setText(strTimeBegin);
				txtEndTime.setText(strTimeEnd);
				break;

		}
	}
	/**
	 * Formats picker millis with sf, so the text matches the pattern that the checks parse with.
	 */
	public String getDateToString(long time) {
		Date d = new Date(time);
		return sf.format(d);
	}
	/**
	 * Reparses calendar text as yyyy-MM-dd and reformats it with the field sf, since the local sf
	 * shadows it; text that cannot be parsed falls back to the current time.
	 */
	public String getDateToString(String text) {
		SimpleDateFormat  sf = new SimpleDateFormat("yyyy-MM-dd");
		Date date;
		try {
			date = sf.parse(text);
		} catch (ParseException e) {
			e.printStackTrace();
			date = new Date();
		}
		return this.sf.format(date);
	}





	/**
	 * Receives the trimmed start text, the trimmed end text and the preset code when search is
	 * pressed.
	 */
	public interface DateSelected {
		void onSelected(String minicodeb, String minicodee, String status);
	}



 	/**
 	 * Returns true only when both strings parse with sf and the first is strictly earlier. Equal
 	 * times or a parse failure give false, so a value that cannot be parsed passes the limit check
 	 * in setBeginTime and setEndTime.
 	 */
 	private boolean dateTimeCompare(String strDate1, String strDate2 ) {

 		boolean bResult = false;

 		try {
 			Date dt1 = sf.parse(strDate1);
 			Date dt2 = sf.parse(strDate2);
 			if (dt1.getTime() < dt2.getTime()) {
 				bResult = true;
 			} else {
 				bResult = false;
 			}
 		} catch (java.text.ParseException e) {
 			e.printStackTrace();
 		}

 		return bResult;
 	}
}
