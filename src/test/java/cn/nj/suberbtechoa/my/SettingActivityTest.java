/*
 * Checks the settings screen. A 3 KB file in the cache directory is shown as "3KB"; confirming the
 * clear dialog deletes it, shows "0MB" and stores 0 as cache_size in the "myuser" preferences.
 * Three rows each start their own screen.
 */
package cn.nj.suberbtechoa.my;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.log.LogRemindActivity;
import cn.nj.suberbtechoa.timechk.RemindActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Settings: the cache size shown and cleared through DataCleanManager; the reminder and password screens. */
public class SettingActivityTest extends OaTestCase {

	@Test
	public void cacheSizeIsShownAndCleared() throws Exception {
		File cached = new File(context().getCacheDir(), "picture.cache");
		try (FileOutputStream out = new FileOutputStream(cached)) {
			// 3 * 1024 zero bytes make exactly 3 KB, the size the label is expected to show.
			out.write(new byte[3 * 1024]);
		}
		SettingActivity activity = open(SettingActivity.class);
		TextView size = activity.findViewById(R.id.tv_cache_size);
		waitUntil(() -> "3KB".equals(size.getText().toString()));

		activity.findViewById(R.id.llayout_clear_cache).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> "0MB".equals(size.getText().toString()));
		assertFalse(cached.exists());
		// The default of -1 makes this check fail if the key was never written.
		assertEquals(0L, activity.getSharedPreferences("myuser", Context.MODE_PRIVATE).getLong("cache_size", -1));
	}

	@Test
	public void remindersAndPasswordAreReachedFromSettings() {
		SettingActivity activity = open(SettingActivity.class);
		// rows and screens are parallel arrays: the row at index i must start the screen at index
		// i.
		int[] rows = {R.id.layout_qd, R.id.layout_log, R.id.rllayout_alter_pwd};
		Class<?>[] screens = {RemindActivity.class, LogRemindActivity.class, AlterPwdActivity.class};
		for (int i = 0; i < rows.length; i++) {
			click(activity, rows[i]); // separate taps: the double-tap guard is cleared for each
			nextIntent(screens[i]);
		}
	}
}
