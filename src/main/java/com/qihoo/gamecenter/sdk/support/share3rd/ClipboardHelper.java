/*
 * Puts text on the system clipboard as a plain-text clip labelled share, replacing the current
 * primary clip.
 */
package com.qihoo.gamecenter.sdk.support.share3rd;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.qihoo.gamecenter.sdk.support.utils.Logger;

public class ClipboardHelper {

    public static boolean copyText(Context context, String text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("share", text));
            return true;
        } catch (Throwable e) {
            Logger.error("ClipboardHelper", "copy text failed", e);
            return false;
        }
    }
}
