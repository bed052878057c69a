package cn.nj.suberbtechoa.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;

import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** What the main-screen tests share: the screen started of a given class, a dialog by its title. */
public abstract class MainTestCase extends OaTestCase {

	/** The next activity the screen started that is of the given class (earlier other starts are skipped). */
	protected static Intent started(Activity activity, Class<?> target) {
		Intent next;
		while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
			if (next.getComponent() != null && target.getName().equals(next.getComponent().getClassName())) {
				return next;
			}
		}
		return null;
	}

	/** The dialog showing with that title (R.id.title), or null. */
	protected static Dialog shownDialog(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView shown = d.findViewById(R.id.title);
			if (shown != null && title.equals(shown.getText().toString()) && d.isShowing()) {
				return d;
			}
		}
		return null;
	}
}
