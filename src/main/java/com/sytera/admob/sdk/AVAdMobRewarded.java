/*
 * Loads and shows one rewarded ad and decides completion by combining dismissal with the reward
 * callback. Show resets hasEarnedReward, applies server-side verification options if they are
 * enabled, and shows the ad; the reward listener sets the flag and wakes any waiter. On dismissal,
 * a reward already earned completes at once. Otherwise a new thread waits up to 3 s on this
 * object's monitor for the reward, then reports either completion or failure code -1. Load
 * failures, show failures, completion and timeout each schedule a reload through CreateWithDelay,
 * which keeps at most one reload pending.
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
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AVAdMobRewarded {

    private Activity currentActivity;
    private AVFullscreenContentCallback callback;

    private RewardedAd advert;
    private String adKey;
    /**
     * Set true only by the reward listener, and cleared by Show and OnAdComplete.
     */
    private boolean hasEarnedReward = false;

    /**
     * False after SetData and true after either verification setter; the stored user id and data
     * are sent only while it is true.
     */
    private boolean useServerSideVerification = false;
    private String verificationUserId;
    private String verificationCustomData;

    private ScheduledExecutorService scheduledDelayService;
    /**
     * The pending reload, checked so that several reload requests collapse into one.
     */
    private ScheduledFuture scheduledDelayAction;
    /**
     * The wait thread from the last dismissal, if one was started.
     */
    private Thread rewardThread;

    public AVAdMobRewarded(Activity currentActivity, AVFullscreenContentCallback callback) {
        this.currentActivity = currentActivity;
        this.callback = callback;
    }

    public void SetData(String adKey) {
        this.adKey = adKey;
        // Turns verification off for the next Show even if a user id and custom data were stored
        // earlier.
        useServerSideVerification = false;
    }

    public void SetDataWithServerSideVerification(String adKey, String userId, String customData) {
        this.adKey = adKey;
        UpdateServerSideVerification(userId, customData);
    }

    /**
     * The options are applied when Show runs, so calling this between loads still takes effect on
     * the next showing.
     */
    public void UpdateServerSideVerification(String userId, String customData) {
        this.verificationUserId = userId;
        this.verificationCustomData = customData;
        useServerSideVerification = true;
    }

    public void Create() {
        if (AVAdMobManager.verboseLoggingEnabled) AVUtils.Log("Rewarded ad Creating...");
        // Requires a constructed AVAdMobManager, since Instance() returns the static it sets.
        AdRequest request = AVAdMobManager.Instance().GetAdRequest().build();
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RewardedAd.load(currentActivity, adKey, request, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        advert = rewardedAd;

                        if(AVAdMobManager.verboseLoggingEnabled) {
                            AVUtils.Log("Rewarded Ad Loaded");
                            AVUtils.Log("Rewarded Ad ResponseInfo:\n" + advert.getResponseInfo().toString());
                            AVUtils.Log("Rewarded Ad ResponseId = " + advert.getResponseInfo().getResponseId());
                        }

                        SetFullscreenContentCallbacks();
                        callback.OnAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        advert = null;
                        AVUtils.LogError("Rewarded ad failed to load. Code: " + loadAdError.getCode() + ". Message: " + loadAdError.getMessage());
                        callback.OnAdFailedToLoad(loadAdError.getCode(), loadAdError.getMessage());
                        // Retries after 10 s; the scheduler thread calls Create, which returns to
                        // the UI thread itself.
                        CreateWithDelay(10000);
                    }
                });
            }
        });
    }

    private void CreateWithDelay(long delayMS) {
        if (scheduledDelayService == null) {
            if (AVAdMobManager.verboseLoggingEnabled)
                AVUtils.Log("Rewarded module creating new executor to schedule reload");
            scheduledDelayService = Executors.newSingleThreadScheduledExecutor();
        }

        // Example: a show failure schedules a reload in 1 s; a timeout 0.5 s later finds it not
        // done and adds nothing.
        if (scheduledDelayAction == null || scheduledDelayAction.isDone()) {
            if (AVAdMobManager.verboseLoggingEnabled)
                AVUtils.Log("Rewarded ad reloading in " + ((float) delayMS / 1000) + " seconds");
            scheduledDelayAction = scheduledDelayService.schedule(this::Create, delayMS, TimeUnit.MILLISECONDS);
        } else {
            if (AVAdMobManager.verboseLoggingEnabled)
                AVUtils.Log("Rewarded ad already has a scheduled reload waiting");
        }
    }

    private void SetFullscreenContentCallbacks() {
        if (AVAdMobManager.verboseLoggingEnabled) AVUtils.Log("Rewarded ad setting fullscreen content callbacks");
        advert.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                if(AVAdMobManager.verboseLoggingEnabled) AVUtils.Log("Rewaded ad clicked");
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Cleared on dismissal rather than on opening, so IsReady stays true while the ad
                // is on screen.
                advert = null;
                if(AVAdMobManager.verboseLoggingEnabled) AVUtils.Log("Rewarded ad closed");
                callback.OnAdClosed();

                // The reward can arrive before or after dismissal; if it came first, completion
                // needs no wait.
                if (hasEarnedReward) {
                    if (AVAdMobManager.verboseLoggingEnabled)
                        AVUtils.Log("Rewarded ad already earned reward, no need to wait");
                    OnAdComplete();
                } else {
                    if (AVAdMobManager.verboseLoggingEnabled)
                        AVUtils.Log("Rewarded ad not yet earned reward, waiting for 3 seconds...");
                    // Otherwise waits on a separate thread so this callback returns at once.
                    WaitUntilRewardWithTimeout();
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                AVUtils.LogError("Rewarded ad failed to show. Code: " + adError.getCode() + ". Message: " + adError.getMessage());
                advert = null;
                callback.OnAdFailedToShow(adError.getCode(), adError.getMessage());
                // Retries after 1 s, compared with 10 s after a load failure.
                CreateWithDelay(1000);
            }

            @Override
            public void onAdImpression() {
                if(AVAdMobManager.verboseLoggingEnabled) AVUtils.Log("Rewarded ad recorded impression");
            }

            @Override
            public void onAdShowedFullScreenContent() {
                if(AVAdMobManager.verboseLoggingEnabled) AVUtils.Log("Rewarded ad opened");
                callback.OnAdOpened();
            }
        });

        if(AVAdMobManager.verboseLoggingEnabled) AVUtils.Log("Rewarded ad setting onPaidEventListener");
        // A final copy so paid events still report this ad's data after advert is nulled on
        // dismissal.
        final RewardedAd paidAdvert = advert;
        advert.setOnPaidEventListener(new OnPaidEventListener() {
            @Override
            public void onPaidEvent(AdValue adValue) {
                // valueMicros counts millionths of a currency unit, so 250000 means 0.25.
                callback.OnPaidImpression(adValue.getPrecisionType(), adValue.getValueMicros(), adValue.getCurrencyCode(), paidAdvert.getResponseInfo().getMediationAdapterClassName(), paidAdvert.getAdUnitId());
            }
        });
    }

    public boolean IsReady() {
        return advert != null;
    }

    public void Show() {
        if (!IsReady()) {
            AVUtils.LogError("Rewarded ad not ready to show!");
            // Code -2 marks "not ready", while -1 marks the reward timeout.
            callback.OnAdFailedToShow(-2, "Rewarded ad not ready to show!");
            return;
        }

        if (rewardThread != null) {
            // Ends any wait left over from an earlier dismissal before the flag is reset below.
            synchronized (this) { rewardThread.interrupt(); }
        }
        // Reset before showing so that a reward from an earlier showing cannot complete this one.
        hasEarnedReward = false;

        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Applied to the ad on every Show, just before it is displayed, using the latest
                // stored values.
                if (useServerSideVerification) {
                    if(AVAdMobManager.verboseLoggingEnabled) AVUtils.Log("Setting server side verification. UserId: " + verificationUserId + ". CustomData: " + verificationCustomData);
                    advert.setServerSideVerificationOptions(new ServerSideVerificationOptions.Builder()
                            .setUserId(verificationUserId)
                            .setCustomData(verificationCustomData)
                            .build()
                    );
                }

                if(AVAdMobManager.verboseLoggingEnabled) AVUtils.Log("RewardedAd.Show()");
                advert.show(currentActivity, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        if (AVAdMobManager.verboseLoggingEnabled) AVUtils.Log("Rewarded ad complete");
                        // Set before notifying, so the woken thread sees true when it re-checks
                        // the flag under the monitor.
                        hasEarnedReward = true;
                        // No notify happens until some dismissal has created a wait thread; in
                        // that case the flag alone carries the reward to the dismissal check.
                        if (rewardThread != null) {
                            // Wake the thread waiting in WaitUntilRewardWithTimeout
                            synchronized (AVAdMobRewarded.this) { AVAdMobRewarded.this.notifyAll(); }
                        }
                    }
                });
            }
        });
    }

    private void WaitUntilRewardWithTimeout() {
        if (AVAdMobManager.verboseLoggingEnabled) AVUtils.Log("Rewarded ad WaitUntilRewardeWithTimeout");
        rewardThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Holds the monitor; wait() releases it so the reward listener's synchronized
                // notifyAll can get in.
                synchronized (AVAdMobRewarded.this) {
                    try {
                        if (AVAdMobManager.verboseLoggingEnabled)
                            AVUtils.Log("Rewarded ad wait 3000 milli");
                        // Returns on notify, after 3000 ms, or on a spurious wakeup, so the flag
                        // below decides the outcome. Example: a reward 1 s after dismissal wakes
                        // the thread and completes; no reward within 3 s reports -1.
                        AVAdMobRewarded.this.wait(3000);
                        if (AVAdMobManager.verboseLoggingEnabled)
                            AVUtils.Log("Rewarded ad wait finished");
                    } catch (InterruptedException e) {
                        AVUtils.Log("Rewarded ad wait with timeout interrupted");
                    }

                    if (hasEarnedReward) {
                        OnAdComplete();
                    } else {
                        AVUtils.LogError("Rewarded ad timeout waiting for UserEarnedReward!");
                        callback.OnAdFailedToShow(-1, "Timeout waiting for UserEarnedReward");
                        // Reloads 0.5 s after a timeout, because the dismissed ad is already
                        // spent.
                        CreateWithDelay(500);
                    }
                }
            }
        });

        synchronized (this) { rewardThread.start(); }
    }

    private void OnAdComplete() {
        // Cleared so the next dismissal cannot complete without a new reward.
        hasEarnedReward = false;
        if (AVAdMobManager.verboseLoggingEnabled) AVUtils.Log("Rewarded ad complete!");
        callback.OnAdComplete();
        // Loads the next ad 0.5 s after completion.
        CreateWithDelay(500);
    }
}
