/*
 * Second-level filter list adapter: each row inflates item_location_filter and shows the
 * "employee_name" value of the map at that position. A recycled row only has its text reset, and
 * the ArrayAdapter resource id 0 is unused because getView builds its own rows.
 */
package cn.nj.suberbtechoa.location.adapter;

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
 * 筛选弹窗的二级列表（人员或子分类），每行显示 employee_name
 */
public class ChildAdapter extends ArrayAdapter<Map<String, String>> {
	private Context context;

	public ChildAdapter(Context context, List<Map<String, String>> list) {
		super(context, 0, list);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_location_filter, null);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.txt_filter_name);
		tv.setText(getItem(position).get("employee_name"));
		return convertView;
	}
}
