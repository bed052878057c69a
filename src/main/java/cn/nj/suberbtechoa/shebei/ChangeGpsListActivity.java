/*
 * Shows a paged list of GPS device replacement records fetched by HTTP POST, and opens
 * ChangeGpsInfoActivity for a tapped row. onCreate reads the optional carId extra, then initView
 * reads preferences, wires the back button, pull-to-refresh and row clicks, and asks for the first
 * page. InitData builds each request, and its response handler appends one map per record to
 * listData, the list that ChangeListAdapter renders. A network-change receiver is registered in
 * initView and unregistered in onDestroy.
 */
package cn.nj.suberbtechoa.shebei;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.swipyrefreshlayout.SwipyRefreshLayout;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备GPS更换列表
 */
public class ChangeGpsListActivity extends Activity implements OnClickListener {

	/**
	 * Registered in initView and unregistered in onDestroy, so the two calls must stay paired
	 * across the activity's life.
	 */
	NetReceiver mReceiver = new NetReceiver();
	IntentFilter mFilter = new IntentFilter();
	
	private String gEmployeeRoleID;
	private String gEnterpriseId;
	String gUserId;
	SwipyRefreshLayout swipeRefreshLayout;
	ListView lv;
	ChangeListAdapter adapter = null;
	private List<Map<String, String>> listData = null;
	/**
	 * Both are reset to 0 on pull-to-refresh.
	 */
	int gCurrentPosition = 0;
	int gCurrentTop = 0;

