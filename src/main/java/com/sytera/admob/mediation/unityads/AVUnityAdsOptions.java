/*
 * Adapter options for Unity Ads mediation that writes privacy flags into Unity's MetaData store.
 * SetConsent works out two flags, over-age and GDPR consent, and always writes and commits both at
 * the end. Underage users also get a non-behavioural flag with both values false. Adults in the
 * EEA take GDPR consent from the consent manager under this adapter's vendor id, and adults
 * elsewhere keep both values true.
 */
package com.sytera.admob.mediation.unityads;

import android.app.Activity;

import com.sytera.admob.mediation.IMediationOptions;
import com.sytera.admob.sdk.AVAdMobManager;
import com.sytera.admob.sdk.AVUtils;
import com.sytera.plugininterface.avconsentmanagement.AVConsentManager;
import com.unity3d.ads.metadata.MetaData;

public class AVUnityAdsOptions implements IMediationOptions {

    /**
     * Needed to build the MetaData in SetConsent, so Initialise must run first.
     */
    private Activity currentActivity;

    @Override
    public void Initialise(Activity activity) {
        AVUtils.Log("Initialising AVUnityAds adapter v4.12.4.0 UnityAds SDK v4.12.4");
        currentActivity = activity;
    }

    @Override
    public void SetConsent() {
        MetaData metaData = new MetaData(currentActivity);
        // These defaults are what adults outside the EEA end up with: over-age true and consent
        // true.
        boolean overAgeLimit = true;
        boolean gdprConsent = true;
        // Age is checked before region, so an underage user in the EEA never reaches the consent
        // manager lookup.
        if (AVAdMobManager.IsUserUnderage()) {
            // If the user is underage
            metaData.set("user.nonbehavioral", true);
            // Committed at once, separately from the two flags written below.
            metaData.commit();
            overAgeLimit = false;
            gdprConsent = false;
            AVUtils.Log("AVUnityAds adapter setting TCF consent. Manually setting is underage");
        } else if (AVAdMobManager.IsInEEA()) {
            // Looks up this network's consent by passing VendorId(), so that number must match
            // what the consent manager uses for Unity Ads.
            gdprConsent = AVConsentManager.currentInstance.GetConsentForNetworkWithoutIABReg(VendorId());
            AVUtils.Log("AVUnityAds adapter setting TCF consent. Manually setting NonIabReg consent = " + gdprConsent);
        }

        // Both flags are written for every user; for example an EEA adult whose lookup returns
        // false ends with over-age true and consent false.
        metaData.set("privacy.useroveragelimit", overAgeLimit);
        metaData.commit();
        metaData.set("gdpr.consent", gdprConsent);
        metaData.commit();
        AVUtils.Log("AVUnityAds adapter finished SetConsent()");
    }

    @Override
    public int VendorId() {
        return 3234;
    }
}
