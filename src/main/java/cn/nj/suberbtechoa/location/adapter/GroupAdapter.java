/*
 * First-level filter list adapter: each row shows a map's "dept_name" using item_location_filter.
 * The row at selectedPosition gets a white background and syscolor text; every other row gets the
 * sc background and black_text.
 */
package cn.nj.suberbtechoa.location.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;

import java.util.List;
import java.util.Map;

/**
 * 筛选弹窗的一级列表（部门或分类），每行显示 dept_name，选中的一行高亮
 */
public class GroupAdapter extends ArrayAdapter<Map<String, String>> {
	private Context context;
	/**
	 * The value -1 matches no row, since positions start at 0, so nothing is highlighted until
	 * setSelectedPosition is called.
	 */
	private int selectedPosition = -1;

	public GroupAdapter(Context context, List<Map<String, String>> list) {
		super(context, 0, list);
		this.context = context;
	}

	/**
	 * 记下选中的行，notifyDataSetChanged 后高亮显示
	 */
	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_location_filter, null);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.txt_filter_name);
		tv.setText(getItem(position).get("dept_name"));
		// Both branches set both colours, because a recycled row may still carry the colours of
		// the other state.
		if (position == selectedPosition) {
			convertView.setBackgroundColor(Color.WHITE);
			tv.setTextColor(context.getResources().getColor(R.color.syscolor));
		} else {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.sc));
			tv.setTextColor(context.getResources().getColor(R.color.black_text));
		}
		return convertView;
	}
}
