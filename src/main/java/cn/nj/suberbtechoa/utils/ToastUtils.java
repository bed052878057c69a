/*
 * Shows short toasts. The String and resource-id overloads reuse one static Toast, so a new
 * message replaces the visible one instead of queueing behind it; the gravity overload builds a
 * new Toast on every call. Any exception falls back to posting a fresh toast on the main thread.
 */
package cn.nj.suberbtechoa.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {

	/**
	 * 不用等提示框消失后再显示下一个提示框
	 */
	public static Toast mToast;

	public static void showToast(Context context, String message) {
		try {

			if (mToast == null) {
				mToast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
			} else {
				mToast.setText(message);
				mToast.setDuration(Toast.LENGTH_SHORT);
			}
			mToast.show();
		} catch (Exception e) {
			showOnMainThread(context, message);
		}

	}

	public static void showToast(Context context, String message, int Gravity) {
		try {
			Toast mToast = null;

			if (mToast == null) {
				mToast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
			} else {
				mToast.setText(message);
				mToast.setDuration(Toast.LENGTH_SHORT);
			}
			mToast.setGravity(Gravity, 0, 0);
			mToast.show();
		} catch (Exception e) {
			showOnMainThread(context, message);
		}

	}

	public static void showToast(Context context, int messageResId) {
		try {

			if (mToast == null) {
				mToast = Toast.makeText(context, messageResId, Toast.LENGTH_SHORT);
			} else {
				mToast.setText(messageResId);
				mToast.setDuration(Toast.LENGTH_SHORT);
			}
			mToast.show();
		} catch (Exception e) {
			// The fallback takes text, so the resource id is resolved here.
			showOnMainThread(context, context.getText(messageResId));
		}

	}

	/**
	 * Fallback for a thread without a Looper: the toast is shown from the main thread, and the
	 * calling thread goes on.
	 */
	private static void showOnMainThread(final Context context, final CharSequence message) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

}
