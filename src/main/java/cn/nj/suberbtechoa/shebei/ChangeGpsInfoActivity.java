/*
 * Shows the read-only details of one GPS change record, passed in as a serialized map under the
 * "item" extra, by copying eleven string fields into TextViews. A connectivity broadcast receiver
 * is registered during onCreate and unregistered in onDestroy, so each instance registers and
 * unregisters it exactly once.
 */
package cn.nj.suberbtechoa.shebei;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.NetReceiver;

import java.util.Map;

public class ChangeGpsInfoActivity extends Activity implements View.OnClickListener {

    private Map<String, String> itemMap;

    NetReceiver mReceiver = new NetReceiver();
    IntentFilter mFilter = new IntentFilter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_gpschange_info);

        // This is an unchecked cast, so the caller must put a serializable Map<String, String>
        // here; init reads from it directly, so the extra must be present.
        itemMap = (Map<String, String>) getIntent().getSerializableExtra("item");

        initView();
    }

    private void initView() {
        // This registration pairs with unregisterReceiver in onDestroy; because the receiver is
        // held in a field, the same instance is the one unregistered.
        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(mReceiver, mFilter);

        ImageView img_back = (ImageView) findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        init();
    }

    private void init() {
        TextView txt_carno = (TextView) findViewById(R.id.txt_carno);
        TextView txt_owner = (TextView) findViewById(R.id.txt_owner);
        TextView txt_engineNo = (TextView) findViewById(R.id.txt_engineNo);
        TextView txt_sb_name = (TextView) findViewById(R.id.txt_sb_name);
        TextView txt_sb_xh = (TextView) findViewById(R.id.txt_sb_xh);
        TextView txt_originalGpsNo = (TextView) findViewById(R.id.txt_originalGpsNo);
        TextView txt_originalPhone = (TextView) findViewById(R.id.txt_originalPhone);
        TextView txt_newGpsNo = (TextView) findViewById(R.id.txt_newGpsNo);
        TextView txt_newPhone = (TextView) findViewById(R.id.txt_newPhone);
        TextView txt_userName = (TextView) findViewById(R.id.txt_userName);
        TextView txt_create_time = (TextView) findViewById(R.id.txt_create_time);

        // A key that is absent gives null from Map.get, which leaves that TextView empty.
        txt_carno.setText(itemMap.get("plateNo"));
        txt_owner.setText(itemMap.get("owner"));
        txt_engineNo.setText(itemMap.get("engineNo"));
        txt_sb_name.setText(itemMap.get("sbName"));
        txt_sb_xh.setText(itemMap.get("sbXH"));
        txt_originalGpsNo.setText(itemMap.get("originalGpsNo"));
        txt_originalPhone.setText(itemMap.get("originalPhone"));
        txt_newGpsNo.setText(itemMap.get("newGpsNo"));
        txt_newPhone.setText(itemMap.get("newPhone"));
        txt_userName.setText(itemMap.get("userName"));
        txt_create_time.setText(itemMap.get("create_time"));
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

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy matches the single registerReceiver call made in
        // initView.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }
}
