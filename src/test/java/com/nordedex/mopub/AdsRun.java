package com.nordedex.mopub;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.flurry.android.FlurryAgent;
import com.mopub.houseads.NzMoPubHouseAdsManager;

import in.co.cc.nsdk.NordedexUnityActivity;
import in.co.cc.nsdk.modules.house_ads.HouseAdsManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Helper of the ads tests: the game's activity, the callbacks heard, the funnel events. */
public class AdsRun {

    /** Writes down each call to a callback made by as(), e.g. "AdLoaded" or "InterstitialFailed NO_FILL". */
    public static class Heard implements InvocationHandler {
        public final List<String> calls = new ArrayList<>();

        public <T> T as(Class<T> type) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
        }

        public Object invoke(Object proxy, Method method, Object[] args) {
            String call = method.getName().replaceFirst("^on(Rewarded)?", "");
            for (int i = 0; args != null && i < args.length; i++) call += " " + args[i];
            calls.add(call);
            return null;
        }
    }

    /** Forgets the ad singletons and counters (they outlive a test), then starts the activity. */
    public static NordedexUnityActivity start() throws Exception {
        for (Class<?> c : new Class<?>[]{MoPubInterstitialManager.class, MoPubRewardedVideoManager.class,
                MoPubSecondaryRewardedVideoManager.class, NzMoPubHouseAdsManager.class, HouseAdsManager.class}) {
            Field f = c.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        NSDKMoPub.MoPubMediation.spot_index_interstitial = NSDKMoPub.MoPubMediation.spot_index_video = 1;
        NSDKMoPub.MoPubMediation.request_cycle_count_interstitial = NSDKMoPub.MoPubMediation.request_cycle_count_video = 1;
        return Robolectric.buildActivity(NordedexUnityActivity.class).create().start().resume().get();
    }

    /** Presses "ad_body" or "ad_close" on the placeholder ad. */
    public static void press(String tag) {
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(tag).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits in real time (retry threads sleep), then runs what reached the main looper. */
    public static void after(long millis) throws InterruptedException {
        Thread.sleep(millis);
        idle();
    }

    /** Runs the main looper until the game has heard n calls (retries come from sleeping threads), at most 10 s. */
    public static void awaitCalls(Heard heard, int n) throws InterruptedException {
        for (int i = 0; i < 200 && heard.calls.size() < n; i++) after(50);
    }

    public static Map<String, String> event(int from, String action) throws InterruptedException {
        return events(from, action, 1).get(0);
    }

    /** Funnel events come from threads: waits for n with this action after index from. */
    public static List<Map<String, String>> events(int from, String action, int n) throws InterruptedException {
        for (int tries = 0; tries < 100 && events(from, action).size() < n; tries++) Thread.sleep(20);
        if (events(from, action).size() < n) fail("fewer than " + n + " " + action + " events");
        return events(from, action);
    }

    public static List<Map<String, String>> events(int from, String action) {
        List<Map<String, String>> found = new ArrayList<>();
        for (int i = from; i < FlurryAgent.EVENTS.size(); i++) {
            FlurryAgent.Event e = FlurryAgent.EVENTS.get(i);
            if (e.name.equals("mopub_ads_funnel") && action.equals(e.params.get("action"))) found.add(e.params);
        }
        return found;
    }

    public static String fields(Map<String, String> event, String... names) {
        StringBuilder s = new StringBuilder();
        for (String name : names) s.append(s.length() == 0 ? "" : " ").append(event.get(name));
        return s.toString();
    }
}
