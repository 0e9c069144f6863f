/*
 * Adapter options for AppLovin mediation: Initialise stores the activity, and SetConsent then
 * forces consent off for underage users and otherwise leaves consent to the network. Initialise
 * must run before SetConsent, because the underage branch reads the stored activity's application
 * context.
 */
package com.sytera.admob.mediation.applovin;

import android.app.Activity;

import com.sytera.admob.mediation.IMediationOptions;
import com.sytera.admob.sdk.AVAdMobManager;
import com.sytera.admob.sdk.AVUtils;
import com.applovin.sdk.AppLovinPrivacySettings;

public class AVAppLovinOptions implements IMediationOptions {

    /**
     * Null until Initialise is called; only the underage branch of SetConsent dereferences it.
     */
    private Activity currentActivity;

    @Override
    public void Initialise(Activity activity) {
        AVUtils.Log("Initialising AVAppLovin adapter v1.0.0");
        currentActivity = activity;
    }

    @Override
    public void SetConsent() {
        // The age flag comes from the manager; region is not checked here, so an underage user is
        // refused consent in every region.
        if (AVAdMobManager.IsUserUnderage()) {
            // Underage users never get consent; otherwise AppLovin reads the value itself.
            AppLovinPrivacySettings.setHasUserConsent(false, currentActivity.getApplicationContext());
            AVUtils.Log("AVAppLovin adapter setting TCF consent. Manually setting consent false for underage user.");
        } else {
            AVUtils.Log("AVAppLovin adapter setting TCF consent. Finds the value itself");
        }
        AVUtils.Log("AVAppLovin adapter finished SetConsent()");
    }

    @Override
    public int VendorId() {
        return 1301;
    }
}
