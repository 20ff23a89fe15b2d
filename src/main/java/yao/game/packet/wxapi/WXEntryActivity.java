/*
 * Adds nothing to the ShareSDK WechatHandlerActivity; all behavior is inherited.
 */
package yao.game.packet.wxapi;

import cn.sharesdk.wechat.utils.WechatHandlerActivity;

public class WXEntryActivity extends WechatHandlerActivity
{
    
}
