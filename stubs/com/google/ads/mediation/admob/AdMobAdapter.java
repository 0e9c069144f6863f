// Stand-in for Google's Mobile Ads SDK, which can't be had here: no network and no real ads.
// AdMob's own adapter: the key for AdMob's extras in an ad request.
package com.google.ads.mediation.admob;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

public class AdMobAdapter implements MediationExtrasReceiver {
}
