/*
 * Feeds a grid of share targets, one ShareTypeItem per cell, showing its icon resource and its
 * label. Views are reused through a ViewHolder. The first inflation stores the two child views in
 * the view's tag, and a recycled view gets them back from the tag instead of searching again.
 */
package cn.nj.suberbtechoa.my.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.ShareTypeItem;

import java.util.List;

/**
 * 分享方式宫格：图标和名称
 */
public class ShareTypeAdapter extends BaseAdapter {
    private Context mContext;
    private List<ShareTypeItem> list;

    public ShareTypeAdapter(Context mContext, List<ShareTypeItem> list) {
        this.mContext = mContext;
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list reports zero items, so the grid stays empty and never asks for a cell.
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
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_share_type, parent, false);
            holder = new ViewHolder();
            holder.iv_share_type = (ImageView) convertView.findViewById(R.id.iv_share_type);
            holder.tv_share_type = (TextView) convertView.findViewById(R.id.tv_share_type);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Both the icon and the text are set on every call, because a recycled view still shows
        // the previous item until overwritten.
        holder.iv_share_type.setImageResource(list.get(position).shareTypeImg);
        holder.tv_share_type.setText(list.get(position).shareTypeText);
        return convertView;
    }

    class ViewHolder {
        ImageView iv_share_type;
        TextView tv_share_type;
    }
}
