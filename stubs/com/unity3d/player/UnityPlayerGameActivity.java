/*
 * Stand-in for Unity's player activity, which can't be had here: a plain Activity, so that the
 * launcher activity starts. The engine is not rebuilt.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerGameActivity extends Activity {
}
