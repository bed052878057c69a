/*
 * Adapts a list of comment maps into list rows, where each row shows the commenter's avatar, name,
 * time and text, plus a quoted earlier comment when the entry is a reply. Each row's delete link
 * opens a confirm dialog that hands the row's id and position to deleteComments, which posts the
 * delete to the server. When the server answers with result "10000001", the adapter sends a
 * broadcast using the action string given to the constructor, removes the matching map from the
 * shared list, and refreshes the view. The list is held by reference, so removals here also change
 * the caller's list, and the caller's changes show up here after a refresh.
 */
package cn.nj.suberbtechoa.log.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentListAdapter extends BaseAdapter {

    private Context mContext;
    private List<Map<String, String>> list;
    private String action;
    /**
     * One flag for the whole adapter, not one per row. It is set just before the single resend
     * after a 401 and cleared by the next success or failure, so a second 401 in a row ends the
     * chain instead of looping.
     */
    private boolean deleteRetried = false;

    public CommentListAdapter(Context context, List<Map<String, String>> list,
                              String action) {
        this.action = action;
        mContext = context;
        this.list = list;
    }

    public int getCount() {
        return list != null ? list.size() : 0;
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a row only when no recycled view is given; otherwise it reuses the ViewHolder
     * stored in the view's tag, so every field below must be set again on each bind.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.item_list_comment, parent, false);
            holder = new ViewHolder();
            holder.txtName = (TextView) convertView
                    .findViewById(R.id.txt_name);
            holder.ivHead = (ImageView) convertView
                    .findViewById(R.id.img_head);
            holder.txtCommentTime = (TextView) convertView
                    .findViewById(R.id.txt_time);
            holder.txtCommentCnt = (TextView) convertView
                    .findViewById(R.id.txt_content);
            holder.repeat_layout = (LinearLayout) convertView.findViewById(R.id.repeat_layout);
            holder.repeat_content = (TextView) convertView.findViewById(R.id.repeat_content);
            holder.deleteText = (TextView) convertView.findViewById(R.id.deletetext);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String strEmpName = list.get(position).get("commemnt_emp_name");
        String strEmpImgUrl = list.get(position).get("commemnt_emp_img");
        String strCommentTime = list.get(position).get("commemnt_time");
        String strCommentCnt = list.get(position).get("commemnt_content");
        final String receiveEmpCode = list.get(position).get("commemnt_recive_emp_code");
        String receiveEmpName = list.get(position).get("commemnt_recive_emp_name");
        String strOldContent = list.get(position).get("commemnt_old_content");
        String strSendType = list.get(position).get("commemnt_send_type");
        String isDelete = list.get(position).get("commemnt_is_delete");
        final String pkID = list.get(position).get("commemnt_pk_id");

        // Only "0" hides the delete link and only "1" shows it; any other value leaves whatever
        // visibility the recycled row last had.
        if (isDelete.equalsIgnoreCase("0")) {
            holder.deleteText.setVisibility(View.INVISIBLE);
        } else if (isDelete.equalsIgnoreCase("1")) {
            holder.deleteText.setVisibility(View.VISIBLE);
        }
        // The listener is replaced on every bind, so a recycled view always confirms and deletes
        // the pkID and position of the row it now shows.
        holder.deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView msg = new TextView(mContext);
                msg.setText("是否删除该评论回复？");
                msg.setPadding(0, 20, 0, 0);
                msg.setGravity(Gravity.CENTER);
                msg.setTextSize(18f);
                new AlertDialog.Builder(mContext)
                        .setTitle(null)
                        .setView(msg)
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        deleteComments(pkID, position);
                                    }
                                })
                        .setNegativeButton("取消",
                                null).show();
            }
        });
        // Send type "1" is a plain comment and hides the quoted block; "2" is a reply and fills
        // the block with commemnt_old_content.
        if (strSendType.equalsIgnoreCase("1")) {
            holder.repeat_layout.setVisibility(View.GONE);
        } else if (strSendType.equalsIgnoreCase("2")) {
            holder.repeat_layout.setVisibility(View.VISIBLE);
            holder.repeat_content.setText(strOldContent);
        }
        // The literal text "null" marks a missing avatar. Otherwise the relative path is appended
        // to ContentLink.URL_PATH, so "/img/a.png" loads from URL_PATH + "/img/a.png", with
        // icon_employee shown if loading fails.
        if (!strEmpImgUrl.equalsIgnoreCase("null")) {
            strEmpImgUrl = ContentLink.URL_PATH + strEmpImgUrl;
            Glide.with(mContext).load(strEmpImgUrl).error(R.drawable.icon_employee)
                    .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.ivHead);
        } else {
            Glide.with(mContext).load(R.drawable.icon_employee).into(holder.ivHead);
        }
        holder.txtName.setText(strEmpName);
        holder.txtCommentTime.setText(strCommentTime);
        holder.txtCommentCnt.setText(strCommentCnt);
        return convertView;
    }

    /**
     * Posts the delete for one comment id. On success it notifies listeners and drops the row that
     * still holds that id.
     */
    private void deleteComments(final String commentId, final int position) {
        // The delete is asynchronous, so by the time a response arrives the list may have changed.
        // The row to remove is therefore found again by id in onSuccess rather than taken from
        // position.
        AsyncHttpUtils client = new AsyncHttpUtils(mContext);
        String url = ContentLink.URL_PATH
                + "/phone/deleteJRForComment.action";
        RequestParams params = new RequestParams();
        params.put("pkId", commentId);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                // Any success callback clears the retry flag, so a later 401 on another delete can
                // again be retried once.
                deleteRetried = false;
                // Only status 200 is parsed. The body must be JSON with "result" and "message"
                // keys. The message is toasted whatever the result, so failures reported by the
                // server still reach the user.
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject
                                .getString("result");
                        String return_info = jsonObject
                                .getString("message");
                        ToastUtils.showToast(mContext, return_info);
                        // Looks the id up now, not at click time. If the row is already gone, for
                        // example after a second tap, index is -1 and nothing is removed or
                        // broadcast.
                        int index = indexOfComment(commentId);
                        if (return_status.equalsIgnoreCase("10000001") && index >= 0) {
                            // The broadcast is built before the row is removed because it reads
                            // the row's send type: "1" gives isPJ 1 and "2" gives isPJ 2, while
                            // any other value leaves isPJ out. isDelete is always true.
                            Intent intent = new Intent(action);
                            if (list.get(index).get("commemnt_send_type").equalsIgnoreCase("1")) {
                                intent.putExtra("isPJ", 1);
                            } else if (list.get(index).get("commemnt_send_type").equalsIgnoreCase("2")){
                                intent.putExtra("isPJ", 2);
                            }
                            intent.putExtra("isDelete", true);
                            mContext.sendBroadcast(intent);
                            // The map is removed from the list before notifyDataSetChanged, so the
                            // redraw sees the shorter list.
                            list.remove(index);
                            CommentListAdapter.this.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // On 401 it requests a token exchange and then resends the same delete once with the
                // same id and index.
                if (statusCode == 401 && !deleteRetried) {
                    deleteRetried = true;
                    AsyncHttpUtils.ExchangeToken(mContext);
                    deleteComments(commentId, position);
                } else {
                    // A non-401 failure, or a 401 that follows a resend, clears the flag and gives
                    // up without telling the user.
                    deleteRetried = false;
                }
            }
        });
    }


    /**
     * Scans the rows in order and returns the first index whose commemnt_pk_id equals commentId,
     * or -1 if none does. A null commentId matches a row whose id is null or missing. Example: ids
     * ["a","b","c"] and "b" gives 1.
     */
    private int indexOfComment(String commentId) {
        for (int i = 0; i < list.size(); i++) {
            String id = list.get(i).get("commemnt_pk_id");
            if (id != null ? id.equals(commentId) : commentId == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Holds the row's child views, looked up once per inflated row and reused on every later bind.
     */
    class ViewHolder {
        TextView txtName;
        ImageView ivHead;
        TextView txtCommentTime;
        TextView txtCommentCnt;
        LinearLayout repeat_layout;
        TextView repeat_content;
        TextView deleteText;
    }

}
