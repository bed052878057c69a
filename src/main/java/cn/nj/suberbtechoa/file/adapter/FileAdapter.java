/*
 * Backs a list of file entries, with one row per entry showing its name, a download button, an
 * open button and a delete icon. A row counts as downloaded when a file with the entry's base name
 * exists under PathUtil.appDownPath. The isDo flag puts rows in delete mode. Download and open
 * clicks go to a FileDownLoad built over the same list and this adapter. A delete removes the
 * entry from the list and refreshes every row.
 */
package cn.nj.suberbtechoa.file.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.file.FileDownLoad;
import cn.nj.suberbtechoa.model.Filepaths;
import cn.nj.suberbtechoa.utils.PathUtil;

import java.io.File;
import java.util.List;

/**
 * 文件适配器
 * @ClassName: FileAdapter
 */
public class FileAdapter extends BaseAdapter {
	
	private Context mContext;
	private List<Filepaths> list;
	/**
	 * Delete mode flag; isDo(boolean) does not refresh, so only rows bound after the change
	 * reflect it.
	 */
	private boolean isDo;
    private FileDownLoad fileDownload;

	public FileAdapter(Context context, List<Filepaths> list,boolean isDo) {
		mContext = context;
		this.list = list;
		this.isDo = isDo;
		// The downloader gets this list and adapter, so it resolves the positions passed from row
		// clicks against the rows shown here.
		fileDownload = new FileDownLoad(context, list,this);
	}

	public void isDo(boolean isDo){
		this.isDo = isDo;
	}
	
	@Override
	public int getCount() {
		// A null list yields zero rows, so getItem and getView are not asked for it.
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
		// Views are inflated and looked up only for a new row; recycled rows reuse the ViewHolder
		// kept in the tag.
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
		
		// Listeners are reattached on every bind, so a recycled row never keeps the previous
		// entry's position.
		holder.iv_del.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This is the position captured at bind time; notifyDataSetChanged rebinds every
				// row, so later deletes use the shifted positions.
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
		
		//使用打开 打开下载的文件
		holder.rllOpen.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				fileDownload.OpenDownFile(strFileName);
			}
		});
		
		// Only the last path component is used, e.g. a name of docs/plan.doc is looked for as
		// appDownPath/plan.doc.
		String strTmpFilePath = PathUtil.appDownPath + "/" + new File(strFileName).getName();
		File tmpFile = new File(strTmpFilePath);

		if(!tmpFile.exists()){
			//未下载
			holder.txtDownload.setTextSize(14);
			holder.txtDownload.setPadding(10, 10, 10, 10);
			holder.txtDownload.setText("下载");
			holder.rllOpen.setVisibility(View.INVISIBLE);
		} else {
			//已下载
			holder.txtDownload.setTextSize(10);
			holder.txtDownload.setPadding(0, 14, 0, 14);
			holder.txtDownload.setText("重新下载");
			holder.rllOpen.setVisibility(View.VISIBLE);
		}

		// This runs after the download-state block, so in edit mode its rllOpen visibility
		// replaces the one set there.
		if(isDo){
			holder.iv_del.setVisibility(View.VISIBLE);
			holder.rllOpen.setVisibility(View.INVISIBLE);
			holder.rllDownload.setVisibility(View.INVISIBLE);
		}else{
			holder.iv_del.setVisibility(View.GONE);
			// The existence check is repeated so a recycled row leaving delete mode gets its open
			// button back only when a local copy exists.
			holder.rllOpen.setVisibility(tmpFile.exists() ? View.VISIBLE : View.INVISIBLE);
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
