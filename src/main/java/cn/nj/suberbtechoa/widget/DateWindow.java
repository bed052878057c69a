/*
 * Shows a full-width popup with a single-selection DatePicker opened on a given year and month.
 * Picking a date dismisses the popup, writes the picked string minus everything up to its first
 * hyphen into the optional TextView, and hands the full string to the OnDatePickedListener. The
 * two constructors build the same window. They differ only in where the starting month comes from:
 * the current clock, or a year-month-day string passed through CalendarUtil.setCalendar.
 * setOnDatePickedListener must be called before any pick, since the pick handler calls the
 * listener without checking it.
 */
package cn.nj.suberbtechoa.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.CalendarUtil;
import cn.nj.suberbtechoa.widget.datepicker.cons.DPMode;
import cn.nj.suberbtechoa.widget.datepicker.views.DatePicker;

import java.util.Calendar;

public class DateWindow extends PopupWindow {

    /**
     * Set from outside; receives the full date string after the popup has closed.
     */
    private OnDatePickedListener datePictedListener;

    /**
     * Optional target for the shortened date; a null value is skipped on a pick.
     */
    private TextView textView;

    public void setOnDatePickedListener(
            OnDatePickedListener datePictedListener) {
        this.datePictedListener = datePictedListener;
    }

    @SuppressLint("InflateParams")
    public DateWindow(Context context, TextView textView) {
        super(context);
        this.textView = textView;
        LayoutInflater inflater = LayoutInflater.from(context);
        View mMenuView = inflater.inflate(R.layout.popwin_filter_date, null);
        this.setContentView(mMenuView);
        this.setWidth(LayoutParams.MATCH_PARENT);
        this.setHeight(LayoutParams.WRAP_CONTENT);
        // Outside-touchable together with a non-null background lets a tap outside the popup
        // dismiss it.
        this.setOutsideTouchable(true);
        this.setBackgroundDrawable(new BitmapDrawable());
        this.setFocusable(true);
        this.setAnimationStyle(R.style.popwin_anim_style);
        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });

        //防止下层触摸事件
        mMenuView.findViewById(R.id.popwin_supplier_list_bottom2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // 获取日期信息
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so adding 1 gives 1 to 12. Only year and month reach the
        // picker, so no day is preselected.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DATE);

        String s = year + "-" + month + "-" + day;

        DatePicker datepicker = (DatePicker) mMenuView
                .findViewById(R.id.popwin_filter_date);

        datepicker.setDate(year, month);
        datepicker.setMode(DPMode.SINGLE);
        datepicker.setOnDatePickedListener(new cn.nj.suberbtechoa.widget.datepicker.views.DatePicker.OnDatePickedListener() {
            @Override
            public void onDatePicked(String date) {
                // For a string of the form Y-M-D the TextView gets M-D, because the substring
                // starts one past the first hyphen.
                dismiss();
                if (DateWindow.this.textView != null)
                    DateWindow.this.textView.setText(date.substring(date
                            .indexOf("-") + 1));
                datePictedListener.onDatePicked(date);
            }
        });
    }

    @SuppressLint("InflateParams")
    public DateWindow(Context context, TextView textView,String date) {
        super(context);
        this.textView = textView;
        LayoutInflater inflater = LayoutInflater.from(context);
        View mMenuView = inflater.inflate(R.layout.popwin_filter_date, null);
        this.setContentView(mMenuView);
        this.setWidth(LayoutParams.MATCH_PARENT);
        this.setHeight(LayoutParams.WRAP_CONTENT);
        this.setOutsideTouchable(true);
        this.setBackgroundDrawable(new BitmapDrawable());
        this.setFocusable(true);
        this.setAnimationStyle(R.style.popwin_anim_style);
        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });

        //防止下层触摸事件
        mMenuView.findViewById(R.id.popwin_supplier_list_bottom2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // 获取日期信息
        int y=0;
        int m=0;
        int d=0;
        if(date!=null&&!"".equals(date)){
            y=Integer.parseInt(date.split("-")[0]);
            m=Integer.parseInt(date.split("-")[1]);
            d=Integer.parseInt(date.split("-")[2]);
        }
        Calendar cal = CalendarUtil.setCalendar(y, m, d);
        int year = cal.get(Calendar.YEAR);
        // Read back from the returned calendar, so the picker shows whatever year and month
        // CalendarUtil.setCalendar produced.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DATE);

        String s = year + "-" + month + "-" + day;

        DatePicker datepicker = (DatePicker) mMenuView
                .findViewById(R.id.popwin_filter_date);

        datepicker.setDate(year, month);
        datepicker.setMode(DPMode.SINGLE);
        datepicker.setOnDatePickedListener(new cn.nj.suberbtechoa.widget.datepicker.views.DatePicker.OnDatePickedListener() {
            @Override
            public void onDatePicked(String date) {
                dismiss();
                if (DateWindow.this.textView != null)
                    DateWindow.this.textView.setText(date.substring(date
                            .indexOf("-") + 1));
                datePictedListener.onDatePicked(date);
            }
        });
    }

    /**
     * date is the unshortened string delivered by DatePicker.
     */
    public interface OnDatePickedListener {
        void onDatePicked(String date);
    }

}
