// Stand-in for the old WeChat SDK's send-message request.
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

	public static class Req {

		/** Scene: share to the moments timeline. */
		public static final int WXSceneTimeline = 1;

		public String transaction;
		public WXMediaMessage message;
		public int scene;
	}
}
