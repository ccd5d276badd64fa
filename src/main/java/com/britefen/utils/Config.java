/*
 * Static, so the values are shared process-wide; GameStart polls isLoginDone to wait for login.
 */
package com.britefen.utils;

/**
 * The account of the last login or register notice, as the game activities fill it.
 */
public class Config {

	public static String username;
	public static String suid;
	public static String token;
	public static boolean isLoginDone = false;
}
