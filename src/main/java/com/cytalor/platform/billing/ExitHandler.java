/*
 * Shuts the SDK down in one call. It is a lazily created singleton whose onDestory tears down the
 * billing handler, the platform helper and the login state, in that order.
 */
package com.cytalor.platform.billing;

import android.content.Context;

import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.PlatformUtil;

public class ExitHandler {
	
	private static ExitHandler instance;
	
	public static ExitHandler getInstance(){
		
		if(instance == null){
			instance = new ExitHandler();
		}
		return instance;
		
	}
	
	public void onDestory(Context context){
		
		CheckBillingHandler.getInstance(context).onDestory();
		PlatformUtil.getInstance().onDestory(context);
		LoginUtil.getInstance().onDestory();
		
		
	}
	

}
