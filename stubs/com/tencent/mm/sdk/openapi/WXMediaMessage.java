/*
 * Stand-in for the WeChat SDK's media message (outside SDK, not on this machine).
 */
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

	public Object mediaObject;
}
