package cn.nj.suberbtechoa.widget.pickview;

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
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.widget.NumberPickerView;
import cn.nj.suberbtechoa.widget.pickview.data.Type;
import cn.nj.suberbtechoa.widget.pickview.listener.OnDateSetListener;

import java.util.Calendar;

/**
 * Bottom dialog with wheels for picking a date and/or time. The Type chooses the wheels (year,
 * month, day, hour, minute); the wheels start at the given milliseconds, and fields without a
 * wheel keep that start value. 确定 hands the picked time (seconds set to 0) to
 * OnDateSetListener.onDateSet and closes the dialog, unless setIsClose(false) was called, in
 * which case the listener decides when to dismiss(). 取消 closes it with no call.
 *
 * <pre>
 * new TimePickerDialog.Builder().setType(Type.YEAR_MONTH_DAY).setCurrentMillseconds(millis)
 *         .setCallBack(listener).build().show(getSupportFragmentManager(), "all");
 * </pre>
 */
public class TimePickerDialog extends DialogFragment {

    private static final int MIN_YEAR = 1970;
    private static final int MAX_YEAR = 2100;

    private Type type = Type.ALL;
    private long currentMillseconds = System.currentTimeMillis();
    private OnDateSetListener callBack;
    private boolean isClose = true;

    private int minYear;
    private NumberPickerView yearView, monthView, dayView, hourView, minuteView;
    /** The start time; its fields are used where no wheel is shown. */
    private Calendar start;

    public TimePickerDialog() {
    }

    /**
     * false keeps the dialog open after 确定, so the listener can check the time and call
     * dismiss() itself.
     */
    public void setIsClose(boolean isClose) {
        this.isClose = isClose;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system (e.g. after a rotation), the dialog has lost its type, start
        // time and listener, so it closes instead of picking a time that reaches no one.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.widget_BottomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(initView());
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
        }
    }

    private View initView() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.widget_time_picker_dialog, null);
        TextView title = (TextView) view.findViewById(R.id.widget_time_picker_title);
        title.setText(type == Type.HOURS_MINS ? "选择时间" : "选择日期");
        view.findViewById(R.id.widget_time_picker_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.widget_time_picker_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sureClicked();
            }
        });

        start = Calendar.getInstance();
        start.setTimeInMillis(currentMillseconds);
        LinearLayout wheels = (LinearLayout) view.findViewById(R.id.widget_time_picker_wheels);
        boolean showDate = type != Type.HOURS_MINS;
        boolean showDay = type == Type.ALL || type == Type.YEAR_MONTH_DAY;
        boolean showTime = type == Type.ALL || type == Type.HOURS_MINS;

        int year = start.get(Calendar.YEAR);
        minYear = Math.min(MIN_YEAR, year);
        int maxYear = Math.max(MAX_YEAR, year);
        if (showDate) {
            yearView = addWheel(wheels, labels(minYear, maxYear, "年", false), year - minYear);
            monthView = addWheel(wheels, labels(1, 12, "月", true), start.get(Calendar.MONTH));
            NumberPickerView.OnValueChangeListener refreshDays = new NumberPickerView.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
                    updateDays();
                }
            };
            yearView.setOnValueChangedListener(refreshDays);
            monthView.setOnValueChangedListener(refreshDays);
        }
        if (showDay) {
            dayView = addWheel(wheels, labels(1, start.getActualMaximum(Calendar.DAY_OF_MONTH), "日", true),
                    start.get(Calendar.DAY_OF_MONTH) - 1);
        }
        if (showTime) {
            hourView = addWheel(wheels, labels(0, 23, "时", true), start.get(Calendar.HOUR_OF_DAY));
            minuteView = addWheel(wheels, labels(0, 59, "分", true), start.get(Calendar.MINUTE));
        }
        return view;
    }

    private NumberPickerView addWheel(LinearLayout parent, String[] values, int index) {
        NumberPickerView wheel = new NumberPickerView(getActivity());
        wheel.refreshByNewDisplayedValues(values);
        wheel.setValue(index);
        parent.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return wheel;
    }

    private static String[] labels(int from, int to, String unit, boolean twoDigits) {
        String[] values = new String[to - from + 1];
        for (int i = from; i <= to; i++) {
            values[i - from] = (twoDigits && i < 10 ? "0" + i : String.valueOf(i)) + unit;
        }
        return values;
    }

    /**
     * Gives the day wheel as many days as the picked month has, keeping the picked day where
     * possible (the 31st becomes the 30th in a 30-day month).
     */
    private void updateDays() {
        if (dayView == null) {
            return;
        }
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(pickedYear(), pickedMonth(), 1);
        int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        int day = dayView.getValue() - dayView.getMinValue() + 1;
        String[] current = dayView.getDisplayedValues();
        if (current == null || current.length != days) {
            dayView.refreshByNewDisplayedValues(labels(1, days, "日", true));
            dayView.setValue(Math.min(day, days) - 1);
        }
    }

    private int pickedYear() {
        return yearView == null ? start.get(Calendar.YEAR) : minYear + yearView.getValue() - yearView.getMinValue();
    }

    private int pickedMonth() {
        return monthView == null ? start.get(Calendar.MONTH) : monthView.getValue() - monthView.getMinValue();
    }

    /**
     * The time the wheels show, in milliseconds; seconds and milliseconds are 0.
     */
    public long getCurrentMillSeconds() {
        Calendar c = Calendar.getInstance();
        c.clear();
        int year = pickedYear();
        int month = pickedMonth();
        c.set(year, month, 1);
        int maxDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        int day = dayView == null ? start.get(Calendar.DAY_OF_MONTH) : dayView.getValue() - dayView.getMinValue() + 1;
        int hour = hourView == null ? start.get(Calendar.HOUR_OF_DAY) : hourView.getValue() - hourView.getMinValue();
        int minute = minuteView == null ? start.get(Calendar.MINUTE) : minuteView.getValue() - minuteView.getMinValue();
        c.set(year, month, Math.min(day, maxDay), hour, minute, 0);
        return c.getTimeInMillis();
    }

    private void sureClicked() {
        long millseconds = getCurrentMillSeconds();
        if (isClose) {
            dismiss();
        }
        if (callBack != null) {
            callBack.onDateSet(this, millseconds);
        }
    }

    public static class Builder {
        private Type type = Type.ALL;
        private long currentMillseconds = System.currentTimeMillis();
        private OnDateSetListener callBack;

        public Builder setType(Type type) {
            this.type = type;
            return this;
        }

        public Builder setCurrentMillseconds(long millseconds) {
            this.currentMillseconds = millseconds;
            return this;
        }

        public Builder setCallBack(OnDateSetListener listener) {
            this.callBack = listener;
            return this;
        }

        public TimePickerDialog build() {
            TimePickerDialog dialog = new TimePickerDialog();
            dialog.type = type == null ? Type.ALL : type;
            dialog.currentMillseconds = currentMillseconds;
            dialog.callBack = callBack;
            return dialog;
        }
    }
}
