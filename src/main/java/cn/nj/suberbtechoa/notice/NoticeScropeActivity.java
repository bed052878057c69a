/*
 * Lets the user pick which departments a notice is sent to, and returns the choice to the caller.
 * initView reads the preselected department names and the select-all flag from the intent, and the
 * enterprise id from preferences. It then loads the enterprise's departments in InitDeptData. The
 * select-all checkbox, the per-row callback onSelectedListener, and the OK handler all read and
 * change the shared scropeData list and the isAllSelect flag.
 */
package cn.nj.suberbtechoa.notice;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.DataBean;
import cn.nj.suberbtechoa.notice.adapter.NoticeScropeListAdapter;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeScropeActivity extends Activity implements OnClickListener, NoticeScropeListAdapter.OnCallBack{
	ListView lv;
	RelativeLayout rllOk;
	NoticeScropeListAdapter adapter;
	
	/**
	 * This list stays null until the department list arrives; the select-all handler and the OK
	 * handler check for that.
	 */
	private List<DataBean> scropeData = null;
	private CheckBox cbSelectAll;
	/**
	 * True when every department is meant to be checked. It starts from the caller's extra and is
	 * kept in step by the checkbox and row callbacks.
	 */
	private boolean isAllSelect;
	/**
	 * Same single-retry guard as the notice detail screen: set before the retry, cleared on
	 * success or on a failure that is not retried.
	 */
	private boolean initDeptRetried = false;
	
	/**
	 * Result code returned with the selection so the caller can tell this screen's result from
	 * others.
	 */
	int resultCode = 10002;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_notice_scrope);
		
		initView();
	}

	private void initView() {
		Intent intent = getIntent();
		List<Map<String,String>> midList = new ArrayList<Map<String,String>>();
		ArrayList<String> deptsName = intent.getStringArrayListExtra("dept_names_array");
		// If the caller passes no flag, all departments start out selected.
		isAllSelect = intent.getBooleanExtra("dept_select_all", true);
		
		SharedPreferences share = this.getSharedPreferences("myuser",MODE_PRIVATE);
		String strEnterpriseId = share.getString("my_enterprise_id", "");
		
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		lv = (ListView) findViewById(R.id.listView1);
		rllOk = (RelativeLayout) findViewById(R.id.rll_ok);
		rllOk.setOnClickListener(this);
		cbSelectAll = (CheckBox) findViewById(R.id.cb_all);
		cbSelectAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Before the data has loaded, this only flips the flag; the flag then decides
				// whether the loaded list starts fully checked.
				isAllSelect = !isAllSelect;
				if (scropeData != null && scropeData.size() > 0){
					for(int i = 0; i < scropeData.size(); i++){
						scropeData.get(i).isCheck = isAllSelect;
					}
				}
				if (adapter != null){
					adapter.notifyDataSetChanged();
				}
			}
		});
		InitDeptData(strEnterpriseId, deptsName);
	}
	
	private void InitDeptData(final String parmEnterpriseId, final ArrayList<String> parmSelectDepts){
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		//首先得到网络请求的路径
		String url = ContentLink.URL_PATH + "/phone/DeptList.action";
		RequestParams params = new RequestParams();
		params.put("enterpriseId", parmEnterpriseId);
		//异步post请求
		client.post(url, params, new AsyncHttpResponseHandler() {
			//请求失败的回调函数
			@Override
			public void onFailure(int statusCode,
					Header[] headers,byte[] responseBody, Throwable error) {
				error.printStackTrace();
				//失败后的token刷新
				if(statusCode==401 && !initDeptRetried){
					initDeptRetried = true;
					// On 401 the token is exchanged and the department list is requested again
					// once with the same arguments.
					AsyncHttpUtils.ExchangeToken(NoticeScropeActivity.this);
					InitDeptData(parmEnterpriseId, parmSelectDepts);
				} else {
					initDeptRetried = false;
				}
			}
			//请求成功的回调函数
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				initDeptRetried = false;
				//status 返回的状态码 200
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						if (return_status.equalsIgnoreCase("10000001")){
							JSONArray jsonArray = jsonObject.optJSONArray("root");
							int iArrSize = jsonArray.length();
							scropeData = new ArrayList<DataBean>();
							
							for (int i = 0; i < iArrSize; i++) {
								JSONObject jsonItemObj = jsonArray.optJSONObject(i);
								// Id and name are trimmed, so the name comparison below ignores
								// surrounding spaces on the server side.
								String strDeptId = jsonItemObj.optString("PK_ID").toString().trim();
								String strDeptName = jsonItemObj.optString("DEPT_NAME").toString().trim();
								DataBean dataBean = new DataBean(strDeptId, strDeptName);
								// Departments are preselected by matching names against the
								// caller's list, not by id.
								if (parmSelectDepts.indexOf(strDeptName) != -1){
									dataBean.isCheck = true;
								}
								
								scropeData.add(dataBean);
							}
							
							adapter = new NoticeScropeListAdapter(NoticeScropeActivity.this, scropeData, NoticeScropeActivity.this);
							lv.setAdapter(adapter);
							
							// When select-all is on, every row is checked, whether or not its name
							// was in the caller's list.
							if (isAllSelect){
								cbSelectAll.setChecked(true);
								for (int i=0; i < scropeData.size(); i++){
									scropeData.get(i).isCheck = true;
								}

								adapter.notifyDataSetChanged();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}			
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.rll_ok:
				List<String> deptNames = new ArrayList<String>();
				List<String> deptIDs = new ArrayList<String>(); 
				
				// Tapping OK before the list has loaded does nothing and keeps the screen open.
				if (scropeData == null){
					break;
				}
				for (int i=0;i < scropeData.size(); i++){
					if (scropeData.get(i).isCheck){
						deptNames.add(scropeData.get(i).deptName);
						deptIDs.add(scropeData.get(i).deptID);
					}
				}
				Intent mIntent = new Intent();
				// Names and ids are sent as List.toString text. For example, ["Sales","HR"]
				// becomes "[Sales, HR]". The names are also sent as a real list under dept_array.
				mIntent.putExtra("dept_name", deptNames.toString());
				mIntent.putStringArrayListExtra("dept_array", (ArrayList<String>) deptNames);
				mIntent.putExtra("dept_id", deptIDs.toString());
				mIntent.putExtra("is_select_all", isAllSelect);
				setResult(resultCode, mIntent);
				finish();
				break;
		}
	}

	@Override
	public void onSelectedListener(int pos) {
		// Unchecking any row clears select-all. Checking a row counts the checked rows and sets
		// select-all only when that count equals the list size. For example, with 3 rows, checking
		// the third one brings the count to 3.
		if (scropeData.get(pos).isCheck){
			scropeData.get(pos).isCheck = false;
			cbSelectAll.setChecked(false);
			isAllSelect = false;
		}else{
			scropeData.get(pos).isCheck = true;
			int i = 0;
			for(DataBean dataBean: scropeData){
				if (dataBean.isCheck){
					i++;
				}
			}
			if (i == scropeData.size()){
				cbSelectAll.setChecked(true);
				isAllSelect = true;
			}
		}
		adapter.notifyDataSetChanged();
	}

}
