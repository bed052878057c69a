package cn.nj.suberbtechoa.main.fragment;

import android.support.v4.app.FragmentActivity;

/**
 * 保存当前的页面，供不在页面里的代码（Fragment、工具类）取 Context、启动页面
 */
public class FragmentActivityUtil {

	/** 主页面 MainActivity，在其 onCreate 中设置 */
	public static FragmentActivity mainActivity;

	/** 新建申请页面 ApplyNewActivity，在其 onCreate 中设置 */
	public static FragmentActivity activity;
}
