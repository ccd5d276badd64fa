/*
 * Shared constants: login status codes carried by status broadcasts, action suffixes appended to
 * the package name to form per-app broadcast actions, and the key appended to hashed login
 * strings.
 */
package com.cytalor.platform.comm;

public class Constants {
	
	public static final int LOGINSUCCESS = 0;
	public static final int LOGINFAILED = 1;
	public static final int REGISTERSUCCESS = 2;
	public static final int GAMESERVERNOTEXIST = 3;
	public static final int EXITACCOUNT = 4;
	public static final int LOGINCANCEL = 5;
	
	public static final String BILLING_ACTION = ".cytalor.action.billing";
	public static final String NAVSERVICE_ACTION = ".cytalor.action.navservice";
	
	public static final String NOTICE_ACTION = ".cytalor.action.notice";

	protected static final String MD5_KEY = "YOUR_MD5_KEY";
	

}
