package cn.nj.suberbtechoa.camera.format;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

public class MyAxisValueFormatterMonth implements IAxisValueFormatter
{

    private DecimalFormat mFormat;

    /**
     * Axis positions start at 0, so 1 is added before truncating: 0 gives "1", 11.5 gives "12".
     */
    @Override
    public String getFormattedValue(float value, AxisBase axis) {

        // "value" represents the position of the label on the axis (x or y)
        return (int)(1+value)+"";
    }

}
