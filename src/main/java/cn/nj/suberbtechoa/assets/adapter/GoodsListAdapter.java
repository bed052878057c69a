/*
 * Feeds a ListView from a list of string maps, one map per asset row. getView inflates the row
 * layout only when no recycled view is passed in, keeps its four TextViews in a ViewHolder stored
 * as the view's tag, and then fills them from the map keys goods_name, goods_number, goods_owner
 * and goods_use_condition.
 */
package cn.nj.suberbtechoa.assets.adapter;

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
 * 资产查询结果列表Adapter
 */
public class GoodsListAdapter extends BaseAdapter {
	private Context mContext;

	private List<Map<String, String>> list;

	public GoodsListAdapter(Context mContext, List<Map<String, String>> list) {
		this.mContext = mContext;
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list shows as an empty list. getItem and getView still index the list directly,
		// so they rely on the list being non-null whenever the count is above zero.
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so an id follows the position and not the asset when
		// the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_list_goods, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.txtGoodsName = (TextView) convertView.findViewById(R.id.tv_goods_name);
			viewHolder.txtGoodsNumber = (TextView) convertView.findViewById(R.id.tv_goods_number);
			viewHolder.txtGoodsOwner = (TextView) convertView.findViewById(R.id.tv_goods_owner);
			viewHolder.txtUseCondition = (TextView) convertView.findViewById(R.id.tv_use_condition);
			convertView.setTag(viewHolder);
		} else {
			// A recycled view already carries the holder set in the inflate branch, so
			// findViewById runs once per row view and not on every bind.
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Map<String, String> map = list.get(position);
		viewHolder.txtGoodsName.setText(map.get("goods_name"));
		// A missing key gives null from map.get, and string concatenation then shows "null" after
		// the label.
		viewHolder.txtGoodsNumber.setText("编号：" + map.get("goods_number"));
		viewHolder.txtGoodsOwner.setText("使用人：" + map.get("goods_owner"));
		viewHolder.txtUseCondition.setText(map.get("goods_use_condition"));
		return convertView;
	}

	class ViewHolder {
		TextView txtGoodsName;
		TextView txtGoodsNumber;
		TextView txtGoodsOwner;
		TextView txtUseCondition;
	}

}
