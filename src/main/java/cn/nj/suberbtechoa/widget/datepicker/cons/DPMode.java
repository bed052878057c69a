package cn.nj.suberbtechoa.widget.datepicker.cons;

/**
 * How a DatePicker reacts to a tap on a day.
 */
public enum DPMode {
    /** One day is picked and reported at once. */
    SINGLE,
    /** Days are shown only; taps pick nothing. */
    NONE
}
