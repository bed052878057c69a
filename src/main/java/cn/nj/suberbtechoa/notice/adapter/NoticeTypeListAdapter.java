/*
 * Shows a list of notice type names with a check mark on the one selected row, selectPos, which
 * starts at the first row. setSelectItem only moves the stored index, and the mark moves when rows
 * are next rebound, for example after notifyDataSetChanged.
 */
package cn.nj.suberbtechoa.notice.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;

import java.util.List;
import java.util.Map;

public class NoticeTypeListAdapter extends BaseAdapter {

	private Context mContext;
	private List<Map<String, String>> list;
	private int selectPos = 0;
	
	public NoticeTypeListAdapter(Context context,
			List<Map<String, String>> list) {
		this.mContext = context;
		this.list = list;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_notice_type, parent, false);
			holder = new ViewHolder();

			holder.txtNoticeType = (TextView) convertView.findViewById(R.id.tv_notice_type);
			holder.ivSelect = (ImageView) convertView.findViewById(R.id.iv_duigou);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		String strType = list.get(position).get("notice_type_name");
		holder.txtNoticeType.setText(strType);
		
		//设置对勾
		holder.ivSelect.setBackgroundColor(Color.parseColor("#ffffff"));
		// Because the line above resets every row to white, a reused view that carried the mark
		// loses it, and only position selectPos gets the check drawable.
		if (position == selectPos) {
			holder.ivSelect.setBackgroundResource(R.drawable.icon_duigou);
		}

		return convertView;
	}
	
	/**
	 * The index is not bounds-checked; a value outside 0 to getCount()-1 leaves no row marked.
	 */
	public void setSelectItem(final int i) {
		this.selectPos = i;
	}

	class ViewHolder {
		ImageView ivSelect;
		TextView txtNoticeType;
	}
}
