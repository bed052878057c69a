/*
 * Binds each row map of a registration-review list to a row layout showing name, mobile number,
 * time, audit status label and an unread dot. The caller owns the list and changes it in place,
 * and calling notifyDataSetChanged makes this adapter re-read it; rows are recycled through a
 * holder stored in the row's tag.
 */
package cn.nj.suberbtechoa.regi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;

import java.util.List;
import java.util.Map;

public class RegiReviewAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Held by reference, not copied. Rows are read by the keys "regi_time", "regi_mobile",
     * "regi_ChineseName", "regi_tagRead" and "auditStatus", so these must match what the list's
     * producer writes.
     */
    private List<Map<String, String>> list;

    public RegiReviewAdapter(Context context, List<Map<String, String>> list) {
        mContext = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView shows no rows instead of failing.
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
        // A null convertView means no recycled row is available, so one is inflated and its child
        // views are cached in a holder tagged on the row; later reuse then skips the findViewById
        // lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_regi_review, parent, false);
            holder = new ViewHolder();

            holder.read_dot = convertView.findViewById(R.id.read_dot);
            holder.txtUsername = (TextView) convertView.findViewById(R.id.txt_username);
            holder.txtPhonenum = (TextView) convertView.findViewById(R.id.txt_phonenum);
            holder.txtTime = (TextView) convertView.findViewById(R.id.txt_time);
            holder.txtStatus = (TextView) convertView.findViewById(R.id.txt_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Each missing key falls back to an empty string, so setText never receives null.
        String strTime = "";
        if (list.get(position).get("regi_time") != null) {
            strTime = list.get(position).get("regi_time");
        }
        String strMobile = "";
        if (list.get(position).get("regi_mobile") != null) {
            strMobile = list.get(position).get("regi_mobile");
        }

        String strChineseName = "";
        if (list.get(position).get("regi_ChineseName") != null) {
            strChineseName = list.get(position).get("regi_ChineseName");
        }

        String readed = "";
        if (list.get(position).get("regi_tagRead") != null) {
            readed = list.get(position).get("regi_tagRead");
        }
        String auditStatus = "";
        // Codes "0" to "3" map to fixed Chinese labels (not reviewed, reviewed, agreed, rejected);
        // any other code leaves the label empty.
        if (list.get(position).get("auditStatus") != null) {
            if (list.get(position).get("auditStatus").equals("0")) {
                auditStatus = "未审核";
            } else if (list.get(position).get("auditStatus").equals("1")) {
                auditStatus = "已审核";
            } else if (list.get(position).get("auditStatus").equals("2")) {
                auditStatus = "同意";
            } else if (list.get(position).get("auditStatus").equals("3")) {
                auditStatus = "拒绝";
            }
        }

        holder.txtUsername.setText(strChineseName);
        holder.txtPhonenum.setText("手机号：" + strMobile);
        holder.txtTime.setText(strTime);
        holder.txtStatus.setText(auditStatus);
        // Only the exact string "true" hides the dot. A missing key or any other value, such as
        // "false", shows the row as unread.
        if ("true".equals(readed)) {
            holder.read_dot.setVisibility(View.GONE);
        } else {
            holder.read_dot.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    class ViewHolder {
        View read_dot;
        TextView txtUsername;
        TextView txtPhonenum;
        TextView txtTime;
        TextView txtStatus;
    }

}
