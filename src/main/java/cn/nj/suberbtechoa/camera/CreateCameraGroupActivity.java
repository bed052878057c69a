/*
 * Creates a camera group under the enterprise and user ids stored in the "myuser" preferences. A
 * button press first checks the typed name locally and rejects an empty name or one equal to a
 * name in the "groupNameArray" extra. It then posts the name to the save endpoint. The server's
 * message is shown as a toast whatever the result, and the screen closes only on result 10000001,
 * so a name the server refuses leaves the user on the form.
 */
package cn.nj.suberbtechoa.camera;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Description: 创建组</p>
 * <p>
 * 
 */
public class CreateCameraGroupActivity extends Activity implements View.OnClickListener{
	EditText et_group_name;
	Button btn_new_group;
	ArrayList<String> GroupNameList;
	/**
	 * Guards the 401 recovery: it is set before the retry so a second 401 is not retried again.
	 */
	private boolean tokenRetried;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_create_camera_group);			
		initView();
	}
	
	public void initView(){	
		et_group_name=(EditText)findViewById(R.id.et_group_name);
		btn_new_group=(Button)findViewById(R.id.btn_new_group);
		btn_new_group.setOnClickListener(this);
		ImageView img_back=(ImageView)findViewById(R.id.imgBack);
		img_back.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		GroupNameList=getIntent().getStringArrayListExtra("groupNameArray");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_new_group:
			if(et_group_name.getText().toString().equals("")){//组名称不能为空
				ToastUtils.showToast(this,"组名称不能为空");
				return;
			}
			// The match is exact, case-sensitive and untrimmed: "Lobby" is refused if listed, but
			// "lobby " is sent to the server.
			if(GroupNameList!=null&&GroupNameList.size()>0){
				for (String GroupName : GroupNameList) {
					if(et_group_name.getText().toString().equals(GroupName)){
						ToastUtils.showToast(this,"组名重复");
						return;
					}
				}
			}
			// Reset on each press so each attempt gets one token exchange and retry.
			tokenRetried = false;
			CreateNewGroup(et_group_name.getText().toString());
			break;

		default:
			break;
		}
	}
	
	/**
	 * 新建组
	 */
	public void CreateNewGroup( final String groupName){
		AsyncHttpUtils client = new AsyncHttpUtils( this);
		String url =  ContentLink.URL_PATH
				+ "/phone/deviceGroup/saveGroup.action";
		// The ids are read on every call, so a retry sends whatever values are stored at that
		// moment.
		SharedPreferences sp = getSharedPreferences("myuser", Context.MODE_PRIVATE);	
		final String entId = sp.getString("my_enterprise_id", "");
		final String empId = sp.getString("my_user_id", "");
		
		RequestParams params = new RequestParams();
		params.put("groupName", groupName);	
		params.put("entId", entId);
		params.put("empId", empId);
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On 401, exchange the token and send the request again once with the same name.
				if (statusCode == 401 && !tokenRetried) {
					tokenRetried = true;
					AsyncHttpUtils.ExchangeToken(CreateCameraGroupActivity.this);
					// Resends with the captured groupName. tokenRetried stays true, so a 401 on
					// this retry stops here.
					CreateNewGroup(groupName);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						// getString throws if "message" is missing, so the toast and finish are
						// skipped and the exception is only logged.
						String return_info = jsonObject.getString("message");
						ToastUtils.showToast(getBaseContext(), return_info);
						if (return_status.equalsIgnoreCase("10000001")) {
							finish();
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
