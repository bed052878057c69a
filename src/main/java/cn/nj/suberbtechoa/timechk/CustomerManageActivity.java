/*
 * Shows a paged, searchable customer list filtered by level, lets the user mark one customer and
 * returns the marked customers to the caller. onCreate reads the customers passed in under
 * "selValues" into the flag map, and initView wires the views and creates the shared customerData
 * list behind the adapter. onResume, pull-to-refresh, search, level choice and load-more all go
 * through InitCustomerData, which posts to the server and appends parsed rows to customerData.
 * Rows whose code is in flag start as selected. Tapping a row makes it the only selected one, and
 * tapping rl_new sends the selected rows back with result code 101 and finishes.
 */
package cn.nj.suberbtechoa.timechk;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.BaseActivity;
import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.SelectValue;
import cn.nj.suberbtechoa.timechk.adapter.CustomerListAdapter;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.utils.UIUtil;
import cn.nj.suberbtechoa.widget.SearchEditText;
import cn.nj.suberbtechoa.widget.swipyrefreshlayout.SwipyRefreshLayout;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户管理
 */
public class CustomerManageActivity extends BaseActivity implements OnClickListener {
    /**
     * Limits the 401 retry to one attempt: it is set true just before the retry and reset to false
     * on any success, or on a failure that is not retried.
     */
    private boolean initCustomerRetried = false;
    SwipyRefreshLayout swipeRefreshLayout;
    SearchEditText srchEt;

    ListView lvCustomer;
    CustomerListAdapter customerAdapter = null;
    /**
     * The adapter is built on this exact list, so it is only cleared and appended to in place;
     * assigning a new list would leave the adapter showing the old one.
     */
    private List<SelectValue> customerData = null;
    /**
     * Last search text sent; refresh, load-more and onResume read it again from the search box,
     * and choosing a level resets it to "".
     */
    private String gSrchCnt = "";
    int gCurrentPosition = 0;
    int gCurrentTop = 0;

    RelativeLayout rllCnt;

    private Dialog progressDialog;
    private LinearLayout llFilterDept;// 过滤客户等级按钮
    private TextView txtFilterDept;// 客户等级过滤分类
    private ImageView imgFilterDept;// 客户等级过滤箭头图标
    private ListView popDeptListView;// 要显示的客户等级的listview
    private PopupWindow popDeptMenu;// 弹出窗口popupwindow
    /**
     * Level sent as the "vip" request parameter; "" means no level filter, and the parameter is
     * then left out.
     */
    private String vip = "";
    private String[] levels = {"全部客户", "最重要客户", "重要客户", "中等客户", "一般客户",};

    private final int RESULT_SELCUSTOMER = 101;
    private List<SelectValue> selValues;
    /**
     * Codes of the customers passed in at start, each mapped to true; rows parsed later look
     * themselves up here to decide their initial selection.
     */
    private Map<String, Boolean> flag = new HashMap<String, Boolean>();

