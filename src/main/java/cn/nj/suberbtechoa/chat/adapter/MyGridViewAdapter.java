/*
 * Lays out a grid of chat members whose last two cells are action tiles rather than members: the
 * next-to-last shows the add icon and the last shows the delete icon. The caller's list therefore
 * needs two trailing placeholder entries. For a list of five, positions 0 to 2 show avatar and
 * name, 3 is the add tile and 4 the delete tile. Member avatars load with Glide from paths
 * relative to the server base URL.
 */
package cn.nj.suberbtechoa.chat.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.ChatMemberBean;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

/**
 * 群聊增加成员的gridview
 */

public class MyGridViewAdapter extends ArrayAdapter<ChatMemberBean> {
    private Context mContext;


    public MyGridViewAdapter(final Context context, final List<ChatMemberBean> objects) {
        super(context, 0, objects);
        mContext = context;

    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // BaseViewHolder supplies the cell view and its child lookups for this position and
        // layout.
        final BaseViewHolder viewHolder = BaseViewHolder.getViewHolder(getContext(), convertView, parent,
                R.layout.gridview_item_layout, position);
        ImageView image   = (ImageView) viewHolder.getView(R.id.image);
        ImageView addImg  = (ImageView) viewHolder.getView(R.id.addImg);
        ImageView delImg  = (ImageView) viewHolder.getView(R.id.delImg);
        TextView txtMemberName = (TextView) viewHolder.getView(R.id.tv_member_name);
        // Each branch sets visibility both ways, because a recycled cell keeps the state of
        // whatever cell it last showed.
        if(position == getCount()-2){
            addImg.setVisibility(View.VISIBLE);
        }
        else{
            addImg.setVisibility(View.GONE);
        }
        if(position == getCount()-1){
            image.setVisibility(View.GONE);
            delImg.setVisibility(View.VISIBLE);
        }else{
            image.setVisibility(View.VISIBLE);
            delImg.setVisibility(View.GONE);
            // The add tile keeps the image view visible but empty. Clearing cancels any Glide load
            // still pending on a recycled cell, which would otherwise fill the tile with a
            // member's avatar.
            if(position == (getCount()-2)){
                Glide.clear(image);
                image.setImageDrawable(null);
            }
            String strUrl = getItem(position).getMemberUrl();
            // Empty, "null" and the marker values "add_img" and "del_img" get the default employee
            // icon. The add tile itself loads nothing.
            if(strUrl.equalsIgnoreCase("")||strUrl.equalsIgnoreCase("null")||strUrl.equalsIgnoreCase("add_img")||strUrl.equalsIgnoreCase("del_img")){
                if(position != (getCount()-2)){
                    Glide.with(mContext).load(R.drawable.icon_employee).diskCacheStrategy(DiskCacheStrategy.ALL).into(image);
                }
            }else {
                if(position != (getCount()-2)){
                    strUrl = ContentLink.URL_PATH + strUrl;
                    Glide.with(mContext).load(strUrl).error(R.drawable.icon_employee).diskCacheStrategy(DiskCacheStrategy.ALL).into(image);
                }
            }
        }
        // Neither action tile shows a name.
        if((position == (getCount()-1))||(position == (getCount()-2))){
            txtMemberName.setVisibility(View.GONE);
        }else{
            txtMemberName.setVisibility(View.VISIBLE);
            String strName = getItem(position).getMemberName();
            txtMemberName.setText(strName);
        }

        return viewHolder.getConvertView();
    }

    /**
     * Only forwards to ArrayAdapter.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }


}
