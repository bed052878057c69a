/*
 * Shows customer records in a RecyclerView, one row per CustomerInfoModel with its company name
 * and contact person. The list is held by reference, so callers change it and then notify the
 * adapter; a null list gives zero rows. Row clicks go through each ViewHolder to the single
 * OnItemClickLitener set on the adapter, which receives the clicked view and its position.
 */
package cn.nj.suberbtechoa.customer.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.CustomerInfoModel;

import java.util.List;

/**
 * 客户信息列表适配器
 */
public class CustomerInfoListAdapter extends RecyclerView.Adapter<CustomerInfoListAdapter
        .ViewHolder> {

    private Context mContext;
    private List<CustomerInfoModel> list;
    private OnItemClickLitener onItemClickLitener;

    public void setOnItemClickLitener(OnItemClickLitener onItemClickLitener) {
        this.onItemClickLitener = onItemClickLitener;
    }

    public CustomerInfoListAdapter(Context context, List<CustomerInfoModel> list) {
        mContext = context;
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CustomerInfoListAdapter.ViewHolder(LayoutInflater.from
                (mContext).inflate(R.layout.customer_info_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Rows are bound straight from list.get(position), so a position is only valid for the
        // list as it was when the adapter was last notified.
        holder.companyName.setText(list.get(position).getCompanyName());
        holder.customerPerson.setText(list.get(position).getCustomerP());
    }

    @Override
    public int getItemCount() {
        return list != null ? list.size() : 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView companyName;
        TextView customerPerson;

        public ViewHolder(View view) {
            super(view);
            companyName = (TextView) view.findViewById(R.id.company_name);
            customerPerson = (TextView) view.findViewById(R.id.customer_person);
            // The whole row view is the click target. The adapter's listener is read at click
            // time, so a listener set after rows exist still receives taps. While no listener is
            // set, taps are ignored.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position reported counts the list's header row, as the caller expects.
            if (onItemClickLitener != null) {
                onItemClickLitener.onitemclick(v, getPosition());
            }
        }
    }

    public interface OnItemClickLitener {
        void onitemclick(View view, int pos);
    }
}
