/*
 * Robolectric tests of ShareLogic run against the local SMS, Weibo and WeChat helpers. Each share
 * records its callback result in a list, and result() runs the main looper until exactly one
 * result has arrived. Tests also check the statistics line last logged under StatReporter.
 * setParams must come before sharing, and WeChat must be installed before setParams, because the
 * tests show that setShareParams is where registration with WeChat happens.
 */
package com.qihoo.gamecenter.sdk.support.share3rd.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.support.utils.AppUtil;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.SmsApp;
import standin.WeiboShareServer;
import standin.WeixinApp;

@RunWith(RobolectricTestRunner.class)
public class ShareLogicTest {

    private static final String URL = "http://game.example/s/1";

    /**
     * Filled in call order; result() takes from the front and requires exactly one pending result.
     */
    private final List<ShareResult> results = new ArrayList<ShareResult>();
    private final ShareLogic.ShareCallback callback = new ShareLogic.ShareCallback() {

        @Override
        public void onResult(ShareResult result) {
            results.add(result);
        }
    };
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShareLogic logic = new ShareLogic();

    private void setParams() {
        logic.setShareParams(app, URL, "Title", "Msg", "", "invite", "game");
    }

    // runs the main looper, as the app's main thread would, until the callback has its result
    private ShareResult result() throws InterruptedException {
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A share that answered twice, or gave no answer within about 5 seconds (500 × 10 ms),
        // fails here.
        assertEquals(1, results.size());
        return results.remove(0);
    }

    private void assertFailure(String msg) throws InterruptedException {
        ShareResult result = result();
        assertEquals(-1, result.code);
        assertEquals(msg, result.msg);
    }

    private static String lastEvent() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("StatReporter");
        // Null when nothing has been logged under the tag, which guards uses to show that reports
        // were skipped.
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void clipboard() throws Exception {
        setParams();
        // A clipboard share returns true when started, and its result code is 2.
        assertTrue(logic.shareByClipboard(app, callback));
        assertEquals(2, result().code);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Title, message and URL are joined with nothing between them, unlike SMS, which puts a
        // space before the URL.
        assertEquals("TitleMsg" + URL, clipboard.getPrimaryClip().getItemAt(0).getText());
        // The logged line is the event name followed by the values map, as StatReporter writes it.
        assertTrue(lastEvent().matches("360sdk_social_share_result \\{.*shareWay=clipboard.*"));
    }

    @Test
    public void sms() throws Exception {
        setParams();
        // Without an SMS app, the share fails with the SMS failure message.
        assertFalse(logic.isSmsAvailable(app));
        logic.shareBySms(app, callback);
        assertFailure("短信分享调用失败");

        SmsApp.install();
        assertTrue(logic.isSmsAvailable(app));
        logic.shareBySms(app, callback);
        assertEquals(2, result().code);
        // After SmsApp.install the smsto: intent resolves, and the body is title and message, then
        // a space, then the URL.
        assertEquals("TitleMsg " + URL, SmsApp.takeMessage());
    }

    @Test
    public void guards() throws Exception {
        // An empty event name or a null context makes reportShareResult log nothing.
        logic.reportShareResult(app, "", "sms", "game", "invite", "webpage", "T", "M", "U", "", "-1", "e");
        logic.reportShareResult(null, "ev", "sms", "game", "invite", "webpage", "T", "M", "U", "", "-1", "e");
        assertNull(lastEvent());

        // Before setShareParams has run, sharing fails with get info failed!.
        logic.shareByClipboard(app, callback);
        assertFailure("get info failed!");

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the share fails with an empty msg, and the network toast is shown
        // instead.
        shadowOf(cm).setActiveNetworkInfo(null);
        setParams();
        logic.shareByClipboard(app, callback);
        assertFailure("");
        assertEquals("无法连接到网络，请检查您的手机网络设置！", ShadowToast.getTextOfLatestToast());

        // Offline, the WeChat share still reports that it started, while clipboard refuses at once
        // with false.
        assertTrue(logic.shareToWeixinFriends(app, callback));
        assertFalse(logic.shareByClipboard(app, callback));
    }

