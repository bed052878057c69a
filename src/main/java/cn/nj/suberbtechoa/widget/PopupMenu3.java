package cn.nj.suberbtechoa.widget;

import android.app.Activity;

/**
 * Drop-down menu of texts that reports the tapped entry's position and text: the same menu as
 * PopupMenu2 (MENUITEM and OnItemClickListener are PopupMenu2's).
 */
public class PopupMenu3 extends PopupMenu2 {

    public PopupMenu3(Activity activity, final String[] items) {
        super(activity, items);
    }
}
