/*
 * Renders a contacts list of UserInfo rows in which three kinds of entry rows are recognised by
 * their name: the "组织架构" and "星标同事" entries, and the company whose name matches the enterprise
 * info stored in shared preferences. Those rows get a fixed icon and no call or message buttons;
 * every other row is an employee with avatar, working-status label and dial or SMS actions.
 * Employee rows use the SectionIndexer methods, where a section is the character code of the
 * uppercased first pinyin letter, so a letter header appears only above the first employee with
 * that letter. updateListView swaps the backing list and refreshes the view.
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
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.EnterpriceInfo;
import cn.nj.suberbtechoa.model.UserInfo;
import cn.nj.suberbtechoa.utils.SharedPerferenceUtil;
import cn.nj.suberbtechoa.widget.CircleImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

/**
 * 分组的适配器
 */
public class SortAdapter extends BaseAdapter implements SectionIndexer {
	private List<UserInfo> list = null;
	private Context mContext;
	/**
	 * When false, no employee row shows a letter header.
	 */
	private boolean isShow;

	public SortAdapter(Context mContext, List<UserInfo> list, boolean isShow) {
		this.mContext = mContext;
		this.list = list;
		this.isShow = isShow;
	}

	/**
	 * 当ListView数据发生变化时,调用此方法来更新ListView
	 * 
	 * @param list
	 */
	public void updateListView(List<UserInfo> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	public int getCount() {
		return this.list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View view, ViewGroup parent) {
		UserInfo mContent = list.get(position);
		ViewHolder viewHolder;
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(
					R.layout.item_address_contact, null);

			viewHolder.iv_lv_item_head = (CircleImageView) view.findViewById(R.id.iv_lv_item_head);
			viewHolder.tvTitle = (TextView) view.findViewById(R.id.tv_lv_item_name);
			viewHolder.arrowRight = (ImageView) view.findViewById(R.id.arrow_right);

			viewHolder.ivTel = (ImageView) view.findViewById(R.id.iv_tel);
			viewHolder.ivMsg = (ImageView) view.findViewById(R.id.iv_short_message);
			viewHolder.status = (TextView) view.findViewById(R.id.status);
			view.setTag(viewHolder);

			viewHolder.tvLetter = (TextView) view.findViewById(R.id.tv_lv_item_tag);

		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		final UserInfo userInfo = list.get(position);
		// 企业名称
		EnterpriceInfo info = (EnterpriceInfo) SharedPerferenceUtil
				.readObject(mContext, SharedPerferenceUtil.QIYEINFO,
						SharedPerferenceUtil.QIYEINFO_OBJ);
		// 部门的图片

		if ("组织架构".equals(userInfo.getName())) {
			viewHolder.status.setText("");
			viewHolder.ivTel.setVisibility(View.GONE);
			viewHolder.ivMsg.setVisibility(View.GONE);
			viewHolder.arrowRight.setVisibility(View.VISIBLE);
			viewHolder.tvLetter.setVisibility(View.GONE);
			viewHolder.tvTitle.setText(userInfo.getName());
			Glide.with(mContext).load(R.drawable.icon_tongxunlu_bumeng)
					.diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.iv_lv_item_head);
		// 星标同事的图片
		} else if ("星标同事".equals(userInfo.getName())) {
			viewHolder.status.setText("");
			viewHolder.ivTel.setVisibility(View.GONE);
			viewHolder.ivMsg.setVisibility(View.GONE);
			viewHolder.arrowRight.setVisibility(View.VISIBLE);
			viewHolder.tvLetter.setVisibility(View.GONE);
			viewHolder.tvTitle.setText(userInfo.getName());
			Glide.with(mContext).load(R.drawable.icon_tongxunlu_shoucang)
					.diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.iv_lv_item_head);
		// 公司图片
		} else if (info.getEnterpriseName().equals(userInfo.getName())) {
			viewHolder.status.setText("");
			viewHolder.ivTel.setVisibility(View.GONE);
			viewHolder.ivMsg.setVisibility(View.GONE);
			viewHolder.arrowRight.setVisibility(View.GONE);
			viewHolder.tvLetter.setVisibility(View.GONE);
			viewHolder.tvTitle.setText(userInfo.getName());//公司名字
			Glide.with(mContext).load(R.drawable.icon_tongxunlu_gongsi)
					.diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.iv_lv_item_head);
			// 员工图片
		} else {
			viewHolder.ivTel.setVisibility(View.VISIBLE);
			viewHolder.ivMsg.setVisibility(View.VISIBLE);
			viewHolder.arrowRight.setVisibility(View.GONE);

			// Worked case: rows 3 "li", 4 "liu" and 5 "wang" give position 4 the section 'L' (76),
			// whose first position is 3, so no header is shown; position 5 gives 'W' (87) with
			// first position 5, so the header "W" is shown.
			int section = getSectionForPosition(position);
			int first = getPositionForSection(section);
			if (isShow && position == first) {
				viewHolder.tvLetter.setVisibility(View.VISIBLE);
				// Any exception while taking the first letter leaves the header blank instead of
				// failing the bind.
				try {
					// 显示A B C D...
					viewHolder.tvLetter.setText(mContent.getFirstPinyin()
							.toUpperCase().substring(0, 1));
				} catch (Exception e) {
					viewHolder.tvLetter.setText("");
				}
			} else {
				viewHolder.tvLetter.setVisibility(View.GONE);
			}
			// Status codes are compared case-insensitively: "01" is leave, "03" a business trip
			// and "08" out of office; any other value or null clears the label, so recycled rows
			// show no stale text.
			if (userInfo.getWorkingStatus() != null) {
				if (userInfo.getWorkingStatus().equalsIgnoreCase("01")) {
					viewHolder.status.setText("（请假中~）");
				} else if (userInfo.getWorkingStatus().equalsIgnoreCase("03")) {
					viewHolder.status.setText("（出差中~）");
				} else if (userInfo.getWorkingStatus().equalsIgnoreCase("08")) {
					viewHolder.status.setText("（外出中~）");
				} else {
					viewHolder.status.setText("");
				}
			} else {
				viewHolder.status.setText("");
			}
			// 员工名字
			viewHolder.tvTitle.setText(userInfo.getName());
			Glide.with(mContext).load(ContentLink.URL_PATH+userInfo.getPicture())
					.error(R.drawable.default_head_icon).diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.iv_lv_item_head);

			/**
			 * 打电话的点击事件
			 */
			viewHolder.ivTel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The telephone is read when the tap happens; the text "null" or an empty
					// string means there is no number, and the tap is ignored.
					if (userInfo.getTelephone().equalsIgnoreCase("null")
							|| userInfo.getTelephone().equalsIgnoreCase("")) {

					} else {
						Intent intent = new Intent();
						// ACTION_DIAL only opens the dialer with the number filled in; the user
						// still confirms the call.
						intent.setAction("android.intent.action.DIAL");
						intent.setData(Uri.parse("tel:"
								+ userInfo.getTelephone()));
						mContext.startActivity(intent);
					}
				}
			});

			/**
			 * 发短信的点击事件
			 */
			viewHolder.ivMsg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (userInfo.getTelephone().equalsIgnoreCase("null")
							|| userInfo.getTelephone().equalsIgnoreCase("")) {

					} else {
						Intent intent = new Intent();
						// SENDTO with an smsto: URI opens a messaging app addressed to this
						// employee.
						intent.setAction("android.intent.action.SENDTO");
						intent.setData(Uri.parse("smsto:"
								+ userInfo.getTelephone()));
						mContext.startActivity(intent);
					}
				}
			});
		}

		return view;

	}

	final static class ViewHolder {
		TextView tvLetter;
		// 手机头像的图片
		CircleImageView iv_lv_item_head;
		// 员工姓名
		TextView tvTitle;
		// 右边的箭头图片
		ImageView arrowRight;
		// 状态
		TextView status;
		// 打电话
		ImageView ivTel;
		// 发短信
		ImageView ivMsg;
	}

	/**
	 * 根据ListView的当前位置获取分类的首字母的Char ascii值
	 */
	public int getSectionForPosition(int position) {
		// Returns the character code, not a section index; for example a first pinyin of "zhang"
		// gives 'Z', which is 90.
		return list.get(position).getFirstPinyin().toUpperCase().charAt(0);
	}

	/**
	 * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
	 */
	public int getPositionForSection(int section) {
		// The scan starts at index 3, so positions 0 to 2 are never returned. The first later row
		// whose uppercased first letter equals the section wins, and -1 means no row matched.
		for (int i = 3; i < getCount(); i++) {
			String sortStr = list.get(i).getFirstPinyin();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public Object[] getSections() {
		// No section array is returned; sections exist only as the character codes used by the two
		// methods above.
		return null;
	}
}
