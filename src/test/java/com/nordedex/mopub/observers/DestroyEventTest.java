package com.nordedex.mopub.observers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.nordedex.mopub.NSDKMoPub;

import in.co.cc.nsdk.modules.firebase.fpm.FPMManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * J24: the DESTROY_EVENT receiver that NSDKMoPub.init registers, the declared DestroyEventService,
 * and FPMManager, each working as written.
 */
@RunWith(RobolectricTestRunner.class)
public class DestroyEventTest {

    private static int count(String tag, String msg) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(msg)) n++;
        }
        return n;
    }

    @Test
    public void destroyEventReachesTheReceiverAndTheServiceRuns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // NSDKMoPub keeps the first Application of this JVM: start it again on this one, as the app
        // start does once per process.
        Field instance = NSDKMoPub.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        if (((NSDKMoPub) instance.get(null)).getContext() != app) {
            instance.set(null, null);
            NSDKMoPub.init(app);
        }

        app.sendBroadcast(new Intent(app.getPackageName() + ".DESTROY_EVENT"));
        app.sendBroadcast(new Intent("other.DESTROY_EVENT"));
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(DestroyEventService.class, new Intent()).create().startCommand(0, 1).destroy();

        assertEquals(1, count("NSDK_MOPUB", "DestroyEventReceiver onReceive"));
        assertEquals(1, count("NSDK_MOPUB", "DestroyEventService: onStartCommand"));
    }

    @Test
    public void fpmReportsOnlyWhileDisabled() {
        FPMManager.getInstance().enable(false);
        FPMManager.getInstance().init(RuntimeEnvironment.getApplication());
        FPMManager.getInstance().enable(true);
        FPMManager.getInstance().init(RuntimeEnvironment.getApplication());

        assertEquals(1, count("FPMManager", "FPM not initialised"));
    }
}
