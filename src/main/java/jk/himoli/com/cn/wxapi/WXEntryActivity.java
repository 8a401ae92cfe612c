/*
 * Adds nothing of its own; all behaviour comes from ShareSDK's WechatHandlerActivity.
 */
package jk.himoli.com.cn.wxapi;

import cn.sharesdk.wechat.utils.WechatHandlerActivity;

public class WXEntryActivity  extends WechatHandlerActivity{

}
