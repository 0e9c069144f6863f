/*
 * Loads one interstitial ad through the Google Mobile Ads SDK, holds it in advert until it is
 * shown, and reports each lifecycle event to the AVFullscreenContentCallback. SetData must supply
 * the ad unit key before Create is called. Create builds its request from the AVAdMobManager
 * singleton and loads on the UI thread. A successful load stores the ad and attaches the paid and
 * fullscreen listeners, while a failed load clears it and schedules a retry. After the ad is
 * dismissed or fails to show, ReCreate schedules a fresh load on a lazily created single-thread
 * scheduler and keeps at most one reload pending.
 */
package com.sytera.admob.sdk;

import android.app.Activity;

import com.sytera.admob.sdk.callbacks.AVFullscreenContentCallback;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AVAdMobInterstitial {

    private final Activity currentActivity;
    private final AVFullscreenContentCallback callback;

    /**
     * Null means no ad is ready; it is cleared on load failure, on show failure and as soon as the
     * ad opens.
     */
    private InterstitialAd advert;
    private String adKey;

    /**
     * Created on the first reload request and reused for every later one.
     */
    private ScheduledExecutorService scheduledDelayService;
    /**
     * The last scheduled reload, checked so repeated failures do not stack reloads.
     */
    private ScheduledFuture<?> scheduledDelayAction;

    public AVAdMobInterstitial(Activity currentActivity, AVFullscreenContentCallback callback) {
        this.currentActivity = currentActivity;
        this.callback = callback;
    }

    public void SetData(String adKey) {
        this.adKey = adKey;
    }

    public void Create() {
        if (AVAdMobManager.verboseLoggingEnabled) AVUtils.Log("Interstitial ad Creating...");
        // Built on the calling thread, so an AVAdMobManager must already be constructed, because
        // Instance() returns the static it sets.
        AdRequest request = AVAdMobManager.Instance().GetAdRequest().build();
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InterstitialAd.load(currentActivity, adKey, request, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        advert = interstitialAd;

                        if(AVAdMobManager.verboseLoggingEnabled) {
                            AVUtils.Log("Interstitial Loaded");
                            AVUtils.Log("Interstitial ResponseInfo:\n" + advert.getResponseInfo().toString());
                            AVUtils.Log("Interstitial ResponseId = " + advert.getResponseInfo().getResponseId());
                        }

                        advert.setOnPaidEventListener(new OnPaidEventListener() {
                            @Override
                            public void onPaidEvent(AdValue adValue) {
                                // Uses the captured interstitialAd, not the field, because advert
                                // is nulled when the ad opens, before paid events can arrive;
                                // valueMicros counts millionths of a currency unit, so 1500 means
                                // 0.0015.
                                callback.OnPaidImpression(adValue.getPrecisionType(), adValue.getValueMicros(), adValue.getCurrencyCode(), interstitialAd.getResponseInfo().getMediationAdapterClassName(), interstitialAd.getAdUnitId());
                            }
                        });

                        // Must follow the assignment above, since SetFullscreenContentCallback
                        // attaches to advert.
                        SetFullscreenContentCallback();
                        callback.OnAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        advert = null;
                        AVUtils.LogError("Interstitial failed to load. Code: " + loadAdError.getCode() + ". Error: " + loadAdError.getMessage());
                        callback.OnAdFailedToLoad(loadAdError.getCode(), loadAdError.getMessage());
                        // Retries after 10 s; the scheduler thread calls Create, which switches
                        // back to the UI thread itself.
                        ReCreate(10000);
                    }
                });
            }
        });
    }

    private void ReCreate(long delayMS) {
        if (scheduledDelayService == null) {
            if (AVAdMobManager.verboseLoggingEnabled)
                AVUtils.Log("Interstitial module creating new executor to schedule reload");
            scheduledDelayService = Executors.newSingleThreadScheduledExecutor();
        }

        // Example: a second failure arrives 3 s into a pending 10 s reload; the future is not
        // done, so nothing new is scheduled.
        if (scheduledDelayAction == null || scheduledDelayAction.isDone()) {
            if (AVAdMobManager.verboseLoggingEnabled)
                AVUtils.Log("Interstitial reloading in " + ((float)delayMS / 1000) + " seconds");
            scheduledDelayAction = scheduledDelayService.schedule(this::Create, delayMS, TimeUnit.MILLISECONDS);
        } else {
            if (AVAdMobManager.verboseLoggingEnabled)
                AVUtils.Log("Interstitial already has a scheduled reload waiting");
        }
    }

    /**
     * True only between a successful load and the moment the ad opens.
     */
    public boolean IsReady() {
        return advert != null;
    }

    public void Show() {
        if (IsReady()) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    advert.show(currentActivity);
                }
            });
        } else {
            if (AVAdMobManager.verboseLoggingEnabled)
                AVUtils.Log("Interstitial not ready to show");
            // Reports a close when there is nothing to show, so the caller's flow still ends; no
            // reload is started here.
            callback.OnAdClosed();
        }
    }

    private void SetFullscreenContentCallback() {
        advert.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                if (AVAdMobManager.verboseLoggingEnabled)
                    AVUtils.Log("Interstitial opening");

                // The ad shows once: it is spent.
                advert = null;
                callback.OnAdOpened();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                AVUtils.LogError("Interstitial failed to show. Code: " + adError.getCode() + ". Error: " + adError.getMessage());
                advert = null;
                callback.OnAdFailedToShow(adError.getCode(), adError.getMessage());
                // Retries after 1 s here, compared with 10 s after a load failure.
                ReCreate(1000);
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                if (AVAdMobManager.verboseLoggingEnabled)
                    AVUtils.Log("Interstitial closed");

                callback.OnAdClosed();
                // advert was already cleared when the ad opened, so this reload fetches a new ad.
                ReCreate(1000);
            }

            @Override
            public void onAdImpression() {
                if (AVAdMobManager.verboseLoggingEnabled)
                    AVUtils.Log("Interstitial ad impression event");
                callback.OnAdImpression();
            }
        });
    }
}
