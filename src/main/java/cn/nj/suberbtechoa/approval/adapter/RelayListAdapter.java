/*
 * Binds each approval-history map to one item_list_relay row by copying four string fields into
 * four TextViews. The list is only read here, never changed.
 */
package cn.nj.suberbtechoa.approval.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;

import java.util.List;
import java.util.Map;

/**
 * 审批历史列表(每项: passer_time 审批时间, passer_person 审批人, passer_dept 部门, passer_advice 审批意见)
 * @ClassName: RelayListAdapter
 */
public class RelayListAdapter extends BaseAdapter {

	private Context mContext;
	private List<Map<String, String>> list;

	public RelayListAdapter(Context context, List<Map<String, String>> list) {
		mContext = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A holder is created only for a newly inflated row and kept in its tag, so recycled rows
		// reuse the looked-up views.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_relay, parent, false);
			holder = new ViewHolder();
			holder.txtPerson = (TextView) convertView.findViewById(R.id.txt_passer_person);
			holder.txtDept = (TextView) convertView.findViewById(R.id.txt_passer_dept);
			holder.txtTime = (TextView) convertView.findViewById(R.id.txt_passer_time);
			holder.txtAdvice = (TextView) convertView.findViewById(R.id.txt_passer_advice);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Map<String, String> map = list.get(position);
		// All four texts are set on every bind so recycled rows drop old values; a missing key
		// gives null, which shows as empty text.
		holder.txtPerson.setText(map.get("passer_person"));
		holder.txtDept.setText(map.get("passer_dept"));
		holder.txtTime.setText(map.get("passer_time"));
		holder.txtAdvice.setText(map.get("passer_advice"));
		return convertView;
	}

	class ViewHolder {
		TextView txtPerson;
		TextView txtDept;
		TextView txtTime;
		TextView txtAdvice;
	}
}
