/*
 * Binds a list of already-handled approval records, each a string map, to list rows and reuses row
 * views through a ViewHolder kept in the view tag. Every row shows the submitter with department,
 * the time and an unread dot. The "checkType" value then picks one of two layouts. A "customer"
 * row shows customer name, date, contact and modifier. Any other row shows the application type,
 * content and a status icon loaded with Glide. Because rows are recycled, each branch sets both
 * layouts' visibility and every status path sets the icon.
 */
package cn.nj.suberbtechoa.approval.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;
import java.util.Map;

public class ApprovaledAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Row data supplied by the caller; the adapter does not copy it, so changes made by the caller
     * appear after the list is refreshed.
     */
    private List<Map<String,String>> list;

    public ApprovaledAdapter(Context mContext, List<Map<String,String>> list) {
        this.mContext = mContext;
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty rather than failing.
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs follow the current order of the list rather than
        // the records.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Views are inflated and looked up only when no recycled view is given; otherwise the
        // holder stored with setTag is reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_approvaled, parent, false);

            holder= new ViewHolder();
            holder.read_dot =convertView.findViewById(R.id.read_dot);

            holder.ivStatus = (ImageView) convertView.findViewById(R.id.iv_approval_status_img);
            holder.txtEmpDept = (TextView) convertView.findViewById(R.id.txt_name_dept);
            holder.txtTime = (TextView) convertView.findViewById(R.id.txt_time);
            holder.txtType = (TextView) convertView.findViewById(R.id.txt_type);
            holder.txtContent = (TextView) convertView.findViewById(R.id.txt_content);

            holder.applyLayout = (LinearLayout) convertView.findViewById(R.id.apply_layout);
            holder.customerLayout = (LinearLayout) convertView.findViewById(R.id.customer_layout);
            holder.txtName = (TextView) convertView.findViewById(R.id.txt_name);
            holder.txtDate = (TextView) convertView.findViewById(R.id.txt_date);
            holder.txtContact = (TextView) convertView.findViewById(R.id.txt_contact);
            holder.txtModify = (TextView) convertView.findViewById(R.id.txt_modify);

            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }

        String strTime = list.get(position).get("approval_time");
        String strDept = list.get(position).get("approval_dept");
        String strEmp = list.get(position).get("approval_name");
        String readed = list.get(position).get("readed");
        // Name and department joined with a space; for example name "X" and department "Y" give "X
        // Y", which is used in both the header and the customer branch's modifier text.
        String tmp = strEmp+" "+strDept;
        holder.txtEmpDept.setText(tmp);
        holder.txtTime.setText(strTime);
        // Only the value "1" hides the dot, so a missing "readed" key or any other value shows the
        // row as unread.
        if("1".equals(readed)) {
            holder.read_dot.setVisibility(View.GONE);
        } else {
            holder.read_dot.setVisibility(View.VISIBLE);
        }
        String strType = list.get(position).get("approval_type");
        // The raw type code is turned into a display name before it is compared with the
        // leave-application label below.
        strType = Dictionary.getShenQingNameByCode(strType);

        String strApprovalStatus = list.get(position).get("approval_status");

        String strCnt = list.get(position).get("approval_content");

        String checkType = list.get(position).get("checkType");
        String customerName = list.get(position).get("customer_name");
        String contactMan = list.get(position).get("contact_man");

        if (checkType.equalsIgnoreCase("customer")){
            holder.customerLayout.setVisibility(View.VISIBLE);
            holder.applyLayout.setVisibility(View.GONE);
            holder.txtName.setText(customerName);
            holder.txtDate.setText(strTime);
            holder.txtContact.setText(contactMan);
            holder.txtModify.setText("修改人："+tmp);
        }else {
            holder.customerLayout.setVisibility(View.GONE);
            holder.applyLayout.setVisibility(View.VISIBLE);

            // Leave applications also show their subtype from "leaveApplyType", joined to the type
            // name with a hyphen.
            if ("请假申请".equalsIgnoreCase(strType)){
                holder.txtType.setText("类型: "+strType+"-"+ list.get(position).get("leaveApplyType"));
            }else {
                holder.txtType.setText("类型:  "+strType);
            }
            // Statuses "1" to "5" each select an icon, any other status none. The fail icon is shown
            // if loading it fails.
            if(strApprovalStatus.equalsIgnoreCase("1")){
                Glide.with(mContext).load(R.drawable.icon_apply_passed).error(R.drawable.icon_fail).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.ivStatus);
            }else if (strApprovalStatus.equalsIgnoreCase("2")){
                Glide.with(mContext).load(R.drawable.icon_apply_refuse).error(R.drawable.icon_fail).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.ivStatus);
            }else if (strApprovalStatus.equalsIgnoreCase("3")){
                Glide.with(mContext).load(R.drawable.icon_apply_reforward).error(R.drawable.icon_fail).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.ivStatus);
            }else if (strApprovalStatus.equalsIgnoreCase("4")){
                Glide.with(mContext).load(R.drawable.icon_archives_apply).error(R.drawable.icon_fail).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.ivStatus);
            }else if (strApprovalStatus.equalsIgnoreCase("5")){
                Glide.with(mContext).load(R.drawable.huizhi).error(R.drawable.icon_fail).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.ivStatus);
            }else {
                // Loading a null model clears the image, so a recycled row does not keep the
                // previous row's status icon.
                Glide.with(mContext).load((Integer) null).into(holder.ivStatus);
            }

            // Html.fromHtml treats plain newlines as whitespace, so they become <br> tags to keep
            // the line breaks.
            strCnt = strCnt.replace("\n", "<br>");
            // Concatenation turns the parsed HTML into a plain String, so entities and line breaks
            // come through but span styling is not kept.
            holder.txtContent.setText("内容:  "+Html.fromHtml(strCnt));
        }

        return convertView;
    }

    /**
     * Caches the row's child views so findViewById runs once per inflated view.
     */
    class ViewHolder {
        View read_dot;

        ImageView ivStatus;
        TextView txtEmpDept;
        TextView txtTime;
        TextView txtType;
        TextView txtContent;

        LinearLayout applyLayout;
        LinearLayout customerLayout;
        TextView txtName;
        TextView txtDate;
        TextView txtContact;
        TextView txtModify;
    }

}
