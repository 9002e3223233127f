/*
 * Coordinates one social share at a time (WeChat friends or timeline, Weibo, SMS or clipboard)
 * using content stored by setShareParams, which must run first because it sets the ready state and
 * registers the WeChat response listener. Each share method claims the single callback slot, then
 * hands its action to runWhenReady, which checks the network and the init state before running it.
 * Every outcome, whether immediate, from the WeChat listener, from the Weibo handler or from the
 * WeChat timeout, goes through notifyResult, which cancels the timeout and posts delivery to the
 * handler, then frees the slot. Statistics go out through reportShareResult, which also rewrites
 * the shared shareWay field.
 */
package com.qihoo.gamecenter.sdk.support.share3rd.logic;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.common.stat.StatReporter;
import com.qihoo.gamecenter.sdk.support.share3rd.ClipboardHelper;
import com.qihoo.gamecenter.sdk.support.share3rd.ShareChecker;
import com.qihoo.gamecenter.sdk.support.share3rd.SmsShare;
import com.qihoo.gamecenter.sdk.support.share3rd.WeixinApi;
import com.qihoo.gamecenter.sdk.support.share3rd.sinaweibo.WeiboShareHandler;
import com.qihoo.gamecenter.sdk.support.utils.AppUtil;
import com.qihoo.gamecenter.sdk.support.utils.Logger;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.util.HashMap;

import org.json.JSONObject;

public class ShareLogic {

    /**
     * Receives the result of an accepted share; delivery happens inside a runnable posted to this
     * object's handler, not on the caller's stack.
     */
    public interface ShareCallback {
        public void onResult(ShareResult result);
    }

    private Context context;
    private String shareUrl;
    private String shareTitle;
    private String shareMsg;
    private String shareType;
    private String shareImgUrl;
    private String callFrom;
    /**
     * Filled by initWeixinAppKey and sent with every statistics report under the key
     * "wechatappkey".
     */
    String wechatAppKey = "";

    /**
     * Channel of the share in progress; set by the share methods and by reportShareResult, read by
     * scheduleTimeout and the WeChat listener, and reset to null once a result is delivered.
     */
    private String shareWay;
    /**
     * Non-null means a share is in progress, so every share method returns false until
     * notifyResult has delivered a result and cleared it.
     */
    private ShareCallback callback;
    /**
     * Only setShareParams assigns this, always to 2; left at its default 0, runWhenReady fails
     * every share with "get info failed!".
     */
    private int initState = 0; // 1-初始化中 2-初始化成功 其他-初始化失败
    /**
     * Stored by runWhenReady when initState is 1.
     */
    private Runnable pendingAction = null;
    /**
     * Kept so notifyResult can remove the latest WeChat timeout once any result arrives.
     */
    private Runnable timeoutAction = null;

    /**
     * A no-argument Handler is bound to the looper of the thread that creates this object, so
     * callbacks and timeouts run on that thread.
     */
    private Handler handler = new Handler();

    public ShareLogic() {
    }

    /**
     * Call before any share method: besides storing the content it marks initialization as done
     * and initializes WeChat with the configured app key.
     */
    public void setShareParams(Context context, String shareUrl, String shareTitle,
                               String shareMsg, String shareImgUrl, String shareType, String callFrom) {
        this.shareUrl = shareUrl;
        this.shareTitle = shareTitle;
        this.shareMsg = shareMsg;
        this.shareType = shareType;
        this.shareImgUrl = shareImgUrl;
        this.initState = 2;
        this.context = context;
        this.callFrom = callFrom;
        initWeixinAppKey(context);
    }

