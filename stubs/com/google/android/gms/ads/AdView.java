// Stand-in for Google's Mobile Ads SDK, which can't be had here: no network and no real ads.
// A banner view: loading answers its listener with loaded and impression, then its paid-event listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private ResponseInfo responseInfo;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    /**
     * The request is ignored, so its network extras reach nothing here, unlike the SDK, which
     * sends them with the load.
     */
    public void loadAd(AdRequest request) {
        StandInAds.Load(adUnitId, () -> {
            if (adListener == null) return;
            responseInfo = new ResponseInfo();
            adListener.onAdLoaded();
            adListener.onAdImpression();
            if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(new AdValue());
        }, error -> {
            if (adListener != null) adListener.onAdFailedToLoad(error);
        });
    }

    // The stand-in doesn't refresh its ad, so there is nothing to pause or resume.
    public void pause() {}

    public void resume() {}

    // A destroyed banner answers nothing more.
    public void destroy() {
        adListener = null;
        onPaidEventListener = null;
    }
}
