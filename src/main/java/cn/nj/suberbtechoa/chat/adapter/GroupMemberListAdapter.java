/*
 * Backs a list of group members to pick from: each row shows the member's avatar, name and a check
 * box, and ticking the box flips the isCheck flag on the member object itself. Name filtering goes
 * through getFilter. The filter snapshots the full list the first time it runs, matches names by
 * lowercase prefix against that snapshot, and then swaps the shown list for the result. The
 * snapshot holds the same member objects, so checks made while filtered stay on those members when
 * the filter is cleared.
 */
package cn.nj.suberbtechoa.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.GroupMemberBean;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

/**
 * 创建群选择成员时所使用的Adapter
 */
public class GroupMemberListAdapter extends BaseAdapter implements Filterable{
    /**
     * Rows currently shown. It starts as the caller's list and is replaced by each filter result,
     * and getCount and getView read from it.
     */
    private List<GroupMemberBean> list;
    private Context mContext;

    public GroupMemberListAdapter(Context context, List<GroupMemberBean> lists) {
        mContext = context;
        list = lists;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows rather than failing.
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so a member's id changes when filtering drops the rows
        // before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // With no recycled row, one is inflated and its child views are cached in a ViewHolder
        // tag, so later reuse skips findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_group_member, parent, false);

            holder = new ViewHolder();
            holder.ivMemberHead = (ImageView) convertView.findViewById(R.id.group_member_headicon);
            holder.txtMemberName = (TextView) convertView.findViewById(R.id.group_member_name);
            holder.cb= (CheckBox) convertView.findViewById(R.id.group_member_checkbox);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();

        }

        // Bind every field from the bean on each call, because a recycled row still shows the
        // previous member's data.
        final GroupMemberBean memberBean = list.get(position);
        if (memberBean != null) {
            String imgUrl = memberBean.imgUrl;
            // Avatar paths arrive relative to the server base URL. The literal text "null", in any
            // case, marks a missing avatar.
            if(!imgUrl.equalsIgnoreCase("null")){
                imgUrl = ContentLink.URL_PATH+imgUrl;
                Glide.with(mContext).load(imgUrl).error(R.drawable.icon_employee).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.ivMemberHead);
            } else {
                // Loading a null model into the view still replaces the request on it, so a
                // recycled row shows the employee icon instead of an earlier member's avatar.
                Glide.with(mContext).load((String) null).error(R.drawable.icon_employee).into(holder.ivMemberHead);
            }
            String strDeptName = memberBean.psonName;
            holder.txtMemberName.setText(strDeptName);
            // The box state is set from the bean on every bind, because the view may come from a
            // row with a different state.
            holder.cb.setChecked(memberBean.isCheck);
            // A new listener per bind captures this row's bean. The click only flips the flag and
            // calls no notify, since the check box has already drawn its new state.
            holder.cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    memberBean.isCheck = !memberBean.isCheck;
                }
            });
        }

        return convertView;
    }

    class ViewHolder {
        ImageView ivMemberHead;
        TextView txtMemberName;
        CheckBox cb;

    }
    /**
     * Filters the members by the start of their names.
     */
    private class ArrayFilter extends Filter {

        /**
         * Runs on a worker thread.
         *
         * @param prefix the constraint used to filter the data
         * @return the results of the filtering operation
         */
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // The snapshot is taken on the first filter run only. Later runs filter this snapshot,
            // not the already narrowed list, so shortening the prefix brings rows back.
            if (mUnfilteredData == null) {
                mUnfilteredData = new ArrayList<GroupMemberBean>(list);
            }

            // An empty or null prefix restores the whole snapshot.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<GroupMemberBean> list = mUnfilteredData;
                results.values = list;
                results.count = list.size();
            } else {
                // Both sides are lowercased and only the start of the name is compared, so "zh"
                // matches "Zhang" but "ang" does not.
                String prefixString = prefix.toString().toLowerCase();

                ArrayList<GroupMemberBean> unfilteredValues = mUnfilteredData;
                int count = unfilteredValues.size();

                ArrayList<GroupMemberBean> newValues = new ArrayList<GroupMemberBean>(count);

                for (int i = 0; i < count; i++) {
                    GroupMemberBean pc = unfilteredValues.get(i);
                    // Null entries and members without a name never match.
                    if (pc != null) {
                        if(pc.psonName!=null){
                            if (pc.psonName.toLowerCase().startsWith(prefixString)) {
                                newValues.add(pc);
                            }
                        }
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        /**
         * Publishes the results of the filtering operation to the UI thread.
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            //noinspection unchecked
            list = (List<GroupMemberBean>) results.values;
            // An empty result invalidates the data set; any other result notifies a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    private ArrayFilter mFilter;
    /**
     * Full member list captured by the first filter run; null until then.
     */
    private ArrayList<GroupMemberBean> mUnfilteredData;
    @Override
    public Filter getFilter() {
        // One filter instance is created lazily and reused for every search.
        if (mFilter == null) {
            mFilter = new ArrayFilter();
        }
        return mFilter;
    }
}
