/*
 * Receives ACTION_CLOSE_SYSTEM_DIALOGS broadcasts and logs, at verbose level, whether the home key
 * or the recent-apps key caused them. It takes no other action, and any other reason, or a missing
 * one, is ignored.
 */
package cn.nj.suberbtechoa.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 监听Home键：系统在按下Home键或最近任务键时发出 ACTION_CLOSE_SYSTEM_DIALOGS，
 * reason 分别为 "homekey" 和 "recentapps"
 */
public class HomeWatcherReceiver extends BroadcastReceiver {
    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
            // A null reason matches neither branch, because equals is called on the constants and
            // not on reason.
            String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
            if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                Log.v("suberb", "home key pressed");
            } else if (SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) {
                Log.v("suberb", "recent apps key pressed");
            }
        }
    }
}
