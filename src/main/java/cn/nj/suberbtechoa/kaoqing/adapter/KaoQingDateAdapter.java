/*
 * Month drop-down adapter: each row inflates item_listview_popwin and shows the month string at
 * that position. The resource id 0 passed to ArrayAdapter is never used, because getView inflates
 * its own layout; a recycled row keeps its view and only its text is reset.
 */
package cn.nj.suberbtechoa.kaoqing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;

import java.util.List;

/**
 * 月份下拉列表，每行一个 "yyyy-MM" 月份
 */
public class KaoQingDateAdapter extends ArrayAdapter<String> {
	private Context context;

	public KaoQingDateAdapter(Context context, List<String> list) {
		super(context, 0, list);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_listview_popwin, null);
		}
		TextView tv1 = (TextView) convertView
				.findViewById(R.id.listview_popwind_tv);
		tv1.setText(getItem(position));
		return convertView;
	}
}
