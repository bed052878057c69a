package cn.nj.suberbtechoa.address.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the items of a multi-level list whose ancestors are all expanded. The list handed in is
 * kept in display order (each item after its parent). toggle(position) opens or closes the shown
 * row at that position; getFilter().filter() then recomputes the shown rows.
 */
public class NLevelAdapter extends BaseAdapter {

	private List<NLevelItem> list;
	private List<NLevelListItem> filtered;
	private NLevelFilter filter;

	public NLevelAdapter(List<NLevelItem> list) {
		this.list = list;
		this.filtered = filterItems();
		this.filter = new NLevelFilter();
	}

	@Override
	public int getCount() {
		return filtered.size();
	}

	@Override
	public NLevelListItem getItem(int position) {
		return filtered.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItem(position).getView();
	}

	/**
	 * Opens or closes the shown row at position.
	 */
	public void toggle(int position) {
		filtered.get(position).toggle();
	}

	public NLevelFilter getFilter() {
		return filter;
	}

	private List<NLevelListItem> filterItems() {
		List<NLevelListItem> shown = new ArrayList<NLevelListItem>();
		for (NLevelItem item : list) {
			boolean visible = true;
			NLevelListItem p = item.getParent();
			while (p != null) {
				if (!p.isExpanded()) {
					visible = false;
					break;
				}
				p = p.getParent();
			}
			if (visible) {
				shown.add(item);
			}
		}
		return shown;
	}

	public class NLevelFilter {

		/**
		 * Recomputes the shown rows from the expanded state and refreshes the list.
		 */
		public void filter() {
			filtered = filterItems();
			notifyDataSetChanged();
		}
	}
}
