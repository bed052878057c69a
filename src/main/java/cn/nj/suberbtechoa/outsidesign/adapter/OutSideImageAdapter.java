/*
 * Shows the photos of a field sign-in record. Each item is a server path appended to
 * ContentLink.URL_PATH and loaded with Glide, with icon_fail shown on error and all disk caching
 * enabled. Tapping a thumbnail passes the same URL to showBigImage, which opens it in a fullscreen
 * dialog.
 */
package cn.nj.suberbtechoa.outsidesign.adapter;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

/**
 * 外勤签到记录的图片：每项是服务器上的图片路径（拼在 ContentLink.URL_PATH 后），点击查看大图
 */
public class OutSideImageAdapter extends BaseAdapter {

	private Context mContext;
	private List<String> list;

	public OutSideImageAdapter(Context context, List<String> list) {
		this.mContext = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public String getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_outside_image, parent, false);
		}
		ImageView ivImage = (ImageView) convertView.findViewById(R.id.iv_outside_image);
		// No separator is added. For example, a path "/upload/a.jpg" becomes URL_PATH followed
		// directly by "/upload/a.jpg", so the path must supply its own leading slash.
		final String url = ContentLink.URL_PATH + getItem(position);
		Glide.with(mContext).load(url).error(R.drawable.icon_fail).diskCacheStrategy(DiskCacheStrategy.ALL)
				.into(ivImage);
		// The listener is replaced on every bind so that a recycled view opens the image of its
		// current position.
		ivImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showBigImage(url);
			}
		});
		return convertView;
	}

	/**
	 * 全屏显示一张图片，点击关闭
	 */
	private void showBigImage(String url) {
		// A new dialog and image view are made for each tap and nothing is kept, so every opening
		// asks Glide for the image again.
		final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		ImageView imageView = new ImageView(mContext);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Tapping anywhere on the picture closes the dialog.
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		Glide.with(mContext).load(url).error(R.drawable.icon_fail).into(imageView);
		dialog.show();
	}
}
