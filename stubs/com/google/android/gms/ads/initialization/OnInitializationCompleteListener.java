/* Stand-in for Google AdMob (not served here): only what MainActivity calls. */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
