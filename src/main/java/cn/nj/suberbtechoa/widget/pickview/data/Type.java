package cn.nj.suberbtechoa.widget.pickview.data;

/**
 * Which wheels a TimePickerDialog shows.
 */
public enum Type {
    /** Year, month, day, hour and minute. */
    ALL,
    /** Year, month and day. */
    YEAR_MONTH_DAY,
    /** Year and month. */
    YEAR_MONTH,
    /** Hour and minute. */
    HOURS_MINS
}
