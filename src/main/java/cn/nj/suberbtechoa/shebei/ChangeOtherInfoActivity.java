/*
 * Shows the details of one attendance machine, camera or printer operation record, passed in as a
 * map under the "item" extra. The int "type" extra picks the heading, and init copies map values
 * into the text fields, choosing the operation label from caozuoType. A network-change receiver is
 * registered in initView and unregistered in onDestroy.
 */
package cn.nj.suberbtechoa.shebei;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.NetReceiver;

import java.util.Map;

/**
 * 考勤机、摄像头及打印机操作详情
 */
public class ChangeOtherInfoActivity extends Activity implements OnClickListener {

	NetReceiver mReceiver = new NetReceiver();
	IntentFilter mFilter = new IntentFilter();

	private Map<String, String> itemMap;
	private int type;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_otherchange_info);
		
		Intent intent = getIntent();
		// init reads this map without a null check, so the sender must supply "item".
		itemMap = (Map<String, String>) intent.getSerializableExtra("item");
		// Defaults to -1, which matches none of the branches below, so the heading then keeps its
		// layout text.
		type = intent.getIntExtra("type", -1);
		
		TextView txt_tips = (TextView) findViewById(R.id.txt_tips);
		if (Dictionary.SHEBEI_KAOQINJI == type) {
			txt_tips.setText("考勤机操作详情");
		} else if (Dictionary.SHEBEI_SHEXIANGTOU == type) {
			txt_tips.setText("摄像头操作详情");
		} else if (Dictionary.SHEBEI_DAYINJI == type) {
			txt_tips.setText("打印机操作详情");
		}
		initView();
	}

	private void initView() {

		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		this.registerReceiver(mReceiver, mFilter);
		
		// 返回
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		init();
	}
	
	private void init() {
		TextView txt_sb_name = (TextView) findViewById(R.id.txt_sb_name);
		TextView txt_xlh = (TextView) findViewById(R.id.txt_xlh);
		TextView txt_sb_xh = (TextView) findViewById(R.id.txt_sb_xh);
		TextView txt_caozuo_type = (TextView) findViewById(R.id.txt_caozuo_type);
		TextView txt_old_name = (TextView) findViewById(R.id.txt_old_name);
		TextView txt_new_name = (TextView) findViewById(R.id.txt_new_name);
		TextView txt_userName = (TextView) findViewById(R.id.txt_userName);
		TextView txt_create_time = (TextView) findViewById(R.id.txt_create_time);
		
		RelativeLayout layout_update = (RelativeLayout) findViewById(R.id.layout_update);
		
		// sheBeiName fills both the device name and the new-name field.
		txt_sb_name.setText(itemMap.get("sheBeiName"));
		txt_xlh.setText(itemMap.get("sheBeiNum"));
		txt_sb_xh.setText(itemMap.get("sheBeiType"));
		// "U" shows the update section; "A" hides it. Any other value, including null because
		// equalsIgnoreCase returns false for null, is labelled as a delete.
		if("U".equalsIgnoreCase(itemMap.get("caozuoType"))) {
			layout_update.setVisibility(View.VISIBLE);
			txt_caozuo_type.setText("修改");
		} else if("A".equalsIgnoreCase(itemMap.get("caozuoType"))) {
			layout_update.setVisibility(View.GONE);
			txt_caozuo_type.setText("新增");
		} else {
			layout_update.setVisibility(View.GONE);
			txt_caozuo_type.setText("删除");
		}
		
		txt_old_name.setText(itemMap.get("originalSetName"));
		txt_new_name.setText(itemMap.get("sheBeiName"));
		txt_userName.setText(itemMap.get("userName"));
		txt_create_time.setText(itemMap.get("his_create_time"));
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
		// Matches the registerReceiver call in initView.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
}
