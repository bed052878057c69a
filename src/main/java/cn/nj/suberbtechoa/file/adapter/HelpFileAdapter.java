/*
 * Backs a list of help file entries with the same row layout, delete mode and download-folder
 * check as FileAdapter. Download clicks and non-pdf opens go to a HelperFileDownLoad built over
 * the same list and this adapter. The open button acts differently. It starts a download when no
 * local copy exists. For a pdf entry it opens UserManualActivity with the local path instead of
 * using the downloader's opener.
 */
package cn.nj.suberbtechoa.file.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.file.HelperFileDownLoad;
import cn.nj.suberbtechoa.model.Filepaths;
import cn.nj.suberbtechoa.my.UserManualActivity;
import cn.nj.suberbtechoa.utils.PathUtil;

import java.io.File;
import java.util.List;

/**
 * 帮助文件
 * @ClassName: HelpFileAdapter
 */
public class HelpFileAdapter extends BaseAdapter {
	
	private Context mContext;
	private List<Filepaths> list;
	/**
	 * Delete mode flag; isDo(boolean) does not refresh, so only rows bound after the change
	 * reflect it.
	 */
	private boolean isDo;

    private HelperFileDownLoad fileDownload;

	public HelpFileAdapter(Context context, List<Filepaths> list, boolean isDo) {
		mContext = context;
		this.list = list;
		this.isDo = isDo;
		fileDownload = new HelperFileDownLoad(context, list,this);
	}

	public void isDo(boolean isDo){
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

	@SuppressLint("SimpleDateFormat")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are inflated only for new rows; recycled rows reuse the ViewHolder from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_fileitem_upload, parent, false);
			holder = new ViewHolder();
			holder.txtFileName = (TextView) convertView.findViewById(R.id.txt_file_name);
			holder.rllOpen = (RelativeLayout) convertView.findViewById(R.id.rll_open);
			holder.rllDownload = (RelativeLayout) convertView.findViewById(R.id.rll_download);
			holder.txtDownload = (TextView) convertView.findViewById(R.id.tv_download);
		    holder.iv_del = (ImageView) convertView.findViewById(R.id.iv_del);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final Filepaths filePath = list.get(position);
		
		// Reattached on each bind so a recycled row deletes its current entry;
		// notifyDataSetChanged rebinds the rows so later positions stay in step.
		holder.iv_del.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				list.remove(position);
				notifyDataSetChanged();
			}
		});
		
		final String strFileName = filePath.getFile_name();
		holder.txtFileName.setText(strFileName);
		
		//下载
		holder.rllDownload.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				fileDownload.start(position);
			}
		});
		
		// The entry's base name is looked up in the download folder, e.g. manual/guide.pdf is
		// expected at appDownPath/guide.pdf.
		String strTmpFilePath = PathUtil.appDownPath + "/" + new File(strFileName).getName();
		
		// exists() is called again when the open button is clicked. A download that finishes after
		// binding is then opened rather than fetched again.
		final File tmpFile = new File(strTmpFilePath);
		
		
		//使用打开 打开下载的文件
		holder.rllOpen.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!tmpFile.exists()){
					fileDownload.start(position);
				}else{
					// The type is compared ignoring case, so PDF and pdf both go to the in-app
					// viewer. The filePath extra carries the local copy's path, not the entry's
					// name.
					if("pdf".equalsIgnoreCase(filePath.getType())){
						Intent intent = new Intent(mContext, UserManualActivity.class);
						intent.putExtra("filePath", strTmpFilePath);
						mContext.startActivity(intent);
					}else{
						fileDownload.OpenDownFile(strFileName);
					}
				}
			}
		});

		if(!tmpFile.exists()){
			//未下载
			holder.txtDownload.setTextSize(14);
			holder.txtDownload.setPadding(10, 10, 10, 10);
			holder.txtDownload.setText("下载");
			// Outside delete mode this is overridden below, so the open button still shows without
			// a local copy and then acts as a download button.
			holder.rllOpen.setVisibility(View.INVISIBLE);
		} else {
			//已下载
			holder.txtDownload.setTextSize(10);
			holder.txtDownload.setPadding(0, 14, 0, 14);
			holder.txtDownload.setText("重新下载");
			holder.rllOpen.setVisibility(View.VISIBLE);
		}

		if(isDo){
			holder.iv_del.setVisibility(View.VISIBLE);
			holder.rllOpen.setVisibility(View.INVISIBLE);
			holder.rllDownload.setVisibility(View.INVISIBLE);
		}else{
			holder.iv_del.setVisibility(View.GONE);
			// Unlike in FileAdapter, this is visible whether or not the file exists, because the
			// click handler covers the missing case.
			holder.rllOpen.setVisibility(View.VISIBLE);
			holder.rllDownload.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	/**
	 * Caches a row's child views so findViewById runs once per inflated row.
	 */
	class ViewHolder {
		TextView txtFileName;
		TextView txtDownload;
		RelativeLayout rllOpen;
		RelativeLayout rllDownload;
		ImageView iv_del;
	}
}
