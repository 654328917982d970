/*
 * Supplies the launcher activity that runs the Unity player, with behavior entirely inherited.
 */
package com.raldatia.launcher;

import com.unity3d.player.UnityPlayerGameActivity;

/**
 * Adds no members, so every lifecycle callback is UnityPlayerGameActivity's own.
 */
public class MainGameActivity extends UnityPlayerGameActivity {
}
