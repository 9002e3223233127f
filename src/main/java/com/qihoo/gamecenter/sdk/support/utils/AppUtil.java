/*
 * Reads the host app's manifest meta-data and checks the network, telling the user by toast when
 * there is none.
 */
package com.qihoo.gamecenter.sdk.support.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class AppUtil {

    public static String getWeixinAppKey(Context context) {
        return getMetaData(context, "WEIXIN_APPKEY");
    }

    // the host app's meta-data, "" when absent
    public static String getMetaData(Context context, String name) {
        try {
            // A null meta-data Bundle, a missing name and a lookup failure all end in "", so
            // callers test with isEmpty rather than null.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                // getString with a default also gives "" when the key holds a value that is not a
                // string, such as an int.
                return info.metaData.getString(name, "");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("AppUtil", "no application info", e);
        }
        return "";
    }

    public static boolean checkNetwork(Context context, String msg) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as offline.
        if (info != null && info.isConnected()) {
            return true;
        }
        // Shows msg and returns false; the caller gets no other error.
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        return false;
    }
}
