/*
 * Fills each row of a list with one application record, taken from a list of string maps that is
 * stored by reference and not copied. getView inflates item_list_apply only when it is not handed
 * a reused row, and keeps the row's child views in a ViewHolder stored as the row's tag. It then
 * reads the record's keys to set the name and department line, the time, the type, a status icon
 * loaded through Glide, the content, and an unread dot. getCount treats a null list as empty.
 */
package cn.nj.suberbtechoa.apply.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;
import java.util.Map;

public class ApplyListAdapter extends BaseAdapter {
	private Context mContext;
	private List<Map<String, String>> list;

	public ApplyListAdapter(Context context, List<Map<String, String>> list) {
		this.mContext = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list reports zero rows, so the list shows nothing.
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the ID, so IDs follow row order and do not identify records.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The list can hand back a row it showed earlier. A new row is inflated with the parent so
		// its layout params resolve, but with attachToRoot false because the list adds the row
		// itself.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_list_apply, parent, false);
			holder = new ViewHolder();
			holder.ivStatus = (ImageView) convertView
					.findViewById(R.id.iv_apply_status_img);
			holder.ivStatus2 = (ImageView) convertView
					.findViewById(R.id.iv_apply_status_img2);
			holder.iv_apply_status_type = (ImageView) convertView
					.findViewById(R.id.iv_apply_status_type);
			holder.txtNameAndDept = (TextView) convertView
					.findViewById(R.id.txt_name_dept);
			holder.txtTime = (TextView) convertView.findViewById(R.id.txt_time);
			holder.txtType = (TextView) convertView.findViewById(R.id.txt_type);
			holder.txtCnt = (TextView) convertView
					.findViewById(R.id.txt_content);
			holder.read_dot = convertView.findViewById(R.id.read_dot);
			// The tag lets a reused row skip the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String strTime = list.get(position).get("apply_time");
		String strDept = list.get(position).get("apply_dept");
		String strName = list.get(position).get("apply_name");
		String s = list.get(position).get("sended");
		String readed = list.get(position).get("readed");

		// Only the exact string "0" shows the dot; any other value, or a missing key, hides it.
		// Both branches set visibility because a reused row keeps its last state.
		if ("0".equals(readed)) {
			holder.read_dot.setVisibility(View.VISIBLE);
		} else {
			holder.read_dot.setVisibility(View.GONE);
		}

		// For example, name "Li" and department "Sales" give "Li  Sales" with two spaces. A
		// missing key shows the text "null".
		String tmp = "" + strName + "  " + strDept;
		holder.txtNameAndDept.setText(tmp);// 姓名 部门

		holder.txtTime.setText(strTime);

		String strType = list.get(position).get("apply_type");
		strType = Dictionary.getShenQingNameByCode(strType);

		String strStatus = list.get(position).get("apply_status");

		// Only the leave type named by this literal gets leaveApplyType added after a hyphen;
		// every other type shows just its name.
		if ("请假申请".equalsIgnoreCase(strType)) {

			holder.txtType.setText("类型: " + strType + "-"
					+ list.get(position).get("leaveApplyType"));

		} else {
			holder.txtType.setText("类型: " + strType);

		}

		// Status codes "0" to "5" each pick their own drawable, and any other code shows
		// ic_launcher. icon_fail shows if a load fails.
		if (strStatus.equalsIgnoreCase("0")) {
			Glide.with(mContext)
					.load(R.drawable.icon_apply_unapprovaled)
					.error(R.drawable.icon_fail)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.into(holder.ivStatus);
		} else if (strStatus.equalsIgnoreCase("1")) {
			Glide.with(mContext)
					.load(R.drawable.icon_apply_passed)
					.error(R.drawable.icon_fail)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.into(holder.ivStatus);
		} else if (strStatus.equalsIgnoreCase("2")) {
			Glide.with(mContext)
					.load(R.drawable.icon_apply_refuse)
					.error(R.drawable.icon_fail)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.into(holder.ivStatus);
		} else if (strStatus.equalsIgnoreCase("3")) {
			Glide.with(mContext)
					.load(R.drawable.icon_apply_reforward)
					.error(R.drawable.icon_fail)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.into(holder.ivStatus);
		} else if (strStatus.equalsIgnoreCase("4")) {
			Glide.with(mContext)
					.load(R.drawable.icon_archives_apply)
					.error(R.drawable.icon_fail)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.into(holder.ivStatus);
		} else if (strStatus.equalsIgnoreCase("5")) {
			Glide.with(mContext)
					.load(R.drawable.huizhi)
					.error(R.drawable.icon_fail)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.into(holder.ivStatus);
		} else {
			Glide.with(mContext)
					.load(R.drawable.ic_launcher)
					.error(R.drawable.icon_fail)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.into(holder.ivStatus);
		}

		String strCnt = list.get(position).get("apply_content");
		// Raw newlines would collapse like spaces when parsed as HTML, so they become <br/> first.
		strCnt = strCnt.replace("\n", "<br/>");
		// Adding the parsed Spanned to a String calls its toString, so the row shows the parsed
		// text without spans.
		holder.txtCnt.setText("内容: " + Html.fromHtml(strCnt));
		return convertView;
	}

	class ViewHolder {
		ImageView ivStatus, ivStatus2;
		ImageView iv_apply_status_type;
		TextView txtNameAndDept;
		TextView txtTime;
		TextView txtType;
		TextView txtCnt;
		View read_dot;
	}
}
