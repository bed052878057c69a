/*
 * Binds visit records to expandable list rows showing the employee's avatar, name, time, location
 * and remark, plus the visited company and contact. The expanded or collapsed state of each
 * position is kept in a SparseBooleanArray. The bind step reads it and the header click writes it,
 * so a recycled row shows the state of the position it is now bound to. The first map in each
 * item's obj list supplies the company and customer text.
 */
package cn.nj.suberbtechoa.customer.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.SelectValue;
import cn.nj.suberbtechoa.widget.CircleImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;
import java.util.Map;

public class BaiFangAdapter extends ArrayAdapter<SelectValue> {

    private Context context;
    /**
     * Collapsed positions map to false. Positions never touched read as true through the default,
     * so every row starts expanded.
     */
    private SparseBooleanArray expanded = new SparseBooleanArray();

    public BaiFangAdapter(@NonNull Context context, @NonNull List<SelectValue> objects) {
        super(context, 0, objects);
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        // Child views are looked up once per inflated row and cached in the view's tag, and
        // recycled rows reuse that cached holder.
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.activity_baifang_item, null);
            holder.rll_employee2 = (RelativeLayout) convertView.findViewById(R.id.rll_employee2);
            holder.person_layout = (LinearLayout) convertView.findViewById(R.id.person_layout);
            holder.img = (ImageView) convertView.findViewById(R.id.img);

            holder.img_head = (CircleImageView) convertView.findViewById(R.id.img_head);
            holder.txt_usr_name = (TextView) convertView.findViewById(R.id.txt_usr_name);
            holder.txt_date = (TextView) convertView.findViewById(R.id.txt_date);
            holder.tv_loc = (TextView) convertView.findViewById(R.id.tv_loc);
            holder.tv_remark = (TextView) convertView.findViewById(R.id.tv_remark);

            holder.txt_company = (TextView) convertView.findViewById(R.id.txt_company);
            holder.txt_customer = (TextView) convertView.findViewById(R.id.txt_customer);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A final copy is needed because holder is assigned in two branches and the anonymous
        // click listener must capture it.
        final ViewHolder holder1 = holder;
        boolean isExpanded = expanded.get(position, true);
        holder.rll_employee2.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
        holder.img.setBackgroundResource(isExpanded ? R.drawable.icon_arrow_up : R.drawable.icon_arrow_down);
        // The listener is replaced on every bind, so it toggles the holder and position this row
        // currently shows, and it writes the new state back to expanded so the state survives
        // scrolling.
        holder.person_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current visibility decides the toggle, not the stored flag: a visible detail
                // area collapses and stores false, and a hidden one expands and stores true.
                if (holder1.rll_employee2.getVisibility() == View.VISIBLE) {
                    holder1.rll_employee2.setVisibility(View.GONE);
                    holder1.img.setBackgroundResource(R.drawable.icon_arrow_down);
                    expanded.put(position, false);
                } else {
                    holder1.rll_employee2.setVisibility(View.VISIBLE);
                    holder1.img.setBackgroundResource(R.drawable.icon_arrow_up);
                    expanded.put(position, true);
                }
            }
        });
        final SelectValue sv = getItem(position);
        // The avatar path is appended to the server base path, and a failed load shows the
        // employee icon instead.
        Glide.with(context)
                .load(ContentLink.URL_PATH + sv.getZd1()).
                error(R.drawable.icon_employee).diskCacheStrategy(DiskCacheStrategy
                .ALL).into(holder.img_head);
        holder.txt_usr_name.setText(sv.getName());
        holder.txt_date.setText(sv.getZd2());
        // A null value and the literal text "null" both show as blank.
        if (null == sv.getZd3() || sv.getZd3().equals("null")) {
            holder.tv_loc.setText("");
        } else {
            holder.tv_loc.setText(sv.getZd3());
        }

        if (null == sv.getZd4() || sv.getZd4().equals("null")) {
            holder.tv_remark.setText("");
        } else {
            holder.tv_remark.setText(sv.getZd4());
        }

        Object obj = sv.getObj();
        // obj must be a non-empty List of Maps, since any other type fails the cast and an empty
        // list fails get(0).
        Map<String, String> map = ((List<Map<String, String>>) obj).get(0);

        // When there is no usable avatar path, a second load of the bundled icon into the same
        // view replaces the network request started above.
        if (null == sv.getZd1() || sv.getZd1().isEmpty() || sv.getZd1().equals("null")) {
            Glide.with(context).load(R.drawable.icon_employee).diskCacheStrategy(DiskCacheStrategy
                    .ALL).into(holder.img_head);
        }
        holder.txt_company.setText(map.get("company"));
        holder.txt_customer.setText(map.get("customer"));
        return convertView;
    }


    class ViewHolder {
        TextView txt_usr_name;
        TextView txt_date;
        TextView txt_company;
        TextView txt_customer;
        CircleImageView img_head;
        TextView tv_loc;
        TextView tv_remark;
        ImageView img;
        RelativeLayout rll_employee2;
        LinearLayout person_layout;
    }
}
