// Stand-in for Google's Mobile Ads SDK, which can't be had here: no network and no real ads.
// What an impression earned; the stand-in serves no paid ads, so it earns nothing.
package com.google.android.gms.ads;

public class AdValue {
    public static final int PRECISION_UNKNOWN = 0;

    public int getPrecisionType() {
        return PRECISION_UNKNOWN;
    }

    public long getValueMicros() {
        return 0;
    }

    public String getCurrencyCode() {
        return "USD";
    }
}
