// Stand-in for the old WeChat SDK's internal registration class (obfuscated name a.e, as the app calls it):
// registers an app id through the WXAPIFactory stand-in.
package com.tencent.mm.sdk.a;

import android.content.Context;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class e {

	private final IWXAPI mApi;

	private e(IWXAPI api) {
		mApi = api;
	}

	public static e a(Context context, String appId) {
		return new e(WXAPIFactory.createWXAPI(context, appId));
	}

	public boolean a(String appId) {
		return mApi.registerApp(appId);
	}
}
