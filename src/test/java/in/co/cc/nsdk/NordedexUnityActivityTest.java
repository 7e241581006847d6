/*
 * Launches the game's activity once under Robolectric and checks that create and resume start the
 * SDK, and that destroy reports a session time with the paused stretch taken out. It takes a
 * baseline of the session counter and confirms that Fabric, Flurry and Firebase Auth are not yet
 * set up, so it relies on nothing having started them earlier in the JVM.
 */
package in.co.cc.nsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.flurry.android.FlurryAgent;
import com.google.firebase.auth.FirebaseAuth;
import com.nordedex.mopub.NSDKMoPub.MoPubMediation;

import in.co.cc.nsdk.managers.SPManager;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The game's activity drives the SDK through its lifecycle (the only test of its JVM: nothing
 * was set up before its create).
 */
@RunWith(RobolectricTestRunner.class)
public class NordedexUnityActivityTest {

    @Test
    public void createSetsUpTheSdkAndDestroyReportsTheSessionTimeLessThePausedTime() throws Exception {
        // The counter is checked as a change, so a count kept from earlier runs doesn't matter.
        int sessions = NAZARASDK.Util.getLifeTimeSessionNumber();
        assertFalse(Fabric.isInitialized() || FlurryAgent.isSessionActive());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        ActivityController<NordedexUnityActivity> controller = Robolectric.buildActivity(NordedexUnityActivity.class).create().start().resume();

        assertEquals(sessions + 1, NAZARASDK.Util.getLifeTimeSessionNumber());
        assertSame(controller.get(), NAZARASDK.mActivity);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), SPManager.getInstance(controller.get()).getFirebaseAuthId());
        assertTrue(Fabric.isInitialized());
        assertTrue(FlurryAgent.isSessionActive());

        // Setting the init time 60 s back and the private pause_time 30 s back gives an expected
        // session time of 60 − 30 = 30 s.
        MoPubMediation.mopub_init_time = System.currentTimeMillis() - 60000;
        controller.pause();
        Field pausedAt = MoPubMediation.class.getDeclaredField("pause_time");
        pausedAt.setAccessible(true);
        pausedAt.set(null, System.currentTimeMillis() - 30000);
        // Only funnel events logged after this index are searched, so older game_session_end
        // events can't satisfy the check.
        int from = FlurryAgent.EVENTS.size();
        controller.resume().pause().stop().destroy();

        // session_time is read in seconds and compared with a tolerance of 1, which absorbs the
        // time the lifecycle calls take.
        assertEquals(30, Long.parseLong(SdkRun.events(from, "game_session_end").get(0).get("session_time")), 1);
    }
}
