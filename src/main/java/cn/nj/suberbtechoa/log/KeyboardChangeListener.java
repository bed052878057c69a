package cn.nj.suberbtechoa.log;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the activity's content for the soft keyboard opening or closing. The keyboard counts
 * as shown when the visible part of the window is shorter than the root view by more than a
 * quarter of the root's height; the listener is told only when that state changes.
 */
public class KeyboardChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {

	public interface KeyBoardListener {
		void onKeyboardChange(boolean isShow, int keyboardHeight);
	}

	private View mContentView;
	private KeyBoardListener mKeyBoardListener;
	private boolean mShowFlag = false;

	public KeyboardChangeListener(Activity activity) {
		mContentView = activity.findViewById(android.R.id.content);
		if (mContentView != null) {
			mContentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		}
	}

	public void setKeyBoardListener(KeyBoardListener keyBoardListener) {
		this.mKeyBoardListener = keyBoardListener;
	}

	@Override
	public void onGlobalLayout() {
		View root = mContentView.getRootView();
		int rootHeight = root.getHeight();
		if (rootHeight <= 0) {
			return;
		}
		Rect r = new Rect();
		mContentView.getWindowVisibleDisplayFrame(r);
		int keyboardHeight = rootHeight - r.bottom;
		boolean isShow = keyboardHeight > rootHeight / 4;
		if (isShow != mShowFlag) {
			mShowFlag = isShow;
			if (mKeyBoardListener != null) {
				mKeyBoardListener.onKeyboardChange(isShow, isShow ? keyboardHeight : 0);
			}
		}
	}
}
