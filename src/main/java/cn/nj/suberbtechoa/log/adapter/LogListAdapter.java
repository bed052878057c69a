/*
 * Adapts log entry maps into list rows that show the author's avatar, name, date, title and
 * content, along with comment and reply counters. A flag given to the second constructor switches
 * every row to unread mode: a read icon in place of the counter area. Otherwise, a draft flag of
 * "1" shows a draft label instead of the counters. The comment counter shows the discussion total
 * minus the reply count, and the reply counter shows the reply count as given. Tapping an avatar
 * calls back into the hosting LogActivity with that row's employee code.
 */
package cn.nj.suberbtechoa.log.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.log.LogActivity;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.widget.CircleImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;
import java.util.Map;

public class LogListAdapter extends BaseAdapter {

    private List<Map<String, String>> list;
    private Context mContext;
    /**
     * Stays false when the two-argument constructor is used, so those rows show counters or the
     * draft label and never the read icon.
     */
    private boolean mIsUnReader;

    public LogListAdapter(Context context, List<Map<String, String>> list) {
        mContext = context;
        this.list = list;
    }

    public LogListAdapter(Context context, List<Map<String, String>> list, boolean isUnReader) {
        mIsUnReader = isUnReader;
        mContext = context;
        this.list = list;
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
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.item_list_log, parent, false);
            holder = new ViewHolder();
            holder.imgHead = (CircleImageView) convertView
                    .findViewById(R.id.img_head);
            holder.txtUsrName = (TextView) convertView
                    .findViewById(R.id.txt_usr_name);
            holder.txtUsrDate = (TextView) convertView
                    .findViewById(R.id.txt_usr_date);
            holder.txtTitle = (TextView) convertView
                    .findViewById(R.id.txt_usr_title);
            holder.txtContent = (TextView) convertView
                    .findViewById(R.id.txt_usr_content);
            holder.ivPinlun = (ImageView) convertView
                    .findViewById(R.id.iv_pinglun);
            holder.txtPinlun = (TextView) convertView
                    .findViewById(R.id.txt_pinglun);
            holder.ivSeen = (ImageView) convertView
                    .findViewById(R.id.iv_seen);
            holder.txtSeen = (TextView) convertView
                    .findViewById(R.id.txt_seen);
            holder.layout_pinglun = (RelativeLayout) convertView.findViewById(R.id.layout_pinglun);
            holder.tv_caogao = (TextView) convertView.findViewById(R.id.tv_caogao);

            holder.read_icon = (ImageView) convertView.findViewById(R.id.read_icon);

            holder.llayout_seen = (LinearLayout) convertView.findViewById(R.id.llayout_seen);
            holder.llayout_pinglun = (LinearLayout) convertView.findViewById(R.id.llayout_pinglun);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String cg = list.get(position).get("caogao");
        // Both branches set every view they touch, because recycled rows keep the visibilities of
        // their last bind.
        if (mIsUnReader) {
            holder.layout_pinglun.setVisibility(View.GONE);
            holder.read_icon.setVisibility(View.VISIBLE);
        } else {
            holder.read_icon.setVisibility(View.GONE);
            // Compared as "1".equals(cg), so a missing caogao key counts as not a draft rather
            // than failing.
            if ("1".equals(cg)) {
                holder.layout_pinglun.setVisibility(View.GONE);
                holder.tv_caogao.setVisibility(View.VISIBLE);
            } else {
                holder.layout_pinglun.setVisibility(View.VISIBLE);
                holder.tv_caogao.setVisibility(View.GONE);
            }
        }

