/*
 * Renders leave or business-trip records from maps keyed CHINESE_NAME, DEPT_NAME, S_TIME, E_TIME
 * and APPLY_MAIN. The single type given at construction decides the label used on every row.
 */
package cn.nj.suberbtechoa.report.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.ReportType;

import java.util.List;
import java.util.Map;

/**
 * 请假、出差明细：姓名、部门、起止时间、事由；type 为 ReportType.QINJIA 或 ReportType.CHUCHAI
 */
public class QinjiaAdapter extends ArrayAdapter<Map<String, String>> {
	private Context context;
	private int type;

	public QinjiaAdapter(Context context, List<Map<String, String>> list, int type) {
		super(context, 0, list);
		this.context = context;
		this.type = type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_report_qinjia, null);
		}
		TextView txtName = (TextView) convertView.findViewById(R.id.txt_name);
		TextView txtDept = (TextView) convertView.findViewById(R.id.txt_dept);
		TextView txtTime = (TextView) convertView.findViewById(R.id.txt_time);
		TextView txtMain = (TextView) convertView.findViewById(R.id.txt_main);
		Map<String, String> map = getItem(position);
		// Only ReportType.CHUCHAI gives the trip label. Every other value, not just QINJIA, gives
		// the leave label.
		String strType = type == ReportType.CHUCHAI ? "出差" : "请假";
		txtName.setText(map.get("CHINESE_NAME"));
		txtDept.setText(map.get("DEPT_NAME"));
		// For a trip row this reads 出差时间：S_TIME 至 E_TIME, and the reason line below uses the same
		// label as its prefix.
		txtTime.setText(strType + "时间：" + map.get("S_TIME") + " 至 " + map.get("E_TIME"));
		txtMain.setText(strType + "事由：" + map.get("APPLY_MAIN"));
		return convertView;
	}
}
