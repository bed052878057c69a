package cn.nj.suberbtechoa.widget.pickview.listener;

import cn.nj.suberbtechoa.widget.pickview.TimePickerDialog;

/**
 * Receives the time confirmed in a TimePickerDialog.
 */
public interface OnDateSetListener {

    /**
     * @param timePickerView the dialog the time was picked in
     * @param millseconds    the picked time in milliseconds since the epoch; seconds are 0
     */
    void onDateSet(TimePickerDialog timePickerView, long millseconds);
}
