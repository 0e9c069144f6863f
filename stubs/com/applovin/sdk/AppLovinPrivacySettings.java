// Stand-in for AppLovin's SDK (a mediation network, which can't be had here): keeps the user's consent it is given.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    private static Boolean hasUserConsent = null;

    public static void setHasUserConsent(boolean consent, Context context) {
        hasUserConsent = consent;
    }

    // Null until the app sets it, when AppLovin reads the TCF string itself.
    public static Boolean hasUserConsent(Context context) {
        return hasUserConsent;
    }
}
