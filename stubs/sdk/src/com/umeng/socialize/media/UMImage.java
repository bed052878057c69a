/*
 * Stand-in for the social share SDK's image media (not the real SDK).
 * Remembers a drawable resource used as share thumbnail; nothing is loaded or uploaded.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    private final Context context;
    private final int resId;

    public UMImage(Context context, int resId) {
        this.context = context;
        this.resId = resId;
    }

    public Context getContext() {
        return context;
    }

    public int getResId() {
        return resId;
    }
}
