/*
 * Binds menu entries to grid cells that show an icon, a name and a count badge. For each cell,
 * getView asks getNums for a count string by the entry's menu code. It hides the badge for null,
 * empty or "0", caps numbers above 99 at "99+" and shrinks the font once the text reaches three
 * characters. One code takes its count from the constructor or setNum value, and the others read
 * the "myapproval" preferences on every bind, so a refresh needs only notifyDataSetChanged.
 */
package cn.nj.suberbtechoa.main.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.MenuModel;

import java.util.List;

/**
 * 首页/工作台菜单宫格：图标、名称和未读角标。
 * 角标：即时会话(0207)用构造时传入或 setNum 设置的未读消息数，其他模块读 "myapproval" 中 index.action 返回的个数。
 */
public class AdapterGridView extends BaseAdapter {
	private Context mContext;
	private List<MenuModel> list;
	/**
	 * Raw count string for the chat entry. It may be null or non-numeric, and getView handles
	 * both.
	 */
	private String unreadCount;

	public AdapterGridView(Context context, List<MenuModel> list, String unreadCount) {
		this.mContext = context;
		this.list = list;
		this.unreadCount = unreadCount;
	}

	/**
	 * 更新即时会话未读数并刷新
	 */
	public void setNum(String num) {
		this.unreadCount = num;
		// Redraws every visible cell, because the adapter does not track which position shows the
		// chat entry.
		notifyDataSetChanged();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_gridview_menu, parent, false);
			holder = new ViewHolder();
			holder.ivItem = (ImageView) convertView.findViewById(R.id.iv_item);
			holder.tvItem = (TextView) convertView.findViewById(R.id.tv_item);
			holder.tvBudge = (TextView) convertView.findViewById(R.id.tv_budge_nums);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MenuModel model = list.get(position);
		holder.ivItem.setImageResource(model.getMenuPic());
		holder.tvItem.setText(model.getMenuName());

		String strNums = getNums(model.getMenuCode());
		if (strNums == null || "".equals(strNums) || "0".equals(strNums)) {
			holder.tvBudge.setVisibility(View.GONE);
		} else {
			try {
				// For example, "150" parses above 99 and becomes "99+". A non-numeric string such
				// as "abc" throws, gets logged and is shown unchanged.
				if (Integer.parseInt(strNums) > 99) {
					strNums = "99+";
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			holder.tvBudge.setText(strNums);
			// Size 8 for one or two characters and 6 from three upward: "7" gets 8, "99+" gets 6.
			setTextViewSize(holder.tvBudge, strNums, 8, 6);
			holder.tvBudge.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	// 模块编号对应的未读个数
	private String getNums(String code) {
		if ("0207".equals(code)) {
			return unreadCount;
		}
		// Opened on every call, so once per bound cell. Codes not matched below fall through to an
		// empty string, which hides the badge.
		SharedPreferences sp = mContext.getSharedPreferences("myapproval", Context.MODE_PRIVATE);
		if ("0304".equals(code)) {
			return sp.getString("un_approval_nums", "");
		} else if ("0305".equals(code)) {
			return sp.getString("archives_nums", "");
		} else if ("0204".equals(code)) {
			return sp.getString("un_money_nums", "");
		} else if ("0205".equals(code)) {
			return sp.getString("money_nums", "");
		} else if ("0206".equals(code)) {
			return sp.getString("un_zichan_nums", "");
		} else if ("0201".equals(code)) {
			return sp.getString("log_nums", "");
		} else if ("0202".equals(code)) {
			return sp.getString("customer_nums", "");
		}
		return "";
	}

	/**
	 * 设置字体大小 文字达到3个字符时使用小号字体
	 */
	public static void setTextViewSize(TextView textview, String string, int BigSize, int SmallSize) {
		// Counts characters, not numeric value, so any text of three or more characters gets the
		// small size. A null string throws here.
		if (string.length() >= 3) {
			textview.setTextSize(SmallSize);
		} else {
			textview.setTextSize(BigSize);
		}
	}

	class ViewHolder {
		ImageView ivItem;
		TextView tvItem;
		TextView tvBudge;
	}
}
