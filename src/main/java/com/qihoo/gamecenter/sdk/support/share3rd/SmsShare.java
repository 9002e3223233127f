/*
 * Opens the device's SMS composer with the text filled in; send returns false and starts nothing
 * when no app handles smsto:.
 */
package com.qihoo.gamecenter.sdk.support.share3rd;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class SmsShare {

    static Intent createIntent() {
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
    }

    public static boolean send(Context context, String text) {
        if (!ShareChecker.isSmsShareEnabled(context)) {
            return false;
        }
        Intent intent = createIntent();
        intent.putExtra("sms_body", text);
        // Needed because the context may be an application context, which cannot start an activity
        // outside a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}
