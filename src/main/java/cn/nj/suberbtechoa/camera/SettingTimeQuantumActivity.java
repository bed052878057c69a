/*
 * Lets the user edit one recording time window for a camera device: an on/off switch, start and
 * stop times as HH:mm, a next-day flag and a set of weekdays. onCreate reads the device, the
 * camera and an optional existing TimeQuantum from the intent and sets both picker defaults to
 * today's midnight; initView then wires the views and, when a TimeQuantum was passed, replaces
 * those defaults and fills the views from it. Each picker callback and the next-day checkbox check
 * the start/end pair, and the save click checks again before copying the view values into
 * timeQuantum and passing it, with handler_setTimeQuantum, to MoveTiXing.setShijianduan. Weekday
 * picks come back through onActivityResult into selRQ and the weekday label.
 */
package cn.nj.suberbtechoa.camera;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.SelectValue;
import cn.nj.suberbtechoa.model.TimeQuantum;
import cn.nj.suberbtechoa.qiye.WeekListActivity;
import cn.nj.suberbtechoa.utils.CalendarUtil;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.SwitchButton;
import cn.nj.suberbtechoa.widget.pickview.TimePickerDialog;
import cn.nj.suberbtechoa.widget.pickview.data.Type;
import cn.nj.suberbtechoa.widget.pickview.listener.OnDateSetListener;

