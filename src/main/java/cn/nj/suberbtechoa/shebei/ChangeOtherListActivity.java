/*
 * Shows a paged list of operation history records for one device, which is an attendance terminal,
 * a camera or a printer depending on the "type" extra, and fetches the records from the server.
 * onCreate reads the "id" and "type" extras and hands off to initView, which wires the views and
 * the pull-to-refresh/load listener and then calls InitData. InitData posts start and limit to a
 * URL chosen by type, and on success the matching init* parser turns each JSON item into a string
 * map appended to listData, which ChangeListAdapter renders. Tapping a row opens
 * ChangeOtherInfoActivity with that row's map. A connectivity receiver is registered in initView
 * and unregistered in onDestroy.
 */
package cn.nj.suberbtechoa.shebei;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.TextUtils;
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

public class ChangeOtherListActivity extends Activity  implements
		View.OnClickListener {

	/**
	 * Pulling down calls onRefresh and pulling up calls onLoad with an index; InitData writes 0
	 * back into its public index field whenever a fresh load starts.
	 */
	SwipyRefreshLayout swipeRefreshLayout;
	ListView lv;
	/**
	 * Read from the "type" extra, -1 when absent; compared with the Dictionary constants to choose
	 * the title, URL, filter parameter and parser, and a value matching none leaves the URL empty
	 * and the title at its layout default.
	 */
	private int type;
	/**
	 * Sent as terminalNum, cameraNum or printerNum depending on type, and only when
	 * TextUtils.isEmptyString reports it non-empty.
	 */
	private String shebeiId;

	NetReceiver mReceiver = new NetReceiver();
	IntentFilter mFilter = new IntentFilter();

	/**
	 * The adapter wraps the very list passed to its constructor, so listData and adapter must
	 * always be replaced together, as InitData does for start "0"; swapping only the list would
	 * leave the ListView showing the old one.
	 */
	ChangeListAdapter adapter = null;
	private List<Map<String, String>> listData = null;
	int gCurrentPosition = 0;
	int gCurrentTop = 0;
	
	/**
	 * Hidden in initView, and its click case in onClick does nothing.
	 */
	RelativeLayout rllNewApply;
	/**
	 * Container shown instead of the list when the first page comes back empty; it holds the
	 * generated "no data" label.
	 */
	RelativeLayout rllCnt;
	
	private TextView txt_tips;
	private TextView tvNoData;
	/**
	 * Limits the 401 token-exchange retry to one attempt per request chain; cleared on any success
	 * and on any failure that does not retry.
	 */
	private boolean initRetried = false;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_shebei_changeother_list);

		// The extras must be read before initView, because both the title and the first InitData
		// request depend on type and shebeiId.
		Intent intent = getIntent();
		shebeiId = intent.getStringExtra("id");
		type = intent.getIntExtra("type", -1);
		initView();

	}

	private void initView() {
		// Registered here and unregistered in onDestroy, so the two calls stay paired across the
		// activity's life.
		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(mReceiver, mFilter);

		txt_tips = (TextView) findViewById(R.id.txt_tips);
		if (Dictionary.SHEBEI_KAOQINJI == type) {
			txt_tips.setText("考勤机操作列表");
		} else if (Dictionary.SHEBEI_SHEXIANGTOU == type) {
			txt_tips.setText("摄像头操作列表");
		} else if (Dictionary.SHEBEI_DAYINJI == type) {
			txt_tips.setText("打印机操作列表");
		}
		
		// 顶部定义返回按钮的操作
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChangeOtherListActivity.this.finish();
			}
		});
		
		rllNewApply = (RelativeLayout) findViewById(R.id.rl_new);
		rllNewApply.setOnClickListener(this);
		rllNewApply.setVisibility(View.GONE);
		
		rllCnt = (RelativeLayout) findViewById(R.id.rll_cnt);
		swipeRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipe_container);

		// Sets the layout's starting index to 0, the same start value InitData uses for a fresh
		// load.
		swipeRefreshLayout.setFirstIndex(0);
		swipeRefreshLayout
				.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh(int index) {
						// Clears the rows and requests start "0". The request is asynchronous, so
						// notifyDataSetChanged and setRefreshing(false) run before any response;
						// the new rows appear later when onSuccess notifies the adapter.
						gCurrentPosition = 0;
						gCurrentTop = 0;
						if (listData != null)
							listData.clear();
						InitData("0");
						if (adapter != null)
							adapter.notifyDataSetChanged();
						swipeRefreshLayout.setRefreshing(false);
					}

					@Override
					public void onLoad(int index) {

						// Passes the layout's index through as the start parameter, with the limit
						// fixed at 10; the result is appended to listData because only start "0"
						// clears it.
						String strIndex = "" + index;
						InitData(strIndex);
						if (adapter != null)
							adapter.notifyDataSetChanged();
						swipeRefreshLayout.setRefreshing(false);
					}
				});

		lv = (ListView) findViewById(R.id.listView1);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(ChangeOtherListActivity.this,
						ChangeOtherInfoActivity.class);

				intent.putExtra("type", type);
				// The cast works because every row added by the init* parsers is a HashMap, which
				// is Serializable; the detail screen receives the same keys the adapter reads.
				intent.putExtra("item", (Serializable) listData.get(position));

				startActivity(intent);

			}
		});

		// InitData("0") below immediately replaces this list and adapter with fresh ones, but lv
		// needs an adapter bound before the first response.
		listData = new ArrayList<Map<String, String>>();
		adapter = new ChangeListAdapter(this, listData);
		lv.setAdapter(adapter);
		
		InitData("0");
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onClick(View v) {
		// Only rl_new is handled, and its case performs no action.
		switch (v.getId()) {
			case R.id.rl_new :
	
				break;
			default :
				break;
		}
	}

	/**
	 * 获取数据
	 */
	private void InitData(String parmIndex) {
		// Start "0" means a fresh query: the old rows are cleared and the adapter notified, then a
		// new list and adapter are bound and the layout index reset to 0, so pages from an earlier
		// query cannot mix with the new one.
		if ("0".equals(parmIndex)) {
			if (listData != null)
				listData.clear();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			// clear old data
			listData = new ArrayList<Map<String, String>>();
			adapter = new ChangeListAdapter(this, listData);
			lv.setAdapter(adapter);
			swipeRefreshLayout.index = 0;
			
		}

		AsyncHttpUtils client = new AsyncHttpUtils(this);
		final RequestParams params = new RequestParams();
		// For example, start "0" with limit "10" asks for the first ten records; later pages use
		// whatever index onLoad supplied.
		params.put("start", parmIndex);
		params.put("limit", "10");

		// Stays empty when type matches no Dictionary constant, and the post is then made with an
		// empty URL.
		String url="";
		if (Dictionary.SHEBEI_KAOQINJI == type) {
			url = ContentLink.URL_PATH + "/phone/searchTerminalHis.action";
			if (!TextUtils.isEmptyString(shebeiId)) {
				params.put("terminalNum", shebeiId);
			}

		} else if (Dictionary.SHEBEI_SHEXIANGTOU == type) {
			url = ContentLink.URL_PATH + "/phone/searchCameraHis.action";
			if (!TextUtils.isEmptyString(shebeiId)) {
				params.put("cameraNum", shebeiId);
			}

		} else if (Dictionary.SHEBEI_DAYINJI == type) {
			url = ContentLink.URL_PATH + "/phone/searchPrinterHis.action";
			if (!TextUtils.isEmptyString(shebeiId)) {
				params.put("printerNum", shebeiId);
			}

		}
		
		// The list is shown and the empty-state container hidden before each request, so a
		// previous "no data" state does not linger during loading.
		swipeRefreshLayout.setVisibility(View.VISIBLE);
		rllCnt.setVisibility(View.GONE);
		
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] response, Throwable e) {
				e.printStackTrace();
				if (statusCode == 401 && !initRetried) {
					initRetried = true;
					// After a 401 the token is exchanged and the same page is requested again once
					// with the same start value. Nothing is retried for other failure codes.
					AsyncHttpUtils.ExchangeToken(ChangeOtherListActivity.this);
					InitData(parmIndex);
				} else {
					// A second consecutive 401, or any other failure, ends here: the flag is reset
					// and the list keeps its current rows, with no message shown.
					initRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// Resetting here lets a later 401 in a new request chain get its own single retry.
				initRetried = false;

				// Only status 200 is parsed; any other success code leaves the list untouched.
				if (statusCode == 200) {
					// 解析json
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						// getString throws JSONException when "result" or "message" is missing,
						// which the catch below absorbs, so a malformed reply leaves the list
						// unchanged.
						String return_status = jsonObject.getString("result");
						String return_msg = jsonObject.getString("message");
						// Only this result code fills the list; any other code leaves the rows and
						// the visible state as they were.
						if (return_status.equalsIgnoreCase("10000001")) {

							// optJSONArray returns null when "root" is missing or not an array;
							// length() then throws a NullPointerException that the general catch
							// below swallows.
							JSONArray jsonArray = jsonObject.optJSONArray("root");
							int iArrSize = jsonArray.length();
							if (iArrSize != 0) {
								
								swipeRefreshLayout.setVisibility(View.VISIBLE);
								rllCnt.setVisibility(View.GONE);
								
								// Each parser appends to the current listData, so a later page
								// adds rows below the ones already shown.
								if(Dictionary.SHEBEI_DAYINJI == type){
									//打印机操作记录
									initPrint(jsonArray);
								}else if(Dictionary.SHEBEI_KAOQINJI == type){
									//考勤机操作记录
									initKaoqin(jsonArray);
								}else if(Dictionary.SHEBEI_SHEXIANGTOU == type){
									//摄像头操作
									initShexiangtou(jsonArray);
								}

								adapter.notifyDataSetChanged();
							} else {
								// An empty page shows the "no data" view only when nothing is
								// loaded yet; an empty later page keeps the existing rows.
								if (listData.size() <= 0) {
									swipeRefreshLayout.setVisibility(View.GONE);
									rllCnt.setVisibility(View.VISIBLE);
									
									// The previous label is removed before a new one is added, so
									// repeated empty replies leave one label rather than a stack
									// of them.
									if (tvNoData != null)
										rllCnt.removeView(tvNoData);
									tvNoData = new TextView(ChangeOtherListActivity.this);
									tvNoData.setTextColor(Color.BLACK);
									tvNoData.setTextSize(18);
									tvNoData.setText("没有数据!");
									RelativeLayout.LayoutParams layoutParams = 
										new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
									layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
									rllCnt.addView(tvNoData, layoutParams);
								}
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

	/**
	 * Copies each printer record into a map, renaming newSetName, printerNum, printerType and
	 * operationType to the shared keys sheBeiName, sheBeiNum, sheBeiType and caozuoType that the
	 * adapter and the detail screen read. optString yields "" for missing keys. A null array
	 * element causes a NullPointerException that InitData's catch absorbs, and the rows added
	 * before it stay in the list.
	 */
	private void initPrint(JSONArray jsonArray){
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonItemObj = jsonArray.optJSONObject(i);

			String userName = jsonItemObj.optString("userName");//用户名
			String newSetName = jsonItemObj.optString("newSetName");
			String printerNum = jsonItemObj.optString("printerNum");
			String remark = jsonItemObj.optString("remark");//备注
			String operationType = jsonItemObj.optString("operationType");
			String originalSetName = jsonItemObj.optString("originalSetName");
			String his_create_time = jsonItemObj.optString("his_create_time");
			String enterpriseName = jsonItemObj.optString("enterpriseName");//公司
			String enterpriseNO = jsonItemObj.optString("enterpriseNO");
			String create_time = jsonItemObj.optString("create_time");
			String enterpriseID = jsonItemObj.optString("enterpriseID");
			String printerBrand = jsonItemObj.optString("printerBrand");//打印机品牌
			String printerType = jsonItemObj.optString("printerType");//打印机型号
			String userId = jsonItemObj.optString("userId");
			String pkId = jsonItemObj.optString("pkId");

			Map<String, String> map = new HashMap<String, String>();
			map.put("userName",TextUtils.getNotEmptyString( userName));
			map.put("sheBeiName",TextUtils.getNotEmptyString( newSetName));
			map.put("sheBeiNum",TextUtils.getNotEmptyString( printerNum));
			map.put("remark",TextUtils.getNotEmptyString( remark));
			map.put("caozuoType",TextUtils.getNotEmptyString( operationType));
			map.put("originalSetName",TextUtils.getNotEmptyString( originalSetName));
			map.put("his_create_time",TextUtils.getNotEmptyString( his_create_time));
			map.put("enterpriseName",TextUtils.getNotEmptyString( enterpriseName));
			map.put("enterpriseNO",TextUtils.getNotEmptyString( enterpriseNO));
			map.put("create_time",TextUtils.getNotEmptyString( create_time));
			map.put("enterpriseID",TextUtils.getNotEmptyString( enterpriseID));
			map.put("printerBrand",TextUtils.getNotEmptyString( printerBrand));
			map.put("sheBeiType",TextUtils.getNotEmptyString( printerType));
			map.put("userId",TextUtils.getNotEmptyString( userId));
			map.put("pkId",TextUtils.getNotEmptyString( pkId));

			listData.add(map);
		}

	}

	/**
	 * Builds the same kind of map for attendance terminals: model becomes sheBeiType, terminalNum
	 * becomes sheBeiNum, newSetName becomes sheBeiName, and operationType becomes caozuoType,
	 * while the remaining fields keep their JSON names.
	 */
	private void initKaoqin(JSONArray jsonArray){
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonItemObj = jsonArray.optJSONObject(i);

			String userName = jsonItemObj.optString("userName");//用户名
			String endTime = jsonItemObj.optString("endTime");//结束时间
			String startTime = jsonItemObj.optString("startTime");//开始时间
			String status = jsonItemObj.optString("status");//状态
			String model = jsonItemObj.optString("model");//终端类型
			String modelName = jsonItemObj.optString("modelName");//终端类型
			String newSetName = jsonItemObj.optString("newSetName");//机设名字
			String collectTime = jsonItemObj.optString("collectTime");//收集时间
			String communicateType = jsonItemObj.optString("communicateType");//通讯类型
			String terminalType = jsonItemObj.optString("terminalType");//终端类型
			String terminalTypeName = jsonItemObj.optString("terminalTypeName");//终端类型名字
			String remark = jsonItemObj.optString("remark");//备注
			String onOffDuty = jsonItemObj.optString("onOffDuty");//时间类型
			String operationType = jsonItemObj.optString("operationType");//操作类型
			String originalSetName = jsonItemObj.optString("originalSetName");//原设后名字
			String his_create_time = jsonItemObj.optString("his_create_time");//处理时间
			String enterpriseName = jsonItemObj.optString("enterpriseName");//公司
			String enterpriseNO = jsonItemObj.optString("enterpriseNO");
			String enterpriseId = jsonItemObj.optString("enterpriseId");//公司id
			String terminalNum = jsonItemObj.optString("terminalNum");//设备编号
			String feNum = jsonItemObj.optString("feNum");//指纹数
			String userId = jsonItemObj.optString("userId");//用户id
			String feId = jsonItemObj.optString("feId");//指纹id
			String gprsMobile = jsonItemObj.optString("gprsMobile");//手机号
			String isOnline = jsonItemObj.optString("isOnline");//在线状态
			String ip = jsonItemObj.optString("ip");//ip地址
			String statusName = jsonItemObj.optString("statusName");//状态名字
			String pkId = jsonItemObj.optString("pkId");

			Map<String, String> map = new HashMap<String, String>();
			map.put("userName",TextUtils.getNotEmptyString( userName));
			map.put("endTime",TextUtils.getNotEmptyString( endTime));
			map.put("startTime",TextUtils.getNotEmptyString( startTime));
			map.put("status",TextUtils.getNotEmptyString( status));
			map.put("sheBeiType",TextUtils.getNotEmptyString( model));
			map.put("modelName",TextUtils.getNotEmptyString( modelName));
			map.put("sheBeiName",TextUtils.getNotEmptyString( newSetName));
			map.put("collectTime",TextUtils.getNotEmptyString( collectTime));
			map.put("communicateType",TextUtils.getNotEmptyString( communicateType));
			map.put("terminalType",TextUtils.getNotEmptyString( terminalType));
			map.put("terminalTypeName",TextUtils.getNotEmptyString( terminalTypeName));
			map.put("remark",TextUtils.getNotEmptyString( remark));
			map.put("onOffDuty",TextUtils.getNotEmptyString( onOffDuty));
			map.put("caozuoType",TextUtils.getNotEmptyString( operationType));
			map.put("originalSetName",TextUtils.getNotEmptyString( originalSetName));
			map.put("his_create_time",TextUtils.getNotEmptyString( his_create_time));
			map.put("enterpriseName",TextUtils.getNotEmptyString( enterpriseName));
			map.put("enterpriseNO",TextUtils.getNotEmptyString( enterpriseNO));
			map.put("enterpriseId",TextUtils.getNotEmptyString( enterpriseId));
			map.put("sheBeiNum",TextUtils.getNotEmptyString( terminalNum));
			map.put("feNum",TextUtils.getNotEmptyString( feNum));
			map.put("userId",TextUtils.getNotEmptyString( userId));
			map.put("feId",TextUtils.getNotEmptyString( feId));
			map.put("gprsMobile",TextUtils.getNotEmptyString( gprsMobile));
			map.put("isOnline",TextUtils.getNotEmptyString( isOnline));
			map.put("ip",TextUtils.getNotEmptyString( ip));
			map.put("statusName",TextUtils.getNotEmptyString( statusName));
			map.put("pkId",TextUtils.getNotEmptyString( pkId));

			listData.add(map);
		}
	}

	/**
	 * Camera records map cameraNum to sheBeiNum, newSetName to sheBeiName, and the JSON "type"
	 * field to sheBeiType.
	 */
	private void initShexiangtou(JSONArray jsonArray){
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonItemObj = jsonArray.optJSONObject(i);

			// This local variable shadows the activity's type field inside the loop; it holds the
			// camera type from the record, not the device category.
			String type = jsonItemObj.optString("type");//摄像头类型
			String userName = jsonItemObj.optString("userName");//用户名
			String newSetName = jsonItemObj.optString("newSetName");//机设名字
			String cameraNum = jsonItemObj.optString("cameraNum");//机设编号
			String remark = jsonItemObj.optString("remark");//备注
			String operationType = jsonItemObj.optString("operationType");//操作类型
			String originalSetName = jsonItemObj.optString("originalSetName");//原机设名字
			String his_create_time = jsonItemObj.optString("his_create_time");//操作时间
			String enterpriseName = jsonItemObj.optString("enterpriseName");//公司
			String enterpriseNO = jsonItemObj.optString("enterpriseNO");
			String create_time = jsonItemObj.optString("create_time");
			String enterpriseID = jsonItemObj.optString("enterpriseID");
			String cameraCode = jsonItemObj.optString("cameraCode");//摄像头编号
			String camera = jsonItemObj.optString("camera");
			String wifi = jsonItemObj.optString("wifi");
			String userId = jsonItemObj.optString("userId");//用户id
			String pkId = jsonItemObj.optString("pkId");

			Map<String, String> map = new HashMap<String, String>();
			map.put("sheBeiType", TextUtils.getNotEmptyString(type));
			map.put("userName", TextUtils.getNotEmptyString(userName));
			map.put("sheBeiName",TextUtils.getNotEmptyString( newSetName));
			map.put("sheBeiNum",TextUtils.getNotEmptyString( cameraNum));
			map.put("remark",TextUtils.getNotEmptyString( remark));
			map.put("caozuoType",TextUtils.getNotEmptyString( operationType));
			map.put("originalSetName",TextUtils.getNotEmptyString( originalSetName));
			map.put("his_create_time",TextUtils.getNotEmptyString( his_create_time));
			map.put("enterpriseName",TextUtils.getNotEmptyString( enterpriseName));
			map.put("enterpriseNO",TextUtils.getNotEmptyString( enterpriseNO));
			map.put("create_time",TextUtils.getNotEmptyString( create_time));
			map.put("enterpriseID",TextUtils.getNotEmptyString( enterpriseID));
			map.put("cameraCode",TextUtils.getNotEmptyString( cameraCode));
			map.put("camera",TextUtils.getNotEmptyString( camera));
			map.put("wifi",TextUtils.getNotEmptyString( wifi));
			map.put("userId",TextUtils.getNotEmptyString( userId));
			map.put("pkId",TextUtils.getNotEmptyString( pkId));

			listData.add(map);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistering here matches the registration made once in initView.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/**
	 * 列表适配器
	 */
	class ChangeListAdapter extends ArrayAdapter<Map<String, String>> {

		private Context mContext;

		/**
		 * The layout id 0 passed to super is never inflated, because getView inflates its own row
		 * layout; the list given here is the activity's current listData instance.
		 */
		public ChangeListAdapter(Context context,
				List<Map<String, String>> objects) {
			super(context, 0, objects);
			mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a new row is inflated and its TextViews are cached in a
			// ViewHolder tag only when convertView is null; otherwise the cached holder is reused.
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_list_other_change, null);

				viewHolder.txt_name = (TextView) convertView.findViewById(R.id.txt_name);
				viewHolder.txt_time = (TextView) convertView.findViewById(R.id.txt_time);
				viewHolder.txt_xlh = (TextView) convertView.findViewById(R.id.txt_xlh);
				viewHolder.txt_xh = (TextView) convertView.findViewById(R.id.txt_xh);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			Map<String, String> map = getItem(position);

			// The text views read the shared keys sheBeiName, his_create_time, sheBeiNum and
			// sheBeiType, so the adapter works for all three device types.
			viewHolder.txt_name.setText(map.get("sheBeiName"));

			String time = map.get("his_create_time");

			// The first format reads a full date-time and the second rewrites it without the year.
			// DateFormat.parse(String) parses from the start of the text and ignores anything
			// after the minutes, so a value that also carries seconds still shortens.
			SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm");
			SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd HH:mm");
			try {
				// If the time is missing or in another format, parsing throws and txt_time shows
				// the raw value instead.
				viewHolder.txt_time.setText( sdf2.format(sdf.parse(time)) );
			} catch (Exception e) {
				viewHolder.txt_time.setText(time);
			}
			// txt_xlh shows the device number and txt_xh shows the device type, both taken
			// unchanged from the map.
			viewHolder.txt_xlh.setText( map.get("sheBeiNum"));
			viewHolder.txt_xh.setText( map.get("sheBeiType"));

			return convertView;
		}

		/**
		 * Holds the four TextViews of one row so that recycled rows skip the findViewById lookups.
		 */
		public class ViewHolder {
			private TextView txt_name;
			public TextView txt_time;
			public TextView txt_xh;
			public TextView txt_xlh;

		}
	}
	
}
