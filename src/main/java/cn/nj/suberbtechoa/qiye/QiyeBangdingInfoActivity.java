/*
 * Shows an enterprise's details, taken from a map passed in the "item" extra, in twelve text
 * views. onCreate creates a Baidu GeoCoder and then calls initView. initView registers a
 * connectivity-change receiver, attaches this activity as the geocode listener and fills the
 * views. onDestroy unregisters the receiver and destroys the geocoder. When a reverse-geocode
 * result arrives, it replaces the address text.
 */
package cn.nj.suberbtechoa.qiye;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.NetReceiver;

import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import java.util.Map;

public class QiyeBangdingInfoActivity extends Activity implements OnGetGeoCoderResultListener {
	private TextView txt_qiye_no, txt_qiye_name, txt_gly, txt_code, txt_shen,
			txt_shi, txt_qu, txt_lanxiren, txt_phone, txt_web, txt_address,
			txt_bz;
	/**
	 * The enterprise fields keyed by name. initView reads every displayed value from this map.
	 */
	private Map<String, String> itemMap;

	NetReceiver mReceiver = new NetReceiver();
	IntentFilter mFilter = new IntentFilter();
	/**
	 * Created in onCreate before initView attaches the listener, then destroyed and set to null in
	 * onDestroy.
	 */
	GeoCoder mSearch = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_qiye_bangding_info);
		// Must run before initView, which calls setOnGetGeoCodeResultListener on this instance.
		mSearch = GeoCoder.newInstance();
		itemMap = (Map<String, String>) getIntent().getSerializableExtra("item");

		initView();
	}

	/**
	 * 初始化
	 */
	private void initView() {
		// The receiver registered here must be unregistered in onDestroy, and the two calls must
		// stay paired. Unregistering a receiver that was never registered throws
		// IllegalArgumentException.
		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(mReceiver, mFilter);

		// 设置返回按钮
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		txt_qiye_no = (TextView) findViewById(R.id.txt_qiye_no);
		txt_qiye_name = (TextView) findViewById(R.id.txt_qiye_name);
		txt_gly = (TextView) findViewById(R.id.txt_gly);
		txt_code = (TextView) findViewById(R.id.txt_code);
		txt_shen = (TextView) findViewById(R.id.txt_shen);
		txt_shi = (TextView) findViewById(R.id.txt_shi);
		txt_qu = (TextView) findViewById(R.id.txt_qu);
		txt_lanxiren = (TextView) findViewById(R.id.txt_lanxiren);
		txt_phone = (TextView) findViewById(R.id.txt_phone);
		txt_web = (TextView) findViewById(R.id.txt_web);
		txt_address = (TextView) findViewById(R.id.txt_address);
		txt_bz = (TextView) findViewById(R.id.txt_bz);
		
		// 设置编码回调
		mSearch.setOnGetGeoCodeResultListener(this);

		// Arguments are matched to setInfo's twelve views by position, so their order must follow
		// the parameter list. A missing key gives null, which a TextView shows as empty text.
		setInfo(itemMap.get("enterpriseNO"), itemMap.get("enterpriseName"),
				itemMap.get(""), itemMap.get("adminCode"), itemMap
						.get("shen"), itemMap.get("shi"), itemMap.get("qu"),
				itemMap.get("contact"), itemMap.get("tel"), itemMap
						.get("net"), itemMap.get("address"), itemMap
						.get("remark"));
	}

	/**
	 * 设置企业信息
	 * 
	 * @param qiyeNo 企业编号
	 * @param name 企业名称
	 * @param gly 管理员
	 * @param code 管理员编号
	 * @param shen 所属省
	 * @param shi 所属市
	 * @param qu 所属区
	 * @param lianxiren 联系人
	 * @param phone 联系电话
	 * @param web 网址
	 * @param address 地址
	 * @param bz 备注
	 */
	private void setInfo(String qiyeNo, String name, String gly, String code,
			String shen, String shi, String qu, String lianxiren, String phone,
			String web, String address, String bz) {
		txt_qiye_no.setText(qiyeNo);
		txt_qiye_name.setText(name);
		txt_gly.setText(gly);
		txt_code.setText(code);
		txt_shen.setText(shen);
		txt_shi.setText(shi);
		txt_qu.setText(qu);
		txt_lanxiren.setText(lianxiren);
		txt_phone.setText(phone);
		txt_web.setText(web);
		txt_address.setText(address);
		txt_bz.setText(bz);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		// The null check and the reset ensure the geocoder is destroyed only once.
		if (mSearch != null) {
			mSearch.destroy();
			mSearch = null;
		}
		super.onDestroy();
	}

	/**
	 * 地址编码回调
	 */
	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
	}

	/**
	 * 地址反编码回调
	 */
	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// A null result or any error code shows a fixed not-found message in place of an address.
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			txt_address.setText("未能找到当前地址");
		} else {
			txt_address.setText(result.getAddress());
		}
	}
}
