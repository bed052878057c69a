/*
 * RecyclerView adapter for visit records, where each row shows the visited company, contact
 * person, address and visit time. A row click is passed, with the holder's position, to the
 * listener set through setOnItemClickLitener. Company and contact come from the first map in each
 * item's obj list.
 */
package cn.nj.suberbtechoa.customer.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.SelectValue;

import java.util.List;
import java.util.Map;

/**
 * 拜访界面适配器
 */
public class CustomerVisitListAdapter extends RecyclerView.Adapter<CustomerVisitListAdapter
        .ViewHolder> {

    private Context mContext;
    /**
     * The list is held by reference, so the caller changes it directly and then notifies the
     * adapter.
     */
    private List<SelectValue> list;
    private OnItemClickLitener onItemClickLitener;

    public void setOnItemClickLitener(OnItemClickLitener onItemClickLitener) {
        this.onItemClickLitener = onItemClickLitener;
    }

    public CustomerVisitListAdapter(Context context, List<SelectValue> list) {
        mContext = context;
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CustomerVisitListAdapter.ViewHolder(LayoutInflater.from
                (mContext).inflate(R.layout.customer_visit_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Object obj = list.get(position).getObj();
        // obj must hold a non-empty List of Maps, and a missing "company" or "customer" key shows
        // as empty text.
        Map<String, String> map = ((List<Map<String, String>>) obj).get(0);

        holder.companyName.setText(map.get("company"));
        holder.customerPerson.setText(map.get("customer"));
        // The text "null" in any letter case leaves only the address label, and getZd3 must return
        // a non-null value here.
        if (list.get(position).getZd3().equalsIgnoreCase("null")){
            holder.customerAddr.setText("地址：");
        }else {
            holder.customerAddr.setText("地址："+list.get(position).getZd3());
        }
        holder.ivTime.setText(list.get(position).getZd2());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        @BindView(R.id.company_name)
        TextView companyName;
        @BindView(R.id.customer_person)
        TextView customerPerson;
        @BindView(R.id.customer_addr)
        TextView customerAddr;
        @BindView(R.id.iv_time)
        TextView ivTime;

        public ViewHolder(View view) {
            super(view);
            // Binding fills the annotated fields before the row click listener is attached.
            ButterKnife.bind(this, view);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A listener must be set before the first click. The position passed is the holder's
            // position in the list view, which callers map back to their data index.
            onItemClickLitener.onitemclick(v, getPosition());
        }
    }

    public interface OnItemClickLitener {
        void onitemclick(View view, int pos);
    }
}
