/*
 * Shows each ShareTypeItem as one row inflated from item_address_controll, using the item's icon
 * resource and label. The list is held by reference, so changes made by the caller appear after
 * notifyDataSetChanged.
 */
package cn.nj.suberbtechoa.address.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.ShareTypeItem;

import java.util.List;

/**
 * Rows of the call/copy sheet: an icon and its label.
 */
public class AddressControllAdapter extends BaseAdapter {

	private Context mContext;
	private List<ShareTypeItem> list;

	public AddressControllAdapter(Context context, List<ShareTypeItem> list) {
		this.mContext = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list shows no rows; getView is only asked for positions below this count.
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

		// A row is inflated only when none is recycled; the holder kept in its tag spares repeated
		// findViewById calls on reuse.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_address_controll, parent, false);
			holder = new ViewHolder();
			holder.ivImg = (ImageView) convertView.findViewById(R.id.iv_address_controll);
			holder.txtName = (TextView) convertView.findViewById(R.id.tv_address_controll);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ShareTypeItem item = list.get(position);
		// Both fields are set on every bind because a recycled row still shows the previous item.
		holder.ivImg.setImageResource(item.shareTypeImg);
		holder.txtName.setText(item.shareTypeText);

		return convertView;
	}

	class ViewHolder {
		ImageView ivImg;
		TextView txtName;
	}
}