    /**
     * Only acts while shareWay is a WeChat channel, so it must be called after
     * shareToWeixinFriends or shareToWeixinTimeline has set shareWay and before a result clears
     * it. An earlier timeout is removed first, so at most one is pending.
     */
    public void scheduleTimeout(final Context context) {
        // 微信分享, 增加超时处理.
        if (!TextUtils.isEmpty(shareWay)
                && ("weixin_friends".equals(shareWay) || "weixin_timeline".equals(shareWay))) {
            handler.removeCallbacks(timeoutAction);
            // The runnable is assigned to timeoutAction inside the call so notifyResult can cancel
            // it; if no result arrives within 3000 ms it reports "-1" and delivers code -1 with
            // message "timeout".
            handler.postDelayed(timeoutAction = new Runnable() {

                @Override
                public void run() {
                    reportShareResult(ShareLogic.this.context, "360sdk_social_share_result", shareWay,
                            callFrom, shareType, "webpage", shareTitle, shareMsg, shareUrl,
                            shareImgUrl, "-1", "回调等待超时");
                    notifyResult(ShareResult.create(-1, "timeout", ""));
                }
            }, 3000);
        }
    }

    public String getShareWay() {
        return shareWay;
    }

    /**
     * All three must hold: a WeixinApi instance exists, it reports ready, and the ShareChecker
     * switch for friends sharing is on.
     */
    public boolean isWeixinFriendsAvailable(Context context) {
        WeixinApi api = WeixinApi.getInstance();
        return api != null && api.isApiReady() && ShareChecker.isFriendsShareEnabled(context);
    }

    /**
     * Unlike the friends check, this tests timeline support instead of general readiness.
     */
    public boolean isWeixinTimelineAvailable(Context context) {
        WeixinApi api = WeixinApi.getInstance();
        return api != null && api.supportsTimeline() && ShareChecker.isTimelineShareEnabled(context);
    }

    public boolean isSmsAvailable(Context context) {
        return ShareChecker.isSmsShareEnabled(context);
    }

    /**
     * Returns false with no side effects while another share is pending; otherwise returns true
     * even when the share fails, since failures arrive through the callback. A missing
     * WXEntryActivity ends the share at once with code -1.
     */
    public boolean shareToWeixinTimeline(final Context context, ShareCallback callback) {
        if (this.callback != null) {
            return false;
        }
        this.callback = callback;
        this.shareWay = "weixin_timeline";

        // 检查接入问题
        if (!WeixinApi.hasEntryActivity(context)) {
            notifyResult(ShareResult.create(-1, "weixin access error", "接入错误，未找到WXEntryActivity"));
            return true;
        }

        runWhenReady(context, new Runnable() {

            @Override
            public void run() {
                WeixinApi api = WeixinApi.getInstance();
                if (api != null) {
                    // A true return only means the request was handed to WeChat; the final result
                    // comes from the listener's onResp or the timeout. On false, the message
                    // narrows the cause in order: not installed, sharing unsupported, timeline
                    // unsupported, otherwise a generic call failure.
                    if (!api.shareToTimeline(shareUrl, shareTitle, shareMsg, shareImgUrl)) {
                        String errMsg = "微信接口调用失败";
                        if (!api.isWeixinInstalled()) {
                            errMsg = "未检测到微信客户端，请安装后重试~";
                        } else if (!api.isShareSupported()) {
                            errMsg = "当前版本微信客户端不支持分享";
                        } else if (!api.supportsTimeline()) {
                            errMsg = "当前版本微信客户端不支持分享到朋友圈";

                        }
                        notifyResult(ShareResult.create(-1, errMsg, errMsg));
                        reportShareResult(ShareLogic.this.context, "360sdk_social_share_result", "weixin_timeline", callFrom, shareType,
                                "webpage", shareTitle, shareMsg, shareUrl, shareImgUrl, "-1", errMsg);
                    }
                }
            }
        });

        return true;
    }

