/*
 * Sets the AdColony mediation adapter's privacy options from the consent state held by
 * AVAdMobManager, behind a shared mediation-options interface. Initialise only logs. SetConsent
 * reads EEA and underage status and writes them into the adapter's app options object. VendorId
 * returns a fixed number.
 */
package com.sytera.admob.mediation.adcolony;

import android.app.Activity;

import com.sytera.admob.mediation.IMediationOptions;
import com.sytera.admob.sdk.AVAdMobManager;
import com.sytera.admob.sdk.AVUtils;
import com.adcolony.sdk.AdColonyAppOptions;
import com.google.ads.mediation.adcolony.AdColonyMediationAdapter;

public class AVAdColonyOptions implements IMediationOptions {
    @Override
    public void Initialise(Activity activity) {
        AVUtils.Log("Initialising AVAdColony adapter v4.8.0.2");
    }

    @Override
    public void SetConsent() {
        AVUtils.Log("AVAdColony adapter setting TCF consent. Finds the value itself.");

        AdColonyAppOptions options = AdColonyMediationAdapter.getAppOptions();

        // The GDPR flag follows EEA status for every user, whatever their age.
        options.setPrivacyFrameworkRequired("GDPR", AVAdMobManager.IsInEEA());

        // Underage users are flagged as child-directed; COPPA applies outside the EEA
        if (AVAdMobManager.IsUserUnderage()) {
            options.setPrivacyFrameworkRequired("COPPA", !AVAdMobManager.IsInEEA());
            options.setIsChildDirectedApp(true);
        } else {
            // Adult users clear the child-directed flag, and the COPPA flag is not set on this
            // path.
            options.setIsChildDirectedApp(false);
        }

        AVUtils.Log("AVAdColony adapter finished SetConsent()");
    }

    @Override
    public int VendorId() {
        return 458;
    }
}
