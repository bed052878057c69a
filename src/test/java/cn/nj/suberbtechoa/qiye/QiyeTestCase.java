package cn.nj.suberbtechoa.qiye;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.widget.NumberPickerView;
import cn.nj.suberbtechoa.widget.datepicker.views.DatePicker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the company-settings tests share: following started screens and working the app's pickers. */
public abstract class QiyeTestCase extends OaTestCase {

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Builds the activity the next started intent is for (recorded for the whole application). */
	protected <T extends Activity> T next(Class<T> expected) {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		waitUntil(() -> app.peekNextStartedActivity() != null);
		Intent intent = app.getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** The company-settings screen of the signed-in administrator, as the work tile 0401 opens it. */
	protected QiyeInfoActivity qiyeInfo() {
		return Robolectric.buildActivity(QiyeInfoActivity.class,
				new Intent(context(), QiyeInfoActivity.class).putExtra("title", "企业信息")).setup().get();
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
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		DatePicker picker = (DatePicker) window.getContentView().findViewById(R.id.popwin_filter_date);
		picker.setDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1);
		String tag = day.get(Calendar.YEAR) + "-" + (day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.DAY_OF_MONTH);
		findByTag(picker, tag).performClick();
		idle();
	}

	private static View findByTag(View root, Object tag) {
		if (tag.equals(root.getTag())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = findByTag(((ViewGroup) root).getChildAt(i), tag);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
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

	protected static void clickRow(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}
}
