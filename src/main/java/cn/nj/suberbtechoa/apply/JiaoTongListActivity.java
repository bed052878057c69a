/*
 * Lists transport options from Dictionary with one checkbox each and returns the chosen names. The
 * "value" extra preselects matching names. Tapping a row or its checkbox clears every entry and
 * selects that one, so after any tap exactly one is selected. The confirm button sends the
 * selected names comma-joined with result code 301, and the back image closes with no result.
 */
package cn.nj.suberbtechoa.apply;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.SelectValue;

public class JiaoTongListActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private ImageView imgBack;
	private ListView listview;
	private Adapter adapter;
	/**
	 * Selection flags live on these SelectValue objects themselves, and the adapter reads them
	 * when drawing rows.
	 */
	private SelectValue[] jtList = new Dictionary().JTGJ;
	private TextView btn_selected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_jiaotong);
		initView();
	}
	
	private int resultJTCode = 301;

	private void initView() {
		String value = getIntent()
				.getStringExtra("value");
		imgBack = (ImageView) findViewById(R.id.imgBack);
		listview = (ListView) findViewById(R.id.listview);
		btn_selected = (TextView) findViewById(R.id.btn_selected);
		imgBack.setOnClickListener(this);
		btn_selected.setOnClickListener(this);
		// 根据传入的已选值（逗号分隔）恢复选中状态
		if (!"".equals(value) && value != null) {
			for (String v : value.split(",")) {
				for (SelectValue jt : jtList) {
					if (v.equals(jt.getName())) {
						jt.setSelected(true);
					}
				}
			}
		}
		adapter = new Adapter(this, jtList);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_selected:
			String selV = "";
			for (SelectValue jt : jtList) {
				if (jt.isSelected()) {
					// Example: with A and B selected the loop builds "A,B,", and the trailing
					// comma is cut below to give "A,B"; with nothing selected the result is an
					// empty string.
					selV += jt.getName() + ",";
				}
			}
			if (!"".equals(selV)) {
				selV = selV.substring(0, selV.length() - 1);
			}
			Intent intent = new Intent();
			intent.putExtra("value", selV);
			setResult(resultJTCode, intent);
			this.finish();
			break;
		case R.id.imgBack:
			this.finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The outer loop runs the same reset-and-select step once per entry. Each pass leaves the
		// same state, one selected row, and redraws the list.
		for (int i = 0; i < jtList.length; i++) {
			for (SelectValue bean : jtList) {
				bean.setSelected(false);
			}
			jtList[position].setSelected(true);
			adapter.notifyDataSetChanged();
		}
	}

	class Adapter extends ArrayAdapter<SelectValue> {
		private Context context;

		public Adapter(Context context, SelectValue[] objects) {
			super(context, 0, objects);
			this.context = context;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A new row is inflated on every call; convertView is not reused.
			View view = LayoutInflater.from(context).inflate(
					R.layout.activity_jiaotong_item, null);
			CheckBox cb = (CheckBox) view.findViewById(R.id.cb_sel);
			TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
			SelectValue jt = this.getItem(position);
			// The checked state is set before the listener is attached, so drawing a row never
			// fires the selection logic.
			cb.setChecked(jt.isSelected());
			tv_name.setText(jt.getName());
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Fires on both check and uncheck, so tapping an already checked box keeps
					// that row selected.
					for (int i = 0; i < jtList.length; i++) {
						for (SelectValue bean : jtList) {
							bean.setSelected(false);
						}
						jtList[position].setSelected(true);
						adapter.notifyDataSetChanged();
					}
				}
			});
			return view;
		}
	}
}
