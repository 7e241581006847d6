package in.co.cc.nsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.flurry.android.FlurryAgent;
import com.google.firebase.auth.FirebaseAuth;
import com.nordedex.mopub.NSDKMoPub;
import com.nordedex.mopub.observers.AskPermissionObserver;
import com.nordedex.mopub.utils.GeneralUtil;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * J2: the game's activity drives the SDK through its lifecycle.
 */
@RunWith(RobolectricTestRunner.class)
public class NordedexUnityActivityTest {

    @Test
    public void createSetsUpTheSdkAndCountsALifetimeSession() {
        int sessions = NAZARASDK.Util.getLifeTimeSessionNumber();

        Robolectric.buildActivity(NordedexUnityActivity.class).create();
        NordedexUnityActivity activity = Robolectric.buildActivity(NordedexUnityActivity.class).create().get();

        assertEquals(sessions + 2, NAZARASDK.Util.getLifeTimeSessionNumber());
        assertSame(activity, NAZARASDK.mActivity);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(Fabric.isInitialized());
        assertTrue(FlurryAgent.isSessionActive());
    }

    @Test
    public void destroyReportsTheSessionTimeLessThePausedTime() throws InterruptedException {
        ActivityController<NordedexUnityActivity> controller = Robolectric.buildActivity(NordedexUnityActivity.class).create().start().resume();
        NSDKMoPub.MoPubMediation.mopub_init_time = System.currentTimeMillis() - 60000;

        controller.pause();
        Thread.sleep(1100);
        controller.resume().pause().stop().destroy();
        long sessionSeconds = (System.currentTimeMillis() - NSDKMoPub.MoPubMediation.mopub_init_time) / 1000;

        FlurryAgent.Event end = null;
        for (FlurryAgent.Event event : FlurryAgent.EVENTS) {
            if ("game_session_end".equals(event.params.get("action"))) end = event;
        }
        assertEquals(sessionSeconds - 1, Long.parseLong(end.params.get("session_time")), 1);
    }

    @Test
    public void permissionResultsReachTheSdkOnce() {
        NordedexUnityActivity activity = Robolectric.buildActivity(NordedexUnityActivity.class).create().get();
        final List<Boolean> answers = new ArrayList<Boolean>();
        GeneralUtil.externalObserver = new AskPermissionObserver() {
            @Override
            public void onAskPermission(boolean granted) {
                answers.add(granted);
            }
        };

        activity.onRequestPermissionsResult(125, new String[0], new int[0]);
        activity.onRequestPermissionsResult(7, new String[0], new int[0]);

        assertEquals("[true, false]", answers.toString());
    }
}
