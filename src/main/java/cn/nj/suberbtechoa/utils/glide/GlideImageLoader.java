/*
 * Adapter that lets the banner widget load each slide with Glide.
 */
package cn.nj.suberbtechoa.utils.glide;

import android.content.Context;
import android.widget.ImageView;

import cn.nj.suberbtechoa.widget.banner.loader.ImageLoader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * 轮播图用 Glide 加载图片（地址、Uri、资源 id 都可以）
 */
public class GlideImageLoader extends ImageLoader {

	@Override
	public void displayImage(Context context, Object path, ImageView imageView) {
		// DiskCacheStrategy.ALL keeps both the original and the resized image on disk, so showing
		// a slide again does not need another download.
		Glide.with(context).load(path).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
	}
}
