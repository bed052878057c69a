/*
 * Handles taps on Rong push notifications. When a notification arrives, the method returns false
 * and does nothing else. A click first initialises Rong with the stored app key if the key is
 * non-empty and EzvizApplication.getInstance() returns null. It then connects to Rong IM with the
 * token stored under "imtoken". On success it opens either the tapped conversation, when "isLogin"
 * is true, or LoginActivity. The two failure callbacks only show a toast.
 */
package cn.nj.suberbtechoa.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import cn.nj.suberbtechoa.EzvizApplication;
import cn.nj.suberbtechoa.login.LoginActivity;
import cn.nj.suberbtechoa.utils.RongUtil;
import cn.nj.suberbtechoa.utils.ToastUtils;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

public class DemoNotificationReceiver extends PushMessageReceiver {

    @Override
    public boolean onNotificationMessageArrived(Context context, PushNotificationMessage message) {
        message.describeContents();
        return false;
    }

    @Override
    public boolean onNotificationMessageClicked(final Context ctx, final PushNotificationMessage message) {
        if (ctx != null) {
            final Context context = ctx;
            SharedPreferences sp = context.getSharedPreferences("myuser", Context.MODE_PRIVATE);
            String appkey = sp.getString("Rong_appkey", "");
            // The same key is read twice. An empty key skips initialisation, and connect is then
            // attempted anyway.
            if (!"".equals(appkey) && null == EzvizApplication.getInstance()) {
                RongUtil.init(context, sp.getString("Rong_appkey", ""));//初始化融云
            }
            SharedPreferences spp =
                    context.getSharedPreferences("imtoken", Context.MODE_PRIVATE);
            // A missing token defaults to "" and is still passed to connect; the result comes back
            // only through the callback below.
            String strIMToken = spp.getString("my_token_value", "");
            // The connect result arrives later through this callback, so
            // onNotificationMessageClicked returns false before any activity opens.
            RongIM.connect(strIMToken,
                    new RongIMClient.ConnectCallback() {
                        @Override
                        public void onTokenIncorrect() {
                            ToastUtils.showToast(context, "身份认证失败");
                        }

                        @Override
                        public void onSuccess(String userId) {
                            initRongMessage();
                            SharedPreferences sp =
                                    context.getSharedPreferences("myuser", Context.MODE_PRIVATE);
                            // The flag is read when the connection succeeds. If it is missing it
                            // defaults to false, which sends the user to LoginActivity instead of
                            // the conversation.
                            boolean isLogin = sp.getBoolean("isLogin", false);
                            if (isLogin) {
                                Intent intent = new Intent();
                                // NEW_TASK together with CLEAR_TASK empties the existing task, so
                                // Back does not return to screens opened before the tap.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                Uri.Builder builder =
                                        Uri.parse("rong://" + context.getPackageName()).buildUpon();

                                // Open the conversation the notification belongs to
                                builder.appendPath("conversation")
                                        .appendPath(message.getConversationType().getName())
                                        .appendQueryParameter("targetId", message.getTargetId())
                                        .appendQueryParameter("title", message.getTargetUserName());
                                Uri uri = builder.build();
                                intent.setData(uri);
                                context.startActivity(intent);
                            } else {
                                Intent intent = new Intent(context, LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                context.startActivity(intent);
                            }
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode errorCode) {
                            // Both this and onTokenIncorrect stop here: no activity is started, so
                            // the tap ends with only the toast.
                            ToastUtils.showToast(context, "连接服务器失败,请检查网络设置");
                        }
                    });
        } else {
            Intent intent = new Intent(ctx, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            ctx.startActivity(intent);
        }
        return false;
    }

    private void initRongMessage() {
        Conversation.ConversationType[] types = new Conversation.ConversationType[]{
                Conversation.ConversationType.PRIVATE,
                Conversation.ConversationType.DISCUSSION,
                Conversation.ConversationType.GROUP,
                Conversation.ConversationType.SYSTEM,
                Conversation.ConversationType.PUBLIC_SERVICE,
                Conversation.ConversationType.APP_PUBLIC_SERVICE
        };
    }

}
