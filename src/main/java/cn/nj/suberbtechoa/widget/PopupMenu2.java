package cn.nj.suberbtechoa.widget;

import android.app.Activity;

/**
 * Drop-down menu of texts like PopupMenu, whose listener also gets the position of the tapped
 * entry (as a MENUITEM) besides its text.
 */
public class PopupMenu2 extends PopupMenu {

    private OnItemClickListener onItemClickListener;

    public PopupMenu2(Activity activity, final String[] items) {
        super(activity, items);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    protected void onItemChosen(int position, String text) {
        if (onItemClickListener != null) {
            onItemClickListener.onClick(MENUITEM.of(position), text);
        }
    }

    /**
     * Position of the tapped entry: ITEM1 is the first one.
     */
    public enum MENUITEM {
        ITEM1, ITEM2, ITEM3, ITEM4, ITEM5, ITEM6, ITEM7, ITEM8, ITEM9, ITEM10,
        ITEM11, ITEM12, ITEM13, ITEM14, ITEM15, ITEM16, ITEM17, ITEM18, ITEM19, ITEM20;

        static MENUITEM of(int position) {
            MENUITEM[] all = values();
            return position >= 0 && position < all.length ? all[position] : null;
        }
    }

    public interface OnItemClickListener {
        void onClick(MENUITEM item, String str);
    }
}
