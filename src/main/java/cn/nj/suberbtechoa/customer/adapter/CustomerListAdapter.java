/*
 * Lists customers from a list of string maps, one row per map, showing the name and contact person
 * from the "customer_name" and "customer_person" keys next to a customer icon. Rows are recycled
 * through a view holder kept in the tag.
 */
package cn.nj.suberbtechoa.customer.adapter;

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

public class CustomerListAdapter extends BaseAdapter {

    private Context mContext;
    private List<Map<String, String>> list;

    public CustomerListAdapter(Context context, List<Map<String, String>> list) {
        this.mContext = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty, so the list shows no rows instead of failing.
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when items are removed or reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            // Inflating against parent without attaching it keeps the item layout's own layout
            // params.
            convertView = LayoutInflater.from(mContext)
                    .inflate(R.layout.item_list_customer, parent, false);
            holder = new ViewHolder();
            holder.img_customer = (ImageView) convertView.findViewById(R.id.img_customer);
            holder.txtCustomerName = (TextView) convertView.findViewById(R.id.customer_name);
            holder.txtCustomerPson = (TextView) convertView.findViewById(R.id.customer_person);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.txtCustomerName.setText(list.get(position).get("customer_name"));
        holder.txtCustomerPson.setText(list.get(position).get("customer_person"));

        // Both branches load the same bundled icon with the same fallback, so every row shows that
        // icon whatever the item holds.
        if ("WEB".equals("")) {
            Glide.with(mContext).load(R.drawable.icon_custom).error(R.drawable.icon_custom)
                    .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.img_customer);
        } else {
            Glide.with(mContext).load(R.drawable.icon_custom).error(R.drawable.icon_custom)
                    .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.img_customer);
        }
        return convertView;
    }

    class ViewHolder {
        ImageView img_customer;
        TextView txtCustomerName;
        TextView txtCustomerPson;
    }
}
