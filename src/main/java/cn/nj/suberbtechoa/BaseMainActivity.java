/*
 * Wraps every content view in a vertical LinearLayout whose first child is a spacer as tall as the
 * status bar, so content drawn under a transparent status bar starts below it. Each setContentView
 * override builds a new root through createRoot, which replaces mStatusBarPlace.
 * mStatusBarPlaceVisible and mStatusBarColor keep the chosen settings, so calls made before
 * setContentView still reach the spacer built later.
 */
package cn.nj.suberbtechoa;

import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

/**
 * 沉浸式状态栏的页面：内容画到状态栏下面，顶部有一个状态栏高度的占位视图。
 * 占位视图可以隐藏（页面自己的头部延伸到状态栏里），也可以设置颜色和状态栏文字的深浅。
 */
public class BaseMainActivity extends FragmentActivity {

	/** 顶部占位视图 */
	private View mStatusBarPlace;
	/** 占位视图是否显示，默认显示 */
	private boolean mStatusBarPlaceVisible = true;
	/** 占位视图的颜色，默认白色 */
	private int mStatusBarColor = Color.WHITE;

	/**
	 * 最顶部占位视图是否显示，默认显示，false 不显示
	 */
	public void setStatusBarPlaceVisible(boolean visible) {
		// The flag is stored for any root built later; the current spacer is updated only once one
		// exists.
		mStatusBarPlaceVisible = visible;
		if (mStatusBarPlace != null) {
			mStatusBarPlace.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * 设置顶部状态栏
	 *
	 * @param darkText true：状态栏文字图标为深色（适合浅色底），false：为白色
	 * @param color    占位视图的颜色，0 为白色
	 */
	public void setViewColorStatusBar(boolean darkText, int color) {
		// 0 maps to white, e.g. setViewColorStatusBar(true, 0) gives a white spacer with dark
		// status icons.
		mStatusBarColor = color == 0 ? Color.WHITE : color;
		if (mStatusBarPlace != null) {
			mStatusBarPlace.setBackgroundColor(mStatusBarColor);
		}
		// Below Lollipop only the spacer color changes and the window flags are left alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			// The bar is made transparent and the layout extends beneath it, so what shows there
			// is the spacer's color.
			window.setStatusBarColor(Color.TRANSPARENT);
			int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
			// Dark icons need Marshmallow; on API 21 and 22 darkText has no effect.
			if (darkText && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			}
			window.getDecorView().setSystemUiVisibility(flags);
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		LinearLayout root = createRoot();
		// Inflating against root with attach false creates the layout's own LayoutParams; only
		// their width is kept below.
		View view = LayoutInflater.from(this).inflate(layoutResID, root, false);
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// Height 0 with weight 1 makes the content fill all height left under the spacer, whatever
		// height the layout asked for.
		root.addView(view, new LinearLayout.LayoutParams(params.width, 0, 1));
		super.setContentView(root);
	}

	@Override
	public void setContentView(View view) {
		LinearLayout root = createRoot();
		root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		super.setContentView(root);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		LinearLayout root = createRoot();
		// params.height is dropped for the same weight-based fill.
		root.addView(view, new LinearLayout.LayoutParams(params.width, 0, 1));
		super.setContentView(root);
	}

	/**
	 * 竖直排列的根布局，第一个子视图是状态栏占位视图，页面内容放在它下面并占满其余高度
	 */
	private LinearLayout createRoot() {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		mStatusBarPlace = new View(this);
		mStatusBarPlace.setBackgroundColor(mStatusBarColor);
		mStatusBarPlace.setVisibility(mStatusBarPlaceVisible ? View.VISIBLE : View.GONE);
		root.addView(mStatusBarPlace, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				getStatusBarHeight()));
		return root;
	}

	/**
	 * 状态栏高度（像素）
	 */
	private int getStatusBarHeight() {
		// Looks up the platform's status_bar_height dimen by name; an id of 0 means it was not
		// found.
		int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resId > 0) {
			return getResources().getDimensionPixelSize(resId);
		}
		// Fallback of 24dp rounded to pixels, e.g. density 3.0 gives (int)(72 + 0.5) = 72 px and
		// density 1.5 gives (int)(36 + 0.5) = 36 px.
		return (int) (24 * getResources().getDisplayMetrics().density + 0.5f);
	}
}
