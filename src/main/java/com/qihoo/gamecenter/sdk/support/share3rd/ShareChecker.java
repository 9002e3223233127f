/*
 * Decides whether SMS and WeChat sharing can be offered, using the package manager and the host's
 * meta-data.
 */
package com.qihoo.gamecenter.sdk.support.share3rd;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.support.utils.AppUtil;

public class ShareChecker {

    public static boolean isSmsShareEnabled(Context context) {
        // True when some installed activity handles SENDTO with an smsto: URI, which is the same
        // intent SmsShare sends.
        return SmsShare.createIntent().resolveActivity(context.getPackageManager()) != null;
    }

    // the host app is set up for WeChat: an app key and the entry activity
    public static boolean isFriendsShareEnabled(Context context) {
        return !TextUtils.isEmpty(AppUtil.getWeixinAppKey(context)) && WeixinApi.hasEntryActivity(context);
    }

    public static boolean isTimelineShareEnabled(Context context) {
        // Only the host setup is checked here, not the installed WeChat version.
        return isFriendsShareEnabled(context);
    }
}
