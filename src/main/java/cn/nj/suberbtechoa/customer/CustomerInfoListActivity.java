/*
 * Shows a paged, searchable list of customers that can be filtered by customer level. The search
 * box, pull-to-refresh, load-more, the level popup and a successful return from the detail screen
 * all call InitCustomerData, which posts one page request and fills allList, the list the adapter
 * renders. The shared fields index, gSrchCnt and vipStr hold the current page, search text and
 * level code. Each trigger sets those fields before the call, and a failed or empty later page
 * moves index back through rollBackPage. Tapping a row or the new button opens
 * CustomerInfoDetailActivity with request code CODE.
 */
package cn.nj.suberbtechoa.customer;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.nj.suberbtechoa.BaseActivity;
import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.customer.adapter.CustomerInfoListAdapter;
import cn.nj.suberbtechoa.model.CustomerInfoModel;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.RecycleViewDivider;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.SearchEditText;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerInfoListActivity extends BaseActivity {
    @BindView(R.id.imgBack)
    ImageView imgBack;
    @BindView(R.id.txt_tips)
    TextView txtTips;
    @BindView(R.id.img_new)
    ImageView imgNew;
    @BindView(R.id.rl_new)
    RelativeLayout rlNew;
    @BindView(R.id.rll1)
    RelativeLayout rll1;
    @BindView(R.id.txt_filter_depment)
    TextView txtFilterDepment;
    @BindView(R.id.img_filter_depment)
    ImageView imgFilterDepment;
    @BindView(R.id.filter_depment)
    LinearLayout filterDepment;
    @BindView(R.id.searchEditText)
    SearchEditText searchEditText;
    @BindView(R.id.listview)
    XRecyclerView listview;
    @BindView(R.id.empty_text)
    TextView emptyText;
    private Dialog progressDialog;
    /**
     * Holds only the rows parsed from one response; they are copied into allList, so clearing this
     * list for the next page leaves the displayed rows alone.
     */
    private List<CustomerInfoModel> list;
    private CustomerInfoListAdapter mAdapter;
    /**
     * The adapter was built on this exact instance, so it must be cleared and appended in place;
     * assigning a new list here would leave the adapter showing the old one.
     */
    private List<CustomerInfoModel> allList;
    /**
     * Request code for both detail launches (row tap and new); onActivityResult reloads only for
     * this code.
     */
    private static int CODE = 100;
    /**
     * Order matches the popup positions 0 to 3, which the click handler maps to vip codes "", "1",
     * "2" and "3".
     */
    private String[] levels = {"全部客户","A级客户", "B级客户", "C级客户"};
    private PopupWindow popDeptMenu;
    ListView popwinSupplierListLv;
    /**
     * Empty means no level filter, and InitCustomerData then leaves the vip parameter out.
     */
    private String vipStr = "";
    private String gSrchCnt = "";
    /**
     * Page number sent as the start parameter; 0 is the first page, which replaces the rows, and
     * each load-more raises it by one.
     */
    private int index = 0;
    /**
     * Limits the 401 token exchange to one retry per request; success and every other failure set
     * it back to false.
     */
    private boolean initRetried = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, so this call has to stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.customer_info_list_activity);
        // Binding must run before initView, because initView and the later calls use the bound
        // views.
        ButterKnife.bind(this);
        // The popup is built before the first load so the level filter can be opened as soon as
        // the screen shows.
        initView();
        initFilterLevelPopMenu();
        InitCustomerData(index+"",gSrchCnt,vipStr);
    }


    private void initView() {
        this.progressDialog = new Dialog(this, R.style.progress_dialog);
        this.progressDialog.setContentView(R.layout.dialog_progress);
        this.progressDialog.setCancelable(true);
        this.progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        this.progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        TextView msg = (TextView) this.progressDialog.findViewById(R.id.id_tv_loadingmsg);
        msg.setText("努力加载中");

        list = new ArrayList<>();
        allList = new ArrayList<>();
        // Returning false leaves the editor action to its default handling; searching is driven by
        // the text watcher below, not by the action key.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change sends a new request from the first page with the current level
                // filter.
                gSrchCnt = s.toString().trim();
                index = 0;
                // The old page counter is dropped, so results always start again from page 0 for
                // the new text.
                InitCustomerData(index+"",gSrchCnt,vipStr);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mAdapter = new CustomerInfoListAdapter(this,allList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listview.setLayoutManager(linearLayoutManager);
        listview.addItemDecoration(new RecycleViewDivider(this,LinearLayoutManager.VERTICAL));
        listview.setRefreshProgressStyle(22);
        listview.setLoadingMoreProgressStyle(25);
        listview.setAdapter(mAdapter);
        mAdapter.setOnItemClickLitener(new CustomerInfoListAdapter.OnItemClickLitener() {
            @Override
            public void onitemclick(View view, int pos) {
                // position 包含header 故对应相应 item 的 position 应 position--
                Intent intent = new Intent(CustomerInfoListActivity.this,CustomerInfoDetailActivity.class);
                intent.putExtra("type","isdetail");
                intent.putExtra("customer_id",allList.get(pos-1).getCustomerId());
                startActivityForResult(intent,CODE);
            }
        });
        listview.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // 刷新
                index =0;
                // The search text is read again from the box, so a refresh uses what is typed now
                // and not an older saved value.
                gSrchCnt = searchEditText.getText().toString().trim();
                InitCustomerData(index +"",gSrchCnt,vipStr);
            }
            @Override
            public void onLoadMore() {
                // 上拉加载
                index++;
                gSrchCnt = searchEditText.getText().toString().trim();
                InitCustomerData(index +"",gSrchCnt,vipStr);
            }
        });

    }
    /**
     * Loads one page of customers. A parmIndex of "0" clears allList and ends the refresh
     * indicator, and any other value appends and ends load-more. An empty parmSrch or vip omits
     * that parameter. The dialog shown here is dismissed in each handled branch except the first
     * 401, which calls this method again once with the same arguments.
     */
    private void InitCustomerData(final String parmIndex, final String parmSrch, final String vip) {
        // Shown before the request is sent; the response handlers dismiss it.
        this.progressDialog.show();
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/new/customerPage.action";
        RequestParams params = new RequestParams();
        params.put("start", parmIndex);
        // Each page asks for 10 rows.
        params.put("limit", "10");
        // An empty search string is left out of the request instead of being sent as an empty
        // filter.
        if(!parmSrch.equalsIgnoreCase("")){
            params.put("searchstr", parmSrch);
        }
        if(!"".equalsIgnoreCase(vip)){
            params.put("vip", vip);
        }
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // The indicator that matches the request type is ended, pull-to-refresh for page 0
                // and load-more for any other page.
                if (parmIndex.equalsIgnoreCase("0")) {
                    listview.refreshComplete();
                } else {
                    listview.loadMoreComplete();
                }
                // After ExchangeToken the same page is requested again once, so the dialog stays
                // up for that retry.
                if (statusCode == 401 && !initRetried) {
                    initRetried = true;
                    AsyncHttpUtils.ExchangeToken(CustomerInfoListActivity.this);
                    // Same page and filters as the failed call; ExchangeToken is called before
                    // this retry is sent.
                    InitCustomerData(parmIndex,parmSrch,vip);
                } else {
                    initRetried = false;
                    rollBackPage(parmIndex);
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                initRetried = false;
                if (parmIndex.equalsIgnoreCase("0")) {
                    listview.refreshComplete();
                } else {
                    listview.loadMoreComplete();
                }
                if (statusCode == 200) {
                    // Decoded with the platform default charset.
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        String return_info = jsonObject.getString("message");
                        /*返回结果状态值说明：
                        10000001:成功*/
                        if (return_status.equalsIgnoreCase("10000001")) {
                            // If the root array is missing, jsonArray is null, the length call
                            // below throws, and the generic catch shows the empty view.
                            JSONArray jsonArray = jsonObject.optJSONArray("root");
                            int iArrSize = jsonArray.length();
                            // The first page clears rows even when it returns nothing, so an empty
                            // first page leaves no stale rows behind the empty view.
                            if (parmIndex.equalsIgnoreCase("0")) {//首页刷新时清空
                                if (allList != null) {
                                    allList.clear();
                                }
                            }
                            if (iArrSize != 0) {
                                if (list != null) {
                                    list.clear();
                                }
                                listview.setVisibility(View.VISIBLE);
                                emptyText.setVisibility(View.GONE);
                                for (int i = 0; i < iArrSize; i++) {
                                    JSONObject jsonItemObj = jsonArray.optJSONObject(i);
                                    String strCustomerName = jsonItemObj.optString("customer_name", "");
                                    String strCustomerPson = jsonItemObj.optString("customer_man", "");
                                    String strCustomerID = jsonItemObj.optString("pkId", "");
                                    CustomerInfoModel customerInfoModel = new CustomerInfoModel();
                                    customerInfoModel.setCompanyName(strCustomerName);
                                    customerInfoModel.setCustomerP(strCustomerPson);
                                    customerInfoModel.setCustomerId(strCustomerID);
                                    list.add(customerInfoModel);
                                }
                                // Rows are appended only after the loop, so the adapter is told
                                // about the change once per page.
                                allList.addAll(list);
                                mAdapter.notifyDataSetChanged();

                            } else {
                                // For a later page the rows already loaded stay visible; only page
                                // 0 switches to the empty view.
                                rollBackPage(parmIndex);
                                if (parmIndex.equalsIgnoreCase("0")) {//首页返回消息无数据
                                    listview.setVisibility(View.GONE);
                                    emptyText.setVisibility(View.VISIBLE);
                                }
                            }
                            progressDialog.dismiss();
                        } else {
                            // Any result code other than the success code shows the server message
                            // and hides the list, on later pages as well as the first.
                            ToastUtils.showToast(CustomerInfoListActivity.this, return_info);
                            rollBackPage(parmIndex);
                            listview.setVisibility(View.GONE);
                            emptyText.setVisibility(View.VISIBLE);
                            progressDialog.dismiss();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        rollBackPage(parmIndex);
                        if (parmIndex.equalsIgnoreCase("0")) {
                            listview.refreshComplete();
                        } else {
                            listview.loadMoreComplete();
                        }
                        listview.setVisibility(View.GONE);
                        emptyText.setVisibility(View.VISIBLE);
                        progressDialog.dismiss();
                    }catch (Exception e){
                        e.printStackTrace();
                        rollBackPage(parmIndex);
                        if (parmIndex.equalsIgnoreCase("0")) {
                            listview.refreshComplete();
                        } else {
                            listview.loadMoreComplete();
                        }
                        listview.setVisibility(View.GONE);
                        emptyText.setVisibility(View.VISIBLE);
                        progressDialog.dismiss();
                    }
                }
            }
        });


    }
    /**
     * Moves index back only when the request was not the first page and is still the current page.
     * Example: index 3, request "3" fails, index becomes 2; if a refresh has meanwhile set index
     * to 0, a late failure for "3" leaves it at 0.
     */
    private void rollBackPage(String parmIndex) {
        if (!"0".equals(parmIndex) && String.valueOf(index).equals(parmIndex)) {
            index--;
        }
    }

    /**
     * 初始化客户级别筛选弹出窗
     */
    private void initFilterLevelPopMenu() {
        View contentView = View.inflate(this, R.layout.popwin_supplier_list, null);
        // Fills the whole screen; the dropdown anchor below sets where it starts.
        popDeptMenu = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popDeptMenu.setOutsideTouchable(true);
        // A background drawable is set so that touches outside the popup and the back key can
        // dismiss it.
        popDeptMenu.setBackgroundDrawable(new BitmapDrawable());
        popDeptMenu.setFocusable(true);
        popDeptMenu.setAnimationStyle(R.style.popwin_anim_style);
        // Undoes the arrow and text colour change made when the filter bar opens the popup.
        popDeptMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                imgFilterDepment.setBackgroundResource(R.drawable.icon_arrow_down);
                txtFilterDepment.setTextColor(Color.parseColor("#444444"));
            }
        });
        popwinSupplierListLv = (ListView) contentView.findViewById(R.id.popwin_supplier_list_lv);
        popwinSupplierListLv.setAdapter(new LevelAdapter(this, levels));
        popwinSupplierListLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The popup closes first, and then the filter is applied.
                popDeptMenu.dismiss();
                // Picking a level keeps the typed search text, resets the page counter, then
                // reloads from the first page.
                if(pos == 0) {
                    vipStr = "";
                    txtFilterDepment.setText("全部客户");
                }else if (pos == 1){
                    vipStr = "1";
                    txtFilterDepment.setText("A级客户");
                }else if (pos == 2){
                    vipStr = "2";
                    txtFilterDepment.setText("B级客户");
                }else if (pos == 3){
                    vipStr = "3";
                    txtFilterDepment.setText("C级客户");
                }
                gSrchCnt = searchEditText.getText().toString().trim();
                index=0;
                InitCustomerData(index +"",gSrchCnt,vipStr);
            }
        });
    }

    /**
     * 客户级别适配器
     */
    class LevelAdapter extends ArrayAdapter<String> {
        /**
         * Reuses convertView when one is given and inflates the row layout only when none is
         * passed.
         */
        private LayoutInflater layoutInflater;

        public LevelAdapter(Context context, String[] objects) {
            // Resource id 0 is passed because getView inflates its own row layout and never uses
            // the ArrayAdapter default view.
            super(context, 0, objects);
            this.layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = this.layoutInflater.inflate(R.layout.item_listview_popwin, null);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.listview_popwind_tv);
            tv.setText(getItem(position));
            return convertView;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the detail screen returns OK (from a new entry or from a row), the search text and
        // level filter are cleared, the label is reset to levels[0], and the first page is
        // reloaded.
        if(resultCode == RESULT_OK){
            if(requestCode == CODE) {
                gSrchCnt = "";
                index = 0;
                vipStr = "";
                txtFilterDepment.setText(levels[0]);
                InitCustomerData(index +"",gSrchCnt,vipStr);
            }
        }
    }
    @OnClick({R.id.imgBack, R.id.rl_new, R.id.filter_depment})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.imgBack:
                // The soft keyboard is hidden before finishing, and only when a focused view with
                // a window token exists to hide it from.
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive() && getCurrentFocus() != null) {
                    if (getCurrentFocus().getWindowToken() != null) {
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                finish();
                break;
            case R.id.rl_new:
                Intent intent = new Intent(this,CustomerInfoDetailActivity.class);
                intent.putExtra("type","isnew");
                // Uses the same request code as a row tap, so saving a new customer also triggers
                // the reload in onActivityResult.
                startActivityForResult(intent,CODE);
                break;
            case R.id.filter_depment:
                // Arrow and colour are changed here, and the popup's dismiss listener changes them
                // back.
                imgFilterDepment.setBackgroundResource(R.drawable.icon_arrow_up);
                txtFilterDepment.setTextColor(getResources().getColor(R.color.syscolor));
                // Anchored below the filter bar with a 2-pixel vertical offset.
                popDeptMenu.showAsDropDown(filterDepment, 0, 2);
                break;
            case R.id.popwin_supplier_list_bottom:
                popDeptMenu.dismiss();
                break;
        }
    }

}
