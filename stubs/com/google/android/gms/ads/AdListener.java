// Stand-in for Google's Mobile Ads SDK, which can't be had here: no network and no real ads.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}
    public void onAdClosed() {}
    public void onAdFailedToLoad(LoadAdError adError) {}
    public void onAdImpression() {}
    public void onAdOpened() {}
}
