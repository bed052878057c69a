package cn.nj.suberbtechoa.chat;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.ToastUtils;

import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationListFragment;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists IM conversations. Share intents also enter here and hand their text to
 * ConversationActivity through "tt_url".
 */
public class ConversationListActivity extends FragmentActivity implements View.OnClickListener {
    RelativeLayout rllNewGroup;
    NetReceiver mReceiver = new NetReceiver();
    IntentFilter mFilter = new IntentFilter();
    String gUsrCode = "";
    String entGroupId = "";
    String url = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_conversationlist);
        if ("WEB".equals("")) {
            ((TextView) findViewById(R.id.txt_tips)).setText("即时会话");
        } else {
            ((TextView) findViewById(R.id.txt_tips)).setText("即时会话");
        }

        // Text from a share intent is kept in prefs so the next ConversationActivity inserts it
        // once. With no text, any earlier "tt_url" stays.
        url = this.getIntent().getStringExtra(Intent.EXTRA_TEXT);
        Uri parcelableExtra = (Uri)getIntent().getParcelableExtra(Intent.EXTRA_STREAM);


        SharedPreferences sp = getSharedPreferences("myuser",  MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        if(url!=null) {
            editor.putString("tt_url", url);
            editor.commit();
        }

        initView();
    }

    private void initView() {
        SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
        String strUsrCode = sp.getString("my_user_code", "");
        gUsrCode = strUsrCode;
        // An empty default means no conversation target id matches unless one is itself empty.
        entGroupId = sp.getString("entGroup_id", "");

        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(mReceiver, mFilter);
        ImageView img_back = (ImageView) findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        rllNewGroup = (RelativeLayout) findViewById(R.id.rl_create_chat);
        rllNewGroup.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume. The fragment URI is set only from the initData callback, after
        // cleanup.
        initData(entGroupId);
    }

    private void enterFragment() {
        try {
            ConversationListFragment fragment = (ConversationListFragment) getSupportFragmentManager().findFragmentById(R.id.conversationlist);
            // 设置聊天会话界面要显示的会话类型
            Uri uri = Uri.parse("rong://" + getApplicationInfo().packageName).buildUpon()
                    .appendPath("conversationlist")
                    .appendQueryParameter(Conversation.ConversationType.PRIVATE.getName(), "false")
                    .appendQueryParameter(Conversation.ConversationType.GROUP.getName(), "false")
                    .appendQueryParameter(Conversation.ConversationType.DISCUSSION.getName(), "false")
                    .appendQueryParameter(Conversation.ConversationType.SYSTEM.getName(), "false")
                    .build();
            // This array is assigned only here, after initData has already called
            // getConversationList. The first query therefore passes null; later resumes pass this
            // array.
            mConversationsTypes = new Conversation.ConversationType[]{
                    Conversation.ConversationType.PRIVATE,
                    Conversation.ConversationType.GROUP,
                    Conversation.ConversationType.PUBLIC_SERVICE,
                    Conversation.ConversationType.APP_PUBLIC_SERVICE,
                    Conversation.ConversationType.SYSTEM,
                    Conversation.ConversationType.DISCUSSION
            };
            fragment.setUri(uri);
        } catch (Exception e) {
            ToastUtils.showToast(ConversationListActivity.this, "加载即时会话列表失败");
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        Log.v("suberb", "conversationListActivity.finish");
        // The receiver is non-null only after registerHomeKeyReceiver ran. The guard avoids
        // unregistering one that was never registered.
        if (mHomeKeyReceiver != null) unregisterReceiver(mHomeKeyReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_create_chat:
                Intent it1 = new Intent(ConversationListActivity.this, CreateGroupActivity.class);
                startActivity(it1);
                break;

            default:
                break;
        }
    }


    private Conversation.ConversationType[] mConversationsTypes = null;
    /**
     * A conversation is removed as GROUP when its target equals targetId or its latest message
     * says "本群已解散！". The loop then stops, so later conversations keep their unread status. Every
     * conversation passed before that has its unread status cleared.
     */
    private void initData(final String targetId) {
        RongIM.getInstance().getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(final List<Conversation> conversations) {
                if (conversations != null && conversations.size() > 0) {
                    for (Conversation c : conversations) {
                        MessageContent m = c.getLatestMessage();
                        byte[] s = m.encode();
                        String str = new String(s);
                        try {
                            JSONObject json = new JSONObject(str);
                            // Reads the "message" field of the encoded latest message; when absent
                            // it becomes "".
                            String msgStr = json.optString("message", "");
                            if (targetId.equals(c.getTargetId()) || "本群已解散！".equals(msgStr)) {
                                RongIM.getInstance().removeConversation(Conversation.ConversationType.GROUP, c.getTargetId());
                                break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        RongIM.getInstance().clearMessagesUnreadStatus(c.getConversationType(),c.getTargetId(),null);
                    }
                }
                // Called even for an empty list. onError never calls it, so the list fragment gets
                // no URI then.
                enterFragment();
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {

            }
        },mConversationsTypes);
    }

    private HomeWatcherReceiver mHomeKeyReceiver = null;
    /**
     * Registers at most once per activity; a registration failure is only logged.
     */
    private void registerHomeKeyReceiver(Context context) {
        if (mHomeKeyReceiver == null) {
            mHomeKeyReceiver = new HomeWatcherReceiver();
            IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            try {
                context.registerReceiver(mHomeKeyReceiver, homeFilter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
