package in.co.cc.nsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import in.co.cc.nsdk.fcm.inapp.receiver.InAppReceiver;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

/**
 * What the host does around the tests of the push, in-app and API jobs: fresh SDK singletons for
 * each test's Application, the main looper run until an answer arrives, alarms fired.
 */
public final class SdkRun {

    private SdkRun() {
    }

    /** Drops the SDK singletons a previous test's Application left behind. */
    public static void resetSingletons() throws Exception {
        String[][] fields = {{"in.co.cc.nsdk.managers.SPManager", "sInstance"},
                {"in.co.cc.nsdk.managers.DeviceManager", "sInstance"},
                {"in.co.cc.nsdk.managers.ApiManager", "sInstance"},
                {"in.co.cc.nsdk.fcm.inapp.InAppManager", "inAppInstance"}};
        for (String[] f : fields) {
            java.lang.reflect.Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Runs the main looper (Volley and AsyncTask deliver there) until done, at most 30 s (the first request loads Volley). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    public static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** Fires the alarm as AlarmManager would and runs the receivers. */
    public static void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // InAppManager also registers an InAppReceiver with an empty IntentFilter. On a device an
        // explicit alarm intent reaches only the manifest's receiver (an empty filter matches
        // nothing), but Robolectric hands an explicit intent to every registered receiver of its
        // class; unregistering the empty-filter ones gives the device's single delivery.
        Application app = RuntimeEnvironment.getApplication();
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof InAppReceiver && w.intentFilter.countActions() == 0) {
                app.unregisterReceiver(w.broadcastReceiver);
            }
        }
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
