/*
 * Checks three pieces on the Robolectric Application: the DESTROY_EVENT receiver,
 * DestroyEventService and FPMManager's init. Each is judged by counting log lines under a tag
 * whose message starts with a given prefix. Only a broadcast named after the app's own package
 * reaches the receiver. The service logs once per onStartCommand, including a restart with a null
 * intent. FPMManager logs its not-initialised line only for the init made while disabled.
 */
package com.nordedex.mopub.observers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import in.co.cc.nsdk.modules.firebase.fpm.FPMManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * The DESTROY_EVENT receiver that NSDKMoPub.init registers, the declared DestroyEventService,
 * and FPMManager, each working as written.
 */
@RunWith(RobolectricTestRunner.class)
public class DestroyEventTest {

    /**
     * Counts log lines under the tag whose message starts with the prefix, so appended details do
     * not matter.
     */
    private static int count(String tag, String msg) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(msg)) n++;
        }
        return n;
    }

    @Test
    public void destroyEventReachesTheReceiverTheServiceRunsAndFpmReportsOnlyWhileDisabled() {
        // The only test of its JVM: NSDKMoPub.init registered the receiver on this Application.
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app.getPackageName() + ".DESTROY_EVENT"));
        // A different prefix must not reach the receiver.
        app.sendBroadcast(new Intent("other.DESTROY_EVENT"));
        // Delivers the queued broadcasts before the service runs.
        shadowOf(Looper.getMainLooper()).idle();
        ServiceController<DestroyEventService> service = Robolectric.buildService(DestroyEventService.class, new Intent());
        // The first start logs once; the null-intent restart below logs the second time.
        service.create().startCommand(0, 1);
        // the system restarts the sticky service with no intent
        service.get().onStartCommand(null, Service.START_FLAG_RETRY, 2);
        service.destroy();

        assertEquals(1, count("NSDK_MOPUB", "DestroyEventReceiver onReceive"));
        assertEquals(2, count("NSDK_MOPUB", "DestroyEventService: onStartCommand"));

        FPMManager.getInstance().enable(false);
        FPMManager.getInstance().init(app);
        FPMManager.getInstance().enable(true);
        FPMManager.getInstance().init(app);

        // Only the init made while disabled logs this; the enabled one does not.
        assertEquals(1, count("FPMManager", "FPM not initialised"));
    }
}
