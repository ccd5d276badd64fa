/*
 * The name is set once at construction, and nothing here reads it back.
 */
package com.britefen.utils;

/**
 * Keeps the name of the Unity object that update results are meant for.
 */
public class MogoUpdateCallback {

	private final String gameobject;

	public MogoUpdateCallback(String gameobject) {
		this.gameobject = gameobject;
	}
}
