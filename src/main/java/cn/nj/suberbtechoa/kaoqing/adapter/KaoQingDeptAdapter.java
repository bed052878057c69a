/*
 * Department drop-down adapter: each row shows the "dept_name" value of the map at that position,
 * using item_listview_popwin. getView builds its own rows, so the resource id 0 given to
 * ArrayAdapter is not used. A map without "dept_name" passes null to setText.
 */
package cn.nj.suberbtechoa.kaoqing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;

import java.util.List;
import java.util.Map;

/**
 * 部门下拉列表，每行显示 dept_name（第一行通常是 "所有部门"，dept_id 为 "-1"）
 */
public class KaoQingDeptAdapter extends ArrayAdapter<Map<String, String>> {
	private Context context;

	public KaoQingDeptAdapter(Context context, List<Map<String, String>> list) {
		super(context, 0, list);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_listview_popwin, null);
		}
		TextView tv1 = (TextView) convertView
				.findViewById(R.id.listview_popwind_tv);
		tv1.setText(getItem(position).get("dept_name"));
		return convertView;
	}
}
