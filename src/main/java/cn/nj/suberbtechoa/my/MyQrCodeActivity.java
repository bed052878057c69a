/*
 * Builds a referral link to the phone registration page from the enterprise id and user id in the
 * "myuser" preferences. It draws the link as a QR code and shows it with the user's name and
 * enterprise. initView does all of this once at creation and keeps the link and name in gUrl and
 * gEmpName, so the share button passes the same values to QrCodeShareDialog. A failed encode
 * leaves the image empty and shows a toast.
 */
package cn.nj.suberbtechoa.my;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.ToastUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * 我的二维码：本人推荐同事注册加入企业的链接，可扫码或分享
 */
public class MyQrCodeActivity extends Activity implements OnClickListener {
	/** 二维码边长（像素） */
	private static final int QR_SIZE = 400;

	ImageView ivQrcode;
	TextView txtName;
	TextView txtEnterprise;
	TextView txtShare;
	String gUrl = "";
	String gEmpName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_qrcode);
		initView();
	}

	private void initView() {
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(this);
		ivQrcode = (ImageView) findViewById(R.id.iv_qrcode);
		txtName = (TextView) findViewById(R.id.tv_usr_name);
		txtEnterprise = (TextView) findViewById(R.id.tv_enterprise);
		txtShare = (TextView) findViewById(R.id.tv_share);
		txtShare.setOnClickListener(this);

		SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
		gEmpName = sp.getString("my_employee_name", "");
		txtName.setText(gEmpName);
		txtEnterprise.setText(sp.getString("my_enterprise_name", ""));
		// 注册页链接：企业和推荐人
		gUrl = ContentLink.URL_PATH + "/phone/register.html?enterpriseId=" + sp.getString("my_enterprise_id", "")
				+ "&promoterId=" + sp.getString("my_user_id", "");
		// Missing preference values become empty strings, so a link is still built. For example,
		// with nothing saved it ends in ?enterpriseId=&promoterId=.
		try {
			ivQrcode.setImageBitmap(createQRCode(gUrl));
		} catch (WriterException e) {
			e.printStackTrace();
			ToastUtils.showToast(this, "二维码生成错误");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBack:
			finish();
			break;
		case R.id.tv_share:
			new QrCodeShareDialog(this, gUrl, gEmpName).show();
			break;
		default:
			break;
		}
	}

	/**
	 * 生成内容的二维码图片（黑色码点，白色底）
	 */
	public static Bitmap createQRCode(String content) throws WriterException {
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		// The UTF-8 hint lets non-ASCII text in the content be encoded. A margin of 1 keeps only a
		// one-module white border around the code.
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);
		// Width and height are read back from the matrix instead of being assumed to be QR_SIZE,
		// so the pixel array always matches what the encoder produced.
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Pixels are stored row by row. With width 400, the module at x=3, y=2 goes to
				// index 2*400+3 = 803. Set modules become opaque black and all others opaque
				// white.
				pixels[y * width + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