    public boolean shareToWeixinFriends(final Context context, ShareCallback callback) {
        if (this.callback != null) {
            return false;
        }
        this.callback = callback;
        this.shareWay = "weixin_friends";

        // 检查接入问题
        if (!WeixinApi.hasEntryActivity(context)) {
            notifyResult(ShareResult.create(-1, "weixin access error", "接入错误，未找到WXEntryActivity"));
            return true;
        }

        runWhenReady(context, new Runnable() {

            @Override
            public void run() {
                WeixinApi api = WeixinApi.getInstance();
                if (api != null) {
                    // Same flow as the timeline share, but the failure cause stops at the general
                    // sharing-support check.
                    if (!api.shareToFriends(shareUrl, shareTitle, shareMsg, shareImgUrl)) {
                        String errMsg = "微信接口调用失败";
                        if (!api.isWeixinInstalled()) {
                            errMsg = "未检测到微信客户端，请安装后重试~";
                        } else if (!api.isShareSupported()) {
                            errMsg = "当前版本微信客户端不支持分享";
                        }
                        notifyResult(ShareResult.create(-1, errMsg, errMsg));
                        reportShareResult(ShareLogic.this.context, "360sdk_social_share_result", "weixin_friends", callFrom, shareType,
                                "webpage", shareTitle, shareMsg, shareUrl, shareImgUrl, "-1", errMsg);
                    }
                }
            }
        });

        return true;
    }

    /**
     * This method leaves shareWay as it is; the posted content is the message, a space and the
     * URL, without title or image.
     */
    public boolean shareToWeibo(final Context context, ShareCallback callback) {
        if (this.callback != null) {
            return false;
        }
        this.callback = callback;

        runWhenReady(context, new Runnable() {

            @Override
            public void run() {
                final Intent intent = new Intent();
                intent.putExtra("function_code", 519);
                intent.putExtra("weibo_content", shareMsg + " " + shareUrl);
                intent.putExtra("is_in_sdk_call", true);
                final WeiboShareHandler weiboHandler = new WeiboShareHandler(context);
                weiboHandler.process(context, intent, new IDispatcherCallback() {

                    @Override
                    public void onFinished(String response) {
                        Logger.debug("ShareLogic", "weibo share res is : ", response);
                        // An empty response or the literal "null" counts as a user cancel (code
                        // -1, "user canceled"); a handler result code of 1 is reported as a
                        // binding failure before the JSON is parsed.
                        if (!TextUtils.isEmpty(response) && !"null".equals(response)) {
                            if (weiboHandler.getResultCode() == 1) {
                                notifyResult(ShareResult.create(-1, "微博帐号绑定失败，请检查微博是否已经绑定到了其他账号", "微博帐号绑定失败，请检查微博是否已经绑定到了其他账号"));
                                return;
                            }

                            try {
                                JSONObject obj = new JSONObject(response);
                                int errno = obj.optInt("errno", -1);
                                // With errno 0 the data.status string decides: "1" is success
                                // (code 1); "1001", "-1" and "-2" map to fixed messages; "-3"
                                // gives empty messages; anything else uses statusmsg. For example
                                // {"errno":0,"data":{"status":"-2"}} yields the image-too-large
                                // message.
                                if (errno == 0) {
                                    JSONObject data = obj.getJSONObject("data");
                                    String code = data.optString("status", "");
                                    if ("1".equals(code)) {
                                        notifyResult(ShareResult.create(1, "", ""));
                                    } else {
                                        if ("1001".equals(code)) {
                                            notifyResult(ShareResult.create(-1, "微博帐号绑定失败，请检查微博是否已经绑定到了其他账号", "微博帐号绑定失败，请检查微博是否已经绑定到了其他账号"));
                                        } else if ("-1".equals(code)) {
                                            notifyResult(ShareResult.create(-1, "分享的内容为空", "分享的内容为空"));
                                        } else if ("-2".equals(code)) {
                                            notifyResult(ShareResult.create(-1, "分享的图片太大，建议不要超过5M", "分享的图片太大，建议不要超过5M"));
                                        } else if ("-3".equals(code)) {
                                            notifyResult(ShareResult.create(-1, "", ""));
                                        } else {
                                            String statusmsg = data.optString("statusmsg", "");
                                            String err = "";
                                            if (!TextUtils.isEmpty(statusmsg)) {
                                                err = err + statusmsg;
                                            }
                                            notifyResult(ShareResult.create(-1, err, err));
                                        }
                                    }

                                } else {
                                    // A non-zero or absent errno (the default is -1) uses errmsg
                                    // as the message, empty if that is missing.
                                    String errmsg = obj.optString("errmsg", "");
                                    String err = "";
                                    if (!TextUtils.isEmpty(errmsg)) {
                                        err = err + errmsg;
                                    }
                                    notifyResult(ShareResult.create(-1, err, err));
                                }
                            } catch (Throwable e) {
                                Logger.error("ShareLogic", "share weibo check res error!", e);
                                notifyResult(ShareResult.create(-1, "", ""));
                            }
                        } else {
                            notifyResult(ShareResult.create(-1, "user canceled", ""));
                        }
                    }
                });

            }
        });

        return true;
    }

