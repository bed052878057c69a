/*
 * Shows a paged, searchable list of products fetched from the server and opens a detail screen for
 * a tapped row. Every fetch goes through InitCustomerData, which posts a start value, a page size
 * of ten and an optional name filter. A start of "0" rebuilds the backing list and adapter; any
 * other start appends to them. Pull-to-refresh, the search key and onResume request start "0",
 * while the layout's load callback requests the index it is given. Parsed rows go into
 * productData, which the adapter reads, and each response switches the screen between the list and
 * the "no data" area rllCnt.
 */
package cn.nj.suberbtechoa.product;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.BaseActivity;
import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.product.adapter.ProductListAdapter;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.utils.UIUtil;
import cn.nj.suberbtechoa.widget.SearchEditText;
import cn.nj.suberbtechoa.widget.swipyrefreshlayout.SwipyRefreshLayout;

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

public class ProductManageActivity extends BaseActivity {
	/**
	 * Limits the token-exchange resend to one per failure chain; each success and each failure
	 * that is not resent sets it back to false.
	 */
	private boolean initCustomerRetried = false;

	private String title;
	RelativeLayout rllCnt;
	SwipyRefreshLayout swipeRefreshLayout;
	ProductListAdapter productAdapter = null;
	private List<Map<String, String>> productData = null;
	private Dialog progressDialog;
	ListView lvProduct;
	SearchEditText srchEt;
	/**
	 * Holds the last search text sent; refresh, load and onResume each read it again from the
	 * search box before requesting.
	 */
	private String gSrchCnt = "";
	/**
	 * The first visible row and its pixel offset are captured just before a detail screen opens; a
	 * refresh sets both back to zero.
	 */
	int gCurrentPosition = 0;
	int gCurrentTop = 0;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_product_manage);
		// The title from the launching intent labels the header here and is passed on to each
		// detail screen.
		title = TextUtils.getNotEmptyString(getIntent().getStringExtra("title"));
		if (!TextUtils.isEmptyString(title)) {
			((TextView) findViewById(R.id.txt_tips)).setText(title);
		}
		initView();
	}

	private void initView() {
		ImageView img_back = (ImageView) this.findViewById(R.id.imgBack);
		img_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ProductManageActivity.this.finish();
			}
		});
		// The progress dialog can be cancelled with the back key and draws over a transparent
		// window background.
		progressDialog = new Dialog(ProductManageActivity.this, R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog_progress);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		TextView msg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
		msg.setText("努力加载中");
		// Shown once here; it is dismissed only after a parsed response or a failure that is not resent.
		progressDialog.show();
		rllCnt = (RelativeLayout) findViewById(R.id.rll_cnt);
		swipeRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipe_container);
		// The first index is 0, the same start value that first-page requests send.
		swipeRefreshLayout.setFirstIndex(0);
		// set a listener to be notified when a refresh/load is triggered
		swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(int index) {
				// A refresh drops the remembered scroll position and asks again for page "0" with
				// whatever the search box now holds.
				gCurrentPosition = 0;
				gCurrentTop = 0;
				if (productData != null) {
					productData.clear();
				}
				gSrchCnt = srchEt.getText().toString();
				// The request is asynchronous, so the notify and setRefreshing(false) below run
				// before any response arrives and the spinner stops at once.
				InitCustomerData("0", gSrchCnt);
				if (productAdapter != null) {
					productAdapter.notifyDataSetChanged();
				}
				swipeRefreshLayout.setRefreshing(false);
			}

			@Override
			public void onLoad(int index) {
				// The layout's index is sent unchanged as the start value, so an index of 2 is
				// posted as "2".
				String strIndex = index + "";
				gSrchCnt = srchEt.getText().toString();
				InitCustomerData(strIndex, gSrchCnt);
				if (productAdapter != null) {
					productAdapter.notifyDataSetChanged();
				}
				swipeRefreshLayout.setRefreshing(false);
			}
		});
		lvProduct = (ListView) findViewById(R.id.listView1);
		lvProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The scroll state is saved before startActivity so it is known when this screen
				// returns.
				gCurrentPosition = lvProduct.getFirstVisiblePosition();
				View v = lvProduct.getChildAt(0);
				gCurrentTop = (v == null) ? 0 : v.getTop();
				// position indexes productData directly, so the list must carry no header views.
				String strCustomerID = productData.get(position).get("product_id");
				Intent i = new Intent(getBaseContext(), ProductDetailActivity.class);
				i.putExtra("title", title);
				i.putExtra("product_id", strCustomerID);
				startActivity(i);
			}
		});
		srchEt = (SearchEditText) findViewById(R.id.searchEditText1);
		srchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean bIsHandled = false;
				// Only the search action is consumed; any other action returns false so the view's
				// default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {// 搜索按键action
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(srchEt.getWindowToken(), 0);
					String strInput = srchEt.getText().toString();
					// Empty input shows a toast and sends nothing; input made only of spaces is
					// not trimmed and is sent as typed.
					if (strInput.equalsIgnoreCase("")) {
						ToastUtils.showToast(getBaseContext(), "搜索内容不能为空！");
					} else {
						if (productData != null) {
							productData.clear();
						}
						InitCustomerData("0", strInput);
						// gSrchCnt is stored after the call, which already received strInput as
						// its argument.
						gSrchCnt = strInput;
						if (productAdapter != null) {
							productAdapter.notifyDataSetChanged();
						}
					}
					bIsHandled = true;
				}
				return bIsHandled;
			}

		});
		// An empty list is bound first; onResume, which follows onCreate, requests the first page
		// into it.
		productData = new ArrayList<Map<String, String>>();
		productAdapter = new ProductListAdapter(ProductManageActivity.this, productData);
		lvProduct.setAdapter(productAdapter);
		lvProduct.setSelectionFromTop(gCurrentPosition, gCurrentTop);
	}

	@Override
	protected void onResume() {
		super.onResume();
		gSrchCnt = srchEt.getText().toString();
		// onResume runs on first start and again on return from a detail screen, so the list
		// reloads from page "0" each time.
		InitCustomerData("0", gSrchCnt);
	}

	/**
	 * parmIndex is the start value posted to the server and parmSrch the name filter, where an
	 * empty string means no filter.
	 */
	private void InitCustomerData(final String parmIndex, final String parmSrch) {
		if (parmIndex.equals("0")) {
			if(productData !=null)
			{
				productData.clear();
			}
			if(productAdapter !=null)
			{
				productAdapter.notifyDataSetChanged();
			}
			// A new list and adapter replace the old ones, and swipeRefreshLayout.index goes back
			// to 0 so later loads count from the first page again.
			productData = new ArrayList<Map<String, String>>();
			productAdapter = new ProductListAdapter(ProductManageActivity.this, productData);
			lvProduct.setAdapter(productAdapter);
			swipeRefreshLayout.index = 0;// 重置页数
		}
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/goodPage.action";
		RequestParams params = new RequestParams();
		// The start is sent as given and the limit is fixed at "10"; good_name is added only when
		// the search text is not empty.
		params.put("start", parmIndex);
		params.put("limit", "10");
		if (!parmSrch.equalsIgnoreCase("")) {
			params.put("good_name", parmSrch);
		}
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Any success, whatever its status code, clears the retry flag.
				initCustomerRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						// A missing "result" or "totalProperty" throws JSONException, which the
						// catch below takes before progressDialog.dismiss() is reached.
						String return_status = jsonObject.getString("result");
						String strTotalNums = jsonObject.getString("totalProperty");
						// A total of "0" is checked before the result code and replaces the "no
						// data" label in rllCnt on each such response.
						if (strTotalNums.equalsIgnoreCase("0")) {
							swipeRefreshLayout.setVisibility(View.GONE);
							rllCnt.setVisibility(View.VISIBLE);
							TextView tvNoData = new TextView(ProductManageActivity.this);
							tvNoData.setTextColor(Color.BLACK);
							tvNoData.setTextSize(18);
							tvNoData.setText("没有数据!");
							RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
							UIUtil.showNoData(rllCnt, tvNoData, layoutParams);
						} else {
							// Any result other than this code returns at once and leaves the list
							// and the dialog as they are.
							if (!return_status.equalsIgnoreCase("10000001")) {
								return;
							}
							// optJSONArray yields null when "root" is absent or not an array; the
							// length() call then throws, and the generic catch takes it.
							JSONArray jsonArray = jsonObject.optJSONArray("root");
							int iArrSize = jsonArray.length();
							// For a first page the list is cleared again, so only this response's
							// rows remain.
							if (parmIndex.equals("0")) {
								productData.clear();
							}
							if (iArrSize != 0) {
								swipeRefreshLayout.setVisibility(View.VISIBLE);
								rllCnt.setVisibility(View.GONE);
								// Each item maps good_name to product_name, good_type to
								// product_type and pkId to product_id; optString gives "" for a
								// missing key.
								for (int i = 0; i < iArrSize; i++) {
									JSONObject jsonItemObj = jsonArray.optJSONObject(i);
									String strCustomerName = jsonItemObj.optString("good_name");
									String strCustomerPson = jsonItemObj.optString("good_type");
									String strCustomerID = jsonItemObj.optString("pkId");
									Map<String, String> map = new HashMap<String, String>();
									map.put("product_name", strCustomerName);
									map.put("product_type", strCustomerPson);
									map.put("product_id", strCustomerID);
									productData.add(map);
								}
								productAdapter.notifyDataSetChanged();
							} else {// 当前没有数据
								// An empty page shows the label only when nothing is loaded yet,
								// for example a first page; an empty later page keeps the rows
								// already shown.
								if (productData == null) {
									swipeRefreshLayout.setVisibility(View.GONE);
									rllCnt.setVisibility(View.VISIBLE);
									TextView tvNoData = new TextView(ProductManageActivity.this);
									tvNoData.setTextColor(Color.BLACK);
									tvNoData.setTextSize(18);
									tvNoData.setText("没有数据!");
									RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
									layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
									UIUtil.showNoData(rllCnt, tvNoData, layoutParams);
								} else {
									if (productData.size() <= 0) {
										swipeRefreshLayout.setVisibility(View.GONE);
										rllCnt.setVisibility(View.VISIBLE);
										TextView tvNoData = new TextView(ProductManageActivity.this);
										tvNoData.setTextColor(Color.BLACK);
										tvNoData.setTextSize(18);
										tvNoData.setText("没有数据!");
										RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
										layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
										UIUtil.showNoData(rllCnt, tvNoData, layoutParams);
									}
								}
							}
						}
						// This dismiss is reached on every parsed path except the early return
						// above.
						progressDialog.dismiss();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// 401 calls ExchangeToken, then repeats the same start and search once.
				if (statusCode == 401 && !initCustomerRetried) {
					// The flag is set before resending, so a second 401 on the same request falls
					// to the else branch.
					initCustomerRetried = true;
					AsyncHttpUtils.ExchangeToken(ProductManageActivity.this);
					InitCustomerData(parmIndex, parmSrch);
				} else {
					initCustomerRetried = false;
					TextView tvNoData = new TextView(ProductManageActivity.this);
					tvNoData.setTextColor(Color.BLACK);
					tvNoData.setTextSize(18);
					tvNoData.setText("数据接受异常!");
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					// The failure label is added straight into rllCnt with addView, and rllCnt's
					// visibility is not changed here.
					rllCnt.addView(tvNoData, layoutParams);
					progressDialog.dismiss();
				}
			}
		});
	}
}