    @Test
    public void weixinMomentsChatAndTimeout() throws Exception {
        WeixinApp.install(Build.SDK_INT);
        setParams();
        assertEquals(1, shadowOf(app).getBroadcastIntents().size()); // registered with WeChat
        logic.shareToWeixinTimeline(app, callback);
        logic.scheduleTimeout(app);
        SendMessageToWX.Req req = WeixinApp.answer(0);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("Msg", req.message.description);
        // A sent Moments share gives code 1 and logs errCode=0.
        assertEquals(1, result().code);
        assertTrue(lastEvent().contains("errCode=0"));

        logic.shareToWeixinFriends(app, callback);
        // Answer -2 is a cancel and comes through as code -2.
        assertEquals(SendMessageToWX.Req.WXSceneSession, WeixinApp.answer(-2).scene);
        assertEquals(-2, result().code);

        logic.shareToWeixinFriends(app, callback);
        // The clock moves 1 ms before scheduling and then 2999 ms, and there is still no result
        // because the timeout counts from scheduleTimeout. One more ms reaches 3000 ms, and the
        // share fails with timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        logic.scheduleTimeout(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFailure("timeout");
    }

    @Test
    public void weixinFailures() throws Exception {
        setParams();
        logic.shareToWeixinFriends(app, callback);
        // With no WeChat installed the share fails with the install message, which is also logged
        // as errMsg.
        assertFailure("未检测到微信客户端，请安装后重试~");
        assertTrue(lastEvent().contains("errMsg=未检测到微信客户端"));

        // At MIN_SDK_INT, chat is available but Moments is not, so a Moments share fails with the
        // version message.
        WeixinApp.install(Build.MIN_SDK_INT);
        setParams();
        assertTrue(logic.isWeixinFriendsAvailable(app));
        assertFalse(logic.isWeixinTimelineAvailable(app));
        logic.shareToWeixinTimeline(app, callback);
        assertFailure("当前版本微信客户端不支持分享到朋友圈");

        // Without the entry activity the setup counts as broken: availability is false, the
        // message names WXEntryActivity, and shares fail with weixin access error.
        shadowOf(app.getPackageManager()).removeActivity(
                new ComponentName(app, "com.example.sharehost.wxapi.WXEntryActivity"));
        assertFalse(logic.isWeixinFriendsAvailable(app));
        assertEquals("接入错误，未找到WXEntryActivity", logic.checkWeixinAccess(app).message);
        logic.shareToWeixinFriends(app, callback);
        assertFailure("weixin access error");

        // Cleared so the next check sees only broadcasts sent by this setShareParams.
        shadowOf(app).clearBroadcastIntents();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("WEIXIN_APPKEY");
        setParams();
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        // Without an app key, setShareParams does not register and checkWeixinAccess flags no
        // access error.
        assertFalse(logic.checkWeixinAccess(app).accessError);
    }

    @Test
    public void weibo() throws Exception {
        // Listens at the host's WEIBO_SHARE_URL meta-data, the same address WeiboShareHandler
        // posts to.
        WeiboShareServer server = new WeiboShareServer(AppUtil.getMetaData(app, "WEIBO_SHARE_URL"));
        try {
            setParams();
            logic.shareToWeibo(app, callback);
            assertEquals(1, result().code);
            // The server receives the message, a space and the URL; the title is not part of a
            // Weibo post.
            assertEquals("[Msg " + URL + "]", server.posts.toString());

            // With an empty URL and message, the server answers status -1 and the share fails with
            // the empty-content message.
            logic.setShareParams(app, "", "Title", "", "", "invite", "game");
            logic.shareToWeibo(app, callback);
            assertFailure("分享的内容为空");

            // The server now answers 401, and the share fails with the account-binding message.
            server.accountBound = false;
            logic.shareToWeibo(app, callback);
            assertFailure("微博帐号绑定失败，请检查微博是否已经绑定到了其他账号");
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop();
        }
        // With the server gone the post fails and the handler passes back null, which the test
        // expects to come out as user canceled.
        logic.shareToWeibo(app, callback);
        assertFailure("user canceled");
    }
}
