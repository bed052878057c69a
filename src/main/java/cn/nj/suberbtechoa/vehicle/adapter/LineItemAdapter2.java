/*
 * Binds each warning map built by VehicleWarnningInfoActivity to a row that shows the device
 * number, plate number, warning content and time.
 */
package cn.nj.suberbtechoa.vehicle.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;

import java.util.List;
import java.util.Map;

public class LineItemAdapter2 extends ArrayAdapter<Map<String, String>> {

    private Context context;
    private String carNo;

    public LineItemAdapter2(Context context, List<Map<String, String>> objects, String carNo) {
        super(context, 0, objects);
        this.context = context;
        this.carNo = carNo;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a fresh row on each call and ignores convertView.
        View view = LayoutInflater.from(context).inflate(R.layout.item_warnning_list, null);
        TextView tv_sbbh = (TextView) view.findViewById(R.id.tv_sbbh);
        TextView tv_carno = (TextView) view.findViewById(R.id.tv_carno);
        TextView tv_type = (TextView) view.findViewById(R.id.tv_type);
        TextView tv_time = (TextView) view.findViewById(R.id.tv_time);

        Map<String, String> map = getItem(position);
        // A missing GPS_NO key prints as "null" after the label, because of string concatenation.
        tv_sbbh.setText("设备编号：" + map.get("GPS_NO"));
        // The plate number comes from the constructor and is identical on all rows.
        tv_carno.setText(carNo);
        tv_type.setText(map.get("CONTENT"));
        tv_time.setText(map.get("WARN_TIME"));

        return view;
    }

}
