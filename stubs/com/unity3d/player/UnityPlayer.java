// Stand-in for Unity's player (com.unity3d.player.UnityPlayer), which can't be had here:
// only the member the plug-ins read, the activity the player runs in.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
