package cn.nj.suberbtechoa.my;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Settings: the cache size shown and cleared through DataCleanManager. */
public class SettingActivityTest extends OaTestCase {

	@Test
	public void cacheSizeIsShownAndCleared() throws Exception {
		File cached = new File(context().getCacheDir(), "picture.cache");
		try (FileOutputStream out = new FileOutputStream(cached)) {
			out.write(new byte[3 * 1024]);
		}
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		TextView size = activity.findViewById(R.id.tv_cache_size);
		waitUntil(() -> "3KB".equals(size.getText().toString()));

		activity.findViewById(R.id.llayout_clear_cache).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> "0MB".equals(size.getText().toString()));
		assertFalse(cached.exists());
		assertEquals(0L, activity.getSharedPreferences("myuser", 0).getLong("cache_size", -1));
	}
}
