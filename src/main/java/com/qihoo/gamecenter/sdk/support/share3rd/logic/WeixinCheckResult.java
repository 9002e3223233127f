/*
 * Result of checking the host's WeChat setup: whether it is broken and why.
 */
package com.qihoo.gamecenter.sdk.support.share3rd.logic;

public class WeixinCheckResult {

    public boolean accessError;
    public String message;
}
