/*
 * Stand-in for the Rong IM kit's conversation screen fragment (not the real SDK).
 * What it does: after setUri("rong://<package>/conversation/<type>?targetId=..") it shows the
 * messages of that conversation from RongIM's in-process store as a plain list ("name: text"),
 * marks them read, and has a text field with a send button that sends a TextMessage through
 * RongIM.sendMessage. Clicks and long clicks on a message go to the ConversationBehaviorListener.
 * What it doesn't do: no portraits, bubbles, voice, images, emoji or plug-in panel.
 */
package io.rong.imkit.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.LocationMessage;
import io.rong.message.TextMessage;

/**
 * reload rebuilds the rows from RongIM's store and keeps shown aligned with the adapter, so a
 * clicked position maps to its Message. It runs from setUri, from onResume and, between onResume
 * and onPause, from the store's change listener. Before onCreateView the adapter is null, so a
 * setUri made then only records the conversation and onResume fills the list.
 */
public class ConversationFragment extends Fragment {

    private Conversation.ConversationType conversationType;
    private String targetId;
    private ListView listView;
    private EditText input;
    private ArrayAdapter<String> adapter;
    private final List<Message> shown = new ArrayList<Message>();
    private boolean resumed;

    private final Runnable storeChanged = new Runnable() {
        @Override
        public void run() {
            reload();
        }
    };

    /** Picks the conversation to show from "rong://<package>/conversation/<type>?targetId=..". */
    public void setUri(Uri uri) {
        conversationType = null;
        targetId = null;
        if (uri != null && uri.getLastPathSegment() != null) {
            try {
                conversationType = Conversation.ConversationType.valueOf(
                        uri.getLastPathSegment().toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                conversationType = null;
            }
            targetId = uri.getQueryParameter("targetId");
        }
        reload();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);

        listView = new ListView(inflater.getContext());
        adapter = new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_1,
                new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RongIM.ConversationBehaviorListener l = RongIM.getConversationBehaviorListener();
                if (l != null && position < shown.size()) {
                    l.onMessageClick(getActivity(), view, shown.get(position));
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                RongIM.ConversationBehaviorListener l = RongIM.getConversationBehaviorListener();
                return l != null && position < shown.size()
                        && l.onMessageLongClick(getActivity(), view, shown.get(position));
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout bar = new LinearLayout(inflater.getContext());
        bar.setOrientation(LinearLayout.HORIZONTAL);
        input = new EditText(inflater.getContext());
        bar.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        Button send = new Button(inflater.getContext());
        send.setText("发送");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText();
            }
        });
        bar.addView(send, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(bar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        RongIM.getInstance().addChangeListener(storeChanged);
        reload();
    }

    @Override
    public void onPause() {
        resumed = false;
        RongIM.getInstance().removeChangeListener(storeChanged);
        super.onPause();
    }

    private void sendText() {
        final String text = input.getText().toString();
        if (text.trim().length() == 0 || conversationType == null || targetId == null) {
            return;
        }
        Message message = Message.obtain(targetId, conversationType, TextMessage.obtain(text));
        RongIM.getInstance().sendMessage(message, new RongIMClient.ResultCallback<Message>() {
            @Override
            public void onSuccess(Message m) {
                input.setText("");
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });
    }

    private void reload() {
        if (adapter == null) {
            return;
        }
        shown.clear();
        adapter.clear();
        if (conversationType == null || targetId == null) {
            adapter.notifyDataSetChanged();
            return;
        }
        // Clearing fires a change only when the unread count was non-zero, so the reload that
        // change triggers finds nothing left to clear and does not repeat.
        if (resumed) {
            // What is on screen counts as read.
            RongIM.getInstance().clearMessagesUnreadStatus(conversationType, targetId, null);
        }
        for (Message m : RongIM.getInstance().getMessages(conversationType, targetId)) {
            shown.add(m);
            adapter.add(senderName(m.getSenderUserId()) + ": " + textOf(m.getContent()));
        }
        adapter.notifyDataSetChanged();
    }

    private static String senderName(String userId) {
        UserInfo info = userId == null ? null : RongIM.getInstance().getUserInfo(userId);
        if (info != null && info.getName() != null) {
            return info.getName();
        }
        return userId == null ? "" : userId;
    }

    /** A readable line for a message body. */
    static String textOf(MessageContent content) {
        if (content == null) {
            return "";
        }
        if (content instanceof TextMessage) {
            return ((TextMessage) content).getContent();
        }
        if (content instanceof LocationMessage) {
            return "[位置] " + ((LocationMessage) content).getPoi();
        }
        return new String(content.encode(), Charset.forName("UTF-8"));
    }
}
