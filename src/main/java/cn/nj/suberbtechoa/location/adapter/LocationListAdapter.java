/*
 * Adapter for the attendance query list. Each map supplies the name, time and area texts under
 * "location_emp_name", "location_time" and "location_area", plus an optional note under
 * "location_beizhu".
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
 * 考勤查询列表：人员和部门、时间、地点，有备注时显示备注
 */
public class LocationListAdapter extends ArrayAdapter<Map<String, String>> {
	private Context context;

	public LocationListAdapter(Context context, List<Map<String, String>> list) {
		super(context, 0, list);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_location_list, null);
		}
		TextView txtName = (TextView) convertView.findViewById(R.id.txt_loc_name);
		TextView txtTime = (TextView) convertView.findViewById(R.id.txt_loc_time);
		TextView txtArea = (TextView) convertView.findViewById(R.id.txt_loc_area);
		TextView txtBeizhu = (TextView) convertView.findViewById(R.id.txt_loc_beizhu);
		// The keys read from this map must match the keys the caller stored; a missing key passes
		// null to setText.
		Map<String, String> map = getItem(position);
		txtName.setText(map.get("location_emp_name"));
		txtTime.setText(map.get("location_time"));
		txtArea.setText(map.get("location_area"));
		String strBeizhu = map.get("location_beizhu");
		// A null or empty note hides the note line; otherwise a note such as "迟到" is shown as
		// "备注：迟到". Visibility is set in both branches so that a recycled row which had a note does
		// not keep it visible.
		if (strBeizhu == null || "".equals(strBeizhu)) {
			txtBeizhu.setVisibility(View.GONE);
		} else {
			txtBeizhu.setVisibility(View.VISIBLE);
			txtBeizhu.setText("备注：" + strBeizhu);
		}
		return convertView;
	}
}
