/*
 * Shows four unread counts read from the "myapproval" preferences and opens the log list or the
 * customer-visit list when their rows are tapped. The counts are read in onResume rather than
 * onCreate, so returning from a list screen shows any values saved in the meantime. Only the back
 * image, the log row and the customer row get click handlers here; the notice and card counts are
 * display only.
 */
package cn.nj.suberbtechoa.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.customer.BaiFangJiLuActivity;
import cn.nj.suberbtechoa.log.LogActivity;

/**
 * 未读消息：首页 index.action 返回的各类未读个数（保存在 "myapproval" 中）
 */
public class UnReaderMessageActivity extends Activity implements View.OnClickListener {
	TextView tvNoticeNums;
	TextView tvLogNums;
	TextView tvCustomerNums;
	TextView tvCardNums;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_unreader_message);

		ImageView imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setOnClickListener(this);
		tvNoticeNums = (TextView) findViewById(R.id.tv_notice_nums);
		tvLogNums = (TextView) findViewById(R.id.tv_log_nums);
		tvCustomerNums = (TextView) findViewById(R.id.tv_customer_nums);
		tvCardNums = (TextView) findViewById(R.id.tv_card_nums);
		RelativeLayout rllLog = (RelativeLayout) findViewById(R.id.rll_log);
		rllLog.setOnClickListener(this);
		RelativeLayout rllCustomer = (RelativeLayout) findViewById(R.id.rll_customer);
		rllCustomer.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sp = getSharedPreferences("myapproval", MODE_PRIVATE);
		setNums(tvNoticeNums, sp.getString("notice_nums", ""));
		setNums(tvLogNums, sp.getString("log_nums", ""));
		setNums(tvCustomerNums, sp.getString("customer_nums", ""));
		setNums(tvCardNums, sp.getString("card_nums", ""));
	}

	private void setNums(TextView tv, String nums) {
		// A missing or empty stored value is shown as "0"; any other string, for example "12", is
		// shown as is without being parsed.
		tv.setText("".equals(nums) ? "0" : nums);
	}

	@Override
	public void onClick(View v) {
		// All three handled views share this listener and are told apart by id; any other id does
		// nothing.
		switch (v.getId()) {
		case R.id.imgBack:
			finish();
			break;
		case R.id.rll_log:
			Intent logIntent = new Intent(this, LogActivity.class);
			logIntent.putExtra("title", "工作日志");
			startActivity(logIntent);
			break;
		case R.id.rll_customer:
			Intent visitIntent = new Intent(this, BaiFangJiLuActivity.class);
			startActivity(visitIntent);
			break;
		default:
			break;
		}
	}
}
