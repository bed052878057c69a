/*
 * Shows one camera's recordings for a single day as a list of start and end times, and lets the
 * user step a day back or forward. onCreate reads the camera and an optional start date from the
 * intent, cuts that date back to midnight in mQueryDay, builds the list adapter over data and runs
 * the first search. Each day button shifts mQueryDay and searches again. searchRecord shows the
 * date, then posts that day's time window to the cloud API through EZUtils, and the callback's row
 * turns each returned clip into one "time" row.
 */
package cn.nj.suberbtechoa.camera;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;

import com.loopj.android.http.RequestParams;
import com.videogo.openapi.bean.EZCameraInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 录像回放：按天列出摄像头的录像片段
 */
public class PlayBackListActivity extends Activity implements View.OnClickListener {

	private EZCameraInfo mCameraInfo = null;
	/** 查询的日期（当天0点） */
	private Calendar mQueryDay;
	private TextView tv_date, tv_empty;
	private List<Map<String, String>> data = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_playback_list);
		mCameraInfo = getIntent().getParcelableExtra("com.videogo.EXTRA_CAMERA_INFO");
		// Without a "queryDate" extra the current day is used.
		Date queryDate = (Date) getIntent().getSerializableExtra("queryDate");
		mQueryDay = Calendar.getInstance();
		if (queryDate != null) {
			mQueryDay.setTime(queryDate);
		}
		// Zeroing the clock fields makes mQueryDay the start of the day, so the window queried
		// below begins at 00:00:00.000 local time.
		mQueryDay.set(Calendar.HOUR_OF_DAY, 0);
		mQueryDay.set(Calendar.MINUTE, 0);
		mQueryDay.set(Calendar.SECOND, 0);
		mQueryDay.set(Calendar.MILLISECOND, 0);

		((ImageView) findViewById(R.id.imgBack)).setOnClickListener(this);
		if (mCameraInfo != null) {
			((TextView) findViewById(R.id.txt_title)).setText(mCameraInfo.getCameraName());
		}
		tv_date = (TextView) findViewById(R.id.tv_date);
		tv_empty = (TextView) findViewById(R.id.tv_empty);
		findViewById(R.id.btn_pre_day).setOnClickListener(this);
		findViewById(R.id.btn_next_day).setOnClickListener(this);
		ListView lv_record = (ListView) findViewById(R.id.lv_record);
		adapter = new SimpleAdapter(this, data, android.R.layout.simple_list_item_1,
				new String[]{"time"}, new int[]{android.R.id.text1});
		lv_record.setAdapter(adapter);
		searchRecord();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBack:
			finish();
			break;
		case R.id.btn_pre_day:
			// Calendar.add rolls over month and year, so stepping back from March 1 lands on the
			// last day of February.
			mQueryDay.add(Calendar.DAY_OF_MONTH, -1);
			searchRecord();
			break;
		case R.id.btn_next_day:
			mQueryDay.add(Calendar.DAY_OF_MONTH, 1);
			searchRecord();
			break;
		default:
			break;
		}
	}

	/**
	 * 查询当天0点到24点的录像片段
	 */
	private void searchRecord() {
		tv_date.setText(new SimpleDateFormat("yyyy-MM-dd").format(mQueryDay.getTime()));
		// Without camera info only the date label changes: no request is sent and the list keeps
		// its previous rows.
		if (mCameraInfo == null) {
			return;
		}
		RequestParams params = EZUtils.cloudParams(mCameraInfo.getDeviceSerial());
		params.put("channelNo", mCameraInfo.getCameraNo());
		params.put("startTime", String.valueOf(mQueryDay.getTimeInMillis()));
		// The window ends 1 ms before the next midnight: start + 24 × 3600 × 1000 − 1 = start +
		// 86,399,999 ms, so it covers the whole day without reaching into the next one.
		params.put("endTime", String.valueOf(mQueryDay.getTimeInMillis() + 24L * 3600 * 1000 - 1));
		EZUtils.cloudPost("/api/lapp/video/by/time", params,
				new EZUtils.ListCallback(data, adapter, tv_empty, "当天没有录像") {
					private SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");

					@Override
					protected Map<String, String> row(JSONObject obj) {
						Map<String, String> map = new HashMap<String, String>();
						// Both fields are epoch milliseconds, so a clip from 08:00:00 to 08:15:30
						// shows as "08:00:00 - 08:15:30". A missing field reads as 0 through
						// optLong.
						map.put("time", format.format(new Date(obj.optLong("startTime"))) + " - "
								+ format.format(new Date(obj.optLong("endTime"))));
						return map;
					}
				});
	}
}
