/*
 * Lists the current enterprise's assets that match a single search filter, pages through them with
 * pull gestures, and opens AssetDetailActivity for a tapped row. initView reads the enterprise id
 * and the filter chosen by the Intent. onResume calls InitData, which fetches from start 0 and
 * rebuilds goodsData and the adapter, while a pull-up calls GetData to append a further page to
 * the same list. goodsData, the adapter and the saved scroll position are shared by these paths: a
 * row tap records the scroll position, and the reload in onResume restores it. Each request kind
 * retries once after a token exchange on a 401, and each kind has its own flag.
 */
package cn.nj.suberbtechoa.assets;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.assets.adapter.GoodsListAdapter;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.NetReceiver;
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

public class AssetListActivity extends Activity
{
    /**
     * Separate flags let a first-page load and a page append each make their own single retry
     * after a 401. Each flag is cleared on any success and on any failure that does not retry.
     */
    private boolean initRetried = false;
    private boolean getDataRetried = false;
    SwipyRefreshLayout swipeRefreshLayout;
    ListView lv;

    RelativeLayout rllNew;
    RelativeLayout rllCnt;

    NetReceiver mReceiver = new NetReceiver();
    IntentFilter mFilter = new IntentFilter();

    /**
     * Rebuilt by every successful InitData that returns rows. GetData only appends to the list
     * that InitData created, so a page append relies on an earlier first-page load having
     * succeeded.
     */
    GoodsListAdapter adapter = null;
    private List<Map<String, String>> goodsData = null;

    /**
     * Search filters. At most one of them is set from the Intent and the rest stay empty. Empty
     * filters are left out of every request.
     */
    String gKeyByNumber = "";
    String gKeyByName = "";
    String gKeyByUser = "";
    String gKeyByQRCode = "";
    /**
     * Index of the first visible row and its pixel offset, saved on a row tap. The next InitData
     * restores the list to this spot after the screen comes back.
     */
    int gCurrentPosition = 0;
    int gCurrentTop = 0;

