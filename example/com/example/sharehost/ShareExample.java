/*
 * Runs as a Robolectric test. It installs WeixinApp and SmsApp and starts a local Weibo server at
 * the host's WEIBO_SHARE_URL meta-data, then sets one group of share parameters. It calls each
 * share way in turn and prints the callback's result beside what the receiving side got. Each
 * share is followed by print, which waits for that share's callback before the next share starts,
 * so results never mix.
 */
package com.example.sharehost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.support.share3rd.logic.ShareLogic;
import com.qihoo.gamecenter.sdk.support.share3rd.logic.ShareResult;
import com.qihoo.gamecenter.sdk.support.utils.AppUtil;
import com.tencent.mm.opensdk.constants.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SmsApp;
import standin.WeiboShareServer;
import standin.WeixinApp;

/** The example host app: with the stand-ins running, shares one link every way and prints the results. */
@RunWith(RobolectricTestRunner.class)
public class ShareExample {

    /**
     * Set by the callback on the main looper and cleared by print; null means the current share
     * has not answered yet.
     */
    private ShareResult result;
    private final ShareLogic.ShareCallback callback = new ShareLogic.ShareCallback() {

        @Override
        public void onResult(ShareResult shareResult) {
            result = shareResult;
        }
    };

    private void print(String way, Object received) throws Exception {
        // Polls at most 500 times with a 10 ms sleep, about 5 seconds, and runs queued main-looper
        // tasks each time because callbacks are posted there. If nothing arrives, result stays
        // null and the next line throws a NullPointerException.
        for (int i = 0; i < 500 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println(way + ": code " + result.code + ", msg \"" + result.msg + "\", detail \""
                + result.detail + "\"; received: " + received);
        // Cleared so the next print waits for the next share's own result.
        result = null;
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Installed at the SDK's current level, so Moments passes the version check as well as
        // chat.
        WeixinApp.install(Build.SDK_INT);
        SmsApp.install();
        WeiboShareServer weibo = new WeiboShareServer(AppUtil.getMetaData(app, "WEIBO_SHARE_URL"));
        ShareLogic logic = new ShareLogic();
        // The share.url, share.title and share.msg system properties override the defaults; the
        // image URL is left empty.
        logic.setShareParams(app, System.getProperty("share.url", "https://example.com/game"),
                System.getProperty("share.title", "My game"), System.getProperty("share.msg", "Come and play!"),
                "", "invite", "example");
        System.out.println("WeChat chat: " + logic.isWeixinFriendsAvailable(app) + ", Moments: "
                + logic.isWeixinTimelineAvailable(app) + ", SMS: " + logic.isSmsAvailable(app)
                + ", WeChat access error: " + logic.checkWeixinAccess(app).accessError);
        logic.shareToWeixinTimeline(app, callback);
        // answer(0) replies that the share was sent and returns the request, whose description is
        // the text WeChat received.
        print("WeChat Moments", WeixinApp.answer(0).message.description);
        logic.shareToWeixinFriends(app, callback);
        print("WeChat chat", WeixinApp.answer(0).message.description);
        logic.shareToWeibo(app, callback);
        print("Weibo", weibo.posts);
        // Stopped here to free its port; the SMS and clipboard shares do not use it.
        weibo.stop();
        logic.shareBySms(app, callback);
        print("SMS", SmsApp.takeMessage());
        logic.shareByClipboard(app, callback);
        print("Clipboard", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
    }
}
