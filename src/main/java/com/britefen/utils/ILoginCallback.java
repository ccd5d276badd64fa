/*
 * Reports how a login ended: cancelled or failed with a message, or done with a user name.
 */
package com.britefen.utils;

public interface ILoginCallback {

	void onLoginCancel(String errMsg);

	void onLoginFail(String errorMsg);

	void onLoginDone(String userName);
}
