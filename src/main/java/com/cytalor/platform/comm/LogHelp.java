/*
 * Writes debug logs under a fixed log tag, only while PlatformUtil reports debugging enabled. The
 * tag argument becomes part of the message.
 */
package com.cytalor.platform.comm;

import android.util.Log;

public class LogHelp {

	public static void i(String tag,String string){
		if(PlatformUtil.getInstance().isEnableDebug()){
			Log.i("cytalorGameSDK", "--------------"+tag+" = "+string);
		}
	}
	
	public static void i(String string){
		if(PlatformUtil.getInstance().isEnableDebug()){
			Log.i("cytalorGameSDK", "--------------"+string);
		}
	}
	

}
