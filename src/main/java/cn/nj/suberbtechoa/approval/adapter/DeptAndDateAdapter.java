/*
 * Adapter for a popup filter list where each row shows the value stored under the constructor's
 * key, so one adapter serves lists with different map layouts, e.g. key "name" shows
 * map.get("name").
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
 * 筛选弹出菜单(部门/状态)的列表适配器, 每行显示 map 中 key 对应的文字
 * @ClassName: DeptAndDateAdapter
 */
public class DeptAndDateAdapter extends BaseAdapter {

	private Context mContext;
	private List<Map<String, String>> list;
	private String key;

	public DeptAndDateAdapter(Context context, List<Map<String, String>> list, String key) {
		mContext = context;
		this.list = list;
		this.key = key;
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
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_listview_popwin, parent, false);
		}
		// No holder here, so findViewById runs on every bind; a map without the key yields null,
		// which setText shows as empty text.
		TextView tv = (TextView) convertView.findViewById(R.id.listview_popwind_tv);
		tv.setText(list.get(position).get(key));
		return convertView;
	}
}
