/*
 * Shows the enterprise leave menu and opens a settings screen for each row. The rows are routed by
 * leave kind to three screens: JiaQiActivity for annual leave and time off in lieu, JiaQiActivity2
 * for personal, sick and work-injury leave, and JiaQiActivity3 for marriage, bereavement,
 * maternity and paternity leave. Each of these screens gets a "type" string that tells it which
 * kind to handle. The layout_liebiao row opens TiaoZhengJiLuActivity with no extra.
 */
package cn.nj.suberbtechoa.qiye;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.nj.suberbtechoa.R;

/**
 * 企业假期列表： 调休 年假 事假 病假 工伤假 婚假 丧假 产假 陪产假
 */
public class JiaQiListActivity extends Activity implements OnClickListener {
	private String gUsrCode;
	private RelativeLayout layout_nianjia, layout_tiaoxiu, layout_liebiao,
			layout_shijia, layout_binjia, layout_gongshang, layout_hunjia,
			layout_sangjia, layout_chanjia, layout_peichanjia;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_jiaqi_list);

		// 设置返回按钮
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
		String strUsrCode = sp.getString("my_user_code", "");
		gUsrCode = strUsrCode;
		layout_nianjia = (RelativeLayout) findViewById(R.id.layout_nianjia);
		layout_tiaoxiu = (RelativeLayout) findViewById(R.id.layout_tiaoxiu);
		layout_liebiao = (RelativeLayout) findViewById(R.id.layout_liebiao);
		layout_shijia = (RelativeLayout) findViewById(R.id.layout_shijia);
		layout_binjia = (RelativeLayout) findViewById(R.id.layout_binjia);
		layout_gongshang = (RelativeLayout) findViewById(R.id.layout_gongshang);
		layout_hunjia = (RelativeLayout) findViewById(R.id.layout_hunjia);
		layout_sangjia = (RelativeLayout) findViewById(R.id.layout_sangjia);
		layout_chanjia = (RelativeLayout) findViewById(R.id.layout_chanjia);
		layout_peichanjia = (RelativeLayout) findViewById(R.id.layout_peichanjia);
		// All ten rows share this activity as their listener, so onClick tells them apart by view
		// id.
		layout_nianjia.setOnClickListener(this);
		layout_tiaoxiu.setOnClickListener(this);
		layout_liebiao.setOnClickListener(this);
		layout_shijia.setOnClickListener(this);
		layout_binjia.setOnClickListener(this);
		layout_gongshang.setOnClickListener(this);
		layout_hunjia.setOnClickListener(this);
		layout_sangjia.setOnClickListener(this);
		layout_chanjia.setOnClickListener(this);
		layout_peichanjia.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_nianjia:
			// Type numbers start again at 1 for each target screen. "1" means annual leave here,
			// personal leave for JiaQiActivity2 and marriage leave for JiaQiActivity3.
			Intent it = new Intent(JiaQiListActivity.this, JiaQiActivity.class);
			it.putExtra("type", "1"); // 1-年假
			startActivity(it);
			break;
		case R.id.layout_tiaoxiu:
			Intent it1 = new Intent(JiaQiListActivity.this, JiaQiActivity.class);
			it1.putExtra("type", "2"); // 2-调休
			startActivity(it1);
			break;
		case R.id.layout_liebiao:
			// The only row that passes no type extra.
			Intent it2 = new Intent(JiaQiListActivity.this, TiaoZhengJiLuActivity.class);
			startActivity(it2);
			break;
		case R.id.layout_shijia:
			// Values 1 to 3 follow the same order as the rows: personal, sick, work injury.
			Intent it3 = new Intent(JiaQiListActivity.this, JiaQiActivity2.class);
			it3.putExtra("type", "1"); // 1-事假
			startActivity(it3);
			break;
		case R.id.layout_binjia:
			Intent it0 = new Intent(JiaQiListActivity.this, JiaQiActivity2.class);
			it0.putExtra("type", "2"); // 2-病假
			startActivity(it0);
			break;
		case R.id.layout_gongshang:
			Intent it4 = new Intent(JiaQiListActivity.this, JiaQiActivity2.class);
			it4.putExtra("type", "3");  // 3-工伤
			startActivity(it4);
			break;
		case R.id.layout_hunjia:
			// Values 1 to 4 follow the type table in JiaQiActivity3: marriage, bereavement,
			// maternity, paternity.
			Intent it5 = new Intent(JiaQiListActivity.this, JiaQiActivity3.class);
			it5.putExtra("type", "1");
			startActivity(it5);
			break;
		case R.id.layout_sangjia:
			Intent it6 = new Intent(JiaQiListActivity.this, JiaQiActivity3.class);
			it6.putExtra("type", "2");
			startActivity(it6);
			break;
		case R.id.layout_chanjia:
			Intent it7 = new Intent(JiaQiListActivity.this, JiaQiActivity3.class);
			it7.putExtra("type", "3");
			startActivity(it7);
			break;
		case R.id.layout_peichanjia:
			Intent it8 = new Intent(JiaQiListActivity.this, JiaQiActivity3.class);
			it8.putExtra("type", "4");
			startActivity(it8);
			break;
		// No other view registers this listener, so ids outside the ten rows do nothing.
		default:
			break;
		}
	}
}
