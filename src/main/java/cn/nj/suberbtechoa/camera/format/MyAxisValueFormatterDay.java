package cn.nj.suberbtechoa.camera.format;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

public class MyAxisValueFormatterDay implements IAxisValueFormatter
{

    private DecimalFormat mFormat;

    /**
     * The axis value is truncated toward zero and shown as an hour, e.g. 13.7 gives "13:00" and 9
     * gives "9:00", with no leading zero.
     */
    @Override
    public String getFormattedValue(float value, AxisBase axis) {

        // "value" represents the position of the label on the axis (x or y)
        return (int)value+":00";
    }

}
