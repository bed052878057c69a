/*
 * Binds file rows to list items that show a file name with open and download controls, and hands
 * both actions back to the hosting ProductDetailActivity. Each row is a map holding "file_name",
 * "file_path" and "file_download"; the last one picks the download button's label.
 */
package cn.nj.suberbtechoa.product.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.product.ProductDetailActivity;

import java.util.List;
import java.util.Map;

public class DocumentListAdapter extends BaseAdapter {
	private List<Map<String, String>> list;
	private ProductDetailActivity mContext;

	public DocumentListAdapter(Context context, List<Map<String, String>> list) {
		// The context must be a ProductDetailActivity, because the cast throws ClassCastException
		// for any other context.
		this.mContext = (ProductDetailActivity) context;
		this.list = list;
	}
 
	@Override
	public int getCount() {
		return list != null ? list.size() : 0;// 如果 list 不为空，就返回 list 的长度，否则就返回 0
	}

	@Override
	public Object getItem(int position) {
		// Returns the row map itself; the position must be within the list.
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
		// Views are inflated only when there is none to recycle, and the found children are cached
		// in the tag for reuse.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_file_download, parent, false);
			holder = new ViewHolder();
			holder.txtFileName = (TextView) convertView.findViewById(R.id.txt_file_name);
			holder.rllOpen = (RelativeLayout) convertView.findViewById(R.id.rll_open);
			holder.rllDownload = (RelativeLayout) convertView.findViewById(R.id.rll_download);
			holder.txtDownload = (TextView) convertView.findViewById(R.id.tv_download);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final String strFileName = list.get(position).get("file_name");
		final String strFilePath = list.get(position).get("file_path");
		final String strDownload = list.get(position).get("file_download");
		holder.txtFileName.setText(strFileName);
		// Listeners are set again on every bind, so a recycled view acts on the current row's
		// name, path and position.
		holder.rllDownload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mContext.GetDownLoadFile(strFileName, strFilePath, position);
			}
		});
		holder.rllOpen.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mContext.OpenDownFile(strFileName);
			}
		});
		// strDownload must not be null; "false" labels the button 下载 and "true" labels it 重新下载,
		// while any other value leaves the label a recycled view already had.
		if (strDownload.equalsIgnoreCase("false")) {
			holder.txtDownload.setText("下载");
		} else if (strDownload.equalsIgnoreCase("true")) {
			holder.txtDownload.setText("重新下载");
		}
		return convertView;
	}

	class ViewHolder {
		TextView txtFileName;
		RelativeLayout rllOpen;
		RelativeLayout rllDownload;
		TextView txtDownload;

	}
}
