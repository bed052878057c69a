/*
 * Adapts a list of string maps into collapsible question-and-answer rows. Each map supplies
 * "QAtitle", "QAcontent" and an "isShow" flag. Tapping a title writes the opposite flag into that
 * same map and redraws the list. The maps are the caller's own objects, so the expanded state is
 * kept there rather than in the views.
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

import java.util.List;
import java.util.Map;

public class HotQAListAdapter extends BaseAdapter {
    private Context mContext;
    private List<Map<String,String>> list;

    public HotQAListAdapter(Context mContext, List<Map<String,String>> list) {
        this.mContext = mContext;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list != null ? list.size():0;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Reused rows keep their looked-up child views in the tag, so findViewById runs only when
        // a new row is inflated.
        if(convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_hot_qa,parent,false);
            holder = new ViewHolder();
            holder.iv_arrow = (ImageView)convertView.findViewById(R.id.iv_arrow);
            holder.tv_my_qa_title = (TextView)convertView.findViewById(R.id.tv_qa_title);
            holder.tv_my_qa_content = (TextView)convertView.findViewById(R.id.tv_qa_content);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }

        String strQAtitle = "";
        if(list.get(position).get("QAtitle") != null){
            strQAtitle = list.get(position).get("QAtitle");
        }

        String strQAcontent = "";
        if(list.get(position).get("QAcontent") != null){
            strQAcontent = list.get(position).get("QAcontent");
        }

        Boolean isShow = false;
        if(list.get(position).get("isShow") != null){
            // "0" means expanded; a missing key or any other value leaves the answer hidden.
            isShow = list.get(position).get("isShow").equals("0") ? true:false;
        }

        if(isShow){
            holder.tv_my_qa_content.setVisibility(View.VISIBLE);
        }else{
            holder.tv_my_qa_content.setVisibility(View.GONE);
        }

        holder.tv_my_qa_title.setText(strQAtitle);
        holder.tv_my_qa_content.setText(strQAcontent);

        // The click writes the opposite state. For example, with no flag the row is hidden and t
        // is "0", so a tap stores "0" and the row redraws expanded. Its next tap stores "1" and
        // collapses it. The listener is set on each bind because recycled rows move between
        // positions.
        final String t = isShow ? "1":"0";
        holder.tv_my_qa_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                list.get(position).put("isShow", t);
                notifyDataSetChanged();
            }
        });
        return convertView;
    }
    class ViewHolder{
        ImageView iv_arrow;
        TextView tv_my_qa_title,tv_my_qa_content;
    }
}