    /**
     * Success is reported as code 2, not 1. Title and message are joined without a separator:
     * title "A", message "B", URL "u" gives "AB u".
     */
    public boolean shareBySms(final Context context, ShareCallback callback) {
        if (this.callback != null) {
            return false;
        }
        this.callback = callback;
        this.shareWay = "sms";

        runWhenReady(context, new Runnable() {

            @Override
            public void run() {
                boolean ret = SmsShare.send(context, shareTitle + shareMsg + " " + shareUrl);
                int code = ret ? 2 : -1;
                String msg = ret ? "" : "短信分享调用失败";
                notifyResult(ShareResult.create(code, msg, msg));
            }

        });

        return true;
    }

    /**
     * Copies title, message and URL joined with no separators; code is 2 on success and -1 on
     * failure, the message is always empty, and the code is also sent as the statistics errCode.
     */
    public boolean shareByClipboard(final Context context, ShareCallback callback) {
        if (this.callback != null) {
            return false;
        }
        this.callback = callback;
        this.shareWay = "clipboard";

        runWhenReady(context, new Runnable() {

            @Override
            public void run() {
                boolean ret = ClipboardHelper.copyText(context, shareTitle + shareMsg + shareUrl);
                int code = ret ? 2 : -1;
                String msg = "";
                notifyResult(ShareResult.create(code, msg, msg));
                reportShareResult(ShareLogic.this.context, "360sdk_social_share_result", "clipboard", callFrom, shareType,
                        "webpage", shareTitle, shareMsg, shareUrl, shareImgUrl, String.valueOf(code), msg);
            }

        });

        return true;
    }

    /**
     * Flags an access error only when a WeChat app key is configured and the entry activity is
     * missing; with no key the freshly constructed result is returned untouched.
     */
    public WeixinCheckResult checkWeixinAccess(Context context) {
        WeixinCheckResult ret = new WeixinCheckResult();
        if (!TextUtils.isEmpty(AppUtil.getWeixinAppKey(context))) {
            if (!WeixinApi.hasEntryActivity(context)) {
                ret.accessError = true;
                ret.message = "接入错误，未找到WXEntryActivity";
            }

        }
        return ret;
    }

    /**
     * Skips reporting when the event name is empty or context is null. It also overwrites
     * this.shareWay, which the timeout runnable and the WeChat listener read. Empty errCode and
     * errMsg are left out of the map; other values are put even when null.
     */
    public void reportShareResult(Context context, String event, String shareWay, String callFrom, String shareType,
                                  String wechatShareType, String shareTitle, String shareMsg, String shareUrl, String shareImgUrl,
                                  String errCode, String errMsg) {
        if (TextUtils.isEmpty(event) || context == null) {
            return;
        }
        this.shareWay = shareWay;
        HashMap<String, String> eventValues = new HashMap<String, String>();
        eventValues.put("shareWay", shareWay);
        eventValues.put("callFrom", callFrom);
        eventValues.put("shareType", shareType);
        eventValues.put("wechetShareType", wechatShareType);
        eventValues.put("shareTitle", shareTitle);
        eventValues.put("shareMsg", shareMsg);
        eventValues.put("shareUlr", shareUrl);
        eventValues.put("shareImgUrl", shareImgUrl);
        eventValues.put("wechatappkey", wechatAppKey);
        if (!TextUtils.isEmpty(errCode)) {
            eventValues.put("errCode", errCode);
        }
        if (!TextUtils.isEmpty(errMsg)) {
            eventValues.put("errMsg", errMsg);
        }
        StatReporter.report(context, event, eventValues);
    }

