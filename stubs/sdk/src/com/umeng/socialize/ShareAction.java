/*
 * Stand-in for the social share SDK's share request (not the real SDK).
 * What it does: collects platform, media and listeners; share() tells each listener onStart and
 * then onCancel, because no share platform (WeChat, QQ) is reachable from the stand-in.
 * What it doesn't do: no app switch, no upload, never reports a successful share.
 */
package com.umeng.socialize;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {

    private final Activity activity;
    private SHARE_MEDIA platform;
    private UMWeb media;
    private final List<UMShareListener> listeners = new ArrayList<UMShareListener>();

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(UMWeb media) {
        this.media = media;
        return this;
    }

    public ShareAction setListenerList(UMShareListener... shareListeners) {
        listeners.clear();
        if (shareListeners != null) {
            listeners.addAll(Arrays.asList(shareListeners));
        }
        return this;
    }

    /** Reports the share as cancelled: no share platform is available. */
    public void share() {
        for (UMShareListener l : listeners) {
            if (l != null) {
                l.onStart(platform);
                l.onCancel(platform);
            }
        }
    }
}
