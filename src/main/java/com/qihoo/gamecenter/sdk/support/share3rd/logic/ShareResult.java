/*
 * Result handed to share callbacks; the tests expect 1 or 2 on success, -2 on cancel and -1 on
 * failure, with msg giving the cause.
 */
package com.qihoo.gamecenter.sdk.support.share3rd.logic;

public class ShareResult {

    public int code;
    public String msg;
    public String detail;

    public static ShareResult create(int code, String msg, String detail) {
        ShareResult result = new ShareResult();
        result.code = code;
        result.msg = msg;
        result.detail = detail;
        return result;
    }
}
