/*
 * Renders one late-arrival or early-leave record per row from a map keyed CHINESE_NAME, DEPT_NAME,
 * ON_TIME and OFF_TIME. ArrayAdapter gets resource id 0 because getView is overridden and inflates
 * item_report_chidao itself.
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
 * 迟到、早退明细：姓名、部门、上班时间、下班时间
 */
public class ChidaoAzaotuiAdapter extends ArrayAdapter<Map<String, String>> {
	private Context context;

	public ChidaoAzaotuiAdapter(Context context, List<Map<String, String>> list) {
		super(context, 0, list);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_report_chidao, null);
		}
		// No holder is kept, so the four child views are looked up on every call. A reused view
		// has all four fields overwritten.
		TextView txtName = (TextView) convertView.findViewById(R.id.txt_name);
		TextView txtDept = (TextView) convertView.findViewById(R.id.txt_dept);
		TextView txtOnTime = (TextView) convertView.findViewById(R.id.txt_on_time);
		TextView txtOffTime = (TextView) convertView.findViewById(R.id.txt_off_time);
		Map<String, String> map = getItem(position);
		txtName.setText(map.get("CHINESE_NAME"));
		txtDept.setText(map.get("DEPT_NAME"));
		// A missing time key is joined in as the text "null", giving for example "上班：null".
		txtOnTime.setText("上班：" + map.get("ON_TIME"));
		txtOffTime.setText("下班：" + map.get("OFF_TIME"));
		return convertView;
	}
}
