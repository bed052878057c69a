/*
 * The constructor builds the header with its arrows, the week row and 42 day cells in six rows,
 * then shows the current month. setDate normalises year and month through Calendar and calls
 * showMonth. showMonth refills all 42 cells and stores each real day's date text as the cell's
 * tag. Tap handlers read only that tag, so they work unchanged for any month. pickedDate survives
 * month changes, so the mark returns when its month is shown again. The arrows go through
 * moveMonth, which is setDate with the month shifted by one.
 */
package cn.nj.suberbtechoa.widget.datepicker.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.widget.datepicker.cons.DPMode;

import java.util.Calendar;

/**
 * Month calendar: a title with the year and month between arrows for the previous and next month,
 * the week days from Sunday, and the days of the month in a grid of six weeks. setDate chooses the
 * month shown (month 1 to 12). In DPMode.SINGLE a tap on a day marks it and reports it to
 * OnDatePickedListener as "year-month-day" without leading zeros, for example "2024-3-5". Today is
 * shown in blue.
 */
public class DatePicker extends LinearLayout {

    /**
     * Sunday comes first, matching the offset taken from DAY_OF_WEEK in showMonth.
     */
    private static final String[] WEEK = {"日", "一", "二", "三", "四", "五", "六"};
    private static final int SELECTED_COLOR = Color.parseColor("#1E88E5");

    private int year;
    /** 1 to 12. */
    private int month;
    private DPMode mode = DPMode.NONE;
    private OnDatePickedListener onDatePickedListener;
    /** The picked day as "year-month-day", or null. */
    private String pickedDate;

    private final TextView titleView;
    /**
     * 42 cells is six weeks. That is enough because the first day sits at most 6 cells in and a
     * month has at most 31 days, so at most 37 cells are used.
     */
    private final TextView[] dayViews = new TextView[42];

    public DatePicker(Context context) {
        this(context, null);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        float density = getResources().getDisplayMetrics().density;
        // A cell is 40 dp, and the height of each row and the arrows uses this size.
        int cell = (int) (40 * density);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView prev = headerText(context, "<");
        prev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                moveMonth(-1);
            }
        });
        titleView = headerText(context, "");
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        TextView next = headerText(context, ">");
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                moveMonth(1);
            }
        });
        header.addView(prev, new LayoutParams(cell, cell));
        // Weight 1 with zero width gives the title all space left between the two arrows.
        header.addView(titleView, new LayoutParams(0, cell, 1));
        header.addView(next, new LayoutParams(cell, cell));
        addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout weekRow = new LinearLayout(context);
        for (String w : WEEK) {
            TextView tv = cellText(context);
            tv.setText(w);
            tv.setTextColor(Color.parseColor("#999999"));
            weekRow.addView(tv, new LayoutParams(cell, (int) (30 * density), 1));
        }
        addView(weekRow, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        for (int r = 0; r < 6; r++) {
            LinearLayout row = new LinearLayout(context);
            for (int c = 0; c < 7; c++) {
                final TextView tv = cellText(context);
                tv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cell itself is passed, and the date is read from its tag at tap
                        // time.
                        onDayClicked(tv);
                    }
                });
                dayViews[r * 7 + c] = tv;
                row.addView(tv, new LayoutParams(cell, cell, 1));
            }
            addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        Calendar now = Calendar.getInstance();
        // Calendar months are counted from 0, so 1 is added to get 1 to 12.
        setDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
    }

    private static TextView headerText(Context context, String text) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setText(text);
        tv.setTextColor(Color.parseColor("#333333"));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        return tv;
    }

    private static TextView cellText(Context context) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        return tv;
    }

    /**
     * Shows the given month; month runs from 1 to 12.
     */
    public void setDate(int year, int month) {
        Calendar c = Calendar.getInstance();
        // clear removes the current time fields, so only the year, month and day set next count.
        // Calendar is lenient by default, so out-of-range months roll over: (2024, 13) becomes
        // January 2025, and (2024, 0) becomes December 2023. moveMonth relies on this.
        c.clear();
        c.set(year, month - 1, 1);
        this.year = c.get(Calendar.YEAR);
        this.month = c.get(Calendar.MONTH) + 1;
        showMonth();
    }

    public void setMode(DPMode mode) {
        this.mode = mode == null ? DPMode.NONE : mode;
    }

    public void setOnDatePickedListener(OnDatePickedListener onDatePickedListener) {
        this.onDatePickedListener = onDatePickedListener;
    }

    private void moveMonth(int delta) {
        setDate(year, month + delta);
    }

    private void showMonth() {
        titleView.setText(year + "年" + month + "月");
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        // DAY_OF_WEEK has Sunday as 1, so this is the number of empty cells before day 1. Example:
        // March 2024 starts on a Friday (6), giving offset 5, and day 1 goes in cell 5.
        int offset = c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        Calendar now = Calendar.getInstance();
        boolean thisMonth = now.get(Calendar.YEAR) == year && now.get(Calendar.MONTH) + 1 == month;
        int today = now.get(Calendar.DAY_OF_MONTH);
        for (int i = 0; i < dayViews.length; i++) {
            TextView tv = dayViews[i];
            // Example: with offset 5 and 31 days, cells 5 to 35 hold days 1 to 31, and all other
            // cells are blank.
            int day = i - offset + 1;
            if (day < 1 || day > days) {
                tv.setText("");
                tv.setTag(null);
                tv.setBackgroundDrawable(null);
                // Blank cells lose their tag and are disabled, so a tap on them picks nothing.
                tv.setEnabled(false);
                continue;
            }
            // There are no leading zeros, and pickedDate is compared as text, so the mark only
            // shows on exactly this string.
            String date = year + "-" + month + "-" + day;
            tv.setText(String.valueOf(day));
            tv.setTag(date);
            tv.setEnabled(true);
            boolean picked = date.equals(pickedDate);
            if (picked) {
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                circle.setColor(SELECTED_COLOR);
                tv.setBackgroundDrawable(circle);
                tv.setTextColor(Color.WHITE);
            } else {
                tv.setBackgroundDrawable(null);
                // Today is blue only in the month that contains it, and only when it is not the
                // picked day, which shows the white-on-blue circle instead.
                tv.setTextColor(thisMonth && day == today ? SELECTED_COLOR : Color.parseColor("#333333"));
            }
        }
    }

    private void onDayClicked(TextView tv) {
        Object tag = tv.getTag();
        // Does nothing in DPMode.NONE or on a blank cell.
        if (tag == null || mode != DPMode.SINGLE) {
            return;
        }
        pickedDate = (String) tag;
        // The grid is redrawn to move the circle before the listener is told.
        showMonth();
        if (onDatePickedListener != null) {
            onDatePickedListener.onDatePicked(pickedDate);
        }
    }

    public interface OnDatePickedListener {
        void onDatePicked(String date);
    }
}
