/* Stand-in for the MoPub SDK's com.mopub.mobileads.MoPubRewardedVideoManager (not served by any
 * registry): the static notifications a rewarded-video custom event sends; each reaches the listener
 * set with MoPubRewardedVideos.setRewardedVideoListener. A completion with a null id goes to the ids
 * that custom event class has reported loaded. */
package com.mopub.mobileads;

import com.mopub.common.MoPubReward;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class MoPubRewardedVideoManager {

    private static final Map<Class<?>, Set<String>> sLoadedIds = new HashMap<Class<?>, Set<String>>();

    public static void onRewardedVideoLoadSuccess(Class<? extends CustomEventRewardedVideo> customEventClass, String id) {
        synchronized (sLoadedIds) {
            Set<String> ids = sLoadedIds.get(customEventClass);
            if (ids == null) sLoadedIds.put(customEventClass, ids = new LinkedHashSet<String>());
            ids.add(id);
        }
        MoPubRewardedVideoListener l = MoPubRewardedVideos.listener();
        if (l != null) l.onRewardedVideoLoadSuccess(id);
    }

    public static void onRewardedVideoLoadFailure(Class<? extends CustomEventRewardedVideo> customEventClass, String id, MoPubErrorCode errorCode) {
        MoPubRewardedVideoListener l = MoPubRewardedVideos.listener();
        if (l != null) l.onRewardedVideoLoadFailure(id, errorCode);
    }

    public static void onRewardedVideoStarted(Class<? extends CustomEventRewardedVideo> customEventClass, String id) {
        MoPubRewardedVideoListener l = MoPubRewardedVideos.listener();
        if (l != null) l.onRewardedVideoStarted(id);
    }

    public static void onRewardedVideoPlaybackError(Class<? extends CustomEventRewardedVideo> customEventClass, String id, MoPubErrorCode errorCode) {
        MoPubRewardedVideoListener l = MoPubRewardedVideos.listener();
        if (l != null) l.onRewardedVideoPlaybackError(id, errorCode);
    }

    public static void onRewardedVideoClicked(Class<? extends CustomEventRewardedVideo> customEventClass, String id) {
        MoPubRewardedVideoListener l = MoPubRewardedVideos.listener();
        if (l != null) l.onRewardedVideoClicked(id);
    }

    public static void onRewardedVideoClosed(Class<? extends CustomEventRewardedVideo> customEventClass, String id) {
        MoPubRewardedVideoListener l = MoPubRewardedVideos.listener();
        if (l != null) l.onRewardedVideoClosed(id);
    }

    public static void onRewardedVideoCompleted(Class<? extends CustomEventRewardedVideo> customEventClass, String id, MoPubReward reward) {
        Set<String> ids;
        if (id != null) {
            ids = Collections.singleton(id);
        } else {
            synchronized (sLoadedIds) {
                Set<String> known = sLoadedIds.get(customEventClass);
                ids = known == null ? Collections.<String>emptySet() : new LinkedHashSet<String>(known);
            }
        }
        MoPubRewardedVideoListener l = MoPubRewardedVideos.listener();
        if (l != null) l.onRewardedVideoCompleted(ids, reward);
    }
}
