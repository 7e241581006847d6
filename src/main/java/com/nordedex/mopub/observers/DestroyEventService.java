/*
 * An Android service whose every lifecycle callback writes a log line and then defers to the
 * Service base class. Its only visible effect is a trace of when the system creates, starts,
 * binds, trims or destroys it. It keeps no state, and onBind gives binding clients no interface,
 * so starting it is the only use.
 */
package com.nordedex.mopub.observers;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.nordedex.mopub.utils.NSDKUtils;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class DestroyEventService extends Service {
    public DestroyEventService() {
        // The constructor runs before onCreate, while the service has no context attached yet, so
        // it only logs.
        NSDKUtils.log("e", "DestroyEventService: constructor");
    }

    @Override
    public void onCreate() {
        NSDKUtils.log("e", "DestroyEventService: onCreate");
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        NSDKUtils.log("e", "DestroyEventService: onStart");
        // The base onStartCommand calls this older entry point, so each start logs the
        // onStartCommand line first and then this one.
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart of the sticky service delivers a null intent.
        NSDKUtils.log("e", "DestroyEventService: onStartCommand " + (intent != null ? intent.getDataString() : null));
        // The base class chooses the restart mode, and that choice is why a restarted service can
        // receive a null intent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        NSDKUtils.log("e", "DestroyEventService: onDestroy");
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        NSDKUtils.log("e", "DestroyEventService: onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        NSDKUtils.log("e", "DestroyEventService: onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        // The level, which tells how much memory the system wants freed, is neither logged nor
        // acted on.
        NSDKUtils.log("e", "DestroyEventService: onTrimMemory");
        super.onTrimMemory(level);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        NSDKUtils.log("e", "DestroyEventService: onBind");
        // Returning null gives binding clients no interface to call, so onUnbind and onRebind
        // serve only as log points.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        NSDKUtils.log("e", "DestroyEventService: onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        NSDKUtils.log("e", "DestroyEventService: onRebind");
        super.onRebind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        NSDKUtils.log("e", "DestroyEventService: onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        NSDKUtils.log("e", "DestroyEventService: dump");
        super.dump(fd, writer, args);
    }
}
