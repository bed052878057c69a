package cn.nj.suberbtechoa.main;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** Opens MainActivity as the program does after LoginActivity: signed in, LoginType 1. */
public abstract class MainTestCase extends OaTestCase {

	protected ActivityController<MainActivity> controller;

	protected MainActivity openMain(String account, String password) {
		signIn(account, password);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity main = controller.get();
		waitUntil(() -> shown(main) != null);
		return main;
	}

	protected static Fragment shown(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content);
	}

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
}
