/*
 * Renders notice records, each a map of notice_* string keys, as list rows that show a read dot, a
 * type label, a time, an audience and HTML content. Row views are reused through a
 * ViewHolder_Detail stored as the view tag, and setList swaps the backing list without notifying.
 * The key names match the maps NoticeFragment builds from the server response.
 */
package cn.nj.suberbtechoa.notice.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;

import java.util.List;
import java.util.Map;

public class NoticeListAdapter2 extends BaseAdapter {

	private Context mContext;
	private List<Map<String, String>> list;
	private int mPos = -1;

	public NoticeListAdapter2(Context context, List<Map<String, String>> list) {
		this.mContext = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	public void setList(List<Map<String, String>> list) {
		this.list = list;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private void setIsRead(int pos) {
		this.mPos = pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder_Detail holder = new ViewHolder_Detail();
		ViewHolder_Type holder2 = new ViewHolder_Type();
		if (convertView == null) {
			// The row is inflated against parent without attaching, so it keeps the layout params
			// declared in its XML.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_notice, parent, false);
			holder.vDot = convertView.findViewById(R.id.read_dot);
			holder.txtType = (TextView) convertView.findViewById(R.id.txt_type);
			holder.txtTime = (TextView) convertView.findViewById(R.id.txt_time);
			holder.txtObj = (TextView) convertView.findViewById(R.id.txt_obj);
			holder.txtCnt = (TextView) convertView.findViewById(R.id.tv_content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder_Detail) convertView.getTag();
		}
		
		String strType = list.get(position).get("notice_type");
		// Codes "01" to "05" are replaced by their Chinese labels, and any other value, including
		// an empty string, is shown as it is. A null value would throw here.
		if (strType.equalsIgnoreCase("01")) {
			strType = "全员公告";
		} else if (strType.equalsIgnoreCase("02")) {
			strType = "会议通知";
		} else if (strType.equalsIgnoreCase("03")) {
			strType = "人事通告";
		} else if (strType.equalsIgnoreCase("04")) {
			strType = "行政公告";
		} else if (strType.equalsIgnoreCase("05")) {
			strType = "其它公告";
		}
		String strReaded = list.get(position).get("notice_readed");
		// "0" shows the unread dot and "1" hides it; any other value leaves the dot as the reused
		// row last had it.
		if (strReaded.equalsIgnoreCase("0")) {
			holder.vDot.setVisibility(View.VISIBLE);
		} else if (strReaded.equalsIgnoreCase("1")) {
			holder.vDot.setVisibility(View.GONE);
		}
		holder.txtType.setText(strType);

		// The first five characters of the time string are dropped, so the value must be at least
		// five characters long or substring throws. For example, "abcdefgh" becomes "fgh".
		String strTime = list.get(position).get("notice_time").substring(5);
		holder.txtTime.setText(strTime);

		String strNoticeObj = list.get(position).get("notice_object");
		holder.txtObj.setText(strNoticeObj);

		// Newlines become <br> because Html.fromHtml treats a raw newline as plain whitespace,
		// which would merge the lines.
		String strContent = list.get(position).get("notice_content").replace("\n", "<br>");
		holder.txtCnt.setText(Html.fromHtml(strContent));
				
		return convertView;
	}

	class ViewHolder_Detail {
		View vDot;
		TextView txtType;
		TextView txtTime;
		TextView txtObj;
		TextView txtCnt;
	}
	
	class ViewHolder_Type{
		ImageView img_head;//头像
		TextView img_point;//红点
		TextView name;
		TextView content;
	}
}
