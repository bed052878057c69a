/*
 * Builds list rows for the kinds of application, each showing a name, an icon picked by that name
 * and an optional count badge. As in the other adapter, getView inflates a row only when no
 * recycled view is given and reuses the ViewHolder stored in the tag. The row state, meaning badge
 * visibility, text size and icon, is set on every call.
 */
package cn.nj.suberbtechoa.archives.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;
import java.util.Map;

public class ArchivesListAdapter extends BaseAdapter {

    private Context mContext;

    private List<Map<String, String>> list;

    public ArchivesListAdapter(Context context, List<Map<String, String>> list) {
        this.mContext = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows.
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_archives2, parent, false);
            holder = new ViewHolder();
            holder.iv = (ImageView) convertView.findViewById(R.id.iv);
            holder.txtApplyName =  (TextView) convertView.findViewById(R.id.tv_apply_name);
            holder.txtBudgeNums =  (TextView) convertView.findViewById(R.id.tv_budge_nums);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        String strApplyName = list.get(position).get("apply_name");
        String strBudgeNums = list.get(position).get("apply_number");

        holder.txtApplyName.setText(strApplyName);
        // An empty string or "0" hides the badge entirely, so no zero count is shown.
        if(strBudgeNums.equalsIgnoreCase("") || strBudgeNums.equalsIgnoreCase("0")){//0或者“” 就隐藏
            holder.txtBudgeNums.setVisibility(View.GONE);
        }else{
            // Visibility is restored explicitly because a recycled row may have had its badge
            // hidden.
            holder.txtBudgeNums.setVisibility(View.VISIBLE);
            holder.txtBudgeNums.setText(strBudgeNums);
            // The badge font shrinks for longer counts, for example "12" has length 2 and gets
            // size 8, while "120" has length 3 and gets size 6.
            setTextViewSize(holder.txtBudgeNums,strBudgeNums, 8, 6);
        }

        // The default icon stays in place when the name matches none of the known application
        // types.
        int drawableID = R.drawable.ico_xinzheng;

        if("WEB".equals("")){
            if ("行政申请".equals(strApplyName)) {
                drawableID = R.drawable.icon_cd_work_adminapply;
            } else if ("财务申请".equals(strApplyName)) {
                drawableID = R.drawable.icon_cd_fee_apply;
            } else if ("资产申请".equals(strApplyName)) {
                drawableID = R.drawable.icon_cd_fee_apply;
            }
        }else{
            if ("行政申请".equals(strApplyName)) {
                drawableID = R.drawable.ico_xinzheng;
            } else if ("财务申请".equals(strApplyName)) {
                drawableID = R.drawable.ico_caiwu;
            } else if ("资产申请".equals(strApplyName)) {
                drawableID = R.drawable.icon_zichan_apply;
            }
        }
        // Glide loads the chosen drawable resource and shows icon_employee if the load fails.
        Glide.with(mContext).load(drawableID).error(R.drawable.icon_employee).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.iv);
        return convertView;
    }

    /**
     * 设置字体大小 文字达到3个字符时使用小号字体
     */
    public static void setTextViewSize(TextView textview, String string,
                                       int BigSize, int SmallSize) {
        // Sizes are passed to setTextSize(float), which treats them as scaled pixels, and a length
        // of exactly 3 already counts as long.
        int length = string.length();
        if (length >= 3) {
            textview.setTextSize(SmallSize);
        } else {
            textview.setTextSize(BigSize);
        }

    }
    /**
     * Caches the icon, name and badge views of one row for reuse.
     */
    class ViewHolder {
        ImageView iv;
        TextView txtApplyName;
        TextView txtBudgeNums;
    }

}
