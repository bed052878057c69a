/*
 * Stand-in for the Rong IM kit's conversation list fragment (not the real SDK).
 * What it does: after setUri("rong://<package>/conversationlist?<type>=..") it lists the
 * conversations of the named types held in RongIM's in-process store, newest first, as plain
 * rows ("title: latest text (unread)"); a click opens the conversation via
 * RongIM.startConversation. Titles come from the group/user info caches and providers.
 * What it doesn't do: no portraits, aggregation, swipe actions or drafts.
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
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;

public class ConversationListFragment extends Fragment {

    private Conversation.ConversationType[] types;
    private ArrayAdapter<String> adapter;
    private final List<Conversation> shown = new ArrayList<Conversation>();

    private final Runnable storeChanged = new Runnable() {
        @Override
        public void run() {
            reload();
        }
    };

    /** Picks the conversation types to list from the query parameter names of the URI. */
    public void setUri(Uri uri) {
        List<Conversation.ConversationType> list = new ArrayList<Conversation.ConversationType>();
        if (uri != null) {
            for (String name : uri.getQueryParameterNames()) {
                try {
                    list.add(Conversation.ConversationType.valueOf(name.toUpperCase(Locale.US)));
                } catch (IllegalArgumentException e) {
                    // not a conversation type
                }
            }
        }
        types = list.toArray(new Conversation.ConversationType[list.size()]);
        reload();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(inflater.getContext());
        adapter = new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_1,
                new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < shown.size()) {
                    Conversation c = shown.get(position);
                    RongIM.getInstance().startConversation(getActivity(), c.getConversationType(),
                            c.getTargetId(), titleOf(c));
                }
            }
        });
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        RongIM.getInstance().addChangeListener(storeChanged);
        reload();
    }

    @Override
    public void onPause() {
        RongIM.getInstance().removeChangeListener(storeChanged);
        super.onPause();
    }

    private void reload() {
        if (adapter == null) {
            return;
        }
        shown.clear();
        adapter.clear();
        if (types != null && types.length > 0) {
            for (Conversation c : RongIM.getInstance().getConversationList(types)) {
                shown.add(c);
                String row = titleOf(c) + ": " + ConversationFragment.textOf(c.getLatestMessage());
                if (c.getUnreadMessageCount() > 0) {
                    row += " (" + c.getUnreadMessageCount() + ")";
                }
                adapter.add(row);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private static String titleOf(Conversation c) {
        if (c.getConversationType() == Conversation.ConversationType.PRIVATE) {
            UserInfo info = RongIM.getInstance().getUserInfo(c.getTargetId());
            if (info != null && info.getName() != null) {
                return info.getName();
            }
        } else {
            Group group = RongIM.getInstance().getGroupInfo(c.getTargetId());
            if (group != null && group.getName() != null) {
                return group.getName();
            }
        }
        return c.getTargetId();
    }
}
