// Stand-in for ShareSDK's WeChat callback activity: a plain Activity (WeChat never calls back here).
package cn.sharesdk.wechat.utils;

import android.app.Activity;

public class WechatHandlerActivity extends Activity {
}
