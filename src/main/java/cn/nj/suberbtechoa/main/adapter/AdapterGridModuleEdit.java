/*
 * Binds a list of MenuModel entries to grid cells for the module-editing screen. Each cell shows
 * the entry's icon, its name and an action badge picked from its optType. getView reuses recycled
 * cells through the ViewHolder kept in the view tag, so the three child views are looked up only
 * once per inflated cell. The list is held by reference, so the caller changes it and then calls
 * notifyDataSetChanged to redraw.
 */
package cn.nj.suberbtechoa.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.main.WorkModuleActivity;
import cn.nj.suberbtechoa.model.MenuModel;

import java.util.List;

/**
 * 编辑首页模块的宫格：按 optType 显示操作标记。
 * DELETE_ITEM：已选模块（点击移除）；FOOTER_ADD_ITEM：可添加；FOOTER_DELETE_ITEM：已添加（点击取消）。
 */
public class AdapterGridModuleEdit extends BaseAdapter {
	private Context mContext;
	private List<MenuModel> list;

	public AdapterGridModuleEdit(Context context, List<MenuModel> list) {
		this.mContext = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list counts as zero cells, so the grid can be attached before data arrives.
		// getItem and getView do not check for null themselves.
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
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_gridview_module_edit, parent, false);
			holder = new ViewHolder();
			holder.ivItem = (ImageView) convertView.findViewById(R.id.iv_item);
			holder.tvItem = (TextView) convertView.findViewById(R.id.tv_item);
			holder.ivOpt = (ImageView) convertView.findViewById(R.id.iv_opt);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MenuModel model = list.get(position);
		holder.ivItem.setImageResource(model.getMenuPic());
		holder.tvItem.setText(model.getMenuName());
		// Any optType other than the two footer constants falls through to the delete badge, and
		// that includes the selected-module value.
		if (model.getOptType() == WorkModuleActivity.FOOTER_ADD_ITEM) {
			holder.ivOpt.setImageResource(R.drawable.icon_module_add);
		} else if (model.getOptType() == WorkModuleActivity.FOOTER_DELETE_ITEM) {
			holder.ivOpt.setImageResource(R.drawable.icon_module_added);
		} else {
			holder.ivOpt.setImageResource(R.drawable.icon_module_delete);
		}
		return convertView;
	}

	class ViewHolder {
		ImageView ivItem;
		TextView tvItem;
		ImageView ivOpt;
	}
}
