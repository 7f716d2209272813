// Stand-in for Unity's player, not the engine: only the activity that the game's scripts call.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
