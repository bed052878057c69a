/*
 * Binds a list of string maps to rows of a notice-category list, one row per map, and reuses row
 * views through a holder stored as the view tag. For each row, the map's "code" picks an icon that
 * Glide loads, "count" decides whether the red dot shows, and "name" and "content" fill the two
 * text views. setList swaps the backing list, and the caller then calls notifyDataSetChanged so
 * the list redraws.
 */
package cn.nj.suberbtechoa.notice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;
import java.util.Map;

public class NoticeListAdapter extends BaseAdapter {

	private Context mContext;
	private List<Map<String, String>> list;

	public NoticeListAdapter(Context context, List<Map<String, String>> list) {
		this.mContext = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so the adapter can be built before data arrives;
		// getItem has no such guard.
		return list != null ? list.size() : 0;
	}

	public void setList(List<Map<String, String>> list) {
		this.list = list;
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

		ViewHolder_Detail holder = new ViewHolder_Detail();
		ViewHolder_Type holder2 = new ViewHolder_Type();
		if (convertView == null) {
			// The row is inflated without a parent, so the layout's root params are not applied.
			// The holder is stored as the tag so later binds skip findViewById.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_notice_type2, null);
			holder2.img_head = (ImageView) convertView.findViewById(R.id.img_head);
			holder2.img_point = (TextView) convertView.findViewById(R.id.img_point);
			holder2.name = (TextView) convertView.findViewById(R.id.name);
			holder2.content = (TextView) convertView.findViewById(R.id.content);
			convertView.setTag(holder2);
		} else {
			holder2 = (ViewHolder_Type) convertView.getTag();
		}
		Map<String, String> map = (Map<String, String>) getItem(position);
		// Each code from "01" to "05" maps to its own drawable, and the employee icon shows if
		// loading fails. Any other or missing code leaves whatever image the reused row last
		// showed.
		if("01".equals(map.get("code"))){
			Glide.with(mContext)
			.load(R.drawable.icon_notice_whole)
			.error(R.drawable.icon_employee)
			.diskCacheStrategy(DiskCacheStrategy.ALL)
			.into(holder2.img_head);
		}else if("02".equals(map.get("code"))){
			Glide.with(mContext)
			.load(R.drawable.icon_notice_meeting)
			.error(R.drawable.icon_employee)
			.diskCacheStrategy(DiskCacheStrategy.ALL)
			.into(holder2.img_head);
		}else if("03".equals(map.get("code"))){
			Glide.with(mContext)
			.load(R.drawable.icon_notice_pr)
			.error(R.drawable.icon_employee)
			.diskCacheStrategy(DiskCacheStrategy.ALL)
			.into(holder2.img_head);
		}else if("04".equals(map.get("code"))){
			Glide.with(mContext)
			.load(R.drawable.icon_notice_adm)
			.error(R.drawable.icon_employee)
			.diskCacheStrategy(DiskCacheStrategy.ALL)
			.into(holder2.img_head);
		}else if("05".equals(map.get("code"))){
			Glide.with(mContext)
			.load(R.drawable.icon_notice_other)
			.error(R.drawable.icon_employee)
			.diskCacheStrategy(DiskCacheStrategy.ALL)
			.into(holder2.img_head);
		}
		
		// "count" must be an integer string, because a missing or non-numeric value throws
		// NumberFormatException out of getView. For example, "3" shows the dot and "0" hides it.
		if(Integer.parseInt(map.get("count")) > 0){
			holder2.img_point.setVisibility(View.VISIBLE);			
		}else{
			holder2.img_point.setVisibility(View.GONE);
		}
		holder2.name.setText(((Map<String, String>)(getItem(position))).get("name"));
		holder2.content.setText(((Map<String, String>)(getItem(position))).get("content"));
						
		return convertView;
	}

	class ViewHolder_Detail {
		View vDot;
		TextView txtType;
		TextView txtTime;
		TextView txtObj;
		TextView txtCnt;
	}
	
	class ViewHolder_Type{
		ImageView img_head;//头像
		TextView img_point;//红点
		TextView name;
		TextView content;
	}
}
