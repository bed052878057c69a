/*
 * Lists the enterprise's cameras from the company server and opens OptionWIFI to set up WiFi on
 * the one tapped. onCreate reads the enterprise id from the "myuser" preferences and calls
 * getCameraList. The reply replaces data with one row per camera holding cameraNum, cameraCode and
 * setName, shown as the name over the serial number. A tap copies its row into the item map
 * OptionWIFI reads, with isAdd set to false.
 */
package cn.nj.suberbtechoa.camera;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置WiFi：列出企业的摄像头，选一个重新配置它的WiFi
 */
public class SetupListActivity extends Activity {

	private List<Map<String, String>> data = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;
	private TextView tv_empty;
	private String gEnterpriseId;
	/**
	 * Set on the first 401 so the list is requested again at most once per screen instance. Any
	 * later 401 shows the failure text.
	 */
	private boolean tokenRetried;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setup_list);
		SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
		// If the user has no saved enterprise, an empty id is still sent.
		gEnterpriseId = sp.getString("my_enterprise_id", "");
		((ImageView) findViewById(R.id.imgBack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_empty = (TextView) findViewById(R.id.tv_empty);
		ListView lv_camera = (ListView) findViewById(R.id.lv_camera);
		adapter = new SimpleAdapter(this, data, android.R.layout.simple_list_item_2,
				new String[]{"setName", "cameraNum"}, new int[]{android.R.id.text1, android.R.id.text2});
		lv_camera.setAdapter(adapter);
		lv_camera.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, String> row = data.get(position);
				Map<String, String> map = new HashMap<String, String>();
				// The item map reuses the row values, with the serial as xlh and the code as yzm.
				// phone and xh are left empty.
				map.put("xlh", row.get("cameraNum"));
				map.put("name", row.get("setName"));
				map.put("phone", "");
				map.put("yzm", row.get("cameraCode"));
				map.put("xh", "");
				Intent intent = new Intent(SetupListActivity.this, OptionWIFI.class);
				intent.putExtra("num", row.get("cameraNum"));
				intent.putExtra("name", row.get("setName"));
				intent.putExtra("item", (Serializable) map);
				intent.putExtra("isAdd", false);
				startActivity(intent);
			}
		});
		getCameraList(gEnterpriseId);
	}

	private void getCameraList(final String enterpriseId) {
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/SysEye/ENTSysEyeCamera.action";
		RequestParams params = new RequestParams();
		params.put("enterpriseId", enterpriseId);
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				if (statusCode == 401 && !tokenRetried) {
					tokenRetried = true;
					// The token exchange is started before the list is requested again with the
					// same enterprise id.
					AsyncHttpUtils.ExchangeToken(SetupListActivity.this);
					getCameraList(enterpriseId);
				} else {
					tv_empty.setText("获取数据失败");
					tv_empty.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Any other success status leaves the list and the empty text untouched.
				if (statusCode == 200) {
					try {
						JSONObject jsonObject = new JSONObject(new String(responseBody));
						// Old rows are dropped before the result is checked, so a result other
						// than "10000001" empties the list and shows the server's message.
						data.clear();
						if ("10000001".equals(jsonObject.getString("result"))) {
							JSONArray rootArray = jsonObject.getJSONArray("root");
							for (int i = 0; i < rootArray.length(); i++) {
								JSONObject obj = rootArray.getJSONObject(i);
								Map<String, String> map = new HashMap<String, String>();
								map.put("cameraNum", obj.optString("cameraNum"));
								map.put("cameraCode", obj.optString("cameraCode"));
								map.put("setName", obj.optString("setName"));
								data.add(map);
							}
							// This text is only visible when the list came back with zero rows.
							tv_empty.setText("没有摄像头");
						} else {
							tv_empty.setText(jsonObject.optString("message"));
						}
						adapter.notifyDataSetChanged();
						tv_empty.setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
					} catch (JSONException e) {
						// A parse error can leave data cleared or partly filled. Notifying the
						// adapter keeps the list in step with data before the failure text is
						// shown.
						e.printStackTrace();
						adapter.notifyDataSetChanged();
						tv_empty.setText("获取数据失败");
						tv_empty.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}
}
