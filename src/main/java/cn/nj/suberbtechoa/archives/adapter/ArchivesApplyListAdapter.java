/*
 * Binds each archive application record, a map of string fields, into one list row showing
 * requester and department, time, type, an unread dot, a status icon and the content. getView
 * inflates the row layout only when no recycled view is passed in; otherwise it reuses the
 * ViewHolder kept in the view's tag, so each call must set every field again. The adapter keeps a
 * reference to the caller's list rather than a copy.
 */
package cn.nj.suberbtechoa.archives.adapter;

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

public class ArchivesApplyListAdapter extends BaseAdapter {

    private Context mContext;

    private List<Map<String, String>> list;

    public ArchivesApplyListAdapter(Context context, List<Map<String, String>> list) {
        this.mContext = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows instead of an exception.
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a slot, not a record, and changes when
        // the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // The parent supplies layout params, but attach is false because the list view adds
            // the row itself.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_archives_apply, parent, false);
            holder = new ViewHolder();
            holder.iv_apply_status_img = (ImageView) convertView.findViewById(R.id.iv_apply_status_img);
            holder.vDot = convertView.findViewById(R.id.read_dot);
            holder.txtNameAndDept = (TextView) convertView.findViewById(R.id.txt_name_dept);
            holder.txtTime = (TextView) convertView.findViewById(R.id.txt_time);
            holder.txtType = (TextView) convertView.findViewById(R.id.txt_type);
            holder.txtCnt = (TextView) convertView.findViewById(R.id.txt_content);
            // Caching the looked-up views in the tag avoids repeated findViewById calls when rows
            // are recycled.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String strTime = list.get(position).get("apply_time");
        String strDept = list.get(position).get("apply_dept");  //申请的部门名字
        String strName = list.get(position).get("apply_name");

        String tmp = strName + "  " + strDept;
        holder.txtNameAndDept.setText(tmp);
        holder.txtTime.setText(strTime);
        String strType = list.get(position).get("apply_type");
        strType = Dictionary.getShenQingNameByCode(strType);//把类型代码转换成名称
        String strReaded = list.get(position).get("archives_readed");

        // For a leave request the leave type is appended, for example giving "类型: 请假申请-" followed
        // by the leaveApplyType value.
        if ("请假申请".equalsIgnoreCase(strType)) {//如果是请假申请，就把请假类型也带上
            holder.txtType.setText("类型: " + strType + "-" + list.get(position).get("leaveApplyType"));
        } else {
            holder.txtType.setText("类型: " + strType);
        }
        // A value other than "0" or "1" leaves the dot as the reused row last had it.
        if (strReaded.equalsIgnoreCase("0")) {
            holder.vDot.setVisibility(View.VISIBLE);
        } else if (strReaded.equalsIgnoreCase("1")) {
            holder.vDot.setVisibility(View.GONE);
        }
        String pass = list.get(position).get("pass");

        // 根据 pass 状态显示不同的图标
        if ("4".equals(pass)) {
            Glide.with(mContext).load(R.drawable.icon_archives_apply).error(R.drawable.icon_fail).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.iv_apply_status_img);
        } else if ("5".equals(pass)) {
            Glide.with(mContext).load(R.drawable.huizhi).error(R.drawable.icon_fail).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.iv_apply_status_img);
        } else {
            // Loading a null model gives the view no image, so a recycled row does not keep an
            // icon bound for an earlier record.
            Glide.with(mContext).load((Integer) null).into(holder.iv_apply_status_img);
        }

        String strCnt = list.get(position).get("apply_content");
        // Html.fromHtml collapses plain newlines into spaces, so each newline becomes a br tag
        // first.
        strCnt = strCnt.replace("\n", "<br/>");
        // Concatenating with a string turns the parsed Spanned into plain text, keeping line
        // breaks and decoded entities but not styling.
        holder.txtCnt.setText("内容: " + Html.fromHtml(strCnt));
        return convertView;
    }


    /**
     * Holds one row's child views so that recycled rows skip the lookups.
     */
    class ViewHolder {
        ImageView iv_apply_status_img;// 申请的状态
        View vDot;
        TextView txtNameAndDept;
        TextView txtTime;
        TextView txtType;
        TextView txtCnt;
    }

}
