/*
 * Binds a list of string maps to contact rows, each with an avatar, name, department and phone
 * number, plus call and message icons. Each row reads its values from the map at its position. The
 * avatar is loaded with Glide from ContentLink.URL_PATH followed by the usr_img value, with a
 * default head icon on error. When TYPE equals "KAOQINSEARCH", the call and message icons are
 * hidden. Row views are reused through a ViewHolder stored as the view's tag.
 */
package cn.nj.suberbtechoa.outsidesign.adapter;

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
import cn.nj.suberbtechoa.widget.CircleImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;
import java.util.Map;

public class OutSideAddressSrchResultAdapter extends BaseAdapter

{
	private Context mContext;
	
	/**
	 * Only ever compared with "KAOQINSEARCH", which decides whether the contact icons are shown.
	 */
	private String TYPE;

	private List<Map<String, String>> list;

	public OutSideAddressSrchResultAdapter(Context ctx , List<Map<String, String>> list,String TYPE) 
	{

		this.mContext = ctx;

		this.list = list; 
		
		this.TYPE = TYPE;

	}

	@Override
	public int getCount()
	{
		// A null list is reported as zero rows, so the list view asks for no items.
		if (list != null) 
		{
			return list.size();
		}
		return 0;
	}

	@Override
	public Map<String, String> getItem(int position) 
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder viewHolder = null;
		// The row layout is inflated and its children looked up only for a fresh view; recycled
		// views take their holder from the tag.
		if (convertView == null)
		{
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_address_srch_result, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.txtUsrName = (TextView) convertView.findViewById(R.id.contact_list_item_name);
			viewHolder.txtUsrDept = (TextView) convertView.findViewById(R.id.cpntact_list_item_dept);
			viewHolder.txtUsrPhone = (TextView) convertView.findViewById(R.id.cpntact_list_item_state);
			viewHolder.ivTel = (ImageView) convertView.findViewById(R.id.iv_tel);
			viewHolder.ivMsg = (ImageView) convertView.findViewById(R.id.iv_short_message);
			viewHolder.icon=(CircleImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(viewHolder);
		} else 
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final String usrCode = list.get(position).get("usr_code"); // 员工编号
		final String usrName = list.get(position).get("usr_name"); // 员工名称
		final String usrDept = list.get(position).get("usr_dept"); // 员工部门
		final String tel = list.get(position).get("usr_phone"); // 员工电话
		final String usrRemark = list.get(position).get("usr_beizhu");//员工备注
		String head = list.get(position).get("usr_img");//头像路径
		// The path from usr_img is appended to the base URL, and Glide caches the image at every
		// disk-cache level.
		Glide.with(mContext).load(ContentLink.URL_PATH + head).error(R.drawable.default_head_icon).diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.icon);
		viewHolder.txtUsrName.setText(usrName);
		viewHolder.txtUsrDept.setText(usrDept);
		viewHolder.txtUsrPhone.setText(tel);
		// 考勤查询时隐藏电话和短信按钮
		if ("KAOQINSEARCH".equals(TYPE))
		{
			viewHolder.ivTel.setVisibility(View.INVISIBLE);
			viewHolder.ivMsg.setVisibility(View.INVISIBLE);
		}
		// The listeners are rebuilt on every bind so that each one captures this row's tel, even
		// when the view is recycled from another position.
		viewHolder.ivTel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
					// The call is skipped when tel is empty or the literal text "null" in any
					// letter case.
					if(!tel.equalsIgnoreCase("null") && !tel.equalsIgnoreCase("") )
					{
						Intent intent = new Intent();     
			            // ACTION_DIAL opens the dialer with the number filled in; it does not
			            // place the call.
			            intent.setAction(Intent.ACTION_DIAL);      
			            intent.setData(Uri.parse("tel:" + tel));         
			            mContext.startActivity(intent);
					}
			}
		});

		viewHolder.ivMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if(!tel.equalsIgnoreCase("null") && !tel.equalsIgnoreCase("") )
				{
					Intent intent = new Intent(); 
					// ACTION_SENDTO with an smsto: URI opens a messaging app addressed to this
					// number.
					intent.setAction(Intent.ACTION_SENDTO);
					intent.setData(Uri.parse("smsto:" + tel));
					
					mContext.startActivity(intent); 
				}
			}
		});

		return convertView;
	}
	
	class ViewHolder 
	{
		TextView txtUsrDept,txtUsrName,txtUsrPhone;
		ImageView ivTel,ivMsg;
		CircleImageView icon;
	}
	
}