    /**
     * With an empty app key, WeixinApi.init is not called here and no response listener is
     * registered.
     */
    private void initWeixinAppKey(Context context) {
        // 获取微信的接入信息.
        wechatAppKey = AppUtil.getWeixinAppKey(context);
        Logger.debug("ShareLogic", "weixinAppKey:", wechatAppKey);
        if (!TextUtils.isEmpty(wechatAppKey)) {
            WeixinApi.WeixinRespListener listener = new WeixinApi.WeixinRespListener() {
                @Override
                public void onReq(BaseReq req) {
                }

                @Override
                public void onResp(BaseResp resp) {
                    // A null response is delivered as code -1 with empty messages and is not
                    // reported to statistics.
                    if (resp == null) {
                        Logger.debug("ShareLogic", "BaseResp resp, result   is empty.");
                        notifyResult(ShareResult.create(-1, "", ""));
                    } else {
                        Logger.debug("ShareLogic", "Share result: . resp.errCode:" + resp.errCode,
                                "resp.errStr:", resp.errStr);
                        // Success is reported with errCode "0" and delivered as code 1. Any other
                        // code is reported with WeChat's raw errCode and errStr and delivered as
                        // the result code itself; its third field is empty for a user cancel and
                        // the code as text otherwise.
                        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                            // 分享成功.
                            reportShareResult(ShareLogic.this.context, "360sdk_social_share_result", shareWay, callFrom,
                                    shareType, "webpage", shareTitle, shareMsg, shareUrl, shareImgUrl,
                                    "0", null);
                            notifyResult(ShareResult.create(1, "", ""));
                        } else {
                            // 这样是分享的失败.
                            String errorMsg = BaseResp.ErrCode.ERR_USER_CANCEL == resp.errCode ? "" : "" + resp.errCode;
                            reportShareResult(ShareLogic.this.context, "360sdk_social_share_result", shareWay, callFrom,
                                    shareType, "webpage", shareTitle, shareMsg, shareUrl, shareImgUrl,
                                    resp.errCode + "", resp.errStr);
                            Logger.debug("ShareLogic", "Share failed . resp.errCode:" + resp.errCode,
                                    "resp.errStr:", resp.errStr);
                            notifyResult(ShareResult.create(resp.errCode, "", errorMsg));
                        }
                    }

                }
            };
            WeixinApi.init(context, wechatAppKey, listener);
        }
    }

    /**
     * The timeout is removed at once, but delivery is posted, so the callback runs later on the
     * handler's thread. The callback and shareWay are cleared after delivery, freeing the slot for
     * the next share; if two results are posted for one share, the later one finds callback null
     * and is dropped unless a new share has claimed the slot in between.
     */
    private void notifyResult(final ShareResult result) {
        handler.removeCallbacks(timeoutAction);
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (callback != null) {
                    callback.onResult(result);
                }
                callback = null;
                shareWay = null;
            }
        });
    }

    /**
     * A null runnable is ignored. Network availability is checked first and a failure gives code
     * -1 with empty messages. With initState 2 the action runs synchronously on the caller's
     * thread, with 1 it is stored in pendingAction, and any other value fails with "get info
     * failed!".
     */
    private void runWhenReady(Context context, Runnable r) {
        if (r == null) {
            return;
        }

        if (!AppUtil.checkNetwork(context, "无法连接到网络，请检查您的手机网络设置！")) {
            Logger.debug("ShareLogic", "net work unavailable return");
            notifyResult(ShareResult.create(-1, "", ""));
        } else if (2 == initState) {
            // 初始化成功
            r.run();
        } else if (1 == initState) {
            // 初始化中
            pendingAction = r;
        } else {
            // 初始化失败
            notifyResult(ShareResult.create(-1, "get info failed!", ""));
        }
    }
}
