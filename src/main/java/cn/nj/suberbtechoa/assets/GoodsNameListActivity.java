/*
 * Lets the user pick a goods name from a list supplied by the server and returns it to the caller.
 * initView wires the back button, the OK button and row clicks, then calls InitData. InitData
 * fetches the names for the stored enterprise id, builds goodsNameData and the adapter, and
 * preselects the row matching the name passed in the intent. Row clicks and the preselection both
 * update gGoodsName and the adapter's selected row. OK returns gGoodsName under goods_name with
 * result code 10001.
 */
package cn.nj.suberbtechoa.assets;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.nj.suberbtechoa.BaseActivity;
import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.assets.adapter.GoodsNameListAdapter;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;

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

public class GoodsNameListActivity extends BaseActivity implements
		View.OnClickListener {
	private boolean initRetried = false;
	GoodsNameListAdapter adapter = null;
	private String gEnterpriseId;
	private List<Map<String, String>> goodsNameData = null;
	RelativeLayout rllOk;
	ListView lv;
	int resultCode = 10001;
	/**
	 * Holds the name that OK returns. It stays empty until a load returns at least one row or a
	 * row is clicked.
	 */
	String gGoodsName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_goods_name_list);
		SharedPreferences preferences = getSharedPreferences("myuser",
				Context.MODE_PRIVATE);
		String eId = preferences.getString("my_enterprise_id", "");
		gEnterpriseId = eId;

		initView();

	}

	private void initView() {
		// The caller's current name. An empty string means no preselection. InitData calls
		// equalsIgnoreCase on it, so the extra is expected to be present.
		String strGoodsName = getIntent().getStringExtra("goods_name");
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		rllOk = (RelativeLayout) findViewById(R.id.rll_ok);
		rllOk.setOnClickListener(this);
		lv = (ListView) findViewById(R.id.listView1);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {
				// goodsNameData and adapter are replaced together on each non-empty load, so a
				// clicked position indexes the same list the adapter shows.
				Map<String, String> map = goodsNameData.get(position);
				gGoodsName = map.get("goods_name");
				adapter.setSelectItem(position);
				adapter.notifyDataSetChanged();
			}
		});
		InitData(strGoodsName);
	}

	private void InitData(final String parmGoodsName) {
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/thingsNames.action";
		RequestParams params = new RequestParams();
		params.put("enterpriseId", gEnterpriseId);
		client.get(url, params, new AsyncHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				initRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						if (return_status.equalsIgnoreCase("10000001")) {
							JSONArray jsonArray = jsonObject
									.optJSONArray("root");
							int iArrSize = jsonArray.length();
							// The list is replaced before the empty check, so an empty root sets
							// no new adapter and leaves gGoodsName unchanged.
							goodsNameData = new ArrayList<Map<String, String>>();
							if (iArrSize == 0) {
								return;
							} else {
								for (int i = 0; i < iArrSize; i++) {
									JSONObject obj = jsonArray
											.optJSONObject(i);
									String strGoodsName = obj
											.optString("T_NAME");
									Map<String, String> map = new HashMap<String, String>();
									map.put("goods_name", strGoodsName);
									goodsNameData.add(map);
								}
								adapter = new GoodsNameListAdapter(
										GoodsNameListActivity.this,
										goodsNameData);
								lv.setAdapter(adapter);
								// Matching ignores case. With names [Desk, Chair] and
								// parmGoodsName "chair", iSelect becomes 1. With no match iSelect
								// stays 0, so the first row is selected and returned.
								if (!parmGoodsName.equalsIgnoreCase("")) {
									int iSelect = 0;
									for (int i = 0; i < iArrSize; i++) {
										String tmpGoodsName = goodsNameData
												.get(i).get("goods_name");
										if (parmGoodsName
												.equalsIgnoreCase(tmpGoodsName)) {
											iSelect = i;
											break;
										}
									}
									gGoodsName = goodsNameData.get(iSelect)
											.get("goods_name");
									adapter.setSelectItem(iSelect);
								} else {
									adapter.setSelectItem(0);
									gGoodsName = goodsNameData.get(0).get(
											"goods_name");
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

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On HTTP 401 this calls ExchangeToken and then loads the list again once, with the
				// same preselection.
				if (statusCode == 401 && !initRetried) {
					initRetried = true;
					AsyncHttpUtils.ExchangeToken(GoodsNameListActivity.this);
					InitData(parmGoodsName);
				} else {
					initRetried = false;
				}
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rll_ok:
			Intent mIntent = new Intent();
			// Returns whatever gGoodsName holds, which is empty if no rows loaded and none was
			// clicked.
			mIntent.putExtra("goods_name", gGoodsName);
			// 设置结果并跳出
			setResult(resultCode, mIntent);
			finish();
			break;

		default:
			break;
		}
	}

}
