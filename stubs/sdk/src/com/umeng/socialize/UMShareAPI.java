/*
 * Stand-in for the social share SDK's API handle (not the real SDK).
 * The app only keeps a field of this type; there is nothing to set up in the stand-in.
 */
package com.umeng.socialize;

public class UMShareAPI {

    private UMShareAPI() {
    }
}
