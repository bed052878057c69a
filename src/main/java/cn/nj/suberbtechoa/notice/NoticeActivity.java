/*
 * Shows a paged, searchable list of notices fetched by POST from the notice page endpoint, using
 * user and enterprise ids read from shared preferences. A first-page load through InitData
 * replaces the whole list and adapter, while GetData appends a later page to the same noticeData
 * list. Typing, the keyboard search action, pull-to-refresh and picking a notice type in the
 * filter popup all restart at page 0; pull-up loads the next page. Both loaders drop any answer
 * whose search text no longer matches strInput. Both retry once after a 401 token exchange.
 */
package cn.nj.suberbtechoa.notice;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.notice.adapter.NoticeListAdapter2;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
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

public class NoticeActivity extends Activity implements OnClickListener {

	ListView lv;
	RelativeLayout rllNew;
	RelativeLayout rllCnt;
	NoticeListAdapter2 adapter = null;
	TextView txt_titles;
	SwipyRefreshLayout swipeRefreshLayout;
	/**
	 * Rows shown by the list, one map per notice keyed notice_readed, notice_id, notice_type,
	 * notice_time, notice_object and notice_content; InitData replaces it and GetData and the item
	 * click mutate it in place.
	 */
	private List<Map<String, String>> noticeData = null;
	SearchEditText srchEt;
	/**
	 * Sent unchanged as the unread request parameter; stays empty unless the launching intent
	 * supplies it.
	 */
	String unread = "";
	private String gUsrCode = "";
	private String gType = "";
	private String gEmpId = "";
	private String gName = "";
	private boolean isMain = false;
	private PopupWindow popMenu;
	private List<Map<String, String>> menuData;
	private SimpleAdapter menuAdapter;
	private ListView popListView;
	private int iEmployeeRoleID = 0;
	/**
	 * Separate retry flags for the two loaders, so a 401 on a first-page load and a 401 on a
	 * load-more each get their own single retry; success or any other failure clears the flag.
	 */
	private boolean initRetried = false;
	private boolean getRetried = false;
	/**
	 * Scroll position saved on item click and restored by InitData after a reload; reset to 0 on
	 * pull-to-refresh so the new list starts at the top.
	 */
	int gCurrentPosition = 0;
	int gCurrentTop = 0;
	/**
	 * Current search text; every request is sent with it, and responses are accepted only if their
	 * searchName still equals it.
	 */
	String strInput = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_notice_f);

		// type and name may be absent, leaving null, which is then sent as noticeType and shown as
		// the title when not opened from the main screen.
		this.gType = getIntent().getStringExtra("type");
		this.gName = getIntent().getStringExtra("name");
		if (getIntent().getStringExtra("unread") != null) {
			unread = getIntent().getStringExtra("unread");
		}
		this.isMain = getIntent().getBooleanExtra("isMain", false);

		initView();

	}

	/**
	 * Reads identity values before any request, wires all listeners, then issues the first page-0
	 * load at the end, so the list and refresh layout exist before any response arrives.
	 */
	private void initView() {
		SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);

		String strEnterpriseId = sp.getString("my_enterprise_id", "");
		this.gEmpId = strEnterpriseId;

		String strUsrCode = sp.getString("my_user_code", "");
		this.gUsrCode = strUsrCode;
		SharedPreferences spTle = getSharedPreferences("tel_notice_lev",
				MODE_PRIVATE);
		String FuncLevel = spTle.getString("noticeLevel", "");
		// An empty stored level leaves iEmployeeRoleID at 0.
		if (!FuncLevel.equalsIgnoreCase("")) {
			iEmployeeRoleID = Integer.parseInt(FuncLevel);
		}

		txt_titles = (TextView) findViewById(R.id.txt_titles);

		if (isMain) {
			txt_titles.setText("公告");
		} else {
			txt_titles.setText(this.gName);
		}

		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();

			}
		});

		rllCnt = (RelativeLayout) findViewById(R.id.rll_cnt);

		rllNew = (RelativeLayout) findViewById(R.id.rl_new);
		rllNew.setOnClickListener(this);
		// The publish entry starts hidden, so its click handler only runs if the view is made
		// visible.
		rllNew.setVisibility(View.GONE);

		srchEt = (SearchEditText) findViewById(R.id.searchEditText1);

		srchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			// 监听软键盘
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the search key of the soft keyboard triggers a load; other actions return
				// false so the default handling continues.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {

					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					// 隐藏软键盘
					imm.hideSoftInputFromWindow(srchEt.getWindowToken(), 0);

					strInput = NoticeActivity.this.srchEt.getText().toString();
					InitData("0", gType, gUsrCode, gEmpId, strInput, unread);
					return true;
				}
				return false;
			}
		});
		srchEt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				srchEt.setFocusable(true);
			}
		});
		srchEt.addTextChangedListener(new TextWatcher() {
			// 输入文本个性变化监听
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each keystroke starts a first-page request. Responses may arrive in any order;
				// only the one for the current text fills the list.
				strInput = s.toString();
				InitData("0", gType, gUsrCode, gEmpId, strInput, unread);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});

		swipeRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipe_container);
		swipeRefreshLayout.setFirstIndex(0);
		swipeRefreshLayout
				.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh(int index) {
						// Clearing the saved position keeps the reloaded list from jumping back to
						// where a detail page was opened.
						gCurrentPosition = 0;
						gCurrentTop = 0;
						if (noticeData != null) {
							noticeData.clear();
						}
						InitData("0", gType, gUsrCode, gEmpId, strInput, unread);

						// Notifies the current adapter so the cleared list empties at once; the
						// request is asynchronous, and its response installs a new adapter.
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						// The spinner is stopped immediately rather than when the request
						// completes.
						swipeRefreshLayout.setRefreshing(false);
					}

					@Override
					public void onLoad(int index) {
						// index comes from the refresh layout and is sent as the start offset;
						// InitData resets that index to 0 on a first-page load.
						String strIndex = "" + index;
						GetData(strIndex, gType, gUsrCode, gEmpId, strInput,
								unread);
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
				// 记录下当前的位置
				gCurrentPosition = lv.getFirstVisiblePosition();
				// 获取ListView的第一个子view
				View v = lv.getChildAt(0);
				// 如果v不为null，则表示listView不为空
				gCurrentTop = (v == null) ? 0 : v.getTop();
				// gCurrentTop表示第一个子view相对顶部的位置
				String strID = noticeData.get(position).get("notice_id");

				// On the main screen an opened notice is removed from the list; elsewhere it
				// stays, and only its unread dot is hidden.
				if (isMain) {
					noticeData.remove(position);
					adapter.notifyDataSetChanged();
				} else {
					// The row view is found relative to the first visible row, e.g. position 15
					// with first visible 12 gives child 3.
					lv.getChildAt(position - lv.getFirstVisiblePosition())
							.findViewById(R.id.read_dot)
							.setVisibility(View.GONE);
				}
				// The notice id is passed to the detail screen under the key apply_id.
				Intent intent = new Intent();
				intent.setClass(NoticeActivity.this, NoticeDetailActivity.class);
				intent.putExtra("apply_id", strID);
				startActivity(intent);
			}
		});

		initFilterMenuData();
		initFilterPopMenu();

		InitData("0", gType, gUsrCode, gEmpId, strInput, unread);

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// Only the publish entry is handled; it forwards the current type and name to the publish
		// screen.
		switch (v.getId()) {
		case R.id.rl_new:
			Intent i = new Intent(this, PublishNewNoticeActivity.class);
			i.putExtra("type", this.gType);
			i.putExtra("name", this.gName);
			startActivity(i);
			break;
		default:
			break;
		}
	}

	/**
	 * Loads one page of up to 10 notices from offset parmIndex and, on success, replaces
	 * noticeData and the adapter entirely, so it is the entry point for every fresh list.
	 */
	private void InitData(final String parmIndex, final String parmNoticeType,
			final String parmUsrCode, final String parmEmpId,
			final String searchName, final String unread) {

		// Restarting at 0 also rewinds the load-more counter, so the next pull-up asks for the
		// page after the first.
		if ("0".equals(parmIndex)) {
			swipeRefreshLayout.index = 0;
		}
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		// 给服务器发送请求
		String url = ContentLink.URL_PATH + "/phone/noticeMapPage.action";
		RequestParams params = new RequestParams();
		params.put("start", parmIndex);// 起始位置
		params.put("limit", "10");// 要读取的数据
		params.put("noticeType", parmNoticeType);// 公告类型
		params.put("userCode", parmUsrCode);
		params.put("enterpriseId", parmEmpId);
		params.put("searchName", searchName);
		params.put("unread", unread);
		// Callbacks arrive after this method returns; several calls can be in flight at once, one
		// per keystroke.
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On 401 the token is exchanged and the same page is requested again once. The search
				// text passed is strInput as it is now, not the searchName of the first try.
				if (statusCode == 401 && !initRetried) {
					initRetried = true;
					AsyncHttpUtils.ExchangeToken(NoticeActivity.this);
					InitData(parmIndex, parmNoticeType, parmUsrCode, parmEmpId,
							strInput, unread);
				} else {
					initRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				initRetried = false;
				// An answer for a search text that has since changed arrives too late to fill the list.
				if (!searchName.equals(strInput)) {
					return;
				}
				// Other success codes are ignored and the list stays as it was.
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						// 判断是否获取数据成功

						String return_status = jsonObject.getString("result");
						// Only this result code is treated as success; any other value leaves the
						// list untouched.
						if (return_status.equalsIgnoreCase("10000001")) {
							JSONArray jsonArray = jsonObject
									.optJSONArray("root");
							// 获取成功

							int iArrSize = jsonArray.length();
							// A new list object is built each time, so rows from earlier pages or
							// searches are discarded rather than merged.
							noticeData = new ArrayList<Map<String, String>>();
							// 先判断是否有值
							if (iArrSize != 0) {
								// 如果有值，就显示列表
								swipeRefreshLayout.setVisibility(View.VISIBLE);
								rllCnt.setVisibility(View.GONE);

								for (int i = 0; i < iArrSize; i++) {
									JSONObject jsonItemObj = jsonArray
											.optJSONObject(i);
									// 获取数据
									// 是否已读
									String strReaded = jsonItemObj
											.optString("READED");
									// id
									String strPkID = jsonItemObj
											.optString("PK_ID");
									// 公告类别Id
									String strNoticeType = jsonItemObj
											.optString("NOTICE_TYPE");
									// 公告时间
									String strCreateTime = jsonItemObj
											.optString("CREATE_TIME");
									// 公告对象
									String strNoticeObj = jsonItemObj
											.optString("DEPTNAMES");
									// 公告内容
									String strNoticeCnt = jsonItemObj
											.optString("NOTICE_CONTENT");
									// optString turns a JSON null into the text "null", so that
									// text is blanked here to keep it out of the row.
									if (strNoticeCnt
											.equalsIgnoreCase("null")) {
										strNoticeCnt = "";
									}

									Map<String, String> map = new HashMap<String, String>();
									map.put("notice_readed", strReaded);
									map.put("notice_id", strPkID);
									map.put("notice_type", strNoticeType);
									map.put("notice_time", strCreateTime);
									map.put("notice_object", strNoticeObj);
									map.put("notice_content", strNoticeCnt);

									noticeData.add(map);
								}

								// 绑定到适配器
								// 让列表显示
								adapter = new NoticeListAdapter2(
										NoticeActivity.this, noticeData);
								// A new adapter is set, and the scroll is restored to the saved
								// row and pixel offset, e.g. row 12 at -30 puts row 12 thirty
								// pixels above the top.
								lv.setAdapter(adapter);
								lv.setSelectionFromTop(gCurrentPosition,
										gCurrentTop);
							} else {
								// 没有数据时显示提示文字

								swipeRefreshLayout.setVisibility(View.GONE);
								rllCnt.setVisibility(View.VISIBLE);

								// With no rows, the refresh layout is hidden and a centered
								// message is placed in the count area instead.
								TextView tvNoData = new TextView(
										NoticeActivity.this);
								tvNoData.setTextColor(Color.BLACK);
								tvNoData.setTextSize(18);
								tvNoData.setText("没有数据!");
								LayoutParams layoutParams = new LayoutParams(
										LayoutParams.WRAP_CONTENT,
										LayoutParams.WRAP_CONTENT);
								layoutParams
										.addRule(RelativeLayout.CENTER_IN_PARENT);
								UIUtil.showNoData(rllCnt, tvNoData, layoutParams);
							}
						}

					} catch (JSONException e) {
						// 解析JSON失败
						e.printStackTrace();
					} catch (Exception e) {
						// A missing root array makes length() fail here; the exception is only
						// logged and the list keeps its old contents.
						e.printStackTrace();
					}

				}
			}
		});
	}

	/**
	 * Fetches a later page with the same parameters as InitData but appends to the existing
	 * noticeData and notifies the existing adapter, so it depends on a prior successful InitData
	 * having set both.
	 */
	private void GetData(final String parmIndex, final String parmNoticeType,
			final String parmUsrCode, final String parmEmpId,
			final String searchName, final String unread) {
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		// 给服务器发送请求
		String url = ContentLink.URL_PATH + "/phone/noticeMapPage.action";
		RequestParams params = new RequestParams();
		params.put("start", parmIndex);// 起始位置
		params.put("limit", "10");// 要读取的数据
		params.put("noticeType", parmNoticeType);// 公告类型
		params.put("userCode", parmUsrCode);
		params.put("enterpriseId", parmEmpId);
		params.put("searchName", searchName);
		params.put("unread", unread);
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// Unlike InitData, the retry resends the original searchName, so a retried page
				// still belongs to the search that asked for it.
				if (statusCode == 401 && !getRetried) {
					getRetried = true;
					AsyncHttpUtils.ExchangeToken(NoticeActivity.this);
					GetData(parmIndex, parmNoticeType, parmUsrCode, parmEmpId,
							searchName, unread);
				} else {
					getRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				getRetried = false;
				// A late page for an older search is dropped so it is not appended to the current
				// search's rows.
				if (!searchName.equals(strInput)) {
					return;
				}
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						// 判断是否获取数据成功

						String return_status = jsonObject.getString("result");
						// message must be present: getString throws on a missing key, and the
						// whole page is then skipped.
						String return_mes = jsonObject.getString("message");
						if (return_status.equalsIgnoreCase("10000001")) {
							JSONArray jsonArray = jsonObject
									.optJSONArray("root");
							// 获取成功

							int iArrSize = jsonArray.length();
							for (int i = 0; i < iArrSize; i++) {
								JSONObject jsonItemObj = jsonArray
										.optJSONObject(i);
								// 获取数据
								// 是否已读
								String strReaded = jsonItemObj
										.optString("READED");
								// id
								String strPkID = jsonItemObj
										.optString("PK_ID");
								// 公告类别Id
								String strNoticeType = jsonItemObj
										.optString("NOTICE_TYPE");
								// 公告时间
								String strCreateTime = jsonItemObj
										.optString("CREATE_TIME");
								// 公告对象
								String strNoticeObj = jsonItemObj
										.optString("DEPTNAMES");
								// 公告内容
								String strNoticeCnt = jsonItemObj
										.optString("NOTICE_CONTENT");
								if (strNoticeCnt
										.equalsIgnoreCase("null")) {
									strNoticeCnt = "";
								}

								Map<String, String> map = new HashMap<String, String>();
								map.put("notice_readed", strReaded);
								map.put("notice_id", strPkID);
								map.put("notice_type", strNoticeType);
								map.put("notice_time", strCreateTime);
								map.put("notice_object", strNoticeObj);
								map.put("notice_content", strNoticeCnt);
								// Rows are added to the list shared with the adapter, so notifying
								// it below is enough to show them.
								noticeData.add(map);
							}

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}

						}

					} catch (JSONException e) {
						// 解析JSON失败
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Builds the five filter labels; a label's position in this list determines the notice type
	 * code chosen in the popup.
	 */
	private void initFilterMenuData() {
		menuData = new ArrayList<Map<String, String>>();
		String[] menuStr2 = new String[] { "全员公告", "会议通知", "人事通告", "行政公告",
				"其它公告" };
		Map<String, String> map = null;
		for (int i = 0, len = menuStr2.length; i < len; i++) {
			map = new HashMap<String, String>();
			map.put("name", menuStr2[i]);
			menuData.add(map);
		}
	}

	/**
	 * Rebuilds menuData first, so the popup works on a fresh copy of the labels.
	 */
	private void initFilterPopMenu() {
		initFilterMenuData();
		View contentView = View.inflate(this, R.layout.popwin_supplier_list,
				null);
		popMenu = new PopupWindow(contentView, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		popMenu.setOutsideTouchable(true);
		// A background drawable with outside touch and focus lets a touch outside the popup
		// dismiss it.
		popMenu.setBackgroundDrawable(new BitmapDrawable());
		popMenu.setFocusable(true);
		popMenu.setAnimationStyle(R.style.popwin_anim_style);
		popMenu.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});
		popListView = (ListView) contentView
				.findViewById(R.id.popwin_supplier_list_lv);
		contentView.findViewById(R.id.popwin_supplier_list_bottom)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popMenu.dismiss();
					}
				});

		menuAdapter = new SimpleAdapter(this, menuData,
				R.layout.item_listview_popwin, new String[] { "name" },
				new int[] { R.id.listview_popwind_tv });
		popListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, android.view.View view,
					int position, long id) {
				popMenu.dismiss();
				String s = menuData.get(position).get("name");
				// 公告类型编号为 "0" 加上从1开始的菜单序号
				int type = position + 1;
				// The type code is "0" followed by the one-based position, e.g. the third entry
				// (position 2) gives "03".
				gType = "0" + type;

				if (noticeData != null) {
					noticeData.clear();
				}

				InitData("0", gType, gUsrCode, gEmpId, strInput, unread);

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// Rewinds the load-more counter so pull-up paging for the new type starts after
				// its first page.
				swipeRefreshLayout.index = 0;
			}
		});
	}

}
