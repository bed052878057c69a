/*
 * Binds each DataBean to a row that shows deptName and a check box mirroring isCheck. The adapter
 * never changes the data itself. It only reports the tapped position, and the box reflects a new
 * state only after the owner changes isCheck and the row is drawn again.
 */
package cn.nj.suberbtechoa.notice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.DataBean;

import java.util.List;

/**
 * Lists the departments of the notice scope with a check box each. A tap on a row or its box is
 * passed to the OnCallBack, which flips the department's isCheck and refreshes the list.
 */
public class NoticeScropeListAdapter extends BaseAdapter {

	public interface OnCallBack {
		void onSelectedListener(int pos);
	}

	private Context mContext;
	private List<DataBean> list;
	private OnCallBack callBack;

	public NoticeScropeListAdapter(Context context, List<DataBean> list, OnCallBack callBack) {
		this.mContext = context;
		this.list = list;
		this.callBack = callBack;
	}

	@Override
	public int getCount() {
		return (list != null) ? list.size() : 0;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_notice_scrope, parent, false);
			holder = new ViewHolder();
			holder.txtDeptName = (TextView) convertView.findViewById(R.id.tv_scrope_dept_name);
			holder.cbSelect = (CheckBox) convertView.findViewById(R.id.cb_scrope_dept);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		DataBean dataBean = list.get(position);
		holder.txtDeptName.setText(dataBean.deptName);
		// The box is always set from isCheck on each bind. This also overwrites the box's own
		// toggle from a tap once the row is redrawn.
		holder.cbSelect.setChecked(dataBean.isCheck);

		// A new listener that captures this position is attached on every bind. Without that, a
		// reused row would report the position it was first built for.
		View.OnClickListener onClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no callback, taps on the row or the box change nothing in the data.
				if (callBack != null) {
					callBack.onSelectedListener(position);
				}
			}
		};
		convertView.setOnClickListener(onClick);
		holder.cbSelect.setOnClickListener(onClick);

		return convertView;
	}

	class ViewHolder {
		TextView txtDeptName;
		CheckBox cbSelect;
	}
}
