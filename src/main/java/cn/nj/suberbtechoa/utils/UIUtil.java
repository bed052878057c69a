package cn.nj.suberbtechoa.utils;

import android.content.Context;

/**
 * 界面尺寸工具
 */
public class UIUtil {

	/**
	 * dp 转像素
	 */
	public static int dip2px(Context context, double dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 屏幕宽度（像素）
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