        String strHeadImgUrl = list.get(position).get("log_head_imgurl");
        // Same rule as the comment rows: the text "null" means no avatar. Otherwise the path is
        // prefixed with ContentLink.URL_PATH, and icon_employee is shown if loading fails.
        if (!strHeadImgUrl.equalsIgnoreCase("null")) {
            strHeadImgUrl = ContentLink.URL_PATH + strHeadImgUrl;
            Glide.with(mContext).load(strHeadImgUrl).error(R.drawable.icon_employee)
                    .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.imgHead);
        } else {
            Glide.with(mContext).load(R.drawable.icon_employee).into(holder.imgHead);
        }
        final String strEmpCode = list.get(position).get("log_emp_code");
        // The cast requires the adapter's Context to be a LogActivity. Any other Context throws
        // ClassCastException on tap.
        holder.imgHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LogActivity) mContext).ToPersonalPage(strEmpCode);
            }
        });
        String strEmpName = list.get(position).get("log_emp_name");
        holder.txtUsrName.setText(strEmpName);
        String strCreateTime = list.get(position).get("log_create_time");

        holder.txtUsrDate.setText(strCreateTime);
        String strLogTitle = list.get(position).get("log_title");
        holder.txtTitle.setText(strLogTitle);
        String strLogCnt = list.get(position).get("log_content");
        // Html.fromHtml treats plain newlines as spaces, so they become <br> first. For example,
        // "a\nb" renders on two lines.
        strLogCnt = strLogCnt.replace("\n", "<br>");
        holder.txtContent.setText(Html.fromHtml(strLogCnt));
        String strPinlunNums = list.get(position).get("log_discuss_nums");
        String strReply = list.get(position).get("log_reply_nums");
        // Comment count equals discuss count minus reply count, with the reply count taken as 0
        // when the utility reports it empty. For example, discuss "5" and reply "2" give "评论 (3)".
        // Discuss "2" and reply "2" give 0, which falls back to the plain icon and "评论 (0)". Both
        // values are parsed with Integer.valueOf, so non-numeric text throws
        // NumberFormatException.
        if (!TextUtils.isEmptyString(strPinlunNums)) {
            holder.txtPinlun.setTextColor(mContext.getResources().getColor(R.color.tab_text));
            if (strPinlunNums.equalsIgnoreCase("0")) {
                holder.ivPinlun.setImageResource(R.drawable.icon_pinglun);
                holder.txtPinlun.setText("评论 (0)");
            } else if (!strPinlunNums.equalsIgnoreCase("0")) {
                holder.ivPinlun.setImageResource(R.drawable.icon_pinglun_2);
                int pinglun;
                if (!TextUtils.isEmptyString(strReply)) {
                    pinglun = Integer.valueOf(strPinlunNums) - Integer.valueOf(strReply);
                } else {
                    pinglun = Integer.valueOf(strPinlunNums);
                }
                if (pinglun > 0) {
                    holder.txtPinlun.setText("评论 (" + pinglun + ")");
                } else {
                    holder.ivPinlun.setImageResource(R.drawable.icon_pinglun);
                    holder.txtPinlun.setText("评论 (0)");
                }

            }
        } else {
            holder.txtPinlun.setTextColor(mContext.getResources().getColor(R.color.tab_text));
            holder.ivPinlun.setImageResource(R.drawable.icon_pinglun);
            holder.txtPinlun.setText("评论 (0)");
        }

        // The reply counter uses strReply unchanged. "0" or empty shows the plain icon and "回复
        // (0)", and any other text shows the highlighted icon with that text, as in "回复 (4)".
        if (!TextUtils.isEmptyString(strReply)) {
            holder.txtSeen.setTextColor(mContext.getResources().getColor(R.color.tab_text));
            if (strReply.equalsIgnoreCase("0")) {
                holder.ivSeen.setImageResource(R.drawable.icon_pinglun);
                holder.txtSeen.setText("回复 (0)");
            } else if (!strReply.equalsIgnoreCase("0")) {
                holder.ivSeen.setImageResource(R.drawable.icon_pinglun_2);
                holder.txtSeen.setText("回复 (" + strReply + ")");
            }
        } else {
            holder.txtSeen.setTextColor(mContext.getResources().getColor(R.color.tab_text));
            holder.ivSeen.setImageResource(R.drawable.icon_pinglun);
            holder.txtSeen.setText("回复 (0)");
        }


        return convertView;
    }

    /**
     * Caches the row's child views, which are found once when the row is inflated and reused on
     * every later bind.
     */
    class ViewHolder {
        CircleImageView imgHead;
        TextView txtUsrName;
        TextView txtUsrDate;
        /**
         * 工作内容
         */
        TextView txtTitle;
        /**
         * 报告内容
         */
        TextView txtContent;

        ImageView ivPinlun;
        TextView txtPinlun;
        ImageView ivSeen;
        TextView txtSeen;

        RelativeLayout layout_pinglun;

        TextView tv_caogao;

        ImageView read_icon;
        LinearLayout llayout_seen;
        LinearLayout llayout_pinglun;
    }
}
