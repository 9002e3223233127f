/*
 * Sends a Weibo post to the server as a form POST on a new thread, then hands the response body to
 * the callback on the main thread. The form fields come from the intent's function_code and
 * weibo_content extras. getResultCode is meaningful only once the callback has run, because the
 * worker thread sets it before posting the callback.
 */
package com.qihoo.gamecenter.sdk.support.share3rd.sinaweibo;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.support.utils.AppUtil;
import com.qihoo.gamecenter.sdk.support.utils.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/** Posts to the Weibo share server that the host app's meta-data WEIBO_SHARE_URL names. */
public class WeiboShareHandler {

    private final String serverUrl;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by every process call on this handler, so overlapping shares overwrite each other's
     * code.
     */
    private int resultCode = 0;

    public WeiboShareHandler(Context context) {
        // Missing meta-data gives an empty URL; every post then fails in new URL and the callback
        // gets null.
        serverUrl = AppUtil.getMetaData(context, "WEIBO_SHARE_URL");
    }

    /** 1 where the server refused the Weibo account (it could not be bound), else 0. */
    public int getResultCode() {
        return resultCode;
    }

    public void process(Context context, final Intent intent, final IDispatcherCallback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                final String answer = post(intent);
                // The callback always runs on the main looper, whatever thread called process.
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        callback.onFinished(answer);
                    }
                });
            }
        }).start();
    }

    private String post(Intent intent) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl).openConnection();
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(("function_code=" + intent.getIntExtra("function_code", 0) + "&weibo_content="
                    + URLEncoder.encode(intent.getStringExtra("weibo_content"), "UTF-8")).getBytes("UTF-8"));
            out.close();
            int status = conn.getResponseCode();
            // Only 401 maps to 1; every other status, errors included, leaves 0.
            resultCode = status == HttpURLConnection.HTTP_UNAUTHORIZED ? 1 : 0;
            // For statuses of 400 and above the body is on the error stream, and getInputStream
            // would throw.
            InputStream in = status < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream();
            // The \A delimiter reads the whole stream as one token; an empty body gives ""
            // instead.
            Scanner text = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return text.hasNext() ? text.next() : "";
        } catch (Exception e) {
            Logger.error("WeiboShareHandler", "weibo share request failed", e);
            // Null, not an empty string, tells the callback that the request itself failed, for
            // example when the server is down.
            return null;
        }
    }
}
