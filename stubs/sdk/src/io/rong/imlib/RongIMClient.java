/*
 * Stand-in for the Rong IM client library's client class (not the real SDK).
 * Holds only the callback and listener types and the error codes that the app uses; the
 * in-process message store itself lives in io.rong.imkit.RongIM. There is no IM server.
 */
package io.rong.imlib;

import io.rong.imlib.model.Message;

public class RongIMClient {

    private RongIMClient() {
    }

    /** Why an operation of the stand-in store failed. */
    public enum ErrorCode {
        /** Nothing is connected yet (connect has not succeeded). */
        NOT_CONNECTED,
        /** A required argument (target id, content) was missing. */
        PARAMETER_ERROR
    }

    /** Result of an asynchronous operation. */
    public static abstract class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    /** Result of connect(token, callback); called on the main looper. */
    public static abstract class ConnectCallback {
        /** Connected; userId is the id the stand-in connected as. */
        public abstract void onSuccess(String userId);

        public abstract void onError(ErrorCode errorCode);

        /** The token was refused (the stand-in refuses an empty one). */
        public abstract void onTokenIncorrect();
    }

    /** Told when the connection state changes. */
    public interface ConnectionStatusListener {

        enum ConnectionStatus {
            CONNECTED, CONNECTING, DISCONNECTED, NETWORK_UNAVAILABLE, KICKED_OFFLINE_BY_OTHER_CLIENT
        }

        void onChanged(ConnectionStatus connectionStatus);
    }

    /** Told of each message that reaches a conversation; left is how many more are queued. */
    public interface OnReceiveMessageListener {
        boolean onReceived(Message message, int left);
    }
}
