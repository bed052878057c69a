/*
 * Fills each row of a list with one reader of a record: the reader's name, the create time, and
 * read or unread state. A reply section is shown only when the row's map holds reply content.
 * ReaderType is fixed when the adapter is built. When it equals Dictionary.YINZHANG, the reply
 * labels change to the 经办人 wording. Rows are reused through a ViewHolder tag, in the same way as
 * other list adapters.
 */
package cn.nj.suberbtechoa.apply.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;

import java.util.List;
import java.util.Map;

public class ReaderListAdapter extends BaseAdapter {
	private Context mContext;
	private List<Map<String, String>> list;
	/**
	 * Only its equality with Dictionary.YINZHANG matters. Any other value, null included, keeps
	 * the labels set in the layout.
	 */
	private String ReaderType;

	public ReaderListAdapter(Context context, List<Map<String, String>> list,
			String ReaderType) {
		mContext = context;
		this.list = list;
		this.ReaderType = ReaderType;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_list_reader, parent, false);
			holder = new ViewHolder();
			holder.tv_title2 = (TextView) convertView
					.findViewById(R.id.tv_title2);

			holder.txt_reply_user = (TextView) convertView
					.findViewById(R.id.txt_reply_user);
			holder.txt_reply_time = (TextView) convertView
					.findViewById(R.id.txt_reply_time);
			holder.txt_reply_content = (TextView) convertView
					.findViewById(R.id.txt_reply_content);

			holder.txtLine1 = (TextView) convertView
					.findViewById(R.id.txt_line_1);
			holder.txtLine2 = (TextView) convertView
					.findViewById(R.id.txt_line_2);
			holder.txtLine3 = (TextView) convertView
					.findViewById(R.id.txt_line_3);

			holder.txtReplyLine1 = (TextView) convertView
					.findViewById(R.id.txt_line_reply_1);
			holder.txtReplyLine2 = (TextView) convertView
					.findViewById(R.id.txt_line_reply_2);
			holder.txtReplyLine3 = (TextView) convertView
					.findViewById(R.id.txt_line_reply_3);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String strTime = list.get(position).get("create_time");
		String strPson = list.get(position).get("readerName");
		String strReaded = list.get(position).get("readed");
		// The literal text "null" becomes empty, so it goes to the read branch below.
		if (strReaded.equalsIgnoreCase("null")) {
			strReaded = "";
		}

		String strLine1 = strPson;
		String strLine3;

		// 0未阅，1已阅
		if (strReaded.equals("0")) {
			strLine3 = "未读";
		} else {
			strLine3 = "已读";
		}

		holder.txtLine1.setText(strLine1);
		holder.txtLine3.setText(strLine3);
		holder.txtLine2.setText(strTime);

		// These two layouts are looked up on every call instead of being kept in the holder.
		LinearLayout layout_reply = (LinearLayout) convertView
				.findViewById(R.id.layout_reply);
		RelativeLayout rll_cwhzTitle = (RelativeLayout) convertView
				.findViewById(R.id.rll_cwhz);
		String replyContent = list.get(position).get("replyContent");
		String s = list.get(position).get("replyStatus");
		String reply_time = list.get(position).get("reply_time");

		// Both branches set visibility because a reused row keeps its last state. For example,
		// replyContent "NULL" hides the title and the body.
		if (isNull(replyContent)) {
			rll_cwhzTitle.setVisibility(View.GONE);
			layout_reply.setVisibility(View.GONE);
		} else {
			rll_cwhzTitle.setVisibility(View.VISIBLE);
			layout_reply.setVisibility(View.VISIBLE);
		}

		// The reply texts are set even when the section is hidden. The third line repeats the
		// reader's name.
		holder.txtReplyLine1.setText(replyContent);
		holder.txtReplyLine2.setText(reply_time);
		holder.txtReplyLine3.setText(strPson);

		// Labels are only overwritten here. Since ReaderType is the same for every row of this
		// adapter, a reused row never carries labels from the other mode.
		if (Dictionary.YINZHANG.equals(ReaderType)) {

			holder.tv_title2.setText("经办人回执");
			holder.txt_reply_user.setText("经办人:");
			holder.txt_reply_time.setText("经办时间:");
			holder.txt_reply_content.setText("经办结果:");

		}

		return convertView;
	}

	class ViewHolder {
		TextView tv_title2;
		TextView txtLine1, txtLine2, txtLine3;

		TextView txt_reply_user;
		TextView txt_reply_time;
		TextView txt_reply_content;

		TextView txtReplyLine1, txtReplyLine2, txtReplyLine3;
	}

	// ---------------------校验共有方法---------------------------
	private boolean isNull(String value) {
		// True for null, for an empty string, or for "null" in any letter case, such as "NULL".
		return null == value || "".equals(value)
				|| "null".equalsIgnoreCase(value);
	}

}
