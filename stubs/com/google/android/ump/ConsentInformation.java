// Stand-in for Google's User Messaging Platform (UMP), which can't be had here: no network and no real form.
// One consent information per app. An update needs an AdMob app id; the debug geography EEA makes consent and
// privacy options REQUIRED with a form available (OBTAINED stays), elsewhere NOT_REQUIRED without a form.
package com.google.android.ump;

import android.app.Activity;

import com.google.android.gms.ads.StandInAds;

public class ConsentInformation {
    public static class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    /**
     * In memory only; UMP persists consent across launches.
     */
    private int consentStatus = ConsentStatus.UNKNOWN;
    private PrivacyOptionsRequirementStatus privacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.UNKNOWN;

    ConsentInformation() {
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        StandInAds.Post(() -> {
            if (params.getAdMobAppId() == null || params.getAdMobAppId().isEmpty()) {
                onFailure.onConsentInfoUpdateFailure(new FormError(FormError.INTERNAL_ERROR, "No AdMob app id was found in the request parameters."));
                return;
            }
            ConsentDebugSettings debugSettings = params.getConsentDebugSettings();
            if (debugSettings != null && debugSettings.getDebugGeography() == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA) {
                if (consentStatus != ConsentStatus.OBTAINED) consentStatus = ConsentStatus.REQUIRED;
                privacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.REQUIRED;
            } else {
                consentStatus = ConsentStatus.NOT_REQUIRED;
                privacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.NOT_REQUIRED;
            }
            onSuccess.onConsentInfoUpdateSuccess();
        });
    }

    public int getConsentStatus() {
        return consentStatus;
    }

    void setConsentStatus(int status) {
        consentStatus = status;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return privacyOptionsRequirementStatus;
    }

    /**
     * Follows the privacy-options status here; UMP reports form availability on its own.
     */
    public boolean isConsentFormAvailable() {
        return privacyOptionsRequirementStatus == PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public boolean canRequestAds() {
        return consentStatus == ConsentStatus.OBTAINED || consentStatus == ConsentStatus.NOT_REQUIRED;
    }

    public void reset() {
        consentStatus = ConsentStatus.UNKNOWN;
        privacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.UNKNOWN;
    }
}
