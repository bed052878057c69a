/*
 * Stand-in for the social share SDK's platform list (not the real SDK).
 * The share targets the app offers.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, QQ
}
