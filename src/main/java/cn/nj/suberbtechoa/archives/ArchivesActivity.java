/*
 * Shows the archive categories returned by the server in a grid and opens the matching archive
 * list when one is tapped. The user code is read from preferences once in initView, and onResume
 * reloads the grid with it, so the list refreshes each time the screen comes back. InitData posts
 * the code, turns the "root" array of a successful reply into maps, and swaps both archivesData
 * and the adapter at once. A 401 reply triggers one token exchange and resend per load, guarded by
 * tokenRetried. Tapping an item reads the same map keys to choose which list screen to start.
 */
package cn.nj.suberbtechoa.archives;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.BaseActivity;
import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.archives.adapter.ArchivesListAdapter;
import cn.nj.suberbtechoa.main.MainActivity;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.UIUtil;

import com.hitomi.cslibrary.CrazyShadow;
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

public class ArchivesActivity extends BaseActivity {

    GridView lv;

    ArchivesListAdapter adapter = null;
    /**
     * Stays null until the first reply with at least one row; after that it is only ever replaced
     * by a new list, never modified in place.
     */
    private List<Map<String, String>> archivesData = null;
    /**
     * Filled in initView from preferences, which runs in onCreate before the first onResume, so
     * InitData never sees it unset; empty string when no user code is stored.
     */
    String gUsrCode = "";
    private TextView txt_title2;
    private CrazyShadow drawCrazyShadow;
    /**
     * Limits the token exchange to one per load; onResume clears it so every new visit to the
     * screen may retry once.
     */
    private boolean tokenRetried = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);            //去掉标题
        setContentView(R.layout.activity_archives2);
        String title = TextUtils.getNotEmptyString(getIntent().getStringExtra("title"));
        // Only a non-empty title extra replaces the header text; otherwise the text from the
        // layout is kept.
        if (!TextUtils.isEmptyString(title)) {
            ((TextView) findViewById(R.id.txt_tips)).setText(title);
        }
        initView();
    }

    private void initView() {
        // Same preferences file and key the other archive screens read the user code from; the
        // default is an empty string.
        SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
        String strUsrCode = sp.getString("my_user_code", "");
        gUsrCode = strUsrCode;
        ImageView img_back = (ImageView) findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArchivesActivity.this.finish();
            }

        });

        txt_title2 = (TextView) findViewById(R.id.txt_title2);

        if ("WEB".equals("")){
            txt_title2.setBackgroundColor(Color.parseColor("#ffffff"));
        }
        LinearLayout main_top_layout = (LinearLayout) findViewById(R.id.main_top_layout);
        // Draws a shadow around the top bar; radius and corner are 6dp converted to pixels for the
        // current screen density.
        drawCrazyShadow = new CrazyShadow.Builder()
                .setContext(this)
                .setDirection(2048)
                .setShadowRadius(UIUtil.dip2px(this,6.0))
                .setCorner(UIUtil.dip2px(this, 6.0))
                .setBackground(Color.WHITE)
                .setBaseShadowColor(Color.parseColor("#CCCCCC"))
                .setImpl("drawer")
                .action(main_top_layout);

        lv = (GridView) findViewById(R.id.gridview);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes archivesData, which each load with rows replaces as a whole,
                // together with the adapter.
                // The keys read here must match those written in onSuccess.
                String strApplyName = archivesData.get(position).get("apply_name");
                String strApplyType = archivesData.get(position).get("apply_type");
                // Names are compared ignoring case: "行政申请" opens ArchivesApplyListActivity, while
                // "财务申请" and "资产申请" both open ArchivesApply2ListActivity with their own title and
                // type. Any other name starts nothing.
                if (strApplyName.equalsIgnoreCase("行政申请")) {
                    Intent intent = new Intent();
                    intent.setClass(getBaseContext(), ArchivesApplyListActivity.class);
                    intent.putExtra("title", strApplyName);
                    intent.putExtra("type", strApplyType);
                    startActivity(intent);
                } else if (strApplyName.equalsIgnoreCase("财务申请")) {
                    Intent intent = new Intent();
                    intent.setClass(getBaseContext(), ArchivesApply2ListActivity.class);
                    intent.putExtra("title", strApplyName);
                    intent.putExtra("type", strApplyType);
                    startActivity(intent);
                } else if (strApplyName.equalsIgnoreCase("资产申请")) {
                    Intent intent = new Intent();
                    intent.setClass(getBaseContext(), ArchivesApply2ListActivity.class);
                    intent.putExtra("title", strApplyName);
                    intent.putExtra("type", strApplyType);
                    startActivity(intent);
                }
                // Runs for every tap, including names that matched no branch above.
                MainActivity.savePhoneOperatelog(ArchivesActivity.this,"存档管理",strApplyName);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        tokenRetried = false;
        // Reloads on every resume, so counts change after the user comes back from a list screen.
        InitData(gUsrCode);
    }

    private void InitData(final String parmEmpCode) {

        AsyncHttpUtils client = new AsyncHttpUtils(this);
        // The employee code is the only parameter sent; the reply is read only in onSuccess below.
        String url = ContentLink.URL_PATH + "/phone/findSendCount.action";
        RequestParams params = new RequestParams();
        params.put("emp_code", parmEmpCode);
        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                error.printStackTrace();
                // On the first 401 of a load the token is exchanged and the same request is sent
                // again with the same employee code. Any other failure is only printed.
                if (statusCode == 401 && !tokenRetried) {
                    // The flag is set before resending, so a second 401 on the retried request
                    // ends here instead of looping.
                    tokenRetried = true;
                    AsyncHttpUtils.ExchangeToken(ArchivesActivity.this);
                    InitData(parmEmpCode);
                }
            }


            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Any other success status leaves the grid as it is.
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(retData);
                        String result = jsonObject.getString("result");
                        // Only this result value loads rows; any other value is ignored without a
                        // message.
                        if (result.equalsIgnoreCase("10000001")) {
                            JSONArray jsonArray = null;
                            // optJSONArray returns null when "root" is missing; length() then
                            // throws, and the general catch below prints it.
                            jsonArray = jsonObject.optJSONArray("root");
                            int iArrSize = jsonArray.length();
                            List<Map<String, String>> newData = new ArrayList<Map<String, String>>();
                            // An empty array keeps the previous rows and adapter, so a grid filled
                            // earlier still shows its old entries.
                            if (iArrSize != 0) {
                                for (int i = 0; i < iArrSize; i++) {
                                    JSONObject jsonItemObj = jsonArray.optJSONObject(i);
                                    String strApplyName = jsonItemObj.optString("name");
                                    // optString returns an empty string for a missing field, so
                                    // each map always holds all three keys.
                                    String strApplyNumber = jsonItemObj.optString("number");
                                    String strApplyType = jsonItemObj.optString("type");
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("apply_name", strApplyName);
                                    map.put("apply_number", strApplyNumber);
                                    map.put("apply_type", strApplyType);
                                    newData.add(map);
                                }
                                // List and adapter are replaced together so click positions always
                                // index the rows on screen.
                                archivesData = newData;
                                adapter = new ArchivesListAdapter(ArchivesActivity.this, archivesData);
                                lv.setAdapter(adapter);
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

}
