/*
 * Tests FeedBackActivity: a missing contact or text is refused on the screen, and a full feedback
 * with one picture is sent and then found in the proAsks table. The picture test writes a small
 * JPEG to the cache and returns it as the result of the gallery pick. It grants storage permission
 * and submits, then checks the stored contact, emp id 103 and the single file path.
 */
package cn.nj.suberbtechoa.my;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Feedback: contact and text are required; a picture is uploaded first, then the feedback carries its id. */
public class FeedBackActivityTest extends OaTestCase {

	/**
	 * Overloads OaTestCase's open to start the screen and fill contact and text, leaving the
	 * submit to the test.
	 */
	private FeedBackActivity open(String contact, String text) {
		FeedBackActivity activity = open(FeedBackActivity.class);
		type(activity, R.id.et_checkin_lianxi, contact);
		type(activity, R.id.et_checkin_beizhu, text);
		return activity;
	}

	@Test
	public void feedbackWithPictureIsStored() throws Exception {
		signIn("zhangsan", "zs123456");
		FeedBackActivity activity = open("13800000003", "考勤打卡页面加载慢");
		File photo = new File(activity.getCacheDir(), "screen.jpg");
		// A blank 40 by 40 image is enough to upload; ImageIO runs on the JVM that hosts the
		// Robolectric test.
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		activity.findViewById(R.id.btn_add_image).performClick();
		// Choosing item 1 starts a pick for result, which the next two lines answer.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 从相册选择
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Answers the pick with the photo's file URI, as a gallery would; the image grid must then
		// hold that one picture.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		assertEquals(1, ((android.widget.GridView) activity.findViewById(R.id.gv_image)).getAdapter().getCount());

		// the upload asks for storage access, which the user allows
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.findViewById(R.id.rll_ok).performClick();
		waitUntil(activity::isFinishing);
		Map<String, Object> ask = store().find("proAsks", "ProAskContent", "考勤打卡页面加载慢");
		assertEquals("13800000003", ask.get("contact"));
		assertEquals("103", ask.get("empId"));
		List<?> files = (List<?>) ask.get("files");
		assertEquals(1, files.size());
		// The stored file path comes from the upload's answer and starts with /upload/.
		assertTrue(String.valueOf(((Map<?, ?>) files.get(0)).get("file_path")).startsWith("/upload/"));
	}

	@Test
	public void missingContactOrTextIsRefused() {
		signIn("zhangsan", "zs123456");
		FeedBackActivity activity = open("", "内容");
		// Each missing field is refused with its own toast, and the screen stays open.
		activity.findViewById(R.id.rll_ok).performClick();
		assertEquals("请输入联系方式！", ShadowToast.getTextOfLatestToast());
		type(activity, R.id.et_checkin_lianxi, "13800000003");
		type(activity, R.id.et_checkin_beizhu, "");
		activity.findViewById(R.id.rll_ok).performClick();
		assertEquals("请输入要描述的问题和意见！", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}
}
