/* Stand-in for Google AdMob (not served here): only what MainActivity calls. */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener l) {
        l.onInitializationComplete(new InitializationStatus() {});
    }
}
