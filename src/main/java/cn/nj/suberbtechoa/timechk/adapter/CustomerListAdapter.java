/*
 * Shows each SelectValue as a row with a checkbox, its name and its getZd1 value, and a change on
 * any row's checkbox leaves only that row's item selected. The adapter and its listeners work on
 * the caller's own list, so the selection flags set here are visible to whoever holds that list,
 * and notifyDataSetChanged redraws every row from those flags.
 */
package cn.nj.suberbtechoa.timechk.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.SelectValue;

import java.util.List;

public class CustomerListAdapter extends ArrayAdapter<SelectValue> {

    private Context mContext;
    private List<SelectValue> customerData;

    /**
     * Resource id 0 is passed because getView inflates its own layout and never uses
     * ArrayAdapter's default row view.
     */
    public CustomerListAdapter(@NonNull Context context, @NonNull List<SelectValue> myData) {
        super(context, 0, myData);
        this.mContext = context;
        this.customerData = myData;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View layout = LayoutInflater.from(mContext).inflate(R.layout.item_list_customer2, null);
        CheckBox cb_sel = (CheckBox) layout.findViewById(R.id.cb_sel);
        TextView txtCustomerName = (TextView) layout.findViewById(R.id.customer_name);
        TextView txtCustomerPson = (TextView) layout.findViewById(R.id.customer_person);


        final SelectValue value = getItem(position);
        // The box is set before the listener is attached, so restoring the saved state here does
        // not run the selection logic.
        cb_sel.setChecked(value.isSelected());
        txtCustomerName.setText(value.getName());
        txtCustomerPson.setText(value.getZd1());

        // Single selection: clear all items, then select the tapped one
        cb_sel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isChecked is not read: every flag is cleared and this row's is set, so tapping
                // an already checked box leaves it selected.
                for (int i = 0; i < customerData.size(); i++) {
                    for (SelectValue svItem : customerData
                            ) {
                        svItem.setSelected(false);
                    }
                    customerData.get(position).setSelected(true);
                    notifyDataSetChanged();
                }
            }
        });

        return layout;

    }
}
