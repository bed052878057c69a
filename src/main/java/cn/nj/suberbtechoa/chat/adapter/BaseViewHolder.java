/*
 * Per-row helper for list adapters. getViewHolder returns the holder stored in a recycled row's
 * tag, or inflates a new row and tags it with a new holder. getView caches child lookups by id in
 * a SparseArray. The holder and its row point to each other through the tag, which is what lets a
 * recycled convertView give back the same holder.
 */
package cn.nj.suberbtechoa.chat.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 通用的ViewHolder：一行的布局只在第一次时inflate，并把查找过的子View缓存下来
 */
public class BaseViewHolder {
    private final SparseArray<View> mViews = new SparseArray<View>();
    private final View mConvertView;
    private int mPosition;

    private BaseViewHolder(Context context, ViewGroup parent, int layoutId, int position) {
        mPosition = position;
        // attachToRoot is false, so the parent's layout params apply but the list attaches the row
        // itself.
        mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        mConvertView.setTag(this);
    }

    /**
     * Reuses the holder kept on convertView, or inflates layoutId for a new row.
     */
    public static BaseViewHolder getViewHolder(Context context, View convertView, ViewGroup parent,
                                               int layoutId, int position) {
        // A view tagged with anything else is not reused; a fresh row is inflated instead.
        if (convertView == null || !(convertView.getTag() instanceof BaseViewHolder)) {
            return new BaseViewHolder(context, parent, layoutId, position);
        }
        BaseViewHolder holder = (BaseViewHolder) convertView.getTag();
        // The position is refreshed because a recycled row now shows a different item.
        holder.mPosition = position;
        return holder;
    }

    /**
     * The child view with the given id, looked up once per row.
     */
    public View getView(int viewId) {
        View view = mViews.get(viewId);
        // An id not found in the row stores null, so that id is looked up again on every call.
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return view;
    }

    public View getConvertView() {
        return mConvertView;
    }
}
