// Stand-in for Unity's player activity (com.unity3d.player.UnityPlayerActivity), which can't be had here:
// it sets UnityPlayer.currentActivity and holds one full-screen SurfaceView, as Unity's player renders into one.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        setContentView(new SurfaceView(this));
    }
}
