/*
 * Lists people by name and department for report kinds that need nothing more, such as missed
 * punches or daily reports. It inflates item_report_weidaka for each new row.
 */
package cn.nj.suberbtechoa.report.adapter;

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
 * 未打卡、脱岗、已交/未交日报明细：姓名、部门
 */
public class WeidakaAdapter extends ArrayAdapter<Map<String, String>> {
	private Context context;

	public WeidakaAdapter(Context context, List<Map<String, String>> list) {
		super(context, 0, list);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_report_weidaka, null);
		}
		TextView txtName = (TextView) convertView.findViewById(R.id.txt_name);
		TextView txtDept = (TextView) convertView.findViewById(R.id.txt_dept);
		Map<String, String> map = getItem(position);
		// These keys are camelCase, unlike the upper-case keys of the other report adapters, so
		// the maps must arrive in this form.
		txtName.setText(map.get("chineseName"));
		txtDept.setText(map.get("deptName"));
		return convertView;
	}
}
