/*
 * Checks that the image on the my-QR-code screen decodes to the registration link on the test
 * server, carrying the enterprise and promoter ids. It then checks that the share button shows a
 * share dialog with three choices, and that picking the first one closes the dialog with a toast
 * whose text starts with a fixed prefix. Native graphics mode gives real pixel data, so zxing can
 * read the bitmap.
 */
package cn.nj.suberbtechoa.my;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** My QR code: the invitation link drawn with zxing, and shared through the share stand-in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyQrCodeActivityTest extends OaTestCase {

	@Test
	public void qrCodeHoldsInvitationAndShareIsOffered() throws Exception {
		signIn("zhangsan", "zs123456");
		MyQrCodeActivity activity = open(MyQrCodeActivity.class);
		// The image view's drawable must be a BitmapDrawable; otherwise the cast throws and the
		// test fails.
		Bitmap qr = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap();
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		// The pixels are copied row by row with a stride equal to the width, which is the packed
		// ARGB layout RGBLuminanceSource expects.
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		Map<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>();
		// PURE_BARCODE tells zxing that the image holds only the code with no surrounding scene,
		// so the reader does not search for it.
		hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))), hints).getText();
		assertEquals(server().baseUrl() + "/phone/register.html?enterpriseId=1&promoterId=103", text);

		activity.findViewById(R.id.tv_share).performClick();
		Dialog share = ShadowDialog.getLatestDialog();
		assertTrue(share instanceof QrCodeShareDialog && share.isShowing());
		GridView types = share.findViewById(R.id.qrcode_share_type);
		assertEquals(3, types.getAdapter().getCount());
		types.performItemClick(null, 0, 0); // 微信好友: the stand-in has no share platform
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("取消"));
		assertTrue(!share.isShowing());
	}
}
