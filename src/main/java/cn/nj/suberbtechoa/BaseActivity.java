/*
 * Gives screens a shared image-picking flow. setPicDialog creates two fresh output Uris. The
 * dialog then starts either the camera, after a runtime CAMERA permission check, or the system
 * album picker. The result comes back to the activity's onActivityResult under the request codes
 * below. A subclass can pass the image to doCropPhoto, which crops it into mCroppedPhotoUri. With
 * no crop app, doCropPhoto copies the image there and reports success itself. Both Uri fields are
 * replaced on every setPicDialog call, so a pending result should be handled before the dialog is
 * shown again.
 */
package cn.nj.suberbtechoa;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;

import cn.nj.suberbtechoa.utils.PhotoUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.IOException;

/**
 * 带选图功能的页面基类。
 * setPicDialog 让用户选择拍照（请求码 1001，照片写入 mTempPhotoUri）或从相册选择（请求码 1002，
 * 返回的 Intent 带图片 Uri）；doCropPhoto 裁剪（请求码 1003，结果写入 mCroppedPhotoUri）。
 * ys、compressImage 把图片压缩成 JPEG 文件并返回其 "file://" 地址。
 */
public class BaseActivity extends FragmentActivity {

	/** 拍照 */
	private static final int REQUEST_TAKE_PHOTO = 1001;
	/** 从相册选择 */
	private static final int REQUEST_PICK_PHOTO = 1002;
	/** 裁剪 */
	private static final int REQUEST_CROP_PHOTO = 1003;

	/** 拍照时照片写入的位置，选图后也可用作中间文件 */
	protected Uri mTempPhotoUri;
	/** 裁剪结果写入的位置 */
	protected Uri mCroppedPhotoUri;

	/**
	 * 弹出"拍照 / 从相册选择"对话框
	 *
	 * @param context 当前页面
	 * @param title   对话框标题
	 */
	public void setPicDialog(final Context context, String title) {
		// One timestamp serves both names so the raw and cropped files of one pick share a suffix,
		// e.g. now = 123 gives IMG_123.jpg and CROP_123.jpg.
		long now = System.currentTimeMillis();
		mTempPhotoUri = PhotoUtils.newPhotoUri(this, "IMG_" + now + ".jpg");
		mCroppedPhotoUri = PhotoUtils.newPhotoUri(this, "CROP_" + now + ".jpg");
		new AlertDialog.Builder(context).setTitle(title)
				.setItems(new String[] { "拍照", "从相册选择" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped item's index: 0 is the camera entry, and any other
						// index (only 1 exists here) opens the album.
						if (which == 0) {
							takePhoto();
						} else {
							pickPhoto();
						}
					}
				}).setNegativeButton("取消", null).show();
	}

	private void takePhoto() {
		// The camera intent is built only after the permission result arrives; a denial shows a
		// toast and starts nothing.
		new RxPermissions(this).request(Manifest.permission.CAMERA).subscribe(new Consumer<Boolean>() {
			@Override
			public void accept(Boolean granted) throws Exception {
				if (!granted) {
					ToastUtils.showToast(BaseActivity.this, "未打开拍照权限,允许权限后才能拍照");
					return;
				}
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// With EXTRA_OUTPUT the camera writes the full image to mTempPhotoUri, so the
				// result for request 1001 should be read from that Uri, not from the returned
				// Intent.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mTempPhotoUri);
				// The grant flags let the camera app write to and read this app's Uri.
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// A device with no camera app throws ActivityNotFoundException here; it is caught
				// and reported with a toast instead of crashing.
				try {
					startActivityForResult(intent, REQUEST_TAKE_PHOTO);
				} catch (ActivityNotFoundException e) {
					ToastUtils.showToast(BaseActivity.this, "没有可用的相机");
				}
			}
		});
	}

	private void pickPhoto() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		try {
			startActivityForResult(intent, REQUEST_PICK_PHOTO);
		} catch (ActivityNotFoundException e) {
			ToastUtils.showToast(this, "没有可用的相册");
		}
	}

	/**
	 * 压缩相册选中的图片
	 *
	 * @param uri      图片（本地路径或 content:// 地址）
	 * @param fileName 压缩后的文件名
	 * @return 压缩后文件的 "file://" 地址
	 */
	public String ys(Uri uri, String fileName) throws IOException {
		return PhotoUtils.compressToJpeg(this, uri, fileName);
	}

	/**
	 * 压缩拍得的照片（mTempPhotoUri）
	 *
	 * @return 压缩后文件的 "file://" 地址
	 */
	public String compressImage(Uri uri, String fileName) throws IOException {
		return PhotoUtils.compressToJpeg(this, uri, fileName);
	}

	/**
	 * 把 uri 的图片裁剪成正方形写入 outputUri，结果回到 onActivityResult（请求码 1003）。
	 * 没有裁剪程序时直接使用整张图片。
	 */
	public void doCropPhoto(Uri uri, Uri outputUri) {
		// The extras ask for a 1:1 selection scaled to 300x300 pixels and saved as JPEG to
		// outputUri; return-data false keeps the bitmap out of the result Intent.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		// resolveActivity checks for a handler first, because this crop action is not present on
		// every device.
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(intent, REQUEST_CROP_PHOTO);
		} else {
			// Fallback: the uncropped image is copied to outputUri, then onActivityResult is
			// called directly with RESULT_OK and null data, so subclasses follow the same path as
			// after a real crop.
			PhotoUtils.savePhotoFromUriToUri(this, uri, outputUri, false);
			onActivityResult(REQUEST_CROP_PHOTO, Activity.RESULT_OK, null);
		}
	}
}
