/*
 * Renders sign-in records as rows showing the area, time, optional remark and employee name, plus
 * a grid of images. Each bind builds a fresh OutSideImageAdapter from the bean's signInFile list
 * for that row's MyGridView. The adapter keeps the caller's list reference, so after the caller
 * refills that list, notifyDataSetChanged is enough to refresh the rows.
 */
package cn.nj.suberbtechoa.outsidesign.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.OutSideListBean;
import cn.nj.suberbtechoa.widget.MyGridView;

import java.util.List;

public class OutSideListAdapter extends BaseAdapter {

	private List<OutSideListBean> osb;

	private Context mContext;

	/**
	 * The list is stored as given, so later changes the caller makes to it show up on the next
	 * refresh.
	 */
	public OutSideListAdapter(Context context, List<OutSideListBean> osb) {
		this.osb = osb;
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return osb.size();
	}

	@Override
	public OutSideListBean getItem(int position) {
		return osb.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.outside_list_item, parent, false);

			viewHolder = new ViewHolder();

			viewHolder.address_text = (TextView) convertView.findViewById(R.id.address_text);

			viewHolder.time_text = (TextView) convertView.findViewById(R.id.time_text);

			viewHolder.content = (TextView) convertView.findViewById(R.id.content);

			viewHolder.name_text = (TextView) convertView.findViewById(R.id.name_text);

			viewHolder.spot = (ImageView) convertView.findViewById(R.id.spot);
			
			viewHolder.gv=(MyGridView) convertView.findViewById(R.id.gv_image);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		OutSideListBean bean = getItem(position);
		viewHolder.address_text.setText(bean.getSignInArea());
		viewHolder.time_text.setText(bean.getSignInTime());
		// A null or empty remark hides the view with GONE, so it takes no space. The else branch
		// must set VISIBLE again, because a recycled row may have been hidden for an earlier item.
		if (bean.getRemark() == null || bean.getRemark().isEmpty()) {
			viewHolder.content.setVisibility(View.GONE);
		} else {
			viewHolder.content.setVisibility(View.VISIBLE);
			viewHolder.content.setText(bean.getRemark());
		}

		viewHolder.name_text.setText(bean.getEmployeeName());
		// A new image adapter is built on each bind because the picture list differs per record.
		OutSideImageAdapter adapter=new OutSideImageAdapter(mContext, bean.getSignInFile());
		viewHolder.gv.setAdapter(adapter);
		return convertView;
	}

	class ViewHolder {
		TextView address_text, time_text, content, name_text;
		ImageView spot;
		MyGridView gv;
	}
}
