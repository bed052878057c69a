/*
 * Lists the employees counted under one attendance report type for a department and period, and
 * opens a person's details on tap. onCreate reads the current user id from the myuser preferences,
 * and the type, department, dates and month flag from the Intent. initView sets the title from the
 * type, binds the ListView to a DataAdapter over the shared list, and calls getAttdcDetail. That
 * request's reply becomes one map per employee appended to list, after which the adapter is told
 * to redraw. onItemClick takes emp_id from the tapped map and forwards it with the period fields
 * to PeopleInfoActivity.
 */
package cn.nj.suberbtechoa.kaoqing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.CalendarUtil;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.widget.CircleImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公司出勤统计列表
 */
public class KaoQingTypeListActivity extends Activity implements OnItemClickListener {

	private TextView txt_title;
	private ListView lv;
	private DataAdapter adapter;
	/**
	 * Backing rows for DataAdapter, one map per employee keyed emp_id, emp_name, emp_img,
	 * dept_name, days and detailTime; the adapter holds this same list object, so it has to be
	 * changed in place and not replaced.
	 */
	private List<Map<String, String>> list;

	private String type;
	private String deptId;

	/**
	 * Read from the isMonth extra and passed on unchanged to the details screen.
	 */
	private String timeType;

	/**
	 * Used in the summary line and forwarded to the details screen; the query itself sends
	 * gBeginTime and gEndTime.
	 */
	private String searchDate;
	
	NetReceiver mReceiver = new NetReceiver();
	IntentFilter mFilter = new IntentFilter(); 
    
