package cn.nj.suberbtechoa.log;

import android.app.Activity;

/**
 * Filter menu of the watched-log screen (按日期/按部门/按名字). It works like PopupMenu; its
 * OnItemClickListener and MENUITEM are PopupMenu's.
 */
public class WatchPopupMenu extends PopupMenu {

	public WatchPopupMenu(Activity activity, String[] items) {
		super(activity, items);
	}
}
