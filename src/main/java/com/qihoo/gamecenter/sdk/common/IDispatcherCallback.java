/*
 * Callback that receives one string answer when an asynchronous job finishes.
 */
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {
    public void onFinished(String data);
}
