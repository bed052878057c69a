/*
 * Binds a list of approvals waiting for the user, each a string map, to list rows and reuses row
 * views through a ViewHolder stored in the view tag. The "checkType" value picks the layout.
 * "customer" rows show customer name, date, contact and modifier. Other rows show submitter with
 * department, time, application type and HTML-formatted content. Unlike the handled-approvals
 * adapter, it has no unread dot or status icon, and the header fields are set only in the
 * application branch.
 */
package cn.nj.suberbtechoa.approval.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;

import java.util.List;
import java.util.Map;

public class WaitApprovalAdapter extends BaseAdapter {
    private Context mContext;
    private List<Map<String,String>> list;

    public WaitApprovalAdapter(Context mContext, List<Map<String,String>> list) {
        this.mContext = mContext;
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows.
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row position serves as the item ID.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Inflation and view lookups run only for new rows; recycled rows get their holder back
        // from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_wait_approval, parent, false);

            holder= new ViewHolder();
            holder.txtEmpDept = (TextView) convertView.findViewById(R.id.txt_emp_dept);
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
        // Name and department joined with a space, also reused as the modifier text for customer
        // rows.
        String tmp = strEmp+" "+strDept;

        String checkType = list.get(position).get("checkType");
        String customerName = list.get(position).get("customer_name");
        String contactMan = list.get(position).get("contact_man");

        // Both layouts' visibility is set in each branch because a recycled view may come from a
        // row of the other kind.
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

            holder.txtEmpDept.setText(tmp);
            holder.txtTime.setText(strTime);
            String strType = list.get(position).get("approval_type");
            // The raw code is mapped to its display name, which must equal the leave-application
            // label for the subtype to be appended.
            strType = Dictionary.getShenQingNameByCode(strType);
            if ("请假申请".equalsIgnoreCase(strType)){
                holder.txtType.setText("类型: "+strType+"-"+ list.get(position).get("leaveApplyType"));
            }else {
                holder.txtType.setText("类型:  "+strType);
            }
            String strCnt = list.get(position).get("approval_content");
            // Newlines become <br> so that Html.fromHtml keeps them as line breaks; the
            // concatenation that follows keeps only the parsed text.
            strCnt = strCnt.replace("\n", "<br>");
            holder.txtContent.setText("内容:  "+Html.fromHtml(strCnt));
        }

        return convertView;
    }

    /**
     * Holds the looked-up child views of one row so that binding skips findViewById on reuse.
     */
    class ViewHolder {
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
