/*
 * Stand-in for the Rong push library's notification message (not the real SDK).
 * The conversation a push notification belongs to: type, target id and the sender's name.
 * Parcelable so it can travel in an Intent extra to a PushMessageReceiver.
 */
package io.rong.push.notification;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imlib.model.Conversation;

public class PushNotificationMessage implements Parcelable {

    private final Conversation.ConversationType conversationType;
    private final String targetId;
    private final String targetUserName;

    public PushNotificationMessage(Conversation.ConversationType conversationType, String targetId,
                                   String targetUserName) {
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.targetUserName = targetUserName;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getTargetUserName() {
        return targetUserName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(conversationType == null ? null : conversationType.name());
        dest.writeString(targetId);
        dest.writeString(targetUserName);
    }

    public static final Creator<PushNotificationMessage> CREATOR = new Creator<PushNotificationMessage>() {
        @Override
        public PushNotificationMessage createFromParcel(Parcel in) {
            String type = in.readString();
            return new PushNotificationMessage(
                    type == null ? null : Conversation.ConversationType.valueOf(type),
                    in.readString(), in.readString());
        }

        @Override
        public PushNotificationMessage[] newArray(int size) {
            return new PushNotificationMessage[size];
        }
    };
}
