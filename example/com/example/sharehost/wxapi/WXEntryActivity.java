/*
 * Receives WeChat's reply intent, passes it to the WeixinApi singleton and closes at once;
 * WeixinApi.init must already have run, or getInstance gives null.
 */
package com.example.sharehost.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.qihoo.gamecenter.sdk.support.share3rd.WeixinApi;

/** The entry that WeChat answers: hands its answer to the share library. */
public class WXEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeixinApi.getInstance().handleIntent(getIntent());
        finish();
    }
}
