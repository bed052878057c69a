/*
 * Stand-in for the option-picker library's linked option picker (not the real library).
 * What it does: show() opens a plain Dialog with a title, up to three side-by-side ListViews
 * (level 2 follows the level-1 choice, level 3 the level-2 choice), and 取消 / 确定 buttons;
 * 确定 closes it and calls onOptionsSelect with the chosen indices. An item's text is its
 * getPickerViewText() when it has one, else toString().
 * What it doesn't do: no wheel look, no scrolling animation, no cyclic or linkage options.
 */
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

/**
 * Any class with a public no-argument getPickerViewText has its text taken from that method here;
 * the library calls it only on items that implement its IPickerViewData interface and uses
 * toString otherwise.
 */
public class OptionsPickerView {

    private final Context context;
    private final OnOptionsSelectListener listener;
    private final String titleText;
    private final int dividerColor;
    private final int textColorCenter;
    private final int contentTextSize;

    private List<?> options1;
    private List<? extends List<?>> options2;
    private List<? extends List<? extends List<?>>> options3;
    private final int[] selected = new int[3];

    private Dialog dialog;
    private final ListView[] lists = new ListView[3];
    private final LevelAdapter[] adapters = new LevelAdapter[3];

    public OptionsPickerView(Context context, OnOptionsSelectListener listener, String titleText,
                             int dividerColor, int textColorCenter, int contentTextSize) {
        this.context = context;
        this.listener = listener;
        this.titleText = titleText;
        this.dividerColor = dividerColor;
        this.textColorCenter = textColorCenter;
        this.contentTextSize = contentTextSize;
    }

    /** Level-1 items, level-2 items per level-1 index, level-3 items per level-1/level-2 index. */
    public void setPicker(List<?> options1Items, List<? extends List<?>> options2Items,
                          List<? extends List<? extends List<?>>> options3Items) {
        options1 = options1Items;
        options2 = options2Items;
        options3 = options3Items;
        selected[0] = 0;
        selected[1] = 0;
        selected[2] = 0;
        refreshLevels();
    }

    public void show() {
        if (dialog == null) {
            dialog = createDialog();
        }
        refreshLevels();
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    private Dialog createDialog() {
        Dialog d = new Dialog(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(context);
        title.setText(titleText == null ? "" : titleText);
        // The title takes the option text size, while the library sizes the title separately
        // through setTitleSize.
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, contentTextSize);
        root.addView(title);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < 3; i++) {
            final int level = i;
            lists[i] = new ListView(context);
            adapters[i] = new LevelAdapter(level);
            lists[i].setAdapter(adapters[i]);
            lists[i].setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lists[i].setDivider(new ColorDrawable(dividerColor));
            lists[i].setDividerHeight(1);
            lists[i].setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selected[level] = position;
                    for (int j = level + 1; j < 3; j++) {
                        selected[j] = 0;
                    }
                    refreshLevels();
                }
            });
            row.addView(lists[i], new LinearLayout.LayoutParams(0, dp(240), 1f));
        }
        root.addView(row);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancel = new Button(context);
        cancel.setText("取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Button confirm = new Button(context);
        confirm.setText("确定");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onOptionsSelect(selected[0], selected[1], selected[2], v);
                }
            }
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(confirm, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttons);

        d.setContentView(root);
        return d;
    }

    /** Items of one level for the current choices above it (empty when there are none). */
    private List<?> itemsOf(int level) {
        if (level == 0) {
            return options1;
        }
        if (level == 1) {
            return pick(options2, selected[0]);
        }
        List<? extends List<?>> byLevel2 = pick(options3, selected[0]);
        return pick(byLevel2, selected[1]);
    }

    private static <T> T pick(List<T> list, int index) {
        return list != null && index >= 0 && index < list.size() ? list.get(index) : null;
    }

    private void refreshLevels() {
        for (int i = 0; i < 3; i++) {
            if (adapters[i] == null) {
                continue;
            }
            List<?> items = itemsOf(i);
            adapters[i].clear();
            if (items != null) {
                for (Object item : items) {
                    adapters[i].add(textOf(item));
                }
            }
            lists[i].setVisibility(items == null ? View.GONE : View.VISIBLE);
            if (items != null && selected[i] < items.size()) {
                lists[i].setItemChecked(selected[i], true);
            }
            adapters[i].notifyDataSetChanged();
        }
    }

    private static String textOf(Object item) {
        if (item == null) {
            return "";
        }
        try {
            Method m = item.getClass().getMethod("getPickerViewText");
            Object text = m.invoke(item);
            return text == null ? "" : text.toString();
        } catch (Exception e) {
            return item.toString();
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    /** Shows one level's texts; the chosen row takes the centre text colour. */
    private class LevelAdapter extends ArrayAdapter<String> {
        private final int level;

        LevelAdapter(int level) {
            super(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
            this.level = level;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, contentTextSize);
            // Rows that are not chosen are always this fixed grey, while the library takes their
            // colour from setTextColorOut.
            view.setTextColor(position == selected[level] ? textColorCenter : 0xFF999999);
            return view;
        }
    }
}
