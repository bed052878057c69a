/*
 * The two-argument constructor stores the texts and the callback, and onCreateDialog builds a
 * title-less dialog from the layout around them. The list and its tap handler share one array, so
 * the position tapped always indexes the text that was shown. onStart then either closes an
 * instance that has no texts, or pins the window to the bottom at full width.
 */
package cn.nj.suberbtechoa.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.nj.suberbtechoa.R;

/**
 * Bottom sheet listing the given texts. Tapping one closes the sheet and hands that text to
 * ItemSelect.onItemClickListener; 取消, the back key or a touch outside close it with no choice.
 */
public class SelectItemDialog extends DialogFragment {

    private String[] items;
    private ItemSelect itemSelect;

    public SelectItemDialog() {
        // Only for the framework when it recreates a shown dialog; such a copy has no items and
        // closes itself.
    }

    public SelectItemDialog(String[] items, ItemSelect itemSelect) {
        this.items = items;
        this.itemSelect = itemSelect;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.widget_BottomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.widget_select_item_dialog, null);
        ListView listView = (ListView) view.findViewById(R.id.widget_select_item_list);
        // Falls back to an empty array so the adapter never gets null. The click handler reads
        // from this same array.
        final String[] shown = items == null ? new String[0] : items;
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.widget_select_item,
                R.id.widget_select_item_text, shown));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The sheet is closed before the callback runs, so the callback may open another
                // dialog.
                dismiss();
                if (itemSelect != null) {
                    itemSelect.onItemClickListener(shown[position]);
                }
            }
        });
        view.findViewById(R.id.widget_select_item_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        dialog.setContentView(view);
        // A touch outside the sheet cancels it without calling ItemSelect.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (items == null) {
            // The state-loss variant is used so that closing does not throw if the activity has
            // already saved its state.
            dismissAllowingStateLoss();
            return;
        }
        Window window = getDialog().getWindow();
        // getWindow can return null, and then the sheet keeps the theme's placement.
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = window.getAttributes();
            // Width is set to match the parent so the sheet spans the screen. This is done in
            // onStart, once the dialog exists, and again on every start.
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
        }
    }

    public interface ItemSelect {
        void onItemClickListener(String itemValue);
    }
}
