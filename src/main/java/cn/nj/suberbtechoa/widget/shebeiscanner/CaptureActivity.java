package cn.nj.suberbtechoa.widget.shebeiscanner;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.assets.AssetListActivity;
import cn.nj.suberbtechoa.utils.ToastUtils;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * Scanner for device and asset codes (QR codes and bar codes). The screen shows the preview area
 * with the scan window; the codes are read from a picture the user chooses (从相册选择二维码),
 * which stands in for the camera feed.
 *
 * Started with the extra type "returnValue", it returns the read text under "search_key" with
 * result code 301. Started without it (the asset search screen), it opens the asset list
 * searching by that QR code (search_flag "4").
 */
public class CaptureActivity extends Activity {

    /** Result code that carries the read text. */
    public static final int RESULT_SCANNED = 301;
    private static final int REQUEST_PICK_IMAGE = 1;
    /** Pictures are scaled down to at most this many pixels on the long side before decoding. */
    private static final int MAX_DECODE_SIZE = 1600;

    protected String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.widget_capture);
        type = getIntent().getStringExtra("type");
        findViewById(R.id.widget_capture_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.widget_capture_pick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        });
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(intent, "选择二维码图片"), REQUEST_PICK_IMAGE);
        } catch (ActivityNotFoundException e) {
            ToastUtils.showToast(this, "没有可选择图片的应用");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        String text = decodeImage(data.getData());
        if (text == null || text.length() == 0) {
            ToastUtils.showToast(this, "未识别到二维码，请重新选择");
        } else {
            onScanned(text);
        }
    }

    /**
     * Handles a read code. For-result callers get it back; otherwise the asset list is searched
     * by it.
     */
    protected void onScanned(String text) {
        if ("returnValue".equals(type)) {
            returnResult(text);
        } else {
            Intent it = new Intent(this, AssetListActivity.class);
            it.putExtra("search_flag", "4");
            it.putExtra("search_key", text);
            startActivity(it);
            finish();
        }
    }

    protected void returnResult(String text) {
        Intent result = new Intent();
        result.putExtra("search_key", text);
        setResult(RESULT_SCANNED, result);
        finish();
    }

    /**
     * Reads the first QR code or bar code in the picture; null if there is none or the picture
     * can't be opened.
     */
    protected String decodeImage(Uri uri) {
        Bitmap bitmap = loadBitmap(uri);
        if (bitmap == null) {
            return null;
        }
        return decodeBitmap(bitmap);
    }

    private Bitmap loadBitmap(Uri uri) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            BitmapFactory.decodeStream(in, null, bounds);
        } catch (IOException e) {
            return null;
        } finally {
            close(in);
        }
        int sample = 1;
        int longSide = Math.max(bounds.outWidth, bounds.outHeight);
        while (longSide / sample > MAX_DECODE_SIZE) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        in = null;
        try {
            in = getContentResolver().openInputStream(uri);
            return in == null ? null : BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        } finally {
            close(in);
        }
    }

    private static void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Reads a code from the bitmap with zxing, first with the hybrid binarizer and then with the
     * global histogram one, which copes better with some pictures.
     */
    public static String decodeBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        MultiFormatReader reader = new MultiFormatReader();
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            return result.getText();
        } catch (NotFoundException e) {
            reader.reset();
        }
        try {
            Result result = reader.decode(new BinaryBitmap(new GlobalHistogramBinarizer(source)), hints);
            return result.getText();
        } catch (NotFoundException e) {
            return null;
        }
    }
}
