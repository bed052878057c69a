/*
 * Shows a pull-to-refresh, paged list of the signed-in user's applications, limited to the type
 * codes joined in gType, fetched from the server's findOwnApplyPage endpoint. onResume and the
 * swipe layout's refresh and load callbacks all go through InitData, which posts one page request.
 * Its response handler turns each JSON row into a string map, appends it to applyData and notifies
 * the inner adapter. The activity and ApplyListAdapter hold the same list instance, so rows appear
 * as soon as notifyDataSetChanged runs. initView must run before the first InitData because
 * InitData touches views that initView looks up.
 */
package cn.nj.suberbtechoa.apply;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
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

@SuppressLint("InflateParams")
public class XujieListActivity extends Activity implements
        OnClickListener {
    NetReceiver mReceiver = new NetReceiver();
    IntentFilter mFilter = new IntentFilter();
    TextView txtTitle;
    SwipyRefreshLayout swipeRefreshLayout;
    ListView lv;
    RelativeLayout rllCnt;
    RelativeLayout rllNewApply;

    ApplyListAdapter adapter = null;
    private List<Map<String, String>> applyData = null;

    private String gUsrCode = "";
    private String gStatus = "";

    int gCurrentPosition = 0;
    int gCurrentTop = 0;
    private String gBeginTime = "";
    private String gEndTime = "";
    /**
     * Comma-joined Dictionary codes, sent unchanged as apply_type on every request; nothing in
     * this class reassigns it.
     */
    private String gType = Dictionary.JIEKUAN + "," + Dictionary.BAOXIAO + "," + Dictionary.CAIGOU + "," + Dictionary.FEIYONG + "," + Dictionary.LINGYONG + "," + Dictionary.TUIKU + "," + Dictionary.JIEYONG + "," + Dictionary.GUIHUAN;

    private String groupId;
    /**
     * Shared across InitData calls and their handlers: it is set just before the single 401 retry,
     * and cleared on any success or on a failure that is not retried, so each new 401 streak gets
     * one retry.
     */
    private boolean gTokenRetried = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_xujie_list);
        // The intent's groupId extra goes through TextUtils.getNotEmptyString and is then sent as
        // groupId with every page request.
        this.groupId = TextUtils.getNotEmptyString(this.getIntent().getStringExtra("groupId"));
        initView();
    }

    private void initView(){
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered once per onCreate and unregistered in onDestroy; Android throws
        // IllegalArgumentException when unregistering a receiver that is not registered, so these
        // two calls must stay paired.
        registerReceiver(mReceiver, mFilter);

        SharedPreferences preferences = getSharedPreferences("myuser",Context.MODE_PRIVATE);
        // Missing preference yields an empty string, which is still sent as emp_code.
        String strUsrCode = preferences.getString("my_user_code", "");
        gUsrCode = strUsrCode;

        txtTitle = (TextView) findViewById(R.id.txt_tips);
        txtTitle.setText("续借列表");
        ImageView img_back = (ImageView)findViewById(R.id.imgBack);
        img_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                XujieListActivity.this.finish();
            }
        });

        rllCnt = (RelativeLayout) findViewById(R.id.rll_cnt);
        rllNewApply = (RelativeLayout) findViewById(R.id.rl_new);
        rllNewApply.setOnClickListener(this);
        //添加顶部更新
        swipeRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefreshLayout.setFirstIndex(0);
        swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(int index) {

                // A pull from the top restarts from the first page; InitData("0") clears the list
                // and resets the layout index as well.
                gCurrentPosition = 0;
                gCurrentTop = 0;
                if (applyData != null) {
                    applyData.clear();
                }
                gStatus = "";
                String strIndex = "0";
                InitData(strIndex);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The request is asynchronous, so the spinner is cleared right after it is sent,
                // not when the response arrives.
                swipeRefreshLayout.setRefreshing(false);
            }
            @Override
            public void onLoad(int index) {
                // The layout's index becomes the start parameter; a value such as 10 appends the
                // next page after existing rows, while 0 makes InitData clear the list first.
                String strIndex = index + "";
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
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

            }
        });

        applyData = new ArrayList<Map<String, String>>();
        // The adapter keeps this exact list, so InitData and the handler must mutate applyData in
        // place; assigning a new list would leave the adapter showing the old one.
        adapter = new ApplyListAdapter(this, applyData);
        lv.setAdapter(adapter);

        gBeginTime = "";
        gEndTime = "";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 每次回到页面都重新加载列表
        String strIndex = "0";
        // onResume also runs right after onCreate, so this is where the first page is requested,
        // after initView has created the views InitData uses.
        InitData(strIndex);
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    /**
     * Posts one page request with start=parmIndex and limit=10 plus the type, user and group
     * filters; "0" means a fresh load, so the list is emptied and the layout index reset first,
     * while any other index appends to what is shown.
     */
    private void InitData(String parmIndex) {
        if ("0".equals(parmIndex)) {
            if (applyData != null) {
                applyData.clear();
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // Resets the swipe layout's public index together with the cleared list, so both
            // describe an empty list again.
            swipeRefreshLayout.index = 0;
        }

        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/findOwnApplyPage.action";
        RequestParams params = new RequestParams();
        params.put("start", parmIndex);
        params.put("limit", "10");
        params.put("apply_type", gType);
        params.put("emp_code", gUsrCode);
        params.put("groupId", groupId);

        // The list is shown and the empty-state container hidden before each request; the handler
        // shows the container again only when a load returns no rows and nothing is listed.
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        rllCnt.setVisibility(View.GONE);
        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                error.printStackTrace();

                // On 401 the token is exchanged and the same page is requested again once; a
                // second 401 in a row is not retried. Other failures only print the stack trace
                // and leave the list as it was.
                if (statusCode == 401 && !gTokenRetried) {
                    gTokenRetried = true;
                    AsyncHttpUtils.ExchangeToken(XujieListActivity.this);
                    // The retry reuses parmIndex, so the same page is asked for again; with "0"
                    // the list is cleared a second time before the retry.
                    InitData(parmIndex);
                } else {
                    gTokenRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                // Clearing the flag here lets a later 401 trigger its own retry.
                gTokenRetried = false;

                // Only status 200 bodies are parsed; any other success code leaves the list
                // unchanged.
                if (statusCode == 200) {
                    // Decoded with the platform default charset, which is UTF-8 on Android.
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        // getString throws JSONException when "result" is absent; that is caught
                        // below and nothing is added.
                        String return_status = jsonObject.getString("result");
                        jsonObject.getString("message");
                        // Rows are taken only when result matches this code, ignoring case; any
                        // other value leaves the list as it was.
                        if (return_status
                                .equalsIgnoreCase("10000001")) {

                            // optJSONArray returns null when "root" is missing or not an array;
                            // the length call then throws, the generic catch handles it, and no
                            // rows are added.
                            JSONArray jsonArray = jsonObject.optJSONArray("root");
                            int iArrSize = jsonArray.length();
                            if (iArrSize != 0) {
                                swipeRefreshLayout.setVisibility(View.VISIBLE);
                                rllCnt.setVisibility(View.GONE);
                                for (int i = 0; i < iArrSize; i++) {
                                    JSONObject jsonItemObj = jsonArray.optJSONObject(i);
                                    // optString yields "" for a missing key, so every map gets all
                                    // eleven keys with non-null values, which the adapter's string
                                    // calls rely on.
                                    String strApplyID = jsonItemObj.optString("pkId");
                                    String strCreateTime = jsonItemObj.optString("create_time");
                                    String strDept = jsonItemObj.optString("dept_name");
                                    String strName = jsonItemObj.optString("emp_name");
                                    String eTime = jsonItemObj.optString("e_time");
                                    String strType = jsonItemObj.optString("apply_type");
                                    String strCnt = jsonItemObj.optString("apply_main");
                                    String strPass = jsonItemObj.optString("pass");
                                    String strLeaderID = jsonItemObj.optString("apply_passer_code");
                                    String sended = jsonItemObj.optString("sended");
                                    String readed = jsonItemObj.optString("readed");

                                    Map<String, String> map = new HashMap<String, String>();

                                    // Server field names are mapped to the keys the adapter reads:
                                    // pkId to apply_id, create_time to apply_time, pass to
                                    // apply_status, apply_main to apply_content and e_time to
                                    // eTime.
                                    map.put("apply_id", strApplyID);
                                    map.put("apply_time", strCreateTime);
                                    map.put("apply_dept", strDept);
                                    map.put("apply_name", strName);
                                    map.put("apply_type", strType);
                                    map.put("apply_status", strPass);
                                    map.put("apply_content", strCnt);
                                    map.put("apply_passer_code", strLeaderID);
                                    map.put("sended", sended);
                                    map.put("readed", readed);
                                    map.put("eTime", eTime);

                                    // Rows are appended, so each loaded page follows the rows
                                    // already shown.
                                    applyData.add(map);
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                // An empty page after rows are already listed, as when loading
                                // past the end, changes nothing; only an empty result with no rows
                                // shows the label.
                                if (applyData.size() > 0) {
                                } else {
                                    rllCnt.setVisibility(View.VISIBLE);
                                    // Any earlier label with the same tag is removed before the
                                    // new one is added, so repeated empty loads leave one label in
                                    // the container.
                                    rllCnt.removeView(rllCnt.findViewWithTag("no_data"));
                                    TextView tvNoData = new TextView(XujieListActivity.this);
                                    tvNoData.setTag("no_data");
                                    tvNoData.setTextColor(Color.BLACK);
                                    tvNoData.setTextSize(18);
                                    tvNoData.setText("没有数据!");
                                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    layoutParams
                                            .addRule(RelativeLayout.CENTER_IN_PARENT);
                                    rllCnt.addView(tvNoData, layoutParams);
                                }
                            }
                        }

                    } catch (JSONException e1) {
                        // A parse failure part-way through the loop leaves the rows added so far
                        // in applyData without reaching notifyDataSetChanged.
                        e1.printStackTrace();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Balances the registerReceiver call made in initView.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Renders the activity's shared row maps; it never copies the list, so it always reflects the
     * current contents of applyData.
     */
    public class ApplyListAdapter extends BaseAdapter {

        private Context mContext;
        private List<Map<String, String>> list;

        public ApplyListAdapter(Context context, List<Map<String, String>> list) {
            this.mContext = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows rather than throwing.
            return list != null ? list.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change whenever the list is cleared and
            // reloaded.
            return position;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // A new row view is inflated only when none is recycled; its child lookups are cached
            // in a ViewHolder stored as the tag and reused on later binds.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.item_list_xujie, parent, false);
                holder = new ViewHolder();
                holder.ivStatus = (ImageView) convertView
                        .findViewById(R.id.iv_apply_status_img);
                holder.ivStatus2 = (ImageView) convertView
                        .findViewById(R.id.iv_apply_status_img2);
                holder.iv_apply_status_type = (ImageView) convertView
                        .findViewById(R.id.iv_apply_status_type);
                holder.txtTime0 = (TextView) convertView
                        .findViewById(R.id.txt_time0);
                holder.txtTime = (TextView) convertView
                        .findViewById(R.id.txt_time);
                holder.txtCnt = (TextView) convertView
                        .findViewById(R.id.txt_content);
                holder.read_dot = convertView.findViewById(R.id.read_dot);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String eTime = list.get(position).get("eTime");
            String strTime = list.get(position).get("apply_time");
            String readed = list.get(position).get("readed");
            if ("0".equals(readed)) {
                holder.read_dot.setVisibility(View.GONE);
            } else {
                holder.read_dot.setVisibility(View.GONE);
            }
            // Only the part before the first space is shown when there is one, so "D 10:30" shows
            // "D"; a value without a space, including "", is shown whole.
            holder.txtTime0.setText("归还时间:"+(eTime.split(" ").length>1?eTime.split(" ")[0]:eTime));
            holder.txtTime.setText("借用时间:"+strTime);
            String strType = list.get(position).get("apply_type");
            Dictionary.getShenQingNameByCode(strType);
            String strStatus = list.get(position).get("apply_status");
            // Each status code picks one drawable for the row's status image, and Glide shows
            // icon_fail if loading fails; any other value, including "", falls through to
            // ic_launcher.
            if (strStatus.equalsIgnoreCase("0")) {
                Glide.with(mContext)
                        .load(R.drawable.icon_apply_unapprovaled)
                        .error(R.drawable.icon_fail)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.ivStatus);
            } else if (strStatus.equalsIgnoreCase("1")) {

                Glide.with(mContext)
                        .load(R.drawable.icon_apply_passed)
                        .error(R.drawable.icon_fail)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.ivStatus);
            } else if (strStatus.equalsIgnoreCase("2")) {
                Glide.with(mContext)
                        .load(R.drawable.icon_apply_refuse)
                        .error(R.drawable.icon_fail)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.ivStatus);
            } else if (strStatus.equalsIgnoreCase("3")) {
                Glide.with(mContext)
                        .load(R.drawable.icon_apply_reforward)
                        .error(R.drawable.icon_fail)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.ivStatus);
            } else if (strStatus.equalsIgnoreCase("4")) {
                Glide.with(mContext)
                        .load(R.drawable.icon_archives_apply)
                        .error(R.drawable.icon_fail)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.ivStatus);
            } else if (strStatus.equalsIgnoreCase("5")) {
                Glide.with(mContext)
                        .load(R.drawable.huizhi)
                        .error(R.drawable.icon_fail)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.ivStatus);
            } else {
                Glide.with(mContext)
                        .load(R.drawable.ic_launcher)
                        .error(R.drawable.icon_fail)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.ivStatus);
            }

            String strCnt = list.get(position).get("apply_content");
            // Html.fromHtml treats raw newlines as spaces, so they are turned into br tags to keep
            // the reason's line breaks.
            strCnt = strCnt.replace("\n", "<br/>");
            holder.txtCnt.setText("事由: "+Html.fromHtml(strCnt));
            return convertView;
        }


        /**
         * Cached child views of one row, created once per inflated view and fetched back from its
         * tag.
         */
        class ViewHolder {
            ImageView ivStatus;
            ImageView ivStatus2;
            ImageView iv_apply_status_type;
            TextView txtTime0;
            TextView txtTime;
            TextView txtCnt;
            View read_dot;
        }
    }
}
