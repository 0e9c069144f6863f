/*
 * Adapter options for Mintegral mediation. Initialise stores the activity, and SetConsent uses it
 * with the network's SDK singleton to pass consent. An adult in the EEA lets the SDK read consent
 * itself, an underage user is marked as COPPA with consent value 0, and an adult outside the EEA
 * gets no consent call.
 */
package com.sytera.admob.mediation.mintegral;

import android.app.Activity;

import com.sytera.admob.mediation.IMediationOptions;
import com.sytera.admob.sdk.AVAdMobManager;
import com.sytera.admob.sdk.AVUtils;
import com.mbridge.msdk.MBridgeSDK;
import com.mbridge.msdk.out.MBridgeSDKFactory;

public class AVMintegralOptions implements IMediationOptions {


    /**
     * Null until Initialise runs; each SDK call in SetConsent passes it, so Initialise must come
     * first.
     */
    private Activity currentActivity;

    @Override
    public void Initialise(Activity activity) {
        AVUtils.Log("Initialising AVMintegral adapter v16.8.61.0");
        currentActivity = activity;
    }

    @Override
    public void SetConsent() {
        MBridgeSDK sdk = MBridgeSDKFactory.getMBridgeSDK();
        // Both region and age are checked: only adults inside the EEA reach the single-argument
        // consent call.
        if (AVAdMobManager.IsInEEA() && !AVAdMobManager.IsUserUnderage()) {
            AVUtils.Log("AVMintegral adapter setting TCF consent. Finds the value itself.");

            sdk.setConsentStatus(currentActivity);
        } else {
            // Reached by adults outside the EEA too; for them this test fails and nothing is set.
            if (AVAdMobManager.IsUserUnderage()) {
                AVUtils.Log("AVMintegral adapter setting TCF consent. Manually setting consent is underage.");
                sdk.setCoppaStatus(currentActivity, true);
                // Runs after the COPPA flag, so the underage user is flagged and given consent
                // value 0 in the same pass.
                sdk.setConsentStatus(currentActivity, 0);
            }
        }
        AVUtils.Log("AVMintegral adapter finished SetConsent()");
    }

    @Override
    public int VendorId() {
        return 867;
    }
}
