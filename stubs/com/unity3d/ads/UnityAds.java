/*
 * Stand-in for Unity Ads (not served here): only what MainActivity calls. As on a device with no
 * network, initialize never completes and a load finds no ad. Only a test's own call may set
 * NETWORK, read when the app initialises the SDK.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;

public final class UnityAds {

    /** null (the default): no network. Else the SDK initialises and its ad is "completed", "skipped", fails to "show", or anything else: no fill. */
    public static String NETWORK;

    public enum UnityAdsLoadError { NO_FILL }
    public enum UnityAdsShowError { INTERNAL_ERROR }
    public enum UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    private static boolean initialized;

    public static void initialize(Context context, String gameId, boolean testMode, IUnityAdsInitializationListener l) {
        initialized = NETWORK != null;
        if (initialized && l != null) l.onInitializationComplete();
    }

    public static boolean isInitialized() { return initialized; }

    public static void load(String placementId, IUnityAdsLoadListener l) {
        if ("completed".equals(NETWORK) || "skipped".equals(NETWORK) || "show".equals(NETWORK)) l.onUnityAdsAdLoaded(placementId);
        else l.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "no fill");
    }

    public static void show(Activity activity, String placementId, UnityAdsShowOptions options, IUnityAdsShowListener l) {
        if ("show".equals(NETWORK)) { l.onUnityAdsShowFailure(placementId, UnityAdsShowError.INTERNAL_ERROR, "show failed"); return; }
        l.onUnityAdsShowStart(placementId);
        l.onUnityAdsShowComplete(placementId, "completed".equals(NETWORK)
                ? UnityAdsShowCompletionState.COMPLETED : UnityAdsShowCompletionState.SKIPPED);
    }
}