    private String gEnterpriseId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_asset_list);

        initView();
    }

    private void initView()
    {

        SharedPreferences getUserName = getSharedPreferences("myuser", MODE_PRIVATE);

        // The enterprise id is sent with every page request. A missing preference gives an empty
        // string, which is still sent.
        String strEnterpriseId = getUserName.getString("my_enterprise_id", "");
        gEnterpriseId = strEnterpriseId;


        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mReceiver, mFilter);

        Intent i = getIntent();
        //判断动作

        String strSrchFlag = i.getStringExtra("search_flag");

        // search_flag picks the filter that receives search_key: 1 for number, 2 for name, 3 for
        // user and 4 for QR code. Any other flag leaves all four filters empty, so the list is
        // unfiltered.
        if (strSrchFlag.equalsIgnoreCase("1")){
            String strKeyByNumber = i.getStringExtra("search_key");
            gKeyByNumber = strKeyByNumber;
        }else if(strSrchFlag.equalsIgnoreCase("2")){
            String strKeyByName = i.getStringExtra("search_key");
            gKeyByName = strKeyByName;
        }else if(strSrchFlag.equalsIgnoreCase("3")){
            String strKeyByUser = i.getStringExtra("search_key");
            gKeyByUser = strKeyByUser;
        }else if(strSrchFlag.equalsIgnoreCase("4")){
            String strKeyByQRCode = i.getStringExtra("search_key");
            gKeyByQRCode = strKeyByQRCode;
        }



        ImageView img_back = (ImageView)this.findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                finish();
            }});



        // Container for the "no data" message. InitData shows it and hides the list when the
        // server returns no rows.
        rllCnt = (RelativeLayout) this.findViewById(R.id.rll_cnt);

        swipeRefreshLayout = (SwipyRefreshLayout) this.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setFirstIndex(0);
        // Setup refresh listener which triggers new data loading
        swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(int index) {
                //refresh
                gCurrentPosition = 0;
                gCurrentTop = 0;

                if(goodsData!=null){

                    goodsData.clear();
                }

                InitData("0", gKeyByName, gKeyByNumber, gKeyByUser, gKeyByQRCode);

                if(adapter!=null){
                    adapter.notifyDataSetChanged();
                }

                swipeRefreshLayout.setRefreshing(false);

            }

            @Override
            public void onLoad(int index) {
                //load more data

                String strIndex = index+"";

                GetData(strIndex, gKeyByName, gKeyByNumber, gKeyByUser, gKeyByQRCode);


                if(adapter!=null){
                    adapter.notifyDataSetChanged();
                }

                swipeRefreshLayout.setRefreshing(false);



            }

        });

        lv = (ListView) this.findViewById(R.id.listView1);


        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The first visible row and its top offset are saved before leaving, so the reload
                // in onResume can return the list to the same place.
                gCurrentPosition = lv.getFirstVisiblePosition();
                View v = lv.getChildAt(0);
                gCurrentTop = (v == null) ? 0 : v.getTop();

                // position indexes goodsData directly. These keys must match the ones filled in
                // InitData and GetData.
                String strPKId = goodsData.get(position).get("goods_pk_id");
                String strGoodsName = goodsData.get(position).get("goods_name");
                String strGoodsNumber = goodsData.get(position).get("goods_number");
                String strGoodsOwner = goodsData.get(position).get("goods_owner");
                String strGoodsUseCondition = goodsData.get(position).get("goods_use_condition");
                String strBeizhu = goodsData.get(position).get("goods_beizhu");
                String strQrCode = goodsData.get(position).get("goods_qrcode");



                // Each extra key here must match the key that AssetDetailActivity reads in its
                // initView.
                Intent it = new Intent(getBaseContext(), AssetDetailActivity.class);
                it.putExtra("pk_id", strPKId);
                it.putExtra("goods_name", strGoodsName);
                it.putExtra("goods_number", strGoodsNumber);
                it.putExtra("goods_owner", strGoodsOwner);
                it.putExtra("goods_use_condition", strGoodsUseCondition);
                it.putExtra("goods_beizhu", strBeizhu);
                it.putExtra("goods_qrcode", strQrCode);
                startActivity(it);

            }
        });

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reloads from start 0 every time the screen becomes visible, including the first time and
        // after returning from the detail screen, so saved edits appear in the list.
        InitData("0", gKeyByName, gKeyByNumber, gKeyByUser, gKeyByQRCode);

    }


    /**
     * Loads the first page and replaces the whole list. The page size is 10, or the number of rows
     * already loaded if that is larger, and empty filters are left out.
     */
    private void InitData(final String parmIndex, final String parmName, final String parmNumber, final String parmUsrName, final String parmQRCode)
    {



        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/searchTUPage.action";

        RequestParams params = new RequestParams();

        params.put("start", parmIndex);
        // When the list is reloaded, the limit is at least as large as the number of rows already
        // loaded, so earlier pages are not lost. For example, after two appends 30 rows are
        // loaded, so the request asks for start 0, limit 30 and the restored scroll position still
        // exists. After a pull-down clears the list, the size is 0 and the limit is 10.
        int iLimit = (goodsData == null) ? 10 : Math.max(10, goodsData.size());
        params.put("limit", iLimit + "");
        params.put("enterpriseId", gEnterpriseId);
        if(!parmName.equalsIgnoreCase("")){
            params.put("tName", parmName);
        }
        if(!parmNumber.equalsIgnoreCase("")){
            params.put("tNumber", parmNumber);
        }
        if(!parmUsrName.equalsIgnoreCase("")){
            params.put("tUserName", parmUsrName);
        }
        if(!parmQRCode.equalsIgnoreCase("")){
            params.put("tCode", parmQRCode);
        }


        client.post(url, params, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Any response that reaches onSuccess ends the retry cycle, so a later 401 may
                // again trigger one token exchange.
                initRetried = false;

                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        jsonObject.getString("message");
                        // Only this result value updates the list. Any other result, or a response
                        // that fails to parse, leaves the current rows and adapter as they were.
                        if (return_status.equalsIgnoreCase("10000001"))
                        {
                            JSONArray jsonArray = jsonObject.optJSONArray("root");
                            int iArrSize = jsonArray.length();
                            // A fresh list replaces the old one rather than appending to it. This
                            // keeps a reload from duplicating rows that were loaded earlier.
                            goodsData = new ArrayList<Map<String, String>>();
                            if(iArrSize!=0)
                            {
                                swipeRefreshLayout.setVisibility(View.VISIBLE);
                                rllCnt.setVisibility(View.GONE);

                                for (int index=0; index<iArrSize; index++)
                                {
                                    JSONObject jsonItemObj = jsonArray.optJSONObject(index);

                                    // optString gives an empty string for a missing key. The map
                                    // keys used here are the ones the row click reads back.
                                    String strPKId = jsonItemObj.optString("PK_ID");
                                    String strGoodsName = jsonItemObj.optString("T_NAME");
                                    String strGoodsOwner = jsonItemObj.optString("T_USER_NAME");
                                    String strGoodsNumber = jsonItemObj.optString("T_NUMBER");
                                    String strUseCondition = jsonItemObj.optString("T_USE");
                                    String strBeizhu = jsonItemObj.optString("T_REMARK");
                                    String strQrCode = jsonItemObj.optString("T_CODE");

                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("goods_pk_id", strPKId);
                                    map.put("goods_name", strGoodsName);
                                    map.put("goods_owner", strGoodsOwner);
                                    map.put("goods_number", strGoodsNumber);
                                    map.put("goods_use_condition", strUseCondition);
                                    map.put("goods_beizhu", strBeizhu);
                                    map.put("goods_qrcode", strQrCode);

                                    goodsData.add(map);

                                }

                                // A new adapter is bound to the new list, and the saved position
                                // is applied only after the rows exist. For example, position 12
                                // with top -40 puts row 12 at the top of the list, 40 pixels above
                                // the list's top edge.
                                adapter = new GoodsListAdapter(AssetListActivity.this, goodsData);
                                lv.setAdapter(adapter);
                                lv.setSelectionFromTop(gCurrentPosition, gCurrentTop);
                            }else{
                                // An empty page hides the list and shows a centred "no data"
                                // label. Earlier views in the container are removed first, so
                                // repeated empty reloads show only one label.
                                swipeRefreshLayout.setVisibility(View.GONE);
                                rllCnt.setVisibility(View.VISIBLE);

                                TextView tvNoData = new TextView(AssetListActivity.this);
                                tvNoData.setTextColor(Color.BLACK);
                                tvNoData.setTextSize(18);
                                tvNoData.setText("没有数据!");
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                rllCnt.removeAllViews();
                                rllCnt.addView(tvNoData, layoutParams);

                            }

                        }


                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                error.printStackTrace();

                // On the first 401 the token is exchanged and the same request is sent again. A
                // second 401 or any other failure clears the flag and stops.
                if(statusCode == 401 && !initRetried){
                    initRetried = true;
                    AsyncHttpUtils.ExchangeToken(AssetListActivity.this);
                    InitData(parmIndex, parmName, parmNumber, parmUsrName, parmQRCode);
                } else {
                    initRetried = false;
                }

            }
        });

    }

    /**
     * Appends one page of up to 10 rows, starting at parmIndex, to the existing goodsData, with
     * the same filters as InitData. It keeps the current adapter and scroll position.
     */
    private void GetData(final String parmIndex, final String parmName, final String parmNumber, final String parmUsrName, final String parmQRCode)
    {

        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/searchTUPage.action";

        RequestParams params = new RequestParams();

        params.put("start", parmIndex);
        params.put("limit", "10");
        params.put("enterpriseId", gEnterpriseId);
        if(!parmName.equalsIgnoreCase("")){
            params.put("tName", parmName);
        }
        if(!parmNumber.equalsIgnoreCase("")){
            params.put("tNumber", parmNumber);
        }
        if(!parmUsrName.equalsIgnoreCase("")){
            params.put("tUserName", parmUsrName);
        }
        if(!parmQRCode.equalsIgnoreCase("")){
            params.put("tCode", parmQRCode);
        }

        client.post(url, params, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                getDataRetried = false;

                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        jsonObject.getString("message");
                        if (return_status.equalsIgnoreCase("10000001"))
                        {
                            JSONArray jsonArray = jsonObject.optJSONArray("root");
                            int iArrSize = jsonArray.length();

                            // Rows are added to the end of the list in server order. A page with
                            // no rows changes nothing.
                            for (int index=0; index<iArrSize; index++)
                            {

                                JSONObject jsonItemObj = jsonArray.optJSONObject(index);

                                String strPKId = jsonItemObj.optString("PK_ID");
                                String strGoodsName = jsonItemObj.optString("T_NAME");
                                String strGoodsOwner = jsonItemObj.optString("T_USER_NAME");
                                String strGoodsNumber = jsonItemObj.optString("T_NUMBER");
                                String strUseCondition = jsonItemObj.optString("T_USE");
                                String strBeizhu = jsonItemObj.optString("T_REMARK");
                                String strQrCode = jsonItemObj.optString("T_CODE");

                                Map<String, String> map = new HashMap<String, String>();
                                map.put("goods_pk_id", strPKId);
                                map.put("goods_name", strGoodsName);
                                map.put("goods_owner", strGoodsOwner);
                                map.put("goods_number", strGoodsNumber);
                                map.put("goods_use_condition", strUseCondition);
                                map.put("goods_beizhu", strBeizhu);
                                map.put("goods_qrcode", strQrCode);

                                goodsData.add(map);

                            }

                            // The existing adapter is refreshed in place, so the list keeps its
                            // scroll position while new rows appear below.
                            if(adapter!=null){
                                adapter.notifyDataSetChanged();
                            }



                        }


                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                error.printStackTrace();

                // This works like InitData's retry but uses getDataRetried, so an append can retry
                // even while a first-page retry is in progress.
                if(statusCode == 401 && !getDataRetried){
                    getDataRetried = true;
                    AsyncHttpUtils.ExchangeToken(AssetListActivity.this);
                    GetData(parmIndex, parmName, parmNumber, parmUsrName, parmQRCode);
                } else {
                    getDataRetried = false;
                }

            }
        });

    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in initView. super.onDestroy runs afterwards.
        this.unregisterReceiver(mReceiver);
        super.onDestroy();
    }

}
