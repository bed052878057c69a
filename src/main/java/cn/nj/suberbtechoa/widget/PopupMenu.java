package cn.nj.suberbtechoa.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.nj.suberbtechoa.R;

/**
 * Drop-down menu of texts, shown under a view of the activity (usually the "+" button at the top
 * right). Tapping an entry closes the menu and hands its text to OnItemClickListener.onClick.
 */
public class PopupMenu extends PopupWindow {

    private final Activity activity;
    private OnItemClickListener onItemClickListener;

    public PopupMenu(Activity activity, final String[] items) {
        super(activity);
        this.activity = activity;
        View view = LayoutInflater.from(activity).inflate(R.layout.widget_popup_menu, null);
        ListView listView = (ListView) view.findViewById(R.id.widget_popup_menu_list);
        listView.setAdapter(new ArrayAdapter<String>(activity, R.layout.widget_select_item,
                R.id.widget_select_item_text, items == null ? new String[0] : items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                dismiss();
                onItemChosen(position, items[position]);
            }
        });
        setContentView(view);
        setWidth(LayoutParams.WRAP_CONTENT);
        setHeight(LayoutParams.WRAP_CONTENT);
        // Needs a background for a touch outside or the back key to close it.
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        setFocusable(true);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /** Called with the tapped entry after the menu has closed; hands its text to the listener. */
    protected void onItemChosen(int position, String text) {
        if (onItemClickListener != null) {
            onItemClickListener.onClick(text);
        }
    }

    /**
     * Shows the menu below the activity's view with the given id, lined up with its right edge.
     */
    public void showLocation(int resourId) {
        View anchor = activity.findViewById(resourId);
        if (anchor == null) {
            anchor = activity.getWindow().getDecorView();
        }
        showAsDropDown(anchor, 0, 0, Gravity.END);
    }

    public interface OnItemClickListener {
        void onClick(String str);
    }
}
