/*
 * Lists camera groups by name and shows a checked checkbox only on the row at selectPos, hiding it
 * on every other row. Clicking that checkbox reads the row position stored in its tag and returns
 * the group's name and id to the hosting Activity as a result. It then records the selection,
 * refreshes the list and finishes the Activity.
 */
package cn.nj.suberbtechoa.camera.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.CameraTitle;

import java.util.List;

public class CameraGroupAdapter extends BaseAdapter{

	private Activity mContext = null;
	List<CameraTitle> mCameraTitleList;
	private int selectPos = 0;
	/**
	 * Result code passed to setResult, letting the caller tell this result apart.
	 */
	int resultCode = 10001;
	
	public CameraGroupAdapter(Activity context,List<CameraTitle> cameraTitleList){
		mContext = context;
		mCameraTitleList = cameraTitleList;
	}

	@Override
	public int getCount() {
		return mCameraTitleList.size();
	}

	@Override
	public Object getItem(int position) {
		return mCameraTitleList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot distinguish rows.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder;
		// A view is inflated only when none is recycled, and its holder is cached in the view's
		// tag for reuse.
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_choose_camera_group, null);
			viewHolder.tv_group_name = (TextView) convertView.findViewById(R.id.tv_group_name);
			viewHolder.chb_group_select = (CheckBox) convertView.findViewById(R.id.chb_group_select);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// 复用的视图也要更新当前位置
		viewHolder.chb_group_select.setTag(Integer.valueOf(position));
		
		viewHolder.tv_group_name.setText(mCameraTitleList.get(position).getGroupName());
		
		viewHolder.chb_group_select.setOnClickListener(mOnClickListener);
		//刷新界面时调用;
		if(position == selectPos){
			viewHolder.chb_group_select.setChecked(true);
			viewHolder.chb_group_select.setVisibility(View.VISIBLE);
		}else{
			viewHolder.chb_group_select.setChecked(false);
			viewHolder.chb_group_select.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	private class ViewHolder{
		TextView tv_group_name;
		CheckBox chb_group_select;
	}
	
	//触发事件
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

			switch(v.getId()){
			case R.id.chb_group_select:
				
				// The tag holds the Integer position set in getView, so the cast depends on that
				// step.
				String groupName = mCameraTitleList.get((Integer)v.getTag()).getGroupName();//获取分组名称;
				String groupId = mCameraTitleList.get((Integer)v.getTag()).getPkId();//获取分组ID;
				
				Intent mIntent = new Intent();
				mIntent.putExtra("groupName", groupName);
				mIntent.putExtra("groupId", groupId);
				// The result is set before finish so the caller receives it.
				mContext.setResult(resultCode, mIntent);
				
				//默认情况下，位置是0
				setSelectItem((Integer)v.getTag());
				notifyDataSetChanged();
				mContext.finish();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Only stores the index; the list redraws after notifyDataSetChanged, as the click handler
	 * does.
	 */
	public void setSelectItem(int i){
		selectPos = i;
	}

}
