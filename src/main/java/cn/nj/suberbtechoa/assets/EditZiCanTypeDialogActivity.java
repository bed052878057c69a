/*
 * Shows a dialog-style screen for adding or renaming an asset category, either a top-level one or
 * a child of an existing one, and posts the change to the server. onCreate reads the type, menu
 * and isAdd extras from the intent. initView then loads the user's ids from the myuser
 * preferences, fills and shows the fields to match the mode, and wires the two buttons. The submit
 * button takes the name from a field and the code from the menu, then calls submitData for adds or
 * updateData for edits. When the server's result field matches, each request sets result 101 and
 * closes the screen; otherwise it shows the server's message.
 */
package cn.nj.suberbtechoa.assets;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.BaseActivity;
import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.ZiCanMenu;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.MyEditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class EditZiCanTypeDialogActivity extends BaseActivity{
	/**
	 * Lets submitData re-post only once after a 401. It is set before the re-post and cleared by
	 * any later success or failure, so two 401s in a row end the retries.
	 */
	private boolean submitRetried = false;
	/**
	 * Same single-retry guard for updateData, kept apart so adds and edits do not share retry
	 * state.
	 */
	private boolean updateRetried = false;

	RelativeLayout rllCancel;
	RelativeLayout rllSubmit;
	private String gEnterpriseId;
	/**
	 * Passed to setResult after a save whose result field matches; adds and edits use the same
	 * value.
	 */
	private int resultCode = 101;
	private LinearLayout rll_fl;
	private LinearLayout rll_zl;
	private TextView tv_title;
	private MyEditText et_fl;
	private MyEditText et_zl;
	private String type;
	private ZiCanMenu zicanMenu;
	private boolean isAdd;
	String gLeaderCode = "";
	String gPsonCode = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.dialog_editzican_layout);
		
		Intent intent= getIntent();
		// Only "0" selects top-level mode; any other value, including a missing extra (null),
		// selects child mode.
		type = intent.getStringExtra("type");
		// zicanMenu is read in every mode except adding a top-level category, so callers must pass
		// it in the other three.
		zicanMenu = (ZiCanMenu) intent.getSerializableExtra("menu");
		// Add mode is the default when the extra is absent.
		isAdd = intent.getBooleanExtra("isAdd", true);
		
		initView();
	}

	private void initView() {
		SharedPreferences preferences = getSharedPreferences("myuser",
				Context.MODE_PRIVATE);
		String eName = preferences.getString("my_employee_name", "");
		String pCode = preferences.getString("my_user_code", "");
		gPsonCode = pCode;
		String eId = preferences.getString("my_enterprise_id", "");
		gEnterpriseId = eId;
		rll_fl = (LinearLayout) findViewById(R.id.rll_fl);
		rll_zl = (LinearLayout) findViewById(R.id.rll_zl);
		tv_title = (TextView) findViewById(R.id.tv_title);
		et_fl = (MyEditText) findViewById(R.id.et_fl);
		et_zl = (MyEditText) findViewById(R.id.et_zl);
		// In top-level mode only et_fl is used, and the child row is hidden.
		if("0".equals(type)){
			String value;
			if(isAdd){
				value = "新增";
			}else{
				value = "修改";
				et_fl.setText(zicanMenu.getName());
			}
			tv_title.setText(value+"父类别");
			rll_zl.setVisibility(View.GONE);
		}else{
			// In child mode the parent field is read-only. When adding beneath the selected menu
			// it holds that menu's name; when renaming, it holds the menu's parent name and et_zl
			// holds the editable name.
			et_fl.setEnabled(false);
			String value;
			if(isAdd){  
				value = "新增下级";
				et_fl.setText(zicanMenu.getName());
			}else{
				value = "修改类别";
				et_fl.setText(zicanMenu.getParentName());
				et_zl.setText(zicanMenu.getName());
			}
			tv_title.setText(value);
		}
		rllCancel = (RelativeLayout) findViewById(R.id.rll_cancel);
		rllCancel.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		rllSubmit = (RelativeLayout) findViewById(R.id.rll_submit);
		rllSubmit.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String fl = et_fl.getText().toString().trim();
				String zl = et_zl.getText().toString().trim();
				// For a top-level add, ttPid stays empty, so submitData leaves out the ttPid
				// parameter; a child add uses the selected menu's code as its parent.
				if(isAdd){
					String paramName = "";
					String ttPid = "";
					if("0".equals(type)){
						paramName = fl;
					}else{
						paramName = zl;
						ttPid = zicanMenu.getCode();
					}
					submitData(paramName,ttPid);
				}else{
					// For edits the menu's own code names the row to rename, and the new name
					// comes from et_fl or et_zl depending on the mode.
					String ttPid = zicanMenu.getCode();
					String paramName;
					if("0".equals(type)){
						paramName = fl;
					}else{
						paramName = zl;
					}
					updateData(ttPid,paramName);
				}
			}
		});

	}

	/**
	 * 提交信息
	 */
	private void submitData(final String paramName,final String ttPid) {
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH+"/phone/saveThingTree.action";
		RequestParams params = new RequestParams();
		params.put("enterpriseId", gEnterpriseId);
		params.put("ttName", paramName);
		if(!"".equals(ttPid)){
			params.put("ttPid", ttPid);
		}
		
		client.post(url, params, new AsyncHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				submitRetried = false;
				// Only a 200 body is parsed. getString throws if result or message is missing;
				// that is caught and logged, and the dialog stays open.
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						// Only the value 10000001 (compared ignoring case) closes the dialog with
						// resultCode. Any other value shows the message and leaves the fields for
						// another try.
						if (return_status.equalsIgnoreCase("10000001")) {
							setResult(resultCode);
							finish();
						} else {
							ToastUtils.showToast(EditZiCanTypeDialogActivity.this, return_info);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On HTTP 401 this calls ExchangeToken and then posts the same request again once,
				// with the same arguments. Other failures are only logged.
				if (statusCode == 401 && !submitRetried) {
					submitRetried = true;
					AsyncHttpUtils.ExchangeToken(EditZiCanTypeDialogActivity.this);
					submitData(paramName,ttPid);
				} else {
					submitRetried = false;
				}
			}
		});
	}
	
	/**
	 * 提交信息
	 */
	private void updateData(final String ttPid,final String paramName) {
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH+"/phone/updateThingTree.action";
		RequestParams params = new RequestParams();
		// Unlike submitData, no enterpriseId is sent; the category is identified only by its ttId.
		params.put("ttId",ttPid);
		params.put("ttName",paramName);
		
		client.post(url, params, new AsyncHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				updateRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						if (return_status.equalsIgnoreCase("10000001")) {
							setResult(resultCode);
							finish();
						} else {
							ToastUtils.showToast(EditZiCanTypeDialogActivity.this, return_info);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// Same single retry after a 401 as submitData, using updateRetried, with the same
				// ttPid and name.
				if (statusCode == 401 && !updateRetried) {
					updateRetried = true;
					AsyncHttpUtils.ExchangeToken(EditZiCanTypeDialogActivity.this);
					updateData(ttPid,paramName);
				} else {
					updateRetried = false;
				}
			}
		});
	}
	
}
