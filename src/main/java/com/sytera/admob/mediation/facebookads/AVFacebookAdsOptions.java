/*
 * Adapter options for Facebook Ads mediation that only log on setup and leave consent untouched;
 * the activity passed to Initialise is not kept.
 */
package com.sytera.admob.mediation.facebookads;

import android.app.Activity;

import com.sytera.admob.mediation.IMediationOptions;
import com.sytera.admob.sdk.AVUtils;

public class AVFacebookAdsOptions implements IMediationOptions {

    @Override
    public void Initialise(Activity activity) {
        AVUtils.Log("Initialising AVFacebookAds adapter v6.18.0.0");
    }

    /**
     * Intentionally empty: no consent value is pushed to this network.
     */
    @Override
    public void SetConsent() {}

    @Override
    public int VendorId() {
        return 89;
    }
}
