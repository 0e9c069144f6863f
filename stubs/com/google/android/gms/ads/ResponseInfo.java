// Stand-in for Google's Mobile Ads SDK, which can't be had here: no network and no real ads.
// Describes who served an ad: the stand-in's ads are served by its AdMob adapter.
package com.google.android.gms.ads;

import com.google.ads.mediation.admob.AdMobAdapter;

import java.util.UUID;

public class ResponseInfo {
    /**
     * Random here, unlike the SDK's server-given id.
     */
    private final String responseId = UUID.randomUUID().toString();

    public String getResponseId() {
        return responseId;
    }

    public String getMediationAdapterClassName() {
        return AdMobAdapter.class.getName();
    }

    @Override
    public String toString() {
        return "{ResponseId: " + responseId + ", MediationAdapterClassName: " + getMediationAdapterClassName() + "}";
    }
}
