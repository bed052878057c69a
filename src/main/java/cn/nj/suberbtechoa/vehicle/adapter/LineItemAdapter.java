/*
 * Binds each LineEntity to a trip row that shows begin and end time, begin and end location, and
 * distance in kilometres.
 */
package cn.nj.suberbtechoa.vehicle.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.LineEntity;

import java.util.List;

public class LineItemAdapter extends ArrayAdapter <LineEntity>{
	
	private Context context;
	
	public LineItemAdapter(Context context, List<LineEntity> objects) {
		super(context, 0, objects);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated for every position; convertView is never reused.
		View view = LayoutInflater.from(context).inflate(R.layout.item_line_list, null);
		TextView tv_begin_time = (TextView) view.findViewById(R.id.tv_begin_time);
		TextView tv_begin_loc = (TextView) view.findViewById(R.id.tv_begin_loc);
		TextView tv_end_time = (TextView) view.findViewById(R.id.tv_end_time);
		TextView tv_end_loc = (TextView) view.findViewById(R.id.tv_end_loc);
		TextView tv_kill = (TextView) view.findViewById(R.id.tv_kill);

		LineEntity line = getItem(position);
		tv_begin_time.setText(line.getBeginTime());
		// A null location shows a loading placeholder, so the row can be drawn before the address
		// text is set.
		tv_begin_loc.setText(line.getStrLoc()==null?"加载中...":line.getStrLoc());
		tv_end_time.setText(line.getEndTime());
		tv_end_loc.setText(line.getStrEndLoc()==null?"加载中...":line.getStrEndLoc());
		// The miles value is shown unchanged with a km suffix, with no conversion.
		tv_kill.setText(line.getMiles()+"km");
		
		return view;
	}
	
}
