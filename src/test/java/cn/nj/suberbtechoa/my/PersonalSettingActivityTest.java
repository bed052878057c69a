/*
 * Exercises the personal settings screen against the shared test store. Each test signs in and
 * waits for the profile to load. One checks the profile text and edits the signature through the
 * input screen; the others pick a photo as the avatar, once with a real file and once with one
 * that does not exist. The employee row E001 is fetched for each test instance, and its sign and
 * img values are put back after every test because other tests read the same store.
 */
package cn.nj.suberbtechoa.my;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Personal settings: the profile from employeeDetail, the signature edited in EmpInfoInputActivity, a new avatar. */
public class PersonalSettingActivityTest extends OaTestCase {

	/**
	 * Instance fields are set up anew for each test, so the old values are captured before that
	 * test changes them.
	 */
	private final Map<String, Object> me = store().find("employees", "code", "E001");
	private final Object oldSign = me.get("sign");
	private final Object oldImg = me.get("img");

	@After
	public void restore() {
		me.put("sign", oldSign);
		me.put("img", oldImg);
	}

	/**
	 * Returns only once the name field shows the loaded profile, so the checks do not race the
	 * profile request.
	 */
	private PersonalSettingActivity open() {
		signIn("admin", "admin123");
		final PersonalSettingActivity activity = open(PersonalSettingActivity.class);
		waitUntil(() -> "王经理".equals(textOf(activity, R.id.tv_usr_name)));
		return activity;
	}

	@Test
	public void showsProfileAndSavesNewSignature() {
		PersonalSettingActivity activity = open();
		assertEquals("总经办  001", textOf(activity, R.id.tv_info));
		assertEquals("13800000001", textOf(activity, R.id.tv_contact));

		activity.findViewById(R.id.iv_qm).performClick();
		Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The settings screen asks the input screen for the signature with input_type "1", and the
		// input screen answers OK with result code 601.
		assertEquals("1", edit.getStringExtra("input_type"));
		EmpInfoInputActivity input = open(EmpInfoInputActivity.class, edit);
		type(input, R.id.et_input, "今天也要加油");
		input.findViewById(R.id.rll_ok).performClick();
		assertTrue(input.isFinishing());
		assertEquals(601, shadowOf(input).getResultCode());

		answer(activity, input);
		// The store is polled because the save runs asynchronously; the label is checked only
		// after the store holds the new text.
		waitUntil(() -> "今天也要加油".equals(me.get("sign")));
		assertEquals("今天也要加油", textOf(activity, R.id.tv_qm));
	}

	@Test
	public void pickedAvatarIsUploadedAndSaved() throws Exception {
		PersonalSettingActivity activity = open();
		activity.findViewById(R.id.img_head).performClick();
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choose).clickOnItem(1); // 从相册选择
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		File photo = new File(activity.getCacheDir(), "head.jpg");
		// A real 64 by 64 JPEG is written, so the upload has actual image bytes to send.
		ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// A path under /upload/ shows that the server stored the picture, and the next line checks
		// that the stored file is not empty.
		waitUntil(() -> String.valueOf(me.get("img")).startsWith("/upload/"));
		assertTrue(store().file(String.valueOf(me.get("img"))).length > 0);
	}

	/** A picked photo that is gone is refused with the text of its message, and nothing is uploaded. */
	@Test
	public void pickedPhotoThatIsGoneIsRefused() {
		PersonalSettingActivity activity = open();
		activity.findViewById(R.id.img_head).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 从相册选择
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;

		// The file is never created, so the picked URI points at nothing.
		File gone = new File(activity.getCacheDir(), "gone.jpg");
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
		idle();
		assertEquals("文件不存在", ShadowToast.getTextOfLatestToast());
		// The img value equal to the one captured before the test shows that nothing was uploaded.
		assertEquals(oldImg, me.get("img"));
	}
}
