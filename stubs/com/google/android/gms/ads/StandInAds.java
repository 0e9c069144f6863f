// Stand-in for Google's Mobile Ads SDK, which can't be had here: no network and no real ads.
// The stand-in's own helper (no such class in the SDK): answers come on the main thread, as the SDK's do.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

public final class StandInAds {
    private StandInAds() {}

    public static void Post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    // Loads an ad for the unit id: an empty unit id fails the load, as an invalid request.
    public static void Load(String adUnitId, Runnable loaded, Consumer<LoadAdError> failed) {
        Post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                failed.accept(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid request: the ad unit id is empty."));
            } else {
                loaded.run();
            }
        });
    }
}
