/*
 * Labels chart axis values by truncating each float position to an int and returning the string
 * that CalendarUtil.getWeekDay gives for that int.
 */
package cn.nj.suberbtechoa.camera.format;

import cn.nj.suberbtechoa.utils.CalendarUtil;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

public class MyAxisValueFormatterWeek implements IAxisValueFormatter
{

    private DecimalFormat mFormat;

    @Override
    public String getFormattedValue(float value, AxisBase axis) {

        return CalendarUtil.getWeekDay((int)value);
    }

}
