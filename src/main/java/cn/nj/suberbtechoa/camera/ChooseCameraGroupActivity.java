/*
 * Lets the user pick a camera group for the enterprise stored in the "myuser" preferences and
 * hands the choice back to the caller. Each onResume posts the enterprise id to the group list
 * endpoint, turns the "root" array into CameraTitle objects, fills the list and marks the row
 * whose pkId equals the groupId passed in. Tapping a row returns its name and id through setResult
 * and closes the screen. The "new" row opens the create screen and passes on the known group names
 * so that screen can refuse duplicates. A 401 reply triggers one token exchange and one reload per
 * resume.
 */
package cn.nj.suberbtechoa.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.camera.adapter.CameraGroupAdapter;
import cn.nj.suberbtechoa.model.CameraTitle;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Description: 选择分组</p>
 * <p>
 * 
 */
public class ChooseCameraGroupActivity extends Activity implements View.OnClickListener{
	
	ListView lv_camera_group;
	private List<CameraTitle> TITLES;
	/**
	 * Result code the caller receives together with the chosen groupName and groupId.
	 */
	int resultCode = 10001;
	String strEnterpriseId;
	RelativeLayout rl_new;
	CameraGroupAdapter adapter;
	/**
	 * Id of the group to mark as chosen; it stays empty when the caller passes none.
	 */
	String groupId = "";
	ArrayList<String> GroupNameList;
	/**
	 * Limits the 401 recovery to one retry; it is reset on every resume so each load gets its own
	 * retry.
	 */
	private boolean tokenRetried = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_choose_camera_group);
		strEnterpriseId = getSharedPreferences("myuser", Context.MODE_PRIVATE)
				.getString("my_enterprise_id", "");

		
		if (getIntent().getStringExtra("groupId")!=null) {
			groupId = getIntent().getStringExtra("groupId");
		}
		
		initView();
	}
	
	public void initView(){	
		ImageView img_back=(ImageView)findViewById(R.id.imgBack);
		img_back.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		lv_camera_group = (ListView) findViewById(R.id.lv_camera_group);
		 
		rl_new=(RelativeLayout)findViewById(R.id.rl_new);
		rl_new.setOnClickListener(this);
		GroupNameList=getIntent().getStringArrayListExtra("groupNameArray");
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loading here, and not only in onCreate, lists a group created on the create screen once
		// the user comes back.
		tokenRetried = false;
		initData(strEnterpriseId);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_new:
			// The intent is built with the static ezMain activity as its context rather than this
			// one.
			Intent intentNew=new Intent(EZCameraMainActivity.ezMain,CreateCameraGroupActivity.class);
			intentNew.putStringArrayListExtra("groupNameArray", GroupNameList);
			startActivity(intentNew);
			break;

		default:
			break;
		}
	}
	private void initData(final String entId) {
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH
				+ "/phone/deviceGroup/getAllGroupsByEntId.action";

		RequestParams params = new RequestParams();
		params.put("entId", entId);

		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On 401, exchange the token and send the same request again, once per load.
				if (statusCode == 401 && !tokenRetried) {
					tokenRetried = true;
					AsyncHttpUtils.ExchangeToken(ChooseCameraGroupActivity.this);
					initData(entId);
				}
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (statusCode == 200) {
					
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						// Only result 10000001 fills the list. Any other value, or an empty or
						// missing "root" array, leaves the list as it was.
						if (return_status.equalsIgnoreCase("10000001")) {

							JSONArray rootArray = jsonObject.optJSONArray("root");
							if (rootArray != null && rootArray.length() > 0) {
								TITLES = new ArrayList<CameraTitle>();

								for (int i = 0; i < rootArray.length(); i++) {
									CameraTitle cameraTitle = new CameraTitle();
									JSONObject object = rootArray.optJSONObject(i);
																	
									// Missing keys become empty strings, so the setters and the
									// later pkId comparison get no null from optString.
									String entId = object
											.optString("entId", "");
										
									String empId = object
											.optString("empId", "");
									
									String groupName = object
											.optString("groupName", "");
									
									String gLevel = object
											.optString("gLevel", "");
									String pkId = object
											.optString("pkId", "");
									cameraTitle.setEntId(entId);
									cameraTitle.setEmpId(empId);
									cameraTitle.setGroupName(groupName);
									cameraTitle.setgLevel(gLevel);
									cameraTitle.setPkId(pkId);
									
									TITLES.add(cameraTitle);
								}
								adapter = new CameraGroupAdapter(ChooseCameraGroupActivity.this, TITLES);
								lv_camera_group.setAdapter(adapter);
								// Preselects the row whose pkId equals the groupId from the
								// intent; setSelectItem is not called when no id matches.
								for (int i = 0; i < TITLES.size(); i++) {
									CameraTitle mCameraTitle = TITLES.get(i);
									if (mCameraTitle.getPkId().equals(groupId)) {
										adapter.setSelectItem(i);
										adapter.notifyDataSetChanged();
									}
								}

								lv_camera_group.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> parent,
											View view, int position, long id) {
										// Reads from TITLES, so the click handler uses the list
										// from the latest successful load.
										String groupName=TITLES.get(position).getGroupName();
										String groupId=TITLES.get(position).getPkId();
										Intent mIntent=new Intent();
										mIntent.putExtra("groupName",groupName);
										mIntent.putExtra("groupId",groupId);
										// Set before finish so the caller receives the chosen
										// group.
										setResult(resultCode, mIntent);
										adapter.setSelectItem(position);
										adapter.notifyDataSetChanged();
										finish();
									}

								});
							}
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
	
}
