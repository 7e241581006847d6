package in.co.cc.nsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.flurry.android.FlurryAgent;
import com.mopub.houseads.NzMoPubHouseAdsManager;
import com.nordedex.mopub.MoPubInterstitialManager;
import com.nordedex.mopub.MoPubRewardedVideoManager;
import com.nordedex.mopub.MoPubSecondaryRewardedVideoManager;
import com.nordedex.mopub.NSDKMoPub.MoPubMediation;

import in.co.cc.nsdk.fcm.inapp.receiver.InAppReceiver;
import in.co.cc.nsdk.modules.house_ads.HouseAdsManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part in the tests: fresh SDK singletons for each test's Application, the game's
 * activity, the callbacks the game hears, the main looper run until an answer arrives, the events
 * logged, alarms fired.
 */
public final class SdkRun {

    private SdkRun() {
    }

    /** Writes down each call to a callback made by as(), e.g. "AdLoaded" or "InterstitialFailed NO_FILL". */
    public static class Heard implements InvocationHandler {
        /**
         * Synchronized because callbacks can arrive on SDK threads while await() reads the list on
         * the test thread.
         */
        public final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        public <T> T as(Class<T> type) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
        }

        public Object invoke(Object proxy, Method method, Object[] args) {
            // A leading "on" or "onRewarded" is dropped, so onRewardedVideoStarted becomes
            // "VideoStarted".
            String call = method.getName().replaceFirst("^on(Rewarded)?", "");
            // Java passes null args for a method without parameters, hence the null check.
            for (int i = 0; args != null && i < args.length; i++) call += " " + args[i];
            calls.add(call);
            // Returning null suits void and object results only; a callback returning a primitive
            // would throw NullPointerException here.
            return null;
        }
    }

    /** Drops the singletons (static fields of their own class) a previous test's Application left behind. */
    public static void reset(Class<?>... singletons) throws Exception {
        for (Class<?> c : singletons) {
            for (Field f : c.getDeclaredFields()) {
                // Only static fields typed as the class itself are cleared; other static state,
                // such as the MoPubMediation counters, needs resetting by hand.
                if (f.getType() == c && Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** Forgets the ad singletons and counters (they outlive a test), then starts the game's activity. */
    public static NordedexUnityActivity startGame() throws Exception {
        reset(MoPubInterstitialManager.class, MoPubRewardedVideoManager.class, MoPubSecondaryRewardedVideoManager.class,
                NzMoPubHouseAdsManager.class, HouseAdsManager.class);
        // Spot indexes and request cycles restart at 1 so each test sees the first spot and cycle.
        MoPubMediation.spot_index_interstitial = MoPubMediation.spot_index_video = 1;
        MoPubMediation.request_cycle_count_interstitial = MoPubMediation.request_cycle_count_video = 1;
        return Robolectric.buildActivity(NordedexUnityActivity.class).create().start().resume().get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper (Volley, AsyncTask and the SDK's retry threads deliver there) until done;
     * fails after 30 s.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Checks, then runs the looper, then sleeps 50 ms, so work posted from other threads gets
        // delivered between checks.
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(50)) {
            // Asserted before each idle, so a condition that never holds fails once the deadline
            // passes.
            assertTrue("not done within 30 s", System.currentTimeMillis() < end);
            idle();
        }
    }

    /** Presses "ad_body" or "ad_close" on the placeholder ad. */
    public static void press(String tag) {
        // A missing tag gives null from findViewWithTag, so the click throws.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(tag).performClick();
        idle();
    }

    /** The params of the last Flurry event of that name, or null. */
    public static Map<String, String> lastEvent(String name) {
        // Searched from the newest back, so a repeated name yields its latest params.
        for (int i = FlurryAgent.EVENTS.size() - 1; i >= 0; i--) {
            if (name.equals(FlurryAgent.EVENTS.get(i).name)) return FlurryAgent.EVENTS.get(i).params;
        }
        return null;
    }

    /** The funnel events with this action logged from index from on. */
    public static List<Map<String, String>> events(int from, String action) {
        List<Map<String, String>> found = new ArrayList<>();
        for (FlurryAgent.Event e : FlurryAgent.EVENTS.stream().skip(from).toList()) { // a snapshot: threads add events
            if (e.name.equals("mopub_ads_funnel") && action.equals(e.params.get("action"))) found.add(e.params);
        }
        return found;
    }

    /** Funnel events come from threads: waits for n with this action. */
    public static List<Map<String, String>> events(int from, String action, int n) throws InterruptedException {
        // Waits for at least n; later calls may return more if threads keep logging.
        await(() -> events(from, action).size() >= n);
        return events(from, action);
    }

    public static Map<String, String> event(int from, String action) throws InterruptedException {
        return events(from, action, 1).get(0);
    }

    public static String fields(Map<String, String> event, String... names) {
        StringBuilder s = new StringBuilder();
        // Values are joined with single spaces and a missing field prints as "null", e.g.
        // "video_shown null".
        for (String name : names) s.append(s.length() == 0 ? "" : " ").append(event.get(name));
        return s.toString();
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
        // Receivers work on the main looper, so it is run before returning.
        idle();
    }
}
