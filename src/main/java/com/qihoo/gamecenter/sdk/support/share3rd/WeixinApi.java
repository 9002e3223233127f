/*
 * Wraps the WeChat OpenSDK as a process-wide singleton. init creates the IWXAPI and registers the
 * app key, and the share methods send a webpage message to chat or Moments. WeChat's answer comes
 * back through the host's WXEntryActivity, which calls handleIntent, and the SDK passes it to the
 * listener given to init. init must run before getInstance is used, and calling it again replaces
 * both the instance and the listener.
 */
package com.qihoo.gamecenter.sdk.support.share3rd;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeixinApi {

    /** Gets WeChat's answers: onReq(BaseReq) and onResp(BaseResp). */
    public interface WeixinRespListener extends IWXAPIEventHandler {
    }

    private static WeixinApi instance;

    private final IWXAPI api;
    private final boolean registered;
    private final WeixinRespListener listener;

    private WeixinApi(Context context, String appKey, WeixinRespListener listener) {
        // The last argument true makes the SDK check the installed WeChat's signature.
        this.api = WXAPIFactory.createWXAPI(context.getApplicationContext(), appKey, true);
        // The registration answer is kept once; isApiReady returns this value and never registers
        // again.
        this.registered = api.registerApp(appKey);
        this.listener = listener;
    }

    public static void init(Context context, String appKey, WeixinRespListener listener) {
        instance = new WeixinApi(context, appKey, listener);
    }

    public static WeixinApi getInstance() {
        return instance;
    }

    public static boolean hasEntryActivity(Context context) {
        // The expected entry is the host package plus the SDK's default entry suffix, for example
        // com.example.sharehost.wxapi.WXEntryActivity for the example host. It counts only if the
        // manifest declares it.
        Intent entry = new Intent().setClassName(context, context.getPackageName() + MMessageActV2.DEFAULT_ENTRY_CLASS_NAME);
        return entry.resolveActivityInfo(context.getPackageManager(), 0) != null;
    }

    public boolean isApiReady() {
        return registered;
    }

    public boolean isWeixinInstalled() {
        return api.isWXAppInstalled();
    }

    public boolean isShareSupported() {
        // Compares the installed WeChat's supported API level with the SDK minimum;
        // supportsTimeline compares it with the higher Moments level instead.
        return api.getWXAppSupportAPI() >= Build.MIN_SDK_INT;
    }

    public boolean supportsTimeline() {
        return api.getWXAppSupportAPI() >= Build.TIMELINE_SUPPORTED_SDK_INT;
    }

    public boolean shareToTimeline(String url, String title, String msg, String imgUrl) {
        // Short-circuits: with an older WeChat nothing is sent and false is returned.
        return supportsTimeline() && share(SendMessageToWX.Req.WXSceneTimeline, url, title, msg);
    }

    public boolean shareToFriends(String url, String title, String msg, String imgUrl) {
        return share(SendMessageToWX.Req.WXSceneSession, url, title, msg);
    }

    private boolean share(int scene, String url, String title, String msg) {
        WXMediaMessage message = new WXMediaMessage(new WXWebpageObject(url));
        message.title = title;
        message.description = msg;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Timestamped so each request has its own transaction, which WeChat's answer carries back.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        req.scene = scene;
        // True only means the request was handed to WeChat; the user's outcome arrives later
        // through handleIntent.
        return api.sendReq(req);
    }

    /** Called by the host's WXEntryActivity with the intent that WeChat answered with. */
    public boolean handleIntent(Intent intent) {
        // The listener given to init receives the parsed request or response.
        return api.handleIntent(intent, listener);
    }
}
