/*
 * Fills list rows from log entries, each a map of string fields, for LogResultFragment. getView
 * reuses recycled rows through a ViewHolder stored in the view tag, then sets the avatar, name,
 * time, title, HTML-rendered content and two counters from the entry at that position. The avatar
 * comes from ContentLink.URL_PATH plus log_head_imgurl through Glide, and a tap on it hands
 * log_emp_code to LogResultFragment.ToPersonalPage. The first counter is log_discuss_nums minus
 * log_reply_nums; the second is log_reply_nums itself. Every branch sets the icon and the label,
 * so a recycled row never keeps another entry's values.
 */
package cn.nj.suberbtechoa.log.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.log.fragment.LogDefaultFragment;
import cn.nj.suberbtechoa.log.fragment.LogResultFragment;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.widget.CircleImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;
import java.util.Map;

public class LogListResultAdapter extends BaseAdapter {

    /**
     * Context used for inflation, Glide requests and color lookups.
     */
    private Context mContext;
    /**
     * The caller's list, read by key on each bind rather than copied.
     */
    private List<Map<String, String>> list;

    /**
     * Held as a Fragment but only assigned a LogResultFragment, so the cast in the click handler
     * matches what the constructor accepts.
     */
    private Fragment fragment;

    public LogListResultAdapter(Context mContext, List<Map<String, String>> list, LogResultFragment fragment) {
        this.mContext = mContext;
        this.list = list;

        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        // A null list reads as an empty one.
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow an entry when rows move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Inflation and the view lookups happen only when there is no view to reuse; otherwise the
        // holder saved in the tag is used.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_log, parent, false);
            holder = new ViewHolder();

            holder.imgHead = (CircleImageView) convertView.findViewById(R.id.img_head);
            holder.txtUsrName = (TextView) convertView.findViewById(R.id.txt_usr_name);
            holder.txtUsrDate = (TextView) convertView.findViewById(R.id.txt_usr_date);
            holder.txtTitle = (TextView) convertView.findViewById(R.id.txt_usr_title);
            holder.txtContent = (TextView) convertView.findViewById(R.id.txt_usr_content);

            holder.ivPinlun = (ImageView) convertView.findViewById(R.id.iv_pinglun);
            holder.txtPinlun = (TextView) convertView.findViewById(R.id.txt_pinglun);

            holder.ivSeen = (ImageView) convertView.findViewById(R.id.iv_seen);
            holder.txtSeen = (TextView) convertView.findViewById(R.id.txt_seen);

            holder.llayout_seen = (LinearLayout) convertView.findViewById(R.id.llayout_seen);
            holder.llayout_pinglun = (LinearLayout) convertView.findViewById(R.id.llayout_pinglun);

            // Storing the holder in the tag lets later binds skip findViewById.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String strHeadImgUrl = list.get(position).get("log_head_imgurl");

        // A value equal to "null", ignoring case, means no photo; anything else is a server path
        // to prefix with ContentLink.URL_PATH.
        if (!strHeadImgUrl.equalsIgnoreCase("null")) {
            strHeadImgUrl = ContentLink.URL_PATH + strHeadImgUrl;

            // The default employee icon stands in when loading fails; DiskCacheStrategy.ALL keeps
            // both the source and the transformed image in the disk cache.
            Glide.with(mContext).load(strHeadImgUrl)
                    .error(R.drawable.icon_employee)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.imgHead);
        } else {
            // Clearing cancels a request still pending from this view's earlier row, which would
            // otherwise overwrite the default icon when it finished.
            Glide.clear(holder.imgHead);
            holder.imgHead.setImageResource(R.drawable.icon_employee);
        }


        // Captured by the listener; the listener is replaced on each bind so the tap follows the
        // row now shown, not the one the view first held.
        final String strEmpCode = list.get(position).get("log_emp_code");

        holder.imgHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LogResultFragment) fragment).ToPersonalPage(strEmpCode);
            }
        });

        String strEmpName = list.get(position).get("log_emp_name");
        holder.txtUsrName.setText(strEmpName);

        String strCreateTime = list.get(position).get("log_create_time");
        holder.txtUsrDate.setText(strCreateTime);

        String strLogTitle = list.get(position).get("log_title");
        holder.txtTitle.setText(strLogTitle);

        String strLogCnt = list.get(position).get("log_content");
        //这里将接收到的换行符n 转换为 html换行符 <br>
        strLogCnt = strLogCnt.replace("\n", "<br>");
        // HTML rendering would merge plain newlines into spaces, hence the swap to <br>; tags
        // already present in the content are rendered as well.
        holder.txtContent.setText(Html.fromHtml(strLogCnt));

        //评论数
        String strPinlunNums = list.get(position).get("log_discuss_nums");
        //回复数
        String strReply = list.get(position).get("log_reply_nums");

        // The first counter keeps icon_pinglun_2 only when the difference is positive; an empty
        // log_discuss_nums, "0", or a difference of zero or less show 0 with the plain icon.
        if (!TextUtils.isEmptyString(strPinlunNums)) {
            holder.txtPinlun.setTextColor(mContext.getResources().getColor(R.color.tab_text));

            if (!strPinlunNums.equalsIgnoreCase("0")) {
                holder.ivPinlun.setImageResource(R.drawable.icon_pinglun_2);

                //评论数 减去 回复数
                int pinglun;
                // Example: discussions "7" and replies "3" give 4; discussions "1" and replies "2"
                // give -1, which falls to the else branch and shows 0.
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

            } else {
                holder.ivPinlun.setImageResource(R.drawable.icon_pinglun);
                holder.txtPinlun.setText("评论 (0)");
            }
        } else {
            holder.txtPinlun.setTextColor(mContext.getResources().getColor(R.color.tab_text));
            holder.ivPinlun.setImageResource(R.drawable.icon_pinglun);
            holder.txtPinlun.setText("评论 (0)");
        }

        // The reply counter prints log_reply_nums as is, e.g. "2" shows 2 with icon_pinglun_2;
        // empty or "0" shows 0 with the plain icon.
        if (!TextUtils.isEmptyString(strReply)) {
            holder.txtSeen.setTextColor(mContext.getResources().getColor(R.color.tab_text));

            if (!strReply.equalsIgnoreCase("0")) {
                holder.ivSeen.setImageResource(R.drawable.icon_pinglun_2);
                holder.txtSeen.setText("回复 (" + strReply + ")");

            } else {
                holder.ivSeen.setImageResource(R.drawable.icon_pinglun);
                holder.txtSeen.setText("回复 (0)");
            }
        } else {
            holder.txtSeen.setTextColor(mContext.getResources().getColor(R.color.tab_text));
            holder.ivSeen.setImageResource(R.drawable.icon_pinglun);
            holder.txtSeen.setText("回复 (0)");
        }

        return convertView;
    }

    /**
     * Per-row cache of child views, created with the row and kept in its tag.
     */
    class ViewHolder {
        CircleImageView imgHead;
        TextView txtUsrName;
        TextView txtUsrDate;
        TextView txtTitle;
        TextView txtContent;

        ImageView ivPinlun;
        TextView txtPinlun;

        ImageView ivSeen;
        TextView txtSeen;


        LinearLayout llayout_seen;
        LinearLayout llayout_pinglun;
    }
}
