/*
 * Stand-in for Unity's UnityPlayerActivity (the Unity engine is a host program and is not rebuilt
 * here): a plain activity with an empty content view where the game would render.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays empty, unlike Unity's, which shows its UnityPlayer view.
        setContentView(new FrameLayout(this));
    }
}
