/*
 * Stand-in for the WeChat SDK's image object (outside SDK, not on this machine).
 */
package com.tencent.mm.sdk.openapi;

public class WXImageObject {

	public String imagePath;

	public void setImagePath(String path) {
		imagePath = path;
	}
}
