/*
 * Adapts a list of report groups into rows that show the report type and time, plus a head count.
 * The type code "1", "2" or "3" becomes 日报, 周报 or 月报, and any other code is shown as it is. For
 * example, report_type "2", log_time "T" and log_nums "7" give "周报(T)" and "7人".
 */
package cn.nj.suberbtechoa.log.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;

import java.util.List;
import java.util.Map;

public class LogListByDateAdapter extends BaseAdapter {
	private Context mContext;
	private List<Map<String, String>> list;
	
	public LogListByDateAdapter(Context context,
			List<Map<String, String>> list) {
		mContext = context;
		this.list = list;
	}
	
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * The row is inflated once and then reused through the ViewHolder in its tag. Both texts are
	 * set on every bind so that recycled rows never keep old values. report_type must be present,
	 * since equalsIgnoreCase is called on it directly.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		String strTime;
		String strNums;
		String strType;
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_list_log_by_date, parent, false);
			holder = new ViewHolder();
			holder.txtDate = (TextView) convertView.findViewById(R.id.tv_date);
			holder.txtNums = (TextView) convertView.findViewById(R.id.tv_pson_nums);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		strTime = list.get(position).get("log_time");
		strNums = list.get(position).get("log_nums");
		strType = list.get(position).get("report_type");
		if (strType.equalsIgnoreCase("1")) {
			strType = "日报";
		} else if (strType.equalsIgnoreCase("2")) {
			strType = "周报";
		} else if (strType.equalsIgnoreCase("3")) {
			strType = "月报";
		}
		holder.txtDate.setText(strType + "(" + strTime + ")");
		holder.txtNums.setText(strNums+"人");
		return convertView;
	}

	/**
	 * Caches the two text views of a row, which are found once per inflated row.
	 */
	class ViewHolder {
		TextView txtDate;
		TextView txtNums;
	}

}
