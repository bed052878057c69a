/*
 * Stand-in for the Rong push library's notification receiver base (not the real SDK).
 * A BroadcastReceiver that hands a PushNotificationMessage (extra EXTRA_MESSAGE) to
 * onNotificationMessageArrived or onNotificationMessageClicked, by the intent's action.
 * There is no push service in the stand-in, so only broadcasts sent in-process reach it.
 */
package io.rong.push.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION_NOTIFICATION_ARRIVED = "io.rong.push.standin.NOTIFICATION_ARRIVED";
    public static final String ACTION_NOTIFICATION_CLICKED = "io.rong.push.standin.NOTIFICATION_CLICKED";
    public static final String EXTRA_MESSAGE = "push_notification_message";

    @Override
    public void onReceive(Context context, Intent intent) {
        PushNotificationMessage message = intent.getParcelableExtra(EXTRA_MESSAGE);
        if (message == null) {
            return;
        }
        if (ACTION_NOTIFICATION_ARRIVED.equals(intent.getAction())) {
            onNotificationMessageArrived(context, message);
        } else if (ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
            onNotificationMessageClicked(context, message);
        }
    }

    /** A notification arrived; true means the app showed it itself. */
    public abstract boolean onNotificationMessageArrived(Context context, PushNotificationMessage message);

    /** A notification was tapped; true means the app handled the tap itself. */
    public abstract boolean onNotificationMessageClicked(Context context, PushNotificationMessage message);
}
