/*
 * Holds server base URLs as mutable static fields read throughout the app. The passenger-flow
 * endpoint URLs are precomputed from the camera base, so they stay in step only when the base is
 * changed through setEzCameraUrl.
 */
package cn.nj.suberbtechoa;

/**
 * 服务器地址
 */
public class ContentLink {

	/**
	 * OA 服务器地址。LoginActivity 启动时用 SharedPreferences "url" 里的 "s_url" 覆盖它，
	 * 服务器对话框可在两个地址之间切换；默认是其中的域名地址。
	 */
	public static String URL_PATH = "https://www.oa-server.example:9021/smeimp";

	/**
	 * 摄像头云平台地址。下面的客流统计接口都是它加上各自的相对路径，用 setEzCameraUrl 改它时会一起改。
	 */
	public static String URL_EZ_CAMERA = "https://www.camera-cloud.example";

	/** 客流统计接口的相对路径 */
	public static final String PFS_HOUR = "/api/lapp/passengerflow/hourly";
	public static final String PFS_SWITCH_STATUS = "/api/lapp/passengerflow/switch/status";
	public static final String PFS_SWITCH_SET = "/api/lapp/passengerflow/switch/set";
	public static final String PFS_GET_CONFIG = "/api/lapp/passengerflow/config/get";
	public static final String PFS_SAVE_CONFIG = "/api/lapp/passengerflow/config/set";

	/** 客流统计 - 按小时 */
	public static String URL_EZ_CAMERA_PFS_HOUR = URL_EZ_CAMERA + PFS_HOUR;
	/** 客流统计 - 开关状态 */
	public static String URL_EZ_CAMERA_PFS_SWITCH_STATUS = URL_EZ_CAMERA + PFS_SWITCH_STATUS;
	/** 客流统计 - 设置开关 */
	public static String URL_EZ_CAMERA_PFS_SWITCH_SET = URL_EZ_CAMERA + PFS_SWITCH_SET;
	/** 客流统计 - 获取统计线配置 */
	public static String URL_EZ_CAMERA_PFS_GET_CONFIG = URL_EZ_CAMERA + PFS_GET_CONFIG;
	/** 客流统计 - 保存统计线配置 */
	public static String URL_EZ_CAMERA_PFS_SAVE_CONFIG = URL_EZ_CAMERA + PFS_SAVE_CONFIG;

	/**
	 * 改摄像头云平台地址，客流统计接口地址随之改变。
	 */
	public static void setEzCameraUrl(String url) {
		// Each derived URL is rebuilt as url plus its relative path, e.g. base B gives B +
		// "/api/lapp/passengerflow/hourly" for the hourly endpoint.
		URL_EZ_CAMERA = url;
		URL_EZ_CAMERA_PFS_HOUR = url + PFS_HOUR;
		URL_EZ_CAMERA_PFS_SWITCH_STATUS = url + PFS_SWITCH_STATUS;
		URL_EZ_CAMERA_PFS_SWITCH_SET = url + PFS_SWITCH_SET;
		URL_EZ_CAMERA_PFS_GET_CONFIG = url + PFS_GET_CONFIG;
		URL_EZ_CAMERA_PFS_SAVE_CONFIG = url + PFS_SAVE_CONFIG;
	}
}
