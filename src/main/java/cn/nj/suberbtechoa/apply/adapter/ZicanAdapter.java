/*
 * Displays each asset map's name in a row with a delete icon. The icon is shown only while isDo is
 * true. Tapping it removes that map from the caller's list and refreshes the rows, and the owning
 * screen sees the removal too because the list is shared by reference. isDo(boolean) changes the
 * flag without refreshing, so the new visibility appears on the next redraw.
 */
package cn.nj.suberbtechoa.apply.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;

import java.util.List;
import java.util.Map;

/**
 * 申请中选择的资产列表(每项: code 资产编号, name 资产名称)
 * @ClassName: ZicanAdapter
 */
public class ZicanAdapter extends BaseAdapter {

	private Context mContext;
	private List<Map<String, String>> list;
	private boolean isDo;

	public ZicanAdapter(Context context, List<Map<String, String>> list, boolean isDo) {
		mContext = context;
		this.list = list;
		this.isDo = isDo;
	}

	/**
	 * 是否可删除资产
	 */
	public void isDo(boolean isDo) {
		this.isDo = isDo;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_apply_zican, parent, false);
			holder = new ViewHolder();
			holder.txtName = (TextView) convertView.findViewById(R.id.txt_name);
			holder.iv_del = (ImageView) convertView.findViewById(R.id.iv_del);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Map<String, String> map = list.get(position);
		holder.txtName.setText(map.get("name"));

		// 删除
		holder.iv_del.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// position is captured when the row is bound; every bind installs a new listener,
				// so after the refresh each row holds its current index again.
				list.remove(position);
				notifyDataSetChanged();
			}
		});
		// Visibility is set on every bind so a recycled row never keeps the previous state.
		holder.iv_del.setVisibility(isDo ? View.VISIBLE : View.GONE);
		return convertView;
	}

	class ViewHolder {
		TextView txtName;
		ImageView iv_del;
	}
}