 	String gUserCode,gUserId;
 	private String gBeginTime,gEndTime;
	/**
	 * Limits a 401 to one token exchange and retry per query; it is cleared on success and on any
	 * failure that is not retried, so a later query can retry again.
	 */
	private boolean attdcDetailRetried = false;
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_kaoqing_type_list);
		
		//取出现在用户数据
		 SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
		 String strUsrCode = sp.getString("my_user_code", "");
		 gUserCode = strUsrCode;
		 gUserId = sp.getString("my_user_id", "");
		 
		Intent intent = getIntent();
		
		type = intent.getStringExtra("type");
		deptId = intent.getStringExtra("deptId");
		searchDate = intent.getStringExtra("searchDate");
		gBeginTime = intent.getStringExtra("beginTime");
		gEndTime = intent.getStringExtra("endTime");
		timeType = intent.getStringExtra("isMonth");

		initView();
	}

	private void initView() {
		
		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		 registerReceiver(mReceiver, mFilter);
		 
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		txt_title = (TextView) findViewById(R.id.txt_title);
		// The same Dictionary.getAttdcReport(type) result also labels the summary line and is
		// passed as key to the details screen.
		txt_title.setText(Dictionary.getAttdcReport(type));

		tv_info = (TextView) findViewById(R.id.tv_info);
		tv_info.setText("");

		lv = (ListView) findViewById(R.id.lv);
		list = new ArrayList<Map<String, String>>();
		// The adapter also takes type, which picks the count unit and whether the time line shows.
		adapter = new DataAdapter(KaoQingTypeListActivity.this, list, type);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);

		// 加载数据
		getAttdcDetail(deptId, searchDate, type);
	}

	/**
	 * Summary line, blank until a successful reply writes the date, the report label and the row
	 * count.
	 */
	private TextView tv_info;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(KaoQingTypeListActivity.this,
				PeopleInfoActivity.class);
		intent.putExtra("date", searchDate);
		// position indexes list directly, because the adapter shows list in its own order.
		intent.putExtra("userId", list.get(position).get("emp_id"));
		intent.putExtra("isMonth",timeType);
		intent.putExtra("beginTime",gBeginTime);
		intent.putExtra("endTime",gEndTime);
		intent.putExtra("key",Dictionary.getAttdcReport(type));
		startActivity(intent);
	}
	
	@Override
	protected void onDestroy() {
		 unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/**
	 * Builds each row from one map; passing 0 as the resource id works here because getView
	 * inflates its own layout and never uses ArrayAdapter's default view.
	 */
	class DataAdapter extends ArrayAdapter<Map<String, String>> {

		private Context context;

		private String type;
		
		public DataAdapter(Context context, List<Map<String, String>> objects,
				String type) {
			super(context, 0, objects);
			this.context = context;
			this.type = type;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(
					R.layout.activity_kaoqing_type_item, null);
			CircleImageView iv_head = (CircleImageView) view
					.findViewById(R.id.iv_head);
			TextView txt_name = (TextView) view.findViewById(R.id.txt_name);
			TextView txt_dept = (TextView) view.findViewById(R.id.txt_dept);
			TextView txt_num = (TextView) view.findViewById(R.id.txt_num);
			TextView txt_time = (TextView) view.findViewById(R.id.txt_time);

			Map<String, String> map = getItem(position);
			txt_name.setText(map.get("emp_name"));
			txt_dept.setText(map.get("dept_name"));

			// Type 8 counts days and every other type counts occurrences; for example days "3"
			// shows as "3天" for type 8 and "3次" for any other type.
			if ("8".equals(type)) {
				txt_num.setText(map.get("days") + "天");
			} else {
				txt_num.setText(map.get("days") + "次");
			}
			String detailTime = map.get("detailTime");
			// Types 1, 4, 5 and 6 hide the time line, although it is still filled in below.
			if ("1".equals(type) || "4".equals(type) || "5".equals(type)
					|| "6".equals(type)) {
				txt_time.setVisibility(View.GONE);
			} else {
				txt_time.setVisibility(View.VISIBLE);
			}

			// detailTime is parsed only when it holds real text; missing, empty or the JSON null
			// text shows "0分". A non-numeric value makes parseDouble throw NumberFormatException
			// out of getView.
			if (detailTime != null && !"".equals(detailTime)
					&& !"null".equalsIgnoreCase(detailTime)) {
				txt_time.setText(CalendarUtil.formatTime(Double.valueOf(Double
						.parseDouble(map.get("detailTime")))));
			} else {
				txt_time.setText("0分");
			}

			// The image path from the reply is appended to the server base URL, and the default
			// employee icon is shown if loading fails.
			Glide.with(context)// 加载图片
					.load(ContentLink.URL_PATH + (map.get("emp_img")))
					.error(R.drawable.icon_employee)
					.diskCacheStrategy(DiskCacheStrategy.ALL).into(iv_head);
			return view;
		}
	}

	private void getAttdcDetail(final String parmDeptId,final String parmDate,final String parmType) {
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH
				+ "/phone/entAttdcDefinedDetail.action";

		RequestParams params = new RequestParams();
		// The current user's id from preferences is sent as EMP_ID.
		params.put("EMP_ID",gUserId);
		
		// dept_id is left out for "", "-1" or the text null, so no department filter is sent; a
		// null parmDeptId passes all three checks and reaches params.put.
		if(!"".equals(parmDeptId) && !"-1".equals(parmDeptId) 
				&& !"null".equalsIgnoreCase(parmDeptId)){
			params.put("dept_id", parmDeptId);
		}
		
		// The range comes from the beginTime and endTime extras; parmDate is kept only for the
		// retry call and is not sent.
		params.put("startSearchDate",gBeginTime);
		params.put("endSearchDate",gEndTime);
		params.put("type", parmType);

		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On 401 the token is exchanged and the same query is repeated once with the same
				// arguments.
				if (statusCode == 401 && !attdcDetailRetried) {
					attdcDetailRetried = true;
					AsyncHttpUtils.ExchangeToken(KaoQingTypeListActivity.this);
					getAttdcDetail(parmDeptId,parmDate,parmType);
				} else {
					attdcDetailRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				attdcDetailRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						jsonObject.getString("message");
						
						// Any other result code leaves the list and the summary untouched.
						if(return_status.equalsIgnoreCase("10000001"))//操作成功
						{
							
							JSONArray jsonArray = jsonObject.optJSONArray("root");
							
							// If root is absent, optJSONArray gives null and length() throws; the
							// generic catch takes it.
							int iArrSize = jsonArray.length();
							
							// For example, 5 entries give the search date, two spaces, the report
							// label followed by 人员, two spaces, then 合计5人.
							tv_info.setText(searchDate + "  " + Dictionary.getAttdcReport(type) + "人员  合计" + iArrSize + "人");
							
							for (int i = 0; i < iArrSize; i++) 
							{
								JSONObject jsonItemObj = jsonArray.optJSONObject(i);
								
								String emp_id = jsonItemObj.optString("EMP_ID");
								String emp_name=jsonItemObj.optString("EMP_NAME");
								String emp_img=jsonItemObj.optString("EMP_IMG");
								String dept_name = jsonItemObj.optString("DEPT_NAME");
								String days = jsonItemObj.optString("DAYS");
								String detailTime = jsonItemObj.optString("DETAILTIME");

								Map<String, String> map = new HashMap<String, String>();
								map.put("emp_id", emp_id);
								map.put("emp_name", emp_name);
								map.put("emp_img", emp_img);
								map.put("dept_name", dept_name);
								map.put("days", days);
								map.put("detailTime", detailTime);
								
								
								// Rows are appended to whatever list already holds.
								list.add(map);
							}
							// A single redraw after the whole batch has been added.
							adapter.notifyDataSetChanged();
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
