/*
 * Turns each SelectValue into a row with a checkbox and one line of text. It keeps the item's
 * selected flag in step with the checkbox, so the fragments can later read the ticked items from
 * their own list.
 */
package cn.nj.suberbtechoa.qiye.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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

public class DiaoxiuAdapter extends ArrayAdapter<SelectValue> {


    private Context context;

    public DiaoxiuAdapter(@NonNull Context context, @NonNull List<SelectValue> objects) {
        super(context, 0, objects);

        this.context = context;
    }

    /**
     * Inflates a new row on every call and shows Name, Zd1, Zd3 and Zd2 joined by two spaces. It
     * hides the checkbox, keeping its space, when isBool1 is false. The listener is attached after
     * setChecked, so filling the row does not write back into the item.
     */
    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        convertView = LayoutInflater.from(context).inflate(R.layout.activity_diaoxiu_item, null);

        CheckBox cb = (CheckBox) convertView.findViewById(R.id.cb_sel);
        TextView tv_value = (TextView) convertView.findViewById(R.id.tv_value);

        final SelectValue sv = getItem(position);

        cb.setChecked(sv.isSelected());
        tv_value.setText(sv.getName() + "  " + sv.getZd1() + "  " + sv.getZd3() + "  " + sv.getZd2());

        if (!sv.isBool1()) {
            cb.setVisibility(View.INVISIBLE);
        }else{
            cb.setVisibility(View.VISIBLE);
        }

        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sv.setSelected(isChecked);
            }
        });

        return convertView;
    }
}
