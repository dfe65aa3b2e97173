/* Stand-in for Unity Ads (not served here): only what MainActivity calls. */
package com.unity3d.ads;

public interface IUnityAdsInitializationListener {
    void onInitializationComplete();
}
