/*
 * Renders the product rows that ProductManageActivity builds, showing each product's name and a
 * readable category for its numeric type code. The adapter reads the list it was given, so the
 * owner's additions and clears show after notifyDataSetChanged.
 */
package cn.nj.suberbtechoa.product.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;

import java.util.List;
import java.util.Map;

public class ProductListAdapter extends BaseAdapter {
	private List<Map<String, String>> list;
	private Context mContext;

	public ProductListAdapter(Context context, List<Map<String, String>> list) {
		this.mContext = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;// 如果 list 不为空，就返回 list 的长度，否则就返回 0
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position; the click handler takes product_id from the list instead.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflation and the findViewById lookups happen once per new view; recycled views reuse
		// the holder stored in the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_product, parent, false);
			holder = new ViewHolder();
			holder.txtProductName = (TextView) convertView.findViewById(R.id.product_name);
			holder.txtProductType = (TextView) convertView.findViewById(R.id.product_type);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.txtProductName.setText(list.get(position).get("product_name"));
		// product_type must not be null; codes "1" to "7" become category names, and any other
		// value is shown as it is, so "9" shows 9 and "" shows nothing.
		String strProductType = list.get(position).get("product_type");
		if (strProductType.equalsIgnoreCase("1")) {
			strProductType = "电子商务";
		} else if (strProductType.equalsIgnoreCase("2")) {
			strProductType = "智慧交通";
		} else if (strProductType.equalsIgnoreCase("3")) {
			strProductType = "企业管理";
		} else if (strProductType.equalsIgnoreCase("4")) {
			strProductType = "嵌入式";
		} else if (strProductType.equalsIgnoreCase("5")) {
			strProductType = "大数据";
		} else if (strProductType.equalsIgnoreCase("6")) {
			strProductType = "云计算";
		} else if (strProductType.equalsIgnoreCase("7")) {
			strProductType = "其它";
		}
		holder.txtProductType.setText(strProductType);
		return convertView;
	}

	class ViewHolder {
		TextView txtProductName;
		TextView txtProductType;
	}
}
