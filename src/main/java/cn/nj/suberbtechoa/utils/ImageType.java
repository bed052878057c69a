/*
 * Upper-case image format names, written without leading dots.
 */
package cn.nj.suberbtechoa.utils;

// 图片格式支持类型
public class ImageType {
	public static String[] images = new String[] { "JPEG", "JPG", "GIF", "BMP",
			"TIF", "PNG", "TIFF", "SWF", "SVG", "PSD" };
}
