/*
 * Lets the user pick one of five fixed notice types and returns both its two-digit code and its
 * label. initView builds the list and preselects the entry named in the incoming notice_type_name
 * extra, defaulting to the first entry when that name is empty. Row taps update the chosen code
 * and label, and OK sends them back with result code 10001.
 */
package cn.nj.suberbtechoa.notice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.notice.adapter.NoticeTypeListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoticeTypeActivity extends Activity implements OnClickListener{
	ListView lv;
	RelativeLayout rllOk;
	NoticeTypeListAdapter adapter;
	
	private List<Map<String, String>> typeData = null;
	/**
	 * The array order defines the codes: the entry at index i has code 0(i+1).
	 */
	String[] typeArr = { "全员公告", "会议通知", "人事通告", "行政公告", "其它公告" };
	
	int resultCode = 10001;
	String gNoticeType = "";
	String gNoticeTypeName = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_notice_type);
		
		initView();
	}

	private void initView() {
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		rllOk = (RelativeLayout) findViewById(R.id.rll_ok);
		rllOk.setOnClickListener(this);

		lv = (ListView) findViewById(R.id.listView1);
		typeData = new ArrayList<Map<String, String>>();
		int iArrSize = typeArr.length;
		for (int i = 0; i < iArrSize; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("notice_type_name", typeArr[i]);
			
			typeData.add(map);
		}
		adapter = new NoticeTypeListAdapter(this, typeData);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// The code is derived from the row position. Position 2 gives "0" + 3, which is
				// "03", the personnel notice. With five entries, the codes run from 01 to 05.
				gNoticeType = "0" + String.valueOf(position+1);
				gNoticeTypeName = typeArr[position];
				adapter.setSelectItem(position);
				adapter.notifyDataSetChanged();
			}
		});
		
		Intent intent = getIntent();
		String strTypeName = intent.getStringExtra("notice_type_name");
		// An empty name selects the first type. A name that matches none of the branches leaves
		// both fields empty and no row selected.
		if (strTypeName.equalsIgnoreCase("")){
			gNoticeType = "01";
			gNoticeTypeName = typeArr[0];
			adapter.setSelectItem(0);
		}else if (strTypeName.equalsIgnoreCase("全员公告")) {
			gNoticeType = "01";
			gNoticeTypeName = typeArr[0];
			adapter.setSelectItem(0);
		} else if (strTypeName.equalsIgnoreCase("会议通知")) {
			gNoticeType = "02";
			gNoticeTypeName = typeArr[1];
			adapter.setSelectItem(1);
		} else if (strTypeName.equalsIgnoreCase("人事通告")) {
			gNoticeType = "03";
			gNoticeTypeName = typeArr[2];
			adapter.setSelectItem(2);
		} else if (strTypeName.equalsIgnoreCase("行政公告")) {
			gNoticeType = "04";
			gNoticeTypeName = typeArr[3];
			adapter.setSelectItem(3);
		} else if (strTypeName.equalsIgnoreCase("其它公告")) {
			gNoticeType = "05";
			gNoticeTypeName = typeArr[4];
			adapter.setSelectItem(4);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.rll_ok:
				// The code and label chosen last, by preselection or by tapping, are what the
				// caller receives.
				Intent mIntent = new Intent();
				mIntent.putExtra("notice_type", gNoticeType);
				mIntent.putExtra("notice_type_name", gNoticeTypeName);
				setResult(resultCode, mIntent);
				finish();
				break;
		}
	}
}
