// Stand-in for Mintegral's SDK (a mediation network, which can't be had here): keeps the consent and COPPA
// status it is given. setConsentStatus(context) alone leaves the consent to the SDK's own reading of the TCF string.
package com.mbridge.msdk;

import android.content.Context;

public class MBridgeSDK {
    public static final int IS_SWITCH_OFF = 0;
    public static final int IS_SWITCH_ON = 1;

    private Integer consentStatus = null;
    private boolean readsTcfConsent = false;
    private Boolean coppaStatus = null;

    public void setConsentStatus(Context context) {
        readsTcfConsent = true;
    }

    public void setConsentStatus(Context context, int status) {
        consentStatus = status;
    }

    public void setCoppaStatus(Context context, boolean status) {
        coppaStatus = status;
    }

    public Integer getConsentStatus() {
        return consentStatus;
    }

    public boolean getReadsTcfConsent() {
        return readsTcfConsent;
    }

    public Boolean getCoppaStatus() {
        return coppaStatus;
    }
}
