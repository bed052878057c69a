/*
 * Adapts a list of department maps into rows that show the department name with its submitted and
 * not-submitted head counts. The counts are taken as text and shown as they are, so log_submited
 * "3" becomes "已提交: 3人". A missing count is printed as "null" by string concatenation.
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

public class LogListByDeptAdapter extends BaseAdapter {

	private Context mContext;
	private List<Map<String, String>> list;

	public LogListByDeptAdapter(Context context, List<Map<String, String>> list) {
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
	 * The row is inflated once and then reused through the ViewHolder in its tag. All three texts
	 * are set on every bind, so a recycled row never shows another department's numbers.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_list_log_by_dept, parent, false);
			holder = new ViewHolder();
			holder.txtDept = (TextView) convertView.findViewById(R.id.txt_depment);
			holder.txtSubmitNums = (TextView) convertView
					.findViewById(R.id.txt_yitijiao);
			holder.txtUnSubmitNums = (TextView) convertView
					.findViewById(R.id.txt_weitijiao);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String strDept = list.get(position).get("log_dept");
		String strSubmitNums = list.get(position).get("log_submited");
		String strUnSubmitNums = list.get(position).get("log_unsubmit");
		holder.txtDept.setText(strDept);
		holder.txtSubmitNums.setText("已提交: " + strSubmitNums+"人");
		holder.txtUnSubmitNums.setText("未提交: " + strUnSubmitNums+"人");
		return convertView;
	}

	/**
	 * Caches the three text views of a row, which are looked up once when the row is inflated.
	 */
	class ViewHolder {
		TextView txtDept;
		TextView txtSubmitNums;
		TextView txtUnSubmitNums;
	}

}
