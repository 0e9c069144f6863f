// Stand-in for Google's AdColony mediation adapter (which can't be had here): one shared set of app options,
// and the key for AdColony's extras in an ad request.
package com.google.ads.mediation.adcolony;

import com.adcolony.sdk.AdColonyAppOptions;
import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

public class AdColonyMediationAdapter implements MediationExtrasReceiver {
    private static final AdColonyAppOptions appOptions = new AdColonyAppOptions();

    public static AdColonyAppOptions getAppOptions() {
        return appOptions;
    }
}