	/**
	 * When empty, InitData posts to the all-records page endpoint; otherwise it posts to the
	 * per-car endpoint with this id as PK_ID.
	 */
	private String carId;//车辆ID
	private TextView txt_tips;
	/**
	 * One-shot guard so a 401 triggers at most one token exchange and retry before the next
	 * success or other failure clears it.
	 */
	private boolean initRetried = false;
	RelativeLayout rllNewApply, rllCnt;//提交审批按钮、承载体
	String value;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_shebei_changegps_list);

		carId = getIntent().getStringExtra("carId");
		initView();
	}

	private void initView() {

		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		this.registerReceiver(mReceiver, mFilter);
		SharedPreferences sp = this.getSharedPreferences("myuser",
				Context.MODE_PRIVATE);
		gEmployeeRoleID = sp.getString("my_employee_role_id", "");
		gEnterpriseId = sp.getString("my_enterprise_id", "");

		txt_tips = (TextView) findViewById(R.id.txt_tips);
		// 返回
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		rllNewApply = (RelativeLayout) findViewById(R.id.rl_new);
		rllNewApply.setOnClickListener(this);
		// Hidden here, and onClick has no cases, so clicking it does nothing.
		rllNewApply.setVisibility(View.GONE);
		rllCnt = (RelativeLayout) findViewById(R.id.rll_cnt);
		
		swipeRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipe_container);
		swipeRefreshLayout.setFirstIndex(0);
		swipeRefreshLayout
				.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh(int index) {
						gCurrentPosition = 0;
						gCurrentTop = 0;
						if (listData != null)
							listData.clear();
						InitData("0");
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						// The POST is asynchronous, so the spinner stops before the response
						// arrives; rows appear later through notifyDataSetChanged in onSuccess.
						swipeRefreshLayout.setRefreshing(false);
					}

					@Override
					public void onLoad(int index) {
						String strIndex = "" + index;
						InitData(strIndex);
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						swipeRefreshLayout.setRefreshing(false);
					}
				});

		lv = (ListView) findViewById(R.id.listView1);
		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(ChangeGpsListActivity.this,
						ChangeGpsInfoActivity.class);
				// HashMap is Serializable, so the row map can travel as the "item" extra.
				intent.putExtra("item", (Serializable) listData.get(position));
				startActivity(intent);
			}
		});
		// Set up before the first InitData call, which replaces both with new instances anyway
		// because it is called with "0".
		listData = new ArrayList<Map<String, String>>();
		adapter = new ChangeListAdapter(ChangeGpsListActivity.this, listData);
		lv.setAdapter(adapter);

		InitData("0");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}

	/**
	 * A parmIndex of "0" means a fresh load: the old rows are cleared, a new list and adapter are
	 * bound, and the layout's index is reset. Any other value appends the returned page to the
	 * current listData.
	 */
	private void InitData(final String parmIndex) {
		if ("0".equals(parmIndex)) {
			if (listData != null)
				listData.clear();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			// The response handler appends to whatever listData refers to when the reply arrives,
			// so after this reassignment rows go to the new list bound below.
			listData = new ArrayList<Map<String, String>>();
			adapter = new ChangeListAdapter(ChangeGpsListActivity.this,
					listData);
			lv.setAdapter(adapter);
			swipeRefreshLayout.index = 0;
		}
		AsyncHttpUtils client = new AsyncHttpUtils(ChangeGpsListActivity.this);
		RequestParams params = new RequestParams();

		params.put("start", parmIndex);
		// Fixed page size of 10; for example, onLoad with index 10 sends start=10, limit=10.
		params.put("limit", "10");

		String url;
		
		if (TextUtils.isEmptyString(carId)) {
			url = ContentLink.URL_PATH + "/phone/searchGpsReplacePage.action";
		} else {
			url = ContentLink.URL_PATH + "/phone/searchGpsReplaceByCar.action";
			params.put("PK_ID", carId);
		}

		// The list is shown before each request; onSuccess switches to the empty-data container
		// only when nothing is loaded.
		swipeRefreshLayout.setVisibility(View.VISIBLE);
		rllCnt.setVisibility(View.GONE);
		
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On 401 the token is exchanged, then the same page is requested again once with
				// the same start index.
				if (statusCode == 401 && !initRetried) {
					initRetried = true;
					AsyncHttpUtils.ExchangeToken(ChangeGpsListActivity.this);
					InitData(parmIndex);
				} else {
					// Any failure other than a first 401 clears the flag, so a later 401 may retry
					// once again.
					initRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// Clearing the flag on success lets a future 401 trigger its own retry.
				initRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						// getString throws if "result" or "message" is missing; the catch below
						// only prints the stack trace, so the list stays as it was.
						String return_status = jsonObject.getString("result");
						String return_message = jsonObject.getString("message");
						if (return_status
								.equalsIgnoreCase("10000001")) {
							JSONArray jsonArray = jsonObject.optJSONArray("root");
							int iArrSize = jsonArray.length();
							if (iArrSize != 0) {
								
								swipeRefreshLayout.setVisibility(View.VISIBLE);
								rllCnt.setVisibility(View.GONE);

								for (int i = 0; i < iArrSize; i++) {
									JSONObject jsonItemObj = jsonArray
											.optJSONObject(i);
									String plateNo = jsonItemObj
											.optString("plateNo");
									String owner = jsonItemObj
											.optString("owner");
									String engineNo = jsonItemObj
											.optString("engineNo");
									String sbName = jsonItemObj
											.optString("gpsName");
									String sbXH = jsonItemObj
											.optString("gpsFactoryType");
									String originalGpsNo = jsonItemObj
											.optString("originalGpsNo");
									String originalPhone = jsonItemObj
											.optString("originalPhone");
									String newGpsNo = jsonItemObj
											.optString("newGpsNo");
									String newPhone = jsonItemObj
											.optString("newPhone");
									String userName = jsonItemObj
											.optString("userName");
									String create_time = jsonItemObj
											.optString("create_time");

									// Keys here are the ones ChangeListAdapter reads (plateNo,
									// create_time, originalGpsNo, newGpsNo); gpsName and
									// gpsFactoryType are stored as sbName and sbXH.
									Map<String, String> map = new HashMap<String, String>();
									map.put("plateNo",
											TextUtils.getNotEmptyString(plateNo));
									map.put("owner",
											TextUtils.getNotEmptyString(owner));
									map.put("engineNo",
											TextUtils.getNotEmptyString(engineNo));
									map.put("sbName",
											TextUtils.getNotEmptyString(sbName));
									map.put("sbXH",
											TextUtils.getNotEmptyString(sbXH));
									map.put("engineNo",
											TextUtils.getNotEmptyString(engineNo));
									map.put("originalGpsNo", TextUtils
											.getNotEmptyString(originalGpsNo));
									map.put("originalPhone", TextUtils
											.getNotEmptyString(originalPhone));
									map.put("newGpsNo",
											TextUtils.getNotEmptyString(newGpsNo));
									map.put("newPhone",
											TextUtils.getNotEmptyString(newPhone));
									map.put("userName",
											TextUtils.getNotEmptyString(userName));
									map.put("create_time",
											TextUtils
													.getNotEmptyString(create_time));

									listData.add(map);
								}

								adapter.notifyDataSetChanged();
							} else {
								// An empty page with rows already loaded, as when paging past the
								// end, leaves the list unchanged.
								if (listData.size() > 0){}
								else {
									// With no rows at all, the list is hidden and a centered "no
									// data" text is added to rllCnt.
									swipeRefreshLayout.setVisibility(View.GONE);
									rllCnt.setVisibility(View.VISIBLE);
									
									TextView tvNoData = new TextView(ChangeGpsListActivity.this);
							        tvNoData.setTextColor(Color.BLACK);
							        tvNoData.setTextSize(18);
							        tvNoData.setText("没有数据!");
							     
							        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT); 
									rllCnt.addView(tvNoData, layoutParams);
								}
							}
						} else {
							ToastUtils.showToast(ChangeGpsListActivity.this, return_message);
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

	@Override
	protected void onDestroy() {
		// Matches the registerReceiver call in initView.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	class ChangeListAdapter extends ArrayAdapter<Map<String, String>> {
		private Context mContext;

		public ChangeListAdapter(Context context,
				List<Map<String, String>> objects) {
			// Resource id 0 is passed because getView inflates its own row layout.
			super(context, 0, objects);
			this.mContext = context;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder viewHolder;

			// A recycled row keeps its ViewHolder in the tag, so the findViewById lookups run only
			// when a new row is inflated.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(this.mContext).inflate(
						R.layout.item_list_gps_change, null);
				viewHolder.txt_carno = (TextView) convertView
						.findViewById(R.id.txt_carno);
				viewHolder.txt_time = (TextView) convertView
						.findViewById(R.id.txt_time);
				viewHolder.txt_old = (TextView) convertView.findViewById(R.id.txt_old);
				viewHolder.txt_new = (TextView) convertView.findViewById(R.id.txt_new);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final Map<String, String> map = this.getItem(position);

			viewHolder.txt_carno.setText(map.get("plateNo"));
			
			String time = map.get("create_time");
			// create_time is expected as year-month-day hour:minute and is shown without the year,
			// as month-day hour:minute.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd HH:mm");
			
			try {
				// If parsing fails, txt_time shows the raw create_time value for this row.
				viewHolder.txt_time.setText(sdf2.format(sdf.parse(time)));
			} catch (Exception e) {
				viewHolder.txt_time.setText(time);
			}
			
			viewHolder.txt_old.setText(map.get("originalGpsNo"));
			viewHolder.txt_new.setText(map.get("newGpsNo"));

			return convertView;
		}

		public class ViewHolder {
			private TextView txt_carno;
			public TextView txt_time;
			public TextView txt_old, txt_new;
		}
	}
}
