/*
 * Wraps the WeChat open API to share a local image file either to a chat or to the timeline. The
 * constructor registers the app ID and stores the newest instance in the static Instance field.
 * shareToFriends checks the file and timeline support before it sends one request.
 */
package com.britefen.utils;

import android.app.Activity;
import android.util.Log;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

import java.io.File;

public class WXSdkManager {

	private String TAG = getClass().getSimpleName();
	private IWXAPI api; 
	private Activity mContext;
	public static WXSdkManager Instance;

	private static final int THUMB_SIZE = 150;
	/**
	 * Lowest getWXAppSupportAPI value that IsSupportTimeLine accepts for timeline sharing.
	 */
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

	public WXSdkManager(Activity context, String WxAppId) {
		api = WXAPIFactory.createWXAPI(context, WxAppId, false);
		api.registerApp(WxAppId);
		mContext = context;
		Instance = this;
		Log.d(TAG, "wx init done");
		
	}


	public void shareToFriends(String pngPath, boolean is_add_to_timeline) {

		Log.d(TAG, "shareToFriends:" + pngPath + ",isTimeline" + is_add_to_timeline);
		File file = new File(pngPath);
		// Returns without sending when the file is missing, or when the timeline is requested but
		// not supported. Otherwise it sends the request and does not wait for any result here.
		if (!file.exists()) {
			Log.e(TAG, "path = " + pngPath + " is not exist");
			return;
		}
		if (is_add_to_timeline && !IsSupportTimeLine()) {

			Log.e(TAG, "does not support timeLine");
			return;
		} else {

			// 初始化一个WXImageObject对象
			WXImageObject imgObj = new WXImageObject();
			// 设置文件路径
			imgObj.setImagePath(pngPath);
			// 初始化一个WXMediaMessage对象
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imgObj;
   
            //构造一个Req
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("img"); // transaction字段用于唯一标识一个请求
            req.message = msg;          
            req.scene =  is_add_to_timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
      	
            // 调用api接口发送数据到微信
            api.sendReq(req);
            Log.d(TAG, "shareToFriends done");
		}
	}

	private String buildTransaction(final String type) {
		// Builds a time-based id: type img at millisecond 12345 gives img12345, and a null type
		// gives only the digits.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : (type + System.currentTimeMillis());
	}
	
	
	private boolean IsSupportTimeLine()
	{
		return api.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION;
	}
	
}
