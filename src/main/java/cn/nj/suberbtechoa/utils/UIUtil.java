/*
 * Small screen helpers: dp-to-pixel conversion, screen width, and an empty-list placeholder that
 * replaces itself.
 */
package cn.nj.suberbtechoa.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * 界面尺寸和提示工具
 */
public class UIUtil {

	/**
	 * dp 转像素
	 */
	public static int dip2px(Context context, double dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds positive values to the nearest pixel; for example,
		// 1dp at density 1.5 gives 1.5+0.5=2.0, so 2.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 屏幕宽度（像素）
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * 在 parent 中加上"没有数据"提示 label，先移除之前加上的那个，重复加载为空时提示不叠加
	 */
	public static void showNoData(ViewGroup parent, View label, ViewGroup.LayoutParams params) {
		// Only a view tagged "noData" is removed, so a placeholder has to be added through this
		// method to be replaced later.
		View oldNoData = parent.findViewWithTag("noData");
		if (oldNoData != null) parent.removeView(oldNoData);
		label.setTag("noData");
		parent.addView(label, params);
	}
}
