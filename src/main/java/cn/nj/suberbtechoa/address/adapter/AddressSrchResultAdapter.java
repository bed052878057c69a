/*
 * Binds search-result rows, each a map of string fields keyed like "usr_name", into list items
 * showing avatar, name, department and phone. getView reuses recycled rows through ViewHolder,
 * then reattaches call, SMS and long-press listeners that capture the current row's values. The
 * TYPE string given at construction hides the call and message icons for "KAOQINSEARCH" and "CHAT"
 * searches. Long-press editing is handed back to the hosting activity, which decides whether the
 * user is an admin and opens the edit dialog.
 */
package cn.nj.suberbtechoa.address.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.address.AddressSrchResultActivity;
import cn.nj.suberbtechoa.widget.CircleImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;
import java.util.Map;

public class AddressSrchResultAdapter extends BaseAdapter {
	private List<Map<String, String>> list;
	private AddressSrchResultActivity mContext;
	private String TYPE;

	public AddressSrchResultAdapter(Context context,
			List<Map<String, String>> list, String TYPE) {
		// The context must be an AddressSrchResultActivity because the long-press handler calls
		// its IsAdmin and DialogEdit; any other Context makes this cast throw ClassCastException.
		this.mContext = (AddressSrchResultActivity) context;
		this.list = list;
		this.TYPE = TYPE;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the ListView shows no rows instead of failing.
		return null != list ? list.size() : 0;
	}

	@Override
	public Map<String, String> getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only a fresh inflation looks up child views; a recycled row returns the holder stored in
		// its tag, which avoids repeated findViewById calls.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_list_address_srch_result, parent, false);
			holder = new ViewHolder();

			holder.txtUsrName = (TextView) convertView
					.findViewById(R.id.contact_list_item_name);
			holder.txtUsrDept = (TextView) convertView
					.findViewById(R.id.cpntact_list_item_dept);
			holder.txtUsrPhone = (TextView) convertView
					.findViewById(R.id.cpntact_list_item_state);

			holder.ivTel = (ImageView) convertView.findViewById(R.id.iv_tel);
			holder.ivMsg = (ImageView) convertView
					.findViewById(R.id.iv_short_message);

			holder.icon = (CircleImageView) convertView
					.findViewById(R.id.icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final String usrCode = list.get(position).get("usr_code");
		final String usrName = list.get(position).get("usr_name");
		final String usrDept = list.get(position).get("usr_dept");
		final String tel = list.get(position).get("usr_phone");
		final String beizhu = list.get(position).get("usr_beizhu");
		String img = list.get(position).get("usr_img");

		// The image URL is the server base path plus the row's usr_img value; any load failure
		// falls back to the default head icon, and ALL caches both the source and the resized
		// images on disk.
		Glide.with(mContext).load(ContentLink.URL_PATH+img)
				.error(R.drawable.default_head_icon).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.icon);
		holder.txtUsrName.setText(usrName);
		holder.txtUsrDept.setText(usrDept);
		holder.txtUsrPhone.setText(tel);

		/**
		 * “考勤本地查询”或者“聊天”的时候将打电话或者发短信的按钮隐藏
		 */
		if ("KAOQINSEARCH".equals(TYPE) || "CHAT".equals(TYPE)) {
			holder.ivTel.setVisibility(View.INVISIBLE);
			holder.ivMsg.setVisibility(View.INVISIBLE);
		}

		/**
		 * 管理员的长按事件
		 */
		holder.txtUsrPhone
				.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						// The values passed on were captured for this row, so the dialog edits the
						// row that was pressed even after views are recycled.
						if (mContext.IsAdmin()) {
							mContext.DialogEdit(usrCode, usrName, usrDept, tel,beizhu);
						}
						// Returning false leaves the long press unconsumed.
						return false;
					}
				});

		/**
		 * 打电话的点击事件
		 */
		holder.ivTel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The literal text "null" and an empty string both mean there is no number, so the
				// tap does nothing.
				if (tel.equalsIgnoreCase("null") || tel.equalsIgnoreCase("")) {

				} else {
					Intent intent = new Intent();
					// ACTION_DIAL only opens the dialer with the number filled in; the user still
					// confirms the call.
					intent.setAction("android.intent.action.DIAL");
					intent.setData(Uri.parse("tel:" + tel));
					mContext.startActivity(intent);
				}
			}
		});

		/**
		 * 发短信的点击事件
		 */
		holder.ivMsg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (tel.equalsIgnoreCase("null") || tel.equalsIgnoreCase("")) {

				} else {
					Intent intent = new Intent();
					// SENDTO with an smsto: URI opens a messaging app addressed to this number.
					intent.setAction("android.intent.action.SENDTO");
					intent.setData(Uri.parse("smsto:" + tel));
					mContext.startActivity(intent);
				}
			}
		});
		return convertView;
	}

	class ViewHolder {
		TextView txtUsrName,txtUsrDept,txtUsrPhone;
		ImageView ivTel,ivMsg;
		CircleImageView icon;
	}

}
