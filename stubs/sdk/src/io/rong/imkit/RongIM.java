/*
 * Stand-in for the Rong IM kit's entry class (not the real SDK).
 * What it does: keeps conversations and messages in memory for this process only. connect()
 * succeeds for any non-empty token (the token itself is taken as the user id, as there is no IM
 * server to look it up) and refuses an empty one, answering on the main looper. A message sent
 * with sendMessage() goes through the send listener, is stored in its conversation and is handed
 * to the receive listener; unread counts, user/group info caches and providers, and the
 * "rong://<package>/conversation/<type>?targetId=..&title=.." and ".../conversationlist" screens
 * started by the start* methods work as the app uses them.
 * What it doesn't do: no network, no persistence, no push, no other devices, no media upload.
 */
package io.rong.imkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.rong.imkit.manager.IUnReadMessageObserver;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

public class RongIM {

    /** Supplies user info for a user id (null if unknown). */
    public interface UserInfoProvider {
        UserInfo getUserInfo(String userId);
    }

    /** Supplies group info for a group id (null if unknown). */
    public interface GroupInfoProvider {
        Group getGroupInfo(String groupId);
    }

    /** Receives the members of a group. */
    public interface IGroupMemberCallback {
        void onGetGroupMembersResult(List<UserInfo> members);
    }

    /** Supplies the members of a group. */
    public interface IGroupMembersProvider {
        void getGroupMembers(String groupId, IGroupMemberCallback callback);
    }

    /** Why a sent message failed; onSent gets null when it went through. */
    public enum SentMessageErrorCode {
        NOT_CONNECTED
    }

    /** Sees each outgoing message: onSend may change it or return null to drop it. */
    public interface OnSendMessageListener {
        Message onSend(Message message);

        boolean onSent(Message message, SentMessageErrorCode errorCode);
    }

    /** Clicks in the conversation screen; returning true means the app handled the click. */
    public interface ConversationBehaviorListener {
        boolean onUserPortraitClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo);

        boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo);

        boolean onMessageClick(Context context, View view, Message message);

        boolean onMessageLongClick(Context context, View view, Message message);

        boolean onMessageLinkClick(Context context, String link);
    }

    private static final RongIM INSTANCE = new RongIM();

    private static Context appContext;
    private static String appKey;
    private static UserInfoProvider userInfoProvider;
    private static boolean cacheUserInfo;
    private static GroupInfoProvider groupInfoProvider;
    private static boolean cacheGroupInfo;
    private static RongIMClient.OnReceiveMessageListener receiveMessageListener;
    private static ConversationBehaviorListener conversationBehaviorListener;
    private static RongIMClient.ConnectionStatusListener connectionStatusListener;

    private String connectedUserId;
    private UserInfo currentUserInfo;
    private boolean messageAttachedUserInfo;
    private boolean unreadMessageIconEnabled;
    private OnSendMessageListener sendMessageListener;
    private IGroupMembersProvider groupMembersProvider;
    private int nextMessageId = 1;

    private final Map<String, UserInfo> userCache = new HashMap<String, UserInfo>();
    private final Map<String, Group> groupCache = new HashMap<String, Group>();
    private final Map<String, Conversation> conversations = new LinkedHashMap<String, Conversation>();
    private final Map<String, List<Message>> messages = new HashMap<String, List<Message>>();
    private final Map<IUnReadMessageObserver, List<Conversation.ConversationType>> unreadObservers =
            new LinkedHashMap<IUnReadMessageObserver, List<Conversation.ConversationType>>();
    private final List<Runnable> changeListeners = new ArrayList<Runnable>();

    private RongIM() {
    }

    public static RongIM getInstance() {
        return INSTANCE;
    }

    public static void init(Context context, String key) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        appKey = key;
    }

    /**
     * Connects as the user the token stands for. A non-empty token succeeds with the token as
     * user id; an empty or null one is refused through onTokenIncorrect. Answers on the main looper.
     */
    public static void connect(final String token, final RongIMClient.ConnectCallback callback) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (token == null || token.length() == 0) {
                    if (callback != null) {
                        callback.onTokenIncorrect();
                    }
                    return;
                }
                synchronized (INSTANCE) {
                    INSTANCE.connectedUserId = token;
                }
                RongIMClient.ConnectionStatusListener statusListener = connectionStatusListener;
                if (statusListener != null) {
                    statusListener.onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED);
                }
                if (callback != null) {
                    callback.onSuccess(token);
                }
            }
        });
    }

    public static void setUserInfoProvider(UserInfoProvider provider, boolean isCacheUserInfo) {
        userInfoProvider = provider;
        cacheUserInfo = isCacheUserInfo;
    }

    public static void setGroupInfoProvider(GroupInfoProvider provider, boolean isCacheGroupInfo) {
        groupInfoProvider = provider;
        cacheGroupInfo = isCacheGroupInfo;
    }

    public static void setOnReceiveMessageListener(RongIMClient.OnReceiveMessageListener listener) {
        receiveMessageListener = listener;
    }

    public static void setConversationBehaviorListener(ConversationBehaviorListener listener) {
        conversationBehaviorListener = listener;
    }

    public static void setConnectionStatusListener(RongIMClient.ConnectionStatusListener listener) {
        connectionStatusListener = listener;
    }

    /** The listener set by setConversationBehaviorListener (read by the stand-in's screens). */
    public static ConversationBehaviorListener getConversationBehaviorListener() {
        return conversationBehaviorListener;
    }

    // ---- screens ----

    public void startPrivateChat(Context context, String targetId, String title) {
        startConversation(context, Conversation.ConversationType.PRIVATE, targetId, title);
    }

    public void startGroupChat(Context context, String targetId, String title) {
        startConversation(context, Conversation.ConversationType.GROUP, targetId, title);
    }

    /** Opens "rong://<package>/conversation/<type>?targetId=..&title=..". */
    public void startConversation(Context context, Conversation.ConversationType type, String targetId, String title) {
        Uri.Builder builder = Uri.parse("rong://" + context.getPackageName()).buildUpon()
                .appendPath("conversation").appendPath(type.getName())
                .appendQueryParameter("targetId", targetId);
        if (title != null) {
            builder.appendQueryParameter("title", title);
        }
        startView(context, builder.build());
    }

    /** Opens "rong://<package>/conversationlist?<type>=<aggregated>...". */
    public void startConversationList(Context context, Map<String, Boolean> supportedConversation) {
        Uri.Builder builder = Uri.parse("rong://" + context.getPackageName()).buildUpon()
                .appendPath("conversationlist");
        if (supportedConversation != null) {
            for (Map.Entry<String, Boolean> e : supportedConversation.entrySet()) {
                builder.appendQueryParameter(e.getKey(), String.valueOf(Boolean.TRUE.equals(e.getValue())));
            }
        }
        startView(context, builder.build());
    }

    private static void startView(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage(context.getPackageName());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    // ---- user and group info ----

    public synchronized void setCurrentUserInfo(UserInfo userInfo) {
        currentUserInfo = userInfo;
        if (userInfo != null) {
            userCache.put(userInfo.getUserId(), userInfo);
        }
    }

    /** The user messages are sent as: the current user info if set, else the connected id. */
    public synchronized String getCurrentUserId() {
        if (currentUserInfo != null && currentUserInfo.getUserId() != null) {
            return currentUserInfo.getUserId();
        }
        return connectedUserId;
    }

    public synchronized void setMessageAttachedUserInfo(boolean attached) {
        messageAttachedUserInfo = attached;
    }

    public synchronized void enableUnreadMessageIcon(boolean enable) {
        unreadMessageIconEnabled = enable;
    }

    public void refreshUserInfoCache(UserInfo userInfo) {
        if (userInfo == null) {
            return;
        }
        synchronized (this) {
            userCache.put(userInfo.getUserId(), userInfo);
        }
        fireChanged();
    }

    public void refreshGroupInfoCache(Group group) {
        if (group == null) {
            return;
        }
        synchronized (this) {
            groupCache.put(group.getId(), group);
        }
        fireChanged();
    }

    /** From the cache, else from the provider (cached when the provider was set to cache). */
    public UserInfo getUserInfo(String userId) {
        synchronized (this) {
            UserInfo cached = userCache.get(userId);
            if (cached != null) {
                return cached;
            }
        }
        UserInfoProvider provider = userInfoProvider;
        UserInfo info = provider == null ? null : provider.getUserInfo(userId);
        if (info != null && cacheUserInfo) {
            synchronized (this) {
                userCache.put(userId, info);
            }
        }
        return info;
    }

    /** From the cache, else from the provider (cached when the provider was set to cache). */
    public Group getGroupInfo(String groupId) {
        synchronized (this) {
            Group cached = groupCache.get(groupId);
            if (cached != null) {
                return cached;
            }
        }
        GroupInfoProvider provider = groupInfoProvider;
        Group group = provider == null ? null : provider.getGroupInfo(groupId);
        if (group != null && cacheGroupInfo) {
            synchronized (this) {
                groupCache.put(groupId, group);
            }
        }
        return group;
    }

    public synchronized void setGroupMembersProvider(IGroupMembersProvider provider) {
        groupMembersProvider = provider;
    }

    // ---- conversations and messages ----

    public synchronized void setSendMessageListener(OnSendMessageListener listener) {
        sendMessageListener = listener;
    }

    /** Conversations of the given types (all when none given), newest first. */
    public void getConversationList(RongIMClient.ResultCallback<List<Conversation>> callback,
                                    Conversation.ConversationType... types) {
        List<Conversation> list = getConversationList(types);
        if (callback != null) {
            callback.onSuccess(list);
        }
    }

    /** Conversations of the given types (all when none given), newest first. */
    public synchronized List<Conversation> getConversationList(Conversation.ConversationType... types) {
        List<Conversation.ConversationType> wanted = types == null ? null : Arrays.asList(types);
        List<Conversation> list = new ArrayList<Conversation>();
        for (Conversation c : conversations.values()) {
            if (wanted == null || wanted.isEmpty() || wanted.contains(c.getConversationType())) {
                list.add(c);
            }
        }
        Collections.sort(list, new Comparator<Conversation>() {
            @Override
            public int compare(Conversation a, Conversation b) {
                return Long.compare(b.getSentTime(), a.getSentTime());
            }
        });
        return list;
    }

    /** The messages of one conversation, oldest first. */
    public synchronized List<Message> getMessages(Conversation.ConversationType type, String targetId) {
        List<Message> list = messages.get(key(type, targetId));
        return list == null ? new ArrayList<Message>() : new ArrayList<Message>(list);
    }

    public void removeConversation(Conversation.ConversationType type, String targetId) {
        synchronized (this) {
            conversations.remove(key(type, targetId));
            messages.remove(key(type, targetId));
        }
        fireChanged();
    }

    public void clearMessagesUnreadStatus(Conversation.ConversationType type, String targetId,
                                          RongIMClient.ResultCallback<Boolean> callback) {
        boolean changed = false;
        synchronized (this) {
            Conversation c = conversations.get(key(type, targetId));
            if (c != null && c.getUnreadMessageCount() != 0) {
                c.setUnreadMessageCount(0);
                changed = true;
            }
        }
        if (changed) {
            fireChanged();
        }
        if (callback != null) {
            callback.onSuccess(true);
        }
    }

    /** Stores a message locally, as sent by senderUserId, without handing it to any listener. */
    public void insertMessage(Conversation.ConversationType type, String targetId, String senderUserId,
                              MessageContent content, RongIMClient.ResultCallback<Message> callback) {
        if (type == null || targetId == null || content == null) {
            if (callback != null) {
                callback.onError(RongIMClient.ErrorCode.PARAMETER_ERROR);
            }
            return;
        }
        Message message = Message.obtain(targetId, type, content);
        message.setSenderUserId(senderUserId);
        store(message);
        fireChanged();
        if (callback != null) {
            callback.onSuccess(message);
        }
    }

    /**
     * Sends a message as the current user: the send listener sees it first (and may drop it), then
     * it is stored in its conversation, the send listener is told it went out and the receive
     * listener gets it. Fails with NOT_CONNECTED before connect has succeeded.
     */
    public void sendMessage(Message message, RongIMClient.ResultCallback<Message> callback) {
        if (message == null || message.getTargetId() == null || message.getConversationType() == null
                || message.getContent() == null) {
            if (callback != null) {
                callback.onError(RongIMClient.ErrorCode.PARAMETER_ERROR);
            }
            return;
        }
        String self = getCurrentUserId();
        message.setSenderUserId(self);
        OnSendMessageListener listener;
        synchronized (this) {
            listener = sendMessageListener;
        }
        if (listener != null) {
            message = listener.onSend(message);
            if (message == null) {
                return;
            }
        }
        if (self == null) {
            if (listener != null) {
                listener.onSent(message, SentMessageErrorCode.NOT_CONNECTED);
            }
            if (callback != null) {
                callback.onError(RongIMClient.ErrorCode.NOT_CONNECTED);
            }
            return;
        }
        store(message);
        fireChanged();
        if (listener != null) {
            listener.onSent(message, null);
        }
        RongIMClient.OnReceiveMessageListener receiver = receiveMessageListener;
        if (receiver != null) {
            receiver.onReceived(message, 0);
        }
        if (callback != null) {
            callback.onSuccess(message);
        }
    }

    public void deleteMessages(int[] messageIds) {
        if (messageIds == null) {
            return;
        }
        synchronized (this) {
            for (int id : messageIds) {
                removeMessage(id);
            }
        }
        fireChanged();
    }

    /** Withdraws a message: it is taken out of its conversation. */
    public void recallMessage(Message message) {
        if (message == null) {
            return;
        }
        synchronized (this) {
            removeMessage(message.getMessageId());
        }
        fireChanged();
    }

    // ---- unread counts ----

    public void addUnReadMessageCountChangedObserver(final IUnReadMessageObserver observer,
                                                     Conversation.ConversationType... types) {
        if (observer == null) {
            return;
        }
        synchronized (this) {
            unreadObservers.put(observer, types == null
                    ? new ArrayList<Conversation.ConversationType>()
                    : new ArrayList<Conversation.ConversationType>(Arrays.asList(types)));
        }
        notifyUnread(observer);
    }

    public synchronized void removeUnReadMessageCountChangedObserver(IUnReadMessageObserver observer) {
        unreadObservers.remove(observer);
    }

    public synchronized int getTotalUnreadCount() {
        int total = 0;
        for (Conversation c : conversations.values()) {
            total += c.getUnreadMessageCount();
        }
        return total;
    }

    private synchronized int unreadCount(List<Conversation.ConversationType> types) {
        int total = 0;
        for (Conversation c : conversations.values()) {
            if (types.isEmpty() || types.contains(c.getConversationType())) {
                total += c.getUnreadMessageCount();
            }
        }
        return total;
    }

    private void notifyUnread(final IUnReadMessageObserver observer) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                List<Conversation.ConversationType> types;
                synchronized (RongIM.this) {
                    types = unreadObservers.get(observer);
                }
                if (types != null) {
                    observer.onCountChanged(unreadCount(types));
                }
            }
        });
    }

    // ---- change listeners for the stand-in's screens ----

    /** Run (on the main looper) whenever conversations, messages or info caches change. */
    public synchronized void addChangeListener(Runnable listener) {
        if (!changeListeners.contains(listener)) {
            changeListeners.add(listener);
        }
    }

    public synchronized void removeChangeListener(Runnable listener) {
        changeListeners.remove(listener);
    }

    private void fireChanged() {
        final List<Runnable> listeners;
        final List<IUnReadMessageObserver> observers;
        synchronized (this) {
            listeners = new ArrayList<Runnable>(changeListeners);
            observers = new ArrayList<IUnReadMessageObserver>(unreadObservers.keySet());
        }
        for (IUnReadMessageObserver observer : observers) {
            notifyUnread(observer);
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                for (Runnable r : listeners) {
                    r.run();
                }
            }
        });
    }

    // ---- store internals ----

    private static String key(Conversation.ConversationType type, String targetId) {
        return type + ":" + targetId;
    }

    private synchronized void store(Message message) {
        message.setMessageId(nextMessageId++);
        if (message.getSentTime() == 0) {
            message.setSentTime(System.currentTimeMillis());
        }
        String k = key(message.getConversationType(), message.getTargetId());
        List<Message> list = messages.get(k);
        if (list == null) {
            list = new ArrayList<Message>();
            messages.put(k, list);
        }
        list.add(message);
        Conversation c = conversations.get(k);
        if (c == null) {
            c = new Conversation(message.getConversationType(), message.getTargetId());
            conversations.put(k, c);
        }
        c.setLatestMessage(message.getContent());
        c.setSentTime(message.getSentTime());
        String self = getCurrentUserId();
        if (message.getSenderUserId() != null && !message.getSenderUserId().equals(self)) {
            c.setUnreadMessageCount(c.getUnreadMessageCount() + 1);
        }
    }

    private void removeMessage(int messageId) {
        for (Map.Entry<String, List<Message>> e : messages.entrySet()) {
            Iterator<Message> it = e.getValue().iterator();
            while (it.hasNext()) {
                if (it.next().getMessageId() == messageId) {
                    it.remove();
                    List<Message> rest = e.getValue();
                    if (rest.isEmpty()) {
                        // A conversation with no message left leaves the list.
                        conversations.remove(e.getKey());
                        messages.remove(e.getKey());
                    } else {
                        Conversation c = conversations.get(e.getKey());
                        if (c != null) {
                            c.setLatestMessage(rest.get(rest.size() - 1).getContent());
                        }
                    }
                    return;
                }
            }
        }
    }

    private static void postToMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            postToMain(r);
        }
    }
}
