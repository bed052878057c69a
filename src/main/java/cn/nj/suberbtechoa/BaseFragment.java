/*
 * Fragment version of the image picker. setPicDialog creates one fresh output Uri from the given
 * context. The dialog then starts the camera after a CAMERA permission check, or the album picker.
 * Both are started through the fragment, so their results return to this fragment's
 * onActivityResult. There is no crop step. ys and compressImage hand getActivity() to
 * PhotoUtils.compressToJpeg, and getActivity() is null while the fragment is detached.
 */
package cn.nj.suberbtechoa;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import cn.nj.suberbtechoa.utils.PhotoUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.IOException;

/**
 * 带选图功能的 Fragment 基类，和 BaseActivity 相同：
 * setPicDialog 让用户选择拍照（请求码 1001，照片写入 mTempPhotoUri）或从相册选择（请求码 1002，
 * 返回的 Intent 带图片 Uri），结果回到本 Fragment 的 onActivityResult；
 * ys、compressImage 把图片压缩成 JPEG 文件并返回其 "file://" 地址。
 */
public class BaseFragment extends Fragment {

	/** 拍照 */
	private static final int REQUEST_TAKE_PHOTO = 1001;
	/** 从相册选择 */
	private static final int REQUEST_PICK_PHOTO = 1002;

	/** 拍照时照片写入的位置 */
	protected Uri mTempPhotoUri;

	/**
	 * 弹出"拍照 / 从相册选择"对话框
	 *
	 * @param context 所在的页面
	 * @param title   对话框标题
	 */
	public void setPicDialog(final Context context, String title) {
		// Each call gets a new timestamped file name and replaces the previous Uri, so a pending
		// photo result should be read before the dialog is reopened.
		mTempPhotoUri = PhotoUtils.newPhotoUri(context, "IMG_" + System.currentTimeMillis() + ".jpg");
		new AlertDialog.Builder(context).setTitle(title)
				.setItems(new String[] { "拍照", "从相册选择" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							// context is passed on so the toasts and the permission request use
							// the page that showed the dialog.
							takePhoto(context);
						} else {
							pickPhoto(context);
						}
					}
				}).setNegativeButton("取消", null).show();
	}

	private void takePhoto(final Context context) {
		// RxPermissions here takes an Activity: the passed context is used when it is one,
		// otherwise the fragment's host activity.
		Activity activity = context instanceof Activity ? (Activity) context : getActivity();
		new RxPermissions(activity).request(Manifest.permission.CAMERA).subscribe(new Consumer<Boolean>() {
			@Override
			public void accept(Boolean granted) throws Exception {
				if (!granted) {
					ToastUtils.showToast(context, "未打开拍照权限,允许权限后才能拍照");
					return;
				}
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The photo is written to the Uri prepared in setPicDialog, not returned in the
				// result Intent.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mTempPhotoUri);
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				try {
					// Started on the fragment rather than the activity so request code 1001 is
					// delivered back to this fragment.
					startActivityForResult(intent, REQUEST_TAKE_PHOTO);
				} catch (ActivityNotFoundException e) {
					ToastUtils.showToast(context, "没有可用的相机");
				}
			}
		});
	}

	private void pickPhoto(Context context) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		try {
			// Request 1002 also goes through the fragment; the picked image's Uri comes back in
			// the result Intent.
			startActivityForResult(intent, REQUEST_PICK_PHOTO);
		} catch (ActivityNotFoundException e) {
			ToastUtils.showToast(context, "没有可用的相册");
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
		return PhotoUtils.compressToJpeg(getActivity(), uri, fileName);
	}

	/**
	 * 压缩拍得的照片（mTempPhotoUri）
	 *
	 * @return 压缩后文件的 "file://" 地址
	 */
	public String compressImage(Uri uri, String fileName) throws IOException {
		return PhotoUtils.compressToJpeg(getActivity(), uri, fileName);
	}
}
