/*
 * Lists a device's alarm messages. onCreate binds an empty data list to a two-line SimpleAdapter,
 * then getAlarmList posts to the camera cloud. The ListCallback refills that same list with one
 * row per alarm and refreshes the adapter, or shows tv_empty with a message.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 设备的报警消息列表
 */
public class EZMessageActivity2 extends Activity {

	private ListView lv_message;
	private TextView tv_empty;
	/**
	 * The adapter and the callback both hold this same list object, so it must be cleared and
	 * refilled, never replaced.
	 */
	private List<Map<String, String>> data = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ez_message);
		String deviceSerial = getIntent().getStringExtra("com.videogo.EXTRA_DEVICE_ID");
		((ImageView) findViewById(R.id.imgBack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		lv_message = (ListView) findViewById(R.id.lv_message);
		tv_empty = (TextView) findViewById(R.id.tv_empty);
		adapter = new SimpleAdapter(this, data, android.R.layout.simple_list_item_2,
				new String[]{"alarmName", "alarmTime"}, new int[]{android.R.id.text1, android.R.id.text2});
		lv_message.setAdapter(adapter);
		getAlarmList(deviceSerial);
	}

	/**
	 * 从摄像头云平台取设备的报警（最近的50条）
	 */
	private void getAlarmList(String deviceSerial) {
		RequestParams params = EZUtils.cloudParams(deviceSerial);
		// Asks for the first page only, starting at 0 with 50 items; later pages are never
		// requested.
		params.put("pageStart", 0);
		params.put("pageSize", 50);
		EZUtils.cloudPost("/api/lapp/alarm/device/list", params,
				new EZUtils.ListCallback(data, adapter, tv_empty, "暂无报警消息") {
					// One formatter per request. alarmTime is read as epoch milliseconds in the
					// default time zone, so a missing value becomes 0 and formats as the epoch
					// start.
					private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

					@Override
					protected Map<String, String> row(JSONObject obj) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("alarmName", obj.optString("alarmName"));
						map.put("alarmTime", format.format(new Date(obj.optLong("alarmTime"))));
						return map;
					}
				});
	}
}