import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SettingTimeQuantumActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * Registered in initView and unregistered in onDestroy, so those two calls must stay paired.
	 */
	NetReceiver mReceiver = new NetReceiver();
	IntentFilter mFilter = new IntentFilter();
	/**
	 * Read from the intent; the save click calls getDeviceSerial on it, so the caller has to
	 * supply it.
	 */
	private EZDeviceInfo mDeviceInfo = null;
	private EZCameraInfo mCameraInfo = null;
	private RelativeLayout rll_save;
	private SwitchButton sb_time_on_off;
	private LinearLayout layout_item;
	private RelativeLayout layout_begintime, layout_endtime, layout_weeks;
	private CheckBox cb_isSecondDay;
	private TextView tv_begintime, tv_endtime, tv_weeks;
	/**
	 * Epoch milliseconds the start picker opens at; each pick overwrites it.
	 */
	private long defaultTime;//默认得时分秒
	/**
	 * Same as defaultTime, but for the end picker.
	 */
	private long defaultTime2;//默认得时分秒
	/**
	 * Sent with the WeekListActivity request; onActivityResult accepts only this request code
	 * together with resultKQCode.
	 */
	private int requestKQCode = 100;
	private int resultKQCode = 101;
	/**
	 * Comma-joined weekday codes that are saved as the period. It stays null when no TimeQuantum
	 * was passed and no weekdays were picked.
	 */
	private String selRQ;
	/**
	 * Never null once initView has run, because a blank instance is created when none was passed.
	 */
	private TimeQuantum timeQuantum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉标题栏
		setContentView(R.layout.activity_setting_luxiang_timequantum);
		Intent intent = getIntent();
		if (intent != null) {
			mCameraInfo = intent.getParcelableExtra("com.videogo.EXTRA_CAMERA_INFO");
			mDeviceInfo = intent.getParcelableExtra("com.videogo.EXTRA_DEVICE_INFO");
			timeQuantum = (TimeQuantum) intent.getSerializableExtra("timeQuantum");
		}
		Date date = new Date();
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Keeps only the date part of the current time, e.g. "yyyy-MM-dd HH:mm:ss" cut to
		// "yyyy-MM-dd", so midnight can be rebuilt from it below.
		String strCurTime = format.format(date).split(" ")[0];
		try {
			date = format.parse(strCurTime + " 00:00:00");
			strCurTime = format.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		try {
			// Both defaults start at today's 00:00:00. initView overwrites them when an existing
			// TimeQuantum is shown.
			defaultTime = format.parse(strCurTime).getTime();
			defaultTime2 = format.parse(strCurTime).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		initView();
	}

	private void initView() {
		// Listens for connectivity-change broadcasts for as long as the activity lives.
		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(mReceiver, mFilter);

		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		rll_save = (RelativeLayout) findViewById(R.id.rll_save);
		rll_save.setOnClickListener(this);
		sb_time_on_off = (SwitchButton) findViewById(R.id.sb_time_on_off);
		// The listener reads layout_item, which is assigned further down. That works because the
		// field is set before the setChecked call later in this method can fire the listener.
		sb_time_on_off.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SwitchButton buttonView, boolean isChecked) {
				if (isChecked) {
					layout_item.setVisibility(View.VISIBLE);
				} else {
					layout_item.setVisibility(View.GONE);
				}
			}
		});
		layout_item = (LinearLayout) findViewById(R.id.layout_item);
		layout_begintime = (RelativeLayout) findViewById(R.id.layout_begintime);
		tv_begintime = (TextView) findViewById(R.id.tv_begintime);
		layout_endtime = (RelativeLayout) findViewById(R.id.layout_endtime);
		tv_endtime = (TextView) findViewById(R.id.tv_endtime);
		cb_isSecondDay = (CheckBox) findViewById(R.id.cb_isSecondDay);
		layout_weeks = (RelativeLayout) findViewById(R.id.layout_weeks);
		tv_weeks = (TextView) findViewById(R.id.tv_weeks);
		layout_begintime.setOnClickListener(this);
		layout_endtime.setOnClickListener(this);
		layout_weeks.setOnClickListener(this);
		cb_isSecondDay.setOnClickListener(this);

		// Each saved HH:mm time gets ":00" and today's date added, e.g. "08:30" becomes today at
		// 08:30:00. The pickers then reopen at the stored times instead of at midnight.
		if (timeQuantum != null) {
			Date date = new Date();
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String strCurTime = format.format(date).split(" ")[0], strCurTime1 = format.format(date).split(" ")[0], strCurTime2 = format.format(date).split(" ")[0];
			try {
				date = format.parse(strCurTime + " " + timeQuantum.getStartTime() + ":00");
				strCurTime1 = format.format(date);

				date = format.parse(strCurTime + " " + timeQuantum.getStopTime() + ":00");
				strCurTime2 = format.format(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			try {
				defaultTime = format.parse(strCurTime1).getTime();
				defaultTime2 = format.parse(strCurTime2).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Only the string "1" turns the switch on; any other value, including null, leaves it
			// off.
			sb_time_on_off.setChecked("1".equals(timeQuantum.getEnable()));
			tv_begintime.setText(timeQuantum.getStartTime());
			tv_endtime.setText(timeQuantum.getStopTime());
			cb_isSecondDay.setChecked(timeQuantum.isSecond());
			selRQ = timeQuantum.getPeriod();
			// Dictionary.getWeekByNum2 turns the stored code string into names, and setText
			// collapses them into a summary where one applies.
			tv_weeks.setText(setText(Dictionary.getWeekByNum2(timeQuantum.getPeriod())));
			// Sets visibility directly as well, in case setChecked does not call the listener when
			// the state does not change.
			if ("1".equals(timeQuantum.getEnable())) {
				layout_item.setVisibility(View.VISIBLE);
			} else {
				layout_item.setVisibility(View.GONE);
			}
		} else {
			// A blank instance, so the save click always has an object to fill.
			timeQuantum = new TimeQuantum();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.layout_begintime:
				// The start is checked against the current end label. An empty end, or "00:00", is
				// accepted with no check. With the next-day flag, the end is placed on
				// getSecondDay's date and the start on today; the getMinithes result is divided by
				// 60, and a value above 24 (e.g. 1500 / 60 = 25) shows the 24-hour toast and keeps
				// the old label. Without the flag, both times go on today and onlyBig must return
				// true.
				TimePickerDialog mDialogHourMinute = new TimePickerDialog.Builder()
						.setType(Type.HOURS_MINS)
						.setCurrentMillseconds(defaultTime)//当前默认时间
						.setCallBack(new OnDateSetListener() {
							@Override
							public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
								// Stored before the check runs, so the picker reopens at the last
								// pick even when the label kept its old time.
								defaultTime = millseconds;
								String text = getDateToString(millseconds);
								String endTime = tv_endtime.getText().toString();
								if (!"".equals(endTime) && !"00:00".equals(endTime)) {
									if (cb_isSecondDay.isChecked()) {
										Date date = new Date();
										DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										String todayTime = format.format(date).split(" ")[0];
										try {
											date = format.parse(todayTime + " " + text + ":00");
											todayTime = format.format(date);
										} catch (ParseException e) {
											e.printStackTrace();
										}
										String secondDayTime = new CalendarUtil().getSecondDay() + " " + endTime + ":00";
										double h = CalendarUtil.getMinithes(secondDayTime, todayTime) / 60d;
										if (h > 24d) {
											ToastUtils.showToast(SettingTimeQuantumActivity.this, "时间段不能超过24小时！");
										} else {
											tv_begintime.setText(text);
										}
									} else {
										Date date = new Date();
										DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										String todayTime = format.format(date).split(" ")[0], todayTime1 = format.format(date).split(" ")[0], todayTime2 = format.format(date).split(" ")[0];
										try {
											date = format.parse(todayTime + " " + text + ":00");
											todayTime1 = format.format(date);
											date = format.parse(todayTime + " " + endTime + ":00");
											todayTime2 = format.format(date);
										} catch (ParseException e) {
											e.printStackTrace();
										}
										if (CalendarUtil.onlyBig(todayTime1, todayTime2, "yyyy-MM-dd HH:mm:ss")) {
											tv_begintime.setText(text);
										} else {
											ToastUtils.showToast(SettingTimeQuantumActivity.this, "结束时间必须大于开始时间！");
										}
									}
								} else {
									tv_begintime.setText(text);
								}
							}
						})
						.build();
				mDialogHourMinute.show(getSupportFragmentManager(), "all");
				break;
			case R.id.layout_endtime:
				// Mirror of the start picker. Here the new end time is checked against the
				// existing start label, with "00:00" or an empty start skipping the check.
				TimePickerDialog mDialogHourMinute2 = new TimePickerDialog.Builder()
						.setType(Type.HOURS_MINS)
						.setCurrentMillseconds(defaultTime2)//当前默认时间
						.setCallBack(new OnDateSetListener() {
							@Override
							public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
								defaultTime2 = millseconds;
								String text = getDateToString(millseconds);
								String beginTime = tv_begintime.getText().toString();
								if (!"".equals(beginTime) && !"00:00".equals(beginTime)) {
									if (cb_isSecondDay.isChecked()) {
										Date date = new Date();
										DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										String todayTime = format.format(date).split(" ")[0];
										try {
											date = format.parse(todayTime + " " + beginTime + ":00");
											todayTime = format.format(date);
										} catch (ParseException e) {
											e.printStackTrace();
										}
										String secondDayTime = new CalendarUtil().getSecondDay() + " " + text + ":00";
										double h = CalendarUtil.getMinithes(secondDayTime, todayTime) / 60d;
										if (h > 24d) {
											ToastUtils.showToast(SettingTimeQuantumActivity.this, "时间段不能超过24小时！");
										} else {
											tv_endtime.setText(text);
										}
									} else {
										Date date = new Date();
										DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										String todayTime = format.format(date).split(" ")[0], todayTime1 = format.format(date).split(" ")[0], todayTime2 = format.format(date).split(" ")[0];
										try {
											date = format.parse(todayTime + " " + beginTime + ":00");
											todayTime1 = format.format(date);
											date = format.parse(todayTime + " " + text + ":00");
											todayTime2 = format.format(date);
										} catch (ParseException e) {
											e.printStackTrace();
										}
										if (CalendarUtil.onlyBig(todayTime1, todayTime2, "yyyy-MM-dd HH:mm:ss")) {
											tv_endtime.setText(text);
										} else {
											ToastUtils.showToast(SettingTimeQuantumActivity.this, "结束时间必须大于开始时间！");
										}
									}
								} else {
									tv_endtime.setText(text);
								}
							}
						})
						.build();
				mDialogHourMinute2.show(getSupportFragmentManager(), "all");
				break;
			case R.id.layout_weeks:
				// Sends the label text, which can be a summary word produced by setText rather
				// than a list of day names.
				Intent it = new Intent(this, WeekListActivity.class);
				it.putExtra("value", tv_weeks.getText().toString().trim());
				startActivityForResult(it, requestKQCode);
				break;
			case R.id.cb_isSecondDay:
				// Only warns. A failed check neither unchecks the box nor clears the times, so the
				// save click checks the same rules again.
				if (!"".equals(tv_begintime.getText().toString()) && !"".equals(tv_endtime.getText().toString())) {
					if (cb_isSecondDay.isChecked()) {
						Date date = new Date();
						DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String todayTime = format.format(date).split(" ")[0];
						try {
							date = format.parse(todayTime + " " + tv_begintime.getText().toString() + ":00");
							todayTime = format.format(date);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						String secondDayTime = new CalendarUtil().getSecondDay() + " " + tv_endtime.getText().toString() + ":00";
						double h = CalendarUtil.getMinithes(secondDayTime, todayTime) / 60d;
						if (h > 24d) {
							ToastUtils.showToast(SettingTimeQuantumActivity.this, "时间段不能超过24小时！");
						}
					} else {
						Date date = new Date();
						DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String todayTime = format.format(date).split(" ")[0], todayTime1 = format.format(date).split(" ")[0], todayTime2 = format.format(date).split(" ")[0];
						try {
							date = format.parse(todayTime + " " + tv_begintime.getText().toString() + ":00");
							todayTime1 = format.format(date);
							date = format.parse(todayTime + " " + tv_endtime.getText().toString() + ":00");
							todayTime2 = format.format(date);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						if (!CalendarUtil.onlyBig(todayTime1, todayTime2, "yyyy-MM-dd HH:mm:ss")) {
							ToastUtils.showToast(SettingTimeQuantumActivity.this, "结束时间必须大于开始时间！");
						}
					}
				}
				break;
			case R.id.rll_save:
				// Checks run only when both times are filled and the switch is on. A disabled
				// window, or one with an empty time, is saved with no check at all.
				boolean flag = true;
				if (!"".equals(tv_begintime.getText().toString()) && !"".equals(tv_endtime.getText().toString()) && sb_time_on_off.isChecked()) {
					if (cb_isSecondDay.isChecked()) {
						Date date = new Date();
						DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String todayTime = format.format(date).split(" ")[0];
						try {
							date = format.parse(todayTime + " " + tv_begintime.getText().toString() + ":00");
							todayTime = format.format(date);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						String secondDayTime = new CalendarUtil().getSecondDay() + " " + tv_endtime.getText().toString() + ":00";
						double h = CalendarUtil.getMinithes(secondDayTime, todayTime) / 60d;
						if (h > 24d) {
							ToastUtils.showToast(SettingTimeQuantumActivity.this, "时间段不能超过24小时！");
							flag = false;
						}
					} else {
						Date date = new Date();
						DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String todayTime = format.format(date).split(" ")[0], todayTime1 = format.format(date).split(" ")[0], todayTime2 = format.format(date).split(" ")[0];
						try {
							date = format.parse(todayTime + " " + tv_begintime.getText().toString() + ":00");
							todayTime1 = format.format(date);
							date = format.parse(todayTime + " " + tv_endtime.getText().toString() + ":00");
							todayTime2 = format.format(date);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						if (!CalendarUtil.onlyBig(todayTime1, todayTime2, "yyyy-MM-dd HH:mm:ss")) {
							ToastUtils.showToast(SettingTimeQuantumActivity.this, "结束时间必须大于开始时间！");
							flag = false;
						}
					}
				}
				// Copies every field from the views, so the saved object matches the screen even
				// when the values came from an existing TimeQuantum.
				if (flag) {
					timeQuantum.setEnable(sb_time_on_off.isChecked() ? "1" : "0");
					timeQuantum.setPeriod(selRQ);
					timeQuantum.setSecond(cb_isSecondDay.isChecked());
					timeQuantum.setStartTime(tv_begintime.getText().toString());
					timeQuantum.setStopTime(tv_endtime.getText().toString());
					// The result arrives through handler_setTimeQuantum, not as a return value.
					MoveTiXing.setShijianduan(mDeviceInfo.getDeviceSerial(), timeQuantum, handler_setTimeQuantum);
				}
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other requests, or with another result code such as a cancel, are ignored. A
		// matching result is expected to carry extras with a "value" list.
		if (requestCode == requestKQCode && resultCode == resultKQCode) {
			selRQ = "";
			List<SelectValue> list = (List<SelectValue>) data.getExtras().getSerializable("value");
			String value = "";
			// Names go to the label and codes to selRQ, both comma-joined in the same order. For
			// example, two picks give "星期一,星期二" and "2,3" after the trailing comma is cut. An empty
			// list leaves both as "".
			for (SelectValue v : list) {
				value += v.getName() + ",";
				selRQ += v.getCode() + ",";
			}
			if (!"".equals(value)) {
				value = value.substring(0, value.length() - 1);
				selRQ = selRQ.substring(0, selRQ.length() - 1);
			}
			tv_weeks.setText(setText(value));
		}
	}

	/**
	 * Collapses a comma-joined list of day names into a summary. 7 entries give meitian. 5 entries
	 * with no 星期六/星期日 give gongzuori. 2 entries with no 星期一 to 星期五 give xiuxiri. Anything else is
	 * returned unchanged. Only the count and the excluded names are checked, so duplicates count
	 * as separate days. An empty string splits into one entry and comes back as "".
	 */
	private String setText(String value) {
		// Starts empty, but each branch below assigns it, so the method never returns null for a
		// non-null input.
		String retValue = "";
		String week[] = value.split(",");
		// 每天
		if (week.length == 7) {
			retValue = Dictionary.meitian;
		}
		// 工作日
		else if (week.length == 5) {
			boolean flag = true;
			for (String v : week) {
				if ("星期日".equals(v) || "星期六".equals(v)) {
					flag = false;
					break;
				}
			}
			if (flag) {
				retValue = Dictionary.gongzuori;
			} else {
				retValue = value;
			}
		}
		// 休息日
		else if (week.length == 2) {
			boolean flag = true;
			for (String v : week) {
				if ("星期一".equals(v) || "星期二".equals(v) || "星期三".equals(v) || "星期四".equals(v) || "星期五".equals(v)) {
					flag = false;
					break;
				}
			}
			if (flag) {
				retValue = Dictionary.xiuxiri;
			} else {
				retValue = value;
			}
		} else {
			retValue = value;
		}
		return retValue;
	}

	/**
	 * Receives the outcome of MoveTiXing.setShijianduan. Returning false leaves the message open
	 * to further handling.
	 */
	Handler handler_setTimeQuantum = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Code 5 shows the message and closes the screen. Code -5 shows it and keeps the
			// screen open so the user can retry. Any other code is ignored.
			if (msg.what == 5) {
				String message = msg.obj.toString();
				ToastUtils.showToast(SettingTimeQuantumActivity.this, message);
				finish();
			} else if (msg.what == -5) {
				String message = msg.obj.toString();
				ToastUtils.showToast(SettingTimeQuantumActivity.this, message);
			}
			return false;
		}
	});

	@Override
	protected void onDestroy() {
		// Undoes the registration made in initView. The call must stay here, as an unregistered
		// receiver would otherwise outlive the activity.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/**
	 * Formats the picker's milliseconds as HH:mm in the default time zone, e.g. a value at 7:05
	 * gives "07:05", the same form the labels and TimeQuantum hold.
	 */
	public String getDateToString(long time) {
		Date d = new Date(time);
		SimpleDateFormat sf = new SimpleDateFormat("HH:mm");
		return sf.format(d);
	}
}
