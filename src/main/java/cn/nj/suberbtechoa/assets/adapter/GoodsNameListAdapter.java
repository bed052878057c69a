/*
 * Binds a list of maps to rows that show each map's "goods_name" value next to a tick image. One
 * row is marked as selected. The caller supplies the list and moves the mark with setSelectItem.
 * getView draws the tick only on the row whose position equals the stored index, and it reuses
 * rows through a ViewHolder kept in each view's tag.
 */
package cn.nj.suberbtechoa.assets.adapter;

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

/**
 * 展示物品名字列表Adatper
 * 
 * 
 */
public class GoodsNameListAdapter extends BaseAdapter {
	private Context mContext;

	private List<Map<String, String>> list;

	/**
	 * Index of the marked row; it starts at 0, so the first row shows the tick until setSelectItem
	 * is called.
	 */
	private int selectPos = 0;

	public GoodsNameListAdapter(Context mContext,
			List<Map<String, String>> list) {
		this.mContext = mContext;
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
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_list_goods_name, parent, false);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.txtGoodsName = (TextView) convertView
					.findViewById(R.id.tv_goods_name);
			viewHolder.ivSelect = (ImageView) convertView
					.findViewById(R.id.iv_duigou);
			convertView.setTag(viewHolder);
		}

		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		String strGoodsName = list.get(position).get("goods_name");

		viewHolder.txtGoodsName.setText(strGoodsName);
		// The image is reset to white first because a recycled row may still carry the tick from
		// the position it showed before.
		viewHolder.ivSelect.setBackgroundColor(Color.parseColor("#ffffff"));
		if (position == selectPos) {
			viewHolder.ivSelect.setBackgroundResource(R.drawable.icon_duigou);
		}

		return convertView;
	}

	/**
	 * Only stores the index; rows show the new mark after the list refreshes, for example through
	 * notifyDataSetChanged.
	 */
	public void setSelectItem(int position) {
		selectPos = position;
	}

	class ViewHolder {
		TextView txtGoodsName;
		ImageView ivSelect;
	}

}
