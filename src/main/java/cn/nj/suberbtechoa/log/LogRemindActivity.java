/*
 * Lets the user turn a daily work-log reminder on or off, pick its time of day and the weekdays it
 * repeats on, and stores these in the LOG shared preferences. initView loads the stored switch,
 * time and day flags into the views and into per-day arrays. The time picker and the day dialog
 * change only those in-memory values and the two labels. Only the save row writes the preferences,
 * reading the time and day text back from the labels. It then cancels the reminder alarm and, if
 * the switch is on, schedules it again to repeat once a day.
 */
package cn.nj.suberbtechoa.log;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import cn.nj.suberbtechoa.utils.SharedPerferenceUtil;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.SwitchButton;
import cn.nj.suberbtechoa.widget.pickview.TimePickerDialog;
import cn.nj.suberbtechoa.widget.pickview.data.Type;
import cn.nj.suberbtechoa.widget.pickview.listener.OnDateSetListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogRemindActivity extends FragmentActivity implements View.OnClickListener {

	// 网络状态监听及过滤器
	NetReceiver mReceiver = new NetReceiver();
	/**
	 * Registered for connectivity changes in initView and unregistered in onDestroy; the two calls
	 * must stay paired, as unregistering a receiver that was never registered throws.
	 */
	IntentFilter mFilter = new IntentFilter();
	
	SwitchButton sb;
	LinearLayout llayoutSet2;

	RelativeLayout rllBeginTime, rllSave, rllWeek;
	TextView txtBeginTime, txtWeek;

	/**
	 * Parses and formats times of day only, so a parsed "HH:mm" value is that time on the epoch
	 * date in the default time zone.
	 */
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat sf = new SimpleDateFormat("HH:mm");
	/**
	 * Start time handed to the picker as its initial value; stays 0 when no valid time was stored,
	 * and changes only in memory until save.
	 */
	long gLBeginTime = 0;

	/**
	 * Per-day flags, 1 for a chosen day, with index 0 for 周一 and index 6 for 周日; this is the copy
	 * the day dialog reloads from each time it opens.
	 */
	int[] iWeekArr = new int[7];
	String[] choice = { "周一", "周二", "周三", "周四", "周五", "周六", "周日" };
	int iChoiceLen = 7;
	
	/**
	 * isCheck holds the confirmed day choices that save writes; bCheckItems is the scratch copy
	 * the multi-choice dialog edits.
	 */
	boolean[] isCheck = new boolean[iChoiceLen];
	boolean[] bCheckItems = new boolean[iChoiceLen];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_log_remind);
		
		initView();
	}

	private void initView() {

		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");  
		registerReceiver(mReceiver, mFilter ); 
		
		SharedPreferences sp = this.getSharedPreferences(SharedPerferenceUtil.LOG, Context.MODE_PRIVATE);
		boolean bOpenOrClose = sp.getBoolean(SharedPerferenceUtil.LOGTX, false);
		String strBeginTime = sp.getString(SharedPerferenceUtil.LOGBEGINTIME, "");
		
		// With no stored time the default "" fails to parse; the exception is caught and
		// gLBeginTime keeps 0.
		try {
			gLBeginTime = sf.parse(strBeginTime).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		rllSave = (RelativeLayout) findViewById(R.id.rll_save);
		rllSave.setOnClickListener(this);
		
		sb = (SwitchButton) findViewById(R.id.sb_on_off);
		llayoutSet2 = (LinearLayout) findViewById(R.id.ll_set_type_2);
		
		if (bOpenOrClose) {
			sb.setChecked(true);
			llayoutSet2.setVisibility(View.VISIBLE);
		}
		
		// Toggling only shows or hides the settings panel; nothing is stored until the save row is
		// tapped.
		sb.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(SwitchButton buttonView, boolean isChecked) {
				if (isChecked) {
					llayoutSet2.setVisibility(View.VISIBLE);
				} else {
					llayoutSet2.setVisibility(View.GONE);
				}
			}
		});
		
		rllBeginTime = (RelativeLayout) findViewById(R.id.rll_begin_time);
		rllBeginTime.setOnClickListener(this);
		txtBeginTime = (TextView) findViewById(R.id.tv_begin_time);
		// The stored string itself is shown, and save later reads the time back from this label
		// rather than from gLBeginTime.
		txtBeginTime.setText(strBeginTime);
		
		rllWeek = (RelativeLayout) findViewById(R.id.rll_repeat_setting);
		rllWeek.setOnClickListener(this);
		txtWeek = (TextView) findViewById(R.id.tv_repeat_setting);
		
		// Without stored flags, the first five days (周一 to 周五) default to chosen and the last two
		// to not chosen.
		isCheck[0] = sp.getBoolean(SharedPerferenceUtil.LOGWEEK0, true);
		isCheck[1] = sp.getBoolean(SharedPerferenceUtil.LOGWEEK1, true);
		isCheck[2] = sp.getBoolean(SharedPerferenceUtil.LOGWEEK2, true);
		isCheck[3] = sp.getBoolean(SharedPerferenceUtil.LOGWEEK3, true);
		isCheck[4] = sp.getBoolean(SharedPerferenceUtil.LOGWEEK4, true);
		isCheck[5] = sp.getBoolean(SharedPerferenceUtil.LOGWEEK5, false);
		isCheck[6] = sp.getBoolean(SharedPerferenceUtil.LOGWEEK6, false);
		
		String strSelected = "";
		
		// Builds the label from the flags, each day followed by a comma, so the defaults give
		// "周一,周二,周三,周四,周五,", and mirrors the flags into iWeekArr.
		for (int i = 0; i < iChoiceLen; i++) {
			if (isCheck[i]) {
				strSelected += (choice[i] + ",");
				iWeekArr[i] = 1;
			} else {
				iWeekArr[i] = 0;
			}
		}
		
		// A stored label takes precedence over the one just built; the built one is used only when
		// none was saved.
		String strWeekRepeat = sp.getString(SharedPerferenceUtil.LOGWEEKALL, strSelected);
		txtWeek.setText(strWeekRepeat);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rll_begin_time:
			
			// The picker opens at gLBeginTime; its callback updates that value and the label but
			// stores nothing.
			TimePickerDialog mDialogHourMinute = new TimePickerDialog.Builder()
					.setType(Type.HOURS_MINS).setCurrentMillseconds(gLBeginTime).setCallBack(new OnDateSetListener() {
							@Override
							public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
								gLBeginTime = millseconds;
								String text = getDateToString(millseconds);
								txtBeginTime.setText(text);
							}
					}).build();
			mDialogHourMinute.show(getSupportFragmentManager(), "hour_minute");

			break;
		case R.id.rll_repeat_setting:
			AlertDialog.Builder builder = new AlertDialog.Builder(LogRemindActivity.this, R.style.Theme_Transparent);
			View mTitleView2 = LayoutInflater.from(this).inflate(R.layout.title_view_2, null);
			builder.setCustomTitle(mTitleView2);

			// Reloading from iWeekArr on every open discards ticks from an earlier cancelled
			// dialog, since cancel leaves iWeekArr unchanged.
			for (int i = 0; i < iChoiceLen; i++) {
				bCheckItems[i] = (iWeekArr[i] == 1);
			}
			
			builder.setMultiChoiceItems(choice, bCheckItems, new DialogInterface.OnMultiChoiceClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					// Only bCheckItems changes while the dialog is open; isCheck, iWeekArr and the
					// label change only on confirm.
					if (isChecked) {
						bCheckItems[which] = true;
					} else if (!isChecked) {
						bCheckItems[which] = false;
					}
				}
			});
			
			builder.setNegativeButton("取消", null);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Copies the scratch ticks into isCheck and iWeekArr and rebuilds the label;
					// with no day ticked the label becomes empty, which save then rejects.
					String isSelected = "";
					
					for (int i = 0; i < iChoiceLen; i++) {
						isCheck[i] = bCheckItems[i];
						if (isCheck[i]) {
							isSelected += (choice[i] + ",");
							iWeekArr[i] = 1;
						} else {
							iWeekArr[i] = 0;
						}
					}
					
					txtWeek.setText(isSelected);
				}
			});
			
			builder.create();
			builder.show();

			break;
		case R.id.rll_save:
			// Both checks read the labels, so an empty time or an empty day list stops the save
			// and keeps the activity open.
			String strTimeBegin = txtBeginTime.getText().toString();
			if (strTimeBegin.equalsIgnoreCase("")) {
				ToastUtils.showToast(getBaseContext(), "提醒时间不能为空!");
				break;
			}
			
			String strWeek = txtWeek.getText().toString();
			if (strWeek.equalsIgnoreCase("")) {
				ToastUtils.showToast(getBaseContext(), "重复设置请每周至少配置一天!");
				break;
			}
			
			// Shared保存设置
			SharedPreferences sp = LogRemindActivity.this.getSharedPreferences(SharedPerferenceUtil.LOG, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(SharedPerferenceUtil.LOGTX, sb.isChecked());
			editor.putString(SharedPerferenceUtil.LOGBEGINTIME, strTimeBegin);
			editor.putString(SharedPerferenceUtil.LOGWEEKALL, strWeek);
			editor.putBoolean(SharedPerferenceUtil.LOGWEEK0, isCheck[0]);
			editor.putBoolean(SharedPerferenceUtil.LOGWEEK1, isCheck[1]);
			editor.putBoolean(SharedPerferenceUtil.LOGWEEK2, isCheck[2]);
			editor.putBoolean(SharedPerferenceUtil.LOGWEEK3, isCheck[3]);
			editor.putBoolean(SharedPerferenceUtil.LOGWEEK4, isCheck[4]);
			editor.putBoolean(SharedPerferenceUtil.LOGWEEK5, isCheck[5]);
			editor.putBoolean(SharedPerferenceUtil.LOGWEEK6, isCheck[6]);
			// commit writes synchronously, so the new values are stored before the alarm calls
			// below run.
			editor.commit();

			// Cancelling comes before any scheduling, so with the switch off the save only removes
			// the alarm; it uses the same id 2 and receiver name as the set call below.
			AlarmUtils.cancelAlarm(LogRemindActivity.this, 2, "LogAlarmReceiver");
			
			if (sb.isChecked()) {
				long firstTime = AlarmUtils.getAlarmRealTime(LogRemindActivity.this, "log_shared", "log_begin_time");
				// Repeats every 86,400,000 ms (24 × 60 × 60 × 1000), that is once a day, starting
				// from the first time AlarmUtils computes.
				AlarmUtils.setAlarmRealTime(LogRemindActivity.this, firstTime, "LogAlarmReceiver", 86400000, 2);
			}
			
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Turns picker milliseconds into the "HH:mm" text that is shown and later saved; for example,
	 * a value for 08:30 in the default zone becomes "08:30".
	 */
	public String getDateToString(long time) {
		Date d = new Date(time);
		return sf.format(d);
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);  
		
		super.onDestroy();
	}
}
