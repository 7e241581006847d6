/*
 * Attaches the plug-in to the Unity activity by forwarding each lifecycle callback. Start and
 * restart go to the rewarded video manager. Stop, pause, resume, back and destroy go to
 * NSDKMoPub.MoPubMediation, and activity and permission results go to NSDKMoPub. Most callbacks
 * call super first.
 */
package com.nordedex.mopub;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's Unity activity with the MoPub plug-in attached: its lifecycle reaches
 * NSDKMoPub.MoPubMediation, and permission and activity results reach NSDKMoPub.
 */
public class NzMoPubUnityActivity extends UnityPlayerActivity {

    @Override
    protected void onStart() {
        super.onStart();
        MoPubRewardedVideoManager.getInstance().onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        MoPubRewardedVideoManager.getInstance().onRestart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        NSDKMoPub.MoPubMediation.onStop(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        NSDKMoPub.MoPubMediation.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NSDKMoPub.MoPubMediation.onResume(this);
    }

    /**
     * Unlike the other callbacks, back and destroy notify the mediation before super runs, while
     * the activity has not yet been finished or torn down.
     */
    @Override
    public void onBackPressed() {
        NSDKMoPub.MoPubMediation.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        NSDKMoPub.MoPubMediation.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        NSDKMoPub.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The activity goes along with the results so NSDKMoPub can act on it.
        NSDKMoPub.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
