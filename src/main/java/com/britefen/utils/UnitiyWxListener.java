/*
 * Set once at construction; the class has no method that reads the name.
 */
package com.britefen.utils;

/**
 * Keeps the name of the Unity object that WeChat results are meant for.
 */
public class UnitiyWxListener {

	private final String gameobject;

	public UnitiyWxListener(String gameobject) {
		this.gameobject = gameobject;
	}
}
