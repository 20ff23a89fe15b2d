/*
 * Stand-in for ShareSDK's WechatHandlerActivity (WeChat share and sign-in), which no registry
 * reached here serves. It handles no WeChat answer: the activity ends itself once created.
 */
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.os.Bundle;

public class WechatHandlerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
