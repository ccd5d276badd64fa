/*
 * Stand-in for Unity's player activity, the host that runs the game engine. The engine is not
 * rebuilt: the game activities only need an Activity to extend.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty, unlike Unity's, which creates and shows the player view.
 */
public class UnityPlayerActivity extends Activity {
}
