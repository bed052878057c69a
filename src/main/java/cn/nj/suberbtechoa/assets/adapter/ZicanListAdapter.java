/*
 * Renders asset rows from maps: the name with an optional type in parentheses, the number, a
 * status badge, a repair marker and a checkbox whose state is stored back into the row's map under
 * "select". Each getView call inflates a fresh row, so every widget's state comes from the map
 * rather than from a reused view.
 */
package cn.nj.suberbtechoa.assets.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;

import java.util.List;
import java.util.Map;

/**
 * <p>
 * Description:
 * </p>
 * 资产列表
 * 
 * <p>
 * 
 */
public class ZicanListAdapter extends BaseAdapter {

	private String gEmployeeRoleID;
	private String type;
	private List<Map<String, String>> list;
	private Context mContext;

	public ZicanListAdapter(Context context,String type, String gEmployeeRoleID, List<Map<String, String>> list) {
		this.mContext = context;
		this.list = list;
		this.gEmployeeRoleID=gEmployeeRoleID;
		this.type=type;
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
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
		convertView = LayoutInflater.from(mContext).inflate(
				R.layout.item_list_zican, parent, false);
		RelativeLayout layout_first = (RelativeLayout) convertView.findViewById(R.id.layout_first);
		TextView tv_first = (TextView)convertView.findViewById(R.id.tv_first);
		RelativeLayout layout_second = (RelativeLayout) convertView.findViewById(R.id.layout_second);
		TextView tv_second = (TextView)convertView.findViewById(R.id.tv_second);
		TextView txt_name= (TextView) convertView.findViewById(R.id.txt_name);
		TextView txt_code= (TextView) convertView.findViewById(R.id.txt_code);
		CheckBox cb_sel= (CheckBox) convertView.findViewById(R.id.cb_sel);
		
		// Final so the checkbox listener keeps writing to this row's map after getView returns.
		final Map<String ,String> map=list.get(position);
		cb_sel.setVisibility(View.VISIBLE);
		cb_sel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				map.put("select", String.valueOf(isChecked));
			}
		});
		// The listener is attached before this call, so if restoring the state changes the box,
		// the same value is written back into the map. A missing value, or any value other than
		// "true", gives false.
		cb_sel.setChecked(Boolean.parseBoolean(map.get("select")));
		// The type is appended only when it is not empty: tName "Desk" with tTypeName "Office"
		// shows "Desk(Office)", and with "" it shows "Desk".
		txt_name.setText(map.get("tName")+("".equals(map.get("tTypeName"))?"":("("+map.get("tTypeName")+")")));
		txt_code.setText(map.get("tNumber"));
		String status = map.get("status");
		if (status.equalsIgnoreCase("1")) { // 闲置
			layout_first.setBackgroundResource(R.drawable.icon_bg_y);
			tv_first.setText("闲置");
		} else if (status.equalsIgnoreCase("3")) { // 借用
			layout_first.setBackgroundResource(R.drawable.icon_bg_z);
			tv_first.setText("借用");
		}else if (status.equalsIgnoreCase("2")) { // 在用
			layout_first.setBackgroundResource(R.drawable.icon_bg_b);
			tv_first.setText("在用");
		} else if (status.equalsIgnoreCase("4")) { // 报废
			layout_first.setBackgroundResource(R.drawable.icon_bg_k);
			tv_first.setText("报废");
		} else {
			// Any status other than 1 to 4 gets the same badge as status 1, but with no label.
			layout_first.setBackgroundResource(R.drawable.icon_bg_y);
			tv_first.setText("");
		}
		/**
		 * 是否维修(2为是):
		 */
		String repair = map.get("repair");
		// Only the string "2" shows the repair marker. Anything else, including a missing key,
		// hides it with GONE so it takes no space.
		if ("2".equals(repair)) {
			layout_second.setVisibility(View.VISIBLE);
		} else {
			layout_second.setVisibility(View.GONE);
		}

		return convertView;
	}

	
}
