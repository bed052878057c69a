/*
 * Shows a Rong IM conversation screen whose target id, type and title come from the launching
 * intent's data URI, which also sets the URI of the embedded ConversationFragment. While the
 * activity is resumed it is the SDK's conversation behavior listener and installs a send listener,
 * and each resume requests group details so that the group member provider returns the members the
 * server lists; onPause removes both listeners. A long press on a message opens a menu to copy,
 * delete or recall it, and recall asks for confirmation first. Two broadcast receivers, one of
 * which can change the target id, are registered on creation and unregistered in onDestroy.
 */
package cn.nj.suberbtechoa.chat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.LocLatLng;
import cn.nj.suberbtechoa.my.PersonalDataActivity;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.CalendarUtil;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.LocationMessage;
import io.rong.message.TextMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationActivity extends FragmentActivity implements
        View.OnClickListener, RongIM.ConversationBehaviorListener {

    /**
     * Both are read from the data URI query parameters targetId and targetIds; mTargetId is later
     * used for the group settings screen and the group detail request, and the broadcast receiver
     * can replace it.
     */
    private String mTargetId, mTargetIds;
    private Conversation.ConversationType mConversationType;
    private RelativeLayout rllChatSet;
    TextView txtTitle;
    NetReceiver mReceiver = new NetReceiver();
    IntentFilter mFilter = new IntentFilter();

    /**
     * mUsrCode is the logged-in user's code from the "myuser" preferences. It is the sender of the
     * inserted shared message and decides whether the recall option is offered. groupDetailRetried
     * limits the group detail request to one retry after a 401.
     */
    private String mUsrCode;
    private boolean groupDetailRetried = false;


    /**
     * Action of the broadcast that carries a new target id in the "id" extra.
     */
    public static final String action = "conversation.broadcast.action";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_conversation);
        IntentFilter filter = new IntentFilter(action);
        // Registered before initView and unregistered in onDestroy, so an id broadcast is received
        // for the whole life of the activity.
        registerReceiver(broadcastReceiver, filter);
        initView();
    }


    private void initView() {
        SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
        String strUsrCode = sp.getString("my_user_code", "");
        mUsrCode=strUsrCode;


        // The connectivity receiver is registered here and removed in onDestroy, next to
        // broadcastReceiver.
        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(mReceiver, mFilter);
        ImageView img_back = (ImageView) findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        txtTitle = (TextView) findViewById(R.id.txt_tips);
        rllChatSet = (RelativeLayout) findViewById(R.id.rl_set_chat);
        rllChatSet.setOnClickListener(this);

        // The intent must be read after txtTitle and rllChatSet are found, because getIntentDate
        // writes the title and may hide the settings row.
        Intent intent = getIntent();
        getIntentDate(intent);
        // The behavior listener is set through a static call on RongIM, which is why onPause
        // clears it and onResume sets it again.
        RongIM.setConversationBehaviorListener(this);
        setSendMessageListener();

        //将分享进来的内容作为本地消息插入当前会话

        if(!sp.getString("tt_url","").equals("")) {

            // Content stored under "tt_url" is inserted into this conversation as a local text
            // message with mUsrCode as sender. Both callbacks are empty, so a failed insert is not
            // reported.
            TextMessage textMsg = TextMessage.obtain( sp.getString("tt_url",""));
            RongIM.getInstance().insertMessage(mConversationType,mTargetId,mUsrCode,textMsg, new RongIMClient.ResultCallback<Message>() {
                @Override
                public void onSuccess(Message message) {
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {

                }
            });

            // Blanking the key after the insert means the shared content goes into only one
            // conversation, once. An empty value means nothing is pending.
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("tt_url", "");
            editor.commit();
        }


    }


    @Override
    protected void onPause() {
        // Clearing both listeners while paused stops this activity from handling clicks or sends
        // after another screen takes the foreground.
        RongIM.setConversationBehaviorListener(null);
        if (RongIM.getInstance() != null) {
            RongIM.getInstance().setSendMessageListener(null);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        RongIM.setConversationBehaviorListener(this);
        setSendMessageListener();
        // The group details are fetched again on every resume, including on return from the group
        // settings screen, so the member list is refreshed.
        InitGroupDetailData(mTargetId);
    }

    private void getIntentDate(Intent intent) {
        // The activity needs a data URI: getData() returning null would throw here. The type comes
        // from the last path segment in upper case; for example "group" becomes GROUP. A segment
        // that matches no ConversationType makes valueOf throw IllegalArgumentException.
        mTargetId = intent.getData().getQueryParameter("targetId");
        mTargetIds = intent.getData().getQueryParameter("targetIds");
        mConversationType = Conversation.ConversationType.valueOf(
                intent.getData().getLastPathSegment().toUpperCase(Locale.getDefault()));
        // Private chats have no group settings, so the settings row is hidden.
        if (mConversationType == Conversation.ConversationType.PRIVATE) {
            rllChatSet.setVisibility(View.GONE);
        }

        String title = intent.getData().getQueryParameter("title");
        txtTitle.setText(title);
        enterFragment(mConversationType, mTargetId);
    }

    @SuppressLint("DefaultLocale")
    private void enterFragment(Conversation.ConversationType mConversationType, String mTargetId) {
        ConversationFragment fragment = (ConversationFragment) getSupportFragmentManager().findFragmentById(R.id.conversation);
        Uri uri = Uri.parse("rong://" + getApplicationInfo().packageName).buildUpon()
                .appendPath("conversation").appendPath(mConversationType.getName().toLowerCase())
                .appendQueryParameter("targetId", mTargetId).build();
        fragment.setUri(uri);
    }


    /**
     * 广播接收器
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only mTargetId changes here; the fragment keeps its URI, so the new id affects only
            // later uses such as the group settings screen and the next group detail request.
            mTargetId = intent.getStringExtra("id");
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 matches the start of GroupSetActivity in onClick, and result code 101
        // carries a possibly new title. The title changes only if the returned one is non-empty
        // and differs from the current one.
        if (requestCode == 100 && resultCode == 101) {
            String title = data.getStringExtra("title");
            if (!TextUtils.isEmptyString(title) && !title.equals(txtTitle.getText().toString()))
                txtTitle.setText(title);
        }
    }


    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_set_chat:
                Intent it1 = new Intent(ConversationActivity.this, GroupSetActivity.class);
                // The current mTargetId is passed as group_id, so an id received by broadcast is
                // used from then on.
                it1.putExtra("group_id", mTargetId);
                startActivityForResult(it1, 100);

                break;
            default:
                break;
        }
    }

    @Override
    public boolean onUserPortraitClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo) {
        // A tap on an avatar opens the personal data screen for the sender's user id.
        Intent intent = new Intent(context, PersonalDataActivity.class);
        intent.putExtra("personal_user_code", userInfo.getUserId());
        context.startActivity(intent);
        return false;
    }

    @Override
    public boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo) {
        return false;
    }

    @Override
    public boolean onMessageClick(Context context, View view, Message message) {
        // Only location messages are handled: the latitude, longitude and POI name are copied into
        // a LocLatLng for the map screen and the method returns true. Every other message returns
        // false.
        if (message.getContent() instanceof LocationMessage) {
            Intent intent = new Intent(this, BaiDuLocationActivity.class);
            LocationMessage lmessage = ((LocationMessage) message.getContent());
            LocLatLng latlng=new LocLatLng();
            latlng.setLat(lmessage.getLat());
            latlng.setLng(lmessage.getLng());
            latlng.setName(lmessage.getPoi());
            intent.putExtra("location", latlng);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        }
        return false;
    }

    @Override
    public boolean onMessageLongClick(Context context, View view, final Message msg) {
        final String userId = msg.getSenderUserId();
        // The menu dialog is shown before its click handlers are attached; each handler first
        // dismisses the dialog it captured.
        View view_custom = LayoutInflater.from(this).inflate(R.layout.title_view8, null);
        AlertDialog.Builder builder2 = new AlertDialog.Builder(this, R.style.Theme_Transparent);
        builder2.setView(view_custom);
        final Dialog dialog = builder2.show();
        RelativeLayout layout_chexiao = (RelativeLayout)view_custom.findViewById(R.id.layout_chexiao);
        // isSelf is set to true when the sender is not the current user, and in that case the
        // recall option is hidden.
        boolean isSelf=false;
        if(!userId.equalsIgnoreCase(mUsrCode)) {

            isSelf=true;
            layout_chexiao.setVisibility(View.GONE);
        }

        // Both times are formatted to whole minutes before comparison, so seconds are dropped and
        // the gap is measured between minute stamps.
        Date d = new Date(msg.getSentTime());
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String sentTime = sf.format(d); // 时间戳转换日期
        String nowTime = sf.format(new Date());
        double m= CalendarUtil.getMinithes(nowTime,sentTime);//获取相隔分钟
        // For the user's own messages the recall option stays visible only while getMinithes
        // reports at most 2 minutes.
        if(!isSelf) {
            if(m>2) {

                layout_chexiao.setVisibility(View.GONE);
            }

        }

        RelativeLayout layout_copy = (RelativeLayout)view_custom.findViewById(R.id.layout_copy);
        layout_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                try {
                    // Copying encodes the content to JSON bytes and reads its "content" field.
                    // Content with no such field throws JSONException, which is only logged, so no
                    // toast appears and the dialog is already closed.
                    String value  = new String(msg.getContent().encode());
                    JSONObject json = new JSONObject(value);
                    String msgStr = json.getString("content");
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setText(msgStr);
                    ToastUtils.showToast(ConversationActivity.this, "复制成功！");
                }catch(JSONException e) {
                    e.printStackTrace();
                }

            }
        });


        RelativeLayout layout_shanchu = (RelativeLayout)view_custom.findViewById(R.id.layout_shanchu);
        layout_shanchu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // deleteMessages takes an array of ids, so the single message id is wrapped in a
                // one-element array.
                int[] ids =new int[1];
                ids[0]=msg.getMessageId();


                RongIM.getInstance().deleteMessages(ids);
            }
        });



        layout_chexiao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Recall is not done at once; chexiao first shows a confirmation dialog.
                chexiao(msg);
            }
        });

        return true;
    }



    private void chexiao(final Message msg) {
        // The confirmation dialog has OK and cancel rows, and both close the dialog. Only OK
        // recalls the message, and its result is not observed.
        View view_custom = LayoutInflater.from(this).inflate(R.layout.title_view5, null);
        TextView tv_ts = (TextView) view_custom.findViewById(R.id.tv_ts);
        TextView tv_message = (TextView) view_custom.findViewById(R.id.tv_message);
        tv_ts.setText("提示");
        tv_message.setText("确定要撤回该条消息吗?");

        AlertDialog.Builder builder2 = new AlertDialog.Builder(this, R.style.Theme_Transparent);
        builder2.setView(view_custom);
        final Dialog dialog = builder2.show();

        RelativeLayout rllOk = (RelativeLayout) view_custom.findViewById(R.id.rll_ok);
        rllOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                RongIM.getInstance().recallMessage(msg);
                dialog.dismiss();

            }
        });
        RelativeLayout rll_cancel = (RelativeLayout) view_custom.findViewById(R.id.rll_cancel);
        rll_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public boolean onMessageLinkClick(Context context, String link) {
        return false;
    }

    /**
     * This is called on create and on each resume, and each call replaces the previous send
     * listener. For group messages whose content string contains "@", the extra field is blanked
     * before sending. If the content is not a TextMessage, the cast throws, the empty catch
     * swallows it, and the message is sent unchanged. onSend always returns the message it was
     * given.
     */
    private void setSendMessageListener() {
        if (RongIM.getInstance() != null) {
            RongIM.getInstance().setSendMessageListener(new RongIM.OnSendMessageListener() {
                @Override
                public Message onSend(Message message) {
                    try {
                        MessageContent msgContent = message.getContent();
                        if (message.getConversationType().equals(Conversation.ConversationType.GROUP)
                                && msgContent.toString().contains("@")) {
                            ((TextMessage) msgContent).setExtra("");
                        }
                    } catch (Exception e) {
                    }
                    return message;
                }

                @Override
                public boolean onSent(Message message, RongIM.SentMessageErrorCode sentMessageErrorCode) {
                    return false;
                }
            });
        }
    }

    /**
     * The provider ignores the requested groupId and always returns this list.
     */
    private void init(final List<UserInfo> list) {
        // Each successful group detail parse calls this, and the new provider replaces the one
        // installed before.
        RongIM.getInstance().setGroupMembersProvider(new RongIM.IGroupMembersProvider() {
            @Override
            public void getGroupMembers(String groupId, RongIM.IGroupMemberCallback iGroupMemberCallback) {
                iGroupMemberCallback.onGetGroupMembersResult(list);
            }
        });
    }

    //获取会话详情数据
    private void InitGroupDetailData(final String parmGroupId) {
        // POSTs group_id to the groupDetail endpoint under ContentLink.URL_PATH. Network failures
        // are handled by the retry logic in onFailure.
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/groupDetail.action";

        RequestParams params = new RequestParams();
        params.put("group_id", parmGroupId);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable throwable) {
                throwable.printStackTrace();
                // On 401 the token is exchanged and the same request is sent again once. Other
                // failures are only logged.
                if (statusCode == 401 && !groupDetailRetried) {
                    // The flag is set before the retry, so a second 401 falls into the else branch
                    // and resets it. For example: 401, retry, 401 again, flag back to false and no
                    // third request, while a later call can retry once more.
                    groupDetailRetried = true;
                    AsyncHttpUtils.ExchangeToken(ConversationActivity.this);
                    InitGroupDetailData(parmGroupId);


                } else {
                    groupDetailRetried = false;
                }

            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Any success resets the flag, so the next 401 may retry again.
                groupDetailRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);

                        String strResult = jsonObject
                                .getString("result");
                        // Only this result code is processed. Any other result leaves the previous
                        // provider in place.
                        if (strResult.equalsIgnoreCase("10000001")) {
                            JSONObject jsonObj = jsonObject
                                    .optJSONObject("root");
                            List<UserInfo> list = new ArrayList<UserInfo>();
                            // A missing "root" or "users" gives null, and the NullPointerException
                            // that follows is caught and logged by the generic catch.
                            JSONArray jsonArr = jsonObj.optJSONArray("users");
                            int iArrSize = jsonArr.length();
                            // An empty users array still reaches init, so the provider then
                            // returns an empty list.
                            if (iArrSize == 0) {
                            } else {
                                for (int j = 0; j < iArrSize; j++) {
                                    JSONObject jsonItemObj = jsonArr.optJSONObject(j);

                                    String strName = jsonItemObj
                                            .optString("user_name");
                                    String strHead = jsonItemObj
                                            .optString("user_img");
                                    String strCode = jsonItemObj
                                            .optString("user_code");
                                    // optString returns an empty string for missing keys, so a
                                    // user without "user_img" gets an avatar URI that is URL_PATH
                                    // alone.
                                    UserInfo info = new UserInfo(strCode, strName, Uri.parse(ContentLink.URL_PATH+strHead));
                                    list.add(info);
                                }
                            }

                            init(list);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

}
