/*
 * Shows image attachments, loading each file_path with Glide; the path is passed as an Object, so
 * it may be a local Uri or a server URL. Tapping an image opens it full screen in a dialog. When
 * isDo is true, each row also shows a delete mark that removes that entry from the list and
 * redraws. The list is held by reference, so these removals also change the caller's list.
 */
package cn.nj.suberbtechoa.file.adapter;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.Filepaths;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

/**
 * 图片附件适配器：显示缩略图，点击查看大图；可编辑时（isDo）显示删除标记，点击从列表删除
 * @ClassName: ImageAdapter
 */
public class ImageAdapter extends BaseAdapter {

	private Context mContext;
	private List<Filepaths> list;
	private boolean isDo;

	/**
	 * @param list 图片，file_path 是本地图片的 Uri 或服务器图片的地址
	 * @param isDo 是否可删除
	 */
	public ImageAdapter(Context context, List<Filepaths> list, boolean isDo) {
		mContext = context;
		this.list = list;
		this.isDo = isDo;
	}

	/**
	 * 只记下是否可删除，下次 getView（如 notifyDataSetChanged 后）生效
	 */
	public void isDo(boolean isDo) {
		this.isDo = isDo;
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are recycled through the tag holder. Every field below is set again on each call,
		// so a reused row keeps no state from its previous position.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.core_item_image, parent, false);
			holder = new ViewHolder();
			holder.ivImage = (ImageView) convertView.findViewById(R.id.core_iv_image);
			holder.ivDel = (ImageView) convertView.findViewById(R.id.core_iv_image_del);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Object path = list.get(position).getFile_path();
		Glide.with(mContext).load(path).error(R.drawable.icon_fail).diskCacheStrategy(DiskCacheStrategy.ALL)
				.into(holder.ivImage);

		// 查看大图
		holder.ivImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showBigImage(path);
			}
		});

		// 删除图片
		holder.ivDel.setVisibility(isDo ? View.VISIBLE : View.GONE);
		// The listener captures this call's position and is replaced on every getView. For
		// example, deleting position 1 of 3 images leaves 2, and notifyDataSetChanged then rebinds
		// the rows with their new positions.
		holder.ivDel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				list.remove(position);
				notifyDataSetChanged();
			}
		});
		return convertView;
	}

	/**
	 * 全屏显示一张图片，点击关闭
	 */
	private void showBigImage(Object path) {
		// Opens a full-screen black dialog with no title. The ImageView fills it and scales with
		// FIT_CENTER, and a tap anywhere on the image closes the dialog.
		final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		ImageView imageView = new ImageView(mContext);
		imageView.setBackgroundColor(mContext.getResources().getColor(R.color.core_image_preview_bg));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		Glide.with(mContext).load(path).error(R.drawable.icon_fail).into(imageView);
		dialog.show();
	}

	class ViewHolder {
		ImageView ivImage;
		ImageView ivDel;
	}
}
