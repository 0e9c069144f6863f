// Stand-in for Google's Mobile Ads SDK, which can't be had here: no network and no real ads.
// The stand-in's common part of InterstitialAd and RewardedAd (no such class in the SDK).
// An ad shows once, while the app is in the foreground: showing it calls showed, impression, the paid event, the reward
// if any, then dismissed.
package com.google.android.gms.ads;

import android.app.ActivityManager;

public abstract class FullScreenAd {
    public static final int ERROR_CODE_AD_REUSED = 1;
    public static final int ERROR_CODE_APP_NOT_FOREGROUND = 3;

    private final String adUnitId;
    private final ResponseInfo responseInfo = new ResponseInfo();
    private FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {};
    private OnPaidEventListener onPaidEventListener;
    private boolean shown = false;

    protected FullScreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    protected void Present(OnUserEarnedRewardListener rewardListener) {
        StandInAds.Post(() -> {
            if (shown) {
                fullScreenContentCallback.onAdFailedToShowFullScreenContent(new AdError(ERROR_CODE_AD_REUSED, "The ad has already been shown."));
                return;
            }
            ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(app);
            if (app.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                fullScreenContentCallback.onAdFailedToShowFullScreenContent(new AdError(ERROR_CODE_APP_NOT_FOREGROUND, "The app is not in the foreground."));
                return;
            }
            shown = true;
            fullScreenContentCallback.onAdShowedFullScreenContent();
            fullScreenContentCallback.onAdImpression();
            if (onPaidEventListener != null) {
                onPaidEventListener.onPaidEvent(new AdValue());
            }
            if (rewardListener != null) {
                rewardListener.onUserEarnedReward(new com.google.android.gms.ads.rewarded.RewardItem());
            }
            fullScreenContentCallback.onAdDismissedFullScreenContent();
        });
    }
}
