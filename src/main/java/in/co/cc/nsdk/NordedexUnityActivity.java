/*
 * Unity host Activity that forwards Android lifecycle, back, result and permission callbacks to
 * NAZARASDK. In onCreate it registers itself as NAZARASDK's Activity and installs the process-wide
 * crash handler. It then signs in to Firebase anonymously, starts Crashlytics and opens an
 * analytics session. onDestroy closes that session.
 */
package in.co.cc.nsdk;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.nordedex.mopub.NzMoPubUnityActivity;

import in.co.cc.nsdk.managers.FirebaseManager;
import in.co.cc.nsdk.utils.NLog;

public class NordedexUnityActivity extends NzMoPubUnityActivity {

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The SDK is told after super.onPause, while onResume below notifies it before
        // super.onResume.
        NAZARASDK.onPause(this);
    }

    @Override
    protected void onResume() {
        NAZARASDK.onResume(this);
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // The SDK sees the back press first. super then runs its default handling.
        NAZARASDK.onBackPressed();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both calls are wrapped so a failing SDK teardown cannot crash the Activity during
        // destroy.
        try {
            NAZARASDK.Analytics.stopSession(this);
            NAZARASDK.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        NLog.i("NordedexUnityActivity onActivityResult requestCode " + requestCode + " resultCode " + resultCode);
        NAZARASDK.onActivityResult(requestCode, resultCode, data);
        // The SDK gets the result before the superclass, so an SDK sign-in or purchase flow can
        // consume it first.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        NLog.i("NordedexUnityActivity onRequestPermissionsResult requestCode " + requestCode);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Also passes this Activity, unlike onActivityResult.
        NAZARASDK.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so SDK calls during this onCreate can reach the current
        // Activity.
        NAZARASDK.mActivity = this;
        // Installed before the Firebase, Crashlytics and analytics start-up. A later uncaught
        // throwable on any thread goes through the report flow, using this Activity.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        try {
            // Sign-in failures are caught so they do not stop Crashlytics and the session from
            // starting.
            FirebaseManager.getInstance().fbAnonymousSignIn();
        } catch (Exception e) {
            e.printStackTrace();
        }
        NAZARASDK.Crashlytics.initCrashlytics(this);

        NAZARASDK.Analytics.startSession(this);
    }

}
