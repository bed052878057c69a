/*
 * Lets the user switch clock-in and clock-out reminders on or off, pick their times and choose the
 * weekdays they repeat on. On save it writes all of this to the "alarm_setting" preferences and
 * reschedules two daily alarms. initView loads those preferences into fields, switch states and
 * labels. onClick opens the time pickers and a weekday dialog that update those fields, and its
 * save branch validates, commits, then cancels and re-sets the alarms. A connectivity receiver is
 * registered in initView and unregistered in onDestroy, so the two calls must stay paired.
 */
package cn.nj.suberbtechoa.timechk;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.AlarmUtils;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.SwitchButton;
import cn.nj.suberbtechoa.widget.pickview.TimePickerDialog;
import cn.nj.suberbtechoa.widget.pickview.data.Type;
import cn.nj.suberbtechoa.widget.pickview.listener.OnDateSetListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RemindActivity extends FragmentActivity implements View.OnClickListener{
	RelativeLayout rllBeginTime,rllEndTime,rllWeek,rllSave;
	TextView txtBeginTime,txtEndTime,txtWeek;
	/**
	 * bOpenOrClose0 follows the master switch sb, bOpenOrClose follows sb_shangban and
	 * bOpenOrClose2 follows sb_xiaban. The listeners keep them in step, but save reads the
	 * switches directly.
	 */
	boolean bOpenOrClose,bOpenOrClose2,bOpenOrClose0;
	SwitchButton sb,sb_shangban,sb_xiaban;
	LinearLayout llayoutSet2;

	NetReceiver mReceiver = new NetReceiver();
	IntentFilter mFilter = new IntentFilter();

	/**
	 * Parses and formats only hour and minute. A stored "08:30" becomes 08:30 on 1 January 1970 in
	 * the local time zone, and getDateToString turns it back into "08:30".
	 */
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat sf = new SimpleDateFormat("HH:mm");

	/**
	 * Stays 0 when no time is stored. Parsing "" throws, and each time is parsed on its own.
	 */
	long gLBeginTime = 0;
	long gLEndTime = 0;
	/**
	 * One slot per weekday in choice order, where 0 is Monday and 6 is Sunday. The slot holds 1
	 * when that day repeats and 0 when it does not.
	 */
	int[] iWeekArr= new int[7];
	
	String[] choice={"周一","周二","周三","周四","周五","周六","周日"};
	int iChoiceLen = 7;
	/**
	 * isCheck holds the confirmed day choices that save writes out. bCheckItems is the working
	 * copy the weekday dialog edits, so cancelling the dialog leaves isCheck untouched.
	 */
	boolean[] isCheck = new boolean[iChoiceLen];
	boolean[] bCheckItems = new boolean[iChoiceLen];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_remind);
		initView();
	}
	
	private void initView(){
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered once per creation and released in onDestroy.
		registerReceiver(mReceiver, mFilter);
		
		SharedPreferences sp = getSharedPreferences("alarm_setting", MODE_PRIVATE);
		bOpenOrClose0 = sp.getBoolean("alarm_open_close0", false);
		bOpenOrClose = sp.getBoolean("alarm_open_close", false);
		bOpenOrClose2 = sp.getBoolean("alarm_open_close2", false);

		String strBeginTime = sp.getString("alarm_begin_time", "");
		String strEndTime = sp.getString("alarm_end_time", "");
		try {
			gLBeginTime = sf.parse(strBeginTime).getTime();
		} catch (ParseException e) {//字符串转long
			e.printStackTrace();
		}
		try {
			gLEndTime = sf.parse(strEndTime).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RemindActivity.this.finish();
			}
		});

		rllSave = (RelativeLayout) findViewById(R.id.rll_save);
		rllSave.setOnClickListener(this);
		sb = (SwitchButton) findViewById(R.id.sb_on_off);
		sb_shangban = (SwitchButton) findViewById(R.id.sb_shangban);
		sb_xiaban = (SwitchButton) findViewById(R.id.sb_xiaban);
		llayoutSet2 = (LinearLayout) findViewById(R.id.ll_set_type_2);

		rllBeginTime = (RelativeLayout) findViewById(R.id.rll_begin_time);
		rllBeginTime.setOnClickListener(this);
		txtBeginTime = (TextView) findViewById(R.id.tv_begin_time);
		txtBeginTime.setText(strBeginTime);

		rllEndTime = (RelativeLayout) findViewById(R.id.rll_end_time);
		rllEndTime.setOnClickListener(this);
		txtEndTime = (TextView) findViewById(R.id.tv_end_time);
		txtEndTime.setText(strEndTime);
		
		// This only turns the master switch on. When the stored flag is false, sb and llayoutSet2
		// keep their layout defaults.
		if(bOpenOrClose0){
			sb.setChecked(true);
			llayoutSet2.setVisibility(View.VISIBLE);
		}
		if(bOpenOrClose){
			sb_shangban.setChecked(true);
			rllBeginTime.setVisibility(View.VISIBLE);
		} else {
			sb_shangban.setChecked(false);
			rllBeginTime.setVisibility(View.GONE);
		}
		if(bOpenOrClose2){
			sb_xiaban.setChecked(true);
			rllEndTime.setVisibility(View.VISIBLE);
		} else {
			sb_xiaban.setChecked(false);
			rllEndTime.setVisibility(View.GONE);
		}
		// Each switch listener sets its flag and shows or hides the rows it governs. A hidden row
		// cannot be tapped until its switch is turned on.
		sb.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SwitchButton buttonView,boolean isChecked) {
				if(isChecked) {
					bOpenOrClose0 = true;
					llayoutSet2.setVisibility(View.VISIBLE);
				} else {
					bOpenOrClose0 = false;
					llayoutSet2.setVisibility(View.GONE);
				}
			}
		});
		
		sb_shangban.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SwitchButton buttonView,boolean isChecked) {
				if(isChecked) {
					bOpenOrClose = true;
					rllBeginTime.setVisibility(View.VISIBLE);
				} else {
					bOpenOrClose = false;
					rllBeginTime.setVisibility(View.GONE);
				}
			}
		});
		
		sb_xiaban.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SwitchButton buttonView,boolean isChecked) {
				if(isChecked) {
					bOpenOrClose2 = true;
					rllEndTime.setVisibility(View.VISIBLE);
				} else {
					bOpenOrClose2 = false;
					rllEndTime.setVisibility(View.GONE);
				}
			}
		});

		rllWeek = (RelativeLayout) findViewById(R.id.rll_repeat_setting);
		rllWeek.setOnClickListener(this);
		txtWeek = (TextView) findViewById(R.id.tv_repeat_setting);
		// With no stored values, Monday to Friday are on and Saturday and Sunday are off.
		isCheck[0] = sp.getBoolean("alarm_week_0", true);
		isCheck[1] = sp.getBoolean("alarm_week_1", true);
		isCheck[2] = sp.getBoolean("alarm_week_2", true);
		isCheck[3] = sp.getBoolean("alarm_week_3", true);
		isCheck[4] = sp.getBoolean("alarm_week_4", true);
		isCheck[5] = sp.getBoolean("alarm_week_5", false);
		isCheck[6] = sp.getBoolean("alarm_week_6", false);

		// Builds a label from the checked days with a trailing comma, such as "周一,周二,", and fills
		// iWeekArr to match.
		String strSelected = "";
		for(int i=0,len=iChoiceLen;i<len;i++){
			if(isCheck[i]){
				strSelected += choice[i]+",";
				iWeekArr[i] = 1;
			} else {
				iWeekArr[i]=0;
			}
		}
		// A label saved earlier takes priority, and the one just built is only the fallback when
		// nothing was saved.
		String strWeekRepeat = sp.getString("alarm_week_repeat",strSelected);
		txtWeek.setText(strWeekRepeat);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rll_begin_time:
			{  //开始时间
				TimePickerDialog mDialogHourMinute = new TimePickerDialog.Builder()
				.setType(Type.HOURS_MINS)
				.setCurrentMillseconds(gLBeginTime)
				.setCallBack(new OnDateSetListener() {
					@Override
					public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
						// The picked time stays only in this field and the label. It reaches
						// preferences only when the user saves.
						gLBeginTime = millseconds;
						String text = getDateToString(millseconds);
						txtBeginTime.setText(text);
					}
				}).build();
				mDialogHourMinute.show(getSupportFragmentManager(), "hour_minute");
			}
			break;
		case R.id.rll_end_time:
			{ //结束时间
				TimePickerDialog mDialogHourMinute2 = new TimePickerDialog.Builder()
				.setType(Type.HOURS_MINS)
				.setCurrentMillseconds(gLEndTime)
				.setCallBack(new OnDateSetListener() {
					@Override
					public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
						gLEndTime = millseconds;
						String text = getDateToString(millseconds);
						txtEndTime.setText(text);
					}
				}).build();
				mDialogHourMinute2.show(getSupportFragmentManager(), "hour_minute");
			}
			break;
		case R.id.rll_repeat_setting:
			{ //重复设置
				AlertDialog.Builder builder =new AlertDialog.Builder(this,
						 R.style.Theme_Transparent);
				View mTitleView2 = LayoutInflater.from(this).inflate(R.layout.title_view_2, null);
				
				builder.setCustomTitle(mTitleView2);
				
				// The working copy is reloaded from iWeekArr each time the dialog opens, so ticks
				// left by a cancelled dialog are dropped.
				for(int i=0,len=iChoiceLen;i<len;i++){
					bCheckItems[i] = (iWeekArr[i] == 1);
				}
				
				builder.setMultiChoiceItems(choice, bCheckItems, new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						if (isChecked){
							bCheckItems[which] = true;
						}else if(!isChecked){
							bCheckItems[which] = false;
						}
					}
				});
				builder.setNegativeButton("取消", null);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String isSelected = "";
						// Confirming copies the ticks into isCheck and iWeekArr and rebuilds the
						// label. With no day ticked the label is empty, and save then rejects it.
						for(int i=0,len = iChoiceLen;i<len;i++){
							isCheck[i] = bCheckItems[i];
							if(isCheck[i]){
								isSelected += choice[i]+",";
								iWeekArr[i] = 1;
							}else{
								iWeekArr[i] = 0;
							}
						}
						txtWeek.setText(isSelected);
					}
				});
				builder.create();
				builder.show();
			}
			break;
		case R.id.rll_save:
			{
				// Checks run in order, and the first that fails shows its toast and returns
				// without saving. The order is: master switch on with neither reminder chosen, a
				// chosen reminder without a time, then no repeat days.
				if(sb.isChecked()&&!sb_shangban.isChecked()&&!sb_xiaban.isChecked()){
					ToastUtils.showToast(getBaseContext(), "请选择上班或下班提醒时间!");
					return;
				}

				// Reads the label rather than gLBeginTime, because the label text is what gets
				// stored and later parsed back with "HH:mm".
				String strTimeBegin = txtBeginTime.getText().toString();
				if(sb_shangban.isChecked() && strTimeBegin.equalsIgnoreCase("")){
					ToastUtils.showToast(getBaseContext(), "请选择上班提醒时间!");
					return;
				}
				String strTimeEnd = txtEndTime.getText().toString();
				if(sb_xiaban.isChecked() && strTimeEnd.equalsIgnoreCase("")){
					ToastUtils.showToast(getBaseContext(), "请选择下班提醒时间");
					return;
				}
				String strWeek = txtWeek.getText().toString();
				if(strWeek.equalsIgnoreCase("")){
					ToastUtils.showToast(getBaseContext(), "重复设置请每周至少配置一天!");
					return;
				}
				//保存提醒时间
				SharedPreferences sp = getSharedPreferences("alarm_setting", MODE_PRIVATE);
				SharedPreferences.Editor editor =  sp.edit();
				editor.putBoolean("alarm_open_close0", sb.isChecked());
                editor.putString("alarm_begin_time", strTimeBegin);
                editor.putString("alarm_end_time", strTimeEnd);
                editor.putString("alarm_week_repeat", strWeek);
                editor.putBoolean("alarm_week_0", isCheck[0]);
                editor.putBoolean("alarm_week_1", isCheck[1]);
                editor.putBoolean("alarm_week_2", isCheck[2]);
                editor.putBoolean("alarm_week_3", isCheck[3]);
                editor.putBoolean("alarm_week_4", isCheck[4]);
                editor.putBoolean("alarm_week_5", isCheck[5]);
                editor.putBoolean("alarm_week_6", isCheck[6]);
                editor.putBoolean("alarm_open_close", sb_shangban.isChecked());
                editor.putBoolean("alarm_open_close2", sb_xiaban.isChecked());
				// commit() writes synchronously. The alarm code below relies on this, since
				// getAlarmRealTime is given these same preference name and key.
				editor.commit();
                
                long firstTime;
                // Both alarms are cancelled before either is set, so switching a reminder or the
                // master switch off removes its alarm. The number 0 here and in the matching set
                // call marks the clock-in alarm, and 1 marks the clock-out alarm, so each cancel
                // and set pair must use the same number.
                AlarmUtils.cancelAlarm(this,0,"AlarmBeginReceiver");
				if(sb.isChecked() && sb_shangban.isChecked()) {
					firstTime = AlarmUtils.getAlarmRealTime(this,"alarm_setting","alarm_begin_time");
					// repeat once a day
					AlarmUtils.setAlarmRealTime(this,firstTime,"AlarmBeginReceiver",86400000,0);
				}
                AlarmUtils.cancelAlarm(this,1,"AlarmEndReceiver");
				if(sb.isChecked() && sb_xiaban.isChecked()) {
					firstTime = AlarmUtils.getAlarmRealTime(this,"alarm_setting","alarm_end_time");
				    AlarmUtils.setAlarmRealTime(this,firstTime,"AlarmEndReceiver",86400000,1);
				}
			    finish();
			}
		default:
			break;
		}
		
	}
	/**
	 * Formats a millisecond value with sf, so only the local hour and minute appear. For example,
	 * 0 gives "08:00" in a UTC+8 zone.
	 */
	public String getDateToString(long time){
		Date d =new Date(time);
		return sf.format(d);
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
}
