/*
 * Shows group members in a grid for the group's settings, marks the group owner with the king icon
 * and ends with two action tiles. The owner code and the current role are read from the
 * "group_owner" preferences on each bind, so a change there shows on the next redraw. Role "100"
 * sees the add and delete tiles and role "200" sees neither. As in the add-member grid, the
 * caller's list needs two trailing placeholder entries.
 */
package cn.nj.suberbtechoa.chat.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.SetMemberBean;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

/**
 * 群聊增加成员的gridview
 */

public class SetGridViewAdapter extends ArrayAdapter<SetMemberBean> {
    private Context mContext;


    public SetGridViewAdapter(final Context context, final List<SetMemberBean> objects) {
        super(context, 0, objects);
        mContext = context;

    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // These values are read on every getView call rather than once, so the icons follow the
        // stored values.
        SharedPreferences sharedOwner = mContext.getSharedPreferences("group_owner", Context.MODE_PRIVATE);
        String strPsonCode = sharedOwner.getString("group_owner_code","");
        String strGroupRole = sharedOwner.getString("group_role","");
        final BaseViewHolder viewHolder = BaseViewHolder.getViewHolder(getContext(), convertView, parent,
                R.layout.gridview_item_set_layout, position);
        ImageView image   = (ImageView) viewHolder.getView(R.id.image);
        ImageView imgKing = (ImageView) viewHolder.getView(R.id.iv_king);
        ImageView addImg  = (ImageView) viewHolder.getView(R.id.addImg);
        ImageView delImg  = (ImageView) viewHolder.getView(R.id.delImg);
        TextView txtMemberName = (TextView) viewHolder.getView(R.id.tv_member_name);
        // The next-to-last cell is the add tile. Only roles "100" and "200" set its icon; for any
        // other role neither branch runs.
        if(position == getCount()-2){
            if(strGroupRole.equalsIgnoreCase("100")){
                addImg.setVisibility(View.VISIBLE);
            }else if(strGroupRole.equalsIgnoreCase("200")){
                addImg.setVisibility(View.GONE);
            }

        }
        else{
            addImg.setVisibility(View.GONE);
        }
        // Both action positions hide the avatar. For role "100" both also show delImg, so the add
        // tile shows addImg and delImg together.
        if((position == getCount()-1) || (position == getCount()-2)){
            image.setVisibility(View.GONE);
            if(strGroupRole.equalsIgnoreCase("100")){
                delImg.setVisibility(View.VISIBLE);
            }else if(strGroupRole.equalsIgnoreCase("200")){
                delImg.setVisibility(View.GONE);
            }

        }else{
            image.setVisibility(View.VISIBLE);
            delImg.setVisibility(View.GONE);
            String strUrl = getItem(position).getMemberUrl();
            // Empty, "null" and the "add_img" and "del_img" markers fall back to the default
            // employee icon.
            if(strUrl.equalsIgnoreCase("")||strUrl.equalsIgnoreCase("null")||strUrl.equalsIgnoreCase("add_img")||strUrl.equalsIgnoreCase("del_img")){
                Glide.with(mContext).load(R.drawable.icon_employee).diskCacheStrategy(DiskCacheStrategy.ALL).into(image);
            }else {
                strUrl = ContentLink.URL_PATH + strUrl;
                Glide.with(mContext).load(strUrl).error(R.drawable.icon_employee).diskCacheStrategy(DiskCacheStrategy.ALL).into(image);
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
        // The king icon goes only on the member whose code matches the stored owner code, ignoring
        // case. With six entries, positions 0 to 3 are checked and positions 4 and 5 never show
        // it.
        if((position == (getCount()-1))||(position == (getCount()-2))){
            imgKing.setVisibility(View.GONE);
        }else{
            String strUsrCode = getItem(position).getMemberCode();
            if(strPsonCode.equalsIgnoreCase(strUsrCode)){
                imgKing.setVisibility(View.VISIBLE);
            }else{
                imgKing.setVisibility(View.GONE);
            }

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
