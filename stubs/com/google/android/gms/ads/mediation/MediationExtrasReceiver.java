// Stand-in for Google's Mobile Ads SDK, which can't be had here: no network and no real ads.
// Marks an adapter class that takes network extras in an ad request.
package com.google.android.gms.ads.mediation;

public interface MediationExtrasReceiver {
}
