/*
 * Moves image data between Uris and files: it reads a picture into a Bitmap, copies bytes from one
 * Uri to another, makes a cache-file Uri that a camera or crop app can write to, and shrinks a
 * picture into a JPEG file. A pair of shared helpers opens the streams, treating a Uri with no
 * scheme or the file scheme as a plain path and any other scheme through the ContentResolver, so
 * each public method accepts both kinds. Every stream is closed through closeQuietly, which logs
 * close errors and swallows them.
 */
package cn.nj.suberbtechoa.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 图片工具：读取、复制、压缩图片，以及拍照用的临时文件
 */
public class PhotoUtils {

	/** 压缩后图片的最大宽高 */
	private static final int MAX_WIDTH = 1080;
	private static final int MAX_HEIGHT = 1920;
	/** JPEG 压缩质量 */
	private static final int QUALITY = 80;

	/**
	 * 打开 Uri 的输入流：content:// 走 ContentResolver，file:// 或无 scheme 的按文件路径
	 */
	private static InputStream openInput(Context context, Uri uri) throws FileNotFoundException {
		String scheme = uri.getScheme();
		// A bare path Uri such as one parsed from "/sdcard/a.jpg" has no scheme and is read
		// directly from that path.
		if (scheme == null || "file".equalsIgnoreCase(scheme)) {
			return new FileInputStream(uri.getPath());
		}
		InputStream in = context.getContentResolver().openInputStream(uri);
		// openInputStream can return null for a provider that has nothing to give; this becomes
		// the same FileNotFoundException the file branch throws, so callers handle a single case.
		if (in == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return in;
	}

	/**
	 * Output counterpart of openInput with the same scheme rules; a file target is created or
	 * truncated by FileOutputStream.
	 */
	private static OutputStream openOutput(Context context, Uri uri) throws FileNotFoundException {
		String scheme = uri.getScheme();
		if (scheme == null || "file".equalsIgnoreCase(scheme)) {
			return new FileOutputStream(uri.getPath());
		}
		OutputStream out = context.getContentResolver().openOutputStream(uri);
		if (out == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return out;
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 读取 Uri 指向的图片，读不出时为 null
	 */
	public static Bitmap getBitmapFromUri(Context context, Uri uri) {
		InputStream in = null;
		try {
			in = openInput(context, uri);
			// decodeStream returns null for data that is not a decodable image, so a null result
			// can mean either a missing source or bad content.
			return BitmapFactory.decodeStream(in);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} finally {
			closeQuietly(in);
		}
	}

	/**
	 * 把 fromUri 的内容复制到 toUri
	 *
	 * @param deleteSource 复制后是否删除 fromUri
	 */
	public static void savePhotoFromUriToUri(Context context, Uri fromUri, Uri toUri, boolean deleteSource) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = openInput(context, fromUri);
			out = openOutput(context, toUri);
			// Copies in 8 KB chunks until read returns -1, so the whole source is streamed without
			// being held in memory.
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
			// After a failed copy the method returns early, so the source is not deleted even when
			// deleteSource is true.
			return;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
		// Deletion runs only after both streams are closed, and any failure here is logged without
		// touching the copy already made.
		if (deleteSource) {
			try {
				String scheme = fromUri.getScheme();
				if (scheme == null || "file".equalsIgnoreCase(scheme)) {
					new File(fromUri.getPath()).delete();
				} else {
					context.getContentResolver().delete(fromUri, null, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 新建一个拍照、裁剪用的临时图片文件（应用缓存目录 photo/ 下），返回可交给其他应用写入的 content:// Uri
	 */
	public static Uri newPhotoUri(Context context, String fileName) {
		File dir = new File(context.getCacheDir(), "photo");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, fileName);
		try {
			// The authority is the package name plus ".fileprovider" and has to match a provider
			// declared for the app; only the directory is created here, not the file.
			return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
		} catch (RuntimeException e) {
			// 没有配置 FileProvider 时只能用文件地址
			e.printStackTrace();
			return Uri.fromFile(file);
		}
	}

	/**
	 * 压缩图片：缩到不超过 1080x1920，存成同名 JPEG（SD卡可用时在 PathUtil.appTempPath/compress，否则在应用缓存目录 compress/），
	 * 返回 "file://" 开头的文件地址
	 */
	public static String compressToJpeg(Context context, Uri uri, String fileName) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass decodes only the bounds into outWidth and outHeight without allocating
		// pixels, so the sample size can be chosen before the real decode.
		options.inJustDecodeBounds = true;
		InputStream in = openInput(context, uri);
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			closeQuietly(in);
		}
		int inSampleSize = 1;
		// The sample size doubles while one more halving would still leave a side at or over the
		// limit. For example, a 4000x3000 picture gives 4000/2=2000 ≥ 1080, so the size becomes 2;
		// then 4000/4=1000 and 3000/4=750 are both under, so it stays 2 and decodes to about
		// 2000x1500.
		while (options.outWidth / (inSampleSize * 2) >= MAX_WIDTH || options.outHeight / (inSampleSize * 2) >= MAX_HEIGHT) {
			inSampleSize *= 2;
		}
		// A fresh Options object drops inJustDecodeBounds so this decode returns pixels, and the
		// stream is reopened because the first one was already read.
		options = new BitmapFactory.Options();
		options.inSampleSize = inSampleSize;
		in = openInput(context, uri);
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(in, null, options);
		} finally {
			closeQuietly(in);
		}
		// A non-image source leaves the bounds at -1, so the sample loop exits at once and the
		// failure is reported here instead.
		if (bitmap == null) {
			throw new FileNotFoundException("不是图片：" + uri);
		}
		// Sampling only works in powers of two, so the result can still exceed the limit;
		// continuing the example, 2000x1500 scales by min(1080/2000, 1920/1500)=0.54 to 1080x810.
		if (bitmap.getWidth() > MAX_WIDTH || bitmap.getHeight() > MAX_HEIGHT) {
			float scale = Math.min((float) MAX_WIDTH / bitmap.getWidth(), (float) MAX_HEIGHT / bitmap.getHeight());
			// Clamping keeps each side at least 1 pixel and stops float rounding from pushing it
			// past the limit.
			int w = Math.min(MAX_WIDTH, Math.max(1, (int) (bitmap.getWidth() * scale)));
			int h = Math.min(MAX_HEIGHT, Math.max(1, (int) (bitmap.getHeight() * scale)));
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
			// createScaledBitmap can return the same bitmap when no scaling is needed, and that
			// one must not be recycled.
			if (scaled != bitmap) {
				bitmap.recycle();
				bitmap = scaled;
			}
		}

		File dir = null;
		if (FileUtil.ExistSDCard()) {
			FileUtil.createDir(PathUtil.appTempPath + "/compress");
			dir = new File(PathUtil.appTempPath + "/compress");
		}
		// Falls back to the app cache directory when the external directory is unavailable, was
		// not created, or is not writable.
		if (dir == null || !dir.isDirectory() || !dir.canWrite()) {
			dir = new File(context.getCacheDir(), "compress");
			dir.mkdirs();
		}
		String name = fileName;
		if (name == null || "".equals(name)) {
			// A null or empty name becomes the current time in milliseconds plus ".jpg"; an
			// existing file with the same name is overwritten.
			name = System.currentTimeMillis() + ".jpg";
		}
		File file = new File(dir, name);
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
			out.flush();
		} finally {
			closeQuietly(out);
			// The bitmap is recycled even when writing fails, so it cannot be used after this
			// method returns or throws.
			bitmap.recycle();
		}
		return "file://" + file.getAbsolutePath();
	}
}
