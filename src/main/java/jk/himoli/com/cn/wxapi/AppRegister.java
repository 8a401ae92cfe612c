/*
 * On every broadcast it receives, passes the context and a fixed app id string to SDK class e.
 */
package jk.himoli.com.cn.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.a.e;

public class AppRegister extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {

		e.a(context, null).a("YOUR_WX_APP_ID");
	}
}