    private RelativeLayout rl_new;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_customer_manage2);
        Intent intent = getIntent();
        // Unchecked cast of the caller's list; when it is null, flag stays empty and no row starts
        // selected.
        selValues = (List<SelectValue>) intent.getExtras().getSerializable("selValues");
        if (selValues != null)
            for (SelectValue sv : selValues) {
                flag.put(sv.getCode(), true);
            }
        initView();
    }

    private void initView() {

        ImageView img_back = (ImageView) findViewById(R.id.imgBack);
        img_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        rl_new = (RelativeLayout) findViewById(R.id.rl_new);
        rl_new.setOnClickListener(this);

        // Shown at once for the first load and dismissed by the request callbacks in
        // InitCustomerData.
        progressDialog = new Dialog(this, R.style.progress_dialog);
        progressDialog.setContentView(R.layout.dialog_progress);
        progressDialog.setCancelable(true);
        progressDialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        TextView msg = (TextView) progressDialog
                .findViewById(R.id.id_tv_loadingmsg);
        msg.setText("努力加载中");
        progressDialog.show();

        llFilterDept = (LinearLayout) findViewById(R.id.filter_depment);
        llFilterDept.setOnClickListener(this);
        txtFilterDept = (TextView) findViewById(R.id.txt_filter_depment);
        imgFilterDept = (ImageView) findViewById(R.id.img_filter_depment);
        imgFilterDept.setBackgroundResource(R.drawable.icon_arrow_down);
        initFilterLevelPopMenu();

        rllCnt = (RelativeLayout) findViewById(R.id.rll_cnt);
        swipeRefreshLayout = (SwipyRefreshLayout)findViewById(R.id.swipe_container);
        // The first index is set back to 0 again whenever InitCustomerData loads page "0".
        swipeRefreshLayout.setFirstIndex(0);
        swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(int index) {
                // Refresh starts over: scroll markers go to 0, the list is emptied and page "0" is
                // requested with the current box text and level.
                gCurrentPosition = 0;
                gCurrentTop = 0;
                //加载时先清理数据再重新查询
                if (customerData != null) {
                    customerData.clear();
                }
                gSrchCnt = srchEt.getText().toString();
                InitCustomerData("0", gSrchCnt, vip);
                // The request is asynchronous, so this notify runs before any reply and shows the
                // emptied list; new rows appear when onSuccess appends them and notifies again.
                if (customerAdapter != null) {
                    customerAdapter.notifyDataSetChanged();
                }
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onLoad(int index) {
                // The index handed over by the layout is sent as the "start" value; unless it is
                // "0", the existing rows are kept and the new page is appended after them.
                String strIndex = index + "";
                gSrchCnt = srchEt.getText().toString();
                InitCustomerData(strIndex, gSrchCnt, vip);
                if (customerAdapter != null) {
                    customerAdapter.notifyDataSetChanged();
                }
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        lvCustomer = (ListView) findViewById(R.id.listView1);
        lvCustomer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // 单选：只保留点击项为选中状态
                for (int i = 0; i < customerData.size(); i++) {
                    for (SelectValue sv : customerData) {
                        sv.setSelected(false);
                    }
                    customerData.get(position).setSelected(true);
                    customerAdapter.notifyDataSetChanged();
                }
            }
        });
        srchEt = (SearchEditText) findViewById(R.id.searchEditText1);
        srchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard search action is handled; returning false for other actions
                // leaves them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(srchEt.getWindowToken(), 0);
                    //进行搜索操作
                    String strInput = srchEt.getText().toString();
                    // A blank query shows a toast and sends no request, so the list keeps its
                    // current rows.
                    if (strInput.equalsIgnoreCase("")) {
                        ToastUtils.showToast(getBaseContext(), "搜索内容不能为空！");
                    } else {
                        //加载时先清理数据再重新查询
                        if (customerData != null) {
                            customerData.clear();
                        }
                        InitCustomerData("0", strInput, vip);
                        gSrchCnt = strInput;
                        if (customerAdapter != null) {
                            customerAdapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                }
                return false;
            }
        });


        // The listeners above read customerData and customerAdapter only when they fire, so
        // creating them last still works because no event can arrive before initView ends.
        customerData = new ArrayList<SelectValue>();
        customerAdapter = new CustomerListAdapter(CustomerManageActivity.this, customerData);
        lvCustomer.setAdapter(customerAdapter);
    }


    @Override
    protected void onResume() {
        // Runs on every resume, so any pages added by load-more are dropped and page "0" is
        // fetched again.
        super.onResume();
        //初始化数据
        gSrchCnt = srchEt.getText().toString();
        InitCustomerData("0", gSrchCnt, vip);
    }

    //初始化客户等级
    private void initFilterLevelPopMenu() {
        View contentView = View.inflate(this, R.layout.popwin_supplier_list, null);
        popDeptMenu = new PopupWindow(contentView,
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        popDeptMenu.setOutsideTouchable(true);
        // With a background set, focusable and outside-touchable let a tap outside the popup or
        // the back key dismiss it.
        popDeptMenu.setBackgroundDrawable(new BitmapDrawable());
        popDeptMenu.setFocusable(true);
        popDeptMenu.setAnimationStyle(R.style.popwin_anim_style);
        //添加pop窗口关闭事件
        popDeptMenu.setOnDismissListener(new OnDismissListener() {
            // 在dismiss中恢复箭头和文字颜色
            public void onDismiss() {
                imgFilterDept
                        .setBackgroundResource(R.drawable.icon_arrow_down);
                txtFilterDept.setTextColor(Color.parseColor("#444444"));
            }
        });
        popDeptListView = (ListView) contentView
                .findViewById(R.id.popwin_supplier_list_lv);
        popDeptListView.setAdapter(new LevelAdapter(this, levels));
        // The bottom area of the popup closes it without changing the level.
        contentView.findViewById(R.id.popwin_supplier_list_bottom)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popDeptMenu.dismiss();
                    }
                });
        popDeptListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                popDeptMenu.dismiss();
                progressDialog.show();
                gSrchCnt = "";
                txtFilterDept.setText(levels[position]);
                // The list position is the level code: position 0 ("全部客户") clears the filter,
                // while position 2 ("重要客户") sends vip "2".
                if (position == 0) {
                    vip = "";
                } else {
                    vip = position + "";
                }
                // The search text is dropped here, and only the level is applied to the first
                // page.
                InitCustomerData("0", gSrchCnt, vip);
            }
        });
    }

    //分页查询客户数据
    private void InitCustomerData(final String parmIndex, final String parmSrch, final String vip) {
        // Page "0" means a fresh query, so rows from earlier pages are discarded before the
        // request is sent.
        if ("0".equals(parmIndex)) {
            customerData.clear();
            swipeRefreshLayout.setFirstIndex(0);
        }

        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/new/customerPage.action";
        RequestParams params = new RequestParams();
        params.put("start", parmIndex);
        // Ten rows per page; "start" is passed through unchanged from the caller.
        params.put("limit", "10");
        // The search and level parameters are sent only when non-empty, so a blank value matches
        // all customers.
        if (!parmSrch.equalsIgnoreCase(""))
            params.put("searchstr", parmSrch);
        if(!"".equalsIgnoreCase(vip)){
            params.put("vip",vip);
        }

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                error.printStackTrace();
                progressDialog.dismiss();
                // On 401 the token is exchanged, then the same page is requested again once, with
                // the same arguments.
                if (statusCode == 401 && !initCustomerRetried) {
                    initCustomerRetried = true;
                    AsyncHttpUtils.ExchangeToken(CustomerManageActivity.this);
                    InitCustomerData(parmIndex, parmSrch,vip);
                } else {
                    initCustomerRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                initCustomerRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        String strTotalNums = jsonObject.getString("totalProperty");
                        // An empty total with no rows already shown switches to the no-data view;
                        // in this branch the result code is not checked.
                        if (strTotalNums.equalsIgnoreCase("0") && customerData.size() == 0) {
                            swipeRefreshLayout.setVisibility(View.GONE);
                            rllCnt.setVisibility(View.VISIBLE);
                            final TextView tvNoData = new TextView(CustomerManageActivity.this);
                            tvNoData.setTextColor(Color.BLACK);
                            tvNoData.setTextSize(18);
                            tvNoData.setText("没有数据!");
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            UIUtil.showNoData(rllCnt, tvNoData, layoutParams);
                        } else {
                            // Rows are parsed only for this result code. Any other code dismisses
                            // the dialog and returns early.
                            if (!return_status.equalsIgnoreCase("10000001")) {
                                progressDialog.dismiss();
                                return;
                            }
                            // If "root" is absent, jsonArray is null and length() throws; the
                            // catch blocks below then only dismiss the dialog.
                            JSONArray jsonArray = jsonObject
                                    .optJSONArray("root");
                            int iArrSize = jsonArray.length();
                            if (iArrSize != 0) {
                                swipeRefreshLayout.setVisibility(View.VISIBLE);
                                rllCnt.setVisibility(View.GONE);
                                for (int i = 0; i < iArrSize; i++) {
                                    JSONObject jsonItemObj = jsonArray
                                            .optJSONObject(i);
                                    String strCustomerName = jsonItemObj.optString("customer_name");
                                    String strCustomerPson = jsonItemObj.optString("customer_man");
                                    String strCustomerID = jsonItemObj.optString("pkId");
                                    SelectValue item = new SelectValue();
                                    item.setName(strCustomerName);
                                    item.setZd1(strCustomerPson);
                                    item.setCode(strCustomerID);
                                    // Rows start as selected when their pkId was among the codes
                                    // passed in; codes missing from flag give false.
                                    item.setSelected(flag.get(strCustomerID) == null ? false : flag.get(strCustomerID));
                                    customerData.add(item);
                                }

                                if (customerAdapter != null) {
                                    customerAdapter.notifyDataSetChanged();
                                }
                            } else {
                                // An empty page after rows are already shown (the end of
                                // load-more) leaves the list unchanged; the no-data view appears
                                // only when nothing is listed.
                                if (customerData.size() == 0) {
                                    swipeRefreshLayout.setVisibility(View.GONE);
                                    rllCnt.setVisibility(View.VISIBLE);
                                    final TextView tvNoData = new TextView(CustomerManageActivity.this);
                                    tvNoData.setTextColor(Color.BLACK);
                                    tvNoData.setTextSize(18);
                                    tvNoData.setText("没有数据!");
                                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                    UIUtil.showNoData(rllCnt, tvNoData, layoutParams);
                                }
                            }
                        }
                        // Reached after both the no-data and the parsed-rows branches; the early
                        // return above dismisses the dialog itself.
                        progressDialog.dismiss();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        progressDialog.dismiss();
                    }
                }


            }
        });


    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.filter_depment:
                // Arrow and colour mark the filter as open until the dismiss listener restores
                // them.
                imgFilterDept.setBackgroundResource(R.drawable.icon_arrow_up);
                txtFilterDept.setTextColor(getResources().getColor(
                        R.color.syscolor));
                // Anchored under the filter button with a 2-pixel vertical offset.
                popDeptMenu.showAsDropDown(llFilterDept, 0, 2);
                break;

            case R.id.rl_new:
                // Collects every row currently marked as selected; only loaded rows are scanned,
                // so selected customers on pages not yet loaded are not returned.
                List<SelectValue> selectValues = new ArrayList<SelectValue>();
                for (SelectValue sv : customerData) {
                    if (sv.isSelected())
                        selectValues.add(sv);
                }
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The same "selValues" key that onCreate reads, so the caller can pass the
                // returned list straight back in to preselect those customers.
                bundle.putSerializable("selValues", (Serializable) selectValues);
                intent.putExtras(bundle);
                // Result code 101 is used rather than RESULT_OK, so the caller has to check for
                // this value.
                setResult(RESULT_SELCUSTOMER, intent);
                finish();
            default:
                break;
        }
    }


    /**
     * Supplies the rows of the level popup, one text item per entry of levels, in the order that
     * the item-click handler maps to vip codes.
     */
    class LevelAdapter extends ArrayAdapter<String> {
        private LayoutInflater layoutInflater;

        public LevelAdapter(Context context, String[] objects) {
            // Resource id 0 is passed because getView inflates its own row layout and never uses
            // the default one.
            super(context, 0, objects);
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, and only its text is replaced for the new position.
            if (convertView == null) {
                convertView = layoutInflater.inflate(
                        R.layout.item_listview_popwin, null);
            }
            TextView tv1 = (TextView) convertView
                    .findViewById(R.id.listview_popwind_tv);
            tv1.setText(getItem(position));
            return convertView;
        }
    }

}
