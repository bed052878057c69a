package cn.nj.suberbtechoa.qiye;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.LinearLayout;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.widget.NumberPickerView;
import cn.nj.suberbtechoa.widget.datepicker.views.DatePicker;

import java.util.Calendar;

/** What the company-settings tests share: the company-settings screen and the app's date and time pickers. */
public abstract class QiyeTestCase extends OaTestCase {

	/** The company-settings screen of the signed-in administrator, as the work tile 0401 opens it. */
	protected QiyeInfoActivity qiyeInfo() {
		return open(QiyeInfoActivity.class, new Intent(context(), QiyeInfoActivity.class).putExtra("title", "企业信息"));
	}

	/** A day from today, as DateWindow's picker names it ("yyyy-M-d"). */
	protected static Calendar daysFromToday(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		return c;
	}

	protected static String ymd(Calendar c) {
		return String.format("%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}

	/** Picks the day in the DateWindow just opened. */
	protected void pickDate(Calendar day) {
		DatePicker picker = (DatePicker) popup().getContentView().findViewById(R.id.popwin_filter_date);
		picker.setDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1);
		String tag = day.get(Calendar.YEAR) + "-" + (day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.DAY_OF_MONTH);
		views(picker, v -> tag.equals(v.getTag())).get(0).performClick();
		idle();
	}

	/**
	 * Clicks the time field, sets the picker's wheels (hour and minute; null keeps what it opens on) and
	 * presses 确定.
	 */
	protected void pickTime(FragmentActivity activity, int fieldId, Integer hour, Integer minute) {
		activity.findViewById(fieldId).performClick();
		idle();
		Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("all")).getDialog();
		LinearLayout wheels = (LinearLayout) dialog.findViewById(R.id.widget_time_picker_wheels);
		if (hour != null) {
			NumberPickerView h = (NumberPickerView) wheels.getChildAt(wheels.getChildCount() - 2);
			h.setValue(h.getMinValue() + hour);
		}
		if (minute != null) {
			NumberPickerView m = (NumberPickerView) wheels.getChildAt(wheels.getChildCount() - 1);
			m.setValue(m.getMinValue() + minute);
		}
		dialog.findViewById(R.id.widget_time_picker_sure).performClick();
		idle();
	}
}
