package cn.nj.suberbtechoa.log;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.nj.suberbtechoa.R;

/**
 * Drop-down menu of text entries shown under a view of the activity. A tap dismisses it and
 * reports the entry's position and text.
 */
public class PopupMenu extends PopupWindow {

	/**
	 * Position of the tapped entry: ITEM1 is the first entry.
	 */
	public enum MENUITEM {
		ITEM1, ITEM2, ITEM3, ITEM4, ITEM5
	}

	public interface OnItemClickListener {
		void onClick(MENUITEM item, String itemText);
	}

	private Activity activity;
	private OnItemClickListener listener;

	public PopupMenu(Activity activity, final String[] items) {
		super(activity);
		this.activity = activity;
		View view = LayoutInflater.from(activity).inflate(R.layout.log_popup_menu, null);
		ListView lv = (ListView) view.findViewById(R.id.lv_log_popup_menu);
		lv.setAdapter(new ArrayAdapter<String>(activity, R.layout.log_popup_menu_item,
				R.id.tv_log_popup_menu_item, items));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				dismiss();
				if (listener != null) {
					MENUITEM item = position < MENUITEM.values().length ? MENUITEM.values()[position] : null;
					listener.onClick(item, items[position]);
				}
			}
		});
		setContentView(view);
		setWidth(LayoutParams.WRAP_CONTENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		// A background is needed for outside touches and the back key to dismiss the menu.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setOutsideTouchable(true);
		setFocusable(true);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows the menu under the activity's view with the given id.
	 */
	public void showLocation(int viewId) {
		View anchor = activity.findViewById(viewId);
		showAsDropDown(anchor);
	}
}
