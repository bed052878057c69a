/*
 * Backs a RecyclerView of camera devices. Each row shows the first camera's name (or the device
 * name), an online label and a cover image, and sends its button taps to an OnClickListener by
 * position. Callers fill the list with addItem and clearItem and must notify the adapter
 * themselves; clearAll clears and refreshes in one step. Covers download one at a time on a
 * single-thread executor created on first need, and are applied on the main looper only if the
 * ImageView's tag still holds the same URL. shutDownExecutorService stops that executor, and a
 * later bind creates a new one.
 */
package cn.nj.suberbtechoa.camera.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;

import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 监控浏览的摄像头列表：封面、名称、在线状态和预览/回放/设置/报警/删除按钮
 */
public class EZCameraListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private Context mContext = null;
	private List<EZDeviceInfo> mDeviceInfoList = null;
	/**
	 * May be null, in which case every click is ignored.
	 */
	private OnClickListener mListener;
	/** 下载封面图片的线程池 */
	private ExecutorService mExecutorService = null;
	/**
	 * Tied to the main looper so decoded bitmaps are set on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * 列表行上各按钮的点击回调，position为行位置
	 */
	public interface OnClickListener {
		void onPlayClick(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, View view, int position) throws BaseException;

		void onRemotePlayBackClick(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, View view, int position);

		void onSetDeviceClick(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, View view, int position);

		void onDeleteClick(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, View view, int position);

		void onAlarmListClick(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, View view, int position);

		void onDevicePictureClick(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, View view, int position);

		void onDeviceVideoClick(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, View view, int position);

		void onDeviceDefenceClick(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, View view, int position);
	}

	public EZCameraListAdapter(Context context) {
		mContext = context;
		mDeviceInfoList = new ArrayList<EZDeviceInfo>();
	}

	public void setOnClickListener(OnClickListener l) {
		mListener = l;
	}

	/**
	 * Only appends; the RecyclerView is not told, so callers must notify after adding.
	 */
	public void addItem(EZDeviceInfo item) {
		mDeviceInfoList.add(item);
	}

	public void clearItem() {
		mDeviceInfoList.clear();
	}

	/**
	 * 清空列表并刷新界面
	 */
	public void clearAll() {
		mDeviceInfoList.clear();
		notifyDataSetChanged();
	}

	/**
	 * Returns the live list, so changes made through it also skip notification.
	 */
	public List<EZDeviceInfo> getDeviceInfoList() {
		return mDeviceInfoList;
	}

	@Override
	public int getItemCount() {
		return mDeviceInfoList.size();
	}

	/**
	 * 关闭下载封面的线程池
	 */
	public void shutDownExecutorService() {
		if (mExecutorService != null) {
			if (!mExecutorService.isShutdown()) {
				// shutdown lets downloads already queued finish. Nulling the field makes the next
				// loadCover build a fresh executor instead of submitting to a stopped one, which
				// would throw RejectedExecutionException.
				mExecutorService.shutdown();
			}
			mExecutorService = null;
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.ezcamera_list_item, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		final ViewHolder viewHolder = (ViewHolder) holder;
		EZDeviceInfo deviceInfo = mDeviceInfoList.get(position);
		EZCameraInfo cameraInfo = null;
		// A device with no cameras falls back to the device name and the default icon.
		if (deviceInfo.getCameraInfoList() != null && deviceInfo.getCameraInfoList().size() > 0) {
			cameraInfo = deviceInfo.getCameraInfoList().get(0);
		}
		String name = cameraInfo != null ? cameraInfo.getCameraName() : null;
		if (TextUtils.isEmpty(name)) {
			name = deviceInfo.getDeviceName();
		}
		viewHolder.cameraNameTv.setText(name);
		// 1为在线，其他为离线
		viewHolder.cameraStatusTv.setText(deviceInfo.getStatus() == 1 ? "在线" : "离线");
		loadCover(viewHolder.iconIv, cameraInfo != null ? cameraInfo.getCameraCover() : null);

		// The icon and the play button both lead to onPlayClick. Each rebind attaches new
		// listeners holding the new position.
		viewHolder.iconIv.setOnClickListener(new RowClick(position));
		viewHolder.playBtn.setOnClickListener(new RowClick(position));
		viewHolder.remotePlayBackBtn.setOnClickListener(new RowClick(position));
		viewHolder.setDeviceBtn.setOnClickListener(new RowClick(position));
		viewHolder.alarmListBtn.setOnClickListener(new RowClick(position));
		viewHolder.deleteBtn.setOnClickListener(new RowClick(position));
	}

	/**
	 * 把点击分给回调，位置为绑定时的行位置
	 */
	private class RowClick implements View.OnClickListener {
		private int position;

		RowClick(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			if (mListener == null) {
				return;
			}
			int id = v.getId();
			// Only onPlayClick declares BaseException; it is logged and the tap otherwise has no
			// effect.
			if (id == R.id.item_icon || id == R.id.item_play_btn) {
				try {
					mListener.onPlayClick(EZCameraListAdapter.this, v, position);
				} catch (BaseException e) {
					e.printStackTrace();
				}
			} else if (id == R.id.tab_remoteplayback_btn) {
				mListener.onRemotePlayBackClick(EZCameraListAdapter.this, v, position);
			} else if (id == R.id.tab_setdevice_btn) {
				mListener.onSetDeviceClick(EZCameraListAdapter.this, v, position);
			} else if (id == R.id.tab_alarmlist_btn) {
				mListener.onAlarmListClick(EZCameraListAdapter.this, v, position);
			} else if (id == R.id.tab_delete_btn) {
				mListener.onDeleteClick(EZCameraListAdapter.this, v, position);
			}
		}
	}

	/**
	 * 在线程池里下载封面，下载完成时该行仍显示同一封面才设置图片
	 */
	private void loadCover(final ImageView iv, final String url) {
		// Setting the tag first marks this view as now waiting for url, so a slower download
		// started for the row's previous item fails the tag check and is dropped.
		iv.setTag(url);
		// The placeholder replaces any cover left over from the recycled row until the new one
		// arrives.
		iv.setImageResource(R.drawable.icon_list_shexiangtou);
		// A null, empty or non-http address keeps the placeholder and starts no download.
		if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
			return;
		}
		if (mExecutorService == null) {
			// With a single thread, covers download one after another in the order they were
			// submitted.
			mExecutorService = Executors.newSingleThreadExecutor();
		}
		mExecutorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					final Bitmap bitmap;
					try {
						// The 10,000 ms connect and read limits stop a stalled server from holding
						// the only worker thread indefinitely.
						conn.setConnectTimeout(10000);
						conn.setReadTimeout(10000);
						InputStream in = conn.getInputStream();
						try {
							bitmap = BitmapFactory.decodeStream(in);
						} finally {
							in.close();
						}
					} finally {
						conn.disconnect();
					}
					// decodeStream returns null for data it cannot decode, and that row keeps the
					// placeholder.
					if (bitmap != null) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// url.equals handles a null tag, so a view rebound to another
								// cover, or to none, skips this bitmap.
								if (url.equals(iv.getTag())) {
									iv.setImageBitmap(bitmap);
								}
							}
						});
					}
				} catch (Exception e) {
					// Network and decode failures are only logged, and the placeholder stays.
					e.printStackTrace();
				}
			}
		});
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		ImageView iconIv;
		TextView cameraNameTv;
		TextView cameraStatusTv;
		Button playBtn;
		Button remotePlayBackBtn;
		Button setDeviceBtn;
		Button alarmListBtn;
		Button deleteBtn;

		public ViewHolder(View itemView) {
			super(itemView);
			iconIv = (ImageView) itemView.findViewById(R.id.item_icon);
			cameraNameTv = (TextView) itemView.findViewById(R.id.camera_name_tv);
			cameraStatusTv = (TextView) itemView.findViewById(R.id.camera_status_tv);
			playBtn = (Button) itemView.findViewById(R.id.item_play_btn);
			remotePlayBackBtn = (Button) itemView.findViewById(R.id.tab_remoteplayback_btn);
			setDeviceBtn = (Button) itemView.findViewById(R.id.tab_setdevice_btn);
			alarmListBtn = (Button) itemView.findViewById(R.id.tab_alarmlist_btn);
			deleteBtn = (Button) itemView.findViewById(R.id.tab_delete_btn);
		}
	}
}
