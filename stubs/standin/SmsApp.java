/*
 * Nothing is sent or shown: takeMessage just reads sms_body from the next activity start that
 * Robolectric recorded.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Stand-in for the device's SMS app: an activity for smsto: in Robolectric's package manager. */
public class SmsApp {

    private static final ComponentName COMPOSER = new ComponentName("com.android.mms", "com.android.mms.Composer");

    public static void install() throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(COMPOSER);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("smsto");
        pm.addIntentFilterForActivity(COMPOSER, filter);
    }

    /** The text that the SMS app was last opened with, or null. */
    public static String takeMessage() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getStringExtra("sms_body");
    }
}
