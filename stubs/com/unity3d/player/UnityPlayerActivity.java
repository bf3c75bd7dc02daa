package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity game's activity (Unity, the host program, is not here): a plain Activity
 * that the manifest launches, so the notifications' launch intent has a target.
 */
public class UnityPlayerActivity extends Activity {
}
