/*
 * Stand-in for Google AdMob (not served here): only what MainActivity calls. As on a device with
 * no network, a load finds no ad. Only a test's own call may set FILL, the ad that loads.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {

    /** The ad that the next load finds; null (no fill) by default. */
    public static RewardedAd FILL;

    /** How the user leaves the ad: "watched" to the end, "closed" early, "failed" to show; null: still showing. */
    private final String end;
    private ServerSideVerificationOptions options;
    private FullScreenContentCallback callback;

    public RewardedAd(String end) { this.end = end; }

    public static void load(Context context, String adUnit, AdRequest request, RewardedAdLoadCallback cb) {
        if (FILL != null) cb.onAdLoaded(FILL);
        else cb.onAdFailedToLoad(new LoadAdError());
    }

    public ServerSideVerificationOptions getServerSideVerificationOptions() { return options; }
    public void setServerSideVerificationOptions(ServerSideVerificationOptions o) { options = o; }
    public void setFullScreenContentCallback(FullScreenContentCallback c) { callback = c; }

    public void show(Activity activity, OnUserEarnedRewardListener l) {
        if (end == null) return;
        if (end.equals("failed")) { callback.onAdFailedToShowFullScreenContent(new AdError()); return; }
        if (end.equals("watched")) l.onUserEarnedReward(new RewardItem() {});
        callback.onAdDismissedFullScreenContent();
    }
}
