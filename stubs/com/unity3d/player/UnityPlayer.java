/*
 * Stand-in for Unity's player. UnitySendMessage would call a method of a C# object in the
 * engine; here each message is logged under the tag "Unity", so a run shows what Unity received.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	public static final String TAG = "Unity";

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, gameObject + "." + method + "(" + message + ")");
	}
}
